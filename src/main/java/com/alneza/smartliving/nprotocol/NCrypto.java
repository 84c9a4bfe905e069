/*
 * Converts between bytes, hex text, integers and MAC strings, and runs a byte-wise cipher. A
 * preamble byte picks one row of mOperands by its high nibble and one row of mOperators by its low
 * nibble. Encryption sends each byte through three add, subtract or XOR steps, and decryption
 * undoes them in reverse order. Without a caller-supplied preamble, encryption uses 0x11 and
 * places it at the index given by the byte sum modulo the length, which decryption recomputes to
 * find it. Counter bytes are encoded by adding an 8-byte key that generateCounterKeys can cut from
 * the counter's own blocks.
 */
package com.alneza.smartliving.nprotocol;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

public class NCrypto {

    /**
     * Sixteen rows of three operands, so any 4-bit nibble of a preamble selects a valid row.
     */
    private static final byte[][] mOperands =
            {{23,56,125},{21,23,-21},{53,-41,23},{47,89,69},
                    {-77,53,89},{-114,56,78},{-15,-20,54},{21,32,55},
                    {65,87,35},{78,89,38},{45,56,78},{-100,113,71},
                    {69,-104,92},{12,56,90},{63,99,123},{45,25,21}};

    /**
     * Step codes for calculateE and calculateD: 2 subtracts, 1 adds, and anything else XORs.
     */
    private static final byte[][] mOperators =
            {{0,1,2},{0,2,1},{0,1,2},{2,0,1},
                    {0,0,2},{0,0,2},{1,0,1},{0,0,2},
                    {0,2,1},{2,0,2},{0,2,1},{0,0,2},
                    {2,0,2},{2,0,1},{1,0,1},{1,0,2}};

    /**
     * One key index per counter byte; the largest is 5, so the key needs six bytes and the data
     * twelve.
     */
    static int[] mPos = { 0, 1, 2, 3, 4, 2, 5, 3, 2, 1, 0, 5 };
    /**
     * Nine pairs of 4-byte block numbers from 0 to 2, picked by count % 9.
     */
    static int[] mSrc = { 0, 1, 0, 2, 1, 0, 1, 2, 2, 0, 2, 1, 0, 0, 1, 1, 2, 2 };

    /**
     * Reads the array as a big-endian number and lists its bits from the least significant, so
     * {0x01, 0x80} has 1 at entries 7 and 8. A null input gives null, and the returned list has a
     * fixed size.
     */
    public static List<Integer> byteArraryToIntegerList(byte[] byteArray)
    {
        if (byteArray == null)
            return null;

        try {
            int lenByte = byteArray.length;
            int lenInteger = 8 * lenByte;

            Integer[] integerArray = new Integer[lenInteger];

            for (int i = 0; i < lenByte; i++) {
                // %8s pads with spaces, which the '1' test turns into 0 bits, so every byte still
                // yields eight entries.
                String s1 = String.format("%8s", Integer.toBinaryString(byteArray[i] & 0xff));

                int offset = (lenByte - i - 1) * 8;
                for (int j = 0; j < 8; j++) {
                    integerArray[7 - j + offset] = (s1.charAt(j) == '1' ? 1 : 0);
                }
            }
            return Arrays.asList(integerArray);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each pair of hex digits becomes one byte, so "0A1F" gives {0x0A, 0x1F}; null, empty or
     * odd-length text returns null.
     */
    public static byte[] hexStringToByteArray(String to_hexStringArray)
    {
        try {
            if (to_hexStringArray == null || to_hexStringArray.length() <= 0 || to_hexStringArray.length() % 2 != 0) {
                return null;
            }

            int byte_count = to_hexStringArray.length() / 2;

            byte[] out_byteArray = new byte[byte_count];

            for (int i = 0; i < byte_count; i++)
            {
                int hex = (Character.digit(to_hexStringArray.charAt(2 * i), 16) << 4)
                        + Character.digit(to_hexStringArray.charAt(2 * i + 1), 16);
                out_byteArray[i] = (byte) hex;
            }

            return out_byteArray;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * An empty array gives an empty string, and a null array ends in the caught exception, so the
     * method returns null.
     */
    public static String byteArrayToHexString(byte[] to_stringArray)
    {
        try {
            int i = 0;
            StringBuffer sb = new StringBuffer();
            int lenArray = to_stringArray.length;

            for (i = 0; i < lenArray; i++)
            {
                int b = to_stringArray[i] & 0xff; //unsigned byte

                sb.append(String.format("%02X", b));
            }

            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String byteToHexString(byte one_byteData)
    {
        try {
            return String.format("%02X", (one_byteData & 0xff));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the bytes as an unsigned big-endian number, so {0x01, 0x02} gives 258; beyond four
     * bytes only the low 32 bits survive the cast, and text that parseLong rejects, such as that
     * of an empty array, returns 0.
     */
    public static int byteArrayToInteger(byte[] to_byteData)
    {
        try {
            return (int) Long.parseLong(byteArrayToHexString(to_byteData), 16);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Reads the two hex digits as decimal digits, so 0x12 gives 12, while any digit from A to F
     * fails to parse and returns 0.
     */
    public static int byteToDecInteger(byte to_byteData)
    {
        try {
            return Integer.parseInt(byteToHexString(to_byteData), 10);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static int byteToHexInteger(byte to_byteData)
    {
        try {
            return Integer.parseInt(byteToHexString(to_byteData), 16);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static byte[] intToByteArray(int value) {
        return ByteBuffer.allocate(Integer.SIZE / Byte.SIZE).putInt(value).order(ByteOrder.BIG_ENDIAN).array();
    }

    /**
     * Reads only the first four bytes, most significant first, so it needs at least four.
     */
    public static int intFromByteArray(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).getInt();
    }

    // Long to Byte[]
    public static byte[] longToByteArray(long value) {
        return ByteBuffer.allocate(Long.SIZE / Byte.SIZE).putLong(value).order(ByteOrder.BIG_ENDIAN).array();
    }

    // Byte[] to Long
    public static long longFromByteArray(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).getLong();
    }

    /**
     * Expects an even number of characters and puts a colon between pairs, so "a1b2c3" becomes
     * "A1:B2:C3".
     */
    public static String connMacAddress(String addr) {
        if (addr != null) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < addr.length(); ) {
                sb.append(addr.substring(i, i + 2));
                i += 2;
                if (i < addr.length()) {
                    sb.append(":");
                }
            }
            return sb.toString().toUpperCase();
        } else {
            return null;
        }
    }

    public static String normalizeMacAddress(String addr) {
        String out = null;
        if (addr != null) {
            out = addr.replace(":", "");
            out = out.toUpperCase();
        }

        return out;
    }

    /**
     * Callers mask the result to a byte, so addition and subtraction wrap modulo 256.
     */
    private static int calculateE(int pre_bData, byte operand, byte operator)
    {
        int aft_bData;
        if(operator == 2) {
            aft_bData = ( pre_bData - operand);
        } else if(operator == 1) {
            aft_bData = ( pre_bData + operand);
        } else { // operator == 0
            aft_bData = ( pre_bData ^ operand);
        }
        return aft_bData;
    }
    /**
     * Swaps add and subtract relative to calculateE and keeps XOR. For example, 0xFE plus 5 masks
     * to 0x03 on encryption, and 0x03 minus 5 masks back to 0xFE here.
     */
    private static int calculateD(int pre_bData, byte operand, byte operator)
    {
        int aft_bData;
        if(operator == 1) {
            aft_bData = ( pre_bData - operand);
        } else if(operator == 2) {
            aft_bData = ( pre_bData + operand);
        } else { //operator == 0
            aft_bData = ( pre_bData ^ operand);
        }
        return aft_bData;
    }

    /**
     * Both arrays need at least three entries, and the output is as long as the input.
     */
    public static byte[] encryptData(byte[] bData, byte[] operands, byte[] operators)
    {
        byte[] output = new byte[bData.length];

        for (int i = 0; i < bData.length; i++)
        {
            byte pre_bData = bData[i];
            byte aft_bData = 0;

            aft_bData = (byte) (calculateE(pre_bData, operands[0], operators[0]) & 0xff);
            aft_bData = (byte) (calculateE(aft_bData, operands[1], operators[1]) & 0xff);
            aft_bData = (byte) (calculateE(aft_bData, operands[2], operators[2]) & 0xff);

            output[i] = aft_bData;
        }

        return output;
    }

    /**
     * The steps must be undone in reverse order, 2 then 1 then 0, because each step acted on the
     * output of the one before it.
     */
    private static byte[] decryptData(byte[] bData, byte[] operands, byte[] operators)
    {
        byte[] output = new byte[bData.length];

        for (int i = 0; i < bData.length; i++)
        {
            byte pre_bData = bData[i];
            byte aft_bData = 0;

            aft_bData = (byte) (calculateD(pre_bData, operands[2], operators[2]) & 0xff);
            aft_bData = (byte) (calculateD(aft_bData, operands[1], operators[1]) & 0xff);
            aft_bData = (byte) (calculateD(aft_bData, operands[0], operators[0]) & 0xff);

            output[i] = aft_bData;
        }

        return output;
    }

    /**
     * With a checksum, that byte is the preamble and every byte is decrypted. With null, the
     * preamble is found at index sum % length, taken out, and appended after the decrypted bytes.
     * The null path needs a non-empty array, since a length of zero makes the modulo throw.
     */
    public static byte[] decryptData(byte[] bData, Byte checksum)
    {
        byte[] output = null;

        Byte premable = null;

        if (checksum == null) {

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            int length = bData.length;

            int sum = 0;
            for (int i = 0; i < length; i++)
            {
                sum += (bData[i] & 0xff);
            }

            // Encryption only reorders bytes, so the sum is unchanged: {0x11, 0x01, 0x02, 0x04}
            // sums to 24, and 24 % 4 = 0 gives the preamble's index.
            int indexOfChecksum = sum % length;

            Byte checksumByte = null;
            int count = 0;
            for(byte byteData : bData)
            {
                if (indexOfChecksum == count)
                {
                    checksumByte = byteData;
                }
                else
                {
                    stream.write(byteData);
                }
                count++;
            }

            if(checksumByte != null)
            {
                premable = checksumByte;
                bData = stream.toByteArray();
            }
            else
            {
                return null;
            }
        } else {
            premable = checksum;
        }

        // The shift keeps the sign, but the mask leaves only the nibble, so preamble 0xA5 still
        // picks operand row 10 and operator row 5.
        int index_operand = premable >> 4 & 0xf;
        int index_operator = premable & 0xf;

        byte[] operands = mOperands[index_operand];
        byte[] operators = mOperators[index_operator];
        output = decryptData(bData, operands, operators);

        if(checksum == null)
        {
            int decLength = output.length;
            byte[] bDec = new byte[decLength + 1];
            System.arraycopy(output, 0, bDec, 0, output.length);
            bDec[bDec.length - 1] = premable;
            return bDec;
        }
        else
        {
            return output;
        }
    }

    /**
     * With null, the input's last byte is dropped, the rest is encrypted with 0x11 (row 1 of each
     * table), and 0x11 is inserted, so the output length equals the input length. With a checksum,
     * all bytes are encrypted and nothing is added.
     */
    public static byte[] encryptData(byte[] bData, Byte checksum)
    {
        byte[] output = null;
        Byte premable = null;
        int lenInputArray = 0;

        if(checksum == null) {
            int count = 1;
            lenInputArray = bData.length - count;
            premable = 17; // = 0x11
        } else {
            lenInputArray = bData.length;
            premable = checksum;
        }

        byte[] inputDataArray = new byte[lenInputArray];
        System.arraycopy(bData, 0, inputDataArray, 0, lenInputArray);

        int index_operand = premable >> 4 & 0xf;
        int index_operator = premable & 0xf;

        byte[] operands = mOperands[index_operand];
        byte[] operators = mOperators[index_operator];

        output = encryptData(inputDataArray, operands, operators);

        if(checksum == null) {
            int encLength = output.length;
            byte[] bEnc = new byte[encLength + 1];
            System.arraycopy(output, 0, bEnc, 0, output.length);
            bEnc[bEnc.length - 1] = premable;

            int sum = 0;
            int bEncLength = bEnc.length;
            for (int i = 0; i < bEncLength; i++)
            {
                sum += (bEnc[i] & 0xff);
            }
            // The sum includes the preamble. For example, payload {0x01, 0x02, 0x04} plus 0x11
            // sums to 24, and 24 % 4 = 0 yields {0x11, 0x01, 0x02, 0x04}.
            int indexOfChecksum = sum % bEncLength;

            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            int count = 0;

            for(byte byteData : bEnc)
            {

                // Only payload bytes are copied, so the preamble is written once, either before
                // the byte at indexOfChecksum or after the loop.
                if (count < bEncLength - 1)
                {
                    if (indexOfChecksum == count)
                    {
                        stream.write(premable);
                    }

                    stream.write(byteData);
                }

                count++;
            }

            if(bEncLength > stream.size()) //checksum가 마지막인데도 넣지 못한 경우...
            {
                stream.write(premable);
            }

            return stream.toByteArray();
        } else {
            return output;
        }
    }

    /**
     * Encrypts every byte of the input; without a counter the default preamble 0x11
     * is used and appended to the result.
     */
    public static byte[] encryptAllData(byte[] bData, Byte counter)
    {
        Byte premable = counter;
        int count = 1;
        if(premable == null)
        {
            premable = 17; // = 0x11
        }

        int index_operand = premable >> 4 & 0xf;
        int index_operator = premable & 0xf;
        byte[] encBuffer = encryptData(bData, mOperands[index_operand], mOperators[index_operator]);

        if(counter != null) {
            return encBuffer;
        } else {
            int len = encBuffer.length;
            byte[] output = new byte[len + count];
            System.arraycopy(encBuffer, 0, output, 0, encBuffer.length);
            output[output.length-1] = premable;
            return output;
        }
    }

    /**
     * Holds the last key returned; it starts at 0 and is shared by all callers.
     */
    private static int LAST_KEY;
    /**
     * Draws a value from 0 to 254 and redraws while it equals LAST_KEY, so the first call cannot
     * return 0.
     */
    public static int generateKey()
    {
        int key = new SecureRandom().nextInt(255);
        while (key == LAST_KEY)
        {
            key = new SecureRandom().nextInt(255);
        }
        LAST_KEY = key;

        return key;
    }

    /**
     * Needs at least 12 bytes. XORing the three 4-byte blocks, then the two halves, gives t2,
     * which is read as a 16-bit number, offset, and folded to one byte. For example, t2 {0x01,
     * 0x02} gives 258 + 5096 = 0x14EA, and 0xEA ^ 0x14 = 0xFE.
     */
    public static int generateKeyFromCounter(byte[] deviceCounter)
    {
        if (deviceCounter == null) return 0;

        int hash = 0;

        int[] t1 = new int[4];
        for(int i = 0; i < 4; i++)
        {
            t1[i] = deviceCounter[i] & 0xff ^ deviceCounter[i + 4] & 0xff ^ deviceCounter[i + 8] & 0xff;
        }

        int[] t2 = new int[2];
        for(int i = 0; i < 2; i++)
        {
            t2[i] = t1[i] ^ t1[i + 2];
        }

        hash = Integer.parseInt(String.format("%02X%02X", t2[0], t2[1]), 16) + 7952 - 2856;

        hash = hash & 0xff ^ hash >> 8 & 0xff;
        return hash;
    }

    /**
     * write keeps the low 8 bits, so each sum wraps; decodeCounter subtracts the same key bytes to
     * restore the data.
     */
    public static byte[] encodeCounter(byte[] bData, byte[] bKeyBuffer)
    {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            for(int i = 0; i< mPos.length; i++)
            {
                stream.write((bData[i] + bKeyBuffer[mPos[i]]));
            }
            return stream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] decodeCounter(byte[] bData, byte[] bKeyBuffer)
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        for(int i = 0; i < mPos.length; i++)
        {
            stream.write((bData[i] - bKeyBuffer[mPos[i]]));
        }

        return stream.toByteArray();
    }

    public static byte[] encodeCounterForRegistration(byte[] bData, int CNT_REG)
    {
        byte[] keyData = generateCounterKeys(bData, CNT_REG);
        byte[] output = encodeCounter(bData, keyData);
        return output;
    }

    /**
     * Copies two 4-byte blocks of a 12-byte input into the key. Count 10 gives 10 % 9 = 1, so pair
     * mSrc[2] = 0 and mSrc[3] = 2 takes the blocks at offsets 0 and 8. A negative count makes the
     * index negative.
     */
    public static byte[] generateCounterKeys(byte [] bData, int count)
    {
        byte[] keyData = new byte[8];
        int src1 = 4 * mSrc[(count % 9) * 2];
        int src2 = 4 * mSrc[((count % 9) * 2) + 1];
        System.arraycopy(bData, src1, keyData, 0, 4);
        System.arraycopy(bData, src2, keyData, 4, 4);
        return keyData;
    }

    public static void reverseByteArray(byte[] bData)
    {
        if (bData == null)
            return;

        for (int src = bData.length - 1, dst = 0 ; src > dst ; src--, dst++)
        {
            byte temp = bData[src];
            bData[src] = bData[dst];
            bData[dst] = temp;
        }
    }

    /**
     * Reverses the byte order, not the characters, so "0A1B2C" gives "2C1B0A"; text that
     * hexStringToByteArray rejects yields null.
     */
    public static String reverseHexString(String hexString)
    {
        byte[] bSN = hexStringToByteArray(hexString);
        reverseByteArray(bSN);
        return byteArrayToHexString(bSN);
    }
}
