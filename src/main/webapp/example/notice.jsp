<%@ page contentType="text/plain; charset=UTF-8" import="com.dalbelix.paperless.edms.NoticeEDMS" %><%
    // 예제: cmd(NoticeEDMS 메소드 이름), uuid, title, hascontent, viewurl 을 받아 EDMS 에 Notice 를 보낸다
    request.setCharacterEncoding("UTF-8");
    String cmd = request.getParameter("cmd");
    String uuid = request.getParameter("uuid");
    String title = request.getParameter("title");
    boolean hasContent = "true".equals(request.getParameter("hascontent"));
    String viewurl = request.getParameter("viewurl");

    NoticeEDMS notice = new NoticeEDMS();
    boolean bRtn = false;
    if ("saveArticle".equals(cmd)) {
        bRtn = notice.saveArticle(request, response, uuid, title, hasContent, viewurl);
    } else if ("modifyArticle".equals(cmd)) {
        bRtn = notice.modifyArticle(request, response, uuid, title, hasContent, viewurl);
    } else if ("destroyArticle".equals(cmd)) {
        bRtn = notice.destroyArticle(request, response, uuid);
    } else if ("tempSave".equals(cmd)) {
        bRtn = notice.tempSave(request, response, uuid, title, hasContent, viewurl);
    } else if ("save".equals(cmd)) {
        bRtn = notice.save(request, response, uuid, title, hasContent, viewurl);
    } else if ("modify".equals(cmd)) {
        bRtn = notice.modify(request, response, uuid, title, hasContent, viewurl);
    } else if ("release".equals(cmd)) {
        bRtn = notice.release(request, response, uuid, title, hasContent, viewurl);
    } else if ("destroy".equals(cmd)) {
        bRtn = notice.destroy(request, response, uuid, title, hasContent, viewurl);
    }
    out.print(bRtn + " " + notice.getMessage());
%>
