/*
 * Replacement for the EasyHttp library (com.hjq.http), which no registry serves: only the members
 * that this app calls, doing the work on OkHttp.
 */
package com.hjq.http.model;

/** A request's body parameters; this app's only request is a GET with its query in the path. */
public final class HttpParams {
}
