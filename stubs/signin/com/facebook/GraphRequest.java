/*
 * Stand-in for the Facebook login SDK: a plain replacement for the sign-in service, with only the
 * members this SDK calls. It ships with no app; an app supplies the real SDK.
 */
package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "me" request: answers, on its own thread, with the asked fields that the token's account
 * has (id and name), and then keeps that account as the current Profile.
 */
public class GraphRequest {
    private final AccessToken token;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Thread(() -> {
            JSONObject object = new JSONObject();
            try {
                for (String field : parameters.getString("fields", "id").split(",")) {
                    if (field.equals("id")) {
                        object.put("id", token.getUserId());
                    } else if (field.equals("name")) {
                        object.putOpt("name", token.name);
                    }
                }
            } catch (JSONException e) {
                throw new FacebookException(e.getMessage());
            }
            callback.onCompleted(object, new GraphResponse(object));
            Profile.setCurrentProfile(new Profile(token.getUserId(), token.name));
        }).start();
    }
}
