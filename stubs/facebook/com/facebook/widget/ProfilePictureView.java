// A plain stand-in for the Facebook SDK's ProfilePictureView for this app: a grey placeholder that keeps the profile id, no network.
package com.facebook.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ProfilePictureView extends FrameLayout {

    private String profileId;

    public ProfilePictureView(Context context) {
        this(context, null);
    }

    public ProfilePictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

}
