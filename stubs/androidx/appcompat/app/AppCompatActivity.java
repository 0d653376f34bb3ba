/*
 * Stand-in for androidx's AppCompatActivity (not the real library): a FragmentActivity.
 */
package androidx.appcompat.app;

import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
}
