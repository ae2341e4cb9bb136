/*
 * Declares the asynchronous REST calls the app makes for users, directory searches, follows,
 * events, notifications, regions, categories, login and device registration. Every method returns
 * void and takes its callback last; Retrofit delivers either the parsed model or a RetrofitError
 * to it. ResponseCallback and Callback<Response> receive the raw Response instead of a parsed
 * model. Filters use bracket notation in the query string. Fixed parts sit in the annotation's
 * path and variable parts come from @Query parameters, with object parameters sent in their string
 * form.
 */
package com.tellatro.under30.data;

import com.tellatro.under30.fragment.DirectoryFragment;
import com.tellatro.under30.fragment.EventFeedFragment;
import com.tellatro.under30.fragment.NotificationFragment;
import com.tellatro.under30.model.AuthToken;
import com.tellatro.under30.model.Category;
import com.tellatro.under30.model.DirectoryUser;
import com.tellatro.under30.model.Email;
import com.tellatro.under30.model.Event;
import com.tellatro.under30.model.FollowRelation;
import com.tellatro.under30.model.LBCount;
import com.tellatro.under30.model.LBQuery;
import com.tellatro.under30.model.LayerToken;
import com.tellatro.under30.model.Notification;
import com.tellatro.under30.model.ProfilePost;
import com.tellatro.under30.model.ProfileUser;
import com.tellatro.under30.model.RawUser;
import com.tellatro.under30.model.RecentFilter;
import com.tellatro.under30.model.RegionData;
import com.tellatro.under30.model.UpdatePassword;
import com.tellatro.under30.model.User;
import com.tellatro.under30.model.UserCredentials;

import java.util.List;

import retrofit.Callback;
import retrofit.ResponseCallback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public interface IUserApi {
    /**
     * Same path as getUser; only the model the response is parsed into differs, here RawUser.
     */
    @GET("/UserModels/{id}")
    void getUserSkipOnboarding(@Path("id") String id, Callback<RawUser> cb);


    /**
     * includeCounts=1 is always sent, while the RecentFilter becomes the filter value through its
     * string form, so its toString decides what the server receives.
     */
    @GET("/UserModels/{id}/feed?includeCounts=1")
    void getFeed(@Path("id") String id, @Query("filter") RecentFilter filter, Callback<List<ProfilePost>> cb);

    /**
     * Pages sponsors sorted by fullName: offset is how many rows to skip and limit the page size,
     * so offset 40 with limit 20 asks for rows 41 to 60.
     */
    @GET("/UserModels/?filter[order]=fullName&filter[where][memberType]=sponsor")
    void getSponsors(@Query("filter[offset]") int offset, @Query("filter[limit]") int limit, Callback<List<DirectoryUser>> cb);

    @GET("/UserModels/?filter[order]=fullName&filter[where][memberType]=sponsor")
    void getSponsorsByName(@Query("filter[offset]") int offset, @Query("filter[limit]") int limit,
                           @Query("filter[where][fullName][like]") String name, @Query("filter[where][fullName][options]") String options,
                           Callback<List<DirectoryUser>> cb);

    @GET("/UserModels/?filter[order]=fullName&filter[where][isSpeaker]=true")
    void getSpeaker(@Query("filter[offset]") int offset, @Query("filter[limit]") int limit, Callback<List<DirectoryUser>> cb);

    @GET("/UserModels/?filter[order]=fullName&filter[where][isSpeaker]=true")
    void getSpeakerByName(@Query("filter[offset]") int offset, @Query("filter[limit]") int limit,
                          @Query("filter[where][fullName][like]") String name, @Query("filter[where][fullName][options]") String options,
                          Callback<List<DirectoryUser>> cb);

    /**
     * The repeated filter[fields] pairs ask for only these six fields, so each DirectoryUser comes
     * back holding just those values.
     */
    @GET("/UserModels/?filter[order]=fullName&filter[fields]=fullName&filter[fields]=picture&filter[fields]=title&filter[fields]=organization&filter[fields]=category&filter[fields]=id")
    void getUsers(@Query("filter[offset]") int offset, @Query("filter[limit]") int limit, Callback<List<DirectoryUser>> cb);

    /**
     * Each of the three like values fills one branch of the or, so a row matches when fullName,
     * title or organization is like its value; options=i is fixed on every branch, and category is
     * not among the requested fields.
     */
    @GET("/UserModels/?filter[order]=fullName&filter[where][or][0][fullName][options]=i&filter[where][or][1][title][options]=i&filter[where][or][2][organization][options]=i&filter[fields]=fullName&filter[fields]=picture&filter[fields]=title&filter[fields]=organization&filter[fields]=id")
    void getUsersByName(@Query("filter[offset]") int offset, @Query("filter[limit]") int limit,
                        @Query("filter[where][or][0][fullName][like]") String name, @Query("filter[where][or][1][title][like]") String title,
                        @Query("filter[where][or][2][organization][like]") String organization, Callback<List<DirectoryUser>> cb);

    /**
     * The category is sent as a plain where value with no like operator.
     */
    @GET("/UserModels/?filter[order]=fullName")
    void getUsersByCategory(@Query("filter[offset]") int offset, @Query("filter[limit]") int limit,
                            @Query("filter[where][category]") String category, Callback<List<DirectoryUser>> cb);

    /**
     * Combines the category value with the three-branch or search of getUsersByName, and sets no
     * filter[fields], so full rows are requested.
     */
    @GET("/UserModels/?filter[order]=fullName&filter[where][or][0][fullName][options]=i&filter[where][or][1][title][options]=i&filter[where][or][2][organization][options]=i")
    void getUsersByCategoryAndName(@Query("filter[offset]") int offset, @Query("filter[limit]") int limit,
                                   @Query("filter[where][category]") String category, @Query("filter[where][or][0][fullName][like]") String name,
                                   @Query("filter[where][or][1][title][like]") String title, @Query("filter[where][or][2][organization][like]") String organization,
                                   Callback<List<DirectoryUser>> cb);

    /**
     * The dotted _badges.name path matches against the name of entries in each user's badge list.
     */
    @GET("/UserModels/?filter[order]=fullName")
    void getUsersByBadges(@Query("filter[offset]") int offset, @Query("filter[limit]") int limit,
                          @Query("filter[where][_badges.name]") String badgeName, Callback<List<DirectoryUser>> cb);

    /**
     * badgeYear is a primitive int, so it cannot be null and is sent on every call.
     */
    @GET("/UserModels/?filter[order]=fullName")
    void getUsersByBadgesAndYear(@Query("filter[offset]") int offset, @Query("filter[limit]") int limit,
                                 @Query("filter[where][_badges.name]") String badgeName, @Query("filter[where][_badges.year]") int badgeYear,
                                 Callback<List<DirectoryUser>> cb);

    /**
     * Order, fields and conditions all come from the RecentFilter's string form; nothing else is
     * fixed here.
     */
    @GET("/UserModels/")
    void getUsersByFilter(@Query("filter") RecentFilter filter, Callback<List<DirectoryUser>> cb);


    /**
     * There is no offset or limit, so one call requests every user, trimmed to four fields.
     */
    @GET("/UserModels/?filter[order]=fullName&filter[fields]=fullName&filter[fields]=picture&filter[fields]=title&filter[fields]=id")
    void getAllUsernames(Callback<List<User>> cb);

    @GET("/UserModels/{id}")
    void getUser(@Path("id") String id, Callback<User> cb);

    /**
     * Overload of getUser on the same path that adds a filter query built from the LBQuery's
     * string form.
     */
    @GET("/UserModels/{id}")
    void getUser(@Path("id") String id, @Query("filter") LBQuery query, Callback<User> cb);

    @GET("/UserModels/{id}/profile")
    void getUserProfile(@Path("id") String id, Callback<ProfileUser> cb);

    /**
     * Retrofit binds arguments by annotation, so the filter coming before the path id does not
     * change the URL.
     */
    @GET("/UserModels/{id}/events/")
    void getEventsIamHosting(@Query("filter") EventFeedFragment.EventRecentFilter filter, @Path("id") String id, Callback<List<Event>> cb);

    /**
     * Reads the follow relations whose followeeType is Event and inlines each followed event with
     * its followers (each with its follower), speakers and hosts. Callers find the events in the
     * followee of each FollowRelation.
     */
    @GET("/UserModels/{id}/following?filter[where][followeeType]=Event&filter[include][relation]=followee&filter[include][scope][include][0][relation]=followers&filter[include][scope][include][0][scope][include][0]=follower&filter[include][scope][include][1]=speakers&filter[include][scope][include][2]=hosts")
    void getEventsIamAttending(@Path("id") String id, Callback<List<FollowRelation>> cb);

    @GET("/UserModels/{id}/notifications")
    void getNotifications(@Path("id") String id, @Query("filter") NotificationFragment.NotificationFilter filter, Callback<List<Notification>> cb);

    /**
     * The where value is percent-encoded JSON limiting the count to relations whose followeeType
     * is UserModel.
     */
    @GET("/UserModels/{id}/following/count?where=%7B%22followeeType%22%3A%22UserModel%22%7D")
    void getFollowingCount(@Path("id") String id, Callback<LBCount> cb);

    @GET("/UserModels/{id}/followers/count?where=%7B%22followeeType%22%3A%22UserModel%22%7D")
    void getFollowerCount(@Path("id") String id, Callback<LBCount> cb);

    /**
     * followType is inserted as the path segment between the id and users, so one method serves
     * more than one relation list.
     */
    @GET("/UserModels/{id}/{followType}/users")
    void getFollows(@Path("id") String id, @Path("followType") String followType, Callback<List<User>> cb);

    /**
     * findOne with active=true and platform=android returns a single RegionData object rather than
     * an array.
     */
    @GET("/Regions/findOne?filter[where][active]=true&filter[where][platform]=android")
    void getUserRegions(Callback<RegionData> cb);

    @GET("/Categories?filter[order]=name")
    void getUserCategories(Callback<List<Category>> cb);

    @GET("/UserModels/")
    void getUserByRegions(@Query("filter") DirectoryFragment.RegionFilter filter, Callback<List<DirectoryUser>> cb);

    @POST("/UserModels/{id}/layer/authenticate")
    void authenticateLayer(@Path("id") String id, Callback<LayerToken> cb);

    /**
     * The nonce travels as a query parameter; this POST carries no body.
     */
    @POST("/UserModels/{userId}/layer/authenticate")
    void authenticateLayerWithNonce(@Path("userId") String userId, @Query("nonce") String nonce, Callback<LayerToken> cb);


    /**
     * include=user is part of the fixed path, asking for the user to come back along with the
     * AuthToken.
     */
    @POST("/UserModels/login?include=user")
    void login(@Body UserCredentials user, Callback<AuthToken> cb);

    @POST("/UserModels/logout")
    void logout(Callback<Response> cb);

    @POST("/UserModels/reset")
    void resetPassword(@Body Email email, Callback<Response> cb);

    @PUT("/UserModels/{id}")
    void saveUser(@Path("id") String id, @Body User user, Callback<User> cb);

    /**
     * ResponseCallback gets only the raw Response, with no parsed body.
     */
    @POST("/Follows/")
    void createFollow(@Body FollowRelation followQuery, ResponseCallback cb);

    @DELETE("/UserModels/{id}/following/users/{followeeUserId}/")
    void removeFollow(@Path("id") String id, @Path("followeeUserId") String followeeUserId, ResponseCallback cb);

    /**
     * FormUrlEncoded sends deviceToken and deviceType as form fields rather than a JSON body.
     */
    @FormUrlEncoded
    @POST("/UserModels/{id}/device")
    void registerDevice(@Path("id") String userId, @Field("deviceToken") String deviceId, @Field("deviceType") String deviceType, ResponseCallback cb);

    /**
     * The token goes in the query because this DELETE carries no body; the parameter name matches
     * registerDevice's form field.
     */
    @DELETE("/UserModels/{id}/device")
    void unregisterDevice(@Path("id") String userId, @Query("deviceToken") String deviceId, ResponseCallback cb);

    @PUT("/UserModels/{id}/password")
    void updatePassword(@Path("id") String userId, @Body UpdatePassword updatePassword, Callback<Response> cb);


}
