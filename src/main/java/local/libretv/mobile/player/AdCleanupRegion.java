/*
 * Validates a rectangle given as fractions of the frame, clips it at the frame edge, and converts
 * it to bounds with a bottom-left origin for GL.
 */
package local.libretv.mobile.player;

public final class AdCleanupRegion {
    public final float x, y, width, height;
    public final int radius;

    private AdCleanupRegion(float x, float y, float width, float height, int radius) {
        this.x = x; this.y = y; this.width = width; this.height = height; this.radius = radius;
    }

    public static AdCleanupRegion validate(double x, double y, double width, double height, double radius) {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(width)
                || !Double.isFinite(height) || !Double.isFinite(radius) || x < 0 || y < 0
                || x >= 1 || y >= 1 || width <= 0 || height <= 0) {
            return null;
        }
        double clippedWidth = Math.min(width, 1 - x);
        double clippedHeight = Math.min(height, 1 - y);
        // Example: x 0.8, y 0.9, width 0.5, height 0.2 clips to 0.2 by 0.1, an area of 0.02, and
        // is kept. A side under 0.01 or an area over 30% of the frame returns null.
        if (clippedWidth < 0.01 || clippedHeight < 0.01 || clippedWidth * clippedHeight > 0.30) {
            return null;
        }
        // Clamped to the range 8 to 64, so a radius of 100 becomes 64 and a radius of 3 becomes 8.
        int safeRadius = (int)Math.max(8, Math.min(64, radius));
        return new AdCleanupRegion((float)x, (float)y, (float)clippedWidth, (float)clippedHeight, safeRadius);
    }

    public float[] glBounds() {
        // Flips the top-left origin: with y 0.9 and height 0.1, the bottom edge is 1 - 0.9 - 0.1 =
        // 0.
        return new float[]{x, 1f - y - height, width, height};
    }

    public String key() { return x + ":" + y + ":" + width + ":" + height + ":" + radius; }
}
