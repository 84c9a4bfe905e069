package com.alneza.smartliving.commonui.fragment;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the full-screen progress dialogs. Subclasses supply the layout and the window setup.
 */
public class BlurDialogFragment extends DialogFragment
{
}
