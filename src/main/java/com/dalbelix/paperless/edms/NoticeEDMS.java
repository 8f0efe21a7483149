package com.dalbelix.paperless.edms;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Notice를 보내고 결과를 받아오는 클래스
 *
 *
 */
public class NoticeEDMS {

    private String resultMessage = null;

    public NoticeEDMS() {
    }

    public String getMessage() {
        return this.resultMessage;
    }

    /**
     * AttachBox에 글 생성
     *
     * @param uuid
     * @param title
     * @param hasContent
     * @return boolean
     * @throws Exception
     */
    public boolean saveArticle(HttpServletRequest request, HttpServletResponse response, String uuid, String title, boolean hasContent, String viewurl)
            throws Exception {
        boolean bRtn = false;
        AttachProxy ab = new AttachProxy();
        bRtn = ab.saveAttachBox(request, response, uuid, title, false, hasContent, viewurl, "createarticle");
        resultMessage = ab.getMessage();
        return bRtn;
    }

    /**
     * AttachBox에 글 수정
     *
     * @param uuid
     * @param title
     * @param hasContent
     * @return boolean
     * @throws Exception
     */
    public boolean modifyArticle(HttpServletRequest request, HttpServletResponse response, String uuid, String title, boolean hasContent, String viewurl)
            throws Exception {
        boolean bRtn = false;
        AttachProxy ab = new AttachProxy();
        bRtn = ab.saveAttachBox(request, response, uuid, title, false, hasContent, viewurl, "modifyarticle");
        resultMessage = ab.getMessage();
        return bRtn;
    }

    /**
     * AttachBox에 글 삭제
     *
     * @param uuid
     * @return boolean
     * @throws Exception
     */
    public boolean destroyArticle(HttpServletRequest request, HttpServletResponse response, String uuid)
            throws Exception {
        boolean bRtn = false;
        AttachProxy ab = new AttachProxy();
        bRtn = ab.saveAttachBox(request, response, uuid, null, false, false, null, "deletearticle");
        resultMessage = ab.getMessage();
        return bRtn;
    }

    /**
     * AttachBox에 문서 임시저장
     *
     * @param uuid
     * @param title
     * @param hasContent
     * @return boolean
     * @throws Exception
     */
    public boolean tempSave(HttpServletRequest request, HttpServletResponse response, String uuid, String title, boolean hasContent, String viewurl)
            throws Exception {
        boolean bRtn = false;

        AttachProxy ab = new AttachProxy();
        bRtn = ab.saveAttachBox(request, response, uuid, title, true, hasContent, viewurl, "tempsave");
        resultMessage = ab.getMessage();
        return bRtn;
    }

    /**
     * AttachBox에 문서 최초 저장
     *
     * @param uuid
     * @param title
     * @param hasContent
     * @return boolean
     * @throws Exception
     */
    public boolean save(HttpServletRequest request, HttpServletResponse response, String uuid, String title, boolean hasContent, String viewurl)
            throws Exception {
        boolean bRtn = false;

        AttachProxy ab = new AttachProxy();
        bRtn = ab.saveAttachBox(request, response, uuid, title, true, hasContent, viewurl, "draft");
        resultMessage = ab.getMessage();
        return bRtn;
    }

    /**
     * AttachBox에 문서 수정
     *
     * @param uuid
     * @param title
     * @param hasContent
     * @return boolean
     * @throws Exception
     */
    public boolean modify(HttpServletRequest request, HttpServletResponse response, String uuid, String title, boolean hasContent, String viewurl)
            throws Exception {
        boolean bRtn = false;
        AttachProxy ab = new AttachProxy();
        bRtn = ab.saveAttachBox(request, response, uuid, title, true, hasContent, viewurl, "modify");
        resultMessage = ab.getMessage();
        return bRtn;
    }

    /**
     * AttachBox에 문서 릴리스
     *
     * @param uuid
     * @param title
     * @return boolean
     * @throws Exception
     */
    public boolean release(HttpServletRequest request, HttpServletResponse response, String uuid, String title, boolean hasContent, String viewurl)
            throws Exception {
        System.out.println("SSH release called...");
        boolean bRtn = false;
        AttachProxy ab = new AttachProxy();
        bRtn = ab.saveAttachBox(request, response, uuid, title, true, hasContent, viewurl, "release");
        resultMessage = ab.getMessage();
        return bRtn;
    }

    /**
     * AttachBox에 문서 삭제
     *
     * @param uuid
     * @return boolean
     * @throws Exception
     */
    public boolean destroy(HttpServletRequest request, HttpServletResponse response, String uuid, String title, boolean hasContent, String viewurl)
            throws Exception {
        boolean bRtn = false;
        AttachProxy ab = new AttachProxy();
        bRtn = ab.saveAttachBox(request, response, uuid, title, true, hasContent, viewurl, "delete");
        resultMessage = ab.getMessage();
        return bRtn;
    }
}
