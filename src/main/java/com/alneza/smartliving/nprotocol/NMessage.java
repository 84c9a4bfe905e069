/*
 * Extends the base message with a trailing key byte. decode reads that byte after the base fields,
 * while encode writes the fields and the key as hex text, turns the text back into bytes, and
 * encrypts them with the preamble embedded. encode2 then encrypts that result again as a whole,
 * with the version's low byte as the preamble, so a reader must undo the version layer first.
 * encodeNetMessage yields the unencrypted fields as uppercase hex ending in "00".
 */
package com.alneza.smartliving.nprotocol;

public class NMessage extends NMessageBase{

    public byte key;

    public static NMessage generateNMessage(byte event, byte subEvent, byte source, byte[] data)
    {
        // The cast holds because setNMessage returns the object it was given.
        return (NMessage)setNMessage(new NMessage(), event, subEvent, source, data);
    }

    public String encodeNetMessage()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(NCrypto.byteToHexString(event));
        sb.append(NCrypto.byteToHexString(source));
        sb.append(NCrypto.byteToHexString(count));
        sb.append(NCrypto.byteToHexString(length));

        // 116 is 0x74, the event that the base class gives a subEvent byte.
        if(event == 116)
        {
            sb.append(NCrypto.byteToHexString(subEvent));
        }

        if(data != null)
        {
            String pDataString = NCrypto.byteArrayToHexString(data);
            sb.append(pDataString);
        }
        sb.append(NCrypto.byteToHexString((byte) 0));
        String out = sb.toString().toUpperCase();
        return out;
    }

    @Override
    public int decode(byte[] src)
    {
        int index = super.decode(src);
        // The base decode stops before the final byte, which becomes the key.
        key = src[index]; ++index;
        return index;
    }

    @Override
    public byte[] encode()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(NCrypto.byteToHexString(event));
        sb.append(NCrypto.byteToHexString(source));
        sb.append(NCrypto.byteToHexString(count));
        sb.append(NCrypto.byteToHexString(length));
        if(event == 116)
        {
            sb.append(NCrypto.byteToHexString(subEvent));
        }
        if(data != null)
        {
            String pDataString = NCrypto.byteArrayToHexString(data);
            sb.append(pDataString);
        }
        sb.append(NCrypto.byteToHexString(key));
        String out = sb.toString();

        // A null checksum drops the last byte (here the key) and embeds preamble 0x11, so the
        // output is as long as the unencrypted bytes.
        byte[] outByte = NCrypto.encryptData(NCrypto.hexStringToByteArray(out), null);

        return outByte;

    }

    public byte[] encode2(int ver)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(NCrypto.byteToHexString(event));
        sb.append(NCrypto.byteToHexString(source));
        sb.append(NCrypto.byteToHexString(count));
        sb.append(NCrypto.byteToHexString(length));
        if(event == 116)
        {
            sb.append(NCrypto.byteToHexString(subEvent));
        }
        if(data != null)
        {
            String pDataString = NCrypto.byteArrayToHexString(data);
            sb.append(pDataString);
        }
        sb.append(NCrypto.byteToHexString(key));
        String out = sb.toString();
        byte[] outByte = NCrypto.encryptData(NCrypto.hexStringToByteArray(out), null);
        return NCrypto.encryptData(outByte, (byte)(ver & 0xff));
    }

    @Override
    public String toString()
    {
        return "";
    }
}
