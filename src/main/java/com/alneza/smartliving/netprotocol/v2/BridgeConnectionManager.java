/*
 * Tracks, per device, whether a bridge connection is still alive, using one shared java.util.Timer
 * whose pending tasks sit in a map keyed by device id. startBridgeConnectionTimer sends a bridge
 * device read, then polls for its result by transaction id. A live status arms a timer for the
 * reported connection time, and anything else goes to onBridgeConnectionTimeout. That method
 * either sends a 74B5 stay-connected request and rearms a 20-second timer, or marks the device
 * disconnected and notifies the registered listeners. Timer expiries and polls are posted through
 * CallbackHandler via the Callback fields, and createInstance must run first because it stores the
 * Context and creates the Timer.
 */
package com.alneza.smartliving.netprotocol.v2;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.common.Callback;
import com.alneza.smartliving.common.CallbackHandler;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.key.KeyData;
import com.alneza.smartliving.netprotocol.v2.v2handler.DeviceCtrlGetResponseHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.DeviceCtrlHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.V2Handler;
import com.alneza.smartliving.netprotocol.v2.v2protocol.DeviceCtrlData;
import com.alneza.smartliving.netprotocol.v2.v2protocol.DeviceCtrlRes;
import com.alneza.smartliving.nprotocol.NMessageHelper;
import com.alneza.smartliving.ui.main.home.DeviceData;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class BridgeConnectionManager {

	private static final String TAG = "BridgeConnectionManager";
	private static final boolean mDebug = false;
	private static final boolean mShowLog = false;

	/**
	 * Single shared instance; getInstance creates it without calling initialize, so mContext and
	 * mTimer stay null until initialize runs.
	 */
	static BridgeConnectionManager mInstance;

	/**
	 * At most one pending task per device id, guarded by the instance lock in the synchronized
	 * methods and inside each task's run.
	 */
	static Map<String, TimerTask> mMapTimerTask;
	List<OnBridgeTimerListener> mLstBridgeTimerListener;

	private Timer mTimer;
	private Context mContext;
	private FragmentManager mManager;

	/**
	 * Non-null while a 74B5 request is pending; both receiver outcomes clear it so the next
	 * request can be sent.
	 */
	private DeviceCtrlHandler mStayConnectedHandler;

	/**
	 * Holds the pending bridge device read; both receiver outcomes clear it.
	 */
	private DeviceCtrlHandler mBridgeDeviceRead;

	/**
	 * Only the call that creates the instance stores the context, so once any instance exists,
	 * from either factory, later contexts are ignored.
	 */
	public static BridgeConnectionManager createInstance(Context context) {
		if (mInstance == null) {
			mInstance = new BridgeConnectionManager();
			mInstance.initialize(context);
		}
		return mInstance;
	}

	public static BridgeConnectionManager getInstance() {
		if (mInstance == null) {
			mInstance = new BridgeConnectionManager();
		}
		return mInstance;
	}

	public void initialize(Context context) {
		mContext = context;
		mTimer = new Timer();
	}

	public interface OnBridgeTimerListener {
		void onBridgeConnectionTimeout(final DeviceData deviceData);
	}

	/**
	 * Replaces any pending task for the same device id, cancelling the old one so each device has
	 * at most one timeout. When a task fires, it posts onBridgeConnectionTimeout with zero delay
	 * through mCbOnBridgeConnectionTimeout.
	 */
	public synchronized void addTimerTask(final DeviceData deviceData, long millisecond) {
		if (mMapTimerTask == null) {
			mMapTimerTask = new HashMap<String, TimerTask>();
		}
		final String deviceId = deviceData.keyData.getDeviceId();
		TimerTask addedTask = null;
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				CallbackHandler.getInstance().runLaterOnce(mCbOnBridgeConnectionTimeout, 0L, deviceData);
				synchronized (BridgeConnectionManager.this) {
					// Removes the entry only if it is still this task, so a newer task stored for
					// the same device after this one fired is left in place.
					if (mMapTimerTask.get(deviceId) == this) mMapTimerTask.remove(deviceId);
				}
			}
		};
		if ((addedTask = mMapTimerTask.get(deviceId)) != null) {
			addedTask.cancel();
			mMapTimerTask.remove(deviceId);
		}
		mMapTimerTask.put(deviceId, timerTask);
		mTimer.schedule(timerTask, millisecond);
	}

	/**
	 * Because a fired task removes its own entry, this becomes false once the timeout has run, not
	 * just after removeTimerTask.
	 */
	public synchronized boolean hasTimerTask(final DeviceData deviceData) {
		if (mMapTimerTask == null) return false;
		String deviceId = deviceData.keyData.getDeviceId();
		TimerTask addedTask = null;
		if ((addedTask = mMapTimerTask.get(deviceId)) != null) {
			return true;
		}
		return false;
	}

	public synchronized void removeTimerTask(final DeviceData deviceData) {
		if (mMapTimerTask == null) return;
		String deviceId = deviceData.keyData.getDeviceId();
		TimerTask addedTask = null;
		if ((addedTask = mMapTimerTask.get(deviceId)) != null) {
			addedTask.cancel();
			mMapTimerTask.remove(deviceId);
		}
	}

	/**
	 * Listeners are compared by identity, so adding the same object twice keeps a single entry.
	 */
	public void addOnBridgeTimerListener(OnBridgeTimerListener listener) {
		if (mLstBridgeTimerListener == null) {
			mLstBridgeTimerListener = new ArrayList<OnBridgeTimerListener>();
		}
		boolean found = false;
		if (mLstBridgeTimerListener != null && mLstBridgeTimerListener.size() > 0) {
			for(OnBridgeTimerListener onBridgeTimerListener : mLstBridgeTimerListener) {
				if (onBridgeTimerListener == listener) {
					found = true;
					break;
				}
			}
		}
		if (found == false) {
			mLstBridgeTimerListener.add(listener);
		}
	}

	public void deleteOnBridgeTimerListener(OnBridgeTimerListener listener) {
		if (mLstBridgeTimerListener != null && mLstBridgeTimerListener.size() > 0) {
			for (OnBridgeTimerListener onBridgeTimerListener : mLstBridgeTimerListener) {
				if (onBridgeTimerListener == listener) {
					// The break right after the removal matters: continuing the for-each over a
					// list just modified would throw ConcurrentModificationException.
					mLstBridgeTimerListener.remove(listener);
					break;
				}
			}
		}
	}

	public void removeAllOnBridgeTimerListener() {
		if (mLstBridgeTimerListener != null) {
			mLstBridgeTimerListener.clear();
		}
	}

	/**
	 * No timer is armed here; one is armed only after the device read reports a live connection.
	 */
	public void startBridgeConnectionTimer(final DeviceData deviceData) {
		requestNetBridgeDeviceRead(deviceData);
	}

	public void onBridgeConnectionTimeout(final DeviceData deviceData) {
		// In setting mode, the device is dropped only once the last touch is more than 30 seconds
		// old. A touch 40000 ms ago gives 40000 > 30000, so it disconnects; a touch 10000 ms ago
		// keeps it alive and rearms 20 seconds. A zero timestamp never disconnects in this branch.
		if (CommonInfo.getSettingMode(deviceData.keyData.getDeviceId())) {
			if (CommonInfo.LAST_TOUCH_TIMESTAMP != 0 && (System.currentTimeMillis() - CommonInfo.LAST_TOUCH_TIMESTAMP) > 30000L) {
				deviceData.setBridgeConnection(false);
				if (mLstBridgeTimerListener != null && mLstBridgeTimerListener.size() > 0) {
					for (OnBridgeTimerListener listener : mLstBridgeTimerListener) {
						listener.onBridgeConnectionTimeout(deviceData);
					}
				}
				return;
			}
			requestNet74B5StayConnected(deviceData.keyData, 25, null);
			addTimerTask(deviceData, 20000L);
		} else {
			// Outside setting mode one retry is allowed: timeoutCount goes from 0 to 1 with a
			// keep-alive request, and the next timeout disconnects, since the count is not reset
			// here.
			if (deviceData.timeoutCount == 0) {
				deviceData.timeoutCount++;
				requestNet74B5StayConnected(deviceData.keyData, 25, null);
				addTimerTask(deviceData, 20000L);
			} else {
				deviceData.setBridgeConnection(false);
				if (mLstBridgeTimerListener != null && mLstBridgeTimerListener.size() > 0) {
					for (OnBridgeTimerListener listener : mLstBridgeTimerListener) {
						listener.onBridgeConnectionTimeout(deviceData);
					}
				}
			}
		}
	}

	// 74B5 : 브릿지 연결 유지
	protected void requestNet74B5StayConnected(KeyData keyData, int bleConnTime, final NetworkProtocolHandlerReceiver receiver) {
		// While a request is pending, this returns without sending or calling the receiver.
		if (mStayConnectedHandler != null) return;
		// The fragment manager is fetched lazily from the main activity; if that throws, the trace
		// is printed and null is passed on to the handler.
		if (mManager == null) {
			try {
				mManager = SmartLivingApplication.getApp().getMainActivity()
						.getSupportFragmentManager();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		mStayConnectedHandler = new DeviceCtrlHandler(mContext, mManager, new NetworkProtocolHandlerReceiver() {
			@Override
			public void onResultOk(NetworkProtocolHandler handler) {
				mStayConnectedHandler = null;
				if (receiver != null) receiver.onResultOk(handler);
			}

			@Override
			public boolean onError(int errCode, NetworkProtocolHandler handler) {
				mStayConnectedHandler = null;
				if (receiver != null) return receiver.onError(errCode, handler);
				return false;
			}
		});
		mStayConnectedHandler.request74B5StayConnected(keyData, bleConnTime);
	}


	public void requestNetBridgeDeviceRead(final DeviceData deviceData) {
		if (mManager == null) {
			try {
				mManager = SmartLivingApplication.getApp().getMainActivity()
						.getSupportFragmentManager();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		mBridgeDeviceRead = new DeviceCtrlHandler(mContext, mManager, new NetworkProtocolHandlerReceiver() {
			@Override
			public void onResultOk(NetworkProtocolHandler handler) {
				mBridgeDeviceRead = null;
				// Only a DeviceCtrlRes whose data carries a tid leads to polling; every other
				// response falls through to the timeout handling.
				if (handler.m_res != null && handler.m_res instanceof DeviceCtrlRes) {
					String bdaddr = deviceData.keyData.module_bdaddr;
					DeviceCtrlData deviceCtrlData = (DeviceCtrlData) handler.m_res.getData();
					if (deviceCtrlData != null && deviceCtrlData.tid != null) {
						// Reset so the retry limit in requestDeviceCtrlGetResponse counts from
						// zero for this read.
						mDeviceCtrlGetResponseCount = 0;
						// After 500 ms the callback calls requestDeviceCtrlGetResponse with this
						// listener, the "BrdgRead" command, the tid and the module bdaddr.
						CallbackHandler.getInstance().runLaterOnce(mCbRequestDeviceCtrlGetResponse, 500L,
								new NMessageHelper.OnEventListener() {
									@Override
									public void onData(NetworkProtocolHandler handler, int errCode, int dataType, String notiData
											, Object aux) {
										// aux holds the bridge connection status, dataType the connection time in seconds
										if (aux instanceof Integer && ((Integer) aux).intValue() == 1) {
											int connTime = dataType;
											int gap = 0;
											// With gap 0 the full reported time is used: 30
											// seconds gives 30000 ms, and a negative time is
											// clamped to 0, so the timer fires at once.
											long delay = Math.max(0, connTime - gap) * 1000L;
											addTimerTask(deviceData, delay);
										} else {
											onBridgeConnectionTimeout(deviceData);
										}
									}

									@Override
									public void onError(NetworkProtocolHandler handler, int networkErrCode, int errCode
											, int dataType, String notiData, Object aux) {
										onBridgeConnectionTimeout(deviceData);
									}
								}, "BrdgRead", deviceCtrlData.tid, bdaddr, null);
						return;
					}
				}
				onBridgeConnectionTimeout(deviceData);
			}

			@Override
			public boolean onError(int errCode, NetworkProtocolHandler handler) {
				mBridgeDeviceRead = null;
				onBridgeConnectionTimeout(deviceData);
				return false;
			}
		});
		mBridgeDeviceRead.requestBridgeDeviceRead(deviceData.keyData);
	}

	public void requestDeviceCtrlGetResponse(final NMessageHelper.OnEventListener onEventListener, final String cmd
			, final String tid, final String bdaddr, final Object aux) {
		// Only one poll runs at a time; a second call is dropped and its listener is not called.
		if (mDeviceCtrlGetResponseHandler != null) {
			return;
		}
		if (mManager == null) {
			try {
				mManager = SmartLivingApplication.getApp().getMainActivity()
						.getSupportFragmentManager();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		mDeviceCtrlGetResponseHandler = new DeviceCtrlGetResponseHandler(mContext, mManager, new NetworkProtocolHandlerReceiver() {
			@Override
			public void onResultOk(NetworkProtocolHandler handler) {
				mDeviceCtrlGetResponseHandler = null;
				// Every successful response counts toward the retry limit, whatever its content.
				mDeviceCtrlGetResponseCount++;
				if (handler != null && handler.m_res != null) {
					String resultText = handler.m_res.get_TEXT();
					try {
						JSONObject jData = new JSONObject(resultText).getJSONObject("data");
						if (cmd.equals("BrdgRead")) {
							// A missing "data" or "ack" object throws a JSONException, which the
							// catch below reports as onError.
							String bleConnStatus = V2Handler.recurseKeys(jData.getJSONObject("ack"), "ble_conn_status");
							String bleConnTime = V2Handler.recurseKeys(jData.getJSONObject("ack"), "ble_conn_time");
							int dataType = 0;
							int status = 0;
							// A missing or non-numeric status stays 0, which the device read
							// listener treats as not connected; an unparsable time leaves dataType
							// at 0.
							if (bleConnStatus != null) {
								try {
									status = Integer.parseInt(bleConnStatus);
								} catch(Exception ex) {
									status = 0;
								}
							}
							if (bleConnTime != null) {
								try {
									dataType = Integer.parseInt(bleConnTime);
								} catch(Exception ex) {}
							}

							if (onEventListener != null) {
								// Passing status as aux boxes it to an Integer, which the
								// instanceof check in the device read listener relies on.
								onEventListener.onData(handler, 0, dataType, null, status);
							}
						}
						else {
							String value = V2Handler.recurseKeys(jData.getJSONObject("ack"), "value");
							if (value != null && value.length() > 0) {
								NMessageHelper.onNetData(handler, bdaddr, value, onEventListener);
							}
							else {
								// no value yet: poll again, giving up after a few retries
								if (mDeviceCtrlGetResponseCount <= 3) {
									// With the counter reset to 0 before the first poll, the first
									// three empty responses each retry after 2000 ms. The fourth
									// sees 4 > 3, resets the counter and reports error code 102.
									CallbackHandler.getInstance().runLaterOnce(mCbRequestDeviceCtrlGetResponse, 2000L, onEventListener
											, cmd, tid, bdaddr, null);
								}
								else {
									mDeviceCtrlGetResponseCount = 0;
									if (onEventListener != null) onEventListener.onError(handler, 0, 102, 0, null, null);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						if (onEventListener != null) onEventListener.onError(handler, 0, 0, 0, null, null);
					}
				}
			}

			@Override
			public boolean onError(int errCode, NetworkProtocolHandler handler) {
				// Clearing the guard here lets a later poll start after a failed one.
				mDeviceCtrlGetResponseHandler = null;
				if (onEventListener != null) onEventListener.onError(handler, 0, 0, 0, null, null);
				return false;
			}
		});
		mDeviceCtrlGetResponseHandler.request(tid);
	}

	/**
	 * Each Callback pairs this instance with a method name and its parameter classes; keep the
	 * string and classes in step with onBridgeConnectionTimeout and requestDeviceCtrlGetResponse
	 * if their signatures change.
	 */
	public Callback mCbOnBridgeConnectionTimeout = new Callback(this, "onBridgeConnectionTimeout", DeviceData.class);
	public Callback mCbRequestDeviceCtrlGetResponse = new Callback(this, "requestDeviceCtrlGetResponse"
			, NMessageHelper.OnEventListener.class, String.class, String.class, String.class, Object.class);

	private DeviceCtrlGetResponseHandler mDeviceCtrlGetResponseHandler;
	/**
	 * Shared by all polls, which is workable only because one poll runs at a time.
	 */
	private int mDeviceCtrlGetResponseCount;
	/**
	 * Both log helpers have empty bodies, so calls to them produce no output.
	 */
	private static void printLog(String strLog) {
	}
	private static void printError(String strLog) {
	}
}
