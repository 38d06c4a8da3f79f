import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class TBIMidlet extends GameBase {
    /** Duration of the last frame in seconds, 16.16 fixed point. */
    public static long frameTime;

    /**
     * -1 means no mode yet. menuMode changes only in onUpdate.
     */
    public static int menuMode = -1;
    /**
     * Any value of 0 or more requests a switch. leaveState runs at frame end, and the switch
     * happens on the next update.
     */
    public static int nextState = -1;
    public static int currentState = -1;

    public static int blinkTimer;
    public static int counter;

    public static boolean soundEnabled;
    public static boolean musicEnabled;

    public static int selectedIndex2 = -1;
    public static int cursorRow = -1;
    public static int currentIndex = -1;
    public static boolean hasMove;
    private static boolean dirty;

    public static final int[] charClassTable = {
        0, 0, 0, 0, 1, 1, 2, 2
    };

    public static final int[] dirKeys = {
        184, 190, 191, 189, 185, 186, 187, 188
    };

    /**
     * Indexed by gameMode2, like the other eight-entry per-level tables.
     */
    public static final String[] levelMusicNames = {
        "l1", "l2", "l3", "b", "l4", "l4", "l5", "b"
    };

    /**
     * Three entries per level in difficulty order, 24 in all, read at gameMode2 * 3 + difficulty.
     */
    public static final int[] levelTimeLimits = {
        150000, 120000, 90000,
        180000, 150000, 120000,
        150000, 120000, 90000,
        150000, 120000, 90000,
        160000, 135000, 95000,
        160000, 135000, 95000,
        150000, 120000, 90000,
        150000, 120000, 90000
    };

    public static final int[] levelSlotMap = {
        0, -1, -1, 1, 2, -1, 3, -1
    };

    public static final boolean[] levelFeatureFlags = {
        false, true, true, true, true, true, false, false
    };

    public static final boolean[] bossLevels = {
        false, false, false, true, false, false, false, true
    };

    public static int counter2;
    public static boolean levelReloadPending = false;
    public static int dirtyFlags2;

    public static short[] mapCoords;
    public static int[] objectTypes;
    public static short[][] mapLayers;
    public static short[] hitRects;
    public static int[] frameTable;

    public static int gameMode2;

    public static int cameraLeft;
    public static int cameraTop;
    public static int cameraRight;

    public static boolean demoMode;
    public static boolean needsRedraw = true;

    public static int cameraBottom;
    public static int cameraX;
    public static int cameraY;
    public static int cameraRight2;
    public static int cameraBottom2;
    public static int panelHeight;
    public static int cursorX;
    public static int halfWidth;
    public static int halfHeight;
    public static int xOffset;
    public static int scrollX;
    public static int aimX;
    public static int anchorY;
    public static boolean gameOver;
    public static boolean bouncing;
    public static int scrollSpeed;
    public static int centerX;
    public static int dataIndex;
    public static int mapIndex = 0;
    public static int bounceDir = 1;
    public static boolean canDrop;
    public static boolean sfxOn;

    public static String playerName;
    public static int gameMode;
    public static int difficulty;
    public static int itemCount;

    public static final int[] difficultyLimitsHigh = {25, 20, 15};
    public static final int[] difficultyLimitsMid = {15, 12, 9};
    public static final int[] difficultyLimitsLow = {8, 6, 3};

    public static int levelTime;
    public static boolean dropPending;

    private static Sprite backgroundSprite;
    public static Sprite[] spriteSheets;
    private static AnimatedTile[] playerAnims;
    public static AnimatedTile[] enemyAnims;
    private static int animId;
    private static int enemyAnimIndex;
    public static int animPhase;
    private static int enemyFrame;
    public static int airTime;

    public static int stateTicks;
    private static int introStep;
    public static int facingDir;
    public static int playerX;
    public static int playerY;
    public static int prevX;
    public static int prevY;
    public static int posYFixed;
    public static int dropOffset;
    public static int gravity;
    private static int accelX2;
    private static int accelY2;
    private static boolean fireHeld;

    private static boolean clearPending;
    private static boolean rotatePending;
    private static int clearColorFlag;
    public static int cursorIndex;

    public static int groundY;
    public static int ceilingY;
    public static int velocityX;
    public static int comboCount;
    public static int hitTimer;
    public static int cooldown;
    public static boolean attackActive;
    public static int attackCooldown;
    public static int disabledMask;
    public static int ammo;
    public static int attackRange2;

    public static int boundLeft;
    public static int boundRight;
    public static int boundTop;
    public static int bottomBound;
    public static int baseY2;

    private static final int[] attackOffsets = {5, 8, 12, 4};
    public static final int[] attackLevels = {1, 2, 3, 4};

    private static final int[] costTable = {1, 2, 3, 1};
    private static int coinsLeft;
    private static int coinThreshold;

    private static final int[] moveSpeeds = {4, 4, 4, 5};

    /**
     * Three values per entry, four entries, matching the four-entry tables around it.
     */
    private static final int[] spriteOffsets = {
        8, -34, -20,
        8, -34, -20,
        0, -26, -12,
        2, -25, -12
    };

    private static final int[] reloadTable = {2, 2, 2, 7};

    private static int[] pairBuffer = {0, 0};
    private static int[] pairBackup = {0, 0};
    private static int[] tripleBuffer = {0, 0, 0};

    public static boolean finished2;
    public static boolean inputLocked;

    public static int cachedX;
    public static int enemyCount;
    public static int hitCount;
    public static int levelCount;
    public static int[] bulletData;
    public static int activeCount;
    private static int slotIndex;
    public static int entityType;
    public static int state;
    public static int ageTicks;
    public static int animFrame2;
    public static int animIndex;
    public static int direction;
    public static int baseline;
    public static int ceilingY2;
    public static int bulletVelX;
    public static int accelY;
    public static int posXFixed;
    public static int fixedY;
    public static int posX;
    public static int baseY;
    public static int energy;
    public static int retries;
    public static int jumpTimer;
    public static int attackPhase;
    public static int attackRange;
    public static int actionFlag;
    public static int hudLabelY;
    public static int accelX;
    public static int barFixed;
    public static int animFrame;
    public static int airborne;
    public static int facing;
    public static int bulletSpeedLimit;
    public static int busy;
    public static int hitLeft;
    private static int hitRight;

    private static boolean canAttack;
    private static boolean heavy;
    private static boolean blocked;
    private static boolean nearPlayer;
    private static boolean inStrikeRange;
    private static boolean closeToPlayer;
    private static boolean animDone;
    private static boolean canTurn;
    private static boolean facesTarget;
    private static boolean inRange;
    private static boolean hasBonus;
    private static boolean facesPlayer;

    private static int hazardCount;
    private static int pendingZ;
    private static boolean grounded;
    private static boolean waiting;
    private static boolean landed;

    private static int holdTicks;
    private static int pendingFlags;

    public static int hitTop;
    public static int bottomEdge;
    public static int entityCount;
    public static int gameState;
    private static AnimatedTile[] effectAnims;
    private static Sprite[] effectSprites;
    public static int subPhase;
    private static int[] actionQueue;
    private static int pendingTarget;

    /**
     * Four values per entry, eight entries in all.
     */
    public static final int[] hitBoxTable = {
        -12, 12, -37, 0, -12, 12, -37, 0, -12, 12, -37, 0, -13, 13, -37, 0,
        -13, 13, -37, 0, -4, 4, -4, 4, -12, 12, -37, 0, -12, 12, -37, 0
    };

    private static int[] frameIndexByType = {0, 0, 1, 2, 3, 4, 5, 0};
    public static final int[] animBase = {0, 0, 0, 0, 0, 0, 0, 0};

    private static final int[] attackTable = {
        4697616, 4257176, 4257176, 4257176, 2935968, 0, 4257176, 6605984
    };

    private static final int[] energyTable = {2, 2, 1, 4, 2, 7000, 8, 12};
    private static final int[] hitpointTable = {0, 3, 0, 5, 2, 0, 1, 100};

    private static Sprite playerImage;
    private static AnimatedTile[] animSet2;
    private static Sprite shadowImage;
    private static AnimatedTile[] animSet3;

    private static boolean levelDone;

    public static int stageTimer;
    public static int stageStep;
    public static boolean effectActive;
    public static boolean effectVisible;
    public static boolean effectFlipped;
    public static boolean effectLooping;
    public static int effectCount;

    private static int[] effectTable;
    private static int effectSlot;
    private static int effectPrev;
    private static int effectY;
    private static int effectVx;
    private static int effectVy;
    private static int effectX0;
    private static int effectY0;
    private static int effectStep;
    private static int effectBoost;

    private static int entityTimer;
    private static int prevEntityX;
    private static int boundLeft2;
    private static int boundRight2;
    private static int boundTop2;
    private static int boundBottom;

    private static Sprite imageBank;
    private static AnimatedTile entitySpriteSet;
    public static int enemyTotal;
    public static int[] enemyData;

    private static int hitLeft2;
    private static int hitRight2;
    private static int hitTop2;
    private static int hitBottom;

    private static AnimatedTile[] enemySprites;
    private static Sprite enemyShadow;

    public static int dirtyFlags;
    public static Sprite cornerSprite;
    public static Sprite coinSprite;
    public static AnimatedTile hudIcon;
    public static int hudFrame;
    private static int minutes;
    private static int seconds;
    private static int timeLimit;
    public static int fallSpeed;
    public static int backColor;
    private static int barValue;
    private static int barPrevValue;
    private static int barTarget;
    private static int barTimer;

    private static int[] projectileData;
    private static int projectileCursor;
    private static int projectileType;
    private static int projectileFlip;
    private static int projectileX;
    private static int projectileY;
    private static int projectileFrame;
    private static int projectileLife;
    private static int projectileVelX;
    private static int projectileVelY;
    public static Sprite projectileSprite;
    public static Sprite bossProjectileSprite;
    private static AnimatedTile[] projectileFrames;

    public static int fontSize;
    public static int[] itemIndex2;
    public static Sprite explosionImage;
    public static int hitFlash;
    public static int groundLimit;
    public static int checkY;
    public static int columnCount;

    public static final int[] tokenKindMap = {0, 1, 1, 1};
    public static final byte[] tokenFrameMap = {0, 0, 1, 2};

    public static int spawnRows;
    public static int[] frameIndices;
    public static Sprite tokenSprite;
    public static Sprite tokenSpriteAlt;

    public static int frameLeft;
    public static int frameTop;
    public static int frameRight;
    public static int frameBottom;
    public static int frameOffsetX;
    public static int frameOffsetY;

    public static final short[] tokenHitBoxes = {
        -7, 7, -39, 0,
        -23, 23, -28, 0,
        -8, 8, -27, 0,
        -14, 14, -45, 0
    };

    public static int bankSize;
    public static int[] spriteData;

    private static final int[] scratchValues = new int[5];

    private static Sprite bossImage;
    public static int bossTimer;
    public static int slotF;
    public static int slotG;
    public static int slotH;
    private static int boxLeft;
    private static int boxRight;
    private static int boxTop;

    private static AnimatedTile flyerFrames;
    private static AnimatedTile missileFrames;

    private static final int[] flyerHitBoxes = {
        -10, 10, -24, 0,
        -5, 5, -24, 0
    };

    public static int[] objectData;

    public static Sprite turretImage;
    private static AnimatedTile turretFrames;

    public static int slotM;
    public static int slotN;
    public static int slotO;
    public static int slotP;
    public static int slotQ;

    public static int[] levelTiles;

    public static Sprite tankImage;
    private static AnimatedTile tankFrames;
    private static AnimatedTile tankTurretFrames;
    private static int tankTurretState;

    public static int slotS;
    public static int carCount;
    public static int carBase;
    public static int carSlotBase;
    public static int carType;
    public static int carPosIndex;
    public static int[] carData;
    public static int[] carSlots;
    public static int carState;
    public static int tileX0;
    public static int tileY0;
    public static int tileX1;
    public static int tileY1;
    public static int tileX2;
    private static int tileY2;
    private static int tileX3;
    private static int carBoxLeft;
    private static int carBoxRight;
    private static int carBoxTop;
    private static int carBoxBottom;
    private static int bonusTileCount;
    public static int carFrame;
    public static int carTimer;
    public static int carSpeed;
    public static int carDistance;

    public static Sprite carImage;
    public static AnimatedTile[] carFrames;

    private static final short[] carHitBoxes = {
        -9, 9, -12, 0, -5, 5, -7, 0, -5, 5, -6, 0, -6, 6, -7, 0, -13, 13, -9, 0,
        -11, 11, -8, 0
    };

    private static final int[] pageStringIds = {4, 182, 27, 0, 143};
    private static final int[] pageExtraIds = {210, 192};

    public static final int[] pageSlotMap = {0, 0, 1, 1, 1};

    private static final int[][] pageLinks = {
        {-1}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0, 2, 0}, {0},
        {0}, {0}, {0}, {1, 0, 1, 0, 1, 0, 1}, {0}, {0, 3}, {0},
        {1, 0, 1, 0, 1, 0}, {4, 0, 4, 0}, {0}
    };

    public static Sprite[] pageAssets;
    public static AnimatedTile[] pageSprites;
    public static int[] pageIndexes;
    public static int bonusTileCount2;

    private static String[] itemTexts;
    private static String[] itemHints;
    private static int currentItem;
    private static int[] itemStates;
    private static int itemAlpha;
    private static int itemFrame;

    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int labelX;
    private static int labelY;
    private static int labelWidth;
    private static int labelHeight;

    private static boolean selectionPending;
    private static int transitionPhase;
    private static int transitionDirection;
    private static long transitionTimer;

    private static Image[] logoImages;

    private static int loadTimer;
    private static int loadStage;

    private static String[] langCaptions;
    private static int languageIndex;
    public static String[] languageNames;
    public static int languageCount;
    private static int menuChoice;
    public static boolean inMenu;

    private static final int[] cheatCodeSteps = {
        0, 512, 32, 512, 16, 128, 16, 4, 128
    };

    public static boolean hasProgress = false;
    private static Sprite menuBackground;
    public static Sprite splashBackground;
    public static boolean firstRun = true;
    public static boolean returnToSettings = true;

    public static int menuCursor;
    public static boolean levelDone2;
    public static int nextTarget;
    public static int nextSubTarget;
    private static int previousMenu;
    private static int previousCursor;
    private static int infoPage;
    private static int infoTimer;
    private static String appName;
    private static String appVersion;
    private static String appVendor;
    private static boolean appPropertiesLoaded;
    private static DataInputStream levelStream;
    public static int loadStep;
    private static Sprite levelSprite;
    public static String levelName;

    private static String[][] itemLines;
    private static String[] titleLines;
    private static int[] itemStates2;
    private static int[] itemTextWidths;
    private static int scrollAccum;
    private static int selectedIndex;
    private static int scrollMode;
    private static int totalTextHeight;
    private static int maxLineWidthValue;
    private static int areaHeight;
    private static int areaTop;
    public static int highlightMask;
    public static int arrowMask;
    public static int selectedItem;

    public static String[] itemLabels;
    public static int[] itemCommands;

    public static String[] pendingLines;

    private static int listX;
    public static int listY;
    private static int lineWidth;
    private static int areaWidth;

    private static Sprite itemSprite;
    private static int listMode;
    private static int idleTicks;

    private static int[] colorPalette;
    private static int colorA;
    private static int colorB;
    private static int alignFlags;

    public static int totalSteps = 73;

    public static Vector textLines;
    public static Vector layoutCommands;

    public static int layoutY;
    public static int lineEnd;
    public static int commandStart;
    public static int commandEnd;
    public static int commandCount;

    public static int elapsedTime = 0;
    public static int commandLimit = 0;

    public static boolean keepPrompting;
    public static boolean confirmPressed;
    public static int timerCounter;
    public static int mode;
    public static int subMode;
    public static int menuState;

    private static Sprite[] tileSprites;
    private static AnimatedTile[] tileAnimators;
    private static int[] tileStates;
    private static byte[] tileIndices;
    private static byte[] tileMap;
    public static int tileCols;
    public static int tileWidth;
    public static int tileHeight;

    public static int levelRight;
    public static int clipState;
    public static Random random = new Random();

    private static int viewportLeft;
    private static int viewportTop;
    private static int actionTargetX;
    private static int actionTargetY;
    private static int actionValue;

    private static String[] stringTable;
    public static Sprite overlaySprite;

    private static final byte[] menuItemOrder = {0, 1, 2, 5, 3};

    public static int[] viewportTable;

    public static int textAreaLeft;
    public static int textAreaTop;
    public static int textAreaWidth;
    public static int textAreaHeight;
    public static int textCenterX;
    public static int textCenterY;
    public static int textAreaBottom;

    private static Sprite[] mapSprites;
    private static byte[][] mapTileLow;
    private static byte[][] mapTileHigh;
    private static short[][] mapTileExtra;

    private static int[] mapData;
    private static char[] charBuffer = new char[256];
    private static int mapCount;
    private static int currentMap = -1;
    /**
     * Face 0, style 0 and size 8 select the system, plain and small font in MIDP.
     */
    public static final Font font = Font.getFont(0, 0, 8);
    public static final int fontHeight = font.getHeight();
    public static final int fontBaseline = font.getBaselinePosition();

    public static String gameTag;

    /**
     * Runs once when a mode becomes active. currentState still holds the mode being left, so case
     * 10 can tell a fresh start from a return out of an overlay screen.
     */
    private static void enterState() {
        switch (menuMode) {
            case 0:
                loadImages();
                break;
            case 1:
                showMainMenu();
                break;
            case 2:
                showGameModeMenu();
                break;
            case 3:
                showSettingsMenu();
                break;
            case 4:

                showSettingsMenu();
                break;
            case 5:
                showLanguageMenu();
                break;
            case 6:
                showAbout();
                break;
            case 7:
                showHelp();
                break;
            case 8:
                showSplash();
                break;
            case 9:
                // Menu resources and sounds are freed before loadLevel so both sets are never held
                // at once.
                releaseMainMenu();
                releaseSounds();
                loadLevel();
                break;
            // Coming back from modes 11, 13 or 7 keeps the running level and only switches the
            // play mode. Any other source, including 12, goes through startLevel, which rebuilds
            // the level only while levelReloadPending is set.
            case 10:
                if (currentState == 11
                        || currentState == 13
                        || currentState == 7) {
                    GameHost.stopSounds();
                    GameHost.setPlayMode(2);
                } else {
                    startLevel();
                }
                // Here the music is queued again. This is needed because leaveState for mode 10
                // turned sound off unless the target was 13.
                if (currentState == 7
                        || currentState == 12
                        || currentState == 11) {
                    GameHost.setSoundOn(canDrop);
                    if (canDrop) {
                        queueMove(selectedIndex2, -1);
                    }
                    needsRedraw = false;
                }
                // Marks all five dirty bits so the first frame of the level repaints everything.
                dirtyFlags |= 0x1f;
                break;
            case 11:
                showOptions();
                break;
            case 12:
                showSoundMenu();
                break;
            case 13:
                initLayout();
                dirtyFlags |= 0x1f;
                break;
            case 14:
                showPauseMenu();
                break;
            case 15:
            case 16:
                buildMenu();
                break;
            case 17:
                // Sound handles are freed before quitting.
                releaseSounds();
                GameBase.quit();
                break;
            case 18:
                showMainMenu2();
        }
    }

    /**
     * Runs at frame end for the mode still in menuMode, before the switch. nextState already names
     * the target, so cleanup can depend on where play is going.
     */
    private static void leaveState() {
        switch (menuMode) {
            case 0:
                unloadImages();
                break;
            case 2:
                leaveGameModeMenu();
                break;
            case 3:
                onSettingsBack();
                break;
            case 4:

                onSettingsBack();
                break;
            case 5:
                onLanguageBack();
                break;
            case 6:
                leaveAbout();
                break;
            case 7:
                leaveHelp();
                break;
            case 8:
                leaveSplash();
                break;
            case 9:
                unloadLevel();
                hasMove = true;
                break;
            // Level state survives only when the next mode is 11, 12, 13 or 7. Every other target
            // clears it and resets hasMove, and then the next entry into mode 10 rebuilds the
            // level.
            case 10:
                if (nextState != 11
                        && nextState != 12
                        && nextState != 13
                        && nextState != 7) {
                    clearLevelState();
                    hasMove = false;
                }
                // Mode 13 keeps sound on. Every other exit from the level mutes it.
                if (nextState != 13) {
                    GameHost.setSoundOn(false);
                }
                break;
            case 11:
                leaveOptions();
                break;
            case 12:
                // Leaving mode 12 keeps the level only if play returns straight to mode 10.
                if (nextState != 10) {
                    clearLevelState();
                    hasMove = false;
                }
                leaveSoundMenu();
                break;
            case 13:
                disposeMenu();
                break;
            case 14:
                leavePauseMenu();
                break;
            case 15:
            case 16:
                resetTextLayout();
                break;
            case 18:
                showLoading();
        }
        // Runs for every mode, so no sound carries over into the next mode.
        GameHost.stopSounds();
    }

    private static void updateState() {
        switch (menuMode) {
            case 0:
                updateLoadingTimer();
                break;
            case 1:
                handleMainMenuChoice();
                break;
            case 2:
                handleModeInput();
                break;
            case 3:
                handleSettingsChoice();
                break;
            case 4:

                handleSettingsChoice();
                break;
            case 5:
                selectLanguage();
                break;
            case 6:
                handleDifficultyInput();
                break;
            case 7:
                handleGameOver();
                break;
            case 8:
                updateSplashTimer();
                break;
            case 9:
                readLevelSection();
                break;
            case 10:
                updateGame();
                break;
            case 11:
                handleInput();
                break;
            case 12:
                handleHelpInput();
                break;
            case 13:
                updateTransition();
                break;
            case 14:
                handleSelection();
                break;
            case 15:
            case 16:
                updateIntroState();
                break;
            case 18:
                handleMenuInput();
        }
        // Pending actions are flushed after every update, whatever the mode.
        flushActions();
    }

    private static void paintState() {
        // The text map is selected before drawing because the mode painters rely on it.
        selectNearestMap(73);
        switch (menuMode) {
            case 0:
                drawLoadingScreen();
                break;
            case 1:
                drawMainBackground();
                break;
            case 2:
                paintGameModeMenu();
                break;
            case 3:
                resetOptionState();
                break;
            case 4:

                resetOptionState();
                break;
            case 5:
                resetMenuState();
                break;
            case 6:
                paintAbout();
                break;
            case 7:
                paintHelp();
                break;
            case 8:
                paintSplash();
                break;
            case 9:
                paintLevelLoading();
                break;
            case 10:
                renderGame();
                break;
            case 11:
                paintOptions();
                break;
            case 12:
                paintSoundMenu();
                break;
            case 13:
                drawTransition();
                break;
            case 14:
                paintPauseMenu();
                break;
            case 15:
            case 16:
                paintTextScreen();
                break;
            case 18:
                paintMainMenu2();
        }
        // Background reset and the HUD come after the mode painter, so the HUD is drawn over every
        // mode.
        setBackground(0);
        drawHud2();
    }

    /**
     * The order matters. Viewport and device sound capabilities come first, then saved settings,
     * which may set playerName, then the language list. Only after that can the string table for
     * the chosen language be loaded.
     */
    public final void onInit() {
        loadGameTag();
        initViewport();
        soundEnabled = GameHost.isSoundAvailable();
        musicEnabled = GameHost.isMusicAvailable();
        loadSettings();
        // A failed language load is ignored so startup still continues.
        try {
            loadLanguages();
        } catch (Exception ignored) {
        }
        // With exactly one language available it is picked automatically, so no language menu is
        // needed.
        if (playerName == "" && languageCount == 1) {
            playerName = languageNames[0];
        }
        if (playerName != "") {
            try {
                loadStringTable(playerName + ".dat");
                initSpriteTables();
            } catch (Exception ignored) {
            }
        }
        loadMapData(183);
        loadProgress();
        // Saved on/off preferences are applied only where the device reports that support.
        if (soundEnabled) {
            GameHost.setSoundOn(canDrop);
        }
        if (musicEnabled) {
            GameHost.setMusicOn(sfxOn);
        }
        clearActions();
        selectNearestMap(73);
        // The first onUpdate switches into mode 0.
        nextState = 0;
        loadSpriteSheet(235);
    }

    public final void onPause() {
        GameHost.reset();
        GameHost.setSoundOn(false);
        // Pausing only applies once a language has been chosen.
        dirty = playerName != "";
        if (dirty) {
            GameHost.stopSounds();
        }
    }

    public final void onStop() {
        GameHost.reset();
    }

    public final void onResize() {
        initViewport();
    }

    /**
     * True only when neither sound nor music is available and there is also nothing to choose for
     * language: either option is set or there is only one language.
     */
    private static boolean hasNoOptions(boolean option) {
        if (!soundEnabled && !musicEnabled && (option || languageCount == 1)) {
            return true;
        }
        return false;
    }

    /**
     * Counts the settings that can be changed. With exactly one, that setting's own screen is
     * returned (3 sound, 4 music, 5 language), so it opens directly. With zero or several, mode 2
     * is returned. Language counts only when option is false and more than one language exists.
     */
    private static int getResultState(boolean option) {
        int sel = 0;
        int result = 0;
        if (soundEnabled) {
            sel++;
            result = 3;
        }
        if (musicEnabled) {
            sel++;
            result = 4;
        }
        if (!option && languageCount > 1) {
            sel++;
            result = 5;
        }
        if (sel == 1) {
            return result;
        }
        return 2;
    }

    /**
     * The label follows getResultState, so the menu entry names the screen it will actually open.
     */
    private static String getMenuLabel(boolean option) {
        String key;

        switch (getResultState(option)) {
            case 3:
                key = getString(105);
                break;
            case 4:
                key = getString(108);
                break;
            case 5:
                key = getString(86);
                break;
            default:
                key = getString(100);
        }

        return key;
    }

    /**
     * Slots 0 to 3 cover the whole screen. Slots 4 to 7 cover a strip across the top, 22 pixels
     * high. Slots 8 to 11 stay zero. This is rebuilt on resize so it follows the current screen
     * size.
     */
    private static void initViewport() {
        int[] arr = new int[12];
        arr[0] = 0;
        arr[1] = 0;
        arr[2] = GameHost.screenWidth;
        arr[3] = GameHost.screenHeight;
        arr[4] = 0;
        arr[5] = 0;
        arr[6] = GameHost.screenWidth;
        arr[7] = 22;
        viewportTable = arr;
    }

    /**
     * Example for frameTime: a 50 ms frame gives (50 << 16) / 1000 = 3276, about 0.05 in 16.16.
     */
    public final void onUpdate() {
        frameTime = ((long) frameDeltaMillis << 16) / 1000L;
        // While paused (dirty), updates only wait to resume. Mode switches and timers are held.
        if (!dirty) {
            if (nextState < 0) {
                counter += frameDeltaTicks;
                blinkTimer += frameDeltaMillis;
                updateState();
            } else {
                currentState = menuMode;
                menuMode = nextState;
                nextState = -1;
                blinkTimer = 0;
                counter = 0;
                enterState();
            }
        } else {
            resumeFromPause();
        }
    }

    public final void onPaint() {
        if (!dirty) {
            paintState();
        } else {
            paintPaused();
        }
    }

    public final void onFrameEnd() {
        // Skipped while paused, so a pending switch waits until play resumes.
        if (!dirty && nextState >= 0) {
            leaveState();
            GameBase.finishStateChange();
        }
    }

    /**
     * Each sound is loaded only while its handle is still -1, so calling this again does not load
     * duplicates. releaseSounds puts the handles back to -1.
     */
    private static void loadMusic(int n) {
        GameHost.setSoundOn(canDrop);
        switch (n) {
            case 0:
                if (selectedIndex2 < 0) {
                    selectedIndex2 = GameHost.loadSound("s", false);
                }
                break;
            case 1:
                if (selectedIndex2 < 0) {
                    // Level music is chosen by gameMode2, which must be 0 to 7 to fit
                    // levelMusicNames.
                    selectedIndex2 = GameHost.loadSound(levelMusicNames[gameMode2], false);
                    currentIndex = GameHost.loadSound("lo", false);
                    cursorRow = GameHost.loadSound("wi", false);
                    break;
                }
        }
    }

    private static void releaseSounds() {
        GameHost.setSoundOn(false);
        if (selectedIndex2 != -1) {
            GameHost.releaseSound(selectedIndex2);
        }
        selectedIndex2 = -1;
        // The two handles are loaded together in loadMusic, so they are released together.
        if (cursorRow != -1 || currentIndex != -1) {
            GameHost.releaseSound(cursorRow);
            GameHost.releaseSound(currentIndex);
        }
        cursorRow = -1;
        currentIndex = -1;
        clearActions();
    }

    /**
     * Does nothing until the host reports resumeReady. Meanwhile onUpdate keeps calling this each
     * frame.
     */
    private static void resumeFromPause() {
        if (GameHost.resumeReady) {
            if (inMenu) {
                // Sound is switched off and then restored to the saved setting so the host
                // restarts output cleanly.
                GameHost.setSoundOn(false);
                GameHost.setSoundOn(canDrop);
                // Inside canDrop: menu modes 1 to 8 and 14 with no level loaded restart the menu
                // music.
                if (canDrop) if (!hasMove && ((menuMode >= 1 && menuMode < 9) || menuMode == 14)) {
                    queueMove(selectedIndex2, -1);
                } else
                if (hasMove && (menuMode == 10 || menuMode == 13)) {
                    if (!dropPending) {
                        queueMove(selectedIndex2, -1);
                    } else {
                        levelTime = 3500;
                    }
                }
            }
            // The five dirty bits force a full repaint after the paused screen.
            dirty = false;
            dirtyFlags |= 0x1f;
            GameHost.reset();
            // Loading modes 0 and 9 do not resume host sounds.
            if (menuMode != 9 && menuMode != 0) {
                GameHost.resumeSounds();
            }
        }
    }

    private static void paintPaused() {
        // Clears to opaque black (0xFF000000) before drawing the centred paused message, wrapped
        // to the text area width.
        clearViewport(0, -16777216);
        setDrawColor(-65794);
        selectNearestMap(73);
        drawString(wrapText(getString(106), textAreaWidth), 1, -12303292, textCenterX, textCenterY, 3);
    }

    /**
     * Called on every entry into mode 10 that does not come from 11, 13 or 7. The full rebuild
     * below happens only while levelReloadPending is set.
     */
    private static void startLevel() {
        dirtyFlags2 = 0;
        cameraLeft = -1;
        // cameraTop becomes twice the index of the first type-15 object. For example, index 3
        // gives 6. If no type 15 exists, cameraTop keeps its old value.
        for (int i = 0; i < objectTypes.length; i++) {
            if (objectTypes[i] == 15) {
                cameraTop = i << 1;
                break;
            }
        }
        initCamera();
        // The order of the rebuild steps is kept as written: level and map spawn first, then the
        // entity groups, then effects, projectiles and HUD.
        if (levelReloadPending) {
            initLevel();
            spawnFromMap();
            setupLevel();
            initCars();
            spawnEnemies();
            resetTanks();
            clearTurrets();
            resetEffects();
            clearProjectiles();
            resetHud();
        }
        // There are three limits per level, indexed by difficulty 0 to 2. For example, gameMode2 2
        // with difficulty 1 reads entry 7, which is 120000.
        cameraRight = levelTimeLimits[gameMode2 * 3 + difficulty];
        counter2 = -1;
        // Cleared here so a later return to this mode keeps the current level instead of
        // rebuilding it.
        levelReloadPending = false;
        startTimer(0);
        // needsRedraw is cleared below, so this start of the music happens only on the first start
        // after it was set.
        if (canDrop && needsRedraw) {
            queueMove(selectedIndex2, -1);
        }
        demoMode = true;
        needsRedraw = false;
    }

}
