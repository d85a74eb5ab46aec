/*
 * Supplies settings read from webalone.properties: shutdown minutes, port, webapp path and an
 * optional browser command. A file of that name in the current working directory takes precedence
 * over the copy on the classpath. The constructor loads and parses the values, then validate
 * requires the webapp path to be an existing directory or an existing .war file, throwing a
 * RuntimeException otherwise. createServer builds a Jetty server on localhost at the port, with
 * the webapp at the root context and ShutdownServlet under its own context. getApplicationURL and
 * getShutdownURL are built from the same port, so the shutdown request that Starter sends during
 * startup goes to that port.
 */
package jp.quadevex.webalone.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

import jp.quadevex.webalone.IConfiguration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mortbay.http.HttpContext;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.ServletHandler;
import org.mortbay.jetty.servlet.WebApplicationContext;
import org.mortbay.util.InetAddrPort;

/**
 * プロパティによる設定値。
 * <br><br>
 * 内部保持する値は以下の４つ。
 * <ol>
 * <li>終了時間(分)</li>
 * <li>ポート</li>
 * <li>Webアプリケーションのディレクトリパス</li>
 * <li>ブラウザ起動コマンド</li>
 * </ol>
 * <br><br>
 * デフォルトではこれらの値は jar パッケージ内のプロパティファイルから読み込むが、<br>
 * カレントディレクトリに webalone.properties がある場合は、<br>
 * そのプロパティファイルから値を読み取る。
 */
public class PropertiesConfiguration implements IConfiguration {

    //------------------------------------------------------------
    // 定数
    // ------------------------------------------------------------

    /** ロガー。 */
    private static final Log LOG = LogFactory.getLog(PropertiesConfiguration.class);

    /** 設定ファイル名。 */
    private static final String CONFIG_PROPERTIES = "webalone.properties";

    /** プロパティキー：シャットダウン時間。 */
    private static final String PROP_SHUTDOWN_TIME = "webalone.shutdown";

    /** プロパティキー：Webアプリケーションのパス。 */
    private static final String PROP_WEBAPP_PATH = "webalone.webapp";

    /** プロパティキー：ポート。 */
    private static final String PROP_PORT = "webalone.port";

    /** プロパティキー：ブラウザ起動コマンド。 */
    private static final String PROP_BROWSER = "webalone.browser";

    /** シャットダウン用コンテキスト。 */
    private static final String SHUTDOWN_CONTEXT = "__webalone__";

    /** シャットダウン用サーブレット。 */
    private static final String SHUTDOWN_SERVLET = "/shutdown";

    /** デフォルトのサーバ終了時間。 */
    private static final long DEFAULT_SHUTDOWN_TIME = 15;

    /** デフォルトポート。 */
    private static final int DEFAULT_PORT = 12345;

    /** デフォルトWebアプリケーションのディレクトリパス。 */
    private static final String DEFAULT_WEBAPP_PATH = "webapp";


    //------------------------------------------------------------
    // フィールド
    // ------------------------------------------------------------

    /** サーバの接続なし終了時間(分)。0の場合は終了しない。 */
    private long fShutdownTime;

    /** ポート。 */
    private int fPort;

    /** Webアプリケーションのパス。 */
    private String fWebappPath;

    /**
     * ブラウザ起動コマンド。
     * <br><br>
     * nullの場合はデフォルトのコマンドを使う。
     */
    private String fBrowserCommand = null;


    //------------------------------------------------------------
    // コンストラクタ
    // ------------------------------------------------------------

    /**
     * コンストラクタ。
     * <br><br>
     * プロパティファイルを読み取り、各々の値を保持しておく。<br>
     * その他、Webアプリケーションのパスの確認。
     */
    public PropertiesConfiguration() {

        // プロパティ読み取り
        try {
            // An IOException is logged and rethrown, so construction aborts with the real cause. A
            // non-numeric time or port throws NumberFormatException out of the constructor.
            Properties props = loadProperties();

            // タイムアウト時間
            fShutdownTime = Long.parseLong(props.getProperty(PROP_SHUTDOWN_TIME, Long.toString(DEFAULT_SHUTDOWN_TIME)));
            // 0 is logged as PERMANENT because the starter's loop treats 0 as no idle shutdown.
            if (LOG.isInfoEnabled()) {
                String time = (fShutdownTime == 0L) ? "PERMANENT" : (fShutdownTime + " min");
                LOG.info("shutdown time: " + time);
            }

            // ポート
            fPort = Integer.parseInt(props.getProperty(PROP_PORT, Integer.toString(DEFAULT_PORT)));
            if (LOG.isInfoEnabled()) {
                LOG.info("port: " + fPort);
            }

            // Webアプリケーションディレクトリ
            fWebappPath = props.getProperty(PROP_WEBAPP_PATH, DEFAULT_WEBAPP_PATH);
            if (LOG.isInfoEnabled()) {
                LOG.info("web application: " + fWebappPath);
            }

            // ブラウザ起動コマンド
            fBrowserCommand = props.getProperty(PROP_BROWSER);
            if (LOG.isInfoEnabled()) {
                LOG.info("custom browser command: " + fBrowserCommand);
            }
        } catch (IOException ex) {
            if (LOG.isErrorEnabled()) {
                LOG.error("cannot load configuration properties.", ex);
            }
            // Wrapping in an unchecked exception lets the constructor keep a plain signature,
            // while the cause is kept for the log and the caller.
            throw new RuntimeException("cannot load configuration properties.", ex);
        }

        // 設定値チェック
        validate();
    }


    /**
     * プロパティファイルを読み取る。
     * @return プロパティクラス
     * @throws IOException 読み取り例外
     */
    private Properties loadProperties() throws IOException {
        Properties props = new Properties();

        File propFile = new File(CONFIG_PROPERTIES);
        // The path is relative to the working directory, and a directory with that name does not
        // count, so the classpath copy is used instead.
        if (propFile.isFile()) {
            try (InputStream in = new FileInputStream(propFile)) {
                props.load(in);
            }
        } else {
            try (InputStream in = PropertiesConfiguration.class.getClassLoader().getResourceAsStream(CONFIG_PROPERTIES)) {
                // The packaged copy is read when the working directory has no such file.
                props.load(in);
            }
        }
        return props;
    }


    /**
     * 設定値チェック。
     */
    public void validate() {
        // Webアプリケーションがディレクトリでない かつ WARファイルでない時は例外
        if (!isDirectoryOrWar(fWebappPath)) {
            if (LOG.isErrorEnabled()) {
                LOG.error("!!!WRONG CONFIGURATION!!! webapp is not directory nor war file: " + fWebappPath);
            }
            throw new RuntimeException("webapp directory not found: " + fWebappPath);
        }
    }

    /**
     * ファイルがディレクトリであるか、または実在のwarファイルであるかを確認する。
     * @param path 確認対象パス
     * @return ディレクトリ または .warファイルであり、実在ファイルならtrue
     */
    private static boolean isDirectoryOrWar(final String path) {
        // A relative path resolves against the working directory, as for the properties file.
        File file = new File(path);

        // ディレクトリならtrue
        if (file.isDirectory()) {
            // A directory is accepted without looking at its contents.
            return true;
        }
        // ファイルで、かつ 拡張子が .warならtrue
        if (file.isFile() && path.endsWith(".war")) {
            return true;
        }

        return false;

    }


    //------------------------------------------------------------
    // パブリックメソッド
    // ------------------------------------------------------------

    /* (非 Javadoc)
     * @see jp.quadevex.webalone.IConfiguration#createServer()
     */
    public Server createServer() {
        Server server = new Server();
        try {
            // Statistics must be on for getConnectionsOpen, which the idle check in the starter
            // relies on.
            server.setStatsOn(true);
            // The listener is bound to the host name localhost at the configured port, the same
            // host and port used in getApplicationURL.
            server.addListener(new InetAddrPort("localhost", fPort));

            // Webアプリケーション登録
            if (fWebappPath != null) {
                addWebapplication(server);
            }

            // シャットダウン用サーブレット登録
            addShutdownContext(server);

            if (LOG.isDebugEnabled()) {
                // getContexts lists the webapp and the shutdown context registered above.
                LOG.debug("registered contexts: " + Arrays.asList(server.getContexts()));
            }
        } catch (IOException ex) {
            // A failed setup aborts startup, so no server without the application is returned.
            throw new RuntimeException("cannot create server.", ex);
        }
        return server;
    }


    /* (非 Javadoc)
     * @see jp.quadevex.webalone.IConfiguration#getShutdownURL()
     */
    public String getShutdownURL() {
        StringBuilder buf = new StringBuilder();
        buf.append(getApplicationURL()).append(SHUTDOWN_CONTEXT).append(SHUTDOWN_SERVLET).append("?shutdown=true");
        return buf.toString();
    }

    /* (非 Javadoc)
     * @see jp.quadevex.webalone.IConfiguration#getShutdownTime()
     */
    public long getShutdownTime() {
        // Minutes become milliseconds in long arithmetic, so the default 15 gives 15 * 60 * 1000 =
        // 900000; 0 stays 0.
        return fShutdownTime * 60 * 1000;
    }

    /* (非 Javadoc)
     * @see jp.quadevex.webalone.IConfiguration#getApplicationURL()
     */
    public String getApplicationURL() {
        // The trailing slash is needed because getShutdownURL appends the context name directly
        // after this string.
        return "http://localhost:" + fPort + "/";
    }

    /* (非 Javadoc)
     * @see jp.quadevex.webalone.IConfiguration#isBrowserCommandSet()
     */
    public boolean isBrowserCommandSet() {
        // True for any value present in the properties, since only an absent key leaves the field
        // null.
        return fBrowserCommand != null;
    }

    /* (非 Javadoc)
     * @see jp.quadevex.webalone.IConfiguration#getBrowserCommand()
     */
    public String getBrowserCommand() {
        return fBrowserCommand;
    }




    //------------------------------------------------------------
    // プライベートメソッド
    // ------------------------------------------------------------

    /**
     * Webアプリケーションを登録する。
     * @param server 本体サーバ
     * @throws IOException Webアプリケーション登録時のIO例外
     */
    private void addWebapplication(final Server server) throws IOException {
        // The webapp is mounted at the root context, which is what the application URL opens.
        WebApplicationContext webapp = server.addWebApplication("/", fWebappPath);
        // Java2準拠のクラスローダ委譲を使う
        webapp.setClassLoaderJava2Compliant(true);
    }


    /**
     * シャットダウン用コンテキストを追加する。
     * @param server 本体サーバ
     */
    private static void addShutdownContext(final Server server) {
        // シャットダウン用サーブレット登録
        HttpContext context = new HttpContext(server, SHUTDOWN_CONTEXT);
        // The servlet is registered by class name, so the container creates the instance and calls
        // its init. That is how the starter later reaches it through getInstance.
        ServletHandler handler = new ServletHandler();
        handler.addServlet(SHUTDOWN_SERVLET, "jp.quadevex.webalone.ShutdownServlet");
        context.addHandler(handler);
    }
}
