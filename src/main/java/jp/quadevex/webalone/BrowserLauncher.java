/*
 * Opens the application URL in a browser by starting an external process. It does this only when
 * the os.name system property equals the exact string in OS_WINDOWS. Any other value is logged as
 * an error and nothing is started. The program run is the configured browser command if one is
 * set, otherwise the default explorer command, with the application URL as its single argument. A
 * failure to start the process is logged, not thrown, so the caller keeps running.
 */
package jp.quadevex.webalone;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ブラウザ起動。
 */
public class BrowserLauncher {

    //------------------------------------------------------------
    // 定数
    // -----------------------------------------------------------

    /** ロガー。 */
    private static final Log LOG = LogFactory.getLog(BrowserLauncher.class);

    /**
     * Windowsの名前。
     * Windows XPに対してのみサポート。
     */
    private static final String OS_WINDOWS = "Windows XP";

    /** Windowsのブラウザコマンド。 */
    private static final String DEFAULT_COMMAND_WINDOWS = "explorer";


    //------------------------------------------------------------
    // フィールド
    // ------------------------------------------------------------

    /** 設定情報。 */
    private final IConfiguration fConfiguration;


    //------------------------------------------------------------
    // コンストラクタ
    // ------------------------------------------------------------

    /**
     * コンストラクタ。
     * @param config 設定情報
     */
    public BrowserLauncher(final IConfiguration config) {
        fConfiguration = config;
    }


    //------------------------------------------------------------
    // 公開メソッド
    // ------------------------------------------------------------

    /**
     * 起動。
     */
    public void launch() {
        if (LOG.isInfoEnabled()) {
            LOG.info("launch browser: " + fConfiguration.getApplicationURL());
        }

        // The match is by exact string equality, so any other release name falls into the
        // unsupported branch below.
        String os = System.getProperty("os.name");
        if (LOG.isDebugEnabled()) {
            LOG.debug("OS: " + os);
        }

        // Program and URL are passed to exec as separate array elements, so the URL is not split
        // on spaces.
        String[] command = new String[2];
        if (OS_WINDOWS.equals(os)) {
            command[0] = fConfiguration.isBrowserCommandSet() ? fConfiguration.getBrowserCommand() : DEFAULT_COMMAND_WINDOWS;
            command[1] = fConfiguration.getApplicationURL();

            if (LOG.isDebugEnabled()) {
                LOG.debug(Arrays.asList(command));
            }
        } else {
            if (LOG.isErrorEnabled()) {
                LOG.error(os + " is not supported for now.");
            }
            return;
        }

        try {
            // exec returns once the process is started; the browser is not waited for.
            Runtime.getRuntime().exec(command);
        } catch (Exception ex) {
            if (LOG.isErrorEnabled()) {
                LOG.error("cannot launch browser.", ex);
            }
        }
    }
}
