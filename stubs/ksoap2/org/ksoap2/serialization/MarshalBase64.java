/* Stand-in for ksoap2-android, which no registry here serves: byte[] as xsd:base64Binary. */
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.Base64;

import org.xmlpull.v1.XmlSerializer;

public class MarshalBase64 implements Marshal {
	public static Class BYTE_ARRAY_CLASS = new byte[0].getClass();

	public void writeInstance(XmlSerializer writer, Object obj) throws IOException {
		writer.text(Base64.getEncoder().encodeToString((byte[]) obj));
	}

	public void register(SoapSerializationEnvelope cm) {
		cm.addMapping(cm.xsd, "base64Binary", BYTE_ARRAY_CLASS, this);
	}
}
