/*
 * Shows the imageScanner layout in an activity that does not finish when touched outside its
 * window.
 */
package com.bravimex.apps.library;

import android.os.Bundle;

public class ImageScannerActivity extends androidx.appcompat.app.AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layouts.imageScanner);
        setFinishOnTouchOutside(false);
    }
}
