import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static int level;
    public static int score;
    public static boolean canRepeat;
    public static boolean canDraw;
    public static int frameCounter;
    public static String subtitle1;
    public static String subtitle2;
    public static int titleY;
    public static int titleOffset;
    public static int centerX;
    public static int tutorialPhase;
    public static int screenMode;
    public static int menuX;
    public static Entity selectedEntity;
    public static int cursorX;
    public static int cursorY;
    public static int autoScroll;
    public static int scrollSpeed;
    public static int scrollAccel;
    public static int scrollVelocityX;
    public static int scrollVelocityY;
    public static int scrollSpeedFixed;
    public static int scrollAccelFixed;
    public static boolean paused;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static int keyStates;
    public static int keysPressed;
    public static int keysReleased;
    public static int keyHoldTime;
    public static String[] menuItems;
    public static int[] menuValues;
    public static int[] menuFlags;
    public static int menuSelection;
    public static Entity playerEntity;
    public static int elapsedTicks;
    public static long elapsedTime;
    public static final int[] clipSizes;
    public static SpriteSheet menuFont;
    public static SpriteSheet titleFont;
    public static int weaponIndex;
    public static int shotCount;
    public static int hitCount;
    public static int killCount;
    public static int[] weaponShots;
    public static int[] weaponHits;
    public static int[] weaponKills;
    public static int[] weaponPickups;
    public static int[] weaponTime;
    public static int startDelay;
    public static int timeLimit;
    public static int timeLimitMax;
    public static int comboCount;
    public static int comboTimer;
    public static int bonusScore;
    public static boolean bossActive;
    public static boolean checkpointReached;
    public static boolean levelComplete;
    public static int speedFactor;
    public static int spawnSide;
    public static int selectedWeapon;
    public static int[] loadedAmmo;
    public static int[] reserveAmmo;
    public static final int[] defaultAmmo;
    public static int enemiesKilled;
    public static int enemiesSpawned;
    public static boolean[] weaponUnlocked;
    public static boolean alarmActive;
    public static boolean secondaryWeapon;
    public static int checkpointId;
    public static int savedCheckpointId;
    public static int playerState;
    public static int stageId;
    public static int previousStageId;
    public static int lastPickupId;
    public static int pickupTimer;
    public static int maxHealth;
    public static int health;
    public static Entity targetEntity;
    public static Entity persistentEntity;
    public static Entity partnerEntity;
    public static Entity grabbedEntity;
    public static Entity hudEntity;
    public static Entity markerEntity;
    public static Entity effectEntity;
    public static int objectiveCount;
    public static int objectiveTime;
    public static int objectiveLives;
    public static int objectiveProgress;
    public static int objectiveBonus;
    public static SpriteSheet[] stageSprites;
    public static byte[][] roomData;
    public static int scoreMultiplier;
    public static int bonusMultiplier;
    public static short[][] triggerZones;
    public static int triggerZoneCount;
    public static int loadTotal;
    public static SpriteSheet[] sprites;
    public static SpriteSheet backgroundSprite;
    public static String hintText;
    public static String descriptionText;
    public static String titleText;
    public static int loadScreenType;
    public static int loadState;
    public static boolean timerEnabled;
    public static boolean facingLeft;
    public static int currentRoom;
    public static boolean cameraFollow;
    public static int bonusTime;
    public static int bonusTimeLeft;
    public static long nextEventTime;
    public static int partnerMode;
    public static int lives;
    public static int mapWidth;
    public static int mapHeight;
    public static byte[] mapTiles;
    public static byte[] mapAttributes;
    public static final int[] difficultyPalettes;
    public static int exitX;
    public static int exitY;
    public static boolean exitOpen;
    public static int lapCount;
    public static boolean gameOver;
    public static int raceProgress;
    public static int raceLevel;
    public static int raceDistance;
    public static int raceTime;
    public static int raceLap;
    public static int totalBonus;
    public static final int[][] missionTable;
    public static int missionKills;
    public static int missionHits;
    public static boolean missionFailed;
    public static boolean missionComplete;
    public static boolean carryingItem;
    public static int targetCount;
    public static int selectedTarget;
    public static Graphics graphics;
    public static int dirtyFlags;
    public static int difficulty;
    public static int missionIndex;
    public static boolean missionMode;
    public static int weaponMask;
    public static String[][] textTable;
    public static int pointerY;
    public static int pointerX;
    public static Entity entityListHead;
    public static Entity lastSpawnedEntity;

    /**
     * Everything above the bottom strip is repainted only while dirty bit 1 is set, and the bit is
     * then cleared. The strip from y 180 down is repainted on every call by the switch below.
     */
    private static void paintLoadingScreen() {
        if ((dirtyFlags & 1) != 0) {
            setClipArea(graphics, 0, 0, 176, 208);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            if (missionMode && stageId != 0) {
                // Text ids come in pairs per difficulty, starting at 283.
                String heading = getText(283 + 2 * difficulty);
                titleFont.setPalette(3);
                titleFont.drawString(heading, 88, 10, 17);
            }
            menuFont.setPalette(0);
            graphics.setColor(-14333394);
            graphics.fillRect(0, 25, 176, 153);
            drawGradientLine(graphics, 25, -40928, -1129114);
            drawGradientLine(graphics, 178, -1129114, -40928);
            if (titleText != null) {
                titleFont.setPalette(5);
                titleFont.wrapText(titleText, 176);
                titleFont.drawWrappedText(titleText, null, 88, 37, 0, -1, 3);
                titleFont.setPalette(3);
            }
            // States 0 to 3 draw the type-0 panel, and state 4 draws the description panel
            // instead.
            if (loadState < 5 && loadState != 4) {
                if (loadScreenType == 0) {
                    int row = 0;
                    sprites[1].drawFrame(2, 88, 90, 0);
                    menuFont.drawLabel(getText(242), 88, 65, 3);
                    menuFont.drawLabel(getText(243), 88, 115, 3);
                    menuFont.drawLabel(getText(244), 63, 90, 10);
                    menuFont.drawLabel(getText(245), 113, 90, 6);
                }
            } else if (loadState == 4) {
                if (descriptionText == null) {
                    // Returning here leaves dirty bit 1 set and skips the bottom strip, so the
                    // whole screen is retried on each call until descriptionText is set.
                    return;
                }
                sprites[13].drawFrame(difficulty, 5, 88, 0);
                // Spacing is narrowed for the description and caption, then restored once the
                // caption is drawn.
                int spacing = menuFont.getSpacing();
                menuFont.setSpacing(-1);
                menuFont.wrapText(descriptionText, 101);
                menuFont.drawWrappedText(descriptionText, null, 70, 88, 0, -1, 6);
                String caption;
                if (stageId == 0) {
                    caption = getText(326);
                } else {
                    // This is the odd entry of the pair for missionIndex; missionIndex 2 gives id
                    // 294.
                    caption = getText(289 + missionIndex * 2 + 1);
                }
                menuFont.wrapText(caption, 176);
                menuFont.drawWrappedText(caption, null, 88, 134, 0, -1, 3);
                menuFont.setSpacing(spacing);
                if (missionMode && sprites[11] != null) {
                    if (difficulty == 1) {
                        sprites[11].setPalette(2);
                    } else {
                        sprites[11].setPalette(0);
                    }
                    int frame = stageId == 0 ? 7 : missionTable[missionIndex][1];
                    sprites[11].drawFrame(frame, 88, 160, 0);
                }
            }
            if (hintText != null && loadState != 4) {
                menuFont.wrapText(hintText, 146);
                menuFont.drawWrappedText(hintText, null, 88, 168, 0, -1, 33);
                if (loadScreenType == 5) {
                    sprites[1].drawFrame(7, 88, getTextBottom(new String(hintText), 168, 146, 33), 0);
                }
            }
            dirtyFlags &= ~1;
        }
        switch (loadState) {
            // The prompt runs on a 10-frame cycle: it is drawn for 5 frames, then its strip is
            // cleared to opaque black for 5. The clear is needed because the static part is not
            // redrawn each frame.
            case 4:
                // blinking "press a key" prompt
                if (frameCounter % 10 < 5) {
                    int spacing = titleFont.getSpacing();
                    titleFont.setSpacing(spacing - 1);
                    titleFont.drawString(getText(246).toUpperCase(), 88, 192, 17);
                    titleFont.setSpacing(spacing);
                    return;
                }
                graphics.setColor(-16777216);
                graphics.fillRect(0, 180, 176, 28);
                return;
            case 5:
                // The subtitle is drawn once per set 0x400 bit, but the prompt is drawn on every
                // call.
                if ((dirtyFlags & 0x400) != 0 && subtitle2 != null) {
                    paintSubtitle();
                    dirtyFlags &= ~0x400;
                }
                paintPrompt();
                return;
            default:
                graphics.setColor(-16777216);
                graphics.fillRect(0, 180, 176, 28);
                menuFont.setPalette(0);
                menuFont.drawString(getText(0), 88, 182, 17);
                paintLoadingBar();
                return;
        }
    }

    private static void paintLoadingBar() {
        if (loadTotal != 0) {
            int x = 8;
            int filled;
            // Progress is frameCounter out of loadTotal, shown as up to 17 segments placed 10
            // pixels apart from x 8. loadTotal 34 at frame 10 draws 5 segments, and the count
            // stays at 17 once frameCounter passes loadTotal. The zero check above prevents a
            // division by zero.
            int count = (filled = 17 * frameCounter / loadTotal) > 17 ? 17 : filled;
            for (int i = 0; i < count; i++) {
                sprites[1].drawFrame(5, x, 191, 0);
                x += 10;
            }
        }
    }

    private static void initStage() {
        prepareStage();
        if (sprites[18] != null) {
            // difficulty indexes difficultyPalettes, so it must stay within that table.
            sprites[18].setPalette(difficultyPalettes[difficulty]);
        }
        hudEntity = new Entity(1, 18, 5, 187);
        hudEntity.flags |= 4;
        if (spawnSide == 1 || facingLeft) {
            hudEntity.flags |= 1;
        }
        hudEntity.attributes = new int[31];
        // Both are whole pixel values shifted left by 8 (88 and 101), the same scale as
        // scrollSpeedFixed.
        exitX = 22528;
        exitY = 25856;
        markerEntity = new Entity(0, 23, 0, 0);
        initCamera();
        // Stages 18 and 22 never get a partner.
        if (partnerMode == 1 && stageId != 18 && stageId != 22) {
            short[] spawn = {-1, -1, 156, 200, 20, -1, 0, -1, -1, 0, 21, 3};
            partnerEntity = new Entity(spawn);
        }
        effectEntity = new Entity(23, 21, 0, 0);
        effectEntity.active = false;
        currentRoom = -1;
        loadRoom(getStartRoom());
        switch (stageId) {
            case 7:
                {
                    int[] cellX = new int[4];
                    int[] cellY = new int[4];
                    int chosen = random(4);
                    for (int i = 0; i < 4; i++) {
                        // A candidate is rejected when it lies within 3 cells of an earlier one on
                        // both axes. Each cell gets 50 tries.
                        int attempts = 50;
                        int x;
                        int y;
                        int j;
                        // pick a cell that is not too close to the ones already placed
                        do {
                            x = random(mapWidth);
                            y = random(mapHeight);
                            for (j = 0; j < i && (abs(x - cellX[j]) > 3 || abs(y - cellY[j]) > 3); j++) {}
                            attempts--;
                        } while (j < i && attempts > 0);
                        cellX[i] = x;
                        cellY[i] = y;
                        // no room left: start the whole layout over
                        if (attempts <= 0) {
                            // The loop increment turns -1 into 0. A map without room for four such
                            // cells would restart forever.
                            i = -1;
                        }
                    }
                    for (int i = 0; i < 4; i++) {
                        // Spawn x and y are cell centres on a 16-pixel grid, with y offset by 21;
                        // cell (2, 3) gives x 40 and y 77.
                        short[] spawn = {-1, (short) i, (short) (0 + cellX[i] * 16 + 8), (short) (21 + cellY[i] * 16 + 8),
                                36, -1, 0, 0, 0, 0, 26, 0};
                        new Entity(spawn);
                        // The new entity is reached through lastSpawnedEntity rather than the
                        // constructor result. All four start inactive, and only the one picked by
                        // chosen gets flag 0x400.
                        lastSpawnedEntity.active = false;
                        lastSpawnedEntity.attributes[33] = 3;
                        if (i == chosen) {
                            lastSpawnedEntity.flags |= 0x400;
                        }
                    }
                    break;
                }
            case 10:
                {
                    short column = (short) (mapWidth - 2);
                    int index = 0;
                    short[] spawn = {-1, -1, (short) (0 + column * 16 + 8), 45, 48, -1, 0, 0, 0, 0, 26, 0};
                    new Entity(spawn);
                    lastSpawnedEntity.active = false;
                    lastSpawnedEntity.attributes[33] = 2;
                    break;
                }
            case 21:
                {
                    selectedWeapon = 3;
                    int leftSide;
                    // Exit and spawn lie on opposite sides. The left exit at 7936 (31 << 8) pairs
                    // with a spawn in column mapWidth - 2, and the right exit at 37120 (145 << 8)
                    // with column 1.
                    exitX = (leftSide = random(100) < 50 ? 1 : 0) != 0 ? 7936 : 37120;
                    exitY = 38400;
                    short column = leftSide != 0 ? (short) (mapWidth - 2) : (short) 1;
                    int index = 0;
                    short[] spawn = {-1, -1, (short) (0 + column * 16 + 8), 45, 37, -1, 0, 0, 0, 0, 26, 0};
                    new Entity(spawn);
                    lastSpawnedEntity.active = true;
                    int[] attributes = lastSpawnedEntity.attributes;
                    lastSpawnedEntity.attributes[18] = 100;
                    attributes[17] = 100;
                    lastSpawnedEntity.attributes[33] = 4;
                    timeLimit = 40;
                    return;
                }
            case 22:
                raceProgress = 0;
                raceLap = 0;
                scrollSpeed = 0;
                scrollSpeedFixed = scrollSpeed << 8;
                // raceLevel 2 gives a distance of 5000.
                raceDistance = 3000 + 1000 * raceLevel;
                raceTime = 1440;
                return;
            default:
                break;
        }
    }

    private static void loadStageMap(boolean resetOnly) {
        int entry = 0;
        if (!resetOnly) {
            // 512 is bit 9, the header entry read just below.
            openPack("/su", true, 512L);
            int variant = difficulty;
            switch (stageId) {
                case 18:
                    // Stage 18 always uses variant 0, whatever the difficulty.
                    variant = 0;
                    break;
                default:
                    break;
            }
            int[] tileMapCounts = new int[3];
            byte[] header = readPackEntry(9);
            // skip the pack entries of the variants before this one
            for (int i = 0; i < variant; i++) {
                // Each variant has a 5-byte header row: room count, layer count, then the tile-map
                // counts for layers 0 to 2. A variant with more than one room has 2 map entries.
                // It then has one entry per room, one per tile map and one attribute entry per
                // layer.
                entry += (header[5 * i + 0] > 1 ? 2 : 0) + header[5 * i + 0] + header[5 * i + 2] * 1 + header[5 * i + 3] * 1
                        + header[5 * i + 4] * 1 + header[5 * i + 1];
            }
            // layerCount must be at most 3, since tileMapCounts has only three slots.
            byte roomCount = header[5 * variant + 0];
            byte layerCount = header[5 * variant + 1];
            tileMapCounts[0] = header[5 * variant + 2];
            tileMapCounts[1] = header[5 * variant + 3];
            tileMapCounts[2] = header[5 * variant + 4];
            // The third argument is a run of set bits, one per pack entry this variant reads
            // below, shifted up to its first entry. With more than one room (2 map entries), 3
            // rooms, 3 tile maps and 2 layers that is 10 bits, so 0x3FF << entry. The count must
            // stay equal to the per-variant sum skipped above.
            openPack("/l", true, (1L << (roomCount > 1 ? 2 : 0) + roomCount + tileMapCounts[0] * 1 + tileMapCounts[1] * 1 + tileMapCounts[2] * 1 + layerCount) - 1L << entry);
            if (roomCount > 1) {
                byte[] chunk;
                // The first two bytes are width and height, read unsigned; the rest is the tile
                // grid.
                mapWidth = (chunk = readPackEntry(entry++))[0] & 0xff;
                mapHeight = chunk[1] & 0xff;
                mapTiles = new byte[chunk.length - 2];
                System.arraycopy(chunk, 2, mapTiles, 0, chunk.length - 2);
                mapAttributes = readPackEntry(entry++);
            } else {
                // A single-room variant has no map, so these are cleared and nothing from the
                // previous stage's map remains.
                mapHeight = 0;
                mapWidth = 0;
                mapTiles = null;
                mapAttributes = null;
            }
            for (int i = 0; i < roomCount; i++) {
                roomData[i] = readPackEntry(entry++);
            }
            int layer;
            for (layer = 0; layer < layerCount; layer++) {
                short[] spawn = {-1, -1, 0, 0, (short) layer, -1, -1, -1, -1, 0, 11, (short) layer};
                Entity entity;
                (entity = new Entity(spawn)).tileMaps = new byte[tileMapCounts[layer]][];
                entity.tileMapWidths = new int[tileMapCounts[layer]];
                entity.tileMapHeights = new int[tileMapCounts[layer]];
                for (int m = 0; m < tileMapCounts[layer]; m++) {
                    byte[] chunk = readPackEntry(entry++);
                    entity.tileMapWidths[m] = chunk[0] & 0xff;
                    entity.tileMapHeights[m] = chunk[1] & 0xff;
                    entity.tileMaps[m] = new byte[chunk.length - 2];
                    System.arraycopy(chunk, 2, entity.tileMaps[m], 0, chunk.length - 2);
                }
                entity.tileAttributes = readPackEntry(entry++);
            }
            setupLayers();
            // the unused layer slots get inactive placeholders
            for (; layer < 4; layer++) {
                // Each placeholder is reached afterwards through Entity.layers[layer], so all four
                // layer slots end up filled.
                short[] spawn = {-1, -1, 0, 0, 0, -1, -1, -1, -1, 0, 11, (short) layer};
                Entity entity;
                (entity = new Entity(spawn)).active = false;
                Entity.layerScrollX[layer] = 0;
                Entity.layers[layer].attributes[3] = 15;
                Entity.layerViewWidth[layer] = 240;
                Entity.layerViewHeight[layer] = 245;
            }
            Entity.tileCacheIndex = 0;
            Entity.layersDirty = true;
            currentRoom = getStartRoom();
            clearRoomEntities();
            // Only kind 1 records (tile placements) are applied here; other kinds in the start
            // room are ignored.
            short[] record = new short[20];
            int pos = 0;
            byte[] data = roomData[currentRoom];
            // Room data is a sequence of records: a length byte, then that many 16-bit
            // little-endian values (bytes 0x34 0x12 give 0x1234). A zero length byte is skipped.
            // Lengths above 20 overrun record. Slots that a shorter record does not write keep the
            // previous record's values.
            while (pos < data.length) {
                int length;
                if ((length = data[pos++] & 0xff) == 0) {
                    continue;
                }
                for (int k = 0; k < length; k++) {
                    record[k] = (short) (data[pos++] & 0xff | (data[pos++] & 0xff) << 8);
                }
                if (record[0] == 1) {
                    Entity.layers[record[7]].placeTiles(record[6], record[2], record[3], record[4], record[5], record[8]);
                }
            }
            return;
        }
        // resetOnly keeps the loaded map and only rewinds each layer's scroll.
        Entity.layersDirty = true;
        for (int i = 0; i < Entity.layers.length; i++) {
            Entity.layers[i].scrollX = 0;
            Entity.layers[i].scrollY = 0;
            Entity.layers[i].scrollStep = 0;
        }
    }

    private static void loadRoom(int room) {
        Entity.tileCacheIndex = 0;
        Entity.layersDirty = true;
        currentRoom = room;
        clearRoomEntities();
        triggerZoneCount = 0;
        short[] record = new short[20];
        int pos = 0;
        byte[] data = roomData[room];
        while (pos < data.length) {
            int length;
            if ((length = data[pos++] & 0xff) == 0) {
                continue;
            }
            for (int k = 0; k < length; k++) {
                record[k] = (short) (data[pos++] & 0xff | (data[pos++] & 0xff) << 8);
            }
            record[3] += 0;
            // record[0] is the kind: 1 places tiles on layer record[7], 2 adds a four-value
            // trigger zone, and anything else is an entity record handled by its record[9] flags
            // and record[10] type.
            switch (record[0]) {
                case 1:
                    Entity.layers[record[7]].placeTiles(record[6], record[2], record[3], record[4], record[5], record[8] + 0);
                    continue;
                case 2:
                    // Zone arrays are allocated once per slot and reused by later rooms, while
                    // triggerZoneCount restarts at 0 per room. A room may hold no more zones than
                    // triggerZones has slots.
                    if (triggerZones[triggerZoneCount] == null) {
                        triggerZones[triggerZoneCount] = new short[4];
                    }
                    record[3] = record[3];
                    triggerZones[triggerZoneCount][0] = record[2];
                    triggerZones[triggerZoneCount][1] = record[3];
                    triggerZones[triggerZoneCount][2] = record[4];
                    triggerZones[triggerZoneCount][3] = record[5];
                    triggerZoneCount++;
                    continue;
                default:
                    record[3] = record[3];
                    if (stageId == 22 && record[10] == 28) {
                        spawnRaceObject(record);
                        continue;
                    }
                    // Records flagged 0x10, and type-23 records flagged 0x20, are never spawned.
                    if ((record[9] & 0x20) != 0 && record[10] == 23 || (record[9] & 0x10) != 0) {
                        continue;
                    }
                    // A type-26 record reinitialises the single persistent entity instead of
                    // spawning another. Flag bits 9 to 13 and 15 (0xbe00) survive init and
                    // configure, and they include 0x400.
                    if (record[10] == 26 && persistentEntity != null) {
                        int keptFlags = persistentEntity.flags & 0xbe00;
                        persistentEntity.init(record);
                        persistentEntity.configure(record);
                        persistentEntity.flags |= keptFlags;
                        continue;
                    }
                    if (record[10] == 23 && stageId == 4 && (record[9] & 0x20) != 0) {
                        continue;
                    }
                    new Entity(record);
                    continue;
            }
        }
        // On difficulty 0 the room is advanced 20 simulation steps before onRoomLoaded runs.
        if (difficulty == 0) {
            for (int i = 0; i < 20; i++) {
                simulateStep();
            }
        }
        onRoomLoaded();
    }

    private static void clearRoomEntities() {
        // 0x4220804 has bits 2, 11, 17, 21 and 26 set. Java uses only the low 5 bits of a shift
        // count, so a type of 32 or more would test bit type minus 32.
        for (Entity entity = entityListHead; entity != null; entity = entity.next) {
            // entities of types 2, 11, 17, 21 and 26 are kept across rooms
            if ((0x4220804 & 1 << entity.type) == 0) {
                removeEntity(entity);
            }
        }
        targetEntity = null;
        clearSpawnQueue();
    }

    private static int[] createAlphaMask(int size, int scale, int alpha) {
        int[] mask = new int[size * size];
        int cx = size;
        int cy = size;
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                int value;
                int result;
                // The top byte of each pixel is either alpha or 0, so the clamps below change
                // nothing for alpha of 0 or more. A pixel gets alpha when distanceSquared from
                // (size, size) exceeds size squared minus about alpha * 128 / scale. With alpha
                // 200 and scale 256, that is size squared minus 100. The low 24 bits stay 0.
                if ((value = alpha + ((distanceSquared(col, row, cx, cy) - size * size) * scale >> 8)) > alpha / 2) {
                    result = alpha;
                } else {
                    result = 0;
                }
                if (result > alpha) {
                    result = alpha;
                }
                if (result < 0) {
                    result = 0;
                }
                mask[row * size + col] |= result << 24;
            }
        }
        return mask;
    }

    /**
     * fullReset also restarts lives, health, ammo, weapons and statistics; without it only
     * per-attempt state is cleared.
     */
    private static void resetStageState(boolean fullReset) {
        resetInput();
        comboCount = 0;
        missionComplete = false;
        gameOver = false;
        missionFailed = false;
        elapsedTicks = 0;
        elapsedTime = 0L;
        selectedTarget = -1;
        playerState = 11;
        exitOpen = false;
        alarmActive = false;
        pointerX = -1;
        pointerY = -1;
        bossActive = false;
        carryingItem = false;
        comboTimer = 0;
        cameraFollow = true;
        Entity.activeLimit = 5;
        grabbedEntity = null;
        Entity.heldEntity = null;
        Entity.frozen = false;
        if (fullReset) {
            enemiesKilled = 0;
            enemiesSpawned = 0;
            bonusScore = 0;
            totalBonus = 0;
            lives = 3;
            health = 100;
            maxHealth = 100;
            checkpointReached = false;
            selectedWeapon = -1;
            // Only mission mode rebuilds weaponMask from the starting ammo; otherwise the existing
            // mask is kept.
            if (missionMode) {
                weaponMask = 0;
            }
            weaponIndex = 0;
            while (weaponIndex < 5) {
                if (missionMode) {
                    // Stage 0 takes its ammo from mission table row 15, where column 4 + w holds
                    // weapon w.
                    if (stageId == 0) {
                        reserveAmmo[weaponIndex] = missionTable[15][4 + weaponIndex];
                    } else {
                        reserveAmmo[weaponIndex] = missionTable[missionIndex][4 + weaponIndex];
                    }
                    if (reserveAmmo[weaponIndex] > 0) {
                        weaponMask |= 1 << weaponIndex;
                    }
                } else {
                    reserveAmmo[weaponIndex] = defaultAmmo[weaponIndex];
                }
                // the first owned weapon is selected
                if (selectedWeapon < 0 && (weaponMask & 1 << weaponIndex) != 0) {
                    selectedWeapon = weaponIndex;
                }
                // The clip is filled from the reserve: a reserve of 40 with a clip of 12 leaves 12
                // loaded and 28 in reserve.
                loadedAmmo[weaponIndex] = reserveAmmo[weaponIndex] > clipSizes[weaponIndex] ? clipSizes[weaponIndex] : reserveAmmo[weaponIndex];
                reserveAmmo[weaponIndex] -= loadedAmmo[weaponIndex];
                weaponIndex++;
            }
            // Stage 19 always has 221 targets; outside mission mode, other stages have none.
            targetCount = stageId == 19 ? 221 : missionMode && stageId != 0 ? missionTable[missionIndex][16] : 0;
            weaponIndex = 0;
            while (weaponIndex < 5) {
                weaponHits[weaponIndex] = weaponShots[weaponIndex] = weaponTime[weaponIndex] = weaponKills[weaponIndex] = weaponPickups[weaponIndex] = 0;
                weaponIndex++;
            }
            killCount = 0;
            hitCount = 0;
            shotCount = 0;
            secondaryWeapon = selectedWeapon == 2;
            checkpointId = -1;
            lastPickupId = -1;
            pickupTimer = 0;
            missionHits = 0;
            missionKills = 0;
        }
        Entity.enemyCount = 0;
        Entity.itemCount = 0;
        Entity.projectileCount = 0;
        Entity.allyCount = 0;
        Entity.effectCount = 0;
        startDelay = 40;
        timeLimit = 120;
        levelComplete = false;
        speedFactor = 256;
        scoreMultiplier = 1;
        autoScroll = 0;
        scrollVelocityX = 0;
        scrollVelocityY = 0;
        scrollSpeed = 0;
        scrollSpeedFixed = 0;
        scrollAccel = 0;
        scrollAccelFixed = 0;
        comboCount = 0;
        timerEnabled = true;
        // Stage 13 takes the settings of the stage before it, and stageId stays changed after this
        // call.
        if (stageId == 13) {
            stageId = previousStageId;
        }
        switch (stageId) {
            case 0:
                // These set reserves only, after the clip fill above, and apply even without
                // fullReset. weaponMask 3 owns weapons 0 and 1.
                reserveAmmo[0] = 40;
                reserveAmmo[1] = 20;
                weaponMask = 3;
                timerEnabled = false;
                objectiveCount = 3;
                partnerMode = 1;
                break;
            case 1:
            case 17:
                objectiveCount = 3;
                break;
            case 2:
                objectiveTime = 10;
                break;
            case 3:
                startDelay = 40;
                break;
            case 4:
                // Any other difficulty keeps the previous objectiveCount.
                if (difficulty == 0) {
                    objectiveCount = 10;
                } else if (difficulty == 1) {
                    objectiveCount = 10;
                } else if (difficulty == 2) {
                    objectiveCount = 15;
                }
                cameraFollow = false;
                autoScroll = 1;
                // That is 2 << 8 toward the facing side.
                scrollVelocityX = (facingLeft ? -256 : 256) * 2;
                savedCheckpointId = checkpointId;
                // 341 is about 4/3 of the default 256.
                speedFactor = 341;
                break;
            case 5:
                objectiveCount = 5;
                break;
            case 10:
                savedCheckpointId = checkpointId;
                objectiveCount = 1;
                break;
            case 18:
                autoScroll = 1;
                bonusTime = 0;
                partnerMode = 0;
                startDelay = 24;
                timeLimit = 240;
                cameraFollow = false;
                timerEnabled = false;
                // weaponMask 2 leaves weapon 1 as the only owned weapon, matching selectedWeapon.
                weaponMask = 2;
                selectedWeapon = 1;
                secondaryWeapon = false;
                break;
            case 22:
                timerEnabled = false;
                lapCount = 0;
                autoScroll = 1;
                startDelay = 0;
                timeLimit = 120;
                timeLimitMax = 240;
                reserveAmmo[1] = 99;
                weaponMask = 2;
                selectedWeapon = 1;
                secondaryWeapon = false;
                break;
            case 23:
                objectiveCount = 5;
                break;
            case 24:
                objectiveLives = 3;
                break;
            default:
                break;
        }
        // This must follow the switch, so that stages which stop the camera following (4 and 18)
        // also lose the timer.
        if (!cameraFollow) {
            timerEnabled = false;
        }
        if (missionMode) {
            bonusTime = missionTable[missionIndex][2];
            // The mission table can only turn the timer off, never on.
            if (timerEnabled) {
                timerEnabled = missionTable[missionIndex][10] == 0;
            }
        }
        bonusTimeLeft = bonusTime;
        nextEventTime = randomRange(80, 120);
    }

    private static void releaseStageSprites() {
        for (int i = 14; i < 56; i++) {
            // sprites 16 and 17 may be kept for what follows
            if (!carryingItem && previousStageId != 19 || i != 16 && i != 17) {
                sprites[i] = null;
            }
        }
        stageSprites[0] = null;
        stageSprites[1] = null;
        stageSprites[2] = null;
        backgroundSprite = null;
    }
}
