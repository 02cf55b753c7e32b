/*
 * Checks the main menu on a fresh start with no save: the splash states shown on the way, the
 * cursor wrapping past the hidden Continue entry, help and about with their scrolling, and the
 * default high scores. The game starts once per class, and each test begins and ends on the main
 * menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    @BeforeClass
    public static void startGame() {
        GameDriver.start(true);
    }

    @Test
    public void startShowsBothSplashesThenTheMenuWithoutContinue() {
        // STATES holds each change of state up to the menu, so splashes 103 and 104 each show
        // twice, then the cursor, 1, since entry 0 is hidden.
        assertEquals(Arrays.asList(101, 103, 104, 103, 104, 113, 1), GameDriver.STATES);
        assertTrue(GameScreen.secondSplash);
        assertTrue(GameScreen.loadProgress > 11);
        assertEquals(0, GameScreen.hiddenItem);
        assertTrue(GameScreen.fontImages[1] != null && GameScreen.spriteImages[0] != null && GameScreen.statusBar != null);
    }

    @Test
    public void menuWrapsAndSkipsHiddenContinue() {
        GameDriver.moveTo(1);
        GameDriver.press('2');
        // Up from entry 1 skips hidden entry 0 and wraps to the last, 6; down from 6 wraps back to
        // 1.
        assertEquals(6, GameScreen.menuIndex);
        GameDriver.press('8');
        assertEquals(1, GameScreen.menuIndex);
        // Key codes -1 and -2 move the cursor as 2 and 8 do.
        GameDriver.press(-1);
        assertEquals(6, GameScreen.menuIndex);
        GameDriver.press(-2);
        assertEquals(1, GameScreen.menuIndex);
    }

    @Test
    public void helpAndAboutScrollAndGoBack() {
        GameDriver.choose(4);
        assertEquals(118, GameScreen.state);
        // hidden is how far the text can scroll; the cursor must reach it and stay there after the
        // key is released.
        int hidden = GameScreen.textLineCount - GameScreen.textVisibleLines;
        assertTrue(hidden > 0);
        GameDriver.hold('8', "scrolled to the end", () -> GameScreen.menuIndex == hidden, 20000);
        GameDriver.sleep(700);
        assertEquals(hidden, GameScreen.menuIndex);
        GameDriver.hold('2', "scrolled back", () -> GameScreen.menuIndex == 0, 20000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(113, GameScreen.state);
        assertEquals(4, GameScreen.menuIndex);
        GameDriver.choose(5);
        assertEquals(114, GameScreen.state);
        // For the about text, the line table holds one entry more than the line count.
        assertEquals(GameScreen.textLineCount, GameScreen.textLines.length - 1);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(113, GameScreen.state);
    }

    @Test
    public void highScoresShowTheDefaultNames() {
        GameDriver.choose(2);
        assertEquals(116, GameScreen.state);
        // The default name is text 25, the bytes between its offset and the next; every one of the
        // eight rows has it, with score 0.
        byte[] name = Arrays.copyOfRange(GameScreen.textData, GameScreen.textOffsets[25], GameScreen.textOffsets[26]);
        for (int i = 0; i < 8; i++) {
            assertEquals(0, GameScreen.highScores[i]);
            assertArrayEquals(name, Arrays.copyOf(GameScreen.highScoreNames[i], GameScreen.highScoreNameLength[i]));
        }
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(113, GameScreen.state);
    }
}
