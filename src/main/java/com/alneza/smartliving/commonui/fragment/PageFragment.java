package com.alneza.smartliving.commonui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One page of a pager flow. The container fragment asks the current page, through
 * isEnabledNext, onClickedNext and onClickedPrev, whether its buttons may move on, and tells it
 * through onPageSelected when it is shown. Pages build their view in onCreateView, without the app
 * bar frame of BaseFragment.
 */
public class PageFragment extends BaseFragment
{
	private static final String ARG_PAGE = "page";
	private static final String ARG_TITLE = "title";

	/**
	 * 1-based page number, so the pager position is mPage - 1.
	 */
	public int		mPage;

	public static Bundle getPageArgs(int page, String title) {
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, page);
		args.putString(ARG_TITLE, title);
		return args;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ( getArguments() != null ) {
			mPage = getArguments().getInt(ARG_PAGE);
		}
	}

	/**
	 * Never called, since pages override onCreateView.
	 */
	@Override
	protected View getContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		return null;
	}

	/**
	 * Whether the container enables its next button when this page is shown.
	 */
	public boolean isEnabledNext() {
		return true;
	}

	/**
	 * Returning false keeps the pager on this page.
	 */
	public boolean onClickedNext() {
		return true;
	}

	public boolean onClickedPrev() {
		return true;
	}

	/**
	 * position is the 0-based pager position of this page.
	 */
	public void onPageSelected(int position) {
	}

	/**
	 * Uses the info progress dialog, so setTextRegProgress can change its text.
	 */
	public void showRegProgress(int strId, DialogInterface.OnCancelListener cancelListener) {
		showInfoProgress(strId, cancelListener);
	}

	public void hideRegProgress() {
		hideInfoProgress();
	}
}
