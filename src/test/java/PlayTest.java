/*
 * Plays level 0 from the main menu and checks the intro, walking and the camera, jumping, the
 * one-way platform, the whole route to the exit, damage from the hazard up to game over, pausing
 * and continuing, and that sound and vibration follow their options. Level 0 is the one
 * MakeResources builds by hand: the player starts at x 72 on a one-way platform at y 128 above a
 * plateau whose top is y 176. The game starts once per class, and each test begins with a new
 * game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {
    @BeforeClass
    public static void startGame() {
        GameDriver.start(true);
    }

    /** Walks right into level 0's hazard tiles, at x 144 to 175. */
    static void walkIntoHazard() {
        // The hazard fills tile columns 9 and 10 of row 10; y 176 means standing on the plateau
        // inside them.
        GameDriver.hold('6', "the hazard", () -> GameScreen.playerX >= 144 && GameScreen.playerY == 176, 20000);
    }

    @Test
    public void newGameShowsTheIntroThenPlaysLevelZero() {
        GameDriver.toMenu();
        GameDriver.moveTo(1);
        GameDriver.press(GameDriver.LEFT_SOFT);
        // New game shows the first level's intro, text 31, then level 0 starts with 3 lives, 3
        // shields, full health and tileset 0.
        GameDriver.waitFor("play", () -> GameScreen.state == 112 && GameDriver.idle(), 30000);
        assertTrue(GameScreen.textStatic);
        assertEquals(GameScreen.textOffsets[31], GameScreen.textLines[0]);
        assertEquals(0, GameScreen.level);
        assertEquals(3, GameScreen.lives);
        assertEquals(3, GameScreen.shields);
        assertEquals(100, GameScreen.health);
        assertEquals(0, GameScreen.tileset);
        assertTrue(GameScreen.spriteImages[1] != null && GameScreen.spriteImages[7] != null && GameScreen.spriteImages[9] != null);
        // Frames still advancing show that play is running.
        int frame = GameScreen.frameCount;
        GameDriver.waitFor("frames", () -> GameScreen.frameCount > frame + 5, 5000);
    }

    @Test
    public void walkingMovesThePlayerAndTheCameraAndOffTheEdge() {
        GameDriver.newGame();
        int camera = GameScreen.cameraX;
        GameDriver.hold('6', "walked", () -> GameScreen.playerX >= 110, 10000);
        GameDriver.waitFor("landed", () -> GameScreen.posture == 0 && GameScreen.playerY == 176, 5000);
        // Walking right from x 72 to 110 moves the camera and keeps the player facing right;
        // walking left turns the player around.
        assertTrue(GameScreen.cameraX > camera);
        assertFalse(GameScreen.facingLeft);
        GameDriver.hold('4', "walked back", () -> GameScreen.facingLeft, 10000);
    }

    @Test
    public void jumpLeavesTheGroundAndLands() {
        GameDriver.newGame();
        GameDriver.hold('2', "rising", () -> GameScreen.playerY < 100, 5000);
        GameDriver.waitFor("landed", () -> GameScreen.posture == 0, 5000);
        // The jump starts and ends on the one-way platform, whose top is row 8, 8 * 16 = 128.
        assertEquals(128, GameScreen.playerY);
    }

    @Test
    public void crouchingTwiceDropsThroughTheOneWayPlatform() {
        GameDriver.newGame();
        // One crouch only crouches; a second falls through the platform to the plateau at 176.
        GameDriver.press('8');
        GameDriver.waitFor("crouched", () -> GameScreen.posture == 1, 5000);
        GameDriver.press('8');
        GameDriver.waitFor("dropped to the ground", () -> GameScreen.playerY == 176 && GameScreen.posture <= 1, 5000);
    }

    /** Holds a key until the condition holds, closing the messages met on the way. */
    static void walk(int key, String what, BooleanSupplier condition) {
        // walk gives up after 30 seconds in all; each hold inside it also ends when play leaves
        // state 112, so a message in state 123 can be closed with the right soft key before
        // walking on.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            if (GameScreen.state == 123 && GameDriver.idle()) {
                GameDriver.press(GameDriver.RIGHT_SOFT);
            } else if (GameScreen.state == 112 && GameDriver.idle()) {
                GameDriver.hold(key, what, () -> condition.getAsBoolean() || GameScreen.state != 112, 30000);
            }
            GameDriver.sleep(10);
        }
    }

    @Test
    public void levelZeroIsCrossedOverItsWallHillCliffAndPitToTheExit() {
        GameDriver.newGame();
        // The wall tile at column 14 starts at x 224 and the player stops 12 px short, at 212;
        // still being there after 300 ms shows it holds.
        walk('6', "the wall", () -> GameScreen.playerX == 212);
        GameDriver.sleep(300);
        assertEquals(212, GameScreen.playerX);
        GameDriver.sleep(800);
        // A jump right with 3 clears the wall and must land past x 240, its far side.
        walk('3', "over the wall", () -> GameScreen.playerX > 240 && GameScreen.posture == 0);
        boolean[] hill = new boolean[1];
        // The flag latches as soon as the player stands on the hill above y 170, since the player
        // walks down the far side before the check ends.
        walk('6', "the hill", () -> (hill[0] |= GameScreen.playerY < 170 && GameScreen.posture == 0) || GameScreen.playerX > 300);
        assertTrue(hill[0]);
        // Shields and health are folded into one number so that a loss of either counts.
        int before = GameScreen.shields * 1000 + GameScreen.health;
        // The plateau ends at column 20 and the low floor's top is row 19, y 304, a 128 px fall
        // that must hurt.
        walk('6', "the cliff's foot", () -> GameScreen.playerY == 304 && GameScreen.posture <= 1);
        assertTrue(GameScreen.shields * 1000 + GameScreen.health < before);
        // The three objects 90 added before enemy 50 go to the front of level 0's list, so the
        // enemy lands in slot 3.
        GameDriver.beat(3);
        // The pit is columns 28 and 29, x 448 to 479; a jump from x 430 must carry the player past
        // 480.
        walk('6', "the pit's edge", () -> GameScreen.playerX >= 430);
        walk('3', "over the pit", () -> GameScreen.playerX > 480 && GameScreen.posture == 0);
        // The exit at column 37 ends level 0 and starts level 1.
        walk('6', "the exit", () -> GameScreen.level == 1 && GameScreen.state == 112 && GameDriver.idle());
    }

    @Test
    public void hazardCostsShieldsThenHealthThenLivesUntilGameOver() {
        GameDriver.newGame();
        walkIntoHazard();
        // The hazard takes the shields first, then health.
        GameDriver.waitFor("shields gone", () -> GameScreen.shields == 0, 10000);
        GameDriver.waitFor("health lost", () -> GameScreen.health < 100, 10000);
        // With health at 5 the next hurt costs a life; the respawn puts the player back at the
        // start x, 4 * 16 + 8 = 72, with full health.
        GameScreen.health = 5;
        GameDriver.waitFor("a life lost", () -> GameScreen.lives == 2, 10000);
        GameDriver.waitFor("respawned", () -> GameScreen.state == 112 && GameScreen.health == 100, 10000);
        assertEquals(72, GameScreen.playerX);
        // Losing the last life leads to the high scores, state 116, with no game in progress, and
        // the menu that follows hides Continue once more.
        GameScreen.lives = 1;
        GameScreen.health = 5;
        walkIntoHazard();
        GameDriver.waitFor("game over", () -> GameScreen.state == 116, 10000);
        assertFalse(GameScreen.gameInProgress);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, GameScreen.hiddenItem);
    }

    @Test
    public void pauseResumeMenuAndContinue() {
        GameDriver.newGame();
        GameDriver.hold('6', "walked", () -> GameScreen.playerX >= 90, 10000);
        // Left soft pauses and no frames run while paused; hideNotify pauses as well.
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertTrue(GameScreen.paused);
        int frame = GameScreen.frameCount;
        GameDriver.sleep(500);
        assertEquals(frame, GameScreen.frameCount);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertFalse(GameScreen.paused);
        GameScreen.instance.hideNotify();
        assertTrue(GameScreen.paused);
        GameDriver.press(GameDriver.LEFT_SOFT);
        int x = GameScreen.playerX;
        // Right soft from paused play opens the menu with Continue shown (hidden item -1) and the
        // cursor on it; continuing restores the same x and level.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor("main menu", () -> GameScreen.state == 113, 5000);
        assertEquals(-1, GameScreen.hiddenItem);
        assertEquals(0, GameScreen.menuIndex);
        GameDriver.resume();
        assertEquals(x, GameScreen.playerX);
        assertEquals(0, GameScreen.level);
    }

    @Test
    public void soundAndVibrationFollowTheirOptions() {
        GameDriver.newGame();
        GameDriver.press(GameDriver.RIGHT_SOFT);
        setSoundAndVibration(false);
        GameDriver.resume();
        // Output is measured from here on, so earlier hurts don't count; the AudioClip and
        // Vibration classes print a line for each play or start.
        int mark = GameDriver.output().length();
        walkIntoHazard();
        GameDriver.waitFor("hurt", () -> GameScreen.shields < 3, 10000);
        GameDriver.sleep(500);
        // With both options off, the hurt plays no clip 8 and starts no vibration.
        assertFalse(GameDriver.output().substring(mark).contains("play /8.mmf"));
        assertFalse(GameDriver.output().substring(mark).contains("Vibration: start"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        setSoundAndVibration(true);
        GameDriver.resume();
        // Shields below 2 mean a second hurt, taken after both options were turned on.
        GameDriver.waitFor("hurt again", () -> GameScreen.shields < 2, 10000);
        GameDriver.waitFor("sound and vibration", () -> GameDriver.output().substring(mark).contains("play /8.mmf")
            && GameDriver.output().substring(mark).contains("Vibration: start"), 5000);
    }

    static void setSoundAndVibration(boolean on) {
        GameDriver.choose(3);
        // The first 8 reaches the sound row and the second the vibration row; 5 flips a row only
        // when it differs from the wanted value.
        GameDriver.press('8');
        if (GameScreen.soundEnabled != on) {
            GameDriver.press('5');
        }
        GameDriver.press('8');
        if (GameScreen.vibrationEnabled != on) {
            GameDriver.press('5');
        }
        GameDriver.press(GameDriver.RIGHT_SOFT);
    }
}
