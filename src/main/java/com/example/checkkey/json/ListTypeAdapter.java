/*
 * Gson deserializer that builds an ArrayList from a JSON array by handing each element back to the
 * Gson context with the list's declared element type, and returns null for JSON that is not an
 * array.
 */
package com.example.checkkey.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ListTypeAdapter implements JsonDeserializer<List> {

    @Override
    public List deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json.isJsonArray()) {
            JsonArray jsonArr = json.getAsJsonArray();
            // The target type must be parameterized for this cast, e.g. List<KeyBean> gives
            // KeyBean as the element type.
            Type itemType = ((ParameterizedType) typeOfT).getActualTypeArguments()[0];
             List<Object> list = new ArrayList<Object>();
           for (int i = 0; i < jsonArr.size(); i++) {
                JsonElement jsonElement= jsonArr.get(i);
                Object pojo = context.deserialize(jsonElement, itemType);//递归解析自定义对象
                list.add(pojo);
            }
            return list;
        }
        return null;
    }
}
