// A plain stand-in for the Facebook SDK's Session for this app: the signed-in user, their friends and permissions, no network.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Session {

    /** The intent action and request code the login and permission requests are started with. */
    public static final String LOGIN_ACTION = "com.facebook.standin.LOGIN";
    public static final int LOGIN_REQUEST_CODE = 64206;

    private static Session activeSession;

    final String userId;
    final String userName;
    final Map<String, String> friends = new LinkedHashMap<String, String>();
    private final List<String> permissions = new ArrayList<String>();
    private final List<Bundle> posts = new ArrayList<Bundle>();
    private boolean opened;
    private List<String> pendingPermissions;
    private boolean pendingOpen;

    public Session(String userId, String userName) {
        this.userId = userId;
        this.userName = userName;
    }

    public Session addFriend(String id, String name) {
        friends.put(id, name);
        return this;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public boolean isOpened() {
        return opened;
    }

    public List<String> getPermissions() {
        return new ArrayList<String>(permissions);
    }

    /** What was posted to me/feed, in order. */
    public List<Bundle> getPosts() {
        return new ArrayList<Bundle>(posts);
    }

    /** Asks the host for a login (what LoginButton does on click). */
    public void openForRead(Activity activity, List<String> readPermissions) {
        ask(activity, readPermissions, true);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        ask(request.activity, request.permissions, false);
    }

    private void ask(Activity activity, List<String> requested, boolean open) {
        pendingPermissions = new ArrayList<String>(requested);
        pendingOpen = open;
        activity.startActivityForResult(new Intent(LOGIN_ACTION), LOGIN_REQUEST_CODE);
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || pendingPermissions == null)
            return false;
        if (resultCode == Activity.RESULT_OK && (pendingOpen || opened)) {
            opened = true;
            for (String permission : pendingPermissions)
                if (!permissions.contains(permission))
                    permissions.add(permission);
        }
        pendingPermissions = null;
        return true;
    }

    public void close() {
        opened = false;
        pendingPermissions = null;
    }

    public void closeAndClearTokenInformation() {
        close();
        permissions.clear();
    }

    void addPost(Bundle parameters) {
        posts.add(parameters == null ? new Bundle() : new Bundle(parameters));
    }

    public static class NewPermissionsRequest {
        final Activity activity;
        final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.activity = activity;
            this.permissions = permissions;
        }
    }
}
