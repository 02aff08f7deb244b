/*
 * Drives the main menu through the real canvas: the moving selection, the help and about pages,
 * the high-score reset, difficulty, sound and level choice. Menu items are numbered 1 to 7 by
 * their digit keys, with 继续 as item 0 when a game waits. State is read from PipeCanvas's private
 * fields by reflection.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;

public class MenuTest extends PhoneTest {
  int intField(String name) throws Exception {
    return (Integer) field(name);
  }

  String menuLabel(int item) throws Exception {
    String[] items = (String[]) field("menuItems");
    // Items keep their numbers whether or not 继续 is shown: with seven items, item 4 is at index 3;
    // with eight, it is at index 4.
    return items[item - (items.length == 7 ? 1 : 0)];
  }

  @Test
  public void menuKeysMoveTheSelection() throws Exception {
    startToMenu();
    press(UP);
    assertEquals("up from the first item wraps to 关于", 7, selected());
    press(DOWN);
    assertEquals(1, selected());
    press(DOWN, DOWN);
    assertEquals(3, selected());
    press('6');
    assertEquals(6, selected());
    press('0');
    assertEquals("no 继续 to select", 6, selected());
  }

  int selected() throws Exception {
    // Adding firstItemIndex puts the result on the same numbering that choose and menuLabel use.
    return intField("selectedItem") + intField("firstItemIndex");
  }

  @Test
  public void helpPagesOnIntoAboutAndGoesBack() throws Exception {
    startToMenu();
    choose(2);
    assertEquals(2, PipeCanvas.screenState);
    press(SOFT_RIGHT);
    assertEquals(1, PipeCanvas.screenState);
    choose(2);
    int pages = 0;
    // Leaving screen 2 ends the loop, so the test relies on the last help page leading into about
    // (7) rather than back to the menu.
    while (PipeCanvas.screenState == 2) {
      waitFor("the page", () -> intField("charLimit") > intField("frameCounter"));
      pages++;
      press(SOFT_LEFT);
    }
    assertEquals("past the end comes about", 7, PipeCanvas.screenState);
    assertTrue(pages > 2);
  }

  @Test
  public void aboutShowsItsThreePages() throws Exception {
    startToMenu();
    choose(7);
    assertEquals(7, PipeCanvas.screenState);
    // On the about screen, frameCounter holds the page number, 0 to 2, as the asserts below show.
    waitFor("page 0", () -> intField("charLimit") == 2);
    press(SOFT_LEFT);
    assertEquals(1, intField("frameCounter"));
    press(SOFT_LEFT);
    assertEquals(2, intField("frameCounter"));
    assertNotNull("page 2 shows the title", field("titleImage"));
    press(SOFT_LEFT);
    assertEquals("no page past the last", 2, intField("frameCounter"));
    press(SOFT_RIGHT);
    assertEquals(1, PipeCanvas.screenState);
  }

  @Test
  public void highScoresResetWhenOneIsSet() throws Exception {
    startToMenu();
    choose(1);
    solveByKeys();
    // After a solve, the left soft key closes the result panel and the right soft key goes back to
    // the menu.
    press(SOFT_LEFT, SOFT_RIGHT);
    assertEquals(1, PipeCanvas.screenState);
    choose(3);
    assertEquals(3, PipeCanvas.screenState);
    waitFor("the scores", () -> intField("charLimit") == 1);
    // The left soft key asks to reset (screen 12); right cancels and keeps the score, while two
    // presses of left confirm the reset.
    press(SOFT_LEFT);
    assertEquals(12, PipeCanvas.screenState);
    press(SOFT_RIGHT);
    assertEquals(3, PipeCanvas.screenState);
    assertTrue(((int[]) field("bestScores"))[0] > 0);
    press(SOFT_LEFT, SOFT_LEFT);
    assertEquals(3, PipeCanvas.screenState);
    assertArrayEquals(new int[5], (int[]) field("bestScores"));
    DataInputStream in = saved();
    // The first saved best score is the int after two leading bytes of the record.
    in.skipBytes(2);
    assertEquals("saved", 0, in.readInt());
    // Once every score is zero, charLimit drops to 0 and the left soft key no longer offers the
    // reset.
    waitFor("no scores", () -> intField("charLimit") == 0);
    press(SOFT_LEFT);
    assertEquals(3, PipeCanvas.screenState);
  }

  @Test
  public void difficultyCyclesAndPicksTheGroup() throws Exception {
    startToMenu();
    // Each choose(4) moves to the next difficulty, and after the fifth it comes back to the first.
    String[] names = {"新手", "简单", "中等", "困难", "专家", "新手"};
    assertEquals("等级:" + names[0], menuLabel(4));
    for (int i = 1; i < names.length; i++) {
      choose(4);
      assertEquals("等级:" + names[i], menuLabel(4));
    }
    // Two more presses set 中等 (index 2) before the new game starts.
    choose(4);
    choose(4);
    choose(1);
    assertEquals(2, canvas.board.levelIndex);
    assertTrue(canvas.board.levelNumber >= 4 * 94 && canvas.board.levelNumber < 4 * 156);
    press(SOFT_LEFT);
    assertEquals("继续", menuLabel(0));
    // Changing the difficulty while a game waits drops that game, so 继续 goes away and seven items
    // remain.
    choose(4);
    assertEquals("等级:" + names[3], menuLabel(4));
    assertTrue("the game is dropped", PipeCanvas.gameOver);
    assertEquals(7, ((String[]) field("menuItems")).length);
  }

  @Test
  public void soundToggles() throws Exception {
    startToMenu();
    assertTrue(Game.soundOn);
    choose(5);
    assertFalse(Game.soundOn);
    assertEquals("声音:关", menuLabel(5));
    choose(5);
    assertTrue(Game.soundOn);
    assertEquals("声音:开", menuLabel(5));
  }

  @Test
  public void selectLevelTakesOneToThreeDigits() throws Exception {
    startToMenu();
    choose(6);
    assertEquals(6, PipeCanvas.screenState);
    press(SOFT_LEFT);
    assertEquals("no number is refused", 6, PipeCanvas.screenState);
    // A leading '0' is ignored and a fourth digit is dropped, which leaves 123.
    press('0', '1', '2', '3', '4');
    assertEquals("123", field("levelInput"));
    // The right soft key deletes one digit; with no digits left it returns to the menu.
    press(SOFT_RIGHT, SOFT_RIGHT);
    assertEquals("1", field("levelInput"));
    press(SOFT_RIGHT);
    assertEquals(6, PipeCanvas.screenState);
    press(SOFT_RIGHT);
    assertEquals(1, PipeCanvas.screenState);

    choose(6);
    // Level 5 is board number 4; a level picked this way is played but not scored.
    press('5', SOFT_LEFT);
    assertEquals(10, PipeCanvas.screenState);
    assertEquals(4, canvas.board.levelNumber);
    solveByKeys();
    assertTrue(PipeCanvas.gameOver);
    assertArrayEquals("unscored", new int[5], (int[]) field("bestScores"));
  }
}
