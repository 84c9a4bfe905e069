/*
 * Runs a signal-strength check for a device reached through a bridge and draws the result as a
 * three-node chain (network, bridge, device) joined by two lines. Pressing the start button calls
 * getRSSI, which animates both lines and sends a device-control request through requestGetRSSI. A
 * returned transaction id starts delayed polling in requestGetResponse, and the polled report is
 * parsed for an "rssi=" value. The shared field mType holds the outcome and drives both
 * updateState, which redraws the views from it, and what the next button press does. The handler
 * fields also serve as in-flight guards, so each is cleared before its result is acted on.
 */
package com.alneza.smartliving.ui.main.deviceset;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.alneza.smartliving.common.Callback;
import com.alneza.smartliving.common.CallbackHandler;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.netprotocol.v2.v2handler.DeviceCtrlGetResponseHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.DeviceCtrlHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.V2Handler;
import com.alneza.smartliving.netprotocol.v2.v2protocol.DeviceCtrlData;
import com.alneza.smartliving.netprotocol.v2.v2protocol.DeviceCtrlRes;
import com.alneza.smartliving.netprotocol.v2.v2protocol.V2Res;
import com.alneza.smartliving.nprotocol.NMessageHelper;
import com.alneza.smartliving.ui.main.home.DeviceData;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

import org.json.JSONObject;

public class DeviceSetEtcRssiFragment extends BaseFragment {

    /**
     * Assigned by showFragment. Its keyData supplies bridge_bdaddr for the request and
     * module_bdaddr for the polling, so it must be set before the start button is pressed.
     */
    public DeviceData mDevice;

    private ImageView mIvLeftLine, mIvLeftLineImage, mIvRightLine, mIvRightLineImage;
    private ConstraintLayout mClDevice1State, mClDevice2State, mClDevice3State;
    private TextView mTvDevice3StateText, mTvChecking, mTvDesc, mTvStart;

    /**
     * Hold the frame animations of the two line images. getRSSI replaces them because updateState
     * can swap those images for static frames.
     */
    private AnimationDrawable mAnimLeft, mAnimRight;

    /*
    -1 = normal
    0= fail,
    1=low,
    2= good
    */
    public int mType = -1;

    /**
     * Builds the fragment by setting its fields directly rather than through arguments, then shows
     * it in R.id.top_content_container.
     */
    public static void showFragment(BaseActivity parentActivity, BaseFragment parentFragment, DeviceData device) {
        DeviceSetEtcRssiFragment senstiveFragment = new DeviceSetEtcRssiFragment();
        senstiveFragment.mParentActivity = parentActivity;
        senstiveFragment.mParentFragment = parentFragment;
        senstiveFragment.mDevice = device;
        BaseFragment.showFragment(parentActivity, R.id.top_content_container, senstiveFragment, false, 1);
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.device_set_rssi,null, false);

        mIvLeftLineImage = view.findViewById(R.id.device_set_rssi_bridge_left_line_image);
        // Casts the drawable that the layout gives the left line image. The cast needs that
        // drawable to be an AnimationDrawable, and the right line image below has the same
        // requirement.
        mAnimLeft = (AnimationDrawable)mIvLeftLineImage.getDrawable();
        mIvLeftLine = view.findViewById(R.id.device_set_rssi_bridge_left_line_bg);

        mIvRightLineImage = view.findViewById(R.id.device_set_rssi_bridge_right_line_image);
        mAnimRight = (AnimationDrawable)mIvRightLineImage.getDrawable();
        mIvRightLine = view.findViewById(R.id.device_set_rssi_bridge_right_line_bg);

        mClDevice1State = view.findViewById(R.id.device_set_rssi_bridge_device1);
        mClDevice2State = view.findViewById(R.id.device_set_rssi_bridge_device2);
        mClDevice3State = view.findViewById(R.id.device_set_rssi_bridge_device3);

        mTvDevice3StateText = view.findViewById(R.id.device_set_rssi_bridge_device3_state);
        mTvChecking = view.findViewById(R.id.device_set_rssi_bridge_checking);
        mTvDesc = view.findViewById(R.id.device_set_rssi_bridge_desc);
        mTvStart = view.findViewById(R.id.device_set_rssi_start);

        // These run after every view above is bound, since initUI and updateState read all of
        // them.
        initAppBar();
        initUI();
        initData();
        return view;
    }

    private void initAppBar() {
        setVisibleAppBar(true);
        setAppBarTheme(AppBar.AppBarTheme.LIGHT);
        setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE);

        setAppBarLeftImage(AppBar.LeftImageType.BACK, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceSetEtcRssiFragment.this.closeFragment();
            }
        });

        setAppBarTitle(getString(R.string.APP_BAR_TITLE_42_1));
        setVisibleAppBarShadow(true);
    }

    /**
     * Puts the screen into the state given by mType and binds the start button, whose action
     * depends on mType at click time. At -1 it starts a check; at 0 (failure) it resets to -1,
     * redraws and checks again; at 1 or 2 it closes the fragment. Calling this again only replaces
     * the listener.
     */
    private void initUI() {
        mTvChecking.setVisibility(View.INVISIBLE);
        mTvDevice3StateText.setVisibility(View.INVISIBLE);
        updateState();
        mTvStart.setOnClickListener((view) -> {
            if(mType == -1) {
                getRSSI();
            }
            else if(mType == 0) {
                mType = -1;
                initUI();
                getRSSI();
            }
            else if(mType == 1 || mType == 2) {
                DeviceSetEtcRssiFragment.this.closeFragment();
            }
        });
    }

    private void initData() {

    }

    private void getRSSI() {
        // Stays disabled until updateState runs with a result, so a second press cannot start
        // another check while one is pending.
        mTvStart.setEnabled(false);

        String bridgeBdAddress = mDevice.keyData.bridge_bdaddr;

        // Sent before the animations start. If a request is already in flight, requestGetRSSI
        // returns without sending, but the animations below still start.
        requestGetRSSI(mDevice.keyData, bridgeBdAddress);
        mTvChecking.setVisibility(View.VISIBLE);
        mTvDesc.setText(R.string.GUIDE_TEXT_42_5);

        // The image is reset to the animation resource and the drawable is fetched again, because
        // a finished check leaves a static frame such as hub_sensitivity_5 in this view.
        mIvLeftLineImage.setImageResource(R.drawable.hub_sensitivity_anim_left);
        mAnimLeft = (AnimationDrawable)mIvLeftLineImage.getDrawable();
        if(mAnimLeft != null)
            mAnimLeft.start();

        mIvRightLineImage.setImageResource(R.drawable.hub_sensitivity_anim_right);
        mAnimRight = (AnimationDrawable)mIvRightLineImage.getDrawable();
        if(mAnimRight != null)
            mAnimRight.start();
    }

    /**
     * Stops both animations and redraws all three nodes from mType. Any result, including failure,
     * draws the left line and the first two nodes as good; only the right line, the third node,
     * its label, the button text and the description differ by result. The -1 branch leaves the
     * button text and description as they were.
     */
    private  void updateState() {
        if(mAnimLeft != null)
            mAnimLeft.stop();

        if(mAnimRight != null)
            mAnimRight.stop();

        mTvChecking.setVisibility(View.INVISIBLE);

        if(mType == 0 || mType ==1 || mType == 2) {
            mIvLeftLineImage.setImageResource(R.drawable.hub_sensitivity_5);
            mIvLeftLine.setImageResource(R.drawable.hub_sensitivity_line_left_good);
            mClDevice1State.setBackgroundResource(R.drawable.hub_sensitivity_network_good);
            mClDevice2State.setBackgroundResource(R.drawable.hub_sensitivity_bridge_good);
        }
        else {
            mIvLeftLineImage.setImageResource(R.drawable.hub_sensitivity_anim_left);
            mIvLeftLine.setImageResource(R.drawable.hub_sensitivity_line_left_normal);
            mClDevice1State.setBackgroundResource(R.drawable.hub_sensitivity_network_normal);
            mClDevice2State.setBackgroundResource(R.drawable.hub_sensitivity_bridge_normal);
        }

        mTvDevice3StateText.setVisibility(View.VISIBLE);

        // Re-enabled here for every mType, which ends the disabled period started in getRSSI.
        mTvStart.setEnabled(true);
        if(mType == 0) {
            mIvRightLine.setImageResource(R.drawable.hub_sensitivity_line_right_failure);
            mIvRightLineImage.setImageResource(R.drawable.hub_sensitivity_10);
            mClDevice3State.setBackgroundResource(R.drawable.hub_sensitivity_failure);
            mTvDevice3StateText.setText(R.string.state_failure);
            mTvStart.setText(R.string.CTA_42_7);
            mTvDesc.setText(R.string.GUIDE_TEXT_42_6);
        }
        else if(mType == 1) {
            mIvRightLine.setImageResource(R.drawable.hub_sensitivity_line_right_bad);
            mIvRightLineImage.setImageResource(R.drawable.hub_sensitivity_8);
            mClDevice3State.setBackgroundResource(R.drawable.hub_sensitivity_bad);
            mTvDevice3StateText.setText(R.string.state_bad);
            mTvStart.setText(R.string.confirm);
            mTvDesc.setText(R.string.GUIDE_TEXT_42_8);
        }
        else if(mType == 2) {
            mIvRightLine.setImageResource(R.drawable.hub_sensitivity_line_right_good);
            mIvRightLineImage.setImageResource(R.drawable.hub_sensitivity_6);
            mClDevice3State.setBackgroundResource(R.drawable.hub_sensitivity_good);
            mTvDevice3StateText.setText(R.string.state_good);
            mTvStart.setText(R.string.confirm);
            mTvDesc.setText(R.string.GUIDE_TEXT_42_10);
        }
        else {
            mIvRightLine.setImageResource(R.drawable.hub_sensitivity_line_right_normal);
            mIvRightLineImage.setImageResource(R.drawable.hub_sensitivity_anim_right);
            mClDevice3State.setBackgroundResource(R.drawable.hub_sensitivity_normal);
            mTvDevice3StateText.setText("");
        }
    }

    /**
     * Refers to requestGetRSSI by name and parameter types, so the token refresh in onError can be
     * handed it together with the original arguments.
     */
    private Callback mRequestGetRSSICb = new Callback(this, "requestGetRSSI", new Class[]{KeyData.class, String.class});
    private DeviceCtrlHandler mDeviceCtrlHandler;
    /**
     * Sends the RSSI request to the bridge and turns the answer into either a polling run or a
     * failure. Only one request is in flight at a time: the handler field blocks new calls until
     * onResultOk or onError clears it.
     */
    public void requestGetRSSI(KeyData keyData, String bridgeBdAddress) {
        if (mDeviceCtrlHandler != null)
            return;

        mDeviceCtrlHandler = new DeviceCtrlHandler(getParentActivity(), getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                // Cleared before the result is handled, so a later check, such as the retry after
                // failure, can send a new request.
                mDeviceCtrlHandler = null;

                if (handler.m_res != null && handler.m_res instanceof DeviceCtrlRes) {
                    String mac = mDevice.keyData.module_bdaddr;

                    DeviceCtrlData rs = (DeviceCtrlData) handler.m_res.getData();
                    // A non-null transaction id means the result must be fetched later. Otherwise
                    // the code falls through to the failure state below.
                    if (rs.tid != null) {
                        mGetResponseCount = 0;
                        // Schedules requestGetResponse after a 5 * 1000 delay. The trailing
                        // arguments "rssi", rs.tid and mac line up with its tag, tid and macAddr
                        // parameters, and the listener below receives the outcome.
                        CallbackHandler.getInstance().runLaterOnce(mRequestGetResponseCb, 5 * 1000, new NMessageHelper.OnEventListener() {
                            @Override
                            public void onData(NetworkProtocolHandler handler, int target, int type, String data, Object object) {
                                if(data != null) {
                                    // The reported value is a comma-separated list. The first item
                                    // that starts with "rssi=" and parses as an integer decides
                                    // the result and returns; an item that fails to parse is
                                    // logged and the scan moves on.
                                    String[] items = data.split(",");
                                    if(items != null && items.length > 0) {
                                        for(String item : items) {
                                            if(item.startsWith("rssi=")) {
                                                try {
                                                    int rssi = Integer.parseInt(item.substring("rssi=".length()));
                                                    // Thresholds: below 150 is failure, 150 to 170
                                                    // inclusive is low, and above 170 is good. For
                                                    // example, "rssi=165" gives mType 1 and "rssi=171"
                                                    // gives mType 2.
                                                    if(rssi < 150) { //< 150 이면 Fail
                                                        mType = 0;

                                                        updateState();
                                                    }
                                                    else if(rssi <= 170) {
                                                        mType = 1; //low ~ 170:

                                                        updateState();
                                                    }
                                                    else {
                                                        mType = 2;

                                                        updateState();
                                                    }
                                                    return;
                                                }
                                                catch(Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                }

                                // Reached when data is null or no item yields a usable rssi value,
                                // which counts as failure.
                                mType = 0;

                                updateState();
                            }

                            @Override
                            public void onEvent(NetworkProtocolHandler handler, int result, int action, Object object) {
                                super.onEvent(handler, result, action, object);
                            }

                            @Override
                            public void onError(NetworkProtocolHandler handler, int result, int action, int reason, String message, Object object) {
                                mType = 0;

                                updateState();
                            }
                        }, "rssi", rs.tid, mac);
                        return;
                    }
                }
                mType = 0;

                updateState();
            }

            @Override
            public boolean onError(int errorCode, NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;

                // An expired token is not shown as a failure. The token is refreshed and mType
                // stays unchanged, so the screen keeps its checking state in the meantime.
                V2Res v2Res = (V2Res)handler.m_res;
                if (v2Res != null && v2Res.isExpiredToken()) {
                    V2Handler.requestRefreshToken(mParentActivity, getFragmentManager(), mRequestGetRSSICb, keyData, bridgeBdAddress);
                    return true;
                }
                mType = 0;

                updateState();
                return false;
            }
        });
        mDeviceCtrlHandler.requestGetRSSI(keyData, bridgeBdAddress);
    }

    private DeviceCtrlGetResponseHandler mGetResponseHandler;
    private Callback mRequestGetResponseCb = new Callback(this, "requestGetResponse", new Class[]{NMessageHelper.OnEventListener.class, String.class, String.class, String.class});
    private int mGetResponseCount = 0;
    /**
     * Polls for the response to transaction tid and reports to listener through onData with the
     * report's value, or through onError. mGetResponseCount counts the polls in the current run.
     * Each empty answer reschedules this method after a 3 * 1000 delay while the count is at most
     * 3, so a run makes at most four polls before giving up with action 102. The count is reset
     * when a value arrives, when the run gives up, and by requestGetRSSI before a new run.
     */
    public void requestGetResponse(final NMessageHelper.OnEventListener listener, String tag, String tid, String macAddr) {
        if(mGetResponseHandler != null)
            return;

        mGetResponseHandler = new DeviceCtrlGetResponseHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                // Cleared first so that the rescheduled call below is not blocked by its own
                // guard.
                mGetResponseHandler = null;
                mGetResponseCount++;
                if(handler != null && handler.m_res != null) {
                    String text = handler.m_res.get_TEXT();
                    try {
                        // Expects a JSON body with data.report and looks up a "value" key within
                        // report through V2Handler.recurseKeys. A missing data or report object
                        // throws and is reported through onError.
                        JSONObject jsonObject = new JSONObject(text);
                        jsonObject = jsonObject.getJSONObject("data");
                        jsonObject = jsonObject.getJSONObject("report");

                        String value = V2Handler.recurseKeys(jsonObject, "value");
                        if(value != null && value.length() > 0) {
                            if(listener != null)
                                listener.onData(handler,0,0, value,null);
                            mGetResponseCount = 0;
                        }
                        else {
                            if(mGetResponseCount <= 3)
                                CallbackHandler.getInstance().runLaterOnce(mRequestGetResponseCb, 3 * 1000, listener, tag, tid, macAddr);
                            else {
                                mGetResponseCount = 0;

                                if(listener != null)
                                    listener.onError(handler,0,102, 0, null, null);
                            }
                        }

                    } catch (Exception e) {
                        // Any parse failure ends the run at once, without another poll.
                        e.printStackTrace();
                        if(listener != null)
                            listener.onError(handler,0,0, 0, null, null);
                    }
                }
            }

            @Override
            public boolean onError(int errorCode, NetworkProtocolHandler handler) {
                // A transport error also ends the run without a retry. The listener passed from
                // requestGetRSSI then sets mType to 0.
                mGetResponseHandler = null;
                if(listener != null)
                    listener.onError(handler, 0, 0, 0,null,null);
                return false;
            }
        });
        // Only tid goes into the request; tag and macAddr are just carried along to any
        // rescheduled call.
        mGetResponseHandler.request(tid);
    }

}
