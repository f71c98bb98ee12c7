/*
 * Saves a skin bitmap as a PNG in the shared Pictures folder in the background and posts
 * notifications around the save. startDownload runs on a throwaway thread: it shows a
 * "Downloading..." notification, writes the bitmap to the app cache and enqueues this Worker with
 * the skin name and timestamp. doWork decodes and deletes that cache file. It then writes the
 * image through MediaStore on Android 10 and later, or straight to a public directory before that,
 * and replaces the first notification with one that opens the saved image. The timestamp links the
 * cache file, the unique work name and the saved file name.
 */
package com.norlavik.skins999.jobs;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norlavik.skins999.R;
import com.norlavik.skins999.ui.views.minecraftskinrender.SkinRender;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadBitmapToGallery extends Worker {

    /**
     * Channel id used by both notifications; it is also the prefix of the unique work name and tag
     * built in startDownload.
     */
    public static final String CHANNEL = "boys_skins_for_minecraft_2";
    /**
     * Used both as the gallery subfolder under Pictures (or DCIM) and as the MediaStore
     * description.
     */
    private static final String FOLDER_NAME = "Boys Skins(Nexel)";
    /**
     * 28 * 64 = 1792. Both notifications post under this one id, so the finished notice replaces
     * the "Downloading..." one, and a second download in flight takes over the same slot.
     */
    private static final int NOTIFICATION_ID = 28 *  64;
    /**
     * Cache file name after the download's timestamp: startDownload writes it and doWork reads it
     * back and deletes it, so the bitmap travels through this file, not through the input Data.
     */
    private static final String NAME_SOURCE = "cachesoruce.png";

    public DownloadBitmapToGallery(@NonNull Context context,
                        @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Writes bitmap as a PNG into the cache directory under name, replacing any file already
     * there. PNG is lossless, so the quality value 100 has no effect. Errors are only printed and
     * the caller still enqueues the work. If the stream can't be opened, no file exists, so
     * doWork's decode returns null and the work fails.
     */
    private static void uploadFileToCache(Context context, Bitmap bitmap, String name) {
        File file = new File(context.getCacheDir(), name);
        OutputStream out;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the in-progress notification before any work is queued. Android 8 and later need a
     * channel; creating it again with the same id reuses the existing one, and the null sound
     * keeps it silent.
     */
    private static void preNotification(Context context, String name) {
        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(context, CHANNEL);
        NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel nChannel = new NotificationChannel(CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            nChannel.setSound(null, null);
            notifyManager.createNotificationChannel(nChannel);
        }
        notifyBuilder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.placeholder))
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle("Skin: " + name)
                .setContentText("Downloading...");
        notifyManager.notify(NOTIFICATION_ID, notifyBuilder.build());
    }

    /**
     * The PNG encode runs on a new single-thread executor, off the caller's thread; its thread ends
     * once the task is done. The cache file must be written before the work is enqueued because
     * the worker decodes it. The work name and
     * tag are both CHANNEL + timeStamp, so calling again with the same timestamp replaces the
     * pending request (REPLACE).
     */
    public static void startDownload(String name, Context context, Bitmap bitmap, String timeStamp) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                preNotification(context, name);
                // The cache name is timeStamp + NAME_SOURCE, e.g. "17" gives "17cachesoruce.png";
                // doWork rebuilds the same name from its timestamp input.
                uploadFileToCache(context, bitmap, timeStamp + NAME_SOURCE);

                final Data.Builder dataBuilder = new Data.Builder();
                // The keys "name" and "timestamp" must match the getString calls in doWork.
                dataBuilder.putString("name", name);
                dataBuilder.putString("timestamp", timeStamp);

                OneTimeWorkRequest workRequest = new OneTimeWorkRequest
                        .Builder(DownloadBitmapToGallery.class)
                        .addTag(
                                CHANNEL + timeStamp
                        )
                        .setInputData(dataBuilder.build())
                        .build();

                WorkManager.getInstance(context)
                        .enqueueUniqueWork(
                                CHANNEL + timeStamp,
                                ExistingWorkPolicy.REPLACE,
                                workRequest);
            }
        });
        // shutdown lets the submitted task run to the end and does not block the caller.
        executor.shutdown();
    }

    @NonNull
    @Override
    public Result doWork() {
        String name = getInputData().getString("name");
        String timestamp = getInputData().getString("timestamp");
        File source = new File(getApplicationContext().getCacheDir(), timestamp + NAME_SOURCE);
        Bitmap bitmap = BitmapFactory.decodeFile(source.getPath());
        // The cache copy is deleted right after decoding, whether or not decoding succeeded.
        source.delete();
        if (bitmap == null) {
            return Result.failure();
        }

        // The large icon for the finished notification is built from the decoded skin by
        // SkinRender before anything is saved.
        final Bitmap notificationIcon = SkinRender.overlay(
                SkinRender.renderBodyFront(bitmap),
                SkinRender.renderBackFront(bitmap)
        );
        Uri uri = null;

        // Android 10 (Q) and later save through MediaStore with a RELATIVE_PATH; older versions
        // write a File into a public directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            long currentTime = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "SKIN: "+name);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name+"_"+timestamp+".png");
            values.put(MediaStore.Images.Media.DESCRIPTION, FOLDER_NAME);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            // DATE_ADDED and DATE_MODIFIED are in seconds and DATE_TAKEN is in milliseconds, hence
            // the division: 5,999 ms gives 5.
            values.put(MediaStore.Images.ImageColumns.DATE_ADDED, currentTime/1000);
            values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, currentTime/1000);
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, currentTime);
            // Puts the file in a subfolder named FOLDER_NAME inside Pictures.
            values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES+File.separator+FOLDER_NAME);
            // IS_PENDING = 1 hides the row from other apps until the bytes are written; the update
            // after the write sets it back to 0.
            values.put(MediaStore.Images.ImageColumns.IS_PENDING, 1);

            ContentResolver resolver = getApplicationContext().getContentResolver();
            uri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);

            OutputStream out;
            try {
                out = resolver.openOutputStream(uri);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // Removes the half-made MediaStore row so no empty entry stays in the gallery.
                resolver.delete(uri, null, null);
                return Result.failure();
            } catch (IOException e) {
                e.printStackTrace();
                resolver.delete(uri, null, null);
                return Result.failure();
            }

            // values is cleared so the update changes only IS_PENDING and leaves the other columns
            // as inserted.
            values.clear();
            values.put(MediaStore.Images.ImageColumns.IS_PENDING, 0);

            resolver.update(uri, values, null, null);
        }else {
            // For older version we must create folder in Pictures or download directory
            File storageDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath());
            // Falls back to DCIM only when the Pictures directory does not exist.
            if (!storageDirectory.exists()){
                storageDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath());
            }
            File folder = new File(storageDirectory,  FOLDER_NAME);
            if(!folder.exists()){
                // If the folder can't be made, opening the file below throws FileNotFoundException
                // and the work fails.
                folder.mkdir();
            }
            // The file name is name_timestamp.png, e.g. "Hero" and "17" give "Hero_17.png", the
            // same pattern as DISPLAY_NAME on newer versions.
            File file = new File(folder, name + "_"+ timestamp + ".png");
            OutputStream out;
            try {
                out = new FileOutputStream(
                        file
                );
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return Result.failure();
                }

                // The URI comes from the app's FileProvider authority, so the notification's view
                // intent can hand the file to another app with a read grant.
                uri = FileProvider.getUriForFile(
                        getApplicationContext(),
                        "com.norlavik.skins999.provider",
                        file);

                // The media scanner indexes the new file so galleries list it; its callback only
                // logs.
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{file.getAbsolutePath()},
                        null, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                Log.i("ExternalStorage", "Scanned " + path + ":");
                                Log.i("ExternalStorage", "-> uri=" + uri);
                            }
                        });
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return Result.failure();
            }
        }

        // SHOW NEW NOTIFY
        setNotificationDownload(notificationIcon, name, uri, getApplicationContext());

        // The saved image's URI is returned under "uriString" for observers of this work.
        return Result.success(createOutputData(uri));
    }

    private Data createOutputData(Uri uri) {
        return new Data.Builder()
                .putString("uriString", uri.toString())
                .build();
    }

    /**
     * Builds the finished notification: tapping it opens uri in a viewer app, and
     * FLAG_GRANT_READ_URI_PERMISSION lets that app read the content or FileProvider URI. Request
     * code 0 with FLAG_CANCEL_CURRENT cancels the PendingIntent left by an earlier download and
     * makes a new one for this URI. FLAG_IMMUTABLE is required from Android 12 on.
     */
    private static void setNotificationDownload(Bitmap bit, String name, Uri uri, Context context) {
        final Intent intent_open = new Intent();
        intent_open.setAction(Intent.ACTION_VIEW);
        intent_open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent_open.setData(uri);
        final PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent_open, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel nChannel = new NotificationChannel(CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            nChannel.setSound(null, null);
            notifyManager.createNotificationChannel(nChannel);
        }
        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(context, CHANNEL);
        notifyBuilder.setContentIntent(pIntent)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setLargeIcon(bit)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(context.getString(R.string.notify_skin_downloaded) + " " +name)
                .setContentText(context.getString(R.string.skin_downloaded_notify));
        notifyManager.notify(NOTIFICATION_ID, notifyBuilder.build());
    }
}
