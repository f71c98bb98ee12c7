/*
 * Robolectric tests of two cards. The install card builds a skin's .mcpack, offers it through a
 * chooser and counts a download once the user picks an app. The download card saves the skin to
 * the gallery, posts a notification and later opens the saved picture. Two more tests drive
 * MakeSkinPack and DownloadBitmapToGallery directly: an old 64x32 skin must get the wide geometry,
 * and two downloads queued before any worker runs must each save their own picture.
 */
package com.norlavik.skins999;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.norlavik.skins999.data.viewmodel.MainViewModel;
import com.norlavik.skins999.jobs.DownloadBitmapToGallery;
import com.norlavik.skins999.jobs.MakeSkinPack;
import com.norlavik.skins999.ui.activities.MainActivity;
import com.norlavik.skins999.ui.fragments.InstallFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The install card (.mcpack, chooser, counted choice) and the download card (gallery, notification). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InstallCardTest {

    @Rule public StubServerRule stub = new StubServerRule();

    private MainActivity mActivity;
    private Fragment mPreview;

    @Before
    public void grant() {
        // Granted before each test, so the install and download paths run instead of stopping at
        // the permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Taps the grid's card of skin id, then the preview's download button once the skin is there. */
    private InstallFragment openInstall(int id) throws Exception {
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = mActivity.findViewById(R.id.recycle);
        StubServerRule.waitFor(0, () -> grid.findViewHolderForAdapterPosition(id) != null);
        // Tapping the card opens the preview fragment, tagged preview, for that skin.
        grid.findViewHolderForAdapterPosition(id).itemView.findViewById(R.id.image_skin).performClick();
        MainViewModel model = new ViewModelProvider(mActivity).get(MainViewModel.class);
        // The test waits for both the model's main bitmap and its data before it taps the download
        // button.
        StubServerRule.waitFor(0, () -> model.getMainBitmap().getValue() != null && model.getData().getValue() != null);
        mPreview = mActivity.getSupportFragmentManager().findFragmentByTag("preview");
        mPreview.getView().findViewById(R.id.preview_button_download).performClick();
        // The install fragment is added as a child of the preview, so it is looked up in the
        // preview's child fragment manager.
        StubServerRule.waitFor(0, () -> mPreview.getChildFragmentManager().findFragmentByTag("install_fragment") != null);
        return (InstallFragment) mPreview.getChildFragmentManager().findFragmentByTag("install_fragment");
    }

    private static Map<String, String> unzip(File file) throws Exception {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(file))) {
            // Each entry is read whole as text: the \A delimiter makes Scanner return everything
            // up to the end of the entry, where the ZipInputStream stops reading.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.put(e.getName(), new Scanner(in).useDelimiter("\\A").next());
            }
        }
        return entries;
    }

    @Test
    public void installBuildsPackOffersItAndCountsTheChoice() throws Exception {
        InstallFragment install = openInstall(5); // served as b1: Alex, 3-pixel arms
        TextView downloads = mPreview.getView().findViewById(R.id.count_download_card_item);
        // The preview's count starts at 0 and may only become 1 after the chooser reports a
        // choice.
        assertEquals("0", downloads.getText().toString());
        install.getView().findViewById(R.id.install_card).performClick();
        // The click first passes the game's package to killBackgroundProcesses, which the shadow
        // records as the background package.
        assertEquals("com.mojang.minecraftpe", shadowOf(mActivity.getSystemService(ActivityManager.class)).getBackgroundPackage());
        // The pack is built off the main thread, and the chooser appears only once the pack is
        // done.
        StubServerRule.waitFor(0, () -> shadowOf(mActivity).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The pack is offered as a content uri of the app's provider under packs, named from the
        // skin id as 5_pack.mcpack.
        assertEquals(Uri.parse("content://com.norlavik.skins999.provider/packs/5_pack.mcpack"), view.getData());
        Map<String, String> pack = unzip(new File(mActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "5_pack.mcpack"));
        // A pack of one skin holds exactly these four entries.
        assertEquals(new HashSet<>(Arrays.asList("manifest.json", "skins.json", "texts/en_US.lang", "skin_0.png")), pack.keySet());
        // This skin gets the slim geometry; the old-skin test below checks the wide one.
        assertTrue(pack.get("skins.json").contains("\"geometry.humanoid.customSlim\""));
        // The first lang line names skin0 of pack 5 as "5 skin 1", counting from one for display.
        assertTrue(pack.get("texts/en_US.lang").startsWith("skin.5.skin0=5 skin 1"));

        // The user picks an app: the chooser calls back through its IntentSender.
        ((IntentSender) chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER)).sendIntent(mActivity, 0, null, null, null);
        // The server counts the download only after the choice, and the preview's text then
        // changes to 1.
        StubServerRule.waitFor(0, () -> stub.server.counts(5)[1] == 1);
        assertEquals("1", downloads.getText().toString());
    }

    @Test
    public void oldSteveSkinGetsTheWideGeometry() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A 64x32 skin in the old size, filled with one colour so that only its size can decide
        // the geometry.
        Bitmap old = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        old.eraseColor(0xff336699);
        ArrayList<Bitmap> skins = new ArrayList<>();
        skins.add(old);
        ArrayList<Integer> done = new ArrayList<>();
        // The observer is registered before makePack so the result is not missed; the second value
        // of the pair is the pack id, 9 here.
        MakeSkinPack.getUriAfterCreatePack().observeForever(pack -> { if (pack != null) done.add(pack.second); });
        MakeSkinPack.makePack("Boys", "9", context, skins);
        StubServerRule.waitFor(0, () -> done.contains(9));
        String skinsJson = unzip(new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "9_pack.mcpack")).get("skins.json");
        assertTrue(skinsJson.contains("\"geometry.humanoid.custom\""));
        assertTrue(!skinsJson.contains("customSlim"));
    }

    @Test
    public void downloadSavesToGalleryNotifiesAndOpensIt() throws Exception {
        InstallFragment install = openInstall(3);
        ShadowContentResolver resolver = shadowOf(mActivity.getContentResolver());
        // The first MediaStore insert is expected at /1, so the stream is registered there to
        // catch the PNG that the job writes.
        Uri saved = Uri.parse(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) + "/1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        resolver.registerOutputStream(saved, png);
        TextView text = install.getView().findViewById(R.id.card_skin_install_text);

        install.getView().findViewById(R.id.download_card).performClick();
        // The card's text changes to open_gallery once the save has ended.
        StubServerRule.waitFor(0, () -> text.getText().toString().equals(mActivity.getString(R.string.open_gallery)));

        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("Pictures/Boys Skins(Nexel)", values.getAsString(MediaStore.Images.ImageColumns.RELATIVE_PATH));
        assertEquals("image/png", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals(64, BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size()).getHeight());
        // The first update sets IS_PENDING back to 0 after the bytes are written.
        assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.Images.ImageColumns.IS_PENDING));
        Notification n = shadowOf(mActivity.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Skin saved: 3", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(32, ((BitmapDrawable) n.getLargeIcon().loadDrawable(mActivity)).getBitmap().getWidth());
        // The server's download count for skin 3 reaching 311 shows that this save was counted.
        StubServerRule.waitFor(0, () -> stub.server.counts(3)[1] == 311);

        // A second tap on the same card opens the saved uri instead of downloading again.
        install.getView().findViewById(R.id.download_card).performClick();
        Intent open = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(saved, open.getData());
    }

    @Test
    public void twoDownloadsInARowSaveEachItsOwnSkin() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The workers wait until both downloads are queued, as when the user taps two skins quickly.
        ConcurrentLinkedQueue<Runnable> workers = new ConcurrentLinkedQueue<>();
        // The executor only queues each worker; they run further down, after both downloads are
        // enqueued.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(workers::add).build());
        ShadowContentResolver resolver = shadowOf(context.getContentResolver());
        Map<String, ByteArrayOutputStream> saved = new HashMap<>();
        // Uris /1 and /2 are registered so that each insert writes into its own buffer.
        for (int i = 1; i <= 2; i++) {
            Uri uri = Uri.parse(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) + "/" + i);
            saved.put(uri.toString(), new ByteArrayOutputStream());
            resolver.registerOutputStream(uri, saved.get(uri.toString()));
        }
        // Red and blue let a single pixel tell the two saved pictures apart.
        int[] colours = {0xffff0000, 0xff0000ff};
        for (int i = 0; i < 2; i++) {
            Bitmap skin = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            skin.eraseColor(colours[i]);
            // Each download gets the tag t0 or t1, and its unique work name is CHANNEL followed by
            // that tag.
            DownloadBitmapToGallery.startDownload("s" + i, context, skin, "t" + i);
            String name = DownloadBitmapToGallery.CHANNEL + "t" + i;
            // The test waits until this work is enqueued before queueing the next one, so both are
            // pending when the workers run.
            StubServerRule.waitFor(0, () -> !WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().isEmpty());
        }
        // Runs the queued workers one after another on this thread.
        for (Runnable worker; (worker = workers.poll()) != null; ) worker.run();
        for (int i = 0; i < 2; i++) {
            // The uriString output of each work names the item it wrote, and that buffer must hold
            // the work's own colour at (8, 8).
            String uri = WorkManager.getInstance(context).getWorkInfosForUniqueWork(DownloadBitmapToGallery.CHANNEL + "t" + i)
                    .get().get(0).getOutputData().getString("uriString");
            ByteArrayOutputStream png = saved.get(uri);
            assertEquals(colours[i], BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size()).getPixel(8, 8));
        }
    }
}
