/*
 * Template for the simple list screens. A subclass supplies the title, the endpoint and the two
 * texts of each row, and may react to a row click. onCreate themes the window, then queues one
 * Volley JsonArrayRequest. On success every array element becomes a two-line SimpleAdapter row and
 * the progress bar is hidden; on failure, manageError shows a blocking dialog whose only button
 * closes the screen. The click listener keeps the parsed array, so a click hands the subclass the
 * full JSON object rather than just its row texts.
 */
package com.jalsano.jalsano;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists a JSON array of the town's platform (v2/mobile_app/<endpoint>?id=<app_id>) in two-line rows,
 * under the usual Toolbar. The agenda, the council and the useful numbers are such screens.
 */
public abstract class ListScreenActivity extends AppCompatActivity {
    private ListView list;
    private ProgressBar progressBar;

    protected abstract String getScreenTitle();

    protected abstract String getEndpoint();

    /** The two lines of the entry's row. */
    protected abstract String[] getRowTexts(JSONObject entry);

    /**
     * The default does nothing, so rows of screens that don't override it do nothing when tapped.
     */
    protected void onEntryClick(JSONObject entry) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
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

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Jalsano.customColor);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        if (toolbarTitle != null) {
            toolbarTitle.setText(getScreenTitle());
        }

        list = (ListView) findViewById(R.id.list);
        progressBar = (ProgressBar) findViewById(R.id.listProgressBar);

        // The endpoint and the app_id string resource select the list; for example, endpoint
        // "council" fetches .../mobile_app/council?id= followed by the id.
        String url = "https://www.smart-town.example/v2/mobile_app/" + getEndpoint() + "?id=" + getString(R.string.app_id);
        Jalsano.requestQueue.add(new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(final JSONArray response) {
                List<Map<String, String>> rows = new ArrayList<>();
                for (int i = 0; i < response.length(); i++) {
                    // getRowTexts must return at least two strings, and only the first two are
                    // shown. Elements are read with optJSONObject, so a non-object element reaches
                    // getRowTexts as null.
                    String[] texts = getRowTexts(response.optJSONObject(i));
                    Map<String, String> row = new HashMap<>();
                    row.put("text1", texts[0]);
                    row.put("text2", texts[1]);
                    rows.add(row);
                }
                // The "text1"/"text2" keys map the row strings onto the two TextViews of the
                // platform's simple_list_item_2 layout.
                list.setAdapter(new SimpleAdapter(ListScreenActivity.this, rows, android.R.layout.simple_list_item_2,
                        new String[]{"text1", "text2"}, new int[]{android.R.id.text1, android.R.id.text2}));
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The adapter position equals the array index, since rows were added in
                        // array order.
                        onEntryClick(response.optJSONObject(position));
                    }
                });
                progressBar.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                manageError(error);
            }
        }));
    }

    private void manageError(VolleyError error) {
        progressBar.setVisibility(View.GONE);
        // Picks the most specific text available. The first choice is the message with everything
        // up to the last colon of its first line and the spaces after it removed; for example,
        // "java.net.UnknownHostException: Unable to resolve host" becomes "Unable to resolve
        // host". Failing that it uses the response body decoded as UTF-8, and otherwise a generic
        // retry prompt.
        String errorDetail = error.getMessage() != null ? error.getMessage().replaceFirst(".*:\\s*", "")
                : error.networkResponse != null ? new String(error.networkResponse.data, StandardCharsets.UTF_8) : "Veuillez recommencer";
        // The dialog is not cancelable, so the only way out is Fermer, which finishes the activity
        // instead of leaving an empty list.
        new AlertDialog.Builder(this).setTitle("Une erreur est survenue").setMessage(errorDetail).setCancelable(false)
                .setPositiveButton("Fermer", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();
    }
}
