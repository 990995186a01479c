package com.example.ikea.vamdodoma;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.example.ikea.vamdodoma.api.newApi;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the one Retrofit client of the app. The newApi paths start with "/", so only the host of
 * the base URL counts; it is the same host as ApiConfig.URLAPI.
 */
public class MyApplication extends Application {

    static final String BASE_URL = "https://shop.example/";

    private static newApi api;

    @Override
    public void onCreate() {
        super.onCreate();
        getApi();
    }

    /**
     * Built on the first call, so it also works before onCreate has run. Callbacks are posted to
     * the main thread, since the callers touch their views.
     */
    public static synchronized newApi getApi() {
        if (api == null) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build();
            api = retrofit.create(newApi.class);
        }
        return api;
    }
}
