/*
 * Stand-in for Genius' StackBlur (net.qiujuer.genius.blur), which no reachable registry serves and
 * whose native part can't be had here: the blur done in Java, as two box blurs in a row over rows
 * and then columns (together a triangle-weighted blur of the given radius). Only the member the
 * app calls.
 */
package net.qiujuer.genius.blur;

import android.graphics.Bitmap;

public class StackBlur {

    /**
     * Returns the bitmap blurred with the given radius in pixels: the same bitmap when canReuse is
     * set and it is mutable, otherwise a blurred copy.
     */
    public static Bitmap blurNativelyPixels(Bitmap original, int radius, boolean canReuse) {
        if (radius < 1) {
            return original;
        }
        Bitmap bitmap = canReuse && original.isMutable() ? original : original.copy(Bitmap.Config.ARGB_8888, true);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int half = Math.max(1, radius / 2);
        for (int pass = 0; pass < 2; pass++) {
            for (int y = 0; y < height; y++) {
                boxBlur(pixels, y * width, 1, width, half);
            }
            for (int x = 0; x < width; x++) {
                boxBlur(pixels, x, width, height, half);
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Replaces each of the count pixels from start (step apart) by the mean of the pixels within
     * radius of it, the edge pixels repeated past either end.
     */
    private static void boxBlur(int[] pixels, int start, int step, int count, int radius) {
        int[] line = new int[count];
        for (int i = 0; i < count; i++) {
            line[i] = pixels[start + i * step];
        }
        int window = radius * 2 + 1;
        long[] sum = new long[4];
        for (int i = -radius; i <= radius; i++) {
            add(sum, line[clamp(i, count)], 1);
        }
        for (int i = 0; i < count; i++) {
            pixels[start + i * step] = (int) (sum[0] / window) << 24 | (int) (sum[1] / window) << 16
                    | (int) (sum[2] / window) << 8 | (int) (sum[3] / window);
            add(sum, line[clamp(i + radius + 1, count)], 1);
            add(sum, line[clamp(i - radius, count)], -1);
        }
    }

    private static void add(long[] sum, int pixel, int sign) {
        sum[0] += sign * (pixel >>> 24);
        sum[1] += sign * (pixel >> 16 & 0xff);
        sum[2] += sign * (pixel >> 8 & 0xff);
        sum[3] += sign * (pixel & 0xff);
    }

    private static int clamp(int index, int count) {
        return Math.max(0, Math.min(count - 1, index));
    }
}
