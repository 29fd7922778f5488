/*
 * Sets up app-wide services when the process starts, before any activity runs. It initializes
 * crash reporting and then builds one global EasyHttp configuration from a plain OkHttpClient,
 * TestServer as the server, RequestHandler for responses and a small interceptor. Every EasyHttp
 * request in the app, such as MainActivity's login, goes through this configuration, retrying a
 * failed request once after 1000 ms.
 */
package com.example.checkkey;

import android.app.Application;

import com.example.checkkey.model.RequestHandler;
import com.example.checkkey.server.TestServer;
import com.hjq.http.EasyConfig;
import com.hjq.http.config.IRequestInterceptor;
import com.hjq.http.model.HttpHeaders;
import com.hjq.http.model.HttpParams;
import com.tencent.bugly.crashreport.CrashReport;

import okhttp3.OkHttpClient;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

        TestServer mServer = new TestServer();

        EasyConfig.with(new OkHttpClient.Builder()
                .build())
                // 设置服务器配置
                .setServer(mServer)
                // 设置请求处理策略
                .setHandler(new RequestHandler(this))
                // 请求拦截管理类
                .setInterceptor(new IRequestInterceptor() {
                    @Override
                    public void intercept(String url, String method, HttpParams params, HttpHeaders headers) {
                        // Stamps each outgoing request with the current epoch time in
                        // milliseconds, taken when the request is intercepted.
                        headers.put("timestamp", String.valueOf(System.currentTimeMillis()));
                    }
                })
                // 设置请求重试次数
                .setRetryCount(1)
                // 设置请求重试时间
                .setRetryTime(1000)
                // 提交配置
                .into();
    }
}
