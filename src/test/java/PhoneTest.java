import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless host and drives its canvas with key codes.
 */
public abstract class PhoneTest {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, CENTRE = -5, SOFT_LEFT = -6,
      SOFT_RIGHT = -7, STAR = '*', POUND = '#';

  interface Condition {
    boolean holds() throws Exception;
  }

  PipeCanvas canvas;

  static void waitFor(String what, Condition condition) throws Exception {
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
    Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "Game"});
    waitFor("the canvas", () -> current() instanceof PipeCanvas);
    return canvas = (PipeCanvas) current();
  }

  /** Starts the MIDlet and skips the splash with key presses. */
  PipeCanvas startToMenu() throws Exception {
    start();
    waitFor("the menu", () -> {
      canvas.keyPressed(CENTRE);
      return PipeCanvas.screenState == 1;
    });
    return canvas;
  }

  void press(int... keys) {
    for (int key : keys)
      canvas.keyPressed(key);
  }

  @After
  public void endMidlet() {
    if (MIDletBridge.getCurrentMIDlet() instanceof Game)
      Game.quit();
  }
}
