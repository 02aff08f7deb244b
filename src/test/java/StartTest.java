/*
 * Checks the start and the end of a run: the splash (screen 0) moves to the menu with no key
 * pressed, and the quit dialog (11) either cancels back to the menu or ends the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest extends PhoneTest {
  @Test
  public void splashEndsInMenuByItself() throws Exception {
    start();
    assertEquals(0, PipeCanvas.screenState);
    waitFor("the menu", () -> PipeCanvas.screenState == 1);
  }

  @Test
  public void quitDialogCancelsAndConfirms() throws Exception {
    startToMenu();
    press(SOFT_RIGHT);
    assertEquals(11, PipeCanvas.screenState);
    press(SOFT_RIGHT);
    assertEquals(1, PipeCanvas.screenState);
    press(SOFT_RIGHT);
    Object game = MIDletBridge.getCurrentMIDlet();
    press(SOFT_LEFT);
    assertNotSame(game, MIDletBridge.getCurrentMIDlet());
  }
}
