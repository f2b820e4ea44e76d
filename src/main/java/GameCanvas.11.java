import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static int appState;
    public static int pendingAppState;
    public static int viewLeft;
    public static int viewTop;
    public static int viewRight;
    public static int viewBottom;
    public static int tickCount;
    public static String loadingText;
    public static Random random;
    public static boolean running;
    public static boolean paused;
    public static int frameCounter;
    public static String promptText;
    public static String message;
    public static int scoreValue;
    public static int levelValue;
    public static int livesValue;
    public static int delay;
    public static int clampCamera;
    public static Actor playerActor;
    public static int frameDelay;
    public static String hintText;
    public static int[] colorTable;
    public static int[] keyTable;
    public static long lastFrameTime;
    public static Sprite hud;
    public static Sprite textPanel;
    public static int loopIndex;
    public static int cursorSlot;
    public static int defeatedEnemies;
    public static int[] stageRecords;
    public static int[] ammoCounts2;
    public static int[] healthValues;
    public static int[] energyValues;
    public static int animFrame;
    public static int boardHeight;
    public static int cooldown;
    public static int apCount;
    public static int comboCount;
    public static int comboTimer;
    public static int cashEarned;
    public static int keyRepeatDelay;
    public static int holdFrames;
    public static boolean introDone2;
    public static boolean recordEnabled;
    public static boolean canSave;
    public static int activeSlot;
    public static int[] playerStatus;
    public static int[] currentCounts;
    public static int bonusTime;
    public static int coins2;
    public static boolean waveActive;
    public static int frame2;
    public static int altitudeOffset;
    public static int gameMode;
    public static int menuIndex;
    public static int difficulty;
    public static int currentMode;
    public static int menuTop;
    public static int menuSize;
    public static int scrollOffset;
    public static int scrollTarget;
    public static int scrollSpeed;
    public static Actor currentDialog;
    public static Actor focusActor;
    public static Actor attackerUnit;
    public static int flashTimer;
    public static String infoText;
    public static int[] bounds;
    public static byte[][] resourceData;
    public static final int[][] layoutTable;
    public static int bonusTimer2;
    public static Sprite[] sprites;
    public static boolean bonusRound;
    public static int bossPhase;
    public static int bestKills;
    public static int[] mainMenu;
    public static int[] menuItems;
    public static int[] currentMenu;
    public static int saveRevision;
    public static int cursorIndex;
    public static final int[][] difficultyTable;
    public static int fieldCount;
    public static int elapsedTurns;
    public static int rankTotal;
    public static int rankOtherValue;
    public static int stageEnemyTotal;
    public static int spawnedThisRound;
    public static int spawnQuota;
    public static int spawnedCount;
    public static int prevElapsed;
    public static int bestTime;
    public static int displayTime;
    public static int baseTime;
    public static int battlePhase;
    public static int[] levelThresholds;
    public static byte[] compressedLevels;
    public static int lastSelect;
    public static int bonusPoints2;
    public static int firstIndex;
    public static int daysSeen;
    public static Graphics screenGraphics;
    public static int dirtyFlags;
    public static int dirtyFlags2;
    public static int difficulty2;
    public static int activeSlot3;
    public static boolean isFinished;
    public static Actor leftPanel;
    public static Actor rightPanel;
    public static byte achievementMask;
    public static int[] achievementFlags;
    public static int savedCell;
    public static int menuStep;
    public static int keyMask;
    public static Actor enemyUnit;
    public static int[] commandQueue;
    public static int pendingRead;
    public static int pendingCount;

    private static void updateStageLogic() {
        switch (difficulty) {
            case 40:
                if (currentDialog != null && gameMode == 11) {
                    startTweenToSprite(currentDialog, 4);
                    menuStep = 120;
                    setPhase(12, 16);
                    bonusRound = false;
                } else if (altitudeOffset >= 160 && bossPhase != 2 && gameMode == 11) {
                    menuStep = 121;
                    altitudeOffset = 0;
                    setScreen(12);
                }
                break;
            case 42:
                apCount--;
                if (apCount <= 0) {
                    spawnEntity(17, currentDialog.startTime2[0], 0, 0);
                    enemyUnit.startTime2[20] = 8;
                    enemyUnit.startTime2[21] = 10000;
                    attackerUnit = enemyUnit;
                    menuStep = 122;
                    setScreen(12);
                    setCurrentMode(2, activeSlot);
                    break;
                }
                break;
            case 43:
                if (attackerUnit == null) {
                    menuStep = 123;
                    setScreen(12);
                    break;
                }
                break;
            case 39:
                if (Actor.errorText != null && Actor.errorText.statusText2 == 2) {
                    setPhase(12, 16);
                    break;
                }
                break;
        }
        if (playerStatus[2] <= 0 && difficulty < 43 || playerStatus[2] <= 0 && difficulty == 43 && attackerUnit != null && attackerUnit.startTime2[17] > 0) {
            queueTransition(false, 126, 16);
        }
        if (frame2 >= difficultyTable[activeSlot3][3]) {
            queueTransition(false, 127, 16);
        }
        if (frameCounter > 240 && currentMode != 13 && difficulty == 39) {
            setScreen(12);
            menuStep--;
            frameCounter = 0;
        }
    }

    private static void updateSummaryStage() {
        switch (difficulty) {
            case 70:
                waveActive = false;
                currentCounts[activeSlot] = 99;
                cooldown = 0;
                frameCounter = 0;
                rankOtherValue = stageEnemyTotal = fieldCount <= 30 ? 15 + (fieldCount - 1) / 10 * 10 : 50;
                elapsedTurns = 0;
                spawnedThisRound = 0;
                spawnQuota = 0;
                spawnedCount = 0;
                rankTotal = fieldCount + 4;
                setScreen(12);
                String stageText = formatMessage(0, 239, new int[]{fieldCount, rankTotal}, null, 2);
                showBanner(-1, 104, 48, 7);
                message = new StringBuffer().append(stageText).append("  °").toString();
                setState(71);
                return;
            case 71:
                if (delay == 0) {
                    baseTime = displayTime;
                    setState(73);
                    return;
                }
                break;
            case 72:
                if (delay == 0) {
                    setScreen(16);
                    return;
                }
                break;
            case 73:
                if (elapsedTurns - prevElapsed >= 2) {
                    int bonusIndex = 0;
                    addMessage(new StringBuffer().append(getText(209)).append(" ").append(formatWithUnit(25)).toString(), playerActor.cursorX5, playerActor.cursorY, -4, 12, false);
                    displayTime += 25;
                    bonusTime += 25;
                }
                prevElapsed = elapsedTurns;
                if (elapsedTurns >= rankTotal) {
                    if (bonusTime > bestTime) {
                        bestTime = displayTime;
                    }
                    removeNodesWithId(4);
                    setState(76);
                    fieldCount++;
                    frameCounter = 0;
                    return;
                }
                // Not enough enemies left to reach the target: restart the stage
                if ((rankOtherValue == 0 && spawnedThisRound == 0) || (rankOtherValue < rankTotal - elapsedTurns && spawnedThisRound == 0)) {
                    displayTime = baseTime;
                    bonusTime = displayTime;
                    queueTransition(false, 203, 16);
                }
                if (spawnedThisRound == 0 && !canSave) {
                    if (fieldCount < 11) {
                        spawnQuota = 1;
                    } else {
                        spawnQuota = 2;
                    }
                    spawnedCount = 0;
                    cooldown = 0;
                }
                if (spawnedCount < spawnQuota && cooldown-- <= 0 && rankOtherValue >= rankTotal - elapsedTurns && rankOtherValue > 0) {
                    short[] spawnParams = {-1, -1, 0, 0, 25, -1, -1, 0, 0, 0, 4, 3};
                    new Actor(spawnParams);
                    rankOtherValue--;
                    cooldown = 6;
                    spawnedThisRound++;
                    spawnedCount++;
                    dirtyFlags = (dirtyFlags | 0x2);
                }
                if (apCount-- <= 0) {
                    int roll = nextRandomPositive(100);
                    boolean spawnLeft = false;
                    if (roll < 50) {
                        spawnLeft = true;
                    }
                    spawnEntity(6, Actor.packPosition((spawnLeft ? -20 : 196), 0), 0, 0);
                    enemyUnit.flags = (enemyUnit.flags | 0x200);
                    enemyUnit.flags = (enemyUnit.flags & -5);
                    enemyUnit.setAction(1);
                    if (spawnLeft == false) {
                        enemyUnit.flip();
                    }
                    apCount = 240;
                }
                break;
            case 74:
                if (delay == 0) {
                    setState(70);
                    return;
                }
                break;
            case 76:
                if (frameCounter > 8) {
                    showBanner(202, 104, 38, 7);
                    clampCamera = 8;
                    setState(72);
                    return;
                }
                break;
        }
    }

    private static void handleStageEnd() {
        if ((keyMask & 0x14020) != 0) {
            int continueTo = 11;
            if (fieldCount % 10 == 1 && fieldCount > 1 && fieldCount <= 30) {
                message = new StringBuffer().append(getText(190)).append(" ").append(getText(191 + fieldCount / 10 - 1)).append(" ").append(getText(194)).toString();
                showBanner(-1, 104, 38, 7);
                clampCamera = 16;
                writeSlotRecord(0 + fieldCount / 10 - 1, 0);
                setScreen(continueTo);
                setState(74);
                return;
            }
            setScreen(continueTo);
            setState(70);
        } else if ((keyMask & 0x8000) != 0) {
            pushState();
            setScreen(15);
            setLevelData(menuItems, 2);
            dirtyFlags2 = -1;
        }
    }

    private static void drawResultsPanel() {
        renderFrame();
        drawPanel(screenGraphics, 0, 104, 13, 13, 120);
        hud.setPalette(2);
        hud.drawString(new StringBuffer().append(getText(248)).append(" ").append(fieldCount - 1).toString(), 88, 49, 17);
        hud.setPalette(0);
        drawStatRowById(80, 252, new StringBuffer().append("").append(cursorSlot).toString());

        int accuracy = 0;
        if (cursorSlot != 0) {
            accuracy = (cursorSlot - defeatedEnemies) * 100 / cursorSlot;
        }

        drawStatRowById(92, 187, new StringBuffer().append("").append(accuracy).append("%").toString());
        drawStatRowById(104, 247, formatWithUnit(displayTime - baseTime));
        drawStatRowById(116, 256, formatWithUnit(displayTime));
    }

    private static void updateCoinCounter() {
        if (battlePhase == 0) {

            // Skip the count-up: move everything at once
            if ((keyMask & 0x1c020) != 0 || readSlotScore(18) <= 0) {
                coins2 += bonusTime;
                if (cashEarned < Integer.MAX_VALUE) {
                    cashEarned += keyRepeatDelay;
                }
                bonusTime = 0;
                keyRepeatDelay = 0;
                frameCounter = 0;
                for (int level = holdFrames + 1; level < 7; level++) {
                    if (cashEarned >= levelThresholds[level]) {
                        holdFrames = level;
                    }
                }
            }

            if (frameCounter > 30) {
                if (bonusTime < 0) {
                    if (bonusTime < -100) {
                        bonusTime += 100;
                        coins2 -= 100;
                    } else if (bonusTime < -10) {
                        bonusTime += 10;
                        coins2 -= 10;
                    } else {
                        bonusTime += 1;
                        coins2 -= 1;
                    }
                } else if (bonusTime > 2000) {
                    bonusTime -= 2000;
                    coins2 += 2000;
                } else if (bonusTime > 100) {
                    bonusTime -= 100;
                    coins2 += 100;
                } else if (bonusTime > 10) {
                    bonusTime -= 10;
                    coins2 += 10;
                } else if (bonusTime > 0) {
                    bonusTime -= 1;
                    coins2 += 1;
                }

                if (keyRepeatDelay > 0 && bonusTime == 0) {
                    keyRepeatDelay--;

                    if (cashEarned < Integer.MAX_VALUE) {
                        cashEarned++;
                    }

                    if (holdFrames < 6 && cashEarned >= levelThresholds[holdFrames + 1]) {
                        bonusTimer2 = frameCounter;
                        introDone2 = true;
                        holdFrames++;
                    }
                }
            }
        }

        if (battlePhase >= 0 && battlePhase <= 2) {
            if ((keyMask & 0x14020) != 0 || battlePhase == 0 && readSlotScore(18) <= 0) {
                if (battlePhase == 1) {
                    pendingRead += 3;
                    battlePhase--;
                }
                battlePhase++;
                frameCounter = 0;
                if (battlePhase == 1 && !hasPendingUnlock()) {
                    battlePhase++;
                }
                if (battlePhase == 2) {
                    int completedMask = 0;
                    for (int i = 0; i < 15; i++) {
                        if (achievementFlags[i] == 2) {
                            completedMask |= 1 << i;
                        }
                    }

                    // Find the first set of five achievements that is complete and not yet awarded
                    int set;
                    for (set = 0; set < 3 && ((achievementMask & 1 << set) != 0 || (completedMask >> set * 5 & 0x1f) != 31); set++) {
                    }
                    if (set < 3) {
                        achievementMask |= 1 << set;
                        if (cursorIndex > 0) {
                            cursorIndex--;
                        }
                        if (set < 2) {
                            difficulty2 = set + 1;
                        }
                    } else {
                        battlePhase++;
                    }
                }
                if (battlePhase > 2) {
                    sprites[16] = null;
                    popState();

                    if (countCompletedStages() >= 100 && !isFinished) {
                        isFinished = true;
                        saveGameData();
                        setScreen(667);
                    } else if (gameMode == 5 && currentMenu == mainMenu) {
                        queueSound(0);
                    }
                }
            } else if ((keyMask & 0x8000) != 0) {
                if (battlePhase == 0 && lastSelect >= 0) {
                    goToPage(6);
                }
            }
        } else if (battlePhase >= 3 && battlePhase <= 3) {
            if ((keyMask & 0x2040) != 0 && battlePhase < 3) {
                battlePhase++;
                frameCounter = 0;
            } else if ((keyMask & 0x1010) != 0 && battlePhase > 3) {
                battlePhase--;
                frameCounter = 0;
            } else if ((keyMask & 0x8000) != 0) {
                popState();

                if (gameMode == 5 && currentMenu == mainMenu) {
                    queueSound(0);
                }
            }
        }
        frameCounter++;
    }

    private static void drawBattleSummary() {
        if (gameMode == 15) {
            drawPanel(screenGraphics, 0, 104, 13, 13, 120);
        } else {
            drawBackground(screenGraphics);
        }

        hud.setPalette(0);
        switch (battlePhase) {
            case 0: {
                drawSoftKeys(58, 56);
                textPanel.drawHeader(getText(254), 88, 16, 3);
                drawSoftKeys(lastSelect >= 0 ? 57 : 58, 56);

                sprites[55].drawFrame(1 + compressedLevels[234], 88, 65, 0);

                String summaryText = new StringBuffer().append(getText(269 + compressedLevels[234])).append(" - ").append(readSlotScore(18)).append(" ").append(getText(241)).toString();
                hud.wrapText(summaryText, 166);
                hud.drawWrappedText(summaryText, null, 88, 100, 0, -1, 3);

                textPanel.setPalette(5);
                int savedColor = textPanel.getColor();
                textPanel.setColor(-1);
                textPanel.drawString(new StringBuffer().append(getText(255)).append(formatWithUnit(bonusTime)).toString(), 88, 118, 3);
                textPanel.drawString(new StringBuffer().append(getText(256)).append(formatWithUnit(coins2)).toString(), 88, 130, 3);
                textPanel.setColor(savedColor);

                hud.drawString(new StringBuffer().append(getText(257)).append(cashEarned).append(" °").toString(), 132, 148, 3);
                sprites[16].drawFrame(8, Sprite.lastTextEndX + 2, 148, 0);
                hud.drawString(new StringBuffer().append(getText(258)).append(keyRepeatDelay).append(" °").toString(), 44, 148, 3);
                sprites[16].drawFrame(8, Sprite.lastTextEndX + 2, 148, 0);

                // Blink the rank line for a while after a new rank is reached
                hud.setPalette(introDone2 && (frameCounter - bonusTimer2 > 30 || (frameCounter & 0x2) != 0) ? 1 : 4);
                hud.drawString(new StringBuffer().append(getText(introDone2 ? 260 : 259)).append(getText(262 + holdFrames)).toString(), 88, 160, 3);
                hud.setPalette(0);

                if (holdFrames < 6) {
                    hud.drawString(new StringBuffer().append(getText(261)).append(formatNumber(levelThresholds[holdFrames + 1])).append(" °").toString(), 88, 172, 3);
                    sprites[16].drawFrame(8, Sprite.lastTextEndX + 2, 172, 0);
                    return;
                }
                break;
            }

            case 1: {
                int rowY = 104;
                int rowStep = 0;

                textPanel.drawHeader(getText(365), 88, 16, 3);
                drawSoftKeys(58, 56);

                switch (pendingCount - pendingRead) {
                    case 2:
                        rowStep = 50;
                        rowY = 79;
                        break;
                    case 1:
                        break;
                    default:
                        rowStep = 37;
                        rowY = 67;
                        break;
                }
                // Show up to three unlocked items per page
                int index = pendingRead;
                while (true) {
                    int entry = commandQueue[index];
                    int value = entry & 0x3ff;

                    switch (entry & 0x1c00) {
                        case 0: {
                            sprites[13].drawFrame(value, 7, rowY, 0);
                            String text = new StringBuffer().append(getText(367)).append(getText(283 + (2 * value))).toString();
                            hud.wrapText(text, 95);
                            hud.drawWrappedText(text, null, 74, rowY, 0, -1, 6);
                            break;
                        }
                        case 1024: {
                            if (value / 5 == 1) {
                                sprites[11].setPalette(2);
                            } else {
                                sprites[11].setPalette(0);
                            }
                            sprites[11].drawFrame(difficultyTable[value][1], 37, rowY, 0);
                            sprites[11].setPalette(0);
                            String text = new StringBuffer().append(getText(368)).append(getText(289 + (2 * value))).toString();
                            hud.wrapText(text, 95);
                            hud.drawWrappedText(text, null, 74, rowY, 0, -1, 6);
                            break;
                        }
                        case 2048: {
                            String title = getText(370);
                            sprites[17].getFrameBounds(bounds, 22 + value, 0, 0, 0);
                            int iconWidth = (bounds[2] - bounds[0]);
                            sprites[17].setPalette(0);
                            sprites[17].drawFrame(22 + value, 10 - bounds[0], rowY + 13, 0);

                            String text = new StringBuffer().append(title).append("\n\u0001\u0002").append(getText(224 + value)).append("\u0001\u0001").toString();
                            int textWidth = 176 - (10 + iconWidth + 14);
                            hud.wrapText(text, textWidth);
                            hud.drawWrappedText(text, null, 10 + iconWidth + 7 + (textWidth >> 1), rowY, 0, -1, 3);
                            break;
                        }
                        case 3072: {
                            String text = new StringBuffer().append(getText(372)).append("\n\n\u0001\u0002").append(getText(335 + value)).append("\u0001\u0001").toString();
                            hud.wrapText(text, 176);
                            hud.drawWrappedText(text, null, 88, rowY, 0, -1, 3);
                            break;
                        }
                    }
                    rowY += rowStep;
                    index++;
                    if (index >= pendingCount || index >= pendingRead + 3) {
                        break;
                    }
                }

                return;
            }

            case 2:
                drawSoftKeys(58, 56);
                hud.drawString(getText(376), 88, 136, 3);
                sprites[13].drawFrame(savedCell, 57, 104, 0);
                textPanel.setPalette(5);
                textPanel.drawString(getText(283 + (2 * savedCell)), 88, 72, 3);
                return;

            case 3: {
                textPanel.drawHeader(getText(37), 88, 16, 3);
                drawSoftKeys(50, 58);

                int ammoTotal = 0;
                int healthTotal = 0;
                int energyTotal = 0;
                int spareTotal = 0;
                loopIndex = 0;

                while (loopIndex < 5) {
                    ammoTotal += ammoCounts2[loopIndex];
                    healthTotal += healthValues[loopIndex];
                    energyTotal += energyValues[loopIndex];
                    loopIndex++;
                }

                int savedColor = hud.getColor();
                hud.setColor(-1);
                drawStatRowById(46, 249, new StringBuffer().append("").append(ammoTotal).toString());
                drawStatRowById(58, 250, new StringBuffer().append("").append(healthTotal).toString());
                drawStatRowById(70, 251, new StringBuffer().append("").append(energyTotal).toString());
                drawStatRowById(82, 252, new StringBuffer().append("").append(animFrame).toString());
                drawStatRowById(94, 253, new StringBuffer().append("").append(boardHeight).toString());
                drawStatRowById(118, 256, formatWithUnit(coins2));
                drawStatRowById(130, 259, getText(262 + holdFrames));
                drawStatRowById(142, 58, new StringBuffer().append("").append(cashEarned).append("  ¤").toString());
                drawStatRowById(154, 185, formatWithUnit(bestTime));
                drawStatRowById(166, 186, formatWithUnit(bestKills));
                hud.setColor(savedColor);
                break;
            }
        }
    }

    private static void drawStatRow(int y, String label, String value) {
        hud.drawString(label, 15, y, 20);
        hud.drawString(value, 161, y, 24);
    }

    private static void drawStatRowById(int y, int textId, String value) {
        drawStatRow(y, getText(textId), value);
    }

    // Each save record is 13 bytes; bytes 1-2 hold the score
    public static int readSlotScore(int slot) {
        return compressedLevels[slot * 13 + 1] << 8 | compressedLevels[slot * 13 + 2] & 0xFF;
    }

    public static void writeSlotScore(int slot, int score) {
        compressedLevels[slot * 13 + 1] = (byte) (score >>> 8);
        compressedLevels[slot * 13 + 2] = (byte) (score & 0xFF);
    }

    private static int readSlotLevel(int slot) {
        return compressedLevels[slot * 13 + 4] & 0xFF;
    }

    // Bytes 5-12 hold the record's timestamp, big-endian
    private static long readSlotTime(int slot) {
        long time;
        time = ((long) (compressedLevels[slot * 13 + 5] & 0xFF) << 56 | (long) (compressedLevels[slot * 13 + 6] & 0xFF) << 48 | (long) (compressedLevels[slot * 13 + 7] & 0xFF) << 40 | (long) (compressedLevels[slot * 13 + 8] & 0xFF) << 32 | (long) (compressedLevels[slot * 13 + 9] & 0xFF) << 24 | (long) (compressedLevels[slot * 13 + 10] & 0xFF) << 16 | (long) (compressedLevels[slot * 13 + 11] & 0xFF) << 8 | (long) (compressedLevels[slot * 13 + 12] & 0xFF));
        return time;
    }

    public static void stampSlotTime(int slot) {
        long now = System.currentTimeMillis();
        compressedLevels[slot * 13 + 5] = (byte) (int) (now >> 56 & 0xFF);
        compressedLevels[slot * 13 + 6] = (byte) (int) (now >> 48 & 0xFF);
        compressedLevels[slot * 13 + 7] = (byte) (int) (now >> 40 & 0xFF);
        compressedLevels[slot * 13 + 8] = (byte) (int) (now >> 32 & 0xFF);
        compressedLevels[slot * 13 + 9] = (byte) (int) (now >> 24 & 0xFF);
        compressedLevels[slot * 13 + 10] = (byte) (int) (now >> 16 & 0xFF);
        compressedLevels[slot * 13 + 11] = (byte) (int) (now >> 8 & 0xFF);
        compressedLevels[slot * 13 + 12] = (byte) (int) (now & 0xFF);
    }

    // Copies the temporary record (slot 18) over the current slot when it scored higher
    private static void commitBestSlot() {
        if (activeSlot3 >= 0 && recordEnabled && readSlotScore(18) > readSlotScore(activeSlot3)) {
            for (int i = 0; i < 13; i++) {
                compressedLevels[activeSlot3 * 13 + i] = compressedLevels[234 + i];
            }

            lastSelect = activeSlot3;
        }
    }

    private static void clearTempSlot() {
        for (int i = 0; i < 13; i++) {
            compressedLevels[234 + i] = 0;
        }
    }

    private static void writeSlotRecord(int slot, int rank) {
        compressedLevels[(15 + slot) * 13 + 0] = 9;
        compressedLevels[(15 + slot) * 13 + 1] = (byte) (slot + 1);
        compressedLevels[(15 + slot) * 13 + 2] = (byte) (slot + 1);
        compressedLevels[(15 + slot) * 13 + 3] = (byte) rank;
        stampSlotTime(15 + slot);
    }

    private static void drawScrollArrows(Graphics g) {
        leftPanel.setPosition(5, 104);
        if (daysSeen > 1) {
            leftPanel.paint(g);
        }

        rightPanel.setPosition(171, 104);
        if (daysSeen < bonusPoints2) {
            rightPanel.paint(g);
        }
    }

    private static int countFilledSlots() {
        int filled = 0;
        for (int slot = 0; slot < 18; slot++) {
            if (readSlotScore(slot) != 0) {
                filled++;
            }
        }

        firstIndex = 0;
        while (firstIndex < 18 && readSlotScore(firstIndex) == 0) {
            firstIndex++;
        }

        daysSeen = 1;
        if (filled == 0) {
            firstIndex = -1;
        }
        return filled;
    }

    private static void computeVisibleSlots() {
        if (lastSelect == -1) {
            return;
        }

        for (int slot = 0; slot < lastSelect; slot++) {
            if (readSlotScore(slot) != 0) {
                daysSeen++;
            }
        }

        firstIndex = lastSelect;
    }
}
