/*
 * Response wrapper pairing an integer code with a KeyBean payload through plain getters and
 * setters; code stays 0 until set.
 */
package com.example.checkkey.response;

import com.example.checkkey.model.KeyBean;

public final class useBean {

    private int code;
    private KeyBean data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public KeyBean getData() {
        return data;
    }

    public void setData(KeyBean data) {
        this.data = data;
    }
}
