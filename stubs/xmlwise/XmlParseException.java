/*
 * Stand-in for the xmlwise library's parse error (the library is not served by any registry).
 */
package xmlwise;

public class XmlParseException extends Exception {

	public XmlParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
