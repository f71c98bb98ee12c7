/*
 * Runs the main screen of a skin catalogue: a grid of skins that switches between three modes (all
 * skins, favorites and a fetched top list) from a side drawer. Around the grid it manages banner,
 * interstitial, native, rewarded and app-open ads, a flexible in-app update, and an age dialog
 * that sets analytics and ad-content rules. onCreate wires everything in a fixed order: views,
 * toolbar, drawer, grid, update check, timers, ads, age handling and then LiveData observers,
 * because later steps use fields set by earlier ones. The list mode lives in mCurrentItem (1, 2 or
 * 3), and the drawer handler, the grid callbacks, the toolbar title and the top-list observer all
 * read it. Values that outlive the process go through PreferencesManager, while per-screen values
 * survive recreation via onSaveInstanceState. The bulk ad loading in loadAds runs from acceptedAge
 * after it has set the ad request configuration.
 */
package com.norlavik.skins999.ui.activities;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.norlavik.skins999.MyApp;
import com.norlavik.skins999.R;
import com.norlavik.skins999.data.dto.GetTopSkins;
import com.norlavik.skins999.data.managers.AdShowManager;
import com.norlavik.skins999.data.managers.BackgroundManager;
import com.norlavik.skins999.data.managers.PreferencesManager;
import com.norlavik.skins999.data.recivers.ApplicationSelectorReceiver;
import com.norlavik.skins999.data.viewmodel.MainViewModel;
import com.norlavik.skins999.jobs.GeneratePreviewImage;
import com.norlavik.skins999.jobs.MakeSkinPack;
import com.norlavik.skins999.ui.adapters.ItemAdapter;
import com.norlavik.skins999.ui.fragments.PreviewSkin;
import com.norlavik.skins999.ui.fragments.RateDialog;
import com.norlavik.skins999.ui.fragments.SetAgeDialog;
import com.norlavik.skins999.ui.views.RecyclerViewFastScroller;
import com.norlavik.skins999.ui.views.photoview.fragment.PreviewPhoto;
import com.norlavik.skins999.utils.MyConfig;
import com.norlavik.skins999.utils.NetworkStatusChecker;
import com.norlavik.skins999.utils.RequestPermission;
import com.norlavik.skins999.utils.ShowOnMarket;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.BadgeStyle;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.interfaces.OnCheckedChangeListener;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.SwitchDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.yandex.metrica.YandexMetrica;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * LiveData observers and the Handler runnables in this class run on the main looper, so they touch
 * views and fields directly without locking.
 */
public class MainActivity extends AppCompatActivity {

    private RecyclerView mRecycleView;
    private ItemAdapter mAdapter;
    private Toolbar mToolbar;
    /**
     * result is the built drawer. observeTopSkins and the click handlers update badges and close
     * it through this field, so initDrawer must build it before any of them can run.
     */
    private Drawer result;
    /**
     * The drawer's account header; its background view receives the generated image from
     * BackgroundManager and also works as a share button.
     */
    private AccountHeader header;
    private MaterialButton mButtonUpdateTop;
    private ContentLoadingProgressBar mLoadingUpdate;
    private AppCompatTextView mLastUpdateTextView;
    private CardView mUpdateLayout;
    private FrameLayout mFrameLayout;
    /**
     * Obtained from ViewModelProvider in onCreate, so the same instance survives a configuration
     * change, and a top-list request started before a rotation is still visible after it.
     */
    private @NonNull
    MainViewModel mSkinViewModel;

    /**
     * Drawer items are kept as fields because the click and long-click listeners find the tapped
     * item by comparing object identity with these references.
     */
    private @NonNull
    IDrawerItem mDrawerTheme,
            mDrawerAllSkins,
            mDrawerFavorites,
            mDrawerOpenSkin,
            mDrawerInstructions,
            mDrawerExit,
            mDrawerFeedBack,
            mDrawerTop100,
            mDrawerGDPR;

    /**
     * Layout-manager state of the all-skins list. It is taken when the user leaves mode 1 and
     * restored when they return, so the long list keeps its place while favorites and the top list
     * start at the top.
     */
    private Parcelable listState;

    /**
     * mCurrentItem is the list mode: 1 all skins, 2 favorites, 3 top list, with 1 as the default.
     * mCounter holds the first visible position from the last layout pass. mCountAds counts
     * standard ad triggers and is kept across recreation.
     */
    private int mCurrentItem = 1,
            mCounter,
            mCountAds = 0;

    /**
     * Main-looper handler and the runnable it posts for the delayed rate dialog; both are kept so
     * onDestroy can cancel the pending post.
     */
    private Handler mHandler;

    private Runnable mRunnable;

    private AdView mAdView;
    /**
     * Three independent interstitial slots, each null until its own ad unit has loaded. showAds
     * uses the first non-null slot, and loadInterstitial refills only the null ones.
     */
    private InterstitialAd mInterstitialAd = null;
    private InterstitialAd mInterstitialAd2 = null;
    private InterstitialAd mInterstitialAd3 = null;

    /**
     * Becomes true once loadAdaptiveBanner has run. loadAds then requests the banner too, and the
     * flag is saved so the banner is requested again after recreation.
     */
    private boolean needShowAdaptive = false;

    /**
     * True while a manual top-list refresh is running. showUpdatePanel reads it to show the
     * spinner instead of the button, and it is saved so the spinner survives a rotation.
     */
    private boolean ifDoingUpdate;
    /**
     * Play in-app update manager and the install listener registered on it. The listener is
     * removed either when installation finishes or in onDestroy.
     */
    private AppUpdateManager appUpdateManager;
    private InstallStateUpdatedListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Passing 0 clears any system UI visibility flags, so the status and navigation bars show
        // normally.
        getWindow().getDecorView().setSystemUiVisibility(0);

        // The accent colour is resolved once and reused for the navigation bar and for the grid's
        // fast scroller. The navigation bar is tinted only under the light night-mode setting, and
        // only on Lollipop and later, where setNavigationBarColor exists.
        int colorAccent = resolveColor(R.attr.colorAccentTheme);
        if (PreferencesManager.getInstance().getCurrentNightMode() == AppCompatDelegate.MODE_NIGHT_NO) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(colorAccent);
            }
        }

        mSkinViewModel = new ViewModelProvider(this).get(MainViewModel.class);

        // After recreation the five values written in onSaveInstanceState are read back under the
        // same keys. A key renamed on one side only would silently give the default (0, false or
        // null).
        if (savedInstanceState != null) {
            ifDoingUpdate = savedInstanceState.getBoolean("update");
            mCurrentItem = savedInstanceState.getInt("pos_drawer");
            listState = savedInstanceState.getParcelable("parcelable_list");
            mCountAds = savedInstanceState.getInt("count_clicks");
            needShowAdaptive = savedInstanceState.getBoolean("adaptive_ads");
        } else {
            // A stored top-update time of 0 means the top list has never been fetched, so on first
            // launch a fetch starts at once; the observer for it is attached near the end of this
            // method.
            if (PreferencesManager.getInstance().getTimeUpdateTop() == 0) {
                mSkinViewModel.getTopSkins();
            }
            // On a fresh start the header background is regenerated when the last successful
            // generation is more than 24 hours old. The time is recorded only by the WorkManager
            // observer below, and only on success.
            if (availableUpdateBackground()) {
                BackgroundManager.generateBackground();
            }
            MyApp.getOpenAds().destroyAds();
        }

        // The refresh button is gated by availableUpdateTop. Within 12 hours of the last update it
        // only shows a toast with the remaining time. Otherwise it swaps itself for the spinner,
        // starts the fetch and observes the result.
        mButtonUpdateTop = findViewById(R.id.card_update_button);
        mButtonUpdateTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (availableUpdateTop()) {
                    // ifDoingUpdate is set before the fetch, so a rotation during the request
                    // brings the spinner back through showUpdatePanel.
                    ifDoingUpdate = true;
                    mButtonUpdateTop.setVisibility(View.GONE);
                    mLoadingUpdate.setVisibility(View.VISIBLE);
                    mSkinViewModel.getTopSkins();
                    observeTopSkins();
                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.available_updates) + " " + availableUpdateTime(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // These views are looked up before initRecycle, which calls showUpdatePanel and touches
        // them when the restored mode is the top list.
        mLastUpdateTextView = findViewById(R.id.items_text_message_card);
        mUpdateLayout = findViewById(R.id.type_info_card);
        mLoadingUpdate = findViewById(R.id.card_update_load);
        mFrameLayout = findViewById(R.id.frame_layout_ads);

        // Order matters here: the drawer needs mToolbar from initToolbar, and the observers and
        // handlers below use result and mAdapter, which initDrawer and initRecycle create.
        initToolbar();
        initDrawer();
        initRecycle(colorAccent);

        appUpdateManager = AppUpdateManagerFactory.create(this);

        // The update check runs only on a fresh start, so recreating the activity does not launch
        // the flow again. 25 is the request code.
        if (savedInstanceState == null) {
            // Only an update reported as available starts the flexible flow; any other
            // availability state is ignored. A failure to launch the flow is only printed.
            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                    try {
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, MainActivity.this, 25);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        // Flexible updates download in the background. Once the download finishes, completeUpdate
        // installs it and restarts the app; on INSTALLED the listener removes itself. Other
        // states, such as downloading or failed, are ignored.
        listener = state -> {
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                appUpdateManager.completeUpdate();
            } else if (state.installStatus() == InstallStatus.INSTALLED) {
                if (appUpdateManager != null) {
                    appUpdateManager.unregisterListener(listener);
                }
            }
        };
        // The listener is registered on every creation, including after a rotation, and the
        // unregister call in onDestroy matches it.
        appUpdateManager.registerListener(listener);

        // The rate dialog appears 54.2 seconds (54200 ms) after each creation, since the post is
        // made in every onCreate. The isFinishing check skips it when the activity is closing.
        mHandler = new Handler(Looper.getMainLooper());
        mRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    showRateDialog();
                }
            }
        };
        mHandler.postDelayed(mRunnable, 54200);

        // initAds only creates the hidden banner view; no ad is requested until acceptedAge calls
        // loadAds.
        initAds();
        loadConsent();

        // age_dialog defaults to true, so on first run SetAgeDialog is added after 500 ms. The tag
        // lookup stops a second copy when the fragment manager has already restored one after
        // recreation. Once the flag is false, the stored age (18 if none was stored) is applied at
        // once, which configures ads and analytics.
        if (MyApp.getSharedPreferences().getBoolean("age_dialog", true)) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing() && getSupportFragmentManager().findFragmentByTag("set_age") == null) {
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.add(new SetAgeDialog(), "set_age");
                        transaction.commitAllowingStateLoss();
                    }
                }
            }, 500);
        } else {
            acceptedAge(MyApp.getSharedPreferences().getInt("current_age", 18));
        }

        // Watches preview-image jobs by tag and looks only at the first entry, returning early
        // until that entry is finished. On success the header shows the new background, temporary
        // bitmaps are cleared and the generation time is stored, which restarts the 24-hour
        // window. pruneWork then drops finished job records so they do not come back at index 0
        // later. A failed or cancelled job records no time, so the next fresh start tries again.
        WorkManager.getInstance(this)
                .getWorkInfosByTagLiveData(GeneratePreviewImage.TAG)
                .observe(this, new Observer<List<WorkInfo>>() {
                    @Override
                    public void onChanged(List<WorkInfo> workInfos) {
                        if (workInfos != null && workInfos.size() > 0) {
                            if (!workInfos.get(0).getState().isFinished())
                                return;
                            WorkInfo.State state = workInfos.get(0).getState();
                            if (state == WorkInfo.State.SUCCEEDED) {
                                BackgroundManager.putBackgroundInToHeader(getApplicationContext(), header.getHeaderBackgroundView());
                                BackgroundManager.clearBitmaps(getApplicationContext());
                                PreferencesManager.getInstance().setTimeUpdateBackground(System.currentTimeMillis());
                                WorkManager.getInstance(MainActivity.this).pruneWork();
                                Log.e("GetHeadFromSkin", "Clear bitmap");
                            }
                        }
                    }
                });

        // Fires when a skin pack has been built. first is the pack's Uri, and second is a skin id
        // passed on to the chooser's receiver.
        MakeSkinPack.getUriAfterCreatePack().observe(this, new Observer<Pair<Uri, Integer>>() {
            @Override
            public void onChanged(Pair<Uri, Integer> uri) {
                if (uri != null) {
                    try {
                        Intent notificationIntent = new Intent();
                        notificationIntent.setAction(Intent.ACTION_VIEW);
                        // The read and write grants travel with the intent, so the app picked in
                        // the chooser can open the content Uri.
                        notificationIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        notificationIntent.setDataAndType(uri.first, ".mcpack");

                        // From API 22 the chooser accepts an IntentSender, and the system fires
                        // the broadcast to ApplicationSelectorReceiver with the chosen component.
                        // FLAG_UPDATE_CURRENT replaces the extras, so the broadcast carries this
                        // pack's skin id. Older versions show a plain chooser without that
                        // callback.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            Intent intentReceiver = new Intent(MainActivity.this, ApplicationSelectorReceiver.class);
                            intentReceiver.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intentReceiver.putExtra("skin_id", uri.second);

                            PendingIntent pendingIntent = PendingIntent.getBroadcast(MainActivity.this, 0, intentReceiver, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            startActivity(Intent.createChooser(notificationIntent, getString(R.string.choose_minecraft), pendingIntent.getIntentSender()));
                        } else {
                            startActivity(Intent.createChooser(notificationIntent, getString(R.string.choose_minecraft)));
                        }
                        Toast.makeText(MainActivity.this, R.string.skin_collected, Toast.LENGTH_SHORT).show();
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        Toast.makeText(MainActivity.this, R.string.error_install_pack, Toast.LENGTH_SHORT).show();
                    }
                    // Resetting the shared LiveData stops this pack from being handled again,
                    // since LiveData redelivers its last value to an observer attached after
                    // recreation.
                    MakeSkinPack.resetUriAfterCreatePack();
                }
            }
        });

        // The top-list observer is attached here only when the view model already holds a request,
        // as after the first-run fetch above or a refresh started before a rotation.
        if (mSkinViewModel.getTopSkinsData() != null) {
            observeTopSkins();
        }
    }

    /**
     * Handles the result of a top-list fetch. A non-null list counts as success: the card is
     * hidden, the time is stored and the ids are saved. A null list counts as failure and brings
     * the button back. Both paths end the update and clear the request in the view model, so a
     * later observer does not replay it.
     */
    private void observeTopSkins() {
        mSkinViewModel.getTopSkinsData().observe(this, new Observer<ArrayList<GetTopSkins>>() {
            @Override
            public void onChanged(@Nullable ArrayList<GetTopSkins> getTopSkins) {
                Log.e("GET TOP SKINS", "LOAD");
                if (getTopSkins != null) {
                    mUpdateLayout.setVisibility(View.GONE);
                    // The first fetch finds time 0, so it only stores items and shows no toast.
                    // Every later fetch first clears the old top items and confirms with a toast.
                    if (PreferencesManager.getInstance().getTimeUpdateTop() != 0) {
                        Toast.makeText(MainActivity.this, R.string.successful_update, Toast.LENGTH_SHORT).show();
                        PreferencesManager.getInstance().clearTopItems();
                        Log.i("First Update Top Skins", "Successfull");
                    }
                    PreferencesManager.getInstance().setTimeUpdateTop(System.currentTimeMillis());
                    ArrayList<Integer> updateTopSkins = new ArrayList<>();
                    // Each id arrives as text and must parse as a decimal integer, or
                    // Integer.parseInt throws. For example, ids "12" and "7" become [12, 7], in
                    // the same order.
                    for (GetTopSkins topSkins : getTopSkins) {
                        updateTopSkins.add(Integer.parseInt(topSkins.id));
                    }
                    PreferencesManager.getInstance().addTopSkins(updateTopSkins);
                    // The grid is refilled only while the top list is on screen. In other modes
                    // the new ids are read from preferences the next time mode 3 is chosen.
                    if (mCurrentItem == 3) {
                        mAdapter.clearItems();
                        mAdapter.addCustomItems(updateTopSkins);
                        mAdapter.notifyDataSetChanged();
                    }
                    // The Top badge shows how many entries this fetch returned.
                    result.updateBadge(mDrawerTop100.getIdentifier(), new StringHolder(String.valueOf(getTopSkins.size())));
                } else {
                    mButtonUpdateTop.setVisibility(View.VISIBLE);
                    mLoadingUpdate.setVisibility(View.GONE);
                    Toast.makeText(MainActivity.this, R.string.try_later, Toast.LENGTH_SHORT).show();
                }
                ifDoingUpdate = false;
                mSkinViewModel.clearTopSkins();
            }
        });
    }

    /**
     * Sets up the grid, its fast scroller, the adapter for the current mode and the ad-trigger
     * observer. The grid uses two columns in portrait and four in landscape.
     */
    private void initRecycle(int colorAccent) {
        int columnCount = 2;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            columnCount = 4;
        }
        mRecycleView = findViewById(R.id.recycle);
        RecyclerViewFastScroller fastScroller = findViewById(R.id.fast_scroller);
        mRecycleView.setLayoutManager(new GridLayoutManager(MainActivity.this, columnCount) {


            // Whenever scrolling stops in mode 1, the first visible position is saved in
            // preferences, and initRecycle scrolls back to it on the next start.
            @Override
            public void onScrollStateChanged(int state) {
                super.onScrollStateChanged(state);
                if (state == RecyclerView.SCROLL_STATE_IDLE) {
                    if (mCurrentItem == 1) {
                        PreferencesManager.getInstance().setCurrentPosition(findFirstVisibleItemPosition());
                    }
                }
            }

            // After each layout the fast scroller is shown only if the list is longer than the
            // visible window. Example: first visible 10 and last visible 17 give a range of 8, so
            // the scroller appears for 9 or more items and hides for 8. NO_POSITION, as with an
            // empty list, hides it. mCounter keeps the first position for whenActionEnd.
            @Override
            public void onLayoutCompleted(final RecyclerView.State state) {
                super.onLayoutCompleted(state);
                mCounter = findFirstVisibleItemPosition();
                if (mCounter == RecyclerView.NO_POSITION)
                    fastScroller.setVisibility(View.GONE);
                else {
                    int visibleRange = findLastVisibleItemPosition() - mCounter + 1;
                    fastScroller.setVisibility(mAdapter.getItemCount() > visibleRange ? View.VISIBLE : View.GONE);
                }
            }
        });
        fastScroller.setRecyclerView(mRecycleView);
        fastScroller.setViewsToUse(R.layout.recycler_view_fast_scroller__fast_scroller,
                R.id.fastscroller_bubble, R.id.fastscroller_handle, colorAccent);

        // The bubble shows the raw adapter position. While the handle is dragged, MyApp's Picasso
        // holder lock is on. On release the lock is turned off, the position is saved in mode 1
        // and the whole list is rebound.
        fastScroller.setActions(new RecyclerViewFastScroller.BubbleTextGetter() {
            @Override
            public String getTextToShowInBubble(int position) {
                return String.valueOf(position);
            }

            @Override
            public void whenActionStart() {
                MyApp.onPicassoHolderLocker();
            }

            @Override
            public void whenActionEnd() {
                MyApp.offPicassoHolderLocker();
                if (mCurrentItem == 1) {
                    PreferencesManager.getInstance().setCurrentPosition(mCounter);
                }
                mAdapter.notifyDataSetChanged();
            }
        });

        // The first adapter follows the restored mode: top ids plus the refresh panel in mode 3,
        // favorites in mode 2, and the full range otherwise.
        if (mCurrentItem == 3) {
            mAdapter = new ItemAdapter(MainActivity.this, PreferencesManager.getInstance().getTopSkins());
            mRecycleView.setAdapter(mAdapter);
            showUpdatePanel();
        } else if (mCurrentItem == 2) {
            mAdapter = new ItemAdapter(MainActivity.this, PreferencesManager.getInstance().getAllFavorites());
            mRecycleView.setAdapter(mAdapter);
        } else {
            // A scrollToPosition call made before setAdapter is kept as a pending position and
            // applied at the first layout, which restores the saved place in the full list.
            mRecycleView.scrollToPosition(PreferencesManager.getInstance().getCurrentPosition());
            mAdapter = new ItemAdapter(MainActivity.this, PreferencesManager.getInstance().getMaxSkins());
            mRecycleView.setAdapter(mAdapter);
        }

        // IMMEDIATELY shows an interstitial at once. STANDARD counts triggers: every even count
        // shows an ad, and an odd count above 8 instead posts the rate dialog 2.5 s later and
        // resets the counter to 5. Example: counts 2, 4, 6 and 8 show ads, 9 asks for a rating,
        // and the next trigger makes 6 and shows an ad again. Each handled status is reset so a
        // redelivered value is not acted on twice.
        AdShowManager.getShowAds().observe(this, new Observer<AdShowManager.STATUS>() {
            @Override
            public void onChanged(AdShowManager.STATUS status) {
                if (status == AdShowManager.STATUS.IMMEDIATELY) {
                    showAds();
                    AdShowManager.resetAds();
                }
                if (status == AdShowManager.STATUS.STANDARD) {
                    mCountAds++;
                    if (mCountAds % 2 == 0) {
                        showAds();
                    } else if (mCountAds > 8) {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing()) {
                                    showRateDialog();
                                    mCountAds = 5;
                                }
                            }
                        }, 2500);
                    }
                    AdShowManager.resetAds();
                }
            }
        });


    }

    /**
     * Back first closes an open drawer. Otherwise it never finishes the activity directly; it
     * shows the exit dialog instead.
     */
    @Override
    public void onBackPressed() {
        if (result.isDrawerOpen()) {
            result.closeDrawer();
        } else {
            showExitDialog();
        }
    }

    /**
     * Saves the five values that the top of onCreate restores, under the same keys.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("pos_drawer", mCurrentItem);
        outState.putParcelable("parcelable_list", listState);
        outState.putBoolean("update", ifDoingUpdate);
        outState.putInt("count_clicks", mCountAds);
        outState.putBoolean("adaptive_ads", needShowAdaptive);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Cancels the pending rate dialog and removes the update listener. The other posted runnables
     * are left to their own isFinishing checks.
     */
    @Override
    protected void onDestroy() {
        if (mHandler != null)
            mHandler.removeCallbacks(mRunnable);
        appUpdateManager.unregisterListener(listener);
        super.onDestroy();
    }

    /**
     * Shows the first loaded interstitial, in slot order 1, 2, 3. If none is ready it only starts
     * loading, so that trigger shows nothing. The dismiss callbacks clear the used slot and refill
     * it.
     */
    private void showAds() {
        if (mInterstitialAd != null) {
            mInterstitialAd.show(MainActivity.this);
        } else if (mInterstitialAd2 != null) {
            mInterstitialAd2.show(MainActivity.this);
        } else if (mInterstitialAd3 != null) {
            mInterstitialAd3.show(MainActivity.this);
        } else {
            loadInterstitial();
        }
    }

    /**
     * Applies the mode to this activity's AppCompat delegate from API 17 on. The change can
     * recreate the activity, and the saved state carries the list mode across.
     */
    private void setNightMode(int appCompatMode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            getDelegate().setLocalNightMode(appCompatMode);
    }

    /**
     * Resolves a theme attribute, following references, and returns its data field. For the colour
     * attributes used here, that is the packed ARGB colour.
     */
    private int resolveColor(int attribute) {
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(attribute, typedValue, true);
        return typedValue.data;
    }

    /**
     * Rebinds one grid cell and leaves the rest of the list as it is.
     */
    public void updateItem(int position) {
        mAdapter.notifyItemChanged(position);
    }

    //------------------------------ для быстрой проверки кнопки и статуса обновлений топ ------------------------//

    private boolean availableUpdateTop() {
        // 43200000 ms is 12 hours. A stored time of 0 (never updated) makes this true from the
        // start.
        return System.currentTimeMillis() - PreferencesManager.getInstance().getTimeUpdateTop()
                                                                            >
                43200000;
    }

    /**
     * 86400000 ms is 24 hours, measured from the last successful background generation.
     */
    private boolean availableUpdateBackground() {
        return System.currentTimeMillis() - PreferencesManager.getInstance().getTimeUpdateBackground()
                > 86400000;
    }

    /**
     * Called for the button toast when a refresh is refused, that is while 12 hours have not yet
     * passed since the last update.
     */
    private String availableUpdateTime() {
        // This is the time left until the next allowed update. It is negative while still waiting,
        // so abs gives the remainder. Example: an update 11 h 50 min ago gives -600000, that is 10
        // minutes left, formatted in UTC (no zone offset) as hours, minutes and seconds.
        long current = System.currentTimeMillis() - PreferencesManager.getInstance().getTimeUpdateTop() - 43200000;
        Date date = new Date(Math.abs(current));
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * A stored time of 0 means never updated and shows a dash. Otherwise the time is formatted in
     * the device's zone and locale as hour:minute, then day, short month and year.
     */
    private String lastUpdateTime() {
        if (PreferencesManager.getInstance().getTimeUpdateTop() == 0)
            return "-";
        Date date = new Date(PreferencesManager.getInstance().getTimeUpdateTop());
        return new SimpleDateFormat("HH:mm - dd MMM yyyy", Locale.getDefault()).format(date);
    }

    /**
     * Shows the refresh card only when a refresh is allowed and otherwise leaves its visibility
     * unchanged, which is why the drawer handlers hide it themselves for other modes. While
     * ifDoingUpdate is set, the spinner replaces the button.
     */
    private void showUpdatePanel() {
        if (availableUpdateTop()) {
            mUpdateLayout.setVisibility(View.VISIBLE);
            mLastUpdateTextView.setText(lastUpdateTime());
            if (ifDoingUpdate) {
                mButtonUpdateTop.setVisibility(View.GONE);
                mLoadingUpdate.setVisibility(View.VISIBLE);
            } else {
                mButtonUpdateTop.setVisibility(View.VISIBLE);
                mLoadingUpdate.setVisibility(View.GONE);
            }
        }
    }

    private void initToolbar() {
        mToolbar = findViewById(R.id.toolbar);
        setNameToolbar();
    }

    /**
     * Values other than 1 to 3 leave the title as it was.
     */
    private void setNameToolbar() {
        switch (mCurrentItem) {
            case 1:
                mToolbar.setTitle(getString(R.string.title_name));
                break;
            case 2:
                mToolbar.setTitle(getString(R.string.title_favorites));
                break;
            case 3:
                mToolbar.setTitle(getString(R.string.title_top));
                break;
        }
    }

    /**
     * Builds the drawer items, the account header and the drawer with its listeners, then selects
     * the restored mode. All colours come from theme attributes, so both night modes style the
     * drawer with no code changes.
     */
    private void initDrawer() {
        int colorDarkTheme = resolveColor(R.attr.colorDarkTheme);
        int colorTheme = resolveColor(R.attr.colorAccentTheme);
        int itemSelectedColor = resolveColor(R.attr.colorBackgroundDrawerItem);
        int textColor = resolveColor(R.attr.colorTextDrawer);
        // The theme switch starts checked when the stored mode is night. Toggling it stores the
        // new mode and applies it through setNightMode. withSelectable(false) stops it from taking
        // the list selection.
        mDrawerTheme = new SwitchDrawerItem()
                .withName(getString(R.string.theme_title))
                .withSelectedTextColor(colorDarkTheme)
                .withDisabledTextColor(colorTheme)
                .withDisabledIconColor(colorTheme)
                .withSelectedIconColor(colorDarkTheme)
                .withIconColor(colorTheme)
                .withTextColor(colorTheme)
                .withSelectedColor(itemSelectedColor)
                .withIcon(ContextCompat.getDrawable(this, R.drawable.ic_brightness_6_black_24dp))
                .withChecked(PreferencesManager.getInstance().getCurrentNightMode() == AppCompatDelegate.MODE_NIGHT_YES)
                .withOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(IDrawerItem drawerItem, CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            PreferencesManager.getInstance().setCurrentNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                            setNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                        } else {
                            PreferencesManager.getInstance().setCurrentNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                            setNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                        }
                    }
                })
                .withIconTintingEnabled(true)
                .withSelectable(false);

        BadgeStyle badgeStyle = new BadgeStyle()
                .withTextColor(textColor)
                .withColor(colorDarkTheme);

        // The badges start from stored counts: the size of the full range, of the favorites list
        // and of the top list.
        mDrawerAllSkins = new PrimaryDrawerItem()
                .withIcon(ContextCompat.getDrawable(this, R.drawable.ic_wb_sunny_black_24px))
                .withBadge(String.valueOf(PreferencesManager.getInstance().getMaxSkins()))
                .withName(R.string.drawer_skins)
                .withBadgeStyle(badgeStyle)
                .withIconTintingEnabled(true)
                .withSelectedTextColor(colorDarkTheme)
                .withDisabledTextColor(colorTheme)
                .withDisabledIconColor(colorTheme)
                .withSelectedIconColor(colorDarkTheme)
                .withIconColor(colorTheme)
                .withTextColor(colorTheme)
                .withSelectedColor(itemSelectedColor);

        mDrawerFavorites = new PrimaryDrawerItem()
                .withIcon(ContextCompat.getDrawable(this, R.drawable.ic_favorite_black_24px))
                .withBadge(String.valueOf(PreferencesManager.getInstance().getAllFavorites().size()))
                .withName(R.string.drawer_favorites)
                .withBadgeStyle(badgeStyle)
                .withIconTintingEnabled(true)
                .withSelectedTextColor(colorDarkTheme)
                .withDisabledTextColor(colorTheme)
                .withDisabledIconColor(colorTheme)
                .withSelectedIconColor(colorDarkTheme)
                .withIconColor(colorTheme)
                .withTextColor(colorTheme)
                .withSelectedColor(itemSelectedColor);

        mDrawerTop100 = new PrimaryDrawerItem()
                .withIcon(ContextCompat.getDrawable(this, R.drawable.ic_star_black_24dp))
                .withBadge(String.valueOf(PreferencesManager.getInstance().getTopCountSkins()))
                .withName(R.string.drawer_top)
                .withBadgeStyle(badgeStyle)
                .withIconTintingEnabled(true)
                .withSelectedTextColor(colorDarkTheme)
                .withDisabledTextColor(colorTheme)
                .withDisabledIconColor(colorTheme)
                .withSelectedIconColor(colorDarkTheme)
                .withIconColor(colorTheme)
                .withTextColor(colorTheme)
                .withSelectedColor(itemSelectedColor);

        // The action items are not selectable, so tapping one leaves the highlighted list mode
        // unchanged.
        mDrawerOpenSkin = new PrimaryDrawerItem()
                .withIcon(ContextCompat.getDrawable(this, R.drawable.ic_open_in_new_black_24dp))
                .withName(R.string.drawer_open)
                .withIconTintingEnabled(true)
                .withSelectedColor(itemSelectedColor)
                .withSelectable(false)
                .withIconColor(colorTheme)
                .withTextColor(colorTheme);

        mDrawerInstructions = new PrimaryDrawerItem()
                .withIcon(ContextCompat.getDrawable(this, R.drawable.ic_live_help_black_24px))
                .withName(R.string.drawer_instr)
                .withIconTintingEnabled(true)
                .withSelectedColor(itemSelectedColor)
                .withSelectable(false)
                .withIconColor(colorTheme)
                .withTextColor(colorTheme);

        mDrawerGDPR = new PrimaryDrawerItem()
                .withIcon(ContextCompat.getDrawable(this, R.drawable.ic_language_white_24dp))
                .withName(R.string.drawer_conset)
                .withIconTintingEnabled(true)
                .withSelectedColor(itemSelectedColor)
                .withSelectable(false)
                .withIconColor(colorTheme)
                .withTextColor(colorTheme);

        mDrawerExit = new PrimaryDrawerItem()
                .withIcon(ContextCompat.getDrawable(this, R.drawable.ic_power_settings_new_black_24px))
                .withName(R.string.exit_dialog)
                .withIconTintingEnabled(true)
                .withSelectedColor(itemSelectedColor)
                .withSelectable(false)
                .withIconColor(colorTheme)
                .withTextColor(colorTheme);

        mDrawerFeedBack = new PrimaryDrawerItem()
                .withIcon(ContextCompat.getDrawable(this, R.drawable.ic_create_black_24dp))
                .withName(R.string.make_feedback)
                .withIconTintingEnabled(true)
                .withSelectedColor(itemSelectedColor)
                .withSelectable(false)
                .withIconColor(colorTheme)
                .withTextColor(colorTheme);

        // A single profile item supplies the header's name and subtitle lines; with single-profile
        // selection off, the header opens no profile list.
        ProfileDrawerItem aboutUs = new ProfileDrawerItem()
                .withEmail("www.app-site.example")
                .withName(getString(R.string.title_nav_bar))
                .withTypeface(Typeface.DEFAULT_BOLD);

        header = new AccountHeaderBuilder()
                .withActivity(this)
                .withHeaderBackground(new ColorDrawable(colorTheme))
                .withSelectionListEnabledForSingleProfile(false)
                .withThreeSmallProfileImages(true)
                .withOnlySmallProfileImagesVisible(true)
                .withTextColor(Color.WHITE)
                .addProfiles(aboutUs)
                .build();

        // The stored background is drawn into the header now, and the WorkManager observer
        // replaces it when a new one is generated.
        BackgroundManager.putBackgroundInToHeader(this, header.getHeaderBackgroundView());

        manipulateWithTextHeader();

        // Tapping the header shares the cached background file through the app's FileProvider. The
        // receiving app gets read access, and the MIME type is the one the content resolver
        // reports.
        header.getHeaderBackgroundView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                File fileNew = new File(getCacheDir(), BackgroundManager.FILE_NAME);
                Uri uri = FileProvider.getUriForFile(MainActivity.this, "com.norlavik.skins999.provider", fileNew);
                if (uri != null) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(uri, getContentResolver().getType(uri));
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(Intent.createChooser(intent, "Choose an app"));
                }
            }
        });


        // Item order defines positions. The click listener copies positions 1, 2 and 3 into
        // mCurrentItem, which the rest of the class reads as all skins, favorites and top list, so
        // these three items must stay first.
        result = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(mToolbar)
                .withAccountHeader(header)
                .withSliderBackgroundColor(resolveColor(R.attr.colorSkinItem))
                .addDrawerItems(
                        mDrawerAllSkins,
                        mDrawerFavorites,
                        mDrawerTop100,
                        mDrawerOpenSkin,
                        mDrawerInstructions,
                        new DividerDrawerItem(),
                        mDrawerTheme,
                        mDrawerGDPR,
                        mDrawerFeedBack,
                        new DividerDrawerItem(),
                        mDrawerExit)
                .withOnDrawerListener(new Drawer.OnDrawerListener() {
                    // Favorites can change while the drawer is closed, so their badge is recounted
                    // each time it opens.
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        result.updateBadge(mDrawerFavorites.getIdentifier(), new StringHolder(String.valueOf(PreferencesManager.getInstance().getAllFavorites().size())));
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {

                    }

                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {

                    }
                })
                .withOnDrawerItemLongClickListener(new Drawer.OnDrawerItemLongClickListener() {
                    // A long press on the exit item starts a new background generation. Returning
                    // false lets the normal handling continue.
                    @Override
                    public boolean onItemLongClick(View view, int position, IDrawerItem drawerItem) {
                        if (drawerItem == mDrawerExit) {
                            BackgroundManager.generateBackground();
                        }
                        return false;
                    }
                })
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    // Each branch compares the tapped item by identity. The branches run while
                    // mCurrentItem still holds the previous mode, which is why they check it to
                    // skip reloading the same list and to save listState only when leaving mode 1;
                    // the new mode is assigned near the end. Returning true marks the click as
                    // handled, so each branch closes the drawer itself.
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        if (drawerItem == mDrawerInstructions) {
                            // The tag check prevents a second instructions viewer. The viewer
                            // opens on seven images numbered 1 to 7, starting at the first, and an
                            // interstitial is then requested.
                            if (getSupportFragmentManager().findFragmentByTag("preview_photo") == null) {
                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                ArrayList<String> urls = new ArrayList<>();
                                for (int i = 1; i < 8; i++) {
                                    urls.add("https://app-site.example/sfm/teach/" + String.valueOf(i) + ".jpg");
                                }
                                transaction.add(
                                        PreviewPhoto.newInstance(urls, 0)
                                        , "preview_photo");
                                transaction.commitAllowingStateLoss();
                                result.closeDrawer();
                                showAds();
                            }
                        }
                        // Favorites refill the adapter only when coming from another mode, saving
                        // the full list's state only when leaving mode 1. The list is always
                        // scrolled to the top and the refresh card is hidden.
                        if (drawerItem == mDrawerFavorites) {
                            if (mCurrentItem != 2) {
                                if (mCurrentItem != 3) {
                                    listState = mRecycleView.getLayoutManager().onSaveInstanceState();
                                }
                                mAdapter.clearItems();
                                mAdapter.addFavoritesItems(PreferencesManager.getInstance().getAllFavorites());
                                mAdapter.notifyDataSetChanged();
                            }
                            mRecycleView.scrollToPosition(0);
                            mUpdateLayout.setVisibility(View.GONE);
                            result.closeDrawer();

                        }
                        // Returning to the full list refills the range and restores the saved
                        // scroll state, if there is one, before notifying.
                        if (drawerItem == mDrawerAllSkins) {
                            if (mCurrentItem != 1) {
                                mAdapter.clearItems();
                                mAdapter.addItems(PreferencesManager.getInstance().getMaxSkins());
                                if (listState != null) {
                                    mRecycleView.getLayoutManager().onRestoreInstanceState(listState);
                                }
                                mAdapter.notifyDataSetChanged();
                            }
                            mUpdateLayout.setVisibility(View.GONE);
                            result.closeDrawer();

                        }
                        // When coming from another mode, the top list saves the full list's state
                        // (only if leaving mode 1) and shows the stored top ids from the top. In
                        // every case the refresh card appears if a refresh is allowed.
                        if (drawerItem == mDrawerTop100) {
                            if (mCurrentItem != 3) {
                                mAdapter.clearItems();
                                mAdapter.addCustomItems(PreferencesManager.getInstance().getTopSkins());
                                if (mCurrentItem != 2)
                                    listState = mRecycleView.getLayoutManager().onSaveInstanceState();
                                mRecycleView.scrollToPosition(0);
                                mAdapter.notifyDataSetChanged();
                            }
                            showUpdatePanel();
                            result.closeDrawer();
                        }
                        // Opens a numeric prompt for a skin number from 0 to the maximum, both
                        // inclusive. The maximum is read when the prompt is built.
                        if (drawerItem == mDrawerOpenSkin) {
                            final int maxSkins = PreferencesManager.getInstance().getMaxSkins();
                            AlertDialog.Builder builder = new MaterialAlertDialogBuilder(MainActivity.this, R.style.MyDialogTheme);
                            final EditText edittext = new EditText(MainActivity.this);
                            edittext.setSingleLine(true);
                            edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
                            builder.setTitle(getString(R.string.choose_skin));
                            builder.setMessage(getString(R.string.range_skin) + " " + String.valueOf(maxSkins));
                            builder.setView(edittext);
                            builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Empty input, text that does not parse (such as 99999999999,
                                    // which is beyond int range) and numbers outside 0..maxSkins
                                    // all show the same centred error toast.
                                    if (edittext.getText().toString().length() < 1) {
                                        Toast toast = Toast.makeText(MainActivity.this, R.string.error, Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    } else {
                                        int openSkin;
                                        try {
                                            openSkin = Integer.valueOf(edittext.getText().toString());
                                        } catch (NumberFormatException e) {
                                            Toast toast = Toast.makeText(MainActivity.this, R.string.error, Toast.LENGTH_SHORT);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();
                                            return;
                                        }
                                        if (openSkin >= 0 && openSkin <= maxSkins) {
                                            if (getSupportFragmentManager().findFragmentByTag("preview") == null) {
                                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                                // mCurrentItem is read when OK is pressed. In mode 1
                                                // the number is passed as both arguments; in other
                                                // modes the second argument is -1. The tag check
                                                // avoids stacking previews, and an ad is requested
                                                // after opening.
                                                if (mCurrentItem == 1) {
                                                    transaction.add(
                                                            PreviewSkin.newInstance(openSkin, openSkin), "preview");
                                                } else {
                                                    transaction.add(
                                                            PreviewSkin.newInstance(openSkin, -1), "preview");
                                                }
                                                transaction.commitAllowingStateLoss();
                                                showAds();
                                            }
                                        } else {
                                            Toast toast = Toast.makeText(MainActivity.this, R.string.error, Toast.LENGTH_SHORT);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();
                                        }
                                    }
                                }
                            });

                            builder.setNegativeButton(getString(R.string.cancel_dialog), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            });

                            builder.show();
                            result.closeDrawer();
                        }
                        // The exit, feedback and consent items act and then close the drawer. The
                        // consent item reopens SetAgeDialog unless one is already attached, so the
                        // age and its ad settings can be changed.
                        if (drawerItem == mDrawerExit) {
                            showExitDialog();
                            result.closeDrawer();
                        }
                        if (drawerItem == mDrawerFeedBack) {
                            ShowOnMarket.show(MainActivity.this, getPackageName());
                            result.closeDrawer();
                        }

                        if (drawerItem == mDrawerGDPR) {
                            if (getSupportFragmentManager().findFragmentByTag("set_age") == null) {
                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                transaction.add(new SetAgeDialog(), "set_age");
                                transaction.commitAllowingStateLoss();
                            }
                            result.closeDrawer();
                        }

                        // Only the three list items change the mode; other positions keep the
                        // current one, and the title is refreshed either way.
                        if (position == 1 || position == 2 || position == 3) {
                            mCurrentItem = position;
                        }

                        setNameToolbar();
                        return true;
                    }
                })
                .build();

        // Highlights the restored mode without firing the click listener, since the second
        // argument is false.
        result.setSelectionAtPosition(mCurrentItem, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * The rating dialog is shown only while rate_us is false (its default) and no dialog with the
     * rateus tag is attached. commitAllowingStateLoss lets the delayed posts add it even after
     * state has been saved.
     */
    private void showRateDialog() {
        if (!MyApp.getSharedPreferences().getBoolean("rate_us", false)) {
            if (getSupportFragmentManager().findFragmentByTag("rateus") == null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(new RateDialog(), "rateus");
                transaction.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Restyles the header text and adds the logo. dp values are scaled by density: at density 2.0
     * the logo is 96 px square, its margins are 32 px, and the name sits 26 px up.
     */
    private void manipulateWithTextHeader() {
        float density = getResources().getDisplayMetrics().density;
        TextView emailTextView = header.getView().findViewById(R.id.material_drawer_account_header_email);
        emailTextView.setTextAppearance(this, R.style.TextViewHeaderEmail);
        TextView nameTextView = header.getView().findViewById(R.id.material_drawer_account_header_name);
        nameTextView.setTypeface(null, Typeface.BOLD);
        nameTextView.setTextAppearance(this, R.style.TextViewHeaderTitle);
        int iconDimens = (int) (48 * density);
        int spaceDimens = (int) (16 * density);

        // The name is pinned to the bottom and start of the email line, so it would overlap it,
        // and the 13 dp bottom margin lifts it just above. The margin is set on the same params
        // object after setLayoutParams, and requestLayout makes the next pass use it.
        ConstraintLayout.LayoutParams layoutParamsEmail = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsEmail.bottomToBottom = emailTextView.getId();
        layoutParamsEmail.startToStart = emailTextView.getId();
        nameTextView.setGravity(Gravity.START);
        nameTextView.setLayoutParams(layoutParamsEmail);
        layoutParamsEmail.bottomMargin = (int) (13 * density);
        nameTextView.requestLayout();

        ImageView iconImage = new ImageView(this);
        iconImage.setImageResource(R.drawable.splash_logo);
        // The logo goes into the ConstraintLayout that holds the header background, anchored to
        // its bottom-right corner. If the background has no parent, no logo is added.
        ConstraintLayout layout = (ConstraintLayout) header.getHeaderBackgroundView().getParent();
        if (layout != null) {
            layout.addView(iconImage);
            ConstraintLayout.LayoutParams param = new ConstraintLayout.LayoutParams(iconDimens, iconDimens);
            param.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            param.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            param.bottomMargin = spaceDimens;
            param.rightMargin = spaceDimens;
            iconImage.setLayoutParams(param);
        }

        // In night mode both header lines use the night card colour instead of the text-appearance
        // colour.
        if (PreferencesManager.getInstance().getCurrentNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
            final int color = ContextCompat.getColor(this, R.color.cardSkinItemsNight);
            nameTextView.setTextColor(color);
            emailTextView.setTextColor(color);
        }

    }



    /**
     * The dialog cannot be dismissed with back or an outside tap, so one of its three buttons must
     * be chosen. Rate calls ShowOnMarket with this package, cancel closes the dialog, and exit
     * ends the process with System.exit(1).
     */
    public void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        builder.setTitle(getString(R.string.choose_act))
                .setIcon(R.drawable.ic_star_black_24dp)
                .setCancelable(false)
                .setPositiveButton(R.string.rate_us_dialog,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ShowOnMarket.show(MainActivity.this, getPackageName());
                            }
                        })
                .setNegativeButton(R.string.cancel_dialog,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                .setNeutralButton(R.string.exit_dialog,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                System.exit(1);
                            }
                        });

        builder.create().show();
    }

    /**
     * Maps an age to analytics switches and an ad request configuration, then loads ads. 0-6:
     * child-directed, G rating, analytics off. 7-11: the same with PG. 12: child-directed, T,
     * analytics off. 13-15: analytics on, tagged under the age of consent, T. 16 and up: analytics
     * on, untagged, MA. Example: 14 turns analytics on and allows T-rated content tagged for
     * under-age consent.
     */
    public void acceptedAge(int age) {
        RequestConfiguration configuration = null;
        if (age >= 0 && age <= 6) {
            YandexMetrica.setLocationTracking(false);
            YandexMetrica.setStatisticsSending(this, false);
            FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(false);
            configuration = MobileAds.getRequestConfiguration()
                    .toBuilder()
                    .setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE)
                    .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
                    .setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G)
                    .setTestDeviceIds(MyConfig.getTestDevices())
                    .build();
        } else if (age >= 7 && age <= 11) {
            YandexMetrica.setLocationTracking(false);
            YandexMetrica.setStatisticsSending(this, false);
            FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(false);
            configuration = MobileAds.getRequestConfiguration()
                    .toBuilder()
                    .setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE)
                    .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
                    .setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_PG)
                    .setTestDeviceIds(MyConfig.getTestDevices())
                    .build();
        } else if (age >= 12 && age <= 15) {
            // The 12-15 band splits at 13: only 12 keeps the child-directed tag with analytics
            // off.
            if (age >= 13) {
                YandexMetrica.setLocationTracking(true);
                YandexMetrica.setStatisticsSending(this, true);
                FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true);
                configuration = MobileAds.getRequestConfiguration()
                        .toBuilder()
                        .setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE)
                        .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE)
                        .setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_T)
                        .setTestDeviceIds(MyConfig.getTestDevices())
                        .build();
            } else {
                YandexMetrica.setLocationTracking(false);
                YandexMetrica.setStatisticsSending(this, false);
                FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(false);
                configuration = MobileAds.getRequestConfiguration()
                        .toBuilder()
                        .setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE)
                        .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
                        .setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_T)
                        .setTestDeviceIds(MyConfig.getTestDevices())
                        .build();
            }
        } else if (age >= 16) {
            YandexMetrica.setLocationTracking(true);
            YandexMetrica.setStatisticsSending(this, true);
            FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true);
            configuration = MobileAds.getRequestConfiguration()
                    .toBuilder()
                    .setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE)
                    .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE)
                    .setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_MA)
                    .setTestDeviceIds(MyConfig.getTestDevices())
                    .build();
        }
        // The configuration is set before loadAds, so every ad request made there follows it.
        MobileAds.setRequestConfiguration(configuration);
        loadAds();
    }

    private void loadConsent() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        String[] publisherIds = {"pub-XXXXXXXXXXXXXXXX"};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {

            }
        });
    }

    /**
     * Loads the banner only if initAds has created the view, and sets the flag so loadAds and
     * later recreations keep requesting it.
     */
    public void loadAdaptiveBanner() {
        if (mAdView != null) {
            mAdView.loadAd(MyConfig.getAds(MainActivity.this));
            needShowAdaptive = true;
        }
    }

    /**
     * Retries the native ad 5 seconds later unless the activity is finishing.
     */
    private void reNative() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    if (mSkinViewModel != null)
                        mSkinViewModel.loadNativeAd(MainActivity.this);
                }
            }
        }, 5000);
    }

    /**
     * The adaptive size is set before any loadAd, as AdView requires, and the banner stays hidden
     * until a load succeeds. The view is added to the frame once per creation.
     */
    private void initAds() {
        mAdView = new AdView(this);
        mAdView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/BANNER_AD_UNIT_ID");
        mFrameLayout.addView(mAdView);
        AdSize adSize = getAdSize();
        mAdView.setAdSize(adSize);
        mAdView.setVisibility(View.GONE);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mAdView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Called from acceptedAge after the request configuration is set. The banner is requested only
     * when the adaptive flag is set. The rewarded and native observers request a new ad whenever
     * the view model publishes null. A missing native ad reloads at once when the network is up
     * and after 5 seconds otherwise.
     */
    private void loadAds() {
        if (needShowAdaptive)
            mAdView.loadAd(MyConfig.getAds(MainActivity.this));
        loadInterstitial();
        mSkinViewModel.loadNativeAd(MainActivity.this);
        mSkinViewModel.loadRewardedAds(MainActivity.this);
        mSkinViewModel.getRewardedAd().observe(this, new Observer<RewardedAd>() {
            @Override
            public void onChanged(RewardedAd rewardedAd) {
                if (rewardedAd == null)
                    mSkinViewModel.loadRewardedAds(MainActivity.this);
            }
        });
        mSkinViewModel.getNativeAd().observe(this, new Observer<NativeAd>() {
            @Override
            public void onChanged(NativeAd nativeAd) {
                if (nativeAd == null) {
                    if (NetworkStatusChecker.isNetworkAvailable(getApplicationContext())) {
                        mSkinViewModel.loadNativeAd(MainActivity.this);
                        Log.e("START NATIVE", "RELOAD");
                    } else {
                        Log.e("NATIVE", "Reconnect");
                        reNative();
                    }

                }
            }
        });
        // Shows an app-open ad if one is available, then asks for storage write permission when it
        // has not been granted.
        MyApp.getOpenAds().showAdIfAvailable(this);
        int permissionState = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            RequestPermission.setWriteExternalPermission(this);
        }
    }

    /**
     * Each slot starts a load only when empty. A loaded ad is stored with a callback. A failed
     * show empties the slot without reloading. A dismissal empties it and calls this method again,
     * which reloads only the empty slots. A failed load leaves the slot empty until a later call,
     * from showAds with all slots empty or from another dismissal.
     */
    private void loadInterstitial() {
        if (mInterstitialAd == null)
            InterstitialAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_AD_UNIT_ID_1", MyConfig.getAds(this),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                            mInterstitialAd = interstitialAd;
                            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                    super.onAdFailedToShowFullScreenContent(adError);
                                    mInterstitialAd = null;
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    super.onAdShowedFullScreenContent();
                                }

                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    super.onAdDismissedFullScreenContent();
                                    mInterstitialAd = null;
                                    loadInterstitial();
                                }
                            });
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            mInterstitialAd = null;
                        }
                    });

        if (mInterstitialAd2 == null)
            InterstitialAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_AD_UNIT_ID_2", MyConfig.getAds(this),
                    new InterstitialAdLoadCallback() {
                        @Override

                        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                            mInterstitialAd2 = interstitialAd;
                            mInterstitialAd2.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                    super.onAdFailedToShowFullScreenContent(adError);
                                    mInterstitialAd2 = null;
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    super.onAdShowedFullScreenContent();
                                }

                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    super.onAdDismissedFullScreenContent();
                                    mInterstitialAd2 = null;
                                    loadInterstitial();
                                }
                            });
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            mInterstitialAd2 = null;
                        }
                    });

        if (mInterstitialAd3 == null)
            InterstitialAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_AD_UNIT_ID_3", MyConfig.getAds(this),
                    new InterstitialAdLoadCallback() {
                        @Override

                        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                            mInterstitialAd3 = interstitialAd;
                            mInterstitialAd3.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                    super.onAdFailedToShowFullScreenContent(adError);
                                    mInterstitialAd3 = null;
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    super.onAdShowedFullScreenContent();
                                }

                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    super.onAdDismissedFullScreenContent();
                                    mInterstitialAd3 = null;
                                    loadInterstitial();
                                }
                            });
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            mInterstitialAd3 = null;
                        }
                    });
    }


    /**
     * The anchored adaptive banner needs the width in dp: pixels divided by density, truncated.
     * Example: 1080 px at density 2.625 gives 411 dp.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

}
