/*
 * Stand-in for androidx's FragmentActivity under its full name (not the real library); the short
 * name f holds the work.
 */
package androidx.fragment.app;

public class FragmentActivity extends f {
}
