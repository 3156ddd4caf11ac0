/*
 * Starts screens from an Activity. startIntent wraps a ready Intent in an IntentStarter and passes
 * it to ActivityTracker.launch, always after ActivityTracker.init. startActivityByName builds a
 * class name from the source's package and launches that class when it is an Activity; any other
 * class is instantiated and its runIntent methods are called directly.
 */
package com.dallanor.audiocache;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ActivityLauncher {
    public static void startIntent(final Activity source, final Intent intent) {
        ActivityTracker.init();

        ActivityTracker.launch(source, new IntentStarter(source, intent));
    }

    public static void startActivityByName(final Activity source,
                                    final String activityName,
                                    final String loggingName) {
        // activityName is relative to the package, so package "com.example" with "Settings"
        // resolves to "com.example.Settings".
        String className = source.getPackageName() + "." + activityName;
        try {
            Class<?> activityClass = Class.forName(className);

            if (Activity.class.isAssignableFrom(activityClass)) {
                Intent intent = new Intent(source, activityClass);

                // If an instance of the target already sits lower in the task, CLEAR_TOP finishes
                // the activities above it instead of adding a duplicate.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ActivityTracker.init();

                ActivityTracker.launch(source, new IntentStarter(source, intent));
            } else {
                // Non-activity classes are expected to expose a runIntent(Activity) method.
                Object obj = activityClass.newInstance();
                Method[] methods = activityClass.getDeclaredMethods();

                // Only methods declared on the class itself are scanned, and each one named
                // runIntent is invoked with source. The screen is tracked once for each call that
                // returns normally.
                for (Method method : methods) {
                    if (method.getName().equals("runIntent")) {
                        try {
                            method.invoke(obj, source);
                            Analytics.trackScreen(loggingName);
                        } catch (InvocationTargetException e) {
                        }
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            // The log names both the resolved class and loggingName so a bad lookup can be traced;
            // nothing is launched.
            String message = "Unknown class '" + className + "' for '" + loggingName + "' activity.";
            Log.e("ActivityLauncher", message, e);
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }
    }

}
