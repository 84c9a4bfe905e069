/*
 * Lets a pdu collect multipart parts, files or plain strings, in insertion order in a list created
 * on the first add.
 */
package com.altarel.core.network;

import java.util.ArrayList;
import java.util.List;

// multipart정보를 가지고 있는 pdu

public abstract class NetworkMultipartPdu extends NetworkPdu
{
	private List<NetworkMultipartPduInfo> _multipart;

	/**
	 * Takes the path before the part name, unlike addMultipartFile, but both store the same file
	 * record.
	 */
	public void addMultipart(String fullPath, String partName, String type, String fileName)
	{
		if (_multipart == null)
		{
			_multipart = new ArrayList<NetworkMultipartPduInfo>();
		}
		_multipart.add(new NetworkMultipartPduInfo(partName, fullPath, type, fileName));
	}

	public void addMultipartFile(String partName, String fullPath, String type, String fileName)
	{
		if (_multipart == null)
		{
			_multipart = new ArrayList<NetworkMultipartPduInfo>();
		}
		_multipart.add(new NetworkMultipartPduInfo(partName, fullPath, type, fileName));
	}

	public void addMultipartString(String partName, String content)
	{
		if (_multipart == null)
		{
			_multipart = new ArrayList<NetworkMultipartPduInfo>();
		}
		_multipart.add(new NetworkMultipartPduInfo(partName, content));
	}

	/**
	 * Returns the live list, or null if no part has been added.
	 */
	public List<NetworkMultipartPduInfo> getMultipart()
	{
		return _multipart;
	}
}
