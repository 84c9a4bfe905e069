/*
 * Plain holder for pre-event fields, with no parsing or encoding of its own.
 */
package com.alneza.smartliving.nprotocol.pdu;

public class PreEventData {
    public int version;
    public int information;
    public int option;
    public String phoneAddress;  // 6 bytes
    public String bleAddress;  // 6 bytes

    public PreEventData() {
    }
}
