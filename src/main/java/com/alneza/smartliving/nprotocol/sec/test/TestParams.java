/*
 * Plain holders for comparing module-side and phone-side results: DefaultKeyParams pairs two
 * default session keys, and CRC32Params pairs two CRC32 values. Each renders itself as a readable
 * string or as a comma-separated row whose last column says whether the pair matches, ignoring
 * case.
 */
package com.alneza.smartliving.nprotocol.sec.test;

public class TestParams {

    public static class DefaultKeyParams{

        public String uniqueKey;
        public String moduleAdress;

        public String phoneAddress;
        public String counterKey;
        public String moduleDefaultSK;
        public String phoneDefaultSK;



        /**
         * moduleDefaultSK must be non-null because equalsIgnoreCase is called on it. A null
         * phoneDefaultSK just compares as false.
         */
        @Override
        public String toString() {
            return "DefaultKeyParams{" +
                    "uniqueKey='" + uniqueKey + '\'' +
                    ", moduleAdress='" + moduleAdress + '\'' +
                    ", phoneAddress='" + phoneAddress + '\'' +
                    ", counterKey='" + counterKey + '\'' +
                    ", moduleDefaultSK='" + moduleDefaultSK + '\'' +
                    ", phoneDefaultSK='" + phoneDefaultSK + '\'' +
                    ", sameSK=" + moduleDefaultSK.equalsIgnoreCase(phoneDefaultSK) +
                    '}';
        }

        /**
         * Columns in order: uniqueKey, moduleAdress, phoneAddress, counterKey, moduleDefaultSK,
         * phoneDefaultSK, match flag. Values are not quoted, so a comma inside a field shifts the
         * columns after it.
         */
        public String printCVSString(){

            return uniqueKey+","+moduleAdress+","+phoneAddress+","+counterKey+","+moduleDefaultSK+","+phoneDefaultSK+","+moduleDefaultSK.equalsIgnoreCase(phoneDefaultSK);
        }
    }


    public static class CRC32Params{


        public String uniqueKey;
        public String sk;
        public String moduleCRC32;
        public String phoneCRC32;

        /**
         * moduleCRC32 must be non-null. The case-insensitive match lets "1a2b" and "1A2B" count as
         * the same CRC.
         */
        @Override
        public String toString() {
            return "CRC32Params{" +
                    "uniqueKey='" + uniqueKey + '\'' +
                    ", sk='" + sk + '\'' +
                    ", moduleCRC32='" + moduleCRC32 + '\'' +
                    ", phoneCRC32='" + phoneCRC32 + '\'' +
                    ", sameCRC=" + moduleCRC32.equalsIgnoreCase(phoneCRC32) +
                    '}';
        }

        /**
         * Row columns: uniqueKey, sk, moduleCRC32, phoneCRC32, match flag.
         */
        public String printCVSString(){

            return uniqueKey+","+sk+","+moduleCRC32+","+phoneCRC32+","+moduleCRC32.equalsIgnoreCase(phoneCRC32);
        }

    }

}
