package com.norlavik.skins999.data.viewmodel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.norlavik.skins999.data.dto.GetTopSkins;
import com.norlavik.skins999.data.dto.SkinsInfoData;
import com.norlavik.skins999.data.network.ControllerApi;
import com.norlavik.skins999.utils.MyConfig;

import java.util.ArrayList;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shared by MainActivity and its dialogs. A failed load delivers null, which the observers answer
 * with a retry. Ad loads that fail deliver nothing, since the observers reload on null.
 */
public class MainViewModel extends ViewModel {

    private MutableLiveData<ArrayList<GetTopSkins>> mTopSkins;
    private MutableLiveData<SkinsInfoData> mData = new MutableLiveData<>();
    private MutableLiveData<Bitmap> mMainBitmap = new MutableLiveData<>();
    private MutableLiveData<Bitmap> mAvatarBitmap = new MutableLiveData<>();
    private final MutableLiveData<NativeAd> mNativeAd = new MutableLiveData<>();
    private final MutableLiveData<NativeAd> mNativeAdInstall = new MutableLiveData<>();
    private final MutableLiveData<RewardedAd> mRewardedAd = new MutableLiveData<>();
    private boolean mRewardedLoading;

    /**
     * Starts a fetch of the top list into a new LiveData; getTopSkinsData() stays null until then
     * and again after clearTopSkins().
     */
    public void getTopSkins() {
        mTopSkins = new MutableLiveData<>();
        ControllerApi.getApi().getTopSkins().enqueue(deliver(mTopSkins));
    }

    public LiveData<ArrayList<GetTopSkins>> getTopSkinsData() {
        return mTopSkins;
    }

    public void clearTopSkins() {
        mTopSkins = null;
    }

    /**
     * Loads the skin texture and its avatar (the 2D preview) unless a texture is already held, as
     * after the preview was recreated.
     */
    public void initMain(String id) {
        if (mMainBitmap.getValue() == null)
            initReconnect(id);
    }

    public void initReconnect(String id) {
        loadBitmap("https://www.skinhost.example/boys2021/b" + id + ".png", mMainBitmap);
        loadBitmap("https://www.cdn-host.example/boys2021/Skins2d/b" + id + ".png", mAvatarBitmap);
    }

    public LiveData<Bitmap> getMainBitmap() {
        return mMainBitmap;
    }

    public LiveData<Bitmap> getAvatarBitmap() {
        return mAvatarBitmap;
    }

    /**
     * Loads the skin's info unless it is already held. Each load counts a view on the server.
     */
    public void getDataMain(int id) {
        if (mData.getValue() == null)
            getDataReconnect(id);
    }

    public void getDataReconnect(int id) {
        ControllerApi.getApi().getSkinInfo(id).enqueue(deliver(mData));
    }

    public LiveData<SkinsInfoData> getData() {
        return mData;
    }

    /**
     * Starts the next preview with empty data. Loads still running deliver into the old LiveData.
     */
    public void clearData() {
        mData = new MutableLiveData<>();
        mMainBitmap = new MutableLiveData<>();
        mAvatarBitmap = new MutableLiveData<>();
    }

    public void setLikes(int id) {
        ControllerApi.setLikes(id);
    }

    public void setDownloads(int id) {
        ControllerApi.setDownloads(id);
    }

    /**
     * Counts an install of the shown skin: the shown count rises by one and the server counts it.
     */
    public void increaseDownloads() {
        SkinsInfoData data = mData.getValue();
        if (data != null) {
            data.downloads = String.valueOf(Integer.parseInt(data.downloads) + 1);
            mData.setValue(data);
            ControllerApi.setDownloads(Integer.parseInt(data.id));
        }
    }

    /**
     * Loads a native ad for the preview and one for the install dialog, each only while its slot
     * is empty.
     */
    public void loadNativeAd(Activity activity) {
        if (mNativeAd.getValue() == null)
            loadNative(activity, "ca-app-pub-XXXXXXXXXXXXXXXX/NATIVE_AD_UNIT_ID", mNativeAd);
        if (mNativeAdInstall.getValue() == null)
            loadNative(activity, "ca-app-pub-XXXXXXXXXXXXXXXX/NATIVE_INSTALL_AD_UNIT_ID", mNativeAdInstall);
    }

    public LiveData<NativeAd> getNativeAd() {
        return mNativeAd;
    }

    public LiveData<NativeAd> getNativeAdInstall() {
        return mNativeAdInstall;
    }

    /**
     * Loads a rewarded ad unless one is held or loading.
     */
    public void loadRewardedAds(Activity activity) {
        if (mRewardedAd.getValue() != null || mRewardedLoading)
            return;
        mRewardedLoading = true;
        RewardedAd.load(activity, "ca-app-pub-XXXXXXXXXXXXXXXX/REWARDED_AD_UNIT_ID", MyConfig.getAds(activity),
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                        mRewardedLoading = false;
                        mRewardedAd.setValue(rewardedAd);
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        mRewardedLoading = false;
                    }
                });
    }

    public LiveData<RewardedAd> getRewardedAd() {
        return mRewardedAd;
    }

    /**
     * Drops the shown ad, or one that failed to show; the null tells MainActivity's observer to
     * load the next one.
     */
    public void resetRewardedAds() {
        mRewardedAd.setValue(null);
    }

    private static void loadNative(Activity activity, String unitId, final MutableLiveData<NativeAd> target) {
        new AdLoader.Builder(activity, unitId)
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(@NonNull NativeAd nativeAd) {
                        target.setValue(nativeAd);
                    }
                })
                .build()
                .loadAd(MyConfig.getAds(activity));
    }

    private static <T> Callback<T> deliver(final MutableLiveData<T> target) {
        return new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                target.postValue(response.body());
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                target.postValue(null);
            }
        };
    }

    private static void loadBitmap(String url, final MutableLiveData<Bitmap> target) {
        ControllerApi.getApi().getFile(url).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Bitmap bitmap = null;
                if (response.body() != null) {
                    bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                    response.body().close();
                }
                target.postValue(bitmap);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                target.postValue(null);
            }
        });
    }
}
