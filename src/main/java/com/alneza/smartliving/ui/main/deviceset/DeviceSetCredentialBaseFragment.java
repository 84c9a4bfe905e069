/*
 * Builds display names for key slots from a localized default name and a slot number, defines
 * weekday bit flags, and lets background callbacks enable or disable the app bar's right text on
 * the UI thread.
 */
package com.alneza.smartliving.ui.main.deviceset;

import com.alneza.smartliving.classes.CredentialInfo;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving3.R;

abstract class DeviceSetCredentialBaseFragment extends BaseFragment {
    protected static final int REQCODE_EDIT_CREDENTIAL = 5011;

    /**
     * Weekday bit flags run from Saturday in the lowest bit up to Sunday at 0x40, and days combine
     * by OR, so Monday plus Friday is 0x22.
     */
    public static final int DAY_SAT = 0x01;
    public static final int DAY_FRI = 0x02;
    public static final int DAY_THU = 0x04;
    public static final int DAY_WED = 0x08;
    public static final int DAY_TUE = 0x10;
    public static final int DAY_MON = 0x20;
    public static final int DAY_SUN = 0x40;

    protected String getKeyName(int slot) {
        String keyName = "";
        if (mParentActivity != null) {
            String format = mParentActivity.getString(R.string.default_key_name);
            keyName = format + " " + slot;
        }
        return keyName;
    }

    /**
     * A stored name wins. With no name, the slot-based default is built as in the overload above,
     * and a null item or a missing parent activity yields an empty string.
     */
    protected String getKeyName(CredentialInfo item) {
        if (item != null && item.name != null) {
            return item.name;
        } else {
            String keyName = "";
            if (mParentActivity != null && item != null) {
                String format = mParentActivity.getString(R.string.default_key_name);
                keyName = format + " " + item.slot;
            }
            return keyName;
        }
    }

    protected void runOnUiThreadSetAppBarRightTextEnabled(final boolean enabled) {
        if (mParentActivity != null) {
            mParentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setAppBarRightTextEnabled(enabled);
                }
            });
        }
    }
}
