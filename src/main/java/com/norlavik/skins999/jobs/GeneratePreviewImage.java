/*
 * Builds one darkened background image from every image stored in the cache assets folder, the
 * folder GetHeadFromSkin writes its head images into. doWork decodes each file and tiles the
 * bitmaps in a grid. It then drops Picasso's cached copy of the background and writes the grid
 * over BackgroundManager.FILE_NAME as a JPEG. The work fails when the folder is missing, holds no
 * decodable image, or the write fails.
 */
package com.norlavik.skins999.jobs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norlavik.skins999.data.managers.BackgroundManager;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class GeneratePreviewImage extends Worker {

    public final static String TAG = "generate_preview_image";

    public GeneratePreviewImage(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // listFiles returns null when the folder does not exist yet, e.g. before any head has been
        // saved.
        File[] arrayFiles = (new File(getApplicationContext().getCacheDir(), BackgroundManager.FOLDER_ASSETS)).listFiles();
        if (arrayFiles == null) {
            return Result.failure();
        }

        ArrayList<Bitmap> arrayBitmap = new ArrayList<>();

        for (File file : arrayFiles) {
            Bitmap b = BitmapFactory.decodeFile(file.getPath());
            // A partial file or one that is not an image decodes to null and is left out.
            if (b != null) {
                arrayBitmap.add(b);
            }
        }
        Log.e("GeneratePreviewImage", "File size: " + String.valueOf(arrayFiles.length));
        if (arrayBitmap.size() > 0) {
            Bitmap bitmap = combineImageIntoOneFlexWidth(arrayBitmap);
            // Picasso is told to forget its cached copy of the background so the next load reads
            // the new file.
            invalidateImage(getApplicationContext());
            if (!putBitmapInDiskCache(getApplicationContext(), bitmap)) {
                return Result.failure();
            }
            return Result.success();
        }
        return Result.failure();
    }

    public void invalidateImage(Context context) {
        File file = new File(context.getCacheDir(), BackgroundManager.FILE_NAME);
        Picasso.get().invalidate(file);
    }

    // Save background to cache; false when the write fails
    public boolean putBitmapInDiskCache(Context context, Bitmap bitmapImage) {
        File file = new File(context.getCacheDir(), BackgroundManager.FILE_NAME);

        try {
            // createNewFile does nothing if the file exists; the FileOutputStream then truncates
            // it, so the old background is fully replaced.
            file.createNewFile();
            try (FileOutputStream fileOut = new FileOutputStream(file)) {
                bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fileOut);
                fileOut.flush();
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    // Tiles the images in rows of 9 on a 9x6 canvas
    private Bitmap combineImageIntoOneFlexWidth(ArrayList<Bitmap> list) {
        int countBitmap = list.size();
        // Every tile is placed by the first bitmap's size, and the canvas is TABLES tiles wide and
        // ROWS tiles tall.
        int widthImage = list.get(0).getWidth();
        int heightImage = list.get(0).getHeight();

        Bitmap background_all = Bitmap.createBitmap(widthImage * BackgroundManager.TABLES, heightImage * BackgroundManager.ROWS,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(background_all);
        int moveX = 0;
        int moveY = 0;
        int jump = 0;

        for (int i = 0; i < countBitmap; i++) {
            // Image i lands at column i % TABLES and row i / TABLES: moveX grows by one width per
            // image, and every TABLES-th image resets it to 0 and moves down a row. If TABLES were
            // 3, i = 3 starts row 1 at (0, h) and i = 4 is drawn at (w, h).
            moveX += widthImage;
            if (i % BackgroundManager.TABLES == 0) {
                moveY = jump * heightImage;
                jump += 1;
                moveX = 0;
            }
            canvas.drawBitmap(list.get(i), moveX, moveY, null);
        }

        // darken the whole background
        canvas.drawColor(Color.parseColor("#70000000"));

        return background_all;
    }
}
