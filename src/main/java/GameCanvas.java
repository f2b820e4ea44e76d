import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

    public static final int LEVEL_NONE = 0;
    public static final int LEVEL_NOKIA_6600 = 1;
    public static final int LEVEL_NOKIA_6630 = 2;
    public static final int LEVEL_NOKIA_6670 = 3;
    public static final int LEVEL_NOKIA_N_SERIES = 4;
    public static final int LEVEL_NOKIA_7610 = 5;
    public static final int LEVEL_NOKIA_3230 = 6;
    public static final int LEVEL_NOKIA_N70 = 7;
    public static final int LEVEL_NOKIA_N91 = 8;

    private static final int RESOURCE_ID_TEXT = 0;

    public static int level;
    public static boolean paused;
    public static int helpLineCount;
    public static int cursorX5;
    public static int score;
    public static int cameraY;
    public static String statusText;
    public static int textTitleId;
    public static int level2;
    public static int frame2;
    public static int textPageCount;
    public static int lastKey;
    public static int combo2;
    public static String statusText2;
    public static Random random;
    public static boolean interrupted;
    public static boolean paused2;
    public static int frameCounter;
    public int lastPlatform = -1;
    public static long startTime;
    public static String message;
    public static long startTime2;
    public static String hintText;
    public static int cursorX;
    public static int cursorY;
    public static int cursorX4;
    public static int cursorY4;
    public static int xOffset;
    public static int yOffset;
    public static int helpX;
    public static int helpY;
    public static int cursorPixelX;
    public static int cursorPixelY;
    public static Actor keyObject;
    public static int aimX;
    public static int aimY;
    public static int targetId;
    public static int actorCount;
    public static int lastDir;
    public static int animStep;
    public static int animFrame;
    public static int blinkTimer;
    public static int bonusTime;
    public static int bonusLevel;
    public static int captureCount;
    public static int deaths;
    public static int fieldCount;
    public static int elapsedTurns;
    public static int nextItemCursor;
    public static int bestTime;
    public static int bonusPoints;
    public static int menuStep;
    public static int inputDelay;
    public static int panelTop;
    public static boolean bossMode;
    public static boolean bossPhase;
    public static boolean canRecharge;
    public static boolean isFiring;
    public static boolean ammoEmpty;
    public static boolean isCrisis;
    public static int cooldown;
    public static int levelStep;
    public static int baseRate;
    public static int battlePhase;
    public static int firstIndex;
    public static int lastSelect;
    public static int dayCount;
    public static int dayMax;
    public static String screenTitle;
    public static int menuCount;
    public static int menuIndex;
    public static String[] menuStrings;
    public static int[] menuPositions;
    public static int[] columnHeights;
    public static int[] cellCosts;
    public static int[] menuLabels;
    public static int[] menuValues;
    public static int headerHeight;
    public static int currentDialog;
    public static Actor backButton;
    public static int[] choiceIndexes;
    public static int pageIndex;
    public static int keyHeld;
    public static int bottomOffset;
    public static long lastFrameTime;
    public static int scrollPos;
    public static int achievementMask;
    public static final int[] defaultPositions;
    public static Sprite hud;
    public static Sprite headerFont;
    public static int barWidth;
    public static int watchSelectedDay;
    public static int combo;
    public static int loadState;
    public static int[] healthValues;
    public static int[] energyValues;
    public static int[] currentCounts;
    public static int[] ammoMax;
    public static int[] defaultCounts;
    public static int[] speedTable;
    public static int[] ammoCounts;
    public static int[] laneBounds;
    public static int bannerY;
    public static int pendingKey;
    public static int restoreKey;
    public static int menuScroll;
    public static int actionCode;
    public static int textLineCount;
    public static int fullscreenMode;
    public static int dirtyFlags;
    public static int queueIndex;
    public static int ammoCount;
    public static int panelWidth;
    public static boolean canContinue;
    public static boolean hasResults;
    public static boolean showDialogList;
    public static boolean dirty;
    public static int optionStep;
    public static int cellHeight;
    public static int appType;
    public static boolean isFinished;
    public static boolean needsHint;
    public static boolean ammoInfinite;
    public static boolean canSave;
    public static boolean firstPlay;
    public static int nextRotateEvent;
    public static int spreadCount;
    public static int flashTimer;
    public static int[] cellX;
    public static int[] cellY;
    public static final int[] columnWidths;
    public static int widthA;
    public static int widthB;
    public static int imageX;
    public static boolean[] collectedFlags;
    public static boolean waitForAnyKey;
    public static boolean keyIntercept;
    public static boolean instructScreenOn;
    public static int lineHeight;
    public static int textMsgIndex;
    public static int textOpIndex;
    public static int gameMode;
    public static int textPosition;
    public static int textTimer;
    public static int currentMode;
    public static int msgCount;
    public static int subTimer;
    public static int audioType;
    public static int imageY;
    public static int totalDateCount;
    public static Actor enemyEntity;
    public static Actor ammoEntity;
    public static Actor enemyUnit;
    public static Actor cursorMarker;
    public static Actor bossEntity;
    public static Actor attackerUnit;
    public static Actor fallbackUnit;
    public static Actor weaponUnit;
    public static Actor leaderUnit;
    public static Actor rightHandTarget;
    public static int yPos;
    public static int checkCount;
    public static int optionsMask;
    public static int queuedKeys;
    public static int keyRepeatDelay;
    public static String footerText;
    public static String leftLabel;
    public static int[] buttonStates;
    public static Sprite[] hudSprites;
    public static byte[][] chunkData;
    public static int comboCount;
    public static int ingameWavePhase;
    public static final int[][] anchorPoints;
    public static int elapsedTime;
    public static int checkProgress;
    public static int actuatorX;
    public static boolean waveDone;
    public static final int[] frameCounts;
    public static final int[] frameDelays;
    public static short[][] chunkOffsets;
    public static int waveShopIndex;
    public static String versionString;
    private static String versionKey;
    public static int declarationLine;
    public static int creditsKnown;
    public static Sprite[] sprites;
    public static Sprite activeSprite;
    public static Image buttonImage;
    public static int[] lightPixels;
    public static Image shadowImage;
    public static String middleLabel;
    public static String rightLabel;
    public static String messageBuffer;
    public static int panelCount;
    public static int panelTotal;
    public static int lastMode;
    public static int[] cursor;
    public static boolean dialogShown;
    public static boolean backRequested;
    public static boolean warning;
    public static int ammoWarningStep;
    public static boolean hasTutorial;
    public static int surfaceX;
    public static int elemWidth;
    public static long pauseTime;
    public static int levelIndent;
    public static int declarationCount;
    public static int mapWidth;
    public static int mapHeight;
    public static byte[] collisionMap;
    public static byte[] textData;
    public static final int[] progressSteps;
    public static final int[] boxBounds;
    public static final int[] boxOffsets;
    public static int[][] markerSizes;
    public static int fpsCounter;
    public static int tickAverage;
    public static boolean isAlarmOn;
    public static boolean isEvacuating;
    public static boolean hasWarned;
    public static int[] palette;
    public static Image backgroundImage;
    public static boolean overlayVisible;
    public static int[] flagBits;
    public static boolean introDone;
    public static boolean bonusRound;
    public static int displayTime;
    public static Actor[] actors;
    public static int difficulty;
    public static boolean canInteract;
    public static int cellWidth;
    public static int lastValue;
    public static int prevElapsed;
    public static int fallbackLevel;
    public static int fullscreenWidth;
    public static final int[] rewardValues;
    public static int selectedIndex;
    public static int creditsPage;
    public static int extendPage;
    public static final boolean[] bonusFlags;
    public static final boolean[] optionFlags;
    public static int[] mainMenu;
    public static int[] tutorialPages;
    public static int[] optionsPage;
    public static int[] confirmPage;
    public static int[] ingameMenu;
    public static int[] shopMenu;
    public static int[] aboutPage;
    public static int[] menuCols;
    public static int[] menuItems;
    public static int[] pausePage;
    public static int[] levelSelectPage;
    public static int[] resultsPage;
    public static int[] creditsPages;
    public static int[] currentMenu;
    public static int bannerType;
    public static int menuCursor;
    public static int menuTop;
    public static int menuLength;
    public static int menuOffset;
    public static int delayTicks;
    public static int menuBottom;
    public static int[] menuStackCursor;
    public static int[][] menuStack;
    public static int[] menuStackTop;
    public static int menuDepth;
    public static int menuResult;
    public static boolean soundOn;
    public static final boolean[] animFlags;
    public static final int[] keyMappings;
    public static boolean vibrationOn;
    public static int mapIndex;
    public static int stageIndex;
    public static final int[][] levelDefinitions;
    public static final int[] defaultSettings;
    public static final int[] timeLimits;
    public static int timeLeft;
    public static int timeBonus;
    public static boolean levelPending;
    public static boolean isBossWarning;
    public static boolean levelComplete;
    public static int shotsFired;
    public static int shotsHit;
    public static int killCount;
    public static int missCount;
    public static int bestCombo;
    public static int totalScore;
    public static int levelScore;
    public static int bonusScore;
    public static int ammoUsed;
    public static int reloadTimer;
    public static int zoomLevel;
    public static int zoomTimer;
    public static boolean isZoomed;
    public static int rankIndex;
    public static int[] scoreThresholds;
    public static byte[] saveData;
    public static int saveX;
    public static int saveY;
    public static int saveCursor;
    public static int saveLength;
    public static int saveVersion;
    public static Graphics screenGraphics;
    public static Graphics bufferGraphics;
    public static Image imageBuffer;
    public static int bufferWidth;
    public static int bufferHeight;
    public static boolean bufferReady;
    public static int entryCount;
    public static Entry[] entries;
    public static int entryIndex;
    public static int[] tracksX;
    public static int[] tracksY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int scrollX;
    public static int scrollY;
    public static int viewWidth;
    public static int viewHeight;
    public static int viewTop;
    public static boolean scrollLocked;
    public static boolean shakeActive;
    public static boolean flashActive;
    public static Actor bossEntity2;
    public static Actor activeEntity;
    public static Actor entityHead;
    public static Actor activeSpriteHead;
    public static byte secondaryItem;
    public static byte primaryItem;
    public static byte bioDif;
    public static int[] statValues;
    public static int statCount;
    public static int statCursor;
    public static int selectedStat;
    public static int statOffset;
    public static int shopCursor;
    public static int shopTop;
    public static int shopCount;
    public static int money;
    public static int priceTotal;
    public static int[] shopItems;
    public static int[] shopPrices;
    public static int[] tabCounts;
    public static int[] tabOffsets;
    public static int[] tabFirstIds;
    public static int[] tabSelections;
    public static int[] tabTitleIds;
    public static int[] tabIconIds;
    public static int[] tabDescriptionIds;
    public static String[][] dialogLines;
    public static int[] inventoryCounts;
    public static int[] inventoryIds;
    public static int[] inventorySlots;
    public static Actor optionMenuCursor;
    public static int keyState;
    public static int keyPressed;
    public static int keyReleased;
    public static int pendingKeys;
    public static int keyMask;
    public static int keyRepeat;
    private static int lastKeyCode;
    private static int keyRepeatCount;
    public static byte[] imageData;
    public static byte[] paletteData;
    public static byte[] frameData;
    public static Actor fallbackTarget;
    public static Actor altTarget;
    public static Actor targetUnit;
    public static Actor[] pooledActors;
    public static int poolCount;
    public static int[] pageOffsets;
    public static Actor leftPanel;
    public static Actor rightPanel;
    public static String statusText3;
    public static int loadProgress;
    public static int[] loadSteps;
    public static byte[][] soundData;
    public static boolean keepChunks;
    public static byte[][][] chunkCache;
    public static boolean soundLoaded;
    public static boolean musicPending;
    public static int currentSoundIndex;
    public static int nextSoundIndex;
    public static boolean soundPlaying;
    public static String[] mimeTypes;
    public static Player[] players;
    public static ByteArrayInputStream[] streams;
    public static Player currentPlayer;
    public static int currentPlayerIndex;
    public static byte[][] textPacks;
    public static short[][] textOffsets;
    public static String gameTitle;
    public static int[] lineStarts;
    public static int lineCount;
    public static int lineWidth;

    static {
        int[] sequence = {0, 1, 0, 2, 1, 2, 1, 3};
        level = 0;
        paused = false;
        random = new Random();
        menuStrings = new String[20];
        menuPositions = new int[20];
        columnHeights = new int[20];
        cellCosts = new int[20];
        menuLabels = new int[20];
        menuValues = new int[20];
        choiceIndexes = new int[10];
        defaultPositions = new int[]{4, 2, 1, 1, 1};
        healthValues = new int[5];
        energyValues = new int[5];
        currentCounts = new int[5];
        ammoMax = new int[5];
        defaultCounts = new int[5];
        speedTable = new int[5];
        ammoCounts = new int[5];
        laneBounds = new int[5];
        cellX = new int[5];
        cellY = new int[5];
        columnWidths = new int[]{80, 36, 20, 24, 12};
        collectedFlags = new boolean[4];
        lineHeight = 48;
        buttonStates = new int[4];
        hudSprites = new Sprite[3];
        chunkData = new byte[10][];
        ingameWavePhase = 1;
        anchorPoints = new int[][]{{38, 56, 83, 113}, {90, 104, 124, 170}};
        frameCounts = new int[]{7, 14, 20, 16, 18};
        frameDelays = new int[]{2, 15, 3, 7, 1};
        chunkOffsets = new short[10][];
        versionKey = "MIDlet-Version";
        sprites = new Sprite[56];
        cursor = new int[3];
        progressSteps = new int[]{3, 14, 29, 36, 48, 55, 56, 56, 56, 56};
        boxBounds = new int[]{14, 49, 41, 20};
        boxOffsets = new int[]{0, 0, 0, 0};
        markerSizes = new int[][]{{29, 7}, {36, 12}, {48, 7}};
        flagBits = new int[]{0, 0, 0, 0};
        actors = new Actor[20];
        rewardValues = new int[]{10, 15, 25, 40, 50, 75, 100};
        bonusFlags = new boolean[]{false, false, false, false, false};
        optionFlags = new boolean[]{false, false, false, false, false, false, false, false, false};
        mainMenu = new int[]{1, 131075, 4, 2, 9, 10, 11, 12, 58, 51};
        tutorialPages = new int[]{58, 13, 14, 46, 10, 15, 12, 50, 51};
        optionsPage = new int[]{9, 46, 37, 39, 6, 5, 50, 51};
        confirmPage = new int[]{38, 46, 50, 51};
        ingameMenu = new int[]{2, 7, 335, 336, 50, 51};
        shopMenu = new int[]{335, 4, 26, 50, 51};
        aboutPage = new int[]{16, 24, 25, 50, 51};
        menuCols = new int[]{22, 24, 25, 58, 51};
        menuItems = new int[]{17, 24, 25, 50, 51};
        pausePage = new int[]{18, 24, 25, 50, 51};
        levelSelectPage = new int[]{19, 24, 25, 50, 51};
        resultsPage = new int[]{21, 24, 25, 58, 51};
        creditsPages = new int[]{199, 24, 25, 50, 51};
        delayTicks = 0;
        menuBottom = 151;
        menuStackCursor = new int[8];
        menuStack = new int[8][];
        menuStackTop = new int[8];
        menuDepth = -1;
        soundOn = true;
        animFlags = new boolean[5];
        keyMappings = new int[]{262144, 0, 0, 0, 0, 262144, 2, 8, 512, 128, 262144, 8, 8, 8, 8, 262144, 128, 128, 128, 128,
                262144, 512, 512, 512, 512};
        vibrationOn = true;
        levelDefinitions = new int[][]{{17, 6, 0, -1, 40, 0, 0, 0, 0, 2, 0, 3, 4, 3, 0, 0, 1},
                {3, 4, 1, 1440, 40, 0, 0, 0, 0, 1, 0, 5, 3, 2, 0, 0, 2},
                {2, 5, 0, 960, 40, 20, 0, 0, 0, 1, 1, 0, 0, 0, 0, 3, 4},
                {4, 3, 0, 960, 40, 20, 0, 0, 0, 0, 0, 10, 5, 5, 0, 5, 1},
                {23, 7, 1, 1440, 0, 0, 0, 0, 30, 2, 0, 5, 3, 2, 0, 10, 1},
                {5, 7, 0, 1440, 40, 20, 0, 0, 10, 1, 0, 10, 5, 5, 2, 10, 24},
                {7, 2, 0, 2400, 0, 0, 0, 10, 0, 0, 0, 0, 0, 0, 0, 10, 32},
                {4, 3, 0, 960, 40, 20, 0, 5, 10, 0, 1, 0, 0, 0, 0, 15, 8},
                {1, 6, 0, 1440, 40, 20, 0, 10, 10, 1, 0, 5, 3, 2, 3, 30, 8},
                {21, 13, 0, 960, 40, 20, 0, 10, 0, 0, 0, 0, 0, 0, 10, 50, 16},
                {9, 7, 0, 1440, 40, 20, 10, 5, 10, 1, 0, 10, 10, 5, 3, 75, 192},
                {11, 12, 2, 960, 40, 20, 10, 5, 10, 1, 1, 0, 0, 0, 0, 75, 128},
                {4, 3, 2, 1440, 40, 20, 5, 5, 0, 0, 1, 0, 0, 0, 0, 100, 64},
                {24, 9, 0, 1440, 5, 3, 0, 2, 2, 1, 0, 3, 2, 1, 5, 125, 128},
                {10, 10, 0, 1440, 40, 20, 1, 5, 10, 2, 0, 3, 2, 1, 1, 150, 256},
                {0, 6, 0, -1, 40, 20, 0, 0, 0, 2, 0, 3, 4, 3, 0, 0, 1}};
        defaultSettings = new int[]{0, 3, 80, 12, 5};
        timeLimits = new int[]{7500, 25000};
        scoreThresholds = new int[]{0, 25, 100, 250, 500, 1000, 2000};
        saveData = new byte[247];
        tracksX = new int[3];
        tracksY = new int[3];
        statValues = new int[15];
        selectedStat = -1;
        statOffset = 0;
        tabCounts = new int[]{3, 2, 5, 5};
        tabFirstIds = new int[]{0, 7, 38, 38};
        tabTitleIds = new int[]{12, 12, 17, 17};
        tabIconIds = new int[]{327, 329, 328, 328};
        tabDescriptionIds = new int[]{330, 333, 224, 224};
        fallbackTarget = null;
        altTarget = null;
        targetUnit = null;
        pooledActors = new Actor[20];
        pageOffsets = new int[]{338, 23, 68, 113, 158, 203, 248, 293, 338};
        keepChunks = true;
        chunkCache = new byte[10][][];
        soundLoaded = false;
        musicPending = false;
        currentSoundIndex = -2;
        nextSoundIndex = -2;
        soundPlaying = false;
        mimeTypes = new String[]{"audio/x-tone-seq", "audio/mp3", "audio/x-wav", "audio/midi", "audio/amr"};
        currentPlayerIndex = -1;
        textPacks = new byte[5][];
        textOffsets = new short[5][];
        gameTitle = "HuntingTour";
        lineStarts = new int[30];
    }

    public static boolean isPaused() {
        return false;
    }

    private static boolean isNokiaN91() {
        return (level == LEVEL_NOKIA_N91);
    }

    private static boolean isSpecialDevice() {
        return ((level == LEVEL_NOKIA_N_SERIES) || paused);
    }

    private static final void detectPlatform() {
        try {
            paused = false;
            String sMidletPlatform = System.getProperty("microedition.platform");
            if (sMidletPlatform == null) {
                level = LEVEL_NONE;
            } else if (sMidletPlatform.startsWith("Nokia6600")) {
                level = LEVEL_NOKIA_6600;

                // the character after '/' is the firmware version
                int i = sMidletPlatform.indexOf("/");
                String platformVersion = sMidletPlatform.substring(i + 1, i + 1 + 1);
                if (platformVersion.compareTo("3") == 0) {
                    paused = true;
                } else {
                    paused = false;
                }

            } else if (sMidletPlatform.startsWith("Nokia6670")) {
                level = LEVEL_NOKIA_6670;
            } else if (sMidletPlatform.startsWith("Nokia6680")
                    || sMidletPlatform.startsWith("Nokia6681")
                    || sMidletPlatform.startsWith("Nokia6682")) {

                level = LEVEL_NOKIA_N_SERIES;
            } else if (sMidletPlatform.startsWith("Nokia6630")) {
                level = LEVEL_NOKIA_6630;
            } else if (sMidletPlatform.startsWith("Nokia3230")) {

                level = LEVEL_NOKIA_3230;
            } else if (sMidletPlatform.startsWith("NokiaN70")) {
                level = LEVEL_NOKIA_N70;
            } else if (sMidletPlatform.startsWith("NokiaN91")) {
                level = LEVEL_NOKIA_N91;
            } else if (sMidletPlatform.startsWith("Nokia7610")) {
                level = LEVEL_NOKIA_7610;
            } else {
                level = 12;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Collects help lines up to the next line starting with '*' (page break).
    private static void loadHelpText() {
        int k = 0;
        statusText = "";

        int i;
        String buffer;

        for (i = cameraY; i < helpLineCount && (buffer = getTextString(RESOURCE_ID_TEXT, 378 + i)) != null
                && (buffer == "" || buffer.charAt(0) != '*'); i++) {
            if (i == 2) {
                buffer = buffer + versionString;
            }
            statusText += buffer + "\n\u0001\u0002";
            statusText = statusText.toUpperCase();
        }
        cameraY = i + 1;
    }

    private static void initHelpPaging() {
        helpLineCount = 66;
        score = 0;
        cameraY = 0;
        cursorX5 = 0;

        // count the page breaks
        for (int i = cameraY; i < helpLineCount; i++) {
            String s;
            if ((s = getTextString(RESOURCE_ID_TEXT, 378 + i)) == null || s != "" && s.charAt(0) == '*') {
                cursorX5++;
            }
        }
        loadHelpText();
        setScreen(18);
    }

    private static void drawHelpPage() {
        drawBackground(screenGraphics);
        drawSoftKeys(50, 52);

        headerFont.setPalette(3);
        headerFont.drawText(getText(11), 88, 18, 3);

        hud.setPalette(2);
        hud.wrapText(statusText, 171);

        hud.drawPage(statusText, null, 88, 104, 0, 20, 0x03);

    }

    private static void handleHelpInput() {
        if ((keyMask & 0x10000) != 0) {
            score++;

            if (score > cursorX5) {
                score = 0;
                cameraY = 0;
            }
            loadHelpText();
        }
        if ((keyMask & 0x8000) != 0) {
            hud.setPalette(0);
            statusText = null;
            popState();
        }

    }

    // With onlyHeight set, counts the lines before the first empty one instead of loading a page.
    private static void loadTextPage(boolean onlyHeight) {

        int k = 0;
        statusText2 = "";

        int i;
        String buffer;
        for (i = combo2; i < frame2 && (buffer = getTextString(RESOURCE_ID_TEXT, level2 + i)) != null; i++) {
            if (!onlyHeight || buffer == "") {
                statusText2 += buffer + "\n\u0001\u0002";
                statusText2 = statusText2.toUpperCase();
                break;
            }
            textPageCount++;
        }
        if (!onlyHeight) {
            hud.wrapText(statusText2, 171);
            combo2 = (i + 1);
        }

    }

    private static void startTextView(int title, int start, int quantities) {
        textTitleId = title;
        level2 = start;
        frame2 = quantities;
        lastKey = 0;
        combo2 = 0;
        textPageCount = 0;
        loadTextPage(true);
        loadTextPage(false);
        setScreen(19);
    }

    private static void drawTextPage() {
        drawBackground(screenGraphics);
        drawSoftKeys(50, 52);

        headerFont.setPalette(3);
        headerFont.drawString(getTextString(RESOURCE_ID_TEXT, textTitleId), 88, 16, 0x03);

        hud.setPalette(0);
        hud.wrapText(statusText2, 176);
        hud.drawPage(statusText2, null, 88, 104, 0, 20, 0x03);
        if (lastKey == 4) {
            int totalHeight = drawWrappedText(new String(statusText2), 104, 208, 0x03);

            sprites[1].paintFrame(7, 88, totalHeight, 0x00);
        }
        hud.setPalette(2);
        hud.drawString((lastKey + 1) + " / " + textPageCount, 88, 198, 0x03);
    }

    private static void handleTextInput() {
        if ((keyMask & 0x10000) != 0) {
            lastKey = (lastKey + 1);

            if (lastKey >= textPageCount) {
                lastKey = 0;
                combo2 = 0;
            }
            loadTextPage(false);
        }
        if ((keyMask & 0x8000) != 0) {
            hud.setPalette(0);
            statusText2 = null;
            popState();
        }
    }

    public GameCanvas() {
        paused2 = true;
        this.setFullScreenMode(true);

        playIntroSound();

        Display.getDisplay(GloftHUNT.instance).setCurrent(this);

        Thread thread = new Thread(this);
        thread.start();

    }

    public static void requestRepaint() {
        paused2 = true;
    }

    public static void requestExit() {
        interrupted = true;
        paused2 = true;
    }

    public static void releaseResources() {
        stopAllSounds();
        saveGameData();
    }

    public final void hideNotify() {
        Thread.yield();
        lastPlatform = isPlayerReady() ? currentSoundIndex : -1;
        if (lastPlatform >= 0) {
            stopAllSounds();
        }
        if (!((gameMode == 11) && (currentMode == -1))) {
            if ((gameMode == 11) || (gameMode == 12) || (gameMode == 13)) {
                pendingKeys = 65536;
                handleInfoKey();
            }
        }

        if ((gameMode == 15) && (currentMenu == tutorialPages)) bannerType = 1;

        if ((delayTicks == 0) && ((currentMenu == aboutPage) ||
                                 (currentMenu == menuItems) ||
                                 (currentMenu == menuCols) ||
                                 (currentMenu == pausePage) ||
                                 (currentMenu == levelSelectPage))) {
            bannerType = 2;
        }

        resetInput();
        interrupted = true;
        paused2 = true;
    }
}
