/*
 * Finds on-screen text boxes that look like gambling advertisements and keeps only those that
 * persist between observations. Static candidates() filters raw boxes, merges neighbours, requires
 * strong keyword evidence and pads and caps the survivors. The instance method update() compares
 * each call's candidates against the previous call's and returns only the matching ones. The
 * previous list and its time are the only shared state, so a single instance should see one stream
 * in time order, and reset() clears it.
 */
package local.libretv.mobile.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public final class AutoAdPolicy {

    /**
     * Rectangle in normalized frame coordinates, so every coordinate and size lies in 0..1, with
     * the text found inside it.
     */
    public static final class Box {
        public final String text;
        public final double x, y, w, h;
        public Box(String text, double x, double y, double w, double h) {
            this.text = text; this.x = x; this.y = y; this.w = w; this.h = h;
        }
        public double area() { return w * h; }
        /**
         * The 1.000001 limit allows for rounding in x + w, and the 0.20 area cap rejects boxes
         * covering more than a fifth of the frame.
         */
        public boolean valid() {
            return text != null && text.length() <= 1200
                    && Double.isFinite(x) && Double.isFinite(y)
                    && Double.isFinite(w) && Double.isFinite(h)
                    && x >= 0 && y >= 0 && w > 0 && h > 0
                    && x + w <= 1.000001 && y + h <= 1.000001
                    && area() <= 0.20;
        }
        /**
         * Returns the bounding rectangle of both boxes with the texts joined by a space; the
         * result is not checked, so callers test valid() themselves.
         */
        public Box join(Box other) {
            double nx = Math.min(x, other.x), ny = Math.min(y, other.y);
            return new Box(text + " " + other.text, nx, ny,
                    Math.max(x + w, other.x + other.w) - nx,
                    Math.max(y + h, other.y + other.h) - ny);
        }
    }

    private static final String[] GAMING = {
            "棋牌", "百家乐", "博彩", "赌场", "真人视讯", "炸金花", "牛牛",
            "麻将胡了", "老虎机", "娱乐城", "体育投注"
    };

    private static final String[] PROMOTION = {
            "官网", "官方入口", "送彩金", "注册", "充值", "提现", "投注",
            "客服", "网址", "下载"
    };

    private static final Pattern DOMAIN = Pattern.compile(
            "(?i)(?:[a-z0-9-]{3,}\\.)+(?:com|net|org|cn|vip|cc|bet|top)(?![a-z])");

    private List<Box> previous = Collections.emptyList();
    private long previousAt = -1L;

    private static String normalize(String text) {
        return text.toLowerCase(Locale.ROOT).replaceAll("\\s+", "");
    }

    private static int count(String normalized, String[] vocabulary) {
        int result = 0;
        for (String term : vocabulary) if (normalized.contains(term)) result++;
        return result;
    }

    /**
     * True with two or more gaming terms plus a domain match, or three or more gaming terms plus
     * any promotion term; a single gaming term never suffices.
     */
    public static boolean strongEvidence(String text) {
        if (text == null || text.length() > 1200) return false;
        String normalized = normalize(text);
        int gaming = count(normalized, GAMING);
        return (gaming >= 2 && DOMAIN.matcher(normalized).find())
                || (gaming >= 3 && count(normalized, PROMOTION) >= 1);
    }

    /**
     * dx and dy are the gaps between the boxes, or zero when they overlap on that axis. For
     * example, x spans 0–0.10 and 0.12–0.20 give dx = 0.02, which counts as related.
     */
    private static boolean related(Box a, Box b) {
        double dx = Math.max(0, Math.max(a.x, b.x) - Math.min(a.x + a.w, b.x + b.w));
        double dy = Math.max(0, Math.max(a.y, b.y) - Math.min(a.y + a.h, b.y + b.h));
        return dx <= 0.025 && dy <= 0.035;
    }

    public static List<Box> candidates(List<Box> input) {
        if (input == null) return Collections.emptyList();
        List<Box> filtered = new ArrayList<>();
        for (Box box : input) {
            // Only the first 64 accepted boxes are kept, which bounds the quadratic merge below.
            if (filtered.size() >= 64) break;
            if (box != null && box.valid()) {
                String normalized = normalize(box.text);
                if (count(normalized, GAMING) > 0 || DOMAIN.matcher(normalized).find())
                    filtered.add(box);
            }
        }
        // Merge nearby candidate boxes until no pair can be combined.
        boolean merged;
        do {
            merged = false;
            outer:
            for (int a = 0; a < filtered.size(); a++) {
                for (int b = a + 1; b < filtered.size(); b++) {
                    Box left = filtered.get(a), right = filtered.get(b);
                    Box joined = left.join(right);
                    if (related(left, right) && joined.valid() && joined.area() <= 0.15) {
                        filtered.set(a, joined); filtered.remove(b); merged = true;
                        // Indices shift after the removal, so the scan restarts from the start
                        // until a full pass merges nothing.
                        break outer;
                    }
                }
            }
        } while (merged);

        List<Box> result = new ArrayList<>();
        double total = 0;
        for (Box box : filtered) {
            if (!strongEvidence(box.text) || box.area() > 0.15) continue;
            double pad = 0.004, x = Math.max(0, box.x - pad), y = Math.max(0, box.y - pad);
            Box padded = new Box(box.text, x, y,
                    Math.min(1, box.x + box.w + pad) - x,
                    Math.min(1, box.y + box.h + pad) - y);
            // A box that does not fit is skipped rather than ending the loop, so a later smaller
            // box can still fill the four slots within 0.20 total area.
            if (total + padded.area() <= 0.20 && result.size() < 4) {
                result.add(padded); total += padded.area();
            }
        }
        return result;
    }

    public void reset() { previous = Collections.emptyList(); previousAt = -1; }

    public List<Box> update(List<Box> observed, long observedAt) {
        List<Box> current = candidates(observed);
        List<Box> persistent = new ArrayList<>();
        // Matching needs a strictly later time within 7500 units of the previous call; otherwise
        // nothing is returned on this call.
        if (previousAt >= 0 && observedAt > previousAt && observedAt - previousAt <= 7500) {
            for (Box now : current) for (Box old : previous) {
                double ix = Math.max(0, Math.min(old.x + old.w, now.x + now.w)
                        - Math.max(old.x, now.x));
                double iy = Math.max(0, Math.min(old.y + old.h, now.y + now.h)
                        - Math.max(old.y, now.y));
                double intersection = ix * iy;
                double union = old.area() + now.area() - intersection;
                // Intersection over union must reach 0.55. Two 0.1 × 0.1 boxes offset by 0.02 in x
                // give 0.008 / 0.012 ≈ 0.67, which matches.
                if (normalize(old.text).equals(normalize(now.text)) && union > 0
                        && intersection / union >= 0.55) { persistent.add(now); break; }
            }
        }
        // The history is replaced even when the gap was too long, so the next call compares
        // against this observation.
        previous = current; previousAt = observedAt;
        return persistent;
    }
}
