/*
 * Gson fills message from a reply's "message" field; nothing shown here sets it.
 */
package com.example.checkkey.model;

/**
 * A reply that carries only a message for the user.
 */
public class HttpData {
    private String message;

    public String getMessage() {
        return message;
    }
}
