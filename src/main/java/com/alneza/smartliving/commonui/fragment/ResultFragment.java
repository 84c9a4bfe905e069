package com.alneza.smartliving.commonui.fragment;

import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * Fragment that takes a result back from a fragment it opened, as an activity does through
 * onActivityResult. The opened fragment calls onFragmentResult on its parent directly, with the
 * request code it was given.
 */
public class ResultFragment extends Fragment
{
	/**
	 * Does nothing here; fragments that open others for a result override it.
	 */
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
	}
}
