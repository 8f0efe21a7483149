/*
 * Relays GET and POST requests from the browser to the EDMS server and returns the remote reply as
 * UTF-8 text. It also posts form-encoded notices to the configured notice URL and reports whether
 * the reply is RTN_OK. The container calls service, which sends each request to processGet or
 * processPost. Both of those copy most incoming headers via getHeaders, reject any target that
 * isEdmsServer does not accept, read the whole reply with getResponseFromRemote, and copy it back
 * with writeResponse. The timeouts and SAVE_ATTACH_URL are static, so values set by init or
 * service are seen by every instance, including ones built with new that never went through init.
 * saveAttachBox posts the notice and leaves the raw reply in noticeResult, which getMessage
 * returns afterwards.
 */
package com.dalbelix.paperless.edms;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * AttachBox proxy application
 *
 */
public class AttachProxy extends HttpServlet {

    private static final long serialVersionUID = -8057468772136208912L;
    /**
     * Values are in milliseconds, so the default is 120 seconds; a negative value makes the
     * request code skip setting this timeout.
     */
    private static int CONNECT_TIMEOUT = 120000;
    private static int READ_TIMEOUT = 120000;
    private static String SAVE_ATTACH_URL = "http://edms.example/edms/SaveAttachBox";
    /**
     * Set only by saveAttachBoxEx once a reply has been read; it stays null before that and after
     * a failed call on a fresh instance.
     */
    private String noticeResult = null;

    /**
     * Parses a value given in seconds and returns milliseconds, e.g. "30" gives 30000; null,
     * unparsable text or "0" leave timeOut at 0, so orgVal comes back unchanged, while "-1" gives
     * -1000, which later skips the timeout.
     */
    private int getTimeOut(String val, int orgVal) {
        int timeOut = 0;
        if (val != null) {
            try {
                timeOut = Integer.parseInt(val);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return (timeOut == 0) ? orgVal : timeOut * 1000;
    }

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        // Because the field is static, configuring one servlet instance changes the timeout for
        // all of them.
        CONNECT_TIMEOUT = getTimeOut(config.getInitParameter("CONNECT_TIME_OUT"), CONNECT_TIMEOUT);
        READ_TIMEOUT = getTimeOut(config.getInitParameter("READ_TIME_OUT"), READ_TIMEOUT);
        if (config.getInitParameter("EDMS_NOTICE_URL") != null) {
            SAVE_ATTACH_URL = config.getInitParameter("EDMS_NOTICE_URL");
        }
    }

    public String getMessage() {
        return this.noticeResult;
    }

    /**
     * The prefix holds only day of month, time and milliseconds, none zero-padded, e.g. "[7 9:5:3
     * 42] "; the line goes to standard output and to the log file.
     */
    public void writeLog(String msg) {
        Calendar oCalendar = Calendar.getInstance();
        StringBuffer sb = new StringBuffer();
        sb.append("[").append(Integer.toString(oCalendar.get(Calendar.DATE))).append(" ");
        sb.append(Integer.toString(oCalendar.get(Calendar.HOUR_OF_DAY))).append(":");
        sb.append(Integer.toString(oCalendar.get(Calendar.MINUTE))).append(":");
        sb.append(Integer.toString(oCalendar.get(Calendar.SECOND))).append(" ");
        sb.append(Integer.toString(oCalendar.get(Calendar.MILLISECOND))).append("] ");
        System.out.println(sb.toString() + msg);
        writeLogEx(sb.toString() + msg);
    }

    /**
     * Opens the file in append mode on every call and writes one UTF-8 line; any failure is
     * printed and swallowed, so logging never throws to the caller.
     */
    public void writeLogEx(String msg) {
        FileOutputStream fos = null;
        BufferedWriter logger = null;
        try {
            fos = new FileOutputStream("D:\\temp\\edm.log", true);
            logger = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
            logger.write(msg);
            logger.newLine();
            logger.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (logger != null) {
                try {
                    logger.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Overrides service directly, so doGet and doPost are never reached; EDMS_NOTICE_URL is read
     * again on every request and written into the static field. For methods other than GET and
     * POST, nothing is written to the response.
     */
    public void service(HttpServletRequest request, HttpServletResponse response) {
        String method = request.getMethod();
        String strSaveAttachURL = this.getServletConfig().getInitParameter("EDMS_NOTICE_URL");
        if (strSaveAttachURL != null) {
            AttachProxy.SAVE_ATTACH_URL = strSaveAttachURL;
        } else {
            System.out.println("Init-Param(EDMS_NOTICE_URL) undefined!\n using default url :" + SAVE_ATTACH_URL);
        }
        System.out.println("SSH Init-Param(EDMS_NOTICE_URL) using url :" + SAVE_ATTACH_URL);
        // Uppercasing lets a lowercase method name still match; a null method skips both branches.
        if (method != null) {
            method = method.toUpperCase();
        }
        if ("GET".equals(method)) {
            try {
                // MalformedURLException extends IOException, so it is caught first to answer 400
                // rather than 502.
                processGet(request, response);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            } catch (IOException e) {
                e.printStackTrace();
                response.setStatus(HttpServletResponse.SC_BAD_GATEWAY);
            }
        } else if ("POST".equals(method)) {
            try {
                processPost(request, response);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            } catch (IOException e) {
                e.printStackTrace();
                response.setStatus(HttpServletResponse.SC_BAD_GATEWAY);
            }
        }
    }

    /**
     * Inner class, so each Item is tied to the AttachProxy that getHeaders runs in; it holds one
     * header name and value to be copied onto the outgoing connection.
     */
    public class Item {
        public Item(String name, String value) {
            this.name = name;
            this.value = value;
        }

        private String name = null;

        public String getName() {
            return this.name;
        }

        public String getValue() {
            return this.value;
        }

        private String value = null;
    }

    /**
     * Builds the list of incoming headers to copy; names are matched case-insensitively, and only
     * the first value of a repeated header is taken because getHeader is used. Header names
     * containing "SM_" (case-sensitive) are dropped, and so is Content-Length, since the outgoing
     * body is re-read or rebuilt.
     */
    private ArrayList getHeaders(HttpServletRequest request) {
        Enumeration enu = request.getHeaderNames();
        String headerName = null;
        String headerValue = null;
        ArrayList al = new ArrayList();
        while (enu.hasMoreElements()) {
            headerName = (String) enu.nextElement();

            if (headerName != null) {
                headerValue = request.getHeader(headerName);
                try {
                    if (headerValue != null) {
                        // Splits on ';' and appends ';' after each piece, so "a=1; b=2" is sent as
                        // "a=1; b=2;" with the spaces kept.
                        if ("COOKIE".equals(headerName.toUpperCase())) {
                            String temp[] = headerValue.split(";");
                            StringBuffer sbCookies = new StringBuffer();
                            for (int x = 0; x < temp.length; x++) {
                                sbCookies.append(temp[x]).append(";");
                            }
                            al.add(new Item(headerName, sbCookies.toString()));
                        } else if ("CONTENT-LENGTH".equals(headerName.toUpperCase())) {
                            // not forwarded
                        } else if ("ACCEPT-ENCODING".equals(headerName.toUpperCase())) {
                            // not forwarded: the answer is read as text and handed back without Content-Encoding
                        } else if ("CONTENT-TYPE".equals(headerName.toUpperCase())) {
                            al.add(new Item(headerName, headerValue));
                        } else if (headerName != null && headerName.indexOf("SM_") >= 0) {
                            // not forwarded
                        } else {
                            al.add(new Item(headerName, headerValue));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return al;
    }

    /**
     * Reads the whole reply into memory and decodes it as UTF-8 whatever charset the remote
     * declares. The buffer starts at available() bytes, with 1024 when that is zero. With
     * HttpURLConnection, getInputStream throws IOException for error statuses, which service maps
     * to 502.
     */
    private String getResponseFromRemote(HttpURLConnection httpConn) throws IOException {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        BufferedInputStream bis = null;
        try {
            int nRtn = 0;
            bis = new BufferedInputStream(httpConn.getInputStream());
            int nBufferSize = bis.available();
            if (nBufferSize <= 0) {
                nBufferSize = 1024;
            }
            byte[] readbytes = new byte[nBufferSize];
            while (nRtn != -1) {
                nRtn = bis.read(readbytes);
                if (nRtn != -1) {
                    received.write(readbytes, 0, nRtn);
                }
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw ioe;
        } finally {
            if (bis != null) {
                bis.close();
            }
        }
        // The same UTF-8 decoding is reversed in writeResponse, so the byte count there matches
        // this text.
        return received.toString("utf-8");
    }

    /**
     * Copies the remote Content-Type, or application/xml in UTF-8 if there is none, plus a single
     * Set-Cookie value. The remote status code is not copied, so the client gets the container's
     * default status.
     */
    private void writeResponse(HttpServletResponse response, HttpURLConnection httpConn, String recvData)
            throws UnsupportedEncodingException, IOException {
        ServletOutputStream sos = null;
        try {
            String contentType = "application/xml;charset=UTF-8";
            if (httpConn.getHeaderField("Content-Type") != null) {
                contentType = httpConn.getHeaderField("Content-Type");
            }
            response.setContentType(contentType);
            // Uses the byte count rather than the char count: "é" is one char but two UTF-8 bytes.
            response.setContentLength(recvData.getBytes("utf-8").length);
            String setCookie = httpConn.getHeaderField("Set-Cookie");
            if (setCookie != null) {
                response.addHeader("Set-Cookie", setCookie);
            }
            sos = response.getOutputStream();
            sos.write(recvData.getBytes("utf-8"));
            sos.close();
            // Clearing sos after a successful close keeps the finally block from closing it a
            // second time.
            sos = null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw ioe;
        } finally {
            if (sos != null) {
                sos.close();
            }
        }
    }

    // relays only to the EDMS server (host and port) of EDMS_NOTICE_URL
    private boolean isEdmsServer(URL target) throws MalformedURLException {
        URL edms = new URL(SAVE_ATTACH_URL);
        int port = (target.getPort() < 0) ? target.getDefaultPort() : target.getPort();
        int edmsPort = (edms.getPort() < 0) ? edms.getDefaultPort() : edms.getPort();
        return edms.getHost().equalsIgnoreCase(target.getHost()) && edmsPort == port;
    }

    public void processGet(HttpServletRequest request, HttpServletResponse response) throws MalformedURLException,
            IOException {
        String url = request.getParameter("u");
        String proxyurl = request.getParameter("proxyurl");
        HttpURLConnection httpConn = null;
        URL myUrl = null;
        try {
            String queryString = request.getQueryString();
            if (queryString != null) {
                // Only when u contains "?wsdl" past its first character is the whole query decoded
                // first, using the platform default charset; otherwise the tail stays
                // percent-encoded as received.
                if (url != null && url.indexOf("?wsdl") > 0) {
                    queryString = URLDecoder.decode(queryString);
                }
                int startIndex = queryString.indexOf("&u=") + 3;
                url = queryString.substring(startIndex, queryString.length());
                // The first '&' of the tail becomes '?' only when the tail has no '?' yet, so
                // extra parameters become the target's query.
                if (url.indexOf('?') < 0 && url.indexOf('&') >= 0) {
                    url = url.replaceFirst("&", "?");
                }
            }
            if (proxyurl != null) {
                if (url.indexOf("?") > 0) {
                    // The proxyurl value is the container-decoded parameter and is appended
                    // without re-encoding.
                    url += "&proxyurl=" + proxyurl;
                } else {
                    url += "?proxyurl=" + proxyurl;
                }
            }

            ArrayList headers = getHeaders(request);

            // create a URL object
            myUrl = new URL(url);
            // A target on any other host or port gets 403 before any outgoing connection is
            // opened.
            if (!isEdmsServer(myUrl)) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }

            httpConn = (HttpURLConnection) myUrl.openConnection();
            if (CONNECT_TIMEOUT > -1) {
                httpConn.setConnectTimeout(CONNECT_TIMEOUT);
            }
            if (READ_TIMEOUT > -1) {
                httpConn.setReadTimeout(READ_TIMEOUT);
            }
            httpConn.setRequestMethod("GET");

            // Headers are set after the method and before the reply is read, because reading the
            // input stream is what sends the request.
            for (int x = 0; x < headers.size(); x++) {
                Item item = (Item) headers.get(x);
                if (item.getName() != null) {
                    httpConn.setRequestProperty(item.getName(), item.getValue());
                }
            }

            httpConn.setUseCaches(false);
            httpConn.setAllowUserInteraction(true);
            String responseFromRemote = getResponseFromRemote(httpConn);

            writeResponse(response, httpConn, responseFromRemote);

        } catch (MalformedURLException mue) {
            mue.printStackTrace();
            throw mue;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw ioe;
        } finally {
            if (httpConn != null) {
                httpConn.disconnect();
            }
            url = null;
            httpConn = null;
        }
    }

    /**
     * Rebuilds a form body from the request parameters, including u and any query-string
     * parameters, taking the first value per name. Each name and value is turned back into bytes
     * as ISO-8859-1 and read again as UTF-8, then URL-encoded. For example, "é" arriving as "Ã©"
     * becomes "é" and is sent as "%C3%A9".
     */
    private String getParameterFromLocal(HttpServletRequest request) throws IOException {
        StringBuffer sbParams = new StringBuffer();
        Enumeration enm = request.getParameterNames();
        String paramvalue = null;
        String paramname = null;
        while (enm.hasMoreElements()) {
            paramname = (String) enm.nextElement();
            paramvalue = request.getParameter(paramname);
            if (sbParams.length() > 0) {
                sbParams.append("&");
            }
            sbParams.append(URLEncoder.encode(new String(paramname.getBytes("8859_1"), "utf-8"), "utf-8")).append("=")
                    .append(URLEncoder.encode(new String(paramvalue.getBytes("8859_1"), "utf-8"), "utf-8"));
        }
        return sbParams.toString();
    }

    /**
     * Used for SOAP calls: the raw body is copied as UTF-8 text instead of being parsed into
     * parameters.
     */
    private String getRequestFromLocal(HttpServletRequest request) throws IOException {
        ByteArrayOutputStream readData = new ByteArrayOutputStream();
        ServletInputStream sis = null;
        try {
            byte[] readbytes = new byte[1024];
            int nRtn = 0;
            sis = request.getInputStream();
            while (nRtn != -1) {
                nRtn = sis.read(readbytes);
                if (nRtn != -1) {
                    readData.write(readbytes, 0, nRtn);
                }
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw ioe;
        } finally {
            if (sis != null) {
                try {
                    sis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return readData.toString("utf-8");
    }

    /**
     * The body is encoded before the try, and output mode is enabled before getOutputStream.
     * Request headers must already be set, because writing starts the request.
     */
    private void sendPostData(HttpURLConnection httpConn, String postdata) throws IOException {
        OutputStream os = null;
        byte[] bytes = postdata.getBytes("utf-8");

        try {
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);
            os = httpConn.getOutputStream();
            os.write(bytes, 0, bytes.length);
            os.flush();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw ioe;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Unlike processGet, the target comes only from the decoded u parameter. A SOAPAction header
     * selects the raw body; without it the form parameters are rebuilt.
     */
    public void processPost(HttpServletRequest request, HttpServletResponse response) throws MalformedURLException,
            IOException {
        String url = request.getParameter("u");
        String soapaction = request.getHeader("SOAPAction");
        HttpURLConnection httpConn = null;
        URL myUrl = null;
        try {
            ArrayList headers = getHeaders(request);

            String readfromlocal = null;

            if (soapaction != null) {
                readfromlocal = getRequestFromLocal(request);
            } else {
                readfromlocal = getParameterFromLocal(request);
            }

            // create a URL object
            myUrl = new URL(url);
            if (!isEdmsServer(myUrl)) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }

            httpConn = (HttpURLConnection) myUrl.openConnection();
            if (CONNECT_TIMEOUT > -1) {
                httpConn.setConnectTimeout(CONNECT_TIMEOUT);
            }
            if (READ_TIMEOUT > -1) {
                httpConn.setReadTimeout(READ_TIMEOUT);
            }

            httpConn.setRequestMethod("POST");
            // Streams the body in 1024-byte chunks, so no Content-Length is sent; this must be set
            // before the connection opens.
            httpConn.setChunkedStreamingMode(1024);

            for (int x = 0; x < headers.size(); x++) {
                Item item = (Item) headers.get(x);
                if (item.getName() != null) {
                    httpConn.setRequestProperty(item.getName(), item.getValue());
                }
            }

            httpConn.setRequestMethod("POST");
            httpConn.setUseCaches(false);
            httpConn.setAllowUserInteraction(true);

            sendPostData(httpConn, readfromlocal);
            String responseFromRemote = getResponseFromRemote(httpConn);

            // Every relayed POST reply is logged in full to the console and the log file.
            writeLog(responseFromRemote);

            writeResponse(response, httpConn, responseFromRemote);

        } catch (MalformedURLException mue) {
            mue.printStackTrace();
            throw mue;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw ioe;
        } finally {
            if (httpConn != null) {
                httpConn.disconnect();
            }
            url = null;
            httpConn = null;
        }
    }

    /**
     * Returns true only when the notice server replies with exactly RTN_OK after trimming; the raw
     * reply is then available from getMessage.
     */
    public boolean saveAttachBox(HttpServletRequest request, HttpServletResponse response, String uuid, String title, boolean hasApprovalProcess, boolean hasContent,
            String viewurl, String releaseCommand) throws Exception {
        return saveAttachBoxEx(request, response, uuid, title, hasApprovalProcess, hasContent, viewurl, releaseCommand);
    }

    /**
     * Posts to SAVE_ATTACH_URL itself, so no isEdmsServer check is made. uuid and releaseCommand
     * go in unencoded; title and viewurl are encoded after String.valueOf, so a null title is sent
     * as "title=null".
     */
    private boolean saveAttachBoxEx(HttpServletRequest request, HttpServletResponse response, String uuid, String title, boolean hasApprovalProcess,
            boolean hasContent, String viewurl, String releaseCommand) throws Exception {
    	System.out.println("SSH saveAttachBoxEx SAVE_ATTACH_URL is [" + SAVE_ATTACH_URL + "]");

        boolean bRtn = false;
        HttpURLConnection httpConn = null;
        URL myUrl = null;
        try {
            // The caller's request headers, including any Content-Type, go with this form body.
            ArrayList headers = getHeaders(request);

            StringBuffer parameters = new StringBuffer();
            parameters.append("uuid=" + uuid);
            parameters.append("&hasapprovalprocess=" + Boolean.toString(hasApprovalProcess));
            parameters.append("&hascontent=" + Boolean.toString(hasContent));
            parameters.append("&title=" + URLEncoder.encode(String.valueOf(title), "utf-8"));
            parameters.append("&release=" + releaseCommand);
            parameters.append("&viewurl=" + URLEncoder.encode(String.valueOf(viewurl), "utf-8"));

            // create a URL object
            myUrl = new URL(SAVE_ATTACH_URL);
            httpConn = (HttpURLConnection) myUrl.openConnection();
            if (CONNECT_TIMEOUT > -1) {
                httpConn.setConnectTimeout(CONNECT_TIMEOUT);
            }
            if (READ_TIMEOUT > -1) {
                httpConn.setReadTimeout(READ_TIMEOUT);
            }
            httpConn.setRequestMethod("POST");

            for (int x = 0; x < headers.size(); x++) {
                Item item = (Item) headers.get(x);
                if (item.getName() != null) {
                    httpConn.setRequestProperty(item.getName(), item.getValue());
                }
            }

            httpConn.setUseCaches(false);
            httpConn.setAllowUserInteraction(true);
            // Without chunked mode, HttpURLConnection buffers the body and sets Content-Length
            // itself.
            sendPostData(httpConn, parameters.toString());

            String responseFromRemote = getResponseFromRemote(httpConn);

            if (responseFromRemote != null) {
                // Kept for every reply, whether or not it is RTN_OK, e.g. "RTN_OK\r\n" trims to
                // RTN_OK and returns true, while any other text returns false but stays readable
                // through getMessage.
                noticeResult = responseFromRemote;
                if ("RTN_OK".equals(responseFromRemote.trim())) {
                    bRtn = true;
                }
            }

            return bRtn;

        } catch (IOException e) {
            // Any IOException, including a malformed SAVE_ATTACH_URL, a timeout or an error
            // status, yields false and leaves noticeResult unchanged; other exceptions propagate.
            e.printStackTrace();
            return bRtn;
        } finally {
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }
    }

}
