/*
 * Shows a device's event history screen: a pager of five-day strips reaching back from today, a
 * month header, and a list of decoded lock events for the chosen day. Events come from three
 * sources that all end in the local database: trace packets read over BLE (the request callback
 * stores the first packet and the registered listener stores each trace packet it receives), log
 * records fetched through the network module handler, and rows already stored. Each raw log record
 * is decoded by the static parseLogData into an EventHistoryData with a type, object, user and
 * message, then stored and shown again through reloadData and EventHistoryDataTask. Dates map to a
 * fixed index space of 50000 days, where index 49999 is mToday and pager page 9999 holds the five
 * days ending today.
 */
package com.alneza.smartliving.ui.main.event;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alneza.smartliving.classes.AccountData;
import com.alneza.smartliving.classes.CredentialInfo;
import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.common.DatabaseManager;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.group.GroupData;
import com.alneza.smartliving.group.GroupManager;
import com.alneza.smartliving.netprotocol.v2.v2handler.ModuleLogHandler;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ModuleLogData;
import com.alneza.smartliving.netprotocol.v2.v2protocol.ModuleLogRes;
import com.alneza.smartliving.nprotocol.BleDeviceInfo;
import com.alneza.smartliving.nprotocol.BleDeviceManager;
import com.alneza.smartliving.nprotocol.NCrypto;
import com.alneza.smartliving.nprotocol.NEvent;
import com.alneza.smartliving.nprotocol.NMessage;
import com.alneza.smartliving.nprotocol.NProtocolNormalDefaultListener;
import com.alneza.smartliving.nprotocol.pdu.AlarmReportData;
import com.alneza.smartliving.nprotocol.pdu.GetTraceData;
import com.alneza.smartliving.ui.main.home.DeviceData;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EventFragment extends BaseFragment {

    /**
     * Request code handed to EventSearchFragment when the search button opens it.
     */
    private static final int REQCODE_SEARCH = 101;
    /**
     * Device whose events are shown; showFragment sets it before the fragment is displayed, and
     * its keyData (device id, key slot, MAC address, module address) is read by almost every load
     * path, so it must be set once the view is built.
     */
    public DeviceData mCurrDeviceData = null;
    public BaseFragment mRootFragment;
    /* ====================
     *       UI
     * ==================== */
    private RelativeLayout mRlAppBarBack;
    /**
     * Month header shown as yyyy.MM; updatedYYYYdd rewrites it for the selected day or for the
     * newest day of the page the pager lands on, and tapping it opens the date picker.
     */
    protected TextView mTvSelectedDateYYYYmm;
    /**
     * Tapping this view jumps back to today's page and reloads today's events when the database
     * returns any for now.
     */
    protected TextView mTvSearchKeyword;
    private SwipeRefreshLayout mSrReflesh;
    /**
     * Container whose visibility reloadEventList switches: visible with at least one event,
     * invisible otherwise.
     */
    private FrameLayout mEventHistoryListBase;
    protected RecyclerView mEventHistoryListView = null;
    /**
     * Created empty in getContentView; reloadData does nothing while it is null.
     */
    private EventHistoryAdapter mAdptEventHistory;

    /**
     * Pager of five-day strips; position 9999 is the strip ending on mToday and each position
     * lower goes five days further back.
     */
    protected ViewPager m5DatePager;

    protected DaysViewPagerAdapter mPagerAdapter;

    /**
     * Days per pager page; the index arithmetic in instantiateItem, selectedDate,
     * indexOfPageWithDateIndex and the five-day list builders all multiply or divide by it.
     */
    private static final int DATE_COUNT_PER_PAGE_FOR_SELECT_DATE = 5;
    /**
     * Size of the date index space: index 49999 is mToday and index i is (49999 - i) days earlier.
     * It equals the page count times five, so every index falls on exactly one page.
     */
    private static final int MAX_DATE_COUNT_FOR_SELECT_DATE = 50000;
    /**
     * Number of pager pages; with five days each they cover all 50000 indexes, e.g. index 49992
     * (seven days back) sits on page 9998, slot 2.
     */
    private static final int MAX_PAGE_COUNT_FOR_SELECT_DATE = 10000;
    /**
     * Selected day as an index into the 50000-day space, starting at 49999 (today);
     * instantiateItem highlights it only on the page equal to this index divided by five.
     */
    protected int mSelectedDateIndex;
    /**
     * Anchor day for every date-to-index conversion; reset to the current time in initData and
     * when the keyword view is tapped, so indexes computed before a reset refer to the old anchor.
     */
    protected Date mToday;

    /* ====================
     *       STATIC
     * ==================== */
    public static void showFragment( final BaseActivity activity, final BaseFragment rootFragment, final BaseFragment parent, final int requestCode,
                                     final DeviceData deviceData ) {
        // The fragment is looked up by the tag EventFragment and reused when present; its
        // navigation fields and device are then overwritten before it is shown in the top content
        // container. All of this is posted with a 10 ms delay to the handler returned by the
        // parent's getBackgroundHandler instead of running in the caller's stack.
        parent.getBackgroundHandler().postDelayed( new Runnable() {
            @Override
            public void run() {
                EventFragment fr = (EventFragment) activity.getSupportFragmentManager().findFragmentByTag( "EventFragment" );
                if( fr == null ) {
                    fr = new EventFragment();
                }

                fr.mParentActivity = activity;
                fr.mRootFragment = rootFragment;
                fr.mParentFragment = parent;
                fr.mRequestCode = requestCode;
                fr.mCurrDeviceData = deviceData;
                BaseFragment.showFragment( activity, R.id.top_content_container, fr, false, 1 );
            }
        }, 10 );
    }

    /**
     * Builds the screen from fragment_main_event and hides the app bar, then wires the buttons:
     * date header and date button open the picker, search opens EventSearchFragment, more opens
     * the filter sheet, and prev/next move the pager one page. Once the list and its adapter exist
     * it registers the BLE listener and runs initUI followed by initData, both of which rely on
     * the views found here.
     */
    @Override
    protected View getContentView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        setVisibleAppBar( false );
        setAppBarTitle( null );

        // Inflated without a parent; the caller places the returned view.
        View rootView = inflater.inflate( R.layout.fragment_main_event, null, false );
        mRlAppBarBack = rootView.findViewById( R.id.appbar_left_base );

        mTvSelectedDateYYYYmm = rootView.findViewById( R.id.event_history_selected_date_yyyymm );
        View selectDateButtonView = rootView.findViewById( R.id.event_history_selected_date );
        selectDateButtonView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                openDatePicker();
            }
        } );
        mTvSearchKeyword = rootView.findViewById( R.id.event_history_search_keyword );
        mTvSearchKeyword.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                // Any exception while jumping back or querying is swallowed, leaving whatever
                // state was reached before it.
                try {
                    // The last page is the five days ending today; mToday and the selected index
                    // are then re-anchored to now so later conversions agree with that page.
                    m5DatePager.setCurrentItem( mPagerAdapter.getCount() - 1 );
                    mToday = new Date();
                    mSelectedDateIndex = MAX_DATE_COUNT_FOR_SELECT_DATE - 1;
                    updatedYYYYdd( mToday );
                    String deviceId = mCurrDeviceData.keyData.getDeviceId();
                    int keySlot = mCurrDeviceData.keyData.keySlot;
                    String strCurrentToday = getDate_yyyy_MM_dd_hh_mm_ss_StringFormatDate( new Date() );
                    List<ContentValues> list = DatabaseManager.getInstance().selectEvent( deviceId, keySlot, strCurrentToday );
                    // Reloads only when selectEvent returns rows for this device, key slot and
                    // current time string; with no rows the current list stays as it is.
                    if( list != null && list.size() > 0 ) {
                        reloadData();
                    }
                } catch ( Exception e ) {

                }

            }
        } );

        View btnSearch = rootView.findViewById( R.id.event_history_search );
        // Made visible here whatever its layout default is.
        btnSearch.setVisibility( View.VISIBLE );
        btnSearch.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // The search screen receives this fragment as parent and REQCODE_SEARCH as request
                // code.
                EventSearchFragment.showFragment( mParentActivity, EventFragment.this, REQCODE_SEARCH, mCurrDeviceData );
            }
        } );

        View btnMore = rootView.findViewById( R.id.event_history_more );
        btnMore.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // The sheet receives the current filter type so it can show it, and reports the
                // new choice through mOnClickMoreMenuListener.
                EventMoreBottomSheetDialog dialog = new EventMoreBottomSheetDialog( mParentActivity, mCurrDeviceData, mSelectedMessageType, mOnClickMoreMenuListener );
                dialog.show();
            }
        } );

        View mBtnPrevDateView = rootView.findViewById( R.id.prev_button_layout );
        mBtnPrevDateView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                onClickPrevDatePageView();
            }
        } );
        View mBtnNextDateView = rootView.findViewById( R.id.next_button_layout );
        mBtnNextDateView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                onClickNextDatePageView();
            }
        } );
        // The pager gets its adapter in initUI, which needs this reference first.
        m5DatePager = rootView.findViewById( R.id.select_5day_view_pager );

        mEventHistoryListBase = rootView.findViewById( R.id.event_history_recyclerview_base );
        mEventHistoryListView = rootView.findViewById( R.id.event_history_recyclerview );

        LinearLayoutManager lm = new LinearLayoutManager( mParentActivity );
        mEventHistoryListView.setLayoutManager( lm );
        // The adapter starts empty; reloadEventList later supplies mEventDataList to it.
        mAdptEventHistory = new EventHistoryAdapter( mParentActivity );
        mEventHistoryListView.setAdapter( mAdptEventHistory );
        // The listener is added on every view build and in onStart, and removed in onStop.
        BleDeviceManager.getInstance().addNProtocolNormalListener( mNProtocolNormalListener );

        // initUI must run before initData: initData may call reloadData, which calls
        // mPagerAdapter.notifyDataSetChanged, and the pager adapter is created in initUI.
        initUI();
        initData();
        return rootView;
    }

    /**
     * Wires the back button and month header, then installs the day pager on its last page so the
     * strip ending today is shown first, and keeps the month header in step with the page the user
     * scrolls to.
     */
    private void initUI() {
        getBackgroundHandler();

        mRlAppBarBack.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {

                // The parent hears a result only when showFragment was given a positive request
                // code; the fragment closes in either case.
                if( mRequestCode > 0 ) {
                    mParentFragment.onFragmentResult( mRequestCode, Activity.RESULT_OK, null );
                }

                closeFragment();
            }
        } );

        mTvSelectedDateYYYYmm.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                openDatePicker();
            }
        } );

        mPagerAdapter = new DaysViewPagerAdapter( getContext(), m5DatePager );
        m5DatePager.setAdapter( mPagerAdapter );
        // Page getCount() - 1, which is 9999, shows the five days ending today.
        m5DatePager.setCurrentItem( mPagerAdapter.getCount() - 1 );

        m5DatePager.addOnPageChangeListener( new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ) {

            }

            @Override
            public void onPageSelected( int position ) {
                // Positions count up toward today, so position p shows the strip 9999 - p pages
                // back; e.g. position 9998 is pageIndexFromToday 1, the days 9 to 5 days before
                // mToday.
                List<Date> fiveDateList = get5DaysItemWithFromTodayPageIndex( mPagerAdapter.getCount() - 1 - position );

                // Element 4 is the newest of the five days, so the header shows the month of the
                // strip's last day; a strip that crosses a month boundary shows the later month.
                updatedYYYYdd( (Date) fiveDateList.get( 4 ) );

            }

            @Override
            public void onPageScrollStateChanged( int state ) {

            }
        } );
    }

    /**
     * Anchors the date model on now, shows any stored events at once, then asks the lock for fresh
     * logs: over BLE when connected, otherwise through the network module when the device has any
     * bridge link. A second request runs 200 ms later through refreshEvent, which checks the BLE
     * state by MAC address and, unlike this first request, shows progress.
     */
    private void initData() {
        mToday = new Date();
        mSelectedDateIndex = MAX_DATE_COUNT_FOR_SELECT_DATE - 1;
        updatedYYYYdd( mToday );
        String deviceId = mCurrDeviceData.keyData.getDeviceId();
        int keySlot = mCurrDeviceData.keyData.keySlot;
        String strCurrentToday = getDate_yyyy_MM_dd_hh_mm_ss_StringFormatDate( new Date() );
        List<ContentValues> list = DatabaseManager.getInstance().selectEvent( deviceId, keySlot, strCurrentToday );
        if( list != null && list.size() > 0 ) {
            reloadData();
        }
        if( mCurrDeviceData.isConnectedBle() ) {
            // Arguments are page index 4, input index 0 and filter 0, with no progress shown.
            requestBleB6GetAllTraceData( false, 4, 0, 0 );
        } else {
            if( mCurrDeviceData.hasBridge() || mCurrDeviceData.hasBridgeLink() || mCurrDeviceData.hasBridgeModule() ) {
                // Page index and total of -1 are what every caller in this class passes to
                // requestNetModuleLog.
                requestNetModuleLog( true, mCurrDeviceData.keyData.module_bdaddr, -1, -1 );
            }
        }
        getBackgroundHandler().postDelayed( new Runnable() {
            @Override
            public void run() {
                refreshEvent();
            }
        }, 200 );


    }

    /**
     * Repeats the log request, choosing the path by live connection state: value 2 from
     * getConnectionState selects a BLE request for page 0 with progress; any other state falls
     * back to the network module log when a bridge, bridge link or bridge module is present, and
     * does nothing otherwise.
     */
    private void refreshEvent() {
        String deviceMacAddress = mCurrDeviceData.keyData.getDeviceMacAddress();
        if( 2 == BleDeviceManager.getInstance().getConnectionState( deviceMacAddress ) ) {
            requestBleB6GetAllTraceData( true, 0, 0, 0 );
        } else {
            if( mCurrDeviceData.hasBridge() || mCurrDeviceData.hasBridgeLink() || mCurrDeviceData.hasBridgeModule() ) {
                requestNetModuleLog( true, mCurrDeviceData.keyData.module_bdaddr, -1, -1 );
            }
        }
    }

    /**
     * Decoded events currently shown; cleared and refilled by reloadEventList, cleared by
     * reloadData and by the first BLE packet, and passed to the adapter's setData.
     */
    List<EventHistoryData> mEventDataList;

    /**
     * Filter type chosen in the more-menu sheet; set back to 0 on every list rebuild in
     * reloadEventList.
     */
    int mSelectedMessageType = 0;
    EventMoreBottomSheetDialog.OnClickMenuListener mOnClickMoreMenuListener = new EventMoreBottomSheetDialog.OnClickMenuListener() {

        // Keeps the chosen type so the next sheet opens on it and passes it to the adapter's
        // setType; no database reload happens.
        @Override
        public void onCliickMenu( int menuType, DeviceData deviceData ) {
            mSelectedMessageType = menuType;
            mAdptEventHistory.setType( mSelectedMessageType );

        }
    };

    /**
     * Rebuilds mEventDataList from database rows: each RAW_DATA string is parsed back into a
     * LogData and decoded by parseLogData, with SAVED_USER_NAME and SAVED_USER_IMAGE as fallbacks
     * for the user fields. Rows that fail to parse or decode are skipped, so the list can be
     * shorter than the input, and null or empty input yields an empty list.
     */
    private void reloadEventList( List<ContentValues> list ) {
        // Rebuilding the list resets the filter type to 0.
        mSelectedMessageType = 0;
        // The existing list object is reused when there is one, so every holder of the reference
        // sees the new content.
        if( mEventDataList == null ) {
            mEventDataList = new ArrayList<>();
        } else {
            mEventDataList.clear();
        }

        if( list != null && list.size() > 0 ) {
            for( ContentValues row : list ) {
                String rawData = row.getAsString( "RAW_DATA" );
                GetTraceData.LogData logData = GetTraceData.LogData.parse( rawData );
                if( logData != null ) {
                    EventHistoryData event = parseLogData( mParentActivity, mCurrDeviceData, logData, row.getAsString( "SAVED_USER_NAME" ),
                        row.getAsString( "SAVED_USER_IMAGE" ) );
                    if( event != null ) {
                        mEventDataList.add( event );
                    }
                }
            }
        }

        mAdptEventHistory.setData( mEventDataList );

        mParentActivity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                // Visibility is switched on the UI thread because this method is also reached from
                // EventHistoryDataTask's background step.
                if( mEventDataList.size() > 0 ) {
                    mEventHistoryListBase.setVisibility( View.VISIBLE );

                } else {
                    mEventHistoryListBase.setVisibility( View.INVISIBLE );
                }
            }
        } );
    }

    /**
     * Listener registered with BleDeviceManager; only onTraceData adds behaviour, while the other
     * overrides defer to NProtocolNormalDefaultListener.
     */
    private BleDeviceManager.NProtocolNormalListener mNProtocolNormalListener = new NProtocolNormalDefaultListener() {
        @Override
        public void onProgress( BleDeviceInfo bleDeviceInfo, int i, int i1 ) {
            super.onProgress( bleDeviceInfo, i, i1 );
        }

        @Override
        public void onEvent( BleDeviceInfo bleDeviceInfo, int i, int i1, Object o ) {
            super.onEvent( bleDeviceInfo, i, i1, o );
        }

        // Handles each trace packet: the log bytes are decoded, and an event that decodes with a
        // type is stored through insertEvent with the raw bytes as hex, the type value, the
        // offline time in milliseconds and its log string, and no user name or image. Storage
        // errors are swallowed per packet, so one bad record does not stop the rest.
        @Override
        public void onTraceData( BleDeviceInfo info, GetTraceData data ) {

            if( data != null ) {
                GetTraceData.LogData logData = GetTraceData.LogData.parse( data.logData );
                if( logData != null ) {
                    // Debug trace for slot 1 with credential type 1; it does not change decoding.
                    if( logData.slotNumber == 1 && logData.credentialType == 1 ) {
                        printLog( "Card slot 1 parsing" );
                    }
                    EventHistoryData event = parseLogData( mParentActivity, mCurrDeviceData, logData, null, null );
                    if( event != null ) {
                        try {
                            String strRawData = NCrypto.byteArrayToHexString( data.logData );
                            String deviceId = mCurrDeviceData.keyData.getDeviceId();
                            int keySlot = mCurrDeviceData.keyData.keySlot;
                            // Events without a type are not stored; parseLogData leaves the type
                            // null for tags and sub-codes it does not handle.
                            if( event.m_eEventType != null ) {
                                int eventType = event.m_eEventType.v;
                                // offlineUTC holds seconds; widening to long before multiplying
                                // keeps the product from wrapping, e.g. 1,700,000,000 s becomes
                                // 1,700,000,000,000 ms.
                                long offlineUtc = ( (long) logData.offlineUTC ) * 1000L;
                                String eventMsg = event.getLogString();
                                DatabaseManager.getInstance().insertEvent( deviceId, keySlot, strRawData, eventType, offlineUtc, eventMsg,
                                    null, null );
                            }
                        } catch ( Exception e ) {

                        }
                    }
                }
                // Only multi-packet transfers finish here, once the last packet is stored. With
                // totalCount > 1, the last packet has currentPacket == totalCount - 1, e.g. packet
                // 4 of 5. A single-packet transfer is reloaded in the callback of
                // requestBleB6GetAllTraceData.
                if( data.totalCount > 1 && data.totalCount == data.currentPacket + 1 ) {
                    hideProgress();
                    mParentActivity.runOnUiThread( new Runnable() {
                        @Override
                        public void run() {
                            reloadData();
                        }
                    } );
                }

            }

        }

        @Override
        public void onAlarmReportData( BleDeviceInfo bleDeviceInfo, AlarmReportData alarmReportData ) {
            super.onAlarmReportData( bleDeviceInfo, alarmReportData );
        }

    };

    /**
     * Registers the listener each time the fragment starts; onStop removes it.
     */
    @Override
    public void onStart() {
        super.onStart();
        BleDeviceManager.getInstance().addNProtocolNormalListener( mNProtocolNormalListener );
    }

    @Override
    public void onStop() {
        super.onStop();
        BleDeviceManager.getInstance().removeNProtocolNormalListener( mNProtocolNormalListener );
    }

    /**
     * Decodes the single row selectOneEvent returns for the device, key slot and current time
     * string into an EventHistoryData. Returns null when the device has no key data or key slot,
     * when no row comes back, or when the stored RAW_DATA does not parse; no saved user name or
     * image is passed as fallback here.
     */
    public static EventHistoryData getLastLog( Context context, DeviceData deviceData ) {
        // keySlot is an Integer, so a missing slot is checked before it is unboxed below.
        if( deviceData.keyData == null || deviceData.keyData.keySlot == null ) {
            return null;
        }

        EventHistoryData data = null;
        String deviceId = deviceData.keyData.getDeviceId();

        int keySlot = deviceData.keyData.keySlot;
        String strCurrentToday = getDate_yyyy_MM_dd_hh_mm_ss_StringFormatDate( new Date() );
        ContentValues row = DatabaseManager.getInstance().selectOneEvent( deviceId, keySlot, strCurrentToday );

        if( row != null ) {
            String rawData = row.getAsString( "RAW_DATA" );
            GetTraceData.LogData logData = GetTraceData.LogData.parse( rawData );
            if( logData != null ) {
                data = parseLogData( context, deviceData, logData, null, null );
            }
        }

        return data;
    }

    /**
     * Turns one decoded log record into an EventHistoryData in two passes. The first fills user
     * name and photo, only for tag 87 and two tag-48 sub-cases, trying in turn the signed-in
     * account (for the user's own BLE slot), the stored credential map, the caller's defUsername
     * and defUserPhoto, and a generated slot name. The second picks event type, object and message
     * from the tag and its sub-fields, and several messages embed the name found first. Returns
     * null for null input; an exception after the event object exists is printed and the partly
     * filled object returned.
     */
    public static EventHistoryData parseLogData( Context context, DeviceData deviceData, GetTraceData.LogData logData, String defUsername, String defUserPhoto ) {
        if( logData == null || deviceData == null ) {
            return null;
        }

        EventHistoryData m_EventInfo = null;
        try {

            // Falls back to -1 when the device has no key slot.
            int m_nKeySLot = -1;
            if( deviceData != null && deviceData.keyData != null && deviceData.keyData.keySlot != null ) {
                m_nKeySLot = deviceData.keyData.keySlot;
            }
            // If deviceData has no keyData this dereference throws before the event object exists,
            // and the catch below then leaves the result null.
            GroupData groupData = GroupManager.getInstance().getGroup( deviceData.keyData.group_id );
            // 브리지 경유 이벤트일 때 메시지 앞에 붙는 문구
            String strPrefix = "";
            String groupName = "";
            if( groupData != null ) {
                groupName = GroupManager.getInstance().getGroup( deviceData.keyData.group_id ).name;
            }
            m_EventInfo = new EventHistoryData();
            m_EventInfo.m_strGroup = groupName;
            m_EventInfo.m_strDoorName = deviceData.getDeviceName();
            SimpleDateFormat sdf = new SimpleDateFormat( "yyyy.MM.dd / HH:mm" );
            // The time text stays null when offlineUTC is 0; otherwise the seconds value is
            // formatted with the pattern above in the default time zone.
            if( logData.offlineUTC != 0 ) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis( logData.offlineUTC * 1000L );
                m_EventInfo.m_strTime = sdf.format( calendar.getTime() );
            }

            //USER INFO SETTING
            if( logData.eventTag == 87
                || ( logData.eventTag == 48 && logData.alarmType == 25 && logData.alarmLevel != 0 )
                || ( logData.eventTag == 48 && logData.alarmType == 19 && logData.lockMode == 0xAA ) ) {
                // Debug trace only; it does not change the result.
                if( logData.alarmType == 19 ) {
                    printLog( "Debugging " );
                }

                // This block runs for tag 87 (the same value as case 0x57 below), for tag 48 with
                // alarmType 25 (0x19) and a nonzero level, and for tag 48 with alarmType 19 (0x13)
                // and lockMode 0xAA. For tag 48 the user slot is carried in alarmLevel; tag 87
                // replaces it with slotNumber.
                int m_nUSlot = logData.alarmLevel;
                String strDefName;
                String strDefImgUrl;
                if( logData.eventTag == 87 ) {
                    m_nUSlot = logData.slotNumber;
                }
                // A result of -1 means getCredentialType has no credential type for this record,
                // and the credential map is then not consulted.
                int credentialType = getCredentialType( logData );
                Map<String, CommonInfo.CredentialMapInfo> credentialInfos = null;
                if( credentialType != -1 ) {
                    credentialInfos = CommonInfo.getCredentialMapInfo( context, deviceData.keyData.getDeviceId(), credentialType );
                }
                int credentialTypeBle = CredentialInfo.CredentialType.BLE.v;
                if( credentialType == credentialTypeBle ) {
                    // BLE slots of 16 and above are lowered by 16, e.g. 18 becomes 2, before the
                    // own-slot comparison and the map key; the message pass makes the same
                    // adjustment on its own copy for tag 48 sub-code 0x19 and tag 0x57 type 0x10.
                    if( m_nUSlot >= 16 ) {
                        m_nUSlot = m_nUSlot - 16;
                    }
                }
                // The signed-in account's name and photo take precedence when the record's BLE
                // slot is the device's own key slot.
                if( credentialType == credentialTypeBle && m_nUSlot == m_nKeySLot ) {
                    AccountData adata = CommonInfo.getAccountData( context );
                    m_EventInfo.m_strUserName = adata.name;
                    m_EventInfo.m_strUserPhoto = adata.photoUrl;
                } else if( credentialInfos != null && credentialInfos.size() > 0 ) {

                    // Map keys are type and slot each zero-padded to two digits, e.g. type 1 and
                    // slot 5 give 0105; a missing entry leaves the name empty, which the fallbacks
                    // below then replace.
                    CommonInfo.CredentialMapInfo credentialInfo = credentialInfos.get( String.format( "%02d%02d", credentialType, m_nUSlot ) );
                    if( credentialInfo != null && credentialInfo.name != null ) {
                        strDefName = credentialInfo.name;
                    } else {
                        strDefName = "";
                    }
                    if( m_EventInfo.m_strUserName == null || m_EventInfo.m_strUserName.length() == 0 ) {
                        m_EventInfo.m_strUserName = strDefName;
                    }
                    if( ( m_EventInfo.m_strUserPhoto == null || m_EventInfo.m_strUserPhoto.length() == 0 ) && credentialInfo != null && credentialInfo.imageName != null ) {
                        m_EventInfo.m_strUserPhoto = credentialInfo.imageName;
                    }
                }
                // Caller-supplied defaults come next: stored names from reloadEventList or server
                // names from requestNetModuleLog; null keeps the field empty for the generated
                // name below.
                if( m_EventInfo.m_strUserName == null || m_EventInfo.m_strUserName.length() == 0 ) {
                    m_EventInfo.m_strUserName = defUsername;
                }
                if( m_EventInfo.m_strUserPhoto == null || m_EventInfo.m_strUserPhoto.length() == 0 ) {
                    m_EventInfo.m_strUserPhoto = defUserPhoto;
                }
                // Last fallback: slot 251 uses master_key_name, slot 240 one_time_key_name, and
                // any other slot default_key_name followed by a space and the slot number, e.g.
                // slot 3 gives that name plus a space and 3; the photo falls back to an empty
                // string.
                strDefName = context.getString( R.string.default_key_name );
                strDefImgUrl = "";
                if( m_nUSlot == 251 ) {
                    strDefName = context.getString( R.string.master_key_name );
                } else if( m_nUSlot == 240 ) {
                    strDefName = context.getString( R.string.one_time_key_name );
                } else {
                    strDefName += " " + m_nUSlot;
                }

                if( m_EventInfo.m_strUserName == null || m_EventInfo.m_strUserName.length() == 0 ) {
                    m_EventInfo.m_strUserName = strDefName;
                }
                if( m_EventInfo.m_strUserPhoto == null || m_EventInfo.m_strUserPhoto.length() == 0 ) {
                    m_EventInfo.m_strUserPhoto = strDefImgUrl;
                }

            }

            //MESSAGE SETTING
            switch ( logData.eventTag ) {
                // Tag 48 (0x30, hence the end-0x30 marker below) branches on alarmType, with
                // alarmLevel as mode or slot; sub-codes not listed leave type, object and message
                // null.
                case 48: {
                    int nCasebusSetupOpcode = logData.alarmType;
                    int busSetupMode = logData.alarmLevel;
                    switch ( nCasebusSetupOpcode ) {
                        case 0x09: {
                            m_EventInfo.m_eEventType = EventHistoryData.E_EVENT_TYPE.E_EVENT_TYPE_WARNING;
                            m_EventInfo.m_eEventObject = EventHistoryData.E_EVENT_OBJECT.E_EVENT_OBJ_NOTICE;
                            // The char casts here compare the low 16 bits, which matches a plain
                            // comparison for values 0 to 65535.
                            if( (char) busSetupMode == 0x00 ) {
                                m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_32 );
                            } else {
                                m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_33 );
                            }
                            break;
                        }
                        // Sub-code 0x13: modes 0xFB (251) and 0xF0 (240) are the slots the user
                        // pass names with master_key_name and one_time_key_name; other modes are
                        // ordinary PIN entries whose text depends first on lockMode 0xAA and then
                        // on mode 1.
                        case 0x13: {
                            m_EventInfo.m_eEventType = EventHistoryData.E_EVENT_TYPE.E_EVENT_TYPE_ENTERENCE;
                            if( (char) busSetupMode == 0xFB ) {
                                m_EventInfo.m_eEventObject = EventHistoryData.E_EVENT_OBJECT.E_EVENT_OBJ_PASSOWRD;
                                m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_22 );
                                m_EventInfo.m_strRefUserName = context.getString( R.string.event_message_23 );
                            } else if( (char) busSetupMode == 0xF0 ) {
                                m_EventInfo.m_eEventObject = EventHistoryData.E_EVENT_OBJECT.E_EVENT_OBJ_ONE_TIME_PASSWORD;
                                m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_24 );
                                m_EventInfo.m_strRefUserName = context.getString( R.string.event_message_25 );
                            } else {
                                m_EventInfo.m_eEventObject = EventHistoryData.E_EVENT_OBJECT.E_EVENT_OBJ_PASSOWRD;
                                printLog( "LockMode : " + ( logData.lockMode == 0xAA ? "Advance" : "Normal" ) );
                                // With lockMode 0xAA the entry message 85 is wrapped by message 91
                                // with the user name, or by message 92 with the raw slot number
                                // when no name was found, the same wrapping tag 0x57 uses.
                                if( (char) logData.lockMode == 0xAA ) {
                                    m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_85 );
                                    if( m_EventInfo.m_strUserName != null && m_EventInfo.m_strUserName.length() > 0 ) {
                                        m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_91, m_EventInfo.m_strUserName, m_EventInfo.m_strEventLogMsg );
                                    } else {
                                        m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_92, busSetupMode, m_EventInfo.m_strEventLogMsg );
                                    }
                                } else if( (char) busSetupMode == 0x01 ) {
                                    m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_28 );
                                    m_EventInfo.m_strRefUserName = context.getString( R.string.event_message_29 );
                                } else {
                                    m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_30 );
                                    m_EventInfo.m_strRefUserName = context.getString( R.string.event_message_31 );
                                }
                            }
                            break;
                        }

                        case 0x16: {
                            m_EventInfo.m_eEventType = EventHistoryData.E_EVENT_TYPE.E_EVENT_TYPE_ENTERENCE;
                            m_EventInfo.m_eEventObject = EventHistoryData.E_EVENT_OBJECT.E_EVENT_OBJ_KEY;
                            // Modes other than 1 and 2 leave the message null while type and
                            // object are set.
                            switch ( busSetupMode ) {

                                case 0x01: {
                                    m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_16 );
                                    break;
                                }
                                case 0x02: {
                                    m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_17 );
                                    break;
                                }
                            }
                            break;
                        }

                        // Sub-code 0x19: mode 0 is a key entry; any other mode is a BLE slot, and
                        // modes of 16 and above are lowered by 16 with the bridge prefix and the
                        // BRIDGE object, e.g. mode 18 gives the prefix and slot 2.
                        case 0x19: {
                            m_EventInfo.m_eEventType = EventHistoryData.E_EVENT_TYPE.E_EVENT_TYPE_ENTERENCE;
                            if( busSetupMode == 0x00 ) {
                                m_EventInfo.m_eEventObject = EventHistoryData.E_EVENT_OBJECT.E_EVENT_OBJ_KEY;
                                m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_18 );
                                break;
                            }
                            m_EventInfo.m_eEventObject = EventHistoryData.E_EVENT_OBJECT.E_EVENT_OBJ_BLE;
                            if( busSetupMode >= 16 ) {
                                busSetupMode -= 16;
                                strPrefix = context.getString( R.string.event_message_19 ) + " ";
                                m_EventInfo.m_eEventObject = EventHistoryData.E_EVENT_OBJECT.E_EVENT_OBJ_BRIDGE;
                            }
                            // Message 20 carries the user name when the user pass found one;
                            // otherwise message 21 carries the adjusted slot number.
                            if( m_EventInfo.m_strUserName != null && m_EventInfo.m_strUserName.length() > 0 ) {
                                m_EventInfo.m_strEventLogMsg = strPrefix + context.getString( R.string.event_message_20, m_EventInfo.m_strUserName );
                            } else {
                                m_EventInfo.m_strEventLogMsg = strPrefix + context.getString( R.string.event_message_21, busSetupMode );
                            }
                            break;
                        }

                        case 0x30: {
                            m_EventInfo.m_eEventType = EventHistoryData.E_EVENT_TYPE.E_EVENT_TYPE_WARNING;
                            m_EventInfo.m_eEventObject = EventHistoryData.E_EVENT_OBJECT.E_EVENT_OBJ_NOTICE;
                            m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_34 );
                            break;
                        }

                        case 0x70: {
                            m_EventInfo.m_eEventType = EventHistoryData.E_EVENT_TYPE.E_EVENT_TYPE_WARNING;
                            m_EventInfo.m_eEventObject = EventHistoryData.E_EVENT_OBJECT.E_EVENT_OBJ_NOTICE;
                            m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_11 );
                            break;
                        }
                        case 0x71: {
                            m_EventInfo.m_eEventType = EventHistoryData.E_EVENT_TYPE.E_EVENT_TYPE_REGIST;
                            m_EventInfo.m_eEventObject = EventHistoryData.E_EVENT_OBJECT.E_EVENT_OBJ_PASSOWRD;
                            m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_36 );
                            break;
                        }
                        case 0x9B: {
                            m_EventInfo.m_eEventType = EventHistoryData.E_EVENT_TYPE.E_EVENT_TYPE_WARNING;
                            m_EventInfo.m_eEventObject = EventHistoryData.E_EVENT_OBJECT.E_EVENT_OBJ_KEY;
                            m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_37 );
                            break;
                        }

                        case 0x9C: {
                            m_EventInfo.m_eEventType = EventHistoryData.E_EVENT_TYPE.E_EVENT_TYPE_WARNING;
                            m_EventInfo.m_eEventObject = EventHistoryData.E_EVENT_OBJECT.E_EVENT_OBJ_NOTICE;
                            if( (char) busSetupMode == 0x01 ) {
                                m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_38 );
                            } else {
                                m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_39 );
                            }

                            break;
                        }
                        case 0xA1: {
                            m_EventInfo.m_eEventType = EventHistoryData.E_EVENT_TYPE.E_EVENT_TYPE_WARNING;
                            m_EventInfo.m_eEventObject = EventHistoryData.E_EVENT_OBJECT.E_EVENT_OBJ_NOTICE;

                            // Modes outside 1 to 4 leave the message null while type and object
                            // are set.
                            if( busSetupMode == 0x01 ) {
                                m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_12 );
                            } else if( busSetupMode == 0x02 ) {
                                m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_13 );
                            } else if( busSetupMode == 0x03 ) {
                                m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_14 );
                            } else if( busSetupMode == 0x04 ) {
                                m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_15 );
                            }

                            break;
                        }
                        case 0xA7: {
                            m_EventInfo.m_eEventType = EventHistoryData.E_EVENT_TYPE.E_EVENT_TYPE_WARNING;
                            m_EventInfo.m_eEventObject = EventHistoryData.E_EVENT_OBJECT.E_EVENT_OBJ_NOTICE;

                            m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_35 );

                            break;
                        }

                    }

                    break;
                }//end 0x30


                // Tags 0x31 and 0x32 follow one pattern with different messages: lockMode 0xBB
                // picks by whether the slot is 2; otherwise slots 251 and 240 get fixed texts and
                // other slots a text with the number. Slot 240 always ends with the
                // one-time-password object and its own message, replacing what was set just above.
                case 0x31: {
                    m_EventInfo.m_eEventType = EventHistoryData.E_EVENT_TYPE.E_EVENT_TYPE_REGIST;
                    m_EventInfo.m_eEventObject = EventHistoryData.E_EVENT_OBJECT.E_EVENT_OBJ_PASSOWRD;
                    int changedID = logData.slotNumber;
                    if( (char) logData.lockMode == 0xBB ) {
                        if( changedID == 2 ) {
                            m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_40 );
                        } else {
                            m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_41 );
                        }
                    } else {
                        if( changedID == 251 ) {
                            m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_42 );
                        } else if( changedID == 240 ) {
                            m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_43 );
                        } else {
                            m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_44, changedID );
                        }
                    }
                    if( changedID == 240 ) {
                        m_EventInfo.m_eEventObject = EventHistoryData.E_EVENT_OBJECT.E_EVENT_OBJ_ONE_TIME_PASSWORD;
                        m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_45 );
                    }
                    break;
                }
                case 0x32: {
                    m_EventInfo.m_eEventType = EventHistoryData.E_EVENT_TYPE.E_EVENT_TYPE_REGIST;
                    m_EventInfo.m_eEventObject = EventHistoryData.E_EVENT_OBJECT.E_EVENT_OBJ_PASSOWRD;
                    int changedID = logData.slotNumber;
                    if( (char) logData.lockMode == 0xBB ) {
                        if( changedID == 2 ) {
                            m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_46 );
                        } else {
                            m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_47 );
                        }
                    } else {
                        if( changedID == 251 ) {
                            m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_48 );
                        } else if( changedID == 240 ) {
                            m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_49 );
                        } else {
                            m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_50, changedID );
                        }
                    }
                    // Only tag 0x32 has this override for slot 255; it comes before the slot 240
                    // check, which cannot match the same slot.
                    if( changedID == 255 ) {
                        m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_51 );
                    }
                    if( changedID == 240 ) {
                        m_EventInfo.m_eEventObject = EventHistoryData.E_EVENT_OBJECT.E_EVENT_OBJ_ONE_TIME_PASSWORD;
                        m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_52 );
                    }
                    break;
                }

                // Tag 0x57 (87, the value the user pass checks) branches on credentialType: 0 is a
                // PIN entry, 1, 2 and 3 pick card, fingerprint and the BANDOCHEKEY object, and
                // 0x10 is BLE. PIN slots 251 and 240 keep their fixed texts without wrapping; the
                // other PIN slots and types 1 to 3 are wrapped with the user name or slot number
                // below.
                case 0x57: {
                    int nKeyID = logData.slotNumber;
                    int keyType = logData.credentialType;
                    boolean bAppendUser;
                    if( keyType == 0 ) {
                        m_EventInfo.m_eEventType = EventHistoryData.E_EVENT_TYPE.E_EVENT_TYPE_ENTERENCE;
                        m_EventInfo.m_eEventObject = EventHistoryData.E_EVENT_OBJECT.E_EVENT_OBJ_PASSOWRD;
                        if( nKeyID == 251 ) {
                            m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_83 );
                            bAppendUser = false;
                        } else if( nKeyID == 240 ) {
                            m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_84 );
                            bAppendUser = false;
                        } else {
                            m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_85 );
                            bAppendUser = true;
                        }
                    } else {
                        if( keyType == 1 ) {
                            m_EventInfo.m_eEventType = EventHistoryData.E_EVENT_TYPE.E_EVENT_TYPE_ENTERENCE;
                            m_EventInfo.m_eEventObject = EventHistoryData.E_EVENT_OBJECT.E_EVENT_OBJ_CARD;
                            m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_86 );
                        } else if( keyType == 2 ) {
                            m_EventInfo.m_eEventType = EventHistoryData.E_EVENT_TYPE.E_EVENT_TYPE_ENTERENCE;
                            m_EventInfo.m_eEventObject = EventHistoryData.E_EVENT_OBJECT.E_EVENT_OBJ_FINGERPRINT;
                            m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_87 );
                        } else if( keyType == 3 ) {
                            m_EventInfo.m_eEventType = EventHistoryData.E_EVENT_TYPE.E_EVENT_TYPE_ENTERENCE;
                            m_EventInfo.m_eEventObject = EventHistoryData.E_EVENT_OBJECT.E_EVENT_OBJ_BANDOCHEKEY;
                            m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_88 );
                        } else if( keyType == 0x10 ) {
                            m_EventInfo.m_eEventType = EventHistoryData.E_EVENT_TYPE.E_EVENT_TYPE_ENTERENCE;
                            m_EventInfo.m_eEventObject = EventHistoryData.E_EVENT_OBJECT.E_EVENT_OBJ_BLE;
                            if( nKeyID >= 16 ) {
                                nKeyID -= 16;
                                strPrefix = context.getString( R.string.event_message_19 ) + " ";
                                m_EventInfo.m_eEventObject = EventHistoryData.E_EVENT_OBJECT.E_EVENT_OBJ_BRIDGE;
                            }
                            if( m_EventInfo.m_strUserName != null && m_EventInfo.m_strUserName.length() > 0 ) {
                                m_EventInfo.m_strEventLogMsg = strPrefix + context.getString( R.string.event_message_20, m_EventInfo.m_strUserName );
                            } else {
                                m_EventInfo.m_strEventLogMsg = strPrefix + context.getString( R.string.event_message_21, nKeyID );
                            }
                            return m_EventInfo;
                        }
                        bAppendUser = true;
                    }
                    if( bAppendUser ) {
                        if( m_EventInfo.m_strUserName != null && m_EventInfo.m_strUserName.length() > 0 ) {
                            m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_91, m_EventInfo.m_strUserName, m_EventInfo.m_strEventLogMsg );
                        } else {
                            m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_92, nKeyID, m_EventInfo.m_strEventLogMsg );
                        }
                    }

                    break;
                }

                case 0x74: {
                    m_EventInfo.m_eEventType = EventHistoryData.E_EVENT_TYPE.E_EVENT_TYPE_WARNING;
                    m_EventInfo.m_eEventObject = EventHistoryData.E_EVENT_OBJECT.E_EVENT_OBJ_NOTICE;

                    // lockMode alone selects between messages 89 and 90.
                    if( logData.lockMode == 0xAA ) {
                        m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_89 );
                    } else {
                        m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_90 );
                    }
                    break;
                }

            }

            // Tags 82 (0x52) and 83 (0x53) are handled after the switch, which has no case for
            // them. For tag 82 a slot of 255 gives message 53 whatever the credential type; other
            // slots pick object and message by type, with a slot-numbered text for ordinary slots.
            if( logData.eventTag == 82 ) {

                m_EventInfo.m_eEventType = EventHistoryData.E_EVENT_TYPE.E_EVENT_TYPE_REGIST;
                m_EventInfo.m_eEventObject = EventHistoryData.E_EVENT_OBJECT.E_EVENT_OBJ_NOTICE;
                int keyType = logData.credentialType;
                int keyIndex = logData.slotNumber;

                if( keyIndex == 255 ) {
                    m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_53 );
                } else {
                    // Credential types outside 0, 1, 2, 3 and 0x10 keep the NOTICE object and
                    // leave the message null.
                    switch ( keyType ) {
                        case 0: {
                            m_EventInfo.m_eEventObject = EventHistoryData.E_EVENT_OBJECT.E_EVENT_OBJ_PASSOWRD;
                            if( keyIndex == 255 ) {
                                m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_54 );
                            } else if( keyIndex == 251 ) {
                                m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_55 );
                            } else if( keyIndex == 240 ) {
                                m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_56 );
                            } else {
                                m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_57, keyIndex );
                            }
                            break;
                        }
                        case 1: {
                            m_EventInfo.m_eEventObject = EventHistoryData.E_EVENT_OBJECT.E_EVENT_OBJ_CARD;
                            if( keyIndex == 255 ) {
                                m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_58 );
                            } else {
                                m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_59, keyIndex );
                            }
                            break;
                        }
                        case 2: {
                            m_EventInfo.m_eEventObject = EventHistoryData.E_EVENT_OBJECT.E_EVENT_OBJ_FINGERPRINT;
                            if( keyIndex == 255 ) {
                                m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_60 );
                            } else {
                                m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_61, keyIndex );
                            }
                            break;
                        }
                        case 3: {
                            m_EventInfo.m_eEventObject = EventHistoryData.E_EVENT_OBJECT.E_EVENT_OBJ_BANDOCHEKEY;
                            if( keyIndex == 255 ) {
                                m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_62 );
                            } else {
                                m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_63, keyIndex );
                            }
                            break;
                        }
                        // BLE slots of 16 and above get the BRIDGE object and a fixed message,
                        // without the 16 offset or the user name used for lower slots.
                        case 0x10: {
                            m_EventInfo.m_eEventObject = EventHistoryData.E_EVENT_OBJECT.E_EVENT_OBJ_BLE;
                            if( keyIndex == 255 ) {
                                m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_64 );
                            } else if( keyIndex >= 16 ) {
                                m_EventInfo.m_eEventObject = EventHistoryData.E_EVENT_OBJECT.E_EVENT_OBJ_BRIDGE;
                                m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_65 );
                            } else {
                                if( m_EventInfo.m_strUserName != null && m_EventInfo.m_strUserName.length() > 0 ) {
                                    m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_66, m_EventInfo.m_strUserName );
                                } else {
                                    m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_67, keyIndex );
                                }
                            }
                            break;
                        }
                    }

                }
            } else if( logData.eventTag == 83 ) {

                // Tag 83 uses message 68 only when both credential type and slot are 255;
                // otherwise it mirrors tag 82's per-type layout with its own messages 69 to 82.
                m_EventInfo.m_eEventType = EventHistoryData.E_EVENT_TYPE.E_EVENT_TYPE_REGIST;
                m_EventInfo.m_eEventObject = EventHistoryData.E_EVENT_OBJECT.E_EVENT_OBJ_NOTICE;
                int keyType = logData.credentialType;
                int keyIndex = logData.slotNumber;

                if( keyType == 255 && keyIndex == 255 ) {
                    m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_68 );
                } else {
                    switch ( keyType ) {
                        case 0: {
                            m_EventInfo.m_eEventObject = EventHistoryData.E_EVENT_OBJECT.E_EVENT_OBJ_PASSOWRD;
                            if( keyIndex == 255 ) {
                                m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_69 );
                            } else if( keyIndex == 251 ) {
                                m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_70 );
                            } else if( keyIndex == 240 ) {
                                m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_71 );
                            } else {
                                m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_72, keyIndex );
                            }
                            break;
                        }
                        case 1: {
                            m_EventInfo.m_eEventObject = EventHistoryData.E_EVENT_OBJECT.E_EVENT_OBJ_CARD;
                            if( keyIndex == 255 ) {
                                m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_73 );
                            } else {
                                m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_74, keyIndex );
                            }
                            break;
                        }
                        case 2: {
                            m_EventInfo.m_eEventObject = EventHistoryData.E_EVENT_OBJECT.E_EVENT_OBJ_FINGERPRINT;
                            if( keyIndex == 255 ) {
                                m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_75 );
                            } else {
                                m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_76, keyIndex );
                            }
                            break;
                        }
                        case 3: {
                            m_EventInfo.m_eEventObject = EventHistoryData.E_EVENT_OBJECT.E_EVENT_OBJ_BANDOCHEKEY;
                            if( keyIndex == 255 ) {
                                m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_77 );
                            } else {
                                m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_78, keyIndex );
                            }
                            break;
                        }
                        case 0x10: {
                            m_EventInfo.m_eEventObject = EventHistoryData.E_EVENT_OBJECT.E_EVENT_OBJ_BLE;
                            if( keyIndex == 255 ) {
                                m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_79 );
                            } else if( keyIndex >= 16 ) {
                                m_EventInfo.m_eEventObject = EventHistoryData.E_EVENT_OBJECT.E_EVENT_OBJ_BRIDGE;
                                m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_80 );
                            } else {
                                if( m_EventInfo.m_strUserName != null && m_EventInfo.m_strUserName.length() > 0 ) {
                                    m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_81, m_EventInfo.m_strUserName );
                                } else {
                                    m_EventInfo.m_strEventLogMsg = context.getString( R.string.event_message_82, keyIndex );
                                }
                            }
                            break;
                        }
                    }

                }
            }

        } catch ( Exception e ) {
            // Errors are printed and swallowed; callers receive whatever fields were set before
            // the failure.
            e.printStackTrace();
        }


        return m_EventInfo;

    }

    /**
     * Picks the credential type for the user lookup from tag and sub-fields, or -1 when none
     * applies: tag 48 gives PIN_CODE for sub-code 0x13 and BLE for sub-code 0x19 with a nonzero
     * level; tags 0x31 and 0x32 give PIN_CODE unless lockMode is 0xBB or the slot is 251 or 240;
     * tag 0x52 copies the record's credentialType unless the slot is 255; tags 0x53 and 0x57 copy
     * it as is.
     */
    private static int getCredentialType( GetTraceData.LogData logData ) {

        int credentialType = -1;

        switch( logData.eventTag ) {
            case 48: {
                int alarmType = logData.alarmType;
                int alarmLevel = logData.alarmLevel;
                if( alarmType == 0x13 ) {
                    credentialType = CredentialInfo.CredentialType.PIN_CODE.v;
                } else if( alarmType == 0x19 && (char) alarmLevel != 0x00 ) {
                    credentialType = CredentialInfo.CredentialType.BLE.v;
                }
                break;
            }
            case 0x31: {
                int changedID = logData.slotNumber;
                if( (char) logData.lockMode != 0xBB && changedID != 251 && changedID != 240 ) {
                    credentialType = CredentialInfo.CredentialType.PIN_CODE.v;
                }
                break;
            }
            case 0x32: {
                int changedID = logData.slotNumber;
                if( (char) logData.lockMode != 0xBB && changedID != 251 && changedID != 240 ) {
                    credentialType = CredentialInfo.CredentialType.PIN_CODE.v;
                }
                break;
            }
            case 0x52: {
                if (logData.slotNumber != 255){
                    credentialType = logData.credentialType;
                }
                break;
            }
            case 0x53: {
                credentialType = logData.credentialType;
                break;
            }
            case 0x57: {
                credentialType = logData.credentialType;
                break;
            }

        }

        return credentialType;
    }

    @Override
    protected boolean isStaticFragment() {
        return true;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );
    }

    /**
     * Refreshes both halves of the screen: per-day counts for the flags in the day pager, then the
     * event list through EventHistoryDataTask with progress shown. Nothing happens until
     * getContentView has created the adapter. The list query always uses the current time string,
     * not the day selected in the pager.
     */
    private void reloadData() {
        if( mAdptEventHistory != null ) {
            if( mEventDataList == null ) {
                mEventDataList = new ArrayList<>();
            } else {
                mEventDataList.clear();
            }
            String deviceId = mCurrDeviceData.keyData.getDeviceId();
            int keySlot = mCurrDeviceData.keyData.keySlot;
            // Counts keyed by yyyyMMdd strings; getPageDataWithFromTodayPageIndex looks days up in
            // that format, so a key in any other form flags no day.
            mMapEventCount = DatabaseManager.getInstance().selectCountByDate( deviceId, keySlot );
            // Because getItemPosition returns POSITION_NONE, this makes the pager rebuild its live
            // pages so they pick up the new counts.
            mPagerAdapter.notifyDataSetChanged();
            String strCurrentToday = getDate_yyyy_MM_dd_hh_mm_ss_StringFormatDate( new Date() );
            loadEventHistoryData( strCurrentToday, deviceId, keySlot, true );
        }

    }

    /**
     * This overload always shows progress; both overloads pass the date, device id and key slot as
     * strings, and progress is shown on mParentFragment, the fragment that opened this one.
     */
    public void loadEventHistoryData( String date, String deviceId, int keySlot ) {
        new EventHistoryDataTask( mParentFragment ).execute( date, deviceId, keySlot + "" );
    }

    public void loadEventHistoryData( String date, String deviceId, int keySlot, boolean showProgress ) {
        new EventHistoryDataTask( mParentFragment, showProgress ).execute( date, deviceId, keySlot + "" );
    }

    /**
     * Runs the database query for a date string in the background and feeds the rows to
     * reloadEventList. The progress display is shown before and hidden after only when a parent
     * fragment was given and the flag is set.
     */
    public class EventHistoryDataTask extends AsyncTask<String, String, String> {

        /**
         * Shadows the outer fragment's field of the same name; the load methods pass the outer
         * value in.
         */
        private BaseFragment mParentFragment;
        private boolean mShowProgress;

        public EventHistoryDataTask( BaseFragment parentFragment ) {
            mShowProgress = true;
            mParentFragment = parentFragment;
        }

        public EventHistoryDataTask( BaseFragment parentFragment, boolean showProgress ) {
            mParentFragment = parentFragment;
            mShowProgress = showProgress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if( mParentFragment != null && mShowProgress ) {
                mParentFragment.showProgress();
            }
        }

        @Override
        protected String doInBackground( final String... params ) {
            // Anything other than exactly three parameters is ignored and the list stays
            // unchanged; the key slot arrives as text and is parsed back with Integer.parseInt.
            if( params != null && params.length == 3 ) {
                String date = params[0];
                String deviceId = params[1];
                int keySlot = Integer.parseInt( params[2] );
                List<ContentValues> list = DatabaseManager.getInstance().selectEvent( deviceId, keySlot, date );
                reloadEventList( list );
            }
            return null;
        }

        @Override
        protected void onPostExecute( String result ) {
            super.onPostExecute( result );
            if( mParentFragment != null && mShowProgress ) {
                mParentFragment.hideProgress();
            }
        }
    }

    /**
     * Moves one page back in time and stops at page 0, the strip 49999 to 49995 days before
     * mToday.
     */
    public void onClickPrevDatePageView() {
        int currItem = m5DatePager.getCurrentItem();
        currItem--;
        if( currItem >= 0 ) {
            m5DatePager.setCurrentItem( currItem, true );
        }
    }

    /**
     * Moves one page toward today and stops at page 9999, the strip ending on mToday.
     */
    public void onClickNextDatePageView() {
        int currItem = m5DatePager.getCurrentItem();
        currItem++;
        if( currItem <= MAX_PAGE_COUNT_FOR_SELECT_DATE - 1 ) {
            m5DatePager.setCurrentItem( currItem, true );
        }
    }

    /**
     * Uses Locale.KOREA; called for the header whenever the page or the selected day changes.
     */
    public void updatedYYYYdd( Date date ) {
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy.MM", Locale.KOREA );

        String strDate = sdf.format( date );
        mTvSelectedDateYYYYmm.setText( strDate );

    }

    public String getDate_dd_StringFromDate( Date date ) {
        SimpleDateFormat sdf = new SimpleDateFormat( "dd", Locale.KOREA );
        return sdf.format( date );
    }

    public String getDay_EEEEE_stringFromDate( Date date ) {
        SimpleDateFormat sdf = new SimpleDateFormat( "EEEEE", Locale.KOREA );
        return sdf.format( date );
    }

    /**
     * The yyyyMMdd form is the key format of mMapEventCount.
     */
    public String getDate_yyyyMMdd_StringFromDate( Date date ) {
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyyMMdd", Locale.KOREA );
        return sdf.format( date );
    }

    public static String getDate_yyyy_MM_dd_StringFromDate( Date date ) {
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd", Locale.KOREA );
        return sdf.format( date );
    }
    /**
     * Static so getLastLog and the instance loaders build the date argument of every
     * DatabaseManager query in this class the same way.
     */
    public static String getDate_yyyy_MM_dd_hh_mm_ss_StringFormatDate( Date date ) {
        //yyyy-MM-dd hh:mm:ss 형태
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd hh:mm:ss", Locale.KOREA );
        return sdf.format( date );
    }

    /**
     * Builds the five cells of a page: weekday text, day-of-month text, and an event flag set only
     * when mMapEventCount has a positive count under the day's yyyyMMdd key; before reloadData
     * fills the map, no day is flagged.
     */
    public List<EventFragment5DaysItemData> getPageDataWithFromTodayPageIndex( int pageIndexFromToToday ) {
        List<Date> fiveDate = get5DaysItemWithFromTodayPageIndex( pageIndexFromToToday );

        List<EventFragment5DaysItemData> pageData = new ArrayList<>( 5 );
        for( Date date : fiveDate ) {
            EventFragment5DaysItemData data = new EventFragment5DaysItemData();
            data.mDate = date;
            data.mStrWeekDay = getDay_EEEEE_stringFromDate( date );
            data.mStrDate = getDate_dd_StringFromDate( date );
            data.mHasEvents = false;
            String date_yyyyMMdd = getDate_yyyyMMdd_StringFromDate( date );
            if( mMapEventCount != null ) {
                Integer dateCount = mMapEventCount.get( date_yyyyMMdd );
                if( dateCount != null && dateCount.intValue() > 0 ) {
                    data.mHasEvents = true;
                }
            }
            pageData.add( data );
        }

        return pageData;
    }

    /**
     * Steps back five days per page from mToday and returns the strip ending on that day; e.g.
     * index 2 ends 10 days back and covers days 14 to 10 before mToday.
     */
    public List<Date> get5DaysItemWithFromTodayPageIndex( int pageIndexFromToToday ) {
        Calendar cal = new GregorianCalendar();
        cal.setTime( mToday );
        cal.add( Calendar.DAY_OF_MONTH, pageIndexFromToToday * -1 * DATE_COUNT_PER_PAGE_FOR_SELECT_DATE );
        return get5DaysItemsIncludeDate( cal.getTime() );
    }

    /**
     * Returns days around date, aligned by the whole-day gap to mToday modulo five: days before
     * date from 4 - remainder days back, then date, then days after it up to remainder - 1.
     * Callers here pass a date a multiple of five days before mToday, so remainder is 0 and the
     * list runs from date minus 4 to date, oldest first.
     */
    public List<Date> get5DaysItemsIncludeDate( Date date ) {
        long numberOfDatas = numberOfDatasFromDateToDate( date, mToday );
        int remainder = (int) numberOfDatas % DATE_COUNT_PER_PAGE_FOR_SELECT_DATE; //  0~4

        List<Date> five = new ArrayList<>( DATE_COUNT_PER_PAGE_FOR_SELECT_DATE );
        Calendar cal = new GregorianCalendar();
        for( int i = DATE_COUNT_PER_PAGE_FOR_SELECT_DATE - 1 - remainder; i > 0; i-- ) {
            cal.setTime( date );
            cal.add( Calendar.DAY_OF_MONTH, i * -1 );
            five.add( cal.getTime() );
        }
        five.add( date );
        for( int i = 1; i < remainder; i++ ) {
            cal.setTime( date );
            cal.add( Calendar.DAY_OF_MONTH, i );
            five.add( cal.getTime() );
        }

        return five;
    }

    /**
     * Whole days from fromDate to toDate, positive when fromDate is earlier.
     */
    public long numberOfDatasFromDateToDate( Date fromDate, Date toDate ) {
        long from = fromDate.getTime();
        long to = toDate.getTime();

        // The result is rounded to whole days, so an hour gained or lost in between keeps the gap
        // whole: a gap of 9 days less one hour counts as 9.
        long numberOfDatas = Math.round( ( to - from ) / ( 1000.0 * 60 * 60 * 24 ) );
        return numberOfDatas;
    }

    /**
     * Page holding a date is its index divided by five, e.g. seven days back is index 49992 and
     * page 9998.
     */
    public int indexOfPageWithDate( Date date ) {
        int idxWithDate = indexWithDate( date );
        int indexOfPage = indexOfPageWithDateIndex( idxWithDate );
        return indexOfPage;
    }

    /**
     * Index 49999 is mToday and each earlier day is one less, e.g. three days back gives 49996.
     */
    public int indexWithDate( Date date ) {
        int idxWithDate = (int) ( ( MAX_DATE_COUNT_FOR_SELECT_DATE - 1 ) - numberOfDatasFromDateToDate( date, mToday ) );
        return idxWithDate;
    }

    public int indexOfPageWithDateIndex( long index ) {
        long pageIndex = index / (long) DATE_COUNT_PER_PAGE_FOR_SELECT_DATE;
        return (int) pageIndex;
    }

    /**
     * Event counts per day from selectCountByDate, keyed by yyyyMMdd; null until the first
     * reloadData.
     */
    Map<String, Integer> mMapEventCount;

    /**
     * Inverse of indexWithDate: index 49996 gives three days before mToday, keeping mToday's time
     * of day.
     */
    public Date selectedDate() {
        Calendar cal = new GregorianCalendar();
        cal.setTime( mToday );
        int daysSelectedFromToday = ( MAX_DATE_COUNT_FOR_SELECT_DATE - 1 ) - mSelectedDateIndex;
        cal.add( Calendar.DAY_OF_MONTH, daysSelectedFromToday * -1 );
        return cal.getTime();
    }

    /**
     * Opens a date picker starting on the selected day and limited to today or earlier. The picked
     * day takes mToday's time of day, so its gap to mToday is a whole number of days; index, pager
     * page and month header follow from it, and that day's rows are loaded straight through
     * reloadEventList rather than through EventHistoryDataTask.
     */
    void openDatePicker() {
        Calendar cal = Calendar.getInstance();
        cal.setTime( selectedDate() );
        DatePickerDialog dialog = new DatePickerDialog( getContext(), R.style.DialogTheme, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet( DatePicker view, int year, int month, int dayOfMonth ) {
                // DatePicker months are zero-based, so 1 is added for display.
                String strMsg = getContext().getString( R.string.date_format_1, year, month + 1, dayOfMonth );
                Toast.makeText( getContext(), strMsg, Toast.LENGTH_SHORT ).show();
                Calendar picked = Calendar.getInstance();
                picked.setTime( mToday );
                // Only year, month and day change; hour, minute and second stay those of mToday.
                picked.set( year, month, dayOfMonth );
                Date pickedDate = picked.getTime();
                mSelectedDateIndex = indexWithDate( pickedDate );
                // indexOfPageWithDate repeats the index calculation and divides it by five.
                int indexOfPage = indexOfPageWithDate( pickedDate );
                m5DatePager.setCurrentItem( indexOfPage, true );
                // Rebuilds the pages so the highlight moves to the new index.
                mPagerAdapter.notifyDataSetChanged();
                Date selected = selectedDate();
                updatedYYYYdd( selected );
                String strDate = getDate_yyyy_MM_dd_hh_mm_ss_StringFormatDate( selected );
                String deviceId = mCurrDeviceData.keyData.getDeviceId();
                int keySlot = mCurrDeviceData.keyData.keySlot;
                List<ContentValues> list = DatabaseManager.getInstance().selectEvent( deviceId, keySlot, strDate );
                reloadEventList( list );
            }
        }, cal.get( Calendar.YEAR ), cal.get( Calendar.MONTH ), cal.get( Calendar.DAY_OF_MONTH ) );
        // Later days cannot be picked, so indexWithDate never exceeds 49999 here.
        dialog.getDatePicker().setMaxDate( new Date().getTime() );
        dialog.show();
    }

    /**
     * Pager adapter for the 10000 five-day pages; each page is an EventFragment5DaysView built
     * fresh and removed when the pager drops it. getItemPosition returns POSITION_NONE, so every
     * notifyDataSetChanged rebuilds the live pages and refreshes their highlight and event flags;
     * no state is saved or restored.
     */
    private class DaysViewPagerAdapter extends PagerAdapter {
        private LayoutInflater mInflater;
        private ViewPager mViewPager = null;

        public DaysViewPagerAdapter( Context c, ViewPager v ) {
            super();
            mInflater = LayoutInflater.from( c );
            mViewPager = v;
        }

        /**
         * 각 화면을 구성하고 ViewPager에 넣어줍니다.
         */
        @Override
        public Object instantiateItem( ViewGroup container, int position ) {
            EventFragment5DaysView view5DaysView = new EventFragment5DaysView( getContext() );

            // Highlight slot inside this page, or -1 when the selected index lies on another page;
            // e.g. index 49992 on position 9998 gives slot 2.
            int selectedIndex = mSelectedDateIndex - ( position * DATE_COUNT_PER_PAGE_FOR_SELECT_DATE );
            if( ( mSelectedDateIndex / DATE_COUNT_PER_PAGE_FOR_SELECT_DATE ) != position ) {
                selectedIndex = -1;
            }
            // Position p shows pageIndexFromToday 9999 - p, matching onPageSelected.
            view5DaysView.setData( getPageDataWithFromTodayPageIndex( getCount() - 1 - position ), selectedIndex, position );
            view5DaysView.setOnEventFragment5DaysViewListener( new EventFragment5DaysView.OnEventFragment5DaysViewListener() {
                @Override
                public void onClickDateIndex( int indexInPage, int pageIndex, EventFragment5DaysItemData itemData ) {
                    // The old selection's page is kept so the pager is rebuilt only when a tap
                    // lands on a different page.
                    long oldPage = mSelectedDateIndex / DATE_COUNT_PER_PAGE_FOR_SELECT_DATE;

                    // pageIndex and indexInPage come from the tapped view, e.g. page 9998 slot 2
                    // gives 49992, seven days before mToday.
                    mSelectedDateIndex = ( pageIndex * DATE_COUNT_PER_PAGE_FOR_SELECT_DATE ) + ( indexInPage * 1 );
                    long newPage = mSelectedDateIndex / DATE_COUNT_PER_PAGE_FOR_SELECT_DATE;
                    if( newPage != oldPage ) {
                        mPagerAdapter.notifyDataSetChanged();
                    }
                    //yyyy-MM-dd hh:mm:ss 형태
                    String strDate = getDate_yyyy_MM_dd_hh_mm_ss_StringFormatDate( selectedDate() );
                    String deviceId = mCurrDeviceData.keyData.getDeviceId();
                    int keySlot = mCurrDeviceData.keyData.keySlot;
                    // Loads the tapped day's rows without progress.
                    loadEventHistoryData( strDate, deviceId, keySlot, false );
                }
            } );
            // The page is attached to the container before being returned as the page key.
            container.addView( view5DaysView );
            return view5DaysView;
        }

        /**
         * ViewPager에서 보이지 않는 View는 제거
         */
        @Override
        public void destroyItem( ViewGroup container, int position, Object object ) {
            ( (ViewPager) container ).removeView( (View) object );
        }

        /**
         * ViewPager에서 사용할 Data의 총 개수
         */
        @Override
        public int getCount() {
            return MAX_PAGE_COUNT_FOR_SELECT_DATE;
        }

        @Override
        public int getItemPosition( Object object ) {
            return POSITION_NONE;
        }

        /**
         * instantiateItem returns the page view itself, so identity is the match.
         */
        @Override
        public boolean isViewFromObject( View v, Object obj ) {
            return v == obj;
        }

        @Override
        public void finishUpdate( ViewGroup container ) {
        }

        @Override
        public void restoreState( Parcelable arg0, ClassLoader arg1 ) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate( ViewGroup container ) {
        }
    }

    /**
     * Network log request in flight, or null; requestNetModuleLog refuses to start another while
     * it is set, and both of its callbacks clear it.
     */
    ModuleLogHandler mModuleLogHandler;

    /**
     * Requests trace data over BLE by the device's MAC address. The callback acts only on the
     * first packet (currentPacket 0): it clears the list, decodes and stores that record, and
     * reloads at once for a single-packet transfer, otherwise shows progress when asked, leaving
     * the finish to mNProtocolNormalListener. After each callback, success or error, a device with
     * a bridge, bridge link or bridge module also asks for the network module log.
     */
    private void requestBleB6GetAllTraceData( boolean showProgress, int pageIndex, int inputPIndex, int filter ) {
        String deviceMacAddress = mCurrDeviceData.keyData.getDeviceMacAddress();
        if( false == BleDeviceManager.getInstance().
            request74B6GetAllTraceData( deviceMacAddress, pageIndex, inputPIndex, filter, new NEvent.OnEventListener() {
                @Override
                public void onData( String address, int cmdId, int value, String text, Object data ) {
                    if( mSrReflesh != null ) {
                        mSrReflesh.setRefreshing( false );
                    }

                    if( data instanceof GetTraceData ) {
                        GetTraceData t = (GetTraceData) data;
                        // Later packets are not handled in this callback.
                        if( t.currentPacket == 0 ) {
                            if( mEventDataList == null ) {
                                mEventDataList = new ArrayList<>();
                            } else {
                                mEventDataList.clear();
                            }
                            // The first record is decoded and stored as in onTraceData: hex raw
                            // data, type value, offline time in milliseconds and log string.
                            GetTraceData.LogData logData = GetTraceData.LogData.parse( t.logData );
                            if( logData != null ) {
                                EventHistoryData event = parseLogData( mParentActivity, mCurrDeviceData, logData, null, null );
                                if( event != null ) {
                                    try {
                                        String strRawData = NCrypto.byteArrayToHexString( t.logData );
                                        String deviceId = mCurrDeviceData.keyData.getDeviceId();
                                        int keySlot = mCurrDeviceData.keyData.keySlot;
                                        int eventType = event.m_eEventType.v;
                                        long offlineUtc = ( (long) logData.offlineUTC ) * 1000L;
                                        String eventMsg = event.getLogString();
                                        DatabaseManager.getInstance().insertEvent( deviceId, keySlot,
                                            strRawData, eventType, offlineUtc, eventMsg, null, null );
                                    } catch ( Exception e ) {

                                    }

                                }
                            }

                            // totalCount 1 means this first packet is the whole transfer, so the
                            // list is reloaded now; longer transfers are reloaded by onTraceData
                            // on their last packet.
                            if( t.totalCount == 1 ) {
                                mParentActivity.runOnUiThread( new Runnable() {
                                    @Override
                                    public void run() {
                                        reloadData();
                                    }
                                } );
                            } else if( showProgress ) {
                                showProgress();
                            }
                        }
                    }

                    // The network log is requested after BLE as well; the mModuleLogHandler guard
                    // keeps a second request from starting while one is pending.
                    if( mCurrDeviceData.hasBridge() || mCurrDeviceData.hasBridgeLink() || mCurrDeviceData.hasBridgeModule() ) {
                        requestNetModuleLog( true, mCurrDeviceData.keyData.module_bdaddr, -1, -1 );
                    }

                }

                @Override
                public void onError( String address, int cmdId, int errorCode, int detail, String text, Object data ) {
                    if( mSrReflesh != null ) {
                        mSrReflesh.setRefreshing( false );
                    }
                    if( mCurrDeviceData.hasBridge() || mCurrDeviceData.hasBridgeLink() || mCurrDeviceData.hasBridgeModule() ) {
                        requestNetModuleLog( true, mCurrDeviceData.keyData.module_bdaddr, -1, -1 );
                    }
                }
            } ) ) {

            // On a false return the swipe refresh indicator is stopped; nothing else happens here.
            if( mSrReflesh != null ) {
                mSrReflesh.setRefreshing( false );
            }
        }
    }

    /**
     * Fetches stored log records through ModuleLogHandler. Each record's event_value hex becomes
     * bytes, decoded as an NMessage, parsed as GetTraceData and then LogData, decoded by
     * parseLogData with the record's user name and profile image as fallbacks, and written with
     * updateEvent together with that name and image. Records that fail anywhere are skipped; after
     * the loop the screen reloads once when the response held any records.
     */
    private void requestNetModuleLog( boolean showProgress, String module_bdaddr, int pageIndex, int total ) {
        // Returns at once while a request is pending, so calls from initData, refreshEvent and the
        // BLE callbacks collapse into one.
        if( mModuleLogHandler != null ) {
            return;
        }
        mModuleLogHandler = new ModuleLogHandler( mParentActivity, getFragmentManager(), new NetworkProtocolHandlerReceiver() {
            @Override
            public boolean onError( int errorCode, NetworkProtocolHandler handler ) {
                // Cleared first so a later call can start a new request.
                mModuleLogHandler = null;
                if( showProgress ) {
                    hideProgress();
                }
                return false;
            }

            @Override
            public void onResultOk( NetworkProtocolHandler handler ) {
                // Cleared before the response is handled so a later call can start a new request.
                mModuleLogHandler = null;

                if( handler.m_res != null && handler.m_res instanceof ModuleLogRes ) {
                    ModuleLogRes resData = (ModuleLogRes) handler.m_res;

                    // A missing or empty data array skips both the loop and the reload.
                    if( resData.data != null && resData.data.length > 0 ) {
                        for( ModuleLogData data : resData.data ) {
                            String user_name = data.user_name;
                            String profile_img_url = data.profile_img_url;
                            String msg_text = data.msg_text;
                            String event_value = data.event_value;
                            byte[] traceData = NCrypto.hexStringToByteArray( event_value );
                            // A record whose hex yields no bytes is skipped.
                            if( traceData != null ) {
                                try {
                                    NMessage msg = new NMessage();
                                    msg.decode( traceData );
                                    GetTraceData t = GetTraceData.parse( msg.data );
                                    GetTraceData.LogData logData = GetTraceData.LogData.parse( t.logData );
                                    if( logData != null ) {
                                        EventHistoryData event = parseLogData( mParentActivity, mCurrDeviceData, logData, user_name, profile_img_url );
                                        if( event != null ) {
                                            String strRawData = NCrypto.byteArrayToHexString( t.logData );
                                            String deviceId = mCurrDeviceData.keyData.getDeviceId();
                                            int keySlot = mCurrDeviceData.keyData.keySlot;
                                            int eventType = event.m_eEventType.v;
                                            long offlineUtc = ( (long) logData.offlineUTC ) * 1000L;
                                            String eventMsg = event.getLogString();
                                            // Unlike the BLE paths, which insert with null name
                                            // and image, this path updates with the record's user
                                            // name and profile image.
                                            DatabaseManager.getInstance().updateEvent( deviceId, keySlot, strRawData, eventType, offlineUtc, eventMsg, user_name, profile_img_url );
                                        }
                                    }
                                } catch ( Exception e ) {

                                }
                            }
                        }
                        // Reloads once per response, after all records are written.
                        reloadData();
                    }
                }
                if( showProgress ) {
                    hideProgress();
                }
            }
        } );
        if( mSrReflesh != null ) {
            mSrReflesh.setRefreshing( false );
        }
        // Progress appears only when asked; the matching hide is in both callbacks.
        if( showProgress ) {
            showProgress();
        }
        // Sent after the handler field is set, so the guard is in place before any response
        // arrives.
        mModuleLogHandler.request( module_bdaddr, pageIndex, total );
    }
}
