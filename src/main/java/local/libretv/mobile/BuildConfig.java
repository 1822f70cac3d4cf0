package local.libretv.mobile;

/** Release build constants. */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "local.libretv.mobile.test";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.16.12-mobile.12";
  public static final int VERSION_CODE = 12;
  public static final String BACKEND_REVISION = "b82d0d79cb263d0a";
  public static final String UPDATE_MANIFEST_URL =
    "https://updates.example/tv-updates/latest.json";
}
