package local.libretv.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as the launcher does and runs its main looper, for tests and StartApp. */
final class AppHost {
  static final String BASE = "http://127.0.0.1:8876";

  private AppHost() {}

  static ActivityController<MainActivity> launch() {
    return build().setup();
  }

  static ActivityController<MainActivity> build() {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName("local.libretv.mobile", MainActivity.class.getName());
    return Robolectric.buildActivity(MainActivity.class, launcher);
  }

  /**
   * Runs the main looper, its clock following real time, for a while; returns early once done
   * says so.
   */
  static boolean runUntil(long millis, java.util.function.BooleanSupplier done) throws Exception {
    long deadline = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
      if (done.getAsBoolean()) return true;
      Thread.sleep(50);
    }
    return done.getAsBoolean();
  }

  static WebView webView(MainActivity activity) {
    return (WebView) field(activity, "web");
  }

  static WebView openedWebView(MainActivity activity) throws Exception {
    if (!runUntil(60_000, () -> webView(activity) != null)) throw new AssertionError("No WebView");
    return webView(activity);
  }

  static Object field(Object owner, String name) {
    try {
      Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  static String loadingText(MainActivity activity) {
    Object loading = field(activity, "loading");
    return loading == null ? null : ((android.widget.TextView) loading).getText().toString();
  }

  /** The backend's answer to GET path, with the given cookie (or none). */
  static int status(String path, String cookie) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
    if (cookie != null) connection.setRequestProperty("Cookie", cookie);
    try { return connection.getResponseCode(); } finally { connection.disconnect(); }
  }

  static ViewGroup root(MainActivity activity) {
    return (ViewGroup) field(activity, "root");
  }
}
