/*
 * Builds a category screen from its intent alone. It colors the toolbar and status bar with
 * Jalsano.customColor and shows the "title" extra as the toolbar text. It then parses the "blocks"
 * extra into a JSONArray and hands it, with the title and the ListView, to a CategoryAdapter. No
 * request is made here; any further loading the rows need is started on the adapter once it is
 * attached to the list.
 */
package com.jalsano.jalsano;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists the blocks of one category. The title and the blocks (JSON array text) arrive as the
 * "title" and "blocks" extras.
 */
public class CategoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setBackgroundColor(Jalsano.customColor);
            // The navigation icon behaves like the system back button.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The built-in title is hidden because the layout's own toolbar_title view carries the
            // text.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        String title = getIntent().getStringExtra("title");
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        if (toolbarTitle != null) {
            toolbarTitle.setText(title);
        }

        // Coloring the status bar needs API 21; older devices keep the theme's color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Jalsano.customColor);
        }

        ListView list = (ListView) findViewById(R.id.categoryList);
        try {
            // An unknown category (from a notification) comes with no blocks.
            String blocks = getIntent().getStringExtra("blocks");
            // A null extra yields an empty array, so the adapter never receives null.
            CategoryAdapter adapter = new CategoryAdapter(title, blocks != null ? new JSONArray(blocks) : new JSONArray(), this, list);
            list.setAdapter(adapter);
            // Video blocks get their title and thumbnail from their provider.
            adapter.getMissingData();
        } catch (JSONException e) {
            // Malformed blocks text leaves the list without an adapter, so the screen stays empty.
            e.printStackTrace();
        }
    }
}
