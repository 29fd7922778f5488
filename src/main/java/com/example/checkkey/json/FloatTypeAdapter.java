/*
 * Narrows DoubleTypeAdapter's result to a Float, so "2.5" reads as 2.5f, null stays null and
 * unparseable input becomes 0f.
 */
package com.example.checkkey.json;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

/**
 * 都可以处理的Float+String的 解析器
 */
public class FloatTypeAdapter extends DoubleTypeAdapter {@Override
    public Number read(JsonReader reader) throws IOException {
        Number value = super.read(reader);
        if (value != null) {
            value = value.floatValue();
        } else {
            value = null;
        }
        return value;
    }

}
