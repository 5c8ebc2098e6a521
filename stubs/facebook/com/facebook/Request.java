// A plain stand-in for the Facebook SDK's Request for this app: answers me, me/friends and a me/feed post from the Session, no network.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(Response response) {
                GraphObject go = response.getGraphObject();
                if (callback != null)
                    callback.onCompleted(go == null ? null : (GraphUser) go, response);
            }
        });
    }

    public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
        return new Request(session, "me/friends", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(Response response) {
                List<GraphUser> users = null;
                GraphObject go = response.getGraphObject();
                if (go != null) {
                    users = new ArrayList<GraphUser>();
                    JSONArray data = go.getInnerJSONObject().optJSONArray("data");
                    for (int i = 0; data != null && i < data.length(); i++)
                        users.add(new JsonGraphUser(data.optJSONObject(i)));
                }
                if (callback != null)
                    callback.onCompleted(users, response);
            }
        });
    }

    public RequestAsyncTask executeAsync() {
        RequestAsyncTask task = new RequestAsyncTask(this);
        task.execute();
        return task;
    }

    /** Works out the answer a moment later, as a network answer comes, and hands it to the callback on the main thread. */
    void run() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Response response = answer();
                if (callback != null)
                    callback.onCompleted(response);
            }
        });
    }

    /**
     * Answers from the Session's own fields instead of calling the Graph API as the SDK does. Only
     * GET me, GET me/friends and POST me/feed are known; any other path or method gives an error
     * response.
     */
    private Response answer() {
        if (session == null || !session.isOpened())
            return error("Session is not open.");
        try {
            if (httpMethod == HttpMethod.GET && "me".equals(graphPath))
                return new Response(user(session.userId, session.userName), null);
            if (httpMethod == HttpMethod.GET && "me/friends".equals(graphPath)) {
                JSONArray data = new JSONArray();
                for (Map.Entry<String, String> friend : session.friends.entrySet())
                    data.put(user(friend.getKey(), friend.getValue()).getInnerJSONObject());
                return new Response(new JsonGraphUser(new JSONObject().put("data", data)), null);
            }
            if (httpMethod == HttpMethod.POST && "me/feed".equals(graphPath)) {
                // A feed post without publish_actions fails with the Graph API's permission error.
                // With the permission, the parameters are kept on the session and the post id is
                // the user id, an underscore and the post count, for example "10_1".
                if (!session.getPermissions().contains("publish_actions"))
                    return error("(#200) The user hasn't authorized the application to perform this action");
                session.addPost(parameters);
                String postId = session.userId + "_" + session.getPosts().size();
                return new Response(new JsonGraphUser(new JSONObject().put("id", postId)), null);
            }
        } catch (JSONException e) {
            return error(e.getMessage());
        }
        return error("Unknown path components: /" + graphPath);
    }

    private static Response error(String message) {
        return new Response(null, new FacebookRequestError(message));
    }

    private static JsonGraphUser user(String id, String name) throws JSONException {
        return new JsonGraphUser(new JSONObject().put("id", id).put("name", name));
    }

    private static class JsonGraphUser implements GraphUser {
        private final JSONObject json;

        JsonGraphUser(JSONObject json) {
            this.json = json == null ? new JSONObject() : json;
        }

        @Override
        public JSONObject getInnerJSONObject() {
            return json;
        }

        @Override
        public String getId() {
            return json.optString("id", null);
        }

        @Override
        public String getName() {
            return json.optString("name", null);
        }
    }
}
