/*
 * Downloads one skin PNG chosen by the integer input "id", cuts out the front of its head with
 * SkinRender and saves it to the cache assets folder that GeneratePreviewImage tiles. An
 * old-format skin is converted first. Network or read errors fail the work; a response that
 * doesn't decode is only logged and still counts as success.
 */
package com.norlavik.skins999.jobs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norlavik.skins999.data.managers.BackgroundManager;
import com.norlavik.skins999.ui.views.minecraftskinrender.SkinRender;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetHeadFromSkin extends Worker {
    public GetHeadFromSkin(@NonNull Context context,
                           @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Bitmap bitmapHead;
        // Downloads the skin and stores the front side of its head
        int index = getInputData().getInt("id", 0);

        try {
            // id defaults to 0 when missing, so the URL then ends in b0.png.
            URL url = new URL("https://www.skinhost.example/boys2021/b"+index+".png");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();

            Bitmap bitmap;
            // disconnect runs in finally, so the connection is released even when reading throws.
            try (BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream())) {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                urlConnection.disconnect();
            }
            if (SkinRender.isOldSkin(bitmap)) {
                bitmap = SkinRender.convertSkin(bitmap);
            }

            if (bitmap != null){
                bitmapHead = SkinRender.getHeadFrontOfSkin(bitmap);
                // The file is named after this work request's UUID, so each run adds a new file
                // instead of overwriting another head.
                if (!putBitmapInDiskCache(String.valueOf(getId()), bitmapHead, getApplicationContext())) {
                    return Result.failure();
                }
            }else {
                Log.e("GetHeadFromSkin", "null bitmap id: " +
                        String.valueOf(index));
            }
        } catch (IOException e) {
            e.printStackTrace();
            return Result.failure();
        }
        return Result.success();
    }

    // Save background to cache; false when the write fails
    private static boolean putBitmapInDiskCache(String id, Bitmap bitmapImage, Context context) {
        // mkdirs creates the assets folder inside the cache on first use.
        File path = context.getCacheDir();
        File dir = new File(path, BackgroundManager.FOLDER_ASSETS);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // WEBP_LOSSLESS exists only from Android 11 (R); older versions save a JPEG instead. For
        // lossless WebP the quality argument sets compression effort, so 0 still keeps every
        // pixel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            File file = new File(dir, id +".webp");
            try (FileOutputStream fileOut = new FileOutputStream(file)) {
                bitmapImage.compress(Bitmap.CompressFormat.WEBP_LOSSLESS, 0, fileOut);
                fileOut.flush();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("GetHeadFromSkin", "fail");
                return false;
            }
        } else {
            File file = new File(dir, id +".jpg");
            try (FileOutputStream fileOut = new FileOutputStream(file)) {
                bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fileOut);
                fileOut.flush();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("GetHeadFromSkin", "fail");
                return false;
            }
        }
        return true;
    }
}
