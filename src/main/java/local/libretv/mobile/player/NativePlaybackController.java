/*
 * Runs an ExoPlayer behind a WebView and drives it from JSON commands sent by the page, and
 * reports player state back to the page as a JavaScript CustomEvent. Commands pass through
 * command, which checks the session token, loads media, and forwards play, seek, layout and
 * configuration requests. HLS playlists go through a local proxy that alone receives the session
 * cookie. A half-second tick reads decoder counters, sizes the video surface and runs monitor,
 * which watches dropped frames and device heat to turn GPU upscaling and resolution caps up or
 * down through applyPolicy. Command handling, player listeners and the tick share state through
 * fields, and release makes every later command a no-op.
 */
package local.libretv.mobile.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.Effect;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.ResolvingDataSource;
import androidx.media3.effect.LanczosResample;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class NativePlaybackController {
    private final Activity activity;
    private final FrameLayout root;
    private final Handler main = new Handler(Looper.getMainLooper());
    private WebView web;
    private ExoPlayer player;
    private DefaultTrackSelector tracks;
    private FrameLayout videoViewport;
    private TextureView texture;
    private String authentication;
    /**
     * Empty until a load succeeds and again after release; emit sends nothing while it is empty,
     * and every command other than load must repeat this exact value.
     */
    private String session = "";
    /**
     * effect holds the label of the active video effect chain; the no-enhancement label is the
     * initial value and the value applyPolicy writes when no upscale size applies, and other code
     * compares against it to tell whether an effect is on.
     */
    private String decoder = "未知", mode = "auto", level = "original", effect = "原画", notice = "";
    /**
     * fallbackUsed is set by the first player error while an effect is active and stays true until
     * the next load, blocking further upgrades; background keeps playback from starting while the
     * app is in the background.
     */
    private boolean enabled, fallbackUsed, released, full, background, blockAd;
    /**
     * width and height hold the source video size and stay zero until a format with a positive
     * size arrives; frameCount counts rendered plus dropped buffers.
     */
    private int width, height, oldOrientation, frameCount = 0, dropped = 0;
    /**
     * lastWindow starts each ten-second monitoring window, stableSince marks the last moment
     * playback was paused, bad or hot, and safetyUntil keeps enhancement off for sixty seconds
     * after a safety downgrade.
     */
    private long lastWindow, lastUpgrade, stableSince, safetyUntil;
    /**
     * offsetUs and offsetFrames sum frame-processing offsets so emit can report their mean;
     * windowFrames and windowDropped snapshot the counters at the start of the current window.
     */
    private long offsetUs, offsetFrames, windowFrames, windowDropped;
    private int badWindows;
    private boolean haveCurrentFrames;
    private String fitMode = "contain";
    private int normalBackground = Color.rgb(11, 18, 32);
    /**
     * Width-to-height ratio of the picture as displayed, after pixel aspect and rotation; 16:9
     * until a format is read.
     */
    private float displayAspect = 16f / 9f;
    /**
     * Repeats every 500 ms until release or until stopPlayer removes it; decoder counters are read
     * only after the first frame renders, so before that dropped keeps the totals added by
     * onDroppedVideoFrames.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (released || player == null) return;
            DecoderCounters counters = player.getVideoDecoderCounters();
            if (counters != null && haveCurrentFrames) {
                counters.ensureUpdated();
                frameCount = counters.renderedOutputBufferCount + counters.droppedBufferCount;
                dropped = counters.droppedBufferCount;
            }
            readSourceSize(); monitor(); emit("state");
            main.postDelayed(this, 500);
        }
    };

    public NativePlaybackController(Activity activity, FrameLayout root) { this.activity = activity; this.root = root; }
    public void setWeb(WebView value) { web = value; }
    /**
     * The value is sent as a cookie only to the local proxy, through the data source resolver in
     * ensurePlayer.
     */
    public void setAuthentication(String value) { authentication = value; }

    @SuppressLint("UnsafeOptInUsageError")
    public void command(JSONObject raw) {
        // Before a WebView is attached, or once released, every command is ignored.
        if (released || web == null) return;
        String name = raw.optString("command"), requestedSession = raw.optString("session");
        // Session tokens must be 16 to 64 characters; load may start a new session, while any
        // other command tagged with a different session has no effect.
        if (requestedSession.length() < 16 || requestedSession.length() > 64) return;
        if (!"load".equals(name) && !requestedSession.equals(session)) return;
        try {
            switch (name) {
                case "load": {
                    Uri uri = Uri.parse(raw.optString("url"));
                    if (!validMediaUri(uri)) { emit("error"); return; }
                    // Resets all per-item counters and monitoring windows so drop ratios and
                    // decoder names from the previous item do not carry over.
                    session = requestedSession; blockAd = raw.optBoolean("blockAd"); fallbackUsed = false; decoder = "未知"; frameCount = 0; dropped = 0; haveCurrentFrames = false; height = 0; width = 0;
                    notice = ""; offsetUs = 0; offsetFrames = 0; windowFrames = 0; windowDropped = 0; badWindows = 0; lastWindow = stableSince = SystemClock.elapsedRealtime();
                    // Rate is clamped to 0.25–4, so 10 becomes 4, and is normal speed when absent.
                    ensurePlayer(); player.stop(); player.clearMediaItems(); player.setPlaybackSpeed(raw.has("rate") ? (float) bounded(raw, "rate", .25, 4) : 1f);
                    // Type detection uses only the lowercased path, so a query string does not
                    // hide the .m3u8 or .mpd suffix.
                    String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
                    MediaItem.Builder item = new MediaItem.Builder().setUri(uri);
                    if (path.endsWith(".m3u8")) {
                        // HLS playlists go through the local proxy
                        if (!isTestFixture(uri)) item.setUri("http://127.0.0.1:8876/api/proxy?url=" + Uri.encode(uri.toString()));
                        // The full original URL is percent-encoded into the url parameter, and the
                        // MIME type is set explicitly because the proxy path no longer ends in
                        // .m3u8.
                        item.setMimeType(MimeTypes.APPLICATION_M3U8);
                    }
                    if (path.endsWith(".mpd")) item.setMimeType(MimeTypes.APPLICATION_MPD);
                    // Playback starts only in the foreground; the tick is removed before being
                    // posted so repeated loads never run two tick loops.
                    player.setMediaItem(item.build()); player.prepare(); player.setPlayWhenReady(!background); main.removeCallbacks(tick); main.post(tick); break;
                }
                // A play request while in the background is ignored.
                case "play": if (player != null && !background) { player.play(); emit("playing"); } break;
                case "pause": if (player != null) { player.pause(); emit("pause"); } break;
                // Position comes in seconds, clamped to 0–864000, and is converted to
                // milliseconds.
                case "seek": if (player != null) player.seekTo((long) (bounded(raw, "position", 0, 864000) * 1000)); break;
                case "rate": if (player != null) player.setPlaybackSpeed((float) bounded(raw, "value", .25, 4)); break;
                case "volume": if (player != null) player.setVolume((float) bounded(raw, "value", 0, 1)); break;
                case "bounds": updateBounds(raw); break;
                case "configure":
                    String nextMode = raw.optString("mode", "auto"), nextLevel = raw.optString("enhancement", "original");
                    // An unknown mode or level aborts the whole configure command without changing
                    // anything.
                    if (!Arrays.asList("auto", "smooth", "quality", "manual").contains(nextMode)) return;
                    if (!Arrays.asList("original", "1080", "1440", "2160").contains(nextLevel)) return;
                    // Resetting stableSince restarts the sixty-second wait before auto mode may
                    // enable upscaling.
                    mode = nextMode; level = nextLevel; enabled = raw.optBoolean("enabled"); stableSince = SystemClock.elapsedRealtime(); applyPolicy(false); break;
                case "fullscreen": fullscreen(raw.optBoolean("enabled")); break;
                // Clearing the session stops all further emits until the next load.
                case "release": stopPlayer(); session = ""; break;
                case "testRepeat": break;
            }
        } catch (Exception e) {
            // Any exception from a command is reported to the page as an error with a notice
            // instead of propagating.
            notice = "原生播放异常，请关闭硬解实验恢复兼容播放"; emit("error");
        }
    }

    // Only plain http(s) URLs without credentials that do not point at local or private hosts
    private static boolean validMediaUri(Uri uri){
        if(isTestFixture(uri)) return true;
        String scheme = uri.getScheme(), host = uri.getHost();
        // A scheme other than http or https, a missing host, or embedded user info rejects the URI
        // before the host checks.
        if((!"http".equals(scheme) && !"https".equals(scheme)) || host == null || uri.getUserInfo() != null) return false;
        host = host.toLowerCase(Locale.ROOT);
        return !host.equals("localhost") && !host.equals("::1") && !host.startsWith("127.") && !host.startsWith("10.") && !host.startsWith("192.168.") && !host.equals("0.0.0.0");
    }

    private double bounded(JSONObject value, String name, double min, double max) {
        // Missing, non-numeric, NaN or infinite values fall back to min; for example with range
        // 0–1 an absent value gives 0 and 5 gives 1.
        double result = value.optDouble(name, min); return Double.isFinite(result) ? Math.min(max, Math.max(min, result)) : min;
    }

    private void ensurePlayer() {
        // The player is built once and reused across loads until stopPlayer clears it; the texture
        // starts at 1×1 and fitTexture resizes it once source and viewport sizes are known.
        if (player != null) return; texture = new TextureView(activity); texture.setOpaque(true);
        videoViewport = new FrameLayout(activity); videoViewport.setClipChildren(true); videoViewport.setBackgroundColor(Color.BLACK); videoViewport.addView(texture, new FrameLayout.LayoutParams(1, 1, Gravity.CENTER));
        videoViewport.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> fitTexture());
        // Index 0 puts the viewport beneath root's other children so the WebView draws above it;
        // it stays 1×1 until updateBounds positions it.
        root.addView(videoViewport, 0, new FrameLayout.LayoutParams(1, 1));
        tracks = new DefaultTrackSelector(activity);
        // Decoder fallback lets the renderer try the next codec in the list when one fails to
        // initialise.
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(activity).setEnableDecoderFallback(true);
        // Prefer hardware decoders
        renderers.setMediaCodecSelector((type, secure, tunneling) -> {
            // The sort is stable, so hardware decoders come first while each group keeps the order
            // MediaCodecUtil returned.
            List<MediaCodecInfo> list = new ArrayList<>(MediaCodecUtil.getDecoderInfos(type, secure, tunneling));
            list.sort((a, b) -> Boolean.compare(b.hardwareAccelerated, a.hardwareAccelerated)); return list;
        });
        // Connections time out after 10 s and reads after 15 s.
        DefaultHttpDataSource.Factory upstream = new DefaultHttpDataSource.Factory().setUserAgent("tv/Media3-1.8.0").setConnectTimeoutMs(10000).setReadTimeoutMs(15000);
        DefaultDataSource.Factory base = new DefaultDataSource.Factory(activity, upstream);
        // Session cookie and ad filter header are only sent to the local proxy
        ResolvingDataSource.Factory sources = new ResolvingDataSource.Factory(base, spec -> {
            Map<String, String> headers = new HashMap<>(spec.httpRequestHeaders);
            // Both headers are removed from every request, then added back only when the request
            // targets the proxy host, port and path exactly.
            headers.remove("Cookie"); headers.remove("X-TV-AdFilter");
            if ("127.0.0.1".equals(spec.uri.getHost()) && spec.uri.getPort() == 8876 && "/api/proxy".equals(spec.uri.getPath())) {
                headers.put("Cookie", "libretv_mobile=" + authentication);
                if (blockAd) headers.put("X-TV-AdFilter", "1");
            }
            return spec.withRequestHeaders(headers);
        });
        // Buffering aims for 15 to 60 seconds, starts playback after 1.5 s and resumes after a
        // rebuffer at 3 s; because time is not prioritised, the 32 MiB byte target can stop
        // loading before the 15 s minimum.
        player = new ExoPlayer.Builder(activity, renderers).setTrackSelector(tracks)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(sources))
                .setLoadControl(new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(15_000, 60_000, 1_500, 3_000)
                        .setTargetBufferBytes(32 * 1024 * 1024)
                        .setPrioritizeTimeOverSizeThresholds(false).build())
                .build();
        player.setVideoTextureView(texture);
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) { emit(state == Player.STATE_BUFFERING ? "waiting" : state == Player.STATE_ENDED ? "ended" : "state"); }
            @Override public void onIsPlayingChanged(boolean playing) { emit(playing ? "playing" : "state"); }
            @Override public void onVideoSizeChanged(VideoSize size) { readSourceSize(); fitTexture(); emit("state"); }
            @Override public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
                if (reason == Player.DISCONTINUITY_REASON_SEEK || reason == Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT) emit("seeked");
            }
            @Override public void onPlayerError(PlaybackException error) {
                // On the first error while an effect is active, effects are cleared and the same
                // item is prepared again; fallbackUsed prevents a second retry and keeps
                // enhancement off until the next load.
                if (!fallbackUsed && !effect.equals("原画")) {
                    fallbackUsed = true; enabled = false; effect = "原画"; notice = "当前编码或设备的 GPU 增强不兼容，已关闭增强并重试";
                    player.setVideoEffects(Collections.emptyList()); player.prepare(); player.setPlayWhenReady(!background); return;
                }
                // Other errors, or a second one, are reported with the Media3 error code.
                notice = "原生播放失败，错误编号 " + error.errorCode + "；可关闭硬解实验使用兼容播放"; emit("error");
            }
        });
        player.addAnalyticsListener(new AnalyticsListener() {
            // Marks that the decoder counters now describe the current item, which lets tick read
            // them.
            @Override public void onRenderedFirstFrame(EventTime time, Object output, long elapsed) { haveCurrentFrames = true; }
            @Override public void onVideoDecoderInitialized(EventTime time, String name, long original, long initialized) { decoder = name; emit("state"); }
            @Override public void onDroppedVideoFrames(EventTime time, int count, long elapsed) { dropped += count; }
            @Override public void onVideoFrameProcessingOffset(EventTime time, long total, int count) { offsetUs += total; offsetFrames += count; }
        });
    }

    /**
     * Returns -1 below Android Q, which is below the moderate level, so heat checks never trip on
     * older devices.
     */
    private int thermal() { PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE); return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? power.getCurrentThermalStatus() : -1; }

    private void monitor() {
        long now = SystemClock.elapsedRealtime();
        // Paused or background time counts as unstable, so the sixty-second upgrade wait restarts
        // after every pause.
        if (background || !player.isPlaying()) { stableSince = now; return; }
        // The rest runs at most once per ten seconds, though tick calls this every 500 ms.
        if (now - lastWindow < 10_000) return;
        long rendered = Math.max(0, frameCount - windowFrames), lost = Math.max(0, dropped - windowDropped);
        // A window is bad when more than 30 frames passed and over 1% were dropped: 600 frames
        // with 7 dropped gives 0.0117 and counts, 6 dropped gives 0.01 and does not. Any good
        // window resets badWindows, so only consecutive bad windows count.
        boolean bad = rendered > 30 && (double) lost / rendered > .01; badWindows = bad ? badWindows + 1 : 0;
        if (bad || thermal() >= PowerManager.THERMAL_STATUS_MODERATE) stableSince = now;
        if (badWindows >= 2 || thermal() >= PowerManager.THERMAL_STATUS_MODERATE) {
            // Two bad windows in a row or moderate heat start a sixty-second safety period, turn
            // off any active effect and cap track selection at 1920×1080.
            safetyUntil = now + 60_000; if (!effect.equals("原画")) { notice = thermal() >= PowerManager.THERMAL_STATUS_MODERATE ? "手机温度较高，已关闭增强" : "持续丢帧，已关闭增强"; applyPolicy(true); }
            tracks.setParameters(tracks.buildUponParameters().setMaxVideoSize(1920, 1080));
        } else if (now - stableSince >= 60_000 && now - lastUpgrade >= 60_000 && player.getTotalBufferedDuration() >= 8_000 && !fallbackUsed) { applyPolicy(false); lastUpgrade = now; }
        // The counters are snapshotted so the next window measures only its own frames.
        windowFrames = frameCount; windowDropped = dropped; lastWindow = now;
    }

    private void applyPolicy(boolean safety) {
        // Every condition in this first branch leaves maxWidth at 0, meaning no effect: disabled,
        // a safety call, an active safety period, heat, an earlier error fallback or smooth mode.
        if (player == null) return; int maxWidth = 0, maxHeight = 0; if (!enabled || safety || SystemClock.elapsedRealtime() < safetyUntil || thermal() >= PowerManager.THERMAL_STATUS_MODERATE || fallbackUsed || mode.equals("smooth")) {}
        else if (mode.equals("manual")) {
            // Manual mode maps the chosen level to a fixed 16:9 size; original leaves no effect.
            switch (level) { case "1080": maxWidth = 1920; maxHeight = 1080; break; case "1440": maxWidth = 2560; maxHeight = 1440; break; case "2160": maxWidth = 3840; maxHeight = 2160; break; }
        } else if (mode.equals("quality") || SystemClock.elapsedRealtime() - stableSince >= 60_000) {
            // Quality mode, or auto mode after sixty stable seconds, scales to the screen's long
            // and short sides, so a portrait screen of 1080×2400 gives 2400×1080.
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics(); maxWidth = Math.max(metrics.widthPixels, metrics.heightPixels); maxHeight = Math.min(metrics.widthPixels, metrics.heightPixels);
        }
        String nextEffect = maxWidth > 0 ? "Lanczos 缩放上限 " + maxWidth + "×" + maxHeight : "原画";
        // Effects are replaced only when the label changes, so repeated calls with the same size
        // leave the running chain alone; the detail effect runs before the Lanczos resample.
        if (!nextEffect.equals(effect)) { List<Effect> effects = new ArrayList<>(); if (maxWidth > 0) { effects.add(new DetailGlEffect()); effects.add(LanczosResample.scaleToFit(maxWidth, maxHeight)); } player.setVideoEffects(effects); effect = nextEffect; }
        // Track selection is capped apart from the effect: 1080p for smooth mode or a safety call,
        // 1440p for auto, 2160p for quality and manual, and smooth also forces the lowest bitrate.
        int selectionHeight = mode.equals("smooth") || safety ? 1080 : (mode.equals("auto") ? 1440 : 2160);
        tracks.setParameters(tracks.buildUponParameters().setMaxVideoSize(selectionHeight == 2160 ? 3840 : selectionHeight == 1440 ? 2560 : 1920, selectionHeight).setForceLowestBitrate(mode.equals("smooth")));
    }

    private void emit(String event) {
        // Nothing is sent until both a session and a player exist.
        if (web == null || session.isEmpty() || player == null) return;
        try {
            // Times go out in seconds, an unknown duration is sent as 0, thermal is null when
            // unavailable, and the presentation offset is the mean per frame in microseconds, or
            // null before any frames.
            long duration = player.getDuration(); JSONObject state = new JSONObject().put("session", session).put("event", event)
                    .put("position", player.getCurrentPosition() / 1000.0).put("duration", duration == C.TIME_UNSET ? 0 : duration / 1000.0)
                    .put("paused", !player.getPlayWhenReady()).put("width", width).put("height", height).put("ready", player.getPlaybackState() == Player.STATE_READY || player.getPlaybackState() == Player.STATE_ENDED)
                    .put("buffered", player.getTotalBufferedDuration() / 1000.0).put("frames", frameCount).put("dropped", dropped).put("decoder", decoder)
                    .put("thermal", thermal() < 0 ? JSONObject.NULL : thermal()).put("playbackRate", player.getPlaybackParameters().speed).put("enhancement", effect).put("notice", notice)
                    .put("surfaceWidth", texture == null ? 0 : texture.getWidth()).put("surfaceHeight", texture == null ? 0 : texture.getHeight()).put("displayAspect", displayAspect)
                    .put("presentationOffsetUs", offsetFrames == 0 ? JSONObject.NULL : (double) offsetUs / offsetFrames);
            // The JSON text is embedded directly as the detail object of a tv-native-state event
            // on window.
            web.evaluateJavascript("window.dispatchEvent(new CustomEvent('tv-native-state',{detail:" + state + "}));", null);
        } catch (Exception ignored) {}
    }

    private void readSourceSize() {
        if (player == null) return;
        Format format = player.getVideoFormat();
        // A format without a positive size leaves the previous size and aspect in place.
        if (format == null || format.width <= 0 || format.height <= 0) return;
        width = format.width; height = format.height;
        float pixelRatio = Float.isFinite(format.pixelWidthHeightRatio) && format.pixelWidthHeightRatio > 0 ? format.pixelWidthHeightRatio : 1;
        // For example 1440×1080 with pixel ratio 4/3 gives 1920/1080 ≈ 1.778; a 90 or 270 degree
        // rotation inverts it.
        displayAspect = width * pixelRatio / height;
        if (format.rotationDegrees == 90 || format.rotationDegrees == 270) displayAspect = 1 / displayAspect;
        fitTexture();
    }

    private void updateBounds(JSONObject value) {
        if (texture == null || videoViewport == null) return;
        double referenceWidth = bounded(value, "viewportWidth", 1, 10000);
        // Page coordinates are scaled by the WebView's pixel width over the page's viewport width:
        // a 1080 px WebView with viewportWidth 360 gives scale 3, so x 20 becomes 60 px.
        double scale = web.getWidth() / referenceWidth;
        int width = (int) (bounded(value, "width", 0, 10000) * scale), height = (int) (bounded(value, "height", 0, 10000) * scale);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.max(1, width), Math.max(1, height));
        // Margins add the WebView's offset inside root minus root's padding, so the viewport lines
        // up with the page element.
        params.leftMargin = web.getLeft() - root.getPaddingLeft() + (int) (bounded(value, "x", -10000, 10000) * scale);
        params.topMargin = web.getTop() - root.getPaddingTop() + (int) (bounded(value, "y", -10000, 10000) * scale);
        FrameLayout.LayoutParams oldParams = (FrameLayout.LayoutParams) videoViewport.getLayoutParams();
        // Layout params are replaced only when they differ, which avoids a relayout on every
        // bounds message.
        if (oldParams.width != params.width || oldParams.height != params.height || oldParams.leftMargin != params.leftMargin || oldParams.topMargin != params.topMargin) videoViewport.setLayoutParams(params);
        // The viewport stays hidden while the page marks it invisible or the app is in the
        // background.
        videoViewport.setVisibility(value.optBoolean("visible") && !background ? View.VISIBLE : View.INVISIBLE);
        fitMode = value.optString("fitMode", "contain");
        try {
            // The background arrives as three space-separated integers; any other form or a parse
            // failure keeps the previous colour.
            String[] color = value.optString("background").split("\\s+");
            if (color.length == 3) normalBackground = Color.rgb(Integer.parseInt(color[0]), Integer.parseInt(color[1]), Integer.parseInt(color[2]));
        } catch (Exception ignored) {}
        // Fullscreen always uses a black background.
        root.setBackgroundColor(full ? Color.BLACK : normalBackground);
        fitTexture();
    }

    private void fitTexture() {
        // Nothing happens until the source size and the laid-out viewport size are all non-zero;
        // the layout listener and readSourceSize call back here once they are.
        if (texture == null || videoViewport == null || width == 0 || height == 0 || videoViewport.getWidth() == 0 || videoViewport.getHeight() == 0) return;
        int viewportWidth = videoViewport.getWidth(), viewportHeight = videoViewport.getHeight(), fittedWidth = viewportWidth, fittedHeight = viewportHeight;
        if (!fitMode.equals("fill")) {
            // Fill stretches to the viewport, contain fits inside it and cover fills it and is
            // clipped; a 1000×1000 viewport with aspect 1.778 gives 1000×563 under contain and
            // 1778×1000 under cover.
            boolean scaleByWidth = fitMode.equals("cover") ? ((float) viewportWidth / viewportHeight > displayAspect) : ((float) viewportWidth / viewportHeight < displayAspect);
            if (scaleByWidth) fittedHeight = Math.max(1, Math.round(viewportWidth / displayAspect));
            else fittedWidth = Math.max(1, Math.round(viewportHeight * displayAspect));
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) texture.getLayoutParams();
        if (params.width != fittedWidth || params.height != fittedHeight) texture.setLayoutParams(new FrameLayout.LayoutParams(fittedWidth, fittedHeight, Gravity.CENTER));
        // An identity matrix clears any transform so the view's size alone sets the scaling.
        texture.setTransform(new Matrix());
    }

    private void fullscreen(boolean enabled) {
        if (full == enabled) return; full = enabled; root.setBackgroundColor(full ? Color.BLACK : normalBackground);
        // The previous requested orientation is saved so leaving fullscreen can restore it.
        if (enabled) { oldOrientation = activity.getRequestedOrientation(); activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); }
        else { activity.setRequestedOrientation(oldOrientation); activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE); }
        // Insets are applied again after the system UI change.
        root.requestApplyInsets();
    }

    public boolean isFullscreen() { return full; }

    /**
     * player and videoViewport are created together in ensurePlayer and cleared together in
     * stopPlayer, so the viewport exists whenever the player does.
     */
    public void pauseForBackground() { background = true; if (player != null) { player.pause(); emit("pause"); videoViewport.setVisibility(View.INVISIBLE); } }
    /**
     * Only shows the viewport again; playback stays paused until the page sends play.
     */
    public void resume() { background = false; if (videoViewport != null) videoViewport.setVisibility(View.VISIBLE); }
    /**
     * Leaving fullscreen first restores orientation and system UI; the effect label resets so the
     * next player starts without an effect.
     */
    private void stopPlayer() { fullscreen(false); main.removeCallbacks(tick); if (player != null) { player.release(); player = null; effect = "原画"; } if (videoViewport != null) { root.removeView(videoViewport); videoViewport = null; texture = null; } }
    /**
     * Once released, command, tick and emit do nothing for the rest of this object's life.
     */
    public void release() { stopPlayer(); released = true; web = null; }

    private static boolean isTestFixture(Uri uri) {
        return false;
    }
}
