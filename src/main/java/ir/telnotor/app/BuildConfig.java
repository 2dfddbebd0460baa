package ir.telnotor.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ir.telnotor.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 7;
    public static final String VERSION_NAME = "1.2.1";

    public static final String DEFAULT_SITE_URL = "https://partsshop.example";
    public static final String DEFAULT_CONFIG_URL = DEFAULT_SITE_URL + "/public/api/android_app_config.php";
    public static final String APP_ENGLISH_NAME = "partsshop";
    public static final String UA_TOKEN = "PartsShopApp";
    public static final String APP_AUTHOR = "Jane Doe";
}
