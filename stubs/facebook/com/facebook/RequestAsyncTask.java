// A plain stand-in for the Facebook SDK's RequestAsyncTask for this app: runs a Request, its answer arriving on the main thread.
package com.facebook;

public class RequestAsyncTask {

    private final Request request;

    public RequestAsyncTask(Request request) {
        this.request = request;
    }

    public RequestAsyncTask execute() {
        request.run();
        return this;
    }
}
