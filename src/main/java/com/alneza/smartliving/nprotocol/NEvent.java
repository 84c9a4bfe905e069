/*
 * Carries the state of one command exchange: its ids, timing, message, the listener that gets data
 * or error results, an error code, and an optional payload split into packets.
 */
package com.alneza.smartliving.nprotocol;

public class NEvent {

    public static final int NE_ERROR_NONE = 0;
    public static final int NE_ERROR_PDU_DECODE = 11;
    public static final int NE_ERROR_AUTHENTICATION = 101;
    public static final int NE_ERROR_CONNECTION = 102;
    public static final int NE_ERROR_SEC_AUTHENTICATION = 201;
    public static final int NE_ERROR_SEC_KEY_EXCHANGE = 202;

    public int tid;
    public int cmdType;
    public int cmdId;
    public long timestamp;
    public long delay;
    public long timeout = 6000L;
    public NMessageBase message;
    public OnEventListener listener;
    public MoreData more;
    public BleDeviceInfo binfo;
    public EventMode mode;
    public int errorCode = NE_ERROR_NONE;
    public static interface OnEventListener
    {
        void onData(String address, int cmdId, int value, String text, Object data);
        void onError(String address, int cmdId, int errorCode, int detail, String text, Object data);
    }

    /**
     * Cuts a payload into packets of at most 13 bytes; offset and currCount start at 0 and are
     * left for callers to advance.
     */
    public static class MoreData
    {
        public static final int MAX_PACKET = 13;

        public MoreData(byte[] data)
        {
            this.data = data;
            offset = 0;
            currCount = 0;
        }

        /**
         * Rounds up, so a 30-byte payload needs 3 packets.
         */
        public int getMaxCount()
        {
            int value = data.length / MAX_PACKET;
            if (data.length % MAX_PACKET != 0) value += 1;
            return value;
        }

        /**
         * offset is a byte position, not a packet number; past the end, or with no data, this
         * returns null.
         */
        public byte[] getPacket(int offset)
        {
            if (data == null || offset >= data.length) return null;

            int len = Math.min(data.length - offset, MAX_PACKET);
            byte[] buffer = new byte[len];

            System.arraycopy(data, offset, buffer, 0, buffer.length);

            return buffer;
        }

        public byte[] data;
        public int offset, currCount;
    }

    enum EventMode
    {
        EM_NORMAL,
        EM_REG_PACK,
        EM_REG_BRIDGE,
        EM_MASTER
    }
}
