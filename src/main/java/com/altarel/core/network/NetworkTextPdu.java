/*
 * Holds a plain text payload and counts as valid only after non-null text is set.
 */
package com.altarel.core.network;

public class NetworkTextPdu  extends NetworkPdu {
	String _TEXT;

	public String getText() {
		return _TEXT;
	}
	@Override
	public void set_TEXT(String text) {
		this._TEXT = text;
	}

	@Override
	public boolean isValid() {
		return (_TEXT != null);
	}
}
