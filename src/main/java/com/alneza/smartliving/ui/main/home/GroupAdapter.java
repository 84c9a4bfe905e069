/*
 * Shows the home screen's list of groups in a RecyclerView and runs the actions on each group's
 * bottom-sheet menu. onBindViewHolder fills a row and hangs the bound GroupData on the row and its
 * more button as view tags. The more button opens GroupMoreBottomSheetDialog, whose choice comes
 * back through mOnClickMenuListener. Bridge deletion leads into repeated bridge status requests.
 * The three request methods share one rule: a non-null handler field marks a request in flight,
 * and each receiver clears that field before doing anything else.
 */
package com.alneza.smartliving.ui.main.home;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alneza.smartliving.common.Callback;
import com.alneza.smartliving.common.CallbackHandler;
import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.popup.OkCancelDialogFragment;
import com.alneza.smartliving.group.GroupData;
import com.alneza.smartliving.group.GroupManager;
import com.alneza.smartliving.netprotocol.v2.v2handler.BridgeDeleteForceHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.BridgeDeleteHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.BridgeStatusGetHandler;
import com.alneza.smartliving.netprotocol.v2.v2handler.V2Handler;
import com.alneza.smartliving.netprotocol.v2.v2protocol.BridgeStatusGetData;
import com.alneza.smartliving.netprotocol.v2.v2protocol.BridgeStatusGetRes;
import com.alneza.smartliving.netprotocol.v2.v2protocol.V2Res;
import com.alneza.smartliving.nprotocol.NCrypto;
import com.alneza.smartliving3.R;
import com.altarel.core.network.NetworkProtocolHandler;
import com.altarel.core.network.NetworkProtocolHandlerReceiver;

import java.util.ArrayList;
import java.util.List;

public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.GroupViewHolder> {
    private static final String TAG = "";

    private static final boolean mShowLog = false;
    private static final boolean mDebug = false;

    private BaseActivity mParentActivity = null;
    private BaseFragment mOwnerFragment = null;
    private List<GroupData> mLstGroup = null;
    
    /**
     * Maps menu positions from the bottom sheet to actions: 0 edits the name, 1 edits the image, 2
     * does nothing, 3 asks to delete the group's bridge, and 4 asks to delete the group. Positions
     * 3 and 4 act only after the user confirms in an OK/Cancel dialog.
     */
    private GroupMoreBottomSheetDialog.OnClickMenuListener mOnClickMenuListener = new GroupMoreBottomSheetDialog.OnClickMenuListener() {
        @Override
        public void onCliickMenu(int position, final GroupData gdata) {
            if (position == 0) {
                EditGroupNameFragment.showFragment(mParentActivity, mOwnerFragment, 701, gdata);
            } else if (position == 1) {
                EditGroupImageFragment.showFragment(mParentActivity, mOwnerFragment, 702, gdata);
            } else if (position == 2) {
                // Do nothing
            } else if (position == 3) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The stored bridge address is converted with connMacAddress here and
                        // normalized again inside requestBridgeDelete before it is sent, with
                        // version 2 and the popup flag set.
                        String bridgeMacAddress = NCrypto.connMacAddress(gdata.getBridgeAddress());
                        requestBridgeDelete(gdata, bridgeMacAddress, 2, true);

                        dialog.dismiss();
                    }
                };
                DialogInterface.OnClickListener cancelListener = null;
                OkCancelDialogFragment dialog = CommonUI.createOkCancelDialog(R.string.DIALOG_TEXT_61_3, -1, R.string.ok, listener, R.string.cancel, cancelListener, true);
                // Showing the dialog can throw, for example once the owner fragment has lost its
                // fragment manager. The exception is printed and the menu action is dropped.
                try {
                    dialog.show(mOwnerFragment.getFragmentManager(), "dinfo");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (position == 4) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog stays open when the group has no id, because dismiss is
                        // called only inside this check.
                        if (gdata != null && gdata.id != null) {
                            GroupManager.getInstance().deleteGroup(gdata.id);
                            // This cast means the adapter must be owned by a HomeFragment whenever
                            // a group is deleted, or it throws ClassCastException. loadGroups is
                            // called so the list is rebuilt from GroupManager after the delete.
                            HomeFragment homeFragment = ((HomeFragment) mOwnerFragment);
                            homeFragment.loadGroups();

                            dialog.dismiss();
                        }
                    }
                };
                DialogInterface.OnClickListener cancelListener = null;
                OkCancelDialogFragment dialog = CommonUI.createOkCancelDialog(R.string.DIALOG_TEXT_61_6, -1, R.string.ok, listener, R.string.cancel, cancelListener, true);
                try {
                    dialog.show(mOwnerFragment.getFragmentManager(), "dinfo");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Each handler field is non-null only while its request is in flight. The matching request
     * method returns at once while the field is set, so a second tap cannot start a duplicate
     * request.
     */
    private BridgeDeleteHandler mBridgeDeleteHandler = null;
    private BridgeDeleteForceHandler mBridgeDeleteForceHandler = null;
    private BridgeStatusGetHandler mBridgeStatusHandler = null;

    /**
     * Each callback names a request method of this adapter and its parameter classes. The classes
     * match the boxed Integer/Boolean parameters in those signatures. The callbacks are handed to
     * token refresh and to CallbackHandler so the same request can run again later with the same
     * arguments, so a rename or signature change must be made in both places.
     */
    private Callback mRequestBridgeDeleteCb = new Callback(this, "requestBridgeDelete", GroupData.class, String.class, Integer.class, Boolean.class);
    private Callback mRequestBridgeDeleteForceCb = new Callback(this, "requestBridgeDeleteForce", GroupData.class, String.class, Boolean.class);
    private Callback mRequestBridgeStatusCb = new Callback(this, "requestBridgeStatus", GroupData.class, String.class);

    public GroupAdapter(BaseActivity activity, BaseFragment fragment) {
        mParentActivity = activity;
        mOwnerFragment = fragment;
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_group_list_item, parent, false);
        GroupViewHolder holder = new GroupViewHolder(itemView);
        return holder;
    }

    /**
     * Assumes mLstGroup is non-null, which holds whenever getItemCount returned a positive size.
     */
    @Override
    public void onBindViewHolder(GroupViewHolder holder, int position) {
        printLog("onBindViewHolder() " + position + " / " + mLstGroup.size());
        GroupData gdata = mLstGroup.get(position);

        // The group is stored as a tag, and the click listener reads it back from the view. A
        // recycled row therefore opens the group it currently shows, not one captured when its
        // listener was first made.
        holder.mLlGroupRoot.setTag(gdata);
        holder.mLlGroupRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupData gdata = (GroupData) v.getTag();
                if (gdata != null) {
                    DeviceListFragment.showFragment(mParentActivity, mOwnerFragment, 501, gdata);
                }
            }
        });

        int resId = R.drawable.s68_ico14_group_1;
        int type = gdata.type;
        // Types 1 to 4 pick icons group_2 to group_5, and any other value, including 0, keeps
        // group_1. For example, type 3 shows s68_ico14_group_4.
        switch (type) {
            case 1:
                resId = R.drawable.s68_ico14_group_2;
                break;
            case 2:
                resId = R.drawable.s68_ico14_group_3;
                break;
            case 3:
                resId = R.drawable.s68_ico14_group_4;
                break;
            case 4:
                resId = R.drawable.s68_ico14_group_5;
                break;
            default:
                resId = R.drawable.s68_ico14_group_1;
                break;
        }

        holder.mIvGroup.setImageResource(resId);
        holder.mTvName.setText(gdata.name);

        // All three count views are hidden first because rows are recycled and may still show an
        // earlier group's counts. With 2 door locks and 3 smart locks, the row shows the door lock
        // label with 2, the splitter, then the smart lock label with 3. With 0 door locks it shows
        // only the smart lock text and no splitter.
        holder.mTvDoorlockCount.setVisibility(View.GONE);
        holder.mFlCountSplitter.setVisibility(View.GONE);
        holder.mTvDeviceCount.setVisibility(View.GONE);
        if (gdata.getDoorLockCount() > 0) {
            String title = mParentActivity.getString(R.string.doorlock);
            String doorLockCnt = title + " " + gdata.getDoorLockCount();
            holder.mTvDoorlockCount.setVisibility(View.VISIBLE);
            holder.mTvDoorlockCount.setText(doorLockCnt);
        }
        if (gdata.getSmartLockCount() > 0) {
            String title = mParentActivity.getString(R.string.smartlock);
            String deviceCnt = title + " " + gdata.getSmartLockCount();

            holder.mTvDeviceCount.setVisibility(View.VISIBLE);
            holder.mTvDeviceCount.setText(deviceCnt);

            if (gdata.getDoorLockCount() > 0) {
                holder.mFlCountSplitter.setVisibility(View.VISIBLE);
            }
        }

        holder.mRlMore.setTag(gdata);
        holder.mRlMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupData gdata = (GroupData) v.getTag();
                if (gdata != null) {
                    showGroupMoreBottomSheetDialog(gdata);
                }
            }
        });

        // The badge is set in both branches so a recycled row never keeps a badge from a group
        // with a bridge.
        if (gdata.hasBridge()) {
            holder.mIvBridgeBadge.setVisibility(View.VISIBLE);
        } else {
            holder.mIvBridgeBadge.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        if (mLstGroup != null) {
            return mLstGroup.size();
        } else {
            return 0;
        }
    }

    /**
     * Replaces the contents of the list with a copy of the given elements, reusing the existing
     * list object. A null or empty argument returns without clearing, so rows shown before stay.
     * None of these data methods notifies the RecyclerView, so callers must call
     * notifyDataSetChanged themselves.
     */
    public void setData(List<GroupData> lstGroup) {
        if (lstGroup == null || lstGroup.size() == 0) {
            return;
        }
        if(mLstGroup==null){
            mLstGroup = new ArrayList<>();
        }else{
            mLstGroup.clear();
        }
        mLstGroup.addAll(lstGroup);
    }

    /**
     * Null groups are ignored. Otherwise the group is appended and the list is created lazily on
     * the first add.
     */
    public void addData(GroupData gd) {
        if (gd == null) {
            return;
        }
        if(mLstGroup==null){
            mLstGroup = new ArrayList<>();
        }
        mLstGroup.add(gd);
    }

    public void clearData() {
        if(mLstGroup!=null){
            mLstGroup.clear();
        }
    }

    private void showGroupMoreBottomSheetDialog(GroupData gdata) {
        GroupMoreBottomSheetDialog dialog = new GroupMoreBottomSheetDialog(mParentActivity, gdata, mOnClickMenuListener);
        dialog.show();
    }

    /**
     * Sends a bridge delete request for the normalized address. On success it waits 2000 ms and
     * then starts bridge status polling for the group's bridge address. If the group is null it
     * only hides progress.
     */
    public void requestBridgeDelete(final GroupData gdata, final String connAddress, final Integer version, final Boolean showPopup) {
        if (mBridgeDeleteHandler != null) {
            return;
        }

        NetworkProtocolHandlerReceiver receiver = new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                // The field is cleared before retrying or scheduling, because requestBridgeDelete
                // would otherwise return early when token refresh replays it.
                mBridgeDeleteHandler = null;

                if (gdata != null) {
                    String bridgeId = gdata.getBridgeAddress();
                    CallbackHandler.getInstance().runLaterOnce(mRequestBridgeStatusCb, 2000L, gdata, bridgeId);
                } else {
                    hideProgress();
                }
            }

            @Override
            public boolean onError(int iRetVal, NetworkProtocolHandler handler) {
                mBridgeDeleteHandler = null;
                V2Res res = (V2Res) handler.m_res;
                // On an expired token, the request is handed to token refresh with the same
                // arguments and the error counts as handled.
                if (res != null && res.isExpiredToken()) {
                    V2Handler.requestRefreshToken(mParentActivity, mOwnerFragment.getFragmentManager(), mRequestBridgeDeleteCb, gdata, connAddress, version, showPopup);
                    return true;
                }

                hideProgress();

                // Error codes 417 and 425 are treated as the bridge being gone. The group's bridge
                // info is removed, rows are redrawn so the badge disappears, and the
                // not-existing-bridge dialog is shown. Any other error returns false, unhandled
                // here.
                if (res != null && res.code != null && (res.code.intValue() == 417 || res.code.intValue() == 425)) {
                    hideProgress();

                    if (gdata != null) {
                        gdata.deleteBridgeInfo();
                    }
                    notifyDataSetChanged();

                    CommonUI.createOkDialog(R.string.ERROR_NOT_EXISTING_BRIDGE, null).show(mOwnerFragment.getFragmentManager(), "dinfo");
                    return true;
                }

                return false;
            }
        };

        mBridgeDeleteHandler = new BridgeDeleteHandler(mParentActivity, mOwnerFragment.getFragmentManager(), receiver);

        final String macAddress = NCrypto.normalizeMacAddress(connAddress);

        showProgress();
        mBridgeDeleteHandler.request(macAddress, version);
    }

    /**
     * Works like requestBridgeDelete but sends a forced delete without a version. On success it
     * removes the bridge info locally and redraws at once. It shows the not-existing-bridge dialog
     * only when showPopup is true, and it throws if showPopup is null, because the Boolean is
     * unboxed.
     */
    public void requestBridgeDeleteForce(final GroupData gdata, final String connAddress, final Boolean showPopup) {
        if (mBridgeDeleteForceHandler != null) {
            return;
        }

        NetworkProtocolHandlerReceiver receiver = new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mBridgeDeleteForceHandler = null;

                hideProgress();

                if (gdata != null) {
                    gdata.deleteBridgeInfo();
                }

                notifyDataSetChanged();

                if (showPopup) {
                    CommonUI.createOkDialog(R.string.ERROR_NOT_EXISTING_BRIDGE, null).show(mOwnerFragment.getFragmentManager(), "dinfo");
                }
            }

            @Override
            public boolean onError(int iRetVal, NetworkProtocolHandler handler) {
                mBridgeDeleteForceHandler = null;
                V2Res res = (V2Res) handler.m_res;
                if (res != null && res.isExpiredToken()) {
                    V2Handler.requestRefreshToken(mParentActivity, mOwnerFragment.getFragmentManager(), mRequestBridgeDeleteForceCb, gdata, connAddress, showPopup);
                    return true;
                }

                hideProgress();

                if (res != null && res.code != null && (res.code.intValue() == 417 || res.code.intValue() == 425)) {
                    hideProgress();

                    if (gdata != null) {
                        gdata.deleteBridgeInfo();
                    }
                    notifyDataSetChanged();

                    CommonUI.createOkDialog(R.string.ERROR_NOT_EXISTING_BRIDGE, null).show(mOwnerFragment.getFragmentManager(), "dinfo");
                    return true;
                }

                return false;
            }
        };

        mBridgeDeleteForceHandler = new BridgeDeleteForceHandler(mParentActivity, mOwnerFragment.getFragmentManager(), receiver);

        final String macAddress = NCrypto.normalizeMacAddress(connAddress);

        showProgress();
        mBridgeDeleteForceHandler.request(macAddress);
    }

    /**
     * Asks for the status of one bridge. A null bridgeId, or a request already in flight, makes
     * the call a no-op.
     */
    public void requestBridgeStatus(final GroupData gdata, final String bridgeId) {
        if (mBridgeStatusHandler != null) {
            return;
        }

        if (bridgeId == null) {
            return;
        }

        NetworkProtocolHandlerReceiver receiver = new NetworkProtocolHandlerReceiver() {
            @Override
            public void onResultOk(NetworkProtocolHandler handler) {
                mBridgeStatusHandler = null;

                BridgeStatusGetData bridge;

                // A response that is missing, or is not a BridgeStatusGetRes, ends polling,
                // because nothing is rescheduled.
                if (handler.m_res == null || !(handler.m_res instanceof BridgeStatusGetRes)) {
                    return;
                }

                bridge = (BridgeStatusGetData) handler.m_res.getData();

                // Each successful status response schedules the next request 3000 ms later with
                // the same group and id. Polling after a delete therefore runs at about 2 s, then
                // every 3 s, until an error or an unexpected response stops it.
                CallbackHandler.getInstance().runLaterOnce(mRequestBridgeStatusCb, 3000L, gdata, bridgeId);
            }

            @Override
            public boolean onError(int iRetVal, NetworkProtocolHandler handler) {
                mBridgeStatusHandler = null;

                hideProgress();
                V2Res res = (V2Res) handler.m_res;
                if (res != null && res.code != null && (res.code.intValue() == 417 || res.code.intValue() == 425)) {
                    hideProgress();

                    if (gdata != null) {
                        gdata.deleteBridgeInfo();
                    }
                    notifyDataSetChanged();

                    CommonUI.createOkDialog(R.string.ERROR_NOT_EXISTING_BRIDGE, null).show(mOwnerFragment.getFragmentManager(), "dinfo");
                    return true;
                }

                return false;
            }
        };

        mBridgeStatusHandler = new BridgeStatusGetHandler(mParentActivity, mOwnerFragment.getFragmentManager(), receiver);
        mBridgeStatusHandler.request(bridgeId);
    }

    public void hideProgress() {
    }

    public void showProgress() {
    }

    private static final void printLog(String msg) {
    }

    /**
     * Holds the row's subviews, looked up once by id from home_group_list_item so binding does not
     * search the view tree again.
     */
    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        public View mVwRoot;
        public LinearLayout mLlGroupRoot;
        public ImageView mIvGroup;
        public TextView mTvName;
        public TextView mTvDoorlockCount;
        public FrameLayout mFlCountSplitter;
        public TextView mTvDeviceCount;
        public RelativeLayout mRlMore;
        public ImageView mIvBridgeBadge;

        public GroupViewHolder(View v) {
            super(v);
            mVwRoot = v;
            mLlGroupRoot = (LinearLayout) mVwRoot.findViewById(R.id.group_item_base);
            mIvGroup = (ImageView) mVwRoot.findViewById(R.id.group_item_image);
            mTvName = (TextView) mVwRoot.findViewById(R.id.group_item_name);
            mTvDoorlockCount = (TextView) mVwRoot.findViewById(R.id.group_item_doorlock_count);
            mFlCountSplitter = (FrameLayout) mVwRoot.findViewById(R.id.group_item_count_splitter);
            mTvDeviceCount = (TextView) mVwRoot.findViewById(R.id.group_item_device_count);
            mRlMore = (RelativeLayout) mVwRoot.findViewById(R.id.group_item_more);
            mIvBridgeBadge = (ImageView) mVwRoot.findViewById(R.id.group_item_bridge_badge);
        }
    }
}
