/*
 * Gson deserializer that builds a Client from a JSON object. It copies only the keys that are
 * present, so an absent key leaves the Client's default value (null or false). The photo arrives
 * as a Base64 string and is decoded into bytes.
 */
package com.dalvilia.apps.talk.domain.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dalvilia.apps.talk.domain.Client;
import com.dalvilia.apps.talk.support.Base64Util;

import java.lang.reflect.Type;

public class ClientDeserializer implements JsonDeserializer<Client> {

    @Override
    public Client deserialize(final JsonElement je, final Type type, final JsonDeserializationContext jdc) {
        // Throws IllegalStateException if the element is not a JSON object.
        final JsonObject jo = je.getAsJsonObject();
        final Client client = new Client();
        
        // An explicit JSON null still passes has(), and getAsString on that null value throws.
        if (jo.has("username")) {
            client.setUsername(jo.get("username").getAsString());
        }
        
        if (jo.has("name")) {
            client.setName(jo.get("name").getAsString());
        }
        
        if (jo.has("online")) {
            client.setOnline(jo.get("online").getAsBoolean());
        }
        
        if (jo.has("photo")) {
            client.setPhoto(Base64Util.decode(jo.get("photo").getAsString()));
        }
        
        return client;
    }
}
