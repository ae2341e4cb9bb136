/*
 * Persists strings and Java-serializable objects in one app-private SharedPreferences file,
 * fetched from the Context on every access. putObject serializes with ObjectOutputStream, turns
 * the bytes into a String with ByteCodec.encode and stores it through putString. getObject
 * reverses the path: getString, then ByteCodec.decode, then ObjectInputStream. Passing null to
 * either put method deletes the key instead of storing it. Writes use commit, which is synchronous
 * and reports success as a boolean, and stream failures are logged and returned as null or false
 * rather than thrown.
 */
package com.calroto.sdk.json;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * PreferenceStore functions as a backend store for: String and Object types
 */
public class PreferenceStore {
    private static final SdkLog.Logger logger = SdkLog.getLogger(PreferenceStore.class);

    private final Context context;

    public PreferenceStore(final Context context) {
        this.context = context;
    }

    private SharedPreferences getPreferences() {
        // MODE_PRIVATE keeps the file readable only by this app, and every method shares this one
        // file name, so strings and objects share one key space.
        return context.getSharedPreferences("layer_sdk_prefs", Context.MODE_PRIVATE);
    }


    private boolean remove(final String key) {
        final SharedPreferences.Editor editor = getPreferences().edit();
        editor.remove(key);
        // commit blocks until the change is written, and its result becomes the return value of
        // putString and putObject when they delete a key.
        return editor.commit();
    }

    /**
     * Returns the object stored under the key, or null if there is none or it cannot be read.
     */
    public final Object getObject(final String key) {

        final String value = getString(key);
        byte bytes[] = null;
        // An empty stored string is treated like a missing key, so decode is only called on
        // non-empty text.
        if(value != null && !value.isEmpty())
        {
            bytes = ByteCodec.decode(value);

        }

        Object object = null;

        if (bytes != null) {

            ObjectInputStream ois = null;
            try {

                ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
                // ClassNotFoundException is raised when the stream names a class that cannot be
                // loaded.
                object = ois.readObject();

            } catch (IOException ex) {
                SdkLog.log(logger, "IOException reading the stream", ex);

            } catch (ClassNotFoundException ex) {
                SdkLog.log(logger, "ClassNotFoundException", ex);
            } finally {
                // ois stays null when the ObjectInputStream constructor throws, for example on bad
                // stream header bytes, so there is nothing to close.
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (final IOException ex) {
                        SdkLog.log(logger, "IOException closing the stream", ex);
                    }
                }
            }

        }
        return object;
    }

    /**
     * Store all the serializable objects; a null object removes the key.
     *
     * @return true if the save was successful
     */

    final public boolean putObject(String key, Serializable object) {
        boolean save = false;

        if (object == null) {

            save = remove(key);
        } else   // Save object to preferences
        {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = null;
            try {
                objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
                // A field that is not serializable makes writeObject throw
                // NotSerializableException, an IOException, so the catch below logs it and the
                // method returns false.
                objectOutputStream.writeObject(object);
                // The object stream buffers its output, so it must be flushed before toByteArray
                // or the copied bytes could be incomplete.
                objectOutputStream.flush();
                byteArrayOutputStream.flush();

                byte[] bytes = byteArrayOutputStream.toByteArray();

                if (bytes == null) {
                    save = remove(key);
                }
                 else
                {
                    save = putString(key, ByteCodec.encode(bytes));
                }

            } catch (final IOException ex) {
                SdkLog.log(logger, "IOException", ex);
            } finally {
                if (objectOutputStream != null) {
                    try {
                        objectOutputStream.close();
                        byteArrayOutputStream.close();
                    } catch (final IOException ex) {
                        SdkLog.log(logger, "IOException closing the stream", ex);
                    }
                }
            }
        }

        return save;

    }

    /**
     * Stores the value under the key; a null value removes the key.
     */

    public final boolean putString(String key, String value) {
        boolean save;

        if (value == null) {
            save = remove(key);
        } else {
            final SharedPreferences.Editor editor = getPreferences().edit();
            editor.putString(key, value);
            save = editor.commit();
        }

        return save;
    }

    /**
     * Return property value based on the key passed, or null if the key is absent
     */
    public final String getString(final String key) {
        return getPreferences().contains(key) ? getPreferences().getString(key, null) : null;
    }
}
