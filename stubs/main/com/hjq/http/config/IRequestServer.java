/*
 * Replacement for the EasyHttp library (com.hjq.http), which no registry serves: only the members
 * that this app calls, doing the work on OkHttp.
 */
package com.hjq.http.config;

/** The server that requests go to when they name none. */
public interface IRequestServer {
    String getHost();
}
