/*
 * Keeps device-management settings, received messages and profile values in one local SQLite
 * database, reached only through static methods that every caller shares. A single fair semaphore
 * permit guards the database handle, the context and two session caches. Each method takes the
 * permit, does its work and releases it before returning, except the blocking pair, which hold it
 * across calls. loadPreferences must run first to open the database, and destroyPreferences closes
 * it again. Reads of the preference and profile tables go through caches that keep values shorter
 * than 100 characters, and writes refresh or drop the cached entry.
 */
package com.belnenor.android.mdm.safe.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Base64;
import android.util.Log;

import com.belnenor.android.mdm.safe.lib.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

public class ApptecPreferences {
    /**
     * One permit makes this a lock that the same thread cannot take twice, so a method holding it
     * must release it before calling another method here, as saveMessage does before
     * savePreference; fairness hands the permit to waiting threads in arrival order.
     */
    private static Semaphore semaphore = new Semaphore(1, true);
    /**
     * Set by loadPreferences and closed and nulled by destroyPreferences; it must stay referenced
     * while db is in use.
     */
    private static ApptecPreferencesHelper dbHelper;
    /**
     * Shared writable handle; null means the preferences are not loaded. Most methods test it
     * before taking the permit, while loadProfileSetting, saveProfileSettings and the JSON import
     * and export test it after.
     */
    private static SQLiteDatabase db = null;
    /**
     * Only handed to the helper and used as the loaded flag in isPreferencesLoaded.
     */
    private static Context context = null;
    private static final String DATABASE_NAME = "apptecpreferences.db";
    /**
     * Raising this would make the helper call onUpgrade, which is empty, so existing tables would
     * be kept unchanged.
     */
    private static final int DATABASE_VERSION = 1;

    //very small cache, only for session
    private static HashMap<String, String> profileSettingCache = new HashMap<>();
    /**
     * Besides apptec_preferences values, this map holds the derived key "unreadMessageCount", a
     * count of message rows; message writes remove it so the next getUnreadMessageCount queries
     * again.
     */
    private static HashMap<String, String> preferenceSettingCache = new HashMap<>();

    /**
     * Takes the permit and keeps it, so every other method here, even on the same thread, waits
     * until unblockPreferences is called; the caches are empty when the block ends.
     */
    public static void blockPreferencesAndclearCache()
    {
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        profileSettingCache.clear();
        preferenceSettingCache.clear();
    }

    /**
     * Same clearing as blockPreferencesAndclearCache but the permit is released at once; table
     * rows stay, so later reads fill the caches again from the database.
     */
    public static void clearCache()
    {
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        profileSettingCache.clear();
        preferenceSettingCache.clear();
        semaphore.release();
    }

    /**
     * True from loadPreferences until destroyPreferences resets the context; it does not report
     * whether the database actually opened.
     */
    public static boolean isPreferencesLoaded()
    {
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
       boolean ret = (context != null);
        semaphore.release();
        return ret;
    }

    /**
     * Stores the context, builds a new helper and opens a writable handle, closing any handle left
     * by an earlier load first. Any exception is printed and the permit is still released.
     */
    public static void loadPreferences(Context con)
    {
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try{
            context = con;
            ApptecPreferences ap = new ApptecPreferences();
            // The helper is a non-static inner class, so it needs an enclosing instance; a
            // throwaway ApptecPreferences serves that purpose.
            dbHelper = ap.new ApptecPreferencesHelper(context);
            if(db != null)
            {
                db.close();
                db = dbHelper.getWritableDatabase();
            }
            // On the first open of the file, getWritableDatabase runs the helper's onCreate, which
            // creates the three tables.
            db = dbHelper.getWritableDatabase();
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        semaphore.release();
    }
    /**
     * While this permit is held, every other call into this class waits, including calls from the
     * same thread, until unblockPreferences releases it.
     */
    public static void blockPreferences() {
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives back the permit taken by blockPreferences or blockPreferencesAndclearCache.
     */
    public static void unblockPreferences() {
        semaphore.release();
    }

    /**
     * After this, isPreferencesLoaded returns false and most methods log that the db is not
     * initialized. The caches are not cleared, and loadProfileSetting checks its cache before the
     * db, so cached profile values are still returned.
     */
    public static void destroyPreferences() {
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try{
            if(dbHelper != null)
            {
                dbHelper.close();
                dbHelper = null;
            }
            if(db != null) {
                db.close();
                db = null  ;
            }
            if(context != null)
            {
                context = null;
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        semaphore.release();
    }
    
    /**
     * Serves the cached count when present; otherwise it counts unseen rows and caches the result
     * as text. For example, three messages with one marked seen give 2, stored as "2".
     */
    public static int getUnreadMessageCount()
    {
        int ret = 0;

        // db is read before the permit is taken, so this check can race with destroyPreferences on
        // another thread.
        if(db == null)
        {
            Log.e("BelneNor: getUnreadMessageCount", "db is not initialized yet");
        }
        else
        {
            try {
                semaphore.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if(preferenceSettingCache.containsKey("unreadMessageCount"))
            {
                // The cached text was written by this method from an int, so parsing it gives back
                // the same number.
                ret = Integer.parseInt(preferenceSettingCache.get("unreadMessageCount"));
                semaphore.release();
                return ret;
            }

            if(!db.isOpen())
            {
                semaphore.release();
                Log.e("BelneNor: getUnreadMessageCount", "Database is not open");
            }
            else
            {
                try
                {
                    // count(*) without grouping yields a single row whose one column is read as
                    // text and parsed.
                    Cursor c = db.rawQuery("SELECT count(*) FROM apptec_messages WHERE seen = 0", null);
                    if(c.getCount() <= 0)
                    {
                        c.close();
                        semaphore.release();
                        return ret;
                    }
                    if(c.moveToNext())
                    {
                        ret = Integer.parseInt(c.getString(0));
                    }
                    c.close();
                }
                catch(Exception e)
                {
                    Log.e("BelneNor: ApptecPreferences::getUnreadMessageCount","errormsg:" + e.getLocalizedMessage());
                }
                // Cached only after a query on an open database, so the next call skips SQLite
                // until a message write removes the entry.
                preferenceSettingCache.put("unreadMessageCount", String.valueOf(ret));
                semaphore.release();
            }
        }
        return ret;
    }

    /**
     * Inserts a message as unseen and records a change time. String.valueOf turns a null subject
     * or msg into the text "null", and a null date is stored as an empty string.
     */
    public static void saveMessage(String subject, String msg, String date)
    {
        if(db == null)
        {
            Log.e("BelneNor: saveMessage", "db is not initialized yet");
        }
        else
        {
            try {
                semaphore.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if(!db.isOpen())
            {
                semaphore.release();
                Log.e("BelneNor: saveMessage", "Database is not open");
            }else {
                // The cached unread count is dropped before the insert, so the next
                // getUnreadMessageCount sees the new unseen row.
                preferenceSettingCache.remove("unreadMessageCount");
                if (date == null) {
                    date = "";
                }

                try {
                    // The id column is left out, so SQLite assigns the next autoincrement id to
                    // each message.
                    db.execSQL("INSERT OR REPLACE INTO apptec_messages (subject,msg,date,seen) VALUES (?,?,?,0)",
                            new Object[]{String.valueOf(subject), String.valueOf(msg), date});
                } catch (Exception e) {
                    Log.e("BelneNor: ApptecPreferences::saveMessage", "errormsg:" + e.getLocalizedMessage());
                }
                semaphore.release();
                // The permit is released on the line above because savePreference takes it itself;
                // the stored value is the current time in milliseconds, as text.
                savePreference("lastMessageDataUpdate",String.valueOf(System.currentTimeMillis()));
            }
        }
    }

    /**
     * Get all messages
     * 
     * @return ArrayList<String[]> A list of all messages
     */
    public static ArrayList<String[]> getMessages()
    {
        // An unloaded database gives an empty list without taking the permit.
        if (db == null) {
            Log.e("BelneNor: getMessages", "db is not initialized yet");
            return new ArrayList<>();
        }

        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        ArrayList<String[]> ret = new ArrayList<>();

        if(!db.isOpen())
        {
            semaphore.release();
            Log.e("BelneNor: getMessages", "Database is not open");
        }else
        {
            try
            {
                // Newest first by id; each entry is {id, subject, msg, date, seen}, all read as
                // strings, so seen arrives as "0" or "1".
                Cursor c = db.rawQuery("SELECT id,subject,msg,date,seen FROM apptec_messages ORDER BY id DESC", null);
                if(c.getCount() <= 0)
                {
                    c.close();
                    semaphore.release();
                    return ret;
                }
                while(c.moveToNext())
                {
                    ret.add(new String[] {c.getString(0),c.getString(1),c.getString(2),c.getString(3),c.getString(4)});
                }
                c.close();
            }
            catch(Exception e)
            {
                Log.e("BelneNor: ApptecPreferences::getMessages","errormsg:" + e.getLocalizedMessage());
            }
            semaphore.release();
        }
        return ret;
    }
    
    /**
     * Get all messages as Message object
     * 
     * @return ArrayList<Message>
     */
    public static ArrayList<Message> getAllMessagesAsMessageObject()
    {
        // getMessages takes and releases the permit, so this method needs no locking of its own.
        ArrayList<String[]> msgs = getMessages();
        ArrayList<Message> ret = new ArrayList<>();
        for(String[] msg : msgs)
        {
            String seen = msg[4];
            boolean bseen = false;
            // Accepts "1" or "true" as seen; every other value, including "0", leaves the message
            // unseen.
            if(seen.equals("1") || seen.equals("true"))
            {
                bseen = true;
            }
            // The id column is an integer, so its text form parses back to the same int.
            int msgid = Integer.parseInt(msg[0]);
            ret.add(new Message(msgid,msg[1],msg[2],msg[3],bseen));
        }
        return ret;
    }
    
    /**
     * Reads the whole profile table into a new map sized by the row count. The cache is neither
     * read nor filled here. An unloaded or closed database, or a failed query, gives an empty map.
     */
    public static HashMap<String, String> getAllProfileSettings(){
        if(db == null)
        {
            Log.e("BelneNor: getAllProfileSettings", "db is not initialized yet");
            return new HashMap<>();
        }

        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if(!db.isOpen())
        {
            semaphore.release();
            Log.e("BelneNor: getAllProfileSettings", "Database is not open");
            return new HashMap<>();
        }

        HashMap<String, String> ret = null;
        try {
            // Single quotes around the table name are accepted by SQLite as an identifier here.
            Cursor c = db.rawQuery("SELECT akey,value FROM 'apptec_profile'", null);
            ret = new HashMap<String, String>(c.getCount());
            while(c.moveToNext())
            {
                ret.put(c.getString(0), c.getString(1));
            }
            c.close();
        }
        catch(Exception e)
        {
            Log.e("BelneNor: ApptecPreferences::getAllProfileSettings","errormsg:" + e.getLocalizedMessage());
        }
        semaphore.release();
        if(ret == null)
        {
            ret = new HashMap<String, String>();
        }
        return ret;
    }

    /**
     * Upserts one profile row: akey is the primary key, so INSERT OR REPLACE overwrites an
     * existing value. A null key or value makes bindString throw; the catch logs it, and the row
     * and cache stay as they were.
     */
    public static void saveProfileSetting(String key, String value)
    {
        if(db == null)
        {
            Log.e("BelneNor: saveProfileSetting", "db is not initialized yet");
        }
        else
        {
            try {
                semaphore.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if(!db.isOpen())
            {
                semaphore.release();
                Log.e("BelneNor: saveProfileSetting", "Database is not open:" + key);
            }
            else
            {
                try {
                    String sql = "INSERT OR REPLACE INTO apptec_profile (akey,value) VALUES (?,?)";
                    SQLiteStatement stmt = db.compileStatement(sql);
                    stmt.bindString(1, key);
                    stmt.bindString(2, value);
                    stmt.execute();

                    //cache short values to avoid loading them from sqlite again
                    if(value.length() < 100) {
                        profileSettingCache.put(key,value);
                    }
                    else//remove if exists
                    {
                        if(profileSettingCache.containsKey(key))
                        {
                            profileSettingCache.remove(key);
                        }
                    }
                } catch (Exception e) {
                    Log.e("BelneNor: saveProfileSetting", "errormsg:" + e.getMessage());
                }
                semaphore.release();
            }
        }
    }
    
    /**
     * Writes all entries in one transaction, optionally after wiping the table. A per-key failure
     * is only logged, and the transaction is still marked successful, so the other rows commit.
     * The cache is cleared on wipe, so keys deleted from the table are not served from it.
     */
    public static void saveProfileSettings(HashMap<String, String> profileSettings, boolean deleteAllOldProfileSettings)
    {
		try {
			semaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	// Unlike most methods here, the permit is taken before the inputs are checked, so each
    	// early return releases it first.
    	if(profileSettings == null || profileSettings.size() == 0)
    	{
			semaphore.release();
    		Log.e("BelneNor: saveProfileSettings", "invalid data");
    		return;
    	}
		if (db == null) {
			semaphore.release();
            Log.e("BelneNor: saveProfileSettings", "db is not initialized yet");
            return;
        }
        if (db.isOpen()) {
            Set<String> keys = profileSettings.keySet();
            db.beginTransaction();

            if (deleteAllOldProfileSettings) {
                // A where clause of "1" matches every row, so the table is emptied inside the same
                // transaction as the inserts.
                db.delete("apptec_profile", "1", null);
                profileSettingCache.clear();
            }

            for (String key : keys) {
                String value = profileSettings.get(key);
                try {
                    String sql = "INSERT OR REPLACE INTO apptec_profile (akey,value) VALUES (?,?)";
                    // The statement is compiled anew for each key; a null value throws in
                    // bindString and is caught per key, so the loop carries on.
                    SQLiteStatement stmt = db.compileStatement(sql);
                    stmt.bindString(1, key);
                    stmt.bindString(2, value);
                    stmt.execute();

                    //cache short values to avoid loading them from sqlite again
                    if(value.length() < 100) {
                        profileSettingCache.put(key,value);
                    }
                    else//remove if exists
                    {
                        if(profileSettingCache.containsKey(key))
                        {
                            profileSettingCache.remove(key);
                        }
                    }
                } catch (Exception e) {
                    Log.e("BelneNor: saveProfileSettings", "errormsg:" + e.getLocalizedMessage());
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();
			semaphore.release();
        } else {
			semaphore.release();
            Log.e("BelneNor: saveProfileSettings", "Database is not open:");
        }
    }
    
    /**
     * A missing or empty value gives the default, and so does text that does not parse. For
     * example, "42" gives 42, while "" or "12a" gives defaultValue.
     */
    public static int loadProfileSettingAsInt(String key, int defaultValue)
    {
    	String value = loadProfileSetting(key, null);
    	if(value == null || value.equals(""))
    	{
    		return defaultValue;
    	}
    	else
    	{
    		int ret = defaultValue;
    		try
    		{
    		    ret = Integer.parseInt(value);
    		}
    		catch(Exception e){}
    		
    		return ret;
    	}
    }
    
    /**
     * "0", "-1" and "false" in any case give false; "1" and "true" in any case give true; any
     * other text, such as "yes", gives the default.
     */
    public static boolean loadProfileSettingAsBoolean(String key, boolean defaultValue)
    {
       String value = loadProfileSetting(key, null);
    	if(value == null)
    	{
    		return defaultValue;
    	}
    	if(value.equals("0") || value.toLowerCase().equals("false") || value.equals("-1"))
    	{
    		return false;
    	}
        if(value.equals("1") || value.toLowerCase().equals("true"))
    	{
    		return true;
    	}
    	return defaultValue;
    }

    /**
     * Only a missing value is replaced; a stored empty string is returned as it is.
     */
    public static String loadProfileSetting(String key, String defaultValue)
    {
        String ret = loadProfileSetting(key);
        if(ret == null)
        {
            ret = defaultValue;
        }
        return ret;
    }

    /**
     * The cache is checked before the database, so a cached value is returned even when the
     * database is not loaded. A null result means the key was not found or the lookup failed.
     */
    public static String loadProfileSetting(String key)
    {
    	String ret = null;
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    	if(profileSettingCache.containsKey(key))
    	{
    		ret = profileSettingCache.get(key);
    		semaphore.release();
    		return ret;
    	}
    	else if (db == null) {
            semaphore.release();
            Log.e("BelneNor: loadProfileSetting", "db is not initialized yet " + key);
        }
        else if(!db.isOpen())
        {
            semaphore.release();
            Log.e("BelneNor: loadProfileSetting", "Database is not open");
        }
        else
        {
            try
            {
                String select = "SELECT value FROM apptec_profile WHERE akey = ?";
                String[] bind = {key};
                Cursor c = db.rawQuery(select,bind);
                // akey is the primary key, so the query gives zero or one row; zero leaves ret
                // null.
                if(c.getCount() != 1 || !c.moveToFirst())
                {
                    c.close();
                    semaphore.release();
                    return ret;
                }

                ret = c.getString(0);
                c.close();

                //cache short values to avoid loading them from sqlite again
                if(ret.length() < 100) {
                    profileSettingCache.put(key,ret);
                }
                else//remove if exists
                {
                    if(profileSettingCache.containsKey(key))
                    {
                        profileSettingCache.remove(key);
                    }
                }
            }
            catch(Exception e)
            {
                Log.e("BelneNor: ApptecPreferences::loadProfileSettingNS","errormsg:" + e.getMessage());
            }
            semaphore.release();
        }
        return ret;
    }    
    
    /**
     * Deletes every profile row. It returns true only when at least one row was removed, so an
     * already empty table gives false. The profile cache is cleared in either case.
     */
    public static boolean resetAllProfileData()
    {

    	boolean ret = false;
    	if(db == null)
    	{
    		Log.e("BelneNor: resetAllProfileData", "db is not initialized yet");
    	}
    	else
    	{
            try {
                semaphore.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

			try
			{
				int count = db.delete("apptec_profile","1", null);
				if(count > 0)
				{
					ret = true;
					profileSettingCache.clear();
                    semaphore.release();
					return ret;
				}
			}
			catch(Exception e)
			{
				Log.e("BelneNor: ApptecPreferences::resetAllProfileDataNS","errormsg:" + e.getLocalizedMessage());
			}

			profileSettingCache.clear();
			semaphore.release();
    	}
    	return ret;
    }

    /**
     * Same as resetAllProfileData for the preferences table. Clearing this cache also drops the
     * cached unread message count, which is refilled on its next read.
     */
    public static boolean resetAllPreferences()
    {
        boolean ret = false;
        if(db == null)
        {
            Log.e("BelneNor: resetAllPreferences", "db is not initialized yet");
        }
        else
        {
            try {
                semaphore.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try
            {
                int count = db.delete("apptec_preferences","1", null);
                if(count > 0)
                {
                    ret = true;
                    preferenceSettingCache.clear();
                    semaphore.release();
                    return ret;
                }
            }
            catch(Exception e)
            {
                Log.e("BelneNor: ApptecPreferences::resetAllPreferences","errormsg:" + e.getLocalizedMessage());
            }

            preferenceSettingCache.clear();
            semaphore.release();
        }
        return ret;
    }

    public static void savePreferenceAsBooleanString(String key, Boolean value)
    {
        // A null Boolean throws a NullPointerException when it is unboxed here.
        savePreference(key,(value)?"true":"false");
    }
    
    /**
     * Returns true only when the row write succeeds. An unloaded db, a null or empty key or a null
     * value returns false without taking the permit.
     */
    public static boolean savePreference(String key, String value) {
        boolean ret = false;

        if (db == null) {
            Log.e("BelneNor: savePreference", "db is not initialized yet");
        } else if(key != null && !key.equals("") && value != null)
        {
            try {
                semaphore.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try {
                db.execSQL("INSERT OR REPLACE INTO apptec_preferences (akey,value) VALUES (?,?)", new Object[]{key, value});
                ret = true;

                //cache short values to avoid loading them from sqlite again
                if(value.length() < 100) {
                    preferenceSettingCache.put(key,value);
                }
                else//remove if exists
                {
                    if(preferenceSettingCache.containsKey(key))
                    {
                        preferenceSettingCache.remove(key);
                    }
                }
            } catch (Exception e) {
                Log.e("BelneNor: ApptecPreferences::save", "errormsg:" + e.getLocalizedMessage());
            }
            semaphore.release();
        }
        return ret;
    }
    
    /**
     * Null or empty keys and null values are skipped. All rows go in one transaction that is
     * marked successful even when some writes failed, so the rows that did succeed commit.
     */
    public static void savePreferences(HashMap<String, String> data)
    {
        if (db == null) {
            Log.e("BelneNor: savePreferences", "db is not initialized yet");
            return;
        }

        if(data == null || data.size() == 0)
        {
            Log.e("BelneNor: savePreferences", "data is null");
            return;
        }

        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The transaction is begun only after the permit is taken, so no other method here can
        // write between the inserts.
        db.beginTransaction();
        Set<String> keys = data.keySet();
        for(String key : keys)
        {

            String value = data.get(key);
            if(key == null || key.equals("") || value == null) continue;
            try {
                db.execSQL("INSERT OR REPLACE INTO apptec_preferences (akey,value) VALUES (?,?)", new Object[]{key, value});

                //cache short values to avoid loading them from sqlite again
                if(value.length() < 100) {
                    preferenceSettingCache.put(key,value);
                }
                else//remove if exists
                {
                    if(preferenceSettingCache.containsKey(key))
                    {
                        preferenceSettingCache.remove(key);
                    }
                }
            } catch (Exception e) {
                Log.e("BelneNor: ApptecPreferences::save", "errormsg:" + e.getLocalizedMessage());
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        semaphore.release();
    }
    
    /**
     * Negative ids are ignored without a log. The id is an int, so the clause reads like "id=7";
     * an id with no row updates nothing and raises no error.
     */
    public static void markMessageAsSeenS(int messageId)
    {
        if(db == null)
        {
            Log.e("BelneNor: markMessageAsSeenS", "db is not initialized yet");
        }else if(messageId < 0)
        {
        }else
        {
            try {
                semaphore.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The cached unread count is dropped because marking a message seen lowers it.
            preferenceSettingCache.remove("unreadMessageCount");
            ContentValues cv = new ContentValues();
            cv.put("seen",1);
            try
            {
                db.update("apptec_messages", cv, "id=" + messageId, null);
            }
            catch(Exception e)
            {
                Log.e("BelneNor: ApptecPreferences::markMessageAsSeen","errormsg:" + e.getLocalizedMessage());
            }
            semaphore.release();
            // As in saveMessage, the change time is saved after the release, since savePreference
            // takes the permit itself.
            savePreference("lastMessageDataUpdate",String.valueOf(System.currentTimeMillis()));
        }
    }

    /**
     * Unlike loadProfileSettingAsInt, an empty string reaches parseInt and fails, so "" gives the
     * default after a stack trace is printed; "7" gives 7.
     */
    public static int getPreferenceAsInt(String key, int defaultValue)
    {
    	String value = getPreference(key, null);
    	if(value == null)
    	{
    		return defaultValue;
    	}
    	else
    	{
    		int ret = defaultValue;
    		try
    		{
    		    ret = Integer.parseInt(value);
    		}
    		catch(Exception e)
    		{
                e.printStackTrace();
            }
    		
    		return ret;
    	}
    }
    
    /**
     * Maps a profile value to a three-way choice: 1 for on, 0 for off, 2 for left to the user.
     * "true", "on" and "1" give 1; "false", "off" and "0" give 0, in any case; anything else,
     * including a missing value, gives 2.
     */
    public static int loadUserChoiceProfileSettingAsInt(String key)
    {
    	String value = loadProfileSetting(key, null);
    	if(value == null)
    	{
    		return 2;
    	}
    	
    	if(value.equalsIgnoreCase("true"))
    	{
    		return 1;
    	}
    	else if(value.equalsIgnoreCase("false"))
    	{
    		return 0;
    	}
    	else if(value.equalsIgnoreCase("userChoice"))
    	{
    		return 2;
    	}
    	
    	else if(value.equalsIgnoreCase("off"))
    	{
    		return 0;
    	}
    	else if(value.equalsIgnoreCase("on"))
    	{
    		return 1;
    	}
    	else if(value.equalsIgnoreCase("0"))
    	{
    		return 0;
    	}
    	else if(value.equalsIgnoreCase("1"))
    	{
    		return 1;
    	}
    	else
    	{
    		return 2;
    	}
    }
    
    /**
     * Same mapping for preferences, but "0" and "1" are not listed, so a stored "1" gives 2 here
     * while the profile version gives 1.
     */
    public static int getUserChoicePreferenceAsInt(String key)
    {
    	String value = getPreference(key, null);
    	if(value == null)
    	{
    		return 2;
    	}
    	
    	if(value.equalsIgnoreCase("true"))
    	{
    		return 1;
    	}
    	else if(value.equalsIgnoreCase("false"))
    	{
    		return 0;
    	}
    	else if(value.equalsIgnoreCase("userChoice"))
    	{
    		return 2;
    	}
    	
    	else if(value.equalsIgnoreCase("off"))
    	{
    		return 0;
    	}
    	else if(value.equalsIgnoreCase("on"))
    	{
    		return 1;
    	}
    	else
    	{
    		return 2;
    	}
    }
    
    /**
     * Reads through the cache.
     */
    public static boolean getPreferenceAsBoolean(String key, boolean defaultValue)
    {
    	return getPreferenceAsBoolean(key,defaultValue,false);
    }
    
    /**
     * Matching is case-sensitive, unlike the profile version: "TRUE" and "-1" both give the
     * default. ignoreCache forces a database read.
     */
    public static boolean getPreferenceAsBoolean(String key, boolean defaultValue, boolean ignoreCache)
    {
    	String value = getPreference(key, null, ignoreCache);
    	if(value == null)
    	{
    		return defaultValue;
    	}
    	if(value.equals("0") || value.equals("false"))
    	{
    		return false;
    	}
        if(value.equals("1") || value.equals("true"))
    	{
    		return true;
    	}
    	return defaultValue;
    }

    /**
     * Expects a JSON object that maps each key to the Base64 text of its value. All writes happen
     * under one permit but outside any transaction, so rows written before a failing entry stay.
     * It returns true only when every row write succeeded; bad JSON or bad Base64 returns false at
     * once.
     */
    public static boolean importPreferencesFromBASE64encodedJSON(String dataJSON)
    {
        boolean ret = false;
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (db == null || !db.isOpen()) {
            semaphore.release();
            Log.e("BelneNor: importPreferencesFromBASE64encodedJSON", "Database is not open");
            return ret;
        }
        boolean error = false;
        JSONObject data = null;
        try {
            // A null or malformed string throws JSONException here, which releases the permit and
            // returns false.
            data = new JSONObject(dataJSON);
        } catch (JSONException e) {
            semaphore.release();
            e.printStackTrace();
            return ret;
        }
        Iterator<String> iterator = data.keys();
        while(iterator.hasNext())
        {
            String key = iterator.next();
            String base64encodedValue = null;
            try {
                base64encodedValue = data.getString(key);
            } catch (JSONException e) {
                semaphore.release();
                e.printStackTrace();
                return ret;
            }
            // Text that is not valid Base64 throws an IllegalArgumentException here, which ends
            // the import like a bad entry. Bytes are decoded with the platform default charset.
            String value;
            try {
                value = new String(Base64.decode(base64encodedValue, Base64.NO_WRAP));
            } catch (IllegalArgumentException e) {
                semaphore.release();
                e.printStackTrace();
                return ret;
            }
            try {
                // The cached entry for the key is dropped, so the next read returns the imported
                // value.
                db.execSQL("INSERT OR REPLACE INTO apptec_preferences (akey,value) VALUES (?,?)", new Object[]{key, value});
                preferenceSettingCache.remove(key);
            } catch (Exception e) {
                error = true;
                Log.e("BelneNor: ApptecPreferences::save","errormsg:" + e.getLocalizedMessage());
            }
        }
        semaphore.release();
        // A failed row write does not stop the loop; it only makes the result false once every key
        // has been tried.
        if(!error)
        {
            ret = true;
        }
        return ret;
    }

    /**
     * Exports only apptec_preferences as a JSON object mapping keys to Base64 of each value's
     * bytes in the platform default charset, without line breaks. The output is the format that
     * importPreferencesFromBASE64encodedJSON reads.
     */
    public static String getAllPreferencesAsBASE64encodedJSON()
    {
        String ret = null;
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // A database that is not loaded or not open gives null.
        if (db == null || !db.isOpen()) {
            semaphore.release();
            Log.e("BelneNor: getAllPreferencesAsBASE64encodedJSOn", "Database is not open");
            return ret;
        }
        JSONObject data = new JSONObject();
        try {
            Cursor c = db.rawQuery("SELECT akey,value FROM apptec_preferences",null);
            while(c.moveToNext()) {
                String key = c.getString(0);
                String value = c.getString(1);
                // A null value throws in getBytes; the catch then ends the loop, and the keys
                // collected so far are still returned.
                String base64encodedString = new String(Base64.encode(value.getBytes(), Base64.NO_WRAP));
                data.put(key, base64encodedString);
            }
            c.close();
        } catch (Exception e) {
            Log.e("BelneNor: ApptecPreferences::getAllPreferencesAsBASE64encodedJSOn","errormsg:" + e.getLocalizedMessage());
        }
        semaphore.release();
        ret = data.toString();
        return ret;
    }

    /**
     * Reads through the cache.
     */
    public static String getPreference(String key, String defaultValue)
    {
    	return getPreference(key,defaultValue, false);
    }
    
    /**
     * Only a missing value is replaced by defaultValue; a stored empty string is returned.
     */
    public static String getPreference(String key, String defaultValue, boolean ignoreCache)
    {
    	String ret = getPreference(key,ignoreCache);
        if(ret == null)
        {
            ret = defaultValue;
        }
    	return ret;
    }
    
    /**
     * Reads through the cache with no default, so a missing key gives null.
     */
    public static String getPreference(String key){
        return getPreference(key,false);
    }
    
    /**
     * With ignoreCache set, the cache lookup is skipped, but the fresh value still refreshes or
     * evicts the cache entry afterwards.
     */
    public static String getPreference(String key, boolean ignoreCache)
    {
        String ret = null;
        if(db == null)
        {
            Log.e("BelneNor: getPreference", "db is not initialized yet " + key);
        }
        else
        {
            try {
                semaphore.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if(!ignoreCache && preferenceSettingCache.containsKey(key))
            {
                ret = preferenceSettingCache.get(key);
                semaphore.release();
                return ret;
            }
            else if(!db.isOpen())
            {
                semaphore.release();
                Log.e("BelneNor: getPreference", "Database is not open");
            }
            else
            {
                try
                {
                    Cursor c = db.rawQuery("SELECT value FROM apptec_preferences WHERE akey = ?", new String[]{key});
                    // akey is the primary key, so zero rows means the key is absent and null is
                    // returned.
                    if(c.getCount() != 1 || !c.moveToFirst())
                    {
                        c.close();
                        semaphore.release();
                        return ret;
                    }

                    ret = c.getString(0);
                    c.close();

                    //cache short values to avoid loading them from sqlite again
                    if(ret.length() < 100) {
                        preferenceSettingCache.put(key,ret);
                    }
                    else//remove if exists
                    {
                        if(preferenceSettingCache.containsKey(key))
                        {
                            preferenceSettingCache.remove(key);
                        }
                    }
                }
                catch(Exception e)
                {
                    Log.e("BelneNor: ApptecPreferences::load","errormsg:" + e.getLocalizedMessage());
                }
                semaphore.release();
            }
        }
        return ret;
    }
    
    /**
     * Used by loadPreferences only to host the inner helper; every construction writes a debug log
     * line.
     */
    public ApptecPreferences() {
        Log.d("BelneNor: ApptecPreferences","construct");
    }
    
    /**
     * Non-static inner class, so it is created through an ApptecPreferences instance and reads the
     * outer class's name and version constants.
     */
    public class ApptecPreferencesHelper extends SQLiteOpenHelper {


        ApptecPreferencesHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            ApptecLogging.log("Preferences", "Create Database");
            // The preferences and profile tables share the same shape, keyed by akey as primary
            // key, which lets INSERT OR REPLACE act as an upsert.
            db.execSQL("CREATE TABLE apptec_preferences (akey VARCHAR(160) PRIMARY KEY, value TEXT);");
            // The autoincrement id gives later messages larger ids, which getMessages relies on
            // for its newest-first order.
            db.execSQL("CREATE TABLE apptec_messages (id INTEGER PRIMARY KEY AUTOINCREMENT, msg text, subject VARCHAR(50), date VARCHAR(10), seen INTEGER);");
            db.execSQL("CREATE TABLE apptec_profile (akey VARCHAR(160) PRIMARY KEY, value TEXT);");
        }

        /**
         * Nothing is migrated: raising DATABASE_VERSION leaves existing tables and rows unchanged.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
