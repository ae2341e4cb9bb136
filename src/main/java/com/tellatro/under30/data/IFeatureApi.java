/*
 * Retrofit declarations for feature flags, for summit links read from app data into Options, and
 * for the latest Android app version relative to a user version; all are asynchronous.
 */
package com.tellatro.under30.data;

import com.tellatro.under30.model.AppDataFilter;
import com.tellatro.under30.model.FeatureFlagData;
import com.tellatro.under30.model.ForceUpdate;
import com.tellatro.under30.model.Options;

import java.util.List;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface IFeatureApi {

    @GET("/FeatureFlags")
    void getFeatureFlags(@Query("filter") AppDataFilter filter, Callback<List<FeatureFlagData>> callback);

    @GET("/AppData")
    void getSummitLinks(@Query("filter") AppDataFilter filter, Callback<Options> callback);

    /**
     * deviceType is fixed in the path; only userVersion varies.
     */
    @GET("/AppVersions/latest?deviceType=android")
    void getForceUpdate(@Query("userVersion") String version, Callback<ForceUpdate> callback);
}
