/*
 * Retrofit declarations for posts: creating them, listing recent posts with counts, deleting,
 * commenting, liking and unliking, link previews and voting. Every method is asynchronous; the
 * DELETE calls and vote use ResponseCallback, so their response body is not converted.
 */
package com.tellatro.under30.data;

import com.tellatro.under30.model.Comment;
import com.tellatro.under30.model.LBQuery;
import com.tellatro.under30.model.Like;
import com.tellatro.under30.model.Media;
import com.tellatro.under30.model.Post;
import com.tellatro.under30.model.RecentFilter;

import java.util.List;

import retrofit.Callback;
import retrofit.ResponseCallback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface IPostsApi {
    @POST("/Posts/")
    void createPost(@Body Post post, Callback<Post> callback);

    @GET("/Posts/recent?includeCounts=1")
    void recent(@Query("filter") RecentFilter filter, Callback<List<Post>> callback);

    @GET("/Posts/")
    void getComments(@Query("filter") LBQuery filter, Callback<List<Post>> callback);

    @DELETE("/Posts/{id}")
    void remove(@Path("id") String postId, ResponseCallback callback);

    @POST("/Posts/{id}/comments/")
    void createComment(@Path("id") String postId, @Body Comment comment, Callback<Comment> callback);

    @POST("/Posts/{id}/likes/")
    void like(@Path("id") String postId, @Body Like like, Callback<Like> callback);

    /**
     * Likes are fetched by postId, with their user included.
     */
    @GET("/Likes/?filter[include]=user")
    void getLikes(@Query("filter[where][postId]") String postId, Callback<List<Like>> callback);

    @DELETE("/Posts/{id}/likes/{likeId}")
    void unlike(@Path("id") String postId, @Path("likeId") String likeId, ResponseCallback callback);

    @GET("/Media/opengraph")
    void mediaPreview(@Query("url") String url, Callback<Media> callback);

    /**
     * responseId is the numeric choice placed in the path.
     */
    @POST("/Posts/{id}/vote/{responseId}")
    void vote(@Path("id") String postId, @Path("responseId") int responseId, ResponseCallback callback);
}
