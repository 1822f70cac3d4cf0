package local.libretv.mobile;

import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command (see README): runs the app in its host, Robolectric, for -Dseconds=N seconds
 * and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test public void run() throws Exception {
    long seconds = Long.getLong("seconds", 30);
    long end = System.currentTimeMillis() + seconds * 1000;
    ActivityController<MainActivity> controller = AppHost.build().create();
    MainActivity activity = controller.get();
    String[] shown = {AppHost.loadingText(activity)};
    System.out.println("screen: " + shown[0]);
    controller.start().postCreate(null).resume().visible();
    AppHost.runUntil(seconds * 1000, () -> {
      String text = AppHost.loadingText(activity);
      if (text != null && !text.equals(shown[0])) System.out.println("screen: " + text);
      shown[0] = text;
      return AppHost.webView(activity) != null;
    });
    WebView web = AppHost.webView(activity);
    if (web != null) {
      String cookie = CookieManager.getInstance().getCookie(AppHost.BASE);
      System.out.println("webview: " + Shadows.shadowOf(web).getLastLoadedUrl());
      System.out.println("cookie: " + cookie);
      HttpURLConnection status = (HttpURLConnection) new URL(AppHost.BASE + "/api/status").openConnection();
      status.setRequestProperty("Cookie", cookie);
      try (InputStream body = status.getInputStream()) {
        System.out.println("backend: " + status.getResponseCode() + " "
            + new String(body.readAllBytes(), StandardCharsets.UTF_8));
      }
    }
    AppHost.runUntil(Math.max(0, end - System.currentTimeMillis()), () -> false);
    controller.pause().stop().destroy();
    System.out.println("stopped after " + seconds + " s");
  }
}
