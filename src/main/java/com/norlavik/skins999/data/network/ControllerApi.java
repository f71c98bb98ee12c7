/*
 * Gives the app one shared Retrofit client for the skins API. The client resolves relative paths
 * against BASE_URL and turns JSON answers into objects with Gson. It is built lazily by the
 * synchronized getApi() and reused by every caller. setLikes and setDownloads send POSTs in the
 * background and hand the answers to one callback that drops them.
 */
package com.norlavik.skins999.data.network;

import com.norlavik.skins999.data.dto.GetTopSkins;
import com.norlavik.skins999.data.dto.SkinsInfoData;

import java.util.ArrayList;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Url;

/**
 * The skins API client. Callbacks of enqueue() may come on a background thread.
 */
public class ControllerApi {

    /**
     * Each relative path in SkinsApi resolves against this. For example, getSkinInfo(7) requests
     * BASE_URL + "skins/7".
     */
    public static final String BASE_URL = "https://app-site.example/api/";

    public interface SkinsApi {
        @GET("top")
        Call<ArrayList<GetTopSkins>> getTopSkins();

        @GET("skins/{id}")
        Call<SkinsInfoData> getSkinInfo(@Path("id") int id);

        @POST("skins/{id}/like")
        Call<Void> setLike(@Path("id") int id);

        @POST("skins/{id}/download")
        Call<Void> setDownload(@Path("id") int id);

        /** Any file by its full url, for the skin pictures. */
        @GET
        Call<ResponseBody> getFile(@Url String url);
    }

    /**
     * Null until the first getApi() call, then kept for the rest of the process.
     */
    private static SkinsApi sApi;

    /**
     * Synchronized, so two threads calling at once cannot each build and return a separate client.
     */
    public static synchronized SkinsApi getApi() {
        if (sApi == null) {
            sApi = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(SkinsApi.class);
        }
        return sApi;
    }

    /**
     * Sends one like; the answer is not needed.
     */
    public static void setLikes(int id) {
        // enqueue returns at once and the request runs in the background.
        getApi().setLike(id).enqueue(IGNORE);
    }

    public static void setDownloads(int id) {
        getApi().setDownload(id).enqueue(IGNORE);
    }

    /**
     * Shared by both fire-and-forget calls. A failed like or download is neither retried nor
     * reported.
     */
    private static final Callback<Void> IGNORE = new Callback<Void>() {
        @Override
        public void onResponse(Call<Void> call, Response<Void> response) {
        }

        @Override
        public void onFailure(Call<Void> call, Throwable t) {
        }
    };
}
