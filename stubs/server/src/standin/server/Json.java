// Stand-in server for the app's survey backend: a small JSON reader/writer (JDK only) used by SurveyServer.
package standin.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads JSON into LinkedHashMap / ArrayList / String / Long / Double / Boolean / null and writes it back.
 * The reader is lenient about unquoted object keys, since the app's entity queries send {@code filter:} bare.
 */
public final class Json {

	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	public static Object parse(String text) {
		Json p = new Json(text);
		p.ws();
		Object v = p.value();
		p.ws();
		if (p.i != p.s.length()) {
			throw p.err("trailing text");
		}
		return v;
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> parseObject(String text) {
		Object v = parse(text);
		if (!(v instanceof Map)) {
			throw new IllegalArgumentException("JSON object expected");
		}
		return (Map<String, Object>) v;
	}

	private IllegalArgumentException err(String what) {
		return new IllegalArgumentException("JSON: " + what + " at " + i);
	}

	private void ws() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
			i++;
		}
	}

	private Object value() {
		if (i >= s.length()) {
			throw err("unexpected end");
		}
		char c = s.charAt(i);
		switch (c) {
			case '{':
				return object();
			case '[':
				return array();
			case '"':
			// Single-quoted strings are read here too, whereas standard JSON allows only double
			// quotes around strings.
			case '\'':
				return string();
			default:
				if (c == '-' || Character.isDigit(c)) {
					return number();
				}
				String w = word();
				switch (w) {
					case "true":
						return Boolean.TRUE;
					case "false":
						return Boolean.FALSE;
					case "null":
						return null;
					default:
						throw err("unexpected '" + w + "'");
				}
		}
	}

	private String word() {
		int st = i;
		while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '$')) {
			i++;
		}
		return s.substring(st, i);
	}

	private Map<String, Object> object() {
		Map<String, Object> m = new LinkedHashMap<>();
		i++;
		ws();
		if (i < s.length() && s.charAt(i) == '}') {
			i++;
			return m;
		}
		while (true) {
			ws();
			String key = (s.charAt(i) == '"' || s.charAt(i) == '\'') ? string() : word();
			if (key.isEmpty()) {
				throw err("key expected");
			}
			ws();
			if (i >= s.length() || s.charAt(i) != ':') {
				throw err("':' expected");
			}
			i++;
			ws();
			m.put(key, value());
			ws();
			if (i >= s.length()) {
				throw err("unexpected end");
			}
			char c = s.charAt(i++);
			if (c == '}') {
				return m;
			}
			if (c != ',') {
				throw err("',' or '}' expected");
			}
		}
	}

	private List<Object> array() {
		List<Object> l = new ArrayList<>();
		i++;
		ws();
		if (i < s.length() && s.charAt(i) == ']') {
			i++;
			return l;
		}
		while (true) {
			ws();
			l.add(value());
			ws();
			if (i >= s.length()) {
				throw err("unexpected end");
			}
			char c = s.charAt(i++);
			if (c == ']') {
				return l;
			}
			if (c != ',') {
				throw err("',' or ']' expected");
			}
		}
	}

	private String string() {
		char q = s.charAt(i++);
		StringBuilder b = new StringBuilder();
		while (true) {
			if (i >= s.length()) {
				throw err("unterminated string");
			}
			char c = s.charAt(i++);
			if (c == q) {
				return b.toString();
			}
			if (c != '\\') {
				b.append(c);
				continue;
			}
			char e = s.charAt(i++);
			switch (e) {
				case 'n': b.append('\n'); break;
				case 't': b.append('\t'); break;
				case 'r': b.append('\r'); break;
				case 'b': b.append('\b'); break;
				case 'f': b.append('\f'); break;
				case 'u':
					b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
					i += 4;
					break;
				default: b.append(e);
			}
		}
	}

	private Object number() {
		int st = i;
		// A leading '+' and leading zeros such as 007 are read here, which the JSON number grammar
		// does not allow; an integer outside the long range throws NumberFormatException, while
		// JSON itself sets no range.
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
			i++;
		}
		String n = s.substring(st, i);
		if (n.contains(".") || n.contains("e") || n.contains("E")) {
			return Double.parseDouble(n);
		}
		return Long.parseLong(n);
	}

	public static String write(Object v) {
		StringBuilder b = new StringBuilder();
		write(b, v);
		return b.toString();
	}

	private static void write(StringBuilder b, Object v) {
		if (v == null) {
			b.append("null");
		} else if (v instanceof Map) {
			b.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (!first) {
					b.append(',');
				}
				first = false;
				quote(b, String.valueOf(e.getKey()));
				b.append(':');
				write(b, e.getValue());
			}
			b.append('}');
		} else if (v instanceof List) {
			b.append('[');
			boolean first = true;
			for (Object o : (List<?>) v) {
				if (!first) {
					b.append(',');
				}
				first = false;
				write(b, o);
			}
			b.append(']');
		} else if (v instanceof Number || v instanceof Boolean) {
			b.append(v);
		} else {
			quote(b, v.toString());
		}
	}

	private static void quote(StringBuilder b, String t) {
		b.append('"');
		for (int k = 0; k < t.length(); k++) {
			char c = t.charAt(k);
			switch (c) {
				case '"': b.append("\\\""); break;
				case '\\': b.append("\\\\"); break;
				case '\n': b.append("\\n"); break;
				case '\r': b.append("\\r"); break;
				case '\t': b.append("\\t"); break;
				default:
					if (c < 0x20) {
						b.append(String.format("\\u%04x", (int) c));
					} else {
						b.append(c);
					}
			}
		}
		b.append('"');
	}
}
