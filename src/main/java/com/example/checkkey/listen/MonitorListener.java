/*
 * Callback through which a state change is passed as an Android Message.
 */
package com.example.checkkey.listen;

import android.os.Message;

public interface MonitorListener {
    void setState(Message msg);
}
