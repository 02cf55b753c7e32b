import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Runs the real game once per JVM in MicroEmulator's Headless host, with file-backed record stores
 * in target/home, and drives it through GameScreen's key handlers.
 */
final class GameDriver {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    /** Everything the game and its stand-ins print. */
    static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();
    /** The states seen from the start up to the main menu, then the menu's cursor there. */
    static final List<Integer> STATES = new ArrayList<>();

    private GameDriver() {}

    /** Starts the game and waits for the main menu; fresh clears the record stores first. */
    static void start(boolean fresh) {
        File home = new File("target/home").getAbsoluteFile();
        if (fresh) {
            delete(home);
        }
        home.mkdirs();
        System.setProperty("user.home", home.getPath());
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                synchronized (OUTPUT) {
                    OUTPUT.write(b);
                }
            }
        }, true));
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "file", "GameMidlet"});
        long deadline = System.currentTimeMillis() + 60000;
        while (!(GameScreen.state == 113 && idle()) && System.currentTimeMillis() < deadline) {
            if (STATES.isEmpty() || STATES.get(STATES.size() - 1).intValue() != GameScreen.state) {
                STATES.add(GameScreen.state);
            }
            sleep(5);
        }
        STATES.add(GameScreen.state);
        STATES.add(GameScreen.menuIndex);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    static boolean idle() {
        return GameScreen.nextState == 0 && GameScreen.pendingAction == 0;
    }

    static String output() {
        synchronized (OUTPUT) {
            return OUTPUT.toString();
        }
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what + " (state " + GameScreen.state + ", level " + GameScreen.level
                    + ", x " + GameScreen.playerX + ", y " + GameScreen.playerY + ", posture " + GameScreen.posture + ", paused " + GameScreen.paused + ", anim " + GameScreen.playerAnim + "/" + GameScreen.playerAnimFrame + ", keys " + GameScreen.keyState + ")");
            }
            sleep(10);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException exception) {
            throw new AssertionError(exception);
        }
    }

    /**
     * Presses a key once the game takes keys and releases it after a game frame (play reads held
     * keys once a frame), then waits for the state to settle.
     */
    static void press(int key) {
        waitFor("keys taken", GameDriver::idle, 30000);
        GameScreen.instance.keyPressed(key);
        sleep(150);
        GameScreen.instance.keyReleased(key);
        waitFor("state settled", GameDriver::idle, 30000);
    }

    /** Holds a key until the condition holds. */
    static void hold(int key, String what, BooleanSupplier condition, long millis) {
        waitFor("keys taken", GameDriver::idle, 30000);
        GameScreen.instance.keyPressed(key);
        try {
            waitFor(what, condition, millis);
        } finally {
            GameScreen.instance.keyReleased(key);
        }
    }

    /** Moves the main menu cursor to an entry and selects it. */
    static void choose(int entry) {
        moveTo(entry);
        press(LEFT_SOFT);
    }

    static void moveTo(int entry) {
        waitFor("main menu", () -> GameScreen.state == 113 && idle(), 30000);
        while (GameScreen.menuIndex != entry) {
            press(GameScreen.menuIndex < entry ? '8' : '2');
        }
    }

    /** New game from the main menu (from play or the high scores, by way of the menu), up to play on level 0. */
    static void newGame() {
        toMenu();
        choose(1);
        waitFor("play", () -> GameScreen.state == 112 && idle() && GameScreen.posture == 0, 30000);
    }

    /**
     * A new game, then straight to the given level by the path the game takes between levels
     * (state 125), with the game paused meanwhile so that no frame runs while the level changes.
     */
    static void playLevel(int number) {
        newGame();
        jumpToLevel(number);
    }

    /** From play straight to the given level, as playLevel does after its new game. */
    static void jumpToLevel(int number) {
        press(LEFT_SOFT);
        GameScreen.level = number;
        GameScreen.nextState = 125;
        waitFor("level " + number, () -> GameScreen.state == 112 && idle() && GameScreen.level == number && GameScreen.posture == 0, 30000);
    }

    /** Walks up to an enemy on the right and attacks until its health is gone, closing the messages met on the way. */
    static void beat(int obj) {
        long deadline = System.currentTimeMillis() + 30000;
        while (GameScreen.objectHealth[obj] > 0 && System.currentTimeMillis() < deadline) {
            if (GameScreen.state == 123) {
                press(RIGHT_SOFT);
            } else if (GameScreen.objectX[obj] - GameScreen.playerX > 24) {
                hold('6', "the enemy near", () -> GameScreen.objectX[obj] - GameScreen.playerX <= 24 || GameScreen.state != 112, 10000);
            }
            press('5');
            sleep(300);
        }
    }

    /** From play or the high scores to the main menu. */
    static void toMenu() {
        waitFor("keys taken", GameDriver::idle, 30000);
        if (GameScreen.state == 112 || GameScreen.state == 116) {
            press(RIGHT_SOFT);
        }
    }

    /** Continue from the main menu, up to play. */
    static void resume() {
        choose(0);
        waitFor("play", () -> GameScreen.state == 112 && idle(), 30000);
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
        if (fields == null) {
            throw new AssertionError("the fresh start printed no fields");
        }
        return fields;
    }

    /** A fresh start of the game in a JVM of its own, on the same record stores: prints its fields. */
    public static void main(String[] args) {
        start(false);
        if (args.length > 0) {
            resume();
        }
        System.out.println("fields: sound " + GameScreen.soundEnabled + " vibration " + GameScreen.vibrationEnabled + " difficulty "
            + GameScreen.selectedDifficulty + " hints " + GameScreen.hintsEnabled + " save " + GameScreen.saveExists + " level "
            + GameScreen.level + " lives " + GameScreen.lives + " shields " + GameScreen.shields + " weapon " + GameScreen.weapon
            + " score " + GameScreen.score + " top " + GameScreen.highScores[0] + " " + GameScreen.highScoreNameLength[0]);
        System.exit(0);
    }
}
