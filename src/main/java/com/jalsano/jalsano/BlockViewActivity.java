/*
 * Shows a web page inside the app for a content block or a link passed in the launching Intent,
 * with a themed toolbar and a progress bar. onCreate reads the extras and builds a JSON object
 * holding either the block or a lone link. It then picks the title and URL from that object, sets
 * up the WebView and loads the page. The private WebViewClient sends mail, PDF and phone links to
 * other activities and keeps every other link in the same view. Together with the WebChromeClient
 * it drives the shared progressBar field, which onCreate assigns before any page starts.
 */
package com.jalsano.jalsano;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class BlockViewActivity extends AppCompatActivity{
    /**
     * Shared by the web clients below. It is assigned in onCreate before loadUrl, so the callbacks
     * always find it set.
     */
    ProgressBar progressBar;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_block_view);

        // Recupérer l'instance de notre toolbar et la placer
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // A maximum of 100 matches the 0–100 progress that the WebChromeClient reports, and the
        // bar is kept determinate.
        progressBar = (ProgressBar)findViewById(R.id.web_progress_bar);
        progressBar.setMax(100);
        progressBar.setIndeterminate(false);

        if (toolbar != null) {
            // Définir comme barre support
            setSupportActionBar(toolbar);
            toolbar.setBackgroundColor(Jalsano.customColor);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BlockViewActivity.this.onBackPressed();
                }
            });
        }

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Jalsano.customColor);
        }

        String blockTitle = null;
        JSONObject block = null;

        // Expected extras are "title" plus either "block", holding JSON text, or "link".
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            // The event is logged before the title is checked, so a missing title logs "Block :
            // null".
            FlurryAgent.logEvent("Block : " + bundle.getString("title"));
            blockTitle = bundle.getString("title");
            try {
                // Without a "block" extra (the drawer's social links), the page is the "link" extra.
                block = bundle.containsKey("block") ? new JSONObject(bundle.getString("block"))
                        : new JSONObject().put("link", bundle.getString("link"));
            } catch (JSONException e) {
                // On malformed JSON, block stays null, so no URL is found and nothing is loaded.
                e.printStackTrace();
            }
        }

        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        if (toolbarTitle != null)
        {
            // The literal text "null" counts as no title and falls back to the default title
            // string.
            if(blockTitle == null || blockTitle.equals("null"))
            {
                toolbarTitle.setText(R.string.title_activity_block_view);
            }else {
                toolbarTitle.setText(blockTitle);
            }

            // On applique les settings si la taille du titre est trop grande
            if(toolbarTitle.length() > 50) {
                // setTextSize(float) is in sp. Titles over 50 characters get 10, those from 31 to
                // 50 get 14, and shorter ones keep the layout size. A 40-character title gets 14.
                toolbarTitle.setTextSize(10);
            } else if (toolbarTitle.length() > 30){
                toolbarTitle.setTextSize(14);
            }
        }

        String url = null;
        try {
            // "link" wins over "url". If neither is present, getString throws, the exception is
            // caught below, url stays null and the WebView is left unloaded.
            if(block != null) {
                if (block.has("link"))
                    url = block.getString("link");
                else
                    url = block.getString("url");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(url != null)
        {
            WebView blockView = (WebView)findViewById(R.id.blockView);
            if(blockView != null)
            {
                blockView.setWebViewClient(new BlockWebViewClient());
                // Scripts are enabled for the pages; the SetJavaScriptEnabled lint warning is
                // silenced by the annotation on onCreate.
                blockView.getSettings().setJavaScriptEnabled(true);
                blockView.getSettings().setLoadsImagesAutomatically(true);
                blockView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        super.onProgressChanged(view, newProgress);
                        // The bar follows the WebView's 0–100 load progress between onPageStarted
                        // and onPageFinished.
                        progressBar.setProgress(newProgress);
                    }
                });

                blockView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

                // The cache policy depends on connectivity. If no ConnectivityManager is returned,
                // the WebView keeps its default cache mode.
                ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if(connMgr != null) {
                    NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    // A device without a mobile radio (or Wi-Fi) has no NetworkInfo for it.
                    if ((wifi == null || !wifi.isConnected()) && (mobile == null || !mobile.isConnected())) {
                        // With neither Wi-Fi nor mobile connected, cached copies are used even
                        // when stale, and the network is tried only when no copy exists.
                        blockView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                    }else{
                        // When a network is connected, the normal HTTP caching rules apply.
                        blockView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                    }
                }

                // Both clients are attached before this call, so the progress bar tracks this
                // first load too.
                blockView.loadUrl(url);
            }
        }
    }

    /* Classe qu'on utilisera pour l'affichage des pages */
    private class BlockWebViewClient extends WebViewClient {
        /**
         * Returning true for every URL means the WebView never navigates by itself. The checks run
         * in order, so a mailto link ending in ".pdf" still goes to mail.
         */
        @Override
        public boolean shouldOverrideUrlLoading (WebView view, String url)
        {
            // Si c'est un mail, on appelle la bonne fonction
            if(url.startsWith("mailto:"))
            {
                // Only the first "mailto:" is removed, and everything after it, query included,
                // becomes the single recipient: "mailto:x" gives "x".
                String email = url.replaceFirst("mailto:", "");
                Intent i = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type limits the chooser to apps that handle email.
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL  , new String[]{email});
                startActivity(i);
            }
            // Sinon si c'est un pdf, on appelle l'affichage du PDF intégré
            else if(url.endsWith(".pdf"))
            {
                // PDFActivity receives the link as its "url" extra.
                Intent i = new Intent(BlockViewActivity.this , PDFActivity.class);
                i.putExtra("url", url);
                startActivity(i);
            }
            // Si c'est un numero de telephone, on appelle la bonne fonction
            else if(url.startsWith("tel:")){
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                Intent in = new Intent(Intent.ACTION_DIAL);
                in.setData(Uri.parse(url));
                startActivity(in);
            }
            // Sinon, on charge normalement la page
            else
            {
                // Sinon on charge dans la vue même si ce n'est pas un lien vers le site lui même
                view.loadUrl(url);
            }
            return true;
        }

        /**
         * A page whose certificate is not valid is never shown: Annuler stops the load.
         */
        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(BlockViewActivity.this);
            builder.setMessage("Le certificat SSL de ce site n'est pas valide");
            builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // cancel() tells the WebView to abandon the load of this page.
                    handler.cancel();
                }
            });
            builder.create().show();

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The bar is reset at each page start, including links followed inside this view.
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setProgress(100);
            // The bar is hidden once the page finishes.
            progressBar.setVisibility(View.GONE);
        }

    }
}
