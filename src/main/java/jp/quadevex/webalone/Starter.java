/*
 * Entry point that shows a brief loading window, starts an embedded Jetty server from the
 * configuration, opens the browser and then polls once a second until it should stop. The loop
 * ends when the shutdown servlet's flag is set. With a nonzero shutdown time, it also ends when no
 * connection has been open for longer than that time. If the first server fails to start, doStart
 * sends the shutdown request to whatever holds the URL, then builds and starts a new server. main
 * ends with System.exit(0) after start has stopped the server.
 */
package jp.quadevex.webalone;

import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.JLabel;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mortbay.jetty.Server;

/**
 * webaloneのエントリポイント。
 */
public class Starter {

    //------------------------------------------------------------
    // 定数
    // ------------------------------------------------------------

    /** ロガー。 */
    private static final Log LOG = LogFactory.getLog(Starter.class);


    //------------------------------------------------------------
    // メイン
    // ------------------------------------------------------------

    /**
     * メイン。
     * <br><br>
     * ここ以外ではSystem.exitしないこと。
     *
     * @param args 未使用
     */
    public static void main(final String[] args) {
        if (LOG.isInfoEnabled()) {
            LOG.info("===[ start ]=======================================================================");
        }

        // The window is shown before configuration and server startup, and its hiding thread runs
        // on its own timer regardless of how long startup takes.
        launchDummyWindow();


        try {
            Starter starter = new Starter();
            starter.start();
        } finally {
            if (LOG.isInfoEnabled()) {
                LOG.info("===[ end ]=========================================================================");
            }
            // exit runs in finally, so a RuntimeException from the constructor still ends the
            // process with status 0 after the end marker is logged. Examples are an unreadable
            // configuration or a webapp path that is not a directory or .war file.
            System.exit(0);
        }
    }

    /**
     * ダミーウィンドウを起動する。
     * <br>
     * 5秒後に非表示にする。
     */
    private static void launchDummyWindow() {
        // タスクバーにアイコンを表示しないように出来ないのか？
        final JFrame dummyWindow = new JFrame();
        dummyWindow.setTitle("webalone v" + Constants.VERSION);
        dummyWindow.setIconImage(Toolkit.getDefaultToolkit()
                .createImage(Starter.class.getClassLoader().getResource("jp/quadevex/webalone/resources/icon.png")));
        dummyWindow.setSize(230, 60);
        dummyWindow.getContentPane().add(new JLabel("now loading..."));
        dummyWindow.setVisible(true);

        new Thread() {
            public void run() {
                try {
                    // A fixed 5000 ms wait; an interrupt only shortens it.
                    sleep(5000);
                } catch (InterruptedException ex) {
                    // ignore
                }

                if (LOG.isDebugEnabled()) {
                    LOG.debug("close dummy window.");
                }
                dummyWindow.setVisible(false);
            }
        }.start();
    }

    //------------------------------------------------------------
    // フィールド
    // ------------------------------------------------------------

    /** 設定情報。 */
    private final IConfiguration fConfiguration;

    /** サーバ終了時間。 */
    private final long fShutdownTime;


    /**
     * サーバ。
     */
    private Server fJettyServer;


    /**
     * 接続有無。
     */
    private boolean fConnected = false;

    /**
     * 切断終了時間。
     */
    private long fLastDisconnectedTime;


    // ------------------------------------------------------------
    // コンストラクタ
    // ------------------------------------------------------------

    /**
     * コンストラクタ。
     * <br>
     */
    public Starter() {
        fConfiguration = ConfigurationFactory.createConfiguration();
        // Already in milliseconds from the configuration; 0 disables the idle shutdown.
        fShutdownTime = fConfiguration.getShutdownTime();
        // Starting the idle clock here means a browser that never connects still ends the process
        // once the shutdown time has passed since startup.
        fLastDisconnectedTime = System.currentTimeMillis();
    }

    //------------------------------------------------------------
    // 公開メソッド
    // ------------------------------------------------------------

    /**
     * 起動。
     * <br><br>
     * 本インスタンスではこのメソッドのみ公開されている。
     */
    public void start() {
        try {
            doStart();

            if (LOG.isInfoEnabled()) {
                LOG.info("application started.");
            }

            // ブラウザ起動
            launchBrowser();

            // 動作中チェックループ開始
            while (checkActive()) {
                // With one-second polling, a shutdown request or idle timeout is acted on up to
                // about a second late.
                Thread.sleep(1000);
            }
        } catch (Exception ex) {
            // TODO 例外処理検討

            ex.printStackTrace();
        } finally {
            // If creating the first server threw, the field is still null and there is nothing to
            // stop.
            if (fJettyServer == null) {
                return;
            }

            try {
                // An interrupt during stop is printed, and the shutdown log line is still written.
                fJettyServer.stop(true);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            if (LOG.isInfoEnabled()) {
                LOG.info("application shutdown.");
            }
        }
    }


    //------------------------------------------------------------
    // プライベートメソッド
    // ------------------------------------------------------------

    /**
     * 起動処理。
     * @throws Exception 起動時例外
     */
    private void doStart() throws Exception {
        // 前回時のJettyServerを破棄するために、プロパティに保持
        fJettyServer = fConfiguration.createServer();

        try {
            // A failed start leads to the recovery path: stop the other instance, destroy this
            // server and build a new one.
            fJettyServer.start();
        } catch (Exception ex) {
            // サーバ起動例外時は、すでに起動済みのサーバが存在するため、
            // 一度イベント送信し、JettyServerを再作成する

            // 終了イベント送信
            sendShutdownMessage();

            // サーバ破棄
            fJettyServer.destroy();
            // The pause gives the other instance's polling loop time to see its flag and release
            // the port before the new server binds it. If this second start fails, the exception
            // reaches start, which prints it and stops the server.
            Thread.sleep(1000);

            fJettyServer = fConfiguration.createServer();
            fJettyServer.start();
        }
    }


    /**
     * サーバ終了イベントを送信する。
     * <br><br>
     * すでに動作しているサーバを終了するためには、<br>
     * 自アプリケーションからシャットダウンイベントを発行する<br>
     * 以外には、OSに手段を依存しないことが難しいため、<br>
     * このような実装としている。
     * <br><br>
     * もしかするともっとカッコイイやり方があるかも。
     *
     * @throws Exception HttpClient使用時の例外
     */
    private void sendShutdownMessage() throws Exception {
        // A plain GET whose response body is not read. Any exception here, for example when
        // nothing answers, leaves doStart before a second server is created.
        HttpClient client = new HttpClient();
        HttpMethod method = new GetMethod(fConfiguration.getShutdownURL());
        client.executeMethod(method);
        method.releaseConnection();

        if (LOG.isInfoEnabled()) {
            LOG.info("shutdown another server.");
        }
    }

    /**
     * アプリケーション動作状態をチェックする。
     * @return 動作中ならtrue
     */
    private boolean checkActive() {
        // The servlet instance exists only after the container has initialised it, so early polls
        // see null and skip this check.
        if (ShutdownServlet.getInstance() != null) {
            if (ShutdownServlet.getInstance().isShutdown()) {
                return false;
            }
        }

        // Permanent mode: only the servlet flag can end the loop.
        if (fShutdownTime == 0L) {
            // 永続モードでは何もしない
            return true;
        }

        // コネクション取得
        boolean connected = fJettyServer.getConnectionsOpen() > 0;
        // Open connections are counted from server statistics, which createServer in the
        // configuration turns on.
        if (connected) {
            // 接続中
            if (!fConnected && LOG.isDebugEnabled()) {
                LOG.debug("connected.");
            }
        } else {
            // 非接続時間がシャットダウン時間を超えていたら終了
            if (fConnected) {
                // On the change from connected to disconnected the idle clock restarts, and the
                // timeout is tested from the next poll on. Example: 15 minutes gives 900000 ms, so
                // the loop returns false at the first poll more than 900000 ms after the last
                // connection closed.
                fLastDisconnectedTime = System.currentTimeMillis();
                if (LOG.isDebugEnabled()) {
                    LOG.debug("disconnected.");
                }
            } else {
                if ((System.currentTimeMillis() - fLastDisconnectedTime) > fShutdownTime) {
                    // サーバ終了
                    return false;
                }
            }
        }

        // fConnected keeps the previous poll's state, which is how the transitions above are told
        // apart.
        fConnected = connected;
        return true;
    }


    /**
     * ブラウザを起動する。
     */
    private void launchBrowser() {
        BrowserLauncher launcher = new BrowserLauncher(fConfiguration);
        launcher.launch();
    }
}
