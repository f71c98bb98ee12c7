package com.norlavik.skins999.ui.views.minecraftskinrender;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

public class MinecraftUtils {

    /**
     * Ends the game's background process so that it reads the new skin pack when it starts again.
     * Needs KILL_BACKGROUND_PROCESSES.
     */
    public static void killMinecraft(Activity activity) {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        manager.killBackgroundProcesses("com.mojang.minecraftpe");
    }
}
