/*
 * Shows a selectable list of Language values, one label per row with a marker on the selected row,
 * and sends the tapped language to the device as configuration parameter 5. A tap goes over the
 * network route when the device reports a bridge connection, otherwise over BLE. The marker moves
 * only when that route's success callback runs. mSelectedLanguagePos is the state shared by both
 * routes and by binding, and each success callback refreshes the whole list on the UI thread.
 */
package com.alneza.smartliving.ui.main.deviceset;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.netprotocol.v2.v2handler.DeviceCtrlHandler;
import com.alneza.smartliving.netprotocol.v2.v2protocol.DeviceCtrlData;
import com.alneza.smartliving.netprotocol.v2.v2protocol.DeviceCtrlRes;
import com.alneza.smartliving.nprotocol.BleDeviceManager;
import com.alneza.smartliving.nprotocol.NEvent;
import com.alneza.smartliving.nprotocol.NMessageHelper;
import com.alneza.smartliving.ui.main.DeviceSettingsFragment.Language;
import com.alneza.smartliving.ui.main.home.DeviceData;
import com.alneza.smartliving.ui.main.home.SelectItemViewHolder;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

import java.util.ArrayList;
import java.util.List;

public class SelectLanguageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "";
    private static final boolean mDebug = false;
    private static final boolean mShowLog = false;

    /**
     * Owned by the adapter: setData copies into it rather than keeping the caller's list. It is
     * null until data is first supplied.
     */
    private List<Language> mLstLanguage;

    /**
     * Index into mLstLanguage of the row showing the marker; -1 means none. Set by selectItem and
     * by the success callbacks.
     */
    private int mSelectedLanguagePos = -1;

    BaseActivity mParentActivity;
    BaseFragment mOwnerFragment;
    BaseFragment mParentFragment;


    /**
     * Non-null while a network request is pending; requestNet18SetConfigurationParam refuses to
     * start another until a callback clears it.
     */
    private DeviceCtrlHandler mDeviceCtrlHandler;
    DeviceData mDevice;

    /**
     * The constructor leaves mLstLanguage null, so data must be supplied through setData or
     * addData before rows can be bound.
     */
    public SelectLanguageAdapter(BaseActivity act, BaseFragment fragment, BaseFragment fragment1, DeviceData deviceData) {
        mParentActivity = act;
        mOwnerFragment = fragment;
        mParentFragment = fragment1;
        mDevice = deviceData;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.select_list_item_ul, parent, false);

        return new SelectItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        Language data = mLstLanguage.get(position);

        SelectItemViewHolder itemHolder = (SelectItemViewHolder) holder;

        // Ignored when the parent fragment's isEnabledTouch(500L) returns false. Otherwise the
        // tapped language's v code goes to the device as parameter 5, with the route chosen from
        // the device's connection type.
        itemHolder.mVwRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mParentFragment.isEnabledTouch(500L) == false) return;

                Language lang = mLstLanguage.get(position);

                int language = lang.v;

                if(mDevice.isBridgeConnection()) {
                    requestNet18SetConfigurationParam(5, language, position);
                } else {
                    requestBle18SetConfigurationParam(5, language, position);
                }
            }
        });

        // Maps each Language to its label resource. Any constant not listed falls back to the
        // language_no_voice label.
        int strId = R.string.language_no_voice;
        switch(data) {
            case KOREAN:
                strId = R.string.language_korean;
                break;

            case ENGLISH:
                strId = R.string.language_english;
                break;

            case CHINESE:
                strId = R.string.language_chinese;
                break;

            case PORTUGUESE:
                strId = R.string.language_portuguese;
                break;

            case SPANISH:
                strId = R.string.language_spanish;
                break;

            case TAIWANESE:
                strId = R.string.language_taiwanese;
                break;

            case TURKISH:
                strId = R.string.language_turkish;
                break;

            case RUSSIAN:
                strId = R.string.language_russian;
                break;

            case FRANCE:
                strId = R.string.language_french;
                break;

            case JAPANESE:
                strId = R.string.language_japanese;
                break;

            case HINDI:
                strId = R.string.language_hindi;
                break;

            default:
                strId = R.string.language_no_voice;
                break;
        }
        itemHolder.mTvName.setText(strId);

        // Every bound row is set either way, so a recycled row never keeps a stale marker.
        // INVISIBLE keeps the marker's space in the layout.
        if(position == mSelectedLanguagePos) {
            itemHolder.mBtnImage.setVisibility(View.VISIBLE);
        } else {
            itemHolder.mBtnImage.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {

        // Returns 0 while the list is null.
        if(mLstLanguage != null && mLstLanguage.size() > 0) {
            return mLstLanguage.size();
        }

        return 0;
    }

    private static final void printLog(String text) {
    }

    /**
     * Sets the marker to the first index holding lang, compared by reference, or to -1 if lang is
     * absent. It does not refresh the list, so the caller must notify. The list must already be
     * set.
     */
    public void selectItem(Language lang) {

        for(int i=0; i<mLstLanguage.size(); i++) {
            Language data = mLstLanguage.get(i);

            if(lang == data) {
                mSelectedLanguagePos = i;
                return;
            }
        }

        mSelectedLanguagePos = -1;
    }

    public void setData(List<Language> languages) {

        // Null or empty input is ignored and leaves the current contents in place. Otherwise the
        // contents are replaced with a copy of the given items.
        if(languages == null || languages.size() == 0) return;

        if(mLstLanguage == null) {
            mLstLanguage = new ArrayList<>();
        } else {
            mLstLanguage.clear();
        }

        mLstLanguage.addAll(languages);
    }

    /**
     * Appends one language, creating the list on first use; null is ignored. No refresh is
     * triggered.
     */
    public void addData(Language lang) {
        if(lang == null) return;

        if(mLstLanguage == null) {
            mLstLanguage = new ArrayList<Language>();
        }

        mLstLanguage.add(lang);
    }

    /**
     * Empties the list but leaves mSelectedLanguagePos as it was.
     */
    public void clearData() {
        if(mLstLanguage != null) {
            mLstLanguage.clear();
        }
    }

    /**
     * Sends the setting over BLE to the device's MAC address. On success the marker moves to
     * position, the list refreshes and a confirmation toast appears. onError does nothing, so the
     * old marker stays.
     */
    private void requestBle18SetConfigurationParam(int param, int value, final int position) {

        String macAddr = mDevice.keyData.getDeviceMacAddress();

        BleDeviceManager.getInstance().request18SetConfigurationParam(macAddr, param, value, new NEvent.OnEventListener() {

            @Override
            public void onData(String address, int cmdId, int value, String text, Object data) {

                // Assigned on the callback's thread, then the refresh is posted to the UI thread
                // because adapter views must be updated there.
                mSelectedLanguagePos = position;

                mParentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();

                        CommonUI.showToast(mParentActivity, R.string.TOST_POP_UP_43_7);
                    }
                });
            }

            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {

            }
        });
    }

    /**
     * Network route in two steps. The control request returns a tid, and the result is then
     * fetched through requestFirstDeviceCtrlGetResponse with the "1800Op" op, that tid and the
     * module's bdaddr. The progress indicator stays up until the final step or a failure.
     */
    private void requestNet18SetConfigurationParam(int param, int value, final int position) {


        // Drops the tap while an earlier request is still pending.
        if(mDeviceCtrlHandler != null) return;

        mDeviceCtrlHandler = new DeviceCtrlHandler(mParentActivity,
                mParentFragment.getFragmentManager(), new NetworkProtocolHandlerReceiver() {

            @Override
            public boolean onError(int stOp, NetworkProtocolHandler handler) {
                // Cleared on both outcomes so the next tap can start a new request.
                mDeviceCtrlHandler = null;
                mParentFragment.hideProgress();
                return false;
            }

            @Override
            public void onResultOk(NetworkProtocolHandler handler) {

                mDeviceCtrlHandler = null;

                if(handler.m_res != null) {
                    if(handler.m_res instanceof DeviceCtrlRes) {

                        String bdaddr = mDevice.keyData.module_bdaddr;

                        DeviceCtrlData data = (DeviceCtrlData)handler.m_res.getData();

                        // Only a DeviceCtrlRes carrying a tid leads to the follow-up fetch. Any
                        // other result falls through to hide the progress indicator without
                        // changing the selection.
                        if(data != null && data.tid != null) {
                            mParentFragment.requestFirstDeviceCtrlGetResponse(new NMessageHelper.OnEventListener() {

                                @Override
                                public void onData(NetworkProtocolHandler responseHandler, int msgType, int errorCode, String errorMessage, Object data) {
                                    mParentFragment.hideProgress();

                                    mSelectedLanguagePos = position;

                                    mParentActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            notifyDataSetChanged();
                                        }
                                    });
                                }

                                @Override
                                public void onError(NetworkProtocolHandler handler, int stOp, int msgType, int errorCode, String errorMessage, Object obj) {

                                    mParentFragment.hideProgress();
                                }
                            }, "1800Op", data.tid, bdaddr, (String) null);
                            // Returns without hiding the progress indicator; the follow-up
                            // callbacks hide it.
                            return;
                        }
                    }
                }

                mParentFragment.hideProgress();
            }
        });

        // Shown after the handler is built and before the request goes out, so each callback above
        // has a visible indicator to hide.
        mParentFragment.showProgress();

        mDeviceCtrlHandler.request18SetConfigurationParam(mDevice.keyData, param, value);
    }
}
