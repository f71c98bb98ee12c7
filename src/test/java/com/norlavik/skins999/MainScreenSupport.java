package com.norlavik.skins999;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.norlavik.skins999.ui.activities.MainActivity;
import com.norlavik.skins999.ui.fragments.InstallFragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Starting the main screen and reaching its dialogs in the tests of the services around it. */
final class MainScreenSupport {

    static final int SKIN_COLOR = 0xFF336699;

    /**
     * Starts MainActivity, the age given before (20) unless firstStart.
     */
    static ActivityController<MainActivity> start(boolean firstStart) {
        if (!firstStart)
            MyApp.getSharedPreferences().edit().putBoolean("age_dialog", false).putInt("current_age", 20).commit();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The install dialog of skin id, its skin a 64x64 picture of SKIN_COLOR. */
    static View showInstall(MainActivity activity, int id) {
        Bitmap skin = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        skin.eraseColor(SKIN_COLOR);
        InstallFragment fragment = InstallFragment.newInstance(skin, skin, id, "Steve");
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "install_fragment").commitNow();
        return fragment.getView();
    }

    /** The drawer's row of the item that MainActivity keeps in the given field, scrolled into view. */
    static View drawerRow(MainActivity activity, String itemField) {
        Drawer drawer = ReflectionHelpers.getField(activity, "result");
        RecyclerView list = drawer.getRecyclerView();
        int position = drawer.getPosition((IDrawerItem) ReflectionHelpers.getField(activity, itemField));
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
