/*
 * Process-wide wrapper over SharedPreferences. initialize stores one instance holding a Context,
 * and getInstance hands it out. Each get or put opens the named preferences file in private mode.
 * initialize must run first; otherwise getInstance logs an error and returns null.
 */
package cn.com.rallenor.drivingelf;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class SoftwareDataStorage {

    private static final String TAG = "SoftwareDataStorage";

    private static SoftwareDataStorage softwareDataStorage = null;
    private Context context = null;

    /**
     * Only the first call takes effect. Later calls with another Context are ignored.
     */
    public static void initialize(Context context) {
        if (softwareDataStorage == null) {
            softwareDataStorage = new SoftwareDataStorage(context);
        }
    }

    public static SoftwareDataStorage getInstance() {
        if (softwareDataStorage == null) {
            Log.e(TAG, "Fatal error, should initialize the single instance first!");
        }
        return softwareDataStorage;
    }

    private SoftwareDataStorage () {

    }

    private SoftwareDataStorage (Context context) {
        this.context = context;
    }

    public void putString (String fileName, String key, String value) {
        SharedPreferences.Editor editor =
                context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
                        .edit();
        editor.putString(key, value);
        // apply writes to disk asynchronously, but the in-memory preferences change at once, so a
        // read right after sees the new value.
        editor.apply();
    }

    public void putInt (String fileName, String key, int value) {
        SharedPreferences.Editor editor =
                context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
                        .edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public String getString (String fileName, String key) {
        // Returned when the key is absent, so callers cannot tell it apart from a stored string
        // with the same text.
        String returnStr = "## getString function error! &&";
        SharedPreferences settings =
                context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        returnStr = settings.getString(key, returnStr);
        return returnStr;
    }

    public int getInt (String fileName, String key) {
        // Missing keys read as -99999. MainActivity treats any negative result as unset and
        // substitutes its own default.
        int returnInt = -99999;
        SharedPreferences settings =
                context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        returnInt = settings.getInt(key, returnInt);
        return returnInt;
    }
}
