/*
 * Holds app-wide state in static fields. onCreate stores the instance and initializes
 * ActiveAndroid and Cache; getSharedPreferences reads through that stored instance, so it needs
 * onCreate to have run first. getAPIService builds the Retrofit service once and then reuses it.
 */
package com.telvifen.apps.postexoma;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.activeandroid.ActiveAndroid;
import com.telvifen.apps.postexoma.network.ApiInterface;
import com.telvifen.apps.postexoma.network.GsonHelper;
import com.telvifen.apps.postexoma.util.Cache;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AppController extends Application {
    private static AppController instance;
    private static ApiInterface apiService;
    private static String apiBaseUrl;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ActiveAndroid.initialize(this);
        Cache.initCache(this);
    }

    // Points runs and tests at another server; the default is the production host.
    public static String getServerUrl() {
        return System.getProperty("postexoma.server", "https://app-host.example/");
    }

    public static SharedPreferences getSharedPreferences() {
        return instance.getSharedPreferences("postexoma", Context.MODE_PRIVATE);
    }

    public static ApiInterface getAPIService() {
        String url = getServerUrl();
        // The service is rebuilt whenever the server URL differs from the one it was built with,
        // so a changed postexoma.server property takes effect on the next call; callbacks are
        // posted to the main looper so they may touch views.
        if (apiService == null || !url.equals(apiBaseUrl)) {
            Handler handler = new Handler(Looper.getMainLooper());
            apiService = new Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(GsonConverterFactory.create(GsonHelper.getGson()))
                    .callbackExecutor(handler::post)
                    .build()
                    .create(ApiInterface.class);
            apiBaseUrl = url;
        }
        return apiService;
    }
}
