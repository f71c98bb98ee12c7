package com.norlavik.skins999.utils;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

import java.util.Collections;
import java.util.List;

/**
 * Ad request settings and the display format of counts.
 */
public class MyConfig {

    private static final String[] SUFFIXES = {"K", "M", "B"};

    public static AdRequest getAds(Context context) {
        return new AdRequest.Builder().build();
    }

    /**
     * Devices that get test ads: the emulator.
     */
    public static List<String> getTestDevices() {
        return Collections.singletonList(AdRequest.DEVICE_ID_EMULATOR);
    }

    /**
     * A count shortened for display, cut (not rounded) to one decimal: 999 stays "999", 1234 is
     * "1.2K", 1000 is "1K", 2500000 is "2.5M".
     */
    public static String format(int count) {
        if (count < 1000) return String.valueOf(count);
        int unit = 0;
        long divisor = 1000;
        while (unit < SUFFIXES.length - 1 && count >= divisor * 1000) {
            divisor *= 1000;
            unit++;
        }
        long tenths = count * 10L / divisor;
        String number = tenths % 10 == 0 ? String.valueOf(tenths / 10) : (tenths / 10) + "." + (tenths % 10);
        return number + SUFFIXES[unit];
    }
}
