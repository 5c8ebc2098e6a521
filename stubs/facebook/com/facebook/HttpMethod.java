// A plain stand-in for the Facebook SDK's HttpMethod for this app.
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
