// Stand-in for the Facebook SDK: com.facebook.GraphRequest. The "me" request answers with the
// account behind the access token (id, name, email), limited to the asked "fields" when given.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Answers locally from the token's own fields on the main thread, where the SDK sends a
     * request to the Graph API; an unknown field is left out without error.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject me = new JSONObject();
            try {
                List<String> fields = Arrays.asList(parameters.getString("fields", "id,name,email").replace(" ", "").split(","));
                if (fields.contains("id"))
                    me.put("id", accessToken.getUserId());
                if (fields.contains("name"))
                    me.put("name", accessToken.name);
                if (fields.contains("email"))
                    me.put("email", accessToken.email);
            } catch (Exception e) {
                e.printStackTrace();
            }
            callback.onCompleted(me, new GraphResponse(me));
        });
    }
}
