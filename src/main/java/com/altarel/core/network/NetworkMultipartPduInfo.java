/*
 * Describes one multipart part: either a file given by path, MIME type and file name, or an inline
 * string. The fields for the other kind stay null.
 */
package com.altarel.core.network;

class NetworkMultipartPduInfo
{
	public String m_sPartName;
	public String m_sFullPath;
	public String m_sMimeType;
	public String m_sFileName;
	public String m_sString;

	public NetworkMultipartPduInfo(String partName, String fullPath, String mimeType, String fileName)
	{
		m_sPartName = partName;
		m_sFullPath = fullPath;
		m_sMimeType = mimeType;
		m_sFileName = fileName;
	}

	public NetworkMultipartPduInfo(String partName, String string)
	{
		m_sPartName = partName;
		m_sString = string;
	}
}
