import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state is static and shared by every method, so each routine changes these fields in
 * place.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static int mainState;
    public static int subState;
    public static String statusText;
    public static int loadStep;
    public static Random random;
    public static int frameCounter;
    public static long startTime;
    public static String message;
    public static int scrollOffset;
    public static int selection;
    public static int delay;
    public static Actor player;
    public static int viewX;
    public static int hits;
    public static int cursorX;
    public static int viewY;
    public static int camFixedX;
    public static int camFixedY;
    public static int shakeTimer;
    public static int[] colorTable;
    public static int[] slotValues;
    public static int ambientLevel;
    public static Actor boss;
    public static int waveTimer;
    public static int spawnTimer;
    public static int bonusTimer;
    public static long startTime2;
    public static int pointerX;
    public static int pointerY;
    public static final int[] defaultPositions;
    public static Sprite hud;
    public static Sprite textPanel;
    public static int score;
    public static int cursorSlot;
    public static int deltaY;
    public static int[] hitFlags;
    public static int[] ammoReserve;
    public static int[] ammoCounts;
    public static int[] itemTypes;
    public static int[] ammoCounts2;
    public static int[] healthValues;
    public static int[] energyValues;
    public static int animFrame;
    public static int boardHeight;
    public static boolean hasResults;
    public static int infoPage;
    public static int facingSide;
    public static int activeSlot;
    public static int[] colorBuffer;
    public static int[] ammoMax;
    public static int frame;
    public static int gameMode;
    public static int difficulty;
    public static int currentMode;
    public static int cooldown;
    public static int tempSlot;
    public static Actor activeEntity;
    public static Actor currentDialog;
    public static Actor focusEntity;
    public static Actor bossEntity;
    public static Actor attackerUnit;
    public static Actor ammoEntity;
    public static Actor backButton;
    public static Actor enemyEntity;
    public static Actor controls;
    public static Actor keyObject;
    public static int[] bounds;
    public static byte[][] compressedLevels;
    public static int particleCount;
    public static int bonusTimer2;
    public static Sprite[] sprites;
    public static Image backgroundImage;
    public static String hintText;
    public static String subtitleText;
    public static int hoverIndex;
    public static int menuState;
    public static int[] flagBits;
    public static boolean overlayAllowed;
    public static boolean canContinue;
    public static boolean hasTutorial;
    public static int baseRate;
    public static int blinkTimer2;
    public static byte[] tileMap;
    public static byte[] collisionMap;
    public static int[][] modeTable;
    public static int bossHp;
    public static int fadeTarget;
    public static boolean isAlarmOn;
    public static boolean rightHeld;
    public static int[] lightPixels;
    public static Image shadowImage;
    public static boolean hasDifficultyTable;
    public static boolean overlayVisible;
    public static int listSize;
    public static int soundId;
    public static int[] buttonStates;
    public static int[] emptyRow;
    public static int[][] menuStack;
    public static int cursorIndex;
    public static final int[][] difficultyTable;
    public static Graphics screenGraphics;
    public static Graphics bufferGraphics;
    public static Image backgroundImage2;
    public static int dirtyFlags;
    public static int dirtyFlags2;
    public static int animFrame3;
    public static int difficulty2;
    public static int activeSlot3;
    public static boolean bossMode;
    public static Actor leftPanel;
    public static Actor rightPanel;
    public static Actor bottomPanel;
    public static Actor cursorMarker;
    public static String[][] dialogLines;
    public static Actor optionMenuCursor;
    public static int keyMask;
    public static Actor entityHead;
    public static Actor[] actors2;
    public static Actor altTarget;
    public static Actor fallbackTarget;
    public static byte[][] compressedTiles;

    /**
     * Folds the per-slot values into their running totals, then drops every actor reference. With
     * resetAll true, the level data (compressedLevels, tileMap, collisionMap) stays loaded. With
     * resetAll false, it is released.
     */
    private static void resetLevel(boolean resetAll) {
        for (int i = 0; i < 5; i++) {
            ammoCounts2[i] += hitFlags[i];
            healthValues[i] += ammoCounts[i];
            energyValues[i] += itemTypes[i];
        }

        animFrame += cursorSlot;
        boardHeight += deltaY;

        player = null;
        backButton = null;
        attackerUnit = null;
        activeEntity = null;
        altTarget = null;
        fallbackTarget = null;
        focusEntity = null;
        bossEntity = null;
        ammoEntity = null;
        keyObject = null;
        controls = null;
        boss = null;
        enemyEntity = null;
        message = null;
        currentDialog = null;

        for (int i = 0; i < actors2.length; i++) {
            actors2[i] = null;
        }

        releaseParticles();
        Actor.clearAll(resetAll);
        if (resetAll) {
            removeNodesExcept(11);
        } else {
            clearList();
        }

        if (!resetAll) {
            for (int i = 0; i < compressedLevels.length; i++) {
                compressedLevels[i] = null;
            }
            tileMap = null;
            collisionMap = null;
        }
    }

    private static void clearTiles() {
        sprites[9] = null;
        sprites[10] = null;
        sprites[12] = null;
        if (textPanel.frames != null) {
            for (int i = 0; i < textPanel.frameCount; i++) {
                textPanel.frames[i] = (short[][]) null;
            }
        }

        if (activeSlot3 == -1 && currentMode != 0) {
            sprites[13] = null;
            sprites[11] = null;
        } else {
            // The ternary avoids reading difficultyTable when currentMode is 0, so activeSlot3 may
            // be -1 only in that case.
            int mode = currentMode == 0 ? 7 : difficultyTable[activeSlot3][1];

            // Only frame difficulty2 of sprites[13] is kept.
            for (int i = 0; i < sprites[13].count(); i++) {
                if (i != difficulty2 && sprites[13].frames != null) {
                    sprites[13].frames[0][sprites[13].indexAt(i, 0)] = null;
                }
            }

            int keepIndex = difficulty2 == 1 ? 2 : 0;
            byte[] bytes = new byte[sprites[11].size];
            sprites[11].readInto(mode, 1, 1, bytes);

            for (int i = 0; i < sprites[11].frameCount; i++) {
                if (i != keepIndex) {
                    sprites[11].frames[i] = (short[][]) null;
                }
            }

            // A zero byte from readInto drops the matching image in the kept frame of sprites[11].
            for (int i = 0; i < bytes.length; i++) {
                if (bytes[i] == 0) {
                    sprites[11].frames[keepIndex][i] = null;
                }
            }
        }

        sprites[3] = null;
        sprites[55] = null;
        cursorMarker = null;
        bottomPanel = null;
        leftPanel = null;
        rightPanel = null;
        optionMenuCursor = null;
    }

    private static void setMode(int newMode) {
        currentMode = newMode;
        hasResults = false;

        if (currentMode == 0) {
            blinkTimer2 = 1;
        } else if (bossMode) {
            blinkTimer2 = difficultyTable[activeSlot3][9];
        } else if (newMode != 19) {
            baseRate = 0;
            blinkTimer2 = 0;
        }

        // The first eight calls hand out slots 0 to 7 in order. After that, the slot comes from
        // nextRandomPositive.
        int slot;
        if (hoverIndex >= 8) {
            slot = nextRandomPositive(8);
        } else {
            slot = hoverIndex;
            hoverIndex = slot + 1;
        }
        menuState = slot;

        if (menuState >= 1) {
            hintText = new StringBuffer().append(getText(338)).append("\n").append(getText(319 + (menuState - 1))).toString();
        } else {
            hintText = null;
        }

        subtitleText = null;
        // activeSlot3 < 15 keeps the text id within 341 to 355.
        if (menuStack[cursorIndex] != emptyRow && currentMode != 19 && bossMode && activeSlot3 < 15) {
            subtitleText = new StringBuffer().append(getText(337)).append("\n").append(getText(341 + activeSlot3).toUpperCase()).toString();
        }

        clearTempSlot();

        for (int i = 0; i < flagBits.length; i++) {
            flagBits[i] = 0;
        }

        // Bits 14 to 28 all fall in word 0, since i / 32 is 0 for each of them.
        for (int i = 14; i < 29; i++) {
            flagBits[i / 32] |= 1 << i % 32;
        }

        if (difficulty2 == 1) {
            flagBits[0] &= ~0x8000;
        }

        if (blinkTimer2 != 1) {
            flagBits[0] &= ~0x100000;
        }

        if (currentMode != 18) {
            // Clears bit 25 and leaves the rest.
            flagBits[0] &= 0xfdffffff;
        }

        flagBits[0] &= ~0x400000;

        // This runs after the default clears above, so a modeTable range can turn bits 15, 20, 22
        // or 25 back on. The per-mode clears below then override the range.
        for (int i = modeTable[difficulty2][0]; i < modeTable[difficulty2][0] + modeTable[difficulty2][1]; i++) {
            flagBits[i / 32] |= 1 << i % 32;
        }

        if (currentMode != 22) {
            flagBits[1] &= ~0x80;
            flagBits[1] &= ~0x40;
            flagBits[1] &= ~0x800;
        }

        if (currentMode != 10) {
            flagBits[1] &= ~0x10000;
        }

        if (currentMode != 21) {
            flagBits[1] &= ~0x20;
        }

        switch (currentMode) {
            case 4:
                flagBits[0] |= 0x400000;
                flagBits[1] &= ~0x20000;
                flagBits[1] &= ~0x40000;
                flagBits[1] &= ~0x200;
                flagBits[1] &= ~0x400;
                break;
            case 11:
                flagBits[0] &= ~0x4000;
                return;
            case 22:
                flagBits[0] &= ~0x4000;
                flagBits[0] &= ~0x100000;
                flagBits[1] &= ~0x200;
                flagBits[0] &= ~0x40000;
                return;
        }
    }

    private static void drawTitle() {
        sprites[2].draw(0, 88, 104, 0);
        screenGraphics.drawImage(backgroundImage, 0, 98, 0);

        // The text is shown for 5 of every 10 frames.
        if (frameCounter++ % 10 < 5) {
            textPanel.drawText(getText(246), 88, 104, 3);
        }

        sprites[9].draw(15, 88, 0xc9, 0);
        screenGraphics.drawImage(backgroundImage, 0, 15, 0);
        // statusText needs at least 30 characters here. scrollTitle rotates it without changing
        // its length.
        hud.drawText(statusText.substring(0, 30), 7, 17, 20);
    }

    private static void scrollTitle() {
        if (keyMask != 0) {
            if (textPanel.isDone()) {
                textPanel.setFrame(0);
            }

            // statusText and backgroundImage are dropped here, so drawTitle must not run after a
            // key is pressed.
            sprites[2] = null;
            setScreen(5);
            setLevelData(buttonStates, 1);
            statusText = null;
            backgroundImage = null;
            return;
        }

        // Each step moves the first character to the end, advancing the marquee every other
        // animFrame3 tick.
        if (animFrame3 % 2 == 0) {
            char first = statusText.charAt(0);
            statusText = new StringBuffer().append(statusText.substring(1, statusText.length())).append(first).toString();
        }
    }

    private static void loadResources() {
        frameCounter++;

        // The first call loads the base sprites and restarts frameCounter. The next screen follows
        // after 24 more calls.
        if (sprites[0] == null) {
            backgroundImage2 = Image.createImage(192, 208);
            bufferGraphics = backgroundImage2.getGraphics();
            loadResource("/su", true, -1L);
            sprites[1] = new Sprite();
            sprites[1].load(readResourceChunk(1), 0);
            sprites[1].setBounds(0, 0, -1, -1);
            sprites[0] = new Sprite();
            sprites[0].load(readResourceChunk(0), 0);
            sprites[0].setBounds(0, 0, -1, -1);
            frameCounter = 0;
        }

        if (frameCounter >= 24) {
            setTextBlob(0, readResourceChunk(3), compressedTiles[4]);
            hintText = getText(0);
            Sprite.rawData = readResourceChunk(5);
            sprites[0] = null;
            setScreen(2);
        }
    }

    private static void drawIntro() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, 208);

        sprites[0].draw(0, 88, 104, 0);
        // The clip's left edge moves 6 pixels per frame and its width shrinks to match, so less of
        // frame 1 is shown each frame.
        screenGraphics.setClip(6 * frameCounter, 89, 176 - 6 * frameCounter, 33);
        sprites[0].draw(1, 88, 104, 0);
        screenGraphics.setClip(0, 0, 176, 208);

        // Example: frameCounter 13 gives animation frame (13 >> 1) % 6 = 0.
        sprites[0].drawFrame(0, (frameCounter >> 1) % 6, 6 * frameCounter, 117, 0);

        if (frameCounter < sprites[0].frameSize(1)) {
            sprites[0].drawFrame(1, frameCounter, 88, 117, 0);
        }
    }

    private static void initWorld() {
        for (int i = 0; i < actors2.length; i++) {
            actors2[i] = null;
        }

        Actor.clearAll(true);
        dirtyFlags = -1;
        stopAllSounds();
        hasDifficultyTable = true;
        overlayVisible = false;
        backButton.posX = bossHp;
        backButton.posY = fadeTarget;
        Actor.roundCounter = 0;
        Actor.roundCounter2 = 0;

        for (Actor node = entityHead; node != null; node = node.next) {
            node.reset();
        }

        if (focusEntity != null) {
            focusEntity.setState(0);
            focusEntity.child = null;
        }

        // The light mask is built only once. Cells where distanceSquared exceeds 900 and (i + j)
        // is odd are opaque black (0xFF000000); all others are transparent.
        if (lightPixels == null) {
            int[] pixels = new int[900];

            for (int i = 0; i < 30; i++) {
                for (int j = 0; j < 30; j++) {
                    int dist = distanceSquared(j, i, 30, 30) - 900;
                    if ((j + i) % 2 != 0 && dist > 0) {
                        pixels[i * 30 + j] = -16777216;
                    } else {
                        pixels[i * 30 + j] = 0;
                    }
                }
            }

            lightPixels = pixels;
            int[] checker = createCheckerboard(16, 16, 1, -16777216);

            if (shadowImage == null) {
                shadowImage = Image.createRGBImage(checker, 16, 16, true);
            }
        }
    }

    /**
     * The pixels are ARGB. A cell gets color when (x + y) % 2 differs from parity, so any parity
     * other than 0 or 1 colors every cell.
     */
    private static int[] createCheckerboard(int width, int height, int parity, int color) {
        int[] result = new int[width * height];

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if ((x + y) % 2 != parity) {
                    result[y * width + x] = color;
                } else {
                    result[y * width + x] = 0;
                }
            }
        }

        return result;
    }

    public static void updateCamera() {
        hasDifficultyTable = false;
        // This saves backButton's world position. initWorld restores it from bossHp and
        // fadeTarget, because backButton is moved to a screen spot further down.
        bossHp = backButton.posX;
        fadeTarget = backButton.posY;

        byte tile = tileAt(bossHp, fadeTarget);
        currentDialog = null;

        for (Actor node = entityHead; node != null; node = node.next) {
            // 173056 is 416 squared. The first kind-26 node inside that range replaces the tile
            // taken from the map with its path[33].
            if (node.kind == 26 && scaledDistanceSquared(node.posX, node.posY, backButton.posX, backButton.posY) < 173056L) {
                currentDialog = node;
                currentDialog.tracking = true;
                tile = (byte) currentDialog.path[33];
                break;
            }
        }

        if (currentMode == 0 && difficulty == 7) {
            tile = 0;
        }

        // phase is path[28] * 64. The multiply runs before each divide so integer division loses
        // less. Example: path[28] = 3 gives phase 192; with a speed term of 10, hits = 10 * 192 /
        // 512 = 3.
        int phase = backButton.path[28] * 0x100 / 4;
        hits = Actor.speeds[2] * 2 / Actor.speedDivisor(2) * (phase & 0x1ff) / 0x200;

        // hits is scaled by 256 to match the shifted position units used elsewhere, such as 0x500.
        camFixedX = hits << 8;
        cursorX = 0;
        camFixedY = 0;

        loadLevelAt(tile);

        for (Actor node = entityHead; node != null; node = node.next) {
            if (node.kind == 2 || node.kind == 17 || node.kind == 26) {
                long dist;
                if ((dist = scaledDistanceSquared(node.posX, node.posY, backButton.posX, backButton.posY)) < 173056L) {
                    node.tracking = true;
                    node.update(phase);
                } else {
                    node.tracking = false;
                }
            }

            if (node.tracking && node.path != null) {
                node.posX = node.mapX(node.path[0]);
                node.posY = node.mapY(node.path[1]);
            }
        }

        // backButton is placed as a screen marker, mirrored to x = 171 when facingSide is 1 or
        // when hasTutorial is set.
        backButton.posX = 5;
        backButton.posY = 187;

        if (facingSide == 1 || hasTutorial) {
            backButton.posX = 176 - backButton.posX;
        }

        updateOverlay();
        canContinue = false;

        // Moves up to ammoMax[activeSlot] from the reserve into colorBuffer to reach the default.
        // Example: default 10, buffer 4, max 3 gives spent = 3, buffer 7 and max 0.
        int spent;
        if ((spent = defaultPositions[activeSlot] - colorBuffer[activeSlot]) > ammoMax[activeSlot]) {
            spent = ammoMax[activeSlot];
        }

        colorBuffer[activeSlot] += spent;
        ammoMax[activeSlot] -= spent;
        tick();
    }

    private static void updateGame3() {
        frameCounter++;

        if (currentMode != -1) {
            frame++;
        }

        if (frame % 8 == 0) {
            dirtyFlags2 |= 2;
        }

        if (isIdle()) {
            // 12288 sets bits 12 and 13.
            dirtyFlags |= 12288;
        }

        if (currentMode != -1) {
            handleInfoKey();
        }

        int target;
        if (bossMode) {
            target = difficultyTable[activeSlot3][12] + difficultyTable[activeSlot3][13] + difficultyTable[activeSlot3][11];
        } else {
            target = 10;
        }

        int lane;
        // The fill stops early when chooseLane returns -1. On screen 3, bit 1 of the lane is
        // cleared.
        while (Actor.enemyCount + Actor.enemyCount2 < target && (lane = chooseLane(2)) != -1) {
            if (getCurrentScreen() == 3) {
                lane &= -3;
            }

            Actor actor = spawnEntity(2, -1, -1, lane);

            // The position is drawn again until it falls outside the 173056 range of backButton.
            // If no point in the box qualifies, this loop never ends.
            do {
                actor.posX = randomInRange(0x500, 0xab00);
                actor.posY = randomInRange(0x1a00, 0xb000);
            } while (scaledDistanceSquared(actor.posX, actor.posY, backButton.posX, backButton.posY) < 173056L);

            actor.tracking = false;
            actor.reset();
        }

        if (difficulty2 != 0) {
            int limit;
            if (bossMode) {
                limit = difficultyTable[activeSlot3][14];
            } else {
                limit = 4;
            }

            // This loop ends only once Actor.guardCount reaches limit.
            while (Actor.guardCount < limit) {
                Actor actor = spawnEntity(17, -1, -1, 0);

                do {
                    actor.posX = randomInRange(0x500, 0xab00);
                    actor.posY = randomInRange(0x1a00, 0xb000);
                } while (scaledDistanceSquared(actor.posX, actor.posY, backButton.posX, backButton.posY) < 173056L);

                actor.tracking = false;
                actor.reset();
            }
        }

        // 0x14020 tests key bits 5, 14 and 16.
        if ((keyMask & 0x14020) != 0 && overlayAllowed && !overlayVisible && (isAlarmOn || rightHeld) && delay == 0 && currentMode != -1 && cooldown < 0) {
            bounds[0] = (backButton.posX - 6656 - 0) / 5;
            bounds[1] = (backButton.posY - 6656 - 5376) / 5;
            bounds[2] = (45056 - (backButton.posX + 6656)) / 5;
            bounds[3] = (46336 - (backButton.posY + 6656)) / 5;
            bounds[0] = bounds[0] < 0 ? 0 : bounds[0];
            bounds[1] = bounds[1] < 0 ? 0 : bounds[1];
            // bounds[2] and bounds[3] are built from the already clamped bounds[0] and bounds[1],
            // so these four lines must stay in this order. Example: posX 20000 gives bounds[0] =
            // (20000 - 6656) / 5 = 2668 and a raw bounds[2] = (45056 - 26656) / 5 = 3680, stored
            // as 2668 + 3680 = 6348.
            bounds[2] = bounds[2] < 0 ? 0 : bounds[0] + bounds[2];
            bounds[3] = bounds[3] < 0 ? 0 : bounds[1] + bounds[3];
            bonusTimer2 = 0;
            overlayVisible = true;
            // On the frame the overlay opens, actors do not step and HUD updates are skipped.
            return;
        }

        rightHeld = false;

        if (!overlayVisible) {
            if (currentMode != -1 && cooldown < 0) {
                backButton.step();

                // gameMode is tested on every pass, so a step that changes gameMode ends the walk
                // partway through the list.
                for (Actor node = entityHead; node != null && gameMode == 13; node = node.next) {
                    node.step();
                }
            }

            updateGame2();
        } else {
            // The test reads the value before the increment, so the overlay stays up for 16 frames
            // before the camera is rebuilt.
            if (bonusTimer2++ >= 15) {
                bonusTimer2 = 0;
                overlayVisible = false;
                updateCamera();
                setScreen(14);
            }
        }

        updateHud();
        updateSlide();
    }
}
