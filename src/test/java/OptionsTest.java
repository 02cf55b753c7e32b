import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.Test;

public class OptionsTest {
    @BeforeClass
    public static void startGame() {
        GameDriver.start(true);
    }

    /** Starts the game afresh in a JVM of its own on the same record stores and returns its fields line. */
    static String freshStart(String... args) throws Exception {
        String[] command = new String[5 + args.length];
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        command[1] = "-Djava.awt.headless=true";
        command[2] = "-cp";
        command[3] = System.getProperty("java.class.path");
        command[4] = "GameDriver";
        System.arraycopy(args, 0, command, 5, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String fields = null;
        try (Scanner output = new Scanner(process.getInputStream())) {
            while (output.hasNextLine()) {
                String line = output.nextLine();
                if (line.startsWith("fields: ")) {
                    fields = line;
                }
            }
        }
        process.waitFor();
        assertTrue("the fresh start printed no fields", fields != null);
        return fields;
    }

    @Test
    public void optionsChangeAndAreSavedOnBackAndReadAtTheNextStart() throws Exception {
        GameDriver.choose(3);
        assertEquals(115, GameScreen.state);
        assertEquals(1, GameScreen.selectedDifficulty);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(2, GameScreen.selectedDifficulty);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(0, GameScreen.selectedDifficulty);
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
        assertTrue(freshStart().startsWith("fields: sound false vibration false difficulty 0 hints false "));
    }
}
