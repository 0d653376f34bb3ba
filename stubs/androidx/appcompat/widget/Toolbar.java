/*
 * Stand-in for androidx's Toolbar (not the real library): the framework Toolbar.
 */
package androidx.appcompat.widget;

import android.content.Context;

public class Toolbar extends android.widget.Toolbar {
    public Toolbar(Context context) {
        super(context);
    }
}
