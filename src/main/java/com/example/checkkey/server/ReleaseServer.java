/*
 * A fixed base address; its trailing slash lets request paths be appended as they are.
 */
package com.example.checkkey.server;

import com.hjq.http.config.IRequestServer;

/**
 * The login server that the app uses when a request names no host of its own.
 */
public class ReleaseServer implements IRequestServer {

    @Override
    public String getHost() {
        return "https://server.example/";
    }
}
