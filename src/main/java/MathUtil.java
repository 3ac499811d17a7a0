// Integer maths for the race and the view: sine and cosine in degrees (4096 = 1.0), angles,
// lengths, colour blends and the random numbers of the effects.
import java.util.Random;

final class MathUtil {
    private static final Random random = new Random();
    private static final int[] sines = new int[91];
    private static final int[] tangents = new int[46];

    static {
        for (int d = 0; d <= 90; d++) {
            sines[d] = (int) (Math.sin(d * Math.PI / 180) * 4096 + 0.5);
        }
        for (int d = 0; d <= 45; d++) {
            tangents[d] = (int) (Math.tan(d * Math.PI / 180) * 4096 + 0.5);
        }
    }

    public static int nextInt() {
        return random.nextInt();
    }

    public static int sin(int deg) {
        deg %= 360;
        if (deg < 0) {
            deg += 360;
        }
        if (deg <= 90) {
            return sines[deg];
        } else if (deg <= 180) {
            return sines[180 - deg];
        } else if (deg <= 270) {
            return -sines[deg - 180];
        }
        return -sines[360 - deg];
    }

    public static int cos(int deg) {
        return sin(deg + 90);
    }

    public static int sinScaled(int deg, int r) {
        return sin(deg) * r >> 12;
    }

    public static int cosScaled(int deg, int r) {
        return cos(deg) * r >> 12;
    }

    /** The direction of (dx, dy) in whole degrees, 0 to 359 (y grows downwards, so 90 is down). */
    public static int atan2(int dy, int dx) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        if (ax == 0 && ay == 0) {
            return 0;
        }
        int ratio = (int) (((long) Math.min(ax, ay) << 12) / Math.max(ax, ay));
        int a = 0;
        while (a < 45 && tangents[a + 1] <= ratio) {
            a++;
        }
        if (ay > ax) {
            a = 90 - a;
        }
        if (dx < 0) {
            a = 180 - a;
        }
        if (dy < 0) {
            a = 360 - a;
        }
        return a % 360;
    }

    public static int mixColor(int c1, int c2, int i, int n) {
        int r = (c1 >> 16 & 255) + ((c2 >> 16 & 255) - (c1 >> 16 & 255)) * i / n;
        int g = (c1 >> 8 & 255) + ((c2 >> 8 & 255) - (c1 >> 8 & 255)) * i / n;
        int b = (c1 & 255) + ((c2 & 255) - (c1 & 255)) * i / n;
        return r << 16 | g << 8 | b;
    }

    /** The length of (dx, dy), in the units of its arguments. */
    public static int distance(int dx, int dy) {
        long sq = (long) dx * dx + (long) dy * dy;
        long r = (long) Math.sqrt(sq);
        while (r * r > sq) {
            r--;
        }
        while ((r + 1) * (r + 1) <= sq) {
            r++;
        }
        return (int) r;
    }
}
