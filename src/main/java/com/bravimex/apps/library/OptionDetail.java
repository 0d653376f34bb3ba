package com.bravimex.apps.library;

/**
 * A detail line under a DialogOption: its label and value, an optional text colour and an icon
 * resource (0 for none).
 */
public class OptionDetail {
    String label;
    String value;
    String color;
    int iconRes;

    public OptionDetail(String label, String value, String color, int iconRes) {
        this.label = label;
        this.value = value;
        this.color = color;
        this.iconRes = iconRes;
    }
}
