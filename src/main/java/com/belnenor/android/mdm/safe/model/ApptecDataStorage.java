/*
 * Stores key-value pairs in three places: an in-memory short-term map, and two SQLite tables, a
 * queue table and a cache table. One fair semaphore serialises access to the map and the database,
 * and most methods hold it for their whole body. Short-term entries are written through
 * saveKeyValuePair with method "short" and exported as JSON with plain or Base64 values.
 * shiftFromShortTermToCache then copies them into the cache table and clears the map.
 * saveKeyValuePairUseCache reads that cache to skip writes whose value is unchanged, and the cache
 * table is wiped whenever an instance is constructed.
 */
package com.belnenor.android.mdm.safe.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interface class for access to internal DataStorage
 */
public class ApptecDataStorage {

    /**
     * Passed to SQLiteOpenHelper; onUpgrade has an empty body, so raising this number leaves
     * existing tables as they are.
     */
    private static final int DATABASE_VERSION =  2;
    private static final String DATABASE_NAME = "apptecdatastorage.db";

    private ApptecDataStorageHelper dbHelper;
    private static ApptecDataStorage instance=null;
    /**
     * The single permit guards both shortTermStorage and the database; being fair, waiting threads
     * get it in arrival order.
     */
    private Semaphore semaphore = new Semaphore(1, true);

    /**
     * Holds entries written with method "short"; kept only in memory, so they are lost when
     * cleared or when the process ends.
     */
    private HashMap<String,String> shortTermStorage = new HashMap<String,String>();

    public ApptecDataStorage(android.content.Context con) {
        dbHelper = new ApptecDataStorageHelper(con);
        // Deletes every cache row on construction, so values cached by an earlier instance or run
        // never satisfy isValueEqualToCacheEntry.
        emptyCache();
    }

    /**
     * Creates the shared instance if none exists yet
     * @param con
     */
    public static void loadDataStorage(android.content.Context con) {
        // Only the first call with a non-null context creates the instance; later calls are
        // ignored, even with a different context.
        if( instance == null && con != null) {
            instance = new ApptecDataStorage(con);
        }
    }


    /**
     * Holds the permit for the whole copy, so insertIntoCache runs under this permit rather than
     * taking its own; with one permit, acquiring it there would block forever.
     */
    public void shiftFromShortTermToCache(){
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Set set = shortTermStorage.keySet();
        Iterator iter = set.iterator();
        while(iter.hasNext()){
            Object o = iter.next();
            String key = (String) o;
            // These two keys never reach the cache, so saveKeyValuePairUseCache never skips a
            // write for them.
            if (!key.equals("mode") && !key.equals("AT021")) {
                insertIntoCache( key,shortTermStorage.get(key));
            }
        }
        // Example: map {a=1, mode=x} leaves cache row a=1 and an empty map.
        shortTermStorage.clear();
        semaphore.release();
    }



    public boolean hasQueueReachedLimit() {
        return false;
    }

    /**
     * True only when the key's row exists and its value is non-null; akey is the primary key, so
     * at most one row matches, and errors are logged and reported as false.
     */
    public boolean isInCache(String key) {
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try{
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor c = db.rawQuery("SELECT value FROM 'apptec_cache' WHERE akey =?", new String[]{String.valueOf(key)});
            if (c.getCount() == 1 && c.moveToFirst()) {
                String ret = c.getString(0);
                db.close();
                if (ret != null) {
                    semaphore.release();
                    return true;
                }
            }

        }catch (Exception e){
            Log.e("BelneNor: ApptecDataStorage::isInCache",String.valueOf(e.getLocalizedMessage()));
        }
        semaphore.release();
        return false;
    }

    /**
     * True only when the cached value is non-null and equal to value; a null value argument never
     * matches. Example: cache a=1 gives ("a","1") true, ("a","2") false, ("b","1") false.
     */
    public boolean isValueEqualToCacheEntry(String key, String value) {
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try{
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor c = db.rawQuery("SELECT value FROM 'apptec_cache' WHERE akey =?", new String[]{String.valueOf(key)});
            if (c.getCount() == 1 && c.moveToFirst()) {
                String ret = c.getString(0);
                c.close();
                db.close();
                if (ret != null) {
                    if(ret.equals(value)) {
                        semaphore.release();
                        return true;
                    }
                }
            }
            c.close();
            db.close();
        }catch (Exception e){
            Log.e("BelneNor: ApptecDataStorage::isInCache",String.valueOf(e.getLocalizedMessage()));
        }
        semaphore.release();
        return false;
    }

    /**
     * Callers must already hold the semaphore; a free permit is logged as an error because it
     * means none does. INSERT OR REPLACE on the akey primary key overwrites an existing value, and
     * failures are logged and swallowed.
     */
    private void insertIntoCache(String key, String value) {
        int freperm = semaphore.availablePermits();
        if(freperm > 0) {
            Log.e("BelneNor: insertIntoCache", "sem is free");
        }
        try{
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.execSQL("INSERT OR REPLACE INTO 'apptec_cache' (akey,value) VALUES (?,?)", new Object[]{String.valueOf(key), value});
            db.close();
        }catch (Exception e){
            Log.e("BelneNor: ApptecDataStorage::isInCache",String.valueOf(e.getLocalizedMessage()));
        }

    }

    /**
     * Returns defaultString when the key has no row, its stored value is null, or the query fails.
     */
    public String loadFromCache(final String key, String defaultString) {
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try{
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor c = db.rawQuery("SELECT value FROM 'apptec_cache' WHERE akey =?", new String[]{String.valueOf(key)});
            if (c.getCount() == 1 && c.moveToFirst()) {
                String ret = c.getString(0);
                c.close();
                db.close();
                if (ret != null) {
                    semaphore.release();
                    return ret;
                }
            }
            c.close();
            db.close();
        }catch (Exception e){
            Log.e("BelneNor: ApptecDataStorage::loadFromCache",String.valueOf(e.getLocalizedMessage()));
        }
        semaphore.release();
        return defaultString;
    }

    private void emptyCache() {
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try{
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // WHERE 1 matches every row, so the whole cache table is emptied.
            db.execSQL("DELETE FROM 'apptec_cache' WHERE 1");
            db.close();
        }catch (Exception e){
            Log.e("BelneNor: ApptecDataStorage::loadFromCache",String.valueOf(e.getLocalizedMessage()));
        }
        semaphore.release();
    }

    /**
     * Returns the shared instance
     * @return ApptecDataStorage instance, or null if not loaded
     */
    public static ApptecDataStorage getInstance() {
        // Only logs; callers receive null until loadDataStorage has run with a non-null context.
        if (instance==null) Log.e("BelneNor: apptec", "Konnte DataStorage nicht initialisieren");
        return instance;
    }
    /**
     * Write key value pair to data storage unless the cache already holds the same value
     * @param key uniquie key as string
     * @param value value as string
     * @param method "queue" "short"
     */
    public void saveKeyValuePairUseCache(String key, String value, String method) {
        // The cache holds only values moved by shiftFromShortTermToCache. Example: after a=1 is
        // shifted, ("a","1","short") writes nothing, while ("a","2","short") stores a=2 in the
        // short-term map.
        if(!isValueEqualToCacheEntry(key,value)){
            saveKeyValuePair(key,value,method);
        }
    }
    /**
     * Write key value pair to data storage
     * @param key uniquie key as string
     * @param value value as string
     * @param method "queue" "short"
     */
    public void saveKeyValuePair(String key, String value, String method) {
        // Any method other than "queue" or "short", including null, is logged and the pair is
        // dropped.
        if(method != null && method.equals("queue"))
            saveToQueue(key,value);
        else if(method != null && method.equals("short"))
            saveToShortTermStorage(key,value);
        else
            Log.d("BelneNor: apptec-error","unknown storage method :"+method);
    }

    /**
     * Read from data storage
     * @param key
     * @param method
     * @return value as string or null if not found
     */
    public String getKeyValuePair(String key, String method) {
        // Returns null for an absent key, but "" when interrupted while waiting for the permit.
        if(method != null && method.equals("short")) {
            try {
                semaphore.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
                return "";
            }
            String ret = shortTermStorage.get(key);
            semaphore.release();
            return ret;
        }else if(method != null && method.equals("queue")) {
        try {
            semaphore.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try{
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                Cursor c = db.rawQuery("SELECT value FROM 'apptec_queue' WHERE akey =?", new String[]{String.valueOf(key)});
                // The query selects one column, so a value is returned only when moveToFirst finds
                // a row; a missing key falls through to null.
                if (c.getColumnCount() == 1 && c.moveToFirst()) {
                    String ret = c.getString(0);
                    c.close();
                    db.close();
                    semaphore.release();
                    return ret;
                }else{
                    Log.d("BelneNor: error", "getKeyValuePair from Queue failes, akey = "+key + " column count was "+c.getColumnCount());
                }
                c.close();
                db.close();
            }catch (Exception e){
                Log.e("BelneNor: ApptecDataStorage::getKeyValuePair",String.valueOf(e.getLocalizedMessage()));
            }
            semaphore.release();
            return null;
        }else{
            Log.d("BelneNor: apptec-error","unknown storage method :"+method+" or no suitable value for akey :"+key);
            return null;
        }
    }

    public int getQueueSize() {
        return 0;
    }

    /**
     * Each short-term entry becomes a string field, an empty map gives "{}", and entries stay in
     * the map; an interrupted wait returns "".
     */
    public String getShortDataAsJSON(){
        JSONObject object = new JSONObject();
        try {
            semaphore.acquire();
        } catch (InterruptedException e1) {
            e1.printStackTrace();
            return "";
        }
        try {
            Set set = shortTermStorage.keySet();
            Iterator iter = set.iterator();
            while(iter.hasNext()){
                Object o = iter.next();
                String key = (String) o;
                object.put(key, shortTermStorage.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        semaphore.release();
        return object.toString();
    }

    /**
     * Creates a json string from the short term storage with base64 encoded values
     * @return Returns the json string
     */
    public String getShortDataAsJSONBase64(){
        JSONObject object = new JSONObject();
        try {
            semaphore.acquire();
        } catch (InterruptedException e1) {
            e1.printStackTrace();
            return "";
        }
        try {
            Set set = shortTermStorage.keySet();
            Iterator iter = set.iterator();
            while(iter.hasNext()){
                Object o = iter.next();
                String key = (String) o;
                // Base64.DEFAULT ends each value with a line break, e.g. "abc" becomes "YWJj\n"; a
                // value held here is never null because saveToShortTermStorage rejects null.
                object.put(key, Base64.encodeToString(shortTermStorage.get(key).getBytes(),Base64.DEFAULT));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        semaphore.release();
        return object.toString();
    }

    /**
     * Null or empty keys and values are ignored without logging, so the map never holds empty
     * strings; an existing key is overwritten.
     */
    private void saveToShortTermStorage(String key, String value) {
        if(key == null || value == null)
            return;
        if(key.length() <= 0 || value.length() <= 0)
            return;
        try {
        semaphore.acquire();
        } catch (InterruptedException e1) {
            e1.printStackTrace();
            return;
        }
        shortTermStorage.put(key,value);
        semaphore.release();
    }

    public int getShortTermSize() {
        // Does not wait: -1 means another thread holds the permit, not that the map is empty.
        boolean acquired = semaphore.tryAcquire();
        if(acquired){
            int ret =shortTermStorage.size();
            semaphore.release();
            return ret;
        }else{
            return -1;
        }

    }

    private void saveToQueue(String key, String value) {
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try{
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // String.valueOf stores a null value as the text "null" in the queue table.
            db.execSQL("INSERT OR REPLACE INTO 'apptec_queue' (akey,value) VALUES (?,?)", new Object[]{String.valueOf(key), String.valueOf(value)});
            db.close();
        }catch (Exception e){
            Log.e("BelneNor: ApptecDataStorage::saveToQueue",String.valueOf(e.getLocalizedMessage()));
        }
        semaphore.release();
    }


    private class ApptecDataStorageHelper extends SQLiteOpenHelper {

        ApptecDataStorageHelper(android.content.Context con) {
            super(con, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            ApptecLogging.log("DataStorage", "Create Database");
            // Both tables share one shape; the akey primary key keeps one row per key for INSERT
            // OR REPLACE, and SQLite does not enforce the VARCHAR length.
            db.execSQL("CREATE TABLE apptec_queue (akey VARCHAR(10) PRIMARY KEY, value TEXT);");
            db.execSQL("CREATE TABLE apptec_cache (akey VARCHAR(10) PRIMARY KEY, value TEXT);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }


}
