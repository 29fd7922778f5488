/*
 * Replacement for the EasyHttp library (com.hjq.http), which no registry serves: only the members
 * that this app calls, doing the work on OkHttp.
 */
package com.hjq.http.listener;

/** Gets a request's result, or what made it fail, on the main thread. */
public interface OnHttpListener<T> {

    void onSucceed(T result);

    void onFail(Exception e);
}
