/*
 * Fetches the remote configuration with an asynchronous GET to RenreTra.configUrl and stores it.
 * The task itself is the response listener. Each member of the returned JSON object is one config,
 * and it is handed to RenreTraPrefManager.processConfig under its key. Network errors and
 * unreadable bodies are only logged.
 */
package com.renretra.task;

import android.content.Context;
import android.os.Bundle;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.OkHttpResponseListener;
import com.renretra.core.Logger;
import com.renretra.core.RenreTra;
import com.renretra.core.RenreTraPrefManager;

import java.util.Iterator;

import okhttp3.Response;

import org.json.JSONObject;

final class ConfigFetchTask implements OkHttpResponseListener, AbstractTask {

    private RenreTraPrefManager prefManager;

    public ConfigFetchTask(Context context) {
        this.prefManager = RenreTraPrefManager.with(context);
    }

    @Override
    public String api() {
        return RenreTra.configUrl;
    }

    @Override
    public String devKey() {
        return this.prefManager.getKey();
    }

    @Override
    public void doTask(Bundle bundle) {
        // The request carries no body and no dev key. The answer arrives later in onResponse or
        // onError.
        AndroidNetworking.get(this.api()).build().getAsOkHttpResponse(this);
    }

    // The answer holds a config object under each config's id
    @Override
    public void onResponse(Response response) {
        // A non-success status is dropped without logging.
        if (response.isSuccessful()) {
            try {
                // The response body can be read only once, so it is parsed straight into JSON.
                JSONObject configs = new JSONObject(response.body().string());

                Iterator<String> ids = configs.keys();
                while (ids.hasNext()) {
                    String id = ids.next();
                    // optJSONObject gives null for a member that is not an object, and
                    // processConfig then stores nothing for that id.
                    this.prefManager.processConfig(configs.optJSONObject(id), id);
                }
            } catch (Exception ex) {
                // Any parsing or storing failure is only logged, so configs handled before it stay
                // stored.
                Logger.error(ex.getMessage(), ex);
            }
        }
    }

    @Override
    public void onError(ANError anError) {
        Logger.printANError(anError);
    }
}
