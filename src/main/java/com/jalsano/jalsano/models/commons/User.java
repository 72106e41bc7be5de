/*
 * Stores the user's first name, last name and email in the app's private shared preferences,
 * through one shared instance whose methods each take the Context they need. Every getter reads
 * the preferences again, so a value set by one caller is seen by all. Setters use apply(), which
 * updates the in-memory values at once and writes to disk in the background.
 */
package com.jalsano.jalsano.models.commons;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalsano.jalsano.Jalsano;

/**
 * The user's name and email, kept in the app's preferences. Unset values read as "".
 */
public class User {
    private static final User instance = new User();

    public static User getInstance() {
        return instance;
    }

    public String getFirstname(Context context) {
        return prefs(context).getString("firstname", "");
    }

    public String getLastname(Context context) {
        return prefs(context).getString("lastname", "");
    }

    public String getEmail(Context context) {
        return prefs(context).getString("email", "");
    }

    public void setFirstname(Context context, String firstname) {
        prefs(context).edit().putString("firstname", firstname).apply();
    }

    public void setLastname(Context context, String lastname) {
        prefs(context).edit().putString("lastname", lastname).apply();
    }

    public void setEmail(Context context, String email) {
        prefs(context).edit().putString("email", email).apply();
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(Jalsano.JALSANO_PREFS, Context.MODE_PRIVATE);
    }
}
