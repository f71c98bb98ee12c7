/*
 * Builds an .mcpack skin pack from a list of bitmaps in the background and hands its share URI to
 * the UI. makePack writes each skin as skin_<i>.png into a pack folder in app-specific Downloads
 * storage, then enqueues this Worker with the pack id, tag and skin count. doWork adds
 * manifest.json, .lang files and skins.json, zips the folder and turns the zip into a FileProvider
 * URI. It then deletes the folder and posts the URI with the numeric pack id through a static
 * LiveData. A static flag marks a build as running: setJobDoing raises it, and doWork clears it on
 * each path it returns from.
 */
package com.norlavik.skins999.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norlavik.skins999.ui.views.minecraftskinrender.SkinRender;
import com.norlavik.skins999.utils.ZipFolderToMcPack;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class MakeSkinPack extends Worker {

    /**
     * Used both as the request tag and as the unique work name.
     */
    public final static String TAG = "make_skin_packs";
    public final static String MIME_TYPE_PACK= ".mcpack";
    /**
     * Preference key that makePack sets to true each time it enqueues a build.
     */
    public final static String SHOW_ONCE = "show_once_install_pack";

    /**
     * Holds the last finished pack as (zip URI, pack id), with null meaning no result yet;
     * postValue lets the worker thread set it.
     */
    private final static MutableLiveData<Pair<Uri, Integer>> sSendUriAfterEnd = new MutableLiveData<>();
    /**
     * Static flag held in memory only, so it reads false again after the process restarts. It is
     * volatile because the UI thread sets it and the worker thread clears it.
     */
    private static volatile boolean sJob = false;

    /**
     * Marks a build as running and clears any earlier result, so observers don't see the previous
     * pack's URI.
     */
    public static void setJobDoing() {
        sJob = true;
        sSendUriAfterEnd.postValue(null);
    }

    public static boolean isJobDoing() {
        return sJob;
    }

    private void jobIsDone() {
        sJob = false;
    }

    public static LiveData<Pair<Uri, Integer>> getUriAfterCreatePack() {
        return sSendUriAfterEnd;
    }

    /**
     * Lets the UI clear a result after handling it, so an observer that subscribes again is not
     * handed the same pack.
     */
    public static void resetUriAfterCreatePack() {
        sSendUriAfterEnd.postValue(null);
    }

    public MakeSkinPack(@NonNull Context context,
                        @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Returns without doing anything on a null or empty list. Skins are written to the pack folder
     * before enqueueing because doWork reads them back from disk. The unique name TAG with REPLACE
     * keeps a single pack build; a new call cancels the pending or running one.
     * keepResultsForAtLeast(1 ms) lets finished records be pruned almost at once. A skin that
     * can't be written enqueues nothing and clears the job flag. The executor's thread ends once
     * the task is done.
     */
    public static void makePack(String tag, String id_pack, Context context, ArrayList<Bitmap> skins) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (skins == null) { return; }
                if (skins.size() == 0) {return;}

                if (!uploadSkinsToCache(context, skins, id_pack)) {
                    sJob = false;
                    return;
                }

                final Data.Builder dataBuilder = new Data.Builder();
                dataBuilder.putString("id", id_pack);
                dataBuilder.putString("tag", tag);
                // size tells doWork how many skin_<i>.png files to look for.
                dataBuilder.putInt("size", skins.size());

                OneTimeWorkRequest workRequest = new OneTimeWorkRequest
                        .Builder(MakeSkinPack.class)
                        .setInputData(dataBuilder.build())
                        .addTag(TAG)
                        .keepResultsForAtLeast(1, TimeUnit.MILLISECONDS)
                        .build();

                SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
                // SHOW_ONCE is raised before the work is enqueued.
                sPref.edit().putBoolean(SHOW_ONCE, true).apply();

                WorkManager.getInstance(context)
                        .beginUniqueWork(
                                TAG,
                                ExistingWorkPolicy.REPLACE,
                                workRequest)
                        .enqueue();
            }
        });
        executor.shutdown();
    }

    @NonNull
    @Override
    public Result doWork() {
        String id_pack = getInputData().getString("id");
        String tag = getInputData().getString("tag");
        // The count must match the files written by uploadSkinsToCache; each index without a
        // readable file only logs an error below.
        int size = getInputData().getInt("size", 0);

        StringBuilder sb = new StringBuilder();

        // This is the same folder path that uploadSkinsToCache builds, so the skins written there
        // are found here.
        File pack_dir = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), id_pack+"_pack");

        if (!pack_dir.exists()){
            pack_dir.mkdir();
        }

        // Each run puts two fresh random UUIDs in the manifest, one for the header and one for the
        // module, so every built pack has new identifiers.
        String stringManifest = "{\n" +
                "    \"format_version\": 1,\n" +
                "    \"header\": {\n" +
                "        \"description\":  \"" +id_pack+ " Packs by Nexel \",\n" +
                "        \"name\": \"" + tag + " " + id_pack + " Skins by Nexel\",\n" +
                "        \"uuid\": \"" + UUID.randomUUID().toString()+ "\",\n" +
                "            \"version\": [\n" +
                "1,\n" +
                " 0,\n" +
                " 0\n" +
                "]\n" +
                "    },\n" +
                "    \"modules\": [\n" +
                "        {\n" +
                "        \"description\":  \"" +id_pack+ " Packs by Nexel \",\n" +
                "            \"type\": \"skin_pack\",\n" +
                "        \"uuid\": \"" + UUID.randomUUID().toString()+ "\",\n" +
                "            \"version\": [\n" +
                "1,\n" +
                " 0,\n" +
                " 0\n" +
                "]}]}";

        try {
            File manifest = new File(pack_dir, "manifest.json");
            // createNewFile leaves an existing manifest in place and FileWriter truncates it, so a
            // rebuild overwrites it.
            manifest.createNewFile();
            try (FileWriter writer = new FileWriter(manifest)) {
                writer.append(stringManifest);
                writer.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
            jobIsDone();
            return Result.failure();
        }

        File texts = new File(pack_dir, "texts");

        texts.mkdirs();

        StringBuilder sbName = new StringBuilder();
        // Each skin i gets a line keyed by its index and labelled i + 1. For example, id_pack "7"
        // with size 2 gives "skin.7.skin0=7 skin 1" and "skin.7.skin1=7 skin 2", then one
        // skinpack.7 line for the pack title.
        for (int i = 0; i < size; i++) {
            sbName.append("skin."+id_pack+".skin" + i + "=" + id_pack + " skin " + (i + 1) + "\n");
        }

        sbName.append("skinpack." + id_pack + "=" + tag + " Skins by Nexel: " + id_pack);

        try {
            String language = Locale.getDefault().getLanguage();
            String country = Locale.getDefault().getCountry();

            // The device locale names the first file, e.g. de_DE.lang; a locale without a country
            // gives de_.lang. en_US.lang is written as well with the same text, so on an en_US
            // device the second write overwrites the first.
            File localeLang = new File(texts, language + "_" + country + ".lang");
            localeLang.createNewFile();
            try (FileWriter writer = new FileWriter(localeLang)) {
                writer.append(sbName);
                writer.flush();
            }

            File englishLang = new File(texts, "en_US" + ".lang");
            englishLang.createNewFile();
            try (FileWriter writer = new FileWriter(englishLang)) {
                writer.append(sbName);
                writer.flush();
            }

        } catch (IOException e) {
            e.printStackTrace();
            jobIsDone();
            return Result.failure();
        }


        // Conversion only feeds the geometry check; the PNG on disk is left as written. A
        // Steve-type skin gets "custom" geometry, any other gets "customSlim". Only the entry for
        // i == size - 1 omits the trailing comma so the array stays valid JSON; when that last
        // skin does not decode, the comma of the entry before it is dropped after the loop.
        for (int i = 0; i < size; i++) {
            // Skins are read back by index, matching the skin_<i>.png names written by makePack
            // and used in each texture entry.
            Bitmap bitmap = BitmapFactory.decodeFile(new File(pack_dir, "skin_" + String.valueOf(i) + ".png").getPath());
            if (bitmap != null){
                if (SkinRender.isOldSkin(bitmap)) {
                    bitmap = SkinRender.convertSkin(bitmap);
                }
                if (i == size - 1) {
                    // isSteveSkin picks between the two geometry names; the four branches differ
                    // only in that name and in the trailing comma.
                    if (SkinRender.isSteveSkin(bitmap)) {
                        sb.append("\t{\n" +
                                "      \"localization_name\": \"skin" + String.valueOf(i) + "\",\n" +
                                "      \"geometry\": \"geometry.humanoid.custom\",\n" +
                                "      \"texture\": \"skin_" + String.valueOf(i) + ".png\",\n" +
                                "      \"type\": \"free\"\n" +
                                "    }\n");
                    } else {
                        sb.append("\t{\n" +
                                "      \"localization_name\": \"skin" + String.valueOf(i) + "\",\n" +
                                "      \"geometry\": \"geometry.humanoid.customSlim\",\n" +
                                "      \"texture\": \"skin_" + String.valueOf(i) + ".png\",\n" +
                                "      \"type\": \"free\"\n" +
                                "    }\n");
                    }
                } else {
                    if (SkinRender.isSteveSkin(bitmap)) {
                        sb.append("\t{\n" +
                                "      \"localization_name\": \"skin" + String.valueOf(i) + "\",\n" +
                                "      \"geometry\": \"geometry.humanoid.custom\",\n" +
                                "      \"texture\": \"skin_" + String.valueOf(i) + ".png\",\n" +
                                "      \"type\": \"free\"\n" +
                                "    },\n");
                    } else {
                        sb.append("\t{\n" +
                                "      \"localization_name\": \"skin" + String.valueOf(i) + "\",\n" +
                                "      \"geometry\": \"geometry.humanoid.customSlim\",\n" +
                                "      \"texture\": \"skin_" + String.valueOf(i) + ".png\",\n" +
                                "      \"type\": \"free\"\n" +
                                "    },\n");
                    }
                }
            }else {
                // An unreadable skin gets no entry here, but its line in the .lang files remains.
                Log.e("UPLOAD PACK:", "Error");
            }
        }
        // Each non-last entry ends in "},\n", so the comma sits second from the end. For example,
        // with size 3 and skin_2.png unreadable, sb ends in "    },\n" and that comma is removed.
        // When no skin decodes, sb is empty, the check is skipped and the skins array is empty.
        if (sb.length() > 1 && sb.charAt(sb.length() - 2) == ',') {
            sb.deleteCharAt(sb.length() - 2);
        }
        String stringSkinsJson = "{\n" +
                "  \"geometry\": \"skinpacks/skins.json\",\n" +
                "  \"skins\": [\n" + sb.toString() + "  ],\n" +
                "  \"serialize_name\": \"" + tag + " " + id_pack + " Skins\",\n" +
                "  \"localization_name\": \"" + id_pack + "\"\n}";

        try {
            File skinsJson = new File(pack_dir, "skins.json");
            skinsJson.createNewFile();
            try (FileWriter writer = new FileWriter(skinsJson)) {
                writer.append(stringSkinsJson);
                writer.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A failed skins.json write fails the work, as failed manifest and .lang writes do.
            jobIsDone();
            return Result.failure();
        }

        // The zip is built from the finished folder, so the manifest, .lang and skins.json writes
        // must all succeed first.
        File zip = ZipFolderToMcPack.zipFolder(pack_dir);

        // Uses the same FileProvider authority as the gallery download, giving a content URI that
        // other apps can be granted.
        Uri uri = FileProvider.getUriForFile(
                getApplicationContext(),
                "com.norlavik.skins999.provider",
                zip);

        // The folder is deleted only after the zip and its URI exist; the result of the delete is
        // ignored.
        deleteFolder(pack_dir);

        // Integer.parseInt requires id_pack to be a decimal integer; otherwise it throws
        // NumberFormatException here.
        sSendUriAfterEnd.postValue(new Pair<>(uri, Integer.parseInt(id_pack)));
        jobIsDone();
        return Result.success();
    }

    /**
     * File names skin_<i>.png follow list order and must match the indices doWork reads back.
     * Existing files are overwritten. Returns false when a skin can't be written.
     */
    private static boolean uploadSkinsToCache(Context context, ArrayList<Bitmap> skins, String id) {
        // getExternalFilesDir creates the Downloads folder, so a single-level mkdir is enough for
        // the pack folder.
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), id+"_pack");
        if (!file.exists()){
            file.mkdir();
        }

        for (int i = 0; i < skins.size(); i++) {
            File skinFile = new File(file, "skin_" + String.valueOf(i) + ".png");
            try (OutputStream out = new FileOutputStream(skinFile)) {
                skins.get(i).compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Deletes directory and everything inside it depth first, since File.delete removes only empty
     * folders. It stops at the first entry that can't be deleted and returns false, leaving the
     * rest in place; otherwise it returns the result of deleting directory itself.
     */
    public static boolean deleteFolder(File directory) {
        File[] files = directory.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                boolean success;
                if (file.isDirectory()) success = deleteFolder(file);
                else success = file.delete();

                if (!success) return false;
            }
        }

        return directory.delete();
    }
}
