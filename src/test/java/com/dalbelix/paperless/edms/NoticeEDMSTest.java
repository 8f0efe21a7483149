/*
 * Checks that NoticeEDMS posts its notice form to the address set as EDMS_NOTICE_URL. It answers
 * true only on an RTN_OK reply, and getMessage gives the reply text. Each test starts a fresh
 * Remote and inits a new AttachProxy with a mocked config pointing there. A separately constructed
 * NoticeEDMS then reaches that address, so the setting outlives that AttachProxy instance. The
 * mocked request carries only a Cookie header, which must be passed on.
 */
package com.dalbelix.paperless.edms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * NoticeEDMS 가 AttachProxy 를 거쳐 EDMS_NOTICE_URL 의 SaveAttachBox 에 알리는지 확인한다
 */
class NoticeEDMSTest {

    private Remote edms;
    private HttpServletRequest request;

    @BeforeEach
    void setUp() throws Exception {
        edms = new Remote();
        // 컨테이너가 load-on-startup 으로 하듯이 AttachProxy 를 init 한다 (프록시 요청은 없이)
        ServletConfig config = mock(ServletConfig.class);
        // Each test gets a new port, so the URL is set again every time.
        when(config.getInitParameter("EDMS_NOTICE_URL")).thenReturn(edms.url("/edms/SaveAttachBox"));
        new AttachProxy().init(config);

        request = mock(HttpServletRequest.class);
        // The same enumeration object is returned on every call and is used up after one pass, so
        // each test can make only one notice call.
        when(request.getHeaderNames()).thenReturn(Collections.enumeration(Arrays.asList(new String[] { "Cookie" })));
        when(request.getHeader("Cookie")).thenReturn("JSESSIONID=abc");
    }

    @AfterEach
    void tearDown() {
        edms.stop();
    }

    @Test
    void articleNoticeAnswersTrueOnRtnOk() throws Exception {
        NoticeEDMS notice = new NoticeEDMS();

        // The title holds an & and the view URL a query, both of which must be URL-encoded in the
        // body.
        assertTrue(notice.saveArticle(request, null, "art-1", "결재 & 글", true, "http://localhost/view?id=art-1&m=r"));
        assertEquals("RTN_OK", notice.getMessage());
        assertEquals("POST /edms/SaveAttachBox", edms.method + " " + edms.uri);
        // saveArticle gives hasapprovalprocess=false and release=createarticle, and its boolean
        // argument becomes hascontent. release gives hasapprovalprocess=true and release=release.
        // URLEncoder turns spaces into +.
        assertEquals("uuid=art-1&hasapprovalprocess=false&hascontent=true&title=" + URLEncoder.encode("결재 & 글", "utf-8")
                + "&release=createarticle&viewurl=" + URLEncoder.encode("http://localhost/view?id=art-1&m=r", "utf-8"), edms.body);
        assertEquals("JSESSIONID=abc;", edms.headers.getFirst("Cookie"));
    }

    @Test
    void documentNoticeAnswersFalseWithTheReplyOnAnyOtherAnswer() throws Exception {
        // Any reply other than RTN_OK gives false, and the full reply text comes back from
        // getMessage.
        edms.reply = "RTN_ERROR uuid not held: doc-9";
        NoticeEDMS notice = new NoticeEDMS();

        assertFalse(notice.release(request, null, "doc-9", "결재 문서", false, "http://localhost/view/doc-9"));
        assertEquals(edms.reply, notice.getMessage());
        assertEquals("uuid=doc-9&hasapprovalprocess=true&hascontent=false&title=" + URLEncoder.encode("결재 문서", "utf-8")
                + "&release=release&viewurl=" + URLEncoder.encode("http://localhost/view/doc-9", "utf-8"), edms.body);
    }
}
