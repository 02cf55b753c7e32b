/*
 * Runs a full-screen side-scrolling platform game from one canvas, with all game state held in
 * static fields. A background thread repaints about every 20 ms. Each paint first applies any
 * requested nextState, deferring values of 1000 or more by one paint as pendingAction so slow work
 * such as level loading runs alone, and then draws the current state. Splash states load resources
 * one part per paint, and the menu, text, high-score and name-entry states draw into an off-screen
 * buffer. In play, updateGame moves the player, effects and the objects of the camera's grid cell,
 * and drawGame scrolls a wrap-around tile buffer and draws sprites and the status display.
 */
import com.samsung.util.AudioClip;
import com.samsung.util.Vibration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas implements Runnable {
    /**
     * Set by the constructor; startThread passes it to a new Thread as the Runnable.
     */
    public static GameScreen instance;
    /**
     * These flags are set while a level loads, from the object types it contains; loadLevelSprites
     * loads sheets 2, 3, 4, 5, 6 and 8 only when the matching flag is set, and the other sheets
     * unconditionally.
     */
    public static boolean needSprites2 = false;
    public static boolean needSprites5 = false;
    public static boolean needSprites3 = false;
    public static boolean needSprites4 = false;
    public static boolean needSprites6 = false;
    public static boolean needSprites8 = false;
    /**
     * Pool of 35 effect slots kept in parallel arrays; a type of 0 marks a free slot, which
     * spawnEffect fills first-free and updateEffects clears.
     */
    public static final byte[] effectType = new byte[35];
    /**
     * For most types this counts down one per drawn frame from the animation's last frame. For
     * type 6 it is 0 while flying, -1 while dropping after a hit, and -2 once it rests on the
     * ground.
     */
    public static final byte[] effectFrame = new byte[35];
    public static final short[] effectX = new short[35];
    public static final short[] effectY = new short[35];
    public static final boolean[] effectFlip = new boolean[35];
    public static boolean paused;
    /**
     * Indexed by key code minus 48, so the digit keys 0 to 9 map to these action numbers, which
     * are also bit positions in keyState.
     */
    public static final byte[] numKeyActions = {23, 15, 16, 17, 2, 8, 5, 0, 6, 24};
    /**
     * Position of the newest entry in comboKeys, or -1 when the buffer is empty; comboFrame is the
     * frameCount at which that entry was recorded.
     */
    public static int comboIndex = -1;
    public static int comboFrame = -1;
    public static int[] comboKeys = new int[20];
    /**
     * Counts load parts during the splash; parts 1 to 11 are loaded one per paint once the second
     * splash image is up.
     */
    public static int loadProgress = 0;
    public static long splashEndTime;
    public static boolean secondSplash = false;
    public static Image splashImage;
    public static int pauseTextWidth;
    /**
     * Handshake between startThread and run: the caller sets it, spins until run has copied it and
     * reset it to 0.
     */
    public static int threadMode = 0;
    /**
     * Shift per alignment mode for alignOffset: 31 turns any non-negative size into 0 (left or
     * top), 1 halves it (centre), 0 keeps it whole (right or bottom).
     */
    public static final int[] alignShift = {31, 1, 0};
    /**
     * Two fonts, stored as glyph positions and widths inside one image each; font 0 draws menu and
     * message text, font 1 the numbers on the play screen.
     */
    public static final byte[][] fontGlyphX = new byte[2][];
    public static final byte[][] fontGlyphY = new byte[2][];
    public static final byte[][] fontGlyphWidth = new byte[2][];
    public static final byte[] fontHeights = new byte[2];
    public static final byte[] fontSpaceWidth = new byte[2];
    public static final byte[] fontKerning = new byte[2];
    public static final Image[] fontImages = new Image[2];
    /**
     * All strings packed together: text n occupies textData from textOffsets[n] up to
     * textOffsets[n+1]. Each byte is a glyph index; negative bytes draw nothing and advance by the
     * space width, and prepareText treats -2 as a forced line break.
     */
    public static short[] textOffsets;
    public static byte[] textData;
    /**
     * One entry per sprite piece: which of spriteImages it comes from, its source rectangle and
     * the drawRegion transform.
     */
    public static byte[] pieceImage;
    public static short[] pieceSrcX;
    public static short[] pieceSrcY;
    public static byte[] pieceWidth;
    public static byte[] pieceHeight;
    public static short[] pieceTransform;
    /**
     * Frame f consists of the parts from frameStart[f] up to frameStart[f+1]; each part names a
     * piece and its offset from the sprite's anchor.
     */
    public static short[] frameStart;
    public static byte[] framePieceX;
    public static byte[] framePieceY;
    public static short[] framePiece;
    public static Image[] spriteImages = new Image[10];
    public static RecordStore recordStore;
    public static long lastFrameTime;
    public static final Random random = new Random();
    /**
     * Shared value table: list a starts at animOffset[a] and has animLength[a] entries. Besides
     * animation frames it holds tuning lists, for example item scores (20), attack cooldowns (25),
     * hit boxes (30 to 33), enemy health (146) and slope heights (148).
     */
    public static short[] animData;
    public static byte[] animLength;
    public static short[] animOffset;
    /**
     * Current screen number; starts at 101 so the first paints run the splash and loading
     * sequence.
     */
    public static int state = 101;
    /**
     * Screen requested for the next paint; 0 means none, and values of 1000 or more are run as
     * pendingAction instead of becoming a state.
     */
    public static int nextState;
    /**
     * Bit n is set while action n is held, for example 0x100 for action 8, 0x40 for action 6, 0x4
     * and 0x20 for actions 2 and 5.
     */
    public static int keyState;
    public static boolean menuMusicPending = true;
    public static boolean saveExists;
    public static int pendingAction;
    /**
     * Graphics of the paint in progress, stored by drawState so the static drawing helpers can
     * reach it.
     */
    public static Graphics screen;
    /**
     * Velocities are in 1/256 pixel per frame, so 2560 is the 10 pixel per frame fall step at
     * which horizontal motion starts being scaled down.
     */
    public static final int maxFallSpeed = 2560;
    /**
     * playerX is the horizontal centre and playerY the feet; playerTop is playerY minus the
     * current body height.
     */
    public static int playerX;
    public static int playerY;
    public static int playerTop;
    public static int runSpeed;
    public static int checkpointX;
    public static int checkpointY;
    /**
     * Y at which the current fall began, or -1 while on the ground; movePlayerY uses the
     * difference to choose landing crouch and fall damage.
     */
    public static int fallStartY;
    /**
     * Tile coordinates cached by setPlayerX and setPlayerY; playerTopTile is the map index of the
     * head tile.
     */
    public static int playerTileX;
    public static int playerTileY;
    public static int playerTopTileY;
    public static int playerTopTile;
    /**
     * 0 standing, 1 crouching (37 pixels tall instead of 41), 2 rising with a jump key held, 3
     * airborne without one.
     */
    public static int posture;
    public static int walkFrames;
    /**
     * velocityX is in whole pixels per frame, velocityY in 1/256 pixel per frame.
     */
    public static int velocityX;
    public static int velocityY;
    public static int idleFrames;
    /**
     * Action of the jump-type key pressed since the last update; updateGame clears it at the end
     * of every frame.
     */
    public static int jumpKey;
    public static int score;
    public static int health;
    public static int lives;
    /**
     * playerAnimFrame counts down from the last frame of playerAnim and is -1 when no one-shot
     * animation is running.
     */
    public static int playerAnim;
    public static int playerAnimFrame;
    /**
     * Cycles 0, 1, 2 while attacks follow each other within the comboTimer window; step 1 uses
     * different animations, hit frames and hit boxes.
     */
    public static int comboStep;
    public static int shields;
    public static int weapon;
    public static int previousWeapon;
    public static int attackCooldown;
    public static int comboTimer;
    public static int downHeldFrames;
    /**
     * Both hold the frameCount of the event and a value of 0 or less when inactive; hurtFrame
     * above 0 makes applyDamage ignore hits for about 6 frames.
     */
    public static int landFrame = -1;
    public static int hurtFrame = -1;
    public static int maxPlayerX;
    public static boolean facingLeft;
    public static boolean lookingDown;
    public static boolean toggleCrouch;
    public static boolean blocking;
    /**
     * Text number that states 123 and 128 display.
     */
    public static int messageId = 0;
    /**
     * Remaining goals counted during loading; levelGoals bit 1 requires all enemies, bit 2 all
     * treasures and bit 4 all keys before the exit lets the player through.
     */
    public static int enemiesLeft;
    public static int treasuresLeft;
    public static int keysLeft;
    public static int levelGoals;
    public static int mapWidth;
    public static int mapPixelHeight;
    /**
     * Tile indices row by row, allocated with mapWidth + 1 spare entries after the map.
     */
    public static byte[] tileMap;
    public static byte[] tileFlags;
    /**
     * Kind of each tile index in the current tileset: kinds 1 and 4 hurt, 2 and above carry a
     * ground surface, 3 and above are flagged solid, and 5 is a wall.
     */
    public static byte[] tileType;
    /**
     * Sixteen entries per tile kind, giving the surface height inside the tile for each pixel
     * column.
     */
    public static byte[] slopeHeights;
    /**
     * Per-object parallel arrays. Type 0 means removed, types below 50 are items, types 50 and up
     * use enemy index type minus 50, and type 90 is a pickup sign. Positions are stored in the
     * level file in 8 pixel units.
     */
    public static byte[] objectType;
    public static short[] objectX;
    public static short[] objectY;
    public static short[] objectMinX;
    public static short[] objectMaxX;
    public static boolean[] objectFlip;
    public static byte[] objectHealth;
    public static byte[] objectAction;
    public static byte[] objectFrame;
    public static byte[] objectTimer;
    public static byte[] objectAlert;
    public static byte[] objectData;
    /**
     * Spatial index of 128 pixel cells: the objects of cell c are gridObjects[gridStart[c]] up to
     * gridObjects[gridStart[c+1]]; visibleStart and visibleEnd hold that range for the cell at the
     * camera's top-left corner.
     */
    public static int gridWidth;
    public static int gridMaxX;
    public static int gridMaxY;
    public static short[] gridStart;
    public static short[] gridObjects;
    public static int visibleStart;
    public static int visibleEnd;
    public static int level = 0;
    public static int tileset = -1;
    public static int difficulty;
    public static boolean gameInProgress = false;
    /**
     * Distance at which an enemy that sees the player stops approaching, indexed by attack kind (0
     * none, 1 ranged, 2 melee).
     */
    public static final int[] attackReach = {0, 48, 28};
    public static int frameCount = 1;
    public static int cameraX;
    public static int cameraY;
    /**
     * Map tile at the camera's top-left corner as last drawn into the buffer; drawGame compares it
     * against the new camera to decide how much of the buffer to redraw.
     */
    public static int bufferTileX;
    public static int bufferTileY;
    public static int maxCameraX;
    public static int maxCameraY;
    public static boolean redrawBuffer;
    /**
     * Map column and row currently held in each buffer column and row; the buffer is 12 by 15
     * tiles, one more than the screen needs each way.
     */
    public static final int[] bufferColumns = new int[12];
    public static final int[] bufferRows = new int[15];
    /**
     * bufferColumn and bufferRow are the buffer slots that hold the leftmost column and top row of
     * the view; the offsets are the same values in pixels and mark where the wrap-around buffer
     * starts.
     */
    public static int bufferOffsetX;
    public static int bufferOffsetY;
    public static int bufferColumn;
    public static int bufferRow;
    /**
     * Shared canvas: it holds map tiles during play and pre-rendered screens in menus and text
     * screens, so switching screens overwrites it.
     */
    public static Image buffer;
    public static Graphics bufferGraphics;
    /**
     * Distance from the top of the view to cameraTargetY; 156 normally, eased down to 78 while
     * looking down.
     */
    public static int cameraOffsetY;
    public static byte[] tileSrcX;
    public static short[] tileSrcY;
    public static Image tilesetImage;
    public static int lastPlayerX;
    public static int cameraTargetY;
    /**
     * A 176 by 10 strip with text 26 on the left and text 11 on the right; play draws it across
     * the bottom of the screen and the pause overlay shows its left part.
     */
    public static Image statusBar;
    public static int hiddenItem;
    /**
     * Menu layout and cursor; text screens reuse menuIndex as the first visible line and menuSize
     * as the scroll limit.
     */
    public static int menuTop;
    public static int menuSize;
    public static int menuIndex = 0;
    public static boolean optionsChanged;
    public static int mainMenuIndex;
    public static int selectedDifficulty = 1;
    public static boolean hintsEnabled = true;
    public static int keyboardColumns;
    public static int keyboardSize;
    public static int keyboardCellWidth;
    public static int keyboardCellHeight;
    public static int keyboardLeft;
    public static int keyboardTop;
    public static final byte[] nameBuffer = new byte[88];
    public static byte nameLength;
    public static int keyboardCursor;
    /**
     * Eight entries kept in descending order; a new score is written into the last slot and
     * bubbled upward, and highScoreTop works out to (225 - 80) >> 1 = 72.
     */
    public static final int highScoreCount = 8;
    public static final int lastHighScore = highScoreCount - 1;
    public static final int highScoreTop = 225 - highScoreCount * 10 >> 1;
    public static int newHighScoreIndex = -1;
    public static final byte[][] highScoreNames = new byte[highScoreCount][30];
    public static final byte[] highScoreNameLength = new byte[highScoreCount];
    public static final int[] highScores = new int[highScoreCount];
    /**
     * Item texts followed by four layout values: title text, left label, right label and anchor.
     * The options menu has 4 items drawn left-aligned; the main menu has 7 items drawn centred.
     */
    public static final int[] optionsMenu = {12, 16, 19, 76, 4, 10, 11, 0};
    public static final int[] mainMenu = {1, 2, 3, 4, 5, 6, 7, 11, 10, 8, 1};
    /**
     * Target state for each main-menu item; item 1 starts a new game and item 0 loads the save
     * when no game is running, so handleKey handles both before using this table.
     */
    public static final int[] mainMenuStates = {127, 0, 116, 115, 118, 114, 1001};
    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = true;
    /**
     * Vibration length per sound number; only sound 8 vibrates.
     */
    public static final short[] vibrationLength = {0, 0, 0, 0, 0, 0, 0, 0, 20, 0};
    private static final AudioClip[] sounds = new AudioClip[9];
    private static int currentSound = -1;
    /**
     * Time after which updateVibration starts the queued vibration, set to 400 ms after a sound
     * begins.
     */
    private static long vibrationTime;
    private static int pendingVibration;
    /**
     * Layout of the current text screen: textLines holds the start of each line in textData plus a
     * final end entry, and textTop and textBottom bound the visible area. textStatic means the
     * lines were drawn once into the buffer instead of every frame.
     */
    public static int textLineCount;
    public static int textVisibleLines;
    public static short[] textLines;
    public static int textTop;
    public static int textBottom;
    public static boolean textStatic;

    /**
     * Levels 2, 5, 7 and 14 route sign messages to state 130, and a full-shield sign touched on
     * them ends the level.
     */
    private static boolean isSpecialLevel() {
        if (level != 2 && level != 5 && level != 7 && level != 14) {
            return false;
        }
        return true;
    }

    /**
     * Advances every effect slot once per game frame. A slot survives while its type is set, its
     * frame is valid (or the type is above 4), and, except for type 6, it is on screen or of type
     * 7, inside the map, not landed in solid ground, and not struck by the player's attack. Struck
     * means the attack animation is in its active window, the player faces it within 22 pixels,
     * and it lies within the player's body height.
     */
    private static void updateEffects() {
        // Only the first type-6 slot is processed each pass; any later one is cleared so a single
        // thrown weapon exists.
        boolean shotSeen = false;
        for (int index = 0; index < 35; index++) {
            byte type = effectType[index];
            short ex = effectX[index];
            short ey = effectY[index];
            if (type == 6) {
                if (shotSeen) {
                    effectType[index] = 0;
                    continue;
                }
                shotSeen = true;
            }
            boolean landed = false;
            boolean hitPlayer = false;
            int dy = playerY - ey;
            if (type != 0 && (type > 4 || effectFrame[index] >= 0) && (type == 6 || (!isOffScreen(ex, ey) || type == 7) && !isOutsideMap(ex, ey)
                    && !(landed = isSolidAt(ex, ey) && type > 4) && !(hitPlayer = type > 4 && isAttackActive() && isAttackAnim()
                    && Math.abs(playerX - ex) < 22 && playerX > ex == facingLeft && dy > 0 && dy < playerHeight()))) {
                // Flipped type-3 effects also sink 4 pixels per frame.
                if (type == 3 && effectFlip[index]) {
                    effectY[index] += 4;
                }
                handled: {
                    if (type > 4) {
                        // Types above 4 loop their animation by restarting at the last frame when
                        // the count drops below 0.
                        if (effectFrame[index] < 0 && type != 6) {
                            effectFrame[index] = (byte) (animLength[135 + type] - 1);
                        }
                        switch (type) {
                            case 5:
                                // Crouching against a type-5 projectile sets blocking, so the
                                // blockable hit below is ignored by applyDamage.
                                if (posture == 1) {
                                    blocking = true;
                                }
                                break;
                            case 6:
                                {
                                    // Flying phase: the first visible live enemy within 11 pixels
                                    // horizontally and inside its height takes 25 damage. A solid
                                    // tile or a position within 8 or 12 pixels of the map edges
                                    // also ends the flight; the weapon then switches to the
                                    // dropping phase, moving 9 pixels down or onto ground found on
                                    // the way.
                                    if (effectFrame[index] >= 0) {
                                        boolean hit = false;
                                        if (!isSolidAt(ex, ey) && ex >= 8 && ex + 12 <= mapWidth << 4) {
                                            for (int slot = visibleStart; slot < visibleEnd; slot++) {
                                                short obj = gridObjects[slot];
                                                int enemy = objectType[obj] - 50;
                                                short oy = objectY[obj];
                                                if (enemy >= 0 && objectHealth[obj] > 0 && Math.abs(objectX[obj] - ex) < 11
                                                        && ey >= oy - objectHeight(enemy) && ey <= oy) {
                                                    damageObject(obj, 25);
                                                    spawnEffect(enemy != 5 && enemy != 6 ? 1 : 2, ex, ey, (frameCount & 1) == 0);
                                                    hit = true;
                                                    break;
                                                }
                                            }
                                        } else {
                                            hit = true;
                                        }
                                        if (hit) {
                                            int ground;
                                            if ((ground = findGround(ex, ey, effectY[index] += 9)) >= 0) {
                                                effectY[index] = (short) (ground - 1);
                                            }
                                            effectFrame[index] = -1;
                                        }
                                        break handled;
                                    }
                                    // Dropping phase: falls 6 pixels per frame, and reaching
                                    // ground sets frame -2, which stops horizontal movement below.
                                    int ground;
                                    if ((ground = findGround(ex, ey, effectY[index] += 6)) >= 0) {
                                        effectY[index] = (short) (ground - 1);
                                        effectFrame[index] = -2;
                                    }
                                    // The player collects the dropped weapon when within 11 pixels
                                    // and with feet from the body height above to 3 pixels below
                                    // it; weapon 2 returns and the slot is freed.
                                    if (Math.abs(playerX - ex) < 11 && dy < 3 && dy > -playerHeight()) {
                                        setWeapon(2);
                                        effectType[index] = 0;
                                    }
                                    break handled;
                                }
                            case 7:
                                break;
                            default:
                                break handled;
                        }
                        // Types 5 and 7 reach this check (type 7 through its break out of the
                        // switch); touching the player's body deals the table-143 damage, and type
                        // 7 leaves a type-3 effect first.
                        if (Math.abs(playerX - ex) < 11 && dy > 0 && dy < playerHeight()) {
                            if (type == 7) {
                                spawnEffect(3, ex, ey, true);
                            }
                            hurtPlayer(animValue(143, 0), true);
                            effectType[index] = 0;
                        }
                    }
                }
                // Type 7 falls 4 pixels per frame and reverses flip every frame, so its horizontal
                // step alternates direction.
                if (type == 7) {
                    effectY[index] += 4;
                    effectFlip[index] = !effectFlip[index];
                }
                // Horizontal speed comes from list 144 by type; flipped effects move left. A
                // landed type 6 (frame -2) has speed 0.
                int speed = type == 6 && effectFrame[index] < -1 ? 0 : animValue(144, type);
                effectX[index] += effectFlip[index] ? -speed : speed;
                // A dropping thrown weapon is kept between 8 and mapWidth * 16 - 12 so it stays
                // reachable.
                if (type == 6 && effectFrame[index] == -1) {
                    if (effectX[index] + 12 >= mapWidth << 4) {
                        effectX[index] = (short) ((mapWidth << 4) - 12);
                    } else if (effectX[index] <= 8) {
                        effectX[index] = 8;
                    }
                }
            } else {
                // Removal branch: a landed type 7 leaves a type-3 effect, an expiring type 3
                // leaves a type-4 effect, and a projectile struck by the player spawns a hit spark
                // and plays sound 3 + weapon.
                if (landed) {
                    if (type == 7) {
                        spawnEffect(3, ex, ey, hitPlayer);
                    }
                } else if (type == 3) {
                    spawnEffect(4, ex, ey, false);
                }
                effectType[index] = 0;
                if (hitPlayer) {
                    spawnEffect(1, ex, ey, facingLeft);
                    playSound(3 + weapon);
                }
            }
        }
    }

    /**
     * Draws each live effect with animation 135 + type. Frames are read before being counted down,
     * so a 4-frame effect shows frames 3, 2, 1, 0 and then reaches -1, where updateEffects removes
     * it (types up to 4) or restarts it. Type 6 shows frame 0 while flying and frame 1 otherwise.
     */
    private static void drawEffects() {
        for (int index = 0; index < 35; index++) {
            byte type;
            if ((type = effectType[index]) != 0) {
                int anim = 135 + type;
                int frame;
                if (type == 6) {
                    frame = Math.min(-effectFrame[index], 1);
                } else {
                    effectFrame[index] = (byte) ((frame = effectFrame[index]) - 1);
                }
                drawSprite(animValue(anim, frame), effectX[index] - cameraX, effectY[index] - cameraY, effectFlip[index]);
            }
        }
    }

    /**
     * Edges count as inside: x from 0 to mapWidth * 16 and y from 0 to mapPixelHeight.
     */
    private static boolean isOutsideMap(int x, int y) {
        if (x >= 0 && x <= mapWidth << 4 && y >= 0 && y <= mapPixelHeight) {
            return false;
        }
        return true;
    }

    /**
     * Tests the point against the 176 by 220 pixel view, edges included.
     */
    private static boolean isOffScreen(int x, int y) {
        int screenX;
        int screenY;
        if ((screenX = x - cameraX) >= 0 && screenX <= 176 && (screenY = y - cameraY) >= 0 && screenY <= 220) {
            return false;
        }
        return true;
    }

    /**
     * Loads the splash image before starting the repaint thread, so the first paints can draw it;
     * startThread returns only after the thread has taken its mode.
     */
    public GameScreen() {
        instance = this;
        splashImage = loadImage("/l");
        startThread(-1);
        setFullScreenMode(true);
    }

    /**
     * Clears held keys, since releases can be missed while hidden, and pauses only during play
     * with no transition pending.
     */
    @Override
    public final void showNotify() {
        stopSound();
        keyState = 0;
        if (state == 112 && nextState == 0 && pendingAction == 0) {
            paused = true;
        }
    }

    /**
     * Reuses showNotify so hiding the canvas also clears keys and pauses play.
     */
    @Override
    public final void hideNotify() {
        stopSound();
        showNotify();
    }

    /**
     * Soft key -6 becomes action 22, digits use numKeyActions, and other keys use the canvas game
     * action; key codes that getGameAction rejects yield 0.
     */
    private int mapKey(int keyCode) {
        if (keyCode == -6) {
            return 22;
        }
        if (keyCode >= 48 && keyCode <= 57) {
            return numKeyActions[keyCode - 48];
        }
        try {
            return getGameAction(keyCode);
        } catch (Exception exception) {
            return 0;
        }
    }

    /**
     * Matches the last four recorded actions: 8, 8, then one of 15, 17, 1 or 16, then 8. An index
     * error resets the buffer and reports no match.
     */
    private static boolean isComboEntered() {
        try {
            if (comboIndex >= 3 && comboKeys[comboIndex] == 8
                    && (comboKeys[comboIndex - 1] == 15 || comboKeys[comboIndex - 1] == 17 || comboKeys[comboIndex - 1] == 1 || comboKeys[comboIndex - 1] == 16)
                    && comboKeys[comboIndex - 2] == 8 && comboKeys[comboIndex - 3] == 8) {
                return true;
            }
            return false;
        } catch (Exception exception) {
            comboIndex = -1;
            return false;
        }
    }

    /**
     * Forgets the combo when more than 5 frames passed since the last key or frameCount wrapped
     * below comboFrame.
     */
    private static void checkComboTimeout() {
        int elapsed;
        if ((elapsed = frameCount - comboFrame) > 5 || elapsed < 0) {
            comboIndex = -1;
        }
    }

    /**
     * When the 20-entry buffer is full (index was 19), the newest four entries move to slots 0 to
     * 3 and the new action goes to slot 4, keeping enough history for the four-key match.
     */
    private static void recordComboKey(int action) {
        try {
            if (comboIndex++ >= 19) {
                comboIndex = 4;
                System.arraycopy(comboKeys, 20 - comboIndex, comboKeys, 0, comboIndex);
            }
            comboKeys[comboIndex] = action;
            comboFrame = frameCount;
        } catch (Exception exception) {
            comboIndex = -1;
        }
    }

    /**
     * Key codes 6 and 7 are treated as soft keys -6 and -7, and -10 is ignored. While paused, -6
     * resumes and -7 resumes with a request for state 124; other keys are dropped. Otherwise key
     * presses are ignored while any transition is pending.
     */
    @Override
    public final void keyPressed(int keyCode) {
        if (keyCode == 6) {
            keyCode = -6;
        }
        if (keyCode == 7) {
            keyCode = -7;
        }
        if (paused && state != 112) {
            paused = false;
        }
        if (keyCode == -10) {
            return;
        }
        if (paused) {
            keyState = 0;
            if (keyCode == -6) {
                paused = false;
                return;
            }
            if (keyCode == -7) {
                nextState = 124;
                paused = false;
            }
            return;
        }
        if (pendingAction == 0 && nextState == 0) {
            int action = mapKey(keyCode);
            keyState |= 1 << action;
            handleKey(keyCode, action);
            recordComboKey(action);
        }
    }

    /**
     * Releases clear their bit even while paused or during transitions, so no key stays held.
     */
    @Override
    public final void keyReleased(int keyCode) {
        int action = mapKey(keyCode);
        keyState &= ~(1 << action);
    }

    /**
     * Clears the top pixel row before drawing; the combo timeout runs after each paint.
     */
    @Override
    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 1);
        paintFrame(graphics);
        checkComboTimeout();
    }

    /**
     * A pending action runs on its own paint and returns, because it may load for a long time. A
     * request of 1000 or more is parked in pendingAction; for level starts (1003) and save loads
     * (1007) the level intro text is first drawn and the tile buffer freed, so loading happens
     * behind that screen. For 1007 the level number is the first byte of record "s".
     */
    private static void paintFrame(Graphics graphics) {
        if (pendingAction != 0) {
            stopSound();
            runPendingAction();
            pendingAction = 0;
            return;
        }
        if (nextState != 0) {
            if (nextState >= 1000) {
                pendingAction = nextState;
                nextState = 0;
                if (pendingAction == 1003 || pendingAction == 1007) {
                    if (pendingAction == 1007) {
                        try {
                            level = openRecord("s").read();
                            System.gc();
                        } catch (Exception exception) {}
                    }
                    prepareText(31 + level, true);
                    drawTextScreen();
                    bufferGraphics = null;
                    buffer = null;
                    System.gc();
                    waitFrame(10);
                }
                return;
            }
            enterState();
        }
        // States up to 109 form the start-up sequence: 101 goes to 103, 103 draws the splash
        // centred and starts a 2.5 second timer, and 104 waits. During the first splash
        // loadProgress is incremented and decremented straight back, so nothing loads. During the
        // second it loads one part per paint with a 300 ms pause and a red bar, for example 5 *
        // 176 / 11 = 80 pixels after part 5. After part 11 it moves to the main menu.
        if (state <= 109) {
            switch (state) {
                case 101:
                    nextState = 103;
                    return;
                case 103:
                    graphics.setColor(5808590);
                    graphics.fillRect(0, 0, 176, 220);
                    graphics.drawImage(splashImage, 88, 110, 3);
                    nextState = 104;
                    splashEndTime = System.currentTimeMillis() + 2500L;
                    return;
                case 104:
                    splashImage = null;
                    System.gc();
                    if (++loadProgress > 11) {
                        if (splashEndTime != 0L && System.currentTimeMillis() > splashEndTime || secondSplash) {
                            nextState = 113;
                        }
                        break;
                    }
                    if (secondSplash) {
                        waitFrame(300);
                        graphics.setClip(0, 0, 176, 220);
                        graphics.setColor(16711680);
                        graphics.fillRect(0, 217, loadProgress * 176 / 11, 3);
                        loadPart(loadProgress);
                        break;
                    }
                    loadProgress--;
                    break;
                default:
                    break;
            }
            // When the first splash's time is up, the second image is loaded and state 103 draws
            // it.
            if (splashEndTime != 0L && System.currentTimeMillis() > splashEndTime) {
                if (secondSplash) {
                    if (state == 105) {
                        nextState = 113;
                        return;
                    }
                } else {
                    secondSplash = true;
                    splashImage = loadImage("/m");
                    nextState = 103;
                }
            }
            return;
        }
        // The pause overlay shows the left pauseTextWidth pixels of the status strip centred on
        // the screen; pauseTextWidth is the width of text 26 plus 10, covering the text drawn at x
        // 5 with a 5 pixel margin on each side.
        try {
            updateVibration();
            drawState(graphics);
            if (paused) {
                if (state != 112) {
                    paused = false;
                } else {
                    waitFrame(95);
                    int x = 88 - (pauseTextWidth >> 1);
                    graphics.setClip(x, 0, pauseTextWidth, 220);
                    graphics.drawImage(statusBar, x, 110, 0);
                }
            }
        } catch (Exception exception) {}
    }

    /**
     * Lowers the calling thread to minimum priority and spins until run has copied threadMode, so
     * the mode value is handed over before it returns.
     */
    private static void startThread(int mode) {
        threadMode = mode;
        new Thread(instance).start();
        Thread.currentThread().setPriority(1);
        while (threadMode != 0) {
            Thread.yield();
        }
    }

    /**
     * Mode -1 repaints forever: serviceRepaints blocks until the paint finishes, then sleeps 20
     * ms; other modes return at once.
     */
    @Override
    public final void run() {
        int mode = threadMode;
        threadMode = 0;
        switch (mode) {
            case -1:
                while (true) {
                    synchronized (this) {
                        repaint();
                        serviceRepaints();
                        try {
                            Thread.sleep(20L);
                        } catch (Exception exception) {}
                    }
                }
            default:
                return;
        }
    }

    private static DataInputStream openResource(String name) {
        return new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream(name));
    }

    /**
     * For example a 40 pixel string gives -20 in mode 1, -40 in mode 2 and 0 in mode 0.
     */
    private static int alignOffset(int mode, int size) {
        return -(size >>> alignShift[mode]);
    }

    /**
     * Resource layout per font: glyph count, glyph x, y and width bytes, height, space width,
     * kerning, then an image. The packed text offsets and bytes follow after both fonts.
     */
    private static void loadFonts() throws Exception {
        DataInputStream stream = openResource("/f");
        for (int font = 0; font < 2; font++) {
            int glyphCount = stream.readUnsignedByte();
            fontGlyphX[font] = readBytes(stream, glyphCount);
            fontGlyphY[font] = readBytes(stream, glyphCount);
            fontGlyphWidth[font] = readBytes(stream, glyphCount);
            fontHeights[font] = stream.readByte();
            fontSpaceWidth[font] = stream.readByte();
            fontKerning[font] = stream.readByte();
            fontImages[font] = readImage(stream);
        }
        textOffsets = readShorts(stream, stream.readUnsignedShort());
        textData = readBytes(stream, stream.readUnsignedShort());
        stream.close();
    }

    /**
     * Glyph width plus one pixel, minus the font's kerning; negative glyphs use the space width.
     */
    private static int charAdvance(int font, int glyph) {
        return (glyph < 0 ? fontSpaceWidth[font] : fontGlyphWidth[font][glyph]) + 1 - fontKerning[font];
    }

    /**
     * Clips to the glyph's cell and shifts the whole font image so only that glyph lands in it;
     * anchor 20 is top-left.
     */
    private static int drawChar(Graphics graphics, int font, int glyph, int x, int y) {
        if (glyph >= 0) {
            graphics.setClip(x, y, fontGlyphWidth[font][glyph], lineHeight(font));
            graphics.drawImage(fontImages[font], x - fontGlyphX[font][glyph], y - fontGlyphY[font][glyph], 20);
        }
        return charAdvance(font, glyph);
    }

    private static int textLength(int text) {
        return textOffsets[text + 1] - textOffsets[text];
    }

    private static int textWidth(int font, int text) {
        return stringWidth(font, textData, textOffsets[text], textOffsets[text + 1]);
    }

    private static int stringWidth(int font, byte[] chars, int start, int end) {
        int width = 0;
        for (int i = start; i < end; i++) {
            width += charAdvance(font, chars[i]);
        }
        return width;
    }

    private static int lineHeight(int font) {
        return fontHeights[font];
    }

    private static void drawText(Graphics graphics, int font, int text, int x, int y, int anchor) {
        drawString(graphics, font, textData, textOffsets[text], textOffsets[text + 1], x, y, anchor);
    }

    /**
     * The low two anchor bits pick the horizontal mode and the bits above them the vertical mode:
     * 6 right-aligns and centres vertically, 4 only centres vertically, 8 aligns the bottom, 10
     * aligns right and bottom.
     */
    private static void drawString(Graphics graphics, int font, byte[] chars, int start, int end, int x, int y, int anchor) {
        if ((anchor & 3) != 0) {
            x += alignOffset(anchor & 3, stringWidth(font, chars, start, end));
        }
        if (anchor > 3) {
            y += alignOffset(anchor >>> 2, lineHeight(font));
        }
        for (int i = start; i < end; i++) {
            x += drawChar(graphics, font, chars[i], x, y);
        }
    }

    /**
     * Digit values double as glyph indices of font 0 to 9. The count is taken first so digits fill
     * from the right; for 305 it finds 3 digits and fills 3, 0, 5, and 0 still gives one digit.
     */
    private static void drawNumber(Graphics graphics, int font, int value, int x, int y, int anchor) {
        byte[] digits = new byte[10];
        int count = 0;
        int rest = value;
        do {
            count++;
        } while ((rest /= 10) != 0);
        int index = count;
        int remaining = value;
        do {
            index--;
            digits[index] = (byte) (remaining % 10);
            remaining /= 10;
        } while (index > 0);
        drawString(graphics, font, digits, 0, count, x, y, anchor);
    }

    /**
     * Resource layout: piece count and per-piece arrays, then the frame start table, then the part
     * count and per-part arrays.
     */
    private static void loadSprites() throws Exception {
        DataInputStream stream = openResource("/ch");
        short pieceCount = stream.readShort();
        pieceImage = readBytes(stream, pieceCount);
        pieceSrcX = readShorts(stream, pieceCount);
        pieceSrcY = readShorts(stream, pieceCount);
        pieceWidth = readBytes(stream, pieceCount);
        pieceHeight = readBytes(stream, pieceCount);
        pieceTransform = readShorts(stream, pieceCount);
        frameStart = readShorts(stream, stream.readShort());
        short partCount = stream.readShort();
        framePiece = readShorts(stream, partCount);
        framePieceX = readBytes(stream, partCount);
        framePieceY = readBytes(stream, partCount);
    }

    /**
     * Parts entirely off screen are skipped; clipVisible also clips to the part's rectangle.
     */
    private static void drawFrame(int frame, int x, int y) {
        short end = frameStart[frame + 1];
        for (int part = frameStart[frame]; part < end; part++) {
            short piece = framePiece[part];
            if (clipVisible(x + framePieceX[part], y + framePieceY[part], pieceWidth[piece], pieceHeight[piece])) {
                screen.drawRegion(spriteImages[pieceImage[piece]], pieceSrcX[piece], pieceSrcY[piece], pieceWidth[piece], pieceHeight[piece], pieceTransform[piece], x + framePieceX[part], y + framePieceY[part], 20);
            }
        }
    }

    /**
     * Mirrors each part around x: its left edge becomes x minus its offset minus its width, and
     * XOR 2 toggles the mirror bit of the MIDP transform.
     */
    private static void drawSprite(int frame, int x, int y, boolean flip) {
        if (!flip) {
            drawFrame(frame, x, y);
            return;
        }
        short end = frameStart[frame + 1];
        for (int part = frameStart[frame]; part < end; part++) {
            short piece = framePiece[part];
            byte width = pieceWidth[piece];
            if (clipVisible(x - framePieceX[part] - width, y + framePieceY[part], width, pieceHeight[piece])) {
                screen.drawRegion(spriteImages[pieceImage[piece]], pieceSrcX[piece], pieceSrcY[piece], width, pieceHeight[piece], pieceTransform[piece] ^ 2, x - framePieceX[part] - width, y + framePieceY[part], 20);
            }
        }
    }

    /**
     * Sets the clip as a side effect when the rectangle touches the 176 by 220 screen, edges
     * included.
     */
    private static boolean clipVisible(int x, int y, int width, int height) {
        if (width + x >= 0 && height + y >= 0 && x <= 176 && y <= 220) {
            screen.setClip(x, y, width, height);
            return true;
        }
        return false;
    }

    /**
     * Reads record 1 and closes the store before returning a stream over the bytes; a missing
     * store throws to the caller.
     */
    private static DataInputStream openRecord(String name) throws Exception {
        recordStore = RecordStore.openRecordStore(name, false);
        byte[] record = recordStore.getRecord(1);
        recordStore.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(record));
    }

    /**
     * Deleting first keeps the data as record 1 of a fresh store, which openRecord reads.
     */
    private static void saveRecord(String name, ByteArrayOutputStream stream) throws Exception {
        deleteRecord(name);
        recordStore = RecordStore.openRecordStore(name, true);
        recordStore.addRecord(stream.toByteArray(), 0, stream.size());
        recordStore.closeRecordStore();
    }

    private static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception exception) {}
    }

    /**
     * Opens and closes the store only to test that it exists.
     */
    private static boolean recordExists(String name) {
        try {
            RecordStore.openRecordStore(name, false).closeRecordStore();
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Yields until millis have passed since the previous call and stamps the new time; this paces
     * play at 95 ms per frame. Resetting lastFrameTime to 0 makes the next wait return
     * immediately.
     */
    private static void waitFrame(int millis) {
        long now;
        while ((now = System.currentTimeMillis()) - lastFrameTime < millis) {
            Thread.yield();
        }
        lastFrameTime = now;
    }

    /**
     * With a positive mask the result is in 0..mask; 1 gives a coin flip, 15 a value up to 15.
     */
    private static int randomBits(int mask) {
        return random.nextInt() & mask;
    }

    private static byte[] readBytes(DataInputStream stream, int count) throws Exception {
        byte[] bytes = new byte[count];
        stream.readFully(bytes);
        return bytes;
    }

    private static short[] readShorts(DataInputStream stream, int count) throws Exception {
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = stream.readShort();
        }
        return values;
    }

    /**
     * Unsigned bytes scaled by the shift, for example 25 << 3 = 200 pixels; a shift of 0 just
     * widens the values.
     */
    private static short[] readScaledBytes(DataInputStream stream, int count, int shift) throws Exception {
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = (short) (stream.readUnsignedByte() << shift);
        }
        return values;
    }

    private static int animValue(int anim, int index) {
        return animData[animOffset[anim] + index];
    }

    /**
     * Each part loads in its own paint during the splash, and a failure leaves that part's data
     * unset. Part 7 draws text, so it relies on part 5 having loaded the fonts. Part 11 reads the
     * options in the order saveOptions writes them.
     */
    private static void loadPart(int part) {
        try {
            switch (part) {
                case 1:
                    loadSprites();
                    break;
                case 3:
                    loadAnimations();
                    break;
                case 4:
                    loadSounds();
                    break;
                case 5:
                    loadFonts();
                    pauseTextWidth = textWidth(0, 26) + 10;
                    break;
                case 6:
                    createBuffer();
                    break;
                case 7:
                    createStatusBar();
                    break;
                case 8:
                    for (int i = 0; i < 10; i++) {
                        loadSpriteImage(i);
                    }
                    break;
                case 9:
                    loadHighScores();
                    break;
                case 10:
                    saveExists = recordExists("s");
                    break;
                case 11:
                    try {
                        DataInputStream stream = openRecord("o");
                        soundEnabled = stream.readBoolean();
                        vibrationEnabled = stream.readBoolean();
                        selectedDifficulty = stream.readByte();
                        hintsEnabled = stream.readBoolean();
                        break;
                    } catch (Exception exception) {
                        break;
                    }
                default:
                    break;
            }
        } catch (Exception exception) {}
    }

    /**
     * Applies nextState. Leaving the main menu remembers its cursor. Entering play loads the
     * level's sprite sheets. Entering the main menu rebuilds it, hiding item 0 when neither a game
     * nor a save exists. States 125 and 130 release the level arrays and fall through into 124 and
     * 129, which release sprite sheets 1 to 9. Keys, pacing and nextState are then reset.
     */
    private static void enterState() {
        stopSound();
        switch (state) {
            case 113:
                mainMenuIndex = menuIndex;
                break;
            default:
                break;
        }
        switch (nextState) {
            case 112:
                stopSound();
                redrawBuffer = true;
                loadLevelSprites();
                gameInProgress = true;
                break;
            case 113:
                {
                    boolean canContinue = gameInProgress || saveExists;
                    initMenu(mainMenu, canContinue ? -1 : 0);
                    menuIndex = mainMenuIndex;
                    // Returning from play puts the cursor on item 0; if that item is hidden the
                    // cursor moves to item 1.
                    if (state == 112) {
                        menuIndex = 0;
                    }
                    if (!canContinue && menuIndex == 0) {
                        menuIndex = 1;
                    }
                    if (menuMusicPending && soundEnabled) {
                        menuMusicPending = false;
                        playSound(0);
                    }
                    break;
                }
            case 114:
                showText(9);
                break;
            case 115:
                optionsChanged = false;
                initMenu(optionsMenu, -1);
                break;
            case 116:
                drawHighScores();
                break;
            case 117:
                saveExists = false;
                initNameEntry();
                break;
            case 118:
                showText(20);
                break;
            case 123:
            case 128:
                showText(messageId);
                break;
            case 125:
            case 130:
                tileFlags = null;
                tileMap = null;
                gridStart = null;
                gridObjects = null;
                objectType = null;
                objectX = null;
                objectY = null;
                objectMinX = null;
                objectMaxX = null;
                objectFlip = null;
                objectHealth = null;
                objectAction = null;
                objectFrame = null;
                objectTimer = null;
                objectAlert = null;
                objectData = null;
            case 124:
            case 129:
                freeSpriteImages();
                break;
            default:
                break;
        }
        keyState = 0;
        state = nextState;
        lastFrameTime = 0L;
        nextState = 0;
        System.gc();
    }

    /**
     * 1001 quits, 1003 loads the level, 1005 saves options, and 1007 loads the save; 1004 stores a
     * new high score.
     */
    private static void runPendingAction() {
        stopSound();
        switch (pendingAction) {
            case 1001:
                GameMidlet.quit();
                return;
            case 1003:
                loadLevel();
                nextState = 112;
                return;
            case 1004:
                {
                    // The new entry overwrites the last slot and swaps upward while greater than
                    // the one above it; with scores 90, 80, ... and 85 entered, it stops at index
                    // 1. Record "h" then holds the 8 name lengths, then each 30-byte name followed
                    // by its score.
                    highScoreNameLength[lastHighScore] = nameLength;
                    System.arraycopy(nameBuffer, 0, highScoreNames[lastHighScore], 0, nameLength);
                    highScores[lastHighScore] = (short) score;
                    newHighScoreIndex = lastHighScore;
                    while (newHighScoreIndex > 0 && highScores[newHighScoreIndex] > highScores[newHighScoreIndex - 1]) {
                        byte[] name = highScoreNames[newHighScoreIndex];
                        int value = highScores[newHighScoreIndex];
                        byte length = highScoreNameLength[newHighScoreIndex];
                        highScoreNames[newHighScoreIndex] = highScoreNames[newHighScoreIndex - 1];
                        highScores[newHighScoreIndex] = highScores[newHighScoreIndex - 1];
                        highScoreNameLength[newHighScoreIndex] = highScoreNameLength[newHighScoreIndex - 1];
                        highScoreNames[--newHighScoreIndex] = name;
                        highScores[newHighScoreIndex] = value;
                        highScoreNameLength[newHighScoreIndex] = length;
                    }
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream output = new DataOutputStream(bytes);
                    try {
                        output.write(highScoreNameLength);
                        for (int i = 0; i < highScoreCount; i++) {
                            output.write(highScoreNames[i]);
                            output.writeInt(highScores[i]);
                        }
                        saveRecord("h", bytes);
                    } catch (Exception exception) {}
                    nextState = 116;
                    return;
                }
            case 1005:
                saveOptions();
                nextState = 113;
                break;
            case 1007:
                loadGame();
                nextState = 112;
                return;
            default:
                break;
        }
    }

    /**
     * Record "o" layout: sound flag, vibration flag, difficulty byte, hints flag; load part 11
     * reads it back in this order.
     */
    private static void saveOptions() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        try {
            output.writeBoolean(soundEnabled);
            output.writeBoolean(vibrationEnabled);
            output.write(selectedDifficulty);
            output.writeBoolean(hintsEnabled);
            saveRecord("o", bytes);
        } catch (Exception exception) {}
    }

    /**
     * Outside play, soft key -6 selects (8), -7 goes back (22) and action 16 acts as up (1).
     */
    private static void handleKey(int keyCode, int action) {
        if (state == 112) {
            handleGameKey(keyCode, action);
            return;
        }
        if (keyCode == -6) {
            action = 8;
        }
        if (keyCode == -7) {
            action = 22;
        }
        if (action == 16) {
            action = 1;
        }
        switch (state) {
            case 113:
                if (menuKey(action)) {
                    // Item 1 starts a new game: 3 lives, 100 health, 3 shields, the chosen
                    // difficulty, level 0, loaded through action 1003.
                    if (menuIndex == 0 || menuIndex == 1) {
                        menuMusicPending = true;
                    }
                    if (menuIndex == 1) {
                        level = 0;
                        score = 0;
                        lives = 3;
                        health = 100;
                        comboStep = 0;
                        previousWeapon = 0;
                        weapon = 0;
                        shields = 3;
                        saveExists = false;
                        gameInProgress = true;
                        toggleCrouch = false;
                        jumpKey = 0;
                        idleFrames = 999;
                        difficulty = selectedDifficulty;
                        nextState = 1003;
                        return;
                    }
                    // Item 0 loads the save when no game is running; otherwise every item uses
                    // mainMenuStates, where item 0 resumes play.
                    nextState = menuIndex == 0 && !gameInProgress ? 1007 : mainMenuStates[menuIndex];
                    return;
                }
                break;
            case 114:
            case 116:
            case 118:
                if (action == 22) {
                    nextState = 113;
                    return;
                }
                break;
            case 115:
                // Going back saves through action 1005 only if a setting changed; otherwise
                // menuKey returns to the main menu.
                if (action == 22 && optionsChanged) {
                    nextState = 1005;
                    return;
                }
                if (menuKey(action)) {
                    optionsChanged = true;
                    switch (menuIndex) {
                        case 0:
                            // Difficulty cycles 0, 1, 2, 0.
                            if (++selectedDifficulty >= 3) {
                                selectedDifficulty = 0;
                            }
                            break;
                        case 1:
                            toggleSound();
                            break;
                        case 2:
                            vibrationEnabled = !vibrationEnabled;
                            break;
                        case 3:
                            hintsEnabled = !hintsEnabled;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 117:
                nameEntryKey(keyCode, action);
                break;
            // Leaving a message resumes play through state 127, and leaving a level-end message
            // advances to the next level.
            case 123:
                if (action == 22) {
                    nextState = 127;
                    return;
                }
                break;
            case 128:
                if (action == 22) {
                    nextLevel();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * State 112 recreates the tile buffer when a screen freed it, then updates and draws one game
     * frame. States 124, 125, 129 and 130 only forward to another state, after their entry in
     * enterState has released memory. State 126 respawns, or ends the game and goes to name entry
     * when the score beats the lowest high score.
     */
    private static void drawState(Graphics graphics) {
        screen = graphics;
        switch (state) {
            case 112:
                if (!paused) {
                    if (buffer == null) {
                        createBuffer();
                    }
                    updateGame();
                    drawGame();
                    return;
                }
                break;
            case 113:
                drawBuffer();
                drawMenuCursor();
                return;
            case 114:
            case 118:
            case 123:
            case 128:
                drawTextScreen();
                return;
            case 115:
                drawBuffer();
                drawMenuCursor();
                drawOptionFlag(1, soundEnabled);
                drawOptionFlag(2, vibrationEnabled);
                drawOptionFlag(3, hintsEnabled);
                drawOptionValue(0, selectedDifficulty, 13);
                return;
            case 116:
                drawBuffer();
                return;
            case 117:
                drawNameEntry();
                return;
            case 124:
                nextState = 113;
                return;
            case 125:
                nextState = 1003;
                return;
            case 126:
                if (!respawn()) {
                    deleteRecord("s");
                    gameInProgress = false;
                    saveExists = false;
                    freeSpriteImages();
                    nextState = score > highScores[lastHighScore] ? 117 : 116;
                    return;
                }
                break;
            case 127:
                freeSpriteImages();
                freeMenuFont();
                nextState = 112;
                break;
            case 129:
                nextState = 123;
                return;
            case 130:
                nextState = 128;
                return;
            default:
                break;
        }
    }

    /**
     * Body top is feet minus height; the head tile index depends on playerTileX, so X must already
     * be current.
     */
    private static void updatePlayerTop() {
        playerTopTileY = (playerTop = playerY - playerHeight()) >> 4;
        playerTopTile = playerTopTileY * mapWidth + playerTileX;
    }

    /**
     * Uses the cached head row, so setPlayerY must have run for the current Y.
     */
    private static void setPlayerX(int x) {
        int rowStart = playerTopTileY * mapWidth;
        playerX = x;
        playerTopTile = rowStart + (playerTileX = x >> 4);
    }

    /**
     * The feet tile row is that of the pixel just above the feet: y = 48 gives row 2 (pixels 32 to
     * 47).
     */
    private static void setPlayerY(int y) {
        playerY = y;
        playerTileY = y - 1 >> 4;
        updatePlayerTop();
    }

    /**
     * A wall is any tile with bit 0x80 set in the feet row or the row above at column x >> 4; the
     * mask test catches it because the flag byte is then negative.
     */
    private static boolean isWallAt(int x) {
        int tile;
        int above = (tile = playerTileY * mapWidth + (x >> 4)) - mapWidth;
        if ((tileFlags[tile] & ~0x7f) == 0 && (tileFlags[above] & ~0x7f) == 0) {
            return false;
        }
        return true;
    }

    /**
     * Enemies overlapping vertically stop the player 22 pixels short, but only when the player
     * started at least 28 pixels away: from 172 moving +8 toward an enemy at 200, the player stops
     * at 178. A probe 11 pixels ahead at feet and head height then snaps the player beside a wall.
     * The result is clamped to 16 and maxPlayerX.
     */
    private static boolean movePlayerX(int dx) {
        int newX = playerX + dx;
        for (int slot = visibleStart; slot < visibleEnd; slot++) {
            short obj = gridObjects[slot];
            int enemy = objectType[obj] - 50;
            if (enemy >= 0 && Math.abs(playerY - objectY[obj]) < objectHeight(enemy) && Math.abs(playerX - objectX[obj]) >= 28
                    && Math.abs(objectX[obj] - newX) < 22) {
                alertObject(obj);
                newX = objectX[obj] + (dx < 0 ? 22 : -22);
            }
        }
        setPlayerX(newX);
        if (dx < 0) {
            newX -= 11;
            // Moving left, a wall at probe 89 (tile 80 to 95) gives (89 + 16 & ~0xf) + 11 = 107,
            // so the probe lands on pixel 96, the first free column.
            if (isWallAt(newX)) {
                setPlayerX((newX + 16 & ~0xf) + 11);
            } else if (playerX < 16) {
                setPlayerX(16);
            }
        } else {
            newX += 11;
            if (isWallAt(newX)) {
                // Moving right, a wall at probe 130 (tile 128 to 143) gives (130 - 16 | 0xf) - 11
                // = 116, leaving the probe on pixel 127.
                setPlayerX((newX - 16 | 0xf) - 11);
            }
            if (playerX > maxPlayerX) {
                setPlayerX(maxPlayerX);
            }
        }
        int ground;
        // Searches from just above the feet (6 pixels when grounded, 1 when airborne) down to |dx|
        // below them so slopes are followed; true means no ground was found and the caller starts
        // a fall.
        if ((ground = findGround(playerX, playerY - (posture <= 1 ? 6 : 1), playerY + Math.abs(dx))) < 0) {
            return true;
        }
        setPlayerY(ground);
        return false;
    }

    /**
     * Going below the map bottom costs a life. Moving up into a solid head tile or above y 41
     * snaps the top to the next tile boundary, for example top 37 becomes 48 with feet at 89, and
     * stops the rise. Moving down searches for ground between the old and new feet.
     */
    private static void movePlayerY(int dy) {
        if (playerY + dy > mapPixelHeight) {
            lives--;
            nextState = 126;
            return;
        }
        int oldY;
        setPlayerY((oldY = playerY) + dy);
        if (dy <= 0) {
            if (playerY < 41 || (tileFlags[playerTopTile] & 0x20) != 0) {
                setPlayerY((playerTop + 16 & ~0xf) + 41);
                velocityY = 0;
                return;
            }
        } else {
            if (fallStartY < 0) {
                fallStartY = oldY;
            }
            int ground;
            if ((ground = findGround(playerX, oldY, playerY)) >= 0) {
                setPlayerY(ground);
                // The tile one row above the feet tile hurts on landing when it is of kind 1.
                if (tileType[tileMap[playerTileY * mapWidth + playerTileX - mapWidth]] == 1) {
                    damagePlayer(5, false);
                }
                // Falls of more than 32 pixels start a brief landing crouch, and more than 96
                // pixels also cost 20 health.
                if (playerY - fallStartY > 32) {
                    if (playerY - fallStartY > 96) {
                        hurtPlayer(20, false);
                    }
                    toggleCrouch = true;
                    landFrame = frameCount;
                }
                posture = 0;
                fallStartY = -1;
            }
        }
    }

    /**
     * Touching means within 12 pixels horizontally and feet from 8 pixels above to 41 below the
     * object. Touched objects other than type 8 are removed; type 90 scores nothing. Pickup sounds
     * play only when the points did not give an extra life, which plays its own sound.
     */
    private static boolean collectObject(int obj) {
        int dy = playerY - objectY[obj];
        byte type = objectType[obj];
        boolean touching;
        if ((touching = Math.abs(playerX - objectX[obj]) < 12 && dy >= -8 && dy <= 41) && type != 8) {
            if (type != 90 && !addScore(animValue(20, type))) {
                switch (type) {
                    case 1:
                        playSound(6);
                        break;
                    case 2:
                    case 4:
                        playSound(2);
                        break;
                    case 3:
                        playSound(8);
                        break;
                    case 5:
                    case 6:
                    case 7:
                        playSound(1);
                        break;
                    default:
                        break;
                }
            }
            objectType[obj] = 0;
        }
        return touching;
    }

    /**
     * Always plays sound 7, even when the damage is then ignored.
     */
    private static void hurtPlayer(int amount, boolean blockable) {
        playSound(7);
        applyDamage(amount, blockable);
    }

    /**
     * Plays sound 8 only when the damage was applied.
     */
    private static void damagePlayer(int amount, boolean blockable) {
        if (applyDamage(amount, blockable)) {
            playSound(8);
        }
    }

    /**
     * Hits are ignored when blockable and blocking, when already dead, or while hurtFrame is
     * running. A shield absorbs a whole hit regardless of amount. Reaching 0 health starts death
     * animation 36 + weapon; otherwise the hit starts the invulnerable period.
     */
    private static boolean applyDamage(int amount, boolean blockable) {
        if (blockable && blocking || health <= 0 || hurtFrame > 0) {
            return false;
        }
        spawnEffect(1, playerX + randomBits(15), playerY - (playerHeight() >> 1) + randomBits(15), randomBits(1) == 0);
        if (shields > 0) {
            shields--;
        } else {
            health -= amount;
        }
        if (health <= 0) {
            health = 0;
            setPlayerAnim(36 + weapon);
        } else {
            hurtFrame = frameCount;
        }
        return true;
    }

    /**
     * Crouching is 4 pixels shorter than the 41 pixel standing height.
     */
    private static int playerHeight() {
        if (posture != 1) {
            return 41;
        }
        return 37;
    }

    /**
     * Triggers on action 8, or action 24 when holding weapon 2, once attackCooldown has run out
     * and the player is alive. Crouching players stand up instead. Animation 48 is the throw, a
     * matched key combo picks 45 + weapon, combo step 1 picks 42 + weapon, and other steps 39 +
     * weapon.
     */
    private static boolean tryAttack() {
        if ((keyState & (0x100 | (weapon == 2 ? 0x1000000 : 0))) != 0 && attackCooldown <= 0 && health > 0) {
            if (posture == 1) {
                toggleCrouch = true;
                return true;
            }
            walkFrames = 0;
            runSpeed = 2;
            // The step advances only while the previous attack's 10-frame window is open;
            // otherwise comboStep was reset to 0 by updateGame.
            if (comboStep <= 2 && comboTimer > 0) {
                comboStep = (comboStep + 1) % 3;
            }
            boolean combo = isComboEntered();
            setPlayerAnim((keyState & 0x1000000) != 0 ? 48 : combo ? 45 + weapon : weapon + (comboStep != 1 ? 39 : 42));
            if (combo) {
                comboIndex = -1;
            }
            attackCooldown = animValue(25, weapon);
            comboTimer = 10;
            return true;
        }
        return false;
    }

    /**
     * Records the old weapon only on a real change, so a throw can restore it afterwards.
     */
    private static void setWeapon(int newWeapon) {
        if (weapon != newWeapon) {
            previousWeapon = weapon;
        }
        weapon = newWeapon;
    }

    /**
     * Starts the animation at its last frame; updateGame counts it down to -1.
     */
    private static void setPlayerAnim(int anim) {
        playerAnim = anim;
        playerAnimFrame = animLength[anim] - 1;
    }

    private static boolean isAttackAnim() {
        if (playerAnim >= 39 && playerAnim <= 48) {
            return true;
        }
        return false;
    }

    /**
     * Frames 0 and 1 of an attack (2 and 3 for combo step 1) are the window in which the player's
     * attack strikes projectiles.
     */
    private static boolean isAttackActive() {
        if (playerAnimFrame >= (comboStep == 1 ? 2 : 0) && playerAnimFrame <= (comboStep == 1 ? 3 : 1)) {
            return true;
        }
        return false;
    }

    /**
     * After the tables load, list 148 is copied into slopeHeights: 128 entries for 8 tile kinds of
     * 16 columns each.
     */
    private static void loadAnimations() throws Exception {
        DataInputStream stream = openResource("/a");
        short animCount = stream.readShort();
        short dataCount = stream.readShort();
        animOffset = readShorts(stream, animCount);
        animLength = readBytes(stream, animCount);
        animData = readShorts(stream, dataCount);
        slopeHeights = new byte[128];
        for (int i = 0; i < 128; i++) {
            slopeHeights[i] = (byte) animValue(148, i);
        }
    }

    /**
     * Fails when no lives remain or the last level (18) has been passed; otherwise restores health
     * at the checkpoint with a short invulnerable period and recentres the camera.
     */
    private static boolean respawn() {
        if (lives > 0 && level <= 18) {
            facingLeft = false;
            toggleCrouch = false;
            posture = 0;
            velocityX = 0;
            jumpKey = 0;
            comboTimer = 0;
            downHeldFrames = 0;
            hurtFrame = frameCount;
            fallStartY = -1;
            health = 100;
            setPlayerX(checkpointX);
            setPlayerY(checkpointY);
            cameraX = checkpointX - 88;
            cameraY = checkpointY - 156;
            nextState = 112;
            return true;
        }
        return false;
    }

    /**
     * Levels in "/lev" are stored one after another, each after a short length, so the first level
     * entries are skipped. The level then holds tileset id, goal bits, width, height and tiles,
     * start x and y, objects, the patrol data and the spatial grid. The save is rewritten unless
     * this load came from the save, and the intro stays up at least 3.5 seconds.
     */
    private static void loadLevel() {
        needSprites4 = false;
        needSprites3 = false;
        needSprites5 = false;
        needSprites2 = false;
        needSprites6 = false;
        needSprites8 = false;
        waitFrame(1);
        saveOptions();
        tileMap = null;
        tileFlags = null;
        System.gc();
        try {
            DataInputStream stream = openResource("/lev");
            for (int i = 0; i < level; i++) {
                stream.skipBytes(stream.readShort());
            }
            stream.readShort();
            loadTileset(stream.read());
            treasuresLeft = 0;
            keysLeft = 0;
            enemiesLeft = 0;
            levelGoals = stream.read();
            mapWidth = stream.readShort();
            short mapHeight = stream.readShort();
            int tileCount;
            tileMap = new byte[(tileCount = mapWidth * mapHeight) + mapWidth + 1];
            stream.readFully(tileMap, 0, tileCount);
            int pixelWidth;
            // For a 100-tile-wide map: 1600 pixels, players stop at 1583 and the camera at 1423.
            maxPlayerX = (pixelWidth = mapWidth << 4) - 16 - 1;
            mapPixelHeight = mapHeight << 4;
            maxCameraX = pixelWidth - 176 - 1;
            maxCameraY = mapPixelHeight - 210 - 1;
            posture = 3;
            short startX = stream.readShort();
            lastPlayerX = startX;
            checkpointX = startX;
            setPlayerX(startX);
            setPlayerY(checkpointY = stream.readShort());
            fallStartY = -1;
            velocityX = 0;
            velocityY = 0;
            facingLeft = false;
            walkFrames = 0;
            playerAnimFrame = -1;
            attackCooldown = 0;
            comboTimer = 0;
            downHeldFrames = 0;
            hurtFrame = -1;
            runSpeed = 0;
            comboStep = 0;
            health = 100;
            cameraX = playerX - 44;
            cameraY = playerY - 156;
            cameraTargetY = playerY;
            cameraOffsetY = 156;
            int objectCount = stream.readUnsignedByte();
            objectType = readBytes(stream, objectCount);
            objectX = readScaledBytes(stream, objectCount, 3);
            objectY = readScaledBytes(stream, objectCount, 3);
            objectTimer = new byte[objectCount];
            int difficultyMask = 1 << difficulty;
            for (int obj = 0; obj < objectCount; obj++) {
                // Each object carries a byte with one bit per difficulty; objects without the
                // current difficulty's bit are removed.
                if ((stream.readUnsignedByte() & difficultyMask) == 0) {
                    objectType[obj] = 0;
                } else {
                    byte type;
                    if ((type = objectType[obj]) < 50) {
                        needSprites8 |= type == 19;
                        if (type == 5) {
                            treasuresLeft++;
                        } else if (type == 6 || type == 7) {
                            keysLeft++;
                        }
                        // Items start on a random frame, frames & random; an empty animation gives
                        // -1, which drawGame leaves unanimated.
                        int frames = animLength[type] - 1;
                        objectTimer[obj] = (byte) (frames < 0 ? -1 : frames & randomBits(127));
                    } else {
                        // Types 90 and 63 are not counted toward the enemies goal.
                        if (type != 90 && type != 63) {
                            enemiesLeft++;
                        }
                        needSprites2 |= type == 66;
                        needSprites5 |= type == 64;
                        needSprites3 |= type == 65;
                        needSprites4 |= type == 55;
                        needSprites6 |= type == 63;
                    }
                }
            }
            // Patrol range, data and enemy state exist for the first rangeCount objects only, so
            // objects of type 50 and up must lie in that range.
            int rangeCount = stream.readUnsignedByte();
            objectMinX = readScaledBytes(stream, rangeCount, 3);
            objectMaxX = readScaledBytes(stream, rangeCount, 3);
            objectData = readBytes(stream, rangeCount);
            objectFlip = new boolean[rangeCount];
            objectAction = new byte[rangeCount];
            objectFrame = new byte[rangeCount];
            objectHealth = new byte[rangeCount];
            objectAlert = new byte[rangeCount];
            for (int obj = 0; obj < rangeCount; obj++) {
                int enemy;
                if ((enemy = objectType[obj] - 50) >= 0) {
                    objectHealth[obj] = (byte) animValue(146, enemy);
                    objectFlip[obj] = randomBits(1) == 0;
                }
            }
            gridWidth = stream.readShort();
            gridMaxX = gridWidth - 1;
            short gridHeight;
            gridMaxY = (gridHeight = stream.readShort()) - 1;
            gridStart = readShorts(stream, gridWidth * gridHeight + 1);
            // Read as unsigned bytes, so grid entries can name objects 0 to 255.
            gridObjects = readScaledBytes(stream, stream.readShort(), 0);
            stream.close();
            System.gc();
            // Low five bits count the open tiles to the left; 0x20 marks a solid tile, 0x80 a wall.
            tileFlags = new byte[tileCount];
            // Column 0 keeps a count of 0, each later open tile gets the running count capped at
            // 31, and a wall resets it to -1: a row open, open, wall, open, open gets counts 0, 1,
            // -, 0, 1.
            int tile = 0;
            for (int row = 0; row < mapHeight; row++) {
                int run = 0;
                tile++;
                for (int column = 1; column < mapWidth; column++) {
                    if (tileType[tileMap[tile]] != 5) {
                        tileFlags[tile] = (byte) (run = Math.min(run + 1, 31));
                    } else {
                        run = -1;
                    }
                    tile++;
                }
            }
            for (int index = 0; index < tileCount; index++) {
                byte kind = tileType[tileMap[index]];
                // -96 sets both the wall bit 0x80 and the solid bit 0x20; kinds 3 and 4 get only
                // 0x20.
                tileFlags[index] |= kind == 5 ? -96 : kind >= 3 ? 32 : 0;
            }
            for (int i = 0; i < 35; i++) {
                effectType[i] = 0;
            }
            redrawBuffer = true;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        if (pendingAction != 1007) {
            saveGame();
        }
        waitFrame(3500);
        keyState = 0;
    }

    /**
     * Skips reloading the same tileset. "/w" stores the tables of all tilesets in order, so it
     * reads forward until the requested one is the last read.
     */
    private static void loadTileset(int id) throws Exception {
        if (tileset == id) {
            return;
        }
        tileset = id;
        tilesetImage = null;
        System.gc();
        tilesetImage = loadImage("/t" + id);
        DataInputStream stream = openResource("/w");
        for (int i = 0; i <= tileset; i++) {
            byte count = stream.readByte();
            tileSrcX = readBytes(stream, count);
            tileSrcY = readScaledBytes(stream, count, 0);
            tileType = readBytes(stream, count);
        }
        stream.close();
    }

    /**
     * Fills the first free slot; with all 35 in use the effect is dropped.
     */
    private static void spawnEffect(int type, int x, int y, boolean flip) {
        for (int index = 0; index < 35; index++) {
            if (effectType[index] == 0) {
                effectType[index] = (byte) type;
                effectX[index] = (short) x;
                effectY[index] = (short) y;
                effectFlip[index] = flip;
                // Thrown weapons (type 6) start flying with frame 0; other types start at their
                // last animation frame.
                effectFrame[index] = type == 6 ? 0 : (byte) (animLength[135 + type] - 1);
                return;
            }
        }
    }

    /**
     * Kinds below 5 are never solid; for others a point is solid at or below the slope height of
     * its column, so a kind with heights of 0 is solid throughout the tile.
     */
    private static boolean isSolidAt(int x, int y) {
        byte kind;
        if ((kind = tileType[tileMap[(y >> 4) * mapWidth + (x >> 4)]]) < 5) {
            return false;
        }
        if (slopeHeights[(kind << 4) + (x & 0xf)] <= (y & 0xf)) {
            return true;
        }
        return false;
    }

    /**
     * When the action's animation runs out the enemy returns to action 0.
     */
    private static void advanceObjectFrame(int obj) {
        if (--objectFrame[obj] < 0) {
            setObjectAction(objectType[obj] - 50, obj, 0);
        }
    }

    /**
     * Each enemy has five consecutive animations starting at 49 + enemy * 5, one per action;
     * actions 3 and 4 are set for dying and recoil, and 5 for a charge.
     */
    private static void setObjectAction(int enemy, int obj, int action) {
        objectAction[obj] = (byte) action;
        objectFrame[obj] = (byte) (animLength[49 + enemy * 5 + action] - 1);
    }

    /**
     * Alerts the enemy; enemy 13 takes no damage. Reaching 0 health starts the death action and
     * awards 1 point. Otherwise the enemy turns toward the player and, except types 64 and 65,
     * recoils for 5 to 15 frames.
     */
    private static void damageObject(int obj, int amount) {
        alertObject(obj);
        int enemy;
        if ((enemy = objectType[obj] - 50) == 13) {
            return;
        }
        if ((objectHealth[obj] -= amount) <= 0) {
            setObjectAction(enemy, obj, 3);
            addScore(1);
            return;
        }
        objectFlip[obj] = playerX < objectX[obj];
        if (objectType[obj] != 65) {
            if (objectType[obj] == 64) {
                return;
            }
            setObjectAction(enemy, obj, 4);
            objectTimer[obj] = (byte) (5 + randomBits(10));
        }
    }

    /**
     * An extra life is given each time the score crosses a multiple of 50, 100 or 150 by
     * difficulty. Java evaluates the left side first, so on difficulty 1 going from 95 to 105
     * compares 0 with 1 and grants a life.
     */
    private static boolean addScore(int points) {
        int step = difficulty == 0 ? 50 : difficulty == 1 ? 100 : 150;
        if (score / step < (score += points) / step) {
            lives++;
            playSound(6);
            return true;
        }
        return false;
    }

    /**
     * Type 63 sees only within 10 pixels horizontally. Type 65 sees whenever the player's feet are
     * below its top, measured with enemy 15's height. When facing is required, the player must be
     * on the side the enemy faces (flip means facing left).
     */
    private static boolean canSeePlayer(int obj, boolean facing) {
        if (objectType[obj] == 63) {
            if (Math.abs(objectX[obj] - playerX) < 10) {
                return true;
            }
            return false;
        }
        if (objectType[obj] == 65 && playerY > objectY[obj] - objectHeight(15)) {
            return true;
        }
        if (facing && playerX < objectX[obj] ^ objectFlip[obj]) {
            return false;
        }
        int dy;
        // The player's feet must be between 16 pixels above and 25 below the enemy's feet, and the
        // enemy within 132 pixels or on screen.
        if ((dy = playerY + 16 - objectY[obj]) >= 0 && dy <= 41) {
            short x;
            if (Math.abs((x = objectX[obj]) - playerX) > 132 && (x < cameraX || x > cameraX + 176)) {
                return false;
            }
            // Line of sight reads the open-tile count in the row above the enemy's feet at the
            // farther column: enemy column 10, player column 14 and a count of 5 means seen, since
            // 5 >= 4.
            int tileX = x >> 4;
            int row = (objectY[obj] >> 4) - 1;
            if (tileX < playerTileX) {
                if ((tileFlags[row * mapWidth + playerTileX] & 0x1f) >= playerTileX - tileX) {
                    return true;
                }
                return false;
            }
            if ((tileFlags[row * mapWidth + tileX] & 0x1f) >= tileX - playerTileX) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static void alertObject(int obj) {
        objectAlert[obj] = 40;
    }

    /**
     * Dying enemies finish their animation (bosses 64 and 65 then show a message through state
     * 130) and, about ten frames after the timer runs out, turn into a pickup: type 4 with a 1 in
     * 128 chance, otherwise a treasure raised 20 pixels. Recoiling enemies drift 2 pixels every
     * other frame within their patrol range. Others update alertness, attack, move or turn.
     */
    private static void updateEnemy(int obj) {
        byte action;
        if ((action = objectAction[obj]) == 3) {
            if (--objectFrame[obj] < 0) {
                objectFrame[obj] = 0;
                if (objectType[obj] == 64 || objectType[obj] == 65) {
                    messageId = objectType[obj] == 64 ? 60 : 72;
                    nextState = 130;
                }
            }
            if (objectTimer[obj]-- < -10) {
                enemiesLeft--;
                objectType[obj] = (byte) (randomBits(127) == 127 ? 4 : 5);
                if (objectType[obj] == 5) {
                    treasuresLeft++;
                    objectY[obj] -= 20;
                }
                objectX[obj] = (short) Math.max(Math.min(objectX[obj], (mapWidth << 4) - 12), 12);
                objectTimer[obj] = (byte) (animLength[objectType[obj]] - 1);
            }
            return;
        }
        short x = objectX[obj];
        if (action == 4) {
            objectX[obj] += (frameCount & 1) == 0 ? objectFlip[obj] ? 2 : -2 : 0;
            if (objectX[obj] <= objectMinX[obj] || objectX[obj] >= objectMaxX[obj]) {
                objectX[obj] = x;
            }
            advanceObjectFrame(obj);
            return;
        }
        int enemy = objectType[obj] - 50;
        boolean sees = false;
        boolean inRange = x > objectMinX[obj] && x < objectMaxX[obj];
        boolean stationary = enemy == 7 || enemy == 8;
        // An alert enemy counts down and keeps tracking when it sees the player, facing required
        // only outside its patrol range, and turns to face the player when inside. A calm enemy in
        // range becomes alert on sight but does not act on it this frame.
        if (objectAlert[obj] != 0 && objectHealth[obj] > 0) {
            objectAlert[obj]--;
            if (canSeePlayer(obj, !inRange)) {
                if (inRange) {
                    objectAlert[obj] = 40;
                    objectFlip[obj] = playerX < objectX[obj];
                }
                sees = true;
            }
        } else if (inRange && canSeePlayer(obj, !stationary)) {
            objectAlert[obj] = 40;
        }
        short minX = objectMinX[obj];
        short maxX = objectMaxX[obj];
        // Attack kind: 0 when not seeing, 1 (ranged) for enemies 7, 8 and 13, 2 (melee) for the
        // rest.
        int attack = sees ? enemy != 7 && enemy != 8 && enemy != 13 ? 2 : 1 : 0;
        // objectTimer is the cooldown between attacks; a new attack starts when it has run out and
        // the player is seen and in reach (65, 36 or 32 pixels by enemy) or the attack is ranged.
        if (objectTimer[obj] > 0) {
            objectTimer[obj]--;
        } else if (sees && (enemy == 13 || attack == 1 || Math.abs(x - playerX) <= (enemy == 14 ? 65 : enemy == 15 ? 36 : 32))) {
            setObjectAction(enemy, obj, attack);
            objectTimer[obj] = (byte) animValue(145, enemy);
            return;
        }
        if (action != 0 && action != 5) {
            // On the last frame of a ranged attack a projectile is fired 20 pixels ahead and 24 up
            // (type 5), or a type 7 for enemy 13, when the player is beyond 32 pixels; a player
            // within 32 pixels and overlapping vertically is hit directly.
            if (action == 1 && objectFrame[obj] == 0) {
                if (Math.abs(x - playerX) > 32 || enemy == 13) {
                    if (enemy != 13) {
                        spawnEffect(5, x - (objectFlip[obj] ? 20 : -20), objectY[obj] - 24, objectFlip[obj]);
                    } else {
                        spawnEffect(7, x, objectY[obj], false);
                    }
                }
                if (Math.abs(x - playerX) <= 32 && objectY[obj] - objectHeight(enemy) <= playerY && objectY[obj] >= playerY - (playerHeight() >> 1)) {
                    hurtPlayer(animValue(147, enemy), true);
                }
            }
            // A melee hit lands on frame 3 for enemy 14 and frame 1 otherwise, and knocks the
            // player airborne: a small hop with 1 to 4 pixels of push in the enemy's facing
            // direction, or a high launch from enemy 15.
            if (action == 2 && objectFrame[obj] == (enemy == 14 ? 3 : 1) && objectFlip[obj] ^ playerX > x
                    && Math.abs(x - playerX) <= (enemy == 14 ? 65 : enemy == 15 ? 36 : 32) && objectY[obj] - objectHeight(enemy) <= playerY
                    && objectY[obj] >= playerY - (playerHeight() >> 1)) {
                hurtPlayer(animValue(147, enemy), true);
                if (enemy != 15) {
                    velocityY = -512;
                    int push = 1 + randomBits(3);
                    velocityX = objectFlip[obj] ? -push : push;
                } else {
                    velocityY = -2816;
                }
                posture = 3;
            }
            advanceObjectFrame(obj);
            return;
        }
        // An enemy that sees the player within its attack kind's reach holds still.
        if (sees && Math.abs(objectX[obj] - playerX) <= attackReach[attack]) {
            objectFrame[obj] = 0;
            return;
        }
        boolean flip = objectFlip[obj];
        // Chases the seen player; otherwise patrols, heading for the far end when at either end
        // and keeping its current direction in between.
        int targetX = sees ? playerX : x <= minX ? maxX : x >= maxX ? minX : flip ? minX : maxX;
        // Landing from above within 11 pixels horizontally and near the enemy's head deals 6
        // damage and bounces the player up; enemies 14 and 15 cannot be stomped.
        if (enemy != 15 && enemy != 14 && velocityY >= 0 && posture > 1 && Math.abs(playerX - objectX[obj]) < 11
                && Math.abs(objectY[obj] - playerY - objectHeight(enemy) + 4) < 8) {
            playSound(3);
            damageObject(obj, 6);
            spawnEffect(enemy != 5 && enemy != 6 ? 1 : 2, playerX, playerY, (frameCount & 1) == 0);
            velocityY = -2816;
            return;
        }
        if (stationary) {
            if (!sees) {
                advanceObjectFrame(obj);
            }
            return;
        }
        // Turning toward the target uses up the frame.
        if (flip ^ x > targetX) {
            objectFlip[obj] = !flip;
            return;
        }
        boolean charging;
        // 4 pixels per frame when enemy 16 charges, 3 for enemies 5 and 15, 2 for the rest.
        int step = (charging = sees && enemy == 16) ? 4 : 2 + (enemy != 15 && enemy != 5 ? 0 : 1);
        if (charging && objectAction[obj] != 5) {
            setObjectAction(enemy, obj, 5);
        }
        int newX;
        // The enemy backs away while its cooldown is above 1, or while the player faces it
        // mid-animation within twice its reach and overlapping vertically. Either way the step is
        // clamped to the patrol range, and reaching an end resets its frame.
        if (flip ^ (objectTimer[obj] > 1 || facingLeft != objectFlip[obj] && playerAnimFrame > 0
                && Math.abs(x - playerX) / 2 + 1 <= (enemy == 14 ? 65 : enemy == 15 ? 36 : 32) && objectY[obj] - objectHeight(enemy) <= playerY
                && objectY[obj] >= playerY - (playerHeight() >> 1))) {
            if ((newX = x - step) <= objectMinX[obj]) {
                newX = objectMinX[obj];
                objectFrame[obj] = 0;
            }
        } else if ((newX = x + step) >= objectMaxX[obj]) {
            newX = objectMaxX[obj];
            objectFrame[obj] = 0;
        }
        objectX[obj] = (short) newX;
        // While a charge continues after alertness has run out, the charge frame loops using
        // animation 134's length instead of ending the action.
        if (charging && objectAlert[obj] == 0 && objectAction[obj] == 5) {
            if (--objectFrame[obj] < 0) {
                objectFrame[obj] = (byte) (animLength[134] - 1);
                return;
            }
        } else if (--objectFrame[obj] < 0) {
            setObjectAction(enemy, obj, 0);
        }
    }

    /**
     * Body height above the feet by enemy index; objectHalfWidth gives the matching half width for
     * hit boxes.
     */
    private static int objectHeight(int enemy) {
        if (enemy == 5) {
            return 33;
        }
        if (enemy == 16) {
            return 23;
        }
        if (enemy != 14 && enemy != 15) {
            return 40;
        }
        return 51;
    }

    private static int objectHalfWidth(int enemy) {
        if (enemy != 16 && enemy != 14 && enemy != 15) {
            return 8;
        }
        return 20;
    }

    /**
     * Passing level 18 goes to state 126, where respawn fails and the game ends; otherwise state
     * 125 frees the level and loads the next.
     */
    private static void nextLevel() {
        if (++level > 18) {
            nextState = 126;
            return;
        }
        nextState = 125;
    }

    /**
     * Runs one 95 ms game frame: updates the camera offset and visible grid cell, then effects,
     * objects, tile damage, timers and finally the player's movement.
     */
    private static void updateGame() {
        waitFrame(95);
        frameCount++;
        // Holding down long enough lowers the view 4 pixels per frame to an offset of 78;
        // otherwise it returns to 156.
        cameraOffsetY = lookingDown && (keyState & 0x40) != 0 ? Math.max(cameraOffsetY - 4, 78) : Math.min(cameraOffsetY + 4, 156);
        // The grid cell is taken from the camera's top-left corner in 128 pixel steps, clamped to
        // the grid.
        int gridX = Math.max(0, Math.min(cameraX >> 7, gridMaxX));
        int gridY = Math.max(0, Math.min(cameraY >> 7, gridMaxY));
        int cell = gridY * gridWidth + gridX;
        visibleStart = gridStart[cell];
        visibleEnd = gridStart[cell + 1];
        updateEffects();
        for (int slot = visibleStart; slot < visibleEnd; slot++) {
            short obj = gridObjects[slot];
            byte type;
            switch (type = objectType[obj]) {
                case 1:
                    if (collectObject(obj)) {
                        lives++;
                    }
                    break;
                // Type 2 heals 10 and is collected only while crouching and hurt; type 3 costs 10
                // health when crouched on; type 4 heals 20 when hurt.
                case 2:
                    if (posture == 1 && health < 100 && collectObject(obj)) {
                        health = Math.min(health + 10, 100);
                    }
                    break;
                case 3:
                    if (posture == 1 && collectObject(obj)) {
                        hurtPlayer(10, false);
                    }
                    break;
                case 4:
                    if (health < 100 && collectObject(obj)) {
                        health = Math.min(health + 20, 100);
                    }
                    break;
                case 5:
                    if (collectObject(obj)) {
                        treasuresLeft--;
                    }
                    break;
                case 6:
                case 7:
                    if (collectObject(obj)) {
                        keysLeft--;
                    }
                    break;
                // The exit checks goals in order enemies, keys, treasures. An unmet goal shows
                // message 75, 74 or 73 through state 129 and moves the player 16 pixels left of
                // the exit; otherwise the next level starts.
                case 8:
                    if (collectObject(obj) && nextState == 0) {
                        if ((levelGoals & 1) != 0 && enemiesLeft > 0) {
                            messageId = 75;
                            nextState = 129;
                        } else if ((levelGoals & 4) != 0 && keysLeft > 0) {
                            messageId = 74;
                            nextState = 129;
                        } else {
                            if ((levelGoals & 2) == 0 || treasuresLeft <= 0) {
                                nextLevel();
                                return;
                            }
                            messageId = 73;
                            nextState = 129;
                        }
                        setPlayerX(objectX[obj] - 12 - 4);
                        velocityX = 0;
                    }
                    break;
                // When not collected this falls into the default branch, which does nothing for
                // types below 50.
                case 19:
                    if (collectObject(obj) && nextState == 0) {
                        nextState = 130;
                        messageId = level == 2 ? 53 : 64;
                        break;
                    }
                default:
                    if (type >= 50) {
                        updateEnemy(obj);
                    }
                    break;
                // objectData holds the sign's kind in bits 0 and 1, a message number (plus 50) in
                // bits 2 to 6, and bit 7 marks the sign as spent. Bit 7 is cleared and recomputed
                // every frame: the sign is spent when the player already has its weapon, when
                // shields are full outside the special levels, or on level 0 with hints off. A
                // touched sign that is not spent shows its message.
                case 90:
                    {
                        boolean touched = collectObject(obj);
                        switch ((objectData[obj] &= 0x7f) & 3) {
                            case 1:
                                if (weapon != 1) {
                                    if (touched) {
                                        setWeapon(1);
                                    }
                                    break;
                                }
                                objectData[obj] |= 0x80;
                                break;
                            case 2:
                                if (weapon != 2) {
                                    if (touched) {
                                        setWeapon(2);
                                        // Picking up weapon 2 removes any thrown weapon still in
                                        // play.
                                        for (int i = 0; i < 35; i++) {
                                            if (effectType[i] == 6) {
                                                effectType[i] = 0;
                                            }
                                        }
                                    }
                                    break;
                                }
                                objectData[obj] |= 0x80;
                                break;
                            case 3:
                                if (shields < 3) {
                                    if (touched) {
                                        shields++;
                                    }
                                    break;
                                }
                                // On special levels a full-shield sign touched ends the level.
                                if (touched && isSpecialLevel()) {
                                    nextLevel();
                                    return;
                                }
                                if (!isSpecialLevel()) {
                                    objectData[obj] |= 0x80;
                                }
                                break;
                            default:
                                break;
                        }
                        if (level == 0 && !hintsEnabled) {
                            objectData[obj] |= 0x80;
                        }
                        if (touched && objectData[obj] >= 0) {
                            nextState = isSpecialLevel() ? 130 : 129;
                            messageId = ((objectData[obj] & 0x7f) >> 2) + 50;
                            return;
                        }
                        break;
                    }
            }
        }
        // Blocking set by updateEffects has been used by this frame's enemy hits and is cleared
        // here; the idle branch can set it again for the next frame.
        blocking = false;
        byte tileKind;
        // Tile kinds 1 and 4 at the feet cost 5 health per frame outside the invulnerable period.
        if ((tileKind = tileType[tileMap[playerTileY * mapWidth + playerTileX]]) == 1 || tileKind == 4) {
            damagePlayer(5, false);
        }
        // The landing crouch lasts 3 frames, then toggles back to standing.
        if (landFrame > 0 && frameCount - landFrame > 3) {
            landFrame = -1;
            if (posture == 1) {
                toggleCrouch = true;
            }
        }
        attackCooldown--;
        if ((keyState & 0x40) != 0) {
            lookingDown = downHeldFrames++ > 10;
        } else {
            downHeldFrames = 0;
        }
        if (--comboTimer <= 0) {
            comboStep = 0;
            comboTimer = 0;
        }
        if (hurtFrame > 0 && frameCount - hurtFrame > 6) {
            hurtFrame = 0;
        }
        lastPlayerX = playerX;
        boolean canMove = true;
        // While a one-shot animation runs, grounded players cannot move. Death animations 36 to 38
        // end by costing a life. Attack animations land their hit on frame 3 for combo step 1 and
        // frame 0 otherwise: animation 48 throws the weapon 30 pixels ahead and restores the
        // previous one, other attacks use damage from list 24.
        if (playerAnimFrame >= 0 && (posture <= 1 || isAttackAnim())) {
            playerAnimFrame--;
            idleFrames = 999;
            boolean special = playerAnim >= 45 && playerAnim <= 48;
            if (playerAnim >= 36 && playerAnim < 39) {
                if (playerAnimFrame == 0) {
                    try {
                        Thread.sleep(500L);
                    } catch (Exception exception) {}
                    lives--;
                    nextState = 126;
                    return;
                }
            } else if (comboStep == 1 && playerAnimFrame == 3 || (comboStep != 1 || special) && playerAnimFrame == 0) {
                if (playerAnim == 48) {
                    playSound(5);
                    spawnEffect(6, playerX + (facingLeft ? -30 : 30), playerY - 30, facingLeft);
                    weapon = previousWeapon;
                } else {
                    attackHit(animValue(24, special ? 4 : comboStep == 1 ? 3 : weapon), special);
                }
            }
            canMove = posture > 1;
        }
        if (canMove) {
            // Airborne movement, also entered from the ground on the frame a jump key was pressed.
            if (posture != 1 && (posture != 0 || jumpKey != 0)) {
                if (posture <= 1) {
                    velocityY = 0;
                    // A jump needs a jump key held and room above (feet below 41). Up keeps the
                    // run speed if the player moved in the last 5 frames. Left and right from a
                    // slow run give a short 3-pixel jump with less lift; from a fast run they keep
                    // the speed, or drop to 2 when turning. Action 16 jumps straight up.
                    if ((keyState & 0x38002) != 0 && playerY > 41) {
                        boolean shortJump = false;
                        switch (jumpKey) {
                            case 1:
                                velocityX = idleFrames <= 5 ? facingLeft ? -runSpeed : runSpeed : 0;
                                break;
                            case 15:
                                if (runSpeed <= 2) {
                                    velocityX = -3;
                                    shortJump = true;
                                } else {
                                    velocityX = -(runSpeed = facingLeft ? runSpeed : 2);
                                }
                                facingLeft = true;
                                break;
                            case 16:
                                velocityX = 0;
                                break;
                            case 17:
                                if (runSpeed <= 2) {
                                    velocityX = 3;
                                    shortJump = true;
                                } else {
                                    velocityX = runSpeed = facingLeft ? 2 : runSpeed;
                                }
                                facingLeft = false;
                                break;
                            default:
                                break;
                        }
                        velocityY = shortJump ? -2304 : -2816;
                        posture = 2;
                    }
                }
                // Releasing all jump keys makes a rising player feel four times the gravity, so
                // short presses give lower jumps.
                if ((keyState & 0x38002) == 0) {
                    posture = 3;
                }
                // Gravity adds 256 (1 pixel per frame) each frame: a -2816 jump first moves -2560
                // >> 8 = -10 pixels.
                int stepY = (velocityY += posture == 3 && velocityY < 0 ? 1024 : 256) >> 8;
                int stepX = velocityX;
                if (stepY < -10) {
                    stepY = -10;
                }
                // Falls are limited to 10 pixels per frame, and horizontal movement is scaled the
                // same way: velocityX 3 at velocityY 3072 moves 3 * 2560 / 3072 = 2 pixels.
                if (stepY > 10) {
                    stepY = 10;
                    if (velocityY > maxFallSpeed) {
                        stepX = velocityX * maxFallSpeed / velocityY;
                    }
                }
                tryAttack();
                if (stepY != 0) {
                    movePlayerY(stepY);
                }
                if (stepX != 0) {
                    movePlayerX(stepX);
                }
            } else {
                // A pending crouch toggle flips between standing and crouching and updates the
                // head tile.
                if (toggleCrouch) {
                    toggleCrouch = false;
                    posture = posture == 0 ? 1 : 0;
                    updatePlayerTop();
                }
                if (!tryAttack()) {
                    // Actions 2 and 5 walk left and right, with run speed rising 1, 2, 3, 4 as
                    // walkFrames reaches 2, 5 and 8, and reset to 2 on reversing. Facing changes
                    // only after 2 walk frames, and walking off a ledge starts a fall with a 1
                    // pixel drift.
                    if ((keyState & 0x24) != 0) {
                        posture = 0;
                        updatePlayerTop();
                        boolean left = (keyState & 4) != 0;
                        if (facingLeft ^ left) {
                            runSpeed = 2;
                        } else {
                            runSpeed = walkFrames < 2 ? 1 : walkFrames < 5 ? 2 : walkFrames < 8 ? 3 : 4;
                        }
                        velocityX = left ? -runSpeed : runSpeed;
                        walkFrames++;
                        facingLeft = walkFrames > 2 ? left : facingLeft;
                        if (movePlayerX(velocityX)) {
                            velocityX = facingLeft ? -1 : 1;
                            posture = 3;
                        }
                        idleFrames = 0;
                    } else {
                        walkFrames = 0;
                        velocityX = 0;
                        // Standing still more than 5 frames resets run speed to 2; action 23 held
                        // blocks.
                        if (idleFrames > 5) {
                            runSpeed = 2;
                        }
                        idleFrames++;
                        blocking |= (keyState & 0x800000) != 0;
                    }
                }
                velocityY = 0;
            }
        }
        jumpKey = 0;
    }

    /**
     * The hit box comes from lists 30 to 33 for the weapon (or entry 3 for combo step 1), mirrored
     * when facing left: offset 10 and width 30 at x 100 facing left covers 60 to 90. The first
     * visible live enemy it overlaps is damaged and gets a spark at the overlap centre, with two
     * more for wide attacks. Bosses 64 and 65 take a third of the damage and knock the player
     * back.
     */
    private static boolean attackHit(int damage, boolean wide) {
        int variant = comboStep == 1 ? 3 : weapon;
        int offsetX = animValue(30, variant);
        int offsetY = animValue(31, variant);
        int width = animValue(32, variant);
        int height = animValue(33, variant);
        int left = playerX + (facingLeft ? -(offsetX + width) : offsetX);
        int top = playerY - offsetY;
        int right = left + width;
        int bottom = top + height;
        for (int slot = visibleStart; slot < visibleEnd; slot++) {
            short obj = gridObjects[slot];
            byte type;
            if ((type = objectType[obj]) != 0 && type >= 50 && objectHealth[obj] > 0) {
                int halfWidth = objectHalfWidth(type - 50);
                int objHeight = objectHeight(type - 50);
                int hitLeft = Math.max(left, objectX[obj] - halfWidth);
                int hitRight = Math.min(right, objectX[obj] + halfWidth);
                int hitTop = Math.max(top, objectY[obj] - objHeight);
                int hitBottom = Math.min(bottom, objectY[obj]);
                if (hitLeft < hitRight && hitTop < hitBottom) {
                    playSound(weapon == 0 ? 3 : weapon == 1 ? 4 : 5);
                    boolean boss = type == 64 || type == 65;
                    damageObject(obj, boss ? damage / 3 : damage);
                    if (boss) {
                        velocityY = -2304;
                        int push = 1 + randomBits(3);
                        velocityX = objectFlip[obj] ? -push : push;
                        posture = 3;
                    }
                    int hitX = hitLeft + hitRight >> 1;
                    int hitY = hitTop + hitBottom >> 1;
                    int effect = type != 55 && type != 56 ? 1 : 2;
                    boolean flip = (frameCount & 1) == 0;
                    spawnEffect(effect, hitX, hitY, flip);
                    if (wide) {
                        spawnEffect(effect, hitX - 7, hitY - 4, !flip);
                        spawnEffect(effect, hitX + 7, hitY - 4, !flip);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Record "s" layout: level, difficulty, lives, shields, weapon and previous weapon as bytes,
     * then the score as an int. Level 0 deletes the save instead.
     */
    private static void saveGame() {
        if (level > 0) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(bytes);
                output.write(level);
                output.write(difficulty);
                output.write(lives);
                output.write(shields);
                output.write(weapon);
                output.write(previousWeapon);
                output.writeInt(score);
                saveRecord("s", bytes);
                return;
            } catch (Exception exception) {
                return;
            }
        }
        if (level == 0) {
            deleteRecord("s");
        }
    }

    /**
     * Level and difficulty are read before loadLevel because it uses them to pick the data and
     * filter objects; the rest is read after from the same stream.
     */
    private static void loadGame() {
        try {
            DataInputStream stream = openRecord("s");
            level = stream.read();
            difficulty = stream.read();
            loadLevel();
            lives = stream.read();
            shields = stream.read();
            weapon = stream.read();
            previousWeapon = stream.read();
            score = stream.readInt();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Loads sheet index from "/m" plus its number only when not already loaded.
     */
    private static void loadSpriteImage(int index) {
        if (spriteImages[index] == null) {
            spriteImages[index] = loadImage("/m" + index);
        }
    }

    /**
     * Releases font 0 and all text during play; drawMenuBackground reloads fonts, so later screens
     * get them back.
     */
    private static void freeMenuFont() {
        fontImages[0] = null;
        fontGlyphX[0] = null;
        fontGlyphY[0] = null;
        fontGlyphWidth[0] = null;
        textOffsets = null;
        textData = null;
        System.gc();
    }

    private static void freeSpriteImage(int index) {
        spriteImages[index] = null;
        System.gc();
    }

    /**
     * Sheet 0 is kept; sheets 1 to 9 are released.
     */
    private static void freeSpriteImages() {
        for (int i = 1; i < 10; i++) {
            freeSpriteImage(i);
        }
    }

    /**
     * 192 by 240 pixels is 12 by 15 tiles, one tile more than the 176 by 220 view in each
     * direction, so a partly shown tile fits.
     */
    private static void createBuffer() {
        buffer = Image.createImage(192, 240);
        bufferGraphics = buffer.getGraphics();
    }

    private static void loadLevelSprites() {
        for (int i = 0; i < 10; i++) {
            boolean needed = true;
            switch (i) {
                case 2:
                    needed = needSprites2;
                    break;
                case 3:
                    needed = needSprites3;
                    break;
                case 4:
                    needed = needSprites4;
                    break;
                case 5:
                    needed = needSprites5;
                    break;
                case 6:
                    needed = needSprites6;
                    break;
                case 8:
                    needed = needSprites8;
                    break;
                default:
                    break;
            }
            if (needed) {
                try {
                    loadSpriteImage(i);
                } catch (Exception exception) {}
            }
        }
    }

    /**
     * Redraws the whole buffer with the wrap point reset, so buffer column i holds map column
     * bufferTileX + i and row j holds map row bufferTileY + j.
     */
    private static void redrawTiles() {
        bufferTileX = cameraX >> 4;
        bufferTileY = cameraY >> 4;
        bufferOffsetY = 0;
        bufferOffsetX = 0;
        bufferRow = 0;
        bufferColumn = 0;
        for (int row = 0; row < 15; row++) {
            bufferRows[row] = bufferTileY + row;
        }
        int column = 0;
        int px = 0;
        while (column < 12) {
            bufferColumns[column] = bufferTileX + column;
            int row = 0;
            int py = 0;
            while (row < 15) {
                byte tile = tileMap[bufferRows[row] * mapWidth + bufferColumns[column]];
                bufferGraphics.setClip(px, py, 16, 16);
                bufferGraphics.drawImage(tilesetImage, px - tileSrcX[tile], py - tileSrcY[tile], 0);
                row++;
                py += 16;
            }
            column++;
            px = column << 4;
        }
        redrawBuffer = false;
    }

    /**
     * The camera follows the player's movement and eases by at most 4 pixels per frame toward
     * placing the player 44 pixels from the left (facing right) or 132 (facing left). Facing right
     * at x 160 after moving +3 from a camera at 100 gives min(max(116, 99), 107) = 107.
     */
    private static void drawGame() {
        int panX = cameraX + (playerX - lastPlayerX);
        cameraX = Math.min(Math.max(playerX - (facingLeft ? 132 : 44), panX - 4), panX + 4);
        // The vertical target follows the feet at 5 pixels per frame only while grounded, and
        // always stays between 10 pixels above and 34 below them.
        if (posture <= 1) {
            if (cameraTargetY < playerY) {
                cameraTargetY = Math.min(cameraTargetY + 5, playerY);
            } else {
                cameraTargetY = Math.max(cameraTargetY - 5, playerY);
            }
        }
        cameraTargetY = Math.max(Math.min(cameraTargetY, playerY + 34), playerY - 10);
        cameraY = cameraTargetY - cameraOffsetY;
        cameraX = Math.max(Math.min(cameraX, maxCameraX), 0);
        cameraY = Math.max(Math.min(cameraY, maxCameraY), 0);
        // Recomputing the offset after clamping keeps the view from jumping when the camera leaves
        // a map edge.
        cameraOffsetY = cameraTargetY - cameraY;
        int oldTileX = bufferTileX;
        int oldTileY = bufferTileY;
        bufferTileX = cameraX >> 4;
        bufferTileY = cameraY >> 4;
        int shiftX = bufferTileX - oldTileX;
        int shiftY = bufferTileY - oldTileY;
        // For a move of at most one tile each way, only the newly exposed column or row is drawn
        // into the slot that held the column or row scrolled out; bigger moves or a redraw request
        // repaint everything.
        if (Math.abs(shiftX) < 2 && Math.abs(shiftY) < 2 && !redrawBuffer) {
            if (shiftX != 0) {
                int tileX;
                int column;
                if (shiftX < 0) {
                    if (--bufferColumn < 0) {
                        bufferColumn = 11;
                    }
                    tileX = bufferTileX;
                    column = bufferColumn;
                } else {
                    // Moving right, the slot of the old leftmost column receives the new rightmost
                    // column bufferTileX + 11, and the next slot becomes the leftmost.
                    column = bufferColumn++;
                    if (bufferColumn == 12) {
                        bufferColumn = 0;
                    }
                    tileX = bufferTileX + 12 - 1;
                }
                bufferColumns[column] = tileX;
                bufferOffsetX = bufferColumn << 4;
                int px = column << 4;
                for (int row = 0; row < 15; row++) {
                    int py = row << 4;
                    byte tile = tileMap[bufferRows[row] * mapWidth + tileX];
                    bufferGraphics.setClip(px, py, 16, 16);
                    bufferGraphics.drawImage(tilesetImage, px - tileSrcX[tile], py - tileSrcY[tile], 0);
                }
            }
            if (shiftY != 0) {
                int tileY;
                int row;
                if (shiftY < 0) {
                    if (--bufferRow < 0) {
                        bufferRow = 14;
                    }
                    tileY = bufferTileY;
                    row = bufferRow;
                } else {
                    row = bufferRow;
                    if (++bufferRow == 15) {
                        bufferRow = 0;
                    }
                    tileY = bufferTileY + 15 - 1;
                }
                bufferRows[row] = tileY;
                bufferOffsetY = bufferRow << 4;
                int py = row << 4;
                for (int column = 0; column < 12; column++) {
                    int px = column << 4;
                    byte tile = tileMap[tileY * mapWidth + bufferColumns[column]];
                    bufferGraphics.setClip(px, py, 16, 16);
                    bufferGraphics.drawImage(tilesetImage, px - tileSrcX[tile], py - tileSrcY[tile], 0);
                }
            }
        } else {
            redrawTiles();
        }
        // The buffer is drawn four times, shifted by its width and height, so its wrapped parts
        // join into one view: with bufferColumn 3 the first copy shows slots 3 to 11 and the copy
        // at 192 - 48 shows slots 0 to 2.
        int drawX = -(cameraX & 0xf) - bufferOffsetX;
        int drawY = -(cameraY & 0xf) - bufferOffsetY;
        screen.setClip(0, 0, 176, 220);
        screen.drawImage(buffer, drawX, drawY, 0);
        screen.drawImage(buffer, 192 + drawX, drawY, 0);
        screen.drawImage(buffer, drawX, 240 + drawY, 0);
        screen.drawImage(buffer, 192 + drawX, 240 + drawY, 0);
        for (int slot = visibleStart; slot < visibleEnd; slot++) {
            short obj = gridObjects[slot];
            byte type = objectType[obj];
            boolean flip = false;
            // Unspent signs draw with animation 9 facing the player; spent ones draw nothing.
            if (type == 90) {
                type = objectData[obj] >= 0 ? (byte) 9 : (byte) 0;
                flip = objectX[obj] > playerX;
            }
            if (type >= 50) {
                drawSprite(animValue(49 + (type - 50) * 5 + objectAction[obj], objectFrame[obj]), objectX[obj] - cameraX, objectY[obj] - cameraY, objectFlip[obj]);
                if (type == 64 || type == 65) {
                    drawHealthBar(objectX[obj], objectY[obj] - objectHeight(type - 50), objectHealth[obj]);
                }
            } else if (type != 0) {
                // Item frames cycle down through all frames: with frames 3 the timer runs 2, 1, 0,
                // 3, 2 and so on.
                int frames = animLength[type] - 1;
                byte timer = objectTimer[obj];
                int frame = animValue(type, 0);
                if (frames > 0 && timer >= 0) {
                    frame = animValue(type, objectTimer[obj] = (byte) (timer == 0 ? frames : (timer - 1) % frames));
                }
                drawSprite(frame, objectX[obj] - cameraX, objectY[obj] - cameraY, flip);
            }
        }
        // The player sprite shows the running animation frame; otherwise blocking uses 28 with
        // overlay 29, airborne and standing or crouching use 27 indexed by posture with overlay
        // 26, and walking uses 21 + weapon. The overlay frame is posture * 3 + weapon.
        boolean overlay = false;
        int anim = playerAnim;
        int frame = weapon;
        if (playerAnimFrame >= 0) {
            frame = playerAnimFrame;
        } else if (blocking) {
            anim = 28;
            overlay = true;
        } else if (posture > 1) {
            anim = 27;
            frame = posture;
            overlay = true;
        } else if (posture != 1 && (posture != 0 || walkFrames > 0)) {
            frame = walkFrames % animLength[anim = 21 + weapon];
        } else {
            anim = 27;
            overlay = true;
        }
        // During the invulnerable period the player is drawn only on odd frames.
        if (hurtFrame <= 0 || (frameCount & 1) == 1) {
            int screenX = playerX - cameraX;
            int screenY = playerY - cameraY;
            drawSprite(animValue(anim, overlay ? posture : frame), screenX, screenY, facingLeft);
            if (overlay) {
                drawSprite(animValue(blocking ? 29 : 26, posture * 3 + weapon), screenX, screenY, facingLeft);
            }
        }
        drawEffects();
        screen.setClip(0, 0, 176, 220);
        // The health bar is 23 pixels wide at full health, so 50 health draws 11 pixels; anchor 36
        // places the status strip by its bottom-left corner.
        screen.setColor(12915488);
        screen.fillRect(24, 2, 23 * health / 100, 7);
        screen.drawImage(statusBar, 0, 220, 36);
        drawFrame(364, 0, 0);
        // One icon per shield, frames 369 onward; the weapon icon is frame 366 + weapon. Lives are
        // drawn right-aligned at x 140, the score left-aligned at x 70.
        for (int i = 0; i < shields; i++) {
            drawFrame(369 + i, 0, 0);
        }
        drawFrame(365, 176, 0);
        drawFrame(366 + weapon, 176, 0);
        drawNumber(screen, 1, lives, 140, 1, 2);
        drawNumber(screen, 1, score, 70, 1, 0);
    }

    /**
     * Text 26 starts at x 5 and text 11 ends at x 171, both centred on the strip's middle row.
     */
    private static void createStatusBar() {
        statusBar = Image.createImage(176, 10);
        Graphics graphics = statusBar.getGraphics();
        graphics.setColor(15978398);
        graphics.fillRect(0, 0, 176, 10);
        drawText(graphics, 0, 26, 5, 5, 4);
        drawText(graphics, 0, 11, 171, 5, 6);
    }

    /**
     * Jump keys are stored for the next update, and from a crouch they stand the player up
     * instead. Down crouches when standing, or drops through a platform when crouching over a tile
     * without the solid bit. Action 22 pauses; key -7 with any other action returns to the menu.
     */
    private static void handleGameKey(int keyCode, int action) {
        lookingDown = false;
        switch (action) {
            case 1:
            case 15:
            case 16:
            case 17:
                jumpKey = action;
                if (posture == 1) {
                    toggleCrouch = true;
                    return;
                }
                break;
            case 6:
                switch (posture) {
                    case 0:
                        toggleCrouch = true;
                        break;
                    case 1:
                        // The tile row starting at the feet is tested; stepping 1 pixel down and
                        // switching to posture 3 starts the fall through it.
                        if ((tileFlags[(playerY >> 4) * mapWidth + playerTileX] & 0x20) == 0) {
                            setPlayerY(playerY + 1);
                            posture = 3;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 22:
                if (state == 112 && nextState == 0 && pendingAction == 0) {
                    paused = true;
                    return;
                }
                break;
            default:
                switch (keyCode) {
                    case -7:
                        nextState = 124;
                        return;
                    default:
                        return;
                }
        }
    }

    /**
     * Scans column x row by row from fromY down to toY and returns the first surface of a kind 2
     * or higher tile within that span. For fromY 90, toY 100 and a slope height of 12 at that
     * column in row 5, the surface is 80 + 12 = 92. Returns -1 when none is found.
     */
    private static int findGround(int x, int fromY, int toY) {
        int offset = x & 0xf;
        int row;
        int tile = (row = fromY >> 4) * mapWidth + (x >> 4);
        int lastRow = toY >> 4;
        while (row <= lastRow) {
            byte kind;
            int surface;
            if ((kind = tileType[tileMap[tile]]) >= 2 && (surface = (row << 4) + slopeHeights[(kind << 4) + offset]) >= fromY && surface <= toY) {
                return surface;
            }
            row++;
            tile += mapWidth;
        }
        return -1;
    }

    /**
     * Dots are 2 by 2 pixels every 3 pixels across 30 * health / 125 pixels, at least one: 100
     * health gives 24 pixels and 8 dots. They sit higher on level 18.
     */
    private static void drawHealthBar(int x, int y, int amount) {
        int screenX = x - cameraX;
        int screenY = y - (cameraY + (level == 18 ? 22 : 15));
        int width;
        int dots = (width = 30 * amount / 125) / 3 <= 0 ? 1 : width / 3;
        for (int i = 0; i < dots; i++) {
            int dotX = screenX - width / 2 + i * 3;
            screen.setClip(0, 0, 176, 220);
            screen.setColor(16711680);
            screen.fillRect(dotX, screenY, 2, 2);
        }
    }

    /**
     * Reloads the fonts, then fills the buffer and draws one 88 by 110 corner image into all four
     * quadrants with different transforms, giving a symmetric frame. The title is centred at the
     * top and the labels are anchored bottom-left and bottom-right.
     */
    private static void drawMenuBackground(int title, int leftLabel, int rightLabel) {
        try {
            loadFonts();
        } catch (Exception exception) {}
        bufferGraphics.setColor(4);
        bufferGraphics.setClip(0, 0, 176, 220);
        bufferGraphics.fillRect(0, 0, 176, 220);
        Image image = loadImage("menu");
        bufferGraphics.drawRegion(image, 0, 0, 88, 110, 0, 88, 0, 0);
        bufferGraphics.drawRegion(image, 0, 0, 88, 110, 3, 0, 110, 0);
        bufferGraphics.drawRegion(image, 0, 0, 88, 110, 2, 0, 0, 0);
        bufferGraphics.drawRegion(image, 0, 0, 88, 110, 1, 88, 110, 0);
        drawText(bufferGraphics, 0, title, 88, 10, 1);
        drawText(bufferGraphics, 0, leftLabel, 13, 210, 8);
        drawText(bufferGraphics, 0, rightLabel, 163, 210, 10);
        System.gc();
    }

    /**
     * The last four entries of items give title, labels and anchor; anchor 1 centres items at x
     * 88, others start at x 15. Items are centred vertically, for example 7 items start at (225 -
     * 70) >> 1 = 77, and the hidden item leaves a gap.
     */
    private static void initMenu(int[] items, int hidden) {
        int length;
        menuSize = (length = items.length) - 4;
        int anchor;
        int x = (anchor = items[length - 1]) == 1 ? 88 : 15;
        hiddenItem = hidden;
        menuTop = 225 - 10 * menuSize >> 1;
        drawMenuBackground(items[length - 4], items[length - 3], items[length - 2]);
        menuIndex = 0;
        int y = menuTop + 1;
        for (int i = 0; i < menuSize; i++) {
            if (i != hiddenItem) {
                drawText(bufferGraphics, 0, items[i], x, y, anchor);
            }
            y += 10;
        }
    }

    private static void drawBuffer() {
        screen.drawImage(buffer, 0, 0, 20);
    }

    /**
     * Up and down wrap around and skip the hidden item; action 8 reports a selection, and 22
     * returns to the main menu.
     */
    private static boolean menuKey(int action) {
        switch (action) {
            case 1:
                do {
                    if (--menuIndex < 0) {
                        menuIndex = menuSize - 1;
                    }
                } while (menuIndex == hiddenItem);
                break;
            case 6:
                do {
                    if (++menuIndex >= menuSize) {
                        menuIndex = 0;
                    }
                } while (menuIndex == hiddenItem);
                break;
            case 8:
                return true;
            case 22:
                nextState = 113;
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Alternates randomly between frames 384 and 385 and places the cursor on the row of
     * menuIndex.
     */
    private static void drawMenuCursor() {
        drawFrame(384 + randomBits(1), state == 115 ? 98 : 43, menuTop + 10 * (menuIndex + 1));
        waitFrame(95);
    }

    /**
     * Draws text firstText + value right-aligned at x 161 on the item's row; flags use texts 17
     * and 18, difficulty texts 13 to 15.
     */
    private static void drawOptionValue(int item, int value, int firstText) {
        if (item < 0) {
            return;
        }
        drawText(screen, 0, value + firstText, 161, menuTop + 10 * item + 1, 2);
    }

    private static void drawOptionFlag(int item, boolean on) {
        drawOptionValue(item, on ? 1 : 0, 17);
    }

    /**
     * The first two bytes of text 22 give the key columns and rows, and text 23 holds one glyph
     * per key. With 10 columns each cell is 15 pixels wide and the first key's centre is at (176 -
     * 135) >> 1 = 20.
     */
    private static void initNameEntry() {
        drawMenuBackground(21, 27, 28);
        short layout = textOffsets[22];
        keyboardColumns = textData[layout];
        byte rows = textData[layout + 1];
        keyboardSize = textLength(23);
        keyboardCellWidth = 156 / keyboardColumns;
        keyboardCellHeight = 184 / (rows + 1);
        keyboardLeft = 176 - (keyboardColumns - 1) * keyboardCellWidth >> 1;
        keyboardTop = 237 - (rows - 1) * keyboardCellHeight >> 1;
        bufferGraphics.setClip(0, 0, 176, 220);
        screen.setColor(8529699);
        bufferGraphics.drawRoundRect(13, 21, 147, 13, 4, 4);
        short chars = textOffsets[23];
        for (int i = 0; i < keyboardSize; i++) {
            int row = i / keyboardColumns;
            int column = i % keyboardColumns;
            int x = keyboardLeft + column * keyboardCellWidth;
            int y = keyboardTop + row * keyboardCellHeight + 1;
            drawString(bufferGraphics, 0, textData, chars + i, chars + i + 1, x, y, 1);
        }
        keyboardCursor = 0;
    }

    /**
     * Reads the layout written by action 1004; without a record every entry gets text 25 as its
     * name and a score of 0.
     */
    private static void loadHighScores() {
        try {
            DataInputStream stream = openRecord("h");
            stream.read(highScoreNameLength);
            for (int i = 0; i < highScoreCount; i++) {
                stream.read(highScoreNames[i]);
                highScores[i] = stream.readInt();
            }
        } catch (Exception exception) {
            for (int i = 0; i < highScoreCount; i++) {
                int length = textLength(25);
                highScoreNameLength[i] = (byte) length;
                System.arraycopy(textData, textOffsets[25], highScoreNames[i], 0, length);
                highScores[i] = 0;
            }
        }
    }

    /**
     * Outlines the newly entered score's row, then clears the marker so it is highlighted only
     * once.
     */
    private static void drawHighScores() {
        drawMenuBackground(3, 8, 11);
        if (newHighScoreIndex >= 0) {
            bufferGraphics.setColor(8529699);
            bufferGraphics.setClip(0, 0, 176, 220);
            bufferGraphics.drawRoundRect(11, highScoreTop + newHighScoreIndex * 10 - 1, 153, 10, 2, 2);
        }
        int y = highScoreTop + 1;
        int i = 0;
        while (i < highScoreCount) {
            drawString(bufferGraphics, 0, highScoreNames[i], 0, highScoreNameLength[i], 15, y, 0);
            drawNumber(bufferGraphics, 0, highScores[i], 161, y, 2);
            i++;
            y += 10;
        }
        newHighScoreIndex = -1;
    }

    /**
     * Key 35 ('#') deletes. The cursor moves without wrapping, and fire on the last key deletes.
     * Any other key's glyph is appended unless the name would exceed 80 pixels. Action 22 submits
     * the name through action 1004.
     */
    private static void nameEntryKey(int keyCode, int action) {
        if (keyCode == 35) {
            if (nameLength > 0) {
                nameLength--;
                return;
            }
        } else {
            switch (action) {
                case 1:
                    keyboardCursor = Math.max(keyboardCursor - keyboardColumns, 0);
                    return;
                case 2:
                    keyboardCursor = Math.max(keyboardCursor - 1, 0);
                    return;
                case 5:
                    keyboardCursor = Math.min(keyboardCursor + 1, keyboardSize - 1);
                    return;
                case 6:
                    keyboardCursor = Math.min(keyboardCursor + keyboardColumns, keyboardSize - 1);
                    return;
                case 8:
                    if (keyboardCursor == keyboardSize - 1) {
                        if (nameLength > 0) {
                            nameLength--;
                            return;
                        }
                        break;
                    }
                    nameBuffer[nameLength++] = textData[textOffsets[23] + keyboardCursor];
                    if (stringWidth(0, nameBuffer, 0, nameLength) > 80) {
                        nameLength--;
                        return;
                    }
                    break;
                case 22:
                    nextState = 1004;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Outlines the selected key's cell around its centred glyph and draws the name centred in the
     * box at the top.
     */
    private static void drawNameEntry() {
        drawBuffer();
        int column = keyboardCursor % keyboardColumns;
        int row = keyboardCursor / keyboardColumns;
        int x = keyboardLeft + column * keyboardCellWidth;
        int y = keyboardTop + row * keyboardCellHeight - 1;
        screen.setColor(8529699);
        screen.drawRoundRect(x - (keyboardCellWidth >> 1) + 1, y, keyboardCellWidth - 2 - 1, 10, 1, 1);
        screen.drawRoundRect(13, 21, 147, 13, 4, 4);
        drawString(screen, 0, nameBuffer, 0, nameLength, 88, 24, 1);
    }

    /**
     * One clip per sound from "/0.mmf" to "/8.mmf"; a clip that fails to load stays null and
     * playSound ignores it.
     */
    private static void loadSounds() {
        for (int i = 0; i < 9; i++) {
            try {
                sounds[i] = new AudioClip(1, "/" + i + ".mmf");
            } catch (Exception exception) {}
        }
    }

    private static void toggleSound() {
        soundEnabled = !soundEnabled;
        stopSound();
    }

    /**
     * A queued vibration starts once 400 ms have passed since the last sound began, stopping that
     * sound first.
     */
    private static void updateVibration() {
        if (pendingVibration != 0 && System.currentTimeMillis() > vibrationTime) {
            stopSound();
            try {
                Vibration.start(pendingVibration, 100);
            } catch (Exception exception) {}
            pendingVibration = 0;
        }
    }

    /**
     * Queues the sound's vibration when enabled; with sound on, any vibration and the current
     * sound stop before the new clip plays once.
     */
    private static void playSound(int sound) {
        try {
            short length;
            if (vibrationEnabled && sound >= 0 && (length = vibrationLength[sound]) != 0) {
                pendingVibration = length;
            }
            if (soundEnabled) {
                try {
                    Vibration.stop();
                } catch (Exception exception) {}
                stopSound();
                try {
                    sounds[sound].play(1, 5);
                    vibrationTime = System.currentTimeMillis() + 400L;
                    currentSound = sound;
                } catch (Exception exception) {}
            }
        } catch (Exception exception) {}
    }

    /**
     * Errors, including the -1 index before any sound played, are ignored.
     */
    private static void stopSound() {
        try {
            sounds[currentSound].stop();
        } catch (Exception exception) {}
    }

    private static void showText(int text) {
        prepareText(text, false);
    }

    /**
     * Word-wraps text n into textLines: -2 forces a break, -1 records a break point, and a line
     * wider than 144 pixels breaks at the last space, which then starts the next line. The block
     * is centred: 5 lines give a margin of (185 - 40) >> 1 = 72, so lines run from 92 to 133 and
     * all 5 fit. With drawNow the lines are drawn once into the buffer.
     */
    private static void prepareText(int text, boolean drawNow) {
        textStatic = drawNow;
        // The title is 6 for text 9, 5 for text 20, else 8; the right label is 11 for those two, 8
        // for texts 31 to 49 and 24 otherwise.
        drawMenuBackground(text == 9 ? 6 : text == 20 ? 5 : 8, 8, text != 9 && text != 20 ? text >= 50 ? 24 : text >= 31 ? 8 : 24 : 11);
        textLineCount = 0;
        textBottom = 205;
        textTop = 20;
        short[] breaks = new short[100];
        int width = 0;
        int widthAtSpace = 0;
        int lastSpace = -1;
        short end = textOffsets[text + 1];
        for (int pos = breaks[0] = textOffsets[text]; pos < end; pos++) {
            byte glyph;
            switch (glyph = textData[pos]) {
                case -2:
                    breaks[++textLineCount] = (short) (pos + 1);
                    lastSpace = -1;
                    width = 0;
                    widthAtSpace = 0;
                    break;
                case -1:
                    lastSpace = pos;
                    widthAtSpace = width += charAdvance(0, glyph);
                    break;
                default:
                    if ((width += charAdvance(0, glyph)) > 144 && lastSpace >= 0) {
                        breaks[++textLineCount] = (short) lastSpace;
                        lastSpace = -1;
                        // The new line's width restarts from the break point: width at the space
                        // 100 and a line at 150 leave 50 plus one space advance.
                        width -= widthAtSpace - charAdvance(0, -1);
                    }
                    break;
            }
        }
        breaks[++textLineCount] = end;
        System.arraycopy(breaks, 0, textLines = new short[textLineCount + 1], 0, textLineCount + 1);
        int margin;
        if ((margin = 185 - 8 * textLineCount >> 1) > 0) {
            textTop += margin;
            textBottom -= margin;
        }
        textVisibleLines = (textBottom - textTop) / 8;
        menuIndex = 0;
        menuSize = Math.max(0, textLineCount - textVisibleLines);
        optionsChanged = false;
        if (drawNow) {
            for (int i = 0; i < textLineCount; i++) {
                drawString(bufferGraphics, 0, textData, textLines[menuIndex + i], textLines[menuIndex + i + 1], 88, textTop + (menuIndex + i) * 8, 1);
            }
        }
    }

    /**
     * Holding up (bits 0x10002) or down (0x40) scrolls one line per 300 ms frame. Scroll texts 29
     * and 30 mark more lines above or below, placed under the text on screens 114 and 118 and
     * above it on 123 and 128.
     */
    private static void drawTextScreen() {
        screen.setClip(0, 0, 176, 220);
        screen.drawImage(buffer, 0, 0, 0);
        if ((keyState & 0x10002) != 0 && menuIndex > 0) {
            menuIndex--;
        } else if ((keyState & 0x40) != 0 && menuIndex < textLineCount - textVisibleLines) {
            menuIndex++;
        }
        screen.setClip(14, textTop, 144, textBottom - textTop);
        screen.drawImage(buffer, 0, 0, 20);
        waitFrame(300);
        if (!textStatic) {
            for (int i = 0; i < textVisibleLines; i++) {
                drawString(screen, 0, textData, textLines[menuIndex + i], textLines[menuIndex + i + 1], 88, textTop + i * 8, 1);
            }
        }
        if (textVisibleLines < textLineCount) {
            if (menuIndex > 0) {
                drawText(screen, 0, 29, 88, state != 123 && state != 128 ? textBottom + 7 : textTop - 7, 6);
            }
            if (menuIndex <= textLineCount - textVisibleLines - 1) {
                drawText(screen, 0, 30, 88, state != 123 && state != 128 ? textBottom + 7 : textTop - 7, 4);
            }
        }
    }

    /**
     * Returns null when the resource is missing or cannot be decoded.
     */
    private static Image loadImage(String name) {
        try {
            DataInputStream stream = openResource(name);
            Image image = readImage(stream);
            stream.close();
            return image;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * A stored length of -1 means the chunk is absent. Otherwise length + 4 bytes follow, and they
     * are written after the length and the given chunk type.
     */
    private static void copyChunk(DataInputStream input, DataOutputStream output, int chunkType) throws Exception {
        short length;
        if ((length = input.readShort()) == -1) {
            return;
        }
        byte[] data = new byte[length + 4];
        input.readFully(data);
        output.writeInt(length);
        output.writeInt(chunkType);
        output.write(data);
    }

    // Rebuilds a PNG file from the chunk bodies stored in the resource.
    private static Image readImage(DataInputStream input) throws Exception {
        // Writes a fixed signature, copies the four stored chunks in a fixed order, then appends a
        // fixed zero-length final chunk before decoding with Image.createImage.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        output.writeInt(-1991225785);
        output.writeInt(218765834);
        copyChunk(input, output, 1229472850);
        copyChunk(input, output, 1347179589);
        copyChunk(input, output, 1951551059);
        copyChunk(input, output, 1229209940);
        output.writeInt(0);
        output.writeInt(1229278788);
        output.writeInt(-1371381630);
        byte[] data = bytes.toByteArray();
        System.gc();
        return Image.createImage(data, 0, data.length);
    }
}
