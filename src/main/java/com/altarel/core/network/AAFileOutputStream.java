/*
 * Writes a download to a file and tells a listener how far it has got, about every 2% of the
 * expected length, or every 32 KiB when 2% is smaller. For example, a total of 10,000,000 bytes
 * gives a step of 200,000, while a total of 1,000,000 gives 20,000, so the 32,768 step is kept.
 */
package com.altarel.core.network;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class AAFileOutputStream extends FileOutputStream {

	public static final int NET_PROGRESS_DOWNLOAD_BUFFER_SIZE = 32 * 1024;
	private AAProgressDataListener m_listener;
	private long m_nProgressStep = NET_PROGRESS_DOWNLOAD_BUFFER_SIZE;
	private long m_nProgressed = NET_PROGRESS_DOWNLOAD_BUFFER_SIZE;
	private long m_nTransferred;
	private long m_nContentLength;

	public AAFileOutputStream(File file, long nTotalLength, AAProgressDataListener listener) throws FileNotFoundException {
		super(file);
		m_nContentLength = nTotalLength;
		m_nTransferred = 0;

		if ((m_nContentLength * 0.02) > (double) NET_PROGRESS_DOWNLOAD_BUFFER_SIZE) {
			m_nProgressStep = (long) (m_nContentLength * 0.02);
			m_nProgressed = m_nProgressStep;
		}

		m_listener = listener;
	}

	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException {
		super.write(buffer, offset, length);

		m_nTransferred += length;

		// A write fires at most one callback and moves the threshold up by only one step, so after
		// one large write the next writes may fire too.
		if (m_nProgressed <= m_nTransferred) {
			m_listener.progressData(m_nTransferred, m_nContentLength);
			m_nProgressed += m_nProgressStep;
		}
	}
}
