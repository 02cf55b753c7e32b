/*
 * Drives the real game through GameDriver to check scoring and extra lives, stomps, enemy shots,
 * exits that wait on keys, level ends, saving and continuing, the last boss with name entry, and
 * the Easy and hints options. The game starts once per class with cleared record stores, and each
 * test begins with a new game from the main menu, most of them followed by a jump to their level.
 * Options and high scores written by one test stay in place for the tests after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameTest {
    @BeforeClass
    public static void startGame() {
        GameDriver.start(true);
    }

    @Test
    public void killingAnEnemyScoresLeavesTreasureAndCrossingAHundredGivesALife() {
        // Level 1's list keeps enemies first in the order added, so slot 0 is enemy 50 and slot 1
        // enemy 51, with items 1 and 5 and the exit after them.
        GameDriver.playLevel(1);
        assertEquals(50, GameScreen.objectType[0]);
        assertEquals(2, GameScreen.enemiesLeft);
        // At 99 the kill brings the score to 100, crossing a hundred, so exactly one extra life
        // must follow.
        GameScreen.score = 99;
        int lives = GameScreen.lives;
        GameDriver.beat(0);
        assertEquals(100, GameScreen.score);
        assertEquals(lives + 1, GameScreen.lives);
        // The beaten enemy's own slot turns into treasure of type 5 instead of a new slot being
        // used.
        GameDriver.waitFor("treasure left behind", () -> GameScreen.objectType[0] == 5, 10000);
        assertEquals(1, GameScreen.enemiesLeft);
        assertEquals(2, GameScreen.treasuresLeft);
    }

    @Test
    public void aStompLandsOnTheEnemysOwnHeight() {
        GameDriver.playLevel(12);
        // Enemy 66 is 23 px tall; its object number, 1, would give 40.
        assertEquals(66, GameScreen.objectType[1]);
        int health = GameScreen.objectHealth[1];
        // Holding jump until the player is above y 130 leaves time to move the enemy under the
        // player before the fall.
        GameDriver.hold('2', "high in the jump", () -> GameScreen.playerY < 130, 5000);
        // Pinning the enemy's patrol range and position to the player's x makes it stand still
        // right under the falling player.
        short x = (short) GameScreen.playerX;
        GameScreen.objectMinX[1] = x;
        GameScreen.objectMaxX[1] = x;
        GameScreen.objectX[1] = x;
        GameDriver.waitFor("the stomp", () -> GameScreen.objectHealth[1] < health, 5000);
        // The stomp puts its spark at the player's feet.
        for (int i = 0; i < GameScreen.effectType.length; i++) {
            if (GameScreen.effectType[i] == 1) {
                // A spark placed by the enemy's 23 px height sits at 176 - 23 = 153, which passes;
                // one placed 40 px up would sit at 136 and fail.
                assertTrue(GameScreen.effectY[i] > 176 - 28);
            }
        }
    }

    @Test
    public void rangedEnemyShootsAndTheShotHurts() {
        // Level 6 has enemy 57 at column 14, x 232; walking to x 120 brings it into sight, effect
        // type 5 is taken as its shot, and shields below their starting 3 show the hit.
        GameDriver.playLevel(6);
        GameDriver.hold('6', "in sight", () -> GameScreen.playerX >= 120, 10000);
        GameDriver.waitFor("a shot", () -> {
            for (byte type : GameScreen.effectType) {
                if (type == 5) {
                    return true;
                }
            }
            return false;
        }, 10000);
        GameDriver.waitFor("hit by the shot", () -> GameScreen.shields < 3, 10000);
    }

    @Test
    public void exitWithAKeyLeftKeepsThePlayerUntilTheKeyIsTaken() {
        // One key is picked up on the way to the exit at column 26, x 424, while the other, item 7
        // at column 29, lies beyond it.
        GameDriver.playLevel(4);
        assertEquals(2, GameScreen.keysLeft);
        GameDriver.hold('6', "the exit", () -> GameScreen.state != 112, 20000);
        GameDriver.waitFor("message", () -> GameScreen.state == 123 && GameDriver.idle(), 5000);
        // Message 74 is the text asking for all the keys first.
        assertEquals(74, GameScreen.messageId);
        assertEquals(1, GameScreen.keysLeft);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor("play", () -> GameScreen.state == 112 && GameDriver.idle(), 5000);
        // The exit pushes the player back: its centre is 26 * 16 + 8 = 424, and the player stays
        // at or left of 412.
        assertTrue(GameScreen.playerX <= 26 * 16 + 8 - 12);
        // A jump right carries the player over the exit, past x 440, without leaving the level,
        // since a key is still missing.
        GameDriver.hold('3', "over the exit", () -> GameScreen.playerX > 440 && GameScreen.posture == 0, 10000);
        // The second key is at x 472, so the player walks toward it from whichever side they
        // landed on.
        GameDriver.hold(GameScreen.playerX > 472 ? '4' : '6', "the second key", () -> GameScreen.keysLeft == 0, 10000);
        // With no keys left, walking back left into the exit leads on to level 5.
        GameDriver.hold('4', "the next level", () -> GameScreen.level == 5 && GameScreen.state == 112 && GameDriver.idle(), 30000);
    }

    @Test
    public void levelEndMessageLeadsToTheNextLevel() {
        // Walking right on level 2 ends in state 128 with message 53, the text about the lost
        // crown, and closing it with the right soft key opens level 3.
        GameDriver.playLevel(2);
        GameDriver.hold('6', "the relic", () -> GameScreen.state != 112, 20000);
        GameDriver.waitFor("level end message", () -> GameScreen.state == 128 && GameDriver.idle(), 5000);
        assertEquals(53, GameScreen.messageId);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor("level 3", () -> GameScreen.level == 3 && GameScreen.state == 112 && GameDriver.idle(), 30000);
    }

    @Test
    public void continueInAFreshStartLoadsTheSavedLevel() throws Exception {
        // A second JVM on the same record stores, given an argument, chooses Continue and prints
        // its fields, which must match this game's.
        GameDriver.playLevel(3);
        // The trailing space ends the score, so a score of 5 cannot match a printed 50.
        String saved = "level 3 lives " + GameScreen.lives + " shields " + GameScreen.shields + " weapon " + GameScreen.weapon + " score " + GameScreen.score + " ";
        assertTrue(GameDriver.freshStart("continue").contains(saved));
    }

    @Test
    public void beatingTheLastBossEndsTheGameInNameEntryAndTheHighScores() throws Exception {
        // Level 18 holds only enemy 65 and the exit, so slot 0 is the last boss; health 1 lets a
        // single blow end it.
        GameDriver.playLevel(18);
        GameScreen.objectHealth[0] = 1;
        GameDriver.beat(0);
        GameDriver.waitFor("the boss's end message", () -> GameScreen.state == 128 && GameDriver.idle(), 10000);
        // Message 72 is the text saying the tyrant is beaten.
        assertEquals(72, GameScreen.messageId);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor("name entry", () -> GameScreen.state == 117 && GameDriver.idle(), 10000);
        int score = GameScreen.score;
        assertTrue(score > 0);
        // The name is emptied first so the counts are exact: 5, 6, 5 adds two letters, # removes
        // one, and twenty more presses of 5 stop at 13.
        GameScreen.nameLength = 0;
        GameDriver.press('5');
        GameDriver.press('6');
        GameDriver.press('5');
        assertEquals(2, GameScreen.nameLength);
        GameDriver.press('#');
        assertEquals(1, GameScreen.nameLength);
        for (int i = 0; i < 20; i++) {
            GameDriver.press('5');
        }
        assertEquals(13, GameScreen.nameLength);
        // The right soft key finishes entry at once: the high scores show this score on top with
        // its 13-letter name, and the new-entry index is back at -1.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(116, GameScreen.state);
        assertEquals(score, GameScreen.highScores[0]);
        assertEquals(13, GameScreen.highScoreNameLength[0]);
        assertEquals(-1, GameScreen.newHighScoreIndex);
        // A fresh JVM reads the same top score and name length back from the record stores.
        assertTrue(GameDriver.freshStart().contains(" top " + score + " 13"));
    }

    @Test
    public void easyDropsObjectsWithoutItsBitAndHintsOffHidesLevelZeroHints() {
        GameDriver.toMenu();
        GameDriver.choose(3);
        while (GameScreen.selectedDifficulty != 0) {
            GameDriver.press(GameDriver.LEFT_SOFT);
        }
        GameDriver.press('8');
        GameDriver.press('8');
        GameDriver.press('8');
        if (GameScreen.hintsEnabled) {
            GameDriver.press(GameDriver.LEFT_SOFT);
        }
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.newGame();
        // With hints off, each object 90 among those listed for the camera's current cell must
        // come back with negative data.
        for (int slot = GameScreen.visibleStart; slot < GameScreen.visibleEnd; slot++) {
            int obj = GameScreen.gridObjects[slot];
            if (GameScreen.objectType[obj] == 90) {
                assertTrue(GameScreen.objectData[obj] < 0);
            }
        }
        GameDriver.jumpToLevel(12);
        // Level 12: enemy 50 only at Hard, health 2 only at Easy, health 4 at Easy and Normal.
        assertEquals(0, GameScreen.difficulty);
        // A dropped object keeps its slot with type 0, so level 12's order 50, 66, 2, 4, 8
        // survives with slot 0 emptied.
        int[] types = new int[GameScreen.objectType.length];
        for (int obj = 0; obj < types.length; obj++) {
            types[obj] = GameScreen.objectType[obj];
        }
        assertEquals("[0, 66, 2, 4, 8]", java.util.Arrays.toString(types));
    }
}
