/*
 * Shows the terms the server returns as a list of agree/disagree rows and sends the ids the user
 * agreed to back to the server. requestTos fills AgreeInfoAdapter from the server list; ticking a
 * row or the check-all control changes each AgreeInfo.agreeYn and then calls updateIndicator,
 * which enables the confirm button only when every item of type "M" is agreed. Confirm sends the
 * agreed ids through requestAgreeTos. On success, or when the server lists no terms at all, the
 * parent fragment gets RESULT_OK for a positive request code and this fragment closes. Closing by
 * back or by the app bar finishes the whole host activity instead.
 */
package com.alneza.smartliving.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alneza.smartliving.classes.AgreeInfo;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving.netprotocol.v2.v2handler.AgreeTosHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.TosHandler;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ScTos;
import com.alneza.smartliving.netprotocol.v2.v2protocol.TosData;
import com.alneza.smartliving.netprotocol.v2.v2protocol.TosRes;
import com.alneza.smartliving.ui.join.JoinCacheData;
import com.alneza.smartliving.ui.main.more.SmartLivingWebViewActivity;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

import java.util.ArrayList;
import java.util.List;

public class TosFragment extends BaseFragment
{
	private Button mBtnCheckAll;
	private LinearLayout mLlCheckAllBase;
	private RecyclerView mRvAgreeInfoList;
	private RelativeLayout mRlTosConfirm;
	private AgreeInfoAdapter mAdptAgreeInfo;

    /**
     * The parent activity, parent fragment and request code are set on the new instance before it
     * is shown, because the network callbacks read them later to report the result.
     */
    public static void showFragment(BaseActivity mParentActivity, BaseFragment mParentFragment, int mRequestCode)
    {
        TosFragment mTosFragment = new TosFragment();
        mTosFragment.mParentActivity = mParentActivity;
        mTosFragment.mParentFragment = mParentFragment;
        mTosFragment.mRequestCode = mRequestCode;

        BaseFragment.showFragment(mParentActivity, R.id.other_fragment, mTosFragment, false);
    }

	@Override
	protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		initAppBar();

		View mContentView = inflater.inflate(R.layout.fragment_tos, null, false);

		// The same listener goes on both the row and its button, so a tap on either one toggles
		// all items.
		mLlCheckAllBase = (LinearLayout)mContentView.findViewById(R.id.tos_check_all_base);
		mLlCheckAllBase.setOnClickListener(mOnClickCheckAll);

		mBtnCheckAll = (Button)mContentView.findViewById(R.id.tos_check_all);
		mBtnCheckAll.setOnClickListener(mOnClickCheckAll);
		
		mRvAgreeInfoList = (RecyclerView)mContentView.findViewById(R.id.tos_check_list);
		mRvAgreeInfoList.setLayoutManager(new LinearLayoutManager(getContext()));
		// updateIndicator is passed as the adapter's change callback, so every single-row tick
		// re-checks the check-all and confirm states.
		mAdptAgreeInfo = new AgreeInfoAdapter(mParentActivity, this, this::updateIndicator);
		mRvAgreeInfoList.setAdapter(mAdptAgreeInfo);
		
		mRlTosConfirm = (RelativeLayout)mContentView.findViewById(R.id.tos_confirm);
		mRlTosConfirm.setOnClickListener(mOnClickConfirm);
		// Confirm starts disabled and only updateIndicator enables it. Loading the list does not
		// call updateIndicator, so confirm stays disabled until the first tick.
		mRlTosConfirm.setEnabled(false);
		
		initData();
		
		return mContentView;
	}
	
	private void initAppBar()
	{
		setVisibleAppBar(true);
		setAppBarTheme(AppBar.AppBarTheme.LIGHT);
		setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE);
		// Close finishes the host activity rather than popping this fragment, so nothing is
		// reported to the parent fragment.
		setAppBarLeftImage(AppBar.LeftImageType.CLOSE, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mParentActivity.finish();
			}
		});
		setAppBarTitle(getString(R.string.join_terms_n_conditions_title));
		setVisibleAppBarShadow(true);
	}

    @Override
    public boolean onBackPressed()
    {
        // Back behaves like the close button and finishes the whole activity.
        mParentActivity.finish();

        return true;
    }

	private void initData()
	{
		requestTos();
	}
	
	private void updateIndicator()
	{
		// Example: items A(M), B(O), C(M). Ticking A and C enables confirm while check-all stays
		// as it was; ticking B as well also selects check-all. Unticking A disables confirm and
		// clears check-all.
		if (isEnabledNext() == true)
		{
			if (isSelectedAll() == true && mBtnCheckAll != null)
			{
				mBtnCheckAll.setSelected(true);
			}

            mRlTosConfirm.setEnabled(true);
		}
		else
		{
			if (mBtnCheckAll != null)
			{
				mBtnCheckAll.setSelected(false);
			}

            mRlTosConfirm.setEnabled(false);
		}
	}

	/**
	 * Starts at true for a non-empty list and ANDs in agreeYn of each "M" item only. An empty or
	 * unloaded list gives false, and a list with no "M" items gives true even when nothing is
	 * ticked.
	 */
	public boolean isEnabledNext()
	{
		boolean result = false;

		if (mAdptAgreeInfo != null)
		{
			List<AgreeInfo> mLstAgreeInfo = mAdptAgreeInfo.getData();
			if (mLstAgreeInfo != null && mLstAgreeInfo.size() > 0)
			{
				result = true;
				for (AgreeInfo mAgreeInfo : mLstAgreeInfo)
				{
					if (mAgreeInfo.type.equalsIgnoreCase("M") == true)
					{
						result &= mAgreeInfo.agreeYn;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Like isEnabledNext but ANDs every item regardless of type. An empty list gives false.
	 */
	public boolean isSelectedAll()
	{
		boolean result = false;

		if (mAdptAgreeInfo != null)
		{
			List<AgreeInfo> mLstAgreeInfo = mAdptAgreeInfo.getData();
			if (mLstAgreeInfo != null && mLstAgreeInfo.size() > 0)
			{
				result = true;
				for (AgreeInfo mAgreeInfo : mLstAgreeInfo)
				{
					result &= mAgreeInfo.agreeYn;
				}
			}
		}

		return result;
	}

	/**
	 * Only changes the data, so callers must notify the adapter for the rows to redraw.
	 */
	private void setAllAgreeInfo(boolean agreeYN)
	{
		if (mAdptAgreeInfo != null)
		{
			List<AgreeInfo> mLstAgreeInfo = mAdptAgreeInfo.getData();
			if (mLstAgreeInfo != null && mLstAgreeInfo.size() > 0)
			{
				for (AgreeInfo mAgreeInfo : mLstAgreeInfo)
				{
					mAgreeInfo.agreeYn = agreeYN;
				}
			}
		}
	}

	View.OnClickListener mOnClickCheckAll = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			// The new state comes from the check-all button's own selected flag, not from the
			// items. That flag is kept in step by updateIndicator.
			if (mBtnCheckAll.isSelected() == false)
			{
				mBtnCheckAll.setSelected(true);
				setAllAgreeInfo(true);
				// Rebinding every row makes each row button show the agreeYn value just set on all
				// items.
				mAdptAgreeInfo.notifyDataSetChanged();
			}
			else
			{
				mBtnCheckAll.setSelected(false);
				setAllAgreeInfo(false);
				mAdptAgreeInfo.notifyDataSetChanged();
			}

			updateIndicator();
		}
	};

	/**
	 * Holds the AgreeInfo list shown as rows. Row taps edit the shared AgreeInfo objects directly,
	 * and the fragment reads those same objects through getData.
	 */
	public static class AgreeInfoAdapter extends RecyclerView.Adapter<AgreeInfoViewHolder>
	{
        private BaseActivity mActivity;
		private List<AgreeInfo> mLstAgreeInfo;
		private BaseFragment mFragment;
		private Runnable mOnChanged;
		
		/**
		 * onChanged runs after an item is ticked or unticked (JoinP1Fragment lists the same items).
		 */
		public AgreeInfoAdapter(BaseActivity activity, BaseFragment fragment, Runnable onChanged)
		{
            mActivity = activity;
			mFragment = fragment;
			mOnChanged = onChanged;
		}
		
		@Override
		public AgreeInfoViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
		{
			LayoutInflater mInflater = LayoutInflater.from(viewGroup.getContext());
			View mView = mInflater.inflate(R.layout.join_p1_list_item, viewGroup, false);
			AgreeInfoViewHolder mViewHolder = new AgreeInfoViewHolder(mView);
			
			return mViewHolder;
		}

		@Override
		public void onBindViewHolder(AgreeInfoViewHolder holder, int position)
		{
			AgreeInfo mAgreeInfo = mLstAgreeInfo.get(position);
			if (mAgreeInfo != null)
			{
				holder.mBtnCheck.setSelected(mAgreeInfo.agreeYn);
				// The item is kept as the view's tag and read back on click, so a recycled row
				// acts on the item it currently shows.
				holder.mBtnCheck.setTag(mAgreeInfo);
				holder.mBtnCheck.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view)
					{
						AgreeInfo mAgreeInfo = (AgreeInfo) view.getTag();
						if (mAgreeInfo != null)
						{
							// Flips agreeYn and redraws only this button. The check-all and
							// confirm states are left to the callback below.
							if (mAgreeInfo.agreeYn == true)
							{
								mAgreeInfo.agreeYn = false;
							}
							else
							{
								mAgreeInfo.agreeYn = true;
							}
							view.setSelected(mAgreeInfo.agreeYn);
						}
						
						if (mOnChanged != null)
						{
							mOnChanged.run();
						}
					}
				});
				
				String mTempTitle = "";
				String mRequireTemp = mFragment.getString(R.string.app_tos_02); //(선택)
				
				// A null or non-"M" type gets the app_tos_02 label and "M" gets app_tos_01.
				if (mAgreeInfo.type != null && mAgreeInfo.type.equalsIgnoreCase("M") == true)
				{
					mRequireTemp = mFragment.getString(R.string.app_tos_01); //(필수)
				}
				
				// The result is the title followed by the label in parentheses, e.g. a title
				// "Privacy" with the app_tos_01 text X becomes "Privacy(X)".
				mTempTitle = String.format("%s(%s)", mAgreeInfo.title, mRequireTemp);
				holder.mTvTitle.setText(mTempTitle);

				holder.mIvDetail.setTag(mAgreeInfo);
				holder.mIvDetail.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view)
					{
						AgreeInfo mAgreeInfo = (AgreeInfo) view.getTag();
						// Items without a URL ignore detail taps; showTos also skips an empty URL.
						if (mAgreeInfo != null && mAgreeInfo.url != null)
						{
							showTos(mAgreeInfo.title, mAgreeInfo.url);
						}
					}
				});
			}
		}

		@Override
		public int getItemCount()
		{
			// The list stays null until the first addData or setData, so the row count is 0 before
			// the terms load.
			if (mLstAgreeInfo != null)
			{
				return mLstAgreeInfo.size();
			}
			return 0;
		}
		
		public void clearData()
		{
			if (mLstAgreeInfo != null)
			{
				mLstAgreeInfo.clear();
			}
		}

		public void addData(AgreeInfo mAgreeInfo)
		{
			if (mLstAgreeInfo == null)
			{
				mLstAgreeInfo = new ArrayList<>();
			}
			
			mLstAgreeInfo.add(mAgreeInfo);
		}
		
		/**
		 * Keeps the caller's list reference itself, so later clearData or addData calls change
		 * that same list.
		 */
		public void setData(List<AgreeInfo> mLstAgreeInfo)
		{
			this.mLstAgreeInfo = mLstAgreeInfo;
		}
		
		/**
		 * Returns the live list. The fragment's checks read it directly and setAllAgreeInfo edits
		 * its items.
		 */
		public List<AgreeInfo> getData()
		{
			return mLstAgreeInfo;
		}

        private void showTos(String mTitle, String mUrl)
        {
            try
            {
                // Title and URL go to SmartLivingWebViewActivity as the "TITLE_STR" and "LINK"
                // extras. Any exception from building or starting the intent is printed and
                // swallowed.
                if (mUrl != null && mUrl.length() > 0)
                {
                    Intent intent = new Intent(mActivity, SmartLivingWebViewActivity.class);
                    intent.putExtra("TITLE_STR", mTitle);
                    intent.putExtra("LINK", mUrl);
                    mActivity.startActivity(intent);
                }
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
        }
	}
	
	public static class AgreeInfoViewHolder extends RecyclerView.ViewHolder
	{
		public AgreeInfo mAgreeInfo;
		Button mBtnCheck;
		TextView mTvTitle;
		ImageView mIvDetail;
		
		public AgreeInfoViewHolder(View itemView)
		{
			super(itemView);
			// The row views are looked up once per holder and reused on every bind.
			mBtnCheck = (Button)itemView.findViewById(R.id.join_p1_check);
			mTvTitle = (TextView)itemView.findViewById(R.id.join_p1_title);
			mIvDetail = (ImageView)itemView.findViewById(R.id.join_p1_detail);
		}
	}
	
	/**
	 * Non-null only while a terms request is in flight. requestTos returns early then, so repeat
	 * calls send no duplicate request.
	 */
	TosHandler mTosHandler;

	private void requestTos()
	{
		if (mTosHandler != null)
		{
			return;
		}

		mTosHandler = new TosHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
			@Override
			public void onResultOk(NetworkProtocolHandler mNetworkProtocolHandler)
			{
				hideProgress();
				// Cleared first so that a later requestTos can start a new request.
				mTosHandler = null;
				if (mNetworkProtocolHandler != null && mNetworkProtocolHandler.m_res != null && mNetworkProtocolHandler.m_res instanceof TosRes)
				{
					TosData mTosData = (TosData) mNetworkProtocolHandler.m_res.getData();
					if (mTosData != null)
					{
						ScTos[] lstTos = mTosData.tosList;
						// No terms to agree to counts as success: the parent is told RESULT_OK,
						// when a request code was given, and the fragment closes.
						if (lstTos == null || lstTos.length == 0)
						{
                            if (mRequestCode > 0)
                            {
                                mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, null);
                            }
                            closeFragment();
						}
						else
						{
							// Clears the existing rows before the loop adds the new ones, so the
							// list reflects only this response.
							mAdptAgreeInfo.clearData();
							
							if (lstTos != null && lstTos.length > 0)
							{
								for (ScTos mScTos : lstTos)
								{
									try
									{
										// Each term's URL is also stored in CommonInfo by its
										// type. A failure there is swallowed so the item is still
										// added to the list.
										if (mScTos.tos_type != null && mScTos.tos_url != null)
										{
											if (mScTos.tos_type.equals(ScTos.TOS_AGREE) == true)
											{
												CommonInfo.setTosAgreeUrl(mParentActivity, mScTos.tos_url);
											}
											else if (mScTos.tos_type.equals(ScTos.TOS_PRIVACY) == true)
											{
												CommonInfo.setTosPrivacyUrl(mParentActivity, mScTos.tos_url);
											}
											else if (mScTos.tos_type.equals(ScTos.TOS_TERMS) == true)
											{
												CommonInfo.setTosTermsUrl(mParentActivity, mScTos.tos_url);
											}
										}
									}
									catch (Exception e)
									{
									}

									// Entries without tos_no are left out of the list, though
									// their URL may still have been stored above.
									if (mScTos.tos_no != null)
									{
										String mTempType = "O";
										
										// Only an is_mandatory of "true", in any case, makes the
										// item mandatory ("M"); null or any other value gives "O".
										if (mScTos.is_mandatory != null && mScTos.is_mandatory.equalsIgnoreCase("true") == true)
										{
											mTempType = "M";
										}
										
										AgreeInfo mAgreeInfo = new AgreeInfo(mScTos.tos_no, mScTos.tos_title, mTempType);
										mAgreeInfo.url = mScTos.tos_url;
										mAdptAgreeInfo.addData(mAgreeInfo);
									}
								}
								
								mAdptAgreeInfo.notifyDataSetChanged();
								
								// With no agreed terms in JoinCacheData, check-all is shown
								// unselected to match the freshly created items.
								if (JoinCacheData.getInstance().mAgreeTos == null || JoinCacheData.getInstance().mAgreeTos.size() == 0)
								{
									mBtnCheckAll.setSelected(false);
								}
							}
						}
					}
				}
			}

			@Override
			public boolean onError(int errorCode, NetworkProtocolHandler mNetworkProtocolHandler)
			{
				hideProgress();
				// On failure the list stays as it was, empty on first load, and nothing here
				// retries the request.
				mTosHandler = null;
				return false; // 여기서 error message 처리하려면 false return
			}
		});

		showProgress();
		mTosHandler.request();
	}

	View.OnClickListener mOnClickConfirm = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			if (mAdptAgreeInfo != null)
			{
				List<AgreeInfo> lstAgreeInfo = mAdptAgreeInfo.getData();
				// Collects the ids of the ticked items, whether mandatory or optional.
				List<Integer> lstSelected = new ArrayList<>();
				
				if (lstAgreeInfo != null && lstAgreeInfo.size() > 0)
				{
					for (AgreeInfo mAgreeInfo : lstAgreeInfo)
					{
						if (mAgreeInfo.agreeYn == true)
						{
							lstSelected.add(mAgreeInfo.id);
						}
					}
				}
				
				if (lstSelected.size() > 0)
				{
					mTmpTos = new Integer[lstSelected.size()];
					lstSelected.toArray(mTmpTos);
				}
				else
				{
					mTmpTos = null;
				}

				// When nothing is ticked, no request is sent and the fragment stays open. This can
				// happen when every item is optional.
				if (mTmpTos != null)
				{
					requestAgreeTos(mTmpTos);
				}
			}
		}
	};

	/**
	 * Ids sent by the latest confirm tap, or null when none were ticked.
	 */
	private Integer[] mTmpTos;

	AgreeTosHandler mAgreeTosHandler;

	private void requestAgreeTos(Integer[] tos)
	{
		// Ignores confirm taps while an agree request is still running.
		if (mAgreeTosHandler != null)
		{
			return;
		}

		mAgreeTosHandler = new AgreeTosHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
			@Override
			public void onResultOk(NetworkProtocolHandler mNetworkProtocolHandler)
			{
				hideProgress();
				mAgreeTosHandler = null;
                // A request code of 0 or below skips the parent callback, but the fragment still
                // closes.
                if (mRequestCode > 0)
                {
                    mParentFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, null);
                }
                closeFragment();
			}

			@Override
			public boolean onError(int errorCode, NetworkProtocolHandler mNetworkProtocolHandler)
			{
				hideProgress();
				// On failure the fragment stays open with the ticks unchanged, so confirm can be
				// tapped again.
				mAgreeTosHandler = null;
				return false; // 여기서 error message 처리하려면 false return
			}
		});

		showProgress();
		mAgreeTosHandler.request(tos);
	}

}
