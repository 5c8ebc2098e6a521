// A plain stand-in for the Facebook SDK's LoginButton for this app: a click asks the host for a login of the active Session.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoginButton extends Button {

    private List<String> readPermissions = new ArrayList<String>();

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().length() == 0)
            setText("Log in with Facebook");
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Session session = Session.getActiveSession();
                if (session != null)
                    session.openForRead((Activity) getContext(), readPermissions);
            }
        });
    }

    public void setReadPermissions(String... permissions) {
        readPermissions = new ArrayList<String>(Arrays.asList(permissions));
    }
}
