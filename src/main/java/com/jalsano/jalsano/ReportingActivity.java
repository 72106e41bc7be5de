/*
 * Collects the first part of a report and runs the rest of the flow through activity results. The
 * photo button opens a content picker, and the picked image is copied to a cache file whose path
 * is kept in imagePath. Continue packs the reportCat and index extras, the description and that
 * path into a Report, then starts ReportingSendActivity for a result. An OK result from it
 * finishes this screen as well.
 */
package com.jalsano.jalsano;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalsano.jalsano.models.commons.Report;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * First step of a report: a description and an optional photo, then ReportingSendActivity for
 * the address and the email. Closes when the report has been sent.
 */
public class ReportingActivity extends AppCompatActivity {

    /**
     * Request codes that tell the two results apart in onActivityResult.
     */
    public static final int REQUEST_CODE_PICK_IMAGE = 1;
    public static final int REQUEST_CODE_REPORTING_SEND_ACTIVITY = 2;
    private EditText reportingDescription;
    /**
     * Stays null until a picked image has been copied, so a report made without a photo carries
     * null.
     */
    private String imagePath = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reporting);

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

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        if (toolbarTitle != null) {
            // The report category extra doubles as the screen title.
            toolbarTitle.setText(getIntent().getStringExtra("reportCat"));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Jalsano.customColor);
        }

        reportingDescription = (EditText) findViewById(R.id.reportingDescription);
        Button reportingPhoto = (Button) findViewById(R.id.reportingPhoto);
        Button reportingContinue = (Button) findViewById(R.id.reportingContinue);
        reportingPhoto.setBackgroundColor(Jalsano.customColor);
        reportingContinue.setBackgroundColor(Jalsano.customColor);

        reportingPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
            }
        });

        reportingContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh Report is built on each press. If the user comes back from the send
                // screen without sending and presses again, the current description and picture
                // are used.
                Report report = new Report();
                report.setCategory(getIntent().getStringExtra("reportCat"));
                report.setType(getIntent().getStringExtra("index"));
                report.setDescription(reportingDescription.getText().toString());
                report.setImagePath(imagePath);

                Intent intent = new Intent(ReportingActivity.this, ReportingSendActivity.class);
                intent.putExtra("report", report);
                // Started for a result so that a successful send can close this screen too.
                startActivityForResult(intent, REQUEST_CODE_REPORTING_SEND_ACTIVITY);
            }
        });
    }

    /**
     * The picked image is copied into the app's cache, since ReportingTask reads it by path. A
     * report that has been sent closes this screen too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a send screen left without sending, changes nothing.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_CODE_REPORTING_SEND_ACTIVITY) {
            finish();
        } else if (requestCode == REQUEST_CODE_PICK_IMAGE && data != null && data.getData() != null) {
            // Because the file name is fixed, a new pick overwrites the previous picture in place.
            File file = new File(getCacheDir(), "report_picture.jpg");
            // try-with-resources closes both streams even when the copy fails.
            try (InputStream in = getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                // Set only after the full copy, so a failed copy leaves imagePath at its previous
                // value.
                imagePath = file.getAbsolutePath();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
