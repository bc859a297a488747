package com.talrolia.guests.utils;

import androidx.fragment.app.DialogFragment;

/**
 * A dialog with a message.
 */
public class MessageDialog extends DialogFragment {
}
