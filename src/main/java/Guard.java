/**
 * The values that the guarded methods compare with their own fields before they run:
 * tokens[i] is PipeCanvas.guardToken<i>, keys[i] is PipePuzzle.gate<i>, and checks[18] and
 * checks[19] are TileSheet.lockA and lockB.
 */
public class Guard {
  /**
   * Eight entries, one for each guardToken field, matched by index.
   */
  public static final int[] tokens = {
    65149, 33599, 25359, 31929, 11773, 61846, 3417, 62343
  };
  public static final int[] keys = {
    0, 0, 0, 0, 0, 0, 0, 0, 44177, 10980, 9149, 9149, 50363, 11773
  };
  /**
   * The array has twenty entries so that indexes 18 and 19 exist; only those two are set.
   */
  public static final int[] checks = {
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9846, 13292
  };
}
