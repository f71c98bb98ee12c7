package com.norlavik.skins999;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.lifecycle.MutableLiveData;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.norlavik.skins999.data.managers.AdShowManager;
import com.norlavik.skins999.data.managers.BackgroundManager;
import com.norlavik.skins999.data.managers.PreferencesManager;
import com.norlavik.skins999.jobs.MakeSkinPack;
import com.squareup.picasso.PicassoProvider;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.StubServer;

/**
 * Starts the stand-in server of stubs/ on port 443 for each test, with fresh state from
 * stubs/data, and stops it afterwards: {@code @Rule public StubServerRule server = new StubServerRule();}.
 * It also sets up the manifest's WorkManager and Picasso providers, as Android would.
 */
public class StubServerRule extends ExternalResource {

    public StubServer server;

    @Override
    protected void before() throws Throwable {
        // Android creates the manifest's providers before the app runs; Robolectric does not, so the
        // ones the jobs need are set up here (WorkManager in its synchronous test form).
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        Robolectric.setupContentProvider(PicassoProvider.class, "com.norlavik.skins999.com.squareup.picasso");
        // One app per process on Android; here each test has a new MyApp, so the app's static state
        // (the preferences singleton, job flags, the ad requests that old activities observe) starts anew.
        ReflectionHelpers.setStaticField(PreferencesManager.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(MakeSkinPack.class, "sJob", false);
        BackgroundManager.isTaskRunning = false;
        ReflectionHelpers.setStaticField(AdShowManager.class, "mShowAds", new MutableLiveData<AdShowManager.STATUS>());
        // FileProvider caches the first test's data folders.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        server = StubServer.start(new File("stubs/data"), 443,
                StubServer.sslContext(new File("target/stub-keystore.p12"), "changeit"));
    }

    @Override
    protected void after() {
        server.stop();
    }

    /**
     * Runs the paused main looper, its clock advanced by stepMillis each round (0: not advanced),
     * until done holds; fails after 10 s of real time. Network answers arrive on other threads.
     */
    public static void waitFor(long stepMillis, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
        }
    }
}
