/*
 * Retrofit declarations for events: speakers, following and unfollowing an event, and two listings
 * on /Events/ that differ only in their filter type. Each method is asynchronous and reports
 * through its callback.
 */
package com.tellatro.under30.data;

import com.tellatro.under30.fragment.EventFeedFragment;
import com.tellatro.under30.model.Event;
import com.tellatro.under30.model.FollowRelation;
import com.tellatro.under30.model.LBQuery;
import com.tellatro.under30.model.User;

import java.util.List;

import retrofit.Callback;
import retrofit.ResponseCallback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface IEventsApi {

    @GET("/Events/{id}/speakers")
    void getSpeakers(@Path("id") String eventId, Callback<List<User>> callback);

    @POST("/Events/{id}/followers/")
    void followEvent(@Path("id") String eventId, @Body FollowRelation follow, Callback<FollowRelation> callback);

    /**
     * ResponseCallback receives only the raw response; no body is converted.
     */
    @DELETE("/Events/{id}/followers/{followId}")
    void unfollowEvent(@Path("id") String eventId, @Path("followId") String followId, ResponseCallback callback);

    @GET("/Events/")
    void recent(@Query("filter") EventFeedFragment.EventRecentFilter filter, Callback<List<Event>> callback);

    @GET("/Events/")
    void getFollowers(@Query("filter") LBQuery filter, Callback<List<Event>> callback);

    /**
     * The follower include is fixed in the path, and entityId is added as the followeeId where
     * clause.
     */
    @GET("/Follows/?filter[include]=follower")
    void getFollows(@Query("filter[where][followeeId]") String entityId, Callback<List<FollowRelation>> callback);
}
