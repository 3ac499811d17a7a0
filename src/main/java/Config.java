// Car tiers and effect speeds: per tier the two gauge percentages (acceleration, top speed) that
// also set the car's physics (Car.setTier); the speeds (20.12 px per step) that start and stop
// the speed fireworks.
final class Config {
    public static final int[][] tierStats = {{45, 40}, {65, 65}, {90, 90}};
    public static int fireworkSpeed = 9 << 12;
    public static int fireworkStopSpeed = 8 << 12;
}
