import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static and shared by every method below. Coordinates assume a 176 by 208 screen.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int stateCode;
    public static int cursorX;
    public static int cursorY;
    public static int scrollX;
    public static int scrollY;
    public static int timer;
    public static int screenTick;
    public int pendingCommand = -1;
    public static long startTime;
    public static String message;
    public static int soundId;
    public static int lastKey;
    public static int keyRepeat;
    public static int delay;
    public static int subState;
    public static int frameIndex;
    public static int paletteIndex;
    public static int textIndex;
    public static int loadStep;
    public static String statusText;
    public static int worldIndex;
    public static int[] scoreTable;
    public static Sprite hud;
    public static Sprite textPanel;
    public static int effectIndex;
    public static int[] tileMap;
    public static int[] spriteMap;
    public static int requestedLevel;
    public static int activeSlot3;
    public static int bonusTimer2;
    public static int bonusTimer3;
    public static boolean canSave;
    public static int cameraY;
    public static int itemCursor;
    public static int itemScroll;
    public static int consumedSlots;
    public static int fallbackScreen;
    public static int activeSlot;
    public static int flowerMode;
    public static int dialogIndex;
    public static int difficulty;
    public static int menuMode;
    public static int returnMode;
    public static Actor primaryActor;
    public static Actor guideActor;
    public static int achievementCount;
    public static String errorText;
    public static String leftLabel;
    public static int levelIndex2;
    public static boolean backRequested;
    public static int firstHalfdraw;
    public static Sprite[] sprites;
    public static boolean canContinue;
    public static boolean bossMode;
    public static int scoreValue;
    public static int menuCols;
    public static int lineCount;
    public static int[] titleMenu;
    public static int[] exitMenu;
    public static int[] settingsMenu;
    public static int[] helpPages;
    public static int[] emptyRow;
    public static int[] optionsPage;
    public static int[] aboutPage;
    public static int[] buttonStates;
    public static int[] menuItems;
    public static int[] pausePage;
    public static int[] levelSelectPage;
    public static int[] gameOverPage;
    public static int[] shopPage;
    public static int[] currentMenu;
    public static int bannerType;
    public static int bonusTimer;
    public static int animationTick;
    public static int rowCount;
    public static int activeDialogDepth;
    public static int delayTicks;
    public static int headerHeight;
    public static int[] itemCosts;
    public static int itemIndex;
    public static boolean canInteract;
    public static int helpX;
    public static int helpY;
    public static final int[][] levelData;
    public static final int[] pageLevels;
    public static int fillCount;
    public static boolean introDone;
    public static int introStage;
    public static int settingsCursor;
    public static int filledSlots;
    public static Graphics screenGraphics;
    public static Graphics bufferGraphics;
    public static Image backgroundImage2;
    public static int dirtyFlags;
    public static int dirtyFlags2;
    public static int chapter;
    public static int nextPage;
    public static int selectedLevel;
    public static boolean hasDifficultyTable;
    public static boolean firstPlay;
    public static byte playStartSound;
    public static byte currentLevel;
    public static int[] levelStates;
    public static int stageMask;
    public static int bonusMask;
    public static int lastLevel;
    public static int menuStep;
    public static int pendingKeys;
    public static int keyMask;
    public static boolean audioReady;

    /**
     * Draws the selected menu row over the already drawn page. widthMode picks x and is also the
     * horizontal part of the text anchor: 8 right-aligns at 161, 4 left-aligns at 23, and anything
     * else centres at 88, half of the 176 pixel width.
     */
    private static void drawPageHeader(int widthMode) {
        if (activeDialogDepth <= 0) {
            return;
        }
        int x = widthMode == 8 ? 161 : widthMode == 4 ? 23 : 88;
        int offsetY = 0;
        // Height of rowCount rows, with spacing only between rows. For example, 3 rows of height
        // 10 with spacing 2 give 2 * 12 + 10 = 34.
        int menuHeight = (rowCount - 1) * (textPanel.lineSpacing + textPanel.getHeight()) + textPanel.getHeight();
        // On the panel layout (flowerMode 15), every page except 58 reserves two extra lines above
        // the rows, which pushes the block down.
        if ((currentMenu[0] & 0xffff) != 58 && flowerMode == 15) {
            menuHeight += 2 * textPanel.getHeight() + textPanel.lineSpacing;
            offsetY = 0 + (2 * textPanel.getHeight() + textPanel.lineSpacing);
        }
        // 111 is the middle of the content area from y 36 to 187, so the block is centred there. A
        // 34 pixel block starts at 94.
        int startY = offsetY + (111 - menuHeight / 2);
        // Index 0 of a menu holds the page id and the last two entries hold the soft key targets,
        // so selectable rows are 1 to length - 3.
        int current = currentMenu[bannerType];
        // Starts at the array index and ends as the row's visible position.
        int realFieldCount = bannerType;
        // rows flagged 0x20000 are hidden and take no space
        for (int acount = 1; acount < bannerType; acount++) {
            if ((currentMenu[acount] & 0x20000) != 0) {
                realFieldCount--;
            }
        }
        // The selected row is drawn at its visible position, not at its array index.
        int rowY = startY + (realFieldCount - 1) * (textPanel.lineSpacing + textPanel.getHeight());
        String string = getPageTitle(current & 0xffff);
        getPageTitle(currentMenu[bonusTimer] & 0xffff);
        int color;
        // Colour priority: a confirmed row (delay running) first, then a disabled row (0x10000).
        // Otherwise the row blinks, switching every 3 ticks.
        if (delayTicks > 0) {
            color = 3;
        } else if ((current & 0x10000) != 0) {
            color = 6;
        } else if (animationTick % 6 < 3) {
            color = 7;
        } else {
            color = 4;
        }
        textPanel.setPalette(color);
        textPanel.drawString(string, x, rowY, widthMode == 8 ? 24 : widthMode == 4 ? 20 : 17);
        // Only the emptyRow page shows an extra line under a disabled selection, and it indexes
        // pageLevels from row 2.
        if (currentMenu == emptyRow) {
            int extraY = startY + (emptyRow.length - 3 + 2) * (textPanel.lineSpacing + textPanel.getHeight());
            if ((currentMenu[bannerType] & 0x10000) != 0) {
                String string3 = getText(366) + " " + formatWithUnit(pageLevels[bannerType - 2]);
                textPanel.setPalette(7);
                textPanel.layout(string3, 166);
                textPanel.drawWrapped(string3, null, 166 / 2, extraY, 0, -1, widthMode == 8 ? 24 : widthMode == 4 ? 20 : 17);
            }
        }
        drawSoftKeys(screenGraphics);
    }

    /**
     * Entry 46 shows the sound setting next to its label, so its text follows audioReady on every
     * draw.
     */
    private static String getPageTitle(int value) {
        if (value == 46) {
            return getText(46) + ": " + (audioReady ? getText(48) : getText(49));
        }
        return getText(value);
    }

    /**
     * Takes the soft key targets from the last two menu entries. When the selected row is
     * disabled, target 51 (which confirms the row) becomes 58, which handleNavigation treats as no
     * action.
     */
    private static void drawSoftKeys(Graphics g) {
        helpX = currentMenu[currentMenu.length - 2];
        helpY = currentMenu[currentMenu.length - 1];
        if ((currentMenu[bannerType] & 0x10000) != 0) {
            if (helpX == 51) {
                helpX = 58;
            }
            if (helpY == 51) {
                helpY = 58;
            }
        }
        drawSoftKeys(helpX, helpY);
    }

    private static void handleNavigation() {
        // While a confirmation is pending, all keys are ignored. After 3 ticks the selected row is
        // opened.
        if (delayTicks > 0) {
            delayTicks--;
            if (delayTicks == 0) {
                goToPage(currentMenu[bannerType]);
            }
            return;
        }
        if (activeDialogDepth > 0) {
            if ((keyMask & 0x404) != 0) { // move selection up
                // bonusTimer keeps the old selection so the soft keys are redrawn only when the
                // selection changed.
                bonusTimer = bannerType;
                // Wraps around and skips rows with 0x20000 or 0x80000 set. A menu needs at least
                // one row without these bits, or this loop never ends.
                do {
                    bannerType--;
                    if (bannerType <= 0) {
                        bannerType = currentMenu.length - 3;
                    }
                } while ((currentMenu[bannerType] & 0xa0000) != 0);
                animationTick = 0;
            } else if ((keyMask & 0x900) != 0) { // move selection down
                bonusTimer = bannerType;
                do {
                    bannerType++;
                    if (bannerType > currentMenu.length - 3) {
                        bannerType = 1;
                    }
                } while ((currentMenu[bannerType] & 0xa0000) != 0);
                animationTick = 0;
            }
            if (bonusTimer != bannerType) {
                drawSoftKeys(screenGraphics);
            }
        }
        // The soft keys act even when no rows are shown. A target of 58 means the key does
        // nothing.
        if ((keyMask & 0x8000) != 0) { // left soft key
            if (helpX != 58) {
                goToPage(helpX);
                return;
            }
        } else if ((keyMask & 0x10000) != 0) { // right soft key
            if (helpY != 58) {
                goToPage(helpY);
                return;
            }
        } else if ((keyMask & 0x4020) != 0 && (currentMenu[bannerType] & 0x10000) == 0 && activeDialogDepth > 0) {
            delayTicks = 3;
        }
    }

    /**
     * Leaves the menus for screen 2 after the game state is reset and saved.
     */
    private static void slide(boolean resetItem) {
        resetLevel(false);
        clearPanels();
        clampCamera(0);
        saveGameData();
        screenTick = -1;
        firstHalfdraw = 0;
        if (resetItem) {
            itemIndex = 0;
        }
        setScreen(2);
        // Clears the whole 176 by 208 screen to black after the switch.
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, 208);
    }

    /**
     * key carries flags in its high bits and the page id in its low 16 bits, as stored in the menu
     * arrays.
     */
    private static void goToPage(int key) {
        // disabled entries do nothing
        if ((key & 0x10000) != 0) {
            return;
        }
        switch (key & 0xffff) {
            case 1:
            case 15:
                openMenu(menuItems);
                bannerType = 2;
                return;
            case 2:
                // Rows 2 and 3 start disabled. Bit 0 of currentLevel enables row 2 and bit 1
                // enables row 3.
                openMenu(emptyRow);
                currentMenu[2] |= 0x10000;
                currentMenu[3] |= 0x10000;
                if ((currentLevel & 1) != 0) {
                    currentMenu[2] &= ~0x10000;
                }
                if ((currentLevel & 2) != 0) {
                    currentMenu[3] &= ~0x10000;
                    return;
                }
                return;
            case 3:
                pushState();
                setScreen(6);
                pushState();
                setScreen(9);
                pushState();
                // If the last level was finished (state 2), move on to the next one unless it is
                // beyond the 15th or locked (state 1). Otherwise replay the last level.
                if (levelStates[lastLevel] == 2) {
                    selectedLevel = lastLevel + 1;
                    if (selectedLevel < 15 && levelStates[selectedLevel] != 1) {
                        lastLevel = selectedLevel;
                    } else {
                        selectedLevel = lastLevel;
                    }
                } else {
                    selectedLevel = lastLevel;
                }
                hasDifficultyTable = true;
                // There are five levels per chapter, so level 7 is in chapter 1.
                chapter = selectedLevel / 5;
                nextPage = 37;
                setMode(levelData[selectedLevel][0]);
                setScreen(10);
                return;
            case 4:
                // On the options page this entry breaks to the shared start code at the end of the
                // method. It also sets fillCount so entry 335 later starts directly.
                if (currentMenu == optionsPage) {
                    fillCount = 1;
                    break;
                }
                stopAllSounds();
                pushState();
                setScreen(6);
                // Only the first time, gameOverPage is opened with title 20 over screen 5.
                if (!firstPlay) {
                    firstPlay = true;
                    gameOverPage[0] = 20;
                    openMenu(gameOverPage);
                    setScreen(5);
                    return;
                }
                return;
            case 5:
                gameOverPage[0] = 21;
                openMenu(gameOverPage);
                bannerType = 2;
                return;
            case 6:
                pushState();
                filledSlots = countFilledSlots();
                prepareSlots();
                setScreen(26);
                return;
            case 7:
                stopAllSounds();
                pushState();
                setScreen(23);
                if (!firstPlay) {
                    firstPlay = true;
                    gameOverPage[0] = 20;
                    openMenu(gameOverPage);
                    setScreen(5);
                    return;
                }
                return;
            case 9:
                openMenu(settingsMenu);
                settingsCursor = -1;
                return;
            case 10:
                pushState();
                showText(10, 319, 7);
                return;
            case 11:
                pushState();
                openHelp();
                return;
            case 12:
                openMenu(aboutPage);
                bannerType = 2;
                return;
            case 13:
                resetInput();
                popState();
                dirtyFlags = -1;
                return;
            case 14:
                openMenu(levelSelectPage);
                bannerType = 2;
                return;
            // Entries 24 and 25 act differently on each page. The page currently open decides the
            // action.
            case 24:
                if (currentMenu == shopPage) {
                    pushState();
                    hasDifficultyTable = false;
                    chapter = 1;
                    setMode(22);
                    setScreen(10);
                    return;
                }
                if (currentMenu == buttonStates) {
                    audioReady = true;
                    textPanel.setPalette(0);
                    setScreen(4);
                    queueSound(0);
                    return;
                }
                if (currentMenu == levelSelectPage) {
                    popState();
                    popState();
                    restartLevel();
                    return;
                }
                if (currentMenu == aboutPage) {
                    saveGameData();
                    setScreen(0);
                    return;
                }
                if (currentMenu == menuItems) {
                    if (itemCosts[itemIndex] != 16 && itemCosts[itemIndex] != 25) {
                        introDone = getSaveStatus() == 19;
                    } else {
                        introDone = true;
                    }
                    // computeUnlocks runs only with canSave set, and canSave is cleared straight
                    // after.
                    if (introDone) {
                        canSave = true;
                        computeUnlocks();
                        canSave = false;
                    }
                    slide(true);
                    returnMode = -1;
                    return;
                }
                if (currentMenu == pausePage) {
                    resetGameState();
                    saveGameData();
                    popState();
                    return;
                }
                if (currentMenu == gameOverPage) {
                    firstPlay = true;
                    hasDifficultyTable = true;
                    selectedLevel = 0;
                    chapter = 0;
                    setMode(0);
                    setScreen(10);
                    return;
                }
                return;
            case 25:
                if (currentMenu == shopPage) {
                    menuCols = 0;
                    pushState();
                    hasDifficultyTable = false;
                    chapter = 1;
                    setMode(22);
                    setScreen(10);
                    return;
                }
                if (currentMenu != menuItems) {
                    if (currentMenu == buttonStates) {
                        audioReady = false;
                        textPanel.setPalette(0);
                        setScreen(4);
                        return;
                    }
                    if (currentMenu == gameOverPage) {
                        popState();
                        return;
                    }
                }
                popState();
                resetInput();
                return;
            // Breaks to the shared start code below.
            case 26:
                break;
            case 37:
                pushState();
                setScreen(17);
                introStage = 3;
                return;
            case 38:
                openMenu(helpPages);
                return;
            case 39:
                openMenu(pausePage);
                bannerType = 2;
                return;
            case 46:
                // Forces a full redraw so the sound label from getPageTitle shows the new setting.
                audioReady = !audioReady;
                if (!audioReady) {
                    stopAllSounds();
                } else {
                    queueSound(-2);
                }
                dirtyFlags2 = -1;
                return;
            case 50:
                if (currentMenu == helpPages) {
                    saveGameData();
                }
                setInputDelay(2);
                popState();
                return;
            case 51:
                // A soft key confirm uses the same 3 tick delay as the fire key.
                if (activeDialogDepth > 0) {
                    delayTicks = 3;
                    return;
                }
                return;
            case 335:
                stopAllSounds();
                if (fillCount == 1) {
                    pushState();
                    hasDifficultyTable = false;
                    chapter = 0;
                    setMode(18);
                    setScreen(10);
                    return;
                }
                openMenu(optionsPage);
                return;
            case 336:
                stopAllSounds();
                if (menuCols != 0) {
                    openMenu(shopPage);
                    return;
                }
                pushState();
                hasDifficultyTable = false;
                chapter = 1;
                setMode(22);
                setScreen(10);
                return;
            default:
                return;
        }
        // Shared start for entry 4 on the options page and for entry 26. It stores menuMode in
        // returnMode before switching to mode 18.
        stopAllSounds();
        pushState();
        hasDifficultyTable = false;
        chapter = 0;
        setMode(18);
        returnMode = menuMode;
        setScreen(10);
    }

    private static void drawSeparator(Graphics g, int y, int colorTop, int colorBottom) {
        g.setColor(colorTop);
        g.drawLine(0, y, 176, y);
        g.setColor(colorBottom);
        g.drawLine(0, y + 1, 176, y + 1);
    }

    /**
     * Fills the top 36 and bottom 21 pixels (187 = 36 + 151, and 208 - 187 = 21) and draws
     * two-line separators around the header. -16777216 is 0xFF000000, and setColor ignores the top
     * byte, so this is black.
     */
    private static void drawBackground(Graphics g) {
        g.setColor(-16777216);
        g.fillRect(0, 0, 176, 36);
        g.setColor(-16777216);
        g.fillRect(0, 36 + 151, 176, 208 - 187);

        drawSeparator(g, 34, -40928, -1129114);
        drawSeparator(g, 36 + headerHeight, -1129114, -40928);

        if (sprites[3] != null) {
            // The menu picture is limited to the overlap of the current clip and the header area.
            // The caller's clip is restored afterwards.
            int clipX, clipY, clipW, clipH;
            clipX = g.getClipX();
            clipY = g.getClipY();
            clipW = g.getClipWidth();
            clipH = g.getClipHeight();

            int startX = 0;
            int startY = 36;
            int endX   = 176;
            int endY   = 36 + headerHeight;

            if (startX < clipX) startX = clipX;
            if (startY < clipY) startY = clipY;
            if (endX > (clipX + clipW)) endX = clipX + clipW;
            if (endY > (clipY + clipH)) endY = clipY + clipH;

            // draw the menu picture only inside the header area
            setClipRegion(g, startX, startY, endX - startX, endY - startY);
            sprites[3].drawFrame(0, 176 / 2, 111, 0);
            setClipRegion(g, clipX, clipY, clipW, clipH);
        } else {
            g.setColor(2443822);
            g.fillRect(0, 36, 176, 151);
        }
    }

    private static void advanceTick() {
        animationTick++;
        handleNavigation();
    }

    /**
     * Draws a band of panelHeight centred on y: border lines and optional solid strips at top and
     * bottom, inner lines, and the body between them. For rowCount 3, renderScreen passes 91, so
     * offset is 45 and the body is 91 - 13 - 13 - 4 = 61 pixels high.
     */
    private static void drawPanel(Graphics g, int x, int y, int rectOffset1, int rectOffset2, int panelHeight) {
        int offset = panelHeight / 2;
        g.setColor(-13082592);
        g.drawLine(x, y - offset, 176 + x, y - offset);
        if (rectOffset1 > 0) {
            g.fillRect(x, y - offset + 2, 176, rectOffset1);
        }
        g.setColor(-13082592);
        g.drawLine(x, y + panelHeight - offset - 1, 176 + x, y + panelHeight - offset - 1);
        if (rectOffset2 > 0) {
            g.fillRect(x, y + panelHeight - offset - 2 - rectOffset2, 176, rectOffset2);
        }
        g.setColor(-14333394);
        g.drawLine(x, y - offset + 1, 176 + x, y - offset + 1);
        g.drawLine(x, y + panelHeight - offset - 2, 176 + x, y + panelHeight - offset - 2);
        int calculatedHeight;
        // The body is filled only when the strips and the four border lines leave room.
        if ((calculatedHeight = panelHeight - rectOffset1 - rectOffset2 - 4) > 0) {
            g.fillRect(x, y - offset + 2 + rectOffset1, 176, calculatedHeight);
        }

        // soft key labels
        hud.setPalette(0);
        if (leftLabel != null) {
            hud.drawString(leftLabel, 3, y + panelHeight / 2 - 3, 20 | 16);
        }
        // errorText is right-aligned at x 173 (anchor 40 is RIGHT | BOTTOM).
        if (errorText != null) {
            hud.drawString(errorText, 173, y + panelHeight / 2 - 3, 40);
        }
    }

    /**
     * lineSpacing is 2 only for menu drawing and is restored at the end, so other text keeps its
     * own spacing.
     */
    private static void redrawFrame() {
        Graphics localGraphics = screenGraphics;
        int originalSpacing = textPanel.lineSpacing;
        textPanel.lineSpacing = 2;
        // On a full redraw, the game scene is drawn first as the backdrop, and then the bottom
        // strip is cleared again.
        if (dirtyFlags2 != 0) {
            if (bossMode) {
                dirtyFlags |= 0x3000;
                drawAltScene();
            } else {
                dirtyFlags |= -1;
                drawScene();
            }
            setClipRegion(localGraphics, 0, 0, 176, 208);
            localGraphics.setColor(-16777216);
            localGraphics.fillRect(0, 36 + 151, 176, 208 - 187);
        }
        renderScreen();
        textPanel.lineSpacing = originalSpacing;
    }

    private static void renderScreen() {
        // slide sets -1, and the first render turns it into 0.
        if (screenTick == -1) {
            screenTick = 0;
        }
        Graphics previousGraphics = screenGraphics;
        // On layout 5 with a buffer, the static part is drawn into the buffer only when dirty, and
        // backgroundImage2 is drawn every frame. Otherwise the static part is redrawn in full
        // every frame.
        if (flowerMode == 5 && bufferGraphics != null) {
            screenGraphics = bufferGraphics;
            Sprite.setGraphics(bufferGraphics);
        } else {
            dirtyFlags2 = -1;
        }
        if (dirtyFlags2 != 0) {
            setClipRegion(screenGraphics, 0, 0, 176, 208);
            if (flowerMode == 15) {
                drawPanel(screenGraphics, 0, 111, 13, 13, (rowCount + 4) * 13);
            } else {
                drawBackground(screenGraphics);
            }
            drawMenuItems(1);
            dirtyFlags2 = 0;
        }
        // screenGraphics and Sprite's target must be restored here, before the header is drawn.
        screenGraphics = previousGraphics;
        Sprite.setGraphics(screenGraphics);
        if (flowerMode == 5 && backgroundImage2 != null) {
            screenGraphics.setClip(0, 0, 176, 208);
            screenGraphics.drawImage(backgroundImage2, 0, 0, 20);
        }
        drawPageHeader(1);
        if (currentMenu == titleMenu) {
            sprites[9].drawFrame(15, 88, 199, 0);
        }
    }

    /**
     * Index 0 is the only action allowed while canInteract is false. Every accepted call forces
     * both redraw flags.
     */
    private static void handleAction(int index) {
        if (!canInteract && index != 0) {
            return;
        }
        dirtyFlags2 = -1;
        dirtyFlags = -1;

        switch (index) {
            case 1:
                // unlock every level of the current chapter
                playStartSound = -1;
                currentLevel = 3;
                // For the 5 levels of the current chapter, locked levels (1) become 0 and all
                // others become 2.
                for (int i = 0; i < 15; i++) {
                    if (i / 5 == chapter) {
                        if (levelStates[i] == 1) {
                            levelStates[i] = 0;
                        } else {
                            levelStates[i] = 2;
                        }
                    }
                }
                // 31 sets the five low bits.
                stageMask = 31;
                bonusMask = 31;
                break;
            default:
                break;
        }
    }

    /**
     * The right soft key (0x10000) opens exitMenu on screen 15 and then clears input.
     */
    private static void handleInfoKey() {
        if ((pendingKeys & 0x10000) != 0) {
            pushState();
            setScreen(15);
            openMenu(exitMenu, 1);
            resetInput();
        }
    }

    /**
     * Advances the tutorial on each confirm key press. The right soft key opens exitMenu instead.
     */
    private static void handleMenuKey() {
        if ((keyMask & 0x10000) != 0) {
            pushState();
            setScreen(15);
            openMenu(exitMenu, 1);
            resetInput();
            return;
        }
        if ((keyMask & 0x4920) != 0) {
            // A negative step (set at steps 160 and 161) or a back request returns to screen
            // dialogIndex.
            if (menuStep < 0 || backRequested) {
                delay = 4;
                setScreen(dialogIndex);
                backRequested = false;
                return;
            }
            // menuStep is advanced before the switch, so the cases match the step being entered.
            // Steps without a case only show their text below.
            menuStep++;
            message = null;
            switch (menuStep) {
                case 62:
                    setState(0);
                    return;
                case 64:
                    setState(8);
                    return;
                case 65:
                    setState(1);
                    return;
                case 67:
                    setState(2);
                    return;
                case 71:
                    setState(3);
                    return;
                case 72:
                    setState(4);
                    return;
                case 73:
                    setState(5);
                    return;
                case 74:
                case 75:
                    setState(6);
                    return;
                case 77:
                case 78:
                    setState(7);
                    return;
                case 80:
                    canContinue = true;
                    setState(7);
                    return;
                case 81:
                    setState(9);
                    return;
                case 82:
                    setState(10);
                    return;
                case 83:
                    // Step 83 skips on to 84 and shows that step's text.
                    menuStep++;
                    break;
                case 87:
                    setState(11);
                    return;
                case 88:
                    canContinue = true;
                    setState(12);
                    return;
                case 89:
                    setState(-1);
                    queueTransition(true, 202, 16);
                    return;
                case 90:
                    setScreen(14);
                    return;
                case 91:
                    setState(-1);
                    queueTransition(true, 202, 16);
                    return;
                case 93:
                    activeSlot = 1;
                    setState(15);
                    return;
                case 94:
                    setState(-1);
                    return;
                case 96:
                    setState(20);
                    setScreen(14);
                    return;
                case 98:
                    setState(21);
                    return;
                case 99:
                case 100:
                case 101:
                    setState(21);
                    return;
                case 102:
                case 104:
                case 106:
                    setState(22);
                    return;
                case 108:
                    setState(23);
                    if (guideActor != null) {
                        guideActor.reset();
                    }
                    return;
                case 110:
                    setState(24);
                    return;
                case 113:
                    setState(30);
                    return;
                case 115:
                    setState(-1);
                    queueTransition(true, 202, 8);
                    return;
                case 116:
                    setState(-1);
                    queueTransition(false, 203, 8);
                    return;
                case 119:
                    if (difficulty != 39) {
                        dialogIndex = 14;
                    }
                    setState(39);
                    return;
                case 120:
                    setState(40);
                    return;
                case 121:
                    setState(42);
                    return;
                case 123:
                    setState(43);
                    return;
                case 125:
                    setState(-1);
                    queueTransition(true, 202, 16);
                    return;
                case 129:
                    setState(60);
                    setScreen(14);
                    return;
                case 130:
                    setState(-1);
                    queueTransition(true, 202, 16);
                    return;
                case 131:
                    setState(-1);
                    queueTransition(false, 203, 16);
                    return;
                case 132:
                case 144:
                case 146:
                case 154:
                    setState(60);
                    return;
                case 133:
                    setState(-1);
                    queueTransition(true, 202, 16);
                    return;
                case 134:
                    setState(-1);
                    queueTransition(false, 203, 16);
                    return;
                case 135:
                    setState(50);
                    setScreen(14);
                    return;
                case 136:
                case 137:
                    setState(50);
                    return;
                case 139:
                    setState(51);
                    return;
                case 140:
                    setState(-1);
                    queueTransition(true, 202, 16);
                    return;
                case 141:
                    setState(-1);
                    queueTransition(false, 203, 16);
                    return;
                case 149:
                    setState(60);
                    setScreen(14);
                    return;
                case 150:
                    setState(60);
                    queueTransition(true, 202, 16);
                    return;
                case 159:
                    setState(-1);
                    setScreen(14);
                    return;
                case 160:
                    menuStep = -1;
                    setState(52);
                    return;
                case 161:
                    menuStep = -1;
                    setState(53);
                    return;
                case 164:
                    setState(-1);
                    queueTransition(true, 202, 16);
                    return;
                case 165:
                    setState(-1);
                    queueTransition(false, 165, 16);
                    return;
                case 177:
                    setState(60);
                    return;
                case 178:
                    setState(-1);
                    queueTransition(true, 202, 16);
                    return;
                case 181:
                    setState(60);
                    return;
                case 182:
                    setState(-1);
                    queueTransition(true, 202, 16);
                    return;
                case 184:
                    setState(-1);
                    queueTransition(false, 203, 16);
                    return;
                case 185:
                    setState(-1);
                    queueTransition(true, 202, 16);
                    return;
                case 198:
                    setState(-1);
                    return;
                default:
                    break;
            }
        }
        // Text is drawn only when no message is set. The boss and normal scenes mark different
        // dirty bits.
        if (message == null) {
            if (bossMode) {
                dirtyFlags |= 0x3000;
            } else {
                dirtyFlags |= 0x200;
            }
            drawTutorialText(menuStep, dialogIndex == 13 ? 180 : 186, 38, 268);
        }
        updateScene();
        updatePlayer();
        // The boss is updated only on screen 11.
        if (dialogIndex == 11) {
            updateBoss();
        }
        updateCamera();
        dirtyFlags |= 0x202;
        screenTick++;
    }

    /**
     * Screen 13 uses the alternate scene, matching the text position that handleMenuKey picks for
     * it.
     */
    private static void refreshLayout() {
        if (dialogIndex == 13) {
            drawAltScene();
            return;
        }
        drawScene();
    }
}
