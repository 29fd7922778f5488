/*
 * Gson type adapter that reads a Boolean leniently from a JSON boolean, string, number or null,
 * and writes it back as a plain JSON boolean.
 */
package com.example.checkkey.json;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * 都可以处理的Boolean+String的 解析器
 *
 */
public class BooleanTypeAdapter extends TypeAdapter<Boolean> {

    @Override
    public Boolean read(JsonReader reader) throws IOException {
        switch (reader.peek()) {
            case BOOLEAN:
                return reader.nextBoolean();
            case STRING:
                // Boolean.parseBoolean ignores case, so "TRUE" gives true and any other text, such
                // as "yes", gives false.
                return Boolean.parseBoolean(reader.nextString());
            case NUMBER:
                // Only the number 1 maps to true; 0 or 2 give false.
                return reader.nextInt() == 1;
            case NULL:
                reader.nextNull();
                return null;
        }
        // Arrays and objects are consumed whole so the reader moves past the value, which is then
        // read as null.
        reader.skipValue();
        return null;
    }

    @Override
    public void write(JsonWriter writer, Boolean value) throws IOException {
        writer.value(value);
    }

}
