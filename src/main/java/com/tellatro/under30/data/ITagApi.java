/*
 * Autocomplete lookups for tags (form-encoded POST) and interests (GET). Both return lists
 * directly, so Retrofit runs them synchronously on the calling thread and reports failure by
 * throwing RetrofitError.
 */
package com.tellatro.under30.data;

import com.tellatro.under30.model.Interest;
import com.tellatro.under30.model.Tag;

import java.util.List;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface ITagApi {
    @FormUrlEncoded
    @POST("/Tags/autocomplete/")
    List<Tag> tags(@Field("query") String query, @Field("type") String type);

    @GET("/Interests/autocomplete/")
    List<Interest> interests(@Query("query") String query, @Query("type") String type);
}
