package com.bravimex.apps.library;

/**
 * Option dialogs are shown by NativeListDialogFragment; their listener is the same type.
 */
public final class OptionDialog {
    public interface OptionSelectedListener extends NativeListDialogFragment.OptionSelectedListener {
    }
}
