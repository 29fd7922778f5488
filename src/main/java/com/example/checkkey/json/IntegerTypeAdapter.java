/*
 * Narrows DoubleTypeAdapter's result to an Integer by truncation, so "2.7" reads as 2 and -2.7 as
 * -2; null stays null.
 */
package com.example.checkkey.json;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

/**
 * 都可以处理的Integer+String的 解析器
 */
public class IntegerTypeAdapter extends DoubleTypeAdapter {

    @Override
    public Number read(JsonReader reader) throws IOException {
        Number value = super.read(reader);
        if (value != null) {
            value = value.intValue();
        } else {
            value = null;
        }
        return value;
    }
}
