import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int tickCount;
    public static boolean running;
    public static int keyState;
    public static int keyRepeat;
    public static int lastKeyCode;
    public static boolean soundOn;
    public static boolean vibraOn;
    public static int frameCounter;
    public static String statusText;
    public static String dialogText;
    public static int menuIndex;
    public static int menuScroll;
    public static int menuSize;
    public static int paused;
    public static Actor scoringActor;
    public static int scrollX;
    public static int scrollY;
    public static int enemyCount;
    public static int waveTimer;
    public static int levelTimer;
    public static int lives;
    public static boolean gameOver;
    public static boolean levelWon;
    public static boolean inputLocked;
    public static int selectedItem;
    public static long startTime;
    public static Sprite hud;
    public static Sprite textPanel;
    public static int count;
    public static int remaining;
    public static int level;
    public static int[] itemTypes;
    public static int[] itemCounts;
    public static int cursorX;
    public static int cursorY;
    public static int bonusLevel;
    public static int dialogFlag;
    public static int bonusTime;
    public static int hintX;
    public static int hintY;
    public static int hintTimer;
    public static int hintType;
    public static int timer3;
    public static int selectedLevel;
    public static int key2;
    public static boolean[] levelUnlocked;
    public static int missCount;
    public static int gameMode;
    public static int menuState;
    public static Actor focusEntity;
    public static Actor player;
    public static Actor backButton;
    public static int[] zoomSteps;
    public static Sprite[] fonts;
    public static int bonusSpeed;
    public static int bonusTimer2;
    public static Sprite[] sprites;
    public static Sprite spareFrame;
    public static boolean hintsEnabled;
    public static int mapWidth;
    public static int mapHeight;
    public static byte[] tileMap;
    public static byte[] collisionMap;
    public static boolean hintPending;
    public static boolean altHintPending;
    public static int[] lightPixels;
    public static Image shadowImage;
    public static int[] clipRect;
    public static boolean overlayVisible;
    public static boolean paused3;
    public static int pendingLevel;
    public static Actor[] actors;
    public static int actorCount;
    public static boolean feverMode;
    public static int bestTime2;
    public static int levelsWon;
    public static int key;
    public static int bonusTime2;
    public static int bestKills;
    public static final int[] waveDelays;
    public static int pauseTicks;
    public static int bestWaveKills;
    public static int currentWaveKills;
    public static int[] optionsMenu;
    public static int[] currentMenu;
    public static int bannerType;
    public static int bonusTimer;
    public static int animationTick;
    public static int detail;
    public static int subDetail;
    public static int[] otherGameMode;
    public static int[][] menuData;
    public static int[] actionMode;
    public static int lastKeyWasRepeat;
    public static int helpX;
    public static int helpY;
    public static final int[][] otherTable;
    public static Graphics screenGraphics;
    public static Graphics bufferGraphics;
    public static Image backgroundImage2;
    public static int dirtyFlags;
    public static int dirtyFlags2;
    public static int morphCol;
    public static boolean balancedSpawns;
    public static int keysPressed;
    public static Actor entityHead;
    public static Actor newestActor;

    /**
     * Render the playing screen: header, tile map, footer legend, the light
     * around the hero and all actors. Static parts are drawn into the
     * off-screen buffer when one exists and then copied to the screen.
     */
    private static void renderWorld() {
        Graphics previousGraphics = screenGraphics;
        if (backgroundImage2 != null) {
            screenGraphics = bufferGraphics;
            Sprite.bindGraphics(screenGraphics);
        } else if (gameMode != 12 || (dirtyFlags & 0x3000) != 0) {
            dirtyFlags2 |= 0x800;
            dirtyFlags |= 0x3000;
        }
        if (gameMode != 14) {
            setClipRegion(screenGraphics, 0, 0, 176, 208);
        }
        if ((dirtyFlags2 & 2) != 0) {
            // -16777216 is opaque black.
            screenGraphics.setColor(-16777216);
            screenGraphics.fillRect(0, 0, 176, 19);
            drawSeparator(screenGraphics, 19, -40928, -1129114);
            paintTimer(screenGraphics);
            paintStatusLine();
            dirtyFlags2 &= ~2;
        }
        int x = 0;
        int y = 21;
        if ((dirtyFlags2 & 0x800) != 0) {
            setClipRegion(screenGraphics, 0, 0, 176, 208);
            for (int row = 0; row < mapHeight; row++) {
                for (int col = 0; col < mapWidth; col++) {
                    int index = row * mapWidth + col;
                    spareFrame.drawFrame(tileMap[index] & 0xff, x, y, 0);
                    if (shadowImage != null) {
                        screenGraphics.drawImage(shadowImage, x, y, 0);
                    }
                    x += 16;
                }
                y += 16;
                // Back to column 0 for the next row.
                x -= mapWidth * 16;
            }
            dirtyFlags2 &= ~0x800;
        }
        if ((dirtyFlags2 & 1) != 0) {
            screenGraphics.setColor(-16777216);
            screenGraphics.fillRect(0, 183, 176, 25);
            drawSeparator(screenGraphics, 181, -1129114, -40928);
            // Key legend in the footer, not shown on screen 15.
            if (gameMode != 15) {
                hud.drawText(getText(233), 38, 194, 6);
                sprites[26].drawFrame(15, 33, 194, 0);
                hud.drawText(getText(234), 106, 194, 6);
                sprites[26].drawFrame(16, 101, 194, 0);
                hud.drawText(getText(235), 38, 203, 6);
                sprites[26].drawFrame(13, 33, 203, 0);
                hud.drawText(getText(236), 106, 203, 6);
                sprites[26].drawFrame(14, 101, 203, 0);
            }
            dirtyFlags2 &= ~1;
        }
        // The buffer is finished. Drawing goes back to the real screen before the copy and the
        // per-frame passes.
        if (backgroundImage2 != null) {
            screenGraphics = previousGraphics;
            Sprite.bindGraphics(screenGraphics);
        }
        if ((dirtyFlags & 0x3000) != 0 && backgroundImage2 != null) {
            setClipRegion(screenGraphics, 0, 0, 176, 208);
            screenGraphics.drawImage(backgroundImage2, 0, 0, 0);
        }
        if ((dirtyFlags & 0x1000) != 0) {
            // Redraw only the tiles under the 58x58 square around the hero.
            clipRect[0] = (backButton.x >> 8) - 29;
            clipRect[1] = (backButton.y >> 8) - 29;
            clipRect[2] = (backButton.x >> 8) + 29;
            clipRect[3] = (backButton.y >> 8) + 29;
            setClipRegion(screenGraphics, clipRect[0], clipRect[1], 58, 58);
            int tileX = 0;
            int tileY = 21;
            for (int row = 0; row < mapHeight; row++) {
                for (int col = 0; col < mapWidth; col++) {
                    // The tile box is {left, top, right, bottom}, the same layout as clipRect.
                    if (Actor.intersects(new int[]{tileX, tileY, tileX + 16, tileY + 16}, clipRect)) {
                        int index = row * mapWidth + col;
                        spareFrame.drawFrame(tileMap[index] & 0xff, tileX, tileY, 0);
                    }
                    tileX += 16;
                }
                tileY += 16;
                tileX = 0;
            }
            dirtyFlags &= ~0x1000;
        }
        if ((dirtyFlags & 0x2000) != 0) {
            setClipRegion(screenGraphics, 0, 21, 176, 160);
            int heroX = backButton.x >> 8;
            int heroY = backButton.y >> 8;
            if (lightPixels != null) {
                // One quarter of the light disc, mirrored into the other three.
                int left = heroX - 29 & ~1;
                int top = heroY - 29 & ~1;
                DirectGraphics directGraphics = DirectUtils.getDirectGraphics(screenGraphics);
                directGraphics.drawPixels(lightPixels, true, 0, 30, left, top, 30, 30, 0, 8888);
                directGraphics.drawPixels(lightPixels, true, 0, 30, left + 29, top, 30, 30, 8192, 8888);
                directGraphics.drawPixels(lightPixels, true, 0, 30, left, top + 29, 30, 30, 16384, 8888);
                directGraphics.drawPixels(lightPixels, true, 0, 30, left + 29, top + 29, 30, 30, 180, 8888);
            }
            // Cleared every frame, so the hint below only shows when something sets it again
            // before the check.
            hintPending = false;
            for (Actor actor = entityHead; actor != null; actor = actor.next) {
                actor.draw();
            }
            if (gameMode != 14) {
                backButton.draw();
            }
            // frameCounter & 2 blinks the hint, on for two frames and off for two. A y above 32256
            // (pixel 126) moves the text to the top so it does not cover the hero.
            if (hintPending && hintsEnabled && (frameCounter & 2) != 0 && !overlayVisible) {
                textPanel.setFont(4);
                textPanel.drawText(getText(237), 88, backButton.y > 32256 ? 36 : 166, 3);
            } else if (altHintPending && hintsEnabled && (frameCounter & 2) != 0 && !overlayVisible) {
                textPanel.setFont(4);
                textPanel.drawText(getText(238), 88, backButton.y > 32256 ? 36 : 166, 3);
            }
            if (overlayVisible && gameMode == 13) {
                // Red and white alternate every two ticks while bonusTimer2 is above 5; otherwise
                // the frame is white.
                screenGraphics.setColor(bonusTimer2 > 5 && (bonusTimer2 & 2) != 0 ? 16711680 : 16777215);
                if (bonusTimer2 > 5) {
                    // 6656 is 26 pixels in fixed point, so the 52x52 square is centred on the
                    // hero.
                    screenGraphics.drawRect(backButton.x - 6656 >> 8, backButton.y - 6656 >> 8, 52, 52);
                } else {
                    // At bonusTimer2 0 this is the whole play area, 176x160 at y 21. Each step
                    // shrinks it by zoomSteps/256 pixels per side.
                    screenGraphics.drawRect(0 + (bonusTimer2 * zoomSteps[0] >> 8),
                            21 + (bonusTimer2 * zoomSteps[1] >> 8),
                            176 - (bonusTimer2 * zoomSteps[2] >> 8),
                            160 - (bonusTimer2 * zoomSteps[3] >> 8));
                }
            }
            dirtyFlags &= ~0x2000;
        }
        setClipRegion(screenGraphics, 0, 0, 176, 208);
        if (hasMenuIcon()) {
            sprites[1].drawFrame(0, 2, 206, 0);
        }
        paintOverlay();
        if ((dirtyFlags & 0x400) != 0) {
            paintPopup();
            dirtyFlags &= ~0x400;
        }
        paintNotices();
        paintPointer();
    }

    // Wipe between the game and the menu: frame 10 swaps the screens (or
    // loads the pending level), frame 21 finishes on the new screen.
    private static void updateTransition() {
        frameCounter++;
        // If paused3 is set (enterLevel sets it), the pending level loads and the visible side
        // stays. Otherwise the wipe just swaps sides.
        if (frameCounter == 10) {
            if (!paused3) {
                overlayVisible = !overlayVisible;
            } else {
                loadLevel(pendingLevel);
                paused3 = false;
            }
            if (overlayVisible) {
                // All bits set forces every part of the game screen to repaint after the swap.
                dirtyFlags2 |= 0xffffffff;
            }
            frameCounter = 10;
        } else if (frameCounter == 21) {
            resetInput();
            if (overlayVisible) {
                setScreen(13);
            } else {
                setScreen(11);
            }
        }
        if (overlayVisible) {
            // On the game side every part repaints each frame while the borders move.
            dirtyFlags = -1;
        } else {
            dirtyFlags |= 0x200;
        }
        // The game keeps updating under the wipe only when menuState is 0.
        if (menuState == 0) {
            updateGame2();
        }
        updateSlide();
    }

    // Black borders close in from all four edges, then open again.
    private static void drawTransition() {
        int wipeX = 0;
        int wipeY = 0;
        if (frameCounter < 10) {
            // Frames 0-9 close the borders to half the screen, 88 by 104, so the screen is fully
            // covered at frame 9. Frames 10-19 open them again, and from 20 on nothing is drawn.
            // Frame 4 gives 44 and 52.
            wipeX = (frameCounter + 1) * 88 / 10;
            wipeY = (frameCounter + 1) * 104 / 10;
        } else if (frameCounter < 20) {
            wipeX = (20 - frameCounter - 1) * 88 / 10;
            wipeY = (20 - frameCounter - 1) * 104 / 10;
        }
        if (overlayVisible) {
            renderWorld();
        } else {
            renderMenu();
        }
        setClipRegion(screenGraphics, 0, 0, 176, 208);
        screenGraphics.setColor(-16777216);
        screenGraphics.fillRect(0, 0, 176, wipeY);
        screenGraphics.fillRect(0, 0, wipeX, 208);
        screenGraphics.fillRect(0, 208 - wipeY, 176, wipeY);
        screenGraphics.fillRect(176 - wipeX, 0, wipeX, 208);
        paintOverlay();
    }

    // ── Tile collision ────────────────────────────────────────────────────

    private static byte tileAt(int px, int py) {
        // The map's pixel origin is (0,21), matching renderWorld. Any point whose row*width+col
        // falls outside the map returns 0. collisionMap is indexed by tile id, so it needs an
        // entry for every id used in tileMap.
        int tileX = ((px >> 8) - 0) / 16;
        int tileY = ((py >> 8) - 21) / 16;
        int index = tileY * mapWidth + tileX;
        if (index >= 0 && index < mapWidth * mapHeight) {
            int tile = tileMap[index] & 0xff;
            return (byte) (collisionMap[tile] & 0xff);
        }
        return 0;
    }

    // ── Spawn ─────────────────────────────────────────────────────────────

    private static int chooseLane(int laneMode) {
        int[] laneCounts = new int[4];
        for (Actor actor = entityHead; actor != null; actor = actor.next) {
            if (actor.type == 2) {
                laneCounts[actor.getLane()]++;
            }
        }
        // Only laneMode 2 chooses a lane; -1 means no spawn.
        if (laneMode == 2) {
            if (balancedSpawns) {
                // Balanced spawns fill lane 1 first, then lanes 2 and 3 together (reported as 3),
                // then lane 0. Each lane fills up to its cap in otherTable[morphCol], and -1 is
                // returned when all are full.
                if (laneCounts[1] < otherTable[morphCol][12]) {
                    return 1;
                }
                if (laneCounts[2] + laneCounts[3] < otherTable[morphCol][13]) {
                    return 3;
                }
                if (laneCounts[0] < otherTable[morphCol][11]) {
                    return 0;
                }
                return -1;
            }
            return nextRand(4);
        }
        return -1;
    }

    /**
     * The level is loaded only at frame 10 of the transition on screen 14, once the screen is
     * covered.
     */
    private static void enterLevel(int levelId) {
        if (player != null) {
            player.setSpeed(0);
        }
        setScreen(14);
        paused3 = true;
        pendingLevel = levelId;
    }

    private static void handleStatsKeys() {
        if (paused == 0) {
            if ((keysPressed & 0x14020) != 0) {
                dialogText = null;
                closeDialog();
                return;
            }
            if ((keysPressed & 0x8000) != 0) {
                pushState();
                setScreen(15);
                setLevelData(optionsMenu, 2);
                return;
            }
        } else {
            handleMenuKeys();
        }
    }

    private static void drawStats() {
        renderStatsBackground();
        if (paused != 0) {
            return;
        }

        drawPanel(screenGraphics, 0, 104, 13, 13, 120);

        int y = 62;
        drawStatRow(y, 252, "" + count); y += 12;
        // Guards against count 0. With 20 in total and 5 left, this shows 75%.
        int pct = count != 0 ? (count - remaining) * 100 / count : 0;
        drawStatRow(y, 187, "" + pct + "%"); y += 12;
        drawStatRow(y, 256, formatWithUnit(key2)); y += 12;
        drawStatRow(y, 173, "" + bestWaveKills); y += 12;
        drawStatRow(y, 174, formatWithUnit(bestKills));
    }

    // ── Level / game flow ─────────────────────────────────────────────────

    private static void updateSpawns2() {
        if (currentWaveKills > bestWaveKills) {
            bestWaveKills = currentWaveKills;
        }
        // A win is checked first, so reaching the target and the miss limit in the same tick
        // counts as a win. Only a win saves.
        if (key2 >= key) {
            if (key2 >= bestKills) {
                bestKills = key2;
            }
            levelsWon++;
            showBanner(195, 104, 38, 7);
            saveGameData();
            setScreen(25);
        } else if (missCount >= bonusTime2) {
            showBanner(196, 104, 38, 7);
            setScreen(25);
        }
        // dialogFlag is tested before the post-decrement, so fever ends on the tick it reads 0.
        // resetWave then clears feverMode and sets dialogFlag to 120, so the next test also runs
        // this tick and leaves it at 119.
        if (feverMode && dialogFlag-- == 0) {
            resetWave();
            addMessage(getText(170), 88, 104, 1, 24, true);
        }
        if (!feverMode && dialogFlag-- <= 0) {
            // Turn two random free actors into pickups aimed at a free peer
            // of the same lane.
            for (int pick = 0; pick < 2; pick++) {
                // Draws random actors until one has neither 0x200 nor 0x800 set, at most five
                // times. attempts must still be above 0 for the pick to go ahead.
                int attempts = 5;
                int idx;
                do {
                    idx = nextRand(actorCount);
                    attempts--;
                } while (((actors[idx].flags & 0x200) != 0 || (actors[idx].flags & 0x800) != 0) && attempts > 0);
                if (attempts > 0) {
                    int peer1 = -1;
                    int peer2 = -1;
                    for (int i = 0; i < actorCount; i++) {
                        if ((actors[i].flags & 0x200) == 0 && (actors[i].flags & 0x800) == 0 && i != idx
                                && actors[i].data[6] == actors[idx].data[6]) {
                            if (peer1 != -1) {
                                peer2 = i;
                                break;
                            }
                            peer1 = i;
                        }
                    }
                    // With no free peer in the lane the whole method returns. That skips the
                    // dialogFlag reload and the bonusTime countdown, so the pickup is tried again
                    // next tick.
                    if (peer1 == -1) {
                        return;
                    }
                    // With only one peer, both choices land on it.
                    if (peer2 == -1) {
                        peer2 = peer1;
                    }
                    short[] payload = {-1, -1, (short) (actors[idx].data[0] >> 8),
                            (short) ((actors[idx].data[1] >> 8) + 1), 39,
                            -1, -1, -1, 0, 0, 7, (short) actors[idx].data[6]};
                    new Actor(payload);
                    // The code treats newestActor as the actor just constructed. It takes data[14]
                    // from the actor it replaces.
                    newestActor.data[14] = actors[idx].data[14];
                    recycleActor(idx);
                    newestActor.setDirection(newestActor.data[13], newestActor.mirrored);
                    int recipient = nextRand(100) < 50 ? peer1 : peer2;
                    newestActor.partner = actors[recipient];
                    // 0x800 keeps both actors out of later picks until releaseActor clears it.
                    actors[idx].flags |= 0x800;
                    actors[recipient].flags |= 0x800;
                }
            }
            dialogFlag = 120;
        } else if (bonusLevel-- <= 0) {
            for (int copy = 0; copy < 2; copy++) {
                int slot;
                if (bonusTime <= 0) {
                    // Finds the first actor with 0x400 set and 0x800 clear; if none is found the
                    // slot is -1.
                    for (slot = 0; slot < actorCount
                            && ((actors[slot].flags & 0x400) == 0 || (actors[slot].flags & 0x800) != 0); slot++) {
                    }
                    if (slot == actorCount) {
                        slot = -1;
                    }
                } else {
                    int attempts = 5;
                    do {
                        slot = nextRand(actorCount);
                        attempts--;
                    } while (((actors[slot].flags & 0x800) != 0 || (actors[slot].flags & 0x100) != 0) && attempts > 0);
                    if (attempts <= 0) {
                        slot = -1;
                    }
                }
                if (slot != -1) {
                    int lane = actors[slot].data[6];
                    short[] payload = {-1, -1, (short) (actors[slot].data[0] >> 8),
                            (short) ((actors[slot].data[1] >> 8) + 1), 39, -1,
                            -1, -1, 0, 0, 7, (short) lane};
                    Actor clone = new Actor(payload);
                    newestActor.data[14] = actors[slot].data[14];
                    recycleActor(slot);
                    newestActor.setDirection(newestActor.data[13], newestActor.mirrored);
                    actors[slot].flags |= 0x800;
                    // While bonusTime is 0 or less, one clone gets a chaser and the loop stops.
                    // For the next 240 ticks, picks are random instead.
                    if (bonusTime <= 0) {
                        // Send a chaser in from the screen edge opposite the clone.
                        int edgeX = (clone.flags & 1) == 0 ? 176 : 0;
                        short[] chaserPayload = {-1, -1, (short) (Actor.tileToX(edgeX, lane) >> 8),
                                (short) (Actor.tileToY(0, lane) >> 8), 43, -1, -1, -1,
                                0, 0, 8, (short) lane};
                        new Actor(chaserPayload);
                        newestActor.partner = clone;
                        clone.partner = newestActor;
                        bonusTime = 240;
                        break;
                    }
                }
            }
            bonusLevel = feverMode ? 2 : 40;
        }
        // Falls every tick that gets here, so it drops below 0 and turns the chaser path back on.
        bonusTime--;
    }

    /**
     * There is no bounds check, so actors must have room for another entry.
     */
    private static void addActor(short[] spawnData) {
        actors[actorCount] = new Actor(spawnData);
        // Bit 0x10 of spawnData[9] spawns the actor disabled. Otherwise flag 4 is set, which
        // recycleActor clears only for enabled actors.
        if ((spawnData[9] & 0x10) != 0) {
            actors[actorCount].enabled = false;
        } else {
            actors[actorCount].flags |= 4;
        }
        actorCount++;
    }

    public static void recycleActor(int index) {
        if (actors[index].enabled) {
            actors[index].flags &= ~4;
            actors[index].setAnimation(actors[index].data[14] == 0 ? 24 : 11);
            actors[index].mirrored = false;
        }
    }

    public static void releaseActor(int index) {
        actors[index].setAnimation(actors[index].data[14] == 0 ? 25 : 12);
        actors[index].mirrored = false;
        actors[index].flags &= ~0x800;
    }

    public static int findNearestActor(int x, int y, int lane) {
        // 30976 is 176 squared. Only actors in the same lane that are strictly closer than that
        // count; otherwise the result is -1.
        int best = 30976;
        int found = -1;
        for (int i = 0; i < actorCount; i++) {
            int distance = distanceSquared(x, y, actors[i].x, actors[i].y);
            if (distance < best && lane == actors[i].data[6]) {
                best = distance;
                found = i;
            }
        }
        return found;
    }

    // ── Wave logic ────────────────────────────────────────────────────────

    public static void advanceWave() {
        // The bonus is read before pauseTicks advances, so the first kill scores waveDelays[0].
        // Tier 4 adds the bonus twice. In fever mode pauseTicks stays put.
        int bonus = waveDelays[pauseTicks];
        currentWaveKills++;
        key2 += bonus;
        addMessage(formatWithUnit(bonus), scoringActor.x, scoringActor.y, -4, 12, false);
        if (!feverMode) {
            if (pauseTicks == 2) {
                addMessage(getText(166), 88, 104, 1, 24, true);
                timer3 = 512;
            } else if (pauseTicks == 4) {
                key2 += bonus;
                addMessage(getText(168), 88, 104, 1, 24, true);
                bonusTime2 += 80;
                bonusSpeed = 2;
            } else if (!feverMode && pauseTicks == 6) {
                addMessage(getText(169), 88, 104, 1, 24, true);
                feverMode = true;
                bonusLevel = 2;
                dialogFlag = 80;
            }
            // Caps the tier at the last entry of waveDelays.
            if (pauseTicks < waveDelays.length - 1) {
                pauseTicks++;
            }
        }
        bestTime2++;
    }

    private static void resetWave() {
        if (currentWaveKills > bestWaveKills) bestWaveKills = currentWaveKills;
        currentWaveKills = 0;
        pauseTicks = 0;
        timer3 = 256;
        bonusSpeed = 1;
        feverMode = false;
        bonusLevel = 40;
        dialogFlag  = 120;
    }

    private static void endWave() {
        if (currentWaveKills > bestWaveKills) bestWaveKills = currentWaveKills;
        currentWaveKills = 0;
        // Losing a combo past tier 2 resets everything, fever included. Before that it only drops
        // back to tier 0.
        if (pauseTicks > 2) {
            resetWave();
            addMessage(getText(172), 88, 104, 1, 24, true);
            return;
        }
        pauseTicks = 0;
    }

    private static void pushState() {
        // The stack index starts at -1 after clearStates, so the first push uses slot 0. No upper
        // bound is checked.
        lastKeyWasRepeat++;
        otherGameMode[lastKeyWasRepeat] = gameMode;
        menuData[lastKeyWasRepeat] = currentMenu;
        actionMode[lastKeyWasRepeat] = bannerType;
        // The new screen starts with the selection on entry 1.
        bonusTimer = 1;
        bannerType = 1;
        frameCounter = 0;
    }

    private static void popState() {
        // Popping an empty stack does nothing.
        if (lastKeyWasRepeat < 0) return;
        setScreen(otherGameMode[lastKeyWasRepeat]);
        setLevelData(menuData[lastKeyWasRepeat], actionMode[lastKeyWasRepeat]);
        lastKeyWasRepeat--;
    }

    private static void clearStates()                   { lastKeyWasRepeat = -1; }

    /** State-stack push + setLevelData fresh-screen convenience. */
    private static void setLevel(int[] d) {
        pushState();
        setLevelData(d, 1);
        dirtyFlags2 = ~0;
    }

    /**
     * Menu layout: [0] holds the title text id in its low 16 bits (58 means none), [1..length-3]
     * are entries, and the last two are helpX and helpY. Bit 0x20000 hides an entry and 0x80000
     * disables it.
     */
    private static void setLevelData(int[] d, int action) {
        if (gameMode == 5 || gameMode == 15)
            dirtyFlags2 = ~0;

        currentMenu = d;
        bonusTimer = action;
        bannerType = action;
        animationTick = 3;
        detail = 0;
        subDetail = 0;
        // detail counts visible entries; subDetail counts those that are also enabled.
        for (int i = 1; i <= currentMenu.length - 3; i++) {
            if ((currentMenu[i] & 0x20000) == 0) {
                detail++;
                if ((currentMenu[i] & 0x80000) == 0) {
                    subDetail++;
                }
            }
        }

        // Move the selection off hidden and disabled entries.
        if (subDetail > 0) {
            // This loop needs at least one selectable entry, or it would never stop. It wraps from
            // the last entry back to 1.
            while ((currentMenu[bannerType] & 0xa0000) != 0) {
                bannerType++;
                bonusTimer++;
                if (bannerType > currentMenu.length - 3) {
                    bannerType = 1;
                    bonusTimer = 1;
                }
            }
        }
        helpX = currentMenu[currentMenu.length - 2];
        helpY = currentMenu[currentMenu.length - 1];
    }

    private static void clearHud() {
        screenGraphics.setColor(-16777216);
        screenGraphics.fillRect(0, 187, 176, 21);
    }

    // Labels 50-52 are shown as icons, 58 means no label.
    private static void drawSoftKeys(int rightLabel, int leftLabel) {
        // The hud font is restored at the end so callers keep theirs.
        int previousFont = hud.font;
        hud.setFont(2);
        int leftIcon = -1;
        if (leftLabel != 58) {
            switch (leftLabel) {
                case 50:
                    if (gameMode != 15) {
                        leftIcon = 4;
                        break;
                    }
                    leftIcon = 4;
                    break;
                case 51:
                    leftIcon = 3;
                    break;
                case 52:
                    leftIcon = 6;
                    break;
                default:
                    break;
            }
            if (leftIcon != -1) {
                sprites[1].drawFrame(leftIcon, 8, 206, 0);
            } else {
                hud.drawText(getText(leftLabel), 1, 208, 36);
            }
        }
        int rightIcon = -1;
        if (rightLabel != 58) {
            switch (rightLabel) {
                case 50:
                    if (gameMode != 15) {
                        rightIcon = 4;
                        break;
                    }
                    rightIcon = 4;
                    break;
                case 51:
                    rightIcon = 3;
                    break;
                case 52:
                    rightIcon = 6;
                    break;
                default:
                    break;
            }
            if (rightIcon != -1) {
                sprites[1].drawFrame(rightIcon, 168, 206, 0);
            } else {
                hud.drawText(getText(rightLabel), 175, 208, 40);
            }
        }
        hud.setFont(previousFont);
    }

    private static void drawMenuItems(int alignment) {
        // Alignment 8 gives a right column at 161, 4 a left column at 23, and anything else
        // centres at 88.
        int itemX = alignment == 8 ? 161 : alignment == 4 ? 23 : 88;
        // For example, 3 visible rows of height 10 with gap 2 give 34, so rows start at y 94,
        // centred on 111.
        int totalHeight = (detail - 1) * (textPanel.lineGap + textPanel.getHeight()) + textPanel.getHeight();
        // On screen 15 the title sits above the list and takes two lines plus a gap. Elsewhere it
        // is drawn at the top, at y 16.
        if ((currentMenu[0] & 0xffff) != 58 && gameMode == 15) {
            totalHeight += 2 * textPanel.getHeight() + textPanel.lineGap;
        }
        int itemY = 111 - totalHeight / 2;
        if ((currentMenu[0] & 0xffff) != 58) {
            if (gameMode == 15) {
                textPanel.setFont(4);
                textPanel.drawStyledText(getMenuText(currentMenu[0] & 0xffff), 88, itemY, 17);
                itemY += 2 * textPanel.getHeight() + textPanel.lineGap;
            } else {
                String title = getMenuText(currentMenu[0] & 0xffff);
                textPanel.setFont(3);
                textPanel.drawStyledText(title.toUpperCase(), 88, 16, 3);
            }
        }
        int lastItem = currentMenu.length - 3;
        int row = 0;
        for (int i = 1; i <= lastItem; i++) {
            int entry = currentMenu[i];
            if ((entry & 0x20000) == 0) {
                int font;
                // Flag 0x10000 selects font 2, 0x40000 font 3, and plain entries use font 4.
                if ((entry & 0x10000) != 0) {
                    font = 2;
                } else if ((entry & 0x40000) != 0) {
                    font = 3;
                } else {
                    font = 4;
                }
                textPanel.setFont(font);
                textPanel.drawText(getMenuText(entry & 0xffff), itemX,
                        itemY + row * (textPanel.lineGap + textPanel.getHeight()),
                        alignment == 8 ? 24 : alignment == 4 ? 20 : 17);
                row++;
            }
        }
    }
}
