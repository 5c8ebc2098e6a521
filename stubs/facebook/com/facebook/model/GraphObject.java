// A plain stand-in for the Facebook SDK's GraphObject for this app.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
    JSONObject getInnerJSONObject();
}
