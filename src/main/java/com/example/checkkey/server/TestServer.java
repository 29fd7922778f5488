/*
 * Replaces ReleaseServer's host with a fixed test-server base address.
 */
package com.example.checkkey.server;

public class TestServer extends ReleaseServer {

    @Override
    public String getHost() {
        // 测试服地址
        return "http://203.0.113.10:9080/";
    }
}
