/*
 * Turns a 3-axis jerk reading plus a speed into a smoothness score, and maps a score to an opaque
 * display color. The score compares the jerk magnitude with a speed-dependent average and scales
 * the result into 50 to 150. colorForScore blends linearly between color stops for scores from 60
 * to 120.
 */
package com.ralrevio.connector.conn.characteristics;

import android.graphics.Color;

import com.ralrevio.common.log.Logger;

abstract class SmoothnessGauge {

    private static final Logger logger = new Logger(SmoothnessGauge.class);

    /**
     * Positions in [0, 1] that Lerp pairs by index with colors; they must stay ascending and match
     * colors in length.
     */
    private static final double[] stops = new double[] {0., .5, 1.};

    private static final RgbColor[] colors = new RgbColor[] {
            new RgbColor(255, 0, 0),
            new RgbColor(0, 0xbf, 0xf3),
            new RgbColor(0, 0x8c, 0x2a)
    };

    /**
     * Span of normalized jerk over which the smoothness fraction falls from 1 to 0.
     */
    private static double jerkRange = 40.0;

    /**
     * Finds the first stop at or above the clamped ratio, then blends from the previous stop's
     * color to that stop's color, truncating each channel. With min 60 and max 120, a value of 75
     * gives ratio 0.25. That lands between stops 0 and 0.5 and rebases to 0.5, so red becomes 255
     * + (0 - 255) * 0.5 = 127.
     */
    private static RgbColor Lerp(double min, double max, double val, RgbColor[] colors, double[] stops)
    {
        double ratio = Math.min(Math.max((val - min) / (max - min), 0.0), 1.0);

        RgbColor right = null;
        RgbColor left = null;
        double leftStop = 0, rightStop = 0;
        for (int i = 0; i < stops.length; i++)
        {
            if (ratio <= stops[i])
            {
                if (i == 0) {
                    return colors[i];
                }

                right = colors[i];
                rightStop = stops[i];
                left = colors[i - 1];
                leftStop = stops[i - 1];
                break;
            }
        }

        // Reached only if the ratio is above the last stop, which the clamp prevents while the
        // last stop is 1.
        if (right == null)
            return colors[colors.length - 1];

        // Rebase range of ratio to [0, 1] from [leftStop, rightStop]
        double L = rightStop - leftStop;

        ratio = (ratio - leftStop) / L;

        int r1, g1, b1, r2, g2, b2;

        r1 = right.red();
        g1 = right.green();
        b1 = right.blue();

        r2 = left.red();
        g2 = left.green();
        b2 = left.blue();

        r1 -= r2;
        g1 -= g2;
        b1 -= b2;

        int r = (int) (r2 + (r1) * ratio);
        int g = (int) (g2 + (g1) * ratio);
        int b = (int) (b2 + (b1) * ratio);

        return new RgbColor(r, g, b);
    }

    private static double magnitude(double x, double y, double z) {
        double xxyyzz = x * x + y * y + z * z;
        return Math.sqrt(xxyyzz);
    }

    /**
     * Speeds outside 1.5 to 9 yield NaN. A NaN jerk component, or a NaN speed (which passes both
     * range comparisons), yields -1 instead. At speed 2 the average is 39.4, so a magnitude of
     * 39.4 gives fraction 0.5 and score 100. Magnitudes 20 or more above the average clamp to 50,
     * and 20 or more below clamp to 150.
     */
    static double calculateSmoothnessFromMotionJerkX(double jx, double jy, double jz, double spd) {
        logger.i("calculateSmoothnessFromMotionJerkX x=", jx, "y=", jy, "z=", jz, "spd=",spd);

        final double spdMin = 1.5, spdMax = 9.0;
        if (spd < spdMin || spd > spdMax) {
            logger.w("calculateSmoothnessFromMotionJerkX speed outside valid range", spd, "must be between", spdMin, spdMax);
            return Double.NaN;
        }

        final double miny = -20.;
        final double avg = 7.5 * spd + 24.4;

        final double m = magnitude(jx, jy, jz);

        final double mn = m - avg;

        logger.i("calculateSmoothnessFromMotionJerkX jerkMagnitudeNormalized=", mn);

        if (Double.isNaN(mn)) {
            return -1.;
        }

        double smoothness = (1. - ((mn - miny) / jerkRange));

        if (smoothness < 0.) {
            smoothness = 0;
        }

        if (smoothness > 1.) {
            smoothness = 1.;
        }

        final double smoothnessFinal = 50. + (smoothness * 100.);

        logger.i("calculateSmoothnessFromMotionJerkX smoothnessFraction=", smoothness, "smoothness=", smoothnessFinal);

        return smoothnessFinal;
    }

    private static class RgbColor {
        /** NB Ranges from [0-255] */
        private final int red, green, blue;
        public RgbColor(int i, int j, int k) {
            this.red = i;
            this.green = j;
            this.blue = k;
        }

        public int blue() { return blue; }
        public int toRgb() { return Color.rgb(red, green, blue); }
        public int green() { return green; }
        public int red() { return red; }
    }

    static int colorForScore(double score) {
        final double min = 60.;
        final double max = 120.;
        RgbColor color = Lerp(min, max, score, colors, stops);
        return color.toRgb();
    }
}
