package local.libretv.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;

import local.libretv.mobile.player.NativePlaybackController;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NativePlaybackTest {
  private static final String SESSION = "session-0123456789";
  private ActivityController<MainActivity> controller;
  private WebView web;
  private NativePlaybackController player;

  @Before public void open() throws Exception {
    controller = AppHost.launch();
    web = AppHost.openedWebView(controller.get());
    player = (NativePlaybackController) AppHost.field(controller.get(), "nativePlayer");
  }

  @After public void close() {
    controller.pause().stop().destroy();
  }

  /** Hands the JSON to the controller as MainActivity's "tvNative" listener does. */
  private void send(String json) throws Exception {
    player.command(new JSONObject(json));
    AppHost.runUntil(0, () -> true);
  }

  private ExoPlayer exo() {
    return (ExoPlayer) AppHost.field(player, "player");
  }

  private String lastScript() {
    return shadowOf(web).getLastEvaluatedJavascript();
  }

  private HttpDataSource.InvalidResponseCodeException proxyAnswer() throws Exception {
    AppHost.runUntil(30_000, () -> exo().getPlayerError() != null);
    PlaybackException error = exo().getPlayerError();
    Throwable cause = error;
    while (cause != null && !(cause instanceof HttpDataSource.InvalidResponseCodeException)) cause = cause.getCause();
    return (HttpDataSource.InvalidResponseCodeException) cause;
  }

  @Test public void playlistLoadGoesThroughTheBackendProxyWithCookieAndAdFilter() throws Exception {
    send("{command:'load',session:'" + SESSION + "',url:'https://media.invalid/live/index.m3u8',blockAd:true}");
    assertTrue(lastScript(), lastScript().contains("'tv-native-state'") && lastScript().contains(SESSION));
    HttpDataSource.InvalidResponseCodeException answer = proxyAnswer();
    // 502: the backend took the cookie and could not reach the made-up host.
    assertEquals(502, answer.responseCode);
    assertTrue(answer.dataSpec.uri.toString().startsWith("http://127.0.0.1:8876/api/proxy?url=https"));
    assertEquals("1", answer.headerFields.get("X-TV-AdFilter-Requested").get(0));
    assertTrue(lastScript(), lastScript().contains("错误编号 2004"));
  }

  @Test public void localPrivateOrCredentialHostsAreRefused() throws Exception {
    send("{command:'load',session:'" + SESSION + "',url:'https://media.invalid/a.m3u8'}");
    Object item = exo().getCurrentMediaItem();
    for (String url : new String[] {"http://127.0.0.1:8876/api/status", "http://10.1.2.3/a.m3u8",
        "http://192.168.1.2/a.m3u8", "https://user:pass@media.invalid/a.m3u8", "ftp://media.invalid/a"}) {
      send("{command:'load',session:'other-session-0000',url:'" + url + "'}");
      assertTrue(url, lastScript().contains("\"event\":\"error\""));
      assertEquals(url, item, exo().getCurrentMediaItem());
    }
    // The refused loads did not take over the session.
    send("{command:'pause',session:'" + SESSION + "'}");
    assertTrue(lastScript().contains("\"event\":\"pause\""));
  }

  @Test public void commandsNeedTheCurrentSessionAndClampTheirValues() throws Exception {
    send("{command:'load',session:'" + SESSION + "',url:'https://media.invalid/a.m3u8',rate:9}");
    assertEquals(4f, exo().getPlaybackParameters().speed, 0f);
    send("{command:'pause',session:'short'}");
    send("{command:'pause',session:'another-session-id'}");
    assertTrue(exo().getPlayWhenReady());
    send("{command:'pause',session:'" + SESSION + "'}");
    assertEquals(false, exo().getPlayWhenReady());
    send("{command:'rate',session:'" + SESSION + "',value:0.01}");
    assertEquals(.25f, exo().getPlaybackParameters().speed, 0f);
    send("{command:'volume',session:'" + SESSION + "',value:3}");
    assertEquals(1f, exo().getVolume(), 0f);
    send("{command:'volume',session:'" + SESSION + "',value:'x'}");
    assertEquals(0f, exo().getVolume(), 0f);
    send("{command:'seek',session:'" + SESSION + "',position:-30}");
    assertEquals(0, exo().getCurrentPosition());
  }

  @Test public void boundsAndFullscreenMoveTheVideoView() throws Exception {
    send("{command:'load',session:'" + SESSION + "',url:'https://media.invalid/a.m3u8'}");
    android.view.View viewport = (android.view.View) AppHost.field(player, "videoViewport");
    double scale = web.getWidth() / 360.0;
    send("{command:'bounds',session:'" + SESSION + "',viewportWidth:360,x:10,y:20,width:160,height:90,visible:true}");
    android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) viewport.getLayoutParams();
    assertEquals(Math.max(1, (int) (160 * scale)), params.width);
    assertEquals((int) (20 * scale), params.topMargin - web.getTop());
    assertEquals(android.view.View.VISIBLE, viewport.getVisibility());
    send("{command:'fullscreen',session:'" + SESSION + "',enabled:true}");
    assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
        controller.get().getRequestedOrientation());
    send("{command:'fullscreen',session:'" + SESSION + "',enabled:false}");
    assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
        controller.get().getRequestedOrientation());
  }

  @Test public void qualityModeTurnsOnTheEnhancementEffects() throws Exception {
    send("{command:'load',session:'" + SESSION + "',url:'https://media.invalid/a.m3u8'}");
    send("{command:'configure',session:'" + SESSION + "',mode:'quality',enhancement:'original',enabled:true}");
    android.util.DisplayMetrics metrics = controller.get().getResources().getDisplayMetrics();
    String label = "Lanczos 缩放上限 " + Math.max(metrics.widthPixels, metrics.heightPixels) + "×"
        + Math.min(metrics.widthPixels, metrics.heightPixels);
    assertEquals(label, AppHost.field(player, "effect"));
    send("{command:'configure',session:'" + SESSION + "',mode:'bogus',enabled:true}");
    assertEquals(label, AppHost.field(player, "effect"));
    send("{command:'configure',session:'" + SESSION + "',mode:'smooth',enabled:true}");
    assertEquals("原画", AppHost.field(player, "effect"));
  }

  @Test public void releaseEndsThePlayerAndLaterLoadsAreIgnored() throws Exception {
    send("{command:'load',session:'" + SESSION + "',url:'https://media.invalid/a.m3u8'}");
    player.release();
    assertEquals(null, AppHost.field(player, "player"));
    send("{command:'load',session:'" + SESSION + "',url:'https://media.invalid/a.m3u8'}");
    assertEquals(null, AppHost.field(player, "player"));
  }
}
