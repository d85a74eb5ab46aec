package jp.quadevex.webalone;

import org.mortbay.jetty.Server;

/**
 * WebAloneの設定値インタフェース。
 */
public interface IConfiguration {

    /**
     * 接続なしサーバ終了時間を取得。
     * <br><br>
     * サーバへの接続中は無限時間、<br>
     * サーバが切断された状態で指定した時間が経つと終了する。
     * <br>
     *
     * @return サーバ終了時間(ミリ秒)
     */
    long getShutdownTime();

    /**
     * サーバを生成する。
     * @return Jettyサーバ
     */
    Server createServer();


    /**
     * シャットダウン用URLを取得する。
     * <br><br>
     * 他サーバを終了させるときに使う。
     *
     * @return シャットダウン用URL
     */
    String getShutdownURL();


    /**
     * WebアプリケーションのURLを取得する。
     * <br><br>
     * 通常は<code>http://localhost:[PORT]/</code> の形式なので、
     * ポートのみを設定すればOK。
     *
     * @return スタートページURL
     */
    String getApplicationURL();


    /**
     * ブラウザコマンドが指定されたかを返す。
     * <br><br>
     * {@link #getBrowserCommand()} でnull以外の値が返ってくるかで判断する。
     *
     * @return ブラウザコマンドを個別に指定されていればtrue
     */
    boolean isBrowserCommandSet();


    /**
     * ブラウザコマンドを取得する。
     *
     * @return ブラウザコマンド
     */
    String getBrowserCommand();
}
