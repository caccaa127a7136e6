package com.example.thot.api;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the ApiService. The backend's base URL is the system property thot.api.url, read on each
 * call so that a change of it takes effect; callbacks are delivered on the main looper.
 */
public class RetrofitClient {

    private static String baseUrl;
    private static ApiService service;

    public static synchronized ApiService getService() {
        String url = System.getProperty("thot.api.url", "http://127.0.0.1:8080/");

        // A service built for another URL is replaced, so each test's backend on its new port is
        // reached.
        if (service == null || !url.equals(baseUrl)) {
            // Enqueued callbacks are posted to the main thread, where the views may be touched.
            Handler main = new Handler(Looper.getMainLooper());
            service = new Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(main::post)
                    .build()
                    .create(ApiService.class);
            baseUrl = url;
        }

        return service;
    }
}
