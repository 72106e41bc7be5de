/*
 * Useful-numbers screen built on ListScreenActivity. It reads the "phone_book" endpoint and shows
 * each name above its number.
 */
package com.jalsano.jalsano;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

/**
 * Lists the town's useful numbers; a row opens the dialer on its number.
 */
public class PhoneBookActivity extends ListScreenActivity {

    @Override
    protected String getScreenTitle() {
        return "Numéros utiles";
    }

    @Override
    protected String getEndpoint() {
        return "phone_book";
    }

    @Override
    protected String[] getRowTexts(JSONObject entry) {
        return new String[]{entry.optString("name"), entry.optString("phone")};
    }

    @Override
    protected void onEntryClick(JSONObject entry) {
        // ACTION_DIAL only fills in the dialer and needs no call permission; a missing phone gives
        // a bare "tel:".
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + entry.optString("phone"))));
    }
}
