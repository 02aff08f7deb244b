/*
 * Base for the phone tests. It boots Game in MicroEmulator's headless host with a fresh in-memory
 * record store, waits for PipeCanvas to become current, then calls keyPressed directly with MIDP
 * key codes. Helpers read private canvas fields by reflection, read the saved settings record, and
 * solve boards by searching for pipe routes and replaying them as cursor and centre key presses.
 * Tests must call start before any other helper, since only start sets canvas; endMidlet quits the
 * MIDlet after each test.
 */
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless host and drives its canvas with key codes.
 */
public abstract class PhoneTest {
  /**
   * Negative codes are the cursor, centre and soft keys as the canvas takes them; POUND is the
   * character code of '#'.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, CENTRE = -5, SOFT_LEFT = -6,
      SOFT_RIGHT = -7, POUND = '#';

  interface Condition {
    boolean holds() throws Exception;
  }

  PipeCanvas canvas;

  static void waitFor(String what, Condition condition) throws Exception {
    // Polls every 20 ms for up to 20 seconds; on timeout the failing assert names the condition.
    long end = System.currentTimeMillis() + 20000;
    while (!condition.holds()) {
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  static Displayable current() {
    return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
  }

  /** Starts the MIDlet on a new, empty record store and waits for its canvas. */
  PipeCanvas start() throws Exception {
    // as in a new virtual machine
    Game.soundOn = true;
    // --rms memory gives each start an empty record store, and the system class loader makes the
    // MIDlet's classes the same ones whose static fields the tests read.
    Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "Game"});
    waitFor("the canvas", () -> current() instanceof PipeCanvas);
    return canvas = (PipeCanvas) current();
  }

  /** Starts the MIDlet and skips the splash. */
  PipeCanvas startToMenu() throws Exception {
    start();
    skipSplash();
    return canvas;
  }

  /** Skips the splash with a key that the menu ignores. */
  void skipSplash() throws Exception {
    waitFor("the menu", () -> {
      // '#' is pressed on every poll until the menu shows; the menu ignores it, so the extra
      // presses change nothing.
      canvas.keyPressed(POUND);
      return PipeCanvas.screenState == 1;
    });
  }

  /** Moves the board's cursor with the cursor keys. */
  void cursorTo(int col, int row) {
    // Each press must move the cursor by one cell, or the loops never end.
    PipePuzzle board = canvas.board;
    while (board.cursorCol < col) press(RIGHT);
    while (board.cursorCol > col) press(LEFT);
    while (board.cursorRow < row) press(DOWN);
    while (board.cursorRow > row) press(UP);
  }

  /** Draws pipes that join every pair of the board, with the cursor keys and the centre key. */
  void solveByKeys() {
    drawByKeys(Integer.MAX_VALUE);
  }

  /** Draws the first steps of pipes that join every pair. */
  void drawByKeys(int steps) {
    PipePuzzle board = canvas.board;
    // Every pair end is marked used, so routes go round other ends; the target end is tested
    // before used, so a route can still finish on it.
    int[][] used = new int[board.rowCount][board.columnCount];
    for (int i = 0; i < board.pairCount * 2; i++)
      used[board.rows[i]][board.cols[i]] = 1;
    int[][] paths = new int[board.pairCount][];
    // Routes for all pairs are found before any key is pressed, so a failed search leaves the
    // board untouched.
    assertTrue(route(board, used, paths, 0, board.rows[0], board.cols[0], new int[0]));
    for (int pair = 0; pair < paths.length && steps > 0; pair++) {
      // Each pipe starts with the cursor on the pair's first end and the centre key to begin
      // drawing; reaching the other end stops drawing.
      cursorTo(board.cols[pair * 2], board.rows[pair * 2]);
      press(CENTRE);
      // steps counts down across all pairs, so drawByKeys(1) presses only the first arrow for pair
      // 0, and then both loops stop.
      for (int i = 0; i < paths[pair].length && steps-- > 0; i++) {
        int step = paths[pair][i];
        press(step == 1 ? UP : step == 2 ? RIGHT : step == 4 ? DOWN : LEFT);
      }
    }
  }

  /** Depth-first search for a pipe from (row, col) to the pair's other end, then the next pair. */
  private static boolean route(PipePuzzle board, int[][] used, int[][] paths, int pair, int row,
      int col, int[] steps) {
    // Tries up, right, down, then left; the bits are the same as Cell's direction bits.
    for (int dir = 1; dir <= 8; dir <<= 1) {
      int r = row + (dir == 4 ? 1 : dir == 1 ? -1 : 0);
      int c = col + (dir == 2 ? 1 : dir == 8 ? -1 : 0);
      if (r < 0 || c < 0 || r >= board.rowCount || c >= board.columnCount)
        continue;
      // Each branch copies the path, so sibling branches never share steps.
      int[] next = java.util.Arrays.copyOf(steps, steps.length + 1);
      next[steps.length] = dir;
      if (r == board.rows[pair * 2 + 1] && c == board.cols[pair * 2 + 1]) {
        paths[pair] = next;
        // If the later pairs cannot be routed, this path is dropped and the search tries other
        // directions; the next success overwrites paths[pair].
        if (pair + 1 == board.pairCount || route(board, used, paths, pair + 1,
            board.rows[pair * 2 + 2], board.cols[pair * 2 + 2], new int[0]))
          return true;
      } else if (used[r][c] == 0) {
        used[r][c] = 1;
        if (route(board, used, paths, pair, r, c, next))
          return true;
        // A cell is unmarked only on backtrack; on success it stays marked, so finished pipes
        // block the routes of later pairs.
        used[r][c] = 0;
      }
    }
    return false;
  }

  /** Reads a private field of the canvas, or a static one. */
  Object field(String name) throws Exception {
    java.lang.reflect.Field field = PipeCanvas.class.getDeclaredField(name);
    field.setAccessible(true);
    // For a static field, get ignores the instance, so this also works while canvas is null.
    return field.get(canvas);
  }

  /** Selects a menu item by its digit and chooses it. */
  void choose(int item) {
    // '0' + item is that digit's key code.
    press('0' + item, CENTRE);
  }

  /** The settings record as the record store holds it. */
  static DataInputStream saved() throws Exception {
    // The store is opened without being created, so this throws if the game has not yet saved;
    // record 1 holds the settings.
    RecordStore store = RecordStore.openRecordStore("设置", false);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
    store.closeRecordStore();
    return in;
  }

  /** Sums the board's direction bits, weighted by place. */
  static int drawing(PipePuzzle board) {
    int sum = 0;
    for (int row = 0; row < board.rowCount; row++)
      for (int col = 0; col < board.columnCount; col++)
        sum += board.cells[row][col].flags << (row + col);
    return sum;
  }

  void press(int... keys) {
    for (int key : keys)
      canvas.keyPressed(key);
  }

  @After
  public void endMidlet() {
    // Quits only if a Game is still current, since a test may already have ended it.
    if (MIDletBridge.getCurrentMIDlet() instanceof Game)
      Game.quit();
  }
}
