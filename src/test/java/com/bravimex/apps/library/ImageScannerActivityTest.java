/*
 * Starts ImageScannerActivity through its full lifecycle and checks that the first view under the
 * content root is a text view reading "Image Scanner".
 */
package com.bravimex.apps.library;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import com.bravimex.testing.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class ImageScannerActivityTest {
    @Test
    public void showsItsScreen() {
        ImageScannerActivity activity = Robolectric.buildActivity(ImageScannerActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals("Image Scanner", ((TextView) content.getChildAt(0)).getText().toString());
    }
}
