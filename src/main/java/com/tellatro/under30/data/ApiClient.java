/*
 * Builds one Gson and one Retrofit RestAdapter for the given endpoint, creates the eight service
 * interfaces from that adapter, and hands them out through getters. Every request passes through
 * an interceptor that reads the stored AuthToken from the default Realm and adds it as the
 * Authorization header, along with a client version header. A 401 response is sent to a
 * Crashlytics log when the member type is not viewer, and the error is then returned unchanged.
 * Login state and the current user both come from the first AuthToken in Realm: isLoggedIn checks
 * its ttl against its creation time, and setCurrentUser caches its user and member type.
 */
package com.tellatro.under30.data;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.crashlytics.android.Crashlytics;
import com.tellatro.under30.BuildConfig;
import com.tellatro.under30.ForbesApplication;
import com.tellatro.under30.model.AuthToken;
import com.tellatro.under30.model.Comment;
import com.tellatro.under30.model.FollowRelation;
import com.tellatro.under30.model.Like;
import com.tellatro.under30.model.Options;
import com.tellatro.under30.model.Post;
import com.tellatro.under30.model.RealmString;
import com.tellatro.under30.model.User;
import com.tellatro.under30.model.WorkExperience;
import com.tellatro.under30.serializer.CommentSerializer;
import com.tellatro.under30.serializer.FilterSerializer;
import com.tellatro.under30.serializer.FollowSerializer;
import com.tellatro.under30.serializer.LikeSerializer;
import com.tellatro.under30.serializer.OptionsDeserializer;
import com.tellatro.under30.serializer.PostSerializer;
import com.tellatro.under30.serializer.UserSerializer;
import com.tellatro.under30.serializer.WorkExperienceSerializer;
import com.tellatro.under30.utils.FieldApiFilter;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;

import java.io.IOException;
import java.util.Date;

import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class ApiClient {

    /**
     * Cached by setCurrentUser and returned by getCurrentUser; while it stays null, each
     * getCurrentUser call repeats the Realm lookup.
     */
    private User currentUser;
    /**
     * Last token read by isLoggedIn or by the request interceptor; both overwrite it on every
     * call, so it holds whichever ran most recently.
     */
    private AuthToken accessToken;
    /**
     * Passed to setDateFormat for all Date fields; the Z is a quoted literal, not a zone field.
     */
    private static String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private IPostsApi postsApi;
    private ITagApi tagsApi;
    private IUserApi userApi;
    private Gson gson;
    private IFeatureApi featureApi;
    private ISplashScreens splashScreensApi;
    private IMatchesApi matchesApi;
    private IJobsApi jobsApi;
    private IEventsApi eventsApi;
    /**
     * Set only by setCurrentUser; the error handler reads it, and while it is null no 401 is
     * logged.
     */
    private String memberViewType;

    /**
     * Returns the first AuthToken in the default Realm, or null when none is stored.
     */
    private AuthToken getAuthToken() {
        return Realm.getDefaultInstance()
                .where(AuthToken.class).findFirst();
    }
    public ApiClient(String endPoint) {
        GsonBuilder gsonBuilder = getGsonBuilder();

        // Gson matches registered adapters on the exact class, so the Realm proxy subclasses are
        // registered too, for these serializers to apply to objects loaded from Realm. If one
        // Class.forName throws, the registrations after it in this block are skipped and the
        // exception is only logged.
        try {
            gsonBuilder.registerTypeAdapter(Class.forName("io.realm.UserRealmProxy"), new UserSerializer());
            gsonBuilder.registerTypeAdapter(Class.forName("io.realm.WorkExperienceRealmProxy"), new WorkExperienceSerializer());
            gsonBuilder.registerTypeAdapter(Class.forName("io.realm.LikeRealmProxy"), new LikeSerializer());
            gsonBuilder.registerTypeAdapter(Class.forName("io.realm.CommentRealmProxy"), new CommentSerializer());
            gsonBuilder.registerTypeAdapter(Class.forName("io.realm.PostRealmProxy"), new PostSerializer());
            gsonBuilder.registerTypeAdapter(Class.forName("io.realm.FollowRealmProxy"), new FollowSerializer());
            gsonBuilder.registerTypeAdapter(Class.forName("io.realm.FilterSerializer"), new FilterSerializer());
        } catch (ClassNotFoundException e) {
            Log.d(ApiClient.class.getSimpleName(),"Class.forName(\"io.realm.{className}RealmProxy\") not found: " + e);
        }

        // gson must exist before getRestAdapter runs, because the converter is built from the
        // value this field holds at that moment.
        gson = gsonBuilder.create();

        RestAdapter restAdapter = getRestAdapter(endPoint);

        // All eight services share this adapter, so they share its converter, interceptor and
        // error handler.
        postsApi = restAdapter.create(IPostsApi.class);
        tagsApi = restAdapter.create(ITagApi.class);
        userApi = restAdapter.create(IUserApi.class);
        featureApi =  restAdapter.create(IFeatureApi.class);
        splashScreensApi = restAdapter.create(ISplashScreens.class);
        matchesApi = restAdapter.create(IMatchesApi.class);
        eventsApi = restAdapter.create(IEventsApi.class);
        jobsApi = restAdapter.create(IJobsApi.class);

    }
    private GsonBuilder getGsonBuilder() {
        // for server API
        return new GsonBuilder()
                .setDateFormat(DATE_FORMAT)
                .registerTypeAdapter(FieldApiFilter.class, new FilterSerializer())
                .registerTypeAdapter(User.class, new UserSerializer())
                .registerTypeAdapter(WorkExperience.class, new WorkExperienceSerializer())
                .registerTypeAdapter(Post.class, new PostSerializer())
                .registerTypeAdapter(Comment.class, new CommentSerializer())
                .registerTypeAdapter(Like.class, new LikeSerializer())
                .registerTypeAdapter(FollowRelation.class, new FollowSerializer())
                .registerTypeAdapter(Options.class, new OptionsDeserializer())
                .registerTypeAdapter(new TypeToken<RealmList<RealmString>>() {}.getType(), new TypeAdapter<RealmList<RealmString>>() {
                    // Reads a JSON array of strings into a RealmList, one RealmString per element
                    // in order; for example ["design","music"] gives two entries. Input that is
                    // not an array makes beginArray throw.
                    @Override
                    public RealmList<RealmString> read(JsonReader reader) throws IOException {

                        RealmList<RealmString> interests = new RealmList<RealmString>();
                        reader.beginArray();

                        while (reader.hasNext()) {
                            interests.add(new RealmString(reader.nextString()));
                        }

                        reader.endArray();

                        return interests;
                    }

                    @Override
                    public void write(JsonWriter jsonWriter, RealmList<RealmString> pickedInterests) {
                    }
                })
                .setExclusionStrategies(new ExclusionStrategy() {
                    @Override
                    public boolean shouldSkipClass(Class<?> clazz) {
                        return false;
                    }

                    @Override
                    public boolean shouldSkipField(FieldAttributes fa) {
                        // Fields declared on RealmObject are skipped for both reading and writing.
                        return fa.getDeclaringClass().equals(RealmObject.class);
                    }
                })
                .addSerializationExclusionStrategy(new ExclusionStrategy() {
                    // Applies only when serializing: User's isFollowing and isMatch are left out
                    // of request bodies but are still read from responses.
                    @Override
                    public boolean shouldSkipClass(Class<?> clazz) {
                        return false;
                    }

                    @Override
                    public boolean shouldSkipField(FieldAttributes fa) {
                        return fa.getDeclaringClass().equals(User.class) && (fa.getName().equals("isFollowing") || fa.getName().equals("isMatch"));
                    }
                });
    }


    /**
     * True only when a stored token has a ttl, a creation date and a user, and is still within its
     * ttl; the Realm opened here is closed before returning.
     */
    public boolean isLoggedIn()  {
        Realm realm = Realm.getDefaultInstance();
        accessToken = realm.where(AuthToken.class).findFirst();
        boolean loggedIn = accessToken != null && accessToken.getTtl() != null && accessToken.getCreated() != null && accessToken.getUser() != null &&
                isTokenValid(accessToken.getTtl(),accessToken.getCreated());
        realm.close();
        return loggedIn;
    }

    // true while the token is still within its ttl (seconds)
    private boolean isTokenValid(String ttl, Date created){
        // A ttl that is not a decimal long makes parseLong throw NumberFormatException out of
        // isLoggedIn. Example: created at 1000 ms with ttl "60" gives 1000 + 60000 = 61000, so the
        // token counts as valid while now is below 61000 ms.
        Long time = Long.parseLong(ttl);
        Date now = new Date();
        return (created.getTime() + (time*1000) ) > now.getTime();
    }

    public IPostsApi getPostService() {
        return postsApi;
    }

    public ITagApi getTagService() {
        return tagsApi;
    }

    public IUserApi getUserService() {
        return userApi;
    }

    public Gson getGson() {
        return gson;
    }

    /**
     * Loads lazily: the first call fills currentUser and memberViewType from the stored token, and
     * later calls return the cached user.
     */
    public User getCurrentUser() {
        if (currentUser == null) {
            setCurrentUser();
        }
        return currentUser;
    }

    public IFeatureApi getFeatureService() {
        return featureApi;
    }

    public IMatchesApi getMatchService(){
        return matchesApi;
    }

    private RestAdapter getRestAdapter(String endPoint) {

        return new RestAdapter.Builder()
                // Headers and bodies, with the token, are logged in debug builds only.
                .setLogLevel(BuildConfig.DEBUG ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
                .setEndpoint(endPoint)
                .setConverter(new GsonConverter(gson))
                .setClient(new OkClient(new OkHttpClient()))
                .setRequestInterceptor(new RequestInterceptor() {
                    // Runs before each request, opening and closing its own Realm. The token id is
                    // sent as the raw Authorization value with no scheme prefix, and the header is
                    // left off when there is no valid token with a non-empty id.
                    @Override
                    public void intercept(RequestFacade request) {
                        Realm realm = Realm.getDefaultInstance();
                        accessToken = realm.where(AuthToken.class).findFirst();
                        if (accessToken != null && accessToken.isValid()  && !TextUtils.isEmpty(accessToken.getId())){
                            request.addHeader("Authorization",accessToken.getId());
                        }
                        realm.close();
                        // Added on every request, whether or not a token was found.
                        String clientVersionHeader = "Android-" + BuildConfig.VERSION_NAME;
                        request.addHeader("X-CLIENT-VERSION", clientVersionHeader);
                    }
                })
                .setErrorHandler(new ErrorHandler() {
                    // Returns cause unchanged in every case, so callers' failure methods receive
                    // the original RetrofitError. The Crashlytics log is posted to the main looper
                    // and runs later, reading the current user at that point through the
                    // application's client.
                    @Override
                    public Throwable handleError(final RetrofitError cause) {

                        final Handler mainHandler = new Handler(Looper.getMainLooper());
                        Response response = cause.getResponse();
                        // Only a 401 with a known member type other than viewer (compared ignoring
                        // case) is logged; other statuses, and errors with no response, pass
                        // straight through.
                        if(response != null && response.getStatus() == 401 && memberViewType != null && !memberViewType.equalsIgnoreCase("viewer")){
                            mainHandler.post(new Runnable() {
                                              @Override
                                              public void run() {
                                                  Crashlytics.log("401 current userId: " + ForbesApplication.getClient().getCurrentUser().getId() + " Endpoint url: " + cause.getUrl());

                                              }
                                          }
                            );

                        }

                        return cause;
                    }
                })
                .build();
    }

    /**
     * Does nothing when no token is stored, which leaves any earlier currentUser and
     * memberViewType in place. Otherwise it caches the token's user and member type and passes the
     * user's name and email to Crashlytics.
     */
    public void setCurrentUser() {
        if (getAuthToken() != null) {
            currentUser = getAuthToken().getUser();
            memberViewType = currentUser != null ? currentUser.getMemberType() : null;
            if(currentUser != null){
                Crashlytics.getInstance().core.setUserName(currentUser.getFullName());
                Crashlytics.getInstance().core.setUserEmail(currentUser.getEmail());
            }
        }
    }

    public String getMemberViewType(){
        return memberViewType;
    }

    /**
     * Sets the flag on the user reached through the stored token, not on the cached currentUser
     * field; with no stored token it does nothing.
     */
    public void updateSkipOnBoarding() {
        if (getAuthToken() != null) {
            getAuthToken().getUser().setSkipOnboarding(true);
        }
    }

    public ISplashScreens getSplashScreenService() {
        return splashScreensApi;
    }

    public IJobsApi getJobService() {
        return jobsApi;
    }

    public IEventsApi getEventService() {
        return eventsApi;
    }
}
