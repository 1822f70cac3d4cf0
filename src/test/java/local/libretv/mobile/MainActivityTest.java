package local.libretv.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import local.libretv.mobile.player.NativePlaybackController;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test public void launcherStartsBackendAndOpensWebView() throws Exception {
    ActivityController<MainActivity> controller = AppHost.launch();
    MainActivity activity = controller.get();
    assertEquals("local.libretv.mobile:style/AppTheme",
        activity.getResources().getResourceName(R.style.AppTheme));
    WebView web = AppHost.openedWebView(activity);
    assertEquals(AppHost.BASE + "/", shadowOf(web).getLastLoadedUrl());
    String cookie = CookieManager.getInstance().getCookie(AppHost.BASE);
    assertTrue(cookie, cookie.matches("libretv_mobile=[0-9a-f]{64}"));
    assertEquals(200, AppHost.status("/api/status", cookie));
    assertEquals(401, AppHost.status("/api/status", null));
    assertEquals(401, AppHost.status("/api/status", "libretv_mobile=" + "0".repeat(64)));
    shadowOf(web).getWebViewClient().onPageFinished(web, AppHost.BASE + "/");
    String script = shadowOf(web).getLastEvaluatedJavascript();
    assertTrue(script, script.startsWith("(function (versionName, versionCode)")
        && script.endsWith(")(\"2.16.12-mobile.12\",12);"));
    controller.pause().stop().destroy();
  }

  @Test public void secondLaunchReusesTheRunningBackend() throws Exception {
    ActivityController<MainActivity> first = AppHost.launch();
    AppHost.openedWebView(first.get());
    String cookie = CookieManager.getInstance().getCookie(AppHost.BASE);
    first.pause().stop().destroy();
    ActivityController<MainActivity> second = AppHost.launch();
    AppHost.openedWebView(second.get());
    assertEquals(cookie, CookieManager.getInstance().getCookie(AppHost.BASE));
    assertEquals(1, ProcessHandle.current().descendants()
        .filter(p -> p.info().commandLine().orElse("").contains("mobile-bootstrap.cjs")).count());
    second.pause().stop().destroy();
  }

  @Test public void lifecycleAndBackFollowWhatIsShown() throws Exception {
    ActivityController<MainActivity> controller = AppHost.launch();
    MainActivity activity = controller.get();
    WebView web = AppHost.openedWebView(activity);
    NativePlaybackController player =
        (NativePlaybackController) AppHost.field(activity, "nativePlayer");
    controller.pause();
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("{background:true}"));
    assertEquals(true, AppHost.field(player, "background"));
    controller.resume();
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("{background:false}"));
    assertEquals(false, AppHost.field(player, "background"));

    // Web fullscreen: the custom view covers the page until back hides it.
    View custom = new View(activity);
    boolean[] hidden = {false};
    shadowOf(web).getWebChromeClient().onShowCustomView(custom, () -> hidden[0] = true);
    assertEquals(View.GONE, web.getVisibility());
    assertEquals(AppHost.root(activity), custom.getParent());
    activity.onBackPressed();
    assertTrue(hidden[0]);
    assertEquals(View.VISIBLE, web.getVisibility());
    assertNull(custom.getParent());

    // Native fullscreen: back asks the page to leave it.
    player.command(new JSONObject("{command:'load',session:'lifecycle-session-01',url:'https://media.invalid/a.m3u8'}"));
    player.command(new JSONObject("{command:'fullscreen',session:'lifecycle-session-01',enabled:true}"));
    activity.onBackPressed();
    assertEquals("window.dispatchEvent(new Event('tv-native-exit-fullscreen'))",
        shadowOf(web).getLastEvaluatedJavascript());
    assertFalse(activity.isFinishing());

    // Otherwise back leaves the app, as the page has no history.
    player.command(new JSONObject("{command:'fullscreen',session:'lifecycle-session-01',enabled:false}"));
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
    controller.pause().stop().destroy();
  }
}
