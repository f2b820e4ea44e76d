import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static int[] optionValues;
    public static Sprite hud;

    public static String message;
    public static int blinkTimer2;
    public static Sprite textPanel;

    public static boolean soundOn;
    public static int lastKey;
    public static int level2;
    public static long startTime;
    public static int[][] difficultyTable;

    public static int barWidth;
    public static boolean hasDifficultyTable;
    public static Actor currentDialog;
    public static Actor focusActor;
    public static byte kind;
    public static byte achievementMask;
    public static int[] optionSprite;
    public static int[] ammoCounts;
    public static int[] savedValues;
    public static int coins2;
    public static int cursorX4;

    public static int bestWaveKills;

    public static int[] cellX;

    public static String[][] dialogLines;
    public static int levelStep;
    public static int gameMode;
    public static int[] itemCounts;
    public static int optionMasks[];

    public static int[] cellY;
    public static Actor[] actors;
    public static int optionBase[];
    public static int[] optionTextBase;
    public static int cameraOffsetY;
    public static Actor rightPanel;
    public static Actor bottomPanel;
    public static Actor cursorMarker;
    public static int nextItemCursor;
    public static int dirtyFlags2;
    public static int optionVisible[];
    public static int cursorY;

    public static int keyHeld;
    public static int optionWidth[];
    public static int[] optionOffset;
    public static int[] optionIndex;
    public static int confirmFlag;
    public static int highlightIndex;
    public static Actor leftPanel;
    public static Actor optionMenuCursor;
    public static int bossPhase2;
    public static int cursorTargetY;
    public static int levelCache7;
    public static int combo2;
    public static int levelCache2;
    public static int levelCache1;
    public static int levelCache8;
    public static int itemTimer2;
    public static int levelCache3;
    public static int levelCache;
    public static int baseRate;
    public static int bitsA;
    public static int stateTimer;
    public static int tickCount;
    public static int menuState;
    public static int headerHeight;
    public static Sprite[] sprites;
    public static Graphics screenGraphics;
    public static Graphics bufferGraphics;
    public static Image backgroundImage2;
    public static int difficulty2;
    public static int activeSlot3;
    public static int[] achievementFlags;
    public static int currentLevel;
    public static int cheatCount;

    private static int blendColor2(final int colorA, final int colorB, int ratio, int total) {
        if (ratio < 0) {
            ratio = 0;
        }
        if (ratio > total) {
            ratio = total;
        }
        int r1 = (colorA >> 16) & 0xFF;
        int g1 = (colorA >> 8) & 0xFF;
        int b1 = colorA & 0xFF;
        int r2 = (colorB >> 16) & 0xFF;
        int g2 = (colorB >> 8) & 0xFF;
        int b2 = colorB & 0xFF;
        int r = r1 + (r2 - r1) * ratio / total;
        int g = g1 + (g2 - g1) * ratio / total;
        int b = b1 + (b2 - b1) * ratio / total;
        return (0xFF << 24) + (r << 16) + (g << 8) + b;
    }

    public static int confirmFlag2;
    private static void drawHeader() {
        int l = ((gameMode == 23)) ? 7 : 358;
        textPanel.setPalette(3);
        textPanel.drawText(getText(l).toUpperCase(), 88, 12, 3);
        hud.drawString(getText(359) + countCompletedStages() + "%", 88, 26, 3);
        hud.drawString(getText(360) + formatWithUnit(coins2), 88, 198, 3);
    }

    private static void drawSummary(Graphics g, boolean clear) {
        setClipRegion(g, 0, 0, 176, 208);
        drawBackground(g);
        drawHeader();
        sprites[9].drawFrame(0, 88, 38, 0);
        sprites[9].drawFrame(9, 104, 43, 0);
        sprites[9].drawFrame(10, 104, 51, 0);
        sprites[9].drawFrame(11, 104, 59, 0);
        hud.setPalette(0);
        hud.drawString(getText(361), 109, 43, 6);
        hud.drawString(getText(362), 109, 51, 6);
        hud.drawString(getText(363), 109, 59, 6);
        int i;
        for (i = 0; clear && i < 3; i++) {
            int n;

            if ((kind & (1 << i)) != 0) {
                n = 9;
                if ((achievementMask & (1 << i)) != 0) {
                    n = 11;
                }
            } else {
                n = 10;
            }
            sprites[9].drawFrame(n, cellX[i] >> 8, cellY[i] >> 8, 0);
        }
        setClipRegion(g, 0, 0, 176, 208);
        drawColorBand(g, 129, -40928, -1129114);
    }

    private static void drawCursors(Graphics g) {
        leftPanel.setPosition(4, panelTop);
        leftPanel.paint(g);
        rightPanel.setPosition(171, panelTop);
        rightPanel.paint(g);
    }
    public static int panelTop;

    private static void drawSlotPanel(Graphics g, int y0) {
        int l = headerHeight - 93;
        int y = y0 + (l >> 1) + 6;

        setClipRegion(g, 0, y0 + 1, 176, 187 - y0 - 1);
        sprites[3].drawFrame(0, 88, 75 + y0 - 1, 0);
        setClipRegion(g, 0, y0, 176, l);

        panelTop = y;
        boolean locked = (kind & (1 << difficulty2)) == 0;
        int col = locked ? 1 : 0;
        sprites[13].setPalette(col);
        sprites[13].drawFrame(difficulty2, 16, y, 0);
        String s = getText(283 + difficulty2 * 2 + 1);
        hud.setPalette(0);
        if (locked) {
            String s1 = formatWithUnit(difficultyTable[difficulty2 * 5][15] * 1000) + " " + getText(375) + (char) 1 + (char) 0;
            if (coins2 < difficultyTable[difficulty2 * 5][15] * 1000) {
                s1 = "\u0001\u0001" + s1;
            }
            s1 = s1.toUpperCase();
            hud.wrapText(s1, 60);
            hud.drawWrapped(s1, null, 46, y, 0, -1, 3);
        }
        textPanel.setPalette(5);
        textPanel.drawString(getText(283 + difficulty2 * 2), 16, (headerHeight - 151) + y0 + 4, 20);

        int col1 = hud.getColor();
        hud.setColor(-1);
        hud.wrapText(s, 80);
        hud.drawWrapped(s, null, 80, y, 0, -1, 6);
        hud.setColor(col1);
        setClipRegion(g, 0, 0, 176, 208);
    }

    public static int cursorPixelX;
    public static int cursorPixelY;
    public static int prevCursor;
    private static void drawSelector() {
        if (prevCursor == difficulty2) {
            int x, y;
            x = cursorPixelX >> 8;
            y = cursorPixelY >> 8;
            sprites[9].drawFrame(8, x, y, 0);
            cursorMarker.setPosition(x, y);
            cursorMarker.paint(screenGraphics);
            return;
        }
        sprites[9].drawAnimFrame(0, 0, cursorPixelX >> 8, cursorPixelY >> 8, 0);
    }

    private static void paintFrame() {
        Graphics backup = screenGraphics;
        screenGraphics = bufferGraphics;
        Sprite.setGraphics(screenGraphics);
        if (dirtyFlags2 != 0) {

            if ((dirtyFlags2 & 1) != 0) {
                setClipRegion(screenGraphics, 0, 0, 176, 208);
                drawSummary(screenGraphics, true);
                dirtyFlags2 &= -2;
            }
            if ((dirtyFlags2 & 2) != 0) {
                drawSlotPanel(screenGraphics, 130);
                dirtyFlags2 &= -3;
            }
            dirtyFlags2 = 0;
        }
        screenGraphics = backup;
        Sprite.setGraphics(screenGraphics);

        if (confirmFlag2 != 130) {
            drawSummary(screenGraphics, true);
            setClipRegion(screenGraphics, 0, 34, 176, 153);
            screenGraphics.drawImage(backgroundImage2, 0, confirmFlag2, 0);
        } else {
            setClipRegion(screenGraphics, 0, 0, 176, 208);
            screenGraphics.drawImage(backgroundImage2, 0, 0, 20);
        }

        if (confirmFlag2 == 130) {
            drawSelector();
            drawCursors(screenGraphics);
        }
        if ((kind & (1 << difficulty2)) != 0) {
            drawSoftKeys(50, 51);
        } else {
            drawSoftKeys(50, 58);
        }
        drawHeader();
    }
    public static int frameCounter;

    private static void updateTransition2() {
        if (headerHeight < 151) {
            headerHeight += 10;
            if (headerHeight > 151) {
                headerHeight = 151;
            }
            return;
        }
        // slide the panel down before handling input
        if (frameCounter > 0 && confirmFlag2 < 130) {
            frameCounter--;
            if (frameCounter <= 0) {
                confirmFlag2 = 130;
                dirtyFlags2 = -1;
                return;
            }
            confirmFlag2 = interpolate(9472, 33280, 0, 8 - frameCounter, 8) >> 8;
        } else {
            updateSelection();
            leftPanel.update();
            rightPanel.update();
            cursorMarker.update();
        }
    }
    public static int animFrame3;

    private static void drawItemRow(Graphics g) {
        setClipRegion(g, 0, 37, 176, 148);
        int x = 19;
        int c = activeSlot3 % 5;
        hud.drawString(getText(289 + activeSlot3 * 2), 19, 109, 20);
        for (int i = 0; i < 5; i++) {
            int j = difficulty2 * 5 + i;
            int f = difficulty2 * 2;
            if (difficulty2 > 1) {
                f = 0;

            }
            if (achievementFlags[j] == 1) {
                f += 1;
            } else if (i == c) {
                f = 4;
            }
            sprites[11].setPalette(f);
            sprites[11].drawFrame(difficultyTable[j][1], x, 138, 0);

            switch (achievementFlags[j]) {
                case 0:
                    break;
                case 1:
                    sprites[11].drawFrame(15, x, 138, 0);
                    break;
                case 2:
                    sprites[11].drawFrame(16, x, 138, 0);
                    break;
                case 3:
                    break;
            }

            x += 34;
        }
        sprites[11].drawFrame(14, 19 + c * 34, 138, 0);
        String item1;
        if (achievementFlags[activeSlot3] != 1) {
            item1 = getText(289 + activeSlot3 * 2 + 1);
        } else {
            item1 = getText(366) + " " + formatWithUnit(difficultyTable[activeSlot3][15] * 1000);
            hud.setPalette(1);
        }

        hud.wrapText(item1, 170);
        hud.drawWrapped(item1, null, 88, 173, 0, -1, 3);
        hud.setPalette(0);
        setClipRegion(g, 0, 0, 176, 208);
    }

    private static void drawItemMarks(Graphics g) {
        setClipRegion(g, 0, 37, 176, 148);
        int x = 19;
        for (int i = 0; i < 5; i++) {
            int j = difficulty2 * 5 + i;
            switch (achievementFlags[j]) {

                case 0:
                case 3:
                    if (achievementFlags[difficulty2 * 5 + i] == 3) {
                        sprites[6].drawAnimFrame(0, (animFrame3 % 8), x, 138, 0);
                    }
                    break;
            }
            x += 34;
        }
        setClipRegion(g, 0, 0, 176, 208);
    }

    private static void paintPage() {
        Graphics backup = screenGraphics;
        screenGraphics = bufferGraphics;
        Sprite.setGraphics(screenGraphics);
        if (dirtyFlags2 != 0) {
            if (dirtyFlags2 == -1) {
                setClipRegion(screenGraphics, 0, 0, 176, 208);
                drawBackground(screenGraphics);
                drawHeader();
                drawSlotPanel(screenGraphics, 37);
            }
            if ((dirtyFlags2 & 1) != 0) {
                int y = confirmFlag2 + 35 + 37;

                if (dirtyFlags2 == 1) {
                    setClipRegion(screenGraphics, 0, y, 176, (187 - y));
                    drawBackground(screenGraphics);
                    setClipRegion(screenGraphics, 0, 0, 176, 208);
                }
                drawItemRow(screenGraphics);
            }

            dirtyFlags2 = 0;
        }
        screenGraphics = backup;
        Sprite.setGraphics(screenGraphics);
        if (confirmFlag2 != 37) {
            setClipRegion(screenGraphics, 0, 34, 176, 153);
            screenGraphics.drawImage(backgroundImage2, 0, confirmFlag2, 0);
        } else {
            setClipRegion(screenGraphics, 0, 0, 176, 208);
            screenGraphics.drawImage(backgroundImage2, 0, 0, 20);
            drawItemMarks(screenGraphics);
        }
        if (achievementFlags[activeSlot3] != 1) {
            drawSoftKeys(50, 51);
        } else {
            drawSoftKeys(50, 58);
        }
        setClipRegion(screenGraphics, 0, 0, 176, 208);
        drawHeader();
    }

    private static void handleMenuInput() {
        if (frameCounter > 0 && confirmFlag2 > 37) {

            frameCounter--;
            if (frameCounter <= 0) {
                confirmFlag2 = 37;
                dirtyFlags2 = -1;
                return;
            }
            confirmFlag2 = interpolateEased(33280, 9472, 0, 8 - frameCounter, 8) >> 8;
            return;
        }

        if ((keyMask & 32768) != 0) {
            activeSlot3 = nextItemCursor;
            resetInput();
            popState();
        }

        if ((keyMask & 0x14020) != 0 && achievementFlags[activeSlot3] != 1) {
            activeSlot3 = nextItemCursor;
            if (achievementFlags[activeSlot3] == 3) {
                achievementFlags[activeSlot3] = 0;
            }
            pushState();
            hasDifficultyTable = true;
            currentLevel = activeSlot3;
            setMode(difficultyTable[activeSlot3][0]);
            setScreen(10);
            return;
        }
        int dia = 0;
        if ((keyMask & 0x1010) != 0) {
            dia = 0x1010;
        }
        if ((keyMask & 0x2040) != 0) {
            dia = 0x2040;
        }
        if (dia == 0x1010) {
            nextItemCursor--;
            if (nextItemCursor < difficulty2 * 5) {
                nextItemCursor = (difficulty2 + 1) * 5 - 1;
            }
        }
        if (dia == 0x2040) {
            nextItemCursor++;
            if (nextItemCursor >= (difficulty2 + 1) * 5) {
                nextItemCursor = difficulty2 * 5;
            }
        }
        if (dia != 0) {
            activeSlot3 = nextItemCursor;
            dirtyFlags2

                    |= 0xffffffff;
        }
    }

    private static void updateSelection() {

        int dia = 0;
        if ((keyMask & 0x1010) != 0 || (keyMask & 0x404) != 0) {
            dia = 0x1010;
        }
        if ((keyMask & 0x2040) != 0 || (keyMask & 0x900) != 0) {
            dia = 0x2040;
        }
        if (dia != 0) {
            difficulty2 = prevCursor;
            cursorPixelX = cellX[difficulty2];
            cursorPixelY = cellY[difficulty2];

            frameCounter = 0;
        }
        if (dia == 0x1010) {
            prevCursor--;
            if (prevCursor < 0) {
                prevCursor = 2;
            }
        }
        if (dia == 0x2040) {
            prevCursor++;
            if (prevCursor >= 3) {
                prevCursor = 0;
            }
        }
        if (dia != 0) {
            if (prevCursor != difficulty2) {
                frameCounter = 8;
            }
            onCursorMoved();
        }
        if ((keyMask & 32768) != 0) {
            popState();
        }

        if ((keyMask & 0x14020) != 0) {
            difficulty2 = prevCursor;
            cursorPixelX = cellX[difficulty2];
            cursorPixelY = cellY[difficulty2];

            dirtyFlags2 |= 2;
            frameCounter = 0;
        } else if ((keyHeld & 0x14020) != 0) {
            if ((kind & (1 << prevCursor)) != 0) {
                if (gameMode == 23) {
                    pushState();
                    setScreen(24);
                    return;
                }
                pushState();
                setScreen(9);
                queueSound(-2 + difficulty2);
            }
            return;
        }

        if (frameCounter > 0) {
            frameCounter--;
            if (frameCounter == 0) {
                dirtyFlags2 |= 2;
                difficulty2 = prevCursor;
                cursorPixelX = cellX[difficulty2];
                cursorPixelY = cellY[difficulty2];

                return;
            }
            cursorPixelX = interpolate(cellX[difficulty2], cellX[prevCursor], 0, 8 - frameCounter, 8);
            cursorPixelY = interpolate(cellY[difficulty2], cellY[prevCursor], 0, 8 - frameCounter, 8);
        }
    }

    private static void updateAll() {
        updateSelection();
        leftPanel.update();
        rightPanel.update();
        cursorMarker.update();
    }

    private static void paintSelection() {
        Graphics backup = screenGraphics;
        screenGraphics = bufferGraphics;
        Sprite.setGraphics(screenGraphics);
        if (dirtyFlags2 != 0) {

            if ((dirtyFlags2 & 1) != 0) {
                drawSummary(screenGraphics, true);
                dirtyFlags2 &= -2;
            }
            if ((dirtyFlags2 & 2) != 0) {
                drawSlotPanel(screenGraphics, 130);
                dirtyFlags2 &= -3;
            }
            dirtyFlags2 = 0;
        }
        screenGraphics = backup;
        Sprite.setGraphics(screenGraphics);
        setClipRegion(screenGraphics, 0, 0, 176, 208);
        screenGraphics.drawImage(backgroundImage2, 0, 0, 20);
        drawSelector();
        drawCursors(screenGraphics);
        if ((kind & (1 << difficulty2)) != 0) {
            drawSoftKeys(50, 51);
        } else {
            drawSoftKeys(50, 58);
        }

        drawHeader();
    }

    private static void updateMenuInput() {
        if ((keyMask & 32768) != 0) {
            dirtyFlags2 = -1;
            if (cheatCount == 0) {
                popState();
            } else {
                cheatCount--;
                highlightIndex = cheatCount * 2;
            }
        }
        if ((keyMask & 0x14020) != 0) {
            if (cheatCount == 0) {
                cheatCount++;
                highlightIndex = cheatCount * 2;
                dirtyFlags2 = -1;
            } else {
                bitsA = optionValues[1] + 1;
                baseRate = optionValues[0];
                int amount = (1 << (0 + optionValues[2]));
                int rate = (1 << (0 + optionValues[3]));
                cursorTargetY
                        = amount | rate;
                if ((cursorTargetX & cursorTargetY) != 0) {
                    if ((cursorTargetX & amount) == 0) {
                        cursorTargetY
                                &= ~amount;
                    } else if ((cursorTargetX & rate) == 0) {
                        cursorTargetY
                                &= ~rate;
                    }
                    pushState();
                    hasDifficultyTable = false;
                    setMode(19);
                    setScreen(10);
                    return;
                }
            }
        }
        if ((keyMask & 0x404) != 0) {
            do {
                highlightIndex--;
                if (highlightIndex < cheatCount * 2) {
                    highlightIndex = (cheatCount + 1) * 2 - 1;
                }
            } while (itemCounts[highlightIndex] <= 0);
            dirtyFlags2 |= 0xf;
        }
        if ((keyMask & 0x900) != 0) {
            do {
                highlightIndex++;
                if (highlightIndex >= (cheatCount + 1) * 2) {
                    highlightIndex = cheatCount * 2;
                }
            } while (itemCounts[highlightIndex] <= 0);

            dirtyFlags2 |= 0xf;
        }

        // skip entries that are blocked by the other option column
        if ((keyMask & 0x1010) != 0) {
            do {
                unmaskOption();
                optionIndex[highlightIndex]--;
                optionIndex[highlightIndex] = (optionIndex[highlightIndex] + itemCounts[highlightIndex]) % itemCounts[highlightIndex];
                maskOption();
            } while ((optionMasks[highlightIndex] & (1 << optionIndex[highlightIndex])) != 0);
            dirtyFlags2
                    |= highlightIndex == (cheatCount * 2) ? 1 : 2;
        }
        if ((keyMask & 0x2040) != 0) {
            do {
                unmaskOption();
                optionIndex[highlightIndex]++;
                optionIndex[highlightIndex] = (optionIndex[highlightIndex] + itemCounts[highlightIndex]) % itemCounts[highlightIndex];
                maskOption();
            } while ((optionMasks[highlightIndex] & (1 << optionIndex[highlightIndex])) != 0);
            dirtyFlags2
                    |= (highlightIndex == (cheatCount * 2)) ? 1 : 2;
        }
        optionValues[highlightIndex] = optionIndex[highlightIndex];
        int i = optionIndex[highlightIndex] - optionScroll[highlightIndex];
        if (i < 0) {
            optionScroll[highlightIndex]
                    = optionIndex[highlightIndex];
        }
        if (i >= optionVisible[highlightIndex]) {
            optionScroll[highlightIndex] = optionIndex[highlightIndex] - optionVisible[highlightIndex] + 1;
        }
        bottomPanel.update();
        leftPanel.update();
        rightPanel.update();
        optionMenuCursor.update();
    }
    public static int cursorTargetX;
    public static int optionScroll[];

    private static void unmaskOption() {
        if (highlightIndex == 2) {
            optionMasks[3] &= ~(1 << optionIndex[highlightIndex]);
        } else if (highlightIndex == 3) {
            optionMasks[2] &= ~(1 << optionIndex[highlightIndex]);
        }
    }

    private static void maskOption() {
        if (highlightIndex == 2) {
            optionMasks[3] |= 1 << optionIndex[highlightIndex];
        } else if (highlightIndex == 3) {
            optionMasks[2] |= 1 << optionIndex[highlightIndex];
        }
    }

    private static void initMenu() {
        optionMenuCursor = new Actor(0, 10, 0, 0);
        optionMenuCursor.setState(4);
        optionValues = new int[4];
        optionScroll = new int[4];
        optionWidth = new int[4];
        optionOffset = new int[4];
        optionVisible = new int[4];
        optionIndex = new int[4];
        dialogLines = new String[4][];
        optionMasks = new int[4];
        for (int i = 0; i < 4; i++) {
            int n;
            if ((n = itemCounts[i]) > 0) {
                int max = 0;
                dialogLines[i] = new String[n];
                optionWidth[i] = 0;
                for (int j = 0; j < n; j++) {
                    dialogLines[i][j] = getText(optionTextBase[i] + j);
                    hud.measure(dialogLines[i][j].getBytes());
                    if (Sprite.measuredWidth > optionWidth[i]) {
                        optionWidth[i] = Sprite.measuredWidth;
                    }
                    int length;
                    if ((length = sprites[optionSprite[i]].getFrameWidth(optionBase[i] + j)) > max) {
                        max = length;
                    }
                }
                if (max > optionWidth[i]) {
                    optionWidth[i] = max;
                }
                optionWidth[i] += 4;
                optionOffset[i] = optionWidth[i] - max;
                optionVisible[i] = 176 / optionWidth[i];
                if (optionVisible[i] > n) {
                    optionVisible[i] = n;
                }
            }
        }
        if (difficulty2 != 2) {
            optionMasks[0] |= 4;
        }
        if (difficulty2 != 0) {
            optionMasks[0] |= 0x2;
        }

        optionValues[2 + 1] = 1;
        optionIndex[2 + 1]++;
        optionScroll[2 + 1]++;
        optionMasks[2 + 1] |= 1;
        optionMasks[(2)] |= 2;
        cheatCount = 0;
        highlightIndex = 0;
    }

    private static void drawOptionGroup(int group, int screenX, int screenY) {
        int selected = -1;
        int offset = optionScroll[group];
        if (highlightIndex == group) {
            selected = optionIndex[highlightIndex];
        }

        int total = optionWidth[group] * optionVisible[group] - optionOffset[group];
        int screenX2 = screenX - total / 2;
        if (selected != -1) {
            leftPanel.setPosition(screenX2 - 16, screenY);
        }
        int optionWidth2 = optionWidth[group] - optionOffset[group];
        for (int i = offset; i < offset + optionVisible[group]; i++) {
            Sprite sprite = sprites[optionSprite[group]];

            if (group < 2) {
                if (i == optionValues[group]) {
                    if ((optionMasks[group] & (1 << i)) != 0) {
                        sprite.setPalette(3);
                    } else {
                        sprite.setPalette(1);
                    }
                } else if ((optionMasks[group] & (1 << i)) != 0) {
                    sprite.setPalette(2);
                } else {
                    sprite.setPalette(0);
                }
            }
            if (optionWidth2 <= 24) {
                if (i == selected) {
                    bottomPanel.visible = true;
                    bottomPanel.setPosition(screenX2, screenY);
                }
            } else if (highlightIndex == group) {
                bottomPanel.visible = false;
            }

            sprite.drawFrame(optionBase[group] + i, screenX2, screenY, 0);
            hud.drawString(dialogLines[group][i], (screenX2 + (optionWidth2) / 2), screenY - 12 - 3, 33);
            if (group >= 2) {
                if ((cursorTargetX & (1 << optionValues[group])) == 0) {
                    sprites[11].drawFrame(15, screenX2 + (optionWidth2) / 2, screenY, 0);
                }
            }

            screenX2 += optionWidth[group];
        }
        if (selected != -1) {
            rightPanel.setPosition(screenX2 - optionOffset[group] + 16, screenY);
        }
    }

    public static int keyMask;
}
