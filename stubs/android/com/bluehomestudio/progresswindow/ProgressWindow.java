// Stand-in for bluehomestudio's progresswindow library, which is not served to this build: a
// spinner over the activity's content view, added by showProgress and removed by hideProgress.
package com.bluehomestudio.progresswindow;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class ProgressWindow {

    private final Activity activity;
    private final FrameLayout overlay;
    private final ProgressBar progressBar;

    private ProgressWindow(Context context) {
        activity = (Activity) context;
        overlay = new FrameLayout(context);
        progressBar = new ProgressBar(context);
        overlay.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public static ProgressWindow getInstance(Context context) {
        return new ProgressWindow(context);
    }

    public void setConfiguration(ProgressWindowConfiguration configuration) {
        overlay.setBackgroundColor(configuration.backgroundColor);
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(configuration.progressColor));
    }

    public void showProgress() {
        if (overlay.getParent() == null) {
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            content.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void hideProgress() {
        if (overlay.getParent() != null) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
    }
}
