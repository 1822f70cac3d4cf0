package local.libretv.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test public void launcherStartsBackendAndOpensWebView() throws Exception {
    ActivityController<MainActivity> controller = AppHost.launch();
    MainActivity activity = controller.get();
    WebView web = AppHost.openedWebView(activity);
    assertEquals(AppHost.BASE + "/", shadowOf(web).getLastLoadedUrl());
    String cookie = CookieManager.getInstance().getCookie(AppHost.BASE);
    assertTrue(cookie, cookie.matches("libretv_mobile=[0-9a-f]{64}"));
    assertEquals(200, AppHost.status("/api/status", cookie));
    assertEquals(401, AppHost.status("/api/status", null));
    assertEquals(401, AppHost.status("/api/status", "libretv_mobile=" + "0".repeat(64)));
    controller.pause().stop().destroy();
  }
}
