/* Stand-in for ksoap2-android, which no registry here serves: an element's text. */
package org.ksoap2.serialization;

public class SoapPrimitive {
	private final String value;

	/**
	 * Drops namespace and name, which ksoap2 keeps.
	 */
	public SoapPrimitive(String namespace, String name, String value) {
		this.value = value;
	}

	public String toString() {
		return value;
	}
}
