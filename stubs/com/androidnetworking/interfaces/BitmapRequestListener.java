/*
 * Stand-in for Fast Android Networking (com.androidnetworking), which no registry here serves: receives a
 * decoded image, or the failure to fetch or decode it.
 */
package com.androidnetworking.interfaces;

import android.graphics.Bitmap;

import com.androidnetworking.error.ANError;

public interface BitmapRequestListener {
    void onResponse(Bitmap bitmap);

    void onError(ANError anError);
}
