/*
 * Gson type adapter that reads a JSON number, a numeric string or null as a Double and falls back
 * to 0 for other input; the Float, Integer and Long adapters extend it and narrow its result.
 */
package com.example.checkkey.json;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * 都可以处理的Double+String的 解析器
 */
public class DoubleTypeAdapter extends TypeAdapter<Number> {
    @Override
    public Number read(JsonReader reader) throws IOException {
        switch (reader.peek()) {
            case NUMBER://数值
                return reader.nextDouble();
            case STRING://字符串
                try {
                    String s = reader.nextString();
                    return Double.parseDouble(s);
                } catch (NumberFormatException e) {
                    // Unparseable text yields 0 instead of failing, e.g. "abc" gives 0 while "3.5"
                    // gives 3.5.
                    return 0;
                }
            case NULL://空
                reader.nextNull();
                return null;
        }
        ////任何跳过不常用的类型数据，包括 Boolean Array Obejct
        reader.skipValue();
        return 0;
    }

    @Override
    public void write(JsonWriter writer, Number value) throws IOException {
        writer.value(value);
    }
}
