/*
 * Robolectric tests of the block web page screen and of the home drawer's social button. Blocks
 * come from category 5 of the home data file. The first test opens a block, then drives the page's
 * WebViewClient by hand with mail, PDF, phone and plain links and checks what each one starts. It
 * then checks certificate errors and a device with no mobile network. The second test follows the
 * drawer button into a page.
 */
package com.jalsano.jalsano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** A block's web page and the drawer's social links. */
@RunWith(RobolectricTestRunner.class)
public class BlockViewTest {

    /**
     * Runs the activity through create, start and resume with the given intent.
     */
    private static BlockViewActivity open(Intent intent) {
        return Robolectric.buildActivity(BlockViewActivity.class, intent).setup().get();
    }

    private static String loaded(BlockViewActivity page) {
        // The last URL the page's WebView was asked to load, as recorded by its shadow.
        return shadowOf((WebView) page.findViewById(R.id.blockView)).getLastLoadedUrl();
    }

    private static String title(BlockViewActivity page) {
        return ((TextView) page.findViewById(R.id.toolbar_title)).getText().toString();
    }

    @Test
    public void blockPageLoadsLinkBeforeUrlAndHandsMailPdfAndPhoneLinksOn() throws Exception {
        JSONArray blocks = HomeTest.categories().getJSONObject(5).getJSONArray("blocks");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BlockViewActivity.class).putExtra("title", "Site de la mairie");
        BlockViewActivity page = open(intent.putExtra("block", blocks.getJSONObject(10).toString()));
        assertEquals("Site de la mairie", title(page));
        assertEquals("https://www.smart-town.example/pages/mairie.html", loaded(page));

        WebView web = page.findViewById(R.id.blockView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Each intercepted special link should start an activity instead of loading. A mailto link
        // becomes a send intent with the address in EXTRA_EMAIL, a .pdf URL opens PDFActivity with
        // it as url, and a tel: link opens the dialer with the same data.
        client.shouldOverrideUrlLoading(web, "mailto:mairie@ville.example");
        Intent mail = HomeTest.next(page);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"mairie@ville.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        client.shouldOverrideUrlLoading(web, "https://www.smart-town.example/docs/bulletin.pdf");
        Intent pdf = HomeTest.next(page);
        assertEquals(PDFActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals("https://www.smart-town.example/docs/bulletin.pdf", pdf.getStringExtra("url"));
        client.shouldOverrideUrlLoading(web, "tel:0102030405");
        Intent dial = HomeTest.next(page);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0102030405", dial.getDataString());
        client.shouldOverrideUrlLoading(web, "https://www.smart-town.example/pages/eau.html");
        // An ordinary web page starts nothing and is loaded in the WebView instead.
        assertNull(HomeTest.next(page));
        assertEquals("https://www.smart-town.example/pages/eau.html", loaded(page));

        // A block with a url and no link loads the url.
        assertEquals("https://www.smart-town.example/pages/piscine.html", loaded(open(intent.putExtra("block", blocks.getJSONObject(11).toString()))));

        // A certificate error never lets the page load, whatever button is tapped.
        boolean[] proceeded = {false};
        // Records any call to proceed; the SslError argument itself is passed as null.
        client.onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }

            @Override
            public void cancel() {
            }
        }, null);
        AlertDialog ssl = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks whichever of the dialog's two buttons is visible, so the check holds however many
        // buttons the dialog offers.
        for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            if (ssl.getButton(button).getVisibility() == View.VISIBLE) {
                ssl.getButton(button).performClick();
            }
        }
        Wait.idle(0);
        assertFalse(proceeded[0]);

        // A device without a mobile radio still opens the page.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Setting the mobile NetworkInfo to null is how the shadow models a missing radio, so the
        // page's code has to cope with a null entry.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertEquals("https://www.smart-town.example/pages/mairie.html", loaded(open(intent.putExtra("block", blocks.getJSONObject(10).toString()))));
    }

    @Test
    public void drawerSocialButtonOpensItsPage() {
        Backend.start().reset();
        // Marks the terms accepted so Home does not start the terms screen first. commit() writes
        // synchronously, before Home reads the flag.
        RuntimeEnvironment.getApplication().getSharedPreferences("CGU_Accepted", 0).edit().putBoolean("CGU_Accepted", true).commit();
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView drawer = home.findViewById(R.id.drawerList);
        Wait.until(() -> drawer.getAdapter() != null);
        // The drawer row is built straight from the adapter instead of found among the list's
        // children; row 1 holds the social buttons.
        drawer.getAdapter().getView(1, null, drawer).findViewById(R.id.btnFacebook).performClick();
        BlockViewActivity page = open(HomeTest.next(home));
        assertEquals("Facebook", title(page));
        assertEquals("https://www.facebook.com/ExampleCompany", loaded(page));
    }
}
