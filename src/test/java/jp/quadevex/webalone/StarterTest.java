/*
 * Runs webalone the way a user does: Starter starts in a separate JVM whose working directory is a
 * temporary folder holding webalone.properties and the web application. The tests then talk to it
 * over HTTP on a port that freePort picks for each test instance, and they read its combined
 * output from a log file. Every started process is recorded so that the @After method can kill it
 * before TemporaryFolder deletes the folder. The child JVM uses the test classpath, so it can load
 * Starter and the Hello servlet that web.xml declares. read and write are also used by
 * ConfigurationTest.
 */
package jp.quadevex.webalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 利用者と同じく、作業フォルダを指定して別プロセスで起動した webalone のテスト。
 */
public class StarterTest {

    //------------------------------------------------------------
    // 定数
    // ------------------------------------------------------------

    /** web.xml：Helloサーブレットを /hello に登録する。 */
    private static final String WEB_XML = "<?xml version=\"1.0\"?>\n"
            + "<web-app xmlns=\"http://java.sun.com/xml/ns/j2ee\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
            + " xsi:schemaLocation=\"http://java.sun.com/xml/ns/j2ee http://java.sun.com/xml/ns/j2ee/web-app_2_4.xsd\""
            + " version=\"2.4\">\n"
            + "<servlet><servlet-name>hello</servlet-name><servlet-class>"
            + Hello.class.getName() + "</servlet-class></servlet>\n"
            + "<servlet-mapping><servlet-name>hello</servlet-name><url-pattern>/hello</url-pattern></servlet-mapping>\n"
            + "</web-app>\n";


    //------------------------------------------------------------
    // フィールド
    // ------------------------------------------------------------

    /** 作業フォルダ。 */
    @Rule
    public TemporaryFolder fFolder = new TemporaryFolder();

    /** 起動したプロセス。 */
    private final List<Process> fProcesses = new ArrayList<Process>();

    /** ポート。 */
    private final int fPort = freePort();


    /**
     * web.xml で宣言されるサーブレット。
     */
    public static class Hello extends HttpServlet {
        /**
         * A request with no name parameter gets "hello null"; hello?name=you gives "hello you".
         */
        protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
            resp.getWriter().print("hello " + req.getParameter("name"));
        }
    }


    //------------------------------------------------------------
    // テスト
    // ------------------------------------------------------------

    /**
     * 起動し、設定を記録し、ページとサーブレットを返し、終了URLでのみ終わる(0 = 自動終了なし)。
     */
    @Test
    public void servesWebappAndEndsOnShutdownURL() throws Exception {
        // A shutdown value of 0 turns automatic shutdown off, which the log reports as PERMANENT.
        File dir = webappFolder("webalone.port=" + fPort + "\nwebalone.shutdown=0\n");
        Process process = start(dir, "out.log");

        // The empty path is the root, which serves webapp/index.html; waitForPage keeps retrying
        // until the child is listening.
        assertEquals("<p>index</p>", waitForPage(""));
        assertEquals("hello you", get("hello?name=you"));
        String log = read(new File(dir, "out.log"));
        assertTrue(log, log.contains("application started."));
        assertTrue(log, log.contains("shutdown time: PERMANENT"));
        assertTrue(log, log.contains("web application: webapp"));

        // Neither shutdown=false nor a missing parameter ends the server; both return an empty
        // body, and the process is still alive after 2 s.
        assertEquals("", get("__webalone__/shutdown?shutdown=false"));
        assertEquals("", get("__webalone__/shutdown"));
        assertFalse(process.waitFor(2, TimeUnit.SECONDS));

        // Only shutdown=true answers SHUTDOWN, and the process must then exit with code 0 within 5
        // s.
        assertEquals("SHUTDOWN", get("__webalone__/shutdown?shutdown=true"));
        assertTrue(process.waitFor(5, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
    }

    /**
     * .warファイルのWebアプリケーションを返す。
     */
    @Test
    public void servesWarFile() throws Exception {
        // The folder has no webapp directory, so the page can only come from app.war.
        File dir = fFolder.newFolder("war");
        write(new File(dir, "webalone.properties"), "webalone.port=" + fPort + "\nwebalone.webapp=app.war\n");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "app.war")));
        zip.putNextEntry(new ZipEntry("index.html"));
        zip.write("<p>war</p>".getBytes(StandardCharsets.UTF_8));
        // Closing writes the zip's central directory, so the archive is complete before the child
        // starts.
        zip.close();
        start(dir, "out.log");

        assertEquals("<p>war</p>", waitForPage(""));
    }

    /**
     * 同じポートで2つ目を起動すると、1つ目を終了させて代わりに動作する。
     */
    @Test
    public void secondStartTakesOver() throws Exception {
        File dir = webappFolder("webalone.port=" + fPort + "\n");
        Process first = start(dir, "first.log");
        waitForPage("");

        // Same folder and port as the first process; a separate log keeps their outputs apart.
        Process second = start(dir, "second.log");
        // The first process must end within 20 s of the second one starting.
        assertTrue(first.waitFor(20, TimeUnit.SECONDS));
        assertEquals("<p>index</p>", waitForPage(""));
        assertTrue(second.isAlive());
        assertTrue(read(new File(dir, "second.log")).contains("application started."));
    }

    /**
     * 最後の接続が閉じてから指定時間(分)が経つと終了する。
     */
    @Test
    public void endsOneMinuteAfterLastConnectionClosed() throws Exception {
        File dir = webappFolder("webalone.port=" + fPort + "\nwebalone.shutdown=1\n");
        Process process = start(dir, "out.log");
        long deadline = System.currentTimeMillis() + 20000;
        // Startup is detected from the log instead of over HTTP, so no connection is opened before
        // the measured one.
        while (!read(new File(dir, "out.log")).contains("application started.")) {
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(200);
        }
        // The ≥ 60000 ms check is measured from the close, so an idle timer counted from startup
        // would end about 13 s too early and fail it.
        Thread.sleep(10000);

        // 接続を3秒間開いたままにする
        Socket socket = new Socket("localhost", fPort);
        // An HTTP/1.1 request without Connection: close keeps the socket open; reading one byte
        // confirms that the server answered.
        socket.getOutputStream().write("GET / HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        assertTrue(socket.getInputStream().read() >= 0);
        Thread.sleep(3000);
        socket.close();
        long closed = System.currentTimeMillis();

        // 75 s allows 15 s of slack beyond the one-minute idle time.
        assertTrue(process.waitFor(75, TimeUnit.SECONDS));
        long idle = System.currentTimeMillis() - closed;
        assertTrue("ended after " + idle + " ms", idle >= 60000);
        assertEquals(0, process.exitValue());
    }


    //------------------------------------------------------------
    // 後処理・補助
    // ------------------------------------------------------------

    /**
     * 起動したプロセスを終了させる。
     */
    @After
    public void killProcesses() throws InterruptedException {
        for (Process process : fProcesses) {
            // The kill is applied even to processes that have already exited; each one gets up to
            // 10 s to stop.
            process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
    }

    private File webappFolder(final String properties) throws IOException {
        // The fixed name allows only one call per test, because newFolder fails if the folder
        // already exists.
        File dir = fFolder.newFolder("work");
        write(new File(dir, "webalone.properties"), properties);
        write(new File(dir, "webapp/index.html"), "<p>index</p>");
        write(new File(dir, "webapp/WEB-INF/web.xml"), WEB_XML);
        return dir;
    }

    private Process start(final File dir, final String log) throws IOException {
        // Uses the same Java installation that runs the tests.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        ProcessBuilder builder = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                Starter.class.getName());
        // The working directory is where the child finds webalone.properties; stderr is merged
        // into the log file.
        builder.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, log));
        Process process = builder.start();
        fProcesses.add(process);
        return process;
    }

    /**
     * Retries every 300 ms for up to 30 s while get throws IOException (connection refused or an
     * error status); other exceptions propagate at once.
     */
    private String waitForPage(final String path) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            try {
                return get(path);
            } catch (IOException ex) {
                assertTrue("not served: " + ex, System.currentTimeMillis() < deadline);
                Thread.sleep(300);
            }
        }
    }

    private String get(final String path) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + fPort + "/" + path).openConnection();
        conn.setConnectTimeout(2000);
        conn.setReadTimeout(5000);
        // getInputStream throws an IOException for 4xx and 5xx statuses, so error pages are never
        // returned as text.
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String read(final File file) throws IOException {
        // A missing file reads as "", so callers can poll before the log exists.
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    static void write(final File file, final String text) throws IOException {
        // Creates parent folders such as webapp/WEB-INF before writing.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static int freePort() {
        // Port 0 lets the OS pick a free port; the socket is closed before the number is returned
        // so the child can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
