// Stand-in for AppMetrica's YandexMetricaConfig (com.yandex.android:mobmetricalib). The real library
// is served, but its newConfigBuilder refuses the app's placeholder key "YOUR_APPMETRICA_API_KEY"
// (the key must be a UUID; it throws an IllegalArgumentException), so MyApp.onCreate could not start.
package com.yandex.metrica;

public class YandexMetricaConfig {

    private YandexMetricaConfig() {
    }

    public static Builder newConfigBuilder(String apiKey) {
        return new Builder();
    }

    public static class Builder {
        public YandexMetricaConfig build() {
            return new YandexMetricaConfig();
        }
    }
}
