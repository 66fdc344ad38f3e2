/* Stand-in for Tencent's place-search service (its server cannot be had): the answer of a request, on the main thread. */
package com.tencent.lbssearch.httpresponse;

public interface HttpResponseListener<T> {
    void onSuccess(int statusCode, T object);

    void onFailure(int statusCode, String message, Throwable throwable);
}
