/*
 * One shared stack of activities, reached through getInstance: addActivity pushes onto the top and
 * removeActivity takes out that activity wherever it sits.
 */
package com.vs98.tsclient.d;

import android.app.Activity;

import java.util.Stack;

/**
 * The activities that are open, newest last.
 */
public class ActivityStack {
    private static final ActivityStack instance = new ActivityStack();
    private final Stack<Activity> activities = new Stack<>();

    public static ActivityStack getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.push(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }
}
