/*
 * Tracks one app-update download through Android's DownloadManager, storing its id and a manifest
 * JSON string in SharedPreferences so the job outlives the process. enqueue starts a download only
 * when no id is stored. query, openCompleted and remove all work from that stored id. remove
 * cancels the system download and clears both keys, which is what lets a later enqueue run.
 */
package local.libretv.mobile;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

final class UpdateDownloadJob {
    private final Context context;
    private final SharedPreferences prefs;
    private final DownloadManager manager;

    UpdateDownloadJob(Context context, SharedPreferences prefs) {
        this.context = context.getApplicationContext();
        this.prefs = prefs;
        this.manager = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * -1 marks "no job"; every caller treats any negative value as absent.
     */
    long id() {
        return prefs.getLong("downloadId", -1L);
    }

    String manifest() {
        return prefs.getString("downloadManifest", "");
    }

    void enqueue(String url, String manifestJson, int versionCode) throws Exception {
        // Only one job at a time: any stored id of 0 or more blocks a new request until remove
        // clears it.
        if (id() >= 0L) throw new IOException("已有更新下载任务");
        if (manager == null) throw new IOException("系统下载服务不可用");
        // A random UUID in the file name keeps each download apart from files left by earlier jobs
        // in the same directory.
        DownloadManager.Request request = new DownloadManager.Request(
            Uri.parse(UpdatePolicy.https(url).toString()))
            .setTitle("TV 应用更新")
            .setDescription("可继续使用软件，下载完成后返回校验安装")
            .setMimeType("application/octet-stream")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .setAllowedOverRoaming(false)
            .addRequestHeader("User-Agent", "tv-Android/" + versionCode)
            .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS,
                "tv-update-" + UUID.randomUUID() + ".download");
        long id = manager.enqueue(request);
        // 无法持久化任务 id 时撤销下载，避免遗留无人跟踪的任务
        if (!prefs.edit().putLong("downloadId", id).putString("downloadManifest", manifestJson).commit()) {
            manager.remove(id);
            throw new IOException("保存下载任务失败");
        }
    }

    Snapshot query() throws IOException {
        long id = id();
        if (id < 0L || manager == null) throw new IOException("下载任务不存在");
        // A missing row means the system dropped the job while its id stayed stored;
        // try-with-resources closes the cursor on every path.
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
            if (cursor == null || !cursor.moveToFirst()) throw new IOException("下载任务已被系统移除");
            // Copies the three values out so the caller never holds the cursor after it closes.
            return new Snapshot(cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)),
                cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)),
                cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
        }
    }

    InputStream openCompleted() throws IOException {
        if (manager == null || id() < 0L) throw new IOException("下载任务不存在");
        // Closing the returned stream also closes the file descriptor, so the caller owns it and
        // must close it.
        return new ParcelFileDescriptor.AutoCloseInputStream(manager.openDownloadedFile(id()));
    }

    void remove() throws IOException {
        long id = id();
        if (id >= 0L) {
            if (manager == null) throw new IOException("系统下载服务不可用");
            manager.remove(id);
        }
        // Runs even when no id was stored, and commit is synchronous, so a failed clear shows up
        // as an exception.
        if (!prefs.edit().remove("downloadId").remove("downloadManifest").commit()) throw new IOException("清理下载任务失败");
    }

    /**
     * status and reason hold DownloadManager column codes; bytes is the byte count downloaded so
     * far.
     */
    static final class Snapshot {
        final int status;
        final int reason;
        final long bytes;

        Snapshot(int status, int reason, long bytes) {
            this.status = status;
            this.reason = reason;
            this.bytes = bytes;
        }
    }
}
