/*
 * Plays whole games through the menu: a solved new game scores and moves on to the next level, the
 * restart dialog either keeps or clears the board, and pausing to the menu keeps the board for 继续.
 * drawing sums stand for what is drawn, and elapsedMillis is the game clock that the score and the
 * dialogs depend on.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest extends PhoneTest {
  /** Starts a new game from the menu and draws one pipe step from the first end. */
  PipePuzzle newGameWithOneStep() throws Exception {
    startToMenu();
    // The centre key on the first item starts a new game, screen 10.
    press(CENTRE);
    assertEquals(10, PipeCanvas.screenState);
    drawByKeys(1);
    return canvas.board;
  }

  @Test
  public void newGameSolvedScoresAndGoesOn() throws Exception {
    startToMenu();
    press(CENTRE);
    assertEquals(10, PipeCanvas.screenState);
    assertFalse(PipeCanvas.gameOver);
    int level = canvas.board.levelNumber;
    assertEquals(0, canvas.board.levelIndex);
    // startMillis stays 0 until the clock starts, and the sleep after it makes the elapsed time
    // nonzero.
    waitFor("the clock", () -> (Long) field("startMillis") > 0);
    Thread.sleep(300);
    solveByKeys();
    assertTrue(canvas.board.finished);
    assertTrue("the flow and the result panel", PipeCanvas.gameOver);
    assertTrue((Boolean) field("flowActive"));
    // 新手 loses 10 points a tenth of a second in the first minute
    int score = 10000 - (int) (canvas.elapsedMillis / 100) * 10;
    assertTrue(canvas.elapsedMillis >= 300);
    assertEquals(score, field("lastScore"));
    assertEquals(score, ((int[]) field("bestScores"))[0]);
    assertTrue(PipeCanvas.newBest);

    // The first left soft key only closes the result panel; the second loads level + 1, clamped
    // into group 0.
    press(SOFT_LEFT);
    assertFalse("the panel closes", (Boolean) field("flowActive"));
    press(SOFT_LEFT);
    assertEquals(PipePuzzle.clampSeed(level + 1, 0), canvas.board.levelNumber);
    assertFalse(PipeCanvas.gameOver);
    assertFalse(canvas.board.finished);
  }

  @Test
  public void restartDialogClearsOrKeepsTheBoard() throws Exception {
    PipePuzzle board = newGameWithOneStep();
    int level = board.levelNumber;
    int drawn = drawing(board);
    assertTrue(drawn > 0);
    Thread.sleep(200);
    // '#' opens the restart dialog (13), and the clock is held while the dialog shows.
    press(POUND);
    assertEquals(13, PipeCanvas.screenState);
    long elapsed = canvas.elapsedMillis;
    assertTrue(elapsed > 0);
    // The right soft key cancels and leaves the board and the clock as they were.
    press(SOFT_RIGHT);
    assertEquals(10, PipeCanvas.screenState);
    assertEquals(drawn, drawing(board));
    assertEquals(elapsed, canvas.elapsedMillis);

    press(SOFT_RIGHT);
    assertEquals(13, PipeCanvas.screenState);
    // The left soft key clears the same level, and the clock carries on from the held time rather
    // than from zero.
    press(SOFT_LEFT);
    assertEquals(10, PipeCanvas.screenState);
    assertEquals(0, drawing(board));
    assertEquals(level, board.levelNumber);
    assertFalse(PipeCanvas.gameOver);
    assertTrue(canvas.elapsedMillis >= elapsed);
  }

  @Test
  public void pauseAndContinueResumeTheSameBoard() throws Exception {
    PipePuzzle board = newGameWithOneStep();
    int level = board.levelNumber;
    int drawn = drawing(board);
    // The left soft key in play pauses to the menu with gameOver false, which is what gives the
    // menu its 继续 item.
    press(SOFT_LEFT);
    assertEquals(1, PipeCanvas.screenState);
    assertFalse("a game waits", PipeCanvas.gameOver);
    press(CENTRE);
    assertEquals(10, PipeCanvas.screenState);
    assertSame(board, canvas.board);
    assertEquals(level, board.levelNumber);
    assertEquals(drawn, drawing(board));
  }
}
