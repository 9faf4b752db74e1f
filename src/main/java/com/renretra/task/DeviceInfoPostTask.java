/*
 * Sends this device's description to RenreTra.configUrl. The path runs from RenreTraInstance's
 * uuid and instance JSON, merged into one object, to gzip-compressed bytes, to AES-GCM encryption
 * under the stored dev key, and then to an asynchronous high-priority POST. The task is its own
 * listener. Any failure before the request is sent is logged, and no request is made.
 */
package com.renretra.task;

import android.content.Context;
import android.os.Bundle;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.OkHttpResponseListener;
import com.renretra.core.Crypto;
import com.renretra.core.Logger;
import com.renretra.core.RenreTra;
import com.renretra.core.RenreTraInstance;
import com.renretra.core.RenreTraPrefManager;
import com.renretra.util.DataUtil;

import okhttp3.Response;

final class DeviceInfoPostTask implements OkHttpResponseListener, AbstractTask {

    private Context context;

    private RenreTraPrefManager prefManager;

    public DeviceInfoPostTask(Context context) {
        this.context = context;

        this.prefManager = RenreTraPrefManager.with(this.context);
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
        try {
            RenreTraInstance instance = RenreTraInstance.with(context);

            // uuid comes first, so on a shared key the instance value would win. The merged JSON
            // is gzipped before it is encrypted.
            byte[] compressed = DataUtil.json2ByteArr(DataUtil.merge(instance.uuid(), instance.instance()));

            AndroidNetworking.post(this.api())
                    .setPriority(Priority.HIGH)
                    .addByteBody(Crypto.encrypt(compressed, this.devKey()))
                    .build()
                    .getAsOkHttpResponse(this);
        } catch (Exception ex) {
            // JSON, compression and crypto failures all end here, before anything is sent.
            Logger.error(ex.getMessage(), ex);
        }
    }

    @Override
    public void onResponse(Response response) {
        // Logs the status code for both success and error answers.
        Logger.info("device info posted: " + response.code());
    }

    @Override
    public void onError(ANError anError) {
        Logger.printANError(anError);
    }
}
