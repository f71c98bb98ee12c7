package com.norlavik.skins999.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import androidx.core.app.ActivityCompat;

/**
 * Asks for the storage permission. The callers do not wait for the answer: the user repeats the
 * action once it is granted.
 */
public class RequestPermission {

    private static final int REQUEST_WRITE_EXTERNAL = 101;

    /**
     * The context must be the activity that asks.
     */
    public static void setWriteExternalPermission(Context context) {
        ActivityCompat.requestPermissions((Activity) context,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL);
    }
}
