/*
 * Lets the user turn on, change or remove one visitor PIN code on a lock, with the fixed user
 * index 2 and schedule ID "0002". The device decides the route: Bluetooth calls through
 * BleDeviceManager, or a two-stage network exchange through DeviceCtrlHandler when the device uses
 * a bridge connection. Opening the screen reads the stored code (command 15). If a code exists, it
 * then reads the schedule status (5F) and, once per opening, the supported schedule slots (64).
 * Save sends either an add (12) with the typed digits or a delete (13), depending on the switch.
 * Callbacks share mUserCode, mUseCredential, mScheduleType and the static mScheduleSupportSlot,
 * and a custom number keyboard replaces the system soft input.
 */
package com.alneza.smartliving.ui.main.deviceset;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.alneza.smartliving.classes.AccountData;
import com.alneza.smartliving.common.CallbackHandler;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.view.AppBar;
import com.alneza.smartliving.commonui.view.ExEditText2;
import com.alneza.smartliving.commonui.view.NumberKeyboard;
import com.alneza.smartliving.netprotocol.v2.v2handler.DeviceCtrlHandler;
import com.alneza.smartliving.netprotocol.v2.v2protocol.DeviceCtrlData;
import com.alneza.smartliving.netprotocol.v2.v2protocol.DeviceCtrlRes;
import com.alneza.smartliving.nprotocol.BleDeviceInfo;
import com.alneza.smartliving.nprotocol.BleDeviceManager;
import com.alneza.smartliving.nprotocol.NEvent;
import com.alneza.smartliving.nprotocol.NMessageHelper;
import com.alneza.smartliving.nprotocol.NProtocolNormalDefaultListener;
import com.alneza.smartliving.nprotocol.pdu.AlarmReportData;
import com.alneza.smartliving.nprotocol.pdu.GetUserScheduleData;
import com.alneza.smartliving.nprotocol.pdu.SettingsData;
import com.alneza.smartliving.nprotocol.pdu.UserCodeData;
import com.alneza.smartliving.ui.main.home.DeviceData;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

import java.nio.charset.StandardCharsets;

/**
 * Instances are looked up by tag and reused, so the fields set in showFragment must be assigned
 * again on every opening before the view is built.
 */
public class DeviceSetPasswdVisitorFragment extends DeviceSetCredentialBaseFragment {
    private static final boolean mDebug = false;
    private static final boolean mShowLog = false;
    private static final String  TAG = "";

    /**
     * Request code that onFragmentResult matches when the schedule screen returns.
     */
    private static final int REQ_CODE_SCHEDULE_PASSWD_VISITOR	= 9102;
	private static final int NORMAL_SLOT = 2;
    /**
     * Static, so it is shared by every instance. showFragment resets it to null, and the first
     * schedule-slot reply fills it. While it is null, the schedule row does nothing.
     */
    static GetUserScheduleData mScheduleSupportSlot;

    /**
     * Passed unchanged to both schedule-status requests and to the schedule screen.
     */
    private String USER_ID = "0002";
    /**
     * Set to true by any switch toggle and by the duplicate-code alarm, and set to false right
     * after Save. updateSaveState uses it together with the typed length.
     */
    private boolean mCanSave = false;

    private NumberKeyboard mKeyboard;

    private LinearLayout mLlUseBase;
    private SwitchCompat mSwUsePasswd;

    private LinearLayout mLlSettingsBase;
    private ExEditText2 mEtVisitorPasswd;
    private EditText mEtVisitorPasswdWidget;
    private LinearLayout mLlScheduleBase;
    private TextView mTvScheduleStatus;
    private LinearLayout mLlScheduleInfoBase;
    private TextView mTvScheduleInfoText;
    private TextView mTvScheduleInfoTime;
    private TextView mTvShare;

    public BaseFragment mRootFragment;

    /**
     * True after a code is read or added, false after a delete. It is sent back to the parent as
     * the "state" extra, and it decides whether a code read or a focus return goes on to refresh
     * the schedule status.
     */
    private boolean mUseCredential = false;
    String mUserCode;
	int mStatus;
    int mMinPincodeLen;
    int mMaxPincodeLen;
    /**
     * Holds 1, 2 or 4. updateScheduleUI maps these to status texts, and the value is also passed
     * to the schedule screen. It starts at 1.
     */
    int mScheduleType = 1;
    private SettingsData.LockOperationMode mLockOpMode = SettingsData.LockOperationMode.NORMAL;
	DeviceData mDevice;
	/**
	 * Assigns every field before showing the fragment, because getContentView reads the device,
	 * parent and PIN length limits as soon as the view is created.
	 */
	public static void showFragment(BaseActivity parentActivity, BaseFragment rootFragment, BaseFragment parentFragment, int requestCode, SettingsData.LockOperationMode lockOpMode, DeviceData device, int minPinCodeLen, int maxPinCodeLen) {
        DeviceSetPasswdVisitorFragment	fragment = (DeviceSetPasswdVisitorFragment)parentActivity.getSupportFragmentManager().findFragmentByTag("DeviceSetPasswdVisitorFragment");
        if ( fragment == null ) {
        	fragment = new DeviceSetPasswdVisitorFragment();
        }
        fragment.mParentActivity = parentActivity;
        fragment.mRootFragment = rootFragment;
        fragment.mParentFragment = parentFragment;
        fragment.mRequestCode = requestCode;
        fragment.mLockOpMode = lockOpMode;
        fragment.mDevice = device;
        // Clearing the shared slot data makes this opening fetch it again, and keeps the schedule
        // row inactive until it arrives.
        mScheduleSupportSlot = null;
        
        fragment.mMinPincodeLen = minPinCodeLen;
        fragment.mMaxPincodeLen = maxPinCodeLen;

        showFragment(parentActivity, R.id.top_content_container, fragment, false, 1);
	}
    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wires the views in the order their listeners need. initData starts the first device
        // request, and initUI resets texts that the asynchronous replies fill in later.
        View rootView = inflater.inflate(R.layout.device_set_passwd_visitor, null, false);
        
        mLlUseBase = (LinearLayout) rootView.findViewById(R.id.device_set_passwd_visitor_use_base);
        // Clicking the whole row flips the switch. setChecked fires the switch listener below
        // first, and only then do the share-link and text changes here run.
        mLlUseBase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mSwUsePasswd.isChecked()) {
                    mSwUsePasswd.setChecked(false);
                    mTvShare.setVisibility(View.GONE);
                    // Clearing the field fires the TextWatcher, which re-evaluates the Save
                    // button.
                    mEtVisitorPasswdWidget.setText("");
                }else {
                    mSwUsePasswd.setChecked(true);
                    // The share link appears only if a code is already known and is at least the
                    // minimum length. For example, with mMinPincodeLen 4, a stored code of "12"
                    // keeps the link hidden.
                    if(mUserCode!=null && mUserCode.length() >= mMinPincodeLen) {
                        mTvShare.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        mSwUsePasswd = (SwitchCompat) rootView.findViewById(R.id.device_set_passwd_visitor_use_switch);
        // Turning the switch off runs updateUI(false, ...), which hides the settings area and
        // writes mUserCode back into the field. Any change of state marks the screen as savable.
        mSwUsePasswd.setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                                if (isChecked == false) {
                                    updateUI(isChecked, false);
                                }else {
                                    if (mUserCode != null
                                            && mUserCode.length() >= mMinPincodeLen) {
                                        mTvShare.setVisibility(View.VISIBLE);
                                    }
                                }

                                mCanSave = true;
                                updateSaveState();
                                // Shows or hides the PIN settings area so it follows the switch.
                                setVisibleScedule(isChecked);
                            }
                });

        mLlSettingsBase = (LinearLayout) rootView.findViewById(R.id.device_set_passwd_visitor_settings_base);

        mEtVisitorPasswd = (ExEditText2) rootView.findViewById(R.id.device_set_passwd_visitor_settings_passwd);
        mEtVisitorPasswdWidget = mEtVisitorPasswd.getEditTextWidget();
        // The upper limit comes from showFragment, so showFragment must run before the view is
        // inflated.
        mEtVisitorPasswd.setInputMaxLength(mMaxPincodeLen);
        // Suppresses the system soft input so that only NumberKeyboard edits the field.
        mEtVisitorPasswdWidget.setShowSoftInputOnFocus(false);
        mEtVisitorPasswdWidget.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Each time the field gains focus, a new keyboard is created with the shared
                    // action listener. Losing focus dismisses the current keyboard.
                    mKeyboard = NumberKeyboard.create(getParentActivity(), mUserPasswdOnKeyboardActionListener);
                    mKeyboard.show(getParentActivity().getWindow().getDecorView().getRootView());
                } else if (mKeyboard != null) {
                    mKeyboard.dismiss();
                }
            }
        });
        mEtVisitorPasswdWidget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getParentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides any system keyboard first. The custom keyboard is reopened only if one was
                // created earlier by a focus gain and is now hidden.
                imm.hideSoftInputFromWindow(mEtVisitorPasswdWidget.getWindowToken(), 0);

                if (mKeyboard != null && !mKeyboard.isShowing()) {
                    mKeyboard = NumberKeyboard.create(getParentActivity(), mUserPasswdOnKeyboardActionListener);
                    mKeyboard.show(getParentActivity().getWindow().getDecorView().getRootView());
                }
            }
        });
        mEtVisitorPasswdWidget.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Every edit, whether typed on the keyboard or set in code, re-evaluates whether
                // Save is enabled.
                updateSaveState();
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        mLlScheduleBase = (LinearLayout) rootView.findViewById(R.id.device_set_passwd_visitor_schedule_base);
        mLlScheduleBase.setVisibility(View.GONE);
        mLlScheduleBase.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The schedule screen opens only after slot data has arrived. The device, USER_ID,
                // current type and slot data are all passed along, and the screen answers through
                // onFragmentResult.
                if (mScheduleSupportSlot != null) {
                    DeviceSetPasswdScheduleFragment.showFragment(getParentActivity(), mRootFragment, DeviceSetPasswdVisitorFragment.this, REQ_CODE_SCHEDULE_PASSWD_VISITOR, 7, mScheduleType, mDevice, USER_ID, mScheduleSupportSlot);
                }
            }
        });
        mTvScheduleStatus = (TextView) rootView.findViewById(R.id.device_set_passwd_visitor_schedule_status);
        mLlScheduleInfoBase = (LinearLayout) rootView.findViewById(R.id.device_set_passwd_visitor_schedule_info);
        mTvScheduleInfoText = (TextView) rootView.findViewById(R.id.device_set_passwd_visitor_schedule_info_text);
        mTvScheduleInfoTime = (TextView) rootView.findViewById(R.id.device_set_passwd_visitor_schedule_info_time);
        mTvShare = (TextView) rootView.findViewById(R.id.device_set_passwd_visitor_share);

        getBackgroundHandler();

        // initAppBar must come before initData, because the Save button is disabled there before
        // any reply can enable it.
        initAppBar();
		initData();
        initUI();

        // Added again on resume and removed in onStop. Events from the lock reach this screen only
        // between view creation or resume and stop.
        BleDeviceManager.getInstance().addNProtocolNormalListener(mNProtocolNormalListener);

        return rootView;
    }

	@Override
	protected boolean isStaticFragment() {
		return true;
	}
	
    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // After the schedule screen reports success, the status is read again 300 ms later on the
        // background handler. The route follows the device's connection type: network for a
        // bridge, Bluetooth otherwise.
        if (requestCode == REQ_CODE_SCHEDULE_PASSWD_VISITOR && resultCode == Activity.RESULT_OK) {
            getBackgroundHandler().postDelayed(new Runnable() {
                @Override
				public void run() {
                    String connAddress = mDevice.keyData.getDeviceMacAddress();
					
					if (mDevice.isBridgeConnection()) {
						requestNet5FGetUserScheduleStatus(USER_ID);
					} else {
						requestBle5FGetUserScheduleStatus(connAddress, USER_ID);
					}
				}
			}, 300);
        }
        
        super.onFragmentResult(requestCode, resultCode, data);
    }
    @Override
    public void onStop() {
        super.onStop();
        
        // Paired with the add in onResume and in getContentView. While stopped, events from the
        // lock no longer reach this screen.
        BleDeviceManager.getInstance().removeNProtocolNormalListener(mNProtocolNormalListener);
	}

    @Override
    public void onDestroy() {
        try {
            // Hides the field's keyboard as the fragment is destroyed. Any exception is printed
            // and does not stop super.onDestroy.
            if (mEtVisitorPasswd != null) {
                mEtVisitorPasswd.hideKeyboard();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers the lock event listener again each time the screen resumes.
        BleDeviceManager.getInstance().addNProtocolNormalListener(mNProtocolNormalListener);
    }

    private void initAppBar() {
        setVisibleAppBar(true);
        setAppBarTheme(AppBar.AppBarTheme.LIGHT);
        setAppBarType(AppBar.AppBarType.L1_BUTTON_TITLE_TEXT);
        // On back, the parent gets RESULT_OK only if a non-empty code is known and the switch is
        // on. For example, the code "1234" with the switch off gives RESULT_CANCELED. The screen
        // then closes in either case.
        setAppBarLeftImage(AppBar.LeftImageType.BACK, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mParentFragment != null) {
                    Intent data = new Intent();
                    data.putExtra("state", mUseCredential);
					int resultCode = ((mUserCode != null && mUserCode.length() > 0)
							&& mSwUsePasswd.isChecked() == true) ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
					
                    mParentFragment.onFragmentResult(mRequestCode, resultCode, data);
                }
                closeFragment();
            }
        });
		
		setAppBarTitle(getString(R.string.APP_BAR_TITLE_31_1));
		setVisibleAppBarShadow(true);

        // Save adds the typed digits when the switch is on and deletes the code when it is off.
        // Each choice goes over the network for a bridge device and over Bluetooth otherwise.
        setAppBarRightText(R.string.save, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				String connAddress = mDevice.keyData.getDeviceMacAddress();

                if (mSwUsePasswd.isChecked()) {
                    String pinCode = mEtVisitorPasswdWidget.getText().toString();

					if (mDevice.isBridgeConnection()) {
						requestNet12AddOneUserCode(pinCode);
					} else {
						requestBle12AddOneUserCode(connAddress, pinCode);
					}
				} else {
					if (mDevice.isBridgeConnection()) {
						requestNet13DeleteOneUserCode();
					} else {
						requestBle13DeleteOneUserCode(connAddress);
					}
                }

                // Disables Save right away so the request is not sent twice. It is enabled again
                // only by a toggle, an edit that meets the rules, or the duplicate-code alarm.
                mCanSave = false;
                updateSaveState();
            }
        });
        // Save starts disabled until the first toggle or edit makes it valid.
        setAppBarRightTextEnabled(false);
    }

	/**
	 * Reads the stored code. The reply decides the switch state and whether the schedule requests
	 * follow.
	 */
	private void initData() {
		if (mDevice.isBridgeConnection()) {
			requestNet15GetOneUserCode();
		} else {
			String connAddress = mDevice.keyData.getDeviceMacAddress();
			
			requestBle15GetOneUserCode(connAddress);
		}
	}

    private void initUI() {
        // The hint is built from the minimum and maximum PIN lengths. This reads a string through
        // mParentFragment, so a parent must be set.
        String hint = mParentFragment.getString(R.string.HINT_TEXT_28_X1, mMinPincodeLen,mMaxPincodeLen);
        mEtVisitorPasswd.setInputHint(hint);

        mTvScheduleStatus.setText("");
        
        mLlScheduleInfoBase.setVisibility(View.GONE);
        mTvScheduleInfoText.setText("");
        mTvScheduleInfoTime.setText("");
        mTvShare.setVisibility(View.GONE);
    }

    /**
     * Despite the method name, this toggles the PIN settings area, not the schedule row.
     */
    private void setVisibleScedule(boolean isVisible) {
        mLlSettingsBase.setVisibility((isVisible) ? View.VISIBLE : View.GONE);
    }

    /**
     * Save is enabled in two cases: the typed text reaches the minimum length after a change, or a
     * code is known and the switch is off, which means a delete is pending. For example, with min
     * 4, text "123" and mUserCode null, Save stays disabled. With the switch off and mUserCode ""
     * (not null), Save is enabled.
     */
    private void updateSaveState() {
        String inputText = mEtVisitorPasswd.getInputText().toString();

        if (inputText != null && inputText.length() >= mMinPincodeLen && mCanSave){
            setAppBarRightTextEnabled(true);
        } else if(mUserCode != null && !mSwUsePasswd.isChecked()){
            setAppBarRightTextEnabled(true);
        } else {
            setAppBarRightTextEnabled(false);
        }
    }
	
    @Override
    public void onFocusChange(boolean gainFocus) {
		super.onFocusChange(gainFocus);
		
        // initUI clears the schedule status text and hides the share link each time focus returns.
        // The status text and the share link are then restored from the current state.
        if (gainFocus) {
            initUI();
            if (mUseCredential) {
                updateScheduleUI();
            }
            mTvShare.setVisibility((mSwUsePasswd.isChecked() && mUserCode != null && mUserCode.length() >= 4) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Callers include Bluetooth and network callbacks, so the work is posted to the UI thread. If
     * setChecked changes the switch, it also fires the switch listener, which sets mCanSave and
     * re-evaluates Save.
     */
    private void updateUI(final boolean using, final boolean enableSwitch) {
		getParentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
                mSwUsePasswd.setChecked(using);
                setVisibleScedule(using);

                mEtVisitorPasswd.setInputText(mUserCode);

				// Like the other share-link checks, this needs the switch on and a known code of
				// at least four characters.
				mTvShare.setVisibility((using && mUserCode!=null && mUserCode.length() >= 4) ? View.VISIBLE : View.GONE);

                // The listener is replaced on every call. It reads mUserCode when clicked, so it
                // always shares the latest code.
                mTvShare.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AccountData accountData = CommonInfo.getAccountData(mParentActivity);
						String name = "";

						if (accountData != null && accountData.name != null) {
							name = accountData.name;
						}
						
						// Uses an empty name when no account data or name is stored, then hands
						// the text to CommonUI.sendSMS with no recipient.
						String smsTxt = getString(R.string.pincode_share_01, name, mUserCode);
						CommonUI.sendSMS(mParentActivity, null, smsTxt);
					}
				});
			}
		});
    }

    /**
     * Posts to the UI thread because the delete callbacks that call this may run elsewhere.
     */
    private void updateAppBarRightEnabled(final boolean enabled) {
		getParentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
                setAppBarRightTextEnabled(enabled);
			}
		});
    }

    /**
     * Any type other than 2 or 4 shows the "always" text. The text is set on the UI thread because
     * Bluetooth callbacks call this.
     */
    private void updateScheduleUI() {
		getParentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int textResId = R.string.always;
				
				switch (mScheduleType) {
				case 2: 
					textResId = R.string.repeat_day;
					break;
				case 4: 
					textResId = R.string.period_use;
					break;
				case 1:
					textResId = R.string.always;
					break;
				}

                mTvScheduleStatus.setText(textResId);
            }
		});
    }

	/**
	 * Posted to the UI thread so that listener callbacks can call it from any thread.
	 */
	private void showToast(final String message) {
		getParentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CommonUI.showToast(getParentActivity(), message);
			}
		});
	}

    /**
     * KEYCODE_DELETE removes the last character. Any other action is treated as a character code
     * and appended; for example, action 0x35 appends "5". Both branches then move the cursor to
     * the end.
     */
    NumberKeyboard.OnKeyboardActionListener mUserPasswdOnKeyboardActionListener = new NumberKeyboard.OnKeyboardActionListener() {

        @Override
        public void onProcess(int action) {
            if (action == Keyboard.KEYCODE_DELETE) {
                String text = mEtVisitorPasswdWidget.getText().toString();
                
                // An empty field ignores delete, so substring is never called with a negative end.
                if (text.length() > 0) {
                    text = text.substring(0, text.length() -1);
                    
                    mEtVisitorPasswdWidget.setText(text);
                    mEtVisitorPasswdWidget.setSelection(text.length());
                }
            } else {
                String text = mEtVisitorPasswdWidget.getText().toString();
                text += Character.toString((char) action);
                
                mEtVisitorPasswdWidget.setText(text);

                // Reads the text back after setText, so the cursor index never goes past what the
                // widget actually holds.
                text = mEtVisitorPasswdWidget.getText().toString();
                mEtVisitorPasswdWidget.setSelection(text.length());
            }

        }

        @Override
        public void onFinish(int action) {
            if (mKeyboard != null) {
                mKeyboard.dismiss();
            }
        }
    };
	
    /**
     * Receives events from the lock while the screen is registered. Event type 49 shows a fixed
     * toast, and alarm type 113 is handled in onAlarmReportData.
     */
    private BleDeviceManager.NProtocolNormalListener mNProtocolNormalListener = new NProtocolNormalDefaultListener() {
        @Override
        public void onEvent(BleDeviceInfo bleDeviceInfo, final int eventType, int arg1, Object obj) {
            super.onEvent(bleDeviceInfo, eventType, arg1, obj);
			
			mParentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
                    if(eventType == 49) {
                        showToast("핀코드가 추가되었습니다.");
                    }
				}
			});
        }
		@Override
		public void onAlarmReportData(BleDeviceInfo bleDeviceInfo, final AlarmReportData adata) {
			super.onAlarmReportData(bleDeviceInfo, adata);
			
			getParentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// On alarm type 113, a fixed toast is shown, Save is re-enabled, the known
					// code is cleared and the share link is hidden, so an add can be retried.
					if (adata.alarmType == 113) {
						int alarmLevel = adata.alarmLevle;

                        showToast("핀코드가 중복되었습니다.");

                        mCanSave = true;
                        updateSaveState();

                        mUserCode = "";
                        mTvShare.setVisibility(View.GONE);
					}
				}
			});
        }
    };

    /**
     * Sends the add with the fixed arguments 2 and 1. If the request cannot be queued (res false),
     * onDisconnected is called.
     */
    public void requestBle12AddOneUserCode(String connAddress, final String passCode) {
        boolean res = BleDeviceManager.getInstance().request12AddOneUserCode(connAddress, 2, 1, passCode, new NEvent.OnEventListener() {
            @Override
            public void onData(String address, int cmdId, int value, String text, Object data) {
                // mUserCode becomes the sent code only once the lock confirms. updateUI then turns
                // the switch on and shows the field and share link.
                mUserCode = passCode;

                mUseCredential = true;
                updateUI(mUseCredential, true);
            }

            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
                onBleError(errorCode);

                // A failed add clears the known code, so the share link and the back result treat
                // the slot as empty.
                mUserCode = "";
            }
			
        });

        if (res == false) {
            onDisconnected(connAddress);
        }
    }

    /**
     * Deletes the code for index 2. On success, the code is cleared, the switch is turned off and
     * Save is disabled, since nothing is left to delete.
     */
    public void requestBle13DeleteOneUserCode(String connAddress) {
        boolean res = BleDeviceManager.getInstance().request13DeleteUserCode(connAddress, 2, new NEvent.OnEventListener() {
            @Override
            public void onData(String address, int cmdId, int value, String text, Object data) {
                mUserCode = "";
                mStatus = 1;

                mUseCredential = false;
                updateUI(mUseCredential, false);

                updateAppBarRightEnabled(false);
            }

            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
                onBleError(errorCode);
            }

        });
        
        if (res == false) {
            onDisconnected(connAddress);
        }
    }

	/**
	 * Reads the code stored at index 2. If this read fails, the parent gets result code 1 and the
	 * screen closes, because the screen cannot show a state it never loaded.
	 */
	public void requestBle15GetOneUserCode(final String connAddress) {
		boolean res = BleDeviceManager.getInstance().request15GetOneUserCode(connAddress, 2, new NEvent.OnEventListener() {
			@Override
			public void onData(String address, int cmdId, int value, String text, Object data) {
				// When data is not UserCodeData, mUseCredential keeps its earlier value, and that
				// value still decides whether the schedule status is requested.
				if (data instanceof UserCodeData) {
					UserCodeData userCodeData = (UserCodeData) data;
					
					if (userCodeData != null) {
						mStatus = userCodeData.userStatus;
						// The lock returns the code as bytes, which are decoded as US-ASCII
						// digits.
						mUserCode = new String(userCodeData.userCode, StandardCharsets.US_ASCII);
						mUseCredential = true;
					} else {
						mUseCredential = false;
					}
					
					updateUI(mUseCredential, false);
                }

				// When a code exists, the schedule status is read 300 ms later on the background
				// handler, and its reply may go on to read the slot data.
				if (mUseCredential) {
                    getBackgroundHandler().postDelayed(new Runnable() {
                        @Override
						public void run() {
                            requestBle5FGetUserScheduleStatus(connAddress, USER_ID);
                        }
					}, 300);
				}
			}

			@Override
			public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
				if (mParentFragment != null) {
					mParentFragment.onFragmentResult(mRequestCode, 1, null);
				}
				closeFragment();
			}
			
		});
		
		if (res == false) {
			onDisconnected(connAddress);
		}
	}

    public void requestBle5FGetUserScheduleStatus(final String connAddress, String uid) {
        boolean res = BleDeviceManager.getInstance().request5FGetUserScheduleStatus(connAddress, uid, new NEvent.OnEventListener() {
            @Override
            public void onData(String address, int cmdId, int value, String text, Object data) {
                // schedule flags: 0x80 repeat, 0x40 period, 0x20 keeps the current type
                if ((value & 0x80) == 0x80) {
                    mScheduleType = 2;
                } else if ((value & 0x40) == 0x40) {
                    mScheduleType = 4;
                } else if ((value & 0x20) == 0x20) {
                } else {
                    mScheduleType = 1;
                }
                updateScheduleUI();

                // Slot data is fetched only once per opening. After it arrives, later status reads
                // skip this request.
                if (mScheduleSupportSlot == null) {
                    requestBle64GetUserSchedules(connAddress);
                }
            }

            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
            }
        });

        if (res == false) {
            onDisconnected(connAddress);
        }
    }
	
    /**
     * The reply fills the shared slot data that the schedule row needs before it will open its
     * screen. Any other reply type and any error are ignored.
     */
    public void requestBle64GetUserSchedules(String connAddress) {
        boolean res = BleDeviceManager.getInstance().request64GetUserSchedules(connAddress, new NEvent.OnEventListener() {
            @Override
            public void onData(String address, int cmdId, int value, String text, Object data) {
                if (data instanceof GetUserScheduleData) {
                    mScheduleSupportSlot = (GetUserScheduleData) data;
                }
            }

            @Override
            public void onError(String address, int cmdId, int errorCode, int detail, String text, Object data) {
            }

        });
        
        if (res == false) {
            onDisconnected(connAddress);
        }
    }

	/**
	 * Non-null while a network request is in flight. Every requestNet method returns at once if it
	 * is set, so only one runs at a time. Each response handler clears it first, so the next
	 * request in a chain can start from inside the reply.
	 */
	private DeviceCtrlHandler	mDeviceCtrlHandler;

	/**
	 * Runs in two stages. DeviceCtrlHandler sends the add and returns a tid, then
	 * mCbRequestDeviceCtrlGetResponse runs once after 500 ms with that tid and the "1200Op" tag to
	 * fetch the result. The progress indicator is shown before sending and hidden on every way
	 * out.
	 */
	public void requestNet12AddOneUserCode(final String passCode) {
		if (mDeviceCtrlHandler != null) {
			return;
		}
		
		mDeviceCtrlHandler = new DeviceCtrlHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
				@Override
				public void onResultOk(NetworkProtocolHandler handler) {
					mDeviceCtrlHandler = null;
					
					if (handler.m_res != null && (handler.m_res instanceof DeviceCtrlRes)) {
						// The network route identifies the lock by module_bdaddr, while the
						// Bluetooth route uses getDeviceMacAddress.
						String connAddress = mDevice.keyData.module_bdaddr;
						DeviceCtrlData data = (DeviceCtrlData)handler.m_res.getData();
						
						// Without a tid there is nothing to poll, so the exchange ends here and
						// only the progress indicator is hidden.
						if (data == null || data.tid == null) {
							hideProgress();
							return;
						}

						NMessageHelper.OnEventListener nmOnEventListener = new NMessageHelper.OnEventListener() {
							@Override
							public void onData(NetworkProtocolHandler nHandler, int reqType, int nmRequestCode, String nmResponseCode, Object obj) {
								hideProgress();

								mUserCode = passCode;
								mUseCredential = true;
								updateUI(mUseCredential, true);
							}

							@Override
							public void onError(NetworkProtocolHandler nHandler, int reqType, int nmRequestCode, int errorCode, String errorMsg, Object obj) {
								hideProgress();

								onNetError(nmRequestCode);
							}
						};

                        CallbackHandler.getInstance().runLaterOnce(mCbRequestDeviceCtrlGetResponse, 500, nmOnEventListener,
                        "1200Op", data.tid, connAddress,null);
					}
				}

				@Override
				public boolean onError(int errCode, NetworkProtocolHandler handler) {
					mDeviceCtrlHandler = null;

					hideProgress();

                    // A failed first stage clears the known code, just as a failed Bluetooth add
                    // does.
                    mUserCode = "";
					return false;
				}
			}
		);

		showProgress();
		mDeviceCtrlHandler.request12AddOneUserCode(mDevice.keyData, 2, 1, passCode);
	}

    /**
     * Same two-stage exchange as the add, with the "1300Op" tag. On success it clears the code,
     * turns the switch off and disables Save.
     */
    public void requestNet13DeleteOneUserCode() {
        if (mDeviceCtrlHandler != null) {
            return;
        }
		
		mDeviceCtrlHandler = new DeviceCtrlHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;
				
				if (handler.m_res != null && (handler.m_res instanceof DeviceCtrlRes)) {
					String connAddress = mDevice.keyData.module_bdaddr;
					DeviceCtrlData data = (DeviceCtrlData)handler.m_res.getData();
							
					if (data == null || data.tid == null) {
						hideProgress();
						return;
					}

					NMessageHelper.OnEventListener nmOnEventListener = new NMessageHelper.OnEventListener() {
						@Override
						public void onData(NetworkProtocolHandler nHandler, int reqType, int nmRequestCode, String nmResponseCode, Object obj) {
							hideProgress();

                            mUserCode = "";
                            mStatus = 1;

                            mUseCredential = false;
                            updateUI(mUseCredential, false);

							updateAppBarRightEnabled(false);
						}

						@Override
						public void onError(NetworkProtocolHandler nHandler, int reqType, int nmRequestCode, int errorCode, String errorMsg, Object obj) {
							hideProgress();

							onNetError(nmRequestCode);
						}
					};

                    CallbackHandler.getInstance().runLaterOnce(mCbRequestDeviceCtrlGetResponse, 500, nmOnEventListener, "1300Op", data.tid, connAddress,null);
                }
            }

            @Override
            public boolean onError(int errCode, NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;
				
                hideProgress();
                
                return false;
            }
            
        });
		
        showProgress();
        mDeviceCtrlHandler.request13DeleteUserCode(mDevice.keyData, 2); 
    }

	/**
	 * Reads the code through the same two-stage exchange with the "1500Op" tag. If the reply shows
	 * a code, the progress indicator stays up and the chain goes on to the schedule status.
	 * Otherwise the indicator is hidden here.
	 */
	public void requestNet15GetOneUserCode() {
		if (mDeviceCtrlHandler != null) {
			return;
		}
		
		mDeviceCtrlHandler = new DeviceCtrlHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
				@Override
				public void onResultOk(NetworkProtocolHandler handler) {
					mDeviceCtrlHandler = null;
					
					if (handler.m_res != null && (handler.m_res instanceof DeviceCtrlRes)) {
						String connAddress = mDevice.keyData.module_bdaddr;
						DeviceCtrlData data = (DeviceCtrlData)handler.m_res.getData();
						
						if (data == null || data.tid == null) {
							hideProgress();
							return;
						}

						NMessageHelper.OnEventListener nmOnEventListener = new NMessageHelper.OnEventListener() {
							@Override
							public void onData(NetworkProtocolHandler nHandler, int reqType, int nmRequestCode, String nmResponseCode, Object obj) {
								if (obj instanceof UserCodeData) {
									UserCodeData userCodeData = (UserCodeData) obj;

									if (userCodeData != null) {
										mStatus = userCodeData.userStatus;
										mUserCode = new String(userCodeData.userCode, StandardCharsets.US_ASCII);

										mUseCredential = true;
									} else {
										mUseCredential = false;
									}
									
									updateUI(mUseCredential, false);
								}

								// mUseCredential keeps its earlier value when the reply is not
								// UserCodeData. Whichever value it holds decides whether the chain
								// continues.
								if (mUseCredential) {
									requestNet5FGetUserScheduleStatus(USER_ID);
								} else {
									hideProgress();
								}
							}

							@Override
							public void onError(NetworkProtocolHandler nHandler, int reqType, int nmRequestCode, int errorCode, String errorMsg, Object obj) {
								// A failed read sends the parent result code 1 and closes the
								// screen, as the Bluetooth read does.
								hideProgress();
								
								if (mParentFragment != null) {
									mParentFragment.onFragmentResult(mRequestCode, 1, null);
								}
								closeFragment();
							}
						};

                        CallbackHandler.getInstance().runLaterOnce(mCbRequestDeviceCtrlGetResponse, 500, nmOnEventListener, "1500Op", data.tid, connAddress, null);
                    }
                }

                @Override
                public boolean onError(int errCode, NetworkProtocolHandler handler) {
                    mDeviceCtrlHandler = null;
                    
                    hideProgress();
                    
                    return false;
                }
            }
		);
        
        showProgress();
        mDeviceCtrlHandler.request15GetOneUserCode(mDevice.keyData, 2);
    }

    /**
     * Uses the same two-stage exchange with the "5F00Op" tag. The reply carries the schedule flags
     * in nmRequestCode, and they are decoded with the same bit order as the Bluetooth reply.
     */
    public void requestNet5FGetUserScheduleStatus(String uid) {
        if (mDeviceCtrlHandler != null) {
            return;
        }
		
		mDeviceCtrlHandler = new DeviceCtrlHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;
				
				if (handler.m_res != null && (handler.m_res instanceof DeviceCtrlRes)) {
					String connAddress = mDevice.keyData.module_bdaddr;
					DeviceCtrlData data = (DeviceCtrlData)handler.m_res.getData();
							
					if (data == null || data.tid == null) {
						hideProgress();
						return;
					}
					
					NMessageHelper.OnEventListener nmOnEventListener = new NMessageHelper.OnEventListener() {
						@Override
						public void onData(NetworkProtocolHandler nHandler, int reqType, int nmRequestCode, String nmResponseCode, Object obj) {
							// For example, an nmRequestCode of 0x40 gives type 4. With only bit
							// 0x20 set, the previous type is kept.
							if ((nmRequestCode & 0x80) == 0x80) {
								mScheduleType = 2;
							} else if ((nmRequestCode & 0x40) == 0x40) {
								mScheduleType = 4;
							} else if ((nmRequestCode & 0x20) == 0x20) {
							} else {
								mScheduleType = 1;
							}
							updateScheduleUI();

							// Continues to the slot request if slot data is still missing.
							// Otherwise this is the end of the chain, so the progress indicator is
							// hidden.
							if (mScheduleSupportSlot == null) {
								requestNet64GetUserSchedules();
							} else {
								hideProgress();
							}
						}

						@Override
						public void onError(NetworkProtocolHandler nHandler, int reqType, int nmRequestCode, int errorCode, String errorMsg, Object obj) {
							hideProgress();
						}
					};
					
                    CallbackHandler.getInstance().runLaterOnce(mCbRequestDeviceCtrlGetResponse, 500, nmOnEventListener, "5F00Op", data.tid, connAddress,null);
                }
            }

            @Override
            public boolean onError(int errCode, NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;
				
                hideProgress();
                
                return false;
            }
            
        });
		
        showProgress();
        mDeviceCtrlHandler.request5FGetUserScheduleStatus(mDevice.keyData, uid); 
    }

    /**
     * The first reply can already carry the encoded message in msg.control[0].value, which is
     * parsed at once. If it does not, the result is polled by tid, the same as for the other
     * commands.
     */
    public void requestNet64GetUserSchedules() {
        if (mDeviceCtrlHandler != null) {
            return;
        }
		
        mDeviceCtrlHandler = new DeviceCtrlHandler(mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;
				
				if (handler.m_res != null && (handler.m_res instanceof DeviceCtrlRes)) {
					String connAddress = mDevice.keyData.module_bdaddr;
					DeviceCtrlData data = (DeviceCtrlData)handler.m_res.getData();
							
					if (data == null) {
						hideProgress();
						return;
					}
					
					if (data.msg != null && data.msg.control != null && data.msg.control.length > 0) {
						String msgContent = data.msg.control[0].value;

						if (msgContent != null && msgContent.length() > 0) {
							// NMessageHelper.onNetData parses the inline message and reports to
							// the shared slot listener, just as a polled reply would.
							NMessageHelper.onNetData(handler, connAddress, msgContent, m64GetUserSchedulesListener);
						} else {
							hideProgress();
						}
					} else {
						// A tid of "0" or null means there is nothing to poll, so the exchange
						// stops and only the progress indicator is hidden.
						if (data.tid != null && data.tid.equals("0") == false) {
							CallbackHandler.getInstance().runLaterOnce(mCbRequestDeviceCtrlGetResponse, 500, m64GetUserSchedulesListener, "6400Op", data.tid, connAddress,null);
						} else {
							hideProgress();
						}
					}
				}
            }

            @Override
            public boolean onError(int errCode, NetworkProtocolHandler handler) {
                mDeviceCtrlHandler = null;
				
                hideProgress();
                
                return false;
            }
            
        });

        showProgress();
        mDeviceCtrlHandler.request64GetUserSchedules(mDevice.keyData);
    }

    /**
     * Shared by the inline and the polled paths of the slot request. It ends the network chain by
     * hiding the progress indicator, and it stores the slot data only when the object has the
     * expected type.
     */
    NMessageHelper.OnEventListener m64GetUserSchedulesListener = new NMessageHelper.OnEventListener() {
        @Override
        public void onData(NetworkProtocolHandler nHandler, int reqType, int nmRequestCode, String nmResponseCode, Object obj) {
            hideProgress();

            if (obj instanceof GetUserScheduleData) {
                mScheduleSupportSlot = (GetUserScheduleData) obj;
            }
        }

        @Override
        public void onError(NetworkProtocolHandler nHandler, int reqType, int nmRequestCode, int errorCode, String errorMsg, Object obj) {
            hideProgress();
        }
    };

    private void onBleError(int errorCode) {
	}
	
    private void onNetError(int errorCode) {
	}
	
	private void onDisconnected(String connAddress) {
    }

    /**
     * Logs at debug level when mDebug is set and at verbose level when only mShowLog is set. Both
     * are false here, so nothing is written.
     */
    private static final void printLog(String message) {
		if (mDebug || mShowLog) {
			if (mDebug) {
				Log.d(TAG, message);
			} else {
				Log.v(TAG, message);
			}
		}
	}
}
