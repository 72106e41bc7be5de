package com.jalsano.jalsano.models.commons;

import android.graphics.Bitmap;

/**
 * A filter category of the interactive map: its name, the label shown, its marker icon, and
 * whether its markers are shown (a new category starts checked).
 */
public class MapCategory {

    private String name;
    private String label;
    private Bitmap image;
    private boolean checked = true;

    public MapCategory(String name, String label, Bitmap image) {
        this.name = name;
        this.label = label;
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public Bitmap getImage() {
        return image;
    }

    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
