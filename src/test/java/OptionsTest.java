/*
 * Changes each option on a fresh start, leaves the screen with the right soft key and checks that
 * a second JVM on the same record stores reads the new values back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class OptionsTest {
    @BeforeClass
    public static void startGame() {
        GameDriver.start(true);
    }

    @Test
    public void optionsChangeAndAreSavedOnBackAndReadAtTheNextStart() throws Exception {
        GameDriver.choose(3);
        assertEquals(115, GameScreen.state);
        assertEquals(1, GameScreen.selectedDifficulty);
        // Left soft steps the difficulty from Normal, 1, to 2 and then wraps to 0.
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(2, GameScreen.selectedDifficulty);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(0, GameScreen.selectedDifficulty);
        // Each 8 moves down one row and 5 flips it: sound, then vibration, then hints.
        GameDriver.press('8');
        GameDriver.press('5');
        assertFalse(GameScreen.soundEnabled);
        GameDriver.press('8');
        GameDriver.press('5');
        assertFalse(GameScreen.vibrationEnabled);
        GameDriver.press('8');
        GameDriver.press('5');
        assertFalse(GameScreen.hintsEnabled);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(113, GameScreen.state);
        assertTrue(GameDriver.freshStart().startsWith("fields: sound false vibration false difficulty 0 hints false "));
    }
}
