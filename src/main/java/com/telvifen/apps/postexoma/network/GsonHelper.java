package com.telvifen.apps.postexoma.network;

import com.google.gson.Gson;

public class GsonHelper {
    private static Gson gson;

    /**
     * One shared Gson. User extends ActiveAndroid's Model, whose only own field, the row id, is
     * transient, so Gson maps only User's own fields.
     */
    public static Gson getGson() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }
}
