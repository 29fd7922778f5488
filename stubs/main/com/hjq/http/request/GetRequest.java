/*
 * Replacement for the EasyHttp library (com.hjq.http), which no registry serves: only the members
 * that this app calls, doing the work on OkHttp.
 */
package com.hjq.http.request;

import android.os.Handler;
import android.os.Looper;

import com.hjq.http.EasyConfig;
import com.hjq.http.listener.OnHttpListener;
import com.hjq.http.model.HttpHeaders;
import com.hjq.http.model.HttpParams;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

public final class GetRequest {

    private String mHost;
    private String mApi = "";

    /** The host for this request alone, in place of the configured server's. */
    public GetRequest server(String host) {
        mHost = host;
        return this;
    }

    public GetRequest api(String api) {
        mApi = api;
        return this;
    }

    /**
     * Sends the request off the main thread, tries it again on an I/O failure as configured, and
     * hands the handler's result, or the failure, to listener on the main thread.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void request(OnHttpListener listener) {
        EasyConfig config = EasyConfig.getInstance();
        String url = (mHost != null ? mHost : config.getServer().getHost()) + mApi;
        HttpHeaders headers = new HttpHeaders();
        config.getInterceptor().intercept(url, "GET", new HttpParams(), headers);
        Request.Builder builder = new Request.Builder().url(url).get();
        for (Map.Entry<String, String> header : headers.getHeaders().entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        Request request = builder.build();
        Type type = ((ParameterizedType) listener.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        Handler main = new Handler(Looper.getMainLooper());
        // Unlike EasyHttp, which ties each request to a lifecycle owner and cancels it when that
        // owner is destroyed, this stub ties the call to no lifecycle, so the result is posted to
        // the listener even after the screen that asked for it is gone.
        config.getClient().dispatcher().executorService().execute(() -> {
            try (Response response = execute(config, request)) {
                Object result = config.getHandler().requestSucceed(response, type);
                main.post(() -> listener.onSucceed(result));
            } catch (Exception e) {
                main.post(() -> listener.onFail(e));
            }
        });
    }

    private static Response execute(EasyConfig config, Request request) throws IOException, InterruptedException {
        for (int retry = 0; ; retry++) {
            try {
                return config.getClient().newCall(request).execute();
            } catch (IOException e) {
                if (retry >= config.getRetryCount()) {
                    throw e;
                }
                Thread.sleep(config.getRetryTime());
            }
        }
    }
}
