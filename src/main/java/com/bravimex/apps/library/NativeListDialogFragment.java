/*
 * Builds a dialog from two sources: the title, button label, cancelable flag and subtitle, which
 * newInstance stores in the arguments Bundle, and the option list and listener, which are set on
 * the instance afterwards. onCreateView reads the arguments back and binds the options through
 * OptionAdapter, which fills each row's icon, texts, detail lines and progress bar. The arguments
 * are kept in the Bundle the framework restores, but options and listener are plain fields, so
 * they must be set before the view is created and are not restored with the fragment.
 */
package com.bravimex.apps.library;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Dialog with a title, an optional subtitle, a list of DialogOption rows and one button that
 * closes it. A tapped row goes to the listener and the dialog closes.
 */
public class NativeListDialogFragment extends DialogFragment {

    /**
     * Called with the tapped row's option, after which the dialog dismisses itself.
     */
    public interface OptionSelectedListener {
        void onDialogOptionSelected(DialogOption option);
    }

    /**
     * Starts empty, so a dialog shown without setOptions lists no rows.
     */
    private ArrayList<DialogOption> options = new ArrayList<DialogOption>();
    private OptionSelectedListener listener = null;

    /**
     * tvMode picks the dark device-default dialog theme, otherwise the light one; the other values
     * go into the arguments so onCreateView can read them.
     */
    public static NativeListDialogFragment newInstance(String title, String buttonLabel, boolean cancelable, String subtitle, boolean tvMode) {
        NativeListDialogFragment f = new NativeListDialogFragment();
        f.setStyle(STYLE_NORMAL, tvMode ? android.R.style.Theme_DeviceDefault_Dialog
                : android.R.style.Theme_DeviceDefault_Light_Dialog);
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("button", buttonLabel);
        args.putBoolean("cancelable", cancelable);
        args.putString("subtitle", subtitle);
        f.setArguments(args);
        return f;
    }

    /**
     * The list is kept by reference, and the adapter is built over it in onCreateView, so a list
     * set after the view exists does not reach the adapter.
     */
    public void setOptions(ArrayList<DialogOption> options) {
        this.options = options;
    }

    public void setOptionListener(OptionSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(AppResources.Layouts.nativeList, container, false);
        Bundle args = getArguments();
        // The title goes both to the window and to the listTitle text in the layout.
        getDialog().setTitle(args.getString("title"));
        // Applied to the Dialog itself; false stops back presses and outside taps from closing it,
        // leaving only the button or a row tap.
        getDialog().setCancelable(args.getBoolean("cancelable"));
        ((TextView) v.findViewById(AppResources.Ids.listTitle)).setText(args.getString("title"));
        // A null subtitle hides its view through showText.
        showText((TextView) v.findViewById(AppResources.Ids.listSubtitle), args.getString("subtitle"));

        Button button = v.findViewById(AppResources.Ids.listButton);
        button.setText(args.getString("button"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button only closes the dialog and never calls the listener.
                dismiss();
            }
        });

        ListView list = v.findViewById(AppResources.Ids.optionList);
        list.setAdapter(new OptionAdapter(inflater));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With no listener a tap does nothing and the dialog stays open; the position
                // indexes the same list the adapter shows.
                if (listener != null) {
                    listener.onDialogOptionSelected(options.get(position));
                    dismiss();
                }
            }
        });
        return v;
    }

    /**
     * Only null hides the view; an empty string still leaves it visible with no text.
     */
    private static void showText(TextView view, CharSequence text) {
        view.setText(text);
        view.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Backed by the same options list; the layout resource 0 is never used, since getView inflates
     * every row itself.
     */
    private class OptionAdapter extends ArrayAdapter<DialogOption> {
        private final LayoutInflater inflater;

        OptionAdapter(LayoutInflater inflater) {
            super(inflater.getContext(), 0, options);
            this.inflater = inflater;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            // A recycled row still shows an earlier option, so every part below is reset or
            // overwritten rather than only set when present.
            if (row == null) {
                row = inflater.inflate(AppResources.Layouts.nativeListRow, parent, false);
            }
            DialogOption option = getItem(position);

            ImageView icon = row.findViewById(AppResources.Ids.optionIcon);
            // Clearing first keeps a recycled row from showing a stale icon when the option has
            // neither a resource nor a URL; a non-zero iconRes wins over iconUrl.
            icon.setImageDrawable(null);
            if (option.iconRes != 0) {
                icon.setImageResource(option.iconRes);
            } else if (option.iconUrl != null && option.iconUrl.length() > 0) {
                ImageLoader.getInstance().displayImage(option.iconUrl, icon);
            }
            // Scaling the view does not change its layout size, so a size of 2 draws the icon
            // twice as big without making the row taller.
            icon.setScaleX(option.iconSize);
            icon.setScaleY(option.iconSize);
            // Color.parseColor throws IllegalArgumentException on a string it cannot read; the
            // else branch removes a tint left from a recycled row.
            if (option.color != null) {
                icon.setColorFilter(Color.parseColor(option.color));
            } else {
                icon.clearColorFilter();
            }

            ((TextView) row.findViewById(AppResources.Ids.optionTitle)).setText(option.title);
            showText((TextView) row.findViewById(AppResources.Ids.optionDescription), option.description);
            showText((TextView) row.findViewById(AppResources.Ids.optionSecondary), option.secondary);

            LinearLayout details = row.findViewById(AppResources.Ids.optionDetails);
            // Emptied on every bind, so a recycled row does not keep detail lines from its last
            // option.
            details.removeAllViews();
            if (option.details != null) {
                for (OptionDetail detail : option.details) {
                    TextView line = new TextView(getContext());
                    // Each detail becomes one line "label: value" with its icon on the left; an
                    // iconRes of 0 shows no icon.
                    line.setText(detail.label + ": " + detail.value);
                    line.setCompoundDrawablesWithIntrinsicBounds(detail.iconRes, 0, 0, 0);
                    if (detail.color != null) {
                        line.setTextColor(Color.parseColor(detail.color));
                    }
                    details.addView(line);
                }
            }

            ProgressBar progress = row.findViewById(AppResources.Ids.optionProgress);
            // A negative progress hides the bar and the max keeps the value at 0 or above; for
            // example -1 hides it and sets 0, while 40 shows it at 40.
            progress.setVisibility(option.progress < 0 ? View.GONE : View.VISIBLE);
            progress.setProgress(Math.max(option.progress, 0));
            return row;
        }
    }
}
