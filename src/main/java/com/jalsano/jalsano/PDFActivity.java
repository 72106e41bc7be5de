/*
 * Shows a PDF whose address comes from the "url" intent extra. After both storage permissions are
 * granted, either at once or through the permission callback, a background task downloads the file
 * to file.pdf in a folder named after the app on external storage, publishing percentages to a
 * progress bar. On success the same path is rebuilt and loaded into the PDFView. A missing url, a
 * failed download, or a denied permission ends in a dialog instead.
 */
package com.jalsano.jalsano;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PDFActivity extends AppCompatActivity {
    private static final int REQUEST_CODE_STORAGE_PERMISSION = 100;
    /**
     * Reference used by the download task to reach resources and views.
     */
    private PDFActivity activity;
    private String url;
    private ProgressBar progressBar;
    private LinearLayout progressLayout;
    /**
     * Kept as a field so the permission callback can read the "url" extra later.
     */
    Bundle bundle;
    TextView progressText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);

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

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Jalsano.customColor);
        }

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        progressLayout = (LinearLayout) findViewById(R.id.progressLayout);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // The maximum of 100 matches the percentage the download task publishes.
        progressBar.setMax(100);

        progressLayout.bringToFront();
        progressText = (TextView) findViewById(R.id.ProgressText);
        activity = this;

        bundle = getIntent().getExtras();
        String title = null;
        if(bundle != null)
            title = bundle.getString("title");

        final TextView textView = (TextView) findViewById(R.id.toolbar_title);
        if (textView != null) {
            if(title != null && !title.equals("null")){
                textView.setText(title);
            }else{
                textView.setText(R.string.app_name);
            }
        }

        // With both permissions already granted the download starts now; otherwise the request is
        // made and onRequestPermissionsResult continues the same path.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
            // The text "null" is treated the same as a missing url.
            url = bundle.getString("url");
            if(url != null && !url.equals("null"))
                new DownloadFile().execute(url, "file.pdf");
            else{
                showAlert("Erreur", "L'url est invalide");
            }
        } else {
            ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},REQUEST_CODE_STORAGE_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_STORAGE_PERMISSION:{
                // Only the first result, the read permission in request order, decides whether the
                // download starts.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    url = bundle.getString("url");
                    if(url != null && !url.equals("null"))
                        new DownloadFile().execute(url, "file.pdf");
                    else
                        showAlert("Erreur", "L'url est invalide");
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Permission de stockage non accordée !");
                    builder.setCancelable(false);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // On denial the home screen is started, while this activity stays in
                            // the back stack.
                            Intent intent = new Intent(PDFActivity.this, HomeActivity.class);
                            startActivity(intent);
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Takes the url and the file name, publishes integer percentages, and returns 1 on success or
     * 0 on any failure.
     */
    private class DownloadFile  extends AsyncTask<String, Integer, Integer>{
        @Override
        protected Integer doInBackground(String... strings) {
            String fileUrl = strings[0];
            String fileName = strings[1];

            // mkdir's result is not checked; an existing folder is fine, and an existing file.pdf
            // is overwritten by the output stream.
            String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
            File folder = new File(extStorageDirectory, activity.getString(R.string.app_name));
            folder.mkdir();
            File pdfFile = new File(folder, fileName);

            try{
                pdfFile.createNewFile();
                URL u = new URL(fileUrl);
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.connect();
                //Get file length
                int fileLength = c.getContentLength();

                // A long keeps totalBytes * 100 from overflowing; with int, 30 MB read would give
                // 3,145,728,000, past the int maximum.
                long totalBytes = 0;
                //Creating input stream to read from url
                InputStream inputStream = c.getInputStream();
                //Creating new file on storage
                FileOutputStream fileOutputStream = new FileOutputStream(pdfFile);
                // Each read fills at most this 1 MB buffer; only bytesRead bytes of it are
                // written.
                byte dataBuffer[] = new byte[MEGABYTE];
                int progress;
                int bytesRead;
                // read returns -1 at end of stream, which ends the loop.
                while ((bytesRead = inputStream.read(dataBuffer)) > 0) {
                    totalBytes += bytesRead;
                    // getContentLength returns -1 when the server sends no length, so no progress
                    // is published; for 512 KB read of a 2 MB file, progress is 25.
                    if(fileLength > 0){
                        progress = (int) (totalBytes * 100 / fileLength);
                        publishProgress(progress);
                    }
                    fileOutputStream.write(dataBuffer, 0, bytesRead);
                }
                fileOutputStream.close();
                inputStream.close();
                c.disconnect();
            }catch (Exception ex){
                ex.printStackTrace();
                return 0;
            }
            return 1;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Runs on the UI thread, so the views can be updated directly.
            progressBar.setProgress(values[0]);
            progressText.setText(values[0] + "%");
        }

        @Override
        protected void onPostExecute(Integer integer) {
            if(integer == 1){
                progressLayout.setVisibility(View.GONE);
                // Rebuilds the path used in doInBackground; it only matches while execute is
                // called with "file.pdf" and the same app name folder.
                String path = Environment.getExternalStorageDirectory() + "/" + activity.getString(R.string.app_name) + "/file.pdf";
                File pdf = new File(path);
                PDFView pdfView = (PDFView) activity.findViewById(R.id.pdfView);
                if(pdfView != null){
                    // Opens on the first page with double-tap zoom, swiping and annotations
                    // enabled, plus a draggable scroll handle.
                    pdfView.fromFile(pdf)
                            .defaultPage(0)
                            .enableDoubletap(true)
                            .enableSwipe(true)
                            .enableAnnotationRendering(true)
                            .scrollHandle(new DefaultScrollHandle(PDFActivity.this))
                            .load();
                }
            } else {
                showAlert("Erreur", "Le fichier n'a pas pu être téléchargé");
            }
        }
        /**
         * Buffer size of one mebibyte, 1,048,576 bytes.
         */
        private static final int MEGABYTE = 1024*1024;
    }

    /**
     * Hides the progress layout and shows a non-cancelable dialog whose button closes this screen.
     */
    protected void showAlert(String title, String msg){
        progressLayout.setVisibility(View.GONE);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setMessage(msg).setCancelable(false).setPositiveButton("Fermer", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // The screen has nothing to show without its file.
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
