package com.pridarix.logging;

import android.content.Context;

import com.pridarix.companion.CompanionUpdateInfo;
import com.pridarix.util.JBLog;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MyTalkResponseHandler {
	Context mContext;

	private final static String TAG = MyTalkResponseHandler.class.getSimpleName();
	
	MyTalkResponseHandler(Context context) {
		mContext = context;
	}


	/**
	 * Parses software update response stream
	 * 
	 * @param inStream
	 * @param context
	 */
	public static void parse(InputStream inStream, Context context) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		MyTalkResponseHandler me = new MyTalkResponseHandler(context);

		// Any exception, including malformed XML, is printed and swallowed, and no update info is
		// set.
		try {
			// Refuse DOCTYPE declarations so no external entities are resolved
			try {
				// If the parser lacks this feature, parsing continues with its defaults.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document dom = builder.parse(inStream);
			Element root = dom.getDocumentElement();

			NodeList responseNode = root.getElementsByTagName("response");

			// Exactly one "response" element is required. Otherwise the response is logged and
			// ignored.
			if (responseNode != null && responseNode.getLength() == 1) {

				// Check for the attribute 
				NamedNodeMap attribs = responseNode.item(0).getAttributes();
				if (attribs != null) {

					// Try to get the named node for "req"
					Node n = attribs.getNamedItem("req");
					// The "req" attribute must equal "Update" exactly, case included. Any other
					// value is silently ignored.
					if (n != null && n.getNodeValue().equals("Update")) {
						me.processUpdate(root);
					}
				}
			}
			else {
				JBLog.d(TAG, "Bad response node, ignoring!");
			}

		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Extracts XML info from software update stream and passes it to
	 * CompanionUpdateInfo.
	 * 
	 * @param root
	 */
	private void processUpdate(Element root) {
		Node n;

		// The status is the text of the response element's first child and is compared
		// case-insensitively with "update".
		n = root.getElementsByTagName("response").item(0);

		// Now check the type
		String status = n.getFirstChild().getNodeValue();
		JBLog.d(TAG, "Software update status : " + status);

		// If we have an update pending, respond appropriately
		if (status.toLowerCase().equals("update")) {

			String message = null;
			String location = null;
			String freq = null;
			String freq_unit = null;
			String appVersion = null;

			// Only direct children of the root are scanned, with names matched case-insensitively.
			// Any field not found stays null.
			n = root.getFirstChild();
			while (n != null) {
				String nodeName = n.getNodeName().toLowerCase();

				// Message
				if (nodeName.equals("message")) {
					message = n.getFirstChild().getNodeValue();
					JBLog.d(TAG, "Software update message : " + message);
				}

				// Location
				else if (nodeName.equals("location")) {
					location = n.getFirstChild().getNodeValue();
					JBLog.d(TAG, "Software update location : " + location);
				}

				// Version
				else if (nodeName.equals("appversion")) {
					appVersion = n.getFirstChild().getNodeValue();
					JBLog.d(TAG, "Software update appVersion : " + appVersion);

				}

				// Frequency
				else if (nodeName.equals("mobileupdatecheckfreq")) {
					// The "unit" attribute is optional, so freq_unit may stay null.
					freq = n.getFirstChild().getNodeValue();

					// Get the attribute
					NamedNodeMap attribs = n.getAttributes();
					if (attribs != null) {
						Node attrib = attribs.getNamedItem("unit");
						if (attrib != null) {
							freq_unit = attrib.getNodeValue();
						}
					}
				}

				n = n.getNextSibling();
			}

			// Note the argument order: the unit comes before the frequency.
			CompanionUpdateInfo.setUpdateInfo(message, location, freq_unit, freq, appVersion, mContext);
		}
	}
}
