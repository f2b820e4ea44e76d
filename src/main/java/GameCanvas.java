import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    public static int comboTimer;
    public static Particle[] particlePool;
    public static int particleCursor;
    public static int sceneEnd;
    public static int stageComboCount;
    public static int targetCount;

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

    public static int deviceModel;
    public static boolean nokia6600Firmware3;
    public static int helpLineCount;
    public static int helpPageCount;
    public static int helpPageIndex;
    public static int helpNextLine;
    public static String statusText;
    public static int textTitleId;
    public static int textFirstId;
    public static int textEntryCount;
    public static int textPageCount;
    public static int textPageIndex;
    public static int textNextEntry;
    public static String textPageBody;
    public static Random random;
    public static boolean interrupted;
    public static boolean fullRedrawPending;
    public static int frameCounter;
    public int resumeSoundIndex = -1;
    public static long frameMillis;
    public static String platformRequestUrl;
    public static long hintStartTick;
    public static String message;
    public static int messageCenterY;
    public static int messagePanelY;
    public static int messageSlideStep;
    public static int messageIconX;
    public static int messageIconStep;
    public static int messageIconWidth;
    public static int messagePhase;
    public static int messageTicks;
    public static int textHeight;
    public static int textFlags;
    public static Actor crosshair;
    public static int swayedAimX;
    public static int swayedAimY;
    public static int aimX;
    public static int aimY;
    public static int swayOffsetX;
    public static int swayOffsetY;
    public static int accelStepX;
    public static int accelStepY;
    public static int aimAccelX;
    public static int aimAccelY;
    public static int cameraMode;
    public static int cameraPixelX;
    public static int cameraPixelY;
    public static int camVelX;
    public static int scrollVelocityY;
    public static int camMaxY;
    public static int camMinY;
    public static int camFixedX;
    public static int camFixedY;
    public static int tweenTicksLeft;
    public static boolean aimCanMoveLeft;
    public static boolean aimCanMoveRight;
    public static boolean aimCanMoveUp;
    public static boolean aimCanMoveDown;
    public static boolean aimOnTarget;
    public static boolean aimOnActor;
    public static int swayLevel;
    public static int swayPhase;
    public static int aimedTrophyValue;
    public static int tweenStartX;
    public static int tweenStartY;
    public static int tweenTargetX;
    public static int tweenTargetY;
    public static int tweenDuration;
    public static String screenTitle;
    public static int messageId;
    public static int messageTimer;
    public static String[] floatTexts;
    public static int[] floatTextX;
    public static int[] floatTextY;
    public static int[] floatTextSpeed;
    public static int[] floatTextDuration;
    public static int[] floatTextTimer;
    public static int floatHead;
    public static int floatTail;
    public static Actor targetMarker;
    public static int[] pickupQueue;
    public static int pickupBaseIcon;
    public static int pickupFlashIcon;
    public static int pickupCount;
    public static long pickupTimer;
    public static int lastMoney;
    public static int lastDrawnCameraX;
    public static final int[] clipSizes;
    public static Sprite bodyFont;
    public static Sprite headerFont;
    public static int loopIndex;
    public static int shotCount;
    public static int missCount;
    public static int killCount;
    public static int[] huntProgress;
    public static int[] cleanKills;
    public static int[] weaponKills;
    public static int[] weaponPickups;
    public static int[] defaultCounts;
    public static int[] careerProgress;
    public static int[] careerWeaponKills;
    public static int[] careerWeaponPickups;
    public static int careerShots;
    public static int careerMisses;
    public static int spawnTimer;
    public static int apCount;
    public static int timeLimitMax;
    public static int scopePanelHeight;
    public static int rankPoints;
    public static int huntRankPoints;
    public static int rankLevel;
    public static int fireCooldown;
    public static int actionFlags;
    public static boolean rankRaised;
    public static boolean missionWon;
    public static boolean scopeOn;
    public static boolean reloading;
    public static int switchTimer;
    public static int reloadTimer;
    public static int reloadSpeed;
    public static boolean reloadSoundPending;
    public static boolean weaponSwitched;
    public static boolean targetInSight;
    public static boolean shotFired;
    public static boolean shotHit;
    public static int facingSide;
    public static int invertControls;
    public static int currentWeapon;
    public static int[] clipAmmo;
    public static int[] reserveAmmo;
    public static final int[] startingAmmo;
    public static int huntMoney;
    public static int totalMoney;
    public static int huntPoints;
    public static boolean[] threatenedLanes;
    public static boolean enemyVisible;
    public static boolean enemyAttacking;
    public static boolean zoomed;
    public static int zoomAnim;
    public static int missionTime;
    public static int savedCheckpointId;
    public static int gameMode;
    public static int returnScreen;
    public static int missionStep;
    public static int currentMission;
    public static int previousMission;
    public static int missionEndCountdown;
    public static int missionEndText;
    public static int targetHealth;
    public static int displayedHealth;
    public static Actor targetedActor;
    public static Actor currentPlace;
    public static Actor partner;
    public static Actor flushedGame;
    public static Actor attackerUnit;
    public static Actor campBait;
    public static Actor mapHunter;
    public static Actor messagePrompt;
    public static Actor arrowIndicator;
    public static Actor impactMarker;
    public static int objectiveCount;
    public static int objectiveHits;
    public static int objectiveFetches;
    public static int bounceVelocity;
    public static int bounceOffset;
    public static String rightLabel;
    public static String leftLabel;
    public static int[] buttonStates;
    public static Sprite[] layerSprites;
    public static byte[][] roomData;
    public static int bonusSpeed;
    public static int mapZoomFrame;
    public static final int[][] animalValueRanges;
    public static int letterboxHeight;
    public static int letterboxTarget;
    public static int letterboxSpeed;
    public static boolean backRequested;
    public static final int[] reloadTimes;
    public static final int[] shotSpread;
    public static short[][] triggerZones;
    public static int triggerZoneCount;
    public static String versionString;
    private static String versionKey;
    public static int bonusTimer2;
    public static int loadTotal;
    public static Sprite[] sprites;
    public static Sprite mapTileSprite;
    public static Image backgroundImage;
    public static int[] fadeMask;
    public static Image buttonImage;
    public static String hintText;
    public static String subtitleText;
    public static String footerText;
    public static int nextLoadingHint;
    public static int loadScreenType;
    public static int loadState;
    public static int[] spritesToLoad;
    public static boolean mapAllowed;
    public static boolean mapKeyBlink;
    public static boolean viewMirrored;
    public static int currentRoom;
    public static boolean cameraFollow;
    public static int stageWeather;
    public static int activeWeather;
    public static long weatherToggleTimer;
    public static int specialType;
    public static int specialCount;
    public static int mapWidth;
    public static int mapHeight;
    public static byte[] tileMap;
    public static byte[] tileRoomIds;
    public static final int[] soundPackOffsets;
    public static final int[] prepareSpriteIds;
    public static final int[] heroMarkerPalettes;
    public static int[][] chapterSpriteRanges;
    public static int hunterMapX;
    public static int hunterMapY;
    public static boolean animalInRange;
    public static boolean placeInRange;
    public static boolean hasWarned;
    public static int[] lightPixels;
    public static Image shadowImage;
    public static boolean onMapScreen;
    public static int[] heroRedrawBox;
    public static boolean overlayVisible;
    public static boolean roomLoadPending;
    public static int pendingRoom;
    public static Actor[] laneObjects;
    public static int laneObjectCount;
    public static boolean feverMode;
    public static int raceProgress;
    public static int galleryLevel;
    public static int collectTarget;
    public static int stageTime;
    public static int bestGalleryScore;
    public static final int[] rewardValues;
    public static int comboTier;
    public static int bestWaveKills;
    public static int currentWaveKills;
    public static final boolean[] bonusFlags;
    public static final boolean[] optionFlags;
    public static int[] mainMenu;
    public static int[] pauseMenu;
    public static int[] optionsPage;
    public static int[] soundSettingsPage;
    public static int[] extrasMenu;
    public static int[] targetRangePromptPage;
    public static int[] exitConfirmPage;
    public static int[] soundPromptPage;
    public static int[] quitConfirmPage;
    public static int[] resetConfirmPage;
    public static int[] restartConfirmPage;
    public static int[] tutorialPromptPage;
    public static int[] galleryPromptPage;
    public static int[] currentMenu;
    public static int menuSelection;
    public static int previousSelection;
    public static int animationTick;
    public static int rowCount;
    public static int enabledRowCount;
    public static int delayTicks;
    public static int menuBottom;
    public static int[] menuStackModes;
    public static int[][] menuStack;
    public static int[] menuStackSelections;
    public static int menuDepth;
    public static int sequenceStep;
    public static boolean canInteract;
    public static final boolean[] sequenceMatches;
    public static final int[] keySequences;
    public static boolean savingEnabled;
    public static int rightSoftKeyTarget;
    public static int leftSoftKeyTarget;
    public static final int[][] levelDefinitions;
    public static final int[] weaponUnlockScores;
    public static final int[] bonusGameUnlockScores;
    public static int captureCount;
    public static int deaths;
    public static boolean guardWarningShown;
    public static boolean missionComplete;
    public static boolean carryingItem;
    public static int rangeRound;
    public static int roundKills;
    public static int roundKillTarget;
    public static int poolAnimalsLeft;
    public static int stageEnemyTotal;
    public static int poolAnimalsRunning;
    public static int spawnQuota;
    public static int spawnedCount;
    public static int prevRoundKills;
    public static int bestRangeScore;
    public static int rangeScore;
    public static int roundStartScore;
    public static boolean summaryPending;
    public static int summaryPhase;
    public static int[] scoreThresholds;
    public static byte[] saveData;
    public static int newRecordSlot;
    public static int filledSlots;
    public static int shownRecordSlot;
    public static int recordPageNumber;
    public static int selectedTarget;
    public static Graphics screenGraphics;
    public static Graphics bufferGraphics;
    public static Image bufferImage;
    public static int dirtyFlags;
    public static int bufferDirtyFlags;
    public static boolean paintReady;
    public static int paintCount;
    public static int entryIndex;
    public static int[] regionCenterX;
    public static int[] regionCenterY;
    public static int currentRegion;
    public static int regionCursor;
    public static int cursorPixelX;
    public static int cursorPixelY;
    public static int slidePanelY;
    public static int currentHunt;
    public static int huntCursor;
    public static boolean campaignHunt;
    public static boolean tutorialAsked;
    public static boolean isFinished;
    public static Actor leftArrow;
    public static Actor rightArrow;
    public static Actor selectionMarker;
    public static Actor cursorMarker;
    public static byte unlockedRegions;
    public static byte unlockedBonusGames;
    public static byte regionAwards;
    public static int[] huntStates;
    public static int unlockedWeapons;
    public static int weaponMask;
    public static int lastHunt;
    public static int huntRegion;
    public static int messageStep;
    public static int screenChangeDelay;
    public static int pendingScreen;
    public static int optionPage;
    public static int highlightIndex;
    public static int[] optionValues;
    public static int[] disabledOptions;
    public static int[] optionCounts;
    public static int[] optionScroll;
    public static int[] groupFirstFrames;
    public static int[] optionIndex;
    public static int[] groupSpriteIds;
    public static int[] groupLabelIds;
    public static int[] optionNameIds;
    public static String[][] optionNames;
    public static int[] optionWidth;
    public static int[] optionOffset;
    public static int[] optionVisible;
    public static Actor optionMenuCursor;
    public static int inputDelay;
    public static int keysDown;
    public static int keysPressed;
    public static int keysReleased;
    private static int keysPending;
    private static int keysPendingRelease;
    public static byte[] sineTable;
    public static byte[] arcTangentTable;
    public static byte[] squareRootTable;
    public static Actor actorListHead;
    public static Actor newestActor;
    public static Actor actorListTail;
    public static Actor[] hitActors;
    public static int hitActorCount;
    public static int[] pageOffsets;
    public static Actor nearestPrey;
    public static Actor nearestHostile;
    public static String loadedResource;
    public static int resourceCount;
    public static int[] resourceOffsets;
    public static byte[][] resourceChunks;
    public static boolean keepChunks;
    public static byte[][][] chunkCache;
    public static boolean soundEnabled;
    public static boolean soundChosen;
    public static boolean musicPending;
    public static int currentSoundIndex;
    public static int nextSoundIndex;
    public static boolean soundQueued;
    public static String[] mimeTypes;
    public static Player[] players;
    public static ByteArrayInputStream[] streams;
    public static Player currentPlayer;
    public static int currentPlayerIndex;
    public static byte[][] textPacks;
    public static short[][] textOffsets;
    public static String gameTitle;
    public static int[] unlockEntries;
    public static int unlocksShown;
    public static int unlockCount;

    static {
        int[] sequence = {0, 1, 0, 2, 1, 2, 1, 3};
        deviceModel = LEVEL_NONE;
        nokia6600Firmware3 = false;
        random = new Random();
        floatTexts = new String[20];
        floatTextX = new int[20];
        floatTextY = new int[20];
        floatTextSpeed = new int[20];
        floatTextDuration = new int[20];
        floatTextTimer = new int[20];
        pickupQueue = new int[10];
        clipSizes = new int[]{4, 2, 1, 1, 1};
        huntProgress = new int[5];
        cleanKills = new int[5];
        weaponKills = new int[5];
        weaponPickups = new int[5];
        defaultCounts = new int[5];
        careerProgress = new int[5];
        careerWeaponKills = new int[5];
        careerWeaponPickups = new int[5];
        clipAmmo = new int[5];
        reserveAmmo = new int[5];
        startingAmmo = new int[]{80, 36, 20, 24, 12};
        threatenedLanes = new boolean[4];
        zoomAnim = 48;
        buttonStates = new int[4];
        layerSprites = new Sprite[3];
        roomData = new byte[10][];
        mapZoomFrame = 1;
        animalValueRanges = new int[][]{{38, 56, 83, 113}, {90, 104, 124, 170}};
        reloadTimes = new int[]{7, 14, 20, 16, 18};
        shotSpread = new int[]{2, 15, 3, 7, 1};
        triggerZones = new short[10][];
        versionKey = "MIDlet-Version";
        sprites = new Sprite[56];
        spritesToLoad = new int[3];
        soundPackOffsets = new int[]{3, 14, 29, 36, 48, 55, 56, 56, 56, 56};
        prepareSpriteIds = new int[]{14, 49, 41, 20};
        heroMarkerPalettes = new int[]{0, 0, 0, 0};
        chapterSpriteRanges = new int[][]{{29, 7}, {36, 12}, {48, 7}};
        heroRedrawBox = new int[]{0, 0, 0, 0};
        laneObjects = new Actor[20];
        rewardValues = new int[]{10, 15, 25, 40, 50, 75, 100};
        bonusFlags = new boolean[]{false, false, false, false, false};
        optionFlags = new boolean[]{false, false, false, false, false, false, false, false, false};
        mainMenu = new int[]{1, 131075, 4, 2, 9, 10, 11, 12, 58, 51};
        pauseMenu = new int[]{58, 13, 14, 46, 10, 15, 12, 50, 51};
        optionsPage = new int[]{9, 46, 37, 39, 6, 5, 50, 51};
        soundSettingsPage = new int[]{38, 46, 50, 51};
        extrasMenu = new int[]{2, 7, 335, 336, 50, 51};
        targetRangePromptPage = new int[]{335, 4, 26, 50, 51};
        exitConfirmPage = new int[]{16, 24, 25, 50, 51};
        soundPromptPage = new int[]{22, 24, 25, 58, 51};
        quitConfirmPage = new int[]{17, 24, 25, 50, 51};
        resetConfirmPage = new int[]{18, 24, 25, 50, 51};
        restartConfirmPage = new int[]{19, 24, 25, 50, 51};
        tutorialPromptPage = new int[]{21, 24, 25, 58, 51};
        galleryPromptPage = new int[]{199, 24, 25, 50, 51};
        delayTicks = 0;
        menuBottom = 151;
        menuStackModes = new int[8];
        menuStack = new int[8][];
        menuStackSelections = new int[8];
        menuDepth = -1;
        canInteract = true;
        sequenceMatches = new boolean[5];
        keySequences = new int[]{262144, 0, 0, 0, 0, 262144, 2, 8, 512, 128, 262144, 8, 8, 8, 8, 262144, 128, 128, 128, 128,
                262144, 512, 512, 512, 512};
        savingEnabled = true;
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
        weaponUnlockScores = new int[]{0, 3, 80, 12, 5};
        bonusGameUnlockScores = new int[]{7500, 25000};
        scoreThresholds = new int[]{0, 25, 100, 250, 500, 1000, 2000};
        saveData = new byte[247];
        regionCenterX = new int[3];
        regionCenterY = new int[3];
        huntStates = new int[15];
        lastHunt = -1;
        huntRegion = 0;
        optionCounts = new int[]{3, 2, 5, 5};
        groupFirstFrames = new int[]{0, 7, 38, 38};
        groupSpriteIds = new int[]{12, 12, 17, 17};
        groupLabelIds = new int[]{327, 329, 328, 328};
        optionNameIds = new int[]{330, 333, 224, 224};
        actorListHead = null;
        newestActor = null;
        actorListTail = null;
        hitActors = new Actor[20];
        pageOffsets = new int[]{338, 23, 68, 113, 158, 203, 248, 293, 338};
        keepChunks = true;
        chunkCache = new byte[10][][];
        soundEnabled = false;
        musicPending = false;
        currentSoundIndex = -2;
        nextSoundIndex = -2;
        soundQueued = false;
        mimeTypes = new String[]{"audio/x-tone-seq", "audio/mp3", "audio/x-wav", "audio/midi", "audio/amr"};
        currentPlayerIndex = -1;
        textPacks = new byte[5][];
        textOffsets = new short[5][];
        gameTitle = "HuntingTour";
        unlockEntries = new int[30];
    }

    public static boolean isPaused() {
        return false;
    }

    private static boolean isNokiaN91() {
        return (deviceModel == LEVEL_NOKIA_N91);
    }

    private static boolean createsPlayersOnDemand() {
        return ((deviceModel == LEVEL_NOKIA_N_SERIES) || nokia6600Firmware3);
    }

    private static final void detectPlatform() {
        try {
            nokia6600Firmware3 = false;
            String sMidletPlatform = System.getProperty("microedition.platform");
            if (sMidletPlatform == null) {
                deviceModel = LEVEL_NONE;
            } else if (sMidletPlatform.startsWith("Nokia6600")) {
                deviceModel = LEVEL_NOKIA_6600;

                // the character after '/' is the firmware version
                int i = sMidletPlatform.indexOf("/");
                if (sMidletPlatform.substring(i + 1, i + 1 + 1).compareTo("3") == 0) {
                    nokia6600Firmware3 = true;
                } else {
                    nokia6600Firmware3 = false;
                }

            } else if (sMidletPlatform.startsWith("Nokia6670")) {
                deviceModel = LEVEL_NOKIA_6670;
            } else if (sMidletPlatform.startsWith("Nokia6680")
                    || sMidletPlatform.startsWith("Nokia6681")
                    || sMidletPlatform.startsWith("Nokia6682")) {

                deviceModel = LEVEL_NOKIA_N_SERIES;
            } else if (sMidletPlatform.startsWith("Nokia6630")) {
                deviceModel = LEVEL_NOKIA_6630;
            } else if (sMidletPlatform.startsWith("Nokia3230")) {

                deviceModel = LEVEL_NOKIA_3230;
            } else if (sMidletPlatform.startsWith("NokiaN70")) {
                deviceModel = LEVEL_NOKIA_N70;
            } else if (sMidletPlatform.startsWith("NokiaN91")) {
                deviceModel = LEVEL_NOKIA_N91;
            } else if (sMidletPlatform.startsWith("Nokia7610")) {
                deviceModel = LEVEL_NOKIA_7610;
            } else {
                deviceModel = 12;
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

        for (i = helpNextLine; i < helpLineCount && (buffer = getTextString(RESOURCE_ID_TEXT, 378 + i)) != null
                && (buffer == "" || buffer.charAt(0) != '*'); i++) {
            if (i == 2) {
                buffer = buffer + versionString;
            }
            statusText += buffer + "\n\u0001\u0002";
            statusText = statusText.toUpperCase();
        }
        helpNextLine = i + 1;
    }

    private static void initHelpPaging() {
        helpLineCount = 66;
        helpPageIndex = 0;
        helpNextLine = 0;
        helpPageCount = 0;

        // count the page breaks
        for (int i = helpNextLine; i < helpLineCount; i++) {
            String s;
            if ((s = getTextString(RESOURCE_ID_TEXT, 378 + i)) == null || s != "" && s.charAt(0) == '*') {
                helpPageCount++;
            }
        }
        loadHelpText();
        setScreen(18);
    }

    private static void drawHelpPage() {
        drawBackground(screenGraphics);
        drawSoftKeys(50, 52);

        headerFont.setPalette(3);
        headerFont.drawString(getText(11), 88, 18, 3);

        bodyFont.setPalette(2);
        bodyFont.wrapText(statusText, 171);

        bodyFont.drawWrappedText(statusText, null, 88, 104, 0, 20, 0x03);

    }

    private static void handleHelpInput() {
        if ((keysPressed & 0x10000) != 0) {
            helpPageIndex++;

            if (helpPageIndex > helpPageCount) {
                helpPageIndex = 0;
                helpNextLine = 0;
            }
            loadHelpText();
        }
        if ((keysPressed & 0x8000) != 0) {
            bodyFont.setPalette(0);
            statusText = null;
            popState();
        }

    }

    // With onlyHeight set, counts the lines before the first empty one instead of loading a page.
    private static void loadTextPage(boolean onlyHeight) {

        int k = 0;
        textPageBody = "";

        int i;
        String buffer;
        for (i = textNextEntry; i < textEntryCount && (buffer = getTextString(RESOURCE_ID_TEXT, textFirstId + i)) != null; i++) {
            if (!onlyHeight || buffer == "") {
                textPageBody += buffer + "\n\u0001\u0002";
                textPageBody = textPageBody.toUpperCase();
                break;
            }
            textPageCount++;
        }
        if (!onlyHeight) {
            bodyFont.wrapText(textPageBody, 171);
            textNextEntry = (i + 1);
        }

    }

    private static void startTextView(int title, int start, int quantities) {
        textTitleId = title;
        textFirstId = start;
        textEntryCount = quantities;
        textPageIndex = 0;
        textNextEntry = 0;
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

        bodyFont.setPalette(0);
        bodyFont.wrapText(textPageBody, 176);
        bodyFont.drawWrappedText(textPageBody, null, 88, 104, 0, 20, 0x03);
        if (textPageIndex == 4) {
            int totalHeight = firstParagraphBottom(new String(textPageBody), 104, 208, 0x03);

            sprites[1].drawFrame(7, 88, totalHeight, 0x00);
        }
        bodyFont.setPalette(2);
        bodyFont.drawString((textPageIndex + 1) + " / " + textPageCount, 88, 198, 0x03);
    }

    private static void handleTextInput() {
        if ((keysPressed & 0x10000) != 0) {
            textPageIndex = (textPageIndex + 1);

            if (textPageIndex >= textPageCount) {
                textPageIndex = 0;
                textNextEntry = 0;
            }
            loadTextPage(false);
        }
        if ((keysPressed & 0x8000) != 0) {
            bodyFont.setPalette(0);
            textPageBody = null;
            popState();
        }
    }

    public GameCanvas() {
        fullRedrawPending = true;
        this.setFullScreenMode(true);

        playIntroSound();

        Display.getDisplay(GloftHUNT.instance).setCurrent(this);

        new Thread(this).start();

    }

    public static void requestRepaint() {
        fullRedrawPending = true;
    }

    public static void requestPause() {
        interrupted = true;
        fullRedrawPending = true;
    }

    public static void releaseResources() {
        stopAllSounds();
        saveGameData();
    }

    public final void hideNotify() {
        Thread.yield();
        resumeSoundIndex = isSoundPlaying() ? currentSoundIndex : -1;
        if (resumeSoundIndex >= 0) {
            stopAllSounds();
        }
        if (!((gameMode == 11) && (currentMission == -1))) {
            if ((gameMode == 11) || (gameMode == 12) || (gameMode == 13)) {
                keysDown = 65536;
                checkPauseKey();
            }
        }

        if ((gameMode == 15) && (currentMenu == pauseMenu)) menuSelection = 1;

        if ((delayTicks == 0) && ((currentMenu == exitConfirmPage) ||
                                 (currentMenu == quitConfirmPage) ||
                                 (currentMenu == soundPromptPage) ||
                                 (currentMenu == resetConfirmPage) ||
                                 (currentMenu == restartConfirmPage))) {
            menuSelection = 2;
        }

        resetInput();
        interrupted = true;
        fullRedrawPending = true;
    }

  public final void showNotify()
  {
    Thread.yield();
    fullRedrawPending = true;
    interrupted = false;
    if (resumeSoundIndex >= 0)
    {
      queueSound(resumeSoundIndex);
    }
    if (gameMode == 6)
    {
      menuBottom = 151;
      slidePanelY = 130;
    }
    if (gameMode == 9)
    {
      slidePanelY = 37;
    }
    dirtyFlags = -1;
    bufferDirtyFlags = -1;
  }

  public final void run()
  {
    setScreen(1);
    detectPlatform();
    resetGameState();
    loadSaveData();
    frameCounter = 0;
    while (gameMode != 0)
    {
      Thread.yield();
      long currentTimeMillis = System.currentTimeMillis();
      if (interrupted)
      {
        continue;
      }
      paintReady = false;
      updateState();
      if (fullRedrawPending)
      {
        dirtyFlags = -1;
        bufferDirtyFlags = -1;
        fullRedrawPending = false;
      }
      paintReady = true;
      repaint();
      serviceRepaints();
      if (musicPending && !isSoundPlaying() && !soundQueued)
      {
        queueSound(currentSoundIndex);
        musicPending = false;
      }
      if (soundQueued)
      {
        playQueuedSound();
      }
      if (keysPressed != 0)
      {
        int slotCount = keySequences.length / 5;
        int allPressed = 1;
        for (int index = 0; index < 5; index++)
        {
          if (sequenceMatches[index])
          {
            if ((keysPressed & keySequences[index * slotCount + sequenceStep]) != 0)
            {
              allPressed = 0;
            }
            else
            {
              sequenceMatches[index] = false;
            }
          }
        }
        if (allPressed != 0)
        {
          sequenceStep = 0;
          for (int index = 0; index < 5; index++)
          {
            sequenceMatches[index] = true;
          }
        }
        else if (sequenceStep == slotCount - 1)
        {
          for (int index = 0; index < 5; index++)
          {
            if (sequenceMatches[index])
            {
              handleAction(index);
            }
            sequenceMatches[index] = true;
          }
          sequenceStep = 0;
        }
        else
        {
          sequenceStep++;
        }
      }
      if ((paintCount & 0x3ff) == 0)
      {
        System.gc();
      }
      // hold each frame to at least 125 ms
      do
      {
        Thread.yield();
        frameMillis = System.currentTimeMillis() - currentTimeMillis;
      }
      while (frameMillis < 125L && frameMillis >= 0L);
      frameMillis = System.currentTimeMillis() - currentTimeMillis;
      if (frameMillis != 0L)
      {
      }
    }
    sprites = null;
    System.gc();
    if (platformRequestUrl != null)
    {
      try
      {
        GloftHUNT.instance.platformRequest(platformRequestUrl);
      }
      catch (Exception ignored)
      {
      }
    }
    GloftHUNT.instance.destroyApp(true);
  }

  private static void openMessage(int type, int centerY, int height, int flags)
  {
    if (currentMission == 22 || currentMission == 18)
    {
      height += 10;
    }
    if (currentMission == 22)
    {
      flags = 7;
      height = 38;
      centerY = 104;
      Sprite.getGraphics().setClip(0, 0, 176, 208);
    }
    textFlags = flags;
    messageCenterY = centerY;
    messageIconWidth = 0;
    int sideIndex = -1;
    if ((flags & 0x18) != 0)
    {
      sideIndex = (flags & 8) != 0 ? 1 : 0;
      sprites[5].getFrameRect(buttonStates, sideIndex, 0, 0, 0);
      messageIconWidth = sprites[5].getFrameWidth(sideIndex) + buttonStates[0];
      if ((flags & 1) != 0)
      {
        messageIconX = -(messageIconWidth << 8);
        messageIconStep = (messageIconWidth << 8) / 4;
      }
      else
      {
        messageIconX = 0;
        messageIconStep = 0;
      }
    }
    else if ((flags & 0x20) != 0)
    {
      sideIndex = 2;
      messageIconWidth = sprites[5].getFrameWidth(2);
      if ((flags & 1) != 0)
      {
        messageIconX = 45056 + (messageIconWidth << 8);
        messageIconStep = -(messageIconWidth << 8) / 4;
      }
      else
      {
        messageIconX = 45056;
        messageIconStep = 0;
      }
    }
    int sideSize = -1;
    if (sideIndex != -1)
    {
      sideSize = sprites[5].getFrameHeight(sideIndex);
    }
    if (type != -1)
    {
      int pad = 0;
      message = getText(type);
      if (currentMission == 22 && type == 197)
      {
        message = new StringBuffer().append(getText(type)).append(": ").append(galleryLevel + 1).append("\n\n").append(getText(198))
                .append("\u0001\u0002").append(formatMoney(collectTarget)).append("\u0001\0").toString();
      }
      if (message.charAt(0) == '~')
      {
        message = message.substring(1);
        textFlags &= ~0x138;
        messageCenterY = 104;
      }
      int textY = 176 - messageIconWidth + messageIconStep * 4 - 5;
      if ((textFlags & 0x200) != 0)
      {
        hintStartTick = paintCount;
      }
      else
      {
        if ((textFlags & 4) != 0)
        {
          message = new StringBuffer().append(message).append(" \u00b0").toString();
        }
        bodyFont.wrapText(message, textY);
      }
      int minHeight = Sprite.lineCounts[0] * (bodyFont.lineSpacing + bodyFont.getLineHeight() + 1) + 5;
      if (sideSize != -1 && 2 * sideSize < height)
      {
        height = 2 * sideSize;
      }
      if (height < minHeight + 5)
      {
        height = minHeight + 5;
      }
    }
    if ((textFlags & 0x100) != 0)
    {
      messageCenterY -= height >> 1;
    }
    textHeight = height;
    if ((flags & 0x40) != 0)
    {
      messagePanelY = 53248;
      messageSlideStep = (208 - messageCenterY - (height >> 1) << 8) / 4;
    }
    else if ((flags & 1) != 0)
    {
      messagePanelY = messageCenterY << 8;
      messageSlideStep = (height >> 1 << 8) / 4;
    }
    else
    {
      messagePanelY = messageCenterY - (height >> 1) << 8;
      messageSlideStep = 0;
    }
    if ((textFlags & 4) != 0)
    {
      messagePrompt = new Actor(0, 5, 0, 0);
      messagePrompt.setAnim(0);
    }
    messagePhase = 1;
    setInputDelay(10);
  }

  private static void updateTextReveal()
  {
    int plainStyle = (textFlags & 0xb8) == 0 ? 1 : 0;
    if (message == null)
    {
      messagePhase = 0;
      return;
    }
    switch (messagePhase)
    {
      case 1:
        if (messageTicks-- <= 0)
        {
          if ((textFlags & 1) != 0)
          {
            messagePhase = 2;
            break;
          }
          messagePhase = 3;
          dirtyFlags |= 0x400;
        }
        break;
      case 2:
        messagePanelY -= messageSlideStep;
        messageIconX += messageIconStep;
        dirtyFlags |= 0x400;
        if (messageCenterY - (messagePanelY >> 8) >= textHeight >> 1)
        {
          messagePanelY = messageCenterY - (textHeight >> 1) << 8;
          messagePhase = 3;
          messageTicks = 0;
          if ((textFlags & 4) != 0)
          {
            resetInput();
          }
        }
        break;
      case 3:
        if ((textFlags & 4) != 0)
        {
          if ((keysPressed & 0x4920) != 0)
          {
            messagePhase = 4;
            resetInput();
          }
        }
        else
        {
          if (messageTicks >= 24)
          {
            messagePhase = 4;
          }
          messageTicks++;
        }
        if ((textFlags & 2) == 0 && messagePhase == 4)
        {
          messagePhase = 0;
        }
        if (plainStyle != 0 && (textFlags & 0x200) != 0)
        {
          dirtyFlags |= 0x400;
        }
        break;
      case 4:
        dirtyFlags |= 0x400;
        if (onMapScreen)
        {
          dirtyFlags |= 0x3000;
        }
        else
        {
          dirtyFlags |= 0x201;
        }
        if (messagePanelY < messageCenterY << 8 && messagePanelY + messageSlideStep > messageCenterY << 8)
        {
          messagePanelY = messageCenterY << 8;
        }
        else
        {
          messagePanelY += messageSlideStep;
        }
        messageIconX -= messageIconStep;
        if (messagePanelY > messageCenterY << 8)
        {
          messagePhase = 0;
          messagePrompt = null;
          if (gameMode == 12)
          {
            resetInput();
          }
        }
        break;
      default:
        break;
    }
    if (messagePhase == 0)
    {
      messageTicks = 0;
      message = null;
    }
  }

  private static void drawMessageFill()
  {
    if (message != null && messagePrompt != null && messagePhase == 3)
    {
      buttonStates = messagePrompt.getBounds();
      screenGraphics.setColor(-13082592);
      screenGraphics.fillRect(buttonStates[0] >> 8, buttonStates[1] >> 8, buttonStates[2] - buttonStates[0] >> 8, buttonStates[3] - buttonStates[1] >> 8);
      messagePrompt.update();
      messagePrompt.paint(screenGraphics);
    }
  }

  private static void drawMessagePanel()
  {
    if (messagePhase == 0 || messagePhase == 1 || message == null)
    {
      return;
    }
    int plainStyle = (textFlags & 0xb8) == 0 ? 1 : 0;
    int panelHeight;
    if ((panelHeight = (textFlags & 0x40) != 0 ? textHeight : messageCenterY - (messagePanelY >> 8) << 1) <= 0)
    {
      return;
    }
    screenGraphics.setColor(-13082592);
    screenGraphics.fillRect(0, messagePanelY >> 8, 176, panelHeight);
    screenGraphics.setColor(plainStyle != 0 ? -1129114 : -8863664);
    screenGraphics.drawLine(0, (messagePanelY >> 8) - 1, 176, (messagePanelY >> 8) - 1);
    screenGraphics.drawLine(0, (messagePanelY >> 8) + panelHeight, 176, (messagePanelY >> 8) + panelHeight);
    int iconIndex = -1;
    if ((textFlags & 0x10) != 0)
    {
      iconIndex = 0;
    }
    else if ((textFlags & 8) != 0)
    {
      iconIndex = 1;
    }
    else if ((textFlags & 0x20) != 0)
    {
      iconIndex = 2;
    }
    if (iconIndex != -1)
    {
      sprites[5].drawFrame(iconIndex, messageIconX >> 8, messageCenterY + (textHeight >> 1), 0);
    }
    if (messagePhase == 3 || (textFlags & 0x40) != 0 && (messagePhase == 2 || messagePhase == 4))
    {
      int titleX = (plainStyle != 0 ? 176 : 176 - messageIconWidth) - 5;
      bodyFont.wrapText(message, titleX);
      if (plainStyle != 0)
      {
        if ((textFlags & 0x200) != 0)
        {
          headerFont.setPalette(3);
          headerFont.wrapText(message, 176);
          if (paintCount % 6 >= 3 && paintCount <= hintStartTick + 16L)
          {
            messagePrompt.visible = false;
          }
          else
          {
            headerFont.drawWrappedText(message, null, 88, (messagePanelY >> 8) + (textHeight >> 1), 0, -1, 3);
            messagePrompt.visible = true;
            messagePrompt.setPosition(Sprite.textEndX + 2 + 4, Sprite.textEndY - 6);
          }
        }
        else
        {
          bodyFont.drawWrappedText(message, null, 88, (messagePanelY >> 8) + (textHeight >> 1), 0, -1, 3);
        }
      }
      else
      {
        int leftX = (textFlags & 0x18) != 0 ? 176 - titleX - 2 : 5;
        bodyFont.drawWrappedText(message, null, leftX, (messagePanelY >> 8) + (textHeight >> 1), 0, -1, (textFlags & 0x18) != 0 ? 6 : 6);
      }
      if (plainStyle != 0 && (textFlags & 0x200) != 0)
      {
        return;
      }
      if ((textFlags & 4) != 0 && (textFlags & 0x80) == 0)
      {
        messagePrompt.setPosition(Sprite.textEndX + 2 - 3, Sprite.textEndY - 6);
      }
    }
  }

  private static void createCrosshair()
  {
    crosshair = new Actor(0, 19, 88, 134);
    crosshair.flags |= 4;
    // camera coordinates are kept in 8.8 fixed point
    aimX = crosshair.posX << 8;
    aimY = crosshair.posY << 8;
    swayOffsetY = 0;
    swayOffsetX = 0;
    aimedTrophyValue = -1;
  }

  private static void updatePlayerTarget()
  {
    Actor entity;
    if ((entity = targetedActor) != null && entity.active && aimOnActor)
    {
      aimOnTarget = true;
      if (entity.type == 2)
      {
        aimedTrophyValue = entity.params[16];
        return;
      }
    }
    else
    {
      aimOnTarget = false;
      aimedTrophyValue = -1;
    }
  }

  private static void updateCamera()
  {
    camMaxY = currentWeapon == 2 ? 5 : -5;
    camMinY = 0;
    aimOnActor = testCrosshairHits(false);
    updatePlayerTarget();
    switch (cameraMode)
    {
      case 0:
        updateCameraManual();
        break;
      case 1:
        updateCameraChase();
        break;
      case 2:
        updateCameraTween();
        break;
      default:
        break;
    }
    int steadiness;
    if ((steadiness = swayLevel == 0 ? Integer.MAX_VALUE : 200 / swayLevel) <= 0)
    {
      steadiness = 1;
    }
    int action;
    if ((action = resolveActionAt(crosshair.posX, crosshair.posY)) != 0 && action != -1 && !scopeOn && (actionFlags & 0xf) == 0)
    {
      swayPhase++;
      int amplitude;
      if ((amplitude = 1024 / steadiness) > 0)
      {
        int angle = swayPhase * 15;
        swayOffsetX = amplitude * cosine(angle) >> 8;
        swayOffsetY = amplitude * sine(angle) >> 8;
      }
      else
      {
        swayOffsetY = 0;
        swayOffsetX = 0;
      }
    }
    swayedAimX = aimX + swayOffsetX;
    swayedAimY = aimY + swayOffsetY - (scopePanelHeight > 0 ? scopePanelHeight : 0);
    crosshair.posX = swayedAimX >> 8;
    crosshair.posY = swayedAimY >> 8;
    cameraPixelY = (camFixedY >> 8) - scopePanelHeight;
    crosshair.update();
  }

  private static void updateCameraManual()
  {
    if ((crosshair.flags & 4) != 0)
    {
      return;
    }
    if ((actionFlags & 2) != 0)
    {
      if (accelStepX < 0)
      {
        accelStepX = 0;
      }
      if (aimAccelX < 0)
      {
        aimAccelX = 0;
      }
      if (aimAccelX < 3)
      {
        aimAccelX++;
      }
      if (accelStepX < 3328)
      {
        accelStepX += aimAccelX << 8;
      }
      else
      {
        accelStepX = 3328;
      }
    }
    else if ((actionFlags & 1) != 0)
    {
      if (accelStepX > 0)
      {
        accelStepX = 0;
      }
      if (aimAccelX > 0)
      {
        aimAccelX = 0;
      }
      if (aimAccelX > -3)
      {
        aimAccelX--;
      }
      if (accelStepX > -3328)
      {
        accelStepX += aimAccelX << 8;
      }
      else
      {
        accelStepX = -3328;
      }
    }
    else if (accelStepX != 0)
    {
      accelStepX = 0;
    }
    if ((actionFlags & 8) != 0)
    {
      if (accelStepY < 0)
      {
        accelStepY = 0;
      }
      if (aimAccelY < 0)
      {
        aimAccelY = 0;
      }
      if (aimAccelY < 3)
      {
        aimAccelY++;
      }
      if (accelStepY < 2048)
      {
        accelStepY += aimAccelY << 8;
      }
      else
      {
        accelStepY = 2048;
      }
    }
    else if ((actionFlags & 4) != 0)
    {
      if (accelStepY > 0)
      {
        accelStepY = 0;
      }
      if (aimAccelY > 0)
      {
        aimAccelY = 0;
      }
      if (aimAccelY > -3)
      {
        aimAccelY--;
      }
      if (accelStepY > -2048)
      {
        accelStepY += aimAccelY << 8;
      }
      else
      {
        accelStepY = -2048;
      }
    }
    else if (absolute(accelStepY) > 0)
    {
      accelStepY = 0;
    }
    updateCameraBounds();
  }

  private static void updateCameraBounds()
  {
    if (currentMission == 4)
    {
      cameraPixelX += camVelX >> 8;
      camFixedX = cameraPixelX << 8;
      return;
    }
    int maxX = currentWeapon == 2 ? 35328 : 48128;
    swayedAimX = aimX + swayOffsetX;
    swayedAimY = aimY + swayOffsetY - (scopePanelHeight > 0 ? 0 : timeLimitMax << 8);
    aimCanMoveLeft = swayedAimX > 19309;
    aimCanMoveRight = swayedAimX < 25747;
    if ((aimCanMoveLeft && accelStepX < 0 || aimCanMoveRight && accelStepX > 0) && !scopeOn)
    {
      if (swayedAimX < 25747 && accelStepX > 0 || swayedAimX > 19309 && accelStepX < 0)
      {
        aimX += accelStepX;
      }
      camVelX = 0;
    }
    else if ((actionFlags & 1) == 0 && (actionFlags & 2) == 0 && cameraMode != 3)
    {
      accelStepX = 0;
      camVelX = 0;
    }
    else
    {
      camVelX = camVelX + (accelStepX >> 1) >> 1;
    }
    camFixedX += camVelX;
    cameraPixelX = camFixedX >> 8;
    aimCanMoveUp = swayedAimY > 22820 || camFixedY == camMaxY << 8;
    aimCanMoveDown = swayedAimY < camMinY || camFixedY == camMinY << 8;
    if ((aimCanMoveUp && accelStepY < 0 || aimCanMoveDown && accelStepY > 0) && !scopeOn)
    {
      if (aimY < maxX && accelStepY > 0 || aimY > 9728 && accelStepY < 0)
      {
        aimY += accelStepY;
      }
    }
    else
    {
      if ((actionFlags & 4) == 0 && (actionFlags & 8) == 0)
      {
        scrollVelocityY = 0;
      }
      else
      {
        scrollVelocityY = scrollVelocityY + (accelStepY >> 2) >> 1;
      }
      camFixedY += scrollVelocityY;
      if (camFixedY < camMaxY << 8)
      {
        camFixedY = camMaxY << 8;
      }
      if (camFixedY > camMinY << 8)
      {
        camFixedY = camMinY << 8;
      }
      cameraPixelY = camFixedY >> 8;
    }
    if (swayedAimY > maxX && accelStepY > 0)
    {
      aimY = maxX;
      swayOffsetY = 0;
    }
    if (swayedAimY < 9728 && accelStepY < 0)
    {
      aimY = 9728;
      swayOffsetY = 0;
    }
  }

  private static void updateCameraChase()
  {
    if ((crosshair.flags & 4) != 0)
    {
      return;
    }
    if ((actionFlags & 2) != 0)
    {
      if (accelStepX < 0)
      {
        accelStepX = 0;
      }
      if (aimAccelX < 0)
      {
        aimAccelX = 0;
      }
      if (aimAccelX < 3)
      {
        aimAccelX++;
      }
      if (accelStepX < 3328)
      {
        accelStepX += aimAccelX << 8;
      }
      else
      {
        accelStepX = 3328;
      }
    }
    else if ((actionFlags & 1) != 0)
    {
      if (accelStepX > 0)
      {
        accelStepX = 0;
      }
      if (aimAccelX > 0)
      {
        aimAccelX = 0;
      }
      if (aimAccelX > -3)
      {
        aimAccelX--;
      }
      if (accelStepX > -3328)
      {
        accelStepX += aimAccelX << 8;
      }
      else
      {
        accelStepX = -3328;
      }
    }
    else
    {
      accelStepX /= 2;
    }
    if ((actionFlags & 8) != 0)
    {
      if (accelStepY < 0)
      {
        accelStepY = 0;
      }
      if (aimAccelY < 0)
      {
        aimAccelY = 0;
      }
      if (aimAccelY < 2)
      {
        aimAccelY++;
      }
      if (accelStepY < 2048)
      {
        accelStepY += aimAccelY << 8;
      }
      else
      {
        accelStepY = 2048;
      }
    }
    else if ((actionFlags & 4) != 0)
    {
      if (accelStepY > 0)
      {
        accelStepY = 0;
      }
      if (aimAccelY > 0)
      {
        aimAccelY = 0;
      }
      if (aimAccelY > -2)
      {
        aimAccelY--;
      }
      if (accelStepY > -2048)
      {
        accelStepY += aimAccelY << 8;
      }
      else
      {
        accelStepY = -2048;
      }
    }
    else
    {
      accelStepY /= 2;
    }
    aimX += accelStepX;
    if (aimX + swayOffsetX < 0)
    {
      aimX = -swayOffsetX;
    }
    if (aimX + swayOffsetX >= 45056)
    {
      aimX = 44800 - swayOffsetX;
    }
    aimY += accelStepY;
    if (aimY < 10240)
    {
      aimY = 10240;
    }
    int maxX = currentMission == 4 ? 43008 : 48128;
    if (aimY + swayOffsetY >= maxX)
    {
      aimY = maxX - 256 - swayOffsetY;
    }
    if (currentMission == 4)
    {
      updateCameraBounds();
    }
  }

  private static void beginTween(int targetX, int targetY, int duration)
  {
    if (duration == -1)
    {
      tweenTicksLeft = 8 * absolute(targetX - camFixedX) / 45056;
      if (tweenTicksLeft == 0)
      {
        tweenTicksLeft++;
      }
    }
    else
    {
      tweenTicksLeft = duration;
    }
    camFixedX = cameraPixelX << 8;
    camFixedY = cameraPixelY << 8;
    tweenStartX = camFixedX;
    tweenStartY = camFixedY;
    tweenTargetX = targetX;
    tweenTargetY = targetY;
    tweenDuration = tweenTicksLeft;
    if (tweenTargetY > tweenStartY)
    {
      aimCanMoveDown = false;
    }
    else
    {
      aimCanMoveUp = false;
    }
    cameraMode = 2;
  }

  private static void startTweenToSprite(Actor target, int duration)
  {
    int[] box;
    int centerX = (box = target.box)[0] + box[2] >> 1;
    int centerY = box[1] + box[3] >> 1;
    beginTween(camFixedX + (centerX - 22528) / target.params[4], camFixedY + (centerY - 26624) / target.params[5], duration);
  }

  private static void startTweenToPoint(int tileX, int tileY, int scaleX, int scaleY, int duration)
  {
    beginTween(camFixedX + ((tileX << 8) - 22528) / scaleX, camFixedY + ((tileY << 8) - 26624) / scaleY, duration);
  }

  private static void updateCameraTween()
  {
    if (tweenTicksLeft-- > 0)
    {
      camFixedX = interpolateEased(tweenStartX, tweenTargetX, 0, tweenDuration - tweenTicksLeft, tweenDuration);
      camFixedY = interpolateEased(tweenStartY, tweenTargetY, 0, tweenDuration - tweenTicksLeft, tweenDuration);
      if (camFixedY > camMaxY << 8)
      {
        camFixedY = camMaxY << 8;
      }
      if (camFixedY < camMinY << 8)
      {
        camFixedY = camMinY << 8;
      }
      cameraPixelX = camFixedX >> 8;
      cameraPixelY = camFixedY >> 8;
      return;
    }
    cameraMode = 0;
    camVelX = 0;
    scrollVelocityY = 0;
  }

  private static int defaultCursorFrame()
  {
    switch (currentWeapon)
    {
      case 0:
        return 5;
      case 1:
        return 10;
      case 2:
        return 25;
      case 3:
        return 20;
      case 4:
        return 15;
      default:
        return -1;
    }
  }

  private static int resolveActionAt(int px, int py)
  {
    Actor entity = targetedActor;
    sprites[19].setPalette(currentRegion == 2 ? 2 : 1);
    int cost = defaultCursorFrame();
    if (zoomed)
    {
      return cost;
    }
    if (entity != null && aimOnActor && entity.active)
    {
      if (entity.params[17] <= 0 && entity.params[18] != 0)
      {
        if (entity.params[6] < 3)
        {
          cost = 0;
        }
      }
      else
      {
        sprites[19].setPalette(0);
        if (entity.type == 2 || entity.type == 17)
        {
          int idx;
          for (idx = 0; idx < entity.zoneCount
                  && (entity.zones[idx][4] != 0 && entity.zones[idx][4] != 1 || !Actor.contains(px, py, entity.zones[idx])); idx++)
          {
          }
          if (idx < entity.zoneCount)
          {
            cost += 4;
          }
        }
      }
    }
    if (entity != null && entity.type == 26 && entity.isNear(px, py, shotSpread[currentWeapon]))
    {
      cost = -1;
    }
    if (reloading && cost != 0)
    {
      cost = 26;
    }
    if (mapHunter != null && mapHunter.state == 1)
    {
      cost = -2;
    }
    if (cost == 0 && partner == null)
    {
      return defaultCursorFrame();
    }
    return cost;
  }

  private static void drawCursor(Graphics graphics, int x, int y)
  {
    int cost;
    if ((cost = resolveActionAt(x, y)) <= 0)
    {
      crosshair.setAnim(-cost);
      crosshair.paint(graphics);
      return;
    }
    sprites[19].drawFrame(cost, x, y, 0);
  }

    private static void drawAimOverlay(Graphics graphics) {
        if (gameMode == 12) {
            return;
        }
        if (zoomed) {
            graphics.setColor(-16777216);
            int centerX = aimX + swayOffsetX >> 8;
            int centerY = aimY + swayOffsetY >> 8;
            // black out everything outside the lit square around the view centre
            graphics.fillRect(0, 0, centerX - 47, 208);
            graphics.fillRect(centerX + 47, 0, 176 - centerX + 47, 208);
            graphics.fillRect(centerX - 47, 0, 94, centerY - 47);
            graphics.fillRect(centerX - 47, centerY + 47, 94, 208 - centerY - 47);
            if (fadeMask == null) {
                fadeMask = createAlphaMask(47, 64, 255);
            }
            // one quadrant of the fade mask, flipped for the four corners
            DirectGraphics directGraphics;
            (directGraphics = DirectUtils.getDirectGraphics(graphics))
                    .drawPixels(fadeMask, true, 0, 47, centerX - 47, centerY - 47, 47, 47, 0, 8888);
            directGraphics.drawPixels(fadeMask, true, 0, 47, centerX, centerY - 47, 47, 47, 8192, 8888);
            directGraphics.drawPixels(fadeMask, true, 0, 47, centerX - 47, centerY, 47, 47, 16384, 8888);
            directGraphics.drawPixels(fadeMask, true, 0, 47, centerX, centerY, 47, 47, 180, 8888);
            if (zoomAnim < 48) {
                graphics.setColor(-16776961);
                graphics.fillRect(28, 3, 120, 12);
                graphics.setColor(-1);
                graphics.fillRect(28, 3, (24 - absolute(24 - zoomAnim)) * 120 / 24, 12);
            } else if (gameMode != 15) {
                bodyFont.drawString(getText(229), 88, 10, 3);
            }
        }
        if (scopeOn) {
            drawCrosshair(graphics);
        } else {
            drawCursor(graphics, crosshair.posX, crosshair.posY);
        }
        if (aimedTrophyValue >= 0) {
            int savedPalette = bodyFont.currentPalette;
            if (currentRegion == 1 && currentMission == 1) {
                if (aimedTrophyValue < 59) {
                    bodyFont.setPalette(1);
                } else {
                    bodyFont.setPalette(2);
                }
            }
            bodyFont.drawString(aimedTrophyValue + " " + getText(241), crosshair.posX + 10, crosshair.posY, 6);
            bodyFont.setPalette(savedPalette);
        }
        if (targetedActor != null && aimOnTarget && targetedActor.visible && targetedActor.params[17] > 0 && targetedActor.type != 7) {
            drawHealthBar(graphics, targetedActor, 5);
        }
    }

    // Row of pips under an entity, coloured from red through yellow to green by remaining health.
    private static void drawHealthBar(Graphics graphics, Actor entity, int offsetY) {
        if (entity.params[17] <= 0) {
            return;
        }
        int maxPips = entity.params[18] / 25;
        int pips = entity.params[17] / 25;
        if (maxPips <= 1) {
            return;
        }
        if (pips < 1) {
            pips = 1;
        }
        int x = entity.posX - (pips * 5 - 3) / 2;
        int y = entity.posY + offsetY;
        int color;
        if (2 * pips <= maxPips) {
            color = blendColor(-65536, -256, 2 * pips, maxPips);
        } else {
            color = blendColor(-256, -16711936, 2 * pips - maxPips, maxPips);
        }
        graphics.setColor(color);
        for (int i = 0; i < pips; i++) {
            graphics.fillRect(x, y, 3, 3);
            x += 5;
        }
    }

    private static void drawCrosshair(Graphics graphics) {
        int x = crosshair.posX;
        int y = crosshair.posY;
        graphics.setColor(-16777216);
        graphics.drawLine(x - 1, y, x + 1, y);
        graphics.drawLine(x, y - 1, x, y + 1);
        graphics.setColor(-65536);
        graphics.drawLine(x, y, x, y);
    }

    private static void clearFloatTexts() {
        messageId = 0;
        messageTimer = 0;
        floatTail = 0;
        floatHead = 0;
    }

    private static void updateHud() {
        if (missionTime % 8 == 0 || currentMission == 4) {
            dirtyFlags |= 0x20;
        }
        if (lastDrawnCameraX != cameraPixelX) {
            dirtyFlags |= 0x40;
            lastDrawnCameraX = cameraPixelX;
        }
        int shownValue = currentScene() == 9 ? huntPoints : huntMoney;
        if (lastMoney != shownValue) {
            dirtyFlags |= 0x80;
            lastMoney = shownValue;
        }
        if (pickupTimer > 0L || currentMission == 18) {
            dirtyFlags |= 0x8000;
        }
        if (reloading || weaponSwitched) {
            dirtyFlags |= 0xc;
        }
        if (clipAmmo[currentWeapon] <= 1 && clipSizes[currentWeapon] != 1) {
            dirtyFlags |= 4;
        }
        if (mapKeyBlink) {
            dirtyFlags |= 0x10;
        }
        dirtyFlags |= 0x10;
        if (canThrowSpecial() || currentMission == -1) {
            dirtyFlags |= 0x4000;
        }
        // take the next queued pickup and show its icon for a while
        if (pickupCount > 0 && pickupTimer <= 0L) {
            pickupTimer = 16L;
            int itemId = pickupQueue[0] & 0xff;
            int category = (pickupQueue[0] & 0xffff) >> 8;
            int flashBase;
            int icon;
            if (category == 2) {
                flashBase = 2;
                icon = 0;
            } else {
                flashBase = currentRegion == 2 ? 8 : 13;
                icon = currentRegion == 2 ? 6 : 12;
            }
            pickupBaseIcon = icon;
            pickupFlashIcon = flashBase + itemId;
            for (int i = 1; i < pickupCount; i++) {
                pickupQueue[i - 1] = pickupQueue[i];
            }
            pickupCount--;
        }
        if (pickupTimer > 0L) {
            pickupTimer -= 1L;
        }
        if (messageId != 0) {
            screenTitle = getTextString(RESOURCE_ID_TEXT, messageId);
        }
        if (messageTimer > 0) {
            messageTimer--;
        } else {
            messageId = 0;
            screenTitle = null;
        }
        switchTimer++;
        // advance the ring buffer of floating texts
        loopIndex = floatHead;
        while (loopIndex != floatTail) {
            if (floatTextTimer[loopIndex] > 0) {
                floatTextTimer[loopIndex]--;
                if (floatTextTimer[loopIndex] <= floatTextDuration[loopIndex]) {
                    floatTextY[loopIndex] += floatTextSpeed[loopIndex];
                    if (floatTextTimer[loopIndex] <= 0) {
                        floatTexts[loopIndex] = null;
                        floatHead = (floatHead + 1) % 20;
                    }
                }
            } else {
                floatHead = (floatHead + 1) % 20;
            }
            loopIndex = (loopIndex + 1) % 20;
        }
    }

    public static void addFloatText(String text, int x, int y, int speed, int duration, boolean merge) {
        if (floatTail != floatHead - 1 && (floatHead != 19 || floatTail != 0)) {
            int savedPalette = bodyFont.currentPalette;
            int prev;
            if ((prev = floatTail - 1) < 0) {
                prev += 20;
            }
            if (floatTextTimer[prev] > 4 && merge && floatTextSpeed[floatTail] * floatTextSpeed[prev] > 0) {
                floatTextTimer[prev] = 4;
            }
            floatTextX[floatTail] = x;
            floatTextY[floatTail] = y;
            floatTextTimer[floatTail] = duration;
            floatTextDuration[floatTail] = duration;
            floatTextSpeed[floatTail] = speed;
            floatTexts[floatTail] = text;
            // delay the new text while it would overlap the previous one
            if (floatTextTimer[prev] > 0
                    && (floatTextY[prev] + 15 > floatTextY[floatTail] && floatTextSpeed[floatTail] < 0
                            || floatTextY[prev] - 15 < floatTextY[floatTail] && floatTextSpeed[floatTail] > 0)
                    && floatTail != floatHead && !merge) {
                if (floatTextTimer[prev] > floatTextDuration[prev]) {
                    floatTextTimer[floatTail] += floatTextTimer[prev] - floatTextDuration[prev];
                }
                floatTextTimer[floatTail] += 4;
            }
            floatTail = (floatTail + 1) % 20;
            bodyFont.setPalette(savedPalette);
            return;
        }
    }

    // Linear blend between two RGB colours, step out of steps.
    private static int blendColor(int from, int to, int step, int steps) {
        if (step < 0) {
            step = 0;
        }
        if (step > steps) {
            step = steps;
        }
        int fromRed = from >> 16 & 0xff;
        int fromGreen = from >> 8 & 0xff;
        int fromBlue = from & 0xff;
        int toRed = to >> 16 & 0xff;
        int toGreen = to >> 8 & 0xff;
        int toBlue = to & 0xff;
        int red = fromRed + (toRed - fromRed) * step / steps;
        int blue = fromBlue + (toBlue - fromBlue) * step / steps;
        return -16777216 + (red << 16) + (fromGreen + (toGreen - fromGreen) * step / steps << 8) + blue;
    }

    private static void drawFloatText(int index) {
        bodyFont.wrapText(floatTexts[index], 176);
        bodyFont.drawWrappedText(floatTexts[index], null, floatTextX[index], floatTextY[index], 0, 20, 33);
    }

    private static void paintHud(Graphics graphics) {
        setClipRegion(graphics, 0, 0, 176, 208);
        int missionType = currentScene();
        setClipRegion(graphics, 0, 0, 176, 16);
        if ((dirtyFlags & 2) != 0) {
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, 176, 16);
            dirtyFlags &= ~2;
            dirtyFlags |= 0x81e0;
        }
        if (missionType == 18) {
            dirtyFlags &= ~0x120;
        }
        if ((dirtyFlags & 0x20) != 0) {
            dirtyFlags &= ~0x20;
            drawTimer(graphics);
        }
        if ((dirtyFlags & 0x80) != 0) {
            dirtyFlags &= ~0x80;
            drawMoney();
        }
        setClipRegion(graphics, 0, 187, 176, 21);
        if ((dirtyFlags & 1) != 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 187, 176, 21);
            if (hasMenuIcon()) {
                sprites[1].drawFrame(0, 2, 206, 0);
            }
            dirtyFlags &= ~1;
            dirtyFlags |= 0x401c;
        }
        if ((dirtyFlags & 0x10) != 0) {
            dirtyFlags &= ~0x10;
            if (canReturnToMap()) {
                if (mapKeyBlink && (frameCounter & 4) != 0) {
                    sprites[16].getFrameRect(buttonStates, 11, 150, 206, 0);
                    screenGraphics.setColor(-16777216);
                    screenGraphics.fillRect(buttonStates[0], buttonStates[1], buttonStates[2] - buttonStates[0], buttonStates[3] - buttonStates[1]);
                } else {
                    sprites[16].drawFrame(11, 150, 206, 0);
                    String label = getTextString(RESOURCE_ID_TEXT, 231).toLowerCase();
                    setClipRegion(screenGraphics, 0, 0, 176, 208);
                    // label written vertically, one character per line
                    for (int i = 0; i < label.length(); i++) {
                        bodyFont.drawString(label.substring(i, i + 1), 167, 180 + i * 7, 20);
                    }
                }
            }
        }
        if ((dirtyFlags & 8) != 0 && currentMission != 22) {
            if (reloading && missionTime % 10 < 5) {
                sprites[17].setPalette(1);
            } else {
                sprites[17].setPalette(0);
            }
            if (weaponSwitched && !reloading && missionTime % 4 >= 2) {
                sprites[17].getFrameRect(buttonStates, 22 + currentWeapon, 78, 206, 0);
                screenGraphics.setColor(-16777216);
                screenGraphics.fillRect(buttonStates[0], buttonStates[1], buttonStates[2] - buttonStates[0], buttonStates[3] - buttonStates[1]);
            } else {
                sprites[17].drawFrame(22 + currentWeapon, 78, 206, 0);
            }
            sprites[17].setPalette(0);
            sprites[17].drawFrame(37, 140, 200, 0);
            bodyFont.drawString("" + reserveAmmo[currentWeapon], 140, 200, 33);
            dirtyFlags &= ~8;
        }
        if ((dirtyFlags & 4) != 0 && currentMission != 22) {
            if (clipAmmo[currentWeapon] <= 1 && clipSizes[currentWeapon] != 1 && missionTime % 10 < 5) {
                sprites[17].setPalette(1);
            } else {
                sprites[17].setPalette(0);
            }
            int x = 79;
            for (int i = 0; i < clipSizes[currentWeapon]; i++) {
                if (i < clipAmmo[currentWeapon]) {
                    sprites[17].drawFrame(32 + currentWeapon, x, 203, 0);
                } else {
                    sprites[17].drawFrame(27 + currentWeapon, x, 203, 0);
                }
                x += 5;
            }
            sprites[17].setPalette(0);
            dirtyFlags &= ~4;
        }
        if ((dirtyFlags & 0x4000) != 0) {
            if (specialType == 2) {
                if (canThrowSpecial() && (frameCounter & 2) == 0 && currentMission != -1 && gameMode != 15) {
                    sprites[5].getFrameRect(buttonStates, 6, 27, 208, 0);
                    screenGraphics.setColor(-16777216);
                    screenGraphics.fillRect(buttonStates[0], buttonStates[1], buttonStates[2] - buttonStates[0], buttonStates[3] - buttonStates[1]);
                } else {
                    sprites[5].drawFrame(6, 27, 208, 0);
                    bodyFont.drawString(getText(230), 27, 187, 40);
                }
                bodyFont.drawString("" + specialCount, 27, 208, 40);
            } else if (specialType == 1) {
                if (partner != null && partner.state == 0 && currentWeapon != 2) {
                    sprites[5].drawFrame(2, 27, 208, 0);
                } else {
                    sprites[5].getFrameRect(buttonStates, 2, 27, 208, 0);
                    screenGraphics.setColor(-16777216);
                    screenGraphics.fillRect(buttonStates[0], buttonStates[1], buttonStates[2] - buttonStates[0], buttonStates[3] - buttonStates[1]);
                }
            }
            dirtyFlags &= ~0x4000;
        }
        setClipRegion(screenGraphics, 0, 16, 176, 171);
        if (currentMission != 22 && mapHunter != null) {
            mapHunter.paint(screenGraphics);
        }
        if (currentMission == 13) {
            // vertical gauge: empty frame, then the filled frame clipped to the percentage
            sprites[24].drawFrame(0, 3, 81, 0);
            setClipRegion(screenGraphics, 4, 129 - displayedHealth * 96 / 100, 8, displayedHealth * 96 / 100);
            sprites[24].drawFrame(1, 3, 81, 0);
            setClipRegion(screenGraphics, 0, 16, 176, 171);
        }
        Sprite textFont = bodyFont;
        if ((dirtyFlags & 0x8000) != 0) {
            setClipRegion(screenGraphics, 0, 0, 176, 16);
            screenGraphics.setColor(-16777216);
            screenGraphics.fillRect(57, 0, 62, 16);
            if (pickupTimer > 0L) {
                sprites[17].flags |= 0x4000;
                if ((pickupTimer & 4L) != 0L) {
                    sprites[17].drawFrame(pickupFlashIcon, 74, 8, 0);
                } else {
                    sprites[17].drawFrame(pickupBaseIcon, 74, 8, 0);
                }
                sprites[17].flags &= ~0x4000;
            } else {
                sprites[17].setPalette(0);
                switch (missionType) {
                    case 1:
                        sprites[17].drawFrame(0, 74, 8, 0);
                        bodyFont.drawString(captureCount + "/" + objectiveCount, 103, 4, 17);
                        break;
                    case 2:
                        sprites[17].drawFrame(20, 74, 8, 0);
                        bodyFont.drawString((huntProgress[1] > objectiveHits ? objectiveHits : huntProgress[1]) + "/" + objectiveHits,
                                103, 4, 17);
                        break;
                    case 4:
                    case 17:
                        sprites[17].drawFrame(0, 74, 8, 0);
                        bodyFont.drawString(huntProgress[0] + "/" + objectiveCount, 103, 4, 17);
                        break;
                    case 5:
                    case 10:
                    case 23:
                        if (missionType == 10 && missionStep >= 42) {
                            break;
                        }
                        sprites[17].drawFrame(0, 74, 8, 0);
                        bodyFont.drawString((cleanKills[0] > objectiveCount ? objectiveCount : cleanKills[0]) + "/" + objectiveCount,
                                103, 4, 17);
                        break;
                    case 18:
                        textFont.setPalette(0);
                        textFont.drawString(getTextString(RESOURCE_ID_TEXT, 188), 5, 7, 20);
                        textFont.drawString("\u0001\u0002" + deaths + "/" + rangeRound + "\u0001\0", 88, 7, 24);
                        textFont.drawString(getTextString(RESOURCE_ID_TEXT, 189), 5, -1, 20);
                        textFont.drawString(roundKills + "/" + roundKillTarget, 88, -1, 24);
                        break;
                    case 24:
                        {
                            sprites[17].drawFrame(6, 74, 8, 0);
                            int shift = (sprites[17].getFrameWidth(0) - sprites[17].getFrameWidth(6)) / 2;
                            bodyFont.drawString((huntProgress[2] > objectiveFetches ? objectiveFetches : huntProgress[2]) + "/" + objectiveFetches,
                                    103 + shift, 4, 17);
                            break;
                        }
                    default:
                        break;
                }
            }
        }
        if (currentMission == 22) {
            setClipRegion(graphics, 0, 0, 176, 208);
            bodyFont.setPalette(2);
            int x = 5;
            for (int i = 0; i < 7; i++) {
                if (i == comboTier && !feverMode) {
                    bodyFont.setPalette(0);
                }
                bodyFont.drawString((i + 1) + "", x, 203, 36);
                x += 8;
            }
            bodyFont.setPalette(0);
        }
        setClipRegion(graphics, 0, 16, 176, 171);
        drawMessages();
        if (currentScene() != 4) {
            drawOffscreenArrows();
        }
    }

    private static void drawMessages() {
        if (screenTitle != null && (missionTime & 3) != 0) {
            bodyFont.wrapText(screenTitle, 176);
            bodyFont.drawWrappedText(screenTitle, null, 88, 150, 0, 20, 33);
        }
        loopIndex = floatHead;
        while (loopIndex != floatTail) {
            if (floatTextTimer[loopIndex] > 0 && floatTextTimer[loopIndex] <= floatTextDuration[loopIndex]
                    && floatTextY[loopIndex] < 187 && floatTextY[loopIndex] > 0) {
                drawFloatText(loopIndex);
            }
            loopIndex = (loopIndex + 1) % 20;
        }
    }

    // Time limit shown as minutes:seconds, or as a fuel gauge in mission type 4.
    private static void drawTimer(Graphics graphics) {
        int missionType = currentScene();
        int limit;
        if (currentMission == 22) {
            limit = stageTime;
        } else if (campaignHunt && missionType != 0) {
            limit = levelDefinitions[currentHunt][3];
        } else if (missionType == 19) {
            limit = 2400;
        } else {
            limit = -1;
        }
        int remaining = -1;
        if (limit > 0) {
            remaining = limit - missionTime;
        }
        if (missionType != 4) {
            drawPanel(24, 8, 45, 12);
            if (remaining < 0) {
                bodyFont.drawString("-", 20, 8, 10);
                bodyFont.drawString(" : -", 20, 8, 6);
                return;
            }
            int totalSeconds;
            int minutes = (totalSeconds = remaining / 8) / 60;
            int seconds = totalSeconds % 60;
            bodyFont.drawString("" + minutes, 20, 8, 10);
            bodyFont.drawString(":" + (seconds < 10 ? "0" + seconds : "" + seconds), 20, 8, 6);
            return;
        }
        setClipRegion(graphics, 0, 0, 176, 208);
        if (remaining < 0) {
            remaining = 0;
        }
        graphics.setColor(-1);
        graphics.drawRect(9, 4, 41, 6);
        graphics.setColor(-16777216);
        graphics.fillRect(10, 5, 40, 5);
        graphics.setColor(16295936);
        graphics.fillRect(10, 5, 40 * (remaining - 1) / limit, 5);
        bodyFont.setPalette(0);
        bodyFont.drawString("E", 8, 7, 10);
        bodyFont.drawString("F", 52, 7, 6);
    }

    // Formats a number with a comma between each group of three digits.
    private static String formatThousands(int value) {
        int digits = 0;
        String result = "";
        do {
            digits++;
            result = value % 10 + result;
            value /= 10;
            if (digits % 3 == 0 && value != 0) {
                result = "," + result;
            }
        } while (value != 0);
        return result;
    }

    public static String formatMoney(int value) {
        return formatThousands(value) + getText(240);
    }

    private static void drawPanel(int centerX, int centerY, int width, int height) {
        screenGraphics.setColor(-8863664);
        screenGraphics.drawRect(centerX - width / 2 - 1, centerY - height / 2 - 1, width + 1, height + 1);
        screenGraphics.setColor(-13082592);
        screenGraphics.fillRect(centerX - width / 2, centerY - height / 2, width, height);
    }

    private static void drawMoney() {
        int missionType = currentScene();
        int savedPalette = bodyFont.currentPalette;
        int savedSpacing = bodyFont.getSpacing();
        String text = null;
        if (missionType != 10) {
            bodyFont.setSpacing(-1);
            if (currentScene() == 9) {
                text = huntPoints + " " + getText(241);
            } else {
                if (huntMoney < 0) {
                    bodyFont.setPalette(1);
                }
                text = formatMoney(huntMoney);
            }
        }
        if (text != null) {
            int centerX = 151;
            bodyFont.measure(text.getBytes());
            int actionFlags = 45;
            int overflow;
            // widen the panel leftwards when the text does not fit
            if ((overflow = Sprite.measuredWidth - 43) > 0) {
                centerX = 151 - overflow / 2;
                actionFlags = 45 + overflow;
            }
            drawPanel(centerX, 8, actionFlags, 12);
            bodyFont.drawString(text, centerX, 8, 3);
        }
        bodyFont.setPalette(savedPalette);
        bodyFont.setSpacing(savedSpacing);
    }

    private static void drawTargetMarker() {
        if (targetMarker != null) {
            sprites[6].drawAnimFrame(0, paintCount % 8, targetMarker.posX, targetMarker.posY, 0);
        }
    }

    /**
     * Panel slide height: 0 when closed, 24 when open.
     */
    /**
     * Runs from 0 to 48, where 48 is at rest.
     */
    /**
     * Negative means no scene change is queued.
     */
    /**
     * Bit set of pending redraws; -1 marks everything.
     */
    /**
     * One bit per weapon slot, 0 to 4.
     */

    // Points an arrow at a threat that is off screen, on the side where it is.
    private static void drawOffscreenArrows() {
        Actor actor;
        // In scene 21 the special actor takes the nearest prey's place. An off-screen alert returns
        // early, so its arrow takes priority over the warning arrow.
        if ((actor = currentMission == 21 ? currentPlace : nearestPrey) != null && !actor.visible) {
            int dx;
            // 88 is half the 176-pixel screen width; the arrow is pinned to the left or right
            // edge.
            if ((dx = actor.posX - 88) < 0) {
                arrowIndicator.setAnim(4);
                arrowIndicator.setPosition(1, 75);
            } else {
                arrowIndicator.setAnim(5);
                arrowIndicator.setPosition(174, 75);
            }
            arrowIndicator.paint(screenGraphics);
            return;
        }
        Actor hostile;
        if ((hostile = nearestHostile) != null && !hostile.visible) {
            int dx;
            if ((dx = hostile.posX - 88) < 0) {
                // Region 1 has its own pair of warning arrow frames.
                arrowIndicator.setAnim(currentRegion == 1 ? 7 : 2);
                arrowIndicator.setPosition(1, 75);
            } else {
                arrowIndicator.setAnim(currentRegion == 1 ? 8 : 3);
                arrowIndicator.setPosition(174, 75);
            }
            arrowIndicator.paint(screenGraphics);
        }
    }

    private static void handleInput() {
        // held keys are turned into up, down, left and right move flags
        if ((keysDown & 0x1092) != 0) {
            actionFlags |= 1;
        }
        if ((keysDown & 0x2248) != 0) {
            actionFlags |= 2;
        }
        if ((keysDown & 0x40e) != 0) {
            // A nonzero invertControls swaps bits 4 and 8.
            if (invertControls == 0) {
                actionFlags |= 4;
            } else {
                actionFlags |= 8;
            }
        }
        if ((keysDown & 0xb80) != 0) {
            if (invertControls == 0) {
                actionFlags |= 8;
            } else {
                actionFlags |= 4;
            }
        }
        if ((keysDown & 0x80000) != 0) {
            if (specialType == 2) {
                // With no specials left, the key shows a message instead. With some left, a throw
                // waits until no grenade is active.
                if (specialCount > 0) {
                    if (Actor.specialAnimalCount == 0) {
                        if (currentRegion != 2) {}
                        queueSound(-2);
                        specialCount--;
                        spawnActor(2, -1, -1, nextRandomPositive(100) < 50 ? 1 : 0);
                        // The new grenade is placed from world parameters 0 and 1 and counted in
                        // specialAnimalCount, which isIdleAllowed and canThrowSpecial both test.
                        newestActor.posX = newestActor.toScreenX(newestActor.params[0]);
                        newestActor.posY = newestActor.toScreenY(newestActor.params[1]);
                        Actor.specialAnimalCount++;
                    }
                    dirtyFlags |= 0x4000;
                } else {
                    addFloatText(getText(222), 88, 104, -4, 12, false);
                }
            } else if (specialType == 1 && currentMission != 13 && partner != null) {
                partner.obeyCommand();
            }
            refreshHud();
        }
        // Scene 13 keeps the panel closed.
        if (currentMission == 13) {
            scopeOn = false;
        } else if ((keysPressed & 1) != 0 && currentMission != 22) {
            // zoomAnim 48 is the resting value; resetting it to 0 replays the zoom animation
            // instead of toggling the panel.
            if (zoomed && zoomAnim == 48) {
                zoomAnim = 0;
            } else if (scopePanelHeight <= 0 || scopePanelHeight >= 20) {
                scopeOn = !scopeOn;
                swayLevel = 0;
            }
        }
        updateWeapon();
        updateCamera();
    }

    private static void drawScene() {
        screenGraphics.setClip(0, 16, 176, 171);
        screenGraphics.setColor(0);
        // Clears a strip 2 pixels taller than the panel at the bottom of the play area, which ends
        // at row 187.
        screenGraphics.fillRect(0, 187 - scopePanelHeight - 2, 176, scopePanelHeight + 2);
        for (Actor actor = actorListHead; actor != null; actor = actor.nextNode) {
            actor.paint(screenGraphics);
        }
        Actor.highlightPass = false;
        drawParticles(screenGraphics, null);
        impactMarker.paint(screenGraphics);
        drawTargetMarker();
        if (currentScene() == 4) {
            sprites[22].drawFrame(0, 88, 194 + bounceOffset, 0);
        }
    }

    private static void render() {
        bufferDirtyFlags = -1;
        setClipRegion(screenGraphics, 0, 16, 176, 171);
        // Bit 0x200 requests a full scene repaint and bit 0x400 the ammo panel; each bit is
        // cleared once drawn.
        if ((dirtyFlags & 0x200) != 0) {
            setClipRegion(screenGraphics, 0, 16, 176, 171);
            if (letterboxHeight > 0) {
                // limit the clip to the area between the letterbox bars
                int clipX = screenGraphics.getClipX();
                int clipY = screenGraphics.getClipY();
                int clipWidth = screenGraphics.getClipWidth();
                int clipHeight = screenGraphics.getClipHeight();
                int left = 0;
                int top = letterboxHeight;
                int right = 176;
                // This works out to 208 - letterboxHeight, the top of the lower bar. With bars of
                // 20 and the default clip, the scene is clipped to rows 20 to 186.
                int bottom = letterboxHeight + (208 - 2 * letterboxHeight);
                if (0 < clipX) {
                    left = clipX;
                }
                if (letterboxHeight < clipY) {
                    top = clipY;
                }
                if (176 > clipX + clipWidth) {
                    right = clipX + clipWidth;
                }
                if (bottom > clipY + clipHeight) {
                    bottom = clipY + clipHeight;
                }
                setClipRegion(screenGraphics, left, top, right - left, bottom - top);
            }
            drawScene();
            // The status bar lies outside the play area, so it is drawn with a full-screen clip
            // before the play-area clip is restored for the crosshair.
            setClipRegion(screenGraphics, 0, 0, 176, 208);
            paintHud(screenGraphics);
            setClipRegion(screenGraphics, 0, 16, 176, 171);
            drawAimOverlay(screenGraphics);
            drawLetterbox();
            // With an overlay showing, a full redraw also repaints the ammo panel.
            if (messagePhase != 0) {
                dirtyFlags |= 0x400;
            }
            dirtyFlags &= ~0x200;
        }
        if ((dirtyFlags & 0x400) != 0) {
            drawMessagePanel();
            dirtyFlags &= ~0x400;
        }
        drawMessageFill();
        // The start prompt is painted after flushGraphics, not before it.
        drawStartPrompt();
    }

    private static void drawStartPrompt() {
        if (currentMission == -1 && messagePhase == 0 && !missionWon) {
            drawMenuPanel(screenGraphics, 0, 104, 13, 13, 80);
            bodyFont.setPalette(2);
            bodyFont.drawString(getText(40), 88, 104, 3);
            bodyFont.setPalette(0);
        }
    }

    private static void startLetterbox(int height, int speed, int target) {
        letterboxHeight = height;
        letterboxSpeed = speed;
        letterboxTarget = target;
    }

    private static void updateLetterbox() {
        if (letterboxSpeed != 0) {
            if (letterboxSpeed < 0) {
                // Bars that shrink uncover scene pixels, so the scene is marked for redraw on
                // every step.
                dirtyFlags |= 0x200;
            }
            letterboxHeight += letterboxSpeed;
            if (letterboxHeight > letterboxTarget && letterboxSpeed > 0
                    || letterboxHeight < letterboxTarget && letterboxSpeed < 0) {
                letterboxHeight = letterboxTarget;
                letterboxSpeed = 0;
                // Reaching the target sets every dirty bit, so the whole screen is repainted.
                // Height 0 with speed 6 and target 20 steps 6, 12, 18, then 24 is clamped to 20.
                dirtyFlags = -1;
            }
        }
    }

    private static void drawLetterbox() {
        if (letterboxHeight != 0) {
            // The top byte is alpha, which setColor ignores, so this is opaque black.
            screenGraphics.setColor(-16777216);
            screenGraphics.fillRect(0, 0, 176, letterboxHeight);
            screenGraphics.fillRect(0, 208 - letterboxHeight, 176, letterboxHeight);
        }
    }

    private static void updateActors() {
        // now and then bring in another type 17 enemy from outside the screen
        if (Actor.hostileCount <= Actor.hostilesArrived / 2 - 1 && missionTime % 120 == 0 && nextRandomPositive(100) < 25
                && currentScene() != 21) {
            for (Actor actor = actorListHead; actor != null; actor = actor.nextNode) {
                // Only the first inactive type 17 actor in the list is reused; no new actor is
                // created.
                if (actor.type == 17 && !actor.active) {
                    actor.revive(Actor.IDLE);
                    int direction = Actor.laneDirection(actor.params[6]);
                    int offset;
                    do {
                        // The offset is drawn over the lane's width, shifted left by one screen
                        // width and mirrored by the lane direction.
                        offset = (randomInRange(0, 2 * Actor.laneHalfWidth[actor.params[6]]) - 176) * direction;
                        actor.params[0] = actor.toWorldX(offset);
                        actor.posX = offset;
                        actor.params[0] = actor.toWorldX(
                                Actor.layers[actor.params[6]].clampX(actor, offset, actor.params[1], 3));
                        actor.posX = actor.toScreenX(actor.params[0]);
                    } while (offset >= 0 && offset < 176);
                    actor.active = true;
                    break;
                }
            }
        }
        // These flags are rebuilt from scratch every frame before the actor pass.
        for (int lane = 0; lane < 4; lane++) {
            threatenedLanes[lane] = false;
        }
        enemyVisible = false;
        targetInSight = false;
        enemyAttacking = false;
        for (Actor actor = actorListHead; actor != null; actor = actor.nextNode) {
            boolean visible = actor.visible;
            if ((actor.type == 2 || actor.type == 17) && actor.active && visible) {
                if (actor.type == 2 && actor.isThreatening()) {
                    threatenedLanes[actor.params[6]] = true;
                }
                if (partner != null && partner.state != 3 && partner.state != Actor.HURT) {
                    int lane = partner.params[6];
                    // A partner in state 1 that is changing lanes looks one lane ahead, toward its
                    // target's lane.
                    if (partner.state == 1 && partner.target != null && lane != partner.target.params[6]) {
                        lane += lane < partner.target.params[6] ? 1 : -1;
                    }
                    // Once the partner holds a type 2 or 17 target, that target is kept, so the
                    // first visible match in list order wins. Only an empty target or a type 11
                    // target is replaced.
                    if (actor.params[6] == lane && (partner.target == null || partner.target.type == 11)) {
                        partner.target = actor;
                        Actor.targetFriendly = !actor.hostile;
                    }
                }
            }
            if (actor.type == 17 && actor.active) {
                if (visible) {
                    enemyVisible = true;
                }
                if (actor.params[31] == 1 && visible) {
                    enemyAttacking = true;
                    dirtyFlags |= 0x10;
                }
            }
            if (!targetInSight && actor.shootable && actor.hostile && actor.isOnScreen(2560, 2560)) {
                targetInSight = true;
            }
        }
        assignTargets();
        // All actors think before any of them updates.
        for (Actor actor = actorListHead; actor != null; actor = actor.nextNode) {
            actor.think();
        }
        for (Actor actor = actorListHead; actor != null; actor = actor.nextNode) {
            actor.update();
        }
        mapHunter.update();
        arrowIndicator.update();
        updateSpawner();
        targetedActor = findActorNearestCrosshair(false, -1);
        impactMarker.update();
        if (gameMode == 11) {
            updateMission();
        }
    }

    // After the lane pass, a partner left without a target follows the nearest live animal.
    private static void assignTargets() {
        if (partner == null || partner.target != null || partner.state == 3 || partner.state == Actor.HURT) {
            return;
        }
        int best = -1;
        for (Actor actor = actorListHead; actor != null; actor = actor.nextNode) {
            int distance;
            if ((actor.type == 2 || actor.type == 17) && actor.active && actor.alive && actor.inScene // in this scene, not left on the map
                    && ((distance = absolute(actor.posX - partner.posX)) < best || best == -1)) {
                best = distance;
                partner.target = actor;
                Actor.targetFriendly = !actor.hostile;
            }
        }
    }

    // Keeps the hunt stocked: once the spawn delay has run out, an animal that fled or was
    // removed is replaced while the mission still needs targets, or all along in the free hunt 19
    // and while the tutorial waits for new game (its state 11; not in the rest of the scripted
    // tutorial 0 nor in the games 18 and 22, which place their own).
    private static void updateSpawner() {
        if (currentMission == -1 || currentMission == 0 && missionStep != 11 || currentMission == 18 || currentMission == 22 || spawnTimer-- > 0) {
            return;
        }
        spawnTimer = 40;
        if (currentMission == 2) {
            // the bird shoot: birds fly across from an edge, one shot brings a bird down
            if (Actor.flyerCount < 3) {
                spawnActor(6, -1, -1, 0).flags |= 0x8000;
                newestActor.params[17] = newestActor.params[18] = 1;
                if (newestActor.posX > 88) {
                    newestActor.turnAround();
                }
            }
            return;
        }
        if (currentMission == 0 || Actor.smallAnimalCount + Actor.bigAnimalCount < 3 && (objectiveCount > captureCount || currentMission == 19)) {
            spawnActor(2, -1, -1, -1);
        }
    }

    // Marks the weapon, clip and special parts of the bottom bar for the next paint.
    private static void refreshHud() {
        dirtyFlags |= 0x400c;
    }

    private static Actor spawnActor(int kind, int lane, int position, int variant) {
        // The new actor is read back through newestActor rather than through the constructor
        // result.
        new Actor(Actor.template(kind, lane, position));
        switch (kind) {
            case 2:
                {
                    // A negative variant is picked at random; variants 2 and 3 set parameter 19.
                    if (variant < 0) {
                        variant = nextRandomPositive(4);
                    }
                    newestActor.params[19] = variant >= 2 ? 1 : 0;
                    // Difficulty 2 uses stat row 1. It also forces parameter 19 to 1 after
                    // parameters 17 and 18 are set, so variants 0 and 1 still keep 75 there.
                    int row = 0;
                    if (currentRegion == 2) {
                        row = 1;
                    }
                    // Variant 0 draws parameter 16 up to one less than bound 1. Variants 1 and 2
                    // draw from bound 1 up to one less than bound 2. Variant 3 draws from bound 2
                    // to bound 3.
                    switch (variant) {
                        case 0:
                            newestActor.params[16] = randomInRange(animalValueRanges[row][0], animalValueRanges[row][1] - 1);
                            break;
                        case 1:
                            newestActor.params[16] = randomInRange(animalValueRanges[row][1], animalValueRanges[row][2] - 1);
                            break;
                        case 2:
                            newestActor.params[16] = randomInRange(animalValueRanges[row][1], animalValueRanges[row][2] - 1);
                            break;
                        case 3:
                            newestActor.params[16] = randomInRange(animalValueRanges[row][2], animalValueRanges[row][3]);
                            break;
                        default:
                            break;
                    }
                    if (newestActor.params[19] == 1) {
                        int[] params = newestActor.params;
                        newestActor.params[17] = 100;
                        params[18] = 100;
                    } else {
                        int[] params = newestActor.params;
                        newestActor.params[17] = 75;
                        params[18] = 75;
                    }
                    if (currentRegion == 2) {
                        newestActor.params[19] = 1;
                    }
                    // Only variant 1 counts as a flanker; every other variant of kind 2 counts as
                    // a grunt.
                    if (variant == 1) {
                        Actor.flankerSpawns++;
                        break;
                    }
                    Actor.gruntSpawns++;
                    break;
                }
            default:
                break;
        }
        // Every kind gets its screen x from world parameter 0, but only kind 2 gets stats.
        newestActor.posX = newestActor.toScreenX(newestActor.params[0]);
        return newestActor;
    }

    // Changes to the given screen once the mission update has counted the given ticks down
    // (updateMission); resetStageState drops a change still pending when a hunt is left.
    private static void scheduleScreen(int track, int param) {
        // A repeat of the current track is ignored, and its param is left unchanged.
        if (pendingScreen == track) {
            return;
        }
        pendingScreen = track;
        screenChangeDelay = param;
    }

    private static boolean canReturnToMap() {
        if (mapAllowed && currentMission != 13 && !enemyAttacking && !Actor.cutsceneActive && currentMission != -1
                && gameMode == 11) {
            return true;
        }
        return false;
    }

    private static void tick() {
        // State 15 freezes everything, including counters and input.
        if (gameMode == 15) {
            return;
        }
        frameCounter++;
        if (currentMission != -1) {
            // gameTicks counts only while a scene is active, whereas tickCount counts every tick.
            missionTime++;
        }
        updateLetterbox();
        updateTextReveal();
        // As on the map (updateMap): the left soft key pauses a running hunt, and once it has
        // ended the mission logic still waits here for the player's answer.
        if (currentMission != -1) {
            checkPauseKey();
        } else {
            updateMission();
        }
        // pollInput runs first; then the four move bits are cleared, so handleInput rebuilds them
        // from this tick's keys only.
        actionFlags &= ~0xf;
        shotFired = false;
        shotHit = false;
        // Only the first hitActorCount slots are cleared here.
        for (int index = 0; index < hitActorCount; index++) {
            hitActors[index] = null;
        }
        if (currentMission != -1) {
            // A negative pendingScene means no transition is queued. Input is ignored while one is
            // queued.
            if (missionEndCountdown <= -1) {
                handleInput();
            }
            // The right soft key goes back to the map (screen 14) and ends the tick, skipping actors,
            // effects and messages.
            if (canReturnToMap() && (keysPressed & 0x8000) != 0) {
                setScreen(14);
                return;
            }
            if (isIdleAllowed()) {
                mapKeyBlink = true;
                // After 240 allowed ticks the idle timeout fires once, switches to state 12 and
                // restarts the count.
                if (bonusTimer2 >= 240) {
                    backRequested = true;
                    setScreen(12);
                    openMessage(223, 104, 38, 7);
                    bonusTimer2 = 0;
                }
                bonusTimer2++;
            }
            if (nextRandomPositive(100) < 1) {
                int sound = -1;
                switch (currentRegion) {
                    case 0:
                        sound = -2;
                        break;
                    case 1:
                        sound = -2;
                        break;
                    case 2:
                        sound = -2;
                        break;
                    default:
                        break;
                }
                if (sound != -1) {
                    queueSound(-2);
                }
            }
            updateActors();
        }
        updateParticles();
        // Displayed health falls 2 per tick toward targetHealth.
        if (targetHealth < displayedHealth) {
            displayedHealth -= 2;
        }
        updateHud();
        weatherToggleTimer -= 1L;
        if (weatherToggleTimer < 0L) {
            activeWeather = activeWeather != 0 ? 0 : stageWeather;
            refreshWeather();
            // The blink state flips between 0 and blinkValue every 80 to 120 ticks.
            weatherToggleTimer = randomInRange(80, 120);
        }
        // No scene redraw is requested while paused in state 14.
        if (needsFullRedraw() && gameMode != 14) {
            dirtyFlags |= 0x200;
        }
    }

    private static boolean needsFullRedraw() {
        // Only overlay 0 or 4 lets the scene be redrawn each tick.
        if (messagePhase != 0 && messagePhase != 4) {
            return false;
        }
        return true;
    }

    private static void startReload() {
        reloading = true;
        // reloadSpeed scales the per-weapon time, with 256 as the neutral value. A reloadTimes
        // entry of 20 gives 20 ticks per round at speed 256 and 10 at speed 512. reloadSpeed must
        // not be zero.
        reloadTimer = (reloadTimes[currentWeapon] << 8) / reloadSpeed;
        if (zoomed) {
            zoomed = false;
        }
        if (currentWeapon != 4) {
            reloadSoundPending = true;
        }
        addFloatText(getText(206), 88, crosshair.posY + 25, 1, 24, false);
    }

    private static void selectWeapon(int weapon, int previous) {
        currentWeapon = weapon;
        // Reselecting the current weapon does nothing.
        if (previous != currentWeapon) {
            weaponSwitched = true;
            switchTimer = 0;
            if (reserveAmmo[currentWeapon] > 0) {
                // An empty clip with rounds in reserve reloads at once. With nothing in either,
                // only the out-of-ammo message shows.
                reloading = clipAmmo[currentWeapon] == 0;
            } else if (clipAmmo[currentWeapon] == 0) {
                addFloatText(getText(214), 88, crosshair.posY + 25, 1, 24, false);
            }
            messageId = 0;
            messageTimer = 0;
            addFloatText(new StringBuffer().append(getText(221)).append(" ").append(getText(220)).append(": ")
                    .append(getText(224 + currentWeapon)).toString(), 88, 104, 1, 24, true);
            boolean wasZoomed = zoomed;
            zoomed = currentWeapon == 2 && !reloading;
            // Weapon 2 zooms on selection unless it must reload first. When it zooms, its zoom
            // value is capped at 35328.
            if (zoomed && aimY > 35328) {
                aimY = 35328;
            }
            if (wasZoomed != zoomed) {
                // Setting 48 ends any running zoom animation whenever the zoom state changes here.
                zoomAnim = 48;
            }
            if (reloading) {
                startReload();
            }
            refreshHud();
            dirtyFlags |= 1;
        }
    }

    // Switches to the next owned weapon, wrapping around the five slots.
    private static void nextWeapon() {
        int previous = currentWeapon;
        int tries = 0;
        do {
            currentWeapon = (currentWeapon + 1) % 5;
            tries++;
        } while ((weaponMask & 1 << currentWeapon) == 0 && tries < 5);
        selectWeapon(currentWeapon, previous);
    }

    private static void updateWeapon() {
        if ((keysReleased & 0x40000) != 0) {
            nextWeapon();
        }
        if (weaponSwitched && switchTimer >= 5) {
            weaponSwitched = false;
            dirtyFlags |= 8;
        }
        if (zoomAnim < 48) {
            int level;
            // During the 48-tick zoom animation the HUD slide dips to zero and comes back.
            // zoomAnim 0 gives (24 - 6) * 100 / 24 = 75, anything from 18 to 30 gives 0, and 47
            // gives 70.
            swayLevel = ((level = absolute(24 - zoomAnim) - 6) < 0 ? 0 : level) * 100 / 24;
            zoomAnim++;
        } else if (swayLevel < 100) {
            // A single step of 1280 always lifts hudSlide from below 100 to past it, so outside
            // the animation the HUD snaps back in one tick.
            swayLevel += 1280;
        }
        if ((keysDown & 0x4020) != 0 && !reloading) {
            if ((keysPressed & 0x4020) != 0) {
                // Pressing the key starts a hold timer of 2048 / reloadSpeed ticks, which is 8 at
                // speed 256. Holding until it runs out reloads a partly empty clip; releasing
                // earlier fires below.
                reloadTimer = 2048 / reloadSpeed;
            }
            reloadTimer--;
            if (reloadTimer <= 0) {
                if (clipAmmo[currentWeapon] < clipSizes[currentWeapon] && reserveAmmo[currentWeapon] > 0) {
                    startReload();
                }
                refreshHud();
            }
        }
        if ((keysReleased & 0x4020) != 0) {
            int kind = resolveActionAt(crosshair.posX, crosshair.posY);
            // A kind 0 target still works while reloading; every other kind is ignored until the
            // reload ends.
            if (!scopeOn && (!reloading || kind == 0)) {
                switch (kind) {
                    case -1:
                        // Kind -1 dereferences targetedActor, so it must be non-null whenever
                        // targetKind reports -1.
                        switch (targetedActor.type) {
                            case 26:
                                if (currentScene() == 7) {
                                    if ((targetedActor.flags & 0x400) != 0) {
                                        messageStep = 137;
                                    } else {
                                        messageStep = 136;
                                    }
                                    targetedActor.flags |= 0x200;
                                    setScreen(12);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 0:
                        if (partner != null) {
                            partner.obeyCommand();
                        }
                        break;
                    default:
                        if (clipAmmo[currentWeapon] > 0) {
                            zoomAnim = 48;
                            fire();
                        }
                        // This check comes after fire(), so the shot that empties the clip starts
                        // a reload, or a switch to the next weapon, on the same release.
                        if (clipAmmo[currentWeapon] == 0) {
                            if (currentMission == 22 && reserveAmmo[currentWeapon] == 0) {
                                // Scene 22 never runs dry: an empty reserve is refilled to 99
                                // before reloading.
                                reserveAmmo[currentWeapon] = 99;
                                startReload();
                                addFloatText(getText(171), 88, 104, 1, 24, true);
                                break;
                            }
                            if (reserveAmmo[currentWeapon] > 0) {
                                startReload();
                                break;
                            }
                            addFloatText(getText(214), 88, crosshair.posY + 25, 1, 24, false);
                            nextWeapon();
                        }
                        break;
                }
            } else if (scopeOn && (scopePanelHeight <= 0 || scopePanelHeight >= 20)) {
                scopeOn = false;
            }
        }
        if (reloading) {
            if (clipAmmo[currentWeapon] < clipSizes[currentWeapon] && reserveAmmo[currentWeapon] > 0) {
                // Each expiry of the timer moves one round from reserve to clip and restarts the
                // timer. A reload therefore runs until the clip is full or the reserve is empty.
                reloadTimer--;
                if (reloadTimer <= 0) {
                    reserveAmmo[currentWeapon]--;
                    clipAmmo[currentWeapon]++;
                    // The reload sound plays once per reload, on the first round loaded. It never
                    // plays for weapon 4, which startReload leaves unflagged.
                    if (reloadSoundPending) {
                        queueSound(-2);
                        reloadSoundPending = false;
                    }
                    reloadTimer = (reloadTimes[currentWeapon] << 8) / reloadSpeed;
                }
            } else {
                reloading = false;
                zoomed = currentWeapon == 2;
                dirtyFlags |= 0xc;
            }
        }
        // The method returns while the cooldown runs, so the panel does not slide during it.
        if (fireCooldown > 0) {
            fireCooldown--;
            return;
        }
        // The panel moves 8 a tick, so opening goes 0, 8, 16, 24 and closing goes 24, 16, 8, 0.
        // Heights of 0 or below and 20 or above are the settled states that the toggles wait for.
        if (scopeOn && scopePanelHeight < 20) {
            scopePanelHeight += 8;
            return;
        }
        if (!scopeOn && scopePanelHeight > 0) {
            scopePanelHeight -= 8;
        }
    }

    private static void fire() {
        if (mapHunter.active) {
            mapHunter.setState(1);
        }
        if (currentWeapon != 2 && currentWeapon != 4) {
            // Weapons 2 and 4 eject no casing; the others eject at x 40 or 108, depending on
            // handSide.
            spawnCasing(facingSide == 0 ? 40 : 108, 159, facingSide != 0);
        }
        int sound;
        switch (currentWeapon) {
            case 1:
                sound = 5;
                break;
            case 4:
                sound = -2;
                break;
            default:
                sound = 4;
                break;
        }
        queueSound(sound);
        // Weapon 4 does not count as a fired shot for this tick.
        shotFired = currentWeapon != 4;
        clipAmmo[currentWeapon]--;
        dirtyFlags |= 4;
        shotHit = testCrosshairHits(true);
        if (!hasWarned && !shotHit && (targetInSight || missionStep == 73 || currentMission == 22)) {
            if (currentMission == 22) {
                endWave();
            }
            if (!shotFired && targetedActor != null && targetedActor.type == 2 && targetedActor.hostile
                    && !targetedActor.isDying()) {
                targetedActor.setState(Actor.CHARGE);
            }
            missCount++;
            addFloatText(getText(207), crosshair.posX, crosshair.posY - 20, -4, 12, false);
        }
        // Cooldown in ticks, counted down at the end of updateWeapon.
        switch (currentWeapon) {
            case 0:
                fireCooldown = 2;
                break;
            case 1:
                fireCooldown = 5;
                break;
            case 2:
                fireCooldown = 10;
                break;
            case 3:
                fireCooldown = 6;
                break;
            case 4:
                fireCooldown = 1;
                break;
            default:
                break;
        }
        shotCount++;
    }

    public static void scheduleTransition(boolean quiet, int delay, int scene) {
        // A pending transition is kept, and later requests are dropped until pendingScene goes
        // negative again.
        if (missionEndCountdown < 0) {
            missionEndCountdown = scene;
            missionEndText = delay;
            missionWon = quiet;
        }
    }

    public static int currentScene() {
        // Scenes 13, 14 and -1 report savedSceneId instead of their own id.
        if (currentMission != 13 && currentMission != -1 && currentMission != 14) {
            return currentMission;
        }
        return previousMission;
    }

    private static int findSpawnPoint(int id) {
        int index;
        // Returns the first spawn point whose column 2 equals id, or -1 if there is none.
        for (index = 0; index < triggerZoneCount && triggerZones[index][2] != id; index++) {}
        if (index < triggerZoneCount) {
            return index;
        }
        return -1;
    }

    // Screen x of a spawn point, wrapped into the width of its lane.
    private static int spawnPointX(int index) {
        short lane = triggerZones[index][3];
        int projected;
        // The double modulo keeps the result between 0 and twice the lane half-width even when the
        // projection is negative. With a half-width of 100, a projected -30 gives (-30 + 200) %
        // 200 = 170.
        return ((projected = Actor.projectX(triggerZones[index][0] << 8, lane)) % (Actor.laneHalfWidth[lane] * 2)
                + Actor.laneHalfWidth[lane] * 2) % (Actor.laneHalfWidth[lane] * 2);
    }

    private static int spawnPointY(int index) {
        // Spawn coordinates are shifted by 8 bits before they are projected into their lane.
        return Actor.projectY(triggerZones[index][1] << 8, triggerZones[index][3]);
    }

    private static boolean isIdleAllowed() {
        if (currentMission != -1 && currentMission != 13
                && (currentScene() != 7 || flushedGame != null
                        || currentPlace != null && (currentPlace.flags & 0x200) != 0 && (currentPlace.flags & 0x400) == 0)
                && mapAllowed && Actor.specialAnimalCount <= 0 && Actor.hostileCount <= 0
                && (specialType != 2 || specialCount <= 0)) {
            return true;
        }
        return false;
    }

    private static boolean canThrowSpecial() {
        // In scene 10, throws stop once objective 0 reaches its goal.
        if (currentMission != -1 && currentMission != 13 && (currentScene() != 10 || cleanKills[0] < objectiveCount)
                && Actor.specialAnimalCount <= 0 && specialType == 2 && specialCount > 0) {
            return true;
        }
        return false;
    }

    public static void showImpact(int x, int y) {
        impactMarker.animTimer = -1;
        impactMarker.setAnim(0);
        impactMarker.setPosition(x, y);
        impactMarker.active = true;
    }

    /**
     * Also true when no weapon is owned.
     */
    private static boolean isOutOfAmmo() {
        for (int weapon = 0; weapon < 5; weapon++) {
            if ((weaponMask & 1 << weapon) != 0 && (reserveAmmo[weapon] > 0 || clipAmmo[weapon] > 0)) {
                return false;
            }
        }
        return true;
    }

	private static boolean testCrosshairHits(boolean flag)
	{
		// The hit budget is 1 for slots 0 and 2, 3 for slot 1, and 2 for any other slot.
		int type = currentWeapon != 0 && currentWeapon != 2 ? currentWeapon == 1 ? 3 : 2 : 1;

		collectHits(crosshair.posX, crosshair.posY, shotSpread[currentWeapon]);

		boolean collision = false;
		for (int i = 0; i < hitActorCount; i++)
		{
			if (hitActors[i].hit)
			{
				collision = true;
			}

			if (flag)
			{
				// each actor consumes part of the remaining hit budget
				type = hitActors[i].hitTest(crosshair.posX, crosshair.posY, type, shotSpread[currentWeapon]);
				if (type <= 0)
				{
					break;
				}
			}
			else if (hitActors[i].type == 11 || hitActors[i].type == 13 || hitActors[i].type == 12)
			{
				break;
			}
		}
		return collision;
	}
	private static void drawSplash(Graphics graphics)
	{
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 208);
		headerFont.setPalette(4);
		String s = getText(23);
		headerFont.wrapText(s, 176);
		headerFont.drawWrappedText(s, null, 88, 37, 0, -1, 17);
		headerFont.setPalette(4);
		// Blinks: the prompt shows for 4 of every 8 frames.
		if((paintCount % 8) < 4)
		{
			headerFont.drawString(getText(246), 88, 152, 17);
		}
		drawSoftKeys(58, 58);
	}
	private static void reopenMenu()
	{
		if(keysPressed != 0)
		{
			clearStates();
			setScreen(5);
		}
	}

	private static boolean hasMenuIcon()
	{
		// No mission end may be pending (-1); while one is, the menu icon is not drawn.
		return missionEndCountdown == -1 && currentMission != -1 && gameMode != 16 && gameMode != 25;
	}

	// reads 32 bits of heroRedrawBox starting at the given bit position
	private static int readBitsAt(int bit_pos)
	{
		// bit_pos / 32 + 1 must still be inside heroRedrawBox. For bit_pos 40 this is word 1 shifted
		// right by 8, joined with word 2 shifted left by 24.
		return spritesToLoad[bit_pos / 32] >>> bit_pos % 32 | spritesToLoad[bit_pos / 32 + 1] << 31 - bit_pos % 32 << 1;
	}
	private static void stepLoader()
	{
		switch(loadState)
		{
			case 0:
				if(menuDepth == -1)
				{
					versionString = GloftHUNT.instance.getAppProperty(versionKey);
					bonusSpeed = 1;
					mapZoomFrame = 1;
				}

				loadResource("/su", true, -1L);
				if(menuDepth == -1)
				{
					setSineTable(readResourceChunk(7));
					setSquareRootTable(readResourceChunk(6));
					arcTangentTable = readResourceChunk(8);
					sprites[2] = new Sprite();
					sprites[2].load(readResourceChunk(2), 0);
					sprites[2].prepareFrames(0, 0, -1, -1);
				}
				// 176x11 strip: opaque black on the left, alpha fading out from column 50
				int[] pixels = new int[1936];
				for(int i = 0; i < 176; i++)
				{
					int j;
					if(i >= 50)
					{
						// Alpha falls linearly over the last 126 columns: 255 at column 50, 128 at
						// column 113, 3 at column 175.
						j = (255 - (255 * (i - 50) / 126)) << 24;
					} else
					{
						j = 0xff000000;
					}
					for(int row = 0; row < 11; row++)
						pixels[row * 176 + i] = j;

				}

				if(buttonImage == null)
				{
					buttonImage = Image.createRGBImage(pixels, 176, 11, true);
				}
				if(textPacks[0] == null)
				{
					setTextBlob(RESOURCE_ID_TEXT, readResourceChunk(3), readResourceChunk(4));
				}
				resetResourceState();
				hintText = getText(0);
				bonusTimer2 = 3;
				for(int j = 0; j < spritesToLoad.length; j++)
					spritesToLoad[j] = 0;

				for(int k = 3; k < 14; k++)
					if(sprites[k] == null)
					{
						spritesToLoad[k / 32] |= 1 << k % 32;
					}

				if(sprites[55] == null)
				{
					// Word 1, bit 23 is flag bit 55, so sprites[55] is queued like the others. Bit
					// 17 below matches sprites[17] in the same way.
					spritesToLoad[1] |= 1 << 23;
				}
				if(sprites[17] == null)
				{
					spritesToLoad[0] |= 1 << 17;
				}
				// Gives (set bits - 1) * 2 plus 2 in gameMode 2, else plus 3. For example, 13 set
				// bits outside mode 2 give 27.
				loadTotal = countFlags();
				loadState++;
				break;

			case 1:
				// Bits 0 to 2 are never visited, because bonusTimer2 starts at 3. The
				// post-increment test below fires once the scan has passed the last flagged index.
				while(bonusTimer2 < 56 && (spritesToLoad[bonusTimer2 / 32] & 1 << bonusTimer2 % 32) == 0)
					bonusTimer2++;
				loadBlock();
				if(bonusTimer2++ == 56)
				{
					resetResourceState();
					loadState = 2;
					bonusTimer2 = 0;
				}
				break;

			case 2:
				while(bonusTimer2 < 56 && (spritesToLoad[bonusTimer2 / 32] & 1 << bonusTimer2 % 32) == 0)
					bonusTimer2++;
				if(bonusTimer2 < 56)
				{
					initBlock(bonusTimer2);
				}
				if(bonusTimer2++ >= 56)
					loadState++;
				break;

			case 3:
				setClipRegion(bufferGraphics, 0, 0, 176, 208);
				bufferGraphics.setColor(0xff000000);
				bufferGraphics.fillRect(0, 0, 176, 208);
				if(cursorMarker == null)
				{
					cursorMarker = new Actor(0, 9, 0, 0);
					cursorMarker.setAnim(0);
					selectionMarker = new Actor(0, 10, 0, 0);
					selectionMarker.setAnim(2);
					leftArrow = new Actor(0, 10, 0, 0);
					leftArrow.setAnim(0);
					rightArrow = new Actor(0, 10, 0, 0);
					rightArrow.setAnim(1);
				}
				for(int l = 0; l < 5; l++)
					sequenceMatches[l] = true;

				// cursorIndex -1 marks the first load. Later passes keep the tables, sprites, cell
				// centres and sound system.
				if(menuDepth == -1)
				{
					for(int cell = 0; cell < regionCenterX.length; cell++)
					{
						sprites[9].getFrameRect(buttonStates, 4 + cell, 88, 38, 0);
						// Midpoint of bounds[0] and bounds[2] in 8.8 fixed point. For example, 10
						// and 30 give 20, stored as 5120.
						regionCenterX[cell] = buttonStates[0] + buttonStates[2] >> 1 << 8;
						regionCenterY[cell] = buttonStates[1] + buttonStates[3] >> 1 << 8;
					}

				}
				if(menuDepth == -1)
				{
					initSound();
				}
				// Becomes 0 through the increment at the end of this method.
				frameCounter = -1;
				bonusTimer2 = 0;
				// Goes to the menu when fallbackScreen is 0, or when the intro is not done and
				// fallbackScreen is not 19. Otherwise the intro screen 17 starts once.
				if((!summaryPending && previousMission != 19) || previousMission == 0)
				{
					if(menuDepth == -1)
					{
						setScreen(5);

						pushMenu(soundPromptPage);
						menuSelection = 2;
						clearStates();
						// Asked on the first run only: later starts take the saved answer.
						if(soundChosen)
							goToPage(soundEnabled ? 24 : 25);
						break;
					}

					popState();
					if(gameMode == 5)
					{
						if(currentMenu == mainMenu)
						{
							queueSound(0);
						}
					}
					break;
				}
				setScreen(17);
				summaryPhase = 0;
				summaryPending = true;
				updateSummaryScreen();
				break;
		}
		frameCounter++;
	}
	private static void drawLoadingScreen()
	{
		setClipRegion(screenGraphics, 0, 0, 176, 208);
		screenGraphics.setColor(0xff000000);
		screenGraphics.fillRect(0, 0, 176, 208);
		if(loadState != 0)
		{
			screenGraphics.setColor(0xffffffff);
			screenGraphics.drawString(getText(0), 88, 182, 33);
		}
		paintLoadingBar();
	}
	private static void refreshWeather()
	{
		if(particlePool == null)
		{
			return;
		}
		resetType3Timers();
		resetType4Timers();
		switch(activeWeather)
		{
			case 0:
				break;

			case 1:
				spawnRain(100, Actor.layers[2]);
				break;

			case 2:
				spawnFlake(50, Actor.layers[2]);
				break;
		}
	}

	private static void resetLevel()
	{
		stopAllSounds();
		reloadStage(true);
		setupScene();
	}

	private static void reloadStage(boolean flag)
	{
		// Order matters: entities and state are reset before the stage is loaded and set up, and
		// input is cleared last.
		resetEntities(flag);
		resetStageState(true);
		loadStageMap(flag);
		initStage();
		refreshWeather();
		resetInput();
	}

	private static int openSpritePack(int index)
	{
		int load_index = -1;
		for(int i = soundPackOffsets.length - 1; i >= 0; i--)
		{
			if(index >= soundPackOffsets[i])
			{
				// Picks the last soundOffsets entry not above index and loads "/s" plus its
				// position. With offsets {0, 20}, index 25 loads "/s1" and returns 5. An index
				// below every offset loads nothing and returns -1.
				loadResource(new StringBuffer().append("/s").append(i).toString(), true, readBitsAt(soundPackOffsets[i]));
				load_index = index - soundPackOffsets[i];
				break;
			}
		}

		return load_index;
	}

	private static void loadBlock()
	{
		int variant = 0;
		// Blocks 38, 39 and 43 load only in mode 22. In any other mode their flag bits stay set
		// but no sprite is created.
		if(currentMission != 22 && (bonusTimer2 == 38 || bonusTimer2 == 43 || bonusTimer2 == 39))
			return;
		try
		{
			// The flag bit marks which sprite slots this pass must load. Exceptions from a single
			// block are swallowed so the loader still advances.
			if(bonusTimer2 >= 56 || (spritesToLoad[bonusTimer2 / 32] & 1 << bonusTimer2 % 32) == 0)
				return;
			int load_index = openSpritePack(bonusTimer2);
			sprites[bonusTimer2] = new Sprite();
			sprites[bonusTimer2].load(readResourceChunk(load_index), 0);
			switch(bonusTimer2)
			{
				case 7:
					headerFont = sprites[bonusTimer2];
					headerFont.initFont();
					break;

				case 8:
					bodyFont = sprites[bonusTimer2];
					bodyFont.lineSpacing = 1;
					return;

				case 32:
				case 44:
				case 51:
					layerSprites[0] = sprites[bonusTimer2];
					break;

				case 33:
				case 45:
				case 52:
					layerSprites[1] = sprites[bonusTimer2];
					break;

				case 34:
				case 46:
				case 53:
					layerSprites[2] = sprites[bonusTimer2];
					break;

				case 35:
				case 47:
				case 54:
					mapTileSprite = sprites[bonusTimer2];
					break;

				default:
					return;
			}
		}
		catch(Exception _ex) { }
	}
	private static void initBlock(int i)
	{
		try
		{
			switch(i)
			{
				case 1:
				case 17:
				case 24:
				case 25:
				case 26:
				case 28:
					break;

				case 5:
					sprites[i].persistent = true;
					break;

				case 7:
					boolean flag = true;
					// Prepares only palettes whose collectedB entry is set. Case 8 does the same
					// with collectedA.
					for(int k = 0; k < sprites[i].paletteCount; k++)
						if(optionFlags[k])
							sprites[i].prepareFrames(k, 0, -1, -1);
						else
							flag = false;

					if(flag)
						return;
					break;

				case 8:
					boolean flag1 = true;
					for(int l = 0; l < sprites[i].paletteCount; l++)
						if(bonusFlags[l])
							sprites[i].prepareFrames(l, 0, -1, -1);
						else
							flag1 = false;

					if(flag1)
						return;
					break;

				case 10:
				case 11:
				case 12:
					for(int p = 0; p < sprites[i].paletteCount; p++)
						sprites[i].prepareFrames(p, 0, -1, -1);

					break;

				case 14:
					int j = 0;
					if(currentRegion == 2)
						j = 2;
					else if(currentRegion == 1)
						j = 1;
					sprites[i].setPalette(j);
					sprites[i].prepareFrames(j, 0, -1, -1);
					break;

				case 15:
					sprites[i].setPalette(currentRegion != 2 ? 0 : 1);
					sprites[i].prepareFrames(sprites[i].currentPalette, 0, -1, -1);
					break;

				case 16:
					sprites[i].persistent = true;
					sprites[i].prepareFrames(0, 0, -1, -1);
					break;

				case 19:
					sprites[i].prepareFrames(0, 0, -1, -1);
					sprites[i].prepareFrames(currentRegion == 2 ? 2 : 1, 0, 5, 0);
					sprites[i].prepareFrames(currentRegion != 2 ? 1 : 2, 6, -1, -1);
					break;

				case 35:
				case 47:
				case 54:
					sprites[i].prepareFrames(sprites[i].currentPalette, 0, -1, -1);
					break;

				case 41:
					if(currentMission == 7)
						sprites[i].setPalette(1);
					sprites[i].prepareFrames(sprites[i].currentPalette, 0, -1, -1);
					break;

				case 42:
				case 50:
					sprites[i].setPalette(currentMission == 7 ? 1 : 0);
					sprites[i].prepareFrames(sprites[i].currentPalette, 0, -1, -1);
					break;

				case 55:
					sprites[i].prepareFrames(1, 0, 1, -1);
					break;

				default:
					sprites[i].prepareFrames(sprites[i].currentPalette, 0, -1, -1);
					break;
			}
		}
		catch(Exception _ex) { }
	}
	private static int getStartRoom()
	{
		switch(currentRegion)
		{
			case 0:
				switch(currentMission)
				{
					case 0:
					case 18:
					case 4:
						return 2;

					case 2:
						return 3;

					case 3:
						// Mode 3 falls through to the same result, 1, as any unlisted mode.
						break;
				}
				return 1;

			case 1:
				if(currentMission == 22)
					return 5;
				break;
		}
		return 0;
	}
	private static int countFlags()
	{
		int j = -1;
		for(int i = 0; i < 56; i++)
			if((spritesToLoad[i / 32] & 1 << i % 32) != 0)
				j++;
		j <<= 1;
		if(gameMode == 2)
			j += 2;
		else
			j += 3;
		return j;
	}
	/**
	 * Runs as a state machine, one step per call: 0 goes to 3, then 1 (load), 6 (init in
	 * itemOrder), 2 (init the rest), 4 (wait for a key or no subtitle), 5 (text pages).
	 * frameCounter advances on every call.
	 */
	private static void stepMissionLoader()
	{
		switch(loadState)
		{
			case 0:
				releaseMenuSprites();
				dirtyFlags = -1;
				trimTextBlob(RESOURCE_ID_TEXT, 327);
				stopAllSounds();
				spritesToLoad[0] |= 1 << 5;
				if(currentMission == 0)
					spritesToLoad[0] |= 1 << 6;
				else
					spritesToLoad[0] &= ~(1 << 6);
				loadTotal = countFlags();
				mapZoomFrame = 1;
				bonusTimer2 = 3;
				loadState = 3;
				break;

			case 1:
				while(bonusTimer2 < 56 && (spritesToLoad[bonusTimer2 / 32] & 1 << bonusTimer2 % 32) == 0)
					bonusTimer2++;
				loadBlock();
				if(bonusTimer2++ == 56)
				{
					if(currentRegion == 1)
					{
						// In currentRegion 1, slots 49 and 50 share the objects in 41 and 42. A
						// palette set on one slot is therefore seen through the other.
						sprites[49] = sprites[41];
						sprites[50] = sprites[42];
					}
					resetResourceState();
					initStage();
					loadState = 6;
				}
				break;

			case 2:
				// Sprites already prepared in state 6 through itemOrder are skipped here, so each
				// one is prepared only once.
				while(bonusTimer2 < 56 && ((spritesToLoad[bonusTimer2 / 32] & 1 << bonusTimer2 % 32) == 0 || sprites[bonusTimer2] != null && sprites[bonusTimer2].isPrepared()))
					bonusTimer2++;
				if(bonusTimer2 < 56)
				{
					initBlock(bonusTimer2);
				}
				if(bonusTimer2++ >= 56)
				{
					// Clears only bit 14 (0x4000) of the flags.
					sprites[17].flags &= -16385;
					for(int i = 0; i < 3; i++)
						Actor.layers[i].sprite = layerSprites[i];

					loadState = 4;
					dirtyFlags = -1;
				}
				break;

			case 3:
				resetStageState(true);
				loadStageMap(false);
				refreshWeather();
				// The buffer is at least one 208-pixel screen tall. It is created only while null,
				// so the height from the first call stays for later maps.
				final int i = Actor.mapHeight < 208 ? 208 : Actor.mapHeight;
				if(bufferImage == null)
				{
					bufferImage = Image.createImage(192, i);
					bufferGraphics = bufferImage.getGraphics();
				}
				message = null;
				for(int j = 0; j < 13; j++)
					saveData[234 + j] = 0;

				switch(currentMission)
				{
					case 1:
						messageStep = -1;
						captureCount = deaths = 0;
						break;

					case 0:
						messageStep = 59;
						sceneEnd = 61;
						break;

					default:
						messageStep = -1;
						break;
				}
				resetInput();
				bonusTimer2 = 0;
				loadState = 1;
				break;

			case 4:
				// Waits for a key, unless no subtitle is pending.
				if(keysDown != 0 || subtitleText == null)
				{
					hintText = null;
					sprites[13] = null;
					sprites[11] = null;
					if(headerFont.isPrepared())
						headerFont.releaseFrames(0);

					subtitleText = null;
					if((weaponMask & 4) != 0 && fadeMask == null)
					{
						fadeMask = createAlphaMask(47, 64, 255);
					}
					dirtyFlags = -1;
					loadState++;
				}
				break;

			case 5:
				if(messageStep >= 0)
				{
					if(messagePhase == 0)
					{
						int objectiveCount = 276;
						// Text page 60 is placed 16 pixels lower than the others.
						if(messageStep == 60)
							objectiveCount = 292;
						openMessage(messageStep, 186, 80, objectiveCount);
						dirtyFlags = -1;
						// The current page is still shown before the scene ends at sceneEnd.
						if(messageStep >= sceneEnd)
						{
							Actor.mapHeight = 0;
							Actor.needsRedraw = true;
							setScreen(12);
							startLetterbox(104, -10, 0);
							return;
						}
						messageStep++;
					}
					updateTextReveal();
				} else
				{
					setupScene();
				}
				break;

			case 6:
				while(bonusTimer2 < prepareSpriteIds.length && (spritesToLoad[prepareSpriteIds[bonusTimer2] / 32] & 1 << prepareSpriteIds[bonusTimer2] % 32) == 0)
					bonusTimer2++;
				if(bonusTimer2 < prepareSpriteIds.length)
				{
					initBlock(prepareSpriteIds[bonusTimer2]);
				}
				if(bonusTimer2++ >= prepareSpriteIds.length)
				{
					bonusTimer2 = 0;
					loadState = 2;
				}
				break;
		}
		frameCounter++;
	}
	private static void setupScene()
	{
		// Every branch leaves the map height at 0 and asks for a redraw before the screen changes.
		Actor.mapHeight = 0;
		Actor.needsRedraw = true;
		switch(currentMission)
		{
			default:
				setScreen(11);
				return;

			case 0:
				messageStep = 61;
				sceneEnd = 61;
				setMissionStep(0);
				break;

			case 2:
				messageStep = 92;
				break;

			case 3:
				messageStep = 94;
				break;

			case 4:
				if(currentRegion == 0)
					messageStep = 141;
				else if(currentRegion == 1)
					messageStep = 131;
				else if(currentRegion == 2)
					messageStep = 152;
				break;

			case 17:
				messageStep = 89;
				break;

			case 5:
				messageStep = 128;
				break;

			case 1:
				messageStep = 110;
				break;

			case 9:
				messageStep = 146;
				break;

			case 10:
				messageStep = 116;
				sceneEnd = 118;
				setMissionStep(39);
				break;

			case 7:
				messageStep = 134;
				break;

			case 11:
				messageStep = 144;
				break;

			case 18:
				setMissionStep(70);
				setScreen(11);
				return;

			case 23:
				messageStep = 175;
				break;

			case 24:
				messageStep = 179;
				break;

			case 21:
				messageStep = 157;
				break;

			case 22:
				resetWave();
				messageStep = 197;
				break;
		}
		setScreen(12);
	}
	private static int firstParagraphBottom(String text, int y, int width, int anchor)
	{
		// Read before prepareText below. top uses the line count of the previously prepared text,
		// while the return value uses the new count.
		final int pendingRead = Sprite.lineCounts[0];
		final int lineHeight = bodyFont.getLineHeight() + bodyFont.lineSpacing;
		int top = 0;
		// 0x20 and 2 are Graphics.BOTTOM and Graphics.VCENTER. Any other anchor is treated as top.
		if((anchor & 0x20) != 0)
			top = y - lineHeight * pendingRead;
		else
		if((anchor & 2) != 0)
			top = y - lineHeight * pendingRead / 2;
		// the first blank line ends the part that is drawn
		int cutIndex = text.length();
		int pos;
		for(pos = 0; pos + 1 < text.length(); pos++)
			if(text.charAt(pos) == '\n' && text.charAt(pos + 1) == '\n')
			{
				cutIndex = pos;
				break;
			}

		// Counts the newlines in the run after the first one. Each adds half a line: "\n\n" adds
		// lineHeight / 2.
		int newLines = -1;
		for(; pos < text.length() && text.charAt(pos) == '\n'; pos++)
			newLines++;

		// With no blank line the whole text is prepared.
		final String firstPart = text.substring(0, cutIndex);
		bodyFont.wrapText(firstPart, width);
		return top + lineHeight * Sprite.lineCounts[0] + newLines * lineHeight / 2 - 1;
	}

    /**
     * Everything above the bottom strip is repainted only while dirty bit 1 is set, and the bit is
     * then cleared. The strip from y 180 down is repainted on every call by the switch below.
     */
    private static void paintLoadingScreen() {
        if ((dirtyFlags & 1) != 0) {
            setClipRegion(screenGraphics, 0, 0, 176, 208);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 176, 208);
            if (campaignHunt && currentMission != 0) {
                // Text ids come in pairs per difficulty, starting at 283.
                String heading = getText(283 + 2 * currentRegion);
                headerFont.setPalette(3);
                headerFont.drawString(heading, 88, 10, 17);
            }
            bodyFont.setPalette(0);
            screenGraphics.setColor(-14333394);
            screenGraphics.fillRect(0, 25, 176, 153);
            drawSeparator(screenGraphics, 25, -40928, -1129114);
            drawSeparator(screenGraphics, 178, -1129114, -40928);
            if (footerText != null) {
                headerFont.setPalette(5);
                headerFont.wrapText(footerText, 176);
                headerFont.drawWrappedText(footerText, null, 88, 37, 0, -1, 3);
                headerFont.setPalette(3);
            }
            // States 0 to 3 draw the type-0 panel, and state 4 draws the description panel
            // instead.
            if (loadState < 5 && loadState != 4) {
                if (loadScreenType == 0) {
                    int row = 0;
                    sprites[1].drawFrame(2, 88, 90, 0);
                    bodyFont.drawString(getText(242), 88, 65, 3);
                    bodyFont.drawString(getText(243), 88, 115, 3);
                    bodyFont.drawString(getText(244), 63, 90, 10);
                    bodyFont.drawString(getText(245), 113, 90, 6);
                }
            } else if (loadState == 4) {
                if (subtitleText == null) {
                    // Returning here leaves dirty bit 1 set and skips the bottom strip, so the
                    // whole screen is retried on each call until descriptionText is set.
                    return;
                }
                sprites[13].drawFrame(currentRegion, 5, 88, 0);
                // Spacing is narrowed for the description and caption, then restored once the
                // caption is drawn.
                int spacing = bodyFont.getSpacing();
                bodyFont.setSpacing(-1);
                bodyFont.wrapText(subtitleText, 101);
                bodyFont.drawWrappedText(subtitleText, null, 70, 88, 0, -1, 6);
                String caption;
                if (currentMission == 0) {
                    caption = getText(326);
                } else {
                    // This is the odd entry of the pair for missionIndex; missionIndex 2 gives id
                    // 294.
                    caption = getText(289 + currentHunt * 2 + 1);
                }
                bodyFont.wrapText(caption, 176);
                bodyFont.drawWrappedText(caption, null, 88, 134, 0, -1, 3);
                bodyFont.setSpacing(spacing);
                if (campaignHunt && sprites[11] != null) {
                    if (currentRegion == 1) {
                        sprites[11].setPalette(2);
                    } else {
                        sprites[11].setPalette(0);
                    }
                    sprites[11].drawFrame(currentMission == 0 ? 7 : levelDefinitions[currentHunt][1], 88, 160, 0);
                }
            }
            if (hintText != null && loadState != 4) {
                bodyFont.wrapText(hintText, 146);
                bodyFont.drawWrappedText(hintText, null, 88, 168, 0, -1, 33);
                if (loadScreenType == 5) {
                    sprites[1].drawFrame(7, 88, firstParagraphBottom(new String(hintText), 168, 146, 33), 0);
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
                    int spacing = headerFont.getSpacing();
                    headerFont.setSpacing(spacing - 1);
                    headerFont.drawString(getText(246).toUpperCase(), 88, 192, 17);
                    headerFont.setSpacing(spacing);
                    return;
                }
                screenGraphics.setColor(-16777216);
                screenGraphics.fillRect(0, 180, 176, 28);
                return;
            case 5:
                // The subtitle is drawn once per set 0x400 bit, but the prompt is drawn on every
                // call.
                if ((dirtyFlags & 0x400) != 0 && message != null) {
                    drawMessagePanel();
                    dirtyFlags &= ~0x400;
                }
                drawMessageFill();
                return;
            default:
                screenGraphics.setColor(-16777216);
                screenGraphics.fillRect(0, 180, 176, 28);
                bodyFont.setPalette(0);
                bodyFont.drawString(getText(0), 88, 182, 17);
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
        initParticles();
        if (sprites[18] != null) {
            // difficulty indexes difficultyPalettes, so it must stay within that table.
            sprites[18].setPalette(heroMarkerPalettes[currentRegion]);
        }
        mapHunter = new Actor(1, 18, 5, 187);
        mapHunter.flags |= 4;
        if (facingSide == 1 || viewMirrored) {
            mapHunter.flags |= 1;
        }
        mapHunter.params = new int[31];
        // Both are whole pixel values shifted left by 8 (88 and 101), the same scale as
        // scrollSpeedFixed.
        hunterMapX = 22528;
        hunterMapY = 25856;
        arrowIndicator = new Actor(0, 23, 0, 0);
        createCrosshair();
        // Stages 18 and 22 never get a partner.
        if (specialType == 1 && currentMission != 18 && currentMission != 22) {
            short[] spawn = {-1, -1, 156, 200, 20, -1, 0, -1, -1, 0, 21, 3};
            partner = new Actor(spawn);
        }
        impactMarker = new Actor(23, 21, 0, 0);
        impactMarker.active = false;
        currentRoom = -1;
        loadRoom(getStartRoom());
        switch (currentMission) {
            case 7:
                {
                    int[] cellX = new int[4];
                    int[] cellY = new int[4];
                    int chosen = nextRandomPositive(4);
                    for (int i = 0; i < 4; i++) {
                        // A candidate is rejected when it lies within 3 cells of an earlier one on
                        // both axes. Each cell gets 50 tries.
                        int attempts = 50;
                        int x;
                        int y;
                        int j;
                        // pick a cell that is not too close to the ones already placed
                        do {
                            x = nextRandomPositive(mapWidth);
                            y = nextRandomPositive(mapHeight);
                            for (j = 0; j < i && (absolute(x - cellX[j]) > 3 || absolute(y - cellY[j]) > 3); j++) {}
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
                        new Actor(spawn);
                        // The new entity is reached through lastSpawnedEntity rather than the
                        // constructor result. All four start inactive, and only the one picked by
                        // chosen gets flag 0x400.
                        newestActor.active = false;
                        newestActor.params[33] = 3;
                        if (i == chosen) {
                            newestActor.flags |= 0x400;
                        }
                    }
                    break;
                }
            case 10:
                {
                    short column = (short) (mapWidth - 2);
                    int index = 0;
                    short[] spawn = {-1, -1, (short) (0 + column * 16 + 8), 45, 48, -1, 0, 0, 0, 0, 26, 0};
                    new Actor(spawn);
                    newestActor.active = false;
                    newestActor.params[33] = 2;
                    break;
                }
            case 21:
                {
                    currentWeapon = 3;
                    int leftSide;
                    // Exit and spawn lie on opposite sides. The left exit at 7936 (31 << 8) pairs
                    // with a spawn in column mapWidth - 2, and the right exit at 37120 (145 << 8)
                    // with column 1.
                    hunterMapX = (leftSide = nextRandomPositive(100) < 50 ? 1 : 0) != 0 ? 7936 : 37120;
                    hunterMapY = 38400;
                    short column = leftSide != 0 ? (short) (mapWidth - 2) : (short) 1;
                    int index = 0;
                    short[] spawn = {-1, -1, (short) (0 + column * 16 + 8), 45, 37, -1, 0, 0, 0, 0, 26, 0};
                    new Actor(spawn);
                    newestActor.active = true;
                    int[] attributes = newestActor.params;
                    newestActor.params[18] = 100;
                    attributes[17] = 100;
                    newestActor.params[33] = 4;
                    apCount = 40;
                    return;
                }
            case 22:
                raceProgress = 0;
                comboTier = 0;
                cameraPixelX = 0;
                camFixedX = cameraPixelX << 8;
                // raceLevel 2 gives a distance of 5000.
                collectTarget = 3000 + 1000 * galleryLevel;
                stageTime = 1440;
                return;
            default:
                break;
        }
    }

    private static void loadStageMap(boolean resetOnly) {
        int entry = 0;
        if (!resetOnly) {
            // 512 is bit 9, the header entry read just below.
            loadResource("/su", true, 512L);
            int variant = currentRegion;
            switch (currentMission) {
                case 18:
                    // Stage 18 always uses variant 0, whatever the difficulty.
                    variant = 0;
                    break;
                default:
                    break;
            }
            int[] tileMapCounts = new int[3];
            byte[] header = readResourceChunk(9);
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
            loadResource("/l", true, (1L << (roomCount > 1 ? 2 : 0) + roomCount + tileMapCounts[0] * 1 + tileMapCounts[1] * 1 + tileMapCounts[2] * 1 + layerCount) - 1L << entry);
            if (roomCount > 1) {
                byte[] chunk;
                // The first two bytes are width and height, read unsigned; the rest is the tile
                // grid.
                mapWidth = (chunk = readResourceChunk(entry++))[0] & 0xff;
                mapHeight = chunk[1] & 0xff;
                tileMap = new byte[chunk.length - 2];
                System.arraycopy(chunk, 2, tileMap, 0, chunk.length - 2);
                tileRoomIds = readResourceChunk(entry++);
            } else {
                // A single-room variant has no map, so these are cleared and nothing from the
                // previous stage's map remains.
                mapHeight = 0;
                mapWidth = 0;
                tileMap = null;
                tileRoomIds = null;
            }
            for (int i = 0; i < roomCount; i++) {
                roomData[i] = readResourceChunk(entry++);
            }
            int layer;
            for (layer = 0; layer < layerCount; layer++) {
                short[] spawn = {-1, -1, 0, 0, (short) layer, -1, -1, -1, -1, 0, 11, (short) layer};
                Actor entity;
                (entity = new Actor(spawn)).tileMaps = new byte[tileMapCounts[layer]][];
                entity.tileMapWidths = new int[tileMapCounts[layer]];
                entity.tileMapHeights = new int[tileMapCounts[layer]];
                for (int m = 0; m < tileMapCounts[layer]; m++) {
                    byte[] chunk = readResourceChunk(entry++);
                    entity.tileMapWidths[m] = chunk[0] & 0xff;
                    entity.tileMapHeights[m] = chunk[1] & 0xff;
                    entity.tileMaps[m] = new byte[chunk.length - 2];
                    System.arraycopy(chunk, 2, entity.tileMaps[m], 0, chunk.length - 2);
                }
                entity.tileAttributes = readResourceChunk(entry++);
            }
            setupLayers();
            // the unused layer slots get inactive placeholders
            for (; layer < 4; layer++) {
                // Each placeholder is reached afterwards through Entity.layers[layer], so all four
                // layer slots end up filled.
                short[] spawn = {-1, -1, 0, 0, 0, -1, -1, -1, -1, 0, 11, (short) layer};
                Actor entity;
                (entity = new Actor(spawn)).active = false;
                Actor.layerScrollX[layer] = 0;
                Actor.layers[layer].params[3] = 15;
                Actor.layerViewWidth[layer] = 240;
                Actor.layerViewHeight[layer] = 245;
            }
            Actor.roomPlacementCount = 0;
            Actor.layersDirty = true;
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
                    Actor.layers[record[7]].placeTiles(record[6], record[2], record[3], record[4], record[5], record[8]);
                }
            }
            return;
        }
        // resetOnly keeps the loaded map and only rewinds each layer's scroll.
        Actor.layersDirty = true;
        for (int i = 0; i < Actor.layers.length; i++) {
            Actor.layers[i].scrollX = 0;
            Actor.layers[i].scrollY = 0;
            Actor.layers[i].scrollStep = 0;
        }
    }

    // The loaded layers start unscrolled, at the view size the scene draws.
    private static void setupLayers() {
        for (int layer = 0; layer < 4; layer++) {
            if (Actor.layers[layer] != null) {
                Actor.layerScrollX[layer] = 0;
                Actor.layerViewWidth[layer] = 240;
                Actor.layerViewHeight[layer] = 245;
            }
        }
    }

    private static void loadRoom(int room) {
        Actor.roomPlacementCount = 0;
        Actor.layersDirty = true;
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
                    Actor.layers[record[7]].placeTiles(record[6], record[2], record[3], record[4], record[5], record[8] + 0);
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
                    if (currentMission == 22 && record[10] == 28) {
                        addActor(record);
                        continue;
                    }
                    // Records flagged 0x10, and type-23 records flagged 0x20, are never spawned.
                    if ((record[9] & 0x20) != 0 && record[10] == 23 || (record[9] & 0x10) != 0) {
                        continue;
                    }
                    // A type-26 record reinitialises the single persistent entity instead of
                    // spawning another. Flag bits 9 to 13 and 15 (0xbe00) survive init and
                    // configure, and they include 0x400.
                    if (record[10] == 26 && currentPlace != null) {
                        int keptFlags = currentPlace.flags & 0xbe00;
                        currentPlace.init(record);
                        currentPlace.configure(record);
                        currentPlace.flags |= keptFlags;
                        continue;
                    }
                    if (record[10] == 23 && currentMission == 4 && (record[9] & 0x20) != 0) {
                        continue;
                    }
                    new Actor(record);
                    continue;
            }
        }
        // On difficulty 0 the room is advanced 20 simulation steps before onRoomLoaded runs.
        if (currentRegion == 0) {
            for (int i = 0; i < 20; i++) {
                updateActors();
            }
        }
        sortList();
    }

    private static void clearRoomEntities() {
        // 0x4220804 has bits 2, 11, 17, 21 and 26 set. Java uses only the low 5 bits of a shift
        // count, so a type of 32 or more would test bit type minus 32.
        for (Actor entity = actorListHead; entity != null; entity = entity.nextNode) {
            // entities of types 2, 11, 17, 21 and 26 are kept across rooms
            if ((0x4220804 & 1 << entity.type) == 0) {
                removeFromList(entity);
            }
        }
        targetedActor = null;
        clearFloatTexts();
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
        stageComboCount = 0;
        missionComplete = false;
        feverMode = false;
        guardWarningShown = false;
        pickupBaseIcon = 0;
        pickupTimer = 0L;
        selectedTarget = -1;
        returnScreen = 11;
        // No mission state yet: setupScene sets it. Until then the room's warm-up steps (loadRoom)
        // run no state of the last attempt, such as a round of mission 18 that just failed.
        missionStep = -1;
        hasWarned = false;
        enemyAttacking = false;
        pendingScreen = -1;
        screenChangeDelay = -1;
        onMapScreen = false;
        summaryPending = false;
        comboTimer = 0;
        cameraFollow = true;
        Actor.activeLimit = 5;
        flushedGame = null;
        Actor.heldEntity = null;
        Actor.cutsceneActive = false;
        if (fullReset) {
            huntMoney = 0;
            huntRankPoints = 0;
            huntPoints = 0;
            bestWaveKills = 0;
            specialCount = 3;
            displayedHealth = 100;
            targetHealth = 100;
            missionWon = false;
            currentWeapon = -1;
            // Only mission mode rebuilds weaponMask from the starting ammo; otherwise the existing
            // mask is kept.
            if (campaignHunt) {
                weaponMask = 0;
            }
            loopIndex = 0;
            while (loopIndex < 5) {
                if (campaignHunt) {
                    // Stage 0 takes its ammo from mission table row 15, where column 4 + w holds
                    // weapon w.
                    if (currentMission == 0) {
                        reserveAmmo[loopIndex] = levelDefinitions[15][4 + loopIndex];
                    } else {
                        reserveAmmo[loopIndex] = levelDefinitions[currentHunt][4 + loopIndex];
                    }
                    if (reserveAmmo[loopIndex] > 0) {
                        weaponMask |= 1 << loopIndex;
                    }
                } else {
                    reserveAmmo[loopIndex] = startingAmmo[loopIndex];
                }
                // the first owned weapon is selected
                if (currentWeapon < 0 && (weaponMask & 1 << loopIndex) != 0) {
                    currentWeapon = loopIndex;
                }
                // The clip is filled from the reserve: a reserve of 40 with a clip of 12 leaves 12
                // loaded and 28 in reserve.
                clipAmmo[loopIndex] = reserveAmmo[loopIndex] > clipSizes[loopIndex] ? clipSizes[loopIndex] : reserveAmmo[loopIndex];
                reserveAmmo[loopIndex] -= clipAmmo[loopIndex];
                loopIndex++;
            }
            // Stage 19 always has 221 targets; outside mission mode, other stages have none.
            targetCount = currentMission == 19 ? 221 : campaignHunt && currentMission != 0 ? levelDefinitions[currentHunt][16] : 0;
            loopIndex = 0;
            while (loopIndex < 5) {
                cleanKills[loopIndex] = huntProgress[loopIndex] = defaultCounts[loopIndex] = weaponKills[loopIndex] = weaponPickups[loopIndex] = 0;
                loopIndex++;
            }
            killCount = 0;
            missCount = 0;
            shotCount = 0;
            zoomed = currentWeapon == 2;
            missionTime = -1;
            missionEndCountdown = -1;
            missionEndText = 0;
            deaths = 0;
            captureCount = 0;
        }
        Actor.smallAnimalCount = 0;
        Actor.itemCount = 0;
        Actor.flyerCount = 0;
        Actor.allyCount = 0;
        Actor.effectCount = 0;
        spawnTimer = 40;
        apCount = 120;
        reloading = false;
        reloadSpeed = 256;
        bonusSpeed = 1;
        cameraMode = 0;
        camVelX = 0;
        scrollVelocityY = 0;
        cameraPixelX = 0;
        camFixedX = 0;
        cameraPixelY = 0;
        camFixedY = 0;
        stageComboCount = 0;
        mapAllowed = true;
        // Stage 13 takes the settings of the stage before it, and stageId stays changed after this
        // call.
        if (currentMission == 13) {
            currentMission = previousMission;
        }
        switch (currentMission) {
            case 0:
                // These set reserves only, after the clip fill above, and apply even without
                // fullReset. weaponMask 3 owns weapons 0 and 1.
                reserveAmmo[0] = 40;
                reserveAmmo[1] = 20;
                weaponMask = 3;
                mapAllowed = false;
                objectiveCount = 3;
                specialType = 1;
                break;
            case 1:
            case 17:
                objectiveCount = 3;
                break;
            case 2:
                objectiveHits = 10;
                break;
            case 3:
                spawnTimer = 40;
                break;
            case 4:
                // Any other difficulty keeps the previous objectiveCount.
                if (currentRegion == 0) {
                    objectiveCount = 10;
                } else if (currentRegion == 1) {
                    objectiveCount = 10;
                } else if (currentRegion == 2) {
                    objectiveCount = 15;
                }
                cameraFollow = false;
                cameraMode = 1;
                // That is 2 << 8 toward the facing side.
                camVelX = (viewMirrored ? -256 : 256) * 2;
                savedCheckpointId = missionTime;
                // 341 is about 4/3 of the default 256.
                reloadSpeed = 341;
                break;
            case 5:
                objectiveCount = 5;
                break;
            case 10:
                savedCheckpointId = missionTime;
                objectiveCount = 1;
                break;
            case 18:
                cameraMode = 1;
                stageWeather = 0;
                specialType = 0;
                spawnTimer = 24;
                apCount = 240;
                cameraFollow = false;
                mapAllowed = false;
                // weaponMask 2 leaves weapon 1 as the only owned weapon, matching selectedWeapon.
                weaponMask = 2;
                currentWeapon = 1;
                zoomed = false;
                break;
            case 22:
                mapAllowed = false;
                laneObjectCount = 0;
                cameraMode = 1;
                spawnTimer = 0;
                apCount = 120;
                timeLimitMax = 240;
                reserveAmmo[1] = 99;
                weaponMask = 2;
                currentWeapon = 1;
                zoomed = false;
                break;
            case 23:
                objectiveCount = 5;
                break;
            case 24:
                objectiveFetches = 3;
                break;
            default:
                break;
        }
        // This must follow the switch, so that stages which stop the camera following (4 and 18)
        // also lose the timer.
        if (!cameraFollow) {
            mapAllowed = false;
        }
        if (campaignHunt) {
            stageWeather = levelDefinitions[currentHunt][2];
            // The mission table can only turn the timer off, never on.
            if (mapAllowed) {
                mapAllowed = levelDefinitions[currentHunt][10] == 0;
            }
        }
        activeWeather = stageWeather;
        weatherToggleTimer = randomInRange(80, 120);
    }

    private static void releaseStageSprites() {
        for (int i = 14; i < 56; i++) {
            // sprites 16 and 17 are kept for the summary that follows (the loader's condition)
            if (!summaryPending && previousMission != 19 || i != 16 && i != 17) {
                sprites[i] = null;
            }
        }
        layerSprites[0] = null;
        layerSprites[1] = null;
        layerSprites[2] = null;
        mapTileSprite = null;
    }

    /**
     * Folds the per-slot values into their running totals, then drops every actor reference. With
     * resetAll true, the level data (compressedLevels, tileMap, tileRoomIds) stays loaded. With
     * resetAll false, it is released.
     */
    private static void resetEntities(boolean resetAll) {
        for (int i = 0; i < 5; i++) {
            careerProgress[i] += huntProgress[i];
            careerWeaponKills[i] += weaponKills[i];
            careerWeaponPickups[i] += weaponPickups[i];
        }

        careerShots += shotCount;
        careerMisses += missCount;

        crosshair = null;
        mapHunter = null;
        attackerUnit = null;
        targetedActor = null;
        nearestPrey = null;
        nearestHostile = null;
        partner = null;
        flushedGame = null;
        campBait = null;
        impactMarker = null;
        arrowIndicator = null;
        targetMarker = null;
        messagePrompt = null;
        message = null;
        currentPlace = null;

        for (int i = 0; i < hitActors.length; i++) {
            hitActors[i] = null;
        }

        releaseParticles();
        Actor.clearAll(resetAll);
        if (resetAll) {
            removeNodesExcept(11);
        } else {
            clearList();
        }

        if (!resetAll) {
            for (int i = 0; i < roomData.length; i++) {
                roomData[i] = null;
            }
            tileMap = null;
            tileRoomIds = null;
        }
    }

    private static void releaseMenuSprites() {
        sprites[9] = null;
        sprites[10] = null;
        sprites[12] = null;
        if (headerFont.frames != null) {
            for (int i = 0; i < headerFont.paletteCount; i++) {
                headerFont.frames[i] = null;
            }
        }

        if (currentHunt == -1 && currentMission != 0) {
            sprites[13] = null;
            sprites[11] = null;
        } else {
            // The ternary avoids reading difficultyTable when currentMission is 0, so currentHunt may
            // be -1 only in that case.
            int mode = currentMission == 0 ? 7 : levelDefinitions[currentHunt][1];

            // Only frame currentRegion of sprites[13] is kept.
            for (int i = 0; i < sprites[13].getFrameCount(); i++) {
                if (i != currentRegion && sprites[13].frames != null) {
                    sprites[13].frames[0][sprites[13].indexAt(i, 0)] = null;
                }
            }

            int keepIndex = currentRegion == 1 ? 2 : 0;
            byte[] bytes = new byte[sprites[11].getFrameCount()];
            sprites[11].readInto(mode, 1, 1, bytes);

            for (int i = 0; i < sprites[11].paletteCount; i++) {
                if (i != keepIndex) {
                    sprites[11].frames[i] = null;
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
        selectionMarker = null;
        leftArrow = null;
        rightArrow = null;
        optionMenuCursor = null;
    }

    private static void setMode(int newMode) {
        currentMission = newMode;
        scopeOn = false;

        if (currentMission == 0) {
            specialType = 1;
        } else if (campaignHunt) {
            specialType = levelDefinitions[currentHunt][9];
        } else if (newMode != 19) {
            stageWeather = 0;
            specialType = 0;
        }

        // The first eight calls hand out slots 0 to 7 in order. After that, the slot comes from
        // nextRandomPositive.
        int slot;
        if (nextLoadingHint >= 8) {
            slot = nextRandomPositive(8);
        } else {
            slot = nextLoadingHint;
            nextLoadingHint = slot + 1;
        }
        loadScreenType = slot;

        if (loadScreenType >= 1) {
            hintText = new StringBuffer().append(getText(338)).append("\n").append(getText(319 + (loadScreenType - 1))).toString();
        } else {
            hintText = null;
        }

        subtitleText = null;
        // currentHunt < 15 keeps the text id within 341 to 355.
        if (menuStack[menuDepth] != extrasMenu && currentMission != 19 && campaignHunt && currentHunt < 15) {
            subtitleText = new StringBuffer().append(getText(337)).append("\n").append(getText(341 + currentHunt).toUpperCase()).toString();
        }

        clearTempSlot();

        for (int i = 0; i < spritesToLoad.length; i++) {
            spritesToLoad[i] = 0;
        }

        // Bits 14 to 28 all fall in word 0, since i / 32 is 0 for each of them.
        for (int i = 14; i < 29; i++) {
            spritesToLoad[i / 32] |= 1 << i % 32;
        }

        if (currentRegion == 1) {
            spritesToLoad[0] &= ~0x8000;
        }

        if (specialType != 1) {
            spritesToLoad[0] &= ~0x100000;
        }

        if (currentMission != 18) {
            // Clears bit 25 and leaves the rest.
            spritesToLoad[0] &= 0xfdffffff;
        }

        spritesToLoad[0] &= ~0x400000;

        // This runs after the default clears above, so a modeTable range can turn bits 15, 20, 22
        // or 25 back on. The per-mode clears below then override the range.
        for (int i = chapterSpriteRanges[currentRegion][0]; i < chapterSpriteRanges[currentRegion][0] + chapterSpriteRanges[currentRegion][1]; i++) {
            spritesToLoad[i / 32] |= 1 << i % 32;
        }

        if (currentMission != 22) {
            spritesToLoad[1] &= ~0x80;
            spritesToLoad[1] &= ~0x40;
            spritesToLoad[1] &= ~0x800;
        }

        if (currentMission != 10) {
            spritesToLoad[1] &= ~0x10000;
        }

        if (currentMission != 21) {
            spritesToLoad[1] &= ~0x20;
        }

        switch (currentMission) {
            case 4:
                spritesToLoad[0] |= 0x400000;
                spritesToLoad[1] &= ~0x20000;
                spritesToLoad[1] &= ~0x40000;
                spritesToLoad[1] &= ~0x200;
                spritesToLoad[1] &= ~0x400;
                break;
            case 11:
                spritesToLoad[0] &= ~0x4000;
                return;
            case 22:
                spritesToLoad[0] &= ~0x4000;
                spritesToLoad[0] &= ~0x100000;
                spritesToLoad[1] &= ~0x200;
                spritesToLoad[0] &= ~0x40000;
                return;
        }
    }

    private static void drawTitle() {
        sprites[2].drawFrame(0, 88, 104, 0);
        screenGraphics.drawImage(backgroundImage, 0, 98, 0);

        // The text is shown for 5 of every 10 frames.
        if (frameCounter++ % 10 < 5) {
            headerFont.drawString(getText(246), 88, 104, 3);
        }

        sprites[9].drawFrame(15, 88, 0xc9, 0);
        screenGraphics.drawImage(backgroundImage, 0, 15, 0);
        // statusText needs at least 30 characters here. scrollTitle rotates it without changing
        // its length.
        bodyFont.drawString(statusText.substring(0, 30), 7, 17, 20);
    }

    private static void scrollTitle() {
        if (keysPressed != 0) {
            if (headerFont.isPrepared()) {
                headerFont.releaseFrames(0);
            }

            // statusText and backgroundImage are dropped here, so drawTitle must not run after a
            // key is pressed.
            sprites[2] = null;
            setScreen(5);
            setMenu(mainMenu, 1);
            statusText = null;
            backgroundImage = null;
            return;
        }

        // Each step moves the first character to the end, advancing the marquee every other
        // paintCount tick.
        if (paintCount % 2 == 0) {
            char first = statusText.charAt(0);
            statusText = new StringBuffer().append(statusText.substring(1, statusText.length())).append(first).toString();
        }
    }

    private static void loadResources() {
        frameCounter++;

        // The first call loads the base sprites and restarts frameCounter. The next screen follows
        // after 24 more calls.
        if (sprites[0] == null) {
            bufferImage = Image.createImage(192, 208);
            bufferGraphics = bufferImage.getGraphics();
            loadResource("/su", true, -1L);
            sprites[1] = new Sprite();
            sprites[1].load(readResourceChunk(1), 0);
            sprites[1].prepareFrames(0, 0, -1, -1);
            sprites[0] = new Sprite();
            sprites[0].load(readResourceChunk(0), 0);
            sprites[0].prepareFrames(0, 0, -1, -1);
            frameCounter = 0;
        }

        if (frameCounter >= 24) {
            setTextBlob(RESOURCE_ID_TEXT, readResourceChunk(3), resourceChunks[4]);
            hintText = getText(0);
            Sprite.rawData = readResourceChunk(5);
            sprites[0] = null;
            setScreen(2);
        }
    }

    private static void drawIntro() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, 208);

        sprites[0].drawFrame(0, 88, 104, 0);
        // The clip's left edge moves 6 pixels per frame and its width shrinks to match, so less of
        // frame 1 is shown each frame.
        screenGraphics.setClip(6 * frameCounter, 89, 176 - 6 * frameCounter, 33);
        sprites[0].drawFrame(1, 88, 104, 0);
        screenGraphics.setClip(0, 0, 176, 208);

        // Example: frameCounter 13 gives animation frame (13 >> 1) % 6 = 0.
        sprites[0].drawAnimFrame(0, (frameCounter >> 1) % 6, 6 * frameCounter, 117, 0);

        if (frameCounter < sprites[0].getAnimLength(1)) {
            sprites[0].drawAnimFrame(1, frameCounter, 88, 117, 0);
        }
    }

    private static void initWorld() {
        for (int i = 0; i < hitActors.length; i++) {
            hitActors[i] = null;
        }

        Actor.clearAll(true);
        dirtyFlags = -1;
        stopAllSounds();
        onMapScreen = true;
        overlayVisible = false;
        mapHunter.posX = hunterMapX;
        mapHunter.posY = hunterMapY;
        Actor.animalKills = 0;
        Actor.hostileKills = 0;

        for (Actor node = actorListHead; node != null; node = node.nextNode) {
            node.reset();
        }

        if (partner != null) {
            partner.setState(0);
            partner.target = null;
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

    public static void enterSceneFromMap() {
        onMapScreen = false;
        // This saves mapHunter's world position. initWorld restores it from hunterMapX and
        // hunterMapY, because mapHunter is moved to a screen spot further down.
        hunterMapX = mapHunter.posX;
        hunterMapY = mapHunter.posY;

        byte tile = roomAt(hunterMapX, hunterMapY);
        currentPlace = null;

        for (Actor node = actorListHead; node != null; node = node.nextNode) {
            // 173056 is 416 squared. The first kind-26 node inside that range replaces the tile
            // taken from the map with its path[33].
            if (node.type == 26 && scaledDistanceSquared(node.posX, node.posY, mapHunter.posX, mapHunter.posY) < 173056L) {
                currentPlace = node;
                currentPlace.inScene = true;
                tile = (byte) currentPlace.params[33];
                break;
            }
        }

        if (currentMission == 0 && missionStep == 7) {
            tile = 0;
        }

        // phase is path[28] * 64. The multiply runs before each divide so integer division loses
        // less. Example: path[28] = 3 gives phase 192; with a speed term of 10, cameraPixelX = 10 * 192 /
        // 512 = 3.
        int phase = mapHunter.params[28] * 0x100 / 4;
        cameraPixelX = Actor.laneHalfWidth[2] * 2 / Actor.laneParallaxX(2) * (phase & 0x1ff) / 0x200;

        // cameraPixelX is scaled by 256 to match the shifted position units used elsewhere, such as 0x500.
        camFixedX = cameraPixelX << 8;
        cameraPixelY = 0;
        camFixedY = 0;

        loadRoom(tile);

        for (Actor node = actorListHead; node != null; node = node.nextNode) {
            if (node.type == 2 || node.type == 17 || node.type == 26) {
                long dist;
                if ((dist = scaledDistanceSquared(node.posX, node.posY, mapHunter.posX, mapHunter.posY)) < 173056L) {
                    node.inScene = true;
                    node.placeInScene(phase);
                } else {
                    node.inScene = false;
                }
            }

            if (node.inScene && node.params != null) {
                node.posX = node.toScreenX(node.params[0]);
                node.posY = node.toScreenY(node.params[1]);
            }
        }

        // mapHunter is placed as a screen marker, mirrored to x = 171 when facingSide is 1 or
        // when viewMirrored is set.
        mapHunter.posX = 5;
        mapHunter.posY = 187;

        if (facingSide == 1 || viewMirrored) {
            mapHunter.posX = 176 - mapHunter.posX;
        }

        refreshWeather();
        mapKeyBlink = false;

        // Moves up to weaponPickups[currentWeapon] from the reserve into colorBuffer to reach the default.
        // Example: default 10, buffer 4, max 3 gives spent = 3, buffer 7 and max 0.
        int spent;
        if ((spent = clipSizes[currentWeapon] - clipAmmo[currentWeapon]) > reserveAmmo[currentWeapon]) {
            spent = reserveAmmo[currentWeapon];
        }

        clipAmmo[currentWeapon] += spent;
        reserveAmmo[currentWeapon] -= spent;
        tick();
    }

    private static void updateMap() {
        frameCounter++;

        if (currentMission != -1) {
            missionTime++;
        }

        if (missionTime % 8 == 0) {
            bufferDirtyFlags |= 2;
        }

        if (needsFullRedraw()) {
            // 12288 sets bits 12 and 13.
            dirtyFlags |= 12288;
        }

        if (currentMission != -1) {
            checkPauseKey();
        }

        int target;
        if (campaignHunt) {
            target = levelDefinitions[currentHunt][12] + levelDefinitions[currentHunt][13] + levelDefinitions[currentHunt][11];
        } else {
            target = 10;
        }

        int lane;
        // The fill stops early when chooseLane returns -1. On screen 3, bit 1 of the lane is
        // cleared.
        while (Actor.smallAnimalCount + Actor.bigAnimalCount < target && (lane = chooseLane(2)) != -1) {
            if (currentScene() == 3) {
                lane &= -3;
            }

            Actor actor = spawnActor(2, -1, -1, lane);

            // The position is drawn again until it falls outside the 173056 range of mapHunter.
            // If no point in the box qualifies, this loop never ends.
            do {
                actor.posX = randomInRange(0x500, 0xab00);
                actor.posY = randomInRange(0x1a00, 0xb000);
            } while (scaledDistanceSquared(actor.posX, actor.posY, mapHunter.posX, mapHunter.posY) < 173056L);

            actor.inScene = false;
            actor.reset();
        }

        if (currentRegion != 0) {
            int limit;
            if (campaignHunt) {
                limit = levelDefinitions[currentHunt][14];
            } else {
                limit = 4;
            }

            // This loop ends only once Actor.guardCount reaches limit.
            while (Actor.hostileCount < limit) {
                Actor actor = spawnActor(17, -1, -1, 0);

                do {
                    actor.posX = randomInRange(0x500, 0xab00);
                    actor.posY = randomInRange(0x1a00, 0xb000);
                } while (scaledDistanceSquared(actor.posX, actor.posY, mapHunter.posX, mapHunter.posY) < 173056L);

                actor.inScene = false;
                actor.reset();
            }
        }

        // 0x14020 tests key bits 5, 14 and 16.
        if ((keysPressed & 0x14020) != 0 && mapAllowed && !overlayVisible && (animalInRange || placeInRange) && messagePhase == 0 && currentMission != -1 && missionEndCountdown < 0) {
            buttonStates[0] = (mapHunter.posX - 6656 - 0) / 5;
            buttonStates[1] = (mapHunter.posY - 6656 - 5376) / 5;
            buttonStates[2] = (45056 - (mapHunter.posX + 6656)) / 5;
            buttonStates[3] = (46336 - (mapHunter.posY + 6656)) / 5;
            buttonStates[0] = buttonStates[0] < 0 ? 0 : buttonStates[0];
            buttonStates[1] = buttonStates[1] < 0 ? 0 : buttonStates[1];
            // bounds[2] and bounds[3] are built from the already clamped bounds[0] and bounds[1],
            // so these four lines must stay in this order. Example: posX 20000 gives bounds[0] =
            // (20000 - 6656) / 5 = 2668 and a raw bounds[2] = (45056 - 26656) / 5 = 3680, stored
            // as 2668 + 3680 = 6348.
            buttonStates[2] = buttonStates[2] < 0 ? 0 : buttonStates[0] + buttonStates[2];
            buttonStates[3] = buttonStates[3] < 0 ? 0 : buttonStates[1] + buttonStates[3];
            mapZoomFrame = 0;
            overlayVisible = true;
            // On the frame the overlay opens, actors do not step and HUD updates are skipped.
            return;
        }

        placeInRange = false;

        if (!overlayVisible) {
            if (currentMission != -1 && missionEndCountdown < 0) {
                mapHunter.step();

                // gameMode is tested on every pass, so a step that changes gameMode ends the walk
                // partway through the list.
                for (Actor node = actorListHead; node != null && gameMode == 13; node = node.nextNode) {
                    node.step();
                }
            }

            updateMission();
        } else {
            // The test reads the value before the increment, so the overlay stays up for 16 frames
            // before the camera is rebuilt.
            if (mapZoomFrame++ >= 15) {
                mapZoomFrame = 0;
                overlayVisible = false;
                enterSceneFromMap();
                setScreen(14);
            }
        }

        updateHud();
        updateLetterbox();
        updateTextReveal();
    }

    /**
     * Render the playing screen: header, tile map, footer legend, the light
     * around the hero and all actors. Static parts are drawn into the
     * off-screen buffer when one exists and then copied to the screen.
     */
    private static void renderWorld() {
        Graphics previousGraphics = screenGraphics;
        if (bufferImage != null) {
            screenGraphics = bufferGraphics;
            Sprite.setGraphics(screenGraphics);
        } else if (gameMode != 12 || (dirtyFlags & 0x3000) != 0) {
            bufferDirtyFlags |= 0x800;
            dirtyFlags |= 0x3000;
        }
        if (gameMode != 14) {
            setClipRegion(screenGraphics, 0, 0, 176, 208);
        }
        if ((bufferDirtyFlags & 2) != 0) {
            // -16777216 is opaque black.
            screenGraphics.setColor(-16777216);
            screenGraphics.fillRect(0, 0, 176, 19);
            drawSeparator(screenGraphics, 19, -40928, -1129114);
            drawTimer(screenGraphics);
            drawMoney();
            bufferDirtyFlags &= ~2;
        }
        int x = 0;
        int y = 21;
        if ((bufferDirtyFlags & 0x800) != 0) {
            setClipRegion(screenGraphics, 0, 0, 176, 208);
            for (int row = 0; row < mapHeight; row++) {
                for (int col = 0; col < mapWidth; col++) {
                    mapTileSprite.drawFrame(tileMap[row * mapWidth + col] & 0xff, x, y, 0);
                    if (shadowImage != null) {
                        screenGraphics.drawImage(shadowImage, x, y, 0);
                    }
                    x += 16;
                }
                y += 16;
                // Back to column 0 for the next row.
                x -= mapWidth * 16;
            }
            bufferDirtyFlags &= ~0x800;
        }
        if ((bufferDirtyFlags & 1) != 0) {
            screenGraphics.setColor(-16777216);
            screenGraphics.fillRect(0, 183, 176, 25);
            drawSeparator(screenGraphics, 181, -1129114, -40928);
            // Key legend in the footer, not shown on screen 15.
            if (gameMode != 15) {
                bodyFont.drawString(getText(233), 38, 194, 6);
                sprites[26].drawFrame(15, 33, 194, 0);
                bodyFont.drawString(getText(234), 106, 194, 6);
                sprites[26].drawFrame(16, 101, 194, 0);
                bodyFont.drawString(getText(235), 38, 203, 6);
                sprites[26].drawFrame(13, 33, 203, 0);
                bodyFont.drawString(getText(236), 106, 203, 6);
                sprites[26].drawFrame(14, 101, 203, 0);
            }
            bufferDirtyFlags &= ~1;
        }
        // The buffer is finished. Drawing goes back to the real screen before the copy and the
        // per-frame passes.
        if (bufferImage != null) {
            screenGraphics = previousGraphics;
            Sprite.setGraphics(screenGraphics);
        }
        if ((dirtyFlags & 0x3000) != 0 && bufferImage != null) {
            setClipRegion(screenGraphics, 0, 0, 176, 208);
            screenGraphics.drawImage(bufferImage, 0, 0, 0);
        }
        if ((dirtyFlags & 0x1000) != 0) {
            // Redraw only the tiles under the 58x58 square around the hero.
            heroRedrawBox[0] = (mapHunter.posX >> 8) - 29;
            heroRedrawBox[1] = (mapHunter.posY >> 8) - 29;
            heroRedrawBox[2] = (mapHunter.posX >> 8) + 29;
            heroRedrawBox[3] = (mapHunter.posY >> 8) + 29;
            setClipRegion(screenGraphics, heroRedrawBox[0], heroRedrawBox[1], 58, 58);
            int tileX = 0;
            int tileY = 21;
            for (int row = 0; row < mapHeight; row++) {
                for (int col = 0; col < mapWidth; col++) {
                    // The tile box is {left, top, right, bottom}, the same layout as clipRect.
                    if (Actor.intersects(new int[]{tileX, tileY, tileX + 16, tileY + 16}, heroRedrawBox)) {
                        mapTileSprite.drawFrame(tileMap[row * mapWidth + col] & 0xff, tileX, tileY, 0);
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
            int heroX = mapHunter.posX >> 8;
            int heroY = mapHunter.posY >> 8;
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
            animalInRange = false;
            for (Actor actor = actorListHead; actor != null; actor = actor.nextNode) {
                actor.drawOnMap();
            }
            if (gameMode != 14) {
                mapHunter.drawOnMap();
            }
            // frameCounter & 2 blinks the hint, on for two frames and off for two. A y above 32256
            // (pixel 126) moves the text to the top so it does not cover the hero.
            if (animalInRange && mapAllowed && (frameCounter & 2) != 0 && !overlayVisible) {
                headerFont.setPalette(4);
                headerFont.drawString(getText(237), 88, mapHunter.posY > 32256 ? 36 : 166, 3);
            } else if (placeInRange && mapAllowed && (frameCounter & 2) != 0 && !overlayVisible) {
                headerFont.setPalette(4);
                headerFont.drawString(getText(238), 88, mapHunter.posY > 32256 ? 36 : 166, 3);
            }
            if (overlayVisible && gameMode == 13) {
                // Red and white alternate every two ticks while bonusTimer2 is above 5; otherwise
                // the frame is white.
                screenGraphics.setColor(mapZoomFrame > 5 && (mapZoomFrame & 2) != 0 ? 16711680 : 16777215);
                if (mapZoomFrame > 5) {
                    // 6656 is 26 pixels in fixed point, so the 52x52 square is centred on the
                    // hero.
                    screenGraphics.drawRect(mapHunter.posX - 6656 >> 8, mapHunter.posY - 6656 >> 8, 52, 52);
                } else {
                    // At bonusTimer2 0 this is the whole play area, 176x160 at y 21. Each step
                    // shrinks it by zoomSteps/256 pixels per side.
                    screenGraphics.drawRect(0 + (mapZoomFrame * buttonStates[0] >> 8),
                            21 + (mapZoomFrame * buttonStates[1] >> 8),
                            176 - (mapZoomFrame * buttonStates[2] >> 8),
                            160 - (mapZoomFrame * buttonStates[3] >> 8));
                }
            }
            dirtyFlags &= ~0x2000;
        }
        setClipRegion(screenGraphics, 0, 0, 176, 208);
        if (hasMenuIcon()) {
            sprites[1].drawFrame(0, 2, 206, 0);
        }
        drawLetterbox();
        if ((dirtyFlags & 0x400) != 0) {
            drawMessagePanel();
            dirtyFlags &= ~0x400;
        }
        drawMessages();
        drawMessageFill();
    }

    // Wipe between the game and the menu: frame 10 swaps the screens (or
    // loads the pending level), frame 21 finishes on the new screen.
    private static void updateTransition() {
        frameCounter++;
        // If roomLoadPending is set (enterRoom sets it), the pending level loads and the visible side
        // stays. Otherwise the wipe just swaps sides.
        if (frameCounter == 10) {
            if (!roomLoadPending) {
                overlayVisible = !overlayVisible;
            } else {
                loadRoom(pendingRoom);
                roomLoadPending = false;
            }
            if (overlayVisible) {
                // All bits set forces every part of the game screen to repaint after the swap.
                bufferDirtyFlags |= 0xffffffff;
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
        if (currentMission == 0) {
            updateMission();
        }
        updateLetterbox();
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
            render();
        }
        setClipRegion(screenGraphics, 0, 0, 176, 208);
        screenGraphics.setColor(-16777216);
        screenGraphics.fillRect(0, 0, 176, wipeY);
        screenGraphics.fillRect(0, 0, wipeX, 208);
        screenGraphics.fillRect(0, 208 - wipeY, 176, wipeY);
        screenGraphics.fillRect(176 - wipeX, 0, wipeX, 208);
        drawLetterbox();
    }

    // ── Tile collision ────────────────────────────────────────────────────

    private static byte roomAt(int px, int py) {
        // The map's pixel origin is (0,21), matching renderWorld. Any point whose row*width+col
        // falls outside the map returns 0. tileRoomIds is indexed by tile id, so it needs an
        // entry for every id used in tileMap.
        int tileX = ((px >> 8) - 0) / 16;
        int tileY = ((py >> 8) - 21) / 16;
        int index = tileY * mapWidth + tileX;
        if (index >= 0 && index < mapWidth * mapHeight) {
            return (byte) (tileRoomIds[tileMap[index] & 0xff] & 0xff);
        }
        return 0;
    }

    // ── Spawn ─────────────────────────────────────────────────────────────

    private static int chooseLane(int laneMode) {
        int[] laneCounts = new int[4];
        for (Actor actor = actorListHead; actor != null; actor = actor.nextNode) {
            if (actor.type == 2) {
                laneCounts[actor.getLane()]++;
            }
        }
        // Only laneMode 2 chooses a lane; -1 means no spawn.
        if (laneMode == 2) {
            if (campaignHunt) {
                // Balanced spawns fill lane 1 first, then lanes 2 and 3 together (reported as 3),
                // then lane 0. Each lane fills up to its cap in otherTable[morphCol], and -1 is
                // returned when all are full.
                if (laneCounts[1] < levelDefinitions[currentHunt][12]) {
                    return 1;
                }
                if (laneCounts[2] + laneCounts[3] < levelDefinitions[currentHunt][13]) {
                    return 3;
                }
                if (laneCounts[0] < levelDefinitions[currentHunt][11]) {
                    return 0;
                }
                return -1;
            }
            return nextRandomPositive(4);
        }
        return -1;
    }

    /**
     * The level is loaded only at frame 10 of the transition on screen 14, once the screen is
     * covered.
     */
    private static void enterRoom(int levelId) {
        if (campBait != null) {
            campBait.setSpeed(0);
        }
        setScreen(14);
        roomLoadPending = true;
        pendingRoom = levelId;
    }

    private static void handleStatsKeys() {
        if (messagePhase == 0) {
            if ((keysPressed & 0x14020) != 0) {
                message = null;
                resetLevel();
                return;
            }
            if ((keysPressed & 0x8000) != 0) {
                pushState();
                setScreen(15);
                setMenu(quitConfirmPage, 2);
                return;
            }
        } else {
            updateTextReveal();
        }
    }

    private static void drawStats() {
        render();
        if (messagePhase != 0) {
            return;
        }

        drawMenuPanel(screenGraphics, 0, 104, 13, 13, 120);

        int y = 62;
        drawStatRowById(y, 252, "" + shotCount); y += 12;
        // Guards against count 0. With 20 in total and 5 left, this shows 75%.
        int pct = shotCount != 0 ? (shotCount - missCount) * 100 / shotCount : 0;
        drawStatRowById(y, 187, "" + pct + "%"); y += 12;
        drawStatRowById(y, 256, formatMoney(huntMoney)); y += 12;
        drawStatRowById(y, 173, "" + bestWaveKills); y += 12;
        drawStatRowById(y, 174, formatMoney(bestGalleryScore));
    }

    // ── Level / game flow ─────────────────────────────────────────────────

    private static void updateGallery() {
        if (currentWaveKills > bestWaveKills) {
            bestWaveKills = currentWaveKills;
        }
        // A win is checked first, so reaching the target and the miss limit in the same tick
        // counts as a win. Only a win saves.
        if (huntMoney >= collectTarget) {
            if (huntMoney >= bestGalleryScore) {
                bestGalleryScore = huntMoney;
            }
            galleryLevel++;
            openMessage(195, 104, 38, 7);
            saveGameData();
            setScreen(25);
        } else if (missionTime >= stageTime) {
            openMessage(196, 104, 38, 7);
            setScreen(25);
        }
        // dialogFlag is tested before the post-decrement, so fever ends on the tick it reads 0.
        // resetWave then clears feverMode and sets dialogFlag to 120, so the next test also runs
        // this tick and leaves it at 119.
        if (feverMode && apCount-- == 0) {
            resetWave();
            addFloatText(getText(170), 88, 104, 1, 24, true);
        }
        if (!feverMode && apCount-- <= 0) {
            // Turn two random free actors into pickups aimed at a free peer
            // of the same lane.
            for (int pick = 0; pick < 2; pick++) {
                // Draws random actors until one has neither 0x200 nor 0x800 set, at most five
                // times. attempts must still be above 0 for the pick to go ahead.
                int attempts = 5;
                int idx;
                do {
                    idx = nextRandomPositive(laneObjectCount);
                    attempts--;
                } while (((laneObjects[idx].flags & 0x200) != 0 || (laneObjects[idx].flags & 0x800) != 0) && attempts > 0);
                if (attempts > 0) {
                    int peer1 = -1;
                    int peer2 = -1;
                    for (int i = 0; i < laneObjectCount; i++) {
                        if ((laneObjects[i].flags & 0x200) == 0 && (laneObjects[i].flags & 0x800) == 0 && i != idx
                                && laneObjects[i].params[6] == laneObjects[idx].params[6]) {
                            if (peer1 != -1) {
                                peer2 = i;
                                break;
                            }
                            peer1 = i;
                        }
                    }
                    // With no free peer in the lane the whole method returns. That skips the
                    // dialogFlag reload and the huntMoney countdown, so the pickup is tried again
                    // next tick.
                    if (peer1 == -1) {
                        return;
                    }
                    // With only one peer, both choices land on it.
                    if (peer2 == -1) {
                        peer2 = peer1;
                    }
                    short[] payload = {-1, -1, (short) (laneObjects[idx].params[0] >> 8),
                            (short) ((laneObjects[idx].params[1] >> 8) + 1), 39,
                            -1, -1, -1, 0, 0, 7, (short) laneObjects[idx].params[6]};
                    new Actor(payload);
                    // The code treats newestActor as the actor just constructed. It takes data[14]
                    // from the actor it replaces.
                    newestActor.params[14] = laneObjects[idx].params[14];
                    recycleActor(idx);
                    newestActor.setDirection(newestActor.params[13], newestActor.mirrored);
                    int recipient = nextRandomPositive(100) < 50 ? peer1 : peer2;
                    newestActor.partner = laneObjects[recipient];
                    // 0x800 keeps both actors out of later picks until releaseActor clears it.
                    laneObjects[idx].flags |= 0x800;
                    laneObjects[recipient].flags |= 0x800;
                }
            }
            apCount = 120;
        } else if (spawnTimer-- <= 0) {
            for (int copy = 0; copy < 2; copy++) {
                int slot;
                if (timeLimitMax <= 0) {
                    // Finds the first actor with 0x400 set and 0x800 clear; if none is found the
                    // slot is -1.
                    for (slot = 0; slot < laneObjectCount
                            && ((laneObjects[slot].flags & 0x400) == 0 || (laneObjects[slot].flags & 0x800) != 0); slot++) {
                    }
                    if (slot == laneObjectCount) {
                        slot = -1;
                    }
                } else {
                    int attempts = 5;
                    do {
                        slot = nextRandomPositive(laneObjectCount);
                        attempts--;
                    } while (((laneObjects[slot].flags & 0x800) != 0 || (laneObjects[slot].flags & 0x100) != 0) && attempts > 0);
                    if (attempts <= 0) {
                        slot = -1;
                    }
                }
                if (slot != -1) {
                    int lane = laneObjects[slot].params[6];
                    short[] payload = {-1, -1, (short) (laneObjects[slot].params[0] >> 8),
                            (short) ((laneObjects[slot].params[1] >> 8) + 1), 39, -1,
                            -1, -1, 0, 0, 7, (short) lane};
                    Actor clone = new Actor(payload);
                    newestActor.params[14] = laneObjects[slot].params[14];
                    recycleActor(slot);
                    newestActor.setDirection(newestActor.params[13], newestActor.mirrored);
                    laneObjects[slot].flags |= 0x800;
                    // While huntMoney is 0 or less, one clone gets a chaser and the loop stops.
                    // For the next 240 ticks, picks are random instead.
                    if (timeLimitMax <= 0) {
                        // Send a chaser in from the screen edge opposite the clone.
                        int edgeX = (clone.flags & 1) == 0 ? 176 : 0;
                        short[] chaserPayload = {-1, -1, (short) (Actor.screenToWorldX(edgeX, lane) >> 8),
                                (short) (Actor.screenToWorldY(0, lane) >> 8), 43, -1, -1, -1,
                                0, 0, 8, (short) lane};
                        new Actor(chaserPayload);
                        newestActor.partner = clone;
                        clone.partner = newestActor;
                        timeLimitMax = 240;
                        break;
                    }
                }
            }
            spawnTimer = feverMode ? 2 : 40;
        }
        // Falls every tick that gets here, so it drops below 0 and turns the chaser path back on.
        timeLimitMax--;
    }

    /**
     * There is no bounds check, so laneObjects must have room for another entry.
     */
    private static void addActor(short[] spawnData) {
        laneObjects[laneObjectCount] = new Actor(spawnData);
        // Bit 0x10 of spawnData[9] spawns the actor disabled. Otherwise flag 4 is set, which
        // recycleActor clears only for enabled actors.
        if ((spawnData[9] & 0x10) != 0) {
            laneObjects[laneObjectCount].enabled = false;
        } else {
            laneObjects[laneObjectCount].flags |= 4;
        }
        laneObjectCount++;
    }

    public static void recycleActor(int index) {
        if (laneObjects[index].enabled) {
            laneObjects[index].flags &= ~4;
            laneObjects[index].setAnim(laneObjects[index].params[14] == 0 ? 24 : 11);
            laneObjects[index].mirrored = false;
        }
    }

    public static void releaseActor(int index) {
        laneObjects[index].setAnim(laneObjects[index].params[14] == 0 ? 25 : 12);
        laneObjects[index].mirrored = false;
        laneObjects[index].flags &= ~0x800;
    }

    public static int findNearestActor(int x, int y, int lane) {
        // 30976 is 176 squared. Only actors in the same lane that are strictly closer than that
        // count; otherwise the result is -1.
        int best = 30976;
        int found = -1;
        for (int i = 0; i < laneObjectCount; i++) {
            int distance = distanceSquared(x, y, laneObjects[i].posX, laneObjects[i].posY);
            if (distance < best && lane == laneObjects[i].params[6]) {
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
        int bonus = rewardValues[comboTier];
        currentWaveKills++;
        huntMoney += bonus;
        addFloatText(formatMoney(bonus), crosshair.posX, crosshair.posY, -4, 12, false);
        if (!feverMode) {
            if (comboTier == 2) {
                addFloatText(getText(166), 88, 104, 1, 24, true);
                fireCooldown = 512;
            } else if (comboTier == 4) {
                huntMoney += bonus;
                addFloatText(getText(168), 88, 104, 1, 24, true);
                stageTime += 80;
                bonusSpeed = 2;
            } else if (!feverMode && comboTier == 6) {
                addFloatText(getText(169), 88, 104, 1, 24, true);
                feverMode = true;
                spawnTimer = 2;
                apCount = 80;
            }
            // Caps the tier at the last entry of waveDelays.
            if (comboTier < rewardValues.length - 1) {
                comboTier++;
            }
        }
        raceProgress++;
    }

    private static void resetWave() {
        if (currentWaveKills > bestWaveKills) bestWaveKills = currentWaveKills;
        currentWaveKills = 0;
        comboTier = 0;
        fireCooldown = 256;
        bonusSpeed = 1;
        feverMode = false;
        spawnTimer = 40;
        apCount  = 120;
    }

    private static void endWave() {
        if (currentWaveKills > bestWaveKills) bestWaveKills = currentWaveKills;
        currentWaveKills = 0;
        // Losing a combo past tier 2 resets everything, fever included. Before that it only drops
        // back to tier 0.
        if (comboTier > 2) {
            resetWave();
            addFloatText(getText(172), 88, 104, 1, 24, true);
            return;
        }
        comboTier = 0;
    }

    private static void pushState() {
        // The stack index starts at -1 after clearStates, so the first push uses slot 0. No upper
        // bound is checked.
        menuDepth++;
        menuStackModes[menuDepth] = gameMode;
        menuStack[menuDepth] = currentMenu;
        menuStackSelections[menuDepth] = menuSelection;
        // The new screen starts with the selection on entry 1.
        previousSelection = 1;
        menuSelection = 1;
        frameCounter = 0;
    }

    private static void popState() {
        // Popping an empty stack does nothing.
        if (menuDepth < 0) return;
        setScreen(menuStackModes[menuDepth]);
        setMenu(menuStack[menuDepth], menuStackSelections[menuDepth]);
        menuDepth--;
    }

    private static void clearStates()                   { menuDepth = -1; }

    /** State-stack push + setMenu fresh-screen convenience. */
    private static void pushMenu(int[] d) {
        pushState();
        setMenu(d, 1);
        bufferDirtyFlags = ~0;
    }

    /**
     * Menu layout: [0] holds the title text id in its low 16 bits (58 means none), [1..length-3]
     * are entries, and the last two are rightSoftKeyTarget and leftSoftKeyTarget. Bit 0x20000 hides an entry and 0x80000
     * disables it.
     */
    private static void setMenu(int[] d, int action) {
        if (gameMode == 5 || gameMode == 15)
            bufferDirtyFlags = ~0;

        currentMenu = d;
        previousSelection = action;
        menuSelection = action;
        animationTick = 3;
        rowCount = 0;
        enabledRowCount = 0;
        // detail counts visible entries; subDetail counts those that are also enabled.
        for (int i = 1; i <= currentMenu.length - 3; i++) {
            if ((currentMenu[i] & 0x20000) == 0) {
                rowCount++;
                if ((currentMenu[i] & 0x80000) == 0) {
                    enabledRowCount++;
                }
            }
        }

        // Move the selection off hidden and disabled entries.
        if (enabledRowCount > 0) {
            // This loop needs at least one selectable entry, or it would never stop. It wraps from
            // the last entry back to 1.
            while ((currentMenu[menuSelection] & 0xa0000) != 0) {
                menuSelection++;
                previousSelection++;
                if (menuSelection > currentMenu.length - 3) {
                    menuSelection = 1;
                    previousSelection = 1;
                }
            }
        }
        rightSoftKeyTarget = currentMenu[currentMenu.length - 2];
        leftSoftKeyTarget = currentMenu[currentMenu.length - 1];
    }

    private static void clearHud() {
        screenGraphics.setColor(-16777216);
        screenGraphics.fillRect(0, 187, 176, 21);
    }

    // Labels 50-52 are shown as icons, 58 means no label.
    private static void drawSoftKeys(int subtitleText, int leftLabel) {
        // The body font is restored at the end so callers keep theirs.
        int previousFont = bodyFont.currentPalette;
        bodyFont.setPalette(2);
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
                bodyFont.drawString(getText(leftLabel), 1, 208, 36);
            }
        }
        int rightIcon = -1;
        if (subtitleText != 58) {
            switch (subtitleText) {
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
                bodyFont.drawString(getText(subtitleText), 175, 208, 40);
            }
        }
        bodyFont.setPalette(previousFont);
    }

    private static void drawMenuItems(int alignment) {
        // Alignment 8 gives a right column at 161, 4 a left column at 23, and anything else
        // centres at 88.
        int itemX = alignment == 8 ? 161 : alignment == 4 ? 23 : 88;
        // For example, 3 visible rows of height 10 with gap 2 give 34, so rows start at y 94,
        // centred on 111.
        int totalHeight = (rowCount - 1) * (headerFont.lineSpacing + headerFont.getLineHeight()) + headerFont.getLineHeight();
        // On screen 15 the title sits above the list and takes two lines plus a gap. Elsewhere it
        // is drawn at the top, at y 16.
        if ((currentMenu[0] & 0xffff) != 58 && gameMode == 15) {
            totalHeight += 2 * headerFont.getLineHeight() + headerFont.lineSpacing;
        }
        int itemY = 111 - totalHeight / 2;
        if ((currentMenu[0] & 0xffff) != 58) {
            if (gameMode == 15) {
                headerFont.setPalette(4);
                headerFont.drawString(getMenuEntryText(currentMenu[0] & 0xffff), 88, itemY, 17);
                itemY += 2 * headerFont.getLineHeight() + headerFont.lineSpacing;
            } else {
                String title = getMenuEntryText(currentMenu[0] & 0xffff);
                headerFont.setPalette(3);
                headerFont.drawString(title.toUpperCase(), 88, 16, 3);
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
                headerFont.setPalette(font);
                headerFont.drawString(getMenuEntryText(entry & 0xffff), itemX,
                        itemY + row * (headerFont.lineSpacing + headerFont.getLineHeight()),
                        alignment == 8 ? 24 : alignment == 4 ? 20 : 17);
                row++;
            }
        }
    }

    /**
     * Draws the selected menu row over the already drawn page. widthMode picks x and is also the
     * horizontal part of the text anchor: 8 right-aligns at 161, 4 left-aligns at 23, and anything
     * else centres at 88, half of the 176 pixel width.
     */
    private static void drawSelectedMenuRow(int widthMode) {
        if (enabledRowCount <= 0) {
            return;
        }
        int x = widthMode == 8 ? 161 : widthMode == 4 ? 23 : 88;
        int offsetY = 0;
        // Height of rowCount rows, with spacing only between rows. For example, 3 rows of height
        // 10 with spacing 2 give 2 * 12 + 10 = 34.
        int menuHeight = (rowCount - 1) * (headerFont.lineSpacing + headerFont.getLineHeight()) + headerFont.getLineHeight();
        // On the panel layout (flowerMode 15), every page except 58 reserves two extra lines above
        // the rows, which pushes the block down.
        if ((currentMenu[0] & 0xffff) != 58 && gameMode == 15) {
            menuHeight += 2 * headerFont.getLineHeight() + headerFont.lineSpacing;
            offsetY = 0 + (2 * headerFont.getLineHeight() + headerFont.lineSpacing);
        }
        // 111 is the middle of the content area from y 36 to 187, so the block is centred there. A
        // 34 pixel block starts at 94.
        int startY = offsetY + (111 - menuHeight / 2);
        // Index 0 of a menu holds the page id and the last two entries hold the soft key targets,
        // so selectable rows are 1 to length - 3.
        int current = currentMenu[menuSelection];
        // Starts at the array index and ends as the row's visible position.
        int realFieldCount = menuSelection;
        // rows flagged 0x20000 are hidden and take no space
        for (int acount = 1; acount < menuSelection; acount++) {
            if ((currentMenu[acount] & 0x20000) != 0) {
                realFieldCount--;
            }
        }
        // The selected row is drawn at its visible position, not at its array index.
        int rowY = startY + (realFieldCount - 1) * (headerFont.lineSpacing + headerFont.getLineHeight());
        String string = getMenuEntryText(current & 0xffff);
        getMenuEntryText(currentMenu[previousSelection] & 0xffff);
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
        headerFont.setPalette(color);
        headerFont.drawString(string, x, rowY, widthMode == 8 ? 24 : widthMode == 4 ? 20 : 17);
        // Only the emptyRow page shows an extra line under a disabled selection, and it indexes
        // pageLevels from row 2.
        if (currentMenu == extrasMenu) {
            int extraY = startY + (extrasMenu.length - 3 + 2) * (headerFont.lineSpacing + headerFont.getLineHeight());
            if ((currentMenu[menuSelection] & 0x10000) != 0) {
                String priceText = getText(366) + " " + formatMoney(bonusGameUnlockScores[menuSelection - 2]);
                headerFont.setPalette(7);
                headerFont.wrapText(priceText, 166);
                headerFont.drawWrappedText(priceText, null, 166 / 2, extraY, 0, -1, widthMode == 8 ? 24 : widthMode == 4 ? 20 : 17);
            }
        }
        drawMenuSoftKeys(screenGraphics);
    }

    /**
     * Entry 46 shows the sound setting next to its label, so its text follows audioReady on every
     * draw.
     */
    private static String getMenuEntryText(int value) {
        if (value == 46) {
            return getText(46) + ": " + (soundEnabled ? getText(48) : getText(49));
        }
        return getText(value);
    }

    /**
     * Takes the soft key targets from the last two menu entries. When the selected row is
     * disabled, target 51 (which confirms the row) becomes 58, which handleNavigation treats as no
     * action.
     */
    private static void drawMenuSoftKeys(Graphics g) {
        rightSoftKeyTarget = currentMenu[currentMenu.length - 2];
        leftSoftKeyTarget = currentMenu[currentMenu.length - 1];
        if ((currentMenu[menuSelection] & 0x10000) != 0) {
            if (rightSoftKeyTarget == 51) {
                rightSoftKeyTarget = 58;
            }
            if (leftSoftKeyTarget == 51) {
                leftSoftKeyTarget = 58;
            }
        }
        drawSoftKeys(rightSoftKeyTarget, leftSoftKeyTarget);
    }

    private static void handleNavigation() {
        // While a confirmation is pending, all keys are ignored. After 3 ticks the selected row is
        // opened.
        if (delayTicks > 0) {
            delayTicks--;
            if (delayTicks == 0) {
                goToPage(currentMenu[menuSelection]);
            }
            return;
        }
        if (enabledRowCount > 0) {
            if ((keysPressed & 0x404) != 0) { // move selection up
                // previousSelection keeps the old selection so the soft keys are redrawn only when the
                // selection changed.
                previousSelection = menuSelection;
                // Wraps around and skips rows with 0x20000 or 0x80000 set. A menu needs at least
                // one row without these bits, or this loop never ends.
                do {
                    menuSelection--;
                    if (menuSelection <= 0) {
                        menuSelection = currentMenu.length - 3;
                    }
                } while ((currentMenu[menuSelection] & 0xa0000) != 0);
                animationTick = 0;
            } else if ((keysPressed & 0x900) != 0) { // move selection down
                previousSelection = menuSelection;
                do {
                    menuSelection++;
                    if (menuSelection > currentMenu.length - 3) {
                        menuSelection = 1;
                    }
                } while ((currentMenu[menuSelection] & 0xa0000) != 0);
                animationTick = 0;
            }
            if (previousSelection != menuSelection) {
                drawMenuSoftKeys(screenGraphics);
            }
        }
        // The soft keys act even when no rows are shown. A target of 58 means the key does
        // nothing.
        if ((keysPressed & 0x8000) != 0) { // right soft key
            if (rightSoftKeyTarget != 58) {
                goToPage(rightSoftKeyTarget);
                return;
            }
        } else if ((keysPressed & 0x10000) != 0) { // left soft key
            if (leftSoftKeyTarget != 58) {
                goToPage(leftSoftKeyTarget);
                return;
            }
        } else if ((keysPressed & 0x4020) != 0 && (currentMenu[menuSelection] & 0x10000) == 0 && enabledRowCount > 0) {
            delayTicks = 3;
        }
    }

    /**
     * Leaves the menus for screen 2 after the game state is reset and saved.
     */
    private static void exitToLoader(boolean resetItem) {
        resetEntities(false);
        releaseStageSprites();
        clearTextBlob(RESOURCE_ID_TEXT);
        saveGameData();
        frameCounter = -1;
        bonusTimer2 = 0;
        if (resetItem) {
            menuDepth = 0;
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
                pushMenu(quitConfirmPage);
                menuSelection = 2;
                return;
            case 2:
                // Rows 2 and 3 start disabled. Bit 0 of currentLevel enables row 2 and bit 1
                // enables row 3.
                pushMenu(extrasMenu);
                currentMenu[2] |= 0x10000;
                currentMenu[3] |= 0x10000;
                if ((unlockedBonusGames & 1) != 0) {
                    currentMenu[2] &= ~0x10000;
                }
                if ((unlockedBonusGames & 2) != 0) {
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
                if (huntStates[lastHunt] == 2) {
                    currentHunt = lastHunt + 1;
                    if (currentHunt < 15 && huntStates[currentHunt] != 1) {
                        lastHunt = currentHunt;
                    } else {
                        currentHunt = lastHunt;
                    }
                } else {
                    currentHunt = lastHunt;
                }
                campaignHunt = true;
                // There are five levels per chapter, so level 7 is in chapter 1.
                currentRegion = currentHunt / 5;
                slidePanelY = 37;
                setMode(levelDefinitions[currentHunt][0]);
                setScreen(10);
                return;
            case 4:
                // On the options page this entry breaks to the shared start code at the end of the
                // method. It also sets fillCount so entry 335 later starts directly.
                if (currentMenu == targetRangePromptPage) {
                    rangeRound = 1;
                    break;
                }
                stopAllSounds();
                pushState();
                setScreen(6);
                // Only the first time, gameOverPage is opened with title 20 over screen 5.
                if (!tutorialAsked) {
                    tutorialAsked = true;
                    tutorialPromptPage[0] = 20;
                    pushMenu(tutorialPromptPage);
                    setScreen(5);
                    return;
                }
                return;
            case 5:
                tutorialPromptPage[0] = 21;
                pushMenu(tutorialPromptPage);
                menuSelection = 2;
                return;
            case 6:
                pushState();
                filledSlots = countFilledSlots();
                selectLastImprovedRecord();
                setScreen(26);
                return;
            case 7:
                stopAllSounds();
                pushState();
                setScreen(23);
                if (!tutorialAsked) {
                    tutorialAsked = true;
                    tutorialPromptPage[0] = 20;
                    pushMenu(tutorialPromptPage);
                    setScreen(5);
                    return;
                }
                return;
            case 9:
                pushMenu(optionsPage);
                newRecordSlot = -1;
                return;
            case 10:
                pushState();
                startTextView(10, 319, 7);
                return;
            case 11:
                pushState();
                initHelpPaging();
                return;
            case 12:
                pushMenu(exitConfirmPage);
                menuSelection = 2;
                return;
            case 13:
                resetInput();
                popState();
                dirtyFlags = -1;
                return;
            case 14:
                pushMenu(restartConfirmPage);
                menuSelection = 2;
                return;
            // Entries 24 and 25 act differently on each page. The page currently open decides the
            // action.
            case 24:
                if (currentMenu == galleryPromptPage) {
                    pushState();
                    campaignHunt = false;
                    currentRegion = 1;
                    setMode(22);
                    setScreen(10);
                    return;
                }
                if (currentMenu == soundPromptPage) {
                    soundEnabled = true;
                    headerFont.setPalette(0);
                    setScreen(4);
                    queueSound(0);
                    return;
                }
                if (currentMenu == restartConfirmPage) {
                    popState();
                    popState();
                    resetLevel();
                    return;
                }
                if (currentMenu == exitConfirmPage) {
                    saveGameData();
                    setScreen(0);
                    return;
                }
                if (currentMenu == quitConfirmPage) {
                    if (menuStackModes[menuDepth] != 16 && menuStackModes[menuDepth] != 25) {
                        summaryPending = currentScene() == 19;
                    } else {
                        summaryPending = true;
                    }
                    // computeUnlocks runs only with missionWon set, and missionWon is cleared straight
                    // after.
                    if (summaryPending) {
                        missionWon = true;
                        computeUnlocks();
                        missionWon = false;
                    }
                    exitToLoader(true);
                    previousMission = -1;
                    return;
                }
                if (currentMenu == resetConfirmPage) {
                    resetGameState();
                    saveGameData();
                    popState();
                    return;
                }
                if (currentMenu == tutorialPromptPage) {
                    tutorialAsked = true;
                    campaignHunt = true;
                    currentHunt = 0;
                    currentRegion = 0;
                    setMode(0);
                    setScreen(10);
                    return;
                }
                return;
            case 25:
                if (currentMenu == galleryPromptPage) {
                    galleryLevel = 0;
                    pushState();
                    campaignHunt = false;
                    currentRegion = 1;
                    setMode(22);
                    setScreen(10);
                    return;
                }
                if (currentMenu != quitConfirmPage) {
                    if (currentMenu == soundPromptPage) {
                        soundEnabled = false;
                        headerFont.setPalette(0);
                        setScreen(4);
                        return;
                    }
                    if (currentMenu == tutorialPromptPage) {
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
                summaryPhase = 3;
                return;
            case 38:
                pushMenu(soundSettingsPage);
                return;
            case 39:
                pushMenu(resetConfirmPage);
                menuSelection = 2;
                return;
            case 46:
                // Forces a full redraw so the sound label from getMenuEntryText shows the new setting.
                soundEnabled = !soundEnabled;
                if (!soundEnabled) {
                    stopAllSounds();
                } else {
                    queueSound(-2);
                }
                bufferDirtyFlags = -1;
                return;
            case 50:
                if (currentMenu == soundSettingsPage) {
                    saveGameData();
                }
                setInputDelay(2);
                popState();
                return;
            case 51:
                // A soft key confirm uses the same 3 tick delay as the fire key.
                if (enabledRowCount > 0) {
                    delayTicks = 3;
                    return;
                }
                return;
            case 335:
                stopAllSounds();
                if (rangeRound == 1) {
                    pushState();
                    campaignHunt = false;
                    currentRegion = 0;
                    setMode(18);
                    setScreen(10);
                    return;
                }
                pushMenu(targetRangePromptPage);
                return;
            case 336:
                stopAllSounds();
                if (galleryLevel != 0) {
                    pushMenu(galleryPromptPage);
                    return;
                }
                pushState();
                campaignHunt = false;
                currentRegion = 1;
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
        campaignHunt = false;
        currentRegion = 0;
        setMode(18);
        previousMission = currentMission;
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
        drawSeparator(g, 36 + menuBottom, -1129114, -40928);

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
            int endY   = 36 + menuBottom;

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

    private static void updateMenu() {
        animationTick++;
        handleNavigation();
    }

    /**
     * Draws a band of panelHeight centred on y: border lines and optional solid strips at top and
     * bottom, inner lines, and the body between them. For rowCount 3, drawMenu passes 91, so
     * offset is 45 and the body is 91 - 13 - 13 - 4 = 61 pixels high.
     */
    private static void drawMenuPanel(Graphics g, int x, int y, int rectOffset1, int rectOffset2, int panelHeight) {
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
        bodyFont.setPalette(0);
        if (leftLabel != null) {
            bodyFont.drawString(leftLabel, 3, y + panelHeight / 2 - 3, 36);
        }
        // rightLabel is right-aligned at x 173 (anchor 40 is RIGHT | BOTTOM).
        if (rightLabel != null) {
            bodyFont.drawString(rightLabel, 173, y + panelHeight / 2 - 3, 40);
        }
    }

    /**
     * lineSpacing is 2 only for menu drawing and is restored at the end, so other text keeps its
     * own spacing.
     */
    private static void drawPauseMenu() {
        Graphics localGraphics = screenGraphics;
        int originalSpacing = headerFont.lineSpacing;
        headerFont.lineSpacing = 2;
        // On a full redraw, the game scene is drawn first as the backdrop, and then the bottom
        // strip is cleared again.
        if (bufferDirtyFlags != 0) {
            if (onMapScreen) {
                dirtyFlags |= 0x3000;
                renderWorld();
            } else {
                dirtyFlags |= -1;
                render();
            }
            setClipRegion(localGraphics, 0, 0, 176, 208);
            localGraphics.setColor(-16777216);
            localGraphics.fillRect(0, 36 + 151, 176, 208 - 187);
        }
        drawMenu();
        headerFont.lineSpacing = originalSpacing;
    }

    private static void drawMenu() {
        // slide sets -1, and the first render turns it into 0.
        if (frameCounter == -1) {
            frameCounter = 0;
        }
        Graphics previousGraphics = screenGraphics;
        // On layout 5 with a buffer, the static part is drawn into the buffer only when dirty, and
        // bufferImage is drawn every frame. Otherwise the static part is redrawn in full
        // every frame.
        if (gameMode == 5 && bufferGraphics != null) {
            screenGraphics = bufferGraphics;
            Sprite.setGraphics(bufferGraphics);
        } else {
            bufferDirtyFlags = -1;
        }
        if (bufferDirtyFlags != 0) {
            setClipRegion(screenGraphics, 0, 0, 176, 208);
            if (gameMode == 15) {
                drawMenuPanel(screenGraphics, 0, 111, 13, 13, (rowCount + 4) * 13);
            } else {
                drawBackground(screenGraphics);
            }
            drawMenuItems(1);
            bufferDirtyFlags = 0;
        }
        // screenGraphics and Sprite's target must be restored here, before the header is drawn.
        screenGraphics = previousGraphics;
        Sprite.setGraphics(screenGraphics);
        if (gameMode == 5 && bufferImage != null) {
            screenGraphics.setClip(0, 0, 176, 208);
            screenGraphics.drawImage(bufferImage, 0, 0, 20);
        }
        drawSelectedMenuRow(1);
        if (currentMenu == mainMenu) {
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
        bufferDirtyFlags = -1;
        dirtyFlags = -1;

        switch (index) {
            case 1:
                // unlock every level of the current chapter
                unlockedRegions = -1;
                unlockedBonusGames = 3;
                // For the 5 levels of the current chapter, locked levels (1) become 0 and all
                // others become 2.
                for (int i = 0; i < 15; i++) {
                    if (i / 5 == currentRegion) {
                        if (huntStates[i] == 1) {
                            huntStates[i] = 0;
                        } else {
                            huntStates[i] = 2;
                        }
                    }
                }
                // 31 sets the five low bits.
                unlockedWeapons = 31;
                weaponMask = 31;
                break;
            default:
                break;
        }
    }

    /**
     * The left soft key (0x10000) opens the pause menu on screen 15 and then clears input.
     */
    private static void checkPauseKey() {
        if ((keysDown & 0x10000) != 0) {
            pushState();
            setScreen(15);
            setMenu(pauseMenu, 1);
            resetInput();
        }
    }

    /**
     * Advances the tutorial on each confirm key press. The left soft key opens the pause menu instead.
     */
    private static void updateMessageScreen() {
        if ((keysPressed & 0x10000) != 0) {
            pushState();
            setScreen(15);
            setMenu(pauseMenu, 1);
            resetInput();
            return;
        }
        if ((keysPressed & 0x4920) != 0) {
            // A negative step (set at steps 160 and 161) or a back request returns to screen
            // returnScreen.
            if (messageStep < 0 || backRequested) {
                messagePhase = 4;
                setScreen(returnScreen);
                backRequested = false;
                return;
            }
            // messageStep is advanced before the switch, so the cases match the step being entered.
            // Steps without a case only show their text below.
            messageStep++;
            message = null;
            switch (messageStep) {
                case 62:
                    setMissionStep(0);
                    return;
                case 64:
                    setMissionStep(8);
                    return;
                case 65:
                    setMissionStep(1);
                    return;
                case 67:
                    setMissionStep(2);
                    return;
                case 71:
                    setMissionStep(3);
                    return;
                case 72:
                    setMissionStep(4);
                    return;
                case 73:
                    setMissionStep(5);
                    return;
                case 74:
                case 75:
                    setMissionStep(6);
                    return;
                case 77:
                case 78:
                    setMissionStep(7);
                    return;
                case 80:
                    mapAllowed = true;
                    setMissionStep(7);
                    return;
                case 81:
                    setMissionStep(9);
                    return;
                case 82:
                    setMissionStep(10);
                    return;
                case 83:
                    // Step 83 skips on to 84 and shows that step's text.
                    messageStep++;
                    break;
                case 87:
                    setMissionStep(11);
                    return;
                case 88:
                    mapAllowed = true;
                    setMissionStep(12);
                    return;
                case 89:
                    setMissionStep(-1);
                    scheduleTransition(true, 202, 16);
                    return;
                case 90:
                    setScreen(14);
                    return;
                case 91:
                    setMissionStep(-1);
                    scheduleTransition(true, 202, 16);
                    return;
                case 93:
                    currentWeapon = 1;
                    setMissionStep(15);
                    return;
                case 94:
                    setMissionStep(-1);
                    return;
                case 96:
                    setMissionStep(20);
                    setScreen(14);
                    return;
                case 98:
                    setMissionStep(21);
                    return;
                case 99:
                case 100:
                case 101:
                    setMissionStep(21);
                    return;
                case 102:
                case 104:
                case 106:
                    setMissionStep(22);
                    return;
                case 108:
                    setMissionStep(23);
                    if (currentPlace != null) {
                        currentPlace.reset();
                    }
                    return;
                case 110:
                    setMissionStep(24);
                    return;
                case 113:
                    setMissionStep(30);
                    return;
                case 115:
                    setMissionStep(-1);
                    scheduleTransition(true, 202, 8);
                    return;
                case 116:
                    setMissionStep(-1);
                    scheduleTransition(false, 203, 8);
                    return;
                case 119:
                    if (missionStep != 39) {
                        returnScreen = 14;
                    }
                    setMissionStep(39);
                    return;
                case 120:
                    setMissionStep(40);
                    return;
                case 121:
                    setMissionStep(42);
                    return;
                case 123:
                    setMissionStep(43);
                    return;
                case 125:
                    setMissionStep(-1);
                    scheduleTransition(true, 202, 16);
                    return;
                case 129:
                    setMissionStep(60);
                    setScreen(14);
                    return;
                case 130:
                    setMissionStep(-1);
                    scheduleTransition(true, 202, 16);
                    return;
                case 131:
                    setMissionStep(-1);
                    scheduleTransition(false, 203, 16);
                    return;
                case 132:
                case 144:
                case 146:
                case 154:
                    setMissionStep(60);
                    return;
                case 133:
                    setMissionStep(-1);
                    scheduleTransition(true, 202, 16);
                    return;
                case 134:
                    setMissionStep(-1);
                    scheduleTransition(false, 203, 16);
                    return;
                case 135:
                    setMissionStep(50);
                    setScreen(14);
                    return;
                case 136:
                case 137:
                    setMissionStep(50);
                    return;
                case 139:
                    setMissionStep(51);
                    return;
                case 140:
                    setMissionStep(-1);
                    scheduleTransition(true, 202, 16);
                    return;
                case 141:
                    setMissionStep(-1);
                    scheduleTransition(false, 203, 16);
                    return;
                case 149:
                    setMissionStep(60);
                    setScreen(14);
                    return;
                case 150:
                    setMissionStep(60);
                    scheduleTransition(true, 202, 16);
                    return;
                case 159:
                    setMissionStep(-1);
                    setScreen(14);
                    return;
                case 160:
                    messageStep = -1;
                    setMissionStep(52);
                    return;
                case 161:
                    messageStep = -1;
                    setMissionStep(53);
                    return;
                case 164:
                    setMissionStep(-1);
                    scheduleTransition(true, 202, 16);
                    return;
                case 165:
                    setMissionStep(-1);
                    scheduleTransition(false, 165, 16);
                    return;
                case 177:
                    setMissionStep(60);
                    return;
                case 178:
                    setMissionStep(-1);
                    scheduleTransition(true, 202, 16);
                    return;
                case 181:
                    setMissionStep(60);
                    return;
                case 182:
                    setMissionStep(-1);
                    scheduleTransition(true, 202, 16);
                    return;
                case 184:
                    setMissionStep(-1);
                    scheduleTransition(false, 203, 16);
                    return;
                case 185:
                    setMissionStep(-1);
                    scheduleTransition(true, 202, 16);
                    return;
                case 198:
                    setMissionStep(-1);
                    return;
                default:
                    break;
            }
        }
        // Text is drawn only when no message is set. The boss and normal scenes mark different
        // dirty bits.
        if (message == null) {
            if (onMapScreen) {
                dirtyFlags |= 0x3000;
            } else {
                dirtyFlags |= 0x200;
            }
            openMessage(messageStep, returnScreen == 13 ? 180 : 186, 38, 268);
        }
        updateTextReveal();
        updateLetterbox();
        // The boss is updated only on screen 11.
        if (returnScreen == 11) {
            updateActors();
        }
        updateCamera();
        dirtyFlags |= 0x202;
        frameCounter++;
    }

    /**
     * Screen 13 uses the alternate scene, matching the text position that updateMessageScreen picks for
     * it.
     */
    private static void drawMessageScreen() {
        if (returnScreen == 13) {
            renderWorld();
            return;
        }
        render();
    }

  
  /** Ticks spent in the current state */
  
  /** Ticks elapsed in the current mission */
  
  /** Ticks until the mission ends; -1 when no end is pending */
  
  /** Per difficulty; column 3 is the mission time limit */
  
  /** Id of the message shown by the next screen */
  
  /** Head of the linked actor list */
  
  /** Most recently spawned actor */

  /**
   * This switches the game state, resetting per-state counters or actors for the new state.
   * Unlisted states change only the state and the screen.
   */
  private static void setMissionStep(int newState) {
    switch (newState) {
      case 0:
        frameCounter = 0;
        break;
      case 1:
      case 2:
      case 3:
      case 5:
      case 6:
      case 7:
        frameCounter = 0;
        break;
      case 4:
        enterRoom(3);
        returnScreen = 14;
        break;
      case 9:
        partner.active = false;
        break;
      case 10:
        carryingItem = false;
        attackerUnit.setAnim(3);
        cameraMode = 0;
        break;
      case 11:
        activeWeather = 2;
        dirtyFlags |= 0x4000;
        // Leaving this state drops the hero, last spawn and subject references, so later code must
        // handle them being null.
        partner = null;
        newestActor = null;
        attackerUnit = null;
        break;
      case 30:
      case 32:
      case 33:
        spawnTimer = 24;
        break;
      case 42:
        campBait.active = true;
        campBait.setFacing(0);
        campBait.setSpeed(0);
        // Positions use 8 fractional bits. 10240 is 40 << 8, placing the actor 40 units left of
        // the leader. Subtraction binds tighter than the shift, so the second line is (spawnPos[0]
        // - 1) << 8.
        campBait.params[0] = currentPlace.params[0] - 10240;
        campBait.params[1] = Actor.baseLines[0] - 1 << 8;
        campBait.update();
        // update() runs first so that sprite and activeFlags are current before the last frame is
        // chosen.
        campBait.animFrame = campBait.sprite.getAnimLength(campBait.animIndex) - 1;
        campBait.setAnimState(7, false);
        campBait.resetPhysics();
        apCount = 24;
        break;
      case 50:
        frameCounter = 0;
        break;
      case 51:
        if (attackerUnit == null) {
          mapAllowed = false;
        }
        frameCounter = 0;
        break;
      case 71:
        frameCounter = 0;
        break;
      default:
        break;
    }
    // The state is assigned only after the switch, so a case that calls enterMode() still sees the
    // old state. setScreen then uses stateScreen, which case 4 has already set to 14.
    missionStep = newState;
    setScreen(returnScreen);
  }

  /**
   * This runs once per tick. It handles a pending mission end, then a delayed screen change, then
   * the current mission's logic.
   */
  private static void updateMission() {
    // mission end countdown
    if (missionEndCountdown != -1 && missionEndCountdown-- == 0) {
      if (missionEndText > 0) {
        openMessage(missionEndText, 104, 38, missionWon ? 519 : 7);
      }
      queueSound(missionWon ? 2 : 3);
      if (currentMission != 0) {
        // Mission 19 never records an achievement or commits a best slot. Other missions mark the
        // achievement only when missionWon is set.
        if (missionWon && currentHunt >= 0 && currentMission != 19) {
          huntStates[currentHunt] = 2;
        }
        if (currentHunt >= 0 && currentMission != 19) {
          commitBestSlot();
        }
        computeUnlocks();
      }
      // Mission 13 is excluded so that case 13 can later return to the mission that was running
      // before it.
      if (currentMission != 13) {
        previousMission = currentMission;
      }
      currentMission = -1;
      reloading = false;
      dirtyFlags |= 8;
      if (!missionWon) {
        rightLabel = getText(25);
        leftLabel = getText(24);
      }
    }
    // delayed screen change
    if (screenChangeDelay > 0) {
      screenChangeDelay--;
      if (screenChangeDelay == 0) {
        setScreen(pendingScreen);
        pendingScreen = -1;
      }
      // While a delayed screen change is counting down, the whole mission update is skipped. That
      // includes the time-limit and shared failure checks at the end.
      return;
    }
    switch (currentMission) {
      case -1:
        if (messagePhase == 0) {
          if (!missionWon) {
            rightLabel = getText(25);
            leftLabel = getText(24);
          }
          if ((keysPressed & 0x8000) != 0 || missionWon) {
            // won, or lost and not tried again: the summary
            summaryPending = true;
            exitToLoader(false);
            return;
          }
          if ((keysPressed & 0x14020) != 0) {
            currentMission = previousMission;
            resetLevel();
            return;
          }
        }
        // All dirty bits are set, so everything is redrawn every tick while no mission runs.
        dirtyFlags |= 0xffffffff;
        break;
      case 0:
        updateTutorialMission();
        break;
      case 1:
        updateBossCapture();
        break;
      case 2:
        checkVictory();
        break;
      case 3:
        updateGuardPhase();
        break;
      case 4:
        updateSpawns();
        break;
      case 5:
        if (cleanKills[0] >= 5 && missionEndCountdown < 0) {
          messageStep = 129;
          scheduleScreen(12, 24);
        }
        // Column 3 of difficultyTable is the time limit in ticks, compared with frame.
        if (missionTime >= levelDefinitions[currentHunt][3] && missionEndCountdown < 0) {
          messageStep = 130;
          setScreen(12);
        }
        break;
      case 7:
        updateFinale();
        // If updateFinale scheduled a screen change, the shared failure check is skipped this
        // tick.
        if (screenChangeDelay > 0) {
          return;
        }
        break;
      case 9:
        if (huntPoints >= 681) {
          messageStep = 149;
          scheduleScreen(12, 24);
          return;
        }
        if (missionTime >= levelDefinitions[currentHunt][3]) {
          scheduleTransition(false, 150, 16);
          return;
        }
        break;
      case 10:
        updateStageLogic();
        break;
      case 11:
        if (missionEndCountdown < 0) {
          if (missionTime >= levelDefinitions[currentHunt][3]) {
            messageStep = 184;
            setScreen(12);
            break;
          }
          if (Actor.hostileCount < 1 && missionTime % 80 == 0) {
            spawnActor(17, -1, 0, 0);
          }
        }
        break;
      case 13:
        if (Actor.partnerDog.arrived) {
          // cameraMode works as a step marker here. The value 1 means the camera has reached 0.
          // Each of the first five ticks moves the actor 768 (3 << 8) in slot 1, 15 units in all.
          if (cameraMode != 1) {
            if (absolute(Actor.partnerDog.posX - 88) > 10) {
              if (cameraMode != 2) {
                startTweenToSprite(Actor.partnerDog, -1);
              }
            } else if (cameraMode != 2) {
              if (absolute(cameraPixelY - 0) > 1) {
                beginTween(camFixedX, 0, 5);
                frameCounter = 0;
              } else {
                cameraMode = 1;
                Actor.partnerDog.active = true;
              }
            } else if (frameCounter < 5) {
              Actor.partnerDog.params[1] -= 768;
            }
          }
        } else {
          if (cameraMode == 1) {
            frameCounter = 0;
            beginTween(camFixedX, 0, 5);
          }
          if (frameCounter < 5) {
            // The actor moves back by the same five steps of 768, then the previous mission
            // resumes.
            Actor.partnerDog.params[1] += 768;
          } else {
            timeLimitMax = 0;
            currentMission = previousMission;
          }
        }
        frameCounter++;
        break;
      case 17:
        if (huntProgress[0] == 3 && missionEndCountdown < 0) {
          messageStep = 90;
          scheduleScreen(12, 16);
        }
        // Here a time limit of 0 or less means the mission has no time limit.
        if (levelDefinitions[currentHunt][3] > 0 && missionTime >= levelDefinitions[currentHunt][3]) {
          scheduleTransition(false, 91, 16);
          return;
        }
        break;
      case 18:
        updateTargetRange();
        break;
      case 19:
        if (missionTime > 2400 && missionEndCountdown < 0) {
          scheduleTransition(true, 202, 16);
        }
        break;
      case 21:
        updateAttackPhase();
        break;
      case 22:
        updateGallery();
        break;
      case 23:
        if (cleanKills[0] >= 5 && missionEndCountdown < 0) {
          messageStep = 177;
          setScreen(12);
          break;
        }
        if (missionTime >= levelDefinitions[currentHunt][3] && missionEndCountdown < 0) {
          scheduleTransition(false, 215, 16);
        }
        break;
      case 24:
        if (huntProgress[2] >= 3 && missionEndCountdown < 0) {
          messageStep = 181;
          setScreen(12);
          break;
        }
        if (missionTime >= levelDefinitions[currentHunt][3] && missionEndCountdown < 0) {
          messageStep = 183;
          setScreen(12);
          break;
        }
        if (isOutOfAmmo() && missionEndCountdown < 0) {
          messageStep = 182;
          setScreen(12);
        }
        break;
      default:
        break;
    }
    // This failure check is shared by all missions. It is skipped while an end is already pending,
    // when getPhase() is 24, and when no mission runs.
    if (isOutOfAmmo() && missionEndCountdown < 0 && currentScene() != 24 && currentMission != -1) {
      scheduleTransition(false, 214, 16);
    }
  }

  private static void updateBossCapture() {
    switch (missionStep) {
      case 30:
      case 32:
      case 33:
        if (Actor.deliveredActor != null && Actor.deliveredActor.type == 2) {
          // Each delivery is counted once because deliveredActor is cleared afterwards. A value
          // below 59 in slot 16 counts as a young animal; the third one fails the mission
          // (message 115 leads to 116). A finer one moves to the next state, and the third wins
          // (message 113 leads through 114 to 115).
          if (Actor.deliveredActor.params[16] < 59) {
            captureCount++;
            if (captureCount == 3) {
              messageStep = 115;
              scheduleScreen(12, 24);
            }
            Actor.deliveredActor = null;
            break;
          }
          deaths++;
          switch (deaths) {
            case 1:
              setMissionStep(32);
              break;
            case 2:
              setMissionStep(33);
              break;
            case 3:
              messageStep = 113;
              scheduleScreen(12, 24);
              break;
            default:
              break;
          }
          Actor.deliveredActor = null;
        }
        break;
      default:
        break;
    }
    if (missionTime >= levelDefinitions[currentHunt][3] && missionEndCountdown < 0) {
      scheduleTransition(false, 215, 16);
    }
  }

  private static void checkVictory() {
    // The hit target is tested first, so reaching 10 hits on the last tick still wins.
    if (levelDefinitions[currentHunt][3] - missionTime <= 0 || huntProgress[1] >= 10) {
      if (huntProgress[1] >= 10) {
        scheduleTransition(true, 202, 16);
        return;
      }
      scheduleTransition(false, 203, 16);
    }
  }

  private static void updateGuardPhase() {
    switch (missionStep) {
      case 20:
        guardWarningShown = false;
        if (gameMode == 13) {
          setScreen(12);
        }
        break;
      case 21:
        if (partner.state == 5) {
          if (flushedGame == null) {
            spawnActor(2, Actor.screenToWorldX(-20, partner.params[6]), partner.params[6], 3);
            flushedGame = newestActor;
            flushedGame.setAnim(6);
            partner.partner = flushedGame;
            Actor.linkPending = false;
            flushedGame.partner = partner;
            flushedGame.params[22] = 1;
            flushedGame.params[16] = 113;
            flushedGame.params[20] = 1;
            flushedGame.params[21] = 2500;
            flushedGame.params[34] = 1;
            flushedGame.team = 0;
            Actor.capturedCount++;
          }
        } else if (flushedGame == null && gameMode == 11 && Actor.capturedCount != 0 && --bonusTimer2 <= 0) {
          messageStep = 99;
          setScreen(12);
          bonusTimer2 = 240;
        }
        if (flushedGame == null && missionComplete) {
          messageStep = 100;
          missionComplete = false;
          setScreen(12);
        }
        if (targetedActor != null && targetedActor.type == 2 && targetedActor != flushedGame) {
          if (!guardWarningShown && aimOnTarget && (actionFlags & 0xf) == 0) {
            messageStep = 98;
            setScreen(12);
            guardWarningShown = true;
            // These early returns skip this tick's time-limit check.
            return;
          }
          if (shotHit && targetedActor.state == Actor.DEAD) {
            messageStep = 100;
            setScreen(12);
            return;
          }
        }
        if (flushedGame != null && flushedGame.params[23] > 0) {
          if (flushedGame.params[17] > 0) {
            flushedGame.setAnim(7);
          } else {
            mapAllowed = false;
            messageStep = 106;
            scheduleScreen(12, 8);
          }
        }
        if (flushedGame != null && flushedGame.state == Actor.HURT) {
          if (flushedGame.params[23] > 0) {
            flushedGame.params[23] = 0;
            if (flushedGame.params[17] > 50) {
              messageStep = 102;
            } else {
              messageStep = 104;
            }
          } else {
            messageStep = 101;
          }
          scheduleScreen(12, 16);
        }
        break;
      case 22:
        if (gameMode != 13 && flushedGame != null && flushedGame.arrived) {
          // This is a direct assignment rather than setMissionStep, so frameCounter keeps running.
          missionStep = 21;
        }
        break;
      case 23:
        mapAllowed = false;
        if (flushedGame == Actor.deliveredActor) {
          messageStep = 108;
          scheduleScreen(12, 24);
        }
        break;
      default:
        break;
    }
    if (gameMode == 11 && missionStep == 24) {
      scheduleTransition(true, 202, 16);
      return;
    }
    if (missionTime >= levelDefinitions[currentHunt][3] && missionEndCountdown < 0) {
      scheduleTransition(false, 215, 16);
    }
  }

  private static void updateTutorialMission() {
    // On screen 14 only state 7 with message 80 proceeds. Every other state waits.
    if (gameMode == 14 && (missionStep != 7 || messageStep != 80)) {
      return;
    }
    switch (missionStep) {
      case 0:
        {
          Actor marker = findActorById(35);
          if (attackerUnit == null) {
            spawnActor(2, marker.params[0], 1, 0);
            newestActor.turnAround();
            newestActor.setAnim(1);
            newestActor.frameDelay = Integer.MAX_VALUE;
            // slots aliases enemyUnit.stateSlots, so both slot 17 and slot 18 are set to 4.
            int[] slots = newestActor.params;
            newestActor.params[18] = 4;
            slots[17] = 4;
            attackerUnit = newestActor;
          }
          targetMarker = marker;
          if (absolute(marker.posX - 88) < 88) {
            startTweenToSprite(marker, 4);
            setInputDelay(8);
            scheduleScreen(12, 8);
          }
          break;
        }
      case 1:
        if (attackerUnit != null && attackerUnit.state == Actor.DEAD) {
          attackerUnit = null;
          messageStep = 65;
          scheduleScreen(12, 8);
        } else if (spawnTimer < 0 && (attackerUnit == null || !attackerUnit.arrived)) {
          spawnTimer = 24;
        } else {
          spawnTimer--;
        }
        if (attackerUnit != null && attackerUnit.state == Actor.ESCAPED) {
          targetMarker = null;
        }
        break;
      case 2:
        if (cleanKills[0] != 0) {
          attackerUnit = null;
          targetMarker = null;
          scheduleScreen(12, 16);
          break;
        }
        if (frameCounter >= 120 && partner.state != 1) {
          setScreen(12);
          messageStep = 66;
        }
        break;
      case 3:
        if (currentWeapon == 1) {
          scheduleScreen(12, 8);
        }
        break;
      case 4:
        if (gameMode == 11 && currentRoom == 3) {
          int index = findSpawnPoint(0);
          short cell = triggerZones[index][3];
          huntProgress[1] = 0;
          startTweenToPoint(spawnPointX(index), spawnPointY(index), Actor.laneParallaxX(cell), Actor.laneParallaxY(cell), 4);
          scheduleScreen(12, 24);
          frameCounter = 0;
        }
        break;
      case 5:
        if (huntProgress[1] > 0) {
          scheduleScreen(12, 16);
        }
        break;
      case 6:
        if (!mapAllowed) {
          if (frameCounter >= 24) {
            mapAllowed = true;
            setScreen(12);
          }
          break;
        }
        if (gameMode == 13) {
          mapAllowed = false;
          scheduleScreen(12, 24);
        }
        break;
      case 7:
        // This runs only on every 16th tick, when the low four bits of frameCounter are 15.
        if ((frameCounter & 0xf) == 15 && gameMode == 13) {
          for (Actor actor = actorListHead; actor != null; actor = actor.nextNode) {
            if (actor.type == 2) {
              int trailPos = actor.trailIndex;
              if (messageStep == 77) {
                // walk the ten trail points, looking for one close to the cursor
                int step = 0;
                // The trail is a ring of 10 points starting at trailIndex. A negative x marks an
                // unused point. 173056 is 416 squared, which avoids a square root. The break
                // leaves only the while loop, so the remaining actors are still checked.
                while (step < 10) {
                  if (actor.trailX[trailPos] >= 0
                      && scaledDistanceSquared(actor.trailX[trailPos] << 8, actor.trailY[trailPos] << 8, mapHunter.posX, mapHunter.posY) < 173056L) {
                    scheduleScreen(12, 8);
                    break;
                  }
                  step++;
                  trailPos = (trailPos + 1) % 10;
                }
              }
            }
          }
          if ((messageStep == 77 || messageStep == 78) && animalInRange) {
            scheduleScreen(12, 8);
            messageStep = 78;
          }
        }
        if (messageStep == 80) {
          if (gameMode == 14 && cameraMode != 1) {
            cameraPixelX = 352;
            // camFixedX keeps positions shifted left by 8. Here 352 << 8 = 90112.
            camFixedX = cameraPixelX << 8;
            cameraMode = 1;
            attackerUnit = null;
            currentWeapon = 0;
            clipAmmo[0] = clipSizes[0];
            // keep only the first active actor of type 2 in the scene (the others stay on the map)
            for (Actor actor = actorListHead; actor != null; actor = actor.nextNode) {
              if (actor.type == 2 && actor.active && actor.inScene) {
                if (attackerUnit == null) {
                  attackerUnit = actor;
                } else {
                  actor.active = false;
                  Actor.capturedCount--;
                }
              }
            }
            if (attackerUnit != null) {
              attackerUnit.params[0] = attackerUnit.toWorldX(-44);
              attackerUnit.flags &= ~1;
              attackerUnit.setAnim(14);
              attackerUnit.frameDelay = Integer.MAX_VALUE;
              updateCamera();
            }
          }
          if (gameMode == 11) {
            mapAllowed = false;
            scheduleScreen(12, 24);
          }
        }
        break;
      case 8:
        if (attackerUnit != null && attackerUnit.arrived) {
          if (partner.state == 5) {
            setScreen(12);
            break;
          }
          if (shotFired && targetedActor != null && targetedActor.type == 2) {
            partner.alert();
          }
          break;
        }
        if (attackerUnit != null) {
          attackerUnit.frameDelay = attackerUnit.lifeTime + 16;
          attackerUnit.params[22] = 0;
          Actor.deliveredActor = attackerUnit;
          attackerUnit = null;
          huntProgress[0]--;
          frameCounter = 0;
          break;
        }
        if (frameCounter >= 24) {
          partner.setAnim(0);
          missionStep = 0;
        }
        break;
      case 9:
        if (gameMode == 11 && scopeOn) {
          if (attackerUnit != null) {
            attackerUnit.setAnim(6);
          }
          setMissionStep(13);
          setInputDelay(80);
        }
        break;
      case 10:
        if (attackerUnit != null) {
          if (attackerUnit.state == Actor.DEAD) {
            attackerUnit.frameDelay = 8;
            messageStep = 83;
            scheduleScreen(12, 8);
          }
          if (attackerUnit.state != Actor.ESCAPED && attackerUnit.state != Actor.GONE) {
            break;
          }
          objectiveCount--;
          attackerUnit.setAnim(7);
          scheduleScreen(12, 8);
        }
        break;
      case 11:
        if (newestActor != null && newestActor.type == 2) {
          attackerUnit = newestActor;
          scheduleScreen(12, 8);
        }
        break;
      case 12:
        if (huntProgress[0] >= objectiveCount) {
          attackerUnit = null;
          scheduleScreen(12, 8);
        }
        break;
      case 13:
        if (attackerUnit != null && absolute(attackerUnit.posX - 88) < 10) {
          inputDelay = 0;
          attackerUnit.setAnim(14);
          attackerUnit.frameDelay = Integer.MAX_VALUE;
          carryingItem = true;
          scheduleScreen(12, 8);
        }
        break;
      default:
        break;
    }
    // A state other than 1 or 7 that lasts more than 48 ticks is forced onward and messageStep is
    // decremented. State 4 is re-entered through setMissionStep, which repeats enterMode(3) and screen
    // 14.
    if (frameCounter > 48 && missionStep != 1 && missionStep != 7) {
      if (missionStep == 4) {
        setMissionStep(4);
      } else {
        setScreen(12);
      }
      messageStep--;
    }
  }

  /**
   * This is the spawn mission. It checks win or lose against currentRegion, animates the bounce and
   * keeps four actors spawned.
   */
  private static void updateSpawns() {
    // Nothing runs here once an end is pending, so a result is only reported once.
    if (missionEndCountdown != -1) {
      return;
    }
    int messageId = -1;
    boolean won = false;
    if (currentRegion == 0) {
      if (huntProgress[0] >= 10) {
        messageId = 202;
        won = true;
      } else if (missionTime >= levelDefinitions[currentHunt][3]) {
        messageId = 216;
      }
    } else if (currentRegion == 1) {
      if (huntProgress[0] >= 10) {
        messageId = 132;
      } else if (missionTime >= levelDefinitions[currentHunt][3]) {
        messageId = 133;
      }
    } else if (currentRegion == 2) {
      if (huntProgress[0] >= 15) {
        messageId = 202;
        won = true;
      } else if (missionTime >= levelDefinitions[currentHunt][3]) {
        messageId = 216;
      }
    }
    if (messageId != -1) {
      // Once a result is known, the mission ends only after the camera is at rest. Difficulty 1
      // shows a message screen instead of finishing the mission.
      if (camVelX == 0) {
        if (currentRegion == 1) {
          messageStep = messageId;
          setScreen(12);
          return;
        }
        scheduleTransition(won, messageId, 0);
        return;
      }
      // slide back to rest before the mission ends
      camVelX -= (viewMirrored ? -1 : 1) * 256 / 8;
      if (!viewMirrored && camVelX < 0 || viewMirrored && camVelX > 0) {
        camVelX = 0;
      }
      return;
    }
    // This is a bounce from an impulse of 4 that halves while rising. Offsets go -4, -6, -7. Then
    // the velocity falls by one each tick: -6, -4, -1, +3. The next bounce waits until lastDir
    // passes.
    if (bounceVelocity > 0) {
      bounceOffset -= bounceVelocity;
      bounceVelocity >>= 1;
    } else if (bounceOffset < 0) {
      bounceVelocity--;
      bounceOffset -= bounceVelocity;
    } else if (savedCheckpointId - missionTime < 0) {
      bounceOffset = 0;
      savedCheckpointId = missionTime + 40 + randomInRange(0, 5) * 8;
      bounceVelocity = 4;
    }
    // This loop ends only once spawnActor raises smallAnimalCount + bigAnimalCount, keeping four such
    // actors alive. The first argument is 0 for 65% of spawns. In the flags, bit 1 is set 10% of
    // the time and bit 0 50% of the time.
    while (Actor.smallAnimalCount + Actor.bigAnimalCount < 4) {
      spawnActor(2, -1, nextRandomPositive(100) < 65 ? 0 : 1, (nextRandomPositive(100) < 10 ? 1 : 0) << 1 | (nextRandomPositive(100) < 50 ? 1 : 0));
      newestActor.setAnim(6);
      if (viewMirrored) {
        newestActor.turnAround();
      }
    }
  }

  private static void updateAttackPhase() {
    // This reminder repeats every 240 ticks while attempts remain. Resetting frameCounter restarts
    // the interval.
    if (frameCounter >= 240 && missionStep < 53 && currentMission != 13 && currentMission != -1 && missionEndCountdown < 0 && targetHealth > 0) {
      messageStep = 159;
      setScreen(12);
      frameCounter = 0;
    }
    if (currentRoom == 4 && missionStep < 53 && currentMission != -1 && missionEndCountdown < 0 && currentPlace != null && gameMode == 11) {
      messageStep = 160;
      setScreen(12);
      mapAllowed = false;
    } else if (currentRoom == 4 && currentPlace != null && gameMode == 11 && missionStep >= 0 && currentMission != -1 && missionEndCountdown < 0 && (frameCounter & 0xf) == 0 && missionStep < 56) {
      Actor actor;
      // look for an active actor of type 17 in this scene (the ones left on the night map do not count)
      for (actor = actorListHead; actor != null && (!actor.active || !actor.inScene || actor.type != 17); actor = actor.nextNode) {}
      if (actor == null) {
        int leftSide = nextRandomPositive(100) < 50 ? 1 : 0;
        // The spawn is placed two thirds of the view width to one side of the leader, in 8-bit
        // fixed point. For example, a width of 176 gives 117 << 8. state++ counts spawns, and
        // spawning stops once state reaches 56.
        spawnActor(17, currentPlace.params[0] + (leftSide != 0 ? -1 : 1) * (Actor.viewSize[0] * 2 / 3 << 8), 0, 0);
        newestActor.params[19] = 1;
        newestActor.params[17] = 120;
        if (leftSide != 0) {
          newestActor.turnAround();
        }
        attackerUnit = newestActor;
        attackerUnit.activate();
        missionStep++;
      }
    }
    if (missionStep >= 56 && currentMission != -1 && attackerUnit != null && !attackerUnit.arrived) {
      attackerUnit = null;
      messageStep = 163;
      scheduleScreen(12, 8);
      return;
    }
    if (missionTime >= levelDefinitions[currentHunt][3]) {
      scheduleTransition(false, 165, 8);
      return;
    }
    // Both running out of time and the leader's slot 17 dropping to 0 or below end with message
    // 165.
    if (currentPlace != null && currentPlace.params[17] <= 0) {
      scheduleTransition(false, 165, 8);
    }
  }

  private static void updateFinale() {
    switch (missionStep) {
      case 50:
        if (frameCounter >= 120) {
          messageStep = 135;
          setScreen(12);
        }
        break;
      case 51:
        // The subject is spawned only after 40 ticks in this state.
        if (attackerUnit == null && frameCounter >= 40) {
          // Here the return value of spawnActor is used directly as the new subject.
          attackerUnit = spawnActor(17, -1, 0, 0);
          attackerUnit.team = 1;
          Actor.spawnedCount++;
          mapAllowed = true;
          break;
        }
        if (attackerUnit != null) {
          if (attackerUnit.state == Actor.DYING) {
            messageStep = 139;
            scheduleScreen(12, 24);
            break;
          }
          if (attackerUnit.params[23] > 0 && attackerUnit.params[17] > 0) {
            attackerUnit.params[23] = 0;
            if (attackerUnit.params[6] == 0) {
              attackerUnit.setAnim(3);
              attackerUnit.params[11] = 14334;
              setInputDelay(8);
            }
          }
        }
        break;
      default:
        break;
    }
    if (missionTime >= levelDefinitions[currentHunt][3]) {
      scheduleTransition(false, 203, 16);
    }
  }

    private static void updateStageLogic() {
        switch (missionStep) {
            case 40:
                if (currentPlace != null && gameMode == 11) {
                    startTweenToSprite(currentPlace, 4);
                    messageStep = 120;
                    scheduleScreen(12, 16);
                    mapAllowed = false;
                } else if (savedCheckpointId >= 160 && currentRoom != 2 && gameMode == 11) {
                    messageStep = 121;
                    savedCheckpointId = 0;
                    setScreen(12);
                }
                break;
            case 42:
                apCount--;
                if (apCount <= 0) {
                    spawnActor(17, currentPlace.params[0], 0, 0);
                    newestActor.params[20] = 8;
                    newestActor.params[21] = 10000;
                    attackerUnit = newestActor;
                    messageStep = 122;
                    setScreen(12);
                    selectWeapon(2, currentWeapon);
                    break;
                }
                break;
            case 43:
                if (attackerUnit == null) {
                    messageStep = 123;
                    setScreen(12);
                    break;
                }
                break;
            case 39:
                if (Actor.deliveredActor != null && Actor.deliveredActor.type == 2) {
                    campBait = Actor.deliveredActor;
                    scheduleScreen(12, 16);
                    break;
                }
                break;
        }
        if (clipAmmo[2] <= 0 && missionStep < 43 || clipAmmo[2] <= 0 && missionStep == 43 && attackerUnit != null && attackerUnit.params[17] > 0) {
            scheduleTransition(false, 126, 16);
        }
        if (missionTime >= levelDefinitions[currentHunt][3]) {
            scheduleTransition(false, 127, 16);
        }
        if (frameCounter > 240 && currentMission != 13 && missionStep == 39) {
            setScreen(12);
            messageStep--;
            frameCounter = 0;
        }
    }

    private static void updateTargetRange() {
        switch (missionStep) {
            case 70:
                zoomed = false;
                reserveAmmo[currentWeapon] = 99;
                spawnTimer = 0;
                frameCounter = 0;
                poolAnimalsLeft = stageEnemyTotal = rangeRound <= 30 ? 15 + (rangeRound - 1) / 10 * 10 : 50;
                roundKills = 0;
                poolAnimalsRunning = 0;
                spawnQuota = 0;
                spawnedCount = 0;
                roundKillTarget = rangeRound + 4;
                setScreen(12);
                String stageText = formatMessage(RESOURCE_ID_TEXT, 239, new int[]{rangeRound, roundKillTarget}, null, 2);
                openMessage(-1, 104, 48, 7);
                message = new StringBuffer().append(stageText).append("  °").toString();
                setMissionStep(71);
                return;
            case 71:
                if (messagePhase == 0) {
                    roundStartScore = rangeScore;
                    setMissionStep(73);
                    return;
                }
                break;
            case 72:
                if (messagePhase == 0) {
                    setScreen(16);
                    return;
                }
                break;
            case 73:
                if (roundKills - prevRoundKills >= 2) {
                    int bonusIndex = 0;
                    addFloatText(new StringBuffer().append(getText(209)).append(" ").append(formatMoney(25)).toString(), crosshair.posX, crosshair.posY, -4, 12, false);
                    rangeScore += 25;
                    huntMoney += 25;
                }
                prevRoundKills = roundKills;
                if (roundKills >= roundKillTarget) {
                    if (huntMoney > bestRangeScore) {
                        bestRangeScore = rangeScore;
                    }
                    removeNodesOfType(4);
                    setMissionStep(76);
                    rangeRound++;
                    frameCounter = 0;
                    return;
                }
                // Not enough enemies left to reach the target: restart the stage
                if ((poolAnimalsLeft == 0 && poolAnimalsRunning == 0) || (poolAnimalsLeft < roundKillTarget - roundKills && poolAnimalsRunning == 0)) {
                    rangeScore = roundStartScore;
                    huntMoney = rangeScore;
                    scheduleTransition(false, 203, 16);
                }
                if (poolAnimalsRunning == 0 && !reloading) {
                    if (rangeRound < 11) {
                        spawnQuota = 1;
                    } else {
                        spawnQuota = 2;
                    }
                    spawnedCount = 0;
                    spawnTimer = 0;
                }
                if (spawnedCount < spawnQuota && spawnTimer-- <= 0 && poolAnimalsLeft >= roundKillTarget - roundKills && poolAnimalsLeft > 0) {
                    short[] spawnParams = {-1, -1, 0, 0, 25, -1, -1, 0, 0, 0, 4, 3};
                    new Actor(spawnParams);
                    poolAnimalsLeft--;
                    spawnTimer = 6;
                    poolAnimalsRunning++;
                    spawnedCount++;
                    dirtyFlags = (dirtyFlags | 0x2);
                }
                if (apCount-- <= 0) {
                    int roll = nextRandomPositive(100);
                    boolean spawnLeft = false;
                    if (roll < 50) {
                        spawnLeft = true;
                    }
                    spawnActor(6, Actor.screenToWorldX((spawnLeft ? -20 : 196), 0), 0, 0);
                    newestActor.flags = (newestActor.flags | 0x200);
                    newestActor.flags = (newestActor.flags & -5);
                    newestActor.setAnim(1);
                    if (spawnLeft == false) {
                        newestActor.turnAround();
                    }
                    apCount = 240;
                }
                break;
            case 74:
                if (messagePhase == 0) {
                    setMissionStep(70);
                    return;
                }
                break;
            case 76:
                if (frameCounter > 8) {
                    openMessage(202, 104, 38, 7);
                    messageTicks = 8;
                    setMissionStep(72);
                    return;
                }
                break;
        }
    }

    private static void updateRoundResults() {
        if ((keysPressed & 0x14020) != 0) {
            int continueTo = 11;
            if (rangeRound % 10 == 1 && rangeRound > 1 && rangeRound <= 30) {
                message = new StringBuffer().append(getText(190)).append(" ").append(getText(191 + rangeRound / 10 - 1)).append(" ").append(getText(194)).toString();
                openMessage(-1, 104, 38, 7);
                messageTicks = 16;
                writeSlotRecord(0 + rangeRound / 10 - 1, 0);
                setScreen(continueTo);
                setMissionStep(74);
                return;
            }
            setScreen(continueTo);
            setMissionStep(70);
        } else if ((keysPressed & 0x8000) != 0) {
            pushState();
            setScreen(15);
            setMenu(quitConfirmPage, 2);
            bufferDirtyFlags = -1;
        }
    }

    private static void drawResultsPanel() {
        render();
        drawMenuPanel(screenGraphics, 0, 104, 13, 13, 120);
        bodyFont.setPalette(2);
        bodyFont.drawString(new StringBuffer().append(getText(248)).append(" ").append(rangeRound - 1).toString(), 88, 49, 17);
        bodyFont.setPalette(0);
        drawStatRowById(80, 252, new StringBuffer().append("").append(shotCount).toString());

        int accuracy = 0;
        if (shotCount != 0) {
            accuracy = (shotCount - missCount) * 100 / shotCount;
        }

        drawStatRowById(92, 187, new StringBuffer().append("").append(accuracy).append("%").toString());
        drawStatRowById(104, 247, formatMoney(rangeScore - roundStartScore));
        drawStatRowById(116, 256, formatMoney(rangeScore));
    }

    private static void updateSummaryScreen() {
        if (summaryPhase == 0) {

            // Skip the count-up: move everything at once
            if ((keysPressed & 0x1c020) != 0 || readSlotScore(18) <= 0) {
                totalMoney += huntMoney;
                if (rankPoints < Integer.MAX_VALUE) {
                    rankPoints += huntRankPoints;
                }
                huntMoney = 0;
                huntRankPoints = 0;
                frameCounter = 0;
                for (int level = rankLevel + 1; level < 7; level++) {
                    if (rankPoints >= scoreThresholds[level]) {
                        rankLevel = level;
                    }
                }
            }

            if (frameCounter > 30) {
                if (huntMoney < 0) {
                    if (huntMoney < -100) {
                        huntMoney += 100;
                        totalMoney -= 100;
                    } else if (huntMoney < -10) {
                        huntMoney += 10;
                        totalMoney -= 10;
                    } else {
                        huntMoney += 1;
                        totalMoney -= 1;
                    }
                } else if (huntMoney > 2000) {
                    huntMoney -= 2000;
                    totalMoney += 2000;
                } else if (huntMoney > 100) {
                    huntMoney -= 100;
                    totalMoney += 100;
                } else if (huntMoney > 10) {
                    huntMoney -= 10;
                    totalMoney += 10;
                } else if (huntMoney > 0) {
                    huntMoney -= 1;
                    totalMoney += 1;
                }

                if (huntRankPoints > 0 && huntMoney == 0) {
                    huntRankPoints--;

                    if (rankPoints < Integer.MAX_VALUE) {
                        rankPoints++;
                    }

                    if (rankLevel < 6 && rankPoints >= scoreThresholds[rankLevel + 1]) {
                        bonusTimer2 = frameCounter;
                        rankRaised = true;
                        rankLevel++;
                    }
                }
            }
        }

        if (summaryPhase >= 0 && summaryPhase <= 2) {
            if ((keysPressed & 0x14020) != 0 || summaryPhase == 0 && readSlotScore(18) <= 0) {
                if (summaryPhase == 1) {
                    unlocksShown += 3;
                    summaryPhase--;
                }
                summaryPhase++;
                frameCounter = 0;
                if (summaryPhase == 1 && !hasPendingUnlock()) {
                    summaryPhase++;
                }
                if (summaryPhase == 2) {
                    int completedMask = 0;
                    for (int i = 0; i < 15; i++) {
                        if (huntStates[i] == 2) {
                            completedMask |= 1 << i;
                        }
                    }

                    // Find the first set of five achievements that is complete and not yet awarded
                    int set;
                    for (set = 0; set < 3 && ((regionAwards & 1 << set) != 0 || (completedMask >> set * 5 & 0x1f) != 31); set++) {
                    }
                    if (set < 3) {
                        regionAwards |= 1 << set;
                        if (previousSelection > 0) {
                            previousSelection--;
                        }
                        if (set < 2) {
                            currentRegion = set + 1;
                        }
                    } else {
                        summaryPhase++;
                    }
                }
                if (summaryPhase > 2) {
                    sprites[16] = null;
                    popState();

                    if (getCompletionPercent() >= 100 && !isFinished) {
                        isFinished = true;
                        saveGameData();
                        setScreen(667);
                    } else if (gameMode == 5 && currentMenu == mainMenu) {
                        queueSound(0);
                    }
                }
            } else if ((keysPressed & 0x8000) != 0) {
                if (summaryPhase == 0 && newRecordSlot >= 0) {
                    goToPage(6);
                }
            }
        } else if (summaryPhase >= 3 && summaryPhase <= 3) {
            if ((keysPressed & 0x2040) != 0 && summaryPhase < 3) {
                summaryPhase++;
                frameCounter = 0;
            } else if ((keysPressed & 0x1010) != 0 && summaryPhase > 3) {
                summaryPhase--;
                frameCounter = 0;
            } else if ((keysPressed & 0x8000) != 0) {
                popState();

                if (gameMode == 5 && currentMenu == mainMenu) {
                    queueSound(0);
                }
            }
        }
        frameCounter++;
    }

    private static void drawSummaryScreen() {
        if (gameMode == 15) {
            drawMenuPanel(screenGraphics, 0, 104, 13, 13, 120);
        } else {
            drawBackground(screenGraphics);
        }

        bodyFont.setPalette(0);
        switch (summaryPhase) {
            case 0: {
                drawSoftKeys(58, 56);
                headerFont.drawString(getText(254), 88, 16, 3);
                drawSoftKeys(newRecordSlot >= 0 ? 57 : 58, 56);

                sprites[55].drawFrame(1 + saveData[234], 88, 65, 0);

                String summaryText = new StringBuffer().append(getText(269 + saveData[234])).append(" - ").append(readSlotScore(18)).append(" ").append(getText(241)).toString();
                bodyFont.wrapText(summaryText, 166);
                bodyFont.drawWrappedText(summaryText, null, 88, 100, 0, -1, 3);

                headerFont.setPalette(5);
                int savedColor = headerFont.getColor();
                headerFont.setColor(-1);
                headerFont.drawString(new StringBuffer().append(getText(255)).append(formatMoney(huntMoney)).toString(), 88, 118, 3);
                headerFont.drawString(new StringBuffer().append(getText(256)).append(formatMoney(totalMoney)).toString(), 88, 130, 3);
                headerFont.setColor(savedColor);

                bodyFont.drawString(new StringBuffer().append(getText(257)).append(rankPoints).append(" °").toString(), 132, 148, 3);
                sprites[16].drawFrame(8, Sprite.textEndX + 2, 148, 0);
                bodyFont.drawString(new StringBuffer().append(getText(258)).append(huntRankPoints).append(" °").toString(), 44, 148, 3);
                sprites[16].drawFrame(8, Sprite.textEndX + 2, 148, 0);

                // Blink the rank line for a while after a new rank is reached
                bodyFont.setPalette(rankRaised && (frameCounter - bonusTimer2 > 30 || (frameCounter & 0x2) != 0) ? 1 : 4);
                bodyFont.drawString(new StringBuffer().append(getText(rankRaised ? 260 : 259)).append(getText(262 + rankLevel)).toString(), 88, 160, 3);
                bodyFont.setPalette(0);

                if (rankLevel < 6) {
                    bodyFont.drawString(new StringBuffer().append(getText(261)).append(formatThousands(scoreThresholds[rankLevel + 1])).append(" °").toString(), 88, 172, 3);
                    sprites[16].drawFrame(8, Sprite.textEndX + 2, 172, 0);
                    return;
                }
                break;
            }

            case 1: {
                int rowY = 104;
                int rowStep = 0;

                headerFont.drawString(getText(365), 88, 16, 3);
                drawSoftKeys(58, 56);

                switch (unlockCount - unlocksShown) {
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
                int index = unlocksShown;
                while (true) {
                    int entry = unlockEntries[index];
                    int value = entry & 0x3ff;

                    switch (entry & 0x1c00) {
                        case 0: {
                            sprites[13].drawFrame(value, 7, rowY, 0);
                            String text = new StringBuffer().append(getText(367)).append(getText(283 + (2 * value))).toString();
                            bodyFont.wrapText(text, 95);
                            bodyFont.drawWrappedText(text, null, 74, rowY, 0, -1, 6);
                            break;
                        }
                        case 1024: {
                            if (value / 5 == 1) {
                                sprites[11].setPalette(2);
                            } else {
                                sprites[11].setPalette(0);
                            }
                            sprites[11].drawFrame(levelDefinitions[value][1], 37, rowY, 0);
                            sprites[11].setPalette(0);
                            String text = new StringBuffer().append(getText(368)).append(getText(289 + (2 * value))).toString();
                            bodyFont.wrapText(text, 95);
                            bodyFont.drawWrappedText(text, null, 74, rowY, 0, -1, 6);
                            break;
                        }
                        case 2048: {
                            String title = getText(370);
                            sprites[17].getFrameRect(buttonStates, 22 + value, 0, 0, 0);
                            int iconWidth = (buttonStates[2] - buttonStates[0]);
                            sprites[17].setPalette(0);
                            sprites[17].drawFrame(22 + value, 10 - buttonStates[0], rowY + 13, 0);

                            String text = new StringBuffer().append(title).append("\n\u0001\u0002").append(getText(224 + value)).append("\u0001\u0001").toString();
                            int textWidth = 176 - (10 + iconWidth + 14);
                            bodyFont.wrapText(text, textWidth);
                            bodyFont.drawWrappedText(text, null, 10 + iconWidth + 7 + (textWidth >> 1), rowY, 0, -1, 3);
                            break;
                        }
                        case 3072: {
                            String text = new StringBuffer().append(getText(372)).append("\n\n\u0001\u0002").append(getText(335 + value)).append("\u0001\u0001").toString();
                            bodyFont.wrapText(text, 176);
                            bodyFont.drawWrappedText(text, null, 88, rowY, 0, -1, 3);
                            break;
                        }
                    }
                    rowY += rowStep;
                    index++;
                    if (index >= unlockCount || index >= unlocksShown + 3) {
                        break;
                    }
                }

                return;
            }

            case 2:
                drawSoftKeys(58, 56);
                bodyFont.drawString(getText(376), 88, 136, 3);
                sprites[13].drawFrame(huntRegion, 57, 104, 0);
                headerFont.setPalette(5);
                headerFont.drawString(getText(283 + (2 * huntRegion)), 88, 72, 3);
                return;

            case 3: {
                headerFont.drawString(getText(37), 88, 16, 3);
                drawSoftKeys(50, 58);

                int ammoTotal = 0;
                int healthTotal = 0;
                int energyTotal = 0;
                int spareTotal = 0;
                loopIndex = 0;

                while (loopIndex < 5) {
                    ammoTotal += careerProgress[loopIndex];
                    healthTotal += careerWeaponKills[loopIndex];
                    energyTotal += careerWeaponPickups[loopIndex];
                    loopIndex++;
                }

                int savedColor = bodyFont.getColor();
                bodyFont.setColor(-1);
                drawStatRowById(46, 249, new StringBuffer().append("").append(ammoTotal).toString());
                drawStatRowById(58, 250, new StringBuffer().append("").append(healthTotal).toString());
                drawStatRowById(70, 251, new StringBuffer().append("").append(energyTotal).toString());
                drawStatRowById(82, 252, new StringBuffer().append("").append(careerShots).toString());
                drawStatRowById(94, 253, new StringBuffer().append("").append(careerMisses).toString());
                drawStatRowById(118, 256, formatMoney(totalMoney));
                drawStatRowById(130, 259, getText(262 + rankLevel));
                drawStatRowById(142, 58, new StringBuffer().append("").append(rankPoints).append("  ¤").toString());
                drawStatRowById(154, 185, formatMoney(bestRangeScore));
                drawStatRowById(166, 186, formatMoney(bestGalleryScore));
                bodyFont.setColor(savedColor);
                break;
            }
        }
    }

    private static void drawStatRow(int y, String label, String value) {
        bodyFont.drawString(label, 15, y, 20);
        bodyFont.drawString(value, 161, y, 24);
    }

    private static void drawStatRowById(int y, int textId, String value) {
        drawStatRow(y, getText(textId), value);
    }

    // Each save record is 13 bytes; bytes 1-2 hold the score
    public static int readSlotScore(int slot) {
        return saveData[slot * 13 + 1] << 8 | saveData[slot * 13 + 2] & 0xFF;
    }

    public static void writeSlotScore(int slot, int score) {
        saveData[slot * 13 + 1] = (byte) (score >>> 8);
        saveData[slot * 13 + 2] = (byte) (score & 0xFF);
    }

    private static int readSlotLevel(int slot) {
        return saveData[slot * 13 + 4] & 0xFF;
    }

    // Bytes 5-12 hold the record's timestamp, big-endian
    private static long readSlotTime(int slot) {
        long time;
        time = ((long) (saveData[slot * 13 + 5] & 0xFF) << 56 | (long) (saveData[slot * 13 + 6] & 0xFF) << 48 | (long) (saveData[slot * 13 + 7] & 0xFF) << 40 | (long) (saveData[slot * 13 + 8] & 0xFF) << 32 | (long) (saveData[slot * 13 + 9] & 0xFF) << 24 | (long) (saveData[slot * 13 + 10] & 0xFF) << 16 | (long) (saveData[slot * 13 + 11] & 0xFF) << 8 | (long) (saveData[slot * 13 + 12] & 0xFF));
        return time;
    }

    public static void stampSlotTime(int slot) {
        long now = System.currentTimeMillis();
        saveData[slot * 13 + 5] = (byte) (int) (now >> 56 & 0xFF);
        saveData[slot * 13 + 6] = (byte) (int) (now >> 48 & 0xFF);
        saveData[slot * 13 + 7] = (byte) (int) (now >> 40 & 0xFF);
        saveData[slot * 13 + 8] = (byte) (int) (now >> 32 & 0xFF);
        saveData[slot * 13 + 9] = (byte) (int) (now >> 24 & 0xFF);
        saveData[slot * 13 + 10] = (byte) (int) (now >> 16 & 0xFF);
        saveData[slot * 13 + 11] = (byte) (int) (now >> 8 & 0xFF);
        saveData[slot * 13 + 12] = (byte) (int) (now & 0xFF);
    }

    // Copies the temporary record (slot 18) over the current slot when it scored higher
    private static void commitBestSlot() {
        if (currentHunt >= 0 && missionWon && readSlotScore(18) > readSlotScore(currentHunt)) {
            for (int i = 0; i < 13; i++) {
                saveData[currentHunt * 13 + i] = saveData[234 + i];
            }

            newRecordSlot = currentHunt;
        }
    }

    private static void clearTempSlot() {
        for (int i = 0; i < 13; i++) {
            saveData[234 + i] = 0;
        }
    }

    private static void writeSlotRecord(int slot, int rank) {
        saveData[(15 + slot) * 13 + 0] = 9;
        saveData[(15 + slot) * 13 + 1] = (byte) (slot + 1);
        saveData[(15 + slot) * 13 + 2] = (byte) (slot + 1);
        saveData[(15 + slot) * 13 + 3] = (byte) rank;
        stampSlotTime(15 + slot);
    }

    private static void drawScrollArrows(Graphics g) {
        leftArrow.setPosition(5, 104);
        if (recordPageNumber > 1) {
            leftArrow.paint(g);
        }

        rightArrow.setPosition(171, 104);
        if (recordPageNumber < filledSlots) {
            rightArrow.paint(g);
        }
    }

    private static int countFilledSlots() {
        int filled = 0;
        for (int slot = 0; slot < 18; slot++) {
            if (readSlotScore(slot) != 0) {
                filled++;
            }
        }

        shownRecordSlot = 0;
        while (shownRecordSlot < 18 && readSlotScore(shownRecordSlot) == 0) {
            shownRecordSlot++;
        }

        recordPageNumber = 1;
        if (filled == 0) {
            shownRecordSlot = -1;
        }
        return filled;
    }

    private static void selectLastImprovedRecord() {
        if (newRecordSlot == -1) {
            return;
        }

        for (int slot = 0; slot < newRecordSlot; slot++) {
            if (readSlotScore(slot) != 0) {
                recordPageNumber++;
            }
        }

        shownRecordSlot = newRecordSlot;
    }

    private static void drawRecordsPage() {
        screenGraphics.setColor(-16777216);
        // The header, body and footer bands (36 + 151 + 21) fill the 176 x 208 screen.
        screenGraphics.fillRect(0, 0, 176, 36);
        screenGraphics.setColor(-16777216);
        screenGraphics.fillRect(0, 187, 176, 21);

        screenGraphics.setColor(2508098);
        screenGraphics.fillRect(0, 36, 176, 151);

        drawSeparator(screenGraphics, 34, -40928, -1129114);
        drawSeparator(screenGraphics, 187, -1129114, -40928);

        headerFont.setPalette(3);
        headerFont.drawString(getText(6).toUpperCase(), 88, 16, 3);

        // shownRecordSlot -1 means no slot is selected, and only the empty frame is drawn.
        if (shownRecordSlot == -1) {
            sprites[55].drawFrame(0, 88, 70, 0);
        } else {
            sprites[55].flags |= 0x4000;
            // dayInfo holds 13 bytes per slot. Byte 0 picks the sprite frame and the text, and
            // byte 3 picks a second text.
            sprites[55].drawFrame(1 + saveData[shownRecordSlot * 13 + 0], 88, 70, 0);
            sprites[55].flags |= 0x4000;

            long savedTime = readSlotTime(shownRecordSlot);

            Calendar calendar;
            (calendar = Calendar.getInstance()).setTime(new Date(savedTime));

            // Slots 0..14 show full detail. Slots 15..17 show a name and one line.
            if (shownRecordSlot < 15) {
                bodyFont.drawString(getText(269 + saveData[shownRecordSlot * 13 + 0]), 88, 100, 3);
                bodyFont.drawString(new StringBuffer().append(getText(278)).append(readSlotScore(shownRecordSlot)).append(" ").append(getText(241)).toString(), 88, 112, 3);
                bodyFont.drawString(new StringBuffer().append(getText(281)).append(getText(224 + saveData[shownRecordSlot * 13 + 3])).toString(), 88, 124, 3);
                bodyFont.drawString(new StringBuffer().append(getText(282)).append(readSlotLevel(shownRecordSlot)).toString(), 88, 136, 3);
                bodyFont.drawString(getText(289 + shownRecordSlot * 2), 88, 148, 3);
                // Every five slots share one text; for example, slot 7 reads text 285.
                bodyFont.drawString(getText(283 + shownRecordSlot / 5 * 2), 88, 160, 3);
            } else if (shownRecordSlot < 18) {
                bodyFont.drawString(getText(191 + shownRecordSlot - 15), 88, 100, 3);

                bodyFont.drawString(getText(335 + saveData[shownRecordSlot * 13 + 3]), 88, 136, 3);
            }

            // 12-hour clock value turned into 24-hour time
            int hour;
            if ((hour = calendar.get(10)) < 12 && calendar.get(9) == 1)
                hour += 12;
            // Calendar.MONTH is zero-based, hence the + 1. Hour and minute are padded to two
            // digits, so 9:05 PM shows as 21:05.
            bodyFont.drawString(new StringBuffer().append(calendar.get(5)).append("/").append(calendar.get(2) + 1).append("/").append(calendar.get(1)).append(" ").append((hour < 10) ? new StringBuffer().append("0").append(hour).toString() : new StringBuffer().append("").append(hour).toString()).append(":").append((calendar.get(12) < 10) ? new StringBuffer().append("0").append(calendar.get(12)).toString() : new StringBuffer().append("").append(calendar.get(12)).toString()).toString(), 88, 172, 3);
        }

        drawScrollArrows(screenGraphics);
        if (recordPageNumber < filledSlots) {
            drawSoftKeys(50, 52);
        } else {
            drawSoftKeys(50, 58);
        }

        // The "seen / total" counter is shown only when the total is non-zero. The style is
        // restored to 0 afterwards.
        if (filledSlots != 0) {
            bodyFont.setPalette(1);
            bodyFont.drawString(new StringBuffer().append(recordPageNumber).append("/").append(filledSlots).toString(), 88, 203, 33);

            bodyFont.setPalette(0);
        }
    }

    private static void updateRecordsPage() {
        int n = shownRecordSlot;
        if (filledSlots > 0) {
            if ((keysPressed & 0x10000) != 0 || (keysPressed & 0x2040) != 0) {
                // The forward move happens only if a later slot with a positive score exists below
                // 18. Otherwise shownRecordSlot and recordPageNumber stay unchanged.
                do {
                    n++;
                } while (readSlotScore(n) <= 0 && n < 18);
                if (readSlotScore(n) > 0 && n < 18) {
                    recordPageNumber++;
                    shownRecordSlot = n;
                }
            }
        }
        if (filledSlots > 0) {
            if ((keysPressed & 0x1010) != 0) {

                // The loop runs until n drops below 0 or reaches an earlier slot whose score is
                // non-zero.
                while (n >= 0 || 1 != 0) {
                    if (n >= 0) n--;
                    if (n < 0 || readSlotScore(n) != 0) {
                        break;
                    }
                }

                // recordPageNumber drops on every backward press but never below 1.
                if (recordPageNumber > 1) {
                    recordPageNumber--;
                }
                if (n >= 0) {
                    shownRecordSlot = n;
                }
            }
        }
        leftArrow.update();
        rightArrow.update();

        if ((keysPressed & 0x8000) != 0) {
            // Leaving happens after the panels update, so they get this frame's input.
            popState();
        }
    }

    public final void paint(Graphics graphics) {
        // paintReady blocks re-entry while a frame is being drawn and is restored only after the
        // dirty flags are cleared.
        if (!paintReady) {
            return;
        }
        paintReady = false;
        paintCount++;

        pollKeys();
        // The draw methods use the static screenGraphics, so it must be set before dispatching.
        screenGraphics = graphics;
        Sprite.setGraphics(screenGraphics);
        switch (gameMode) {
            case 667:
                drawSplash(screenGraphics);
                break;

            case 1:
                drawIntro();
                break;

            case 4:
                drawTitle();
                break;

            case 9:
                drawHuntSelect();
                break;

            case 5:
                drawMenu();
                break;

            case 11:
                render();
                break;

            case 2:
                drawLoadingScreen();
                break;

            case 6:
                drawRegionSelect();
                break;

            case 12:
                drawMessageScreen();
                break;

            case 10:
                paintLoadingScreen();
                break;

            case 13:
                renderWorld();
                break;

            case 14:
                drawTransition();
                break;

            case 15:
                drawPauseMenu();
                break;

            case 26:
                drawRecordsPage();
                break;

            case 16:
                drawResultsPanel();
                break;

            case 17:
                drawSummaryScreen();
                break;

            case 23:
                drawFreeHuntRegions();
                break;

            case 18:
                drawHelpPage();
                break;

            case 24:
                drawFreeHuntOptions();
                break;

            case 25:
                drawStats();
                break;

            case 19:
                drawTextPage();
                break;

            default:
                break;
        }

        dirtyFlags = 0;
        bufferDirtyFlags = 0;

        paintReady = true;
    }

    // Pooled particle; positions and velocities are fixed point with 8 fractional bits.
    private static final class Particle {
        public int type;
        public int x;
        public int y;
        public int z;
        public int dx;
        public int dy;
        public int dz;
        public int color;
        public int life;
        public int size;
        public int kind;
        public Actor owner;
        public int offset;
    }


    /**
     * The first call builds 128 free slots. Later calls clear the pool through resetParticles and
     * keep any size it has grown to.
     */
    private static void initParticles() {
        if (particlePool == null) {
            particlePool = new Particle[128];
            for (int n = 0; n < particlePool.length; n++) {
                particlePool[n] = new Particle();
                particlePool[n].type = 0;
            }
            particleCursor = 0;
        } else {
            resetParticles();
        }
    }

    private static void resetParticles() {
        for (int n = 0; n < particlePool.length; n++) {
            // Pending burst particles are credited as if they had arrived. Every slot is freed and
            // the owner's particle count in attributes[8] is decremented.
            if (particlePool[n].type == 11) {
                huntMoney++;
            } else if (particlePool[n].type == 12) {
                huntMoney += particlePool[n].kind;
            }
            particlePool[n].type = 0;
            if (particlePool[n].owner != null) {
                particlePool[n].owner.params[8]--;
                particlePool[n].owner = null;
            }
        }
        particleCursor = 0;
    }

    /**
     * After this call the next initParticles builds a fresh pool of 128.
     */
    private static void releaseParticles() {
        if (particlePool != null) {
            for (int n = 0; n < particlePool.length; n++) {
                particlePool[n] = null;
            }
            particlePool = null;
        }
    }

    // Finds a free slot, doubling the pool when a full pass finds none.
    private static Particle allocParticle() {
        int tries = 0;
        Particle particle1;
        do {
            particle1 = particlePool[particleCursor++];
            if (particleCursor >= particlePool.length)
                particleCursor = 0;
            tries++;
        } while (particle1.type != 0 && tries < particlePool.length);
        if (tries == particlePool.length) {
            Particle[] array = new Particle[particlePool.length << 1];
            int i;
            for (i = 0; i < particlePool.length; i++) array[i] = particlePool[i];

            particleCursor = i;
            particlePool = array;

            for (; i < particlePool.length; i++) {
                particlePool[i] = new Particle();
                particlePool[i].type = 0;
            }
            return particlePool[particleCursor++];
        }
        return particle1;
    }

    private static void spawnTrail() {
        Particle particle = allocParticle();
        particle.life = Integer.MAX_VALUE;
        particle.type = 7;
        particle.x = nextRandomPositive(2 * Actor.laneHalfWidth[1] * 2) << 8;

        particle.y = randomInRange(0, 50) << 8;
        particle.owner = Actor.layers[1];
        particle.owner.params[8]++;

        particle.dx = randomSignedOffset(1, 3) << 8;
        particle.dy = randomSignedOffset(1, 3) << 8;
        particle.color = -1;
    }

    public static void spawnDebris(int count, int x, int y, int color, Actor actor, int kind) {
        if (actor != null) {
            x -= actor.originX;
            y -= actor.originY;
        }
        for (int n = 0; n < count; n++) {
            Particle particle = allocParticle();
            particle.life = 13;
            particle.type = 1;
            particle.kind = kind;
            particle.owner = actor;
            if (actor != null) {
                // attributes[8] on an owner counts its live particles. Every spawn with an owner
                // increments it, and every release decrements it.
                actor.params[8]++;
            }

            // The + binds tighter than <<, so the shift applies to the sum: (x + r) << 8.
            // Coordinates are relative to the actor origin because drawing adds originX/originY
            // back.
            particle.x = x + nextRandom(6) << 8;
            particle.y = y + nextRandom(3) << 8;
            particle.dx = nextRandom(5) << 8;
            particle.dy = nextRandom(5) << 8;

            particle.color = color;
        }
    }

    public static void spawnBlood(int count, int color, Actor actor) {
        int originX = actor.params[0];
        int originY = actor.params[1];

        for (int n = 0; n < count; n++) {
            Particle particle = allocParticle();
            particle.life = 30;

            particle.type = 9;
            particle.owner = actor;
            actor.params[8]++;
            // attributes[0] and [1] are added unshifted, so they are taken as already holding
            // 8-bit fixed point values.
            particle.x = originX + (nextRandom(2) << 8);
            particle.y = originY + (nextRandom(2) << 8);
            particle.dx = nextRandom(5) << 8;
            particle.dy = nextRandom(5) << 8;
            particle.size = 1;

            particle.color = color;
        }
    }

    public static void spawnCoins(int count, Actor actor, int life) {
        int variant = actor.params[14] == 0 ? 0 : 1;
        int spacing = (variant == 0 ? 8 : 14) << 8;

        // With count 0 or 1, individual icons are centred: one icon at 8 px spacing starts at
        // -2048 / 2 = -4 px. With two or more, a single counter particle is used, offset by -(3 *
        // spacing) / 2, which is -12 px at 8 px spacing.
        int offset = (count < 2) ? (-count * spacing / 2) : (-(3 * spacing) / 2);

        // A count of 2 or more becomes one type 12 particle whose kind holds the count, drawn with
        // an "N x" label. A count of 0 spawns nothing.
        if (count >= 2) {
            Particle particle = allocParticle();
            particle.life = life;

            particle.type = 12;
            particle.owner = actor;
            actor.params[8]++;
            particle.size = variant;
            particle.x = offset;
            // -3840 = -15 << 8, so the particle starts 15 px above the owner's offset.
            particle.y = -3840;
            particle.dx = randomSignedOffset(-2560, 2560);
            particle.dy = randomSignedOffset(-2560, 2560);
            particle.kind = count;
        } else {
            for (int n = 0; n < count; n++) {
                Particle particle = allocParticle();
                particle.life = life;

                particle.type = 11;
                particle.owner = actor;
                actor.params[8]++;
                particle.size = variant;
                particle.x = offset;
                particle.y = -3840;
                particle.dx = randomSignedOffset(-2560, 2560);
                particle.dy = randomSignedOffset(-2560, 2560);
                offset += spacing;
            }
        }
    }

    private static void spawnCasing(int x, int y, boolean leftward) {
        Particle particle = allocParticle();
        particle.life = Integer.MAX_VALUE;
        particle.type = 6;
        particle.x = x << 8;
        particle.y = y << 8;
        // The sum (4 + r) is shifted before the sign is applied. The vertical speed is likewise (r
        // - 1) << 8.
        particle.dx = (leftward ? -1 : 1) * (4 + nextRandomPositive(2) << 8);

        particle.dy = -1 + nextRandomPositive(2) << 8;
    }

    private static void spawnRain(int count, Actor actor) {
        for (int n = 0; n < count; n++) {
            Particle particle = allocParticle();
            particle.type = 3;

            particle.x = nextRandomPositive(176) << 8;
            particle.y = nextRandomPositive(208) << 8;
            particle.dx = -512;
            particle.dy = 4096;
            particle.life = randomInRange(16, 32);

            particle.kind = 0;
            particle.color = 2139062143;
            particle.owner = actor;
            if (actor != null) {
                actor.params[8]++;
            }
        }
    }

    private static void spawnFlake(int count, Actor actor) {
        for (int n = 0; n < count; n++) {
            Particle particle = allocParticle();
            particle.type = 4;

            particle.x = nextRandomPositive(176) << 8;
            particle.y = nextRandomPositive(208) << 8;
            particle.dx = nextRandom(2) << 8 >> 1;
            particle.dy = 512;
            particle.size = randomInRange(1, 2);
            particle.life = randomInRange(16, 32);

            particle.kind = 0;
            particle.color = -855638017;
            particle.owner = actor;
            if (actor != null) {
                actor.params[8]++;
            }
        }
    }

    /**
     * Hidden type 4 particles appear 16..32 updates after this call. Ones already visible have
     * kind 1, so they are freed at that point instead.
     */
    private static void resetType4Timers() {
        for (int n = 0; n < particlePool.length; n++) {
            if (particlePool[n].type == 4) particlePool[n].life = randomInRange(16, 32);
        }
    }

    /**
     * Same rule as resetType4Timers, applied to type 3 particles.
     */
    private static void resetType3Timers() {
        for (int n = 0; n < particlePool.length; n++) {
            if (particlePool[n].type == 3) particlePool[n].life = randomInRange(16, 32);
        }
    }

    private static void updateParticles() {
        for (int n = 0; n < particlePool.length; n++) {
            Particle particle;
            if ((particle = particlePool[n]).type == 0) {
                continue;
            }
            switch (particle.type) {

                case 1:
                    // Velocity is scaled by 384 / 256 = 1.5 per update. dx loses 384 / 4096 = 3/32
                    // of itself each update, and dy gains 192 (0.75 px) of gravity.
                    particle.x += particle.dx * 384 >> 8;
                    particle.y += particle.dy * 384 >> 8;
                    particle.dx -= particle.dx * 384 >> 12;
                    particle.dy += 192;
                    // Size is re-randomised every update from kind; a kind above 3 keeps the size
                    // it was given.
                    switch (particle.kind) {

                        case 0:
                            particle.size = randomInRange(0, 1);
                            break;
                        case 1:
                            particle.size = randomInRange(1, 3);
                            break;
                        case 2:
                            particle.size = randomInRange(2, 4);
                            break;
                        case 3:
                            particle.size = randomInRange(3, 5);
                            break;
                    }
                    break;

                case 6:
                    particle.x += particle.dx * 384 >> 8;
                    particle.y += particle.dy * 384 >> 8;
                    // The particle is freed once it drops below y = 208 px, the bottom of the 176
                    // x 208 screen. Its life of Integer.MAX_VALUE never runs out first.
                    if (particle.y >> 8 > 208) {
                        particle.type = 0;
                    }
                    particle.dx -= particle.dx * 384 >> 12;
                    particle.dy += 128;
                    break;

                case 2:
                    particle.x += particle.dx;
                    particle.y += particle.dy;
                    particle.z += particle.dz;
                    particle.dy += 19;
                    particle.size = particle.size * 6 / 7;
                    break;

                case 3:
                case 4:
                    particle.x += particle.dx;
                    particle.y += particle.dy;
                    if (particle.type == 4 &&
                            nextRandomPositive(10) == 0) {
                        particle.dx = nextRandom(2) << 7;
                    }
                    if (particle.x >> 8 < 0) {
                        // 45056 = 176 << 8, so x wraps across the 176 px screen width.
                        particle.x += 45056;
                    }
                    if (particle.x >> 8 >= 176) {
                        particle.x -= 45056;
                    }
                    // Below 187 px, the particle is respawned near the top at a random column. Its
                    // height is drawn from a range as deep as one update's fall.
                    if (particle.y >> 8 > 187) {

                        particle.x = nextRandomPositive(176) << 8;

                        particle.y = nextRandom(particle.dy >> 8) << 8;

                        particle.size = randomInRange(1, 2);
                    }
                    break;

                case 7:
                    particle.x += particle.dx;
                    particle.y += particle.dy;
                    particle.dx = nextRandomPositive(768) - 384;
                    particle.dy = nextRandomPositive(768) - 384;

                    // y is kept inside 0..12800, which is 0..50 px and matches the spawn range in
                    // spawnTrail. The velocity is flipped when two more steps would leave that
                    // band.
                    if (particle.y + 2 * particle.dy < 0) {
                        particle.dy = -particle.dy;
                    }
                    if (particle.y + 2 * particle.dy > 12800) {
                        particle.dy = -particle.dy;
                    }
                    break;

                case 12:
                case 11:
                    // While owned, the particle sits relative to its owner. When the owner's state
                    // goes negative or life drops below 10, the owner offset is added so the
                    // coordinates become absolute. Ownership and the owner's count are then
                    // released, and the particle gets 50 more updates to travel.
                    if (particle.owner != null) {
                        if (particle.owner.state < 0 || particle.life < 10) {
                            particle.x += particle.owner.originX << 8;
                            particle.y += particle.owner.originY << 8;
                            particle.owner.params[8]--;
                            particle.owner = null;
                            particle.life = 50;
                        }
                        break;
                    }
                    particle.x += particle.dx;
                    particle.y += particle.dy;
                    // This steers toward (151, 8) px, since 38656 = 151 << 8 and 2048 = 8 << 8. It
                    // aims at the position predicted 4 updates ahead, which damps overshoot; one
                    // tenth of the gap is added per update.
                    particle.dx += (38656 - (particle.x + 4 * particle.dx)) / 10;

                    particle.dy += (2048 - (particle.y + 4 * particle.dy)) / 10;

                    // Arriving within 10 px (2560) on both axes sets life to 0. The expiry check
                    // below then credits burstCount.
                    if (absolute(38656 - particle.x) <= 2560 && absolute(2048 - particle.y) <= 2560) {
                        particle.life = 0;
                    }
                    break;

                case 8:
                    // Once size reaches 0, a new size is picked occasionally, and only for colours
                    // above -65536. It then counts back down by 1 per update.
                    if (particle.size == 0) {
                        if (particle.color > -65536 &&
                                nextRandomPositive(100) < 1) {
                            particle.size = nextRandomPositive(3);
                        }

                        break;
                    }
                    particle.size--;
                    break;

                case 9:
                    particle.x += particle.dx * 256 >> 8;
                    particle.y += particle.dy * 256 >> 8;
                    // dx here is applied at full scale and loses one eighth of itself per update.
                    // Gravity is 64 (0.25 px).
                    particle.dx -= particle.dx * 256 >> 11;
                    particle.dy -= particle.dy * 256 >> 11;
                    particle.dy += 64;
                    break;
            }

            // The post-decrement means a particle survives while life is above zero at the check.
            // Life 13 therefore gets 14 updates. Type 7 never expires here.
            if (particle.life-- <= 0 && particle.type != 7) {
                // A type 11 particle is worth one toward burstCount, and a type 12 particle is
                // worth its kind, which holds the count it stands for.
                if (particle.type == 11) {
                    huntMoney++;
                } else if (particle.type == 12) {
                    huntMoney += particle.kind;
                } else if ((particle.type == 4 || particle.type == 3) && particle.kind == 0) {
                    particle.kind = 1;
                    particle.life = Integer.MAX_VALUE;
                    continue;
                }
                if (particle.owner != null) {
                    particle.owner.params[8]--;
                    particle.owner = null;
                }
                particle.type = 0;
            }
        }
    }

    public static void drawParticles(Graphics graphics, Actor actor) {
        for (int n = 0; n < particlePool.length; n++) {
            Particle particle;
            // Only particles owned by the given actor are drawn. Passing null draws the unowned
            // ones, such as detached burst particles and type 6 particles.
            if ((particle = particlePool[n]).type == 0 || actor != particle.owner) {
                continue;
            }
            graphics.setColor(particle.color);
            switch (particle.type) {
                case 9:
                    graphics.fillRect(particle.owner.toScreenX(particle.x), particle.owner.toScreenY(particle.y), particle.size, particle.size);
                    break;

                case 4:
                    if (particle.kind == 1) {
                        graphics.fillRect((particle.owner.originX + (particle.x >> 8)) % 176, particle.y >> 8, particle.size, particle.size);
                    }
                    break;

                case 2:
                case 5: {
                    int lineDx = particle.dx * particle.size >> 8;
                    int lineDy = particle.dy * particle.size >> 8;

                    // cameraPixelX and cameraPixelY are used as a shared origin in 8-bit fixed point for types
                    // 2 and 5.
                    int startX = (cameraPixelX << 8) + particle.x + (cameraPixelX - particle.offset) * 1;
                    int startY = (cameraPixelY << 8) + particle.y;
                    graphics.drawLine(startX >> 8, startY >> 8, startX + lineDx >> 8, startY + lineDy >> 8);
                    break;
                }

                case 3:
                    if (particle.kind == 1) {
                        int lineX = (particle.owner.originX + (particle.x >> 8)) % 176;

                        graphics.drawLine(lineX, particle.y >> 8, lineX + (particle.dx >> 8), particle.y + particle.dy >> 8);
                    }
                    break;

                case 1: {
                    int dotX;
                    int dotY;
                    if (particle.owner != null) {
                        dotX = particle.owner.originX + (particle.x >> 8);
                        dotY = particle.owner.originY + (particle.y >> 8);
                    } else {
                        dotX = particle.x >> 8;
                        dotY = particle.y >> 8;
                    }
                    graphics.fillRect(dotX, dotY, particle.size, particle.size);
                    break;
                }

                case 8: {
                    int starX;
                    // The star's x is wrapped into 0..175 after adding the owner origin.
                    if ((starX = particle.owner.originX + particle.x) < 0) {
                        starX += 176;
                    }
                    if (starX >= 176) {
                        starX -= 176;
                    }
                    int starY = particle.owner.originY + particle.y;
                    if (particle.size > 0) {
                        graphics.drawLine(starX - particle.size, starY, starX + particle.size, starY);
                        graphics.drawLine(starX, starY - particle.size, starX, starY + particle.size);
                        break;
                    }
                    graphics.fillRect(starX, starY, 1, 1);
                    break;
                }

                case 6:
                    graphics.setColor(blendColor2(0, -8961024, 100, 100));
                    // life counts down from Integer.MAX_VALUE, so life % 4 cycles 3, 2, 1, 0 and
                    // the four rectangles appear in turn.
                    switch (particle.life % 4) {
                        case 0:
                            graphics.fillRect(particle.x >> 8, (particle.y >> 8) - 4, 2, 4);
                            break;

                        case 1:
                            graphics.fillRect((particle.x >> 8) - 4, particle.y >> 8, 4, 2);
                            break;

                        case 2:
                            graphics.fillRect(particle.x >> 8, (particle.y >> 8) + 2, 2, 4);
                            break;

                        case 3:
                            graphics.fillRect((particle.x >> 8) + 2, particle.y >> 8, 4, 2);
                            break;
                    }

                    graphics.setColor(blendColor2(0, -3364335, 100, 100));
                    graphics.fillRect(particle.x >> 8, particle.y >> 8, 2, 2);
                    break;

                case 11:
                case 12: {
                    int iconX;
                    int iconY;
                    if (actor != null) {
                        iconX = (particle.x >> 8) + actor.originX;
                        iconY = (particle.y >> 8) + actor.originY;
                    } else {
                        iconX = particle.x >> 8;
                        iconY = particle.y >> 8;
                    }
                    if (particle.type == 12) {
                        bodyFont.drawString(new StringBuffer().append(particle.kind).append(" x  ").toString(), iconX, iconY, 10);
                    }
                    // The animation cell advances every 2 frames, cycling through 3 cells. size
                    // selects the icon variant.
                    sprites[16].drawAnimFrame(particle.size, (missionTime >> 1) % 3, iconX, iconY, 0);
                    break;
                }

                case 7: {
                    int flakeX;
                    // x is wrapped for the next update across ±extents[1]; this update still draws
                    // at the unwrapped position.
                    if ((flakeX = particle.owner.originX + (particle.x >> 8)) < -Actor.laneHalfWidth[1]) {
                        particle.x += (Actor.laneHalfWidth[1] << 1) << 8;
                    }
                    if (flakeX > Actor.laneHalfWidth[1]) {
                        particle.x -= (Actor.laneHalfWidth[1] << 1) << 8;
                    }
                    int flakeY = Actor.baseLines[1] + (particle.y >> 8);

                    if (missionTime % 2 == 0) {
                        graphics.drawLine(flakeX, flakeY, flakeX - 1, flakeY - 1);
                        graphics.drawLine(flakeX, flakeY, flakeX + 1, flakeY - 1);

                        continue;
                    }
                    graphics.drawLine(flakeX - 1, flakeY, flakeX + 1, flakeY);
                    break;
                }
            }
        }
    }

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

    private static void drawHeader() {
        int l = ((gameMode == 23)) ? 7 : 358;
        headerFont.setPalette(3);
        headerFont.drawString(getText(l).toUpperCase(), 88, 12, 3);
        bodyFont.drawString(getText(359) + getCompletionPercent() + "%", 88, 26, 3);
        bodyFont.drawString(getText(360) + formatMoney(totalMoney), 88, 198, 3);
    }

    private static void drawRegionMap(Graphics g, boolean clear) {
        setClipRegion(g, 0, 0, 176, 208);
        drawBackground(g);
        drawHeader();
        sprites[9].drawFrame(0, 88, 38, 0);
        sprites[9].drawFrame(9, 104, 43, 0);
        sprites[9].drawFrame(10, 104, 51, 0);
        sprites[9].drawFrame(11, 104, 59, 0);
        bodyFont.setPalette(0);
        bodyFont.drawString(getText(361), 109, 43, 6);
        bodyFont.drawString(getText(362), 109, 51, 6);
        bodyFont.drawString(getText(363), 109, 59, 6);
        int i;
        for (i = 0; clear && i < 3; i++) {
            int n;

            if ((unlockedRegions & (1 << i)) != 0) {
                n = 9;
                if ((regionAwards & (1 << i)) != 0) {
                    n = 11;
                }
            } else {
                n = 10;
            }
            sprites[9].drawFrame(n, regionCenterX[i] >> 8, regionCenterY[i] >> 8, 0);
        }
        setClipRegion(g, 0, 0, 176, 208);
        drawSeparator(g, 129, -40928, -1129114);
    }

    private static void drawCursors(Graphics g) {
        leftArrow.setPosition(4, displayedHealth);
        leftArrow.paint(g);
        rightArrow.setPosition(171, displayedHealth);
        rightArrow.paint(g);
    }

    private static void drawRegionPanel(Graphics g, int y0) {
        int l = menuBottom - 93;
        int y = y0 + (l >> 1) + 6;

        setClipRegion(g, 0, y0 + 1, 176, 187 - y0 - 1);
        sprites[3].drawFrame(0, 88, 75 + y0 - 1, 0);
        setClipRegion(g, 0, y0, 176, l);

        displayedHealth = y;
        boolean locked = (unlockedRegions & (1 << currentRegion)) == 0;
        sprites[13].setPalette(locked ? 1 : 0);
        sprites[13].drawFrame(currentRegion, 16, y, 0);
        String s = getText(283 + currentRegion * 2 + 1);
        bodyFont.setPalette(0);
        if (locked) {
            String s1 = formatMoney(levelDefinitions[currentRegion * 5][15] * 1000) + " " + getText(375) + (char) 1 + (char) 0;
            if (totalMoney < levelDefinitions[currentRegion * 5][15] * 1000) {
                s1 = "\u0001\u0001" + s1;
            }
            s1 = s1.toUpperCase();
            bodyFont.wrapText(s1, 60);
            bodyFont.drawWrappedText(s1, null, 46, y, 0, -1, 3);
        }
        headerFont.setPalette(5);
        headerFont.drawString(getText(283 + currentRegion * 2), 16, (menuBottom - 151) + y0 + 4, 20);

        int col1 = bodyFont.getColor();
        bodyFont.setColor(-1);
        bodyFont.wrapText(s, 80);
        bodyFont.drawWrappedText(s, null, 80, y, 0, -1, 6);
        bodyFont.setColor(col1);
        setClipRegion(g, 0, 0, 176, 208);
    }

    private static void drawSelector() {
        if (regionCursor == currentRegion) {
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

    private static void drawRegionSelect() {
        Graphics backup = screenGraphics;
        screenGraphics = bufferGraphics;
        Sprite.setGraphics(screenGraphics);
        if (bufferDirtyFlags != 0) {

            if ((bufferDirtyFlags & 1) != 0) {
                setClipRegion(screenGraphics, 0, 0, 176, 208);
                drawRegionMap(screenGraphics, true);
                bufferDirtyFlags &= -2;
            }
            if ((bufferDirtyFlags & 2) != 0) {
                drawRegionPanel(screenGraphics, 130);
                bufferDirtyFlags &= -3;
            }
            bufferDirtyFlags = 0;
        }
        screenGraphics = backup;
        Sprite.setGraphics(screenGraphics);

        if (slidePanelY != 130) {
            drawRegionMap(screenGraphics, true);
            setClipRegion(screenGraphics, 0, 34, 176, 153);
            screenGraphics.drawImage(bufferImage, 0, slidePanelY, 0);
        } else {
            setClipRegion(screenGraphics, 0, 0, 176, 208);
            screenGraphics.drawImage(bufferImage, 0, 0, 20);
        }

        if (slidePanelY == 130) {
            drawSelector();
            drawCursors(screenGraphics);
        }
        if ((unlockedRegions & (1 << currentRegion)) != 0) {
            drawSoftKeys(50, 51);
        } else {
            drawSoftKeys(50, 58);
        }
        drawHeader();
    }

    private static void updateRegionSelect() {
        if (menuBottom < 151) {
            menuBottom += 10;
            if (menuBottom > 151) {
                menuBottom = 151;
            }
            return;
        }
        // slide the panel down before handling input
        if (frameCounter > 0 && slidePanelY < 130) {
            frameCounter--;
            if (frameCounter <= 0) {
                slidePanelY = 130;
                bufferDirtyFlags = -1;
                return;
            }
            slidePanelY = interpolate(9472, 33280, 0, 8 - frameCounter, 8) >> 8;
        } else {
            updateSelection();
            leftArrow.update();
            rightArrow.update();
            cursorMarker.update();
        }
    }

    private static void drawHuntRow(Graphics g) {
        setClipRegion(g, 0, 37, 176, 148);
        int x = 19;
        int c = currentHunt % 5;
        bodyFont.drawString(getText(289 + currentHunt * 2), 19, 109, 20);
        for (int i = 0; i < 5; i++) {
            int j = currentRegion * 5 + i;
            int f = currentRegion * 2;
            if (currentRegion > 1) {
                f = 0;

            }
            if (huntStates[j] == 1) {
                f += 1;
            } else if (i == c) {
                f = 4;
            }
            sprites[11].setPalette(f);
            sprites[11].drawFrame(levelDefinitions[j][1], x, 138, 0);

            switch (huntStates[j]) {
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
        if (huntStates[currentHunt] != 1) {
            item1 = getText(289 + currentHunt * 2 + 1);
        } else {
            item1 = getText(366) + " " + formatMoney(levelDefinitions[currentHunt][15] * 1000);
            bodyFont.setPalette(1);
        }

        bodyFont.wrapText(item1, 170);
        bodyFont.drawWrappedText(item1, null, 88, 173, 0, -1, 3);
        bodyFont.setPalette(0);
        setClipRegion(g, 0, 0, 176, 208);
    }

    private static void drawNewHuntMarks(Graphics g) {
        setClipRegion(g, 0, 37, 176, 148);
        int x = 19;
        for (int i = 0; i < 5; i++) {
            switch (huntStates[currentRegion * 5 + i]) {

                case 0:
                case 3:
                    if (huntStates[currentRegion * 5 + i] == 3) {
                        sprites[6].drawAnimFrame(0, (paintCount % 8), x, 138, 0);
                    }
                    break;
            }
            x += 34;
        }
        setClipRegion(g, 0, 0, 176, 208);
    }

    private static void drawHuntSelect() {
        Graphics backup = screenGraphics;
        screenGraphics = bufferGraphics;
        Sprite.setGraphics(screenGraphics);
        if (bufferDirtyFlags != 0) {
            if (bufferDirtyFlags == -1) {
                setClipRegion(screenGraphics, 0, 0, 176, 208);
                drawBackground(screenGraphics);
                drawHeader();
                drawRegionPanel(screenGraphics, 37);
            }
            if ((bufferDirtyFlags & 1) != 0) {
                int y = slidePanelY + 35 + 37;

                if (bufferDirtyFlags == 1) {
                    setClipRegion(screenGraphics, 0, y, 176, (187 - y));
                    drawBackground(screenGraphics);
                    setClipRegion(screenGraphics, 0, 0, 176, 208);
                }
                drawHuntRow(screenGraphics);
            }

            bufferDirtyFlags = 0;
        }
        screenGraphics = backup;
        Sprite.setGraphics(screenGraphics);
        if (slidePanelY != 37) {
            setClipRegion(screenGraphics, 0, 34, 176, 153);
            screenGraphics.drawImage(bufferImage, 0, slidePanelY, 0);
        } else {
            setClipRegion(screenGraphics, 0, 0, 176, 208);
            screenGraphics.drawImage(bufferImage, 0, 0, 20);
            drawNewHuntMarks(screenGraphics);
        }
        if (huntStates[currentHunt] != 1) {
            drawSoftKeys(50, 51);
        } else {
            drawSoftKeys(50, 58);
        }
        setClipRegion(screenGraphics, 0, 0, 176, 208);
        drawHeader();
    }

    private static void updateHuntSelect() {
        if (frameCounter > 0 && slidePanelY > 37) {

            frameCounter--;
            if (frameCounter <= 0) {
                slidePanelY = 37;
                bufferDirtyFlags = -1;
                return;
            }
            slidePanelY = interpolateEased(33280, 9472, 0, 8 - frameCounter, 8) >> 8;
            return;
        }

        if ((keysPressed & 32768) != 0) {
            currentHunt = huntCursor;
            resetInput();
            popState();
        }

        if ((keysPressed & 0x14020) != 0 && huntStates[currentHunt] != 1) {
            currentHunt = huntCursor;
            if (huntStates[currentHunt] == 3) {
                huntStates[currentHunt] = 0;
            }
            pushState();
            campaignHunt = true;
            lastHunt = currentHunt;
            setMode(levelDefinitions[currentHunt][0]);
            setScreen(10);
            return;
        }
        int dia = 0;
        if ((keysPressed & 0x1010) != 0) {
            dia = 0x1010;
        }
        if ((keysPressed & 0x2040) != 0) {
            dia = 0x2040;
        }
        if (dia == 0x1010) {
            huntCursor--;
            if (huntCursor < currentRegion * 5) {
                huntCursor = (currentRegion + 1) * 5 - 1;
            }
        }
        if (dia == 0x2040) {
            huntCursor++;
            if (huntCursor >= (currentRegion + 1) * 5) {
                huntCursor = currentRegion * 5;
            }
        }
        if (dia != 0) {
            currentHunt = huntCursor;
            bufferDirtyFlags

                    |= 0xffffffff;
        }
    }

    private static void updateSelection() {

        int dia = 0;
        if ((keysPressed & 0x1010) != 0 || (keysPressed & 0x404) != 0) {
            dia = 0x1010;
        }
        if ((keysPressed & 0x2040) != 0 || (keysPressed & 0x900) != 0) {
            dia = 0x2040;
        }
        if (dia != 0) {
            currentRegion = regionCursor;
            cursorPixelX = regionCenterX[currentRegion];
            cursorPixelY = regionCenterY[currentRegion];

            frameCounter = 0;
        }
        if (dia == 0x1010) {
            regionCursor--;
            if (regionCursor < 0) {
                regionCursor = 2;
            }
        }
        if (dia == 0x2040) {
            regionCursor++;
            if (regionCursor >= 3) {
                regionCursor = 0;
            }
        }
        if (dia != 0) {
            if (regionCursor != currentRegion) {
                frameCounter = 8;
            }
            onCursorMoved();
        }
        if ((keysPressed & 32768) != 0) {
            popState();
        }

        if ((keysPressed & 0x14020) != 0) {
            currentRegion = regionCursor;
            cursorPixelX = regionCenterX[currentRegion];
            cursorPixelY = regionCenterY[currentRegion];

            bufferDirtyFlags |= 2;
            frameCounter = 0;
        } else if ((keysReleased & 0x14020) != 0) {
            if ((unlockedRegions & (1 << regionCursor)) != 0) {
                if (gameMode == 23) {
                    pushState();
                    setScreen(24);
                    return;
                }
                pushState();
                setScreen(9);
                queueSound(-2 + currentRegion);
            }
            return;
        }

        if (frameCounter > 0) {
            frameCounter--;
            if (frameCounter == 0) {
                bufferDirtyFlags |= 2;
                currentRegion = regionCursor;
                cursorPixelX = regionCenterX[currentRegion];
                cursorPixelY = regionCenterY[currentRegion];

                return;
            }
            cursorPixelX = interpolate(regionCenterX[currentRegion], regionCenterX[regionCursor], 0, 8 - frameCounter, 8);
            cursorPixelY = interpolate(regionCenterY[currentRegion], regionCenterY[regionCursor], 0, 8 - frameCounter, 8);
        }
    }

    private static void updateFreeHuntRegions() {
        updateSelection();
        leftArrow.update();
        rightArrow.update();
        cursorMarker.update();
    }

    // A move of the chapter cursor restarts the marker's animation.
    private static void onCursorMoved() {
        cursorMarker.setAnim(0);
    }

    private static void drawFreeHuntRegions() {
        Graphics backup = screenGraphics;
        screenGraphics = bufferGraphics;
        Sprite.setGraphics(screenGraphics);
        if (bufferDirtyFlags != 0) {

            if ((bufferDirtyFlags & 1) != 0) {
                drawRegionMap(screenGraphics, true);
                bufferDirtyFlags &= -2;
            }
            if ((bufferDirtyFlags & 2) != 0) {
                drawRegionPanel(screenGraphics, 130);
                bufferDirtyFlags &= -3;
            }
            bufferDirtyFlags = 0;
        }
        screenGraphics = backup;
        Sprite.setGraphics(screenGraphics);
        setClipRegion(screenGraphics, 0, 0, 176, 208);
        screenGraphics.drawImage(bufferImage, 0, 0, 20);
        drawSelector();
        drawCursors(screenGraphics);
        if ((unlockedRegions & (1 << currentRegion)) != 0) {
            drawSoftKeys(50, 51);
        } else {
            drawSoftKeys(50, 58);
        }

        drawHeader();
    }

    private static void updateFreeHuntOptions() {
        if ((keysPressed & 32768) != 0) {
            bufferDirtyFlags = -1;
            if (optionPage == 0) {
                popState();
            } else {
                optionPage--;
                highlightIndex = optionPage * 2;
            }
        }
        if ((keysPressed & 0x14020) != 0) {
            if (optionPage == 0) {
                optionPage++;
                highlightIndex = optionPage * 2;
                bufferDirtyFlags = -1;
            } else {
                specialType = optionValues[1] + 1;
                stageWeather = optionValues[0];
                int amount = (1 << (0 + optionValues[2]));
                int rate = (1 << (0 + optionValues[3]));
                weaponMask
                        = amount | rate;
                if ((unlockedWeapons & weaponMask) != 0) {
                    if ((unlockedWeapons & amount) == 0) {
                        weaponMask
                                &= ~amount;
                    } else if ((unlockedWeapons & rate) == 0) {
                        weaponMask
                                &= ~rate;
                    }
                    pushState();
                    campaignHunt = false;
                    setMode(19);
                    setScreen(10);
                    return;
                }
            }
        }
        if ((keysPressed & 0x404) != 0) {
            do {
                highlightIndex--;
                if (highlightIndex < optionPage * 2) {
                    highlightIndex = (optionPage + 1) * 2 - 1;
                }
            } while (optionCounts[highlightIndex] <= 0);
            bufferDirtyFlags |= 0xf;
        }
        if ((keysPressed & 0x900) != 0) {
            do {
                highlightIndex++;
                if (highlightIndex >= (optionPage + 1) * 2) {
                    highlightIndex = optionPage * 2;
                }
            } while (optionCounts[highlightIndex] <= 0);

            bufferDirtyFlags |= 0xf;
        }

        // skip entries that are blocked by the other option column
        if ((keysPressed & 0x1010) != 0) {
            do {
                unmaskOption();
                optionIndex[highlightIndex]--;
                optionIndex[highlightIndex] = (optionIndex[highlightIndex] + optionCounts[highlightIndex]) % optionCounts[highlightIndex];
                maskOption();
            } while ((disabledOptions[highlightIndex] & (1 << optionIndex[highlightIndex])) != 0);
            bufferDirtyFlags
                    |= highlightIndex == (optionPage * 2) ? 1 : 2;
        }
        if ((keysPressed & 0x2040) != 0) {
            do {
                unmaskOption();
                optionIndex[highlightIndex]++;
                optionIndex[highlightIndex] = (optionIndex[highlightIndex] + optionCounts[highlightIndex]) % optionCounts[highlightIndex];
                maskOption();
            } while ((disabledOptions[highlightIndex] & (1 << optionIndex[highlightIndex])) != 0);
            bufferDirtyFlags
                    |= (highlightIndex == (optionPage * 2)) ? 1 : 2;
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
        selectionMarker.update();
        leftArrow.update();
        rightArrow.update();
        optionMenuCursor.update();
    }

    private static void unmaskOption() {
        if (highlightIndex == 2) {
            disabledOptions[3] &= ~(1 << optionIndex[highlightIndex]);
        } else if (highlightIndex == 3) {
            disabledOptions[2] &= ~(1 << optionIndex[highlightIndex]);
        }
    }

    private static void maskOption() {
        if (highlightIndex == 2) {
            disabledOptions[3] |= 1 << optionIndex[highlightIndex];
        } else if (highlightIndex == 3) {
            disabledOptions[2] |= 1 << optionIndex[highlightIndex];
        }
    }

    private static void initFreeHuntOptions() {
        optionMenuCursor = new Actor(0, 10, 0, 0);
        optionMenuCursor.setState(4);
        optionValues = new int[4];
        optionScroll = new int[4];
        optionWidth = new int[4];
        optionOffset = new int[4];
        optionVisible = new int[4];
        optionIndex = new int[4];
        optionNames = new String[4][];
        disabledOptions = new int[4];
        for (int i = 0; i < 4; i++) {
            int n;
            if ((n = optionCounts[i]) > 0) {
                int max = 0;
                optionNames[i] = new String[n];
                optionWidth[i] = 0;
                for (int j = 0; j < n; j++) {
                    optionNames[i][j] = getText(optionNameIds[i] + j);
                    bodyFont.measure(optionNames[i][j].getBytes());
                    if (Sprite.measuredWidth > optionWidth[i]) {
                        optionWidth[i] = Sprite.measuredWidth;
                    }
                    int length;
                    if ((length = sprites[groupSpriteIds[i]].getFrameWidth(groupFirstFrames[i] + j)) > max) {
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
        if (currentRegion != 2) {
            disabledOptions[0] |= 4;
        }
        if (currentRegion != 0) {
            disabledOptions[0] |= 0x2;
        }

        optionValues[2 + 1] = 1;
        optionIndex[2 + 1]++;
        optionScroll[2 + 1]++;
        disabledOptions[2 + 1] |= 1;
        disabledOptions[(2)] |= 2;
        optionPage = 0;
        highlightIndex = 0;
    }

    private static void drawOptionGroup(int group, int screenX, int screenY) {
        int selected = -1;
        int offset = optionScroll[group];
        if (highlightIndex == group) {
            selected = optionIndex[highlightIndex];
        }

        int screenX2 = screenX - (optionWidth[group] * optionVisible[group] - optionOffset[group]) / 2;
        if (selected != -1) {
            leftArrow.setPosition(screenX2 - 16, screenY);
        }
        int optionWidth2 = optionWidth[group] - optionOffset[group];
        for (int i = offset; i < offset + optionVisible[group]; i++) {
            Sprite sprite = sprites[groupSpriteIds[group]];

            if (group < 2) {
                if (i == optionValues[group]) {
                    if ((disabledOptions[group] & (1 << i)) != 0) {
                        sprite.setPalette(3);
                    } else {
                        sprite.setPalette(1);
                    }
                } else if ((disabledOptions[group] & (1 << i)) != 0) {
                    sprite.setPalette(2);
                } else {
                    sprite.setPalette(0);
                }
            }
            if (optionWidth2 <= 24) {
                if (i == selected) {
                    selectionMarker.visible = true;
                    selectionMarker.setPosition(screenX2, screenY);
                }
            } else if (highlightIndex == group) {
                selectionMarker.visible = false;
            }

            sprite.drawFrame(groupFirstFrames[group] + i, screenX2, screenY, 0);
            bodyFont.drawString(optionNames[group][i], (screenX2 + (optionWidth2) / 2), screenY - 12 - 3, 33);
            if (group >= 2) {
                if ((unlockedWeapons & (1 << i)) == 0) {
                    sprites[11].drawFrame(15, screenX2 + (optionWidth2) / 2, screenY, 0);
                }
            }

            screenX2 += optionWidth[group];
        }
        if (selected != -1) {
            rightArrow.setPosition(screenX2 - optionOffset[group] + 16, screenY);
        }
    }

    /**
     * Ring of 20 entries. Entering screen 14 zeroes the entries from headerTop up to, but not
     * including, floatTail.
     */
    /**
     * Bits of the keys currently down, one bit per key as given by keyToMask.
     */
    /**
     * Bits that went down since the previous pollKeys.
     */
    /**
     * Bits that went up since the previous pollKeys. These are releases, not keys being held.
     */
    /**
     * Filled by keyPressed and keyReleased and consumed by pollKeys, so events between two polls
     * are batched.
     */
    /**
     * Quarter-wave table read by sine at indexes 0 to 128, so it needs at least 129 entries.
     */
    /**
     * Read by angleOf at indexes 0 to 512, one more than a power of two.
     */
    /**
     * Read by tableSquareRoot at indexes 0 to 255.
     */

    // Redraws the paged item panels into the back buffer, then shows the buffer with its panels and page arrows.
    private static void drawFreeHuntOptions() {
        // Helpers draw through screenGraphics, so it is pointed at the back buffer while panels
        // are redrawn. It is restored before the blit.
        Graphics screen = screenGraphics;
        screenGraphics = bufferGraphics;
        Sprite.setGraphics(bufferGraphics);
        // -1 has every bit set, so a full redraw also passes the bit 1, 2 and 8 tests below. Bit 1
        // is the page's first slot, bit 2 the second, and bit 8 the header bar above each slot.
        if (bufferDirtyFlags != 0) {
            if (bufferDirtyFlags == -1) {
                drawBackground(screenGraphics);
                headerFont.setPalette(3);
                headerFont.drawString(getText(283 + 2 * currentRegion).toUpperCase(), 88, 18, 3);
                sprites[13].drawFrame(currentRegion, 16, 59, 0);
                String description = getText(283 + 2 * currentRegion + 1).toLowerCase();
                bodyFont.wrapText(description, 80);
                bodyFont.drawWrappedText(description, null, 80, 59, 0, -1, 6);
            }
            int y = 82;
            // Each page shows two slots: page 0 holds slots 0 and 1, page 1 holds slots 2 and 3.
            for (int slot = optionPage * 2; slot < (optionPage + 1) * 2; slot++) {
                if (optionCounts[slot] > 0 && (slot != optionPage * 2 || (bufferDirtyFlags & 1) != 0) && (slot != optionPage * 2 + 1 || (bufferDirtyFlags & 2) != 0)) {
                    setClipRegion(screenGraphics, 0, y + 11, 176, 38);
                    drawBackground(screenGraphics);
                    if ((bufferDirtyFlags & 8) != 0) {
                        setClipRegion(screenGraphics, 0, y, 176, 11);
                        drawBackground(screenGraphics);
                        screenGraphics.drawImage(buttonImage, 0, y, 0);
                        headerFont.setPalette(highlightIndex == slot ? 5 : 4);
                        // The two slots on page 1 share a label and get " 1" and " 2" appended.
                        if (slot != 2 && slot != 3) {
                            headerFont.drawString(getText(groupLabelIds[slot]), 16, y + 5, 6);
                        } else {
                            headerFont.drawString(new StringBuffer().append(getText(groupLabelIds[slot])).append(" ").append(slot - 2 + 1).toString(),
                                    16, y + 5, 6);
                        }
                    }
                    // Keeps slot drawing above row 187, clear of the footer band that starts at
                    // 189.
                    setClipRegion(screenGraphics, 0, y, 176, 187 - y);
                    y += 33;
                    drawOptionGroup(slot, 88, y);
                    y += 16;
                } else {
                    // A skipped slot still takes its 49 rows (11 header plus 38 body), so the
                    // second slot never moves up.
                    y += 49;
                }
            }
            // Cleared so later frames only blit the buffer until something marks a slot dirty
            // again.
            bufferDirtyFlags = 0;
        }
        screenGraphics = screen;
        Sprite.setGraphics(screenGraphics);
        screenGraphics.drawImage(bufferImage, 0, 0, 20);
        leftArrow.paint(screenGraphics);
        rightArrow.paint(screenGraphics);
        selectionMarker.paint(screenGraphics);
        setClipRegion(screenGraphics, 0, 189, 176, 21);
        clearHud();
        if (optionPage == 0) {
            sprites[1].drawFrame(4, 168, 206, 0);
        } else {
            optionMenuCursor.setPosition(168, 206);
            optionMenuCursor.flags |= 1;
            optionMenuCursor.paint(screenGraphics);
        }
        if (optionPage == 1) {
            // The left corner sprite shows on page 1 only when the item in slot 2 or slot 3 has
            // its bit set in unlockedWeapons.
            if ((unlockedWeapons & (1 << optionValues[2] | 1 << optionValues[3])) != 0) {
                sprites[1].drawFrame(3, 8, 206, 0);
            }
            return;
        }
        optionMenuCursor.setPosition(8, 206);
        optionMenuCursor.flags &= ~1;
        optionMenuCursor.paint(screenGraphics);
    }

    /**
     * Every screen starts with a fresh frame counter, everything marked dirty and no queued input.
     * gameMode is assigned only at the end, so the cases below still see the mode being left.
     */
    public static void setScreen(int screen) {
        frameCounter = 0;
        bufferDirtyFlags = -1;
        dirtyFlags = -1;
        resetInput();
        switch (screen) {
            case '\002':
                stopAllSounds();
                hintText = null;
                loadState = 0;
                break;
            case '\004': {
                statusText = new StringBuffer().append("  ").append(getText(388)).toString();
                // Ten trailing spaces, on top of the two leading ones, leave a gap before the text
                // scrolls round again.
                for (int i = 0; i < 10; i++) {
                    statusText = new StringBuffer().append(statusText).append(" ").toString();
                }
                // Flattens the text to one line; '\u007f' stands for the copyright sign.
                String text = "";
                for (int i = 0; i < statusText.length(); i++) {
                    if (statusText.charAt(i) == '\n') {
                        text = new StringBuffer().append(text).append(" ").toString();
                    } else if (statusText.charAt(i) == '\u007f') {
                        text = new StringBuffer().append(text).append('\251').toString();
                    } else if (statusText.charAt(i) >= ' ') {
                        text = new StringBuffer().append(text).append(statusText.charAt(i)).toString();
                    }
                }
                statusText = text;
                backgroundImage = Image.createRGBImage(createCheckerboard(176, 14, 0, 0xff000000), 176, 14, true);
                break;
            }
            case '\005':
                if (lastHunt != -1) {
                    mainMenu[1] = 3;
                }
                menuBottom = 151;
                saveGameData();
                break;
            case '\006':
            case '\027':
                // slidePanelY becomes 130 unless this is screen 6 entered from mode 9. In that
                // one case the full redraw requested above is cancelled.
                if (gameMode != '\t' || screen == '\027') {
                    slidePanelY = 130;
                }
                if (gameMode == '\027') {
                    slidePanelY = 130;
                }
                if (slidePanelY != 130) {
                    bufferDirtyFlags = 0;
                }
                regionCursor = currentRegion;
                cursorPixelX = regionCenterX[currentRegion];
                cursorPixelY = regionCenterY[currentRegion];
                frameCounter = 8;
                saveGameData();
                break;
            case '\t':
                currentHunt = 5 * currentRegion;
                // Picks the first of this difficulty's five achievement entries whose flag is
                // neither 1 nor 2. For currentRegion = 1 it scans entries 5 to 9. If all five are
                // taken it falls back to the block's first entry.
                while (currentHunt < 5 * (currentRegion + 1) && (huntStates[currentHunt] == 1 || huntStates[currentHunt] == 2)) {
                    currentHunt++;
                }
                if (currentHunt >= 5 * (currentRegion + 1)) {
                    currentHunt = 5 * currentRegion;
                }
                huntCursor = currentHunt;
                frameCounter = 8;
                saveGameData();
                break;
            case '\012':
                huntRegion = currentRegion;
                stopAllSounds();
                message = null;
                loadState = 0;
                saveGameData();
                // The footer depends on the mode recorded in currentMission, tested in this order.
                if (currentMission == 0) {
                    footerText = getText(5);
                    subtitleText = getText(339);
                } else if (currentMission == 22) {
                    footerText = getText(336);
                } else if (currentMission == 19) {
                    footerText = getText(7);
                } else if (campaignHunt) {
                    footerText = getText(289 + 2 * currentHunt);
                } else if (currentMission == 18) {
                    footerText = getText(335);
                } else {
                    footerText = "";
                }
                break;
            case '\013':
                if (!missionWon && currentMission == -1) {
                    rightLabel = getText(25);
                    leftLabel = getText(24);
                }
                if (letterboxHeight != 0) {
                    startLetterbox(letterboxHeight, -10, 0);
                }
                // -5 is ~4, so this clears only bit 4. Screen 12 sets the same bit again.
                crosshair.flags &= -5;
                if (mapHunter != null) {
                    mapHunter.flags &= -5;
                }
                Actor.slideOffset = 0;
                Actor.resetSlide = true;
                break;
            case '\f':
                setInputDelay(10);
                returnScreen = onMapScreen ? 13 : 11;
                crosshair.flags |= 0x4;
                if (mapHunter != null) {
                    mapHunter.flags |= 4;
                }
                break;
            case '\r':
                if (letterboxHeight != 0) {
                    startLetterbox(letterboxHeight, -10, 0);
                }
                if (gameMode != '\f' && gameMode != '\017') {
                    initWorld();
                }
                break;
            case '\016':
                // Returning from mode 13 skips the refill and the ring reset and keeps the
                // existing state.
                if (gameMode != '\r') {
                    messagePhase = 0;
                    if (reloading) {
                        // Moves ammo one unit at a time until the weapon reaches its default count
                        // or weaponPickups runs out. Current 3, default 5, weaponPickups 1 ends at current 4,
                        // weaponPickups 0.
                        while (clipAmmo[currentWeapon] < clipSizes[currentWeapon] && reserveAmmo[currentWeapon] > 0) {
                            reserveAmmo[currentWeapon]--;
                            clipAmmo[currentWeapon]++;
                        }
                        reloadTimer = 0;
                        reloading = false;
                        zoomed = currentWeapon == 2;
                    }
                    zoomAnim = 48;
                    loopIndex = floatHead;
                    // Walks the ring of 20 with wrap-around. When headerTop equals floatTail
                    // nothing is cleared.
                    while (loopIndex != floatTail) {
                        floatTextTimer[loopIndex] = 0;
                        loopIndex = (loopIndex + 1) % 20;
                    }
                }
                scopePanelHeight = 0;
                scopeOn = false;
                mapHunter.flags |= 4;
                crosshair.flags |= 4;
                startLetterbox(0, 10, 52);
                overlayVisible = gameMode == '\r';
                Actor.slideOffset = 0;
                Actor.resetSlide = true;
                break;
            case '\017':
                leftLabel = null;
                rightLabel = null;
                break;
            case '\020':
                rightLabel = getText(54);
                leftLabel = getText(56);
                break;
            case '\021':
                inputDelay = 0;
                frameCounter = 0;
                rankRaised = false;
                saveGameData();
                break;
            case '\030':
                initFreeHuntOptions();
                break;
            case '\031':
                rightLabel = getText(54);
                // The label depends on whether the collect target was reached.
                if (huntMoney >= collectTarget) {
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
                    loadResources();
                    break;

                case 2:
                    stepLoader();
                    break;

                case 4:
                    scrollTitle();
                    break;

                case 5:
                case 15:
                    updateMenu();
                    break;

                case 6:
                    updateRegionSelect();
                    break;

                case 9:
                    updateHuntSelect();
                    break;

                case 10:
                    stepMissionLoader();
                    break;

                case 11:
                    tick();
                    break;

                case 12:
                    updateMessageScreen();
                    break;

                case 13:
                    updateMap();
                    break;

                case 14:
                    updateTransition();
                    break;

                case 16:
                    updateRoundResults();
                    break;

                case 17:
                    updateSummaryScreen();
                    break;

                case 18:
                    handleHelpInput();
                    break;

                case 19:
                    handleTextInput();
                    break;

                case 23:
                    updateFreeHuntRegions();
                    break;

                case 24:
                    updateFreeHuntOptions();
                    break;

                case 25:
                    handleStatsKeys();
                    break;

                case 26:
                    updateRecordsPage();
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
        keysDown = 0;
        keysPressed = 0;
        keysReleased = 0;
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
        int i1 = keysDown;
        // Releases are applied before presses, so a key pressed and released within one poll still
        // reads as down for that poll.
        keysDown &= ~keysPendingRelease;
        keysDown |= keysPending;
        // A release that arrived together with its press is kept for the next poll, so even a very
        // short tap lasts exactly one poll.
        keysPendingRelease &= keysPending;
        keysPending = 0;
        // With the previous state 0110 and the new one 0011, the changed bits are 0101. keysPressed
        // gets 0001 and keysReleased gets 0100.
        keysPressed = keysDown & (keysDown ^ i1);
        keysReleased = i1 & (keysDown ^ i1);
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
    private static int tableSquareRoot(int index) {
        if (squareRootTable == null) {
            return 0;
        }
        if (index >= 65536) {
            if (index >= 0x1000000) {
                if (index >= 0x10000000) {
                    if (index >= 0x40000000)
                    {
                        return (squareRootTable[index >> 24] & 0xff) << 8;
                    } else
                    {
                        return (squareRootTable[index >> 22] & 0xff) << 7;
                    }
                } else if (index >= 0x4000000)
                {
                    return (squareRootTable[index >> 20] & 0xff) << 6;
                } else
                {
                    return (squareRootTable[index >> 18] & 0xff) << 5;
                }
            } else if (index >= 0x100000)
            {
                if (index >= 0x400000)
                {
                    return (squareRootTable[index >> 16] & 0xff) << 4;
                } else
                {
                    return (squareRootTable[index >> 14] & 0xff) << 3;
                }
            } else if (index >= 0x40000)
            {
                return (squareRootTable[index >> 12] & 0xff) << 2;
            } else
            {
                return (squareRootTable[index >> 10] & 0xff) << 1;
            }
        } else if (index >= 256)
        {
            if (index >= 4096)
            {
                if (index >= 0x4000)
                {
                    return squareRootTable[index >> 8] & 0xff;
                }
                return (squareRootTable[index >> 6] & 0xff) >> 1;
            }
            if (index >= 1024)
            {
                return (squareRootTable[index >> 4] & 0xff) >> 2;
            }
            return (squareRootTable[index >> 2] & 0xff) >> 3;
        }
        if (index >= 0)
        {
            return (squareRootTable[index] & 0xff) >> 4;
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
        // again into tableSquareRoot's index range, and the result is scaled back by 256.
        return start + ((tableSquareRoot((t = (value - min << 8) / (max - min)) << 8) * (end - start)) >> 8);
    }

    private static void setSquareRootTable(byte[] table) {
        squareRootTable = table;
    }

    private static void setSineTable(byte[] table) {
        sineTable = table;
    }

    public static void addToList(Actor actor) {
        if (actorListHead == null) {
            // The first actor becomes both head and tail.
            actorListHead = actor;
            actorListTail = actor;
            actor.nextNode = null;
            actor.prevNode = null;
            } else if (newestActor == null) {
                actorListTail.nextNode = actor;
                actor.prevNode = actorListTail;
                actor.nextNode = null;
                actorListTail = actor;
                } else {
                if (newestActor == actorListHead) {
                    actorListHead.prevNode = actor;
                    actor.prevNode = null;
                    actor.nextNode = actorListHead;
                    actorListHead = actor;
                } else {
                    newestActor.prevNode.nextNode = actor;
                    actor.prevNode = newestActor.prevNode;
                    newestActor.prevNode = actor;
                    actor.nextNode = newestActor;
                }
            }
        // newestActor is left on the actor just added.
        newestActor = actor;
    }

    /**
     * The removed actor keeps its own links. addToList overwrites both before any reuse.
     * newestActor ends on the next neighbour if there is one, otherwise on the previous one.
     */
    public static void removeFromList(Actor actor)
    {
      if(actor.prevNode != null)
      {
        newestActor = actor.prevNode;
        actor.prevNode.nextNode = actor.nextNode;
      }
      if(actor.nextNode != null)
      {
        newestActor = actor.nextNode;
        actor.nextNode.prevNode = actor.prevNode;
      }
      if(actor == actorListHead)
        actorListHead = actor.nextNode;
      if(actor == actorListTail)
        actorListTail = actor.prevNode;
    }

    private static void removeNodesOfType(int index)
    {
      // Unlinking leaves node.nextNode intact, so the loop can step past a node it just removed.
      for(Actor node = actorListHead; node != null; node = node.nextNode)
        if(node.type == index)
        {
          if(node.prevNode != null)
            node.prevNode.nextNode = node.nextNode;
          else
            actorListHead = node.nextNode;
          if(node.nextNode != null)
            node.nextNode.prevNode = node.prevNode;
          else
            actorListTail = node.prevNode;
        }
      newestActor = null;
    }

    private static void removeNodesExcept(int index)
    {
      // Keeps only the nodes whose type equals index.
      for(Actor node = actorListHead; node != null; node = node.nextNode)
        if(node.type != index)
        {
          if(node.prevNode != null)
            node.prevNode.nextNode = node.nextNode;
          else
            actorListHead = node.nextNode;
          if(node.nextNode != null)
            node.nextNode.prevNode = node.prevNode;
          else
            actorListTail = node.prevNode;
        }
      newestActor = null;
    }

    private static void clearList()
    {
      if(actorListHead == null)
        return;
      for(Actor node = actorListHead.nextNode; node != null; node = node.nextNode)
        node.prevNode = null;
      actorListTail = null;
      actorListHead = null;
      newestActor = null;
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
        actorListHead = node2;
      if(afterNode2 != null)
        afterNode2.prevNode = node1;
      else
        actorListTail = node1;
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
          Actor node = actorListHead;
          while(node != null && node.nextNode != null)
          {
            if(node.params[6] > node.nextNode.params[6])
            {
              sorted = false;
              swapNodes(node, node.nextNode);
              // Each swap restarts the scan from the head. The loop ends only after a full pass
              // with no swap, which is quadratic or worse on long lists.
              break;
            }
            if(node.params[6] == node.nextNode.params[6] && node.params[1] > node.nextNode.params[1])
            {
              sorted = false;
              swapNodes(node, node.nextNode);
              break;
            }
            node = node.nextNode;
          }
        } while(!sorted);
    }

	private static void collectHits(int baseX, int baseY, int baseH) {
		hitActorCount = 0;
		Actor dest;
		for (Actor s = actorListTail; s != null; s = dest.prevNode) {
			dest = s;
			if (dest.type == 11) {
				if (dest.pointHit(baseX, baseY) != 0) {
					hitActors[hitActorCount++] = dest;
				}
			} else if ((dest.flags & 0x8000) != 0 && (dest.flags & 4) == 0 && dest.active && dest.alive) {
				Sprite sprite = dest.sprite;
				int h = dest.animFrame;
				if (dest.animIndex >= 0)
					h = sprite.getAnimFrame(dest.animIndex, dest.animFrame);
				int adjustH;
				if (dest.raised && dest.targetable)
					adjustH = baseH;
				else
					adjustH = (dest.type == 2) ? 1 : 0;
				adjustH <<= 8;
				if (dest.frameHit(h, baseX << 8, baseY << 8, adjustH)) {
					hitActors[hitActorCount++] = dest;
				}
			}
		}
	}

	private static int getAimPriority(final Actor actor) {
		if (!actor.raised || !actor.targetable)
			return 1;
		return (actor.isNear(crosshair.posX, crosshair.posY, reloadTimes[currentWeapon]) ? 2 : 1);
	}

	private static Actor findActorNearestCrosshair(final boolean dieCheck, int dir) {
		int preyDist = -1, hostileDist = -1;
		int lastDrawPriority = -1;
		Actor lastS = null;
		int nearestDist = -1;
		nearestPrey = null;
		nearestHostile = null;
		Actor s = actorListHead;
		while (s != null) {
			if (s.active && s.selectable && ((!dieCheck || s.alive) && ((dir == -1) || s.isWithin(pageOffsets[dir] - 10, pageOffsets[dir + 1] + 10)))) {
				final int distSqrt = distanceSquared(s.centerX, s.centerY, crosshair.posX, crosshair.posY);
				final int drawPriority = getAimPriority(s);
				// nearest of any type, not going below the best draw priority found so far
				if ((nearestDist == -1 || distSqrt < nearestDist) && (lastDrawPriority == -1 || lastDrawPriority <= drawPriority)) {
					lastS = s;
					nearestDist = distSqrt;
					lastDrawPriority = drawPriority;
				}
				if (s.type == 2 && s.targetable && (preyDist == -1 || distSqrt < preyDist)) {
					nearestPrey = s;
					preyDist = distSqrt;
				}
				if (s.type == 17 && s.targetable && (hostileDist == -1 || distSqrt < hostileDist)) {
					nearestHostile = s;
					hostileDist = distSqrt;
				}
			}
			s = s.nextNode;
		}
		return lastS;
	}

	public static Actor findNearestTarget(final Actor actor) {
		Actor s = null;
		int lastDistSqrt = -1;
		int distSqrt;
		for (Actor t = actorListHead; t != null; t = t.nextNode) {
			if (t.type == 2 && t.active && t.state == Actor.DEAD && t.params[6] >= actor.params[6] && ((distSqrt = absolute(t.posX - actor.posX)) < lastDistSqrt || lastDistSqrt == -1)) {
				s = t;
				lastDistSqrt = distSqrt;
			}
		}
		return s;
	}

	private static Actor findActorById(final int id) {
		for (Actor actor = actorListHead; actor != null; actor = actor.nextNode) {
			if (actor.id == id) {
				return actor;
			}
		}
		return null;
	}

	private static void loadResource(final String resourcePath, final boolean keepChunksInMemory, final long skipSize) {
		if (loadedResource != null && loadedResource.indexOf(resourcePath) != -1) {
			return;
		}
		resetResourceState();
		if (skipSize == 0L) {
			return;
		}
		loadedResource = resourcePath;
		try {
			final int dataIdx = resourceIndexOf(resourcePath);
			if (chunkCache[dataIdx] != null) {
				resourceCount = chunkCache[dataIdx].length;
				return;
			}
			int off;
			final InputStream is = "a".getClass().getResourceAsStream(resourcePath);
			// header: 16-bit little-endian count, then 32-bit little-endian offsets
			resourceCount = is.read() & 0xFF;
			resourceCount += (is.read() & 0xFF) << 8;
			resourceOffsets = new int[resourceCount];
			for (off = 0; off < resourceCount; off++) {
				resourceOffsets[off] = is.read() & 0xFF;
				resourceOffsets[off] += (is.read() & 0xFF) << 8;
				resourceOffsets[off] += (is.read() & 0xFF) << 16;
				resourceOffsets[off] += (is.read() & 0xFF) << 24;
			}
			if (keepChunksInMemory) {
				resourceChunks = new byte[resourceCount][];
				for (int i = 0; i < resourceCount - 1; ++i) {
					int chunkLength;
					final int dif = resourceOffsets[i + 1] - resourceOffsets[i];
					if (dif <= 0) {
						continue;
					}
					resourceChunks[i] = new byte[chunkLength = dif];
					for (int j = 0; j < chunkLength; ++j) {
						resourceChunks[i][j] = (byte)is.read();
					}
				}
			}
			is.close();
			if (keepChunks) {
				chunkCache[dataIdx] = resourceChunks;
			}
		} catch (final Exception ex) {
		}
	}

	private static void resetResourceState() {
		resourceCount = 0;
		loadedResource = null;
		resourceChunks = null;
		resourceOffsets = null;
	}

	private static byte[] readResourceChunk(final int idx) {
		byte[] vec = null;
		if (idx < 0 || idx >= resourceCount - 1) {
			return null;
		}
		if (resourceChunks != null) {
			vec = resourceChunks[idx];
			if (!keepChunks) {
				resourceChunks[idx] = null;
			}
		} else {
			final int dataIdx = resourceIndexOf(loadedResource);
			vec = chunkCache[dataIdx][idx];
		}
		return vec;
	}

	private static int resourceIndexOf(final String resourcePath) {
		if (resourcePath.compareTo("/su") == 0) {
			return 0;
		}
		if (resourcePath.compareTo("/s0") == 0) {
			return 1;
		}
		if (resourcePath.compareTo("/s1") == 0) {
			return 2;
		}
		if (resourcePath.compareTo("/s2") == 0) {
			return 3;
		}
		if (resourcePath.compareTo("/s3") == 0) {
			return 4;
		}
		if (resourcePath.compareTo("/s4") == 0) {
			return 5;
		}
		if (resourcePath.compareTo("/s5") == 0) {
			return 6;
		}
		if (resourcePath.compareTo("/snd") == 0) {
			return 7;
		}
		if (resourcePath.compareTo("/l") == 0) {
			return 8;
		}
		if (resourcePath.compareTo("/dataIGP") == 0) {
			return 9;
		}
		return -1;
	}

	private static void playIntroSound() {
		try {
			Player mpl;
			mpl = Manager.createPlayer("".getClass().getResourceAsStream("/gltsnd"), "audio/midi");
			if (mpl != null) {
				mpl.prefetch();
				mpl.realize();
				mpl.deallocate();
				mpl.close();
			}
		} catch (Exception ignored) {
		}
	}

	private static void initSound() {
		loadSoundClips();
	}

	private static void loadSoundClips() {
		loadResource("/snd", true, 65535L);
		streams = new ByteArrayInputStream[6];
		players = new Player[6];
		for (int i = 0; i < 6; ++i) {
			try {
				byte[] buffer = readResourceChunk(i);
				if (buffer == null) {
					streams[i] = null;
					players[i] = null;
				} else {
					streams[i] = new ByteArrayInputStream(buffer);
					if (!isNokiaN91() && (!createsPlayersOnDemand() || !isStreamedSound(i))) {
						players[i] = createPlayer(i);
						streams[i] = null;
					}
				}
			} catch (Exception ignored) {
			}
			System.gc();
		}
		resetResourceState();
	}

	private static void preparePlayer(final int index) {
		stopCurrentPlayer();
		if (players[index] == null) {
			players[index] = createPlayer(index);
		}
	}

	private static boolean isSoundPlaying() {
		if (currentPlayer != null) {
			try {
				if (currentPlayer.getState() != Player.STARTED) {
					return false;
				}
				return true;
			} catch (Exception ignored) {
			}
		}
		return false;
	}

	public static void queueMusic(final int ID) {
		if (!soundEnabled || ID < 0) {
			return;
		}
		currentSoundIndex = ID;
		musicPending = true;
	}

	private static boolean isStreamedSound(final int id) {
		if (id > 0 && id < 6) {
			return true;
		}
		return false;
	}

	private static void queueSound(final int ID) {
		if (!soundEnabled || ID < 0) {
			return;
		}
		currentSoundIndex = ID;
		soundQueued = true;
	}

	private static Player createPlayer(final int idx) {
		Player newPlayer;

		String type;
		if (idx >= 6) {
			type = mimeTypes[4];
		} else if (idx >= 0) {
			type = mimeTypes[3];
		} else if (idx >= 0) {
			type = mimeTypes[2];
		} else if (idx >= 0) {
			type = mimeTypes[1];
		} else {
			type = mimeTypes[0];
		}
		newPlayer = null;
		if (streams[idx] == null) {
			return null;
		}
		try {
			streams[idx].reset();
			newPlayer = Manager.createPlayer(streams[idx], type);
			newPlayer.realize();
			newPlayer.prefetch();
		} catch (Exception ignored) {
		}
		return newPlayer;
	}

	private static void playQueuedSound() {
		int i;
		i = currentSoundIndex;
		if (soundEnabled && i >= 0) {
			stopCurrentPlayer();
			musicPending = false;
			soundQueued = false;
			try {
				if (createsPlayersOnDemand() && isStreamedSound(i)) {
					preparePlayer(i);
				}
				if (createsPlayersOnDemand()) {
					currentPlayerIndex = i;
				}
				if (isNokiaN91()) {
					currentPlayer = createPlayer(i);
				} else {
					currentPlayer = players[i];
				}
				if (currentPlayer == null) {
					return;
				}
				currentPlayer.setMediaTime(0L);
				currentPlayer.start();
			} catch (Exception ignored) {
			}
		}
	}

	private static void stopAllSounds() {
		stopCurrentPlayer();
	}

	private static void stopCurrentPlayer() {
		try {
			if (currentPlayer != null) {
				if (currentPlayer.getState() == Player.STARTED) {
					currentPlayer.stop();
				}
				if ((isNokiaN91()) || (createsPlayersOnDemand() && isStreamedSound(currentPlayerIndex))) {
					if (currentPlayer.getState() == Player.PREFETCHED) {
						currentPlayer.deallocate();
					}
					currentPlayer.close();
				}
				currentPlayer = null;
				if (createsPlayersOnDemand()) {
					if (isStreamedSound(currentPlayerIndex)) {
						players[currentPlayerIndex] = null;
					}
					currentPlayerIndex = -1;
				}
			}
		} catch (Exception ignored) {
		}
	}

	private static void setTextBlob(final int id, final byte[] chars, final byte[] idArr) {
		textPacks[id] = chars;
		if (idArr != null) {
			// explicit table: 16-bit count followed by 16-bit end offsets
			int count = (idArr[0] & 0xFF) | ((idArr[1] & 0xFF) << 8);
			textOffsets[id] = new short[count];
			int offset = 2;
			for (int i = 0; i < count; i++) {
				textOffsets[id][i] = (short)((idArr[offset++] & 0xFF) + ((idArr[offset++] & 0xFF) << 8));
			}
		} else {
			// no table: strings are zero-terminated
			int count = 0;
			for (int i = 0; i < textPacks[id].length; ++i) {
				if (textPacks[id][i] == 0) {
					count++;
				}
			}
			textOffsets[id] = new short[count];
			count = 0;
			for (int i = 0; i < textPacks[id].length; ++i) {
				if (textPacks[id][i] == 0) {
					textOffsets[id][count++] = (short)(i + 1);
				}
			}
		}
	}

	private static void clearTextBlob(final int id) {
		textOffsets[id] = null;
		textPacks[id] = null;
	}

	private static void trimTextBlob(final int id, final int index) {
		final byte[] res = new byte[textOffsets[id][index]];
		System.arraycopy(textPacks[id], 0, res, 0, textOffsets[id][index]);
		textPacks[id] = res;
	}

	public static String getText(final int index) {
		return getTextString(RESOURCE_ID_TEXT, index);
	}

	public static String getTextString(final int row, final int col) {
		if (col < 0 || col >= textOffsets[row].length) {
			return "";
		}
		final int start = (col == 0 ? 0 : textOffsets[row][col - 1] & 0xFFFF);
		final int len = (textOffsets[row][col] & 0xFFFF) - start - 1;
		return (len == 0) ? "" : new String(textPacks[row], start, len);
	}

	private static int collectDelimiterIndexes(final String s, final int i1, final int len, final int ch, final int[] sepArr) {
		int sepCnt = 0;
		for (int i = i1; i < len; ++i) {
			if ((s.charAt(i) & 0xFF) == ch) {
				sepArr[sepCnt++] = i;
			}
		}
		sepArr[sepCnt++] = len;
		return sepCnt;
	}

	private static String formatMessage(final int tabId, final int slot, final int[] keys, final String[] values, final int PREFIX) {
		int lastP = 0, i, sepCnt, numOfKeyAndValue = 0;
		final int[] seps = new int[128];
		final String itemPattern = getTextString(tabId, slot);
		String itemName = new String();
		sepCnt = collectDelimiterIndexes(itemPattern, 0, itemPattern.length(), '%', seps);
		for (i = 0; i < sepCnt - 1; i++) {
			itemName = itemName + itemPattern.substring(lastP, seps[i]);
			int flag = -1;
			String s = null;
			switch (itemPattern.charAt(seps[i] + 1)) {
			case 'd':
				flag = PREFIX;
				s = "" + keys[numOfKeyAndValue++];
				break;
			case 's':
				flag = PREFIX;
				s = "" + values[numOfKeyAndValue++];
				break;
			}
			if (flag != -1) {
				s = "\u0001" + (char)PREFIX + s + "\u0001\0";
			}
			lastP = seps[i];
			if (s != null) {
				itemName += s;
				lastP += 2;
			}
		}
		String cmdStr = itemName + itemPattern.substring(lastP, seps[sepCnt - 1]);
		return cmdStr;
	}

	private static void resetGameState() {
		unlockedRegions = 1;
		unlockedBonusGames = 0;
		regionAwards = 0;
		regionAwards = 0;
		for (int i = 0; i < 15; i++) {
			huntStates[i] = (i < 2) ? 3 : 1;
		}
		unlockedWeapons = 1;
		lastHunt = -1;
		currentHunt = 0;
		currentRegion = 0;
		for (int i = 0; i < 195; i++) {
			saveData[i] = 0;
		}
		nextLoadingHint = 0;
		mainMenu[1] = 131075;
		for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
			clipAmmo[loopIndex] = clipSizes[loopIndex];
			reserveAmmo[loopIndex] = startingAmmo[loopIndex];
		}
		rankPoints = (0);
		rankLevel = 0;
		totalMoney = 0;
		rangeRound = 1;
		bestRangeScore = 0;
		for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
			careerProgress[loopIndex] = 0;
			careerWeaponKills[loopIndex] = 0;
			careerWeaponPickups[loopIndex] = 0;
		}
		careerShots = 0;
		careerMisses = 0;
		facingSide = 0;
		invertControls = 0;
		tutorialAsked = false;
		isFinished = false;
		galleryLevel = 0;
		bestGalleryScore = 0;
	}

	private static void loadSaveData() {
		try {
			final RecordStore rs;
			DataInputStream dis;
			byte[] record = (rs = RecordStore.openRecordStore(gameTitle, false)).getRecord(1);
			rs.closeRecordStore();
			dis = new DataInputStream(new ByteArrayInputStream(record));
		facingSide = dis.readInt();
		invertControls = dis.readInt();
		lastHunt = dis.readInt();
		currentHunt = lastHunt;
		currentRegion = lastHunt / 5;
		tutorialAsked = dis.readBoolean();
		isFinished = dis.readBoolean();
		nextLoadingHint = dis.readByte();
		rangeRound = dis.readByte();
		bestRangeScore = dis.readInt();
		galleryLevel = dis.readInt();
		bestGalleryScore = dis.readInt();
		for (int i = 0; i < 5; ++i) {
			careerProgress[i] = dis.readInt();
			careerWeaponKills[i] = dis.readInt();
			careerWeaponPickups[i] = dis.readInt();
		}
		careerShots = dis.readInt();
		careerMisses = dis.readInt();
		rankPoints = dis.readInt();
		rankLevel = dis.readInt();
		totalMoney = dis.readInt();
		unlockedRegions = dis.readByte();
		unlockedBonusGames = dis.readByte();
		regionAwards = dis.readByte();
		for (int i = 0; i < 15; ++i) {
			huntStates[i] = dis.readInt();
		}
		unlockedWeapons = dis.readInt();
		for (int i = 0; i < 195; ++i) {
			saveData[i] = dis.readByte();
		}
		soundEnabled = dis.readBoolean();
		soundChosen = true;
		} catch (Exception ignored) {
		}
	}

	private static void saveGameData() {
		if (!savingEnabled) {
			return;
		}
		ByteArrayOutputStream bo;
		DataOutputStream dos;
		byte[] rms;
		try {
			bo = (new ByteArrayOutputStream(4096));
			dos = (new DataOutputStream(bo));

		dos.writeInt(facingSide);
		dos.writeInt(invertControls);
		dos.writeInt(lastHunt);
		dos.writeBoolean(tutorialAsked);
		dos.writeBoolean(isFinished);
		dos.writeByte(nextLoadingHint);
		dos.writeByte(rangeRound);
		dos.writeInt(bestRangeScore);
		dos.writeInt(galleryLevel);
		dos.writeInt(bestGalleryScore);
		for (int i = 0; i < 5; ++i) {
			dos.writeInt(careerProgress[i]);
			dos.writeInt(careerWeaponKills[i]);
			dos.writeInt(careerWeaponPickups[i]);
		}
		dos.writeInt(careerShots);
		dos.writeInt(careerMisses);
		dos.writeInt(rankPoints);
		dos.writeInt(rankLevel);
		dos.writeInt(totalMoney);
		dos.writeByte(unlockedRegions);
		dos.writeByte(unlockedBonusGames);
		dos.writeByte(regionAwards);
		for (int i = 0; i < 15; ++i) {
			dos.writeInt(huntStates[i]);
		}
		dos.writeInt(unlockedWeapons);
		for (int i = 0; i < 195; ++i) {
			dos.writeByte(saveData[i]);
		}
		dos.writeBoolean(soundEnabled);
			rms = bo.toByteArray();
			final RecordStore rs;
			if ((rs = RecordStore.openRecordStore(gameTitle, true)).getNumRecords() == 0) {
				rs.addRecord(rms, 0, rms.length);
			} else {
				rs.setRecord(1, rms, 0, rms.length);
			}
			rs.closeRecordStore();
		} catch (Exception ignored) {
		}
	}

	private static void computeUnlocks() {
		unlocksShown = unlockCount = 0;
		if (!missionWon) {
			return;
		}
		final int score = totalMoney + huntMoney;
		for (int i = 0; i < 3; i++) {
			if (score >= levelDefinitions[i * 5][15] * 1000 && (unlockedRegions & 1 << i) == 0) {
				unlockedRegions |= 1 << i;
				unlockEntries[unlockCount++] = 0x000 | i;
			}
		}
		for (int i = 0; i < 15; i++) {
			if (score >= levelDefinitions[i][15] * 1000 && huntStates[i] == 1) {
				huntStates[i] = 3;
				unlockEntries[unlockCount++] = 0x400 | i;
			}
		}
		for (int i = 0; i < 5; i++) {
			if (score >= weaponUnlockScores[i] * 1000 && (unlockedWeapons & 1 << i) == 0) {
				unlockedWeapons |= 1 << i;
				unlockEntries[unlockCount++] = 0x800 | i;
			}
		}
		for (int i = 0; i < 2; i++) {
			if (score >= bonusGameUnlockScores[i] && (unlockedBonusGames & 1 << i) == 0) {
				unlockedBonusGames |= 1 << i;
				unlockEntries[unlockCount++] = 0xC00 | i;
			}
		}
	}

	private static boolean hasPendingUnlock() {
		return unlocksShown < unlockCount;
	}

	private static int getCompletionPercent() {
		int count = 0;
		for (int i = 0; i < 15; i++) {
			if (huntStates[i] == 2) {
				count++;
			}
		}
		return count * 100 / 15;
	}

	private static void setClipRegion(final Graphics graphics, final int x, final int y, final int w, final int h) {
		if (graphics == bufferGraphics) {
			graphics.setClip(0, 0, 192, 208);
		} else {
			graphics.setClip(0, 0, 176, 208);
		}
		graphics.clipRect(x, y, w, h);
	}
}
