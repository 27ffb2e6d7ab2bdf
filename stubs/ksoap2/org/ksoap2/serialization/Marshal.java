/* Stand-in for ksoap2-android, which no registry here serves: writes one type of value. */
package org.ksoap2.serialization;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * Lacks ksoap2's readInstance, so no marshal reads replies here.
 */
public interface Marshal {
	void writeInstance(XmlSerializer writer, Object instance) throws IOException;

	void register(SoapSerializationEnvelope envelope);
}
