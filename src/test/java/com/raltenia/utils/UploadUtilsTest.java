/*
 * Posts a recording to a local HTTP server and checks the multipart body and the result that
 * UploadUtils.post builds. Before each test a server is started on a free loopback port, and it is
 * stopped after. Its handler stores the request's Content-Type and body in fields the test reads,
 * and it always replies with the same JSON under the code held in status.
 */
package com.raltenia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class UploadUtilsTest {
    private HttpServer server;
    private String received;
    private String contentType;
    private int status = 200;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port; url() reads the real port back from the
        // server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app/voice.aspx", exchange -> {
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // The body is read to end of stream, because the handler does not rely on a declared
            // length.
            for (int n; (n = in.read(buf)) != -1; ) {
                body.write(buf, 0, n);
            }
            received = body.toString("utf-8");
            byte[] reply = "{\"result\":\"true\"}".getBytes("utf-8");
            // The status comes from the field, so a test can make the server fail while it still
            // returns the same JSON body.
            exchange.sendResponseHeaders(status, reply.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
            out.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/app/voice.aspx?token=t1";
    }

    private File recording() throws Exception {
        File file = File.createTempFile("voice", ".amr");
        // The temporary file is removed when the JVM exits, so repeated runs leave no recordings
        // behind.
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write("#!AMR\nsound".getBytes("utf-8"));
        out.close();
        return file;
    }

    @Test
    public void postsFileAndTokenAsMultipartParts() throws Exception {
        File file = recording();
        UploadUtils.UploadResult result = (UploadUtils.UploadResult) new UploadUtils()
                .post(url(), file, "audio/amr", "t1");

        assertTrue(result.uploadSuccess);
        assertEquals("{\"result\":\"true\"}", result.returnStr);
        // The boundary is whatever follows "boundary=" (9 characters) in the header, so the checks
        // below use the same boundary the client chose.
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
        assertTrue(contentType.startsWith("multipart/form-data"));
        // The token travels as its own form field, in addition to the token query parameter in the
        // URL.
        assertTrue(received.contains("--" + boundary + "\r\nContent-Disposition: form-data; name=\"token\"\r\n\r\nt1\r\n"));
        // The file part carries the temp file's name and the given content type, then the raw
        // bytes, and the body ends with the closing boundary marked by "--".
        assertTrue(received.contains("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName()
                + "\"\r\nContent-Type: audio/amr\r\n\r\n#!AMR\nsound\r\n--" + boundary + "--"));
    }

    @Test
    public void serverErrorIsAFailedUpload() throws Exception {
        // Set before the post so that the handler answers 500; a body that reads as success still
        // counts as a failed upload.
        status = 500;
        UploadUtils.UploadResult result = (UploadUtils.UploadResult) new UploadUtils()
                .post(url(), recording(), "audio/amr", "t1");
        assertFalse(result.uploadSuccess);
    }
}
