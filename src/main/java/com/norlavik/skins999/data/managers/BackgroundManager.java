/*
 * Builds a header background from randomly chosen skins with a WorkManager chain. One
 * GetHeadFromSkin job per distinct skin id runs in parallel, and a single GeneratePreviewImage job
 * runs after all of them. The finished image is read from background.jpg in the cache directory. A
 * static isTaskRunning flag blocks a second chain; clearBitmaps empties the BackgroundAssets cache
 * folder and clears the flag, so it must run before another generation can start.
 */
package com.norlavik.skins999.data.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.norlavik.skins999.MyApp;
import com.norlavik.skins999.jobs.GeneratePreviewImage;
import com.norlavik.skins999.jobs.GetHeadFromSkin;
import com.norlavik.skins999.utils.NetworkStatusChecker;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class BackgroundManager {

    public final static String FOLDER_ASSETS = "BackgroundAssets";
    public final static String FILE_NAME = "background.jpg";

    public static final String TAG = "job_background_execute";

    public static final int TABLES = 9;
    public static final int ROWS = 6;

    public static boolean isTaskRunning = false;

    /**
     * 9 × 6 = 54 distinct skin ids are requested per generation.
     */
    public static int MAX_SKINS = TABLES * ROWS;

    public static void generateBackground() {
        if (!isTaskRunning) {
            // The flag is set before the network check. Without a network no work is queued and
            // the flag stays true, so later calls do nothing until clearBitmaps resets it.
            isTaskRunning = true;
            if (NetworkStatusChecker.isNetworkAvailable(MyApp.getAppContext())) {


                final List<OneTimeWorkRequest> works = new ArrayList<>();

                OneTimeWorkRequest work;
                OneTimeWorkRequest finalWork = null;
                Set<Integer> set = new LinkedHashSet<>();

                Random random = new Random();

                // nextInt(max) + 1 yields ids from 1 to max inclusive; the set drops repeats and
                // the loop keeps drawing until 54 distinct ids exist. For example, drawing 5, 12
                // and 5 adds only two ids. getMaxSkins() must be at least 54, or the loop cannot
                // finish.
                while (set.size() < MAX_SKINS) {
                    set.add(random.nextInt(PreferencesManager.getInstance().getMaxSkins()) + 1);
                }

                // LinkedHashSet keeps insertion order, so the list holds the ids in the order they
                // were drawn.
                ArrayList<Integer> arrayListFromSet = new ArrayList<>(set);

                for (int i = 0; i < MAX_SKINS; i++) {
                    Data.Builder builder = new Data.Builder();
                    builder.putInt("id", arrayListFromSet.get(i));
                    work = new OneTimeWorkRequest.Builder(GetHeadFromSkin.class).setInputData(builder.build()).build();
                    works.add(work);
                }
                finalWork = new OneTimeWorkRequest.Builder(GeneratePreviewImage.class).addTag(GeneratePreviewImage.TAG).build();
                // then() makes the preview job wait for all 54 head jobs; if any of them fails,
                // WorkManager does not run the preview job.
                WorkManager.getInstance(MyApp.getAppContext()).beginWith(works).then(finalWork).enqueue();
            }
        }
    }

    public static void clearBitmaps(Context context) {
        // listFiles returns null when the folder does not exist; the results of the individual
        // deletions are ignored.
        File[] files = new File(context.getCacheDir(), FOLDER_ASSETS).listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
        }
        isTaskRunning = false;
    }

    /**
     * Checks only for the final image file, not the asset folder.
     */
    public boolean ifExists(Context context) {
        return new File(context.getCacheDir(), FILE_NAME).exists();
    }

    public static void putBackgroundInToHeader(Context context, ImageView headerBackgroundView) {

        File file = new File(context.getCacheDir(), FILE_NAME);

        Picasso.get().load(file).into(headerBackgroundView);

    }

    /**
     * Returns null when the file is missing or its header cannot be decoded, so callers must
     * handle the absence of a background.
     */
    public static Bitmap getBackground(Context context) {

        File file = new File(context.getCacheDir(), FILE_NAME);

        if (isImage(file)) {
            return BitmapFactory.decodeFile(file.getPath());
        }
        return null;
    }

    /**
     * Makes a 300 × 300 ARGB bitmap filled entirely with the given color and wraps it as a
     * drawable.
     */
    private static Drawable placeHolder(Context context, int color) {
        int px = 300;
        Bitmap b = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas can = new Canvas(b);
        can.drawColor(color);
        can.setBitmap(b);
        return new BitmapDrawable(context.getResources(), b);
    }

    /**
     * inJustDecodeBounds reads only the image header without allocating pixels. outWidth and
     * outHeight remain -1 when the file is not a decodable image.
     */
    public static boolean isImage(File imgFile) {
        if (imgFile != null && imgFile.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imgFile.getPath(), options);
            if (options != null && options.outWidth != -1 && options.outHeight != -1) {
                return true;
            }
        }
        return false;
    }

}
