/*
 * Receives the bytes transferred so far and the expected total length.
 */
package com.altarel.core.network;

interface AAProgressDataListener {
	public void progressData(long nDownloaded, long nContentLength);
}
