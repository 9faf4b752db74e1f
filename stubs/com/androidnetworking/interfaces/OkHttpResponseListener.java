/*
 * Stand-in for Fast Android Networking (com.androidnetworking), which no registry here serves: receives a
 * request's answer as OkHttp gives it, or its failure.
 */
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

import okhttp3.Response;

public interface OkHttpResponseListener {
    void onResponse(Response response);

    void onError(ANError anError);
}
