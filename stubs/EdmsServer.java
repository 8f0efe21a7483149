/*
 * EDMS 서버의 SaveAttachBox 를 대신하는 작은 스텁 서버 (실제 EDMS 서버가 아님).
 * 실행: java stubs/EdmsServer.java [port]   (기본 포트 9090)
 * POST /edms/SaveAttachBox 로 AttachProxy.saveAttachBoxEx 가 보내는 필드를 받아
 * uuid 별 기록을 메모리에 두고, 명령이 적용되면 RTN_OK, 아니면 이유를 한 줄로 답한다.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class EdmsServer implements HttpHandler {

    // uuid -> 기록 (title, hascontent, hasapprovalprocess, viewurl, release)
    private final Map records = new HashMap();

    public static void main(String[] args) throws IOException {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 9090;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/edms/SaveAttachBox", new EdmsServer());
        server.start();
        System.out.println("EDMS stub listening on port " + port + " : POST /edms/SaveAttachBox");
    }

    public void handle(HttpExchange exchange) throws IOException {
        String answer = "RTN_ERROR method not allowed: " + exchange.getRequestMethod();
        if ("POST".equals(exchange.getRequestMethod())) {
            answer = apply(parse(readBody(exchange.getRequestBody())));
        }
        byte[] bytes = answer.getBytes("utf-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private String readBody(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = is.read(buf)) != -1) {
            bos.write(buf, 0, n);
        }
        return new String(bos.toByteArray(), "utf-8");
    }

    // key=value 를 & 로 이은 UTF-8 폼 본문 (URL 인코딩), 빈 값은 "null" 로 온다
    private Map parse(String body) throws IOException {
        Map fields = new HashMap();
        String pairs[] = body.split("&");
        for (int x = 0; x < pairs.length; x++) {
            int eq = pairs[x].indexOf('=');
            if (eq > 0) {
                String value = URLDecoder.decode(pairs[x].substring(eq + 1), "utf-8");
                fields.put(URLDecoder.decode(pairs[x].substring(0, eq), "utf-8"), "null".equals(value) ? null : value);
            }
        }
        return fields;
    }

    private synchronized String apply(Map fields) {
        String uuid = (String) fields.get("uuid");
        String command = (String) fields.get("release");
        if (uuid == null || uuid.length() == 0) {
            return "RTN_ERROR no uuid";
        }
        boolean create = "createarticle".equals(command) || "tempsave".equals(command) || "draft".equals(command);
        boolean update = "modifyarticle".equals(command) || "modify".equals(command) || "release".equals(command);
        boolean delete = "deletearticle".equals(command) || "delete".equals(command);
        if (!create && !update && !delete) {
            return "RTN_ERROR unknown command: " + command;
        }
        if (!create && !records.containsKey(uuid)) {
            return "RTN_ERROR uuid not held: " + uuid;
        }
        if (delete) {
            records.remove(uuid);
        } else {
            records.put(uuid, fields);
        }
        System.out.println(command + " " + fields);
        return "RTN_OK";
    }
}
