package com.cylara.mobiaudit.files;

import com.cylara.mobiaudit.util.view.ProgressListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.cookie.RFC6265LaxSpec;
import org.apache.http.message.BasicHeader;

/**
 * One HTTP request to the server: a GET, or a POST once a body is set. Text replies are returned
 * only for status 200; any other status, or a server that cannot be reached, gives null. The
 * status, reason phrase and body of the last reply stay readable afterwards, so callers can tell a
 * server error (the status and its body) from no connection (status -1). Cookies are sent from and
 * stored into the given cookie store. A request that fails before a reply arrives is tried again
 * up to the retry count.
 */
public class HttpRequest {

    /**
     * Cause attached to "ERROR_NO_CONNECTION" failures: the server was not reached. The three names
     * are one constant.
     */
    public static final Exception NO_CONNECTION = new Exception("Unable to connect to the server");
    public static final Exception NO_CONNECTION_ERROR = NO_CONNECTION;
    public static final Exception UNABLE_TO_CONNECT = NO_CONNECTION;

    private static final int CONNECT_TIMEOUT_MS = 30 * 1000;
    private static final int READ_TIMEOUT_MS = 120 * 1000;

    private String url;
    private String postData;
    private String contentType = "application/x-www-form-urlencoded";
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private CookieStore cookieStore;
    private int retryCount = 1;
    private boolean encrypted = false;
    private boolean cacheEnabled = true;
    private ProgressListener progressListener;

    private int responseCode = -1;
    private String responseMessage;
    private String responseBody;

    /**
     * Server of the job-board (MAJ) account. Its profile gives an empty URL, so its calls arrive
     * here as bare paths ("/mystservices/..."), which are sent to this server.
     */
    private static final String MAJ_SERVER = "https://audit-portal.example";

    public void setUrl(String url) {
        this.url = url != null && url.startsWith("/") ? MAJ_SERVER + url : url;
    }

    public void setCookieStore(CookieStore cookieStore) {
        this.cookieStore = cookieStore;
    }

    /**
     * Sets the request body (a url-encoded form unless another content type is given); a request
     * with a body is sent as POST.
     */
    public void setPostData(String postData) {
        this.postData = postData;
    }

    public void setPost(String postData) {
        setPostData(postData);
    }

    public void setPostBody(String postData) {
        setPostData(postData);
    }

    public void setBody(String body) {
        setPostData(body);
    }

    /**
     * Headers added here are sent after the content type, so a "Content-Type" header replaces it.
     */
    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Content type of a text body; null sends none.
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * How many more times a request is sent when no reply arrives; 0 sends it once.
     */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * When set, the save and download methods write the file through SecureFileStore.
     */
    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    /**
     * Receives the bytes written so far and the reply's length while a file is saved.
     */
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Sends the request and returns the reply body on status 200, otherwise null.
     */
    public String execute() {
        perform(bodyBytes(), contentType, null);
        return responseCode == 200 ? responseBody : null;
    }

    /**
     * Sends the request and returns the reply body whatever the status; null only when no reply
     * arrived.
     */
    public String executeRaw() {
        perform(bodyBytes(), contentType, null);
        return responseBody;
    }

    public String send() {
        return execute();
    }

    public String fetch() {
        return execute();
    }

    public String getResponse() {
        return execute();
    }

    /**
     * Posts the multipart form (its own content type and boundary are sent) and returns the reply
     * body on status 200, otherwise null.
     */
    public String postMultipart(MultipartEntity form) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            form.writeTo(body);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        perform(body.toByteArray(), form.getContentType().getValue(), null);
        return responseCode == 200 ? responseBody : null;
    }

    /**
     * Saves a status 200 reply to the file that FileStorage names for the flag and path. False when
     * the server was not reached, answered another status, or the file could not be written.
     */
    public boolean saveToFile(boolean internal, String path) {
        return perform(bodyBytes(), contentType, FileStorage.getFile(internal, path));
    }

    /**
     * Saves a status 200 reply to the path under AppFiles.getFilesDir().
     */
    public boolean saveToFile(String path) {
        return perform(bodyBytes(), contentType, new File(AppFiles.getFilesDir(), path));
    }

    public boolean downloadToFile(String path) {
        return saveToFile(path);
    }

    public boolean downloadFile(boolean internal, String path) {
        return saveToFile(internal, path);
    }

    /**
     * Status of the last reply, or -1 when no reply arrived.
     */
    public int getResponseCode() {
        return responseCode;
    }

    public int getStatusCode() {
        return getResponseCode();
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    /**
     * Body of the last reply whatever its status (null when there was none, and after a reply was
     * saved to a file).
     */
    public String getResponseBody() {
        return responseBody;
    }

    public String getErrorBody() {
        return getResponseBody();
    }

    private byte[] bodyBytes() {
        return postData != null ? postData.getBytes(StandardCharsets.UTF_8) : null;
    }

    /**
     * Runs the exchange, trying again while no reply arrives. With a target file, a status 200 reply
     * is written to it and true means the file was written; without one, the body is kept and true
     * means a reply arrived.
     */
    private boolean perform(byte[] body, String type, File target) {
        for (int attempt = 0; attempt <= retryCount; attempt++) {
            responseCode = -1;
            responseMessage = null;
            responseBody = null;
            HttpURLConnection connection = null;
            try {
                connection = open(body, type);
                responseCode = connection.getResponseCode();
                responseMessage = connection.getResponseMessage();
                storeCookies(connection);
                if (target != null && responseCode == 200) {
                    writeFile(connection, target);
                    return true;
                }
                responseBody = readBody(connection);
                return target == null;
            } catch (IOException e) {
                e.printStackTrace();
                responseCode = -1;
                responseMessage = null;
                responseBody = null;
                if (target != null) {
                    // a partly written file is not kept
                    target.delete();
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        return false;
    }

    private HttpURLConnection open(byte[] body, String type) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (connection instanceof HttpsURLConnection) {
            try {
                ((HttpsURLConnection) connection).setSSLSocketFactory(new SecureSocketFactory());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setUseCaches(cacheEnabled);
        if (body != null && type != null) {
            connection.setRequestProperty("Content-Type", type);
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        addCookies(connection);
        if (body != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
        }
        return connection;
    }

    private String readBody(HttpURLConnection connection) throws IOException {
        InputStream in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            copy(in, bytes);
        } finally {
            in.close();
        }
        return new String(bytes.toByteArray(), charsetOf(connection.getContentType()));
    }

    private void writeFile(HttpURLConnection connection, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(target);
        if (encrypted) {
            out = SecureFileStore.encryptingOutputStream(out);
        }
        if (progressListener != null) {
            out = new ProgressOutputStream(connection.getContentLengthLong(), out, progressListener);
        }
        InputStream in = connection.getInputStream();
        try {
            copy(in, out);
        } finally {
            in.close();
            out.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    // The charset named in the reply's content type, UTF-8 when none is named.
    private static Charset charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.regionMatches(true, 0, "charset=", 0, 8)) {
                    try {
                        return Charset.forName(part.substring(8).replace("\"", ""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return StandardCharsets.UTF_8;
    }

    private static CookieOrigin originOf(URL url) {
        int port = url.getPort() >= 0 ? url.getPort() : url.getDefaultPort();
        String path = url.getPath().length() > 0 ? url.getPath() : "/";
        return new CookieOrigin(url.getHost(), port, path, "https".equalsIgnoreCase(url.getProtocol()));
    }

    private void addCookies(HttpURLConnection connection) {
        if (cookieStore == null) {
            return;
        }
        CookieSpec spec = new RFC6265LaxSpec();
        CookieOrigin origin = originOf(connection.getURL());
        Date now = new Date();
        List<Cookie> matching = new ArrayList<Cookie>();
        for (Cookie cookie : cookieStore.getCookies()) {
            if (!cookie.isExpired(now) && spec.match(cookie, origin)) {
                matching.add(cookie);
            }
        }
        if (matching.isEmpty()) {
            return;
        }
        for (Header header : spec.formatCookies(matching)) {
            connection.addRequestProperty(header.getName(), header.getValue());
        }
    }

    private void storeCookies(HttpURLConnection connection) {
        if (cookieStore == null) {
            return;
        }
        CookieSpec spec = new RFC6265LaxSpec();
        CookieOrigin origin = originOf(connection.getURL());
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            if (!"Set-Cookie".equalsIgnoreCase(field.getKey())) {
                continue;
            }
            for (String value : field.getValue()) {
                try {
                    for (Cookie cookie : spec.parse(new BasicHeader("Set-Cookie", value), origin)) {
                        spec.validate(cookie, origin);
                        cookieStore.addCookie(cookie);
                    }
                } catch (MalformedCookieException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
