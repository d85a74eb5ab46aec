/*
 * Tests how ConfigurationFactory reads webalone.properties from the process working directory and
 * how BrowserLauncher acts on it. Each test writes the properties file with StarterTest.write and
 * then builds a configuration from it. The @Before method creates the default webapp directory,
 * and the @After method removes the properties file so that no keys carry over to the next test.
 * The browser test changes the os.name system property for a short time and restores it
 * afterwards.
 */
package jp.quadevex.webalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 作業フォルダ(surefireの workingDirectory)の webalone.properties による設定とブラウザ起動のテスト。
 */
public class ConfigurationTest {

    //------------------------------------------------------------
    // フィールド
    // ------------------------------------------------------------

    /** 作業フォルダの設定ファイル。 */
    private final File fProperties = new File("webalone.properties").getAbsoluteFile();


    //------------------------------------------------------------
    // 前処理・後処理
    // ------------------------------------------------------------

    /**
     * 作業フォルダに webapp ディレクトリを用意する。
     */
    @Before
    public void makeWebapp() {
        // The default webapp value must name an existing directory, or createConfiguration throws,
        // as the refusal test shows.
        new File("webapp").getAbsoluteFile().mkdirs();
    }

    /**
     * 設定ファイルを消す。
     */
    @After
    public void deleteProperties() {
        // Only the properties file is removed; webapp, app.zip and the browser files stay in the
        // working directory.
        fProperties.delete();
    }


    //------------------------------------------------------------
    // テスト
    // ------------------------------------------------------------

    /**
     * 作業フォルダの設定ファイルを読み、無いキーはコードの既定値(15分、webapp)になる。
     */
    @Test
    public void readsWorkingFolderFileAndDefaultsMissingKeys() throws Exception {
        // Only the port is given, so the shutdown time and the webapp fall back to their defaults.
        StarterTest.write(fProperties, "webalone.port=4321\n");
        IConfiguration config = ConfigurationFactory.createConfiguration();

        // 15 minutes expressed in milliseconds: 15 * 60 * 1000 = 900000.
        assertEquals(15 * 60 * 1000L, config.getShutdownTime());
        assertEquals("http://localhost:4321/__webalone__/shutdown?shutdown=true", config.getShutdownURL());
        // The file has no webalone.browser key.
        assertFalse(config.isBrowserCommandSet());
    }

    /**
     * ディレクトリでも実在の.warでもないWebアプリケーションは拒否される。
     */
    @Test
    public void refusesWebappThatIsNeitherDirectoryNorWar() throws Exception {
        // app.zip exists but is not a .war, so the file existing is not enough to pass.
        StarterTest.write(new File("app.zip").getAbsoluteFile(), "zip");
        // The cases are a missing directory, an existing non-.war file, and a .war name with no
        // file behind it.
        for (String webapp : new String[] {"missing", "app.zip", "missing.war"}) {
            StarterTest.write(fProperties, "webalone.webapp=" + webapp + "\n");
            try {
                ConfigurationFactory.createConfiguration();
                fail(webapp);
            } catch (RuntimeException ex) {
                // The message repeats the configured value exactly as written.
                assertEquals("webapp directory not found: " + webapp, ex.getMessage());
            }
        }
    }

    /**
     * os.name が "Windows XP" の時だけ webalone.browser をアプリケーションURL付きで実行する。
     */
    @Test
    public void launchesBrowserCommandOnWindowsXPOnly() throws Exception {
        File out = new File("browser.out").getAbsoluteFile();
        out.delete();
        File script = new File("browser.sh").getAbsoluteFile();
        // The script writes its arguments to browser.out, so the test can see which URL was passed
        // to it.
        StarterTest.write(script, "#!/bin/sh\necho \"$@\" > " + out + "\n");
        script.setExecutable(true);
        StarterTest.write(fProperties, "webalone.port=4321\nwebalone.browser=" + script + "\n");
        BrowserLauncher launcher = new BrowserLauncher(ConfigurationFactory.createConfiguration());

        // プロセス起動部品は最初の使用時に os.name を読むので、先に初期化しておく
        new ProcessBuilder(script.getPath()).start().waitFor();
        // The warm-up run of echo with no arguments wrote a newline, so the file is removed before
        // the real checks.
        out.delete();
        launcher.launch();
        // On the real os.name the script must not run; the one-second wait gives a wrongly started
        // process time to write.
        Thread.sleep(1000);
        assertFalse(out.exists());

        String os = System.getProperty("os.name");
        System.setProperty("os.name", "Windows XP");
        try {
            launcher.launch();
        } finally {
            // Restored in finally so the JVM keeps its real os.name even if launch throws.
            System.setProperty("os.name", os);
        }
        // Polls for up to 50 × 100 ms = 5 s; length() is 0 while the file is still missing.
        for (int i = 0; i < 50 && out.length() == 0; i++) {
            Thread.sleep(100);
        }
        // trim drops the newline that echo appends.
        assertEquals("http://localhost:4321/", StarterTest.read(out).trim());
    }
}
