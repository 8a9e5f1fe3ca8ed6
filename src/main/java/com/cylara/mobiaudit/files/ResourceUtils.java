package com.cylara.mobiaudit.files;

import android.content.Context;

/**
 * Looks up the app's string resources by name.
 */
public class ResourceUtils {

    /**
     * Returns the string resource with the given name, or "" when there is none.
     */
    public static String getStringByName(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }
}
