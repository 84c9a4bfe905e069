/*
 * Base for message objects that NetworkData serializes by reflection over their public fields.
 * isValid decides validity, and createToJson and createToXml check it first. Raw text, raw bytes,
 * body and headers sit in private transient fields, so Gson skips them and getFields never sees
 * them.
 */
package com.altarel.core.network;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public abstract class NetworkPdu
{
	public class BodyInfo
	{
		public byte[] data;
		public String type;
		public String encoding;

		public String path;
	}

	private transient String _TEXT;
	private transient byte[] _BINARY;
	private transient BodyInfo _body;
	private transient List<NameValuePair> _header;

	public abstract boolean isValid();	// pdu내의 data에 대한 value check

	public Object getData()
	{
		return null;
	}

	@Override
	public String toString()
	{
		return NetworkData.toString(this);
	}

	/**
	 * Headers are appended in call order with duplicates kept; getHeaderInfo returns null until
	 * the first add.
	 */
	public void addHeaderInfo(String name, String value)
	{
		if (_header == null)
		{
			_header = new ArrayList<NameValuePair>();
		}
		_header.add(new BasicNameValuePair(name, value));
	}

	public List<NameValuePair> getHeaderInfo()
	{
		return _header;
	}

	/**
	 * Each setBody call replaces any earlier body; an array body leaves path null and a file body
	 * leaves data null.
	 */
	public void setBodyArray(byte[] bin, String mimeType, String encoding)
	{
		_body = new BodyInfo();
		_body.data = bin;
		_body.type = mimeType;
		_body.encoding = encoding;
	}

	public void setBodyFile(String fullPath, String mimeType, String encoding)
	{
		_body = new BodyInfo();
		_body.path = fullPath;
		_body.type = mimeType;
		_body.encoding = encoding;
	}

	public BodyInfo getBodyInfo()
	{
		return _body;
	}

	public String getBodyInfoPath()
	{
		if (_body != null)
		{
			return _body.path;
		}
		return null;
	}

	public void set_BINARY(byte[] data)
	{
		_BINARY = data;
	}

	public byte[] get_BINARY()
	{
		return _BINARY;
	}

	public void set_TEXT(String data)
	{
		_TEXT = data;
	}

	public String get_TEXT()
	{
		return _TEXT;
	}
}
