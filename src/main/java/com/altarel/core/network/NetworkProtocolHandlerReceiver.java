package com.altarel.core.network;

/**
 * Retry is off by default and the optional callbacks do nothing; subclasses must implement
 * onResultOk and onError.
 */
abstract public class NetworkProtocolHandlerReceiver {
    public boolean isRetryable(Object obj) { return false; }

    public void onRetryResult(int nResult) {}

    abstract public void onResultOk(NetworkProtocolHandler a_nph);
    abstract public boolean onError(int nError, NetworkProtocolHandler a_nph);

    public void onCompletedCommonErrorProcess() {}
}
