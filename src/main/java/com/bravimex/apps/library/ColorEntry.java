package com.bravimex.apps.library;

/**
 * A navbar item: the title shown and the label its taps are told apart by. The colour and icon
 * name are not shown by this navbar.
 */
public class ColorEntry {
    private String title;
    private String label;

    public ColorEntry(String title, String label, String color, String icon) {
        this.title = title;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return title;
    }
}
