/*
 * Reads a two-byte payload into a parameter number and its value, each unsigned 0–255. It returns
 * null unless exactly two bytes arrive, and the private constructor leaves parse as the only way
 * to build one.
 */
package com.alneza.smartliving.nprotocol.pdu;

public class ConfigParamData extends BaseData {
    public int number;
    public int value;

    private ConfigParamData() { }

    public static ConfigParamData parse(byte[] data) {
        if (data == null || data.length != 2)
            return null;

        try {
            ConfigParamData cpd = new ConfigParamData();
            cpd.number = data[0] & 0xFF;
            cpd.value =  data[1] & 0xFF;

            return cpd;

        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public String toString() {
        return "";
    }
}
