/*
 * At most once every three seconds while playing, tick copies a downscaled frame from the
 * TextureView and runs Chinese text recognition on it. It then scales the line boxes to fractions
 * of the frame and passes them to AutoAdPolicy, whose returned boxes become the regions exposed by
 * snapshot. A generation counter, raised by reset and suspend, lets a late recognition callback
 * see that its result is stale and drop it. Slow copies, slow or hung recognition, and three
 * consecutive failures set suspended, which stops scanning until reset runs.
 */
package local.libretv.mobile.player;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.TextureView;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Samples only the current TextureView and optionally sends it to on-device ML Kit OCR. */
public final class AutoAdDetector {
    private final AutoAdPolicy policy = new AutoAdPolicy();
    private TextRecognizer recognizer;
    /**
     * busy marks a recognition in flight, and suspended halts scanning until reset clears it.
     */
    private boolean enabled, closed, busy, suspended;
    private List<AutoAdPolicy.Box> regions = Collections.emptyList();
    private long generation, lastResult, lastScan;
    private String status = "关闭";
    private int failures, samples, slowCopies;
    private long recognitionMs, copyMs;

    public void configure(boolean on) { if (enabled == on) return; enabled = on; reset(); status = on ? "等待视频画面" : "关闭"; }
    public void reset() { generation++; regions = Collections.emptyList(); policy.reset(); lastResult = 0; if (!busy) lastScan = 0; failures = 0; slowCopies = 0; suspended = false; }
    /**
     * Raises generation only when there are regions to clear or the status changes, so repeated
     * calls from a paused tick do nothing. It does not set suspended itself.
     */
    public void suspend(String reason) { if (!regions.isEmpty() || !status.equals(reason)) { generation++; regions = Collections.emptyList(); policy.reset(); status = enabled ? reason : "关闭"; } }

    public void tick(TextureView source, boolean playing, String reason) {
        long now = SystemClock.elapsedRealtime();
        if (!enabled || closed) return;
        if (!playing) { suspend(reason); return; }
        // Regions from a result older than 5.5 seconds are dropped even if no new scan arrives.
        if (lastResult > 0 && now - lastResult > 5500) regions = Collections.emptyList();
        if (suspended) return;
        // A recognition still pending after six seconds is treated as hung.
        if (busy && now - lastScan > 6000) {
            suspended = true;
            suspend("检测响应较慢，已暂停自动处理");
            return;
        }
        if (busy || now - lastScan < 3000 || source == null || !source.isAvailable() || source.getWidth() < 16 || source.getHeight() < 16) return;
        lastScan = now;
        long epoch = generation;
        Bitmap bitmap = null;
        try {
            // Limits the longest side to 960 and the area to about 720 × 720 pixels, without
            // upscaling; both 1920 × 1080 and 1280 × 720 give 960 × 540.
            double scale = Math.min(1, Math.min(960d / Math.max(source.getWidth(), source.getHeight()), Math.sqrt(720d * 720d / ((double)source.getWidth() * source.getHeight()))));
            long copyStarted = SystemClock.elapsedRealtime();
            bitmap = source.getBitmap(Math.max(1, (int)(source.getWidth() * scale)), Math.max(1, (int)(source.getHeight() * scale)));
            copyMs = SystemClock.elapsedRealtime() - copyStarted;
            // Counts consecutive copies that take over 45 ms; a fast copy resets the count.
            slowCopies = copyMs > 45 ? slowCopies + 1 : 0;
            if (bitmap == null) { fail(); return; }
            if (slowCopies >= 2) { bitmap.recycle(); suspended = true; suspend("采样耗时较高，已暂停自动处理"); return; }
            final Bitmap sampled = bitmap;
            if (recognizer == null) recognizer = TextRecognition.getClient(new ChineseTextRecognizerOptions.Builder().build());
            // Set before process so that later ticks wait; the listener's finally clears it even
            // when the result is stale.
            busy = true;
            status = "正在自动检测";
            recognizer.process(InputImage.fromBitmap(sampled, 0)).addOnCompleteListener(task -> {
                try {
                    // A reset, suspend or close during recognition makes this result stale.
                    if (epoch != generation || !enabled || closed) return;
                    // Time since the copy started, minus the copy itself.
                    recognitionMs = SystemClock.elapsedRealtime() - copyStarted - copyMs;
                    samples++;
                    if (!task.isSuccessful()) { fail(); return; }
                    if (recognitionMs > 2500) {
                        suspended = true;
                        suspend("识别耗时较高，已暂停自动处理");
                        return;
                    }
                    ArrayList<AutoAdPolicy.Box> input = new ArrayList<>();
                    for (Text.TextBlock block : task.getResult().getTextBlocks()) for (Text.Line line : block.getLines()) {
                        // At most 64 lines are collected per frame.
                        if (input.size() >= 64) break;
                        Rect b = line.getBoundingBox();
                        if (b == null) continue;
                        int left = Math.max(0, b.left), top = Math.max(0, b.top);
                        // Clamped to the sampled bitmap before dividing, so each box lies within 0
                        // to 1.
                        int right = Math.min(sampled.getWidth(), b.right), bottom = Math.min(sampled.getHeight(), b.bottom);
                        input.add(new AutoAdPolicy.Box(line.getText(), left / (double)sampled.getWidth(), top / (double)sampled.getHeight(), (right - left) / (double)sampled.getWidth(), (bottom - top) / (double)sampled.getHeight()));
                    }
                    lastResult = SystemClock.elapsedRealtime();
                    regions = policy.update(input, lastResult);
                    failures = 0;
                    status = regions.isEmpty() ? "自动检测中，未确认广告" : "已自动处理 " + regions.size() + " 处广告";
                } finally {
                    busy = false;
                    sampled.recycle();
                }
            });
        } catch (RuntimeException | OutOfMemoryError e) {
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
            busy = false;
            fail();
        }
    }
    /**
     * Three failures in a row suspend scanning; a successful result resets the count.
     */
    private void fail() { failures++; regions = Collections.emptyList(); policy.reset(); status = failures >= 3 ? "检测连续失败，已暂停自动处理" : "自动检测暂未就绪"; if (failures >= 3) suspended = true; }
    public JSONObject snapshot() {
        JSONObject out = new JSONObject(); JSONArray boxes = new JSONArray();
        // JSON errors are swallowed, leaving whatever had been written so far.
        try { for (AutoAdPolicy.Box region : regions) boxes.put(new JSONObject().put("x", region.x).put("y", region.y).put("width", region.w).put("height", region.h)); out.put("status", status).put("regions", boxes).put("copyMs", copyMs).put("recognitionMs", recognitionMs).put("samples", samples); } catch (Exception ignored) {}
        return out;
    }
    /**
     * reset raises generation, so a pending callback discards its result after close.
     */
    public void close() { closed = true; enabled = false; reset(); if (recognizer != null) recognizer.close(); }
}
