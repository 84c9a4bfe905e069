/*
 * Holds one message's fields and maps them to and from bytes laid out as event, source, count,
 * length, a subEvent byte only when event is 0x74, the data, and one trailing byte. setNMessage
 * fills a message and stamps it from a counter shared by every message. encode and decode write
 * and read that layout, and subclasses override both. isValid and isValidSec list the accepted
 * event codes.
 */
package com.alneza.smartliving.nprotocol;

import com.alneza.smartliving.SmartLivingApplication;

public class NMessageBase {
    protected static final String TAG = "NMessageBase";
    protected static final boolean mDebug = false;
    protected static final boolean mShowLog = false;

    protected static void printLog(String aLog) {
        SmartLivingApplication.printLog(TAG, aLog);
    }

    protected static void printError(String aLog) {
    }

    /**
     * Shared by all messages, so each new message takes the next value.
     */
    private static byte mCounter;

    public byte event;
    public byte subEvent = 0x00;
    public byte source;
    public byte count;
    public byte length;
    public byte[] data;

    // Event 48 marks an alarm packet
    public boolean isAlarmEventType()
    {
        if (event == 48)
            return true;
        else
            return false;
    }

    /**
     * The length is the data length cast to a byte, so more than 255 bytes wraps. For event 0x74
     * it counts one extra byte for subEvent.
     */
    public static NMessageBase setNMessage(NMessageBase message, byte event, byte subevent, byte source, byte[] data)
    {
        if (message == null)
        {
            return null;
        }

        message.event = event;
        message.subEvent = subevent;
        message.source = source;
        message.count = getCounter();
        if(data == null)
            message.length = 0;
        else
            message.length = (byte)data.length;

        if (message.event == (byte)0x74)
            message.length += 1;
        message.data = data;

        return message;
    }

    /**
     * Skips 0xff: the sequence runs 1 to 254, then 0, then 1 again, and the first call returns 1.
     */
    public static byte getCounter()
    {
        if(++mCounter == (byte)0xff)
        {
            mCounter = (byte)0x00;
        }
        return mCounter;

    }

    public int decode(byte[] src)
    {
        int index = 0;
        event = src[index]; ++index;
        source = src[index]; ++index;
        count = src[index]; ++index;
        length = src[index]; ++index;
        // The data length comes from the array size, not the length field. For a 10-byte array
        // with event 0x74, one byte goes to subEvent and five to data. Event 0x74 needs at least
        // five bytes.
        int dataLength = src.length - index - 1; // one byte is not used;
        if (event == (byte)0x74)
        {
            subEvent = src[index]; ++index;
            --dataLength;
        }


        if(dataLength > 0)
        {
            data = new byte[dataLength];
            System.arraycopy(src, index,data, 0, dataLength);
            index += dataLength;
        }
        else
        {
            data = null;
        }

        return index;
    }

    public byte[] encode()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(NCrypto.byteToHexString(event));
        sb.append(NCrypto.byteToHexString(source));
        sb.append(NCrypto.byteToHexString(count));
        sb.append(NCrypto.byteToHexString(length));
        if (event == (byte)0x74)
            sb.append(NCrypto.byteToHexString(subEvent));
        if(data != null)
            sb.append(NCrypto.byteArrayToHexString(data));

        // Fills the trailing byte that decode skips.
        sb.append(NCrypto.byteToHexString((byte) 0));
        String out = sb.toString();
        byte[] outByte = NCrypto.hexStringToByteArray(out);
        return outByte;
    }

    @Override
    public String toString()
    {
        return super.toString();
    }

    /**
     * Event codes accepted on the plain path; any other value gives false.
     */
    public static boolean isValid(int event)
    {
        switch (event)
        {
            case 10:
            case 11:
            case 16:
            case 17:
            case 18:
            case 19:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 30:
            case 34:
            case 36:
            case 40:
            case 41:
            case 42:
            case 43:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 56:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 87:
            case 89:
            case 95:
            case 96:
            case 97:
            case 98:
            case 99:
            case 100:
            case 116:
                return true;
            default:
                break;
        }

        return false;
    }

    /**
     * The shorter list of event codes accepted on the secured path.
     */
    public static boolean isValidSec(int event)
    {
        switch (event)
        {
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 16:
                return true;
            default:
                break;
        }
        return false;
    }
}
