package jp.quadevex.webalone;

import jp.quadevex.webalone.impl.PropertiesConfiguration;

/**
 * 設定情報生成ファクトリ。
 * <br><br>
 * プロパティ：{@link PropertiesConfiguration}
 */
public class ConfigurationFactory {

    /**
     * 設定情報を生成する。
     * @return 設定情報
     */
    public static IConfiguration createConfiguration() {
        // Each call builds a new instance, which rereads the properties file and validates the
        // webapp path.
        return new PropertiesConfiguration();
    }
}
