/*
 * Stand-in for ksoap2-android, which no registry here serves: writes a SoapObject request through
 * the registered marshals and reads the reply's result element.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {
	/** Writes the parameters in the method's namespace, as .asmx services bind them. */
	public boolean dotNet;

	/** Type (a Class) to {namespace, type name, Marshal or null for plain text}. */
	private final Map<Object, Object[]> mappings = new HashMap<Object, Object[]>();

	public SoapSerializationEnvelope(int version) {
		super(version);
		// Only String is mapped by default here; ksoap2 also registers int, long and boolean,
		// which this stub rejects unless mapped.
		addMapping(xsd, "string", String.class, null);
	}

	public void addMapping(String namespace, String name, Class clazz, Marshal marshal) {
		mappings.put(clazz, new Object[] { namespace, name, marshal });
	}

	/** The reply's first result: a SoapPrimitive with the text of the response's first child. */
	public Object getResponse() {
		SoapObject response = (SoapObject) bodyIn;
		return response.properties.isEmpty() ? null : response.properties.get(0).value;
	}

	protected void writeBody(XmlSerializer writer) throws IOException {
		SoapObject request = (SoapObject) bodyOut;
		String namespace = dotNet ? request.namespace : "";
		if (dotNet) {
			writer.setPrefix("", request.namespace);
		}
		writer.startTag(request.namespace, request.name);
		for (PropertyInfo property : request.properties) {
			Object[] mapping = mappings.get(property.type);
			if (mapping == null) {
				throw new RuntimeException("Cannot serialize: " + property.value);
			}
			writer.startTag(namespace, property.name);
			writer.attribute(xsi, "type", writer.getPrefix((String) mapping[0], false) + ":" + mapping[1]);
			if (mapping[2] == null) {
				writer.text(property.value.toString());
			} else {
				((Marshal) mapping[2]).writeInstance(writer, property.value);
			}
			writer.endTag(namespace, property.name);
		}
		writer.endTag(request.namespace, request.name);
	}

	/**
	 * A SOAP Fault is read here as an ordinary response, where ksoap2 throws a SoapFault.
	 */
	protected void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
		SoapObject response = new SoapObject(parser.getNamespace(), parser.getName());
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			PropertyInfo result = new PropertyInfo();
			result.setName(parser.getName());
			result.setValue(new SoapPrimitive(parser.getNamespace(), parser.getName(), parser.nextText()));
			response.addProperty(result);
		}
		bodyIn = response;
	}
}
