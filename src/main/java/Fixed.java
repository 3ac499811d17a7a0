// 20.12 fixed-point products and quotients (4096 = 1.0).
final class Fixed {
    /**
     * Long product then shift: mul(8192, 6144) = 12288, i.e. 2 × 1.5 = 3.
     */
    public static int mul(int a, int b) {
        return (int) ((long) a * b >> 12);
    }

    public static int div(int a, int b) {
        return (int) (((long) a << 12) / b);
    }
}
