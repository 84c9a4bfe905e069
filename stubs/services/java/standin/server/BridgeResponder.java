package standin.server;

/**
 * The bridge side of V2Server: what a Wi-Fi bridge answers for the commands the server relays to
 * it through DEVIE_CONTROL. V2Server hands it a control when it is posted, and asks again on every
 * GET_RESPONSE poll until it answers.
 */
public interface BridgeResponder {

    /**
     * The lock's reply to a control relayed to moduleId through brdgId: the hex message for
     * resource "control_msg", the measurement text (e.g. "rssi=165") for "control_get_rssi".
     * Null while the bridge has not answered yet.
     */
    String answer(String brdgId, String moduleId, String resource, String valueHex);

    /**
     * Seconds the bridge's Bluetooth link to moduleId stays up, 0 when it has none; asked for a
     * bridge read (cmd_type R, target brdg).
     */
    default int bleConnTime(String brdgId, String moduleId) {
        return 0;
    }
}
