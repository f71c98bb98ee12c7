/*
 * Lazily created singleton wrapping four SharedPreferences stores. The default preferences hold
 * the current position, night mode, maximum skin count and last update times. The favorites store
 * maps skin id to save time, the likes store maps skin id to true, and the top store maps rank to
 * skin id. Field initializers pull from MyApp, so getInstance must not be called before
 * MyApp.onCreate. Every write uses apply(): the change is visible in memory at once and reaches
 * disk asynchronously.
 */
package com.norlavik.skins999.data.managers;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.util.Pair;

import com.norlavik.skins999.MyApp;
import com.norlavik.skins999.data.dto.FavoritesItems;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class PreferencesManager {

    /**
     * MyApp.onCreate reads this key too, with the same MODE_NIGHT_NO default, so both places agree
     * when nothing is stored.
     */
    public final static String NIGHT_MODE = "night_mode";

    public final static String TIME_UPDATE_SKINS_TOP = "time_update_skins_top";
    public final static String TIME_UPDATE_SKINS_BACK = "time_update_skins_background";

    private static PreferencesManager INSTANCE;
    private static final String CURRENT_POSITION = "current_position";

    private static final String MAX_SKINS = "max_skins";

    private static final String KEY_PREF_FAVORITES = "favorites_skins_new";
    private static final String KEY_PREF_LIKES = "likes_skins_new";
    private static final String KEY_PREF_TOP = "top_skins";

    private SharedPreferences mSharedPreferences = MyApp.getSharedPreferences();
    private SharedPreferences mFavoritesPreferences = MyApp.getAppContext().getSharedPreferences(KEY_PREF_FAVORITES, Context.MODE_PRIVATE);
    private SharedPreferences mLikesPreferences = MyApp.getAppContext().getSharedPreferences(KEY_PREF_LIKES, Context.MODE_PRIVATE);
    private SharedPreferences mTopPreferences = MyApp.getAppContext().getSharedPreferences(KEY_PREF_TOP, Context.MODE_PRIVATE);


    private PreferencesManager() {
    }

    public static PreferencesManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PreferencesManager();
        }
        return INSTANCE;
    }

    public int getCurrentPosition() {
        return mSharedPreferences.getInt(CURRENT_POSITION, 0);
    }

    public void setCurrentPosition(int position) {
        mSharedPreferences.edit().putInt(CURRENT_POSITION, position).apply();
    }

    public int getCurrentNightMode() {
        return mSharedPreferences.getInt(NIGHT_MODE, AppCompatDelegate.MODE_NIGHT_NO);
    }

    public void setCurrentNightMode(int nightMode) {
        mSharedPreferences.edit().putInt(NIGHT_MODE, nightMode).apply();
    }

    public void setMaxSKins(int size) {
        mSharedPreferences.edit().putInt(MAX_SKINS, size).apply();
    }

    /**
     * Returns a fixed default when nothing has been stored. BackgroundManager uses this value as
     * the upper bound for random skin ids.
     */
    public int getMaxSkins() {
        return mSharedPreferences.getInt(MAX_SKINS, 8815);
    }

    /**
     * Both update times default to 0 when never set.
     */
    public long getTimeUpdateTop() {
        return mSharedPreferences.getLong(TIME_UPDATE_SKINS_TOP, 0);
    }

    public void setTimeUpdateTop(long time) {
        mSharedPreferences.edit().putLong(TIME_UPDATE_SKINS_TOP, time).apply();
    }

    public long getTimeUpdateBackground() {
        return mSharedPreferences.getLong(TIME_UPDATE_SKINS_BACK, 0);
    }

    public void setTimeUpdateBackground(long time) {
        mSharedPreferences.edit().putLong(TIME_UPDATE_SKINS_BACK, time).apply();
    }


    /*
     * top skins
     * */

    public Pair<Boolean, Integer> ifSkinInTop100(int id) {
        // Linear scan over the top store. It returns (true, rank) for the first entry whose value
        // equals id, or (false, 0) when none does. For example, with {"0": 42, "1": 7}, id 7 gives
        // (true, 1). The cast assumes every stored value is an Integer.
        Pair<Boolean, Integer> result = new Pair<Boolean, Integer>(false, 0);
        Map<String, Integer> map = (Map<String, Integer>) mTopPreferences.getAll();
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            if (entry.getValue() == id) {
                return new Pair<>(true, Integer.valueOf(entry.getKey()));
            }
        }
        return result;
    }

    /**
     * Keys are zero-based positions "0", "1", ... in list order. Old keys are not removed, so a
     * shorter list leaves stale higher ranks unless clearTopItems runs first.
     */
    public void addTopSkins(ArrayList<Integer> items) {
        SharedPreferences.Editor editor = mTopPreferences.edit();
        int count = 0;
        for (Integer value : items) {
            editor.putInt(String.valueOf(count), value);
            count++;
        }
        editor.apply();
    }

    public void clearTopItems() {
        mTopPreferences.edit().clear().apply();
    }

    public int getTopCountSkins() {
        return mTopPreferences.getAll().size();
    }

    // array для отображения
    public ArrayList<Integer> getTopSkins() {
        ArrayList<Integer> items = new ArrayList<>();
        // TreeMap orders the keys as strings, which puts "10" before "2". The comparator below
        // re-sorts them numerically: "0", "1", "10", "2" becomes 0, 1, 2, 10. A non-numeric key
        // would throw NumberFormatException.
        Map<String, Integer> map = new TreeMap<>((Map<String, Integer>) mTopPreferences.getAll());
        ArrayList<String> sortSet = new ArrayList<>();
        sortSet.addAll(map.keySet());
        Collections.sort(sortSet, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return Integer.valueOf(Integer.parseInt(lhs)).compareTo(Integer.parseInt(rhs));
            }
        });
        for (String key : sortSet) {
            items.add(map.get(key));
        }
        return items;
    }

    /*
     * like skins for server
     * */
    public boolean checkLikesForServer(int id) {
        // Kept apart from favorites; only the presence of the key marks a like, and the stored
        // boolean is never read.
        return mLikesPreferences.contains(String.valueOf(id));
    }

    public void setLikesForServer(int id) {
        mLikesPreferences.edit().putBoolean(String.valueOf(id), true).apply();
    }

    public void cancelLikesForServer(int id) {
        mLikesPreferences.edit().remove(String.valueOf(id)).apply();
    }


    /*
     * favorites skins for view app
     * */

    public void setFavoritesLike(int id) {
        // Locale.US keeps the digits ASCII on any device, and getAllFavorites parses this same
        // pattern. Liking an id again overwrites its time.
        String date = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        mFavoritesPreferences.edit().putString(String.valueOf(id), date).apply();

    }

    public void setFavoritesDislike(int id) {
        mFavoritesPreferences.edit().remove(String.valueOf(id)).apply();
    }

    public boolean checkFavoritesLike(int id) {
        return mFavoritesPreferences.contains(String.valueOf(id));
    }

    /**
     * Each key becomes the skin id and each value the date string, so a non-numeric key or a
     * non-string value makes this fail. The list is then sorted newest first, because rhs is
     * compared to lhs. A date that does not match the pattern raises IllegalArgumentException out
     * of the sort.
     */
    public ArrayList<FavoritesItems> getAllFavorites() {

        ArrayList<FavoritesItems> items = new ArrayList<>();
        Map<String, ?> values = mFavoritesPreferences.getAll();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            items.add(new FavoritesItems(Integer.parseInt(entry.getKey()), (String) entry.getValue()));
        }
        Collections.sort(items, new Comparator<FavoritesItems>() {
            DateFormat f = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US);
            @Override
            public int compare(FavoritesItems lhs, FavoritesItems rhs) {
                try {
                    return f.parse(rhs.getDate()).compareTo(f.parse(lhs.getDate()));
                } catch (ParseException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        });
        return items;
    }
}
