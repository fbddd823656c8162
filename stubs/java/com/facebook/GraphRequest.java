// Stand-in for the Facebook SDK's GraphRequest (sign-in service, not served here): only the members the app calls.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Graph API request answered locally, with no network. "me" answers the local account's profile
 * (the fields asked for in the "fields" parameter; id and name when none are asked for),
 * "me/friends" and "me/likes" answer an empty list. A request whose token is not the current one,
 * or for any other path, gets an error. Callbacks are posted to the main looper, so callers see
 * them after their own code has returned, as with the real asynchronous requests.
 */
public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, String graphPath, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken,
                                            final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath,
                                                   Callback callback) {
        return new GraphRequest(accessToken, graphPath, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters != null ? parameters : new Bundle();
    }

    public void executeAsync() {
        executeBatchAsync(this);
    }

    /** Answers the requests now and delivers their callbacks in order on the main looper. */
    public static void executeBatchAsync(GraphRequest... requests) {
        final GraphRequest[] batch = requests.clone();
        final GraphResponse[] responses = new GraphResponse[batch.length];
        for (int i = 0; i < batch.length; i++) {
            responses[i] = batch[i].answer();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < batch.length; i++) {
                    if (batch[i].callback != null) {
                        batch[i].callback.onCompleted(responses[i]);
                    }
                }
            }
        });
    }

    private GraphResponse answer() {
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (accessToken == null || current == null
                || !accessToken.getToken().equals(current.getToken())) {
            return error("the request's access token is not the current one");
        }
        String path = graphPath == null ? "" : graphPath.trim();
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        try {
            if (path.equals("me")) {
                return new GraphResponse(profileFields(), null);
            }
            if (path.equals("me/friends") || path.equals("me/likes")) {
                JSONObject list = new JSONObject();
                list.put("data", new JSONArray());
                return new GraphResponse(list, null);
            }
        } catch (JSONException e) {
            return error(e.toString());
        }
        return error("graph path not served by the stand-in: " + graphPath);
    }

    private JSONObject profileFields() throws JSONException {
        JSONObject profile = LocalAccount.profile();
        String fields = parameters.getString("fields");
        if (fields == null || fields.trim().isEmpty()) {
            fields = "id,name";
        }
        JSONObject answer = new JSONObject();
        for (String field : fields.split(",")) {
            String name = field.trim();
            if (profile.has(name)) {
                answer.put(name, profile.get(name));
            }
        }
        return answer;
    }

    private static GraphResponse error(String message) {
        return new GraphResponse(null, new FacebookRequestError(message));
    }
}
