/*
 * Terms-of-use screen with accept and refuse buttons that record the choice as the boolean
 * "CGU_Accepted" in the private preferences file of the same name. Accepting stores true and opens
 * HomeActivity. Refusing stores false and shows a notice that only its OK button closes. Both
 * handlers act only when that key already exists in the file, so it must have been written before
 * this screen for either button to do anything.
 */
package com.jalsano.jalsano;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public class CGUActivity extends AppCompatActivity {

    private static final int ACCES_PHONE_REQUEST = 100;

    TextView cguContent;
    AppCompatButton acceptCGU;

    AppCompatButton refuseCGU;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cgu);

        cguContent = findViewById(R.id.cguText);
        acceptCGU = findViewById(R.id.acceptCGU);
        refuseCGU = findViewById(R.id.refuseCGU);

        // Declared final so both click listeners can capture it.
        final SharedPreferences sharedPreferences = getSharedPreferences("CGU_Accepted", MODE_PRIVATE);

        acceptCGU.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This tests for the key's presence, not its value. When the key is absent, the
                // click does nothing.
                if (sharedPreferences.contains("CGU_Accepted")) {
                    // apply() writes to disk in the background but updates the in-memory values at
                    // once, so the log on the next line reads true.
                    sharedPreferences.edit().putBoolean("CGU_Accepted", true).apply();
                    Log.d("Prefs CGU CGUActivity.java : ", String.valueOf(sharedPreferences.getBoolean("CGU_Accepted", false)));
                    // This activity is not finished here, so going back from HomeActivity returns
                    // to this screen.
                    Intent acceptCGUIntent = new Intent(CGUActivity.this, HomeActivity.class);
                    startActivity(acceptCGUIntent);
                }
            }
        });

        refuseCGU.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sharedPreferences.contains("CGU_Accepted")) {
                    // commit() writes synchronously, so false is on disk before the dialog
                    // appears.
                    sharedPreferences.edit().putBoolean("CGU_Accepted", false).commit();
                    AlertDialog.Builder dialog = new AlertDialog.Builder(CGUActivity.this);
                    dialog.setTitle("Attention");
                    String disclaimer = "Il est nécessaire de prendre connaissance des conditions d'utilisation de l'application et de les accépter pour accèder à l'application  ";
                    // setCancelable(false) means only OK closes the dialog. Its empty handler just
                    // dismisses it, and the user stays on this screen.
                    dialog.setMessage(disclaimer).setCancelable(false).setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    AlertDialog cguDialog = dialog.create();
                    cguDialog.show();
                }
            }
        });

    }

}
