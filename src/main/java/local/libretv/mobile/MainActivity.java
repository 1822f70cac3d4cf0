/*
 * Unpacks a bundled backend archive into app storage once per backend revision. It starts an
 * embedded Node runtime through a native call on a background thread, then polls a local status
 * endpoint until it accepts a random per-process token. The main thread then stores that token as
 * a cookie, builds a WebView on the local server, and forwards page messages to the update and
 * native playback controllers. Fullscreen video, back navigation and pause/resume are passed
 * between the page, the native player and the window. Static state outlives an activity instance,
 * so a recreated activity skips startup and only waits for the backend already running.
 */
package local.libretv.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import local.libretv.mobile.player.NativePlaybackController;

import org.json.JSONObject;

/** Bootstraps the embedded LibreTV Node backend and renders it in the platform WebView. */
public class MainActivity extends Activity {
  /**
   * Loopback origin of the embedded backend, used by the probe, the cookie and the
   * message-listener origin checks; the literal host and port checks in shouldOverrideUrlLoading
   * and showMobileVersion repeat its parts and must match it.
   */
  private static final String BASE = "http://127.0.0.1:8876";
  private static final AtomicBoolean STARTED = new AtomicBoolean(false);
  /**
   * Session secret passed to Node through the config file and to the WebView as a cookie; written
   * on the bootstrap thread, read by the polling loop and the main thread, and null until
   * generated.
   */
  private static volatile String token;
  /**
   * Set by the Node thread just before the blocking native call; once true, a later startup
   * exception leaves STARTED and the token alone because Node is already running with that token.
   */
  private static volatile boolean nodeEntered;

  private final Handler main = new Handler(Looper.getMainLooper());
  private FrameLayout root;
  private TextView loading;
  private WebView web;
  /**
   * Non-null while the WebView's HTML fullscreen view is shown; the insets listener and back
   * handling both test it.
   */
  private View fullView;
  private WebChromeClient.CustomViewCallback fullCallback;
  private int oldOrientation;
  /**
   * Set first in onDestroy and checked by the polling loop and every posted task, since background
   * threads and delayed callbacks can outlive the activity.
   */
  private boolean destroyed;
  private NativePlaybackController nativePlayer;
  private AppUpdateController updates;

  static {
    // Both libraries load when the class initializes, before any instance exists; startNode is
    // bound from them.
    System.loadLibrary("node");
    System.loadLibrary("libretv_bridge");
  }

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    root = new FrameLayout(this);
    root.setBackgroundColor(Color.rgb(11, 18, 32));
    loading = new TextView(this);
    loading.setTextColor(Color.WHITE);
    loading.setTextSize(18);
    loading.setGravity(Gravity.CENTER);
    loading.setText("tv\n正在启动手机播放器…");
    root.addView(loading, new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    setContentView(root);
    nativePlayer = new NativePlaybackController(this, root);
    updates = new AppUpdateController(this);
    // Fullscreen, whether WebView or native, draws edge to edge with no padding; otherwise the
    // root is padded by the system window insets, and hideFullScreen calls requestApplyInsets to
    // rerun this.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      if (fullView != null || (nativePlayer != null && nativePlayer.isFullscreen())) {
        view.setPadding(0, 0, 0, 0);
      } else {
        view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
          insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      }
      return insets;
    });
    // Extraction and the up-to-90-second wait block, so they run off the main thread.
    new Thread(this::prepareAndStart, "LibreTV-bootstrap").start();
  }

  private void prepareAndStart() {
    try {
      // Naming the directory after the backend revision makes a new revision extract into a fresh
      // directory instead of reusing an old one.
      File projectDir = new File(getFilesDir(), "backend-" + BuildConfig.BACKEND_REVISION);
      // Node is started at most once per process; the flag is cleared again only if
      // startup fails before Node has been entered.
      if (STARTED.compareAndSet(false, true)) {
        // The marker exists only after a full successful extraction, so its absence triggers
        // extraction again.
        if (!new File(projectDir, ".complete").isFile()) {
          updateMessage("正在准备手机播放器，首次启动稍久…");
          unpack(projectDir);
        }

        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        StringBuilder hex = new StringBuilder();
        // Each of the 32 bytes becomes two lowercase hex digits, giving 64 characters; masking
        // with 0xff turns the signed byte -128 into 128, written as 80.
        for (byte value : random) hex.append(String.format("%02x", value & 0xff));
        token = hex.toString();

        JSONObject config = new JSONObject();
        config.put("token", token);
        config.put("projectDir", projectDir.getCanonicalPath());
        config.put("tempDir", getCacheDir().getCanonicalPath());
        File configFile = new File(getFilesDir(), "mobile-config.json");
        // The token reaches Node through this file; the command line carries only the file's path.
        try (FileOutputStream out = new FileOutputStream(configFile)) {
          out.write(config.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Read and write are first removed for everyone, then granted to the owner only, leaving
        // the file owner-only.
        configFile.setReadable(false, false);
        configFile.setWritable(false, false);
        configFile.setReadable(true, true);
        configFile.setWritable(true, true);
        final String[] command = {"node",
          new File(projectDir, "mobile-bootstrap.cjs").getAbsolutePath(),
          configFile.getAbsolutePath()};
        // startNode blocks for as long as Node runs; when it returns, its result is shown in the
        // message, which has no effect if the loading view was already removed.
        new Thread(() -> {
          nodeEntered = true;
          int code = startNode(command);
          updateMessage("播放器启动停止（" + code + "），请关闭后重新打开。");
        }, "LibreTV-node").start();
      }

      // Polls every 350 ms for up to 90 s; each probe can itself take up to 1 s to connect and 1.5
      // s to read. A recreated activity runs only this loop.
      long deadline = System.currentTimeMillis() + 90_000;
      while (System.currentTimeMillis() < deadline && !destroyed) {
        // A local copy keeps the null check and the probe on the same value.
        String candidate = token;
        if (candidate != null && probe(candidate)) {
          main.post(this::openPlayer);
          return;
        }
        Thread.sleep(350);
      }
      updateMessage("播放器启动时间较长。请关闭软件后重新打开；若仍失败，保留安装包用于检查。");
    } catch (Exception failure) {
      // Clearing these only when Node never started lets a later activity retry startup from
      // scratch.
      if (!nodeEntered) {
        STARTED.set(false);
        token = null;
      }
      Log.e("LibreTV", "Startup failure", failure);
      updateMessage("播放器准备失败，请检查手机剩余空间后重新打开。");
    }
  }

  private void unpack(File projectDir) throws Exception {
    // mkdirs returns false when the directory already exists, so isDirectory separates that case
    // from a real failure.
    if (!projectDir.mkdirs() && !projectDir.isDirectory()) throw new IOException("Project directory");
    // The trailing separator keeps a sibling such as backend-x2 from matching backend-x; an entry
    // such as ../a resolves outside the prefix and is rejected, as is an entry resolving to
    // projectDir itself.
    String prefix = projectDir.getCanonicalPath() + File.separator;
    long total = 0;
    int entries = 0;
    try (ZipInputStream zip = new ZipInputStream(getAssets().open("backend.zip"))) {
      ZipEntry entry;
      byte[] buffer = new byte[65536];
      while ((entry = zip.getNextEntry()) != null) {
        // Pre-increment makes the 16,001st entry throw.
        if (++entries > 16000) throw new IOException("Archive entry limit");
        File destination = new File(projectDir, entry.getName());
        if (!destination.getCanonicalPath().startsWith(prefix)) throw new IOException("Archive path");
        if (entry.isDirectory()) {
          if (!destination.mkdirs() && !destination.isDirectory()) throw new IOException("Archive directory");
          continue;
        }
        File parent = destination.getParentFile();
        if (!parent.mkdirs() && !parent.isDirectory()) throw new IOException("Archive parent");
        try (FileOutputStream out = new FileOutputStream(destination)) {
          int read;
          while ((read = zip.read(buffer)) != -1) {
            total += read;
            // The limit covers bytes written across all entries, checked before each write: once
            // the running total passes 268,435,456 bytes (256 MiB), extraction stops.
            if (total > 256L * 1024L * 1024L) throw new IOException("Archive size limit");
            out.write(buffer, 0, read);
          }
        }
      }
    }
    // A top-level server.js is the only content check before the marker is written.
    if (!new File(projectDir, "server.js").isFile()) throw new IOException("Incomplete archive");
    // Written after extraction; a partial first launch is never accepted as complete.
    try (FileOutputStream out = new FileOutputStream(new File(projectDir, ".complete"))) {
      out.write(1);
    }
  }

  /**
   * Sends the token as the cookie to /api/status and reports ready only on HTTP 200; refused
   * connections and timeouts count as not ready.
   */
  private static boolean probe(String expectedToken) {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(BASE + "/api/status").openConnection();
      connection.setConnectTimeout(1000);
      connection.setReadTimeout(1500);
      connection.setRequestProperty("Cookie", "libretv_mobile=" + expectedToken);
      return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
    } catch (IOException ignored) {
      return false;
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * Callable from any thread; the text is set on the main thread and dropped after destruction or
   * once the loading view is gone.
   */
  private void updateMessage(String message) {
    main.post(() -> { if (!destroyed && loading != null) loading.setText(message); });
  }

  /**
   * The WebView is created only inside the cookie callback, so the first page load already carries
   * the session cookie; the callback's success flag is not checked.
   */
  private void openPlayer() {
    if (destroyed) return;
    CookieManager cookies = CookieManager.getInstance();
    cookies.setAcceptCookie(true);
    cookies.setCookie(BASE, "libretv_mobile=" + token
      + "; Path=/; HttpOnly; SameSite=Strict", ok -> {
        if (destroyed) return;
        cookies.flush();
        web = new WebView(this);
        // This setting is static and applies to every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(false);
        web.setBackgroundColor(Color.TRANSPARENT);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setDatabaseEnabled(true);
        web.getSettings().setMediaPlaybackRequiresUserGesture(false);
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.getSettings().setSupportMultipleWindows(false);
        web.getSettings().setUserAgentString(web.getSettings().getUserAgentString() + " LibreTVAndroid/1");
        nativePlayer.setWeb(web);
        nativePlayer.setAuthentication(token);
        // Without web message listener support the page gets neither bridge, and only the
        // automatic update check remains.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
          // The allowed-origin set limits which pages get the object; the handler also requires
          // the main frame and the exact text check, and runs a user-triggered check, unlike the
          // automatic check(false) scheduled below.
          WebViewCompat.addWebMessageListener(web, "tvUpdates", Collections.singleton(BASE),
            (view, message, sourceOrigin, isMainFrame, reply) -> {
              if (isMainFrame && BASE.equals(sourceOrigin.toString()) && "check".equals(message.getData())) {
                updates.check(true);
              }
            });
          WebViewCompat.addWebMessageListener(web, "tvNative", Collections.singleton(BASE),
            (view, message, sourceOrigin, isMainFrame, reply) -> {
              if (isMainFrame && BASE.equals(sourceOrigin.toString())) {
                String data = message.getData();
                // Messages over 16,384 characters are ignored before parsing; JSON errors and
                // exceptions from the controller are swallowed.
                if (data != null && data.length() <= 16_384) {
                  try { nativePlayer.command(new JSONObject(data)); }
                  catch (Exception ignored) { /* Reject malformed local renderer messages. */ }
                }
              }
            });
        }
        web.setWebViewClient(new WebViewClient() {
          @Override public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            showMobileVersion(view, url);
          }
          @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            if ("http".equals(uri.getScheme()) && "127.0.0.1".equals(uri.getHost())
              && uri.getPort() == 8876) return false;
            if (request.isForMainFrame()
              && (("https".equals(uri.getScheme()) || "http".equals(uri.getScheme())))) {
              try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
              catch (Exception ignored) { }
            }
            return true;
          }
        });
        web.setWebChromeClient(new WebChromeClient() {
          @Override public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second custom view while one is shown is dismissed at once, keeping a single saved
            // callback and orientation.
            if (fullView != null) { callback.onCustomViewHidden(); return; }
            fullView = view;
            fullCallback = callback;
            oldOrientation = getRequestedOrientation();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            root.setPadding(0, 0, 0, 0);
            web.setVisibility(View.GONE);
            root.addView(view, new FrameLayout.LayoutParams(
              FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            getWindow().getDecorView().setSystemUiVisibility(
              View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
          }
          @Override public void onHideCustomView() { hideFullScreen(); }
        });
        // After the loading view is removed and nulled, later updateMessage calls change nothing.
        root.removeView(loading);
        loading = null;
        root.addView(web, new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        web.loadUrl(BASE + "/");
        // Automatic update check 12 s after the first load; onDestroy removes it if still pending.
        main.postDelayed(() -> { if (!destroyed) updates.check(false); }, 12_000);
      });
  }

  /**
   * After each load of a local page, reads the script asset and calls it as a function with the
   * quoted version name and the numeric version code, producing text like
   * (script)("2.16.12-mobile.12",12);.
   */
  private void showMobileVersion(WebView view, String url) {
    if (destroyed || url == null) return;
    Uri uri = Uri.parse(url);
    if (!("http".equals(uri.getScheme()) && "127.0.0.1".equals(uri.getHost())
      && uri.getPort() == 8876)) return;
    try (InputStream input = getAssets().open("mobile-ui.js");
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096];
      for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
      String script = new String(output.toByteArray(), StandardCharsets.UTF_8);
      view.evaluateJavascript("(" + script + ")("
        + JSONObject.quote(BuildConfig.VERSION_NAME) + ","
        + BuildConfig.VERSION_CODE + ");", null);
    } catch (IOException failure) {
      Log.e("LibreTV", "Version display asset", failure);
    }
  }

  /**
   * Returns at once when nothing is shown, so onDestroy can call it unconditionally; the WebView's
   * callback is told last, after the layout, orientation and system UI are restored.
   */
  private void hideFullScreen() {
    if (fullView == null) return;
    root.removeView(fullView);
    fullView = null;
    if (web != null) web.setVisibility(View.VISIBLE);
    setRequestedOrientation(oldOrientation);
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    root.requestApplyInsets();
    WebChromeClient.CustomViewCallback callback = fullCallback;
    if (callback != null) callback.onCustomViewHidden();
    fullCallback = null;
  }

  /**
   * Back presses go first to native fullscreen, then WebView fullscreen, then page history, and
   * only then to default handling.
   */
  @Override public void onBackPressed() {
    if (nativePlayer != null && nativePlayer.isFullscreen() && web != null) {
      // Let the web UI leave native fullscreen itself.
      web.evaluateJavascript(
        "window.dispatchEvent(new Event('tv-native-exit-fullscreen'))", null);
    } else if (fullView != null) {
      hideFullScreen();
    } else if (web != null && web.canGoBack()) {
      web.goBack();
    } else {
      super.onBackPressed();
    }
  }

  /**
   * The page gets the background event and every video element is paused before the WebView itself
   * is paused.
   */
  @Override protected void onPause() {
    if (updates != null) updates.onPause();
    if (nativePlayer != null) nativePlayer.pauseForBackground();
    if (web != null) {
      web.evaluateJavascript("window.dispatchEvent(new CustomEvent('tv-app-lifecycle',"
        + "{detail:{background:true}}));document.querySelectorAll('video').forEach(v=>v.pause())",
        null);
      web.onPause();
    }
    super.onPause();
  }

  /**
   * Reverses the pause order: the WebView resumes before the page gets the foreground event.
   */
  @Override protected void onResume() {
    super.onResume();
    if (nativePlayer != null) nativePlayer.resume();
    if (web != null) {
      web.onResume();
      web.evaluateJavascript("window.dispatchEvent(new CustomEvent('tv-app-lifecycle',"
        + "{detail:{background:false}}))", null);
    }
    if (updates != null) updates.onResume();
  }

  /**
   * destroyed is set first so the polling loop and queued callbacks stop; Node is not stopped, and
   * STARTED stays set, so a recreated activity only polls for it.
   */
  @Override protected void onDestroy() {
    destroyed = true;
    if (updates != null) updates.close();
    main.removeCallbacksAndMessages(null);
    hideFullScreen();
    if (nativePlayer != null) nativePlayer.release();
    if (web != null) {
      root.removeView(web);
      web.destroy();
      web = null;
    }
    super.onDestroy();
  }

  /**
   * Receives the argument array and blocks while Node runs; the returned int is shown to the user
   * when it returns.
   */
  private static native int startNode(String[] arguments);
}
