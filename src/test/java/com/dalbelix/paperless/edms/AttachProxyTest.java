/*
 * Starts the web application under src/main/webapp in an embedded Jetty on a free loopback port
 * and drives the web.xml-registered AttachProxy servlet with real HTTP requests. Each request
 * names its target in the u parameter and is relayed to a shared Remote server. The jetty, proxy
 * and remote fields are static and shared by every test. Tests set remote.reply or remote.status,
 * then check both the relayed answer and the request the Remote recorded. Only status is put back
 * afterwards, so each test that checks a reply sets its own first.
 */
package com.dalbelix.paperless.edms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;

import javax.servlet.ServletConfig;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * web.xml 로 등록된 AttachProxy 를 내장 Jetty 로 띄우고 Remote 로 중계를 확인한다
 */
class AttachProxyTest {

    private static Server jetty;
    /**
     * Built only after start, because the port is chosen by the system and is known only then.
     */
    private static String proxy;
    private static Remote remote;

    @BeforeAll
    static void start() throws Exception {
        remote = new Remote();
        // Port 0 asks the system for any free port; the real one is read back from the first
        // connector when the proxy URL is built.
        jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        jetty.setHandler(webapp);
        jetty.start();
        // Remote 가 EDMS 서버 노릇을 한다
        webapp.getServletHandler().getServlet("AttachProxy").setInitParameter("EDMS_NOTICE_URL", remote.url("/edms/SaveAttachBox"));
        proxy = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/AttachProxy";
    }

    @AfterAll
    static void stop() throws Exception {
        jetty.stop();
        remote.stop();
    }

    /**
     * Headers come as a flat name, value, name, value array, so its length must be even. A null
     * body leaves the default GET, while any body turns on output and makes it a POST. A GET is
     * sent only when the caller reads the response.
     */
    private static HttpURLConnection send(String url, String[] headers, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        for (int x = 0; x < headers.length; x += 2) {
            conn.setRequestProperty(headers[x], headers[x + 1]);
        }
        if (body != null) {
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            os.write(body.getBytes("utf-8"));
            os.close();
        }
        return conn;
    }

    /**
     * getInputStream throws for a 4xx or 5xx status, so this serves successful answers only; tests
     * expecting errors call getResponseCode instead.
     */
    private static String read(HttpURLConnection conn) throws Exception {
        return Remote.readAll(conn.getInputStream());
    }

    @Test
    void getRelaysTheWholeUrlWithCookiesAndAnswersTheRemoteReply() throws Exception {
        remote.reply = "<page>원격</page>";
        HttpURLConnection conn = send(proxy + "?proxyurl=pp&u=" + remote.url("/path?q=1&r=2"),
                new String[] { "Cookie", "JSESSIONID=abc; a=b", "Accept-Encoding", "gzip" }, null);

        assertEquals(remote.reply, read(conn));
        // Lower-cased because the remote sends the charset as UTF-8 and only the value, not its
        // case, matters here.
        assertEquals("text/plain;charset=utf-8", conn.getContentType().toLowerCase());
        assertEquals("sid=remote; Path=/", conn.getHeaderField("Set-Cookie"));
        assertEquals("GET /path?q=1&r=2&proxyurl=pp", remote.method + " " + remote.uri);
        // The cookie reaches the remote unchanged except for a trailing semicolon, and
        // Accept-Encoding is not passed on at all.
        assertEquals("JSESSIONID=abc; a=b;", remote.headers.getFirst("Cookie"));
        assertNull(remote.headers.getFirst("Accept-Encoding"));
    }

    @Test
    void relaysToNoServerButTheEdmsOne() throws Exception {
        // A second server on another port, so its address differs from the configured EDMS one; a
        // null method below proves no request reached it.
        Remote other = new Remote();
        HttpURLConnection get = send(proxy + "?u=" + other.url("/x"), new String[0], null);
        HttpURLConnection post = send(proxy + "?u=" + other.url("/x"), new String[0], "a=1");

        assertEquals(403, get.getResponseCode());
        assertEquals(403, post.getResponseCode());
        assertNull(other.method);
        other.stop();
    }

    @Test
    void aFailedRemoteAnswersBadGateway() throws Exception {
        remote.status = 500;
        HttpURLConnection conn = send(proxy + "?u=" + remote.url("/broken"), new String[0], null);
        int code = conn.getResponseCode();
        // Reset before the assertion, so a failed check cannot leave the shared remote answering
        // 500 to later tests.
        remote.status = 200;
        assertEquals(502, code);
    }

    @Test
    void getOfAWsdlUrlDecodesItFirst() throws Exception {
        // The whole target is URL-encoded, so its ?wsdl stays inside the u value; the remote must
        // see just the plain path and query.
        read(send(proxy + "?u=" + URLEncoder.encode(remote.url("/svc?wsdl"), "utf-8"), new String[0], null));
        assertEquals("GET /svc?wsdl", remote.method + " " + remote.uri);
    }

    @Test
    void formPostSendsTheFieldsOnWithKoreanIntact() throws Exception {
        remote.reply = "접수 완료";
        // The encoded value holds a space and an & of its own, which must arrive as part of the
        // one name field.
        HttpURLConnection conn = send(proxy + "?u=" + remote.url("/form"),
                new String[] { "Content-Type", "application/x-www-form-urlencoded" },
                "name=" + URLEncoder.encode("홍 길동&x=1", "utf-8"));

        assertEquals(remote.reply, read(conn));
        assertEquals("POST", remote.method);
        String pairs[] = remote.body.split("&");
        for (int x = 0; x < pairs.length; x++) {
            pairs[x] = URLDecoder.decode(pairs[x], "utf-8");
        }
        // Compared as sets, so field order is free; the u parameter from the query string is
        // expected in the relayed body as well.
        assertEquals(new HashSet(Arrays.asList(new String[] { "u=" + remote.url("/form"), "name=홍 길동&x=1" })),
                new HashSet(Arrays.asList(pairs)));
    }

    @Test
    void soapPostSendsTheRawBodyUnchanged() throws Exception {
        // 1024 바이트를 넘는 한글 본문과 답
        String korean = new String(new char[400]).replace("\0", "한글 본문 ");
        remote.reply = "<ok>" + korean + "</ok>";
        // The &amp;u=2 inside the attribute would look like a field if the body were parsed as a
        // form; it must reach the remote byte for byte.
        String envelope = "<Envelope><Body a=\"1&amp;u=2\">" + korean + "</Body></Envelope>";
        HttpURLConnection conn = send(proxy + "?u=" + remote.url("/soap"),
                new String[] { "SOAPAction", "\"urn:save\"", "Content-Type", "text/xml; charset=utf-8" }, envelope);

        assertEquals(remote.reply, read(conn));
        assertEquals(envelope, remote.body);
        assertEquals("\"urn:save\"", remote.headers.getFirst("SOAPAction"));
    }

    @Test
    void aTimeOutThatIsNotANumberKeepsTheOneInForce() throws Exception {
        // CONNECT_TIMEOUT is a private static field, so it is read by reflection with a null
        // instance.
        Field connectTimeout = AttachProxy.class.getDeclaredField("CONNECT_TIMEOUT");
        connectTimeout.setAccessible(true);
        ServletConfig config = mock(ServletConfig.class);
        AttachProxy attachProxy = new AttachProxy();

        // The init parameter is in seconds: "7" becomes 7000 milliseconds.
        when(config.getInitParameter("CONNECT_TIME_OUT")).thenReturn("7");
        attachProxy.init(config);
        assertEquals(7000, connectTimeout.getInt(null));

        // A value that does not parse must neither throw nor reset the field; 7000 from the
        // previous init stays.
        when(config.getInitParameter("CONNECT_TIME_OUT")).thenReturn("seven");
        attachProxy.init(config);
        assertEquals(7000, connectTimeout.getInt(null));
    }
}
