package com.bravimex.apps.library;

import java.util.ArrayList;

/**
 * One row of a NativeListDialogFragment. The icon is a resource id, or an image URL loaded with
 * the image loader. secondary holds a link, handle, address or status line; color tints the icon;
 * key is what a listener reads back.
 */
public class DialogOption {
    int iconRes = 0;
    String iconUrl = null;
    String title;
    CharSequence description;
    String secondary;
    String color;
    ArrayList<OptionDetail> details;
    float iconSize = 1.0f;
    int progress = -1;
    private String key;

    public DialogOption(int iconRes, String title, String unused, CharSequence description, String secondary, String color, ArrayList<OptionDetail> details, String key) {
        this(title, description, secondary, color, details, key);
        this.iconRes = iconRes;
    }

    public DialogOption(String iconUrl, String title, String unused, CharSequence description, String secondary, String color, ArrayList<OptionDetail> details, String key) {
        this(title, description, secondary, color, details, key);
        this.iconUrl = iconUrl;
    }

    private DialogOption(String title, CharSequence description, String secondary, String color, ArrayList<OptionDetail> details, String key) {
        this.title = title;
        this.description = description;
        this.secondary = secondary;
        this.color = color;
        this.details = details;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    //Scale of the icon, 1 is its normal size
    public void setIconSize(float size) {
        iconSize = size;
    }

    //Percent shown in the row's progress bar; the bar is hidden while this is below 0
    public void setProgress(int percent) {
        progress = percent;
    }
}
