/*
 * Sets up process-wide services once when the application starts and hands them to the rest of the
 * app through static getters. onCreate reads tenant-specific string resources, builds the API base
 * URL, starts crash reporting, configures Cloudinary, Picasso and the default Realm, then creates
 * the event bus, API client, Realm instance and layer API before caching the base context and
 * loading typefaces. All shared state lives in static fields, so the getters return null or empty
 * values until onCreate has run in the process. Several lookups branch on
 * BuildConfig.APPLICATION_ID, and in each of them every branch yields the same resource.
 */
package com.tellatro.under30;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

import com.squareup.otto.Bus;
import com.squareup.picasso.Picasso;
import com.cloudinary.Cloudinary;
import com.crashlytics.android.Crashlytics;
import com.tellatro.under30.data.ApiClient;
import com.tellatro.under30.layer.ILayerApi;
import com.tellatro.under30.layer.LayerImplementation;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.HashMap;
import java.util.Map;

public class ForbesApplication extends Application {
    private static Bus bus;
    private static Map<Font, Typeface> fontsTypefaceMap;
    private static ApiClient client;
    private static Tracker mTracker;
    private static ILayerApi layerApi;
    private static Realm realm;


    public static final int MAX_COMMENT_LENGTH = 600;
    public static String PLACEHOLDER_PROFILE = "";
    public static Cloudinary cloudinary;
    public static Context baseContext;

    public static final String IS_PUSH = "is_push";
    public static final String POST_ID = "postId";
    public static final String USER_ID = "userId";
    /**
     * Filled by setUpGcmProjectNumber during onCreate and empty until then.
     */
    public static String GCM_PROJECT_NUMBER = "";
    private String apiUrl;

    /**
     * Both are filled from string resources in onCreate, so they are empty strings before it runs.
     */
    private static String layerStaging = "";
    private static String layerProd = "";

    public enum Font {
        OSWALD_BOLD,
        OSWALD_HEAVY,
        OSWALD_REGULAR
    }

    @Override
    public void onCreate() {
        super.onCreate();

        ForbesApplication.PLACEHOLDER_PROFILE = getApplicationContext().getString(R.string.profile_placeholder);

        layerStaging = getApplicationContext().getString(R.string.layer_staging);

        layerProd = getApplicationContext().getString(R.string.layer_prod);

        // The three resources are joined with nothing between them, so for values "base/", "t1"
        // and "/v1" the URL becomes "base/t1/v1". Any separators must be part of the resources
        // themselves.
        apiUrl = String.format("%s%s%s",
                getString(R.string.apiUrl),
                getString(R.string.tenant_name), getString(R.string.apiUrl_finish));
        Fabric.with(this, new Crashlytics());

        initCloudinary();
        initPicasso();

        setUpGcmProjectNumber(getBaseContext());

        // This must be set before Realm.getDefaultInstance below, which opens the database under
        // this configuration. The file is named after the tenant, so each tenant keeps its own
        // database. When the stored schema does not match version 2, the file is deleted rather
        // than migrated, and locally stored data is lost.
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder(getBaseContext())
                .name(getResources().getString(R.string.tenant_name)+ ".realm")
                .schemaVersion(2)
                .deleteRealmIfMigrationNeeded()
                .build());

        bus = new Bus();
        client = new ApiClient(apiUrl);
        realm = Realm.getDefaultInstance();
        layerApi = new LayerImplementation();

        // Cached for static callers such as getDefaultTracker, which need a context but have no
        // instance of this class.
        baseContext = getBaseContext();

        initFonts();
    }

    /**
     * Builds the static Cloudinary client from string resources, using the map keys the Cloudinary
     * library reads.
     */
    private void initCloudinary() {
        Map config = new HashMap();
        config.put("cloud_name", getString(R.string.cloudinary_name));
        config.put("api_key", getString(R.string.cloudinary_key));
        config.put("api_secret", getString(R.string.cloudinary_secret));
        // Where uploads go and where the uploaded files are fetched from.
        config.put("upload_prefix", getString(R.string.cloudinary_upload_prefix));
        config.put("cname", getString(R.string.cloudinary_cname));
        cloudinary = new Cloudinary(config);
    }

    /**
     * Loads each Font value's typeface from the assets folder once, so that getFontRes can hand
     * out the same shared instances.
     */
    private void initFonts() {
        fontsTypefaceMap = new HashMap<>();
        fontsTypefaceMap.put(ForbesApplication.Font.OSWALD_BOLD, Typeface.createFromAsset(getAssets(), "fonts/Oswald-Bold.ttf"));
        fontsTypefaceMap.put(ForbesApplication.Font.OSWALD_HEAVY, Typeface.createFromAsset(getAssets(), "fonts/Oswald-Heavy.ttf"));
        fontsTypefaceMap.put(ForbesApplication.Font.OSWALD_REGULAR, Typeface.createFromAsset(getAssets(), "fonts/Oswald-Regular.ttf"));
    }

    /**
     * Sets GCM_PROJECT_NUMBER from the gcm_prod_key resource. All three branches on the
     * application id read that same key.
     */
    private static void setUpGcmProjectNumber(Context context){
        final String buildVariant = BuildConfig.APPLICATION_ID;

        if (buildVariant.equalsIgnoreCase("com.forbesconnect")) {
            GCM_PROJECT_NUMBER = context.getString(R.string.gcm_prod_key);
        } else if (buildVariant.equalsIgnoreCase("com.tellatro.under30")) {
            GCM_PROJECT_NUMBER = context.getString(R.string.gcm_prod_key);

        } else {
            GCM_PROJECT_NUMBER = context.getString(R.string.gcm_prod_key);

        }
    }

    /**
     * Returns null if called before initFonts has run in onCreate.
     */
    public static Typeface getFontRes(ForbesApplication.Font font) {
        return fontsTypefaceMap.get(font);
    }

    /**
     * Every branch returns layerProd, which stays empty until onCreate reads it.
     */
    public static String getLayerAppId() {
        String layerAppId;

        final String buildVariant = BuildConfig.APPLICATION_ID;

        if (buildVariant.equalsIgnoreCase("com.forbesconnect")) {
            layerAppId = layerProd;
        } else if (buildVariant.equalsIgnoreCase("com.tellatro.under30")) {
            layerAppId = layerProd;
        } else {
            layerAppId = layerProd;
        }

        return layerAppId;
    }

    public static Bus getBus() {
        return bus;
    }

    public static ApiClient getClient() { return client; }

    /**
     * Creates an instance lazily if onCreate has not created one yet.
     */
    public static ILayerApi getLayerApi() {
        if (layerApi == null) {
            layerApi = new LayerImplementation();
        }
        return layerApi;
    }

    public static Realm getRealm() {
        return realm;
    }

    /**
     * Synchronized so that concurrent first calls create only one tracker. It needs baseContext
     * from onCreate, because it reads the property id resource through that context.
     */
    synchronized public static Tracker getDefaultTracker() {
        if(mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(baseContext).newTracker(baseContext.getString(R.string.google_analytics_property_id));
        }
        return mTracker;
    }

    /**
     * Installs this Picasso instance as the process singleton. Picasso allows this only once and
     * before its default instance is first used, which is why it runs early in onCreate.
     */
    public void initPicasso() {
        Picasso built = new Picasso.Builder(this).build();
        built.setIndicatorsEnabled(false);
        Picasso.setSingletonInstance(built);
    }
}
