/*
 * Maps Double to xsd:double for SOAP: register adds the mapping to an envelope, which must happen
 * before a request holding a Double is written; writeInstance sends the value's toString text,
 * such as 12.5, and readInstance parses element text back.
 */
package com.evratix.mobile;

import java.io.IOException;

import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Writes and reads the receipt amount (a Double) as an xsd:double.
 */
public class MarshalDouble implements Marshal {

	public Object readInstance(XmlPullParser parser, String namespace, String name,
			PropertyInfo expected) throws IOException, XmlPullParserException {
		// Empty or non-numeric text throws NumberFormatException.
		return Double.parseDouble(parser.nextText());
	}

	public void register(SoapSerializationEnvelope cm) {
		cm.addMapping(cm.xsd, "double", Double.class, this);
	}

	public void writeInstance(XmlSerializer writer, Object obj) throws IOException {
		writer.text(obj.toString());
	}
}
