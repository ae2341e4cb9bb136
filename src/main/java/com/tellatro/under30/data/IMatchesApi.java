/*
 * Retrofit declarations for a user's match candidates, the decision on one candidate, and saved
 * matches; each is asynchronous.
 */
package com.tellatro.under30.data;

import com.tellatro.under30.model.LBQuery;
import com.tellatro.under30.model.Match;
import com.tellatro.under30.model.SavedMatch;
import com.tellatro.under30.model.SavedMatchDirectory;

import java.util.List;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public interface IMatchesApi {
    @GET("/UserModels/{id}/matches?filter[limit]=10")
    void getCandidates(@Path("id") String userId, Callback<List<SavedMatch>> callback);

    /**
     * No limit is set in this path, unlike getCandidates, and the offset is sent as a string.
     */
    @GET("/UserModels/{id}/matches")
    void getCandidatesWithOffset(@Path("id") String userId, @Query("filter[offset]") String offset, Callback<List<SavedMatch>> callback);

    @PUT("/UserModels/{id}/matches/{matchId}/decision")
    void saveDecision(@Path("id") String userId, @Path("matchId") String matchId, @Query("answer") boolean decision, Callback<Match> callback);

    @GET("/UserModels/{id}/matches/saved?filter[limit]=10")
    void getMatched(@Path("id") String userId, Callback<List<SavedMatchDirectory>> callback);

    @GET("/UserModels/{id}/matches/saved?filter[limit]=10")
    void getMatched(@Path("id") String userId,@Query("filter[offset]") int offset, Callback<List<SavedMatchDirectory>> callback);

    /**
     * Returns at most one entry, ordered by created, newest first; the order text is sent with its
     * quotes and encoded space as written, and filter is added as a further filter parameter.
     */
    @GET("/UserModels/{id}/matches/saved?filter[limit]=1&filter[order]=\"created%20DESC\"")
    void getLastMatched(@Path("id") String userId, @Query("filter")LBQuery filter, Callback<List<com.tellatro.under30.model.SavedMatch>> callback);
}
