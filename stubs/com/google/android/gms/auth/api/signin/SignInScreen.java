// Stand-in sign-in screen for Google sign-in: no account service is behind it. The user types a
// display name; "Sign in" finishes with RESULT_OK and the account in the result extras, "Cancel"
// or back finishes with RESULT_CANCELED and no account.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SignInScreen extends Activity {
    /** Result extra: the account's display name (String). */
    public static final String EXTRA_DISPLAY_NAME = "com.google.android.gms.auth.api.signin.DISPLAY_NAME";
    /** Result extra: the account's id (String). */
    public static final String EXTRA_ACCOUNT_ID = "com.google.android.gms.auth.api.signin.ACCOUNT_ID";

    private EditText nameField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        setTitle("Sign in");
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        TextView message = new TextView(this);
        message.setId(android.R.id.message);
        message.setText("Stand-in sign-in: no account service is behind this screen. "
                + "Enter a display name to use on this device.");
        root.addView(message);
        nameField = new EditText(this);
        nameField.setId(android.R.id.edit);
        nameField.setHint("Display name");
        nameField.setInputType(InputType.TYPE_CLASS_TEXT);
        nameField.setSingleLine(true);
        root.addView(nameField);
        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(button(android.R.id.button1, "Sign in", v -> signIn()));
        buttons.addView(button(android.R.id.button2, "Cancel", v -> finish()));
        root.addView(buttons);
        setContentView(root);
    }

    private Button button(int id, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    private void signIn() {
        String name = nameField.getText().toString().trim();
        if (name.isEmpty()) {
            nameField.setError("Enter a display name");
            return;
        }
        Intent result = new Intent();
        result.putExtra(EXTRA_DISPLAY_NAME, name);
        result.putExtra(EXTRA_ACCOUNT_ID, GoogleSignIn.idFor(name));
        setResult(RESULT_OK, result);
        finish();
    }
}
