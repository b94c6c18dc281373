/*
 * First scene: shows an animated loading panel while it loads the shared sprite sheets, sounds and
 * text table, then moves on to HomeScreen. Its static fields are shared state for the other
 * screens. The load*Assets methods swap the sprite sheets, texts holds the text table, and the
 * progress fields (coins, dealer, streak, level, cleared flags, sound) are read and written by
 * persist through ResourceLoader. Each short table lists frames as {x, y, width, height} inside
 * one sheet image, which SpriteSheet uses to cut frames out.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class LoadingScreen extends Scene {

    public static SpriteSheet tileSprites;
    public static SpriteSheet background;
    public static SpriteSheet menuSprites;
    public static SpriteSheet iconSprites;
    public static SpriteSheet numberSprites;
    public static SpriteSheet titleSprites;
    public static SpriteSheet levelSprites;
    /**
     * Ranges over 0..2; it indexes levelSpriteIds, levelsCleared and levelFrames, and picks
     * sounds[1 + currentLevel].
     */
    public static int currentLevel = 0;
    public static int dealer = 0;
    public static int dealerStreak = 0;
    public static int playerCoins;
    public static int opponentCoins;
    public static boolean soundOn = true;
    /**
     * Set true after every read attempt, whether the stored record was valid or the defaults were
     * used.
     */
    public static boolean saveLoaded;
    /**
     * LevelSelectScreen draws a blinking marker for a level whose entry is 1.
     */
    public static int[] levelsCleared = new int[3];
    public static SoundManager[] sounds;
    public static String[] texts;
    private SpriteSheet loadingSprite;
    private int animFrame = 0;
    /**
     * Centres the 123x46 panel: originX = (160 - 123) / 2 = 18 and originY = (176 - 46) / 2 = 65.
     */
    private int originX = (160 - loadingFrames[0][2]) / 2;
    private int originY = (176 - loadingFrames[0][3]) / 2;
    private int x = originX;
    /**
     * The bar sits 13 px below the panel's bottom, less its own 12 px height: 65 + 46 + 13 - 12 =
     * 112.
     */
    private int y = originY + loadingFrames[0][3] + 13 - loadingFrames[1][3];
    /**
     * Visible bar width in pixels, grown by animateLoading toward the bar frame's full 123 px.
     */
    private int barWidth = 0;
    private int barSteps = 0;
    private boolean loaded = false;
    /**
     * Frame 0 is the panel, 1 the progress bar, 2..4 the animation frames, and 5 the strip drawn
     * one pixel below the panel.
     */
    public static final short loadingFrames[][] = {
        {
            0, 0, 123, 46
        }, {
            0, 58, 123, 12
        }, {
            30, 1, 6, 7
        }, {
            27, 1, 12, 7
        }, {
            24, 0, 18, 8
        }, {
            0, 46, 123, 12
        }
    };
    public static final short iconFrames[][] = {
        {
            40, 0, 11, 11
        }, {
            56, 0, 11, 11
        }, {
            72, 0, 11, 11
        }, {
            88, 0, 24, 11
        }, {
            112, 0, 11, 11
        }, {
            40, 16, 24, 11
        }, {
            64, 16, 24, 11
        }, {
            40, 32, 14, 14
        }, {
            0, 0, 40, 48
        }, {
            88, 16, 27, 5
        }, {
            0, 64, 147, 67
        }, {
            56, 32, 11, 11
        }, {
            72, 32, 11, 11
        }, {
            88, 32, 11, 11
        }, {
            104, 32, 24, 11
        }, {
            40, 48, 11, 11
        }, {
            56, 48, 24, 11
        }
    };
    /**
     * Frame 0 is 96x96 and frames 1..4 are 32x32 tiles; drawBackground repeats one of them across
     * the screen.
     */
    public static final short backgroundFrames[][] = {
        {
            0, 0, 96, 96
        }, {
            64, 0, 32, 32
        }, {
            32, 0, 32, 32
        }, {
            0, 0, 32, 32
        }, {
            96, 0, 32, 32
        }
    };
    /**
     * Maps a level to its background tile, so levels 0..2 use tiles 1..3.
     */
    public static final int levelSpriteIds[] = {
        1, 2, 3
    };
    public static final short menuFrames[][] = {
        {
            0, 0, 49, 13
        }, {
            0, 18, 49, 13
        }, {
            0, 36, 49, 13
        }, {
            0, 54, 49, 13
        }, {
            54, 0, 49, 13
        }, {
            54, 18, 49, 13
        }, {
            54, 36, 49, 13
        }, {
            54, 54, 13, 13
        }, {
            72, 54, 13, 13
        }, {
            0, 72, 90, 12
        }, {
            90, 54, 4, 8
        }, {
            96, 54, 4, 8
        }
    };
    public static final short m2Frames[][] = {
        {
            0, 0, 137, 46
        }
    };
    public static final short m3Frames[][] = {
        {
            6, 0, 44, 13
        }, {
            54, 0, 34, 13
        }, {
            6, 18, 45, 13
        }, {
            54, 18, 65, 13
        }, {
            0, 36, 142, 19
        }, {
            0, 60, 81, 19
        }, {
            96, 0, 4, 8
        }, {
            102, 0, 4, 8
        }, {
            0, 36, 142, 43
        }
    };
    public static final short pFrames[][] = {
        {
            0, 0, 80, 24
        }
    };
    public static final short gFrames[][] = {
        {
            0, 0, 148, 29
        }
    };
    public static final short hFrames[][] = {
        {
            0, 0, 148, 13
        }
    };
    /**
     * Nine 9x14 frames per row at y 1, 17, 33 and 49; the zero-sized entries clip to nothing, so
     * drawing them paints nothing.
     */
    public static final short tileFrames[][] = {
        {
            1, 1, 9, 14
        }, {
            12, 1, 9, 14
        }, {
            23, 1, 9, 14
        }, {
            34, 1, 9, 14
        }, {
            45, 1, 9, 14
        }, {
            56, 1, 9, 14
        }, {
            67, 1, 9, 14
        }, {
            78, 1, 9, 14
        }, {
            89, 1, 9, 14
        }, {
            0, 0, 0, 0
        }, {
            1, 17, 9, 14
        }, {
            12, 17, 9, 14
        }, {
            23, 17, 9, 14
        }, {
            34, 17, 9, 14
        }, {
            45, 17, 9, 14
        }, {
            56, 17, 9, 14
        }, {
            67, 17, 9, 14
        }, {
            78, 17, 9, 14
        }, {
            89, 17, 9, 14
        }, {
            0, 0, 0, 0
        }, {
            1, 33, 9, 14
        }, {
            12, 33, 9, 14
        }, {
            23, 33, 9, 14
        }, {
            34, 33, 9, 14
        }, {
            45, 33, 9, 14
        }, {
            56, 33, 9, 14
        }, {
            67, 33, 9, 14
        }, {
            78, 33, 9, 14
        }, {
            89, 33, 9, 14
        }, {
            0, 0, 0, 0
        }, {
            1, 49, 9, 14
        }, {
            12, 49, 9, 14
        }, {
            23, 49, 9, 14
        }, {
            34, 49, 9, 14
        }, {
            45, 49, 9, 14
        }, {
            56, 49, 9, 14
        }, {
            67, 49, 9, 14
        }, {
            0, 0, 0, 0
        }, {
            89, 49, 9, 14
        }, {
            1, 65, 9, 3
        }, {
            12, 65, 9, 3
        }, {
            23, 76, 9, 3
        }, {
            34, 76, 9, 3
        }, {
            67, 65, 9, 5
        }, {
            89, 65, 9, 5
        }, {
            77, 48, 11, 19
        }
    };
    /**
     * Ten 8x8 frames side by side, frame i starting at x = 8 * i.
     */
    public static final short numberFrames[][] = {
        {
            0, 0, 8, 8
        }, {
            8, 0, 8, 8
        }, {
            16, 0, 8, 8
        }, {
            24, 0, 8, 8
        }, {
            32, 0, 8, 8
        }, {
            40, 0, 8, 8
        }, {
            48, 0, 8, 8
        }, {
            56, 0, 8, 8
        }, {
            64, 0, 8, 8
        }, {
            72, 0, 8, 8
        }
    };
    /**
     * One frame table per level, matching the sheets g1..g3 that loadLevelSprites loads.
     */
    public static final short levelFrames[][][] = {
        {
            {
                0, 0, 83, 159
            }
        }, {
            {
                0, 0, 101, 158
            }
        }, {
            {
                0, 0, 92, 159
            }
        }
    };

    public final void paint(Graphics g) {
        if (loadingSprite != null) {
            loadingSprite.draw(g, originX, originY, 0);
            loadingSprite.draw(g, originX, originY + loadingFrames[0][3] + 1, 5);
            setColor(g, 0xffffff);
            // Frame 4's rectangle contains frames 2 and 3, so this white fill erases whichever
            // animation frame was drawn last. The 8 and 22 match SpriteSheet's own draw shift.
            g.fillRect(8 + originX + loadingFrames[4][0], 22 + originY + loadingFrames[4][1], loadingFrames[4][2], loadingFrames[4][3]);
            Scene.setClipToCanvas(g);
            // animFrame 0..2 picks loading frames 2..4, cycled by animateLoading.
            loadingSprite.draw(g, originX + loadingFrames[2 + animFrame][0], originY + loadingFrames[2 + animFrame][1], 2 + animFrame);
            // Shows only the left barWidth pixels of the bar frame.
            loadingSprite.drawClipped(g, x, y, 1, barWidth);
        }
        // The fallback message shows only until nextScene starts, which sets loaded.
        if (!loaded) {
            setColor(g, 0);
            drawText(g, "\u904A\u6232\u521D\u59CB\u5316...", (176 - Scene.stringWidth(Scene.getFont(), "\u904A\u6232\u521D\u59CB\u5316...")) / 2, (220 - Scene.getFont().getHeight()) / 2);
        }
    }

    public final Scene nextScene() throws Exception {
        // A real colour instead of -1 makes GameView clear the screen before each paint.
        super.backgroundColor = 0xffffff;
        loadingSprite = new SpriteSheet("lg", loadingFrames);
        loaded = true;
        // Paints the panel once before the blocking loads begin.
        repaintCanvas();
        ResourceLoader.load(150);
        if (!isSupported()) {
            return null;
        }
        sounds = ResourceLoader.loadSounds("mid", null);
        background = new SpriteSheet("bg", backgroundFrames);
        // One step after each load; the five steps fill the bar.
        animateLoading();
        tileSprites = new SpriteSheet("mj", tileFrames);
        animateLoading();
        numberSprites = new SpriteSheet("n", numberFrames);
        animateLoading();
        iconSprites = new SpriteSheet("a", iconFrames);
        animateLoading();
        texts = ResourceLoader.readStrings("str", null);
        animateLoading();
        // From here paint skips the panel, and the sheet's image is no longer referenced by this
        // scene.
        loadingSprite = null;
        sleep(1200L);
        return new HomeScreen();
    }

    // Advances the progress bar by one of five steps and cycles the animation frames
    private void animateLoading() {
        // Step 3 gives 123 * 3 / 5 = 73 px, and step 5 gives the full 123.
        barWidth = (loadingFrames[1][2] * ++barSteps) / 5;
        // Shows three animation frames 300 ms apart, so each step takes about 900 ms.
        for (animFrame = 0; animFrame < 3; animFrame++) {
            waitFrame(300L);
        }
    }

    /**
     * Starts a new run with 5000 coins on each side, the player as dealer and no dealer streak, and
     * saves it at once.
     */
    public static void resetProgress() {
        opponentCoins = 5000;
        playerCoins = 5000;
        dealerStreak = 0;
        dealer = 0;
        // Writes the new values at once, so a later persist(false) reads them back.
        persist(true);
    }

    // Reads the saved state when write is false, otherwise stores it
    public static void persist(boolean write) {
        DataInputStream in;
        DataOutputStream out;
        // Record layout: flag, playerCoins, opponentCoins, dealer, dealerStreak, currentLevel, three
        // level-cleared flags, sound flag. Read and write must stay in this order.
        if (!write) {
            in = null;
            try {
                in = ResourceLoader.openBodyReader(0);
                saveLoaded = in.readBoolean();
                playerCoins = in.readShort();
                opponentCoins = in.readShort();
                dealer = in.readShort();
                dealerStreak = in.readShort();
                currentLevel = in.readShort();
                levelsCleared[0] = in.readShort();
                levelsCleared[1] = in.readShort();
                levelsCleared[2] = in.readShort();
                soundOn = in.readBoolean();
                // A stored false flag counts as no save: coins and sound go back to their
                // defaults, but the other fields keep what was read.
                if (!saveLoaded) {
                    saveLoaded = true;
                    opponentCoins = 5000;
                    playerCoins = 5000;
                    soundOn = true;
                }
            } catch (Exception e) {
                // Any failure while opening or reading resets every progress field, including the
                // cleared flags and level.
                saveLoaded = true;
                opponentCoins = 5000;
                playerCoins = 5000;
                levelsCleared[2] = levelsCleared[1] = levelsCleared[0] = currentLevel = dealerStreak = dealer = 0;
                soundOn = true;
            } finally {
                try {
                    in.close();
                } catch (Exception e) { }
            }
        } else {
            out = null;
            try {
                out = ResourceLoader.openBodyWriter(0);
                out.writeBoolean(true);
                // writeShort keeps only 16 bits, so each value must stay within -32768..32767 to
                // read back unchanged.
                out.writeShort(playerCoins);
                out.writeShort(opponentCoins);
                out.writeShort(dealer);
                out.writeShort(dealerStreak);
                out.writeShort(currentLevel);
                out.writeShort(levelsCleared[0]);
                out.writeShort(levelsCleared[1]);
                out.writeShort(levelsCleared[2]);
                out.writeBoolean(soundOn);
            } catch (Exception e) {
                // A failed write shows text entry 55 instead of throwing.
                Scene.showMessage(texts[55]);
            } finally {
                try {
                    out.close();
                } catch (Exception e) {
                    return;
                }
            }
        }
    }

    public static void loadHomeAssets() {
        // Each loader drops both shared references before loading, so the screen's old sheets are
        // not kept alongside the new one. A screen that loads no title sheet finds titleSprites
        // null.
        titleSprites = null;
        menuSprites = null;
        menuSprites = new SpriteSheet("m1", menuFrames);
        titleSprites = new SpriteSheet("m2", m2Frames);
    }

    public static void loadLevelSelectAssets() {
        titleSprites = null;
        menuSprites = null;
        menuSprites = new SpriteSheet("m3", m3Frames);
    }

    public static void loadHelpAssets() {
        titleSprites = null;
        menuSprites = null;
        menuSprites = new SpriteSheet("h", hFrames);
    }

    public static void loadPauseAssets() {
        titleSprites = null;
        menuSprites = null;
        menuSprites = new SpriteSheet("m1", menuFrames);
        titleSprites = new SpriteSheet("p", pFrames);
    }

    public static void loadBankruptAssets() {
        titleSprites = null;
        menuSprites = null;
        // Only a title sheet is loaded here, so menuSprites stays null for this screen.
        titleSprites = new SpriteSheet("g", gFrames);
    }

    public static void loadLevelSprites() {
        levelSprites = null;
        // Level 0 loads sheet "g1", level 2 loads "g3".
        levelSprites = new SpriteSheet("g" + (currentLevel + 1), levelFrames[currentLevel]);
    }

    public static final void drawBackground(Graphics g, int index) {
        // For a 32x32 tile, 176 / 32 = 5 and 220 / 32 = 6, giving 6 columns by 7 rows (192x224 px)
        // to cover the screen. The -8 and -22 cancel SpriteSheet's shift, so the first tile lands
        // at the canvas origin.
        for (int col = 0; col <= 176 / backgroundFrames[index][2]; col++) {
            for (int row = 0; row <= 220 / backgroundFrames[index][3]; row++) {
                background.draw(g, col * backgroundFrames[index][2] - 8, row * backgroundFrames[index][3] - 22, index);
            }
        }
    }

    // Toggles sound on or off and plays the given sound
    public static final void toggleSound(int id) {
        // The flag flips before muting, so the sound that plays afterwards follows the new
        // setting.
        soundOn = !soundOn;
        SoundManager.setMuted(!soundOn);
        sounds[id].play(0);
    }

}
