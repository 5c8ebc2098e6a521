// A plain stand-in for the Facebook SDK's GraphUser for this app.
package com.facebook.model;

public interface GraphUser extends GraphObject {
    String getId();

    String getName();
}
