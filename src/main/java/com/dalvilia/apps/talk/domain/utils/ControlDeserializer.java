/*
 * Gson deserializer that fills a Control from a JSON object. It sets groupId and username only
 * when those keys are present, and leaves every other field as the Control constructor sets it.
 */
package com.dalvilia.apps.talk.domain.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dalvilia.apps.talk.messages.Control;

import java.lang.reflect.Type;

public class ControlDeserializer implements JsonDeserializer<Control> {

    @Override
    public Control deserialize(final JsonElement je, final Type type, final JsonDeserializationContext jdc) {
        final JsonObject jo = je.getAsJsonObject();
        final Control control = new Control();
        
        if (jo.has("groupId")) {
            // getAsInt also parses a numeric string, so "7" gives 7. A value that is not numeric
            // throws NumberFormatException.
            control.setGroupId(jo.get("groupId").getAsInt());
        }
        
        if (jo.has("username")) {
            control.setUsername(jo.get("username").getAsString());
        }
        
        return control;
    }
}
