/*
 * Stand-in for the xmlwise library's plist reader (the library is not served by any registry): fromXml(String) parses an
 * Apple XML property list into a Map, handing the parsing on to the served dd-plist library. Dictionaries become
 * HashMap, arrays ArrayList, and strings, numbers, booleans, dates and data their plain Java values.
 */
package xmlwise;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plist {

	@SuppressWarnings("unchecked")
	public static Map<String, Object> fromXml(String xml) throws XmlParseException {
		NSObject root;
		try {
			root = PropertyListParser.parse(xml.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new XmlParseException("Invalid plist: " + e.getMessage(), e);
		}
		if (!(root instanceof NSDictionary)) {
			throw new XmlParseException("The plist's root is not a dictionary", null);
		}
		return (Map<String, Object>) toJava(root);
	}

	private static Object toJava(NSObject object) {
		if (object instanceof NSDictionary) {
			Map<String, Object> map = new HashMap<String, Object>();
			for (Map.Entry<String, NSObject> entry : ((NSDictionary) object).entrySet()) {
				map.put(entry.getKey(), toJava(entry.getValue()));
			}
			return map;
		}
		if (object instanceof NSArray) {
			List<Object> list = new ArrayList<Object>();
			for (NSObject item : ((NSArray) object).getArray()) {
				list.add(toJava(item));
			}
			return list;
		}
		return object.toJavaObject();
	}
}
