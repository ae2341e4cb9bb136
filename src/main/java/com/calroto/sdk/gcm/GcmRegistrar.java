/*
 * Registers this device with Google Cloud Messaging for one app id and remembers the result in a
 * per-app preferences file. registerDevice reuses a stored registration id only when it was saved
 * under the current versionCode; otherwise it passes null, so the background task asks GCM for a
 * new id. registerDeviceWithId skips that check and supplies the id directly. Both go through
 * runRegistration, which gives the id to the SdkClient as push token and then saves the id and the
 * version. The static currentTask holds the latest registration task, and unregisterDevice runs
 * outside that tracking.
 */
package com.calroto.sdk.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.calroto.sdk.internal.SdkClient;
import com.calroto.sdk.json.SdkLog;
import com.calroto.tasks.config.TaskOptions;
import com.calroto.tasks.operation.CancellableTask;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public class GcmRegistrar {
    static final SdkLog.Logger LOG = SdkLog.getLogger(GcmRegistrar.class);
    /**
     * Holds the latest task started by runRegistration and is replaced on every call. It is
     * static, so all callers and app ids share it.
     */
    private static final AtomicReference<CancellableTask> currentTask = new AtomicReference<>(null);

    /**
     * Returns the installed versionCode of the calling package. A NameNotFoundException is
     * rethrown unchecked, so registerDevice and both background tasks fail instead of storing a
     * version.
     */
    static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Each app id gets its own private preferences file, named "gcm." followed by the UUID's
     * string form, so registrations for different app ids never share keys.
     */
    static SharedPreferences getPreferences(Context context, UUID uuid) {
        return context.getSharedPreferences("gcm." + uuid, Context.MODE_PRIVATE);
    }

    public static void registerDevice(Executor executor, Context context, SdkClient sdkClient, UUID appId, String projectNumber) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        SharedPreferences prefs = getPreferences(context, appId);
        // An empty string marks that there is no registration: it is the default for a missing key
        // and is what unregisterDevice writes.
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId.isEmpty()) {
            SdkLog.debug(LOG, "GCM registration not found.");
            registrationId = null;
        } else {
            // A missing version reads as Integer.MIN_VALUE, which differs from any versionCode
            // other than that value itself. A stored id without a version is therefore treated as
            // stale and re-registered.
            int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
            int currentVersion = getAppVersion(context);
            if (registeredVersion != currentVersion) {
                SdkLog.debug(LOG, "App version changed.");
                registrationId = null;
            }
        }
        // registrationId is null here when none was stored or the version changed, which makes the
        // task call gcm.register.
        runRegistration(executor, context, projectNumber, sdkClient, gcm, appId, registrationId);
    }

    public static void registerDeviceWithId(Executor executor, Context context, SdkClient sdkClient, UUID appId, String projectNumber, String registrationId) {
        runRegistration(executor, context, projectNumber, sdkClient, GoogleCloudMessaging.getInstance(context), appId, registrationId);
    }

    /**
     * Builds a task that obtains or reuses the registration id, sets it as the push token and
     * saves it with the current versionCode. It then cancels any earlier registration task before
     * queueing this one on the executor.
     */
    private static void runRegistration(Executor executor, final Context context, final String projectNumber, final SdkClient sdkClient, final GoogleCloudMessaging gcm, final UUID appId, final String knownRegistrationId) {
        CancellableTask task = new CancellableTask(new TaskOptions.Builder().setTimeout(60000).build(), null, null) {
            @Override
            protected final Object doWork(Object arg) {
                String threadName = Thread.currentThread().getName();
                try {
                    SdkLog.debug(GcmRegistrar.LOG, "Registering GCM...");
                    String registrationId;
                    // A null known id means a fresh registration is requested from GCM with the
                    // project number; otherwise the given id is used unchanged.
                    if (knownRegistrationId == null) {
                        registrationId = gcm.register(projectNumber);
                    } else {
                        registrationId = knownRegistrationId;
                    }
                    // The token goes to the client before anything is saved. If getAppVersion then
                    // throws, the client holds the new token while preferences keep the old id.
                    sdkClient.setPushToken(registrationId);
                    SharedPreferences prefs = GcmRegistrar.getPreferences(context, appId);
                    int currentVersion = GcmRegistrar.getAppVersion(context);
                    SdkLog.debug(GcmRegistrar.LOG, "Saving GCM registration ID for app version " + currentVersion);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("registration_id", registrationId);
                    editor.putInt("appVersion", currentVersion);
                    // The id and the version are written in one edit, so a later registerDevice
                    // reads them as a matching pair.
                    editor.commit();
                    SdkLog.debug(GcmRegistrar.LOG, "GCM registered");
                    return null;
                } catch (IOException e) {
                    // On IOException the preferences are not written, so the next registerDevice
                    // call starts from the same stored state.
                    SdkLog.debug(GcmRegistrar.LOG, "IO Exception; does this devices or simulator need Google Play Services?", e);
                    return null;
                } finally {
                    // Restores the name the worker thread had on entry, whether the task returned
                    // or threw.
                    Thread.currentThread().setName(threadName);
                }
            }
        };
        // Only the most recent registration attempt is allowed to run
        CancellableTask previous = currentTask.get();
        if (previous != null) {
            previous.cancel(true);
        }
        // The new task is recorded before it is executed, so a registration started right after
        // this one finds it in currentTask and cancels it.
        currentTask.set(task);
        executor.execute(task);
    }

    /**
     * Clears the push token at the service, unregisters and stores an empty id, which
     * registerDevice reads as no registration. The task yields true on success and false on
     * IOException, in which case preferences are left unchanged.
     */
    public static void unregisterDevice(Executor executor, final Context context, final SdkClient sdkClient, final UUID appId) {
        final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        executor.execute(new CancellableTask(new TaskOptions.Builder().setTimeout(60000).build(), null, null) {
            @Override
            protected final Object doWork(Object arg) {
                String threadName = Thread.currentThread().getName();
                try {
                    SdkLog.debug(GcmRegistrar.LOG, "Unregistering GCM...");
                    // The push token is cleared before gcm.unregister runs. If unregister throws
                    // IOException, the client has no token while the stored id stays in place.
                    sdkClient.setPushToken(null);
                    gcm.unregister();
                    SharedPreferences prefs = GcmRegistrar.getPreferences(context, appId);
                    int currentVersion = GcmRegistrar.getAppVersion(context);
                    SdkLog.debug(GcmRegistrar.LOG, "Saving GCM registration ID for app version " + currentVersion);
                    SharedPreferences.Editor editor = prefs.edit();
                    // Writing the empty string, rather than removing the key, leaves the marker
                    // registerDevice checks for, and the version is refreshed along with it.
                    editor.putString("registration_id", "");
                    editor.putInt("appVersion", currentVersion);
                    editor.commit();
                    SdkLog.debug(GcmRegistrar.LOG, "GCM unregistered");
                    return true;
                } catch (IOException e) {
                    SdkLog.debug(GcmRegistrar.LOG, "Exception when unregistering ", e);
                    return false;
                } finally {
                    Thread.currentThread().setName(threadName);
                }
            }
        });
    }
}
