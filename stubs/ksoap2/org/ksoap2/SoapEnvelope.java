/* Stand-in for ksoap2-android, which no registry here serves: the SOAP 1.1 envelope. */
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public abstract class SoapEnvelope {
	/** SOAP 1.1, the only version served here. */
	public static final int VER11 = 110;

	public String env = "http://schemas.xmlsoap.org/soap/envelope/";
	public String xsi = "http://www.w3.org/2001/XMLSchema-instance";
	public String xsd = "http://www.w3.org/2001/XMLSchema";
	public Object bodyIn;
	public Object bodyOut;

	/**
	 * This stub ignores the version and always uses the SOAP 1.1 namespaces; ksoap2 picks the
	 * envelope and schema namespaces from it.
	 */
	public SoapEnvelope(int version) {
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	public void write(XmlSerializer writer) throws IOException {
		writer.setPrefix("v", env);
		writer.setPrefix("i", xsi);
		writer.setPrefix("d", xsd);
		writer.startTag(env, "Envelope");
		writer.startTag(env, "Body");
		writeBody(writer);
		writer.endTag(env, "Body");
		writer.endTag(env, "Envelope");
		writer.endDocument();
	}

	/** Reads up to the Body element and hands its first child to parseBody. */
	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlPullParser.START_TAG && env.equals(parser.getNamespace())
					&& "Body".equals(parser.getName())) {
				parser.nextTag();
				parseBody(parser);
				return;
			}
		}
		throw new XmlPullParserException("No SOAP Body in the reply");
	}

	protected abstract void writeBody(XmlSerializer writer) throws IOException;

	protected abstract void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException;
}
