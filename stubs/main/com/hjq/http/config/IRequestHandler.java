/*
 * Replacement for the EasyHttp library (com.hjq.http), which no registry serves: only the members
 * that this app calls, doing the work on OkHttp.
 */
package com.hjq.http.config;

import java.lang.reflect.Type;

import okhttp3.Response;

/** Turns a reply into the result that the callback asks for, or throws to make the request fail. */
public interface IRequestHandler {
    /**
     * Only requestSucceed here; EasyHttp's handler also has requestFail.
     */
    Object requestSucceed(Response response, Type type) throws Exception;
}
