/*
 * Narrows DoubleTypeAdapter's result to a Long by truncation, so "12.9" reads as 12; null stays
 * null and unparseable text gives 0.
 */
package com.example.checkkey.json;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

/**
 * 都可以处理的Long+String的 解析器
 */
public class LongTypeAdapter extends DoubleTypeAdapter {@Override
    public Number read(JsonReader reader) throws IOException {
        Number value = super.read(reader);
        if (value != null) {
            value = value.longValue();
        } else {
            value = null;
        }
        return value;
    }

}
