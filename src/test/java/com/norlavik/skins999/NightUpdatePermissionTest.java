/*
 * Checks three MainActivity behaviours, each started through MainScreenSupport.start(false) so the
 * age dialog is skipped: the drawer's night switch, the registration and removal of the
 * install-status receiver, and storage permission requests. The night test clicks the switch and
 * idles the looper so the recreation runs, then reads the controller's current activity. The
 * permission test collects three buttons from the instructions viewer and the install dialog.
 * Clicking each must ask for the write permission, must not start the skin pack job, and must
 * start nothing except permission requests.
 */
package com.norlavik.skins999;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatDelegate;

import com.norlavik.skins999.data.managers.PreferencesManager;
import com.norlavik.skins999.jobs.MakeSkinPack;
import com.norlavik.skins999.ui.activities.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Night mode; the in-app update listener; the storage permission asked for. */
@RunWith(RobolectricTestRunner.class)
public class NightUpdatePermissionTest {

    @Rule public StubServerRule stub = new StubServerRule();

    @Test
    public void nightSwitchStoresTheModeAndRecreatesTheActivityInIt() throws Exception {
        ActivityController<MainActivity> controller = MainScreenSupport.start(false);
        MainActivity day = controller.get();
        View row = MainScreenSupport.drawerRow(day, "mDrawerTheme");
        ((CompoundButton) row.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_switch)).performClick();
        shadowOf(getMainLooper()).idle();
        // The chosen mode is stored in preferences as MODE_NIGHT_YES, which later starts read.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, PreferencesManager.getInstance().getCurrentNightMode());
        // After recreation controller.get() returns the new instance, so it differs from day and
        // its configuration carries the night UI mode.
        MainActivity night = controller.get();
        assertNotSame(day, night);
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                night.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    @Test
    public void updateListenerIsRegisteredAtStartAndRemovedOnDestroy() throws Exception {
        // Play Core keeps its component, made with the first context it was given, in a static field.
        ReflectionHelpers.setStaticField(Class.forName("com.google.android.play.core.appupdate.zzb"), "zza", null);
        // A receiver registered for this action is what marks the update listener as present.
        Intent installStatus = new Intent("com.google.android.play.core.install.ACTION_INSTALL_STATUS");
        ActivityController<MainActivity> controller = MainScreenSupport.start(false);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(installStatus));
        controller.pause().stop().destroy();
        // Destroying the activity must unregister the receiver, so no match remains.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(installStatus));
    }

    @Test
    public void withoutThePermissionInstallDownloadAndShareAskForItInsteadOfActing() throws Exception {
        MainActivity activity = MainScreenSupport.start(false).get();
        ShadowActivity shadow = shadowOf(activity);
        // The picture viewer is not laid out here: its layout listener lays it out again and again.
        MainScreenSupport.drawerRow(activity, "mDrawerInstructions").performClick();
        // Running the pending transaction makes the viewer fragment findable by its tag.
        activity.getSupportFragmentManager().executePendingTransactions();
        View share = activity.getSupportFragmentManager().findFragmentByTag("preview_photo").getView()
                .findViewById(R.id.share_button);
        // The install dialog for skin 5 supplies the install and download cards.
        View install = MainScreenSupport.showInstall(activity, 5);
        for (View button : new View[]{install.findViewById(R.id.install_card), install.findViewById(R.id.download_card), share}) {
            // The previous request object is kept so that a button that asks nothing leaves it
            // unchanged and fails assertNotSame.
            ShadowActivity.PermissionsRequest before = shadow.getLastRequestedPermission();
            button.performClick();
            assertNotSame(before, shadow.getLastRequestedPermission());
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    shadow.getLastRequestedPermission().requestedPermissions);
        }
        // Without the permission, no skin pack job is running.
        assertFalse(MakeSkinPack.isJobDoing());
        // Every started activity drained here must be a permission request, so any other intent,
        // such as a share chooser, fails the test.
        for (Intent started; (started = shadow.getNextStartedActivity()) != null; )
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started.getAction());
    }
}
