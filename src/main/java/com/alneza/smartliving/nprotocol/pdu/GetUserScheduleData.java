package com.alneza.smartliving.nprotocol.pdu;

public class GetUserScheduleData extends BaseData {

    public int weekday;
    public int dailyRepeating;
    public int yearDay;
    // User id and schedule status belong to the 5F reply, not to this 64 reply, so parse leaves
    // them unset.
    public String userId;
    public int scheduleStatus;

    /**
     * Expects exactly 3 bytes, one each for weekday, daily repeating and year-day. Any other
     * length gives null.
     */
    public static GetUserScheduleData parse(byte[] data) {
        GetUserScheduleData res = null;
        try {
            if (data != null && data.length == 3) {
                res = new GetUserScheduleData();
                res.weekday = data[0] & 0xFF;
                res.dailyRepeating = data[1] & 0xFF;
                res.yearDay = data[2] & 0xFF;
            }
        } catch (Exception ex) {
            return null;
        }

        return res;
    }

    @Override
    public String toString() {
        return "";
    }
}
