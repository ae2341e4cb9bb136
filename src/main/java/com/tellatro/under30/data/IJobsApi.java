/*
 * Retrofit declarations for job listings and job follows; unlike events, follow and unfollow go
 * through the general /Follows/ resource, with the relation in the body and removal by follow id.
 */
package com.tellatro.under30.data;

import com.tellatro.under30.fragment.JobListFragment;
import com.tellatro.under30.model.FollowRelation;
import com.tellatro.under30.model.Job;

import java.util.List;

import retrofit.Callback;
import retrofit.ResponseCallback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface IJobsApi {

    @GET("/JobListings/")
    void recent(@Query("filter") JobListFragment.JobRecentFilter filter, Callback<List<Job>> callback);

    @POST("/Follows/")
    void followJob(@Body FollowRelation follow, Callback<FollowRelation> callback);

    @DELETE("/Follows/{followId}")
    void unfollowJob(@Path("followId") String followId, ResponseCallback callback);
}
