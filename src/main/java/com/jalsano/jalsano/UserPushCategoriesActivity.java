/*
 * Settings screen where the user edits name and email and picks which notification categories to
 * receive. Server work goes through NotificationSettingsService, which answers through the handler
 * methods implemented here. onCreate asks for the categories. The load callback builds one switch
 * per category on the first load and sets their states, and each toggle sends a change whose
 * callback loads the categories again. Each request shows a non-cancelable progress dialog, which
 * the load, send and error callbacks close. Name and email are read from and written to the User
 * singleton.
 */
package com.jalsano.jalsano;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.jalsano.jalsano.interfaces.NotificationSettingsServiceHandler;
import com.jalsano.jalsano.models.commons.User;
import com.jalsano.jalsano.models.services.NotificationSettingsService;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPushCategoriesActivity extends AppCompatActivity implements NotificationSettingsServiceHandler {

    private EditText userFirstName;
    private EditText userLastName;
    private EditText userEmail;

    private ProgressDialog progressDialog;
    private LinearLayout notifCatlayout;
    /**
     * One switch per category, in the order of the first categories array; a switch's index here
     * equals its view id and its category's index.
     */
    private ArrayList<Switch> switches = new ArrayList<>();
    private Jalsano app;
    private NotificationSettingsService notificationSettingsService;
    private Switch notificationsAll;
    /**
     * Kept in a field so updateSwitches can detach it while setting the master switch from server
     * data and attach it again afterwards.
     */
    private CompoundButton.OnCheckedChangeListener notificationsAllListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_push_categories);

        FlurryAgent.logEvent("Réglages");

        setupToolbar();

        app = (Jalsano) getApplication();
        // The activity is both the context and the handler that receives the service's replies.
        notificationSettingsService = new NotificationSettingsService(this, this);

        notifCatlayout = (LinearLayout) findViewById(R.id.notifCatlayout);
        userFirstName = (EditText) findViewById(R.id.userFirstName);
        userLastName = (EditText) findViewById(R.id.userLastName);
        userEmail = (EditText) findViewById(R.id.userEmail);
        notificationsAll = (Switch) findViewById(R.id.notificationsAll);
        Button submit = (Button) findViewById(R.id.btnSubmit);
        Button btnContact = (Button) findViewById(R.id.btnContact);
        Button btnVote = (Button) findViewById(R.id.btnVote);

        submit.setBackgroundColor(Jalsano.customColor);
        submit.setTextColor(Color.WHITE);

        btnContact.setBackgroundColor(Jalsano.customColor);
        btnContact.setTextColor(Color.WHITE);

        btnVote.setBackgroundColor(Jalsano.customColor);
        btnVote.setTextColor(Color.WHITE);

        // The fields are filled from stored values before the network call, so they show even if
        // the request fails.
        displayValues();

        showProgressDialog();
        notificationSettingsService.getNotifications();

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v != null){
                    String firstName = userFirstName.getText().toString();
                    String lastName = userLastName.getText().toString();
                    String email = userEmail.getText().toString();

                    // The dialog cannot be dismissed, so the fields cannot change before the
                    // reply, where notificationSettingsServiceDidSendInformations reads them again
                    // to store them.
                    showProgressDialog();
                    notificationSettingsService.submitInformation(firstName, lastName, email);
                }
            }
        });

        btnVote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v != null) {
                    try {
                        // The market: URI needs an app that handles it; without one,
                        // ActivityNotFoundException is thrown and the store's web page is opened
                        // instead.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                    }
                }
            }
        });

        btnContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v != null) {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("plain/text");
                    i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"contact@town-app.example"});
                    i.putExtra(android.content.Intent.EXTRA_SUBJECT, "[Contact-ICC]");

                    try {
                        startActivity(i);
                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText(UserPushCategoriesActivity.this, "Il n'y a aucun client email installé sur votre téléphone", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Runs only on user taps: each programmatic setChecked on this switch happens while it is
        // detached in updateSwitches.
        notificationsAllListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                showProgressDialog();
                notificationSettingsService.changeAllNotifications(isChecked);
            }
        };

        notificationsAll.setOnCheckedChangeListener(notificationsAllListener);
    }

    @Override
    public void notificationSettingsServiceDidChangeAllSettings(JSONObject response) {
        try {
            if (response.getBoolean("success")) {
                notificationSettingsService.getNotifications();
            } else {
                // Not saved: the reload puts the switches back to the server's state.
                notificationSettingsService.getNotifications();
            }
        } catch (JSONException e) {
            // Without a readable "success" flag no reload starts, so the dialog is closed here or
            // it would stay open.
            closeProgressDialog();
            e.printStackTrace();
        }
    }

    @Override
    public void notificationSettingsServiceDidChangeSettings(JSONObject response) {
        try {
            if (response.getBoolean("success")) {
                notificationSettingsService.getNotifications();
            } else {
                // Not saved: the reload puts the switches back to the server's state.
                notificationSettingsService.getNotifications();
            }
        } catch (JSONException e) {
            closeProgressDialog();
            e.printStackTrace();
        }
    }

    /**
     * Called only while switches is empty, so the views are built once per activity instance; if
     * an exception stops the loop partway, the switches already added stay.
     */
    private void setupNotificationSwitches(JSONArray categories) {
        try {
            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.getJSONObject(i);

                Switch currentSwitch = new Switch(app);
                currentSwitch.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                currentSwitch.setText(category.getString("name"));
                currentSwitch.setTextColor(Color.BLACK);
                // The id is the category index, passed back on toggle
                currentSwitch.setId(i);
                this.switches.add(currentSwitch);
                notifCatlayout.addView(currentSwitch);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * A switch is on when some selected name equals its category's name exactly. For example,
     * categories A, B, C with selected ["B", "C"] give off, on, on and checkedCount 2, so the
     * master switch turns off. With no categories, checkedCount 0 equals the length and the master
     * switch turns on.
     */
    private void updateSwitches(final JSONArray categories, JSONArray selectedCategories) {
        try {
            int checkedCount = 0;
            for (int i = 0; i < switches.size(); i++) {
                // The listener is removed first, so setChecked below does not count as a user
                // toggle and send a change whose reply would reload and set the switches again.
                switches.get(i).setOnCheckedChangeListener(null);

                boolean matched = false;

                for (int s = 0; s < selectedCategories.length(); s++) {
                    if (selectedCategories.get(s).toString().contentEquals(categories.getJSONObject(i).getString("name"))) {
                        matched = true;
                        break;
                    }
                }

                switches.get(i).setChecked(matched);
                if (matched) {
                    checkedCount++;
                }

                // A new listener is attached on each pass and captures the categories array from
                // this load.
                switches.get(i).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        showProgressDialog();
                        // getId returns the switch index set in setupNotificationSwitches, which
                        // the service receives together with the categories array.
                        notificationSettingsService.changeNotification(buttonView.getId(), isChecked, categories);
                    }
                });
            }
            notificationsAll.setOnCheckedChangeListener(null);
            // On when every category's switch is on; stale or repeated names in the selection don't
            // count.
            notificationsAll.setChecked(categories.length() == checkedCount);
            notificationsAll.setOnCheckedChangeListener(notificationsAllListener);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void notificationSettingsServiceDidLoadCategories(JSONArray categories, JSONArray selectedCategories) {
        closeProgressDialog();
        // Later loads, such as the reloads after a change, reuse the existing switches and only
        // update their states.
        if (switches.size() == 0) {
            setupNotificationSwitches(categories);
        }
        updateSwitches(categories, selectedCategories);
    }

    @Override
    public void notificationSettingsServiceDidSendInformations(JSONObject response) {
        closeProgressDialog();
        try {
            if (response.getBoolean("success")) {
                // The fields still hold what was sent, because the progress dialog blocked input;
                // displayValues then shows the stored values.
                saveInfosSharedPreferences(userFirstName.getText().toString(), userLastName.getText().toString(), userEmail.getText().toString());
                displayValues();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void notificationSettingsServiceDidLoadWithError(VolleyError error) {
        closeProgressDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(error.getLocalizedMessage());
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // setStatusBarColor exists only from API 21; the flag makes the window draw the status bar
        // in that color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Jalsano.customColor);
        }

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setBackgroundColor(Jalsano.customColor);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText("Réglages");
    }

    /**
     * Each non-null value is stored through the User singleton's setter, with this activity as
     * context.
     */
    private void saveInfosSharedPreferences(String firstName, String lastName, String email) {
        if (firstName != null) {
            User.getInstance().setFirstname(this, firstName);
        }
        if (lastName != null) {
            User.getInstance().setLastname(this, lastName);
        }
        if (email != null) {
            User.getInstance().setEmail(this, email);
        }
    }

    /**
     * The getters must return non-null strings, since length is called on each; an empty stored
     * value leaves the field unchanged.
     */
    private void displayValues() {
        String firstname = User.getInstance().getFirstname(this);
        String lastname = User.getInstance().getLastname(this);
        String email = User.getInstance().getEmail(this);
        if (firstname.length() > 0) {
            userFirstName.setText(firstname);
        }
        if (lastname.length() > 0) {
            userLastName.setText(lastname);
        }
        if (email.length() > 0) {
            userEmail.setText(email);
        }
    }

    /**
     * The reference is replaced on each call; with indeterminate true and cancelable false, the
     * back key cannot close the dialog.
     */
    private void showProgressDialog() {
        progressDialog = ProgressDialog.show(this, "Envoi en cours", "Veuillez patienter", true, false);
    }

    /**
     * Must follow showProgressDialog, as progressDialog is null until the first call; it closes
     * only the dialog shown last.
     */
    private void closeProgressDialog() {
        progressDialog.cancel();
    }
}
