// Stand-in for AppMetrica's YandexMetrica (com.yandex.android:mobmetricalib): the real library
// refuses the app's placeholder API key at start (see YandexMetricaConfig) and sends nothing here;
// these calls do nothing.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;

public final class YandexMetrica {

    private YandexMetrica() {
    }

    public static void activate(Context context, YandexMetricaConfig config) {
    }

    public static void enableActivityAutoTracking(Application application) {
    }

    public static void setLocationTracking(boolean enabled) {
    }

    public static void setStatisticsSending(Context context, boolean enabled) {
    }
}
