package com.alneza.smartliving.nprotocol.sec;

/**
 * A session key sealed in the Android keystore by EnCryptor. CommonInfo.setSecSK keeps it as
 * JSON, and DeCryptor opens it with the same alias and IV.
 */
public class SKData {
    public String alias;
    public byte[] encData;
    public byte[] encIV;

    public SKData() {
    }
}
