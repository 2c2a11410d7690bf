/*
 * Base for settings stores backed by a private SharedPreferences file called name. Subclasses hold
 * selectedIndex and enabled, and they persist values through the save helpers.
 */
package app.resources;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class PrefsBase {

    /**
     * Stays at -1 until a subclass assigns an index.
     */
    protected int selectedIndex = -1;

    protected SharedPreferences prefs = null;
    protected String name;
    protected Context context;
    protected boolean enabled;

    public PrefsBase(Context context, String name) {

        // A null context or name leaves prefs null, and then every save helper does nothing.
        if (context != null && name != null) {
            prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        }
        this.context = context;
        this.name = name;
    }

    protected void saveInt(String key, int value) {
        if (prefs != null) {
            // commit writes synchronously before returning, and each save opens its own editor.
            prefs.edit().putInt(key, value).commit();
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public boolean isEnabled() {
        return enabled;
    }

    protected void saveFloat(String key, float value) {
        if (prefs != null) {
            prefs.edit().putFloat(key, value).commit();
        }
    }

    protected void saveString(String key, String value) {
        if (prefs != null) {
            prefs.edit().putString(key, value).commit();
        }
    }

    protected void saveBoolean(String key, boolean value) {
        if (prefs != null) {
            prefs.edit().putBoolean(key, value).commit();
        }
    }
}
