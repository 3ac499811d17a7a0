// The loaded cell's track, parsed from one line of tracks.txt: points at an even spacing (8 before
// the start marker), gaps, posts, turn signs, checkpoints and the finish; also the ground the
// cars drive on. A line is "cell target postSpacing token..." with the tokens
// F<n> flat, U<n>,<h> smooth slope rising h pixels, H<n>,<h> a hill (U<n>,<h> then U<n>,<-h>),
// K<n>,<h> kicker rising h (steepest at its end), G<n>,<h> n gap points then the far lip h pixels
// higher, C[item] checkpoint, S<code> turn sign (31/32/33) at the last point, E finish marker at
// the last point.
final class Track {
    /** Distance between two points, 20.12 pixels. */
    public static final int spacing = 16 << 12;

    public static int[] pointX;
    public static int[] pointY;
    public static int[] angles;
    public static int pointCount;
    public static int[] sectionEnds;
    public static boolean[] hasPost;
    public static int minY;
    public static int maxY;
    public static int[][] signs;
    private static boolean[] gaps;
    public static int finishIndex;
    public static int[] checkpoints;
    public static int[] checkpointItems;
    private static String[] lines;

    public static void init() {
        lines = Assets.readTable("/tracks.txt");
        for (int cell = 0; cell < 99; cell++) {
            Levels.targetScores[cell / 33][cell % 33] = Integer.parseInt(field(lines[cell], 0));
        }
    }

    public static void release() {
        lines = null;
    }

    public static boolean isGap(int i) {
        return gaps[i];
    }

    public static int getX(int i) {
        return pointX[i];
    }

    public static int getY(int i) {
        return pointY[i];
    }

    public static void load(int cell) {
        if (lines == null) {
            lines = Assets.readTable("/tracks.txt");
        }
        parse(lines[cell]);
    }

    private static String field(String line, int n) {
        int start = 0;
        for (int i = 0; i < n; i++) {
            start = line.indexOf(' ', start) + 1;
        }
        int end = line.indexOf(' ', start);
        return end < 0 ? line.substring(start) : line.substring(start, end);
    }

    /** Builds the track of one data line, without its cell number (as Assets.readTable keeps it). */
    public static void parse(String line) {
        int[] ys = new int[4096];
        boolean[] holes = new boolean[4096];
        int[] signPoints = new int[64];
        int[] signCodes = new int[64];
        int[] cps = new int[64];
        int[] items = new int[64];
        int n = 0;
        int signCount = 0;
        int cpCount = 0;
        int posts = Integer.parseInt(field(line, 1));
        int pos = line.indexOf(' ', line.indexOf(' ') + 1) + 1;
        while (pos > 0 && pos < line.length()) {
            int end = line.indexOf(' ', pos);
            String token = line.substring(pos, end < 0 ? line.length() : end);
            pos = end + 1;
            char kind = token.charAt(0);
            int comma = token.indexOf(',');
            int count = token.length() > 1 ? Integer.parseInt(token.substring(1, comma < 0 ? token.length() : comma)) : -1;
            int h = comma < 0 ? 0 : Integer.parseInt(token.substring(comma + 1)) << 12;
            int y0 = n == 0 ? 0 : ys[n - 1];
            switch (kind) {
                case 'F':
                case 'U':
                case 'H':
                case 'K':
                    for (int k = 1; k <= count; k++) {
                        if (kind == 'K' || kind == 'F') {
                            ys[n++] = y0 - (int) ((long) h * k * k / (count * count));
                        } else {
                            ys[n++] = y0 - ((h >> 1) - Fixed.mul(h >> 1, MathUtil.cos(180 * k / count)));
                        }
                    }
                    for (int k = 1; kind == 'H' && k <= count; k++) {
                        ys[n++] = y0 - h + ((h >> 1) - Fixed.mul(h >> 1, MathUtil.cos(180 * k / count)));
                    }
                    break;
                case 'G':
                    for (int k = 1; k <= count; k++) {
                        holes[n] = true;
                        ys[n++] = y0 - h * k / (count + 1);
                    }
                    ys[n++] = y0 - h;
                    break;
                case 'C':
                    cps[cpCount] = n - 1;
                    items[cpCount++] = count;
                    break;
                case 'S':
                    signCodes[signCount] = count;
                    signPoints[signCount++] = n - 1;
                    break;
                case 'E':
                    finishIndex = n - 1 + 6;
                    break;
            }
        }
        pointCount = n;
        pointX = new int[n];
        pointY = new int[n];
        angles = new int[n];
        hasPost = new boolean[n];
        gaps = new boolean[n];
        minY = Integer.MAX_VALUE;
        maxY = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            pointX[i] = i * spacing;
            pointY[i] = ys[i];
            gaps[i] = holes[i];
            minY = Math.min(minY, ys[i]);
            maxY = Math.max(maxY, ys[i]);
            hasPost[i] = !holes[i] && (i % posts == 0 || i > 0 && holes[i - 1] || i + 1 < n && holes[i + 1]);
        }
        if (maxY >> 12 == minY >> 12) {
            maxY = minY + 4096;
        }
        for (int i = 0; i < n; i++) {
            int a = i > 0 && !holes[i - 1] ? i - 1 : i;
            int b = i + 1 < n && !holes[i + 1] ? i + 1 : i;
            angles[i] = a == b ? 90 : MathUtil.atan2(ys[b] - ys[a], (b - a) * spacing) + 90;
        }
        sectionEnds = new int[(n + 9) / 10];
        for (int i = 0; i < sectionEnds.length; i++) {
            sectionEnds[i] = Math.min(n, i * 10 + 10);
        }
        signs = new int[2][signCount];
        System.arraycopy(signCodes, 0, signs[0], 0, signCount);
        System.arraycopy(signPoints, 0, signs[1], 0, signCount);
        checkpoints = new int[cpCount];
        checkpointItems = new int[cpCount];
        System.arraycopy(cps, 0, checkpoints, 0, cpCount);
        System.arraycopy(items, 0, checkpointItems, 0, cpCount);
    }

    /** The point at or before x (20.12 pixels), kept within the track. */
    public static int index(int x) {
        return Math.max(0, Math.min(pointCount - 2, x / spacing));
    }

    /** Whether there is track under x: both ends of its piece are not gap points. */
    public static boolean hasGround(int x) {
        int i = index(x);
        return x >= 0 && x <= pointX[pointCount - 1] && !gaps[i] && !gaps[i + 1];
    }

    /** The track's height at x (on gaps the line between the lips). */
    public static int groundY(int x) {
        int i = index(x);
        return pointY[i] + (int) ((long) (pointY[i + 1] - pointY[i]) * (x - pointX[i]) / spacing);
    }
}
