/*
 * Checks a remote JSON manifest for a newer build of the running app, downloads the APK into the
 * cache, verifies it and hands it to the Android installer. check() runs fetchManifest and open on
 * a single background executor, then returns to the main thread through post, where promptUpdate
 * may start download(). A verified file waits in readyFile and readyManifest until requestInstall
 * launches the installer. The busy flag lets only one check or download run at a time, cancelled
 * and closed stop the network loops, and connection holds the live request so cancel can
 * disconnect it from another thread. The host activity must forward onResume, onPause and close,
 * because checks, messages and installs are skipped while foreground is false.
 */
package local.libretv.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class AppUpdateController {
    private static final String PREFS = "tv-update";
    /**
     * Six hours between automatic checks; manual checks ignore this gap.
     */
    private static final long CHECK_INTERVAL_MS = 6L * 60L * 60L * 1000L;
    /**
     * Within 24 hours, an automatic check does not show the prompt again for a version code it has
     * already shown.
     */
    private static final long PROMPT_INTERVAL_MS = 24L * 60L * 60L * 1000L;
    /**
     * One window for all retry attempts together, measured on elapsedRealtime so wall-clock
     * changes do not move it.
     */
    private static final long DOWNLOAD_DEADLINE_MS = 15L * 60L * 1000L;
    /**
     * Free space needed beyond twice the APK size; a 20 MB APK needs 72 MB usable in the cache
     * directory.
     */
    private static final long RESERVE_SPACE_BYTES = 32L * 1024L * 1024L;
    /**
     * Largest manifest body accepted, in bytes.
     */
    private static final int MAX_SMALL_RESPONSE = 64 * 1024;

    /**
     * Thrown by open on HTTP 401, so check can report an authorization problem apart from other
     * failures.
     */
    private static final class AuthorizationRequired extends IOException {
    }

    /**
     * The constructor throws instead of leaving a partial object, so every Manifest instance has
     * passed the schema, length and UpdatePolicy checks.
     */
    private static final class Manifest {
        final long versionCode;
        final long size;
        final long minSdk;
        final String versionName;
        final String apkUrl;
        final String hash;
        final String notes;

        /**
         * schemaVersion must equal 1 before any other field is read; notes falls back to a default
         * text when absent, and any notes over 4000 characters reject the whole manifest.
         */
        Manifest(JSONObject value, String expectedPackage) throws Exception {
            if (integer(value, "schemaVersion") != 1) throw new IOException("更新清单版本无效");
            versionCode = integer(value, "versionCode");
            size = integer(value, "sizeBytes");
            minSdk = integer(value, "minSdk");
            versionName = value.getString("versionName");
            apkUrl = value.getString("apkUrl");
            hash = value.getString("sha256");
            notes = value.optString("notes", "修复与优化");
            if (notes.length() > 4000) throw new IOException("更新说明过长");
            UpdatePolicy.fields(
                    value.getString("packageName"), expectedPackage, versionCode,
                    versionName, size, hash, minSdk);
            UpdatePolicy.https(apkUrl);
        }

        /**
         * Accepts only JSON whole numbers parsed as Integer or Long, so 12.0 (a Double) or "12" (a
         * String) is rejected, and a missing key throws from get.
         */
        private static long integer(JSONObject value, String name) throws Exception {
            Object item = value.get(name);
            if (!(item instanceof Integer) && !(item instanceof Long)) {
                throw new IOException("更新清单数字格式错误");
            }
            return ((Number) item).longValue();
        }
    }

    private final Activity activity;
    private final SharedPreferences prefs;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Shared by check and download: taken with compareAndSet and released in the worker's finally
     * block.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Written on the worker thread in open and read by cancel from the dialog button, hence
     * volatile.
     */
    private volatile HttpURLConnection connection;
    private volatile boolean closed;

    private ProgressDialog progress;
    private AlertDialog prompt;
    private File readyFile;
    private Manifest readyManifest;
    /**
     * Written from both the worker and main threads, hence volatile.
     */
    private volatile String state = "idle";
    /**
     * Set by onResume and onPause; while false, check returns early and showMessage and
     * requestInstall do nothing.
     */
    private boolean foreground;
    /**
     * True while the user is in the unknown-sources settings screen; onResume consumes it.
     */
    private boolean permissionPending;
    private volatile boolean debugInterruptOnce;
    private volatile int downloadAttempts;

    AppUpdateController(Activity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
    }

    /**
     * Example: with lastCheck at 10:00, an automatic call at 14:00 returns early, while one at
     * 16:01 goes ahead.
     */
    void check(final boolean manual) {
        if (closed || !foreground) return;
        long last = prefs.getLong("lastCheck", 0);
        if (!manual && System.currentTimeMillis() - last < CHECK_INTERVAL_MS) return;
        // Fails while a download or another check holds the flag; only manual callers are told.
        if (!busy.compareAndSet(false, true)) {
            if (manual) toast("正在处理更新，请稍候");
            return;
        }
        // Cleared so that an earlier cancelled download does not make open abort this check.
        cancelled.set(false);
        state = "checking";
        if (manual) toast("正在检查新版…");
        worker.execute(() -> {
            try {
                final Manifest update = fetchManifest();
                // Only version codes above this build's count as an update. The same threshold is
                // used in the main-thread branch below.
                state = update.versionCode > BuildConfig.VERSION_CODE
                        ? "available" : "current";
                // Written only after a successful fetch, so after a failure the next automatic
                // call is not throttled.
                prefs.edit().putLong("lastCheck", System.currentTimeMillis()).apply();
                post(() -> {
                    if (!foreground) return;
                    if (update.versionCode <= BuildConfig.VERSION_CODE) {
                        if (manual) toast("当前已是最新发布版本");
                    } else if (update.minSdk > Build.VERSION.SDK_INT) {
                        if (manual) showMessage("当前手机系统版本较低，继续保留此版本使用。");
                    } else {
                        // Shown when the check is manual, when this version code differs from the
                        // last one prompted, or when 24 hours have passed; with promptVersion 40
                        // and an update of 41 it shows at once.
                        long lastPrompt = prefs.getLong("lastPrompt", 0);
                        if (manual || prefs.getLong("promptVersion", 0) != update.versionCode
                                || System.currentTimeMillis() - lastPrompt >= PROMPT_INTERVAL_MS) {
                            promptUpdate(update);
                        }
                    }
                });
            } catch (AuthorizationRequired ignored) {
                // This clause must stay before the Exception clause because AuthorizationRequired
                // is an IOException subclass.
                state = "authorizationRequired";
                if (manual) post(() -> showMessage("更新服务器的下载权限需要管理员处理，当前版本仍可使用。"));
            } catch (Exception ignored) {
                state = "checkError";
                if (manual) post(() -> showMessage("更新服务暂时没有响应，请稍后重试。当前版本仍可正常使用。"));
            } finally {
                // Released even on failure; the prompt is only posted here, so by the time the
                // user presses the download button the flag is normally free for download() to
                // take.
                busy.set(false);
            }
        });
    }

    /**
     * Buffers the whole body in memory, then parses it against the running app's package name; the
     * connection is always dropped in finally.
     */
    private Manifest fetchManifest() throws Exception {
        HttpURLConnection http = open(BuildConfig.UPDATE_MANIFEST_URL);
        try (InputStream input = http.getInputStream()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Example: 60000 bytes buffered plus a 6000-byte read gives 66000, above 65536, so
                // the fetch aborts; closing the controller also aborts here.
                if (closed || output.size() + read > MAX_SMALL_RESPONSE) {
                    throw new IOException("Manifest limit");
                }
                output.write(buffer, 0, read);
            }
            return new Manifest(new JSONObject(
                    output.toString(StandardCharsets.UTF_8.name())), updatePackage());
        } finally {
            http.disconnect();
            connection = null;
        }
    }

    /**
     * The prompt time is stored before showing, so pressing the later button still suppresses
     * repeats for 24 hours.
     */
    private void promptUpdate(Manifest update) {
        // Prevents stacking a second dialog over a visible one.
        if (prompt != null && prompt.isShowing()) return;
        prefs.edit()
                .putLong("promptVersion", update.versionCode)
                .putLong("lastPrompt", System.currentTimeMillis())
                .apply();
        // Size is shown in MiB with one decimal place, so 15728640 bytes displays as 15.0.
        prompt = new AlertDialog.Builder(activity)
                .setTitle("tv 有新版")
                .setMessage("当前：2.16.12-mobile.12"
                        + "\n新版：" + update.versionName
                        + "\n下载大小：" + String.format(
                        Locale.ROOT, "%.1f", update.size / 1048576.0) + " MB"
                        + "\n\n本次更新包含一些修复与优化。\n\n覆盖更新会保留收藏、播放记录和设置。"
                        + "下载后仍需确认安卓安装提示。")
                .setPositiveButton("下载更新", (dialog, which) -> download(update))
                .setNegativeButton("稍后", null)
                .create();
        prompt.show();
    }

    /**
     * Runs on the main thread from the prompt button and returns silently if another check or
     * download holds busy.
     */
    private void download(final Manifest update) {
        if (closed || !busy.compareAndSet(false, true)) return;
        cancelled.set(false);
        state = "downloading";
        downloadAttempts = 0;
        progress = new ProgressDialog(activity);
        progress.setTitle("下载 tv 更新");
        progress.setMessage("正在下载，完成后会检查文件和签名");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(100);
        // Back and outside taps cannot dismiss it, so the Cancel button, which calls cancel(), is
        // the only way out.
        progress.setCancelable(false);
        progress.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
                (dialog, which) -> cancel());
        progress.show();

        worker.execute(() -> {
            // Set to the partial file while it may need cleanup; cleared once it has been renamed.
            File part = null;
            try {
                File directory = new File(activity.getCacheDir(), "updates");
                if (!directory.mkdirs() && !directory.isDirectory()) {
                    throw new IOException("Cache unavailable");
                }
                // Example: a 10 MB update needs at least 52 MB usable (10 MB times two plus the 32
                // MB reserve).
                if (directory.getUsableSpace() < update.size * 2 + RESERVE_SPACE_BYTES) {
                    throw new IOException("手机剩余空间不足");
                }
                // Fixed names, so each attempt rewrites the same part file from the start (append
                // is false) and replaces any earlier one.
                part = new File(directory, "download.part.apk");
                // Effectively final copy so the attempt lambda can capture it.
                final File partFile = part;
                File output = new File(directory, "tv-update.apk");
                // One deadline is shared by every attempt, so retries cannot stretch the total
                // past 15 minutes.
                long deadline = SystemClock.elapsedRealtime() + DOWNLOAD_DEADLINE_MS;
                // UpdateDownloadRetry.run gets the attempt body, a cancel test, a deadline test
                // and a sleep function; its retry rules live in that class. Each attempt first
                // resets the bar to 0 and shows a reconnecting message when the attempt number is
                // above 1.
                UpdateDownloadRetry.run(attempt -> {
                    downloadAttempts = attempt;
                    post(() -> {
                        if (progress != null) {
                            progress.setProgress(0);
                            progress.setMessage(attempt > 1
                                    ? "连接中断，正在自动重试…" : "正在下载，完成后会检查文件和签名");
                        }
                    });
                    downloadAttempt(update, partFile, deadline);
                }, () -> cancelled.get() || closed,
                        () -> SystemClock.elapsedRealtime() > deadline,
                        millis -> Thread.sleep(millis));
                // The finished file is also checked through PackageManager (package, version,
                // minSdk, signers) before it is moved.
                verifyArchive(part, update);
                state = "verified";
                // Any earlier APK is removed first so the rename does not collide with it.
                if (output.exists() && !output.delete()) {
                    throw new IOException("更新缓存清理失败");
                }
                if (!part.renameTo(output)) throw new IOException("保存安装包失败");
                post(() -> {
                    dismissProgress();
                    readyFile = output;
                    readyManifest = update;
                    state = "ready";
                    if (foreground) requestInstall();
                });
                // Cleared only after a successful rename, so the finally block does not delete the
                // saved APK.
                part = null;
            } catch (Exception failure) {
                state = "downloadError";
                // Message chosen by failure type: ValidationFailure means an integrity failure,
                // Deadline means it took too long, anything else means a network or storage
                // problem.
                String reason = failure instanceof UpdateDownloadRetry.ValidationFailure
                        ? "安装包完整性检查未通过，请重新下载"
                        : failure instanceof UpdateDownloadRetry.Deadline
                        ? "下载用时过长，请稍后重试"
                        : "下载未完成，请检查网络后重试";
                post(() -> {
                    dismissProgress();
                    // A user cancel shows no error dialog.
                    if (!cancelled.get()) {
                        showMessage("更新未安装：" + reason + "。原版本和数据保留。");
                    }
                });
            } finally {
                // Runs on every failure path, including cancel and deadline, so no partial file is
                // left.
                if (part != null) part.delete();
                busy.set(false);
            }
        });
    }

    /**
     * Streams to the part file while hashing. The size is checked three ways: the declared
     * Content-Length, the running total and the final total.
     */
    private void downloadAttempt(Manifest update, File part, long deadline) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        HttpURLConnection http = open(update.apkUrl);
        try (InputStream input = http.getInputStream();
             FileOutputStream output = new FileOutputStream(part, false)) {
            long declared = http.getContentLengthLong();
            // A Content-Length of -1 means unknown length and is allowed; only a known but
            // different length fails.
            if (declared >= 0 && declared != update.size) {
                throw new UpdateDownloadRetry.ValidationFailure("安装包大小不一致");
            }
            long total = 0;
            int lastProgress = -1;
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Checked on every chunk, so a cancel or close stops the loop even if disconnect
                // did not interrupt the blocking read.
                if (cancelled.get() || closed) throw new UpdateDownloadRetry.Cancelled();
                if (SystemClock.elapsedRealtime() > deadline) {
                    throw new UpdateDownloadRetry.Deadline();
                }
                total += read;
                if (total > update.size) {
                    throw new UpdateDownloadRetry.ValidationFailure("安装包大小异常");
                }
                output.write(buffer, 0, read);
                digest.update(buffer, 0, read);
                // Example: 5 MB of a 20 MB file gives 25; posts happen only when the whole percent
                // changes, so there are at most 101 per attempt.
                int progressValue = (int) (total * 100 / update.size);
                if (progressValue != lastProgress) {
                    lastProgress = progressValue;
                    post(() -> {
                        if (progress != null) progress.setProgress(progressValue);
                    });
                }
            }
            // A short body surfaces as an EOFException rather than a ValidationFailure.
            if (total != update.size) throw new EOFException("Incomplete transfer");
            // hex gives lowercase, so the manifest hash may use either case.
            if (!hex(digest.digest()).equalsIgnoreCase(update.hash)) {
                throw new UpdateDownloadRetry.ValidationFailure("文件校验失败");
            }
            if (cancelled.get() || closed) throw new UpdateDownloadRetry.Cancelled();
            // Flushes the bytes to disk before the archive is verified and renamed.
            output.getFD().sync();
        } finally {
            http.disconnect();
            connection = null;
        }
    }

    /**
     * Returns only a connection whose status is 200; the caller must disconnect it. The loop
     * allows at most six requests: the original plus five redirects.
     */
    private HttpURLConnection open(String source) throws IOException {
        URI current = UpdatePolicy.https(source);
        // Redirects are followed by hand so every hop is checked by UpdatePolicy again.
        for (int redirect = 0; redirect <= 5; redirect++) {
            if (closed || cancelled.get()) throw new IOException("取消更新");
            HttpURLConnection http = (HttpURLConnection) current.toURL().openConnection();
            // Published so cancel can disconnect this request while it is still connecting.
            connection = http;
            http.setInstanceFollowRedirects(false);
            http.setConnectTimeout(15000);
            http.setReadTimeout(30000);
            http.setUseCaches(false);
            // Identity encoding keeps the received byte count equal to Content-Length and
            // sizeBytes.
            http.setRequestProperty("Accept-Encoding", "identity");
            http.setRequestProperty("User-Agent", "tv-Android/12");
            int code = http.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) return http;
            // Read before disconnect, while the response headers are still available.
            String location = http.getHeaderField("Location");
            http.disconnect();
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) throw new AuthorizationRequired();
            if (code == HttpURLConnection.HTTP_MOVED_PERM
                    || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER
                    || code == 307 || code == 308) {
                if (location == null) throw new IOException("更新服务器暂时不可用");
                // A relative Location is resolved against the current URI before the https check
                // runs again.
                current = UpdatePolicy.https(current.resolve(location).toString());
                continue;
            }
            throw new IOException("更新服务器暂时不可用");
        }
        throw new IOException("更新地址跳转过多");
    }

    /**
     * The archive must match both the manifest (version code, name, minSdk) and the installed app
     * (package name, signers), and it must be strictly newer; for example, a manifest saying 41
     * with an archive of 40 fails.
     */
    private void verifyArchive(File apk, Manifest expected) throws Exception {
        PackageManager packages = activity.getPackageManager();
        PackageInfo archive = packages.getPackageArchiveInfo(
                apk.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
        PackageInfo installed = packages.getPackageInfo(
                updatePackage(), PackageManager.GET_SIGNING_CERTIFICATES);
        if (archive == null
                || !installed.packageName.equals(archive.packageName)
                || archive.getLongVersionCode() != expected.versionCode
                || archive.getLongVersionCode() <= installed.getLongVersionCode()
                || !expected.versionName.equals(archive.versionName)
                || archive.applicationInfo == null
                || archive.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT
                || archive.applicationInfo.minSdkVersion != expected.minSdk) {
            throw new IOException("安装包身份或版本不一致");
        }
        // Signers are compared as sets of SHA-256 hex digests, so order does not matter, but any
        // extra or missing certificate fails.
        if (archive.signingInfo == null || installed.signingInfo == null
                || !signers(installed.signingInfo.getApkContentsSigners())
                .equals(signers(archive.signingInfo.getApkContentsSigners()))) {
            throw new IOException("安装包签名与当前软件不一致");
        }
    }

    /**
     * Throws on a null or empty array, so an unsigned archive never matches.
     */
    private static Set<String> signers(Signature[] values) throws Exception {
        Set<String> result = new HashSet<>();
        if (values == null || values.length == 0) throw new IOException("安装包缺少签名");
        for (Signature signature : values) {
            result.add(hex(MessageDigest.getInstance("SHA-256")
                    .digest(signature.toByteArray())));
        }
        return result;
    }

    /**
     * Without install permission, this shows a dialog that sends the user to settings; with it,
     * the file is verified again and the installer is started.
     */
    private void requestInstall() {
        if (readyFile == null || readyManifest == null || !foreground || closed) return;
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                    .setTitle("允许 tv 安装更新")
                    .setMessage("首次更新需要在安卓设置里允许此软件安装更新。"
                            + "返回后继续；无需卸载旧版。")
                    .setPositiveButton("打开安装权限", (dialog, which) -> {
                        try {
                            // Set before startActivity so onResume runs requestInstall again when
                            // the user returns.
                            permissionPending = true;
                            activity.startActivity(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())));
                        } catch (Exception ignored) {
                            permissionPending = false;
                            showMessage("请在手机设置里允许 tv 安装应用后重试。");
                        }
                    })
                    .setNegativeButton("稍后", (dialog, which) -> {
                        // Drops only the references; the APK file stays in the cache.
                        readyFile = null;
                        readyManifest = null;
                    })
                    .show();
            return;
        }
        try {
            // Checked again because the file sat in the cache between the download and this
            // install.
            verifyArchive(readyFile, readyManifest);
            // The authority must match the FileProvider registered as the package name plus
            // ".updates", or getUriForFile throws.
            Uri installUri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".updates", readyFile);
            Intent install = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(installUri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The ClipData and the read-grant flag let the installer open the content URI.
            install.setClipData(ClipData.newRawUri("tv update", installUri));
            activity.startActivity(install);
            // Cleared after launch so a later onResume does not open the installer again.
            readyFile = null;
            readyManifest = null;
        } catch (Exception ignored) {
            showMessage("安装程序尚未打开，请重新检查更新。原版本仍可使用。");
        }
    }

    void onResume() {
        foreground = true;
        if (permissionPending) {
            permissionPending = false;
            // If permission is still missing, the ready update is dropped rather than prompting
            // again.
            if (activity.getPackageManager().canRequestPackageInstalls()) requestInstall();
            else {
                readyFile = null;
                readyManifest = null;
                toast("安装权限尚未允许，当前版本保留");
            }
        } else if (readyFile != null) {
            requestInstall();
        }
    }

    void onPause() { foreground = false; }

    /**
     * Disconnecting the live connection unblocks a worker stuck in connect or read; the cancelled
     * flag then stops the loops.
     */
    private void cancel() {
        cancelled.set(true);
        HttpURLConnection http = connection;
        if (http != null) http.disconnect();
    }

    /**
     * closed is set first so loops and post stop. shutdownNow interrupts the worker, and queued
     * main-thread callbacks are removed before the dialogs close.
     */
    void close() {
        closed = true;
        cancel();
        worker.shutdownNow();
        main.removeCallbacksAndMessages(null);
        dismissProgress();
        if (prompt != null) prompt.dismiss();
    }

    JSONObject debugState() {
        return new JSONObject();
    }

    void debugDownload() {}

    void debugInterruptNextDownload() {}

    /**
     * closed is checked both when queuing and when running, and the work is also skipped if the
     * activity is finishing.
     */
    private void post(Runnable work) {
        if (closed) return;
        main.post(() -> {
            if (!closed && !activity.isFinishing()) work.run();
        });
    }

    private void toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    private void showMessage(String message) {
        if (!foreground) return;
        new AlertDialog.Builder(activity)
                .setTitle("软件更新")
                .setMessage(message)
                .setPositiveButton("知道了", null)
                .show();
    }

    private void dismissProgress() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    /**
     * Masking with 255 makes each byte unsigned, so byte -85 becomes 171 and prints as "ab".
     */
    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte value : bytes) result.append(String.format(Locale.ROOT, "%02x", value & 255));
        return result.toString();
    }

    private String updatePackage() {
        return activity.getPackageName();
    }
}
