/*
 * Serves the request that ends the application. A GET whose shutdown parameter is "true" writes
 * SHUTDOWN to the response and sets a flag. The container creates the servlet and calls init,
 * which publishes the instance in a static field. Starter's polling loop then reads
 * getInstance().isShutdown() without being handed a reference. Both fields are volatile because a
 * request thread writes them and the polling thread reads them.
 */
package jp.quadevex.webalone;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 終了専用Servletクラス。
 * <br>
 * 明示的な終了指示があった場合に、サーバを終了する。
 */
public class ShutdownServlet extends HttpServlet {

    //------------------------------------------------------------
    // 定数
    // ------------------------------------------------------------

    /** ロガー。 */
    private static final Log LOG = LogFactory.getLog(ShutdownServlet.class);


    //------------------------------------------------------------
    // フィールド
    // ------------------------------------------------------------

    /**
     * 終了フラグ。
     */
    private volatile boolean fShutdown = false;

    /**
     * 自己インスタンスへの参照。
     */
    private static volatile ShutdownServlet fInstance;


    //------------------------------------------------------------
    // 公開メソッド
    // ------------------------------------------------------------

    /**
     * サーブレット初期化時に、インスタンスを保持しておく。
     */
    public void init() {
        // Until the container runs init, getInstance returns null, which the polling code checks
        // for. A later init on another instance replaces this reference.
        fInstance = this;
    }


    /**
     * リクエスト受信。
     * @param req リクエスト
     * @param resp レスポンス
     */
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("request received.");
        }

        String shutdown = req.getParameter("shutdown");
        // The comparison is case-sensitive and null-safe, so a missing parameter or "TRUE" leaves
        // the flag unchanged and yields an empty response.
        if ("true".equals(shutdown)) {
            if (LOG.isInfoEnabled()) {
                LOG.info("accepted shutdown message.");
            }
            // The reply is written and closed before the flag is set, so the caller has its answer
            // before the polling loop can see the flag and stop the server.
            outputShutdownMessage(resp);

            // シャットダウン許可
            fShutdown = true;
        }
    }


    /**
     * シャットダウンメッセージを送信する。
     * @param resp レスポンス
     */
    private void outputShutdownMessage(final HttpServletResponse resp) {
        try {
            PrintWriter out = resp.getWriter();
            out.print("SHUTDOWN");
            out.close();
        } catch (IOException ex) {
            LOG.error("writing response message failed.", ex);
        }
    }


    //------------------------------------------------------------
    // getter/setter
    // ------------------------------------------------------------

    /**
     * シャットダウンしているかを判定する。
     * @return シャットダウンするならtrue
     */
    public boolean isShutdown() {
        return fShutdown;
    }

    /**
     * インスタンスを取得する。
     *
     * @return インスタンス
     */
    public static ShutdownServlet getInstance() {
        return fInstance;
    }
}
