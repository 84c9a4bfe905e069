/*
 * One event log entry, with public fields filled by other code and two enums for event type and
 * the object involved. The adapter's filter writes mShowDate, and the view holder reads it.
 */
package com.alneza.smartliving.ui.main.event;

public class EventHistoryData
{
    public boolean mShowDate;
    public String m_strTime;
    public String m_strDoorName;
    public E_EVENT_TYPE m_eEventType;
    public E_EVENT_OBJECT m_eEventObject;

    public String getLogString()
    {
        // Returns the raw log message; the view holder reads m_strEventLogMsg directly instead.
        return m_strEventLogMsg;
    }

    public enum E_EVENT_TYPE
    {
        E_EVENT_TYPE_ENTERENCE(1),
        E_EVENT_TYPE_WARNING(2),
        E_EVENT_TYPE_REGIST(3),
        E_EVENT_TYPE_ETC(4);

        /**
         * Codes 1 to 3 match the digits the adapter filter maps to these same types.
         */
        public int v;
        E_EVENT_TYPE(int v){this.v = v;}

        /**
         * Returns the first constant whose v equals code, and ETC for anything else: getCode(7)
         * and getCode(4) both give ETC.
         */
        public static E_EVENT_TYPE getCode(int code)
        {
            E_EVENT_TYPE[] types = values();
            for(E_EVENT_TYPE e: types)
            {
                if(e.v == code)
                    return e;
            }

            return E_EVENT_TYPE_ETC;
        }
    }

    public String m_strGroup;
    public String m_strUserName;

    public String m_strRefUserName;
    public String m_strUserPhoto;
    public String m_strEventLogMsg;

    public EventHistoryData()
    {
        mShowDate = false;
    }

    public enum E_EVENT_OBJECT
    {
        E_EVENT_OBJ_NOTICE,
        E_EVENT_OBJ_PASSOWRD,
        E_EVENT_OBJ_CARD,
        E_EVENT_OBJ_FINGERPRINT,
        E_EVENT_OBJ_BLE,
        E_EVENT_OBJ_BRIDGE,
        E_EVENT_OBJ_KEY,
        E_EVENT_OBJ_ONE_TIME_PASSWORD,
        E_EVENT_OBJ_BANDOCHEKEY
    }
}
