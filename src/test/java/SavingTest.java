/*
 * Checks what survives a restart and a pause by the host. The first test sets difficulty and
 * sound, scores a solve, starts drawing on the next board, quits, and then boots a new instance on
 * the same in-memory store, expecting all of it back. The second has the host pause a running
 * game, expects the loop to stop and the game to be saved, and then resumes into the same screen.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class SavingTest extends PhoneTest {
  @Test
  public void settingsScoresAndGameComeBackAtTheNextStart() throws Exception {
    startToMenu();
    // Difficulty becomes 简单 (1) and sound goes off, so both must come back after the restart.
    choose(4);
    choose(5);
    choose(1);
    solveByKeys();
    int score = ((int[]) field("bestScores"))[1];
    assertTrue(score > 0);
    press(SOFT_LEFT, SOFT_LEFT);
    PipePuzzle board = canvas.board;
    drawByKeys(1);
    int drawn = drawing(board);
    int[] seeds = board.levelSeeds.clone();
    // pause to the menu, then quit
    press(SOFT_LEFT, SOFT_RIGHT, SOFT_LEFT);
    assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Game);

    // The static setting outlives the first instance in this JVM, so it is reset here and the new
    // start must read it from the store.
    Game.soundOn = true;
    PipeCanvas old = canvas;
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    waitFor("a new canvas", () -> current() instanceof PipeCanvas && current() != old);
    canvas = (PipeCanvas) current();
    skipSplash();
    assertEquals(score, ((int[]) field("bestScores"))[1]);
    assertEquals(1, field("difficulty"));
    assertFalse(Game.soundOn);
    assertArrayEquals(seeds, canvas.board.levelSeeds);
    assertEquals("继续", ((String[]) field("menuItems"))[0]);
    press(CENTRE);
    assertEquals(10, PipeCanvas.screenState);
    assertEquals(board.levelNumber, canvas.board.levelNumber);
    assertEquals(drawn, drawing(canvas.board));
  }

  @Test
  public void hostPauseStopsAndSavesResumeRunsTheSameScreen() throws Exception {
    startToMenu();
    choose(1);
    MIDletAccess host = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
    host.pauseApp();
    assertFalse((Boolean) field("running"));
    waitFor("the loop to end", () -> field("gameThread") == null);
    DataInputStream in = saved();
    // The flag for a saved game in progress is the byte at offset 32 of the settings record.
    in.skipBytes(32);
    assertTrue("a game in progress is saved", in.readBoolean());

    // Resuming through the host calls startApp, which reuses the canvas and restarts its loop.
    host.startApp();
    assertEquals(10, PipeCanvas.screenState);
    waitFor("the loop", () -> (Boolean) field("running"));
    Thread.sleep(300);
    assertTrue("still running", (Boolean) field("running"));
    assertFalse(PipeCanvas.gameOver);
    press(RIGHT);
    assertEquals(1, canvas.board.cursorCol);
  }
}
