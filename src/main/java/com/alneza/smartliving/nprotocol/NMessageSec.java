/*
 * Splits an outgoing payload into 16-byte numbered fragments and frames each one with type, index,
 * total and a trailing checksum, optionally AES-128 encrypted. It also reassembles received
 * fragments back into the payload. On the send side, divideMessage and divideMoreMessage fill
 * mLstSendMessages, and encodeSec or getData hand out one fragment per call by advancing
 * mSentMessage. On the receive side, decodeSec checks and collects frames into mLstRecvMessages,
 * isReceiving reports whether more are expected, and concatDataframe orders, checks, decrypts and
 * joins them. Whether a received frame is decrypted depends on the inherited event field.
 */
package com.alneza.smartliving.nprotocol;

import com.alneza.smartliving.nprotocol.sec.SecureProtocolUtils;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NMessageSec extends NMessageBase {
    // PDU
    public static final byte SEC_PT_01_VER_PUBLIC_KEY                 = (byte)0x01;
    public static final byte SEC_PT_02_VER_PUBLIC_KEY_ACK             = (byte)0x02;
    public static final byte SEC_PT_03_AUTHENTICATION_EVENT_ACK       = (byte)0x03;
    public static final byte SEC_PT_05_APPLICATION_DATA_EVENT         = (byte)0x05;

    public static final byte SEC_PT_06_REG_PUBLIC_KEY                 = (byte)0x06;
    public static final byte SEC_PT_07_REG_PUBLIC_KEY_ACK             = (byte)0x07;

    public static final byte SEC_PT_10_NAK_EVENT                      = (byte)0x10;

    /**
     * One wire frame. cur is the 1-based fragment position and tot the fragment count. data holds
     * the 16-byte block whose first byte is the real payload length; len mirrors that byte but is
     * never written by encode.
     */
    public static class NMessageSecData {
        public byte typ;
        public byte cur;
        public byte tot;
        public byte len;
        public byte[] data;

        public NMessageSecData() {

        }

        public NMessageSecData(byte typ, byte cur, byte tot, byte[] data, byte len) {
            this.typ = typ;
            this.cur = cur;
            this.tot = tot;
            this.len = len;
            this.data = data;
        }

        /**
         * Returns null when the stored last byte differs from the checksum over all bytes before
         * it. data is everything between the 3-byte header and the checksum, so a 20-byte frame
         * yields 16 data bytes. len stays 0 here and is filled in later by concatDataframe.
         */
        public static NMessageSecData decode(byte[] original) {
            // 전문 형식
            // typ(1) cur(1) tot(1) data(16<=,<=1~4096) ckk(1)

            byte rkk = original[original.length-1];
            byte ckk = (byte) SecureProtocolUtils.checkSum(original, original.length-1);
            if (rkk != ckk) {
                return null;
            } else {
                NMessageSecData m = new NMessageSecData();
                m.typ = original[0];
                m.cur = original[1];
                m.tot = original[2];
                byte[] rdata = new byte[original.length - 4];
                System.arraycopy(original, 3, rdata, 0, rdata.length);
                m.data = rdata;
                return m;
            }
        }

        /**
         * Writes the 3-byte header, then data encrypted with key (or unchanged when key is null),
         * then a checksum over those bytes. Returns null when encryption yields null or any write
         * throws.
         */
        public byte[] encode(byte[] key) {
            try {
                ByteArrayOutputStream os = new ByteArrayOutputStream();

                os.write(typ);
                os.write(cur);
                os.write(tot);

                byte[] encrypt = data;
                // check and encrypt
                if ( key != null) {
                    encrypt = SecureProtocolUtils.encryptAES128(data, key);
                    if ( encrypt == null) {
                        return  null;
                    }
                }

                os.write(encrypt);

                // check sum
                byte[] src = os.toByteArray();
                byte ckk = (byte) SecureProtocolUtils.checkSum(src);
                os.write(ckk);

                return os.toByteArray();

            } catch (Exception e) {

            }

            return null;
        }
    }

    /**
     * Outgoing fragments are kept in send order and incoming ones in arrival order. Both lists
     * stay null until the first divide or decodeSec call.
     */
    public List<NMessageSecData> mLstSendMessages = null;
    public List<NMessageSecData> mLstRecvMessages = null;

    /**
     * mSentMessage is the index of the last fragment handed out by encodeSec or getData, and is -1
     * before any. mRecvTotalMessage is the tot of the most recently stored frame.
     */
    public int mSentMessage = -1;
    public int mRecvTotalMessage = -1;

    /**
     * Fills the header through NMessageBase.setNMessage on a fresh instance and casts the result
     * back.
     */
    public static NMessageSec generateNMessage(byte event, byte ver, byte option, byte[] payload) {
        return (NMessageSec)setNMessage(new NMessageSec(), event, ver, option, payload);
    }

    /**
     * Replaces the send list with fragments of at most 15 payload bytes, each in a 16-byte block
     * (the AES-128 block size) led by its length byte. Example: 40 bytes gives tot = (40+14)/15 =
     * 3 and last = 40-2*15 = 10. The fragments then carry 15, 15 and 10 bytes, with cur 1..3 and
     * tot 3.
     */
    public void divideMessage(byte typ, byte[] original) {
        if ( mLstSendMessages == null) {
            mLstSendMessages = new ArrayList<>();
        } else {
            mLstSendMessages.clear();
        }

        mSentMessage = -1;
        byte[] fragment = null;

        if ( original.length > 15) {
            // This is ceiling division by 15, so last falls in 1..15; for example, 30 bytes gives
            // tot 2 and last 15.
            int tot = (original.length + 14) / 15;
            int last = original.length - (tot - 1) * 15;
            for (int inx = 1; inx <= tot; inx++) {
                fragment = new byte[16];
                if ( inx != tot) {
                    // 1~15byte까지 길이를 first byte에 기록하고, 해당 fragment에 추출
                    fragment[0] = 15;
                    System.arraycopy(original, (inx-1)*15, fragment, 1, 15);
                    mLstSendMessages.add(new NMessageSecData(typ, (byte)inx, (byte)tot, fragment, (byte)fragment[0]));
                } else {
                    // 난수로 채운 영역에 정확한 길이를 기록하고, 실제 길이만큼 sub array를 추출
                    SecureRandom random = new SecureRandom();
                    // The last block is filled with random bytes first, so the unused tail after
                    // the final payload byte is random rather than zero.
                    random.nextBytes(fragment);
                    fragment[0] = (byte)last;
                    System.arraycopy(original, (inx-1)*15, fragment, 1, last);
                    mLstSendMessages.add(new NMessageSecData(typ, (byte)inx, (byte)tot, fragment, (byte)fragment[0]));
                }
            }
        } else {
            // 난수로 16바이트 전부 채운다.
            byte[] ramRental = new byte[16];
            SecureRandom random = new SecureRandom();
            random.nextBytes(ramRental);
            ramRental[0] = (byte)original.length;
            System.arraycopy(original, 0, ramRental, 1, original.length);

            mLstSendMessages.add(new NMessageSecData(typ, (byte)1, (byte)1, ramRental, (byte)original.length));
        }
    }

    /**
     * Splits the same way as the method above, but fragment numbers start at inx_start+1 and every
     * frame carries the caller's tot_origin. This lets one logical message be built from several
     * pieces, provided tot_origin is the fragment count across all pieces. It clears the send list
     * and resets the send cursor first.
     */
    public void divideMessage(byte typ, byte[] original, int inx_start, int tot_origin) {
        if ( mLstSendMessages == null) {
            mLstSendMessages = new ArrayList<>();
        } else {
            mLstSendMessages.clear();
        }

        mSentMessage = -1;
        byte[] fragment = null;

        if ( original.length > 15) {
            int tot = (original.length + 14) / 15;
            int last = original.length - (tot - 1) * 15;
            for (int inx = 1; inx <= tot; inx++) {
                fragment = new byte[16];
                if ( inx != tot) {
                    // 1~15byte까지 길이를 first byte에 기록하고, 해당 fragment에 추출
                    fragment[0] = 15;
                    System.arraycopy(original, (inx-1)*15, fragment, 1, 15);
                    mLstSendMessages.add(new NMessageSecData(typ, (byte)(inx+inx_start), (byte)tot_origin, fragment, (byte)fragment[0]));
                } else {
                    // 난수로 채운 영역에 정확한 길이를 기록하고, 실제 길이만큼 sub array를 추출
                    SecureRandom random = new SecureRandom();
                    random.nextBytes(fragment);
                    fragment[0] = (byte)last;
                    System.arraycopy(original, (inx-1)*15, fragment, 1, last);
                    mLstSendMessages.add(new NMessageSecData(typ, (byte)(inx+inx_start), (byte)tot_origin, fragment, (byte)fragment[0]));
                }
            }
        } else {
            // 난수로 16바이트 전부 채운다.
            byte[] ramRental = new byte[16];
            SecureRandom random = new SecureRandom();
            random.nextBytes(ramRental);
            ramRental[0] = (byte)original.length;
            System.arraycopy(original, 0, ramRental, 1, original.length);

            mLstSendMessages.add(new NMessageSecData(typ, (byte)(1+inx_start), (byte)tot_origin, ramRental, (byte)original.length));
        }
    }

    /**
     * Appends to the existing send list without clearing it or resetting mSentMessage, so
     * mLstSendMessages must already exist, for example from divideMessage. Example: 40 bytes via
     * divideMessage with inx_start 0 gives cur 1..3. Then 20 bytes here with inx_start 3 adds cur
     * 4 and 5, and both calls must pass tot_origin 5.
     */
    public void divideMoreMessage(byte typ, byte[] original, int inx_start, int tot_origin) {
        byte[] fragment = null;

        if ( original.length > 15) {
            int tot = (original.length + 14) / 15;
            int last = original.length - (tot - 1) * 15;
            for (int inx = 1; inx <= tot; inx++) {
                fragment = new byte[16];
                if ( inx != tot) {
                    // 1~15byte까지 길이를 first byte에 기록하고, 해당 fragment에 추출
                    fragment[0] = 15;
                    System.arraycopy(original, (inx-1)*15, fragment, 1, 15);
                    mLstSendMessages.add(new NMessageSecData(typ, (byte)(inx+inx_start), (byte)tot_origin, fragment, (byte)fragment[0]));
                } else {
                    // 난수로 채운 영역에 정확한 길이를 기록하고, 실제 길이만큼 sub array를 추출
                    SecureRandom random = new SecureRandom();
                    random.nextBytes(fragment);
                    fragment[0] = (byte)last;
                    System.arraycopy(original, (inx-1)*15, fragment, 1, last);
                    mLstSendMessages.add(new NMessageSecData(typ, (byte)(inx+inx_start), (byte)tot_origin, fragment, (byte)fragment[0]));
                }
            }
        } else {
            // 난수로 16바이트 전부 채운다.
            byte[] ramRental = new byte[16];
            SecureRandom random = new SecureRandom();
            random.nextBytes(ramRental);
            ramRental[0] = (byte)original.length;
            System.arraycopy(original, 0, ramRental, 1, original.length);

            mLstSendMessages.add(new NMessageSecData(typ, (byte)(1+inx_start), (byte)tot_origin, ramRental, (byte)original.length));
        }
    }

    /**
     * Returns the joined payload or null. On failure, if result is given, result[0] is set to 5
     * (single-frame length beyond the buffer), 6 (a frame's tot differs from the count held), 3
     * (cur out of sequence) or 4 (bad multi-frame length or any exception). result is left
     * untouched on success, and null is also returned when nothing was received.
     */
    public byte[] concatDataframe(byte[] key, int[] result) {
        if ( mLstRecvMessages != null && mLstRecvMessages.size() > 0 ) {
            int size = mLstRecvMessages.size();
            try {
                if (size == 1) {
                    NMessageSecData data = mLstRecvMessages.get(0);

                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    byte[] decrypt = data.data;
                    // decrypt
                    if ( key != null) {
                        if (event == SEC_PT_05_APPLICATION_DATA_EVENT || event == SEC_PT_01_VER_PUBLIC_KEY
                                || event == SEC_PT_02_VER_PUBLIC_KEY_ACK
                                || event == SEC_PT_03_AUTHENTICATION_EVENT_ACK ) {
                            decrypt = SecureProtocolUtils.decryptAES128(data.data, key);
                        }
                    }
                    // 실제 데이터 길이
                    data.len = decrypt[0];
                    if ( data.len > decrypt.length-1) {
                        // 기록된 길이가 버퍼보다 크다.
                        if (result != null) result[0] = 5;
                        return null;
                    }
                    os.write(decrypt, 1, data.len);

                    return os.toByteArray();
                } else {
                    // 순서별 정렬
                    Collections.sort(mLstRecvMessages, new Comparator<NMessageSecData>() {
                        @Override
                        public int compare(NMessageSecData o1, NMessageSecData o2) {
                            return Byte.compare(o1.cur, o2.cur);
                        }
                    });

                    // 나뉜 개수 만큼 데이터가 다 왔는지 확인
                    size = mLstRecvMessages.size();
                    // Every frame must carry tot equal to the number collected, and cur must run
                    // 1, 2, ... size. For example, sorted frames with cur 1, 2, 4 and tot 3 stop
                    // at the third frame with code 3.
                    for (int i = 0; i < size; i++) {
                        NMessageSecData data = mLstRecvMessages.get(i);
                        // 받은 tot가 맞는지
                        if ( size != data.tot) {
                            if (result != null) result[0] = 6;
                            return null;
                        }
                        // 연속된 전문인지
                        if ( data.cur != i+1) {
                            if (result != null) result[0] = 3;
                            return null;
                        }
                    }

                    // 합치자
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    for (NMessageSecData data : mLstRecvMessages ) {
                        byte[] decrypt = data.data;
                        // decrypt
                        if ( key != null) {
                            if (event == SEC_PT_05_APPLICATION_DATA_EVENT
                                    || event == SEC_PT_01_VER_PUBLIC_KEY
                                    || event == SEC_PT_02_VER_PUBLIC_KEY_ACK
                                    || event == SEC_PT_03_AUTHENTICATION_EVENT_ACK) {
                                decrypt = SecureProtocolUtils.decryptAES128(data.data, key);
                            }
                        }

                        // 실제 데이터 길이
                        data.len = decrypt[0];
                        // Unlike the single-frame path, a length of 0 or below is also rejected
                        // here, so each fragment must carry at least one payload byte.
                        if ( data.len <= 0 || data.len > decrypt.length-1) {
                            if (result != null) result[0] = 4;
                            return null;
                        }
                        os.write(decrypt, 1, data.len);
                    }
                    return os.toByteArray();
                }
            } catch (Exception e) {
                if (result != null) result[0] = 4;
            }
        }

        return null;
    }

    /**
     * Stays true until a list exists and holds at least as many frames as the last announced tot;
     * for example, tot 3 with 2 stored frames is still receiving.
     */
    public boolean isReceiving() {
        return mLstRecvMessages == null || mRecvTotalMessage > mLstRecvMessages.size();
    }

    /**
     * True while no list exists or fragments remain past mSentMessage; with 3 fragments it turns
     * false once mSentMessage reaches 2.
     */
    public boolean isSending() {
        return mLstSendMessages == null || mSentMessage + 1 < mLstSendMessages.size();
    }

    /**
     * Frames that fail the checksum or throw during decoding are dropped, and the return value is
     * always 0. A frame with cur 1 starts a new message by clearing earlier frames, and each
     * stored frame overwrites mRecvTotalMessage with its own tot.
     */
    public int decodeSec(byte[] data) {
        try {
            NMessageSecData sec = NMessageSecData.decode(data);
            if (sec != null) {
                if ( mLstRecvMessages == null ) mLstRecvMessages = new ArrayList<>();
                if ( sec.cur == 1) mLstRecvMessages.clear();
                mRecvTotalMessage = sec.tot;
                mLstRecvMessages.add(sec);
            }
        } catch (Exception e) {

        }
        return 0;
    }

    /**
     * Pre-increments mSentMessage and encodes that fragment, returning null when none remain.
     * getData advances the same cursor, so any fragment it takes is not returned here.
     */
    public byte[] encodeSec(byte[] key) {
        if (mLstSendMessages != null && mLstSendMessages.size() > 0 && mLstSendMessages.size() > mSentMessage+1) {
            try {
                return mLstSendMessages.get(++mSentMessage).encode(key);
            } catch (Exception e) {

            }
        }

        return null;
    }

    /**
     * Returns the next fragment's raw, unencrypted 16-byte block and advances the cursor shared
     * with encodeSec.
     */
    public byte[] getData() {
        if (mLstSendMessages != null && mLstSendMessages.size() > 0 && mLstSendMessages.size() > mSentMessage+1) {
            try {
                return mLstSendMessages.get(++mSentMessage).data;
            } catch (Exception e) {

            }
        }

        return null;
    }
}
