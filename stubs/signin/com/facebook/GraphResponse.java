/*
 * Stand-in for the Facebook login SDK: a plain replacement for the sign-in service, with only the
 * members this SDK calls. It ships with no app; an app supplies the real SDK.
 */
package com.facebook;

import org.json.JSONObject;

/**
 * The answer to a GraphRequest.
 */
public class GraphResponse {
    final JSONObject object;

    GraphResponse(JSONObject object) {
        this.object = object;
    }
}
