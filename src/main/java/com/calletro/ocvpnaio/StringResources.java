/*
 * Looks up a string resource by name at runtime and returns null when no resource has that name.
 */
package com.calletro.ocvpnaio;

import android.content.Context;

public class StringResources {
    public static String get(Context ctx, String name) {
        int id = ctx.getResources().getIdentifier(name, "string", ctx.getPackageName());
        return id == 0 ? null : ctx.getString(id);
    }
}
