/*
 * Resolves a class name by reflection, then either starts the class as an activity or calls
 * runIntent on a new instance of it.
 */
package com.obratix.sirinebulanramadhan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Starts a dashboard item by class name: an Activity, or a class with runIntent(Context).
 */
public final class IntentLauncher {
    private IntentLauncher() {
    }

    public static void launchActivity(Activity activity, String className) {
        // A name without a dot is prefixed with the package name; for example, "Foo" becomes
        // getPackageName() + ".Foo".
        String name = className.indexOf('.') < 0 ? activity.getPackageName() + "." + className : className;
        try {
            Class<?> cls = Class.forName(name);
            if (Activity.class.isAssignableFrom(cls)) {
                activity.startActivity(new Intent(activity, cls));
            } else {
                // A non-activity class needs a public no-argument constructor and a public
                // runIntent(Context). Exceptions thrown inside runIntent arrive wrapped in
                // InvocationTargetException.
                cls.getMethod("runIntent", Context.class).invoke(cls.newInstance(), activity);
            }
        } catch (ReflectiveOperationException e) {
            // Every reflection failure becomes an unchecked IllegalArgumentException that names
            // the resolved class.
            throw new IllegalArgumentException("Cannot launch " + name, e);
        }
    }
}
