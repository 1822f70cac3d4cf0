package local.libretv.mobile;

/** Resource identifiers used by the app. */
public final class R {
  private R() {}

  public static final class style {
    public static int AppTheme = 0x7f090000;
    private style() {}
  }

  public static final class drawable {
    public static int app_icon = 0x7f040000;
    public static int tv_launcher = 0x7f04000d;
    private drawable() {}
  }

  public static final class xml {
    public static int update_paths = 0x7f0b0000;
    private xml() {}
  }
}
