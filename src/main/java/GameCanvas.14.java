import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen, input, list and math state shared by every mode. Nearly all of it is static, so only one
 * canvas is meant to be live.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int appState;
    public static boolean running;
    public static int frameCount;
    public static int viewWidth;
    public static int viewHeight;
    public static String statusTextActive;
    public static int frameDelay;
    public static int loopTimer;
    public static Random random;
    public static boolean paused;
    public static int frameCounter;
    public int pendingKey = -1;
    public static String message;
    public static int scrollX;
    public static int scrollY;
    public static int delay;
    public static Actor player;
    public static int levelTime;
    public static int levelTarget;
    public static int playerX;
    public static int playerY;
    public static boolean soundEnabled;
    public static int soundVolume;
    public static int[] scoreTable;
    public static int[] levelScores;
    /**
     * Ring of 20 entries. Entering screen 14 zeroes the entries from headerTop up to, but not
     * including, backAction.
     */
    public static int[] halfWidths;
    public static int headerTop;
    public static int backAction;
    public static Actor selectedActor;
    public static int spawnTimer;
    public static int spawnIndex;
    public static long startTime;
    public static int hitCount;
    public static final int[] defaultPositions;
    public static Sprite textFont;
    public static Sprite menuFont;
    public static int lastMenuX;
    public static int menuIndex;
    public static int[] tileColumns;
    public static int[] tileRows;
    public static int[] tileTypes;
    public static int menuCount;
    public static int headerHeight;
    public static int scrollOffset;
    public static int waveIndex;
    public static boolean introFinished;
    public static boolean canSave;
    public static boolean hasResults;
    public static boolean bossDead;
    public static int chargeTimer;
    public static int targetIndex;
    public static int activeWeapon;
    public static int[] currentCounts2;
    public static int[] ammoMax;
    public static int collectedCount;
    public static boolean bonusRound;
    public static int fadeTimer;
    public static int gameMode;
    public static int dialogIndex;
    public static int currentMode;
    public static int previousMode;
    public static Actor enemyActor;
    public static Actor bossActor;
    public static Actor backButton;
    public static int resultTimer;
    public static String errorText;
    public static String leftLabel;
    public static final int[][] colorTable;
    public static int flashTimer;
    public static Sprite[] sprites;
    public static Image backgroundImage;
    public static Image buttonImage;
    public static String hintText;
    public static String subtitleText;
    public static String footerText;
    public static int bonusTimer;
    public static int loadState;
    public static int bonusScore;
    public static long lastTick;
    public static int levelIndex;
    public static int levelCount;
    public static byte[] levelData;
    public static int mapWidth;
    public static int mapHeight;
    public static boolean bossMode;
    public static boolean bonusMode;
    public static int enemyCount;
    public static Actor[] actors;
    public static int actorCount;
    public static int killCount;
    public static int collectTarget;
    public static int comboCount;
    public static int[] optionStates;
    public static int optionIndex;
    public static int panelY;
    public static Graphics screenGraphics;
    public static Graphics bufferGraphics;
    public static Image bufferImage;
    public static int dirtyFlags;
    public static int dirtyFlags2;
    public static int[] cellX;
    public static int[] cellY;
    public static int difficulty2;
    public static int prevCursor;
    public static int cursorX;
    public static int cursorTargetX;
    public static int confirmFlag2;
    public static int activeSlot3;
    public static int nextItemCursor;
    public static boolean touchMode;
    public static Actor leftPanel;
    public static Actor rightPanel;
    public static Actor bottomPanel;
    public static int[] achievementFlags;
    public static int unlockedMask;
    public static int selectedOption;
    public static int savedCell;
    public static int pageIndex;
    public static int highlightIndex;
    public static int[] slotItems;
    public static int[] itemCounts;
    public static int[] itemLabels;
    public static Actor optionMenuCursor;
    public static int inputDelay;
    /**
     * Bits of the keys currently down, one bit per key as given by keyToMask.
     */
    public static int pendingKeys;
    /**
     * Bits that went down since the previous pollKeys.
     */
    public static int keyMask;
    /**
     * Bits that went up since the previous pollKeys. These are releases, not keys being held.
     */
    public static int keyHeld;
    /**
     * Filled by keyPressed and keyReleased and consumed by pollKeys, so events between two polls
     * are batched.
     */
    private static int keysPending;
    private static int keysPendingRelease;
    /**
     * Quarter-wave table read by sine at indexes 0 to 128, so it needs at least 129 entries.
     */
    public static byte[] sineTable;
    /**
     * Read by angleOf at indexes 0 to 512, one more than a power of two.
     */
    public static byte[] arcTangentTable;
    /**
     * Read by lookupTable at indexes 0 to 255.
     */
    public static byte[] logTable;
    public static Actor entityHead2;
    public static Actor enemyUnit2;
    public static Actor activeSpriteHead;

    // Redraws the paged item panels into the back buffer, then shows the buffer with its panels and page arrows.
    private static void drawItemScreen() {
        // Helpers draw through screenGraphics, so it is pointed at the back buffer while panels
        // are redrawn. It is restored before the blit.
        Graphics screen = screenGraphics;
        screenGraphics = bufferGraphics;
        Sprite.setTarget(bufferGraphics);
        // -1 has every bit set, so a full redraw also passes the bit 1, 2 and 8 tests below. Bit 1
        // is the page's first slot, bit 2 the second, and bit 8 the header bar above each slot.
        if (dirtyFlags2 != 0) {
            if (dirtyFlags2 == -1) {
                drawBackground(screenGraphics);
                menuFont.setStyle(3);
                menuFont.drawTitle(getText(283 + 2 * difficulty2).toUpperCase(), 88, 18, 3);
                sprites[13].drawFrame(difficulty2, 16, 59, 0);
                String description = getText(283 + 2 * difficulty2 + 1).toLowerCase();
                textFont.wrapText(description, 80);
                textFont.drawWrapped(description, null, 80, 59, 0, -1, 6);
            }
            int y = 82;
            // Each page shows two slots: page 0 holds slots 0 and 1, page 1 holds slots 2 and 3.
            for (int slot = pageIndex * 2; slot < (pageIndex + 1) * 2; slot++) {
                if (itemCounts[slot] > 0 && (slot != pageIndex * 2 || (dirtyFlags2 & 1) != 0) && (slot != pageIndex * 2 + 1 || (dirtyFlags2 & 2) != 0)) {
                    setClip(screenGraphics, 0, y + 11, 176, 38);
                    drawBackground(screenGraphics);
                    if ((dirtyFlags2 & 8) != 0) {
                        setClip(screenGraphics, 0, y, 176, 11);
                        drawBackground(screenGraphics);
                        screenGraphics.drawImage(buttonImage, 0, y, 0);
                        menuFont.setStyle(highlightIndex == slot ? 5 : 4);
                        // The two slots on page 1 share a label and get " 1" and " 2" appended.
                        if (slot != 2 && slot != 3) {
                            menuFont.drawString(getText(itemLabels[slot]), 16, y + 5, 6);
                        } else {
                            menuFont.drawString(new StringBuffer().append(getText(itemLabels[slot])).append(" ").append(slot - 2 + 1).toString(),
                                    16, y + 5, 6);
                        }
                    }
                    // Keeps slot drawing above row 187, clear of the footer band that starts at
                    // 189.
                    setClip(screenGraphics, 0, y, 176, 187 - y);
                    y += 33;
                    drawSlot(slot, 88, y);
                    y += 16;
                } else {
                    // A skipped slot still takes its 49 rows (11 header plus 38 body), so the
                    // second slot never moves up.
                    y += 49;
                }
            }
            // Cleared so later frames only blit the buffer until something marks a slot dirty
            // again.
            dirtyFlags2 = 0;
        }
        screenGraphics = screen;
        Sprite.setTarget(screenGraphics);
        screenGraphics.drawImage(bufferImage, 0, 0, 20);
        leftPanel.draw(screenGraphics);
        rightPanel.draw(screenGraphics);
        bottomPanel.draw(screenGraphics);
        setClip(screenGraphics, 0, 189, 176, 21);
        drawFooter();
        if (pageIndex == 0) {
            sprites[1].drawFrame(4, 168, 206, 0);
        } else {
            optionMenuCursor.setPosition(168, 206);
            optionMenuCursor.flags |= 1;
            optionMenuCursor.draw(screenGraphics);
        }
        if (pageIndex == 1) {
            // The left corner sprite shows on page 1 only when the item in slot 2 or slot 3 has
            // its bit set in unlockedMask.
            int mask = 1 << slotItems[2] | 1 << slotItems[3];
            if ((unlockedMask & mask) != 0) {
                sprites[1].drawFrame(3, 8, 206, 0);
            }
            return;
        }
        optionMenuCursor.setPosition(8, 206);
        optionMenuCursor.flags &= ~1;
        optionMenuCursor.draw(screenGraphics);
    }

    /**
     * Every screen starts with a fresh frame counter, everything marked dirty and no queued input.
     * gameMode is assigned only at the end, so the cases below still see the mode being left.
     */
    public static void setScreen(int screen) {
        frameCounter = 0;
        dirtyFlags2 = -1;
        dirtyFlags = -1;
        resetInput();
        switch (screen) {
            case '\002':
                stopAllSounds();
                hintText = null;
                loadState = 0;
                break;
            case '\004': {
                statusTextActive = new StringBuffer().append("  ").append(getText(388)).toString();
                // Ten trailing spaces, on top of the two leading ones, leave a gap before the text
                // scrolls round again.
                for (int i = 0; i < 10; i++) {
                    statusTextActive = new StringBuffer().append(statusTextActive).append(" ").toString();
                }
                // Flattens the text to one line; '\u007f' stands for the copyright sign.
                String text = "";
                for (int i = 0; i < statusTextActive.length(); i++) {
                    if (statusTextActive.charAt(i) == '\n') {
                        text = new StringBuffer().append(text).append(" ").toString();
                    } else if (statusTextActive.charAt(i) == '\u007f') {
                        text = new StringBuffer().append(text).append('\251').toString();
                    } else if (statusTextActive.charAt(i) >= ' ') {
                        text = new StringBuffer().append(text).append(statusTextActive.charAt(i)).toString();
                    }
                }
                statusTextActive = text;
                backgroundImage = Image.createRGBImage(createCheckerboard(176, 14, 0, 0xff000000), 176, 14, true);
                break;
            }
            case '\005':
                if (selectedOption != -1) {
                    optionStates[1] = 3;
                }
                panelY = 151;
                saveGameData();
                break;
            case '\006':
            case '\027':
                // confirmFlag2 becomes 130 unless this is screen 6 entered from mode 9. In that
                // one case the full redraw requested above is cancelled.
                if (gameMode != '\t' || screen == '\027') {
                    confirmFlag2 = 130;
                }
                if (gameMode == '\027') {
                    confirmFlag2 = 130;
                }
                if (confirmFlag2 != 130) {
                    dirtyFlags2 = 0;
                }
                prevCursor = difficulty2;
                cursorX = cellX[difficulty2];
                cursorTargetX = cellY[difficulty2];
                frameCounter = 8;
                saveGameData();
                break;
            case '\t':
                activeSlot3 = 5 * difficulty2;
                // Picks the first of this difficulty's five achievement entries whose flag is
                // neither 1 nor 2. For difficulty2 = 1 it scans entries 5 to 9. If all five are
                // taken it falls back to the block's first entry.
                while (activeSlot3 < 5 * (difficulty2 + 1) && (achievementFlags[activeSlot3] == 1 || achievementFlags[activeSlot3] == 2)) {
                    activeSlot3++;
                }
                if (activeSlot3 >= 5 * (difficulty2 + 1)) {
                    activeSlot3 = 5 * difficulty2;
                }
                nextItemCursor = activeSlot3;
                frameCounter = 8;
                saveGameData();
                break;
            case '\012':
                savedCell = difficulty2;
                stopAllSounds();
                message = null;
                loadState = 0;
                saveGameData();
                // The footer depends on the mode recorded in currentMode, tested in this order.
                if (currentMode == 0) {
                    footerText = getText(5);
                    subtitleText = getText(339);
                } else if (currentMode == 22) {
                    footerText = getText(336);
                } else if (currentMode == 19) {
                    footerText = getText(7);
                } else if (touchMode) {
                    footerText = getText(289 + 2 * activeSlot3);
                } else if (currentMode == 18) {
                    footerText = getText(335);
                } else {
                    footerText = "";
                }
                break;
            case '\013':
                if (!canSave && currentMode == -1) {
                    errorText = getText(25);
                    leftLabel = getText(24);
                }
                if (flashTimer != 0) {
                    setSlide(flashTimer, -10, 0);
                }
                // -5 is ~4, so this clears only bit 4. Screen 12 sets the same bit again.
                player.flags &= -5;
                if (backButton != null) {
                    backButton.flags &= -5;
                }
                Actor.slideOffset = 0;
                Actor.resetSlide = true;
                break;
            case '\f':
                setInputDelay(10);
                dialogIndex = bossMode ? 13 : 11;
                player.flags |= 0x4;
                if (backButton != null) {
                    backButton.flags |= 4;
                }
                if (!bossMode) {
                    updateGame();
                }
                break;
            case '\r':
                if (flashTimer != 0) {
                    setSlide(flashTimer, -10, 0);
                }
                if (gameMode != '\f' && gameMode != '\017') {
                    initWorld();
                }
                break;
            case '\016':
                // Returning from mode 13 skips the refill and the ring reset and keeps the
                // existing state.
                if (gameMode != '\r') {
                    delay = 0;
                    if (bossDead) {
                        // Moves ammo one unit at a time until the weapon reaches its default count
                        // or ammoMax runs out. Current 3, default 5, ammoMax 1 ends at current 4,
                        // ammoMax 0.
                        while (currentCounts2[activeWeapon] < defaultPositions[activeWeapon] && ammoMax[activeWeapon] > 0) {
                            ammoMax[activeWeapon]--;
                            currentCounts2[activeWeapon]++;
                        }
                        chargeTimer = 0;
                        bossDead = false;
                        bonusRound = activeWeapon == 2;
                    }
                    fadeTimer = 48;
                    lastMenuX = headerTop;
                    // Walks the ring of 20 with wrap-around. When headerTop equals backAction
                    // nothing is cleared.
                    while (lastMenuX != backAction) {
                        halfWidths[lastMenuX] = 0;
                        lastMenuX = (lastMenuX + 1) % 20;
                    }
                }
                headerHeight = 0;
                hasResults = false;
                backButton.flags |= 4;
                player.flags |= 4;
                setSlide(0, 10, 52);
                bonusMode = gameMode == '\r';
                Actor.slideOffset = 0;
                Actor.resetSlide = true;
                break;
            case '\017':
                leftLabel = null;
                errorText = null;
                break;
            case '\020':
                errorText = getText(54);
                leftLabel = getText(56);
                break;
            case '\021':
                inputDelay = 0;
                frameCounter = 0;
                introFinished = false;
                saveGameData();
                break;
            case '\030':
                initMenu();
                break;
            case '\031':
                errorText = getText(54);
                // The label depends on whether the collect target was reached.
                if (collectedCount >= collectTarget) {
                    leftLabel = getText(41);
                    break;
                }
                leftLabel = getText(42);
                break;
            default:
                break;
        }
        gameMode = screen;
    }

    private static void updateState() {
        // Any exception from a mode's update is caught and dropped, so that frame stops where it
        // failed and the loop keeps running. Unknown modes do nothing.
        try {
            switch (gameMode) {
                case 1:
                    updateStartup();
                    break;

                case 2:
                    updateLoading();
                    break;

                case 4:
                    updateScroller();
                    break;

                case 5:
                case 15:
                    advance();
                    break;

                case 6:
                    updateTitle();
                    break;

                case 9:
                    handleMenuInput();
                    break;

                case 10:
                    handleGameInput();
                    break;

                case 11:
                    tick();
                    break;

                case 12:
                    checkTileCollision();
                    break;

                case 13:
                    updatePlay();
                    break;

                case 14:
                    updateResult();
                    break;

                case 16:
                    updateRate();
                    break;

                case 17:
                    updateIntro();
                    break;

                case 18:
                    updateOptions();
                    break;

                case 19:
                    updateMessage();
                    break;

                case 23:
                    update();
                    break;

                case 24:
                    updateMenuInput();
                    break;

                case 25:
                    handleKeys();
                    break;

                case 26:
                    moveDaySelection();
                    return;

                case 667:
                    reopenMenu();
                    break;

                default:
                    return;
            }

        } catch (Exception exception) {
        }
    }

    private static void resetInput() {
        pendingKeys = 0;
        keyMask = 0;
        keyHeld = 0;
        keysPending = 0;
        keysPendingRelease = 0;
    }

    /**
     * The delay is stored before the input is cleared, so presses arriving from now on are ignored
     * until pollKeys counts the delay down.
     */
    public static void setInputDelay(int frames) {
        inputDelay = frames;
        resetInput();
    }

    public final void keyPressed(int key) {
        // Presses are dropped during an input delay, but releases are still recorded so held keys
        // can come up.
        if (inputDelay > 0) {
            return;
        }
        keysPending |= keyToMask(key);
    }

    public final void keyReleased(int key) {
        keysPendingRelease |= keyToMask(key);
    }

    // Maps a key code to its bit in the key masks.
    private static int keyToMask(int key) {
        // Digits '0' to '9' map to bits 0 to 9, '*' to bit 18 and '#' to bit 19. The negative
        // codes take bits 10 to 17 and 20 to 21. Unlisted keys map to 0 and set nothing.
        switch (key) {
            case -1:
                return 1024;

            case -2:
                return 2048;

            case -3:
                return 4096;

            case -4:
                return 8192;

            case -5:
                return 16384;

            case -6:
                return 65536;

            case -7:
                return 32768;

            case -8:
                return 131072;

            case 49:
                return 2;

            case 51:
                return 8;

            case 55:
                return 128;

            case 57:
                return 512;

            case 53:
                return 32;

            case 48:
                return 1;

            case 52:
                return 16;

            case 35:
                return 524288;

            case 50:
                return 4;

            case 54:
                return 64;

            case 56:
                return 256;

            case 42:
                return 262144;
        }
        if (key == -11) {
            return 2097152;
        }
        if (key == -10) {
            return 1048576;
        } else {
            return 0;
        }
    }

    // Applies queued presses and releases and works out which keys went down or up since the last poll.
    private static void pollKeys() {
        if (inputDelay > 0) {
            inputDelay--;
        }
        int i1 = pendingKeys;
        // Releases are applied before presses, so a key pressed and released within one poll still
        // reads as down for that poll.
        pendingKeys &= ~keysPendingRelease;
        pendingKeys |= keysPending;
        // A release that arrived together with its press is kept for the next poll, so even a very
        // short tap lasts exactly one poll.
        keysPendingRelease &= keysPending;
        keysPending = 0;
        // With the previous state 0110 and the new one 0011, the changed bits are 0101. keyMask
        // gets 0001 and keyHeld gets 0100.
        keyMask = pendingKeys & (pendingKeys ^ i1);
        keyHeld = i1 & (pendingKeys ^ i1);
    }

    private static int nextRandom(int bound) {
        // The result runs from -(bound-1) to bound-1 and takes the sign of nextInt. A bound of 0
        // throws ArithmeticException.
        return random.nextInt() % bound;
    }

    public static int randomSignedOffset(int min, int max) {
        int j;
        // j lies in -(max-min) to max-min, and min takes j's sign, so the magnitude ranges from
        // min to max. With min 2 and max 5, j = -2 gives -4 and j = 3 gives 5. j = 0 gives +min.
        return ((j = nextRandom((max - min) + 1)) < 0 ? -1 : 1) * min + j;
    }

    public static int absolute(int value) {
        if (value >= 0) {
            return value;
        } else {
            return -value;
        }
    }

    public static int nextRandomPositive(int bound) {
        return absolute(nextRandom(bound));
    }

    public static int randomInRange(int min, int max) {
        // Inclusive at both ends: randomInRange(3, 5) draws 0 to 2 and returns 3 to 5.
        return min + nextRandomPositive((max - min) + 1);
    }

    public static int cosine(int angle) {
        return sine(angle - 128);
    }

    // Angles run from 0 to 511; the table holds one quarter wave.
    public static int sine(int angle) {
        int i1;
        // Negative angles wrap through the mask. 128 units are a quarter turn and results are
        // twice the table value.
        if ((i1 = angle & 0x1ff) <= 128) {
            return sineTable[i1] * 2;
        }
        if (i1 <= 256) {
            return -sineTable[256 - i1] * 2;
        }
        if (i1 <= 384) {
            return -sineTable[i1 - 256] * 2;
        } else {
            return sineTable[512 - i1] * 2;
        }
    }

    /**
     * Returns an angle from 0 to 511 in the units sine uses. Each octant spans 64 units: the table
     * byte, 0 to 255, is shifted down by 2.
     */
    public static int angleOf(int x, int y) {
        int arcTan;
        // Handled first to avoid dividing by zero. The origin (0, 0) returns 128.
        if (x == 0) {
            if (y >= 0) {
                return 128;
            } else {
                return 384;
            }
        }
        if (x > 0) {
            if (y >= 0) {
                if (x >= y) {
                    // The smaller coordinate is divided by the larger, so the index stays between
                    // 0 and 512. Coordinates must stay below 2^22 in magnitude or the multiply by
                    // 512 overflows.
                    arcTan = arcTangentTable[y * 512 / x] & 0xff;
                    return arcTan >> 2;
                } else {
                    arcTan = arcTangentTable[x * 512 / y] & 0xff;
                    return 128 - (arcTan >> 2);
                }
            } else if (x >= -y) {
                arcTan = arcTangentTable[-y * 512 / x] & 0xff;
                return 512 - (arcTan >> 2);
            } else {
                arcTan = arcTangentTable[x * 512 / -y] & 0xff;
                return 384 + (arcTan >> 2);
            }
        } else if (y >= 0) {
            if (-x >= y) {
                arcTan = arcTangentTable[y * 512 / -x] & 0xff;
                return 256 - (arcTan >> 2);
            } else {
                arcTan = arcTangentTable[-x * 512 / y] & 0xff;
                return 128 + (arcTan >> 2);
            }
        } else if (-x >= -y) {
            arcTan = arcTangentTable[-y * 512 / -x] & 0xff;
            return 256 + (arcTan >> 2);
        } else {
            arcTan = arcTangentTable[-x * 512 / -y] & 0xff;
            return 384 - (arcTan >> 2);
        }
    }

    /**
     * Newton's iteration from number/2. It stops once a step is within ±2, so the result can be a
     * little off. 100 goes 50, 26, 15, 11, 10.
     */
    private static int squareRoot(long number)
    {
      if(number <= 0L)
        return 0;
      if(number < 4L)
        return 1;
      long sqrt = number / 2L;
      long delta;
      do
      {
        delta = (number / sqrt - sqrt) / 2L;
        sqrt += delta;
      } while(delta > 2L || delta < -2L);
      return (int)sqrt;
    }

    private static int distanceSquared(int x1, int y1, int x2, int y2) {
        // int arithmetic, so a coordinate difference above 46340 overflows.
        return ((x2 - x1) * (x2 - x1)) + ((y2 - y1) * (y2 - y1));
    }

    public static long scaledDistanceSquared(int x1, int y1, int x2, int y2)
    {
      // Each square is divided by 256 before adding, so the long sum stays small enough to narrow
      // to the int taken by squareRoot.
      return ((long)(x2 - x1) * (long)(x2 - x1) >> 8)
           + ((long)(y2 - y1) * (long)(y2 - y1) >> 8);
    }

    public static long distance(int x1, int y1, int x2, int y2)
    {
      long scaledDistance;
      // sqrt(d²/256) is d/16 and the shift multiplies it back by 16. For (300, 400): 351 + 625 =
      // 976, sqrt 31, result 496 against a true 500.
      return squareRoot(scaledDistance = scaledDistanceSquared(x1, y1, x2, y2)) << 4;
    }

    // Reads the table at a step and scale chosen by the magnitude of the index.
    private static int lookupTable(int index) {
        if (logTable == null) {
            return 0;
        }
        if (index >= 65536) {
            if (index >= 0x1000000) {
                if (index >= 0x10000000) {
                    if (index >= 0x40000000)
                    {
                        return (logTable[index >> 24] & 0xff) << 8;
                    } else
                    {
                        return (logTable[index >> 22] & 0xff) << 7;
                    }
                } else if (index >= 0x4000000)
                {
                    return (logTable[index >> 20] & 0xff) << 6;
                } else
                {
                    return (logTable[index >> 18] & 0xff) << 5;
                }
            } else if (index >= 0x100000)
            {
                if (index >= 0x400000)
                {
                    return (logTable[index >> 16] & 0xff) << 4;
                } else
                {
                    return (logTable[index >> 14] & 0xff) << 3;
                }
            } else if (index >= 0x40000)
            {
                return (logTable[index >> 12] & 0xff) << 2;
            } else
            {
                return (logTable[index >> 10] & 0xff) << 1;
            }
        } else if (index >= 256)
        {
            if (index >= 4096)
            {
                if (index >= 0x4000)
                {
                    return logTable[index >> 8] & 0xff;
                }
                return (logTable[index >> 6] & 0xff) >> 1;
            }
            if (index >= 1024)
            {
                return (logTable[index >> 4] & 0xff) >> 2;
            }
            return (logTable[index >> 2] & 0xff) >> 3;
        }
        if (index >= 0)
        {
            return (logTable[index] & 0xff) >> 4;
        } else {
            return 0;
        }
    }

    public static int interpolate(int start, int end, int min, int value, int max)
    {
      // Linear and truncating: interpolate(0, 100, 10, 15, 20) is 50. min equal to max divides by
      // zero, and a large (end-start)*(value-min) can overflow.
      return start + (end - start) * (value - min) / (max - min);
    }

    private static int interpolateEased(int start, int end, int min, int value, int max) {
        int t;
        // t is the position in 1/256ths, 0 to 256 for value inside [min, max]. It is scaled by 256
        // again into lookupTable's index range, and the result is scaled back by 256.
        return start + ((lookupTable((t = (value - min << 8) / (max - min)) << 8) * (end - start)) >> 8);
    }

    private static void setLogTable(byte[] table) {
        logTable = table;
    }

    private static void setSineTable(byte[] table) {
        sineTable = table;
    }

    public static void addToList(Actor actor) {
        if (entityHead2 == null) {
            // The first actor becomes both head and tail.
            entityHead2 = actor;
            activeSpriteHead = actor;
            actor.nextNode = null;
            actor.prevNode = null;
            } else if (entityHead2 == null) {
                activeSpriteHead.nextNode = actor;
                actor.prevNode = activeSpriteHead;
                actor.nextNode = null;
                activeSpriteHead = actor;
                } else {
                if (entityHead2 == entityHead2) {
                    entityHead2.prevNode = actor;
                    actor.prevNode = null;
                    actor.nextNode = entityHead2;
                    entityHead2 = actor;
                } else {
                    entityHead2.prevNode.nextNode = actor;
                    actor.prevNode = entityHead2.prevNode;
                    entityHead2.prevNode = actor;
                    actor.nextNode = entityHead2;
                }
            }
        // enemyUnit2 is left on the actor just added.
        enemyUnit2 = actor;
    }

    /**
     * The removed actor keeps its own links. addToList overwrites both before any reuse.
     * enemyUnit2 ends on the next neighbour if there is one, otherwise on the previous one.
     */
    public static void removeFromList(Actor actor)
    {
      if(actor.prevNode != null)
      {
        enemyUnit2 = actor.prevNode;
        actor.prevNode.nextNode = actor.nextNode;
      }
      if(actor.nextNode != null)
      {
        enemyUnit2 = actor.nextNode;
        actor.nextNode.prevNode = actor.prevNode;
      }
      if(actor == entityHead2)
        entityHead2 = actor.nextNode;
      if(actor == activeSpriteHead)
        activeSpriteHead = actor.prevNode;
    }

    private static void removeNodesWithId(int index)
    {
      // Unlinking leaves node.nextNode intact, so the loop can step past a node it just removed.
      for(Actor node = entityHead2; node != null; node = node.nextNode)
        if(node.nodeId == index)
        {
          if(node.prevNode != null)
            node.prevNode.nextNode = node.nextNode;
          else
            entityHead2 = node.nextNode;
          if(node.nextNode != null)
            node.nextNode.prevNode = node.prevNode;
          else
            activeSpriteHead = node.prevNode;
        }
      enemyUnit2 = null;
    }

    private static void removeNodesExcept(int index)
    {
      // Keeps only the nodes whose id equals index.
      for(Actor node = entityHead2; node != null; node = node.nextNode)
        if(node.nodeId != index)
        {
          if(node.prevNode != null)
            node.prevNode.nextNode = node.nextNode;
          else
            entityHead2 = node.nextNode;
          if(node.nextNode != null)
            node.nextNode.prevNode = node.prevNode;
          else
            activeSpriteHead = node.prevNode;
        }
      enemyUnit2 = null;
    }

    private static void clearList()
    {
      if(entityHead2 == null)
        return;
      for(Actor node = entityHead2.nextNode; node != null; node = node.nextNode)
        node.prevNode = null;
      activeSpriteHead = null;
      entityHead2 = null;
      enemyUnit2 = null;
    }

    /**
     * Requires node2 to be node1.nextNode. The pair swaps order and the list ends are updated when
     * either sits at an end.
     */
    private static void swapNodes(Actor node1, Actor node2)
    {
      Actor beforeNode1 = node1.prevNode,
            afterNode2 = node2.nextNode;
      if(beforeNode1 != null)
        beforeNode1.nextNode = node2;
      else
        entityHead2 = node2;
      if(afterNode2 != null)
        afterNode2.prevNode = node1;
      else
        activeSpriteHead = node1;
      node2.prevNode = beforeNode1;
      node1.prevNode = node2;
      node1.nextNode = afterNode2;
      node2.nextNode = node1;
    }

    // Bubble-sorts the list by sort key 6, then by sort key 1.
    public static void sortList()
    {
        boolean sorted;
        do
        {
          sorted = true;
          Actor node = entityHead2;
          while(node != null && node.nextNode != null)
          {
            if(node.sortKeys[6] > node.nextNode.sortKeys[6])
            {
              sorted = false;
              swapNodes(node, node.nextNode);
              // Each swap restarts the scan from the head. The loop ends only after a full pass
              // with no swap, which is quadratic or worse on long lists.
              break;
            }
            if(node.sortKeys[6] == node.nextNode.sortKeys[6] && node.sortKeys[1] > node.nextNode.sortKeys[1])
            {
              sorted = false;
              swapNodes(node, node.nextNode);
              break;
            }
            node = node.nextNode;
          }
        } while(!sorted);
    }

}
