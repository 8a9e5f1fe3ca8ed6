/*
 * Tests HttpRequest against a JDK HttpServer on a loopback port, with four fixed routes: a 500
 * with a body, a login that sets a session cookie, a route that echoes the Cookie header, and one
 * that drops its first connection. Each test builds a form POST through post, runs execute
 * synchronously and reads its return value, status code and error body. The server is created and
 * started before each test and stopped with no delay afterwards.
 */
package com.cylara.mobiaudit.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cylara.mobiaudit.sync.ServerException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.impl.client.BasicCookieStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpRequestTest {

    private HttpServer server;
    /**
     * Counts requests to /drop-first; JUnit makes a new test instance for each test, so it starts
     * at zero every time.
     */
    private final AtomicInteger hits = new AtomicInteger();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; url reads the chosen one back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/error", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange, 500, "database down", null);
            }
        });
        server.createContext("/login", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange, 200, "ok", "SESSION=abc; Path=/");
            }
        });
        server.createContext("/echo-cookie", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // String.valueOf turns a missing header into the text "null", so reply never gets
                // a null body.
                reply(exchange, 200, String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")), null);
            }
        });
        server.createContext("/drop-first", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // the first request gets no reply at all, as when a connection breaks
                if (hits.incrementAndGet() == 1) {
                    exchange.close();
                } else {
                    reply(exchange, 200, "second", null);
                }
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, int status, String body, String cookie) throws IOException {
        // Closes the request input before sending the response; the JDK server expects both
        // streams to be closed for an exchange to finish.
        exchange.getRequestBody().close();
        if (cookie != null) {
            exchange.getResponseHeaders().add("Set-Cookie", cookie);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length is the UTF-8 byte count, not the string length, so multi-byte text is framed
        // correctly; a length of 0 would switch the JDK server to chunked encoding.
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static HttpRequest post(String url) {
        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setPostData("username=u&password=p");
        return request;
    }

    @Test
    public void unreachableServerGivesNullAndNoStatus() throws IOException {
        int closedPort;
        // Binds and then closes a socket to get a port that was free a moment ago and now has no
        // listener, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        HttpRequest request = post("http://127.0.0.1:" + closedPort + "/mobiaudit/GetInbox.asp");

        assertNull(request.execute());
        // A status of -1 and a null error body mean no HTTP response arrived at all, unlike the
        // 500 case, where both are kept.
        assertEquals(-1, request.getStatusCode());
        assertNull(request.getErrorBody());
    }

    @Test
    public void serverErrorKeepsStatusAndBodyForServerException() {
        HttpRequest request = post(url("/error"));

        assertNull(request.execute());
        ServerException exception = new ServerException(request.getStatusCode(), request.getErrorBody());
        // ServerException builds its message from the status and the body, here 500 and "database
        // down".
        assertEquals("Server error: 500 database down", exception.getMessage());
    }

    @Test
    public void cookieSetByOneReplyIsSentWithTheNext() {
        BasicCookieStore cookies = new BasicCookieStore();
        HttpRequest login = post(url("/login"));
        login.setCookieStore(cookies);
        assertEquals("ok", login.execute());

        HttpRequest next = post(url("/echo-cookie"));
        next.setCookieStore(cookies);
        // The echoed header holds only the name and the value; the Path attribute from Set-Cookie
        // is not sent back.
        assertEquals("SESSION=abc", next.execute());
    }

    @Test
    public void requestWithoutReplyIsSentAgainUnlessRetriesAreOff() {
        // With default settings the POST is sent again after the dropped first attempt, and the
        // second hit gets the reply.
        assertEquals("second", post(url("/drop-first")).execute());

        // Resets the counter so the next request is again the first hit and gets dropped.
        hits.set(0);
        HttpRequest noRetry = post(url("/drop-first"));
        noRetry.setRetryCount(0);
        assertNull(noRetry.execute());
        // A single hit shows that no second attempt was made when the retry count is 0.
        assertEquals(1, hits.get());
    }
}
