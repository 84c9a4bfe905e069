/*
 * Converts connection payloads in two shapes. The full form is a provision byte, an address-source
 * byte and a 6-byte address, optionally followed by a register count and a mode, then two firmware
 * version bytes; parse reads as much of this as the length covers, and encode always writes the
 * first 10 bytes. The ack form is the address source, the 6-byte address and then a status byte:
 * parseAck reads it, and encodeAck writes it but drops the status byte when that byte equals 0xFF.
 */
package com.alneza.smartliving.nprotocol.pdu;

import java.util.Arrays;

public class ConnectionData extends BaseData {
    public static final byte SEV_BDSRC_PHONE = 0x00;

    public static final byte SEV_BDSRC_BRIDGE = 0x01;
    public static final byte SEV_BRIDGE_PROVISION_PROV = 0x00;
    public static final byte SEV_BRIDGE_PROVISION_NOT_PROV = (byte) 0xFF;

    public static final byte SEV_BDSRC_PACK = 0x02;
    public static final byte SEV_BDSRC_10 = 0x10;

    public static final byte SEV_MODE_NORMAL = 0x00;
    public static final byte SEV_MODE_ALARM_NOTI = (byte) 0xFF;

    public static final byte SEV_MODE_DOWNLOADING_LOCK_FOTA = 0x01;
    public static final byte SEV_MODE_RECOVERING_LOCK = 0x02;
    public static final byte SEV_MODE_LOCK_FOTA_FAIL = (byte) 0xEE;

    public int bridgeProvision;     // || Byte. 0x00-prov, 0xFF-not prov
    public int bdAddressSource;     // || Byte. 0x00 : 0xPh(Phone), 0x01: 0xBd(Bridge), 0x02: 0xPa(Pack), 0x10: 0xA0(10')
    public byte[] bdAddress;        // || 6 byte
    public int registCount;         // || Byte. Number of remaining registerable devices.
    public int mode;                // Bridge


    public int ackStatus;

    public int lockFwVersion;

    public int moduleFwVersion;


    public ConnectionData() {

    }

    /**
     * Arrays.copyOf pads a shorter address with zeros and cuts a longer one to 6 bytes, so encode
     * can always copy 6 bytes; a null address throws.
     */
    public ConnectionData(byte bridgeProvision, byte bdAddressSource, byte[] bdAddress) {
        this.bridgeProvision = bridgeProvision & 0xFF;
        this.bdAddressSource = bdAddressSource & 0xFF;
        this.bdAddress = Arrays.copyOf(bdAddress, 6);

        this.registCount = 0;
        this.mode = 0;
    }

    public static ConnectionData parse(byte[] data) {
        // At least 8 bytes are needed for the provision byte, the source byte and the address.
        if (data == null || data.length < 8)
            return null;

        try {
            ConnectionData cd = new ConnectionData();
            cd.bridgeProvision = data[0] & 0xFF;
            cd.bdAddressSource = data[1] & 0xFF;        // Byte. 0x00 : 0xPh(Phone), 0x01: 0xBd(Bridge), 0x02: 0xPa(Pack), 0x10: 0xA0(10')
            cd.bdAddress = Arrays.copyOfRange(data, 2, 8);      // 6 byte

            // A length of 8 or 9 leaves registCount and mode at 0; with 9 bytes, byte 8 is not
            // read.
            if (data.length >= 10) {
                cd.registCount = data[8] & 0xFF;
                cd.mode = data[9] & 0xFF;
            }

            // A length of 10 or 11 leaves both firmware versions at 0.
            if (data.length >= 12) {
                cd.lockFwVersion = data[10] & 0xFF;         // if(fota) lock version
                cd.moduleFwVersion = data[11] & 0xFF;       // if(fota) module version
            }

            return cd;

        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Bytes after index 7 are ignored.
     */
    public static ConnectionData parseAck(byte[] data) {
        if (data == null || data.length < 8)
            return null;

        try {
            ConnectionData cd = new ConnectionData();
            cd.bdAddressSource = data[0] & 0xFF;
            cd.bdAddress = Arrays.copyOfRange(data, 1, 7);
            cd.ackStatus = data[7] & 0xFF;

            return cd;

        } catch (Exception e) {
        }

        return null;
    }

    /**
     * The firmware versions are not written, and bdAddress must hold at least 6 bytes.
     */
    public byte[] encode() {
        byte[] data = new byte[10];

        data[0] = (byte) (bridgeProvision & 0xFF);
        data[1] = (byte) (bdAddressSource & 0xFF);

        System.arraycopy(bdAddress, 0, data, 2, 6);

        data[8] = (byte) (registCount & 0xFF);
        data[9] = (byte) (mode & 0xFF);

        return data;
    }

    public byte[] encodeAck() {
        // Both sides are masked because the byte constant alone is -1. Example: ackStatus 0xFF
        // gives a 7-byte array, while ackStatus 0x00 gives 8 bytes ending in 0x00.
        byte[] data = new byte[(ackStatus & 0xFF) == (SEV_BRIDGE_PROVISION_NOT_PROV & 0xFF) ? 7 : 8];

        data[0] = (byte) (bdAddressSource & 0xFF);

        System.arraycopy(bdAddress, 0, data, 1, 6);

        if ((ackStatus & 0xFF) != (SEV_BRIDGE_PROVISION_NOT_PROV & 0xFF))
            data[7] = (byte) (ackStatus & 0xFF);

        return data;
    }

    @Override
    public String toString() {
        return "";
    }
}
