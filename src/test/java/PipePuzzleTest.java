/*
 * Exercises PipePuzzle's drawing rules without a phone: each test builds level 1, moves the cursor
 * with move, and starts drawing with toggleDrag. draw first turns drawing off if it is on, then
 * walks to the start cell, turns drawing on and steps, so every step both moves the cursor and
 * lays pipe. Cells are checked by direction bits and pair; status is -1 while a pipe is open, 0
 * when a pair links and 1 when the board is solved. setFlipped is static, so unflip resets it
 * after each test.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The board rules, through move and toggleDrag as PipeCanvas calls them. Level 1 (number 0) is 6
 * columns by 4 rows: pair 1 ends at (0, 0) and (3, 2), pair 2 at (1, 0) and (0, 2), pair 3 at
 * (2, 1) and (4, 2), as (column, row).
 */
public class PipePuzzleTest {
  static final int U = 1, R = 2, D = 4, L = 8;

  PipePuzzle board;

  @Before
  public void levelOne() {
    board = new PipePuzzle(null);
    board.startLevel(0);
  }

  @After
  public void unflip() {
    PipePuzzle.setFlipped(false);
  }

  /** Moves the cursor to (col, row) without drawing. */
  void cursorTo(int col, int row) {
    while (board.cursorCol < col) assertTrue(board.move(R));
    while (board.cursorCol > col) assertTrue(board.move(L));
    while (board.cursorRow < row) assertTrue(board.move(D));
    while (board.cursorRow > row) assertTrue(board.move(U));
  }

  /** Draws from (col, row) along the given steps; reaching a pair's end stops drawing. */
  void draw(int col, int row, int... steps) {
    if (board.dragMode)
      board.toggleDrag();
    cursorTo(col, row);
    board.toggleDrag();
    for (int step : steps)
      assertTrue(board.move(step));
  }

  Cell cell(int col, int row) {
    return board.cells[row][col];
  }

  void solve() {
    // The three routes that fill level 1: pair 1 through the middle, pair 3 down to its end, and
    // pair 2 round the edge of the board.
    draw(0, 0, D, R, D, R, R);
    draw(2, 1, R, R, D);
    draw(1, 0, R, R, R, R, D, D, D, L, L, L, L, L, U);
  }

  @Test
  public void drawingEndToEndLinksPairsAndSolves() {
    // Two steps east leave pair 3 open, so status stays -1 until the third step reaches (4, 2).
    draw(2, 1, R, R);
    assertEquals(3, cell(4, 1).pair);
    assertEquals(-1, board.status);
    assertTrue(board.move(D));
    assertEquals("a linked pair", 0, board.status);
    assertFalse("reaching the end stops drawing", board.dragMode);
    assertFalse(board.finished);
    draw(0, 0, D, R, D, R, R);
    draw(1, 0, R, R, R, R, D, D, D, L, L, L, L, L, U);
    assertTrue(board.finished);
    assertEquals(1, board.status);
  }

  @Test
  public void steppingBackUndoesTheLastTwoStepsOnly() {
    // Pair 3 runs from (2, 1) down to (2, 3), and pair 1 then steps west from (3, 2) through it.
    draw(2, 1, D, D);
    // the first step cuts pair 3's pipe
    draw(3, 2, L, L);
    assertEquals(0, cell(2, 1).flags);
    assertTrue(board.move(R));
    assertTrue(board.move(R));
    assertEquals(3, board.cursorCol);
    assertEquals("both steps undone, the cut pipe is back", U | D, cell(2, 2).flags);
    assertEquals(3, cell(2, 2).pair);
    assertEquals(0, cell(3, 2).flags);

    // Three steps this time: U undoes D, and the two R presses undo both L steps, but only the
    // last two steps keep their cuts, so the first L's cut of pair 3 at (2, 2) stays.
    draw(3, 2, L, L, D);
    assertTrue(board.move(U));
    assertTrue(board.move(R));
    assertTrue(board.move(R));
    assertEquals(3, board.cursorCol);
    assertEquals("the third step back only takes its pipe back", 0, cell(2, 2).flags);
    assertEquals(0, cell(2, 1).flags);
  }

  @Test
  public void dragIntoAnotherPairsEndIsRefused() {
    // At (1, 1), pair 1 tries to step up onto (1, 0), pair 2's end; move returns false and nothing
    // changes.
    draw(0, 0, D, R);
    assertFalse(board.move(U));
    assertEquals(1, board.cursorRow);
    assertEquals(L, cell(1, 1).flags);
    assertEquals(0, cell(1, 0).flags);
  }

  @Test
  public void crossingAnotherPairsPipeCutsIt() {
    // Pair 1 crosses pair 3's pipe at (2, 2): the crossing takes pair 1's bits and pair, and the
    // rest of pair 3's pipe is cleared on both sides.
    draw(2, 1, D, D);
    draw(3, 2, L, L);
    assertEquals(R | L, cell(2, 2).flags);
    assertEquals(1, cell(2, 2).pair);
    assertEquals(1, cell(1, 2).pair);
    assertEquals(0, cell(2, 1).flags);
    assertEquals(0, cell(2, 3).flags);
    assertEquals(0, cell(2, 3).pair);
  }

  @Test
  public void rerouteKeepsTheLinkTheCursorCameFrom() {
    draw(2, 1, D, D);
    // Drawing from pair 3's other end round to (2, 3) meets its own pipe, so (2, 3) links up and
    // right; the next step left keeps the right link the cursor came by and drops the up link,
    // leaving (2, 2) with only its link to (2, 1).
    draw(4, 2, D, L, L);
    assertEquals(U | R, cell(2, 3).flags);
    assertTrue(board.move(L));
    assertEquals(R | L, cell(2, 3).flags);
    assertEquals(3, cell(2, 3).pair);
    assertEquals(R | L, cell(3, 3).flags);
    assertEquals(R, cell(1, 3).flags);
    assertEquals(3, cell(1, 3).pair);
    assertEquals("the branch up is cut", U, cell(2, 2).flags);
  }

  @Test
  public void stateRoundTripRestoresBoardAndLinks() {
    draw(2, 1, R, R, D);
    draw(0, 0, D, R);
    // The saved bytes are loaded into a separate board of the same level.
    byte[] state = board.writeState(null).toByteArray();
    PipePuzzle copy = new PipePuzzle(null);
    copy.startLevel(0);
    assertTrue(copy.readState(new ByteArrayInputStream(state)));
    for (int row = 0; row < 4; row++)
      for (int col = 0; col < 6; col++) {
        assertEquals(cell(col, row).flags, copy.cells[row][col].flags);
        assertEquals(cell(col, row).pair, copy.cells[row][col].pair);
      }
    assertEquals(board.cursorCol, copy.cursorCol);
    assertEquals(board.cursorRow, copy.cursorRow);
    // pair 3 counts as linked in the copy: solving the rest finishes it
    board = copy;
    // The copy goes on from pair 1's tip at (1, 1), and then pair 2 is drawn.
    draw(1, 1, D, R, R);
    draw(1, 0, R, R, R, R, D, D, D, L, L, L, L, L, U);
    assertTrue(board.finished);
    assertFalse(copy.readState(new ByteArrayInputStream(new byte[3])));
  }

  @Test
  public void loadLevelMapsNumbersToGroupCodeAndStyle() {
    board.loadLevel(202);
    assertEquals(1, board.levelIndex);
    assertEquals(202, board.levelNumber);
    // code 36 is "7543034602111535113": 7 by 5 with 4 pairs; style 1 mirrors the columns, so the
    // third end (6, 0) becomes (0, 0), and swaps pairs 1 and 2
    assertEquals(7, board.columnCount);
    assertEquals(5, board.rowCount);
    assertEquals(4, board.pairCount);
    assertEquals(0, board.cols[0]);
    assertEquals(0, board.rows[0]);
    assertEquals(3, board.cols[2]);
    assertEquals(0, board.rows[2]);

    // A flipped board turns a quarter, so the 6 by 4 board becomes 4 by 6.
    PipePuzzle.setFlipped(true);
    board.loadLevel(0);
    assertEquals(4, board.columnCount);
    assertEquals(6, board.rowCount);
    // (3, 2) turns a quarter: row 3, column 4 - 2 - 1
    assertEquals(3, board.rows[1]);
    assertEquals(1, board.cols[1]);
  }

  @Test
  public void generateLevelKeepsUnsolvedAndMovesOnAfterSolve() {
    // 144 is past group 0 and wraps to level 0
    board = new PipePuzzle(new int[]{144, 0, 0, 0, 0});
    assertEquals(0, board.generateLevel(0, false));
    assertEquals(0, board.generateLevel(0, false));
    solve();
    assertTrue(board.finished);
    // An unsolved board keeps its level; after a solve the next call moves on, and true moves on
    // without a solve (1 to 2).
    assertEquals(1, board.generateLevel(0, false));
    assertEquals(1, board.generateLevel(0, false));
    assertEquals(2, board.generateLevel(0, true));
  }

  @Test
  public void clampSeedWrapsToTheGroupsFirstLevel() {
    // Both -1 and 144 wrap to 0, group 0's first level, while 143 is in range; for group 1, 143
    // clamps up to 144.
    assertEquals(0, PipePuzzle.clampSeed(144, 0));
    assertEquals(0, PipePuzzle.clampSeed(-1, 0));
    assertEquals(143, PipePuzzle.clampSeed(143, 0));
    assertEquals(144, PipePuzzle.clampSeed(143, 1));
  }
}
