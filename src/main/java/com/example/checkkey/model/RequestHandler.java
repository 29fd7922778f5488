/*
 * Gives EasyHttp the parsed result of each reply, using one shared Gson whose adapters accept
 * loosely typed numbers and booleans. A reply outside 200-299 throws, which fails the request; any
 * other reply's whole body is parsed into the requested type.
 */
package com.example.checkkey.model;

import android.app.Application;

import com.example.checkkey.json.BooleanTypeAdapter;
import com.example.checkkey.json.DoubleTypeAdapter;
import com.example.checkkey.json.FloatTypeAdapter;
import com.example.checkkey.json.IntegerTypeAdapter;
import com.example.checkkey.json.ListTypeAdapter;
import com.example.checkkey.json.LongTypeAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.hjq.http.config.IRequestHandler;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

import okhttp3.Response;

/**
 * Reads every reply: one that is not HTTP 2xx fails the request, any other is parsed into the type
 * that the callback asks for, leniently, through the json/ adapters.
 */
public final class RequestHandler implements IRequestHandler {

    /**
     * Gson picks adapters by exact type, so the primitive and boxed forms are both registered, and
     * the hierarchy adapter covers any List. As LoginTest shows, "12.9" gives 12, "abc" gives 0, 1
     * gives true, 2 gives false, and an object where a list is expected gives null.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(boolean.class, new BooleanTypeAdapter())
            .registerTypeAdapter(Boolean.class, new BooleanTypeAdapter())
            .registerTypeAdapter(int.class, new IntegerTypeAdapter())
            .registerTypeAdapter(Integer.class, new IntegerTypeAdapter())
            .registerTypeAdapter(long.class, new LongTypeAdapter())
            .registerTypeAdapter(Long.class, new LongTypeAdapter())
            .registerTypeAdapter(float.class, new FloatTypeAdapter())
            .registerTypeAdapter(Float.class, new FloatTypeAdapter())
            .registerTypeAdapter(double.class, new DoubleTypeAdapter())
            .registerTypeAdapter(Double.class, new DoubleTypeAdapter())
            .registerTypeHierarchyAdapter(List.class, new ListTypeAdapter())
            .create();

    /**
     * The application argument is not used.
     */
    public RequestHandler(Application application) {
    }

    @Override
    public Object requestSucceed(Response response, Type type) throws Exception {
        if (!response.isSuccessful()) {
            // The reason text may be empty, giving for example "HTTP 500 ".
            throw new IOException("HTTP " + response.code() + " " + response.message());
        }
        // string() reads the body to its end, so it can be read only once here; a body of null
        // parses to null.
        return GSON.fromJson(response.body().string(), type);
    }
}
