/*
 * Runs reverse geocoding on the IntentService worker thread. It reads latitude, longitude and a
 * ResultReceiver from the intent, asks Geocoder for one address, and sends back the street, postal
 * code and city. Missing coordinates give RESULT_FIRST_USER. No address or a geocoder failure
 * gives RESULT_CANCELED. A found address gives RESULT_OK with the data bundle.
 */
package com.jalsano.jalsano.models.services;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;

import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {

    /**
     * Set from each intent before any result is sent; deliverResultToReceiver relies on it.
     */
    protected ResultReceiver receiver;

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        receiver = intent.getParcelableExtra("receiver");

        // NEGATIVE_INFINITY is the default returned when the extra is absent, so it marks missing
        // coordinates; the comparison below unboxes the Double and compares values.
        Double lat = intent.getDoubleExtra("latitude", Double.NEGATIVE_INFINITY);
        Double lng = intent.getDoubleExtra("longitude", Double.NEGATIVE_INFINITY);
        if (lat != Double.NEGATIVE_INFINITY && lng != Double.NEGATIVE_INFINITY) {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());

            try {
                List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);

                if (addresses.size() > 0) {
                    deliverResultToReceiver(Activity.RESULT_OK, addresses.get(0));
                } else {
                    deliverResultToReceiver(Activity.RESULT_CANCELED, null);
                }
            } catch (Exception e) {
                deliverResultToReceiver(Activity.RESULT_CANCELED, null);
                e.printStackTrace();
            }
        } else {
            deliverResultToReceiver(Activity.RESULT_FIRST_USER, null);
        }
    }

    private void deliverResultToReceiver(int resultCode, Address address) {
        // Only RESULT_OK carries a bundle; any other code is sent without one.
        Bundle bundle = null;
        if (resultCode == Activity.RESULT_OK) {
            bundle = new Bundle();
            // The street is the first address line up to its first comma, so "A, B" gives "A"; a
            // line without a comma is kept whole.
            bundle.putString("street", address.getAddressLine(0).split(",")[0]);
            bundle.putString("codePostal", address.getPostalCode());
            bundle.putString("city", address.getLocality());
        }
        receiver.send(resultCode, bundle);
    }
}
