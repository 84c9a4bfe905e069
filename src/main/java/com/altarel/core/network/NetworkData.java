/*
 * Converts between message objects and wire formats by reflection: it builds objects from plain
 * text, raw bytes, JSON or XML, and writes NetworkPdu objects as JSON, XML or form name/value
 * pairs. The XML paths match each public field to an attribute or child element of the same name.
 * They recurse into nested types through parseClass on input and makeSubNode on output. Both
 * parseFromXml overloads and createToXml share one lazily created DocumentBuilderFactory. Most
 * caught failures are printed as stack traces and surface as a null result.
 */
package com.altarel.core.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public final class NetworkData
{
	private static final boolean m_bDebug = false;
	private static final String TAG = "";
	
	/**
	 * Created by whichever XML method runs first and reused afterwards; each call still gets its
	 * own DocumentBuilder from it.
	 */
	static DocumentBuilderFactory m_builderFactory;

	/**
	 * Turns off external general and parameter entities and external DTD loading. If a feature is
	 * rejected, the stack trace is printed and the factory is still returned, keeping the features
	 * set before the failure.
	 */
	private static DocumentBuilderFactory newBuilderFactory()
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		// do not resolve external entities or DTDs of parsed documents
		try
		{
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}

		return factory;
	}

	/**
	 * Creates clazz through its public no-argument constructor and hands the whole string to its
	 * public set_TEXT(String), which NetworkPdu declares. Returns null when construction, method
	 * lookup or the invoked setter fails.
	 */
	public static Object parseFromText(String udata, Class<?> clazz)
	{
		try
		{
			Object obj = clazz.newInstance();
			Method method = clazz.getMethod("set_TEXT", new Class[]{String.class});
			method.invoke(obj, udata);

			return obj;
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Same as parseFromText, but the bytes go to a public set_BINARY(byte[]).
	 */
	public static Object parseFromBinary(byte[] data, Class<?> clazz)
	{
		try
		{
			Object obj = clazz.newInstance();
			Method method = clazz.getMethod("set_BINARY", new Class[]{byte[].class});
			Object[] parameter = {data};
			method.invoke(obj, parameter);

			return obj;
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Gson builds clazz and the result is cast to NetworkPdu, so clazz must be a NetworkPdu
	 * subclass. A failed cast or malformed JSON is caught and gives null. Gson leaves transient
	 * fields unset.
	 */
	public static Object parseFromJson(String jdata, Class<?> clazz)
	{
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		NetworkPdu pdu = null;
		try
		{
			pdu = (NetworkPdu) gson.fromJson(jdata, clazz);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return pdu;
	}

	/**
	 * Parses the stream into a DOM, then maps the root element onto clazz through parseClass. A
	 * parse or I/O failure returns null before mapping starts. A mapping failure also yields null,
	 * including a NumberFormatException from an Integer or Long child, since that is an
	 * IllegalArgumentException.
	 */
	public static Object parseFromXml(InputStream input, Class<?> clazz)
	{
		Document doc = null;
		Element elem;
		Object obj = null;

		if (m_builderFactory == null)
			m_builderFactory = newBuilderFactory();

		try
		{
			DocumentBuilder builder = m_builderFactory.newDocumentBuilder();
			doc = builder.parse(input);
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();

			return null;
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();

			return null;
		}
		catch (SAXException e)
		{
			e.printStackTrace();

			return null;
		}
		catch (IOException e)
		{
			e.printStackTrace();

			return null;
		}

		if (doc == null)
			return null;

		elem = doc.getDocumentElement();

		try
		{
			obj = parseClass(elem, clazz);
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}

		return obj;
	}

	/**
	 * Encodes the text as UTF-8 bytes and otherwise follows the stream overload. SAXParseException
	 * must be caught before its superclass SAXException, and both give null.
	 */
	public static Object parseFromXml(String udata, Class<?> clazz)
	{
		Document doc = null;
		Element elem = null;
		Object obj = null;

		if (m_builderFactory == null)
			m_builderFactory = newBuilderFactory();

		try
		{
			DocumentBuilder builder = m_builderFactory.newDocumentBuilder();
			doc = builder.parse(new ByteArrayInputStream(udata.getBytes("utf-8")));
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();

			return null;
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();

			return null;
		}
		catch (SAXParseException e)
		{
			e.printStackTrace();

			return null;
		}
		catch (SAXException e)
		{
			e.printStackTrace();

			return null;
		}
		catch (IOException e)
		{
			e.printStackTrace();

			return null;
		}

		if (doc == null)
			return null;

		elem = doc.getDocumentElement();

		try
		{
			obj = parseClass(elem, clazz);
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}

		return obj;
	}

	/**
	 * Creates clazz with its public no-argument constructor and fills each public field, inherited
	 * ones included, from node. A field named __TEXT takes the node's whole text content.
	 * Otherwise an attribute of the same name wins, and child elements are searched only when no
	 * such attribute exists. Unmatched fields keep their constructor value.
	 */
	private static Object parseClass(Node node, Class<?> clazz) throws InstantiationException, IllegalAccessException
	{
		Object obj = clazz.newInstance();
		Field[] fields = clazz.getFields();
		NamedNodeMap anodes = node.getAttributes();
		NodeList cnodes = node.getChildNodes();

		for (Field f : fields)
		{
			String fdname = f.getName();

			if (fdname.equals("__TEXT"))
			{
				String udata = node.getTextContent();
				f.set(obj, udata);
				continue;
			}

			/////////////////
			// attribute parsing

			Node anode = anodes.getNamedItem(fdname);

			if (anode == null)
			{
				/////////////////
				// child parsing

				Node cnode = null;

				// Scans children in document order and uses the first element whose name equals
				// the field name. The break at the end stops after that one, so later duplicates
				// are ignored for non-array fields.
				for (int i = 0; i < cnodes.getLength(); i++)
				{
					cnode = cnodes.item(i);

					if (!cnode.getNodeName().equals(fdname))
						continue;

					Class<?> cls = f.getType();

					// Array fields take every child of that name from this point on. Example:
					// children <item>a</item><item>b</item> for a String[] item give a count of 2,
					// a two-slot array, and {"a","b"}.
					if (cls.isArray())
					{
						// count same node
						int cnt = 0;

						for (int j = i; j < cnodes.getLength(); j++)
						{
							Node next = cnodes.item(j);

							if (fdname.equals(next.getNodeName()))
								cnt++;
						}

						Class<?> component = cls.getComponentType();

						Object array = Array.newInstance(component, cnt);

						// to parsing same-node

						int n = 0;

						for (; i < cnodes.getLength(); i++)
						{
							Node next = cnodes.item(i);

							if (!fdname.equals(next.getNodeName()))
								continue;

							// String elements take the node value of their first child. An element
							// with no child leaves its slot null but still advances n, so
							// positions stay aligned with the count.
							if (component.equals(String.class))
							{
								Node text = next.getFirstChild();

								if (text != null)
								{
									String value = text.getNodeValue();
									Array.set(array, n, value);
								}
							}
							else
							{
								Object value = parseClass(next, component);
								Array.set(array, n, value);
							}

							n++;
						}

						f.set(obj, array);

						break;
					}
					else if (cls.equals(String.class))
					{
						// to parsing single-node (String)

						Node text = cnode.getFirstChild();

						// Single String, Integer or Long fields read the first child's node value,
						// so <id>7</id> gives "7", 7 or 7L. An empty element leaves the field
						// unchanged, and non-numeric text throws NumberFormatException out of
						// parseClass.
						if (text != null)
						{
							String value = text.getNodeValue();
							f.set(obj, value);
						}
					}
					else if (cls.equals(Integer.class))
					{
						Node text = cnode.getFirstChild();

						if (text != null)
							f.set(obj, Integer.valueOf(text.getNodeValue()));
					}
					else if (cls.equals(Long.class))
					{
						Node text = cnode.getFirstChild();

						if (text != null)
							f.set(obj, Long.valueOf(text.getNodeValue()));
					}
					else
					{
						// to parsing single-node (class)

						Object value = parseClass(cnode, f.getType());
						f.set(obj, value);
					}

					break;
				}
			}
			else if (f.getType().equals(String.class))
			{
				// An attribute is copied only into a String field. For any other type the field
				// keeps its value, and child elements of that name are not examined.
				String value = anode.getNodeValue();
				f.set(obj, value);
			}
		}

		return obj;
	}

	/**
	 * Serializes a valid pdu with Gson into a new byte stream, encoding the string with charset
	 * or, when charset is null, the platform default. A null or invalid pdu, an unknown charset
	 * name or a serialization error gives null.
	 */
	public static ByteArrayOutputStream createToJson(NetworkPdu pdu, String charset)
	{
		ByteArrayOutputStream output = null;

		if ((pdu == null) || !pdu.isValid())
			return null;

		// HTML escaping is off, so characters such as <, > and & are written literally rather than
		// as Unicode escapes.
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String jstr = null;
		try
		{
			jstr = gson.toJson(pdu);
			output = new ByteArrayOutputStream();
			if (charset != null)
			{
				output.write(jstr.getBytes(charset));
			}
			else
			{
				output.write(jstr.getBytes());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}

		return output;
	}

	/**
	 * Writes a valid pdu as an XML document whose root element is named root, with one child
	 * element per public field. Returns null for a null root or pdu, an invalid pdu, a reflection
	 * failure or a transform failure.
	 */
	public static ByteArrayOutputStream createToXml(String root, NetworkPdu pdu)
	{
		if ((root == null) || (pdu == null) || !pdu.isValid())
			return null;

		Document doc = null;
		Element parent = null;
		Element child = null;
		Field[] fields = pdu.getClass().getFields();
		String fdname = null;
		Class<?> cls = null;

		if (m_builderFactory == null)
			m_builderFactory = newBuilderFactory();

		try
		{
			DocumentBuilder builder = m_builderFactory.newDocumentBuilder();
			doc = builder.newDocument();
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}

		parent = doc.createElement(root);

		for (Field f : fields)
		{
			cls = f.getType();
			fdname = f.getName();

			child = doc.createElement(fdname);

			try
			{
				if (cls.equals(String.class))
				{
					String udata = (String) f.get(pdu);
					if (udata == null)
						continue;

					Node node = doc.createTextNode((String) udata);
					child.appendChild(node);
				}
				else
				{
					// Non-String fields go to makeSubNode. A null value still leaves an empty
					// element, because the child is appended below regardless, whereas a null
					// String field is skipped above and gets no element.
					makeSubNode(doc, child, f.get(pdu));
				}
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();

				return null;
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();

				return null;
			}

			parent.appendChild(child);
		}

		doc.appendChild(parent);

		ByteArrayOutputStream output = null;
		TransformerFactory factory = TransformerFactory.newInstance();
		Transformer transformer;
		try
		{
			transformer = factory.newTransformer();
			DOMSource source = new DOMSource(doc.getDocumentElement());

			output = new ByteArrayOutputStream();
			StreamResult result = new StreamResult(output);

			transformer.transform(source, result);
		}
		catch (TransformerConfigurationException e)
		{
			e.printStackTrace();

			return null;
		}
		catch (TransformerException e)
		{
			e.printStackTrace();

			return null;
		}
		finally
		{
			parent = null;
			child = null;
		}

		return output;
	}

	/**
	 * Fills node from obj: numbers, booleans and characters become text, and any other object gets
	 * one child element per public field. String fields are written as text and the rest through
	 * recursion. A null obj adds nothing.
	 */
	public static void makeSubNode(Document doc, Element node, Object obj)
	{
		if (obj == null)
			return;

		// A number, boolean or char is written as text; its own public fields are constants.
		if (obj instanceof Number || obj instanceof Boolean || obj instanceof Character)
		{
			node.appendChild(doc.createTextNode(String.valueOf(obj)));
			return;
		}

		Element child = null;
		Field[] fields = obj.getClass().getFields();
		String fdname = null;
		Class<?> cls = null;

		for (Field f : fields)
		{
			cls = f.getType();
			fdname = f.getName();

			child = doc.createElement(fdname);

			try
			{
				if (cls.equals(String.class))
				{
					String udata = (String) f.get(obj);
					if (udata == null)
						continue;

					Node tnode = doc.createTextNode((String) udata);
					child.appendChild(tnode);
				}
				else
				{
					makeSubNode(doc, child, f.get(obj));
				}
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();

				continue;
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}

			node.appendChild(child);
		}
	}

	/**
	 * Turns the pdu's public String, Long and Integer fields into name/value pairs, so a Long
	 * field seq holding 42 gives ("seq","42"). Other types, and null or empty values, are left
	 * out. isValid is not consulted here, and pdu must not be null.
	 */
	public static List<NameValuePair> createToList(NetworkPdu pdu)
	{
		List<NameValuePair> output = new ArrayList<NameValuePair>();
		String udata = null;

		Field[] fields = pdu.getClass().getFields();

		for (Field f : fields)
		{
			Class<?> cls = f.getType();

			try
			{
				if (cls.equals(String.class))
				{
					udata = (String) f.get(pdu);
				}
				else if (cls.equals(Long.class))
				{
					Long value = (Long) f.get(pdu);
					udata = (value == null) ? null : Long.toString(value);
				}
				else if (cls.equals(Integer.class))
				{
					Integer value = (Integer) f.get(pdu);
					udata = (value == null) ? null : Integer.toString(value);
				}
				else
				{
					continue;
				}

				if ((udata == null) || (udata.length() <= 0))
					continue;

				output.add(new BasicNameValuePair(f.getName(), udata));
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();

				return null;
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();

				return null;
			}
		}

		return output;
	}

	/**
	 * Wraps the field dump in opening and closing tags built from the runtime class's fully
	 * qualified name; obj must not be null.
	 */
	public static String toString(Object obj)
	{
		Class<?> clazz = obj.getClass();

		String data = "<" + clazz.getName() + ">\n";

		data += toString(obj, 0);

		data += "\n</" + clazz.getName() + ">";

		return data;
	}

	/**
	 * Writes one name:value line per public field, indenting three spaces per level. A non-null
	 * nested object is not printed by name; its fields follow at level + 1. A reflection failure
	 * on a String, Integer or Long field ends this object's dump, while one elsewhere skips only
	 * that field.
	 */
	private static String toString(Object obj, int level)
	{
		String data = "";

		Field[] fields = obj.getClass().getFields();

		for (Field f : fields)
		{
			if (f.getType().equals(String.class))
			{
				String value = null;

				try
				{
					for (int i = 0; i < level; i++)
						data += "   ";

					value = (String) f.get(obj);
					data += f.getName() + ":" + value + "\n";
				}
				catch (IllegalArgumentException e)
				{
					e.printStackTrace();

					break;
				}
				catch (IllegalAccessException e)
				{
					e.printStackTrace();

					break;
				}
			}
			else if (f.getType().equals(Integer.class))
			{
				Integer value = null;

				try
				{
					for (int i = 0; i < level; i++)
						data += "   ";

					value = (Integer) f.get(obj);
					data += f.getName() + ":" + value + "\n";
				}
				catch (IllegalArgumentException e)
				{
					e.printStackTrace();

					break;
				}
				catch (IllegalAccessException e)
				{
					e.printStackTrace();

					break;
				}
			}
			else if (f.getType().equals(Long.class))
			{
				Long value = null;

				try
				{
					for (int i = 0; i < level; i++)
						data += "   ";

					value = (Long) f.get(obj);
					data += f.getName() + ":" + value + "\n";
				}
				catch (IllegalArgumentException e)
				{
					e.printStackTrace();

					break;
				}
				catch (IllegalAccessException e)
				{
					e.printStackTrace();

					break;
				}
			}
			else
			{
				try
				{
					Object value = f.get(obj);

					if ((value == null) || f.getType().isPrimitive())
					{
						for (int i = 0; i < level; i++)
							data += "   ";

						data += f.getName() + ":" + value + "\n";
					}
					else
						data += toString(value, level + 1);
				}
				catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				}
				catch (IllegalAccessException e)
				{
					e.printStackTrace();
				}
			}
		}

		return data;
	}

	/**
	 * Both printLog overloads have empty bodies, so calls to them do nothing.
	 */
	public static void printLog(Object data)
	{
	}

	public static void printLog(String tag, Object data)
	{
	}
}
