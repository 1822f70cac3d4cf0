package local.libretv.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;

import local.libretv.mobile.stubs.UpdateServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
  private static final Path TEST_FILES = Path.of("target/update-test");
  private static final String APK_URL = "https://updates.example/tv-updates/tv-update.apk";
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private static Path root;
  private static UpdateServer server;
  private byte[] apk;

  @Before public void start() throws Exception {
    apk = Files.readAllBytes(TEST_FILES.resolve("tv-update.apk"));
    if (server == null) {
      root = Files.createTempDirectory("updates");
      Files.createDirectories(root.resolve("tv-updates"));
      Files.write(root.resolve("tv-updates/tv-update.apk"), apk);
      server = new UpdateServer(root, TEST_FILES.resolve("server.p12"), "changeit".toCharArray());
    }
    server.requests().clear();
    controller = AppHost.launch();
    activity = controller.get();
    AppHost.openedWebView(activity);
  }

  @After public void stop() {
    controller.pause().stop().destroy();
  }

  @AfterClass public static void stopServer() {
    if (server != null) server.close();
  }

  private JSONObject manifest() throws Exception {
    StringBuilder hash = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hash.append(String.format("%02x", b));
    return new JSONObject().put("schemaVersion", 1).put("packageName", "local.libretv.mobile")
        .put("versionCode", 13).put("versionName", "2.16.13-mobile.13").put("sizeBytes", apk.length)
        .put("sha256", hash.toString()).put("minSdk", 28).put("apkUrl", APK_URL);
  }

  private void publish(JSONObject manifest) throws Exception {
    Files.writeString(root.resolve("tv-updates/latest.json"), manifest.toString());
  }

  private AppUpdateController updates() {
    return (AppUpdateController) AppHost.field(activity, "updates");
  }

  /** Waits for a dialog whose message contains text. */
  private AlertDialog dialog(String text) throws Exception {
    AppHost.runUntil(30_000, () -> {
      AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
      return shown != null && shown.isShowing() && shadowOf(shown).getMessage().toString().contains(text);
    });
    AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(String.valueOf(shown == null ? null : shadowOf(shown).getMessage()),
        shown != null && shadowOf(shown).getMessage().toString().contains(text));
    return shown;
  }

  /** The installed app and the downloaded archive share one signer, as the release key signs both. */
  private void signAsTheInstalledApp() throws Exception {
    SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
    shadowOf(signing).setSignatures(new Signature[] {new Signature("0102030405")});
    PackageManager packages = activity.getPackageManager();
    shadowOf(packages).getInternalMutablePackageInfo("local.libretv.mobile").signingInfo = signing;
    PackageInfo archive = packages.getPackageArchiveInfo(TEST_FILES.resolve("tv-update.apk").toString(), 0);
    archive.signingInfo = signing;
    File directory = new File(activity.getCacheDir(), "updates");
    for (String name : new String[] {"download.part.apk", "tv-update.apk"}) {
      shadowOf(packages).setPackageArchiveInfo(new File(directory, name).getAbsolutePath(), archive);
    }
  }

  @Test public void newerReleaseIsDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
    publish(manifest());
    signAsTheInstalledApp();
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    server.dropNextDownload();
    // The automatic check runs 12 s after the page loads.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
    dialog("新版：2.16.13-mobile.13").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertTrue(AppHost.runUntil(30_000, () -> shadowOf(activity).peekNextStartedActivity() != null));
    Intent install = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("content://local.libretv.mobile.updates/updates/tv-update.apk", install.getData().toString());
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertEquals(2, server.requests().stream().filter(p -> p.endsWith(".apk")).count());
  }

  @Test public void manualCheckAtTheSameVersionSaysSo() throws Exception {
    publish(manifest().put("versionCode", 12));
    updates().check(true);
    assertTrue(AppHost.runUntil(30_000,
        () -> "当前已是最新发布版本".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
  }

  @Test public void badManifestsAndPackagesEndInTheirMessageAndNoInstaller() throws Exception {
    signAsTheInstalledApp();
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    String integrity = "安装包完整性检查未通过";
    String noAnswer = "更新服务暂时没有响应";
    Object[][] cases = {
        {manifest().put("sha256", "0".repeat(64)), integrity},
        {manifest().put("sizeBytes", apk.length + 1), integrity},
        {manifest().put("apkUrl", APK_URL.replace("https:", "http:")), noAnswer},
        {manifest().put("schemaVersion", 2), noAnswer},
    };
    for (Object[] bad : cases) {
      publish((JSONObject) bad[0]);
      ShadowAlertDialog.reset();
      updates().check(true);
      AlertDialog shown = dialog(noAnswer.equals(bad[1]) ? noAnswer : "新版：");
      if (!noAnswer.equals(bad[1])) {
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog((String) bad[1]);
      }
      assertTrue(AppHost.runUntil(5_000,
          () -> !((java.util.concurrent.atomic.AtomicBoolean) AppHost.field(updates(), "busy")).get()));
      assertNull(shadowOf(activity).getNextStartedActivity());
    }
  }

  @Test public void missingInstallPermissionOpensTheUnknownSourcesScreen() throws Exception {
    publish(manifest());
    signAsTheInstalledApp();
    updates().check(true);
    dialog("新版：").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    dialog("允许此软件安装更新").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertNotNull(settings);
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:local.libretv.mobile", settings.getData().toString());
  }
}
