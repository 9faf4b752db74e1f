/*
 * Stand-in for Fast Android Networking (com.androidnetworking), which no registry here serves: a request that is
 * handed on to OkHttp when its answer is asked for. Every answer, of any HTTP status, goes to onResponse; a failure,
 * also a request that OkHttp refuses, goes to onError as an ANError. The answer comes back on the calling thread.
 */
package com.androidnetworking.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.BitmapRequestListener;
import com.androidnetworking.interfaces.OkHttpResponseListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ANRequest {
    private static final OkHttpClient client = new OkHttpClient();
    private final String url;
    private final List<String[]> headers = new ArrayList<>();
    private final List<String[]> queryParameters = new ArrayList<>();
    private byte[] body;
    private int bitmapMaxWidth;
    private int bitmapMaxHeight;
    private Bitmap.Config bitmapConfig;

    private ANRequest(String url) {
        this.url = url;
    }

    public void getAsOkHttpResponse(OkHttpResponseListener listener) {
        Response response;
        try {
            // Runs before this method returns, unlike the library, which queues the request and
            // calls the listener later.
            response = execute();
        } catch (Exception e) {
            listener.onError(new ANError(e));
            return;
        }
        try {
            listener.onResponse(response);
        } finally {
            response.close();
        }
    }

    public void getAsBitmap(BitmapRequestListener listener) {
        Bitmap bitmap;
        try (Response response = execute()) {
            if (!response.isSuccessful()) {
                throw new ANError(response.code(), response.body().string());
            }
            byte[] bytes = response.body().bytes();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = bitmapConfig;
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            if (bitmap == null) {
                throw new IOException("not an image");
            }
        } catch (ANError e) {
            listener.onError(e);
            return;
        } catch (Exception e) {
            listener.onError(new ANError(e));
            return;
        }
        float scale = Math.min(1f, Math.min(bitmapMaxWidth / (float) bitmap.getWidth(),
                bitmapMaxHeight / (float) bitmap.getHeight()));
        if (scale < 1f) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        listener.onResponse(bitmap);
    }

    private Response execute() throws IOException {
        HttpUrl.Builder httpUrl = HttpUrl.get(url).newBuilder();
        for (String[] parameter : queryParameters) {
            httpUrl.addQueryParameter(parameter[0], parameter[1]);
        }
        Request.Builder request = new Request.Builder().url(httpUrl.build());
        for (String[] header : headers) {
            request.addHeader(header[0], header[1]);
        }
        if (body != null) {
            request.post(RequestBody.create(null, body));
        }
        return client.newCall(request.build()).execute();
    }

    public static class PostRequestBuilder {
        private final ANRequest request;

        public PostRequestBuilder(String url) {
            request = new ANRequest(url);
            request.body = new byte[0];
        }

        public PostRequestBuilder addHeaders(String name, String value) {
            request.headers.add(new String[]{name, value});
            return this;
        }

        public PostRequestBuilder addQueryParameter(String name, String value) {
            request.queryParameters.add(new String[]{name, value});
            return this;
        }

        public PostRequestBuilder setPriority(Priority priority) {
            // Ignores the priority, which the library uses to order its queued requests.
            return this;
        }

        public PostRequestBuilder addByteBody(byte[] body) {
            request.body = body;
            return this;
        }

        public ANRequest build() {
            return request;
        }
    }

    public static class GetRequestBuilder {
        private final ANRequest request;

        public GetRequestBuilder(String url) {
            request = new ANRequest(url);
        }

        public GetRequestBuilder setBitmapMaxWidth(int width) {
            request.bitmapMaxWidth = width;
            return this;
        }

        public GetRequestBuilder setBitmapMaxHeight(int height) {
            request.bitmapMaxHeight = height;
            return this;
        }

        public GetRequestBuilder setBitmapConfig(Bitmap.Config config) {
            request.bitmapConfig = config;
            return this;
        }

        public ANRequest build() {
            return request;
        }
    }
}
