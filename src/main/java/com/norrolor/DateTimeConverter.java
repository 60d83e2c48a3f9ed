/*
 * Gson adapter that converts Joda DateTime to and from a JSON string. serialize writes
 * DateTime.toString(), an ISO 8601 string, and deserialize passes the element's string to the
 * DateTime constructor, so values written here read back as equal instants.
 */
package com.norrolor;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.DateTime;

public class DateTimeConverter
        implements  JsonDeserializer,
        JsonSerializer {

    @Override
    public Object deserialize(JsonElement jsonElement, Type type,
                              JsonDeserializationContext jsonDeserializationContext) {

        // A JSON element that is not a string, or a string the DateTime constructor cannot parse,
        // throws instead of producing a value.
        return new DateTime(jsonElement.getAsString());
    }

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc,
                                 JsonSerializationContext context) {

        return new JsonPrimitive(((DateTime)src).toString());
    }
}
