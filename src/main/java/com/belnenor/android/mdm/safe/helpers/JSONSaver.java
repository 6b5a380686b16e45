package com.belnenor.android.mdm.safe.helpers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.util.Log;

import com.belnenor.android.mdm.safe.model.ApptecPreferences;
import com.belnenor.android.mdm.safe.services.ApptecClientService;

/**
 * Persistent named JSON objects ("collections") and arrays. Each one is kept as the JSON text of
 * the preference with the same name, so e.g. the "downloadHistory" array can be read through
 * getPreference("downloadHistory"). All methods are synchronized on the class, so one read or
 * write at a time; a read-modify-write sequence of a caller is not atomic.
 */
public class JSONSaver {

    /**
     * Returns the stored object, or an empty one if nothing (or nothing readable) is stored.
     * Never null.
     */
    public static synchronized JSONObject getCollection(String name) {
        String data = load(name);
        // Empty text is what deleteCollection stores, so it counts as nothing stored.
        if (data != null && data.length() > 0) {
            try {
                return new JSONObject(data);
            } catch (JSONException e) {
                // Unreadable text is only logged. It stays stored until the next save overwrites
                // it.
                Log.e("BelneNor: JSONSaver", "stored collection " + name + " is not a JSON object");
            }
        }
        return new JSONObject();
    }

    /** Stores the object under name; a null object stores an empty one. */
    public static synchronized boolean saveCollection(String name, JSONObject data) {
        if (data == null) {
            data = new JSONObject();
        }
        return save(name, data.toString());
    }

    /** Forgets the collection; getCollection returns an empty object afterwards. */
    public static synchronized void deleteCollection(String name) {
        // Stores empty text rather than removing the preference. load's length check then reports
        // nothing stored, so getArray gives null for this name afterwards.
        save(name, "");
    }

    /** Returns the stored array, or null if nothing (or nothing readable) is stored. */
    public static synchronized JSONArray getArray(String name) {
        String data = load(name);
        if (data != null && data.length() > 0) {
            try {
                return new JSONArray(data);
            } catch (JSONException e) {
                Log.e("BelneNor: JSONSaver", "stored array " + name + " is not a JSON array");
            }
        }
        // Unlike getCollection, callers must handle null here, both for nothing stored and for
        // unreadable text.
        return null;
    }

    /** Stores the array under name; a null array stores an empty one. */
    public static synchronized boolean saveArray(String name, JSONArray data) {
        if (data == null) {
            data = new JSONArray();
        }
        return save(name, data.toString());
    }

    private static String load(String name) {
        // A null or empty name is never looked up. For the same name save returns false and writes
        // nothing.
        if (name == null || name.length() == 0) {
            return null;
        }
        // Runs before every access, so the store is opened on first use. If the service isn't
        // running yet, the store is used as it stands.
        ensurePreferences();
        // Long values are not cached by ApptecPreferences anyway; reading past the cache keeps
        // short ones in step with the database too.
        return ApptecPreferences.getPreference(name, true);
    }

    private static boolean save(String name, String value) {
        if (name == null || name.length() == 0) {
            return false;
        }
        ensurePreferences();
        boolean ok = ApptecPreferences.savePreference(name, value);
        if (!ok) {
            Log.e("BelneNor: JSONSaver", "couldn't save " + name);
        }
        return ok;
    }

    /** Opens the preference store with the service context if nobody has done so yet. */
    private static void ensurePreferences() {
        // Opens the store only when a service instance exists to give the context. Later calls
        // find it loaded and skip this.
        if (!ApptecPreferences.isPreferencesLoaded() && ApptecClientService.instance != null) {
            ApptecPreferences.loadPreferences(ApptecClientService.instance);
        }
    }
}
