/*
 * Replacement for the EasyHttp library (com.hjq.http), which no registry serves: only the members
 * that this app calls, doing the work on OkHttp.
 */
package com.hjq.http;

import com.hjq.http.request.GetRequest;

public final class EasyHttp {

    private EasyHttp() {}

    /** A GET request made on behalf of owner (the screen that sends it). */
    public static GetRequest get(Object owner) {
        // owner is ignored; EasyHttp binds the request to the owner's lifecycle.
        return new GetRequest();
    }
}
