/*
 * Thin wrapper over one private SharedPreferences file named "statesMain.xml" that holds app state
 * as booleans, ints, strings and a JSON-encoded item list. Every method opens the same file by
 * name, so a value written by a put method is read by the matching get method under the same key.
 * The two-argument getters fall back to false, 0 and null, and the overloads take an explicit
 * default.
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

//static filein, out bool, int, string
public class States {

	private static final String FNAME_STATES = "statesMain.xml";
	
    public static boolean getBoolean(final Context context, String name) {
    	SharedPreferences prefs = context.getSharedPreferences(FNAME_STATES, Context.MODE_PRIVATE);
		return prefs.getBoolean(name, false);
    }
    
    public static int getInt(final Context context, String name) {
    	SharedPreferences prefs = context.getSharedPreferences(FNAME_STATES, Context.MODE_PRIVATE);
		return prefs.getInt(name, 0);
    }

    public static String getString(final Context context, String name) {
    	SharedPreferences prefs = context.getSharedPreferences(FNAME_STATES, Context.MODE_PRIVATE);
		return prefs.getString(name, null);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * later get sees the new value even before the write finishes.
     */
    public static void putBoolean(final Context context, String name, boolean bool) {
    	SharedPreferences prefs = context.getSharedPreferences(FNAME_STATES, Context.MODE_PRIVATE);
		prefs.edit().putBoolean(name, bool).apply();
    }
    
    public static void putInt(final Context context, String name, int value) {
    	SharedPreferences prefs = context.getSharedPreferences(FNAME_STATES, Context.MODE_PRIVATE);
		prefs.edit().putInt(name, value).apply();
    }
    
    /**
     * Items are stored as a JSON string built by DataHelper, so getString under the same name
     * returns that raw JSON.
     */
    public static void putItems(final Context context, String name, List<Item> items) {
		String json = DataHelper.getItemsAsJsonString(items);
    	SharedPreferences prefs = context.getSharedPreferences(FNAME_STATES, Context.MODE_PRIVATE);
		prefs.edit().putString(name, json).apply();
    }
    
    public static void putString(final Context context, String name, String value) {
    	SharedPreferences prefs = context.getSharedPreferences(FNAME_STATES, Context.MODE_PRIVATE);
		prefs.edit().putString(name, value).apply();
    }    

    public static boolean getBoolean(final Context context, String name, boolean def) {
    	SharedPreferences prefs = context.getSharedPreferences(FNAME_STATES, Context.MODE_PRIVATE);
		return prefs.getBoolean(name, def);
    }
    
    public static int getInt(final Context context, String name, int def) {
    	SharedPreferences prefs = context.getSharedPreferences(FNAME_STATES, Context.MODE_PRIVATE);
		return prefs.getInt(name, def);
    }

    public static String getString(final Context context, String name, String def) {
    	SharedPreferences prefs = context.getSharedPreferences(FNAME_STATES, Context.MODE_PRIVATE);
		return prefs.getString(name, def);
    }
}
