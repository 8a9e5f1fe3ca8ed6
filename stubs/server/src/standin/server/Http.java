// Stand-in server for the app's survey backend: request parsing helpers (query, form, multipart, cookies).
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** One parsed request: path, query, form fields (decoded and raw), multipart parts, cookies and body. */
final class Http {

	final HttpExchange ex;
	final String method;
	final String path;
	final String lowerPath;
	final Map<String, String> query = new LinkedHashMap<>();
	final Map<String, String> form = new LinkedHashMap<>();
	final Map<String, String> rawForm = new LinkedHashMap<>();
	final List<Part> parts = new ArrayList<>();
	final Map<String, String> cookies = new LinkedHashMap<>();
	final byte[] body;

	static final class Part {
		String name;
		String fileName;
		String contentType;
		byte[] data;

		String text() {
			return new String(data, StandardCharsets.UTF_8);
		}
	}

	Http(HttpExchange ex) throws IOException {
		this.ex = ex;
		this.method = ex.getRequestMethod();
		this.path = ex.getRequestURI().getRawPath();
		this.lowerPath = path.toLowerCase(Locale.ROOT);
		String rq = ex.getRequestURI().getRawQuery();
		if (rq != null) {
			parsePairs(rq, query, null, false);
		}
		try (InputStream in = ex.getRequestBody()) {
			body = in.readAllBytes();
		}
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		String lct = ct == null ? "" : ct.toLowerCase(Locale.ROOT);
		if (lct.startsWith("multipart/")) {
			parseMultipart(ct);
		} else if (body.length > 0 && !lct.startsWith("application/json")) {
			parsePairs(new String(body, StandardCharsets.ISO_8859_1), form, rawForm, true);
		}
		List<String> ch = ex.getRequestHeaders().get("Cookie");
		if (ch != null) {
			for (String line : ch) {
				for (String c : line.split(";")) {
					int eq = c.indexOf('=');
					if (eq > 0) {
						cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
					}
				}
			}
		}
	}

	String bodyText() {
		return new String(body, StandardCharsets.UTF_8);
	}

	/** A value from the form, else from the query. */
	String param(String name) {
		String v = form.get(name);
		return v != null ? v : query.get(name);
	}

	/** Same as {@link #param} but ignoring the case of the name. */
	String paramIgnoreCase(String name) {
		for (Map<String, String> m : List.of(form, query)) {
			for (Map.Entry<String, String> e : m.entrySet()) {
				if (e.getKey().equalsIgnoreCase(name)) {
					return e.getValue();
				}
			}
		}
		return null;
	}

	/** bytes: s holds the body's bytes one char each (ISO-8859-1), so unescaped characters are bytes too. */
	private static void parsePairs(String s, Map<String, String> decoded, Map<String, String> raw, boolean bytes) {
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			String key = percentDecode(k, StandardCharsets.UTF_8, bytes);
			// Only the first pair with a given decoded name is kept here, so for a=1&a=2 the value
			// of a is 1 and the second pair is dropped, whereas the URL form-encoding standard
			// keeps every pair in order.
			if (!decoded.containsKey(key)) {
				decoded.put(key, percentDecode(v, StandardCharsets.UTF_8, bytes));
				if (raw != null) {
					raw.put(key, new String(v.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
				}
			}
		}
	}

	/** Decodes %xx (bytes in the given charset) and '+'; a '%' not followed by two hex digits is kept. */
	static String percentDecode(String s, Charset cs) {
		return percentDecode(s, cs, false);
	}

	/** Percent-decodes as UTF-8, or as ISO-8859-1 where the bytes are no valid UTF-8 (the app encodes some bodies so). */
	static String percentDecodeUtf8OrLatin1(String s) {
		byte[] b = percentDecode(s, StandardCharsets.ISO_8859_1, true).getBytes(StandardCharsets.ISO_8859_1);
		try {
			return StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(b)).toString();
		} catch (java.nio.charset.CharacterCodingException e) {
			return new String(b, StandardCharsets.ISO_8859_1);
		}
	}

	private static String percentDecode(String s, Charset cs, boolean bytes) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			if (c == '+') {
				out.write(' ');
			} else if (c == '%' && k + 2 < s.length() && hex(s.charAt(k + 1)) >= 0 && hex(s.charAt(k + 2)) >= 0) {
				out.write(hex(s.charAt(k + 1)) * 16 + hex(s.charAt(k + 2)));
				k += 2;
			} else if (bytes && c < 256) {
				out.write(c);
			} else {
				byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
				out.write(b, 0, b.length);
			}
		}
		return new String(out.toByteArray(), cs);
	}

	/** Reverses JavaScript escape(): %xx is a Latin-1 character, %uXXXX a UTF-16 unit. */
	static String jsUnescape(String s) {
		StringBuilder b = new StringBuilder();
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			if (c == '%' && k + 5 < s.length() && (s.charAt(k + 1) == 'u' || s.charAt(k + 1) == 'U')
					&& hex4(s, k + 2) >= 0) {
				b.append((char) hex4(s, k + 2));
				k += 5;
			} else if (c == '%' && k + 2 < s.length() && hex(s.charAt(k + 1)) >= 0 && hex(s.charAt(k + 2)) >= 0) {
				b.append((char) (hex(s.charAt(k + 1)) * 16 + hex(s.charAt(k + 2))));
				k += 2;
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}

	private static int hex4(String s, int at) {
		if (at + 4 > s.length()) {
			return -1;
		}
		int v = 0;
		for (int k = at; k < at + 4; k++) {
			int h = hex(s.charAt(k));
			if (h < 0) {
				return -1;
			}
			v = v * 16 + h;
		}
		return v;
	}

	private static int hex(char c) {
		return Character.digit(c, 16);
	}

	private void parseMultipart(String contentType) {
		String boundary = null;
		for (String p : contentType.split(";")) {
			p = p.trim();
			if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
				boundary = p.substring(9);
				if (boundary.startsWith("\"") && boundary.endsWith("\"")) {
					boundary = boundary.substring(1, boundary.length() - 1);
				}
			}
		}
		if (boundary == null) {
			return;
		}
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start = skipCrlf(start);
			int next = indexOf(body, delim, start);
			if (next < 0) {
				break;
			}
			int end = next;
			if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
				end -= 2;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd >= 0 && headEnd < end) {
				Part part = new Part();
				String heads = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
				for (String h : heads.split("\r\n")) {
					String lh = h.toLowerCase(Locale.ROOT);
					if (lh.startsWith("content-disposition:")) {
						part.name = headerParam(h, "name");
						part.fileName = headerParam(h, "filename");
					} else if (lh.startsWith("content-type:")) {
						part.contentType = h.substring(13).trim();
					}
				}
				int dataStart = headEnd + 4;
				part.data = java.util.Arrays.copyOfRange(body, dataStart, Math.max(dataStart, end));
				parts.add(part);
			}
			pos = next;
		}
	}

	private int skipCrlf(int at) {
		if (at + 1 < body.length && body[at] == '\r' && body[at + 1] == '\n') {
			return at + 2;
		}
		return at;
	}

	private static String headerParam(String header, String name) {
		for (String p : header.split(";")) {
			p = p.trim();
			if (p.toLowerCase(Locale.ROOT).startsWith(name + "=")) {
				String v = p.substring(name.length() + 1);
				if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) {
					v = v.substring(1, v.length() - 1);
				}
				return v;
			}
		}
		return null;
	}

	Part part(String name) {
		for (Part p : parts) {
			if (name.equals(p.name)) {
				return p;
			}
		}
		return null;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int k = Math.max(0, from); k <= hay.length - needle.length; k++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[k + j] != needle[j]) {
					continue outer;
				}
			}
			return k;
		}
		return -1;
	}
}
