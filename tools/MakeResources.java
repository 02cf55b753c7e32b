/*
 * Builds the game's resource files one by one, each as a byte array written big-endian through
 * DataOutputStream and saved under its name in the target folder. Images go through image and
 * chunk; fonts and texts come from GLYPHS and TEXTS; animations and number tables from ANIMS,
 * filled by anim; sprites from PIECES and FRAMES, filled by part; tilesets from TILE_KINDS; and
 * levels from Level objects built by level0 or from LEVELS and GOALS. main calls each builder
 * once, and the shared static tables fill as their builder runs.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes every resource GameScreen reads into the folder named by the first argument: images, the
 * fonts and texts (/f), animations and number tables (/a), sprites (/ch), tilesets (/w), levels
 * (/lev) and sounds. The build runs it before the classes are packed. Art is a blank placeholder:
 * each image is flat colour (a tileset has one colour per tile kind), and the sounds are empty.
 */
public class MakeResources {
    /**
     * Set by main before any write, which resolves every file name against it.
     */
    static File folder;

    public static void main(String[] args) throws IOException {
        folder = new File(args[0]);
        folder.mkdirs();
        write("l", image(120, 90, 0x2850a0));
        write("m", image(140, 100, 0xa05028));
        write("menu", image(88, 110, 0x24402c));
        // The ten sprite images m0 to m9; a sprite part names its image by this index, for example
        // 1 for the player's body, 0 for weapons and 9 for items and effects.
        int[] spriteColours = {0xf0e040, 0x3090f0, 0x80ff80, 0xc040c0, 0xe08020, 0x800000, 0x40c0c0, 0xe03030, 0xffffff, 0xf0a0c0};
        for (int i = 0; i < 10; i++) {
            write("m" + i, image(64, 64, spriteColours[i]));
        }
        // One 16 px block per tile kind, in tile order: empty, solid from below, one-way, wall,
        // two slopes, hazard, hazard solid from below.
        write("t0", image(128, 16, 0x80c0f0, 0x806040, 0xc0a060, 0x604020, 0x50a050, 0x50a050, 0xff4000, 0xc02000));
        // Each tileset image is 128 px wide, split into eight 16 px blocks, one per tile index,
        // matching the x offsets tilesets writes.
        write("t1", image(128, 16, 0x202040, 0x505070, 0x9090b0, 0x303050, 0x407080, 0x407080, 0x00c0ff, 0x0080c0));
        write("f", fonts());
        write("a", animations());
        write("ch", sprites());
        write("w", tilesets());
        write("lev", levels());
        // Nine empty sound files, 0.mmf to 8.mmf; AudioClip opens its clip by name and throws when
        // the resource is missing, so each must exist even though empty.
        for (int i = 0; i < 9; i++) {
            write(i + ".mmf", new byte[0]);
        }
    }

    /**
     * Replaces any file of that name.
     */
    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream output = new FileOutputStream(new File(folder, name))) {
            output.write(data);
        }
    }

    // Images: the PNG chunks IHDR, PLTE, tRNS and IDAT, each as a 16-bit body length (-1 when
    // absent), the body and its CRC. The colours fill equal vertical blocks from left to right.

    static byte[] image(int width, int height, int... colours) throws IOException {
        // Each row is the PNG filter byte 0 followed by red, green and blue bytes per pixel, all
        // deflated as one stream.
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < height; y++) {
                deflater.write(0);
                for (int x = 0; x < width; x++) {
                    // Column x takes colour x * count / width, giving equal blocks: in a 128 px
                    // tileset with 8 colours, x 0 to 15 gets colour 0 and x 16 to 31 colour 1.
                    int colour = colours[x * colours.length / width];
                    deflater.write(new byte[] {(byte) (colour >> 16), (byte) (colour >> 8), (byte) colour});
                }
            }
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream headerData = new DataOutputStream(header);
        headerData.writeInt(width);
        headerData.writeInt(height);
        // Bit depth 8, colour type 2 (RGB with no palette), then compression, filter and interlace
        // method 0, as PNG defines them.
        headerData.write(new byte[] {8, 2, 0, 0, 0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        chunk(output, "IHDR", header.toByteArray());
        // Neither a palette nor transparency: each is marked absent by a length of -1 with no body
        // or CRC.
        output.writeShort(-1);
        output.writeShort(-1);
        chunk(output, "IDAT", pixels.toByteArray());
        return bytes.toByteArray();
    }

    static void chunk(DataOutputStream output, String type, byte[] body) throws IOException {
        CRC32 crc = new CRC32();
        // The chunk type enters only the CRC, as in PNG, and is not itself written.
        crc.update(type.getBytes("US-ASCII"));
        crc.update(body);
        output.writeShort(body.length);
        output.write(body);
        output.writeInt((int) crc.getValue());
    }

    // Fonts and texts. Font 0's glyphs are the digits, the letters and a few signs; ^ and ~ are
    // the more-text arrows and < the keyboard's delete key. Font 1 holds the digits alone.

    static final String GLYPHS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ.,!?-:'<^~/";

    /**
     * Slot i is text i, 0 to 76; the static block fills every slot before fonts encodes them.
     */
    static final String[] TEXTS = new String[77];

    static {
        // Slots 0 to 30: menu entries at 1 to 7, About at 9, option names and values at 12 to 19,
        // Keys help at 20, name entry at 21 to 24, the default high score name at 25 and the
        // arrows at 29 and 30.
        String[] menu = {"", "Continue", "New game", "High scores", "Options", "Help", "About", "Exit", "",
            "About\n\nA jump and fight game for the phone.\n\nFight your way through nineteen levels, take every treasure and key you can, beat the two great enemies and put your name in the high scores.\n\nThe art and sounds of this build are blank placeholders.",
            "Select", "Menu", "Difficulty", "Easy", "Normal", "Hard", "Sound", "Off", "On", "Vibration",
            "Keys\n\n4 and 6 or left and right: walk. Keep walking to run.\n2 or up: jump.\n1 and 3: jump left or right. From a slow walk they make a short hop.\n8 or down: crouch, and again to drop through a thin platform. Hold it to look down.\n5 or fire: attack. Attack again quickly for a combo. 5, 5, a jump key and 5 again make a special attack.\n0: block.\n9: throw the second weapon. Walk over it to take it back.\nLeft soft key: pause. Right soft key: menu.\n\nItems\n\nHearts give health. Crouch to take the small ones. The dark flask is poison. Treasure and keys give points, and some exits want all of them, or all enemies gone. Extra lives come with points. Shields take a whole hit each. Beaten enemies leave treasure.\n\nFalling far hurts, and so do the red tiles.",
            "Enter your name", "", "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789<", "OK", "Player", "Pause", "Add", "Done", "^", "~"};
        // Only menu.length slots, 31, are copied, leaving 31 onward for the intros and messages.
        System.arraycopy(menu, 0, TEXTS, 0, menu.length);
        String[] intros = {"The meadow. Learn to walk, jump and fight.", "The old road.", "The orchard.", "The barracks. Clear them all.",
            "The locked gate. Find both keys.", "The treasury. Leave nothing behind.", "The archers' wall.", "The watch tower.", "The armoury.",
            "The great hall. Its master waits.", "The smithy.", "The bridge.", "The stables.", "The crossroads.", "The chapel.", "The cellars.",
            "The ramparts.", "The keep.", "The throne room. The last fight."};
        for (int level = 0; level < 19; level++) {
            // Level n's intro is text 31 + n and calls it level n + 1, so level 0's is text 31,
            // headed "Level 1".
            TEXTS[31 + level] = "Level " + (level + 1) + "\n\n" + intros[level];
        }
        // Every message slot from 50 to 75 starts empty so none is null, since fonts uppercases
        // each text; those not set below, 63 and 65 to 71, stay empty.
        for (int text = 50; text < 76; text++) {
            TEXTS[text] = "";
        }
        // Message 50 + n is the one an object 90 names by n in bits 2 to 6 of its data: level 0's
        // data 4 << 2 gives 54.
        TEXTS[50] = "Walk with 4 and 6, jump with 1, 2 and 3. Crouch with 8.";
        TEXTS[51] = "A long fall hurts. Shields take the first hits.";
        TEXTS[52] = "Attack with 5, block with 0. Jump on an enemy to stomp it.";
        TEXTS[53] = "You found the lost crown. On to the next level!";
        TEXTS[54] = "Walk into the exit to leave the level.";
        TEXTS[55] = "A shield shrine. It opens the way on.";
        TEXTS[56] = "The treasury's shrine lets you pass.";
        TEXTS[57] = "From the tower top the way on is clear.";
        TEXTS[58] = "A sword. It reaches further.";
        TEXTS[59] = "An axe. Throw it with 9 and pick it up again.";
        TEXTS[60] = "The master of the hall has fallen!";
        TEXTS[61] = "Many enemies ahead. Block their blows.";
        TEXTS[62] = "The chapel's shrine blesses you and opens the way.";
        TEXTS[64] = "You found a relic. On to the next level!";
        TEXTS[72] = "The tyrant is beaten and the land is free!";
        TEXTS[73] = "Take all the treasure first.";
        TEXTS[74] = "Find all the keys first.";
        TEXTS[75] = "Beat all the enemies first.";
        TEXTS[76] = "Hints";
    }

    /**
     * The file holds font 0, font 1, then the text table and the text bytes.
     */
    static byte[] fonts() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        font(output, GLYPHS.length(), 7, 3, 0xfff0c0);
        font(output, 10, 8, 3, 0x202020);
        ByteArrayOutputStream textBytes = new ByteArrayOutputStream();
        // 78 is written as the count while the loop writes 77 start offsets; the end offset
        // written after it completes the table and is then written once more before the bytes.
        output.writeShort(TEXTS.length + 1);
        for (int text = 0; text < TEXTS.length; text++) {
            output.writeShort(textBytes.size());
            // Text 22 holds two raw numbers, 10 and 4, instead of glyphs; the keyboard in text 23
            // has 37 signs for these 40 places.
            if (text == 22) {
                // The keyboard's columns and rows, as raw numbers.
                textBytes.write(10);
                textBytes.write(4);
                continue;
            }
            for (char c : TEXTS[text].toUpperCase().toCharArray()) {
                // Space becomes -1 and a newline -2, written as bytes 255 and 254; any other sign
                // becomes its GLYPHS index after uppercasing, for example "O" gives 24.
                int glyph = c == ' ' ? -1 : c == '\n' ? -2 : GLYPHS.indexOf(c);
                // indexOf also gives -1 for a missing sign, so a space is told apart by the
                // character itself, and any other missing sign stops the build.
                if (glyph == -1 && c != ' ') {
                    throw new IllegalArgumentException("no glyph for " + c);
                }
                textBytes.write(glyph);
            }
        }
        output.writeShort(textBytes.size());
        output.writeShort(textBytes.size());
        output.write(textBytes.toByteArray());
        return bytes.toByteArray();
    }

    /** Every glyph is a block at the image's corner, narrow or wide by its letter. */
    static void font(DataOutputStream output, int count, int height, int space, int colour) throws IOException {
        // Header: glyph count, two zeroed tables of one byte per glyph, one width per glyph, then
        // the height, the space width, a zero byte and an 8 x 8 image.
        output.writeByte(count);
        output.write(new byte[count]);
        output.write(new byte[count]);
        for (int glyph = 0; glyph < count; glyph++) {
            char c = GLYPHS.charAt(glyph);
            // Widths follow GLYPHS even for font 1, whose ten glyphs take its first ten signs, the
            // digits: "1" is 2 wide and the others 5.
            output.writeByte("1I.,!:'".indexOf(c) >= 0 ? 2 : "MW".indexOf(c) >= 0 ? 7 : 5);
        }
        output.writeByte(height);
        output.writeByte(space);
        output.writeByte(0);
        output.write(image(8, 8, colour));
    }

    // /a: per animation an offset and a length, then the values. Frames are /ch frame numbers.

    static final short[][] ANIMS = new short[149][];

    /**
     * Stores the values as shorts, replacing any earlier animation at that index.
     */
    static void anim(int index, int... values) {
        ANIMS[index] = new short[values.length];
        for (int i = 0; i < values.length; i++) {
            ANIMS[index][i] = (short) values[i];
        }
    }

    static byte[] animations() throws IOException {
        // Animations 1 to 9 and 19 are one-frame items: item type t shows /ch frame ITEM + t, for
        // example 205 for type 5.
        for (int type = 1; type <= 9; type++) {
            anim(type, ITEM + type);
        }
        anim(19, ITEM + 19);
        // Points by item type.
        anim(20, 0, 0, 1, 0, 2, 5, 3, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10);
        // Weapon w has its walk, death, attack, combo and special animations at 21 + w, 36 + w, 39
        // + w, 42 + w and 45 + w; attack frames count down, so weapon 1's animation 40 is frames
        // 47, 46, 45.
        for (int weapon = 0; weapon < 3; weapon++) {
            int attack = ATTACK + weapon * 3;
            anim(21 + weapon, WALK + weapon * 2, WALK + weapon * 2 + 1);
            // Death runs from the standing frame, DEATH + 2, to the flat one, DEATH, the same for
            // every weapon.
            anim(36 + weapon, DEATH + 2, DEATH + 1, DEATH);
            anim(39 + weapon, attack + 2, attack + 1, attack);
            anim(42 + weapon, attack + 2, attack + 2, attack + 1, attack + 1, attack);
            anim(45 + weapon, SPECIAL + weapon, SPECIAL + weapon, attack);
        }
        anim(48, THROW, THROW, ATTACK + 7);
        anim(24, 10, 20, 30, 15, 40);
        anim(25, 3, 4, 5);
        // Twelve layers, one per posture and weapon, in the order sprites uses, LAYER + posture *
        // 3 + weapon.
        int[] layers = new int[12];
        int[] blockLayers = new int[12];
        for (int i = 0; i < 12; i++) {
            layers[i] = LAYER + i;
            blockLayers[i] = BLOCK_LAYER + i;
        }
        anim(26, layers);
        anim(27, BODY, BODY + 1, BODY + 2, BODY + 3);
        anim(28, BLOCK, BLOCK + 1, BLOCK + 2, BLOCK + 3);
        anim(29, blockLayers);
        // Attack box offset x, offset y (up from the feet), width and height by variant.
        anim(30, 0, 0, 0, 0);
        anim(31, 34, 36, 36, 38);
        anim(32, 24, 34, 30, 30);
        anim(33, 24, 26, 26, 30);
        // Enemy e has five animations from 49 + 5e and four frames from ENEMY + 4e; enemy 16 ends
        // at animation 133 and frame 167, just before animation 134. Enemy 14's third animation
        // holds its last frame three times.
        for (int enemy = 0; enemy <= 16; enemy++) {
            int frame = ENEMY + enemy * 4;
            anim(49 + enemy * 5, frame, frame + 1);
            anim(50 + enemy * 5, frame, frame + 2);
            if (enemy == 14) {
                anim(51 + enemy * 5, frame, frame + 2, frame + 2, frame + 2);
            } else {
                anim(51 + enemy * 5, frame, frame + 2);
            }
            anim(52 + enemy * 5, frame + 3, frame + 1);
            anim(53 + enemy * 5, frame + 1, frame);
        }
        // Frames 165 and 166 are enemy 16's second and third frames.
        anim(134, ENEMY + 65, ENEMY + 66);
        // Effect t uses frame EFFECT + t; animations 136 to 142 hold effects 1 to 7, with 141
        // showing effect 6 then 8.
        anim(136, EFFECT + 1, EFFECT + 1, EFFECT + 1);
        anim(137, EFFECT + 2, EFFECT + 2, EFFECT + 2);
        anim(138, EFFECT + 3, EFFECT + 3);
        anim(139, EFFECT + 4, EFFECT + 4);
        anim(140, EFFECT + 5, EFFECT + 5);
        anim(141, EFFECT + 6, EFFECT + 8);
        anim(142, EFFECT + 7, EFFECT + 7);
        anim(143, 10);
        anim(144, 0, 0, 0, 0, 0, 5, 10, 2);
        anim(145, 12, 12, 12, 12, 12, 12, 12, 14, 14, 12, 12, 12, 12, 10, 8, 8, 12);
        // Enemy health by enemy; object 90 reads index 40 and must get 0 so that no attack hits it.
        int[] health = new int[41];
        // Indices 17 to 40 keep 0; enemies 14 and 15 get 120, 16 gets 40, 5 gets 30 and every
        // other enemy 20.
        for (int enemy = 0; enemy <= 16; enemy++) {
            health[enemy] = enemy == 14 || enemy == 15 ? 120 : enemy == 16 ? 40 : enemy == 5 ? 30 : 20;
        }
        anim(146, health);
        anim(147, 10, 10, 10, 10, 10, 12, 10, 10, 10, 10, 10, 10, 10, 10, 20, 20, 15);
        // Index kind * 16 + x gives the height at column x of a tile of that kind, for kinds 0 to
        // 7; only kinds 6 and 7, the two slope tiles by TILE_KINDS, are non-zero: at x 3 kind 6
        // gives 12 and kind 7 gives 3.
        int[] heights = new int[128];
        for (int x = 0; x < 16; x++) {
            heights[(6 << 4) + x] = 15 - x;
            heights[(7 << 4) + x] = x;
        }
        anim(148, heights);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        DataOutputStream dataOutput = new DataOutputStream(data);
        // Layout: animation count, total value count, a start offset per animation, a one-byte
        // length per animation, then all values as shorts; an empty slot gets length 0 and the
        // same offset as the slot after it.
        output.writeShort(ANIMS.length);
        int total = 0;
        for (short[] values : ANIMS) {
            total += values == null ? 0 : values.length;
        }
        output.writeShort(total);
        int offset = 0;
        for (short[] values : ANIMS) {
            output.writeShort(offset);
            offset += values == null ? 0 : values.length;
        }
        // Lengths go straight to the output while values collect in data, which is appended after
        // the last length.
        for (short[] values : ANIMS) {
            // A length is one byte, so no animation may hold more than 255 values; the 128 heights
            // fit.
            output.writeByte(values == null ? 0 : values.length);
            for (int i = 0; values != null && i < values.length; i++) {
                dataOutput.writeShort(values[i]);
            }
        }
        output.write(data.toByteArray());
        return bytes.toByteArray();
    }

    // /ch: frame numbers of each group. Sprites stand on their drawing point, facing right.

    static final int BODY = 1, LAYER = 5, BLOCK = 17, BLOCK_LAYER = 21, WALK = 33, DEATH = 39, ATTACK = 42, SPECIAL = 51,
        THROW = 54, ENEMY = 100, ITEM = 200, EFFECT = 230;

    /** Pieces by image, width and height; each is the image's top-left corner, untransformed. */
    static final Map<String, Integer> PIECES = new LinkedHashMap<>();
    /**
     * One list of parts per frame number, each part {piece, x, y} relative to the drawing point;
     * sprites sizes it to 386 frames before any part is added.
     */
    static final List<List<int[]>> FRAMES = new ArrayList<>();

    static void part(int frame, int image, int x, int y, int width, int height) {
        // A piece is shared by every part with the same image, width and height, and numbered in
        // order of first use.
        Integer piece = PIECES.computeIfAbsent(image + "," + width + "," + height, key -> PIECES.size());
        FRAMES.get(frame).add(new int[] {piece, x, y});
    }

    /** Player body by posture: standing, crouching, jumping, falling. */
    static void body(int frame, int posture) {
        // Each posture's box is {x, y, width, height} from the feet: standing is 14 wide and 41
        // tall, spanning x -7 to 6.
        int[][] bodies = {{-7, -41, 14, 41}, {-7, -37, 14, 37}, {-8, -41, 16, 33}, {-6, -41, 12, 41}};
        int[] b = bodies[posture];
        part(frame, 1, b[0], b[1], b[2], b[3]);
    }

    static final int[][] WEAPONS = {{4, 4}, {16, 3}, {12, 6}};

    static byte[] sprites() throws IOException {
        // 386 frames, 0 to 385, so the status bar frames up to 385 fit; frame 0 gets no parts.
        for (int frame = 0; frame < 386; frame++) {
            FRAMES.add(new ArrayList<>());
        }
        for (int posture = 0; posture < 4; posture++) {
            // The hand is 26 px above the feet, or 22 when crouching, as the crouching body is 4
            // px shorter.
            int hand = posture == 1 ? -22 : -26;
            body(BODY + posture, posture);
            body(BLOCK + posture, posture);
            // Block frames add a 3 x 10 piece in front of the body, reaching 6 px above the hand.
            part(BLOCK + posture, 1, 7, hand - 6, 3, 10);
            for (int weapon = 0; weapon < 3; weapon++) {
                int[] size = WEAPONS[weapon];
                // Weapon layers take twelve frames from 5 and blocking ones twelve from 21, ending
                // right where BLOCK, 17, and WALK, 33, begin.
                part(LAYER + posture * 3 + weapon, 0, 7, hand, size[0], size[1]);
                // The blocking weapon swaps width and height and stands upright above the hand.
                part(BLOCK_LAYER + posture * 3 + weapon, 0, 10, hand - size[0], size[1], size[0]);
            }
        }
        for (int weapon = 0; weapon < 3; weapon++) {
            int[] size = WEAPONS[weapon];
            for (int step = 0; step < 2; step++) {
                int frame = WALK + weapon * 2 + step;
                // A walking frame is a 33 px torso on two 5 x 8 feet; on the second step each foot
                // moves 3 px toward the other.
                part(frame, 1, -7, -41, 14, 33);
                part(frame, 1, step == 0 ? -7 : -4, -8, 5, 8);
                part(frame, 1, step == 0 ? 2 : -1, -8, 5, 8);
                part(frame, 0, 7, -26, size[0], size[1]);
            }
            int attack = ATTACK + weapon * 3;
            // The three attack frames put the weapon behind the body, then forward and 8 px
            // longer, then low near the feet.
            body(attack, 0);
            part(attack, 0, -7 - size[0], -32, size[0], size[1]);
            body(attack + 1, 0);
            part(attack + 1, 0, 7, -28, size[0] + 8, size[1]);
            body(attack + 2, 0);
            part(attack + 2, 0, 7, -16, size[0], size[1]);
            // The special frame uses the jumping body, with the weapon turned upright above the
            // hand and a longer one held forward.
            body(SPECIAL + weapon, 2);
            part(SPECIAL + weapon, 0, 8, -40, size[1], size[0] + 6);
            part(SPECIAL + weapon, 0, 8, -26, size[0] + 12, size[1]);
        }
        body(THROW, 0);
        part(THROW, 0, -12, -44, 12, 6);
        // DEATH is flat, 41 x 8, DEATH + 1 half risen, 24 x 24, and DEATH + 2 upright, 14 x 36.
        part(DEATH, 1, -20, -8, 41, 8);
        part(DEATH + 1, 1, -14, -24, 24, 24);
        part(DEATH + 2, 1, -9, -36, 14, 36);
        for (int enemy = 0; enemy <= 16; enemy++) {
            // Enemies draw on image 7 unless listed; 14 and up are 40 px wide and the rest 16;
            // most are 40 tall, with 5 at 33, 16 at 23, and 14 and 15 at 51.
            int image = enemy == 5 ? 4 : enemy == 13 ? 6 : enemy == 14 ? 5 : enemy == 15 ? 3 : enemy == 16 ? 2 : 7;
            int height = enemy == 5 ? 33 : enemy == 16 ? 23 : enemy == 14 || enemy == 15 ? 51 : 40;
            int half = enemy >= 14 ? 20 : 8;
            int frame = ENEMY + enemy * 4;
            part(frame, image, -half, -height, half * 2, height);
            // Frame 1 shrinks the body by 1 px each side and 2 px in height, frame 2 adds a 4 px
            // tall piece in front, and frame 3 lies flat, its height laid across and 8 px tall.
            part(frame + 1, image, -half + 1, 2 - height, half * 2 - 2, height - 2);
            part(frame + 2, image, -half, -height, half * 2, height);
            part(frame + 2, image, half, 8 - height, half, 4);
            part(frame + 3, image, -height / 2, -8, height, 8);
        }
        // Item sizes as {width, height} by type, centred on x and standing on the point; type 8,
        // 16 x 32, is what every level puts at its exit.
        int[][] items = {{}, {10, 10}, {8, 6}, {8, 8}, {12, 8}, {8, 6}, {10, 4}, {4, 10}, {16, 32}, {10, 12}};
        for (int type = 1; type <= 9; type++) {
            part(ITEM + type, 9, -items[type][0] / 2, -items[type][1], items[type][0], items[type][1]);
        }
        part(ITEM + 19, 8, -6, -12, 12, 12);
        int[][] effects = {{}, {4, 4}, {6, 6}, {6, 6}, {8, 2}, {6, 3}, {10, 6}, {4, 6}, {10, 3}};
        for (int type = 1; type <= 8; type++) {
            // Effects are centred on their point both ways.
            part(EFFECT + type, 9, -effects[type][0] / 2, -effects[type][1] / 2, effects[type][0], effects[type][1]);
        }
        // Status bar: the left panel leaves the health bar at x 24 to 47 free; shields, the right
        // panel and the weapon by number.
        part(364, 0, 0, 0, 23, 11);
        part(364, 0, 0, 0, 50, 1);
        for (int shield = 0; shield < 3; shield++) {
            // Three shield frames, 369 to 371, 7 px apart from x 2.
            part(369 + shield, 9, 2 + shield * 7, 2, 5, 7);
        }
        part(365, 0, -34, 0, 34, 11);
        for (int weapon = 0; weapon < 3; weapon++) {
            // Frames 366 to 368 show the weapon by number, sized from WEAPONS and centred on y 5.
            part(366 + weapon, 9, -24, 5 - WEAPONS[weapon][1] / 2, WEAPONS[weapon][0], WEAPONS[weapon][1]);
        }
        part(384, 0, -2, -9, 7, 7);
        part(385, 0, -1, -8, 5, 5);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        // Layout: piece count; each table covers every piece before the next begins: images, two
        // zero shorts per piece, widths, heights, one zero short per piece; then the frame count
        // plus one, a start offset per frame, the end offset twice, and the parts' pieces, x and
        // y.
        output.writeShort(PIECES.size());
        List<int[]> pieces = new ArrayList<>();
        for (String key : PIECES.keySet()) {
            String[] fields = key.split(",");
            pieces.add(new int[] {Integer.parseInt(fields[0]), Integer.parseInt(fields[1]), Integer.parseInt(fields[2])});
        }
        for (int[] piece : pieces) {
            output.writeByte(piece[0]);
        }
        for (int i = 0; i < pieces.size() * 2; i++) {
            output.writeShort(0);
        }
        for (int[] piece : pieces) {
            output.writeByte(piece[1]);
        }
        for (int[] piece : pieces) {
            output.writeByte(piece[2]);
        }
        for (int i = 0; i < pieces.size(); i++) {
            output.writeShort(0);
        }
        output.writeShort(FRAMES.size() + 1);
        List<int[]> parts = new ArrayList<>();
        for (List<int[]> frame : FRAMES) {
            output.writeShort(parts.size());
            parts.addAll(frame);
        }
        output.writeShort(parts.size());
        output.writeShort(parts.size());
        for (int[] part : parts) {
            output.writeShort(part[0]);
        }
        for (int[] part : parts) {
            // x and y are written as bytes, so every offset must lie in -128 to 127; widths and
            // heights must fit 0 to 255.
            output.writeByte(part[1]);
        }
        for (int[] part : parts) {
            output.writeByte(part[2]);
        }
        return bytes.toByteArray();
    }

    // /w: both tilesets share the tile order below; each tile is a 16 px block of its image.

    static final int EMPTY = 0, SOLID = 1, ONE_WAY = 2, WALL = 3, SLOPE_UP = 4, SLOPE_DOWN = 5, HAZARD = 6;
    /**
     * TILE_KINDS turns a tile index into its kind number: WALL, tile 3, has kind 5, HAZARD, tile
     * 6, kind 1, and tile 7 kind 4.
     */
    static final int[] TILE_KINDS = {0, 3, 2, 5, 6, 7, 1, 4};

    static byte[] tilesets() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int tileset = 0; tileset < 2; tileset++) {
            // Per tileset: tile count, each tile's x in the image (tile * 16), a zero byte per
            // tile, then each tile's kind; both tilesets get the same table.
            bytes.write(TILE_KINDS.length);
            for (int tile = 0; tile < TILE_KINDS.length; tile++) {
                bytes.write(tile * 16);
            }
            bytes.write(new byte[TILE_KINDS.length]);
            for (int kind : TILE_KINDS) {
                bytes.write(kind);
            }
        }
        return bytes.toByteArray();
    }

    // /lev: the 19 levels, each behind its length.

    static class Level {
        final int tileset;
        final int goals;
        final int width;
        final int height;
        /**
         * Row by row, index y * width + x, one tile index per cell, all EMPTY until filled.
         */
        final byte[] tiles;
        /**
         * Pixel position of the player's feet at the start, set by the caller after construction.
         */
        int startX;
        int startY;
        /** Type, x, y, difficulty bits, range min x, range max x and data; ranged ones first. */
        final List<int[]> objects = new ArrayList<>();

        Level(int tileset, int goals, int width, int height) {
            this.tileset = tileset;
            this.goals = goals;
            this.width = width;
            this.height = height;
            tiles = new byte[width * height];
        }

        void fill(int left, int top, int right, int bottom, int tile) {
            for (int y = top; y < bottom; y++) {
                for (int x = left; x < right; x++) {
                    tiles[y * width + x] = (byte) tile;
                }
            }
        }

        /** Puts an object on the surface y at tile column x; enemies patrol 3 tiles each way. */
        void add(int type, int column, int y, int difficulty, int data) {
            // x is the column's centre; an object below 90 patrols 48 px, three tiles, each way,
            // while 90 and above gets a range of its x alone.
            int x = column * 16 + 8;
            int[] object = {type, x, y, difficulty, x - (type < 90 ? 48 : 0), x + (type < 90 ? 48 : 0), data};
            int index = 0;
            // Objects of type 50 and above, 90 included, go after the last such object, keeping
            // them at the front in the order added; lower types are appended. In level 0 three
            // objects 90 come before enemy 50, which gets slot 3.
            while (type >= 50 && index < objects.size() && objects.get(index)[0] >= 50) {
                index++;
            }
            objects.add(type >= 50 ? index : objects.size(), object);
        }

        byte[] bytes() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            output.writeByte(tileset);
            output.writeByte(goals);
            output.writeShort(width);
            output.writeShort(height);
            output.write(tiles);
            output.writeShort(startX);
            output.writeShort(startY);
            output.writeByte(objects.size());
            int ranged = 0;
            for (int field = 0; field < 4; field++) {
                for (int[] object : objects) {
                    // Fields come as whole columns, all types, then all x, y and difficulty bits,
                    // with positions in 8 px units: x 72 becomes 9, y 176 becomes 22 and y 304
                    // becomes 38.
                    output.writeByte(field == 0 || field == 3 ? object[field] : object[field] >> 3);
                    // The ranged count is taken during the type pass alone.
                    ranged += field == 0 && object[0] >= 50 ? 1 : 0;
                }
            }
            output.writeByte(ranged);
            for (int field = 4; field < 7; field++) {
                for (int i = 0; i < ranged; i++) {
                    // Only the leading ranged objects carry a range and data: min x and max x in 8
                    // px units, then the raw data byte; an enemy at column 24, x 392, stores 43
                    // and 55.
                    output.writeByte(field < 6 ? objects.get(i)[field] >> 3 : objects.get(i)[field]);
                }
            }
            // Cell c lists every object seen from a camera whose top-left corner lies in it: the
            // view reaches 176 px right and 220 px down, and a sprite 64 px beyond its point.
            int gridWidth = (width * 16 + 127) / 128;
            int gridHeight = (height * 16 + 127) / 128;
            output.writeShort(gridWidth);
            output.writeShort(gridHeight);
            List<Integer> list = new ArrayList<>();
            for (int cell = 0; cell < gridWidth * gridHeight; cell++) {
                output.writeShort(list.size());
                int left = cell % gridWidth * 128;
                int top = cell / gridWidth * 128;
                for (int i = 0; i < objects.size(); i++) {
                    int[] object = objects.get(i);
                    // For cell 0, for example, an object whose range is x 600 alone fails, as 600
                    // - 64 = 536 lies beyond 0 + 128 + 176 = 304.
                    if (object[5] + 64 >= left && object[4] - 64 < left + 128 + 176 && object[2] + 64 >= top && object[2] - 64 < top + 128 + 220) {
                        list.add(i);
                    }
                }
            }
            // The end offset closes the per-cell offsets and is written again before the object
            // numbers.
            output.writeShort(list.size());
            output.writeShort(list.size());
            for (int object : list) {
                // Object numbers are single bytes, like the object count.
                output.writeByte(object);
            }
            return bytes.toByteArray();
        }
    }

    /**
     * All three difficulty bits; objects in LEVELS with no bits given get it.
     */
    static final int ALL = 7;

    static Level level0() {
        // A platform over a plateau with a hazard, a wall and a hill, a cliff down to a low floor
        // with a pit, and the exit.
        Level level = new Level(0, 0, 40, 20);
        // Rows 11 to 19 of columns 0 to 19 form the plateau, top at y 176; row 19 from column 20
        // is the low floor, top at 304, with the pit cut at columns 28 and 29, x 448 to 479.
        level.fill(0, 11, 20, 20, WALL);
        level.fill(20, 19, 40, 20, WALL);
        level.fill(28, 19, 30, 20, EMPTY);
        // The one-way platform is row 8, columns 2 to 5, x 32 to 95 at y 128, where the player
        // starts at x 72.
        level.fill(2, 8, 6, 9, ONE_WAY);
        // Hazard at columns 9 and 10 (x 144 to 175), a wall at 14 (x 224 to 239) and a hill of
        // slope, solid and slope at 16 to 18, all on row 10 atop the plateau.
        level.fill(9, 10, 11, 11, HAZARD);
        level.fill(14, 10, 15, 11, WALL);
        level.fill(16, 10, 17, 11, SLOPE_UP);
        level.fill(17, 10, 18, 11, SOLID);
        level.fill(18, 10, 19, 11, SLOPE_DOWN);
        level.startX = 4 * 16 + 8;
        level.startY = 128;
        // Each object 90 here has kind 0 and message number n from bit 2, so the four give
        // messages 50, 51, 52 and 54.
        level.add(90, 12, 176, ALL, 0 << 2);
        level.add(2, 6, 176, ALL, 0);
        level.add(5, 15, 176, ALL, 0);
        level.add(90, 19, 176, ALL, 1 << 2);
        level.add(90, 21, 304, ALL, 2 << 2);
        level.add(50, 24, 304, ALL, 0);
        level.add(6, 26, 304, ALL, 0);
        level.add(1, 32, 304, ALL, 0);
        level.add(90, 34, 304, ALL, 4 << 2);
        // The exit, item 8, at column 37, x 600.
        level.add(8, 37, 304, ALL, 0);
        return level;
    }

    /**
     * Levels 1 to 18 are flat ground, 32 tiles wide and 14 high, with the player starting at the
     * left and the exit at column 26. Each object is {type, column} with optional difficulty bits
     * and data (for object 90: kind in bits 0-1, message 50 + n in bits 2-6).
     */
    static final int[][][] LEVELS = {
        {{50, 10}, {1, 15}, {5, 18}, {51, 22}},
        {{19, 6}, {52, 12}, {90, 20, ALL, 3 | 5 << 2}},
        {{53, 10}, {54, 18}},
        {{6, 7}, {7, 29}},
        {{5, 7}, {56, 12}, {5, 16}, {90, 20, ALL, 3 | 6 << 2}},
        {{4, 6}, {57, 14}, {3, 20}},
        {{58, 10}, {55, 16}, {90, 22, ALL, 3 | 7 << 2}},
        {{90, 6, ALL, 1 | 8 << 2}, {59, 12}, {60, 19}},
        {{64, 16}},
        {{90, 6, ALL, 2 | 9 << 2}, {61, 12}, {62, 19}},
        {{63, 12}, {19, 20}},
        {{50, 8, 4}, {2, 10, 1}, {4, 12, 3}, {66, 18}},
        {{90, 6, ALL, 11 << 2}, {50, 10}, {51, 15}, {52, 20}},
        {{53, 10}, {90, 20, ALL, 3 | 12 << 2}},
        {{54, 10}, {56, 18}},
        {{57, 10}, {59, 18}},
        {{60, 9}, {61, 15}, {62, 21}},
        {{65, 16}},
    };

    /**
     * GOALS[n - 1] is level n's goals byte, as levels reads it.
     */
    static final int[] GOALS = {0, 0, 1, 4, 2, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1};

    static byte[] levels() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        for (int number = 0; number < 19; number++) {
            Level level;
            if (number == 0) {
                level = level0();
            } else {
                // Odd levels use tileset 1 and even ones tileset 0; every flat level has ground in
                // rows 11 to 13, top at y 176, and starts at x 40, column 2's centre.
                level = new Level(number & 1, GOALS[number - 1], 32, 14);
                level.fill(0, 11, 32, 14, WALL);
                level.startX = 40;
                level.startY = 176;
                // LEVELS starts at level 1; each entry is a type and column, then difficulty bits
                // and data, defaulting to ALL and 0.
                for (int[] object : LEVELS[number - 1]) {
                    // Enemy 63 hangs from above and drops its shots.
                    level.add(object[0], object[1], object[0] == 63 ? 96 : 176, object.length > 2 ? object[2] : ALL, object.length > 3 ? object[3] : 0);
                }
                // Each flat level gets the exit at column 26, x 424, after all its other objects.
                level.add(8, 26, 176, ALL, 0);
            }
            byte[] data = level.bytes();
            // Each level is prefixed by its byte length as a short.
            output.writeShort(data.length);
            output.write(data);
        }
        return bytes.toByteArray();
    }
}
