/**
 * Integer trigonometry. Angles are in units where a full circle is 25736 (4096 times two pi), so
 * callers pass degrees * 25736 / 360; results are scaled by 4096.
 */
public final class MathTable {

    /** sin of 0..90 whole degrees, times 4096. */
    private static final short[] SINE = {
            0, 71, 143, 214, 286, 357, 428, 499, 570, 641,
            711, 782, 852, 921, 991, 1060, 1129, 1198, 1266, 1334,
            1401, 1468, 1534, 1600, 1666, 1731, 1796, 1860, 1923, 1986,
            2048, 2110, 2171, 2231, 2290, 2349, 2408, 2465, 2522, 2578,
            2633, 2687, 2741, 2793, 2845, 2896, 2946, 2996, 3044, 3091,
            3138, 3183, 3228, 3271, 3314, 3355, 3396, 3435, 3474, 3511,
            3547, 3582, 3617, 3650, 3681, 3712, 3742, 3770, 3798, 3824,
            3849, 3873, 3896, 3917, 3937, 3956, 3974, 3991, 4006, 4021,
            4034, 4046, 4056, 4065, 4074, 4080, 4086, 4090, 4094, 4095,
            4096 };

    /** sin of the angle, times 4096. */
    public static int sin(int angle) {
        // Back to whole degrees, rounded, in 0..359; any number of turns either way is allowed.
        int degrees = (((angle % 25736) + 25736) % 25736 * 360 + 12868) / 25736 % 360;
        if (degrees <= 90) {
            return SINE[degrees];
        }
        if (degrees <= 180) {
            return SINE[180 - degrees];
        }
        if (degrees <= 270) {
            return -SINE[degrees - 180];
        }
        return -SINE[360 - degrees];
    }

    /** cos of the angle, times 4096. */
    public static int cos(int angle) {
        // cos a = sin(a + 90 degrees); a quarter circle is 6434 units.
        return sin(angle + 6434);
    }

    /** Integer square root: the largest r with r * r <= n. */
    public static int sqrt(int n) {
        int r = 0;
        int bit = 1 << 30;
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= r + bit) {
                n -= r + bit;
                r = (r >> 1) + bit;
            } else {
                r >>= 1;
            }
            bit >>= 2;
        }
        return r;
    }

    /**
     * Direction of the vector (dx, -dy) in whole degrees 0..359, counter-clockwise from the x
     * axis: a screen offset with y growing downward gives its usual angle.
     */
    public static int atan2(int dx, int dy) {
        int x = Math.abs(dx);
        int y = Math.abs(dy);
        // The first-quadrant angle k is where y * cos k - x * sin k crosses zero; the nearer of
        // the two degrees around the crossing is taken.
        int k = 0;
        int prev = y * 4096;
        while (k < 90) {
            int next = y * SINE[90 - (k + 1)] - x * SINE[k + 1];
            if (next <= 0) {
                if (-next < prev) {
                    k++;
                }
                break;
            }
            prev = next;
            k++;
        }
        if (dx >= 0) {
            return dy <= 0 ? k : (360 - k) % 360;
        }
        return dy <= 0 ? 180 - k : 180 + k;
    }
}
