/*
 * Shows a non-cancelable dialog for one skin that lets the user save it to the gallery, build a
 * skin pack, open it in an external editor, or view a set of teaching images. The skin and avatar
 * bitmaps, id and name arrive as arguments from newInstance and are read in onCreate. If
 * MainViewModel has a rewarded ad loaded, download and install taps show the ad first. Earning the
 * reward records the chosen action in mStatus, and the ad's dismiss callback runs that action.
 * Gallery saves are tracked through a WorkManager unique work name built from timeStamp, and a
 * finished save turns the download button into an "open in gallery" button.
 */
package com.norlavik.skins999.ui.fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.norlavik.skins999.MyApp;
import com.norlavik.skins999.R;
import com.norlavik.skins999.data.viewmodel.MainViewModel;
import com.norlavik.skins999.jobs.DownloadBitmapToGallery;
import com.norlavik.skins999.jobs.MakeSkinPack;
import com.norlavik.skins999.ui.views.ads.NativeInstall;
import com.norlavik.skins999.ui.views.minecraftskinrender.MinecraftUtils;
import com.norlavik.skins999.ui.views.photoview.fragment.PreviewPhoto;
import com.norlavik.skins999.utils.Base64Util;
import com.norlavik.skins999.utils.RequestPermission;
import com.norlavik.skins999.utils.ShowOnMarket;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class InstallFragment extends AppCompatDialogFragment {

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String AVATAR_BITMAP = "avatar_bitmap";
    private static final String SKIN_BITMAP = "skin_bitmap";
    private static final String SKIN_ID = "skin_id";
    private static final String SKIN_NAME = "skin_name";

    private Bitmap mSkinBitmap;
    private Bitmap mAvatarBitmap;
    /**
     * Creation time of the dialog, formatted in onCreateView and kept across recreation; it forms
     * the unique work name for this dialog's gallery save.
     */
    private String timeStamp;
    private int mSkinId;
    /**
     * Content URI string taken from the finished save work; once it is set, the download button
     * opens the file instead of saving again.
     */
    private String skinUri;
    private String mSkinName;
    /**
     * Set on the first successful save, so the success toast shows once and the download ad
     * container stays hidden, also after recreation.
     */
    private boolean isDownloading;

    private TextView mTextViewDownload;
    private ImageView mImageIconDownload;
    private ImageView mImageIconEdit;
    private ImageView mSkinIcon;
    private CardView mNativeCardView;
    private LinearLayoutCompat mContainerAdDownload;
    private LinearLayoutCompat mContainerAdInstall;
    private ShimmerFrameLayout mShimmer;

    /**
     * The loaded rewarded ad, or null when none is ready; when it is null, taps run their action
     * without an ad.
     */
    private RewardedAd mRewardedAd;

    private MainViewModel mSkinViewModel;

    private NativeInstall mAdView;

    /**
     * The bitmaps go into Parcelable arguments so the fragment manager can recreate the dialog
     * with the same skin.
     */
    public static InstallFragment newInstance(Bitmap skin, Bitmap avatar, int id, String name) {
        InstallFragment fragment = new InstallFragment();
        Bundle args = new Bundle();
        args.putParcelable(SKIN_BITMAP, skin);
        args.putInt(SKIN_ID, id);
        args.putParcelable(AVATAR_BITMAP, avatar);
        args.putString(SKIN_NAME, name);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FloatingDialog);
        mSkinBitmap = getArguments().getParcelable(SKIN_BITMAP);
        mAvatarBitmap = getArguments().getParcelable(AVATAR_BITMAP);
        mSkinId = getArguments().getInt(SKIN_ID);
        mSkinName = getArguments().getString(SKIN_NAME);
        // Back presses and outside taps don't dismiss the dialog; only the close button does.
        setCancelable(false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the window title here, before the dialog's content is set, because
        // requestFeature must come first.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Hands the skin to a separate editor app through an implicit action, with the bitmap as a
     * Base64 extra; a null bitmap does nothing.
     */
    private void editSkin(final Bitmap bitmap) {
        if (bitmap == null) return;
        try {
            Intent intent = new Intent("com.norlavik.skineditorforminecraftpe.Skins");
            intent.putExtra("from_other_app_intent", true);
            intent.putExtra("from_other_b64", Base64Util.encodeBase64(bitmap));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception ex) {
            // When no activity handles the action, startActivity throws, and this dialog offers
            // the editor's store page instead.
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext(), R.style.MyDialogTheme);
            builder.setMessage(getString(R.string.install_skin_editor))
                    .setPositiveButton(R.string.edit_install, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ShowOnMarket.show(getActivity(), "com.norlavik.skineditorforminecraftpe");
                        }
                    })
                    .setNegativeButton(R.string.edit_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            // The dialog's buttons exist only after show(), so the positive button is styled here;
            // a failed lookup is only logged.
            try {
                ((Button) alertDialog.findViewById(android.R.id.button1)).setBackgroundColor(resolveColor(R.attr.colorAccentTheme));
                ((Button) alertDialog.findViewById(android.R.id.button1)).setTextColor(Color.WHITE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resolves a theme attribute against the activity's theme; data holds the color when the
     * attribute resolves to a color value.
     */
    private int resolveColor(int res) {
        TypedValue typedValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(res, typedValue, true);
        return typedValue.data;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // skinUri is not saved; it is rebuilt when the work observer in onCreateView sees the
        // finished work again.
        super.onSaveInstanceState(outState);
        outState.putString("timestamp", timeStamp);
        outState.putBoolean("download", isDownloading);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.card_skin_install, container, false);
        mSkinIcon = view.findViewById(R.id.skin_preview_download);
        mNativeCardView = view.findViewById(R.id.native_ad_container);
        mAdView = view.findViewById(R.id.template_view_native);
        mContainerAdDownload = view.findViewById(R.id.card_skin_container_ad);
        mContainerAdInstall = view.findViewById(R.id.card_skin_container_ad_install);
        mImageIconDownload = view.findViewById(R.id.card_skin_install_image);
        mTextViewDownload = view.findViewById(R.id.card_skin_install_text);
        mImageIconEdit = view.findViewById(R.id.card_skin_edit_image);
        mShimmer = view.findViewById(R.id.shimmer_install_card);
        mSkinViewModel = new ViewModelProvider(getActivity()).get(MainViewModel.class);

        // On recreation the saved timestamp is reused so the observer below watches the same save
        // work. A fresh dialog formats date, time and milliseconds, so dialogs opened in different
        // milliseconds get different work names.
        if (savedInstanceState != null) {
            timeStamp = savedInstanceState.getString("timestamp");
            isDownloading = savedInstanceState.getBoolean("download");
        } else {
            timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        }
        if (mAvatarBitmap != null) {
            mSkinIcon.setImageBitmap(mAvatarBitmap);
        }
        setCancelable(false);
        mShimmer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag check stops repeated taps from stacking several preview fragments.
                if (getChildFragmentManager().findFragmentByTag("preview_photo") == null) {
                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    ArrayList<String> list = new ArrayList<>();
                    // i runs from 1 to 7, so seven numbered image URLs are passed, and the preview
                    // opens at index 0.
                    for (int i = 1; i < 8; i++) {
                        list.add("https://media.example/sfm/teach/" + String.valueOf(i) + ".jpg");
                    }
                    transaction.add(PreviewPhoto.newInstance(list, 0), "preview_photo");
                    transaction.commitAllowingStateLoss();
                }
            }
        });
        view.findViewById(R.id.close_skin_install).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        view.findViewById(R.id.install_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without storage permission a tap only asks for it; the user must tap again after
                // granting.
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    RequestPermission.setWriteExternalPermission(getContext());
                } else if (mSkinBitmap != null && !MakeSkinPack.isJobDoing()) {
                    // With an ad ready, the pack is built only after the ad closes, and only if
                    // the reward set mStatus to INSTALL.
                    if (mRewardedAd != null) {
                        mRewardedAd.show(requireActivity(), new OnUserEarnedRewardListener() {
                            @Override
                            public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                                // Handle the reward.
                                mStatus = REWARD_STATUS.INSTALL;
                            }
                        });
                    } else {
                        MakeSkinPack.setJobDoing();
                        MinecraftUtils.killMinecraft(getActivity());
                        Toast.makeText(getContext(), R.string.collect_pack, Toast.LENGTH_SHORT).show();
                        ArrayList<Bitmap> skins = new ArrayList<>();
                        skins.add(mSkinBitmap);
                        // Passes a one-skin list with "Boys" and the skin id as a string, using
                        // the application context rather than the fragment's.
                        MakeSkinPack.makePack("Boys", String.valueOf(mSkinId), MyApp.getAppContext(), skins);
                    }
                }
            }
        });
        view.findViewById(R.id.download_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    RequestPermission.setWriteExternalPermission(getContext());
                } else if (skinUri != null) {
                    Uri uri = Uri.parse(skinUri);
                    Intent openIntent = new Intent();
                    openIntent.setAction(Intent.ACTION_VIEW);
                    openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    openIntent.setData(uri);
                    startActivity(openIntent);
                } else if (mSkinBitmap != null) {
                    if (mRewardedAd != null) {
                        mRewardedAd.show(requireActivity(), new OnUserEarnedRewardListener() {
                            @Override
                            public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                                // Handle the reward.
                                mStatus = REWARD_STATUS.DOWNLOAD;
                            }
                        });
                    } else {
                        // The save is queued under timeStamp, which matches the unique work name
                        // observed below; setDownloads passes the skin id to the view model.
                        DownloadBitmapToGallery.startDownload(mSkinName, MyApp.getAppContext(), mSkinBitmap, timeStamp);
                        mSkinViewModel.setDownloads(mSkinId);
                    }
                }
            }
        });
        view.findViewById(R.id.edit_card).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editSkin(mSkinBitmap);
            }
        });
        // The install button is made visible only when the game's package is found.
        if (isPackageInstalled("com.mojang.minecraftpe", getActivity().getPackageManager()))
            view.findViewById(R.id.install_card).setVisibility(View.VISIBLE);
        // Observes the save work by its unique name; a change whose first entry is finished
        // updates the UI.
        WorkManager.getInstance(getActivity()).getWorkInfosForUniqueWorkLiveData(DownloadBitmapToGallery.CHANNEL + timeStamp).observe(getViewLifecycleOwner(), new Observer<List<WorkInfo>>() {
            @Override
            public void onChanged(List<WorkInfo> workInfos) {
                // Only finished states are handled; enqueued or running updates are ignored.
                if (workInfos != null && workInfos.size() > 0 && workInfos.get(0).getState().isFinished()) {
                    WorkInfo work = workInfos.get(0);
                    if (work.getState() == WorkInfo.State.SUCCEEDED) {
                        // isDownloading limits the toast to the first success, since the observer
                        // delivers the finished work again after recreation.
                        if (!isDownloading) {
                            Toast.makeText(getContext(), R.string.download_skin, Toast.LENGTH_SHORT).show();
                            isDownloading = true;
                        }
                        mShimmer.setVisibility(View.VISIBLE);
                        mShimmer.startShimmer();
                        // The saved URI comes from the work's output data under "uriString".
                        skinUri = work.getOutputData().getString("uriString");
                        mTextViewDownload.setText(getString(R.string.open_gallery));
                        mImageIconDownload.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_check_mark));
                        int color = resolveColor(R.attr.colorDarkTheme);
                        ImageViewCompat.setImageTintList(mImageIconDownload, ColorStateList.valueOf(color));
                        // The download ad container is hidden once the file exists, because the
                        // next tap opens the file instead.
                        mContainerAdDownload.setVisibility(View.GONE);
                    } else {
                        // Failed and cancelled works both end here.
                        Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // The ad observers are attached after the views are found, because their callbacks change
        // these views.
        loadRewardedAds();
        mSkinViewModel.getNativeAdInstall().observe(this, new Observer<NativeAd>() {
            @Override
            public void onChanged(NativeAd nativeAd) {
                // The ad card is shown only when an ad arrives; a null value leaves the card as it
                // is.
                if (nativeAd != null) {
                    mNativeCardView.setVisibility(View.VISIBLE);
                    mAdView.setNativeAd(nativeAd);
                }
            }
        });

        return view;
    }

    /**
     * The action waiting for the rewarded ad to close, set by the reward callbacks and reset to
     * BLANK on dismiss. It starts as null, which matches no action.
     */
    private REWARD_STATUS mStatus;

    /**
     * Watches the view model's rewarded ad; each non-null ad replaces mRewardedAd and shows the ad
     * containers on the buttons.
     */
    private void loadRewardedAds() {
        mSkinViewModel.getRewardedAd().observe(this, new Observer<RewardedAd>() {
            @Override
            public void onChanged(RewardedAd rewardedAd) {
                if (rewardedAd != null) {
                    mRewardedAd = rewardedAd;
                    // The download container stays hidden after a save, in step with the work
                    // observer.
                    if (!isDownloading)
                        mContainerAdDownload.setVisibility(View.VISIBLE);
                    mContainerAdInstall.setVisibility(View.VISIBLE);
                    mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdShowedFullScreenContent() {

                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // The shown ad is dropped at dismiss. If the user closed it without
                            // earning the reward, mStatus is neither DOWNLOAD nor INSTALL, and
                            // nothing runs.
                            mRewardedAd = null;
                            if (mStatus == REWARD_STATUS.DOWNLOAD) {
                                DownloadBitmapToGallery.startDownload(mSkinName, MyApp.getAppContext(), mSkinBitmap, timeStamp);
                                mSkinViewModel.setDownloads(mSkinId);
                            } else if (mStatus == REWARD_STATUS.INSTALL) {
                                MakeSkinPack.setJobDoing();
                                MinecraftUtils.killMinecraft(requireActivity());
                                Toast.makeText(getContext(), R.string.collect_pack, Toast.LENGTH_SHORT).show();
                                ArrayList<Bitmap> skins = new ArrayList<>();
                                skins.add(mSkinBitmap);
                                MakeSkinPack.makePack("Boys", String.valueOf(mSkinId), MyApp.getAppContext(), skins);
                            }
                            // Reset before the next ad loads so a later dismiss can't replay this
                            // action.
                            mStatus = REWARD_STATUS.BLANK;
                            // Clears the used ad in the view model and requests a new one, which
                            // arrives through the observer above.
                            mSkinViewModel.resetRewardedAds();
                            mSkinViewModel.loadRewardedAds(requireActivity());
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // An ad that failed to show is dropped too, so the next tap runs the
                            // action at once unless a fresh ad has loaded.
                            mRewardedAd = null;
                            mSkinViewModel.resetRewardedAds();
                            mSkinViewModel.loadRewardedAds(requireActivity());
                        }
                    });
                }
            }
        });
    }

    /**
     * Action waiting for a rewarded ad to close: INSTALL builds the pack, DOWNLOAD saves to the
     * gallery, and BLANK means none.
     */
    public enum REWARD_STATUS {
        INSTALL,
        DOWNLOAD,
        BLANK
    }

    /**
     * Uses getPackageGids only as an existence check: it returns for an installed package and
     * throws NameNotFoundException otherwise.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageGids(packagename);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
