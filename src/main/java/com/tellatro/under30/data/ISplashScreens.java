/*
 * Retrofit declaration that fetches the Android splash screen data asynchronously.
 */
package com.tellatro.under30.data;

import com.tellatro.under30.model.SplashScreen;

import retrofit.Callback;
import retrofit.http.GET;

public interface ISplashScreens {

    @GET("/SplashScreens/android")
    void getSplashScreens(Callback<SplashScreen> callback);
}
