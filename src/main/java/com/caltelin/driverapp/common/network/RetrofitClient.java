package com.caltelin.driverapp.common.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.excel.cab9.driversapp.R;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The Retrofit instances of the app's servers, one per base URL of res/values/settings.xml.
 * ApplicationClass calls init with itself when the app starts; the instances are built on first use.
 * Callbacks of enqueued calls run on the main thread.
 */
public class RetrofitClient {

    private static Context appContext;
    private static RetrofitClient instance;

    private final Retrofit driverAPIRetrofit;
    private final Retrofit retrofit;
    private final Retrofit googlePlacesRetrofit;
    private final Retrofit cab9Retrofit;
    private final Retrofit nodeServerRetrofit;

    private RetrofitClient(Context context) {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(40, TimeUnit.SECONDS)
                .connectTimeout(40, TimeUnit.SECONDS)
                .build();
        // Retrofit picks the main thread by itself only on a Dalvik VM; this holds on any VM.
        Executor mainThread = new Handler(Looper.getMainLooper())::post;
        driverAPIRetrofit = build(context.getString(R.string.driver_api_base_url), okHttpClient, mainThread);
        retrofit = build(context.getString(R.string.api_base_url), okHttpClient, mainThread);
        googlePlacesRetrofit = build(context.getString(R.string.google_places_base_url), okHttpClient, mainThread);
        cab9Retrofit = build(context.getString(R.string.cab9_base_url), okHttpClient, mainThread);
        nodeServerRetrofit = build(context.getString(R.string.node_server_base_url), okHttpClient, mainThread);
    }

    private static Retrofit build(String baseUrl, OkHttpClient okHttpClient, Executor callbackExecutor) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .callbackExecutor(callbackExecutor)
                .build();
    }

    public static synchronized void init(Context context) {
        appContext = context.getApplicationContext();
        instance = null;
    }

    public static synchronized RetrofitClient getRetrofitInstance() {
        if (instance == null) {
            instance = new RetrofitClient(appContext);
        }
        return instance;
    }

    public Retrofit getDriverAPIRetrofit() {
        return driverAPIRetrofit;
    }

    public Retrofit getRetrofit() {
        return retrofit;
    }

    public Retrofit getGooglePlacesRetrofit() {
        return googlePlacesRetrofit;
    }

    public Retrofit getCab9Retrofit() {
        return cab9Retrofit;
    }

    public Retrofit getNodeServerInstance() {
        return nodeServerRetrofit;
    }
}
