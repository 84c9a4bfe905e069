/*
 * Shows a searchable, letter-grouped list of lock models fetched from the server and returns the
 * one the user picks to the caller's ResultFragment. Shortly after the view is built, a
 * products-locks request runs. Its response is copied into Model objects and sorted by id, and
 * getAdapterData turns it into a flat list of section headers and rows plus the index entries held
 * in alphabet. Typing in the search box filters the sorted list by id and rebuilds both lists,
 * reusing the alphabet instance the adapter already holds. Picking a model reports RESULT_OK with
 * its id and code; the close button reports RESULT_CANCELED.
 */
package com.alneza.smartliving.ui.main.more;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.fragment.ResultFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving.commonui.view.ExEditText;
import com.alneza.smartliving.netprotocol.v2.v2handler.ProductsLocksHandler;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ProductsLocksData;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ProductsLocksRes;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ScModel;
import com.alneza.smartliving.ui.main.more.SelectModelAdapter.Model;
import com.alneza.smartliving.ui.main.more.SelectModelAdapter.ModelBase;
import com.alneza.smartliving.ui.main.more.SelectModelAdapter.OnSelectedModelListener;
import com.alneza.smartliving.ui.main.more.SelectModelAdapter.Section;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class SelectModelFragment extends BaseFragment {

    /**
     * Non-null only while a request is in flight; requestProductsLocks uses it to refuse a second
     * concurrent request.
     */
    ProductsLocksHandler mProductsLocksHandler;
    private  ExEditText         mEtSearch;
    private  ListView           mLvModelList;
    private  SelectModelAdapter mAdptModelList;
    private  AlphabetIndexer    mIndexer;

    private  ResultFragment     mResultFragment;

    /**
     * Every model from the last successful response, sorted by id in place.
     */
    private  List<SelectModelAdapter.Model> allModelList;
    /**
     * Models matching the current search, in the same sorted order; null until the first load,
     * which is how search ignores typing before data arrives.
     */
    private  List<SelectModelAdapter.Model> selectedModelList;

    // Indexer variables
    private List<Object[]> alphabet = new ArrayList<Object[]>();
    /**
     * Maps each group label to the adapter position of its header, refilled on every rebuild.
     */
    private HashMap<String, Integer> sections  = new HashMap<String, Integer>();


    /**************************************/
    // Common : on show, get instance
    /**************************************/
    public static void showFragment(BaseActivity activity, int resourceId, ResultFragment resultFragment, int requestCode) {
        // Fields are set on the new instance before it is shown, because the close and select
        // handlers need mResultFragment and mRequestCode.
        SelectModelFragment fragment = new SelectModelFragment();
        fragment.mParentActivity = activity;
        fragment.mResultFragment = resultFragment;
        fragment.mRequestCode    = requestCode;

        BaseFragment.showFragment(activity, resourceId, fragment, false, 1);
    }

    /**************************************/
    // Common : on create view
    /**************************************/
    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initAppBar();

        View rootView = inflater.inflate(R.layout.fragment_select_model, container, false);

        // 1. ui 변수 매핑
        mEtSearch      = (ExEditText)	 rootView.findViewById(R.id.model_picker_search);
        mLvModelList   = (ListView)   rootView.findViewById(R.id.model_picker_listview);
        // The adapter must exist before initUI, which registers the selection listener on it.
        mAdptModelList = new SelectModelAdapter(mParentActivity);
        mIndexer       = (AlphabetIndexer) rootView.findViewById(R.id.model_list_indexer);

        // 2. ui 설정
        // : init ui
        initUI();

        // 3. request products list (delay)
        rootView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs 200 ms after the view is created, through the view's message queue.
				requestProductsLocks();
			}
		}, 200);

        return rootView;
    }

    /**************************************/
    // Initializing : Init app bar
    /**************************************/
    private void initAppBar() {
        setVisibleAppBar(true);
        setVisibleAppBarShadow(true);
        setAppBarTheme(AppBar.AppBarTheme.LIGHT);
        setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE);

        setAppBarLeftImage(AppBar.LeftImageType.CLOSE, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel passes a null intent, so the receiver gets no extras.
                mResultFragment.onFragmentResult(mRequestCode, Activity.RESULT_CANCELED, null); // cancel
                closeFragment();
                mEtSearch.hideKeyboard();
            }
        });
        setAppBarTitle(getResources().getString(R.string.APP_BAR_TITLE_24_1));
    }

    /**************************************/
    // Initializing : Init ui
    /**************************************/
    private void initUI() {
        // search as the text changes
        mEtSearch.addTextChangeListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String inputText = mEtSearch.getInputText();

                // Every edit, including clearing the box, rebuilds the list; an empty keyword
                // matches every id because contains("") is true.
                search(inputText);
            }
        });

        // model list adapter listener
        mAdptModelList.setOnSelectedModelListener(new OnSelectedModelListener() {
            @Override
            public void onSelectedModel(final Model selectedModel) {
                Intent intent = new Intent();
                // The result carries only id and code; the other Model fields are not passed back.
                intent.putExtra("selId", selectedModel.id);
                intent.putExtra("selCode", selectedModel.code);

                mResultFragment.onFragmentResult(mRequestCode, Activity.RESULT_OK, intent); // ok
                // The toast is the localized message with the model id appended directly, with no
                // separator added.
                CommonUI.showToast(mParentActivity, getString(R.string.TOAST_POPUP_20_6)+selectedModel.id);
                closeFragment();
                mEtSearch.hideKeyboard();
            }
        });
    }

    /**************************************/
    // Search
    /**************************************/
    private void search(String keyword) {
        if (selectedModelList == null) return;

        // The filtered list is refilled in place from the sorted allModelList, so it keeps that
        // order and getAdapterData's grouping still holds.
        selectedModelList.clear();
        for (final Model model : allModelList) {
            // Case-insensitive substring match on id in the default locale; for example, keyword
            // "a1" matches ids "A10" and "XA1".
            if (model.id.toUpperCase().contains(keyword.toUpperCase())) {
                selectedModelList.add(model);
            }
        }

        // model list adapter
        List<ModelBase> adapterData = getAdapterData();
        // alphabet is the same list the adapter already holds, which getAdapterData has just
        // refilled in place.
        mAdptModelList.setData(adapterData, alphabet);
        mAdptModelList.notifyDataSetChanged();
    }

    /**
     * Builds the flat adapter list from selectedModelList and refills alphabet with one index entry
     * per letter. Models sharing a first letter must be adjacent, or that letter gets several
     * headers. Example: ids A1, A2 and B1 give [Section A, A1, A2, Section B, B1] and the entries
     * {"A", 0, 2} and {"B", 3, 4}.
     */
    private List<ModelBase> getAdapterData(){
        // Model list to adapter model list
        final List<ModelBase> adapterData = new ArrayList<ModelBase>();
        String previousLetter = null;
        // Matches one ASCII digit only, because matches() needs the whole one-character string to
        // fit.
        Pattern numberPattern = Pattern.compile("[0-9]");

        // Both index structures are cleared before the empty check, so an empty filter result also
        // leaves the adapter with no index entries.
        alphabet.clear();
        sections.clear();

        if (null == selectedModelList || 0 == selectedModelList.size()) return adapterData;

        // cnt holds the adapter position of the current group's header.
        int cnt = 0;
        for (final Model model : selectedModelList) {
             // get the first letter of the model id
             String firstLetter = model.id.substring(0, 1);
             // digits are grouped under "#"
             if (numberPattern.matcher(firstLetter).matches()) {
                  firstLetter = "#";
             }
             // if the current letter differs from the previous one, create a new section
             if (previousLetter != null && !firstLetter.equals(previousLetter)) {
                 // Closes the previous group with its label, its header position and the position
                 // of its last model row, which is the last item added so far.
                 Object[] objectPair = {
                         String.valueOf(previousLetter.toUpperCase(Locale.UK)), Integer.valueOf(cnt),
                         Integer.valueOf(adapterData.size() - 1)
                 };

                 alphabet.add(objectPair);
                 cnt = adapterData.size();
             }
             // if the current letter has changed, create a new header item and add it to the adapterData
             if (!firstLetter.equals(previousLetter)) {
                 // The header shows firstLetter unchanged, while the index label is upper-cased
                 // with Locale.UK.
                 adapterData.add(new Section(firstLetter));
                 sections.put(firstLetter, cnt);
             }

             adapterData.add(model);

            previousLetter = firstLetter;
        }
        // Closes the final group; previousLetter is non-null here whenever the list had at least
        // one model.
        if (previousLetter != null) {
            Object[] objectPair = {
                    String.valueOf(previousLetter.toUpperCase(Locale.UK)),
                    Integer.valueOf(cnt),
                    Integer.valueOf(adapterData.size() - 1)
            };
            alphabet.add(objectPair);
        }

        return adapterData;
    }

    /**************************************/
    // update model list
    /**************************************/
    private void updateModelList(List<Model> modelList) {
        /*************************/
        // 1. Model list setting
        /*************************/
        // 1) model list order by id
        Collections.sort(allModelList, new Comparator<Model>() {
            @Override
            public int compare(Model lhs, Model rhs) {
                return lhs.id.compareTo(rhs.id);
            }
        });
        // A separate copy, so filtering never removes entries from allModelList.
        selectedModelList = new ArrayList<Model>();
        selectedModelList.addAll(allModelList);

        // Model list to adapter model list
        final List<ModelBase> adapterData = getAdapterData();

        /*************************/
        // 2. Model list adapter, Indexer setting
        /*************************/
        mAdptModelList.setData(adapterData, alphabet);
        // Setting the adapter makes the list read the new data, so no notify call is needed here.
        mLvModelList.setAdapter(mAdptModelList);

        // The indexer is attached only after the list has its adapter.
        mIndexer.setListView(mLvModelList);
    }

    /**************************************/
    // Network
    /**************************************/
    private void requestProductsLocks() {
        // Ignores the call while an earlier request is still pending.
        if (null != mProductsLocksHandler) return;

        mProductsLocksHandler = new ProductsLocksHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler nph) {
                // Cleared first so a later call can start a new request; progress is hidden before
                // any of the checks below can return.
                mProductsLocksHandler = null;

                hideProgress();

                if (null == nph ||
                    null == nph.m_res ||
                    !(nph.m_res instanceof ProductsLocksRes)) {
                    return;
                }

                ProductsLocksData data = (ProductsLocksData)nph.m_res.getData();
                // A missing or empty list returns without changing what is shown, so earlier
                // results stay.
                if( data == null || data.lockModelList == null || data.lockModelList.length <= 0){
                    return;
                }

                // The existing list is cleared in place, and that same list is then passed to
                // updateModelList.
                if (null == allModelList) {
                    allModelList = new ArrayList<Model>();
                } else {
                    allModelList.clear();
                }
                // Model list <- data
                for (ScModel r : data.lockModelList) {
                    Model rs = new Model();
                    rs.id = r.lock_model_id;
                    rs.code = r.lock_model_code;
                    rs.type = r.lock_model_type;
                    rs.desc = r.lock_model_desc;
                    rs.voice = r.lock_model_voice;
                    rs.credential = r.lock_model_credential;

                    allModelList.add(rs);
                }

                // update model list
                updateModelList(allModelList);
            }

            @Override
            public boolean onError(int errorCode, NetworkProtocolHandler nph) {
                // Clears the pending handler so a later call is not blocked; nothing shown
                // changes.
                mProductsLocksHandler = null;
                hideProgress();

                return false;
            }
        });

        // Progress is shown before the request starts and hidden in both result paths.
        showProgress();
        mProductsLocksHandler.request();
    }
}
