/*
 * A full-screen search over one device's stored event history. showFragment assigns the parent
 * activity, parent fragment, request code and device directly on the new instance before showing
 * it in the top container. The search button is enabled only while the field has text. Tapping it
 * queries DatabaseManager by device id, key slot and keyword, turns each row into an
 * EventHistoryData through GetTraceData.LogData and EventFragment.parseLogData, and passes the
 * results to the adapter. The back button reports result code 0 with no data to the parent
 * fragment, then closes.
 */
package com.alneza.smartliving.ui.main.event;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alneza.smartliving.common.DatabaseManager;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.view.ExEditText;
import com.alneza.smartliving.nprotocol.pdu.GetTraceData;
import com.alneza.smartliving.ui.main.home.DeviceData;
import com.alneza.smartliving3.R;

import java.util.ArrayList;
import java.util.List;

public class EventSearchFragment extends BaseFragment {

    private ExEditText mEtSearch;
    private TextView mTvSearch;
    private FrameLayout mFlEventListBase;
    private RecyclerView mRvEventList;
    private EventSearchHistoryAdapter mAdptEventHistory;
    List<EventHistoryData> mEventDataList;

    /**
     * The device must be set here because search reads its key data; if it is null, the exception
     * is swallowed and the displayed list does not change.
     */
    public static void showFragment(BaseActivity activity, BaseFragment bf, int rc, DeviceData dd) {
        EventSearchFragment frag = new EventSearchFragment();
        frag.mParentActivity = activity;
        frag.mParentFragment = bf;
        frag.mRequestCode = rc;
        frag.mCurrDeviceData = dd;
        BaseFragment.showFragment(activity, R.id.top_content_container, frag, false, 1);
    }

    public DeviceData mCurrDeviceData = null;

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setVisibleAppBar(false);
        View root = inflater.inflate(R.layout.fragment_search_event, container, false);
        View button = root.findViewById(R.id.appbar_left_base);
        button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The parent is notified before the fragment closes, so it learns of the cancel
                // even though this fragment is leaving.
                mParentFragment.onFragmentResult(mRequestCode, 0, null);
                closeFragment();

                // A failure while hiding the keyboard is ignored so it cannot block the back
                // navigation.
                try{
                    mEtSearch.hideKeyboard();
                }catch (Exception ignore){

                }
            }
        });

        mEtSearch = (ExEditText)root.findViewById(R.id.search_event_text);
        mEtSearch.addTextChangeListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the text through ExEditText rather than the callback's CharSequence, and
                // toggles the button on empty versus non-empty input.
                String txt = mEtSearch.getInputText();
                if(txt == null || txt.length() == 0){
                    mTvSearch.setEnabled(false);
                }else{
                    mTvSearch.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mTvSearch = (TextView)root.findViewById(R.id.search_event_search);
        // Starts disabled because the field is empty when the screen opens.
        mTvSearch.setEnabled(false);
        mTvSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String search_text = mEtSearch.getInputText();
                if(search_text != null && search_text.length() > 0){
                    try{
                        mEtSearch.hideKeyboard();
                    }catch (Exception ignore){
                    }
                    search(search_text);
                }else{
                    // With no text, passing null empties the list and hides the result area.
                    reloadEventList(null);
                }
            }
        });

        mFlEventListBase = (FrameLayout)root.findViewById(R.id.search_event_recyclerview_base);
        // Stays hidden until a search produces at least one event.
        mFlEventListBase.setVisibility(View.INVISIBLE);
        mRvEventList = (RecyclerView)root.findViewById(R.id.search_event_recyclerview);
        mRvEventList.setLayoutManager(new LinearLayoutManager(mParentActivity));
        mAdptEventHistory = new EventSearchHistoryAdapter(mParentActivity);
        mRvEventList.setAdapter(mAdptEventHistory);

        mEtSearch.showKeyboard();
        return root;
    }

    /**
     * Reuses the same list instance by clearing it, because the adapter keeps the reference it
     * receives in setData. Rows whose RAW_DATA fails to parse, or that parseLogData rejects, are
     * skipped; for example, three rows with one unparsable entry display two events.
     */
    private void reloadEventList(final List<ContentValues> list){
        if(mEventDataList == null) {
            mEventDataList = new ArrayList<>();
        }else{
            mEventDataList.clear();
        }

        if(list != null && list.size() > 0){
            for (ContentValues cv : list){
                GetTraceData.LogData ld = GetTraceData.LogData.parse(cv.getAsString("RAW_DATA"));

                if(ld != null){
                    EventHistoryData ehd = EventFragment.parseLogData(mParentActivity, mCurrDeviceData, ld, cv.getAsString("SAVED_USER_NAME"), cv.getAsString("SAVED_USER_IMAGE"));
                    if(ehd != null){
                        mEventDataList.add(ehd);
                    }
                }
            }
        }

        // The current input is handed to the adapter as the search word so that each row can be
        // bound with it.
        String txt = mEtSearch.getInputText();
        mAdptEventHistory.setData(mEventDataList, txt);

        if (mEventDataList.size() > 0) {
            mFlEventListBase.setVisibility(View.VISIBLE);
        } else {
            mFlEventListBase.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The query is scoped by device id and key slot; any exception, including a missing device,
     * leaves the previous results on screen.
     */
    private void search(final String key_word){
        try {
            String uid = mCurrDeviceData.keyData.getDeviceId();
            int slot = mCurrDeviceData.keyData.keySlot;
            reloadEventList(DatabaseManager.getInstance().selectSearchEvent(uid, slot, key_word));
        }catch (Exception ignore){
        }
    }

    /**
     * Fetched lazily and then shared by the show and hide helpers below.
     */
    private InputMethodManager mImm;
    private void showKeyboard(){
        if(mImm == null) {
            mImm = (InputMethodManager) mParentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        mImm.toggleSoftInput(InputMethodManager.SHOW_FORCED,1);
    }

    private void hideKeyboard(){
        if(mImm == null) {
            mImm = (InputMethodManager) mParentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        mImm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
    }
}
