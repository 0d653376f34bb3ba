package com.bravimex.testing;

import android.app.Dialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravimex.apps.library.R;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/**
 * Reads what the library's list dialogs show, and taps their rows.
 */
public final class Screens {
    //The title and description of each row of the latest list dialog, as "title | description"
    public static List<String> rows() {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.option_list);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.option_title)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.option_description)).getText());
        }
        return rows;
    }

    //Taps the row of the latest list dialog whose title starts with the given text
    public static void tapRow(String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.option_list);
        List<String> rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(title)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + title + " in " + rows);
    }

    //True while the latest dialog is a list dialog titled so and showing
    public static boolean listShowing(String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return false;
        }
        TextView view = dialog.findViewById(R.id.list_title);
        return view != null && title.contentEquals(view.getText());
    }
}
