// Cell targets and train sizes: targetScores (the 5-star score of each cell, filled by Track.init
// from tracks.txt) and the ascending limits on the sum of best scores that lengthen the train
// (carCountLimits: 3 and 4 cars) and add riders (riderCountLimits: 4, 6 and 8); each riders limit
// is at least the car limit it needs, so there are never more than two riders a car.
final class Levels {
    public static int[][] targetScores = new int[3][33];
    public static final int[] carCountLimits = {100000, 400000};
    public static final int[] riderCountLimits = {30000, 150000, 800000};
}
