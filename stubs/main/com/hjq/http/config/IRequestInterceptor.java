/*
 * Replacement for the EasyHttp library (com.hjq.http), which no registry serves: only the members
 * that this app calls, doing the work on OkHttp.
 */
package com.hjq.http.config;

import com.hjq.http.model.HttpHeaders;
import com.hjq.http.model.HttpParams;

/** Runs before each request is sent; what it puts in headers is sent with it. */
public interface IRequestInterceptor {
    void intercept(String url, String method, HttpParams params, HttpHeaders headers);
}
