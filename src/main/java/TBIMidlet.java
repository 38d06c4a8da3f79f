import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TBIMidlet extends GameBase {
    /** Duration of the last frame in seconds, 16.16 fixed point. */
    public static long frameTime;
   private static final int BARREL_SPRITE_ID = 195;
   private static final int EXPLOSION_SPRITE_ID = 198;
   private static final int DOOR_SPRITE_ID = 196;
   private static final int PICKUP_SPRITE_ID = 193;

    /**
     * -1 means no mode yet. menuMode changes only in onUpdate.
     */
    public static int menuMode = -1;
    /**
     * Any value of 0 or more requests a switch. leaveState runs at frame end, and the switch
     * happens on the next update.
     */
    public static int nextState = -1;
    public static int previousMode = -1;

    public static int blinkTimer;
    public static int modeTime;

    public static boolean soundSupported;
    public static boolean vibrationSupported;

    public static int musicSound = -1;
    public static int winSound = -1;
    public static int loseSound = -1;
    public static boolean levelLoaded;
    private static boolean isPaused;

    public static final int[] levelImageFrames = {
        0, 0, 0, 0, 1, 1, 2, 2
    };

    public static final int[] levelResourceIds = {
        184, 190, 191, 189, 185, 186, 187, 188
    };

    /**
     * Indexed by currentLevel, like the other eight-entry per-level tables.
     */
    public static final String[] levelMusicNames = {
        "l1", "l2", "l3", "b", "l4", "l4", "l5", "b"
    };

    /**
     * Three entries per level in difficulty order, 24 in all, read at currentLevel * 3 + difficulty.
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

    public static final int[] levelWeapons = {
        0, -1, -1, 1, 2, -1, 3, -1
    };

    public static final boolean[] tallLevels = {
        false, true, true, true, true, true, false, false
    };

    public static final boolean[] bossLevels = {
        false, false, false, true, false, false, false, true
    };

    public static int timeUpTimer;
    public static boolean levelReloadPending = false;
    public static int dirtyFlags2;

    public static short[] mapCoords;
    public static int[] objectTypes;
    public static short[][] paths;
    public static short[] colorRects;
    public static int[] rectColors;

    public static int currentLevel;

    public static int nextLevel;
    public static int exitIndex;
    public static int timeLeft;

    public static boolean levelStarted;
    public static boolean musicPending = true;

    public static int scrollSlack;
    public static int cameraX;
    public static int cameraY;
    public static int cameraRightEdge;
    public static int cameraBottomEdge;
    public static int viewWidth;
    public static int viewHeight;
    public static int halfWidth;
    public static int halfHeight;
    public static int cameraCenterX;
    public static int cameraCenterY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static boolean cameraAccelerating;
    public static boolean cameraShaking;
    public static int cameraSpeed;
    public static int cameraCenterXFixed;
    public static int cameraCenterYFixed;
    public static int minCameraX = 0;
    public static int bounceDir = 1;
    public static boolean soundSetting;
    public static boolean vibrationSetting;

    public static String languageCode;
    public static int savedLevel;
    public static int difficulty;
    public static int hardUnlock;

    public static final int[] maxHealth = {25, 20, 15};
    public static final int[] healthPickupLarge = {15, 12, 9};
    public static final int[] healthPickupSmall = {8, 6, 3};

    public static int winJingleTime;
    public static boolean winJingleStarted;

    private static Sprite playerSprite;
    public static Sprite[] weaponSprites;
    private static AnimatedTile[] playerAnims;
    public static AnimatedTile[] weaponAnims;
    private static int animId;
    private static int weaponAnimIndex;
    public static int animPhase;
    private static int weaponAnimPhase;
    public static int playerState;

    public static int stateTicks;
    private static int previousState;
    public static int facingDir;
    public static int playerX;
    public static int playerY;
    public static int prevX;
    public static int playerXFixed;
    public static int posYFixed;
    public static int playerSpeedX;
    public static int playerSpeedY;
    private static int playerAccelX;
    private static int playerAccelY;
    private static boolean comboQueued;

    private static boolean strikePending;
    private static boolean shotPending;
    private static int kickTarget;
    public static int doorIndex;

    public static int groundY;
    public static int ceilingY;
    public static int lookAhead;
    public static int startPointX;
    public static int startPointY;
    public static int invulnerableTime;
    public static boolean playerDead;
    public static int explosionHitMask;
    public static int disabledMask;
    public static int health;
    public static int ammoLeft;

    public static int boundLeft;
    public static int boundRight;
    public static int boundTop;
    public static int bottomBound;
    public static int weapon;

    private static final int[] weaponAmmo = {5, 8, 12, 4};
    public static final int[] weaponDamage = {1, 2, 3, 4};

    private static final int[] burstSizes = {1, 2, 3, 1};
    private static int shotsLeft;
    private static int nextShotFrame;
    private static int animFrame3;

    private static final int[] weaponProjectiles = {4, 4, 4, 5};

    /**
     * Three values per entry, four entries, matching the four-entry tables around it.
     */
    private static final int[] muzzleOffsets = {
        8, -34, -20,
        8, -34, -20,
        0, -26, -12,
        2, -25, -12
    };

    private static final int[] firstShotFrames = {2, 2, 2, 7};

    private static int[] nearestDist = {0, 0};
    private static int[] nearestIndex = {0, 0};
    private static int[] nearestKind = {0, 0, 0};

    public static boolean bossBeaten;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    public static int scrollOffset;
    public static int scrollSpeed8;
    public static int scrollLimit;
    public static int blinkTimer8;
    public static int fadeTimer;
    public static int fadeLevel;
    public static int keyState;
    public static int keyPressed;
    public static int keyReleased;
    public static int lastKey;
    public static int repeatTimer;
    public static int messageIndex;
    public static int messageTimer;
    public static int dialogIndex;
    public static int dialogLine;
    public static int transitionTimer8;
    public static int transitionStep;
    public static int loadStep8;
    public static boolean targetInReach;

    public static int heldSlot;
    public static int entityKindMask;
    public static int walkInStops;
    public static int slotCount;
    public static int[] entityData;
    public static int slotsEnd;
    private static int topSlot;
    public static int entitySlot;
    public static int entityKind;
    public static int entityState;
    public static int entityStateTime;
    public static int entityAnimPhase;
    public static int entityAnimId;
    public static int entityDir;
    public static int entityGroundY;
    public static int entityCeilingY;
    public static int entityVelX;
    public static int entityVelY;
    public static int entityXFixed;
    public static int entityYFixed;
    public static int entityX;
    public static int entityY;
    public static int entityHealth;
    public static int entityRevives;
    public static int entityAttacksLeft;
    public static int entityStrikePending;
    public static int entityAttackDelay;
    public static int entityExplosionMask;
    public static int entityBarFrom;
    public static int entityBarTime;
    public static int entityBarValue;
    public static int entityBurstLeft;
    public static int entityShotFrame;
    public static int entityCorner;
    public static int entityInvulnerableTime;
    public static int entityCornerChosen;
    private static int entityLastX;

    private static boolean canAttack;
    private static boolean playerUpright;
    private static boolean playerAhead;
    private static boolean nearPlayer;
    private static boolean inStrikeRange;
    private static boolean closeToPlayer;
    private static boolean animDone;
    private static boolean onScreen;
    private static boolean fullyInView;
    private static boolean atMineSpot;
    private static boolean mineSpotFree;
    private static boolean passedPlayer;

    private static int playerCorner;
    private static int partnerAttacksLeft;
    private static boolean partnerDead;
    private static boolean waiting;
    private static boolean pairNotDiagonal;

    private static int holdTicks;
    private static int cornersChosen;

    public static int entityLeft;
    public static int entityRight;
    public static int entityTop;
    public static int entityBottom;
    private static AnimatedTile[] entityAnims;
    private static Sprite[] entitySprites;
    public static int spawnPointCount;
    private static int[] spawnQueue;
    private static int spawnsReached;

    /**
     * Four values per entry, eight entries in all.
     */
    public static final int[] hitBoxTable = {
        -12, 12, -37, 0, -12, 12, -37, 0, -12, 12, -37, 0, -13, 13, -37, 0,
        -13, 13, -37, 0, -4, 4, -4, 4, -12, 12, -37, 0, -12, 12, -37, 0
    };

    private static int[] frameIndexByType = {0, 0, 1, 2, 3, 4, 5, 0};
    public static final int[] animBase = {0, 0, 0, 0, 0, 0, 0, 0};

    private static final int[] walkSpeeds = {
        4697616, 4257176, 4257176, 4257176, 2935968, 0, 4257176, 6605984
    };

    private static final int[] energyTable = {2, 2, 1, 4, 2, 7000, 8, 12};
    private static final int[] attackCounts = {0, 3, 0, 5, 2, 0, 1, 100};

    private static Sprite pairOverlayImage;
    private static AnimatedTile[] pairOverlayAnims;
    private static Sprite shadowImage;
    private static AnimatedTile[] shadowAnims;

    private static boolean bossesStarted;

    public static int bossPhase;
    public static int stageStep;
    public static boolean flashHit;
    public static boolean flashFalling;
    public static boolean flashFirstPhase;
    public static boolean playerBlinded;
    public static int throwCount;

    private static int[] effectTable;
    private static int freeEffectSlot;
    private static int effectCursor;
    private static int effectLandY;
    private static int effectVx;
    private static int effectVy;
    private static int effectPosX;
    private static int effectPosY;
    private static int effectAnimState;
    private static int effectState;

    private static int entityTimer;
    private static int prevEntityX;
    private static int effectLeft;
    private static int effectRight;
    private static int effectTop;
    private static int effectBottom;

    private static Sprite effectImage;
    private static AnimatedTile effectAnim;
    public static int mineCount;
    public static int[] mineData;

    private static int mineLeft;
    private static int mineRight;
    private static int mineTop;
    private static int mineBottom;

    private static AnimatedTile[] mineAnims;
    private static Sprite mineImage;

    public static int dirtyFlags;
    public static Sprite hudSprite;
    public static Sprite exitMarkerImage;
    public static AnimatedTile exitMarkerAnim;
    public static int exitMarkerState;
    private static int minutes;
    private static int seconds;
    private static int clockBlinkTime;
    public static int panelSpeed;
    public static int panelOffset;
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

    public static int platformCount;
    public static int[] platformData;
    public static Sprite platformImage;
    public static int platformLeft;
    public static int platformRight;
    public static int platformX;
    public static int platformY;

    public static final int[] tokenKindMap = {0, 1, 1, 1};
    public static final byte[] tokenFrameMap = {0, 0, 1, 2};

    public static int tokenCount;
    public static int[] tokenData;
    public static Sprite tokenSprite;
    public static Sprite tokenSpriteAlt;

    public static int tokenLeft;
    public static int tokenRight;
    public static int tokenTop;
    public static int tokenBottom;
    public static int bonusScore;
    public static int tokenX;
    public static int tokenY;

    public static final short[] tokenHitBoxes = {
        -7, 7, -39, 0,
        -23, 23, -28, 0,
        -8, 8, -27, 0,
        -14, 14, -45, 0
    };

    public static int barrelCount;
    public static int[] barrelData;

    private static final int[] pendingIndices = new int[5];

    private static Sprite barrelImage;
    public static int barrelLeft;
    public static int barrelRight;
    public static int barrelTop;
    public static int barrelBottom;
    private static int barrelX;
    private static int barrelY;
    private static int kickableCount;

    private static AnimatedTile barrelFrames;
    private static AnimatedTile flyingBarrelFrames;

    private static final int[] barrelHitBoxes = {
        -10, 10, -24, 0,
        -5, 5, -24, 0
    };

    public static int[] explosionData;

    public static Sprite explosionImage;
    private static AnimatedTile explosionFrames;

    public static int explosionLeft;
    public static int explosionRight;
    public static int explosionTop;
    public static int explosionBottom;
    public static int doorCount;

    public static int[] doorData;

    public static Sprite doorImage;
    private static AnimatedTile doorFrames;
    private static AnimatedTile doorBackFrames;
    private static int doorBackState;

    public static int doorLeft;
    public static int doorRight;
    public static int doorTop;
    public static int doorBottom;
    public static int doorX;
    public static int doorY;
    public static int[] pickupData;
    public static int[] dropData;
    public static int pickupCount;
    public static int pickupBase;
    public static int dropBase;
    public static int pickupKind;
    public static int pickupPos;
    public static int pickupAnimState;
    private static int dropKind;
    private static int dropGroundY;
    private static int dropX;
    private static int dropY;
    private static int dropLife;
    private static int dropYFixed;
    private static int dropVelY;
    public static int pickupLeft;
    public static int pickupRight;
    public static int pickupTop;
    public static int pickupBottom;

    public static Sprite pickupSprite;
    public static AnimatedTile[] pickupAnims;

    private static final short[] pickupBoxOffsets = {
        -9, 9, -12, 0, -5, 5, -7, 0, -5, 5, -6, 0, -6, 6, -7, 0, -13, 13, -9, 0,
        -11, 11, -8, 0
    };

    private static final int[] pageAnimIds = {4, 182, 27, 0, 143};
    private static final int[] pageSheetIds = {210, 192};

    public static final int[] pageSlotMap = {0, 0, 1, 1, 1};

    private static final int[][] pageLinks = {
        {-1}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0, 2, 0}, {0},
        {0}, {0}, {0}, {1, 0, 1, 0, 1, 0, 1}, {0}, {0, 3}, {0},
        {1, 0, 1, 0, 1, 0}, {4, 0, 4, 0}, {0}
    };

    public static Sprite[] pageAssets;
    public static AnimatedTile[] pageSprites;
    public static int[] triggerObjects;
    public static int triggerCount;

    private static String[] itemTitles;
    private static String[] itemHints;
    private static int currentItem;
    private static int[] itemIcons;
    private static int itemIconState;
    private static int itemIcon;

    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int labelX;
    private static int labelY;
    private static int labelWidth;
    private static int labelHeight;

    private static boolean softKeysAdded;
    private static int transitionPhase;
    private static int transitionDirection;
    private static long transitionTimer;

    private static Image[] logoImages;

    private static int loadTimer;
    private static int loadStage;

    private static String[] langCaptions;
    private static int languageIndex;
    public static String[] languageCodes;
    public static int languageCount;
    private static int menuChoice;
    public static boolean inMenu;

    private static final int[] cheatCodeSteps = {
        0, 512, 32, 512, 16, 128, 16, 4, 128
    };

    public static boolean cheatEntered = false;
    private static Sprite menuBackground;
    public static Sprite splashBackground;
    public static boolean menuNeedsLoad = true;
    public static boolean menuMusicPending = true;

    public static int menuCursor;
    public static boolean timeUp;
    public static int confirmYesState;
    public static int confirmNoState;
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
    private static int[] rowStates;
    private static int[] itemTextWidths;
    private static int scrollAccum;
    private static int menuResult;
    private static int scrollMode;
    private static int totalTextHeight;
    private static int maxLineWidthValue;
    private static int areaHeight;
    private static int areaTop;
    public static int nextKeyMask;
    public static int prevKeyMask;
    public static int selectedItem;

    public static String[] itemLabels;
    public static int[] itemCommands;

    public static String[] headerLines;

    private static int listX;
    public static int listY;
    private static int lineWidth;
    private static int listHeight;

    private static Sprite itemSprite;
    private static int listMode;
    private static int idleTicks;

    private static int[] colorPalette;
    private static int textStyle;
    private static int textShadowColor;
    private static int alignFlags;

    public static int listFontSize = 73;

    public static Vector textLines;
    public static Vector layoutCommands;

    public static int pageStart;
    public static int pageEnd;
    public static int itemIndex;
    public static int layoutStartY;
    public static int pageHeight;

    public static int elapsedTime = 0;
    public static int commandLimit = 0;

    public static boolean instantText;
    public static boolean pageRevealed;
    public static int timerCounter;
    public static int timerState;
    public static int prevTimerState;
    public static int timerKind;

    private static Sprite[] tileSprites;
    private static AnimatedTile[] tileAnimators;
    private static int[] tileStates;
    private static byte[] tileIndices;
    private static byte[] tileMap;
    public static int tileCols;
    public static int tileWidth;
    public static int tileHeight;

    public static int levelRight;
    public static int levelBottom;
    public static Random random = new Random();

    private static int drawColor;
    private static int pendingActions;
    private static int queuedSound;
    private static int queuedLoops;
    private static int queuedVibration;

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
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final int fontHeight = font.getHeight();
    public static final int fontBaseline = font.getBaselinePosition();

    public static String gameTag;

    /**
     * Runs once when a mode becomes active. previousMode still holds the mode being left, so case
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
                initOptionsMenu();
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
                initDifficultyMenu();
                break;
            case 7:
                initHelp();
                break;
            case 8:
                initAbout();
                break;
            case 9:
                // Menu resources and sounds are freed before initLoading so both sets are never held
                // at once.
                releaseMainMenu();
                releaseSounds();
                initLoading();
                break;
            // Coming back from modes 11, 13 or 7 keeps the running level and only switches the
            // play mode. Any other source, including 12, goes through startLevel, which rebuilds
            // the level only while levelReloadPending is set.
            case 10:
                if (previousMode == 11
                        || previousMode == 13
                        || previousMode == 7) {
                    GameHost.clearSoftKeys();
                    GameHost.addSoftKey(2);
                } else {
                    startLevel();
                }
                // Here the music is queued again. This is needed because leaveState for mode 10
                // turned sound off unless the target was 13.
                if (previousMode == 7
                        || previousMode == 12
                        || previousMode == 11) {
                    GameHost.setSoundOn(soundSetting);
                    if (soundSetting) {
                        queueSound(musicSound, -1);
                    }
                    musicPending = false;
                }
                // Marks all five dirty bits so the first frame of the level repaints everything.
                dirtyFlags |= 0x1f;
                break;
            case 11:
                initInGameMenu();
                break;
            case 12:
                initPrompt();
                break;
            case 13:
                initHintDialog();
                dirtyFlags |= 0x1f;
                break;
            case 14:
                initConfirm();
                break;
            case 15:
            case 16:
                initEndScreen();
                break;
            case 17:
                // Sound handles are freed before quitting.
                releaseSounds();
                GameBase.quit();
                break;
            case 18:
                initLevelMenu();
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
                leaveOptionsMenu();
                break;
            case 3:
                leaveSettingsMenu();
                break;
            case 4:

                leaveSettingsMenu();
                break;
            case 5:
                leaveLanguageMenu();
                break;
            case 6:
                leaveDifficultyMenu();
                break;
            case 7:
                leaveHelp();
                break;
            case 8:
                leaveAbout();
                break;
            case 9:
                releaseLoading();
                levelLoaded = true;
                break;
            // Level state survives only when the next mode is 11, 12, 13 or 7. Every other target
            // clears it and resets levelLoaded, and then the next entry into mode 10 rebuilds the
            // level.
            case 10:
                if (nextState != 11
                        && nextState != 12
                        && nextState != 13
                        && nextState != 7) {
                    releaseLevelData();
                    levelLoaded = false;
                }
                // Mode 13 keeps sound on. Every other exit from the level mutes it.
                if (nextState != 13) {
                    GameHost.setSoundOn(false);
                }
                break;
            case 11:
                leaveInGameMenu();
                break;
            case 12:
                // Leaving mode 12 keeps the level only if play returns straight to mode 10.
                if (nextState != 10) {
                    releaseLevelData();
                    levelLoaded = false;
                }
                leavePrompt();
                break;
            case 13:
                leaveHintDialog();
                break;
            case 14:
                leaveConfirm();
                break;
            case 15:
            case 16:
                leaveEndScreen();
                break;
            case 18:
                leaveLevelMenu();
        }
        // Runs for every mode, so no soft key carries over into the next mode.
        GameHost.clearSoftKeys();
    }

    private static void updateState() {
        switch (menuMode) {
            case 0:
                updateLogos();
                break;
            case 1:
                handleMainMenuChoice();
                break;
            case 2:
                updateOptionsMenu();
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
                updateDifficultyMenu();
                break;
            case 7:
                updateHelp();
                break;
            case 8:
                updateAbout();
                break;
            case 9:
                updateLoading();
                break;
            case 10:
                updateGame();
                break;
            case 11:
                updateInGameMenu();
                break;
            case 12:
                updatePrompt();
                break;
            case 13:
                updateHintDialog();
                break;
            case 14:
                updateConfirm();
                break;
            case 15:
            case 16:
                updateEndScreen();
                break;
            case 18:
                updateLevelMenu();
        }
        // Pending actions are flushed after every update, whatever the mode.
        applyActions();
    }

    private static void paintState() {
        // The font for size 73 is selected before drawing because the mode painters rely on it.
        selectFontBySize(73);
        switch (menuMode) {
            case 0:
                paintLogos();
                break;
            case 1:
                drawMainBackground();
                break;
            case 2:
                paintOptionsMenu();
                break;
            case 3:
                paintSettingsMenu();
                break;
            case 4:

                paintSettingsMenu();
                break;
            case 5:
                paintLanguageMenu();
                break;
            case 6:
                paintDifficultyMenu();
                break;
            case 7:
                paintHelp();
                break;
            case 8:
                paintAbout();
                break;
            case 9:
                paintLoading();
                break;
            case 10:
                paintGame();
                break;
            case 11:
                paintInGameMenu();
                break;
            case 12:
                paintPrompt();
                break;
            case 13:
                paintHintDialog();
                break;
            case 14:
                paintConfirm();
                break;
            case 15:
            case 16:
                paintEndScreen();
                break;
            case 18:
                paintLevelMenu();
        }
        // Viewport 0 is selected again and the soft-key commands are drawn after the mode painter,
        // so they show over every mode.
        selectViewport(0);
        drawCommands();
    }

    /**
     * The order matters. Viewport and device sound capabilities come first, then saved settings,
     * which may set languageCode, then the language list. Only after that can the string table for
     * the chosen language be loaded.
     */
    public final void onInit() {
        loadGameTag();
        initViewport();
        soundSupported = GameHost.isSoundAvailable();
        vibrationSupported = GameHost.isVibrationAvailable();
        loadSettings();
        // A failed language load is ignored so startup still continues.
        try {
            loadLanguages();
        } catch (Exception ignored) {
        }
        // With exactly one language available it is picked automatically, so no language menu is
        // needed.
        if (languageCode == "" && languageCount == 1) {
            languageCode = languageCodes[0];
        }
        if (languageCode != "") {
            try {
                loadStrings(languageCode + ".dat");
                showMenuCommands();
            } catch (Exception ignored) {
            }
        }
        loadFonts(183);
        loadProgress();
        // Saved on/off preferences are applied only where the device reports that support.
        if (soundSupported) {
            GameHost.setSoundOn(soundSetting);
        }
        if (vibrationSupported) {
            GameHost.setVibrationOn(vibrationSetting);
        }
        resetActions();
        selectFontBySize(73);
        // The first onUpdate switches into mode 0.
        nextState = 0;
        loadSpriteSheet(235);
    }

    public final void onPause() {
        GameHost.resetInput();
        GameHost.setSoundOn(false);
        // Pausing only applies once a language has been chosen.
        isPaused = languageCode != "";
        if (isPaused) {
            GameHost.clearSoftKeys();
        }
    }

    public final void onStop() {
        GameHost.resetInput();
    }

    public final void onResize() {
        initViewport();
    }

    /**
     * True only when neither sound nor music is available and there is also nothing to choose for
     * language: either option is set or there is only one language.
     */
    private static boolean hasNoOptions(boolean inGame) {
        if (!soundSupported && !vibrationSupported && (inGame || languageCount == 1)) {
            return true;
        }
        return false;
    }

    /**
     * Counts the settings that can be changed. With exactly one, that setting's own screen is
     * returned (3 sound, 4 music, 5 language), so it opens directly. With zero or several, mode 2
     * is returned. Language counts only when option is false and more than one language exists.
     */
    private static int getOptionsMode(boolean inGame) {
        int optionCount = 0;
        int result = 0;
        if (soundSupported) {
            optionCount++;
            result = 3;
        }
        if (vibrationSupported) {
            optionCount++;
            result = 4;
        }
        if (!inGame && languageCount > 1) {
            optionCount++;
            result = 5;
        }
        if (optionCount == 1) {
            return result;
        }
        return 2;
    }

    /**
     * The label follows getOptionsMode, so the menu entry names the screen it will actually open.
     */
    private static String getOptionsLabel(boolean inGame) {
        String menuLabel;

        switch (getOptionsMode(inGame)) {
            case 3:
                menuLabel = getString(105);
                break;
            case 4:
                menuLabel = getString(108);
                break;
            case 5:
                menuLabel = getString(86);
                break;
            default:
                menuLabel = getString(100);
        }

        return menuLabel;
    }

    /**
     * Slots 0 to 3 cover the whole screen. Slots 4 to 7 cover a strip across the top, 22 pixels
     * high. Slots 8 to 11 stay zero. This is rebuilt on resize so it follows the current screen
     * size.
     */
    private static void initViewport() {
        int[] viewports = new int[12];
        viewports[0] = 0;
        viewports[1] = 0;
        viewports[2] = GameHost.screenWidth;
        viewports[3] = GameHost.screenHeight;
        viewports[4] = 0;
        viewports[5] = 0;
        viewports[6] = GameHost.screenWidth;
        viewports[7] = 22;
        viewportTable = viewports;
    }

    /**
     * Example for frameTime: a 50 ms frame gives (50 << 16) / 1000 = 3276, about 0.05 in 16.16.
     */
    public final void onUpdate() {
        frameTime = ((long) frameDelta << 16) / 1000L;
        // While paused (isPaused), updates only wait to resume. Mode switches and timers are held.
        if (!isPaused) {
            if (nextState < 0) {
                modeTime += frameDelta;
                blinkTimer += frameDelta;
                updateState();
            } else {
                previousMode = menuMode;
                menuMode = nextState;
                nextState = -1;
                blinkTimer = 0;
                modeTime = 0;
                enterState();
            }
        } else {
            resumeFromPause();
        }
    }

    public final void onPaint() {
        if (!isPaused) {
            paintState();
        } else {
            paintPaused();
        }
    }

    public final void onFrameEnd() {
        // Skipped while paused, so a pending switch waits until play resumes.
        if (!isPaused && nextState >= 0) {
            leaveState();
            GameBase.finishStateChange();
        }
    }

    /**
     * Each sound is loaded only while its handle is still -1, so calling this again does not load
     * duplicates. releaseSounds puts the handles back to -1.
     */
    private static void loadMusic(int soundSet) {
        GameHost.setSoundOn(soundSetting);
        switch (soundSet) {
            case 0:
                if (musicSound < 0) {
                    musicSound = GameHost.loadSound("s", false);
                }
                break;
            case 1:
                if (musicSound < 0) {
                    // Level music is chosen by currentLevel, which must be 0 to 7 to fit
                    // levelMusicNames.
                    musicSound = GameHost.loadSound(levelMusicNames[currentLevel], false);
                    loseSound = GameHost.loadSound("lo", false);
                    winSound = GameHost.loadSound("wi", false);
                    break;
                }
        }
    }

    private static void releaseSounds() {
        GameHost.setSoundOn(false);
        if (musicSound != -1) {
            GameHost.releaseSound(musicSound);
        }
        musicSound = -1;
        // The two handles are loaded together in loadMusic, so they are released together.
        if (winSound != -1 || loseSound != -1) {
            GameHost.releaseSound(winSound);
            GameHost.releaseSound(loseSound);
        }
        winSound = -1;
        loseSound = -1;
        resetActions();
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
                GameHost.setSoundOn(soundSetting);
                // Inside soundSetting: menu modes 1 to 8 and 14 with no level loaded restart the menu
                // music.
                if (soundSetting) if (!levelLoaded && ((menuMode >= 1 && menuMode < 9) || menuMode == 14)) {
                    queueSound(musicSound, -1);
                } else
                if (levelLoaded && (menuMode == 10 || menuMode == 13)) {
                    if (!winJingleStarted) {
                        queueSound(musicSound, -1);
                    } else {
                        winJingleTime = 3500;
                    }
                }
            }
            // The five dirty bits force a full repaint after the paused screen.
            isPaused = false;
            dirtyFlags |= 0x1f;
            GameHost.resetInput();
            // Loading modes 0 and 9 do not resume host sounds.
            if (menuMode != 9 && menuMode != 0) {
                GameHost.resumeAfterPause();
            }
        }
    }

    private static void paintPaused() {
        // Clears to opaque black (0xFF000000) before drawing the centred paused message, wrapped
        // to the text area width.
        fillViewport(0, -16777216);
        setColor(-65794);
        selectFontBySize(73);
        drawStrings(wrapText(getString(106), textAreaWidth), 1, -12303292, textCenterX, textCenterY, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Called on every entry into mode 10 that does not come from 11, 13 or 7. The full rebuild
     * below happens only while levelReloadPending is set.
     */
    private static void startLevel() {
        dirtyFlags2 = 0;
        nextLevel = -1;
        // exitIndex becomes twice the index of the first type-15 object. For example, index 3
        // gives 6. If no type 15 exists, exitIndex keeps its old value.
        for (int i = 0; i < objectTypes.length; i++) {
            if (objectTypes[i] == 15) {
                exitIndex = i << 1;
                break;
            }
        }
        initCamera();
        // The order of the rebuild steps is kept as written: level and map spawn first, then the
        // entity groups, then effects, projectiles and HUD.
        if (levelReloadPending) {
            initPlayer();
            spawnBarrels();
            setupEntities();
            resetPickups();
            spawnMines();
            resetDoors();
            clearExplosions();
            resetEffects();
            clearProjectiles();
            resetHud();
        }
        // There are three limits per level, indexed by difficulty 0 to 2. For example, currentLevel 2
        // with difficulty 1 reads entry 7, which is 120000.
        timeLeft = levelTimeLimits[currentLevel * 3 + difficulty];
        timeUpTimer = -1;
        // Cleared here so a later return to this mode keeps the current level instead of
        // rebuilding it.
        levelReloadPending = false;
        startTimer(0);
        // musicPending is cleared below, so this start of the music happens only on the first start
        // after it was set.
        if (soundSetting && musicPending) {
            queueSound(musicSound, -1);
        }
        levelStarted = true;
        musicPending = false;
    }

	private static void releaseLevelData() {
		clearTileMap();
		releasePlatforms();
		releaseHud();
		releaseEntities();
		releasePlayerGraphics();
		releaseTokens();
		releaseBarrels();
		releaseMines();
		releaseDoors();
		releasePickups();
		releaseProjectiles();
		releaseExplosions();
		clearPageCaches();
		releaseEffects();
		mapCoords = null;
		objectTypes = null;
		paths = null;
		colorRects = null;
		rectColors = null;
		releaseSounds();
		levelStarted = false;
		musicPending = true;
	}

	private static void updateGame() {
		if (timerState == 1) {
			if (prevTimerState == 0) {
				GameHost.resetInput();
			}
			advanceTimer();
			dirtyFlags = 31;
			return;
		}
		// When the wipe ends, timerKind 0 (the opening wipe) adds soft key 2. Otherwise nextLevel
		// picks the screen: above 0 gives 9, 0 (wrapped past the last level) gives 16, negative gives
		// 12. Wrapping on difficulty 1 sets hardUnlock to 2 unless it is already 3.
		if (prevTimerState == 1) {
			stopTimer();
			if (timerKind != 0) {
				if (nextLevel > 0) {
					nextState = 9;
					return;
				}
				if (nextLevel == 0) {
					nextState = 16;
					if (hardUnlock != 3 && difficulty == 1) {
						hardUnlock = 2;
						return;
					}
				} else {
					nextState = 12;
				}
				return;
			}
			GameHost.addSoftKey(2);
		}
		dirtyFlags2 |= 1;
		// The clock stops in state 19 and above, and never goes below zero.
		if (playerState < 19) {
			timeLeft -= GameBase.frameDelta;
			timeLeft = timeLeft >= 0 ? timeLeft : 0;
		}
		timeUp = timeLeft == 0;
		if (timeUp) {
			disabledMask = -1;
			timeUpTimer += GameBase.frameDelta;
			dirtyFlags = 31;
			// After 2000 the message is hidden, because paintGame draws it only while timeUpTimer >=
			// 0. The closing wipe then starts with nextLevel unchanged.
			if (timeUpTimer > 2000) {
				timeUpTimer = -1;
				endLevel(false);
				return;
			}
			return;
		}
		if (playerDead) {
			endLevel(false);
		}
		updatePlayer();
		updateCameraTarget();
		// Leave through the right edge once the player is 12 pixels past it, the HUD panel has slid
		// fully out (panelOffset -22.0 in 16.16), and no kind-1 wipe is running. With sound on this
		// also needs the win jingle to have run for over 3500 (winJingleTime), unless it is a boss level.
		if (playerX - 12 > levelRight && timerKind != 1 && panelOffset <= -1441792 && (winJingleStarted && winJingleTime > 3500 && soundSetting || !soundSetting || bossLevels[currentLevel])) {
			endLevel(true);
		}
		// With sound on, once winJingleStarted is set, the world freezes and only the HUD keeps updating.
		if (winJingleStarted && soundSetting) {
			updateHud();
			return;
		}
		updateEntities();
		updatePickups();
		updateMines();
		updateBarrels();
		updateDoors();
		// Health is clamped to 0..maxHealth[difficulty] after the updates that can change it and
		// before the rest run.
		if (health < 0) {
			health = 0;
		} else if (health > maxHealth[difficulty]) {
			health = maxHealth[difficulty];
		}
		updateExplosions();
		updateEffects();
		updateProjectiles();
		updateHud();
		updateCamera();
		if (GameHost.lastCommand == 2) {
			nextState = 11;
		}
	}

	private static void paintGame() {
		if (timerState == 0 && timerKind == 1) {
			return;
		}
		fillViewport(0, -15658735);
		if (colorRects != null) {
			drawColorRects();
		}
		drawTileMap(cameraX, cameraY, viewWidth, viewHeight);
		drawPlatforms();
		drawDoors();
		drawTokens();
		drawBarrels();
		drawExplosions();
		// while attached to an object the player is drawn before or after the enemies, depending on the object's layer
		if (playerState == 14 && (doorData[doorIndex * 3 + 2] & 0xfffc) >> 2 < 3) {
			drawPlayer();
		}
		if (playerState == 16 && (doorData[doorIndex * 3 + 2] & 0xfffc) >> 2 > 2) {
			drawPlayer();
		}
		drawEntities(0, slotsEnd);
		drawMines();
		// In states 14 and 16 the player is drawn only by the layer checks above.
		if (playerState != 14 && playerState != 16) {
			drawPlayer();
		}
		drawPickups();
		drawEffects();
		drawProjectiles();
		drawEntities(slotsEnd, entityData.length);
		if (timeUpTimer >= 0) {
			setColor(-1);
			drawStrings(wrapText(getString(48), textAreaWidth), 1, 0, textAreaWidth >> 1, textAreaHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		}
		drawHud();
		if (timerState != 0) {
			drawWipe();
		}
	}

	private static void drawColorRects() {
		int length = rectColors.length;
		for (int index = 0; index < length; index++) {
			// each rectangle is stored as x, y, width, height
			int offset = index * 4;
			short rectX = colorRects[offset++];
			short rectY = colorRects[offset++];
			int top = rectY - cameraY;
			int left = rectX - cameraX;
			// Right and bottom are inclusive, hence the -1 here and the +1 in fillRect. Rectangles
			// entirely left of or above the view fail the >= 0 test.
			if (left < viewWidth && top < viewHeight) {
				int right = left + colorRects[offset++] - 1;
				int bottom = top + colorRects[offset] - 1;
				if (right >= 0 && bottom >= 0) {
					if (left < 0) {
						left = 0;
					}
					if (right >= viewWidth) {
						right = viewWidth - 1;
					}
					if (top < 0) {
						top = 0;
					}
					if (bottom >= viewHeight) {
						bottom = viewHeight - 1;
					}
					setColor(rectColors[index]);
					GameHost.graphics.fillRect(left, top, right - left + 1, bottom - top + 1);
				}
			}
		}
	}

	private static void endLevel(boolean completed) {
		if (completed) {
			// Advancing past the last of the 8 levels wraps nextLevel to 0, which updateGame
			// treats as the end of the game.
			nextLevel = currentLevel + 1;
			if (nextLevel >= levelResourceIds.length) {
				nextLevel = 0;
			}
		}
		startTimer(1);
	}

	private static void initCamera() {
		selectViewport(0);
		viewWidth = textAreaWidth;
		viewHeight = textAreaHeight;
		halfWidth = viewWidth >> 1;
		halfHeight = viewHeight >> 1;
		int top = 0;
		if (tallLevels[currentLevel]) {
			if (236 < textAreaHeight) {
				// A 236-high play area is centred when the screen is taller; otherwise it is
				// bottom-aligned if the player starts on the lower ground row. A 320-high screen
				// gives top -42.
				top = -(textAreaHeight - 236 >> 1);
			} else if (startPointY > 106) {
				top = 236 - textAreaHeight;
			}
		} else if (118 < textAreaHeight) {
			// The 118-high area sits 22 rows below the centre of a taller screen. A 240-high
			// screen gives top -72.
			top = -(textAreaHeight - 22 - 118 >> 1) - 22;
		} else {
			top = 118 - textAreaHeight;
		}
		cameraY = top;
		cameraX = 0;
		cameraRightEdge = viewWidth;
		cameraBottomEdge = cameraY + viewHeight;
		cameraCenterX = halfWidth;
		cameraCenterY = cameraBottomEdge + cameraY >> 1;
		cameraTargetX = cameraCenterX;
		cameraTargetY = cameraCenterY;
		cameraCenterXFixed = cameraCenterX << 16;
		cameraCenterYFixed = cameraCenterY << 16;
		minCameraX = 0;
		scrollSlack = viewWidth;
		cameraAccelerating = false;
		cameraShaking = false;
		cameraSpeed = 250;
	}

	private static void updateCamera() {
		if (cameraAccelerating) {
			// Adds frameTime × 1000, rounded to the nearest integer; a frameTime of 0x8000 (0.5)
			// adds 500. The cap of 1000 makes the camera jump the whole remaining gap in one
			// update.
			cameraSpeed = (int) (cameraSpeed + (frameTime * 1000L + 32768L >> 16));
			if (cameraSpeed > 1000) {
				cameraSpeed = 1000;
			}
		}
		// dx and dy are 16.16 distances, so a gap wider than 32767 pixels overflows the shift.
		int dx = cameraTargetX - cameraCenterX << 16;
		int dy = cameraTargetY - cameraCenterY << 16;
		// move towards the target at cameraSpeed per mille of the remaining distance per time unit
		int velX = (int) (((long) dx << 16) / frameTime);
		// Dividing by frameTime and multiplying back cancels out, so each update moves
		// cameraSpeed/1000 of the remaining gap whatever the frame length. With a 40-pixel gap and
		// speed 250 the camera moves 10 pixels. frameTime must be nonzero, or the division above
		// throws ArithmeticException.
		int stepX = (int) (velX * (((long) cameraSpeed << 16) / 1000L) >> 16);
		cameraCenterXFixed += (int) (stepX * frameTime >> 16);
		int velY = (int) (((long) dy << 16) / frameTime);
		int stepY = (int) (velY * (((long) cameraSpeed << 16) / 1000L) >> 16);
		cameraCenterYFixed += (int) (stepY * frameTime >> 16);
		cameraCenterX = cameraCenterXFixed + 32768 >> 16;
		cameraCenterY = cameraCenterYFixed + 32768 >> 16;
		if (cameraShaking) {
			bounceDir *= -1;
			cameraCenterY += bounceDir;
		}
		// This first placement only fills cameraX and cameraRightEdge for the clamp below; the second
		// call applies the clamped centre.
		setCameraPosition(cameraCenterX, cameraCenterY);
		// The left clamp takes precedence, so a level narrower than the view stays aligned to
		// minCameraX.
		if (cameraX < minCameraX) {
			cameraCenterX = minCameraX + halfWidth;
			cameraCenterXFixed = cameraCenterX << 16;
		} else if (cameraRightEdge > levelRight) {
			cameraCenterX = levelRight - halfWidth;
			cameraCenterXFixed = cameraCenterX << 16;
		}
		setCameraPosition(cameraCenterX, cameraCenterY);
		// Only level 3 skips the ratchet, so only there can the camera scroll back past the
		// furthest point reached.
		if (currentLevel != 3) {
			updateMaxScroll();
		}
	}

	private static void setCameraPosition(int cx, int cy) {
		cameraX = -halfWidth;
		cameraRightEdge = halfWidth;
		cameraY = -halfHeight;
		cameraBottomEdge = halfHeight;
		cameraX += cx;
		cameraRightEdge += cx;
		cameraY += cy;
		cameraBottomEdge += cy;
	}

	private static void resetCameraTarget() {
		int top = 0;
		selectViewport(0);
		if (236 < textAreaHeight) {
			top = -(textAreaHeight - 236 >> 1);
		} else if (groundY == 224) {
			top = 236 - textAreaHeight;
		}
		// Centres on a view whose top edge is at top. A 320-high screen gives top -42 and cameraTargetY
		// 118.
		cameraTargetY = (top << 1) + viewHeight >> 1;
	}

	/**
	 * minCameraX only ever grows, keeping the view at most scrollSlack behind the furthest scroll.
	 * With scrollSlack 240 and cameraX 500, minCameraX becomes 260.
	 */
	private static void updateMaxScroll() {
		int scrolled = cameraX - scrollSlack;
		if (cameraX > scrollSlack && minCameraX < scrolled) {
			minCameraX = scrolled;
		}
	}

	private static void loadSettings() {
		try {
			byte[] bytes = GameHost.loadRecord("pBourn");
			if (bytes == null) {
				throw new IOException();
			}
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
			short version = dis.readShort();
			// Any missing record, wrong version or short read falls back to the defaults below.
			// saveSettings must write the same fields in the same order.
			if (version != 10101) {
				throw new Exception();
			}
			soundSetting = dis.readBoolean();
			vibrationSetting = dis.readBoolean();
			languageCode = dis.readUTF();
		} catch (Exception e) {
			soundSetting = false;
			vibrationSetting = false;
			languageCode = "";
		}
	}

	private static void saveSettings() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeShort(10101);
			dos.writeBoolean(soundSetting);
			dos.writeBoolean(vibrationSetting);
			dos.writeUTF(languageCode);
			GameHost.saveRecord("pBourn", baos.toByteArray());
		} catch (Exception e) {
			GameHost.saveRecord("pBourn", null);
		}
	}

	private static void loadProgress() {
		savedLevel = -1;
		try {
			byte[] bytes = GameHost.loadRecord("gBourn");
			if (bytes == null) {
				throw new IOException();
			}
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
			short version = dis.readShort();
			// A failed read keeps savedLevel at -1, but one that fails partway keeps the fields
			// already read.
			if (version != 1001) {
				throw new Exception();
			}
			if (version >= 1) {
				savedLevel = dis.readByte();
				difficulty = dis.readByte();
				hardUnlock = dis.readByte();
			}
		} catch (Exception e) {
		}
	}

	private static void saveProgress() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeShort(1001);
			dos.writeByte(savedLevel);
			dos.writeByte(difficulty);
			// Only 0 and 3 are ever stored: states 0 and 1 save as 0, every other state as 3.
			if (hardUnlock != 0 && hardUnlock != 1) {
				dos.writeByte(3);
			} else {
				dos.writeByte(0);
			}
			GameHost.saveRecord("gBourn", baos.toByteArray());
		} catch (Exception e) {
			GameHost.saveRecord("gBourn", null);
		}
	}

	private static void loadPlayerGraphics() throws IOException {
		playerSprite = loadSprite(209, null, null, false, true);
		weaponSprites = new Sprite[3];
		weaponSprites[0] = loadSprite(226, null, null, false, true);
		weaponSprites[1] = loadSprite(227, null, null, false, true);
		weaponSprites[2] = loadSprite(228, null, null, false, true);
		playerAnims = new AnimatedTile[29];
		playerAnims[0] = AnimatedTile.load(117, 1);
		playerAnims[1] = AnimatedTile.load(118, 1);
		playerAnims[2] = AnimatedTile.load(119, 1);
		playerAnims[3] = AnimatedTile.load(120, 1);
		playerAnims[4] = AnimatedTile.load(121, 1);
		playerAnims[5] = AnimatedTile.load(122, 1);
		playerAnims[6] = AnimatedTile.load(109, 0);
		playerAnims[7] = AnimatedTile.load(98, 0);
		playerAnims[8] = AnimatedTile.load(93, 1);
		playerAnims[9] = AnimatedTile.load(94, 1);
		playerAnims[10] = AnimatedTile.load(95, 1);
		playerAnims[11] = AnimatedTile.load(104, 0);
		playerAnims[12] = AnimatedTile.load(103, 0);
		playerAnims[13] = AnimatedTile.load(105, 0);
		playerAnims[14] = AnimatedTile.load(106, 0);
		playerAnims[15] = AnimatedTile.load(100, 0);
		playerAnims[16] = AnimatedTile.load(99, 0);
		playerAnims[17] = AnimatedTile.load(101, 0);
		playerAnims[18] = AnimatedTile.load(102, 0);
		playerAnims[19] = AnimatedTile.load(116, 0);
		playerAnims[20] = AnimatedTile.load(108, 0);
		playerAnims[21] = AnimatedTile.load(96, 0);
		playerAnims[22] = AnimatedTile.load(113, 0);
		playerAnims[23] = AnimatedTile.load(115, 0);
		playerAnims[24] = AnimatedTile.load(110, 0);
		playerAnims[25] = AnimatedTile.load(112, 0);
		playerAnims[26] = AnimatedTile.load(111, 0);
		playerAnims[27] = AnimatedTile.load(107, 0);
		playerAnims[28] = AnimatedTile.load(114, 0);
		weaponAnims = new AnimatedTile[32];
		weaponAnims[0] = AnimatedTile.load(77, 0);
		weaponAnims[1] = AnimatedTile.load(1, 0);
		weaponAnims[2] = AnimatedTile.load(76, 0);
		weaponAnims[3] = AnimatedTile.load(0, 0);
		weaponAnims[4] = AnimatedTile.load(83, 1);
		weaponAnims[5] = AnimatedTile.load(82, 1);
		weaponAnims[6] = AnimatedTile.load(81, 0);
		weaponAnims[7] = AnimatedTile.load(74, 1);
		weaponAnims[8] = AnimatedTile.load(79, 0);
		weaponAnims[9] = AnimatedTile.load(75, 0);
		weaponAnims[10] = AnimatedTile.load(78, 0);
		weaponAnims[29] = AnimatedTile.load(80, 0);
		weaponAnims[11] = AnimatedTile.load(134, 0);
		weaponAnims[12] = AnimatedTile.load(133, 0);
		weaponAnims[13] = AnimatedTile.load(140, 1);
		weaponAnims[14] = AnimatedTile.load(139, 1);
		weaponAnims[15] = AnimatedTile.load(138, 0);
		weaponAnims[16] = AnimatedTile.load(131, 1);
		weaponAnims[17] = AnimatedTile.load(136, 0);
		weaponAnims[18] = AnimatedTile.load(132, 0);
		weaponAnims[19] = AnimatedTile.load(135, 0);
		weaponAnims[30] = AnimatedTile.load(137, 0);
		weaponAnims[20] = AnimatedTile.load(156, 0);
		weaponAnims[21] = AnimatedTile.load(155, 0);
		weaponAnims[22] = AnimatedTile.load(162, 1);
		weaponAnims[23] = AnimatedTile.load(161, 1);
		weaponAnims[24] = AnimatedTile.load(160, 0);
		weaponAnims[25] = AnimatedTile.load(153, 1);
		weaponAnims[26] = AnimatedTile.load(158, 0);
		weaponAnims[27] = AnimatedTile.load(154, 0);
		weaponAnims[28] = AnimatedTile.load(157, 0);
		weaponAnims[31] = AnimatedTile.load(159, 0);
		initPlayer();
	}

	private static void initPlayer() {
		weapon = levelWeapons[currentLevel];
		if (weapon > -1) {
			ammoLeft = weaponAmmo[weapon];
		} else {
			ammoLeft = 0;
		}
		playerState = 19;
		setPlayerState(19);
		disabledMask = -1;
		stateTicks = 0;
		previousState = 0;
		facingDir = 1;
		// The player always starts 48 pixels left of the level, in state 19 with input locked.
		playerX = -48;
		groundY = 106;
		// object type 14 marks the start position
		for (int i = 0; i < objectTypes.length; i++) {
			if (objectTypes[i] == 14) {
				startPointX = mapCoords[i << 1];
				if (tallLevels[currentLevel]) {
					startPointY = mapCoords[(i << 1) + 1];
					groundY = startPointY;
					// Tall levels have two ground rows, 106 and 224, chosen by which side of 118
					// the start lies.
					if (groundY < 118) {
						groundY = 106;
					} else {
						groundY = 224;
					}
				} else {
					groundY = 106;
				}
				break;
			}
		}
		ceilingY = groundY - 96;
		playerY = groundY;
		playerXFixed = playerX << 16;
		posYFixed = playerY << 16;
		playerSpeedX = 0;
		playerSpeedY = 0;
		playerAccelX = 0;
		playerAccelY = 0;
		comboQueued = false;
		invulnerableTime = 0;
		health = maxHealth[difficulty];
		doorIndex = -1;
		playerDead = false;
		explosionHitMask = 0;
		shotsLeft = 0;
		nextShotFrame = 0;
		bossBeaten = false;
		winJingleStarted = false;
		winJingleTime = 0;
	}

	private static void releasePlayerGraphics() {
		playerSprite = null;
		weaponSprites = null;
		playerAnims = null;
		weaponAnims = null;
	}

	private static void updatePlayer() {
		stateTicks += GameBase.frameDelta;
		invulnerableTime = Math.max(invulnerableTime - GameBase.frameDelta, 0);
		animPhase = playerAnims[animId].update(animPhase, GameBase.frameDelta);
		weaponAnimPhase = weaponAnims[weaponAnimIndex].update(weaponAnimPhase, GameBase.frameDelta);
		if (winJingleStarted) {
			winJingleTime += GameBase.frameDelta;
		}
		pollInput();
		updatePlayerState();
		// fire the remaining shots of a burst on every second animation frame
		if (shotsLeft > 0 && (playerState == 4 || playerState == 10) && (animPhase & 0xfffc) >> 2 >= nextShotFrame) {
			int offset = weapon * 3;
			// The x offset is multiplied by facing so the muzzle mirrors when facing left.
			spawnProjectile(weaponProjectiles[weapon], facingDir, playerX + muzzleOffsets[offset] * facingDir, playerY + (playerState < 9 ? muzzleOffsets[offset + 1] : muzzleOffsets[offset + 2]), groundY);
			shotsLeft--;
			nextShotFrame += 2;
		}
		playerAccelX = 0;
		// Constant gravity of 32296096, about 492.8 in 16.16. Velocity is updated before position,
		// and +32768 >> 16 rounds to whole pixels.
		playerAccelY = 32296096;
		playerSpeedX += (int) (frameTime * playerAccelX >> 16);
		playerSpeedY += (int) (frameTime * playerAccelY >> 16);
		playerXFixed += (int) (frameTime * playerSpeedX >> 16);
		posYFixed += (int) (frameTime * playerSpeedY >> 16);
		prevX = playerX;
		playerX = playerXFixed + 32768 >> 16;
		playerY = posYFixed + 32768 >> 16;
		refreshBounds();
		if (bottomBound >= groundY) {
			playerY = groundY;
			posYFixed = playerY << 16;
			playerSpeedY = 0;
			if (playerState == 3) {
				playerSpeedX = 0;
				setPlayerState(0);
			}
		} else if (boundTop < ceilingY) {
			// Hitting the ceiling pushes the player 40 below it and forces state 3. Landing from
			// state 3 stops horizontal motion and returns to state 0.
			playerY = ceilingY + 40;
			posYFixed = playerY << 16;
			playerSpeedY = 0;
			setPlayerState(3);
		}
		// States 14 to 16 and 19 and above skip collisions, pickups and the goal check.
		if (playerState < 19 && (playerState < 14 || playerState > 16)) {
			refreshBounds();
			applyEdgeCorrection();
			refreshBounds();
			checkHintTriggers();
			collectItems();
			if (currentLevel == 7) {
				if (playerBlinded) {
					if (playerState == 1) {
						setPlayerState(0);
						playerSpeedX = 0;
					}
					disabledMask = -1;
				} else {
					disabledMask = 0;
				}
			}
			// exitIndex indexes mapCoords directly. Input locks at once, but state 19 and the HUD panel
			// sliding out (panelSpeed -1100960, -16.8 in 16.16) start only from states 0, 1 or 9.
			if (!bossLevels[currentLevel] && playerX > mapCoords[exitIndex] || bossBeaten) {
				disabledMask = -1;
				if (playerState == 0 || playerState == 9 || playerState == 1) {
					panelSpeed = -1100960;
					setPlayerState(19);
					if (currentLevel == 3) {
						showHint(9);
					}
				}
			}
		}
		handleObjectCollisions();
	}

	private static void drawPlayer() {
		// blink while invulnerable
		if (playerState != 15 && !playerDead && (invulnerableTime <= 0 || invulnerableTime % 240 >= 120)) {
			playerAnims[animId].draw(animPhase, playerSprite, playerX - cameraX, playerY - cameraY, facingDir < 0 ? 4 : 0);
			if (weapon != -1 && playerState != 18) {
				// Weapons 0 and 1 share sheet 0; weapons 2 and 3 use sheets 1 and 2.
				int sheet = weapon > 0 ? weapon - 1 : weapon;
				weaponAnims[weaponAnimIndex].draw(weaponAnimPhase, weaponSprites[sheet], playerX - cameraX, playerY - cameraY, facingDir < 0 ? 4 : 0);
			}
			if (playerState == 20) {
				setColor(-1);
				drawString(getString(53), 1, 0, textAreaWidth >> 1, textAreaHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
	}

    // Switches to a new state and selects the animations that belong to it.
    private static void setPlayerState(final int nextPlayerState) {
        // Keep the state being left before overwriting it. States 4, 5, 10 and 11 hand back to
        // previousState when their animation ends, and cases 17 and 21 below read it.
        previousState = playerState;
        playerState = nextPlayerState;
        stateTicks = 0;
        // This runs before the switch so that the animation picked below already sees weapon as
        // -1. It fires when state 4 or 10 is left after updatePlayerState has spent ammoLeft down to
        // zero.
        if ((previousState == 4 || previousState == 10)
            && ammoLeft == 0) {
            dropWeapon();
            weapon = -1;
            dirtyFlags |= 22;
        }
        // animId and weaponAnimIndex are chosen by weapon. States 14, 16 and 20 use the same
        // choices as state 0, and state 19 uses the same as state 1.
        switch (nextPlayerState) {
            case 0: {
                switch (weapon) {
                    case 2:
                        animId = 1;
                        weaponAnimIndex = 14;
                        break;
                    case 3:
                        animId = 2;
                        weaponAnimIndex = 23;
                        break;
                    default:
                        weaponAnimIndex = 5;
                        animId = 0;
                        break;
                }
                animPhase = 1;
                weaponAnimPhase = 1;
                return;
            }
            case 1: {
                switch (weapon) {
                    case 2:
                        animId = 4;
                        weaponAnimIndex = 13;
                        break;
                    case 3:
                        animId = 5;
                        weaponAnimIndex = 22;
                        break;
                    default:
                        animId = 3;
                        weaponAnimIndex = 4;
                        break;
                }
                animPhase = 1;
                weaponAnimPhase = 1;
                return;
            }
            case 2: {
                switch (weapon) {
                    case 2:
                        weaponAnimIndex = 17;
                        break;
                    case 3:
                        weaponAnimIndex = 26;
                        break;
                    default:
                        weaponAnimIndex = 8;
                        break;
                }
                animId = 6;
                animPhase = 1;
                weaponAnimPhase = 1;
                return;
            }
            case 3: {
                switch (weapon) {
                    case 2:
                        weaponAnimIndex = 18;
                        break;
                    case 3:
                        weaponAnimIndex = 27;
                        break;
                    default:
                        weaponAnimIndex = 9;
                        break;
                }
                animId = 7;
                animPhase = 1;
                weaponAnimPhase = 1;
                return;
            }
            case 4: {
                switch (weapon) {
                    case 0:
                        animId = 11;
                        weaponAnimIndex = 0;
                        break;
                    case 1:
                        animId = 12;
                        weaponAnimIndex = 1;
                        break;
                    case 2:
                        animId = 13;
                        weaponAnimIndex = 11;
                        break;
                    case 3:
                        animId = 14;
                        weaponAnimIndex = 20;
                        break;
                }
                animPhase = 1;
                weaponAnimPhase = 1;
                return;
            }
            case 5: {
                switch (weapon) {
                    case -1: {
                        animId = 22;
                        break;
                    }
                    case 0:
                    case 1: {
                        animId = 23;
                        weaponAnimIndex = 29;
                        break;
                    }
                    case 2: {
                        animId = 26;
                        weaponAnimIndex = 30;
                        break;
                    }
                    case 3: {
                        animId = 26;
                        weaponAnimIndex = 31;
                        break;
                    }
                }
                weaponAnimPhase = 1;
                animPhase = 1;
                return;
            }
            case 6: {
                animId = 23;
                animPhase = 1;
                return;
            }
            case 7: {
                animId = 27;
                animPhase = 1;
                return;
            }
            case 8: {
                animId = 28;
                animPhase = 1;
                return;
            }
            case 9: {
                switch (weapon) {
                    case 2:
                        animId = 9;
                        weaponAnimIndex = 16;
                        break;
                    case 3:
                        animId = 10;
                        weaponAnimIndex = 25;
                        break;
                    default:
                        animId = 8;
                        weaponAnimIndex = 7;
                        break;
                }
                animPhase = 1;
                weaponAnimPhase = 1;
                return;
            }
            case 10: {
                switch (weapon) {
                    case 0:
                        animId = 15;
                        weaponAnimIndex = 2;
                        break;
                    case 1:
                        animId = 16;
                        weaponAnimIndex = 3;
                        break;
                    case 2:
                        animId = 17;
                        weaponAnimIndex = 12;
                        break;
                    case 3:
                        animId = 18;
                        weaponAnimIndex = 21;
                        break;
                }
                animPhase = 1;
                weaponAnimPhase = 1;
                return;
            }
            case 11: {
                animId = 24;
                animPhase = 1;
                return;
            }
            case 12: {
                animId = 25;
                animPhase = 1;
                return;
            }
            case 13: {
                switch (weapon) {
                    case 2:
                        weaponAnimIndex = 15;
                        break;
                    case 3:
                        weaponAnimIndex = 24;
                        break;
                    default:
                        weaponAnimIndex = 6;
                        break;
                }
                animId = 19;
                animPhase = 1;
                weaponAnimPhase = 1;
                return;
            }
            case 14: {
                switch (weapon) {
                    case 2:
                        animId = 1;
                        weaponAnimIndex = 14;
                        break;
                    case 3:
                        animId = 2;
                        weaponAnimIndex = 23;
                        break;
                    default:
                        weaponAnimIndex = 5;
                        animId = 0;
                        break;
                }
                animPhase = 1;
                weaponAnimPhase = 1;
                return;
            }
            case 15: {
                animId = 0;
                animPhase = 1;
                return;
            }
            case 16: {
                switch (weapon) {
                    case 2:
                        animId = 1;
                        weaponAnimIndex = 14;
                        break;
                    case 3:
                        animId = 2;
                        weaponAnimIndex = 23;
                        break;
                    default:
                        animId = 0;
                        weaponAnimIndex = 5;
                        break;
                }
                animPhase = 1;
                weaponAnimPhase = 1;
                return;
            }
            case 17: {
                switch (weapon) {
                    case 2:
                        weaponAnimIndex = 19;
                        break;
                    case 3:
                        weaponAnimIndex = 28;
                        break;
                    default:
                        weaponAnimIndex = 10;
                        break;
                }
                // Entering 17 from state 7 or 8 releases the hold, as the other exits from those
                // states do.
                if (previousState == 7 || previousState == 8) {
                    releaseHold();
                }
                animId = 20;
                animPhase = 1;
                weaponAnimPhase = 1;
                return;
            }
            case 18: {
                animId = 21;
                animPhase = 1;
                return;
            }
            case 19: {
                switch (weapon) {
                    case 2:
                        animId = 4;
                        weaponAnimIndex = 13;
                        break;
                    case 3:
                        animId = 5;
                        weaponAnimIndex = 22;
                        break;
                    default:
                        animId = 3;
                        weaponAnimIndex = 4;
                        break;
                }
                animPhase = 1;
                weaponAnimPhase = 1;
                return;
            }
            case 20: {
                switch (weapon) {
                    case 2:
                        animId = 1;
                        weaponAnimIndex = 14;
                        break;
                    case 3:
                        animId = 2;
                        weaponAnimIndex = 23;
                        break;
                    default:
                        animId = 0;
                        weaponAnimIndex = 5;
                        break;
                }
                animPhase = 1;
                weaponAnimPhase = 1;
                return;
            }
            case 21: {
                if (weapon == -1) {
                    animId = 25;
                } else {
                    if (weapon == 0
                        || weapon == 1) {
                        animId = 23;
                        weaponAnimIndex = 29;
                    } else {
                        animId = 26;
                        if (weapon == 2) {
                            weaponAnimIndex = 30;
                        } else {
                            weaponAnimIndex = 31;
                        }
                    }
                    // When weapon is not -1, state 11 later hands back to state 0 rather than to
                    // the state it was entered from.
                    previousState = 0;
                }
                // States 21 and 22 are entry points only. They pick animations, then store 11 or 5
                // directly as the current state without resetting animPhase or weaponAnimPhase.
                playerState = 11;
                return;
            }
            case 22: {
                if (weapon != -1
                    && weapon != 0
                    && weapon != 1) {
                    animId = 26;
                    if (weapon == 2) {
                        weaponAnimIndex = 30;
                    } else {
                        weaponAnimIndex = 31;
                    }
                } else {
                    animId = 23;
                    if (weapon == 0
                        || weapon == 1) {
                        weaponAnimIndex = 29;
                    }
                }
                playerState = 5;
            }
        }
    }


    /**
     * Runs action actionId unless its bit in disabledMask is set; for example, mask 0x4 blocks action 2.
     * moveDir is the key direction; pollInput passes -1, 0 or 1.
     */
    private static void handleAction(final int actionId, final int moveDir) {

        if ((disabledMask & (1 << actionId)) != 0x0) {
            return;
        }
        // True only in state 7 when the low two bits of animPhase are zero. At that point several
        // actions may leave state 7, each calling releaseHold first.
        final boolean canLeaveHold = playerState == 7 && (animPhase & 0x3) == 0x0;
        switch (actionId) {
            case 0: {
                if (playerState != 9 && !canLeaveHold) {
                    break;
                }
                if (canLeaveHold) {
                    releaseHold();
                }
                setPlayerState(0);
                return;
            }
            case 1: {
                if (playerState != 0 && playerState != 9 && !canLeaveHold) {
                    if (playerState == 1) {
                        facingDir = moveDir;
                        // In 16.16 fixed point, 4404008 is about 67.2 per unit of frameTime;
                        // moveDir supplies the sign.
                        playerSpeedX = facingDir * 4404008;
                        // Fixed-point (16.16) position, rounded to whole pixels
                        setBoundsAround((playerXFixed + (int) (frameTime * playerSpeedX >> 16) + 32768) >> 16, playerY);
                        if (applyEdgeCorrection()) {
                            setPlayerState(0);
                        }
                        return;
                    }
                    break;
                }
                if (facingDir == moveDir) {
                    if (canLeaveHold) {
                        releaseHold();
                        setPlayerState(0);
                        return;
                    }
                    playerSpeedX = moveDir * 4404008;
                    setBoundsAround((playerXFixed + (int) (frameTime * playerSpeedX >> 16) + 32768) >> 16, playerY);
                    // State 1 is entered only if applyEdgeCorrection() is false after the move. While
                    // already in state 1, a true result above returns to state 0.
                    if (!applyEdgeCorrection()) {
                        setPlayerState(1);
                    }
                    return;
                }
                if (canLeaveHold) {
                    releaseHold();
                    setPlayerState(0);
                    return;
                }
                facingDir = moveDir;
                return;
            }
            case 4: {
                if (playerState != 9 && playerState != 0 && playerState != 1) {
                    break;
                }
                // targetInReach was set by findTargetInRange(true) just before this call in the same
                // pollInput pass.
                if (moveDir == 0 && targetInReach && weapon == -1) {
                    break;
                }
                if (moveDir == 0) {
                    playerSpeedX = 0;
                    // From state 9, a jump with no direction does nothing and stays in state 9.
                    // Action 0, tried next in pollInput, then moves to state 0.
                    if (playerState == 9) {
                        return;
                    }
                } else {
                    facingDir = moveDir;
                    playerSpeedX = moveDir * 4404008;
                }
                // Upward start value, about -179.2 in 16.16. updatePlayerState moves from state 2 to 3
                // once playerSpeedY reaches zero or more.
                playerSpeedY = -11744040;
                setBoundsAround((playerXFixed + (int) (frameTime * playerSpeedX >> 16) + 32768) >> 16, playerY);
                if (!applyEdgeCorrection()) {
                    setPlayerState(2);
                }
                return;
            }
            case 5: {
                setPlayerState(3);
                if (moveDir == 0) {
                    playerSpeedX = 0;
                    return;
                }
                facingDir = moveDir;
                playerSpeedX = moveDir * 4404008;
                return;
            }
            case 6: {
                if (playerState != 0 && playerState != 1 && !canLeaveHold) {
                    break;
                }
                if (canLeaveHold) {
                    releaseHold();
                }
                playerSpeedX = 0;
                setPlayerState(9);
                return;
            }
            case 7: {
                if (ammoLeft > 0 && !targetInReach) {
                    if (playerState == 0) {
                        shotPending = true;
                        setPlayerState(4);
                        return;
                    }
                    if (playerState == 9) {
                        shotPending = true;
                        setPlayerState(10);
                        return;
                    }
                    break;
                }
                break;
            }
            case 8: {
                if (weapon != -1 && !targetInReach) {
                    break;
                }
                targetInReach = false;
                if (playerState == 0) {
                    strikePending = true;
                    setPlayerState(5);
                    return;
                }
                if (playerState == 9) {
                    strikePending = true;
                    if (weapon != -1) {
                        // Setting playerState to 0 first makes setPlayerState record 0 as previousState, so
                        // state 5 hands back to 0 instead of 9.
                        playerState = 0;
                        setPlayerState(5);
                        return;
                    }
                    setPlayerState(11);
                    return;
                }
                break;
            }
            case 9: {
                if (weapon == -1 && (playerState == 5 || playerState == 11)) {
                    comboQueued = true;
                    return;
                }
                break;
            }
            case 10: {
                if ((playerState == 0 || playerState == 9) && weapon == -1 && targetInReach) {
                    if (grabTarget()) {
                        setPlayerState(7);
                        return;
                    }
                    break;
                } else {
                    break;
                }
            }
            case 11: {
                if (canLeaveHold) {
                    strikePending = true;
                    setPlayerState(8);
                    return;
                }
                break;
            }
            case 12: {
                if (playerState != 0 && playerState != 9 && playerState != 1 && !canLeaveHold) {
                    break;
                }
                if (canLeaveHold && moveDir == facingDir) {
                    releaseHold();
                    setPlayerState(0);
                    return;
                }
                if (canLeaveHold) {
                    releaseHold();
                }
                facingDir = moveDir;
                // In 16.16, 6605984 is about 100.8, roughly 1.5 times the 67.2 walking rate.
                playerSpeedX = facingDir * 6605984;
                setBoundsAround((playerXFixed + (int) (frameTime * playerSpeedX >> 16) + 32768) >> 16, playerY);
                if (!applyEdgeCorrection()) {
                    setPlayerState(13);
                }
                return;
            }
            case 13: {
                // doorIndex is assigned only when the state check passes, because of
                // short-circuit evaluation. A negative result from openDoorAtPlayer blocks the action.
                if ((playerState != 1 && playerState != 0 && !canLeaveHold) || (doorIndex = openDoorAtPlayer()) < 0) {
                    break;
                }
                if (canLeaveHold) {
                    releaseHold();
                }
                playerSpeedX = 0;
                int attachX = playerX;
                // Kinds other than 0, 1 and 2 leave the target at the current playerX.
                switch (doorData[0 + doorIndex * 3]) {
                    case 0: {
                        attachX = mapCoords[doorData[doorIndex * 3 + 1]];
                        break;
                    }
                    case 1: {
                        attachX = paths[doorData[doorIndex * 3 + 1]][0];
                        break;
                    }
                    case 2: {
                        attachX = paths[doorData[doorIndex * 3 + 1]][2];
                        break;
                    }
                }
                setPlayerPosition(attachX, groundY);
                setPlayerState(14);
                return;
            }
            case 14: {
                if (playerState != 15) {
                    break;
                }
                // Kind 1 and kind 2 mirror each other. Kind 1 reads row entries 3 and 2 and steps
                // doorIndex forward; kind 2 reads entries 1 and 0 and steps it back.
                if (doorData[doorIndex * 3] == 1) {
                    // A row value below 118 selects groundY 106, otherwise 224. ceilingY then sits
                    // 96 above it, at 10 or 128.
                    if (paths[doorData[doorIndex * 3 + 1]][3] < 118) {
                        groundY = 106;
                    } else {
                        groundY = 224;
                    }
                    ceilingY = groundY - 96;
                    resetCameraTarget();
                    setPlayerPosition(paths[doorData[doorIndex * 3 + 1]][2], groundY);
                    ++doorIndex;
                } else if (doorData[doorIndex * 3] == 2) {
                    if (paths[doorData[doorIndex * 3 + 1]][1] < 118) {
                        groundY = 106;
                    } else {
                        groundY = 224;
                    }
                    ceilingY = groundY - 96;
                    resetCameraTarget();
                    setPlayerPosition(paths[doorData[doorIndex * 3 + 1]][0], groundY);
                    --doorIndex;
                }
                exitDoor(doorIndex);
                setPlayerState(16);
                return;
            }
            case 15: {
                if (playerState != 0 && playerState != 9) {
                    break;
                }
                if ((kickTarget = findKickableBarrel()) < 0) {
                    break;
                }
                strikePending = true;
                comboQueued = false;
                if (playerState == 9) {
                    setPlayerState(21);
                    return;
                }
                setPlayerState(22);
                return;
            }
        }
    }

    private static void updatePlayerState() {
        // The low two bits of animPhase being zero is the signal used below to leave a state.
        // setPlayerState stores 1 in animPhase, so those bits start nonzero on entry.
        final int phaseBits = animPhase & 0x3;
        switch (playerState) {
            case 2: {
                if (playerSpeedY >= 0) {
                    setPlayerState(3);
                    return;
                }
                break;
            }
            case 4:
            case 10: {
                // This block runs once per entry because it clears shotPending.
                if (shotPending && (animPhase & 0xFFFC) >> 2 >= 0) {
                    fireWeapon();
                    // burstSizes and firstShotFrames are indexed by weapon, so weapon must be 0 to 3
                    // here. For example, weapon = 3 costs 1 and gives a nextShotFrame of 7.
                    int burstShots = burstSizes[weapon];
                    shotsLeft = burstShots;
                    nextShotFrame = firstShotFrames[weapon];
                    shotPending = false;
                    // When this brings ammoLeft to 0, the next setPlayerState out of this state runs
                    // dropWeapon and sets weapon to -1.
                    ammoLeft -= burstShots;
                    dirtyFlags |= 4;
                }
                if (phaseBits == 0) {
                    setPlayerState(previousState);
                    return;
                }
                break;
            }
            case 5: {
                // Fires once per entry; kickTarget goes back to -1 so later updates skip this.
                if (kickTarget >= 0 && isInAttackPhase()) {
                    kickBarrel(kickTarget, facingDir, animId == 25);
                    kickTarget = -1;
                }
                if (phaseBits == 0) {
                    if (weapon == -1 && comboQueued) {
                        if (findTargetNearby()) {
                            setPlayerState(6);
                        } else {
                            comboQueued = false;
                            setPlayerState(previousState);
                        }
                    } else {
                        setPlayerState(previousState);
                    }
                }
                updateMeleeAttack();
                return;
            }
            case 6: {
                if (phaseBits == 0) {
                    setPlayerState(0);
                }
                updateMeleeAttack();
                return;
            }
            case 7: {
                // State 7 releases the hold and returns to state 0 after more than 2000 ticks.
                if (stateTicks > 2000) {
                    releaseHold();
                    setPlayerState(0);
                    return;
                }
                break;
            }
            case 8: {
                // This runs once, from animation frame 1 onward (the bits above the low two),
                // because strikePending is cleared at the end. entitySlot must be set before
                // loadState, and the health change is made between loadState and saveState.
                if (strikePending && (animPhase & 0xFFFC) >> 2 >= 1) {
                    entitySlot = heldSlot;
                    loadState();
                    spawnImpact(1, facingDir, entityX + -8 * entityDir, entityY - 35);
                    // Level 7 spends 1 health and level 3 spends 3, each with its own
                    // entityInvulnerableTime. Any other level spends all remaining health and leaves
                    // entityInvulnerableTime unchanged.
                    if (currentLevel == 7) {
                        consumeEnergy(1);
                        entityInvulnerableTime = 3000;
                    } else if (currentLevel == 3) {
                        consumeEnergy(3);
                        entityInvulnerableTime = 1500;
                    } else {
                        consumeEnergy(entityHealth);
                    }
                    saveState();
                    releaseHold();
                    strikePending = false;
                }
                if (phaseBits == 0) {
                    setPlayerState(0);
                    return;
                }
                break;
            }
            case 11: {
                if (kickTarget >= 0 && isInAttackPhase()) {
                    kickBarrel(kickTarget, facingDir, animId == 25);
                    kickTarget = -1;
                }
                if (phaseBits == 0) {
                    if (comboQueued) {
                        if (findTargetNearby()) {
                            comboQueued = true;
                            setPlayerState(12);
                        } else {
                            comboQueued = false;
                            setPlayerState(previousState);
                        }
                    } else {
                        setPlayerState(previousState);
                    }
                }
                updateMeleeAttack();
                return;
            }
            case 12: {
                if (phaseBits == 0) {
                    setPlayerState(9);
                }
                updateMeleeAttack();
                return;
            }
            case 13: {
                if (phaseBits == 0) {
                    playerSpeedX = 0;
                    setPlayerState(9);
                    return;
                }
                break;
            }
            case 14: {
                if ((doorData[doorIndex * 3 + 2] & 0x3) == 0x0) {
                    setPlayerState(15);
                    return;
                }
                break;
            }
            case 15: {
                // Kind 0 entries wait for the key in pollInput. Other kinds continue by themselves
                // after more than 1000 ticks, the same way that key would.
                if (doorData[doorIndex * 3 + 0] != 0 && stateTicks > 1000) {
                    handleAction(14, 0);
                    return;
                }
                break;
            }
            case 16: {
                // Once the bits above the low two of the entry's flags word exceed 2, state 16
                // ends and doorIndex returns to -1.
                if ((doorData[doorIndex * 3 + 2] & 0xFFFC) >>> 2 > 2) {
                    setPlayerState(0);
                    doorIndex = -1;
                    return;
                }
                break;
            }
            case 17: {
                if (phaseBits == 0) {
                    // State 17 leads to 18 when health is used up, otherwise back to 3 with
                    // invulnerableTime 1500.
                    if (health <= 0) {
                        setPlayerState(18);
                        return;
                    }
                    invulnerableTime = 1500;
                    setPlayerState(3);
                    return;
                } else {
                    break;
                }
            }
            case 18: {
                if (phaseBits == 0) {
                    playerSpeedX = 0;
                    playerDead = true;
                    break;
                }
                final int phaseFrame = (animPhase & 0xFFFC) >>> 2;
                // Push back against the facing direction only while on the ground. 1835008 is 28.0
                // in 16.16 for frames 0 to 2, and 917504 is 14.0 for frames 3 and 4; after that
                // the value is zero.
                if (phaseFrame <= 2 && playerY == groundY) {
                    playerSpeedX = 1835008 * -facingDir;
                    break;
                }
                if (phaseFrame <= 4 && playerY == groundY) {
                    playerSpeedX = 917504 * -facingDir;
                    break;
                }
                playerSpeedX = 0;
                break;
            }
            case 19: {
                // On levels flagged in bossLevels, the state ends once playerX reaches
                // startPointX, provided bossBeaten is false. On other levels, playerX must also be
                // no further right than mapCoords[exitIndex]. Otherwise the player keeps walking
                // right.
                if (playerX >= startPointX
                    && (bossLevels[currentLevel]
                        || playerX <= mapCoords[exitIndex])
                    && (!bossLevels[currentLevel]
                        || !bossBeaten)) {
                    if (bossLevels[currentLevel]
                        && (!bossLevels[currentLevel]
                        || bossBeaten)) {
                        break;
                    }
                    playerSpeedX = 0;
                    setPlayerState(20);
                    break;
                }
                facingDir = 1;
                playerSpeedX = facingDir * 4404008;
                if (!bossLevels[currentLevel]
                    && playerX > mapCoords[exitIndex] + 5
                    && soundSetting && !winJingleStarted) {
                    // winJingleStarted makes queueSound run at most once while it stays true.
                    winJingleStarted = true;
                    queueSound(winSound, 1);
                    break;
                }
                break;
            }
            case 20: {
                // After more than 2000 ticks in state 20, clearing disabledMask re-enables every
                // action.
                if (stateTicks > 2000) {
                    setPlayerState(0);
                    disabledMask = 0;
                    break;
                }
                break;
            }
        }
    }

    // Maps held and newly pressed keys to actions.
    private static void pollInput() {
        final int heldKeys = GameHost.heldKeys;
        final int pressedKeys = GameHost.pressedKeys;
        if ((pressedKeys & 0x1800) != 0x0) {
            nextState = 7;
        }
        // In state 15, these bits skip the wait that updatePlayerState ends after 1000 ticks.
        if (playerState == 15 && (pressedKeys & 0x3E7FC) != 0x0) {
            handleAction(14, 0);
        }
        // In state 9, turning reacts only to pressedKeys bits; in other states it follows heldKeys
        // on every call.
        if (playerState == 9) {
            if ((pressedKeys & 0x2020) != 0x0) {
                handleAction(1, -1);
            } else if ((pressedKeys & 0x4080) != 0x0) {
                handleAction(1, 1);
            }
        } else if ((heldKeys & 0x2020) != 0x0) {
            handleAction(1, -1);
        } else if ((heldKeys & 0x4080) != 0x0) {
            handleAction(1, 1);
        }
        // 0x60A0 is 0x2020 | 0x4080, covering both direction groups. Releasing all of them ends
        // state 1 and stops its drift.
        if (playerState == 1 && (heldKeys & 0x60A0) == 0x0) {
            setPlayerState(0);
            playerSpeedX = 0;
        }
        if ((pressedKeys & 0x10200) != 0x0) {
            handleAction(6, 0);
        }
        // Order matters here. Each action checks playerState, so once one of them changes state, the
        // later ones fail their checks. Action 0 comes after action 4 to cover a no-direction jump
        // from state 9, which does nothing.
        if ((pressedKeys & 0x8008) != 0x0) {
            targetInReach = findTargetInRange(true);
            handleAction(13, 0);
            handleAction(10, 0);
            handleAction(4, 0);
            handleAction(0, 0);
        } else if ((pressedKeys & 0x4) != 0x0) {
            handleAction(4, -1);
        } else if ((pressedKeys & 0x10) != 0x0) {
            handleAction(4, 1);
        }
        if ((pressedKeys & 0x100) != 0x0) {
            handleAction(12, -1);
        } else if ((pressedKeys & 0x400) != 0x0) {
            handleAction(12, 1);
        }
        // The same ordering rule applies. Action 8 goes ahead when weapon is -1 or when
        // findTargetNearby() has just set targetInReach, and it clears targetInReach.
        if ((pressedKeys & 0x20040) != 0x0) {
            targetInReach = findTargetNearby();
            handleAction(15, 0);
            handleAction(11, 0);
            handleAction(9, 0);
            handleAction(8, 0);
            handleAction(7, 0);
        }
    }

    private static void updateMeleeAttack() {
        // States 11 and 5 strike only while strikePending is set, and states 12 and 6 only while
        // comboQueued is set. One flag is cleared at the end, so each pass uses up one flag.
        if (!((playerState != 11 && playerState != 5) || strikePending)) return;
        if (!((playerState != 12 && playerState != 6) || comboQueued)) return;

        int phaseFrame;
        // Only frames 1 and 2 land hits. The low two bits are dropped, so animPhase 4 to 11
        // qualifies; 9 gives frame 2.
        if ((phaseFrame = (animPhase & 65532) >> 2) >= 1 && phaseFrame <= 2) {
            if (playerState == 12) {
                boundLeft = -22; boundRight = 22;
            } else if (playerState == 5 && (weapon == 2 || weapon == 3)) {
                boundLeft = -13; boundRight = 13;
            } else {
                boundLeft = -30; boundRight = 30;
            }

            boundLeft += playerX; boundRight += playerX;

            // The sentinel lies 100000 units ahead in the facing direction, so the first candidate
            // in front always replaces it.
            int bestDist = facingDir * 100000;
            int bestIndex = -1;

            // entity records are 28 ints wide
            entitySlot = 0;
            while (entitySlot < slotsEnd) {

                int kind = entityData[entitySlot + 1];

                if (kind != 0 && kind != 8) {
                    if (entityData[entitySlot + 6] == groundY) {

                        int bulletIndex = (entityData[entitySlot + 3] & 65532) >> 2;

                        // Type 4 entities in kind 1 or 3, kind 5 outside frames 3..8, or kind 6
                        // outside frames 3..18 are skipped.
                        if (!(entityData[entitySlot + 0] == 4 && (entityData[entitySlot + 1] == 1 || entityData[entitySlot + 1] == 3 || (entityData[entitySlot + 1] == 5 && (bulletIndex < 3 || bulletIndex > 8)) || (entityData[entitySlot + 1] == 6 && (bulletIndex < 3 || bulletIndex > 18))))
                                && (playerState != 5 || !(weapon == -1) || (!(entityData[entitySlot + 1] == 6) || entityData[entitySlot + 0] == 4) && !(entityData[entitySlot + 1] == 9))
                                && (!bossLevels[currentLevel] || entityData[entitySlot + 26] <= 0)) {

                            loadState();
                            computeEntityBox();

                            if (facingDir == 1 && playerX < entityX && entityLeft < boundRight
                                    || facingDir == -1 && playerX > entityX && entityRight > boundLeft) {

                                spawnImpact(1, facingDir, entityX + -8 * entityDir, entityY + (entityState == 6 && entityKind != 4 || playerState == 11 ? -25 : -35));

                                // Turns the entity to face the player, so -entityDir below equals
                                // facingDir and the knockback pushes it away from the player.
                                if (facingDir + entityDir != 0) entityDir = -entityDir;

                                // Bare-handed in states 5 and 11, only the nearest target in front
                                // is struck, after the loop. Here candidates are just recorded.
                                if (playerState == 5 || playerState == 11) {
                                    if (weapon == -1 && facingDir * entityX < facingDir * bestDist) {
                                        bestDist = entityX; bestIndex = entitySlot;
                                    }
                                    if (weapon == -1) {
                                        entitySlot += 28;
                                        continue;
                                    }
                                }

                                // In mode 7, an entity already moving gets its velocity replaced
                                // at no energy cost. Otherwise a weapon hit costs 1 energy, and on
                                // flagged levels it uses the small knockback.
                                if (currentLevel != 7 || entityVelX == 0) {
                                    if (weapon != -1) {
                                        if (bossLevels[currentLevel])
                                            entityVelX = 1467984 * -entityDir;
                                        else
                                            entityVelX = 6605984 * -entityDir;

                                        consumeEnergy(1);
                                    } else {
                                        entityVelX = 1467984 * -entityDir;
                                    }
                                } else if (weapon != -1) {
                                    entityVelX = 6605984 * -entityDir;
                                } else {
                                    entityVelX = 1467984 * -entityDir;
                                }

                                if (!strikePending && comboQueued) {
                                    if (playerState == 6) {
                                        if (currentLevel == 7 && entityVelX != 0)
                                            entityVelX = 2935968 * -entityDir;
                                        else
                                            entityVelX += 2935968 * -entityDir;
                                    }
                                    consumeEnergy(2);
                                }

                                if (currentLevel == 7) entityInvulnerableTime = 3000;

                                // A struck entity plays its type's seventh animation set
                                // (animBase[entityKind] + 6) from frame 1.
                                entityState = 7; entityStateTime = 0; entityAnimPhase = 1;
                                entityAnimId = animBase[entityKind] + 7 - 1;
                                saveState();
                            }
                        }
                    }
                }

                entitySlot += 28;
            }

            if (bestIndex != -1) {
                entitySlot = bestIndex; loadState();
                if (facingDir + entityDir != 0) entityDir = -entityDir;
                consumeEnergy(1);

                if (currentLevel == 7 && entityVelX != 0)
                    entityVelX = 1467984 * -entityDir;
                else
                    entityVelX += 1467984 * -entityDir;

                if (currentLevel == 7) entityInvulnerableTime = 3000;

                entityState = 7; entityStateTime = 0; entityAnimPhase = 1;
                entityAnimId = animBase[entityKind] + 7 - 1;
                saveState();
            }

            // strikePending is consumed before comboQueued, so when both are set it takes a second
            // pass to clear comboQueued.
            if (strikePending)
                strikePending = false;
            else
                comboQueued = false;
        }
    }

    private static void releaseHold() {
        // heldSlot must hold the slot chosen by grabTarget.
        entitySlot = heldSlot;
        loadState();
        entityVelX = 1467984 * -entityDir;
        entityVelY = 0;

        setEntityState(7);

        if (entityKind == 6) entityInvulnerableTime = 1500;
        if (entityKind == 7) entityInvulnerableTime = 3000;

        computeEntityBox();

        if (playerX <= entityX && entityLeft < boundRight) {
            // Moves the entity so its hitbox edge meets the reach edge. For example, entityX 100,
            // entityLeft 88 and boundRight 95 give entityX 107 and entityLeft 95. This needs boundLeft and
            // boundRight to still hold the box set before the call.
            entityX = boundRight - (entityLeft - entityX);
            entityXFixed = entityX << 16;
        } else if (playerX >= entityX && entityRight > boundLeft) {
            entityX = boundLeft - (entityRight - entityX);
            entityXFixed = entityX << 16;
        }

        saveState();
    }

    private static boolean grabTarget() {
        boundLeft = -30 + playerX;
        boundRight = 30 + playerX;

        int bestDist = facingDir * 100000;
        int bestIndex = -1;

        entitySlot = 0;
        while (entitySlot < slotsEnd) {
            int kind;
            if ((kind = entityData[entitySlot + 1]) != 0 && kind != 8 && entityData[entitySlot + 6] == groundY) {
                int bulletIndex = (entityData[entitySlot + 3] & 65532) >> 2;

                // Same filter as the bare-handed state 5 and 11 path in updateMeleeAttack.
                if (!(entityData[entitySlot + 0] == 4 && (entityData[entitySlot + 1] == 1 || entityData[entitySlot + 1] == 3 || (entityData[entitySlot + 1] == 5 && (bulletIndex < 3 || bulletIndex > 8)) || (entityData[entitySlot + 1] == 6 && (bulletIndex < 3 || bulletIndex > 18)))) && (!(entityData[entitySlot + 1] == 6) || entityData[entitySlot + 0] == 4) && !(entityData[entitySlot + 1] == 9) && (!bossLevels[currentLevel] || entityData[entitySlot + 26] <= 0)) {
                    loadState();
                    computeEntityBox();

                    if ((facingDir == 1 && playerX < entityX && entityLeft < boundRight
                            || facingDir == -1 && playerX > entityX && entityRight > boundLeft)
                            && facingDir * entityX < facingDir * bestDist) {
                        bestDist = entityX; bestIndex = entitySlot;
                    }
                }
            }

            entitySlot += 28;
        }

        if (bestIndex != -1) {
            heldSlot = bestIndex; entitySlot = bestIndex;
            loadState();

            if (entityDir + facingDir != 0) entityDir = -entityDir;

            // Shift binds after addition, so this is (playerX + 21 * facingDir) << 16: the entity
            // is held 21 units in front of the player. entityX is left as loaded.
            entityXFixed = playerX + 21 * facingDir << 16;
            entityVelX = 0; entityVelY = 1;

            setEntityState(11);
            saveState();
            return true;
        } else {
            return false;
        }
    }

    private static void fireWeapon() {
        // On level 7, nothing is scanned while the first entity record's field 26 is positive.
        if (currentLevel == 7 && entityData[26] > 0) return;

        // nearestDist and nearestIndex hold the two nearest targets in order, with slot 0 the
        // nearest. Anything farther than 5/4 of viewWidth is ignored. nearestKind is 0 for a map
        // block, 1 for a sprite and 2 for an entity.
        nearestDist[0] = 5 * viewWidth / 4; nearestDist[1] = 5 * viewWidth / 4;
        nearestIndex[0] = -1; nearestIndex[1] = -1;
        nearestKind[0] = 0; nearestKind[1] = 0; nearestKind[2] = 0;

        // with this weapon every target in reach is hit at once
        int fast = weapon == 3 ? 1 : 0;
        int idx;

        // Map blocks are scanned first, while every nearestKind is still 0, so this loop can shift
        // distances and indexes without touching the kinds.
        for (idx = platformCount * 2 - 2; idx >= 0; idx -= 2) {
            int dist;

            if (mapCoords[platformData[idx] + 1] <= groundY + 20 && mapCoords[platformData[idx] + 1] >= groundY - 20 && (dist = facingDir * (mapCoords[platformData[idx]] - playerX)) > 0) {
                int left = mapCoords[platformData[idx]] - 13;
                int right = mapCoords[platformData[idx]] + 13;
                // The target's near edge must be on screen.
                if (facingDir > 0 ? left < cameraRightEdge : right > cameraX) {
                    if (fast != 0) {
                        spawnImpact(0, facingDir, facingDir > 0 ? left : right, playerY + (playerState == 4 ? -30 : -19));
                    } else if (dist < nearestDist[1]) {
                        if (dist < nearestDist[0]) {
                            nearestDist[1] = nearestDist[0]; nearestIndex[1] = nearestIndex[0];
                            nearestDist[0] = dist; nearestIndex[0] = idx;
                        } else {
                            nearestDist[1] = dist; nearestIndex[1] = idx;
                        }
                    }
                }
            }
        }

        for (idx = barrelData.length - 7; idx >= 0; idx -= 7) {
            int dist;

            // Sprites with field 3 cleared are spent. Field 0 excludes some sprites in states 10
            // and 4.
            if (barrelData[idx + 3] == 0 || barrelData[idx + 2] > groundY + 10
                    || barrelData[idx + 2] < ceilingY
                    || playerState == 10 && barrelData[idx + 0] == 1
                    || (playerState == 4 && barrelData[idx + 0] == 0)
                    || (dist = facingDir * (barrelData[idx + 1] - playerX)) <= 0) continue;

            loadBarrelBounds(idx);

            if (facingDir > 0 ? barrelLeft < cameraRightEdge : barrelRight > cameraX) {
                if (fast != 0) {
                    spawnImpact(0, facingDir, facingDir > 0 ? barrelLeft : barrelRight, playerY - 19);
                    barrelData[idx + 3] = 0;

                    // The explosion spawns at row 106 or 224, depending on the barrel's y.
                    int spawnY = barrelData[idx + 2] <= 106 ? 106 : 224;
                    spawnExplosion(barrelData[idx + 1], spawnY);
                } else if (dist < nearestDist[1]) {
                    if (dist < nearestDist[0]) {
                        nearestDist[1] = nearestDist[0]; nearestIndex[1] = nearestIndex[0];
                        nearestKind[1] = nearestKind[0];
                        nearestDist[0] = dist; nearestIndex[0] = idx;
                        nearestKind[0] = 1;
                    } else {
                        nearestDist[1] = dist; nearestIndex[1] = idx;
                        nearestKind[1] = 1;
                    }
                }
            }
        }

        for (idx = slotsEnd - 28; idx >= 0; idx -= 28) {
            int kind;
            int dist;

            if ((kind = entityData[idx + 1]) != 0 && entityData[idx + 6] == groundY
                    && kind != 8
                    && ((entityData[idx + 0] == 4
                    || kind != 6 && kind != 9 || playerState != 4)
                    && (currentLevel != 3 || entityData[idx + 26] <= 0 && entityData[idx + 1] != 10))
                    && (dist = facingDir * (entityData[idx + 12] - playerX)) > 0) {

                int typeOff = entityData[idx + 0] << 2;
                int hitLeftX = entityData[idx + 12] + hitBoxTable[typeOff + 0];
                int hitRightX = entityData[idx + 12] + hitBoxTable[typeOff + 1];

                if (facingDir > 0 ? hitLeftX < cameraRightEdge : hitRightX > cameraX) {
                    if (fast != 0) {
                        entitySlot = idx;
                        loadState();

                        int flipped;
                        // flipped is 1 when the entity already faces the player (facingDir + entityDir
                        // == 0). Otherwise the entity is turned to face the player.
                        if ((flipped = (facingDir + entityDir == 0 ? 1 : 0)) == 0) entityDir = -entityDir;

                        int frame = (entityData[idx + 3] & 65532) >> 2;

                        if (flipped != 0 && entityKind == 4
                                && (kind == 1 || kind == 3 || (kind == 5 && (frame < 3 || frame > 8)) || kind == 6 && (frame < 3 || frame > 18))) {
                            spawnImpact(0, facingDir, entityX + 16 * entityDir, playerY + (playerState == 4 ? -30 : -19));
                        } else {
                            spawnImpact(1, facingDir, entityX + -8 * entityDir, playerY + (playerState == 4 ? -30 : -19));
                            spawnImpact(0, facingDir, entityX + 8 * entityDir, playerY + (playerState == 4 ? -30 : -19));

                            consumeEnergy(weaponDamage[weapon]);

                            entityVelX = 1467984 * -entityDir;
                            if (currentLevel == 7)
                                entityInvulnerableTime = 3000;
                            else if (currentLevel == 3)
                                entityInvulnerableTime = 1500;

                            entityState = 7; entityStateTime = 0; entityAnimPhase = 1;
                            entityAnimId = animBase[entityKind] + 7 - 1;
                        }

                        saveState();
                    } else if (dist < nearestDist[1]) {
                        if (dist < nearestDist[0]) {
                            nearestDist[1] = nearestDist[0]; nearestIndex[1] = nearestIndex[0];
                            nearestKind[1] = nearestKind[0];
                            nearestDist[0] = dist; nearestIndex[0] = idx;
                            nearestKind[0] = 2;
                        } else {
                            nearestDist[1] = dist; nearestIndex[1] = idx;
                            nearestKind[1] = 2;
                        }
                    }
                }
            }
        }

        if (fast == 0) {
            int special;
            // With weapon 2, the second-nearest target is struck first and then the nearest.
            // Otherwise only the nearest is struck. The loop counts side down and stops after side
            // 0.
            int side = (special = weapon == 2 ? 1 : 0) != 0 ? 1 : 0;

            int prevSide;
            do {
                if (nearestIndex[side] != -1) {
                    if (nearestKind[side] == 2) {
                        entitySlot = nearestIndex[side];
                        loadState();

                        int flipped;
                        if ((flipped = (facingDir + entityDir == 0 ? 1 : 0)) == 0) entityDir = -entityDir;

                        // Here kind and frame come from the loaded state, not from the raw record
                        // as in the fast path.
                        int frame = (entityAnimPhase & 65532) >> 2;

                        // A type 4 entity that already faced the player, in one of these kind and
                        // frame windows, only gets the hit frame drawn at its front. No energy is
                        // spent and its state is kept.
                        if (flipped != 0 && entityKind == 4
                                && (entityState == 1 || entityState == 3 || (entityState == 5 && (frame < 3 || frame > 8)) || entityState == 6 && (frame < 3 || frame > 18))) {
                            spawnImpact(0, facingDir, entityX + 16 * entityDir, playerY + (playerState == 4 ? -30 : -19));
                        } else {
                            spawnImpact(1, facingDir, entityX + -8 * entityDir, playerY + (playerState == 4 ? -30 : -19));
                            spawnImpact(0, facingDir, entityX + 8 * entityDir, playerY + (playerState == 4 ? -30 : -19));

                            // The extra hit for weapon 2 always costs 2 energy.
                            consumeEnergy(special != 0 && side == 1 ? 2 : weaponDamage[weapon]);

                            entityVelX = 1467984 * -entityDir;
                            if (currentLevel == 7)
                                entityInvulnerableTime = 3000;
                            else if (currentLevel == 3)
                                entityInvulnerableTime = 1500;

                            entityState = 7; entityStateTime = 0; entityAnimPhase = 1;
                            entityAnimId = animBase[entityKind] + 7 - 1;
                        }

                        saveState();
                    } else if (nearestKind[side] == 0) {
                        spawnImpact(0, facingDir, facingDir > 0 ? mapCoords[platformData[nearestIndex[side]]] - 13 : mapCoords[platformData[nearestIndex[side]]] + 13, playerY + (playerState == 4 ? -30 : -19));
                    } else {
                        loadBarrelBounds(nearestIndex[side]);
                        spawnImpact(0, facingDir, facingDir > 0 ? barrelLeft : barrelRight, playerY + (playerState == 4 ? -30 : -19));
                        barrelData[nearestIndex[side] + 3] = 0;

                        int spawnY = barrelData[nearestIndex[side] + 2] <= 106 ? 106 : 224;
                        spawnExplosion(barrelData[nearestIndex[side] + 1], spawnY);
                    }
                }
            } while ((prevSide = side) > 0 && (side = (prevSide - 1)) >= 0);
        }
    }

    /**
     * Resets the bounds to the player's body box, which the reach scans overwrite.
     */
    private static void refreshBounds() {
        setBoundsAround(playerX, playerY);
    }

    private static void setBoundsAround(int x, int y) {
        // States 9 to 13 use a box 18 wide and 24 tall. Others use 24 wide and 40 tall. The box
        // always ends at y.
        if (playerState < 9 || playerState > 13) {
            boundLeft = x - 12;
            boundRight = x + 12;
            boundTop = y - 40;
            bottomBound = y + 0;
        } else {
            boundLeft = x - 9;
            boundRight = x + 9;
            boundTop = y - 24;
            bottomBound = y + 0;
        }
    }

    private static void setPlayerPosition(int x, int y) {
        playerX = x;
        playerY = y;
        playerXFixed = playerX << 16;
        posYFixed = playerY << 16;
    }

    private static boolean isInAttackPhase() {
        int phaseFrame;
        if ((phaseFrame = (animPhase & 65532) >> 2) >= 1 && phaseFrame <= 2) return true;
        return false;
    }

    private static boolean alignToPlatform() {
        for (int idx = 0; idx < platformCount; idx++) {
            loadPlatform(idx);

            // Only on-screen blocks within 20 units of groundY block movement.
            if (platformRight >= cameraX && platformLeft <= cameraRightEdge
                    && platformY <= groundY + 20 && platformY >= groundY - 20) {
                // lo and hi are the player's edges at prevX, using the same half-widths as
                // setBoundsAround. So only a block the player was fully beside last frame stops
                // it.
                int lo = prevX, hi = prevX;

                if (playerState < 9 || playerState > 13) {
                    lo -= 12; hi += 12;
                } else {
                    lo -= 9; hi += 9;
                }

                // platformLeft works as the block's left edge and platformRight as its right. The player
                // is put 12 units outside the crossed edge, and the method returns at the first
                // block.
                if (hi <= platformLeft && boundRight > platformLeft) {
                    playerX = platformLeft - 12;
                    playerXFixed = playerX << 16;
                    return true;
                }
                if (lo >= platformRight && boundLeft < platformRight) {
                    playerX = platformRight + 12;
                    playerXFixed = playerX << 16;
                    return true;
                }
            }
        }
        return false;
    }

    private static void handleObjectCollisions() {
        if (playerState == 18) return;
        for (int slot = 0; slot < 20; slot++) {
            int base;
            // 20 slots of 4 ints. Bit n of explosionHitMask marks slot n as already hit.
            if (explosionData[base = slot * 4] != 0 && ((explosionHitMask & (1 << slot)) == 0)) {
                computeExplosionBox(base);
                int type;

                // type is field 3 with its low two bits dropped; only types 1 to 3 hurt.
                if (explosionRight >= cameraX && explosionLeft <= cameraRightEdge && explosionLeft <= boundRight && explosionRight >= boundLeft
                        && explosionTop <= bottomBound && explosionBottom >= boundTop
                        && (type = (explosionData[base + 3] & 65532) >>> 2) >= 1 && type <= 3) {

                    // This method never clears the bit, so an object hurts at most once while its
                    // bit stays set.
                    explosionHitMask |= (1 << slot);

                    health -= 8;
                    dirtyFlags |= 1;

                    // The damage is already applied. While invulnerableTime runs or during state 17 there
                    // is no knockback, and the remaining slots are not checked this call.
                    if (invulnerableTime > 0 || playerState == 17) return;

                    setPlayerState(17);
                    int objX = explosionData[base + 1];

                    if (facingDir == 1 && playerX > objX
                            || facingDir == -1 && playerX < objX) {
                        facingDir = -facingDir;
                    }

                    // Knockback scales with horizontal distance over 28 units in 16.16 fixed
                    // point. A distance of 14 gives accel 32768 (0.5), damping 32768, playerSpeedX
                    // 56 << 16 and playerSpeedY -112 << 16, which the clamp turns into -168 << 16.
                    int shifted = (playerX - objX) << 16;
                    int accel = 0;
                    // damping starts at 1, so a zero distance gives a raw playerSpeedY of -224, which
                    // the clamp replaces.
                    int damping = 1;

                    if ((playerX - objX) > 0) {
                        accel = shifted / 28;
                        damping = 65536 - accel;
                    } else if ((playerX - objX) < 0) {
                        accel = shifted / 28;
                        damping = 65536 + accel;
                    }

                    playerSpeedX = (int) (65536L * 112 * accel >> 16);
                    playerSpeedY = (int) (65536L * -224 * damping >> 16);

                    // Guarantees at least 168 << 16 of upward launch. This also covers distances
                    // over 28, where damping goes negative.
                    if (playerSpeedY > -65536 * 168) playerSpeedY = -65536 * 168;
                }
            }
        }
    }

    private static boolean clampToBounds() {
        if (boundLeft < minCameraX) {
            playerX = minCameraX + 12;
            playerXFixed = playerX << 16;
            return true;
        }
        if (boundRight > levelRight) {
            playerX = levelRight - 12;
            playerXFixed = playerX << 16;
            return true;
        }
        return false;
    }

    private static boolean alignWithEnemies() {
        boolean moved = false;

        for (int slot = 0; slot < slotsEnd; slot += 28) {
            // Kinds 0, 8, 10 and 11 do not block, and neither do entities whose field 6 differs
            // from groundY.
            if (entityData[slot + 1] != 0 && entityData[slot + 1] != 8 && entityData[slot + 1] != 10 && entityData[slot + 1] != 11 && entityData[slot + 6] == groundY) {
                entitySlot = slot;
                loadState();
                computeEntityBox();

                // Both pushes can apply to one entity; the second sees the already moved playerX.
                if (playerX <= entityX && entityLeft < boundRight) {
                    playerX = entityLeft - 12;
                    playerXFixed = playerX << 16;
                    moved = true;
                }

                if (playerX >= entityX && entityRight > boundLeft) {
                    playerX = entityRight + 12;
                    playerXFixed = playerX << 16;
                    moved = true;
                }

                saveState();
            }
        }
        return moved;
    }

    private static boolean findTargetNearby() {
        return findTargetInRange(false);
    }

    private static boolean findTargetInRange(boolean grabbableOnly) {
        if (currentLevel == 7 && bossBeaten) return false;

        if (playerState == 12) {
            boundLeft = -22; boundRight = 22;
        } else if (weapon == 2 || weapon == 3) {
            boundLeft = -13; boundRight = 13;
        } else {
            boundLeft = -30; boundRight = 30;
        }

        boundLeft += playerX; boundRight += playerX;

        // Returns at the first overlapping entity in slot order, not the nearest. boundLeft and
        // boundRight are left as the reach box.
        for (int slot = 0; slot < slotsEnd; slot += 28) {
            // With restrict, kind 6 counts only for type 4, and kind 9 never counts.
            if (entityData[slot + 1] != 0 && entityData[slot + 1] != 8 && entityData[slot + 1] != 10 && entityData[slot + 6] == groundY && (!grabbableOnly || (!(entityData[slot + 1] == 6) || entityData[slot + 0] == 4) && !(entityData[slot + 1] == 9))) {
                entitySlot = slot; loadState();
                computeEntityBox();

                if (facingDir == 1 && playerX < entityX && entityLeft < boundRight) {
                    saveState();
                    return true;
                }

                if (facingDir == -1 && playerX > entityX && entityRight > boundLeft) {
                    saveState();
                    return true;
                }

                saveState();
            }
        }

        return false;
    }

    private static void checkHintTriggers() {
        for (int idx = 0; idx < triggerCount; idx++) {
            int pageIdx;
            if ((pageIdx = triggerObjects[idx]) >= 0) {
                short sx = mapCoords[pageIdx * 2],
                        sy = mapCoords[pageIdx * 2 + 1];

                // A hint trigger fires once the player's x has reached it, it is on screen, and it lies
                // between ceilingY - 20 and groundY + 20.
                if (sx >= cameraX && sx <= cameraRightEdge && sy <= cameraBottomEdge && sy >= cameraY && sx <= playerX && sy <= groundY + 20 && sy >= ceilingY - 20) {
                    int pickupType = objectTypes[pageIdx] - 112;
                    // -1 marks the trigger as used; at most one hint opens per call.
                    triggerObjects[idx] = -1;
                    showHint(pickupType);
                    return;
                }
            }
        }
    }

    private static void collectItems() {
        if (playerState != 9 && playerState != 13) return;

        int idx;
        for (idx = 0; idx < pickupCount; idx++) {
            pickupBase = idx * 3;
            loadPickup();

            // -1 marks an emptied pickup slot; storePickup writes the change back.
            if (pickupKind != -1) {
                computePickupBox(pickupKind);

                if (pickupRight > cameraX && pickupLeft < cameraRightEdge
                        && pickupBottom > cameraY && pickupTop < cameraBottomEdge
                        && boundLeft <= pickupRight && boundRight > pickupLeft
                        && boundTop <= pickupBottom && bottomBound > pickupTop) {

                    // pickupKind 0 and 1 add health by difficulty. Higher values select weapon pickupKind
                    // - 2, which must stay within the four weaponAmmo entries.
                    if (pickupKind < 2) {
                        health += pickupKind == 0 ? healthPickupLarge[difficulty] : healthPickupSmall[difficulty];
                        pickupKind = -1;
                        dirtyFlags |= 1;
                    } else {
                        // A weapon already held is passed to dropWeapon before the new one replaces
                        // it.
                        if (weapon != -1) dropWeapon();

                        weapon = pickupKind - 2;
                        ammoLeft = weaponAmmo[weapon];

                        if (currentLevel == 7) ammoLeft = 10000;

                        pickupKind = -1;

                        if (playerState == 9)
                            setPlayerState(9);
                        else if (playerState == 13) {
                            switch (weapon) {
                                case 2: weaponAnimIndex = 15; break;
                                case 3: weaponAnimIndex = 24; break;
                                default: weaponAnimIndex = 6; break;
                            }
                        }

                        dirtyFlags |= 0x16;
                    }

                    storePickup();
                }
            }
        }
    }

    private static boolean applyEdgeCorrection() {
        // Short-circuit order is enemies (not in state 18), then platforms, then level edges. Only
        // the first that moves the player runs, and any correction zeroes both velocity
        // components.
        if (playerState != 18 && alignWithEnemies() || alignToPlatform() || clampToBounds()) {
            playerSpeedY = 0; playerSpeedX = 0;
            return true;
        }
        return false;
    }

   private static void updateCameraTarget() {
      // Keeps the speed but takes its sign from facingDir; -7 facing 1 becomes 7.
      lookAhead = facingDir * (lookAhead < 0 ? -lookAhead : lookAhead);
      switch(playerState) {
      case 1:
      case 2:
      case 3:
      case 13:
      case 19:
         // Because lookAhead now shares facingDir's sign, subtracting facingDir moves it one step
         // toward zero per call; with playerSpeedX 0 these cases fall into default.
         if (playerSpeedX != 0) {
            cameraAccelerating = true;
            if (lookAhead != 0) {
               lookAhead -= facingDir;
            }
            break;
         }
      default:
         cameraSpeed = 250;
         lookAhead = facingDir * 10;
         cameraTargetX = playerX + lookAhead;
         if (currentLevel == 7) {
            cameraTargetX += 45;
         }

         cameraAccelerating = false;
      }

      // Recomputed after the switch so cameraTargetX follows the decayed speed too.
      cameraTargetX = playerX + lookAhead;
      if (currentLevel == 7) {
         cameraTargetX += 45;
      }

   }

   private static void initEntities() throws IOException {
      loadSpriteSets();
      loadAnimFrames();
      if (currentLevel == 3) {
         slotCount = 2;
      }

      // slotCount must be final before this allocation: 28 ints per slot, and setupEntities fills
      // the arrays afterwards.
      entityData = new int[28 * slotCount];
      spawnQueue = new int[spawnPointCount * 3];
      setupEntities();
   }

   private static void releaseEntities() {
      pairOverlayImage = null;
      pairOverlayAnims = null;
      shadowImage = null;
      shadowAnims = null;
      entityData = null;
      entityAnims = null;
      entitySprites = null;
      spawnQueue = null;
      entityKindMask = 0;
      slotCount = 0;
      spawnPointCount = 0;
   }

   private static void updateEntities() {
      if (currentLevel == 3) {
         if (!bossesStarted && playerX > levelRight >> 1) {
            startBossPair();
         }

         // Offsets 25 and 53 are field 25 of slots 0 and 1; 53 = 28 + 25.
         pairNotDiagonal = entityData[25] + entityData[53] != 3;
         boolean wasWaiting = waiting;
         // holdTicks measures how long both slots have held value 10, or both not, and restarts at
         // every change.
         waiting = entityData[1] == 10 && entityData[29] == 10;
         if (wasWaiting != waiting) {
            holdTicks = 0;
         } else {
            holdTicks += GameBase.frameDelta;
         }

         if (entityData[14] > 0 && entityData[42] > 0 && cornersChosen == 2) {
            // Bit 0 of field 25 picks the right or left edge, and values above 1 pick the lower
            // row; 3 gives textAreaWidth - 20, y 204.
            spawnProjectile(6, 1, (entityData[25] & 1) > 0 ? textAreaWidth - 20 : 20, (entityData[25] > 1 ? 224 : 106) - 20, 2000);
            spawnProjectile(6, 1, (entityData[53] & 1) > 0 ? textAreaWidth - 20 : 20, (entityData[53] > 1 ? 224 : 106) - 20, 2000);
            cornersChosen = 0;
         }

         // Base 0 or 2 from the ground line; the right 40 px add one, the middle gives -1, and the
         // left 40 px keep the base.
         playerCorner = groundY == 106 ? 0 : 2;
         if (playerX >= levelRight - 40) {
            ++playerCorner;
         } else if (playerX > 40) {
            playerCorner = -1;
         }
      } else {
         activateQueuedEntities();
      }

      // Slots below slotsEnd get full physics and AI; entitySlot steps by 28, so this pass ends
      // at the first multiple of 28 not below slotsEnd.
      for(entitySlot = 0; entitySlot < slotsEnd; entitySlot += 28) {
         if (entityData[entitySlot + 1] != 0) {
            loadState();
            if (entityState != 10) {
               entityAnimPhase = entityAnims[entityAnimId].update(entityAnimPhase, GameBase.frameDelta);
            }

            // Positions and velocities are 16.16 fixed point; multiplying by the long frameTime
            // keeps the product from overflowing int before the shift.
            entityXFixed += (int)(entityVelX * frameTime >> 16);
            if (entityState == 11) {
               // The subtraction binds before the shift, so entityYFixed = (entityGroundY - n) << 16 with
               // n = frame index + 1; animPhase 8 gives n = 3 and pins the entity 3 px above entityGroundY.
               entityYFixed = entityGroundY - (((animPhase & 0xfffc) >> 2) + 1) << 16;
            } else {
               // Gravity is added to the vertical speed every update, scaled by frameTime, and is
               // reset to 0 only on landing or at the ceiling.
               entityVelY += (int)(frameTime * 32296096L >> 16);
               entityYFixed += (int)(frameTime * entityVelY >> 16);
            }

            entityLastX = entityX;
            entityX = entityXFixed >> 16;
            entityY = entityYFixed >> 16;
            entityStateTime += GameBase.frameDelta;
            if (bossLevels[currentLevel]) {
               entityInvulnerableTime -= GameBase.frameDelta;
            }

            // entityBarTime is a timer; the short-circuit means it only runs for types other than 5, and
            // the bar stays up until 1150 ticks.
            if (entityKind != 5 && (entityBarTime += GameBase.frameDelta) < 1150) {
               // The bar (entityBarValue) eases from entityBarFrom to entityHealth << 16 over 650 ticks; at
               // entityBarTime 325 it is halfway.
               entityBarValue = entityBarFrom - (entityBarFrom - (entityHealth << 16)) * Math.min(entityBarTime, 650) / 650;
            }

            onScreen = entityX < cameraRightEdge && entityX > cameraX;
            if (currentLevel != 7) {
               // Entities may stray at most 36 px outside the camera before being turned back;
               // level 7 has no such limit.
               if (entityX > cameraRightEdge + 36) {
                  entityX = cameraRightEdge + 36;
                  entityDir = -entityDir;
               } else if (entityX < cameraX - 36) {
                  entityX = cameraX - 36;
                  entityDir = -entityDir;
               }
            }

            // Landing clamps to baseline and zeroes vertical speed so gravity restarts from rest.
            if (entityY > entityGroundY) {
               entityY = entityGroundY;
               entityYFixed = entityY << 16;
               entityVelY = 0;
            }

            // Index 2 of a type's four hitbox ints is the top offset (-37 for most); this keeps
            // the top edge at or below the ceiling entityCeilingY.
            if (entityY + hitBoxTable[(entityKind << 2) + 2] < entityCeilingY) {
               entityY = entityCeilingY - hitBoxTable[(entityKind << 2) + 2];
               entityYFixed = entityY << 16;
               entityVelY = 0;
            }

            computeEntityBox();
            checkExplosionHits();
            // Hitting a platform reverses direction; if that leaves the entity off the baseline it
            // also loses horizontal speed.
            if (snapToPlatform()) {
               if (entityY != entityGroundY) {
                  entityVelX = 0;
               }

               entityDir = -entityDir;
            }

            // Entities still beyond the margin go to state 0 and skip AI and saveState this frame.
            if (currentLevel != 7 && (entityX > cameraRightEdge + 36 || entityX < cameraX - 36)) {
               setEntityState(0);
            } else {
               // Explosions and platform snapping may have moved the entity, so the boxes are
               // rebuilt.
               computeEntityBox();
               if ((playerState < 14 || playerState > 16) && playerState != 18 && entityState != 8) {
                  pushAwayFromPlayer();
                  computeEntityBox();
               }

               // In state 7 distance stays 0 and the range flags are not recomputed this frame.
               int distance = 0;
               if (entityState != 7) {
                  // Gap between the player's box and the entity's box on the player's side; it is
                  // negative while they overlap.
                  distance = playerX < entityX ? entityLeft - boundRight : boundLeft - entityRight;
                  canAttack = !isBlockBetween() && groundY == entityGroundY && (playerState < 14 || playerState > 16) && playerState < 18;
                  // True when the entity faces the player or stands at the same x; canAttack with
                  // !playerAhead makes the entity turn toward the player.
                  playerAhead = (playerX - entityX) * entityDir >= 0;
                  nearPlayer = canAttack && distance <= 45;
                  closeToPlayer = canAttack && distance <= 6;
               }

               // entityAnimPhase keeps the frame index in bits 2 and up and a phase in bits 0-1; 13 is
               // frame 3 with phase 1, and only phase 0 counts as done.
               animDone = (entityAnimPhase & 3) == 0;
               if (entityKind == 4) {
                  inStrikeRange = canAttack && distance <= 20;
                  updateGrenadierAI();
               } else if (entityKind == 6) {
                  playerUpright = playerState < 9 || playerState > 13;
                  fullyInView = (entityCorner & 1) == 0 ? entityLeft > cameraX : entityRight < cameraRightEdge;
                  atMineSpot = entityState != 10 && ((entityCorner & 1) == 0 ? entityX >= 64 : entityX <= levelRight - 64);
                  mineSpotFree = mineData[entityCorner * 5 + 0] == 0;
                  passedPlayer = groundY == entityGroundY && ((entityCorner & 1) == 0 ? entityX > playerX : entityX < playerX);
                  // Type 6 uses slots 0 and 28 as a pair; each reads its partner's fields 14-16.
                  int otherSlot = entitySlot == 0 ? 28 : 0;
                  partnerAttacksLeft = entityData[otherSlot + 16];
                  partnerDead = entityData[otherSlot + 14] <= 0 && entityData[otherSlot + 15] <= 0;
                  if (partnerDead) {
                     entityAttacksLeft = 0;
                  }

                  updateBossPairAI();
                  // One shot per animation frame from frame entityShotFrame on; state 6 fires lower (-20)
                  // than state 5 (-34).
                  if (entityBurstLeft > 0 && (entityState == 5 || entityState == 6) && (entityAnimPhase & 0xfffc) >> 2 >= entityShotFrame) {
                     int shotYOffset = entityState == 6 ? -20 : -34;
                     spawnProjectile(4, entityDir, entityX + 8 * entityDir, entityY + shotYOffset, entityGroundY);
                     --entityBurstLeft;
                     ++entityShotFrame;
                  }
               } else if (entityKind == 7) {
                  playerUpright = playerState < 9 || playerState > 13;
                  updateFinalBossAI();
               } else {
                  playerUpright = playerState < 9 || playerState > 13;
                  updateWalkerAI();
                  if (entityBurstLeft > 0 && (entityState == 5 || entityState == 6) && (entityAnimPhase & 0xfffc) >> 2 >= entityShotFrame) {
                     int shotYOffset;
                     if (entityKind == 3) {
                        shotYOffset = entityState == 6 ? -20 : -34;
                     } else {
                        shotYOffset = entityState == 6 ? -20 : -34;
                     }

                     spawnProjectile(4, entityDir, entityX + 8 * entityDir, entityY + shotYOffset, entityGroundY);
                     --entityBurstLeft;
                     ++entityShotFrame;
                  }
               }

               saveState();
            }
         }
      }

      // entitySlot carries over from the loop above, so this pass covers only the slots after
      // slotsEnd, up to the end of entityData.
      while(entitySlot < entityData.length) {
         if (entityData[entitySlot + 1] != 0) {
            loadState();
            entityAnimPhase = entityAnims[entityAnimId].update(entityAnimPhase, GameBase.frameDelta);
            canAttack = playerState < 14 || playerState > 16;
            animDone = (entityAnimPhase & 3) == 0;
            // Wandering moves by a fixed step per update, not scaled by time; the step reaches a
            // random point inside the bounds in entityAttacksLeft updates, so 100 px over 10 updates is 10
            // px each.
            if (entityState == 1 && entityHealth < 5000) {
               entityXFixed += entityVelX;
               entityYFixed += entityVelY;
               --entityAttacksLeft;
               if (entityAttacksLeft <= 0) {
                  entityAttacksLeft = randomRange(10, 20);
                  entityVelX = ((randomRange(boundLeft, boundRight) << 16) - entityXFixed) / entityAttacksLeft;
                  entityVelY = ((randomRange(boundTop, bottomBound) << 16) - entityYFixed) / entityAttacksLeft;
               }
            }

            // round fixed-point position to the nearest pixel
            entityX = entityXFixed + 32768 >> 16;
            entityY = entityYFixed + 32768 >> 16;
            entityStateTime += GameBase.frameDelta;
            // Half-open test: the floater counts as near only inside [boundLeft, boundRight) x
            // [boundTop, bottomBound) and while entityHealth is below 6000.
            nearPlayer = entityHealth < 6000 && entityX >= boundLeft && entityX < boundRight && entityY >= boundTop && entityY < bottomBound;
            updateFloaterAI();
            saveState();
         }

         entitySlot += 28;
      }

   }

   private static void drawEntities(int start, int end) {
      for(entitySlot = start; entitySlot < end; entitySlot += 28) {
         if (entityData[entitySlot + 1] != 0 && entityData[entitySlot + 1] != 10) {
            loadState();
            computeEntityBox();
            onScreen = entityLeft < cameraRightEdge && entityRight > cameraX && entityTop < cameraBottomEdge && entityBottom > cameraY;
            if (onScreen) {
               // State 8 shows only during its first 800 ticks, and then only in the second half
               // of each 280-tick period. Type 5 flickers on even frames once entityHealth is 1000 or
               // less. On boss levels the sprite shows only while the entityInvulnerableTime
               // countdown is spent or in the first half of each 500-tick period.
               if ((entityKind != 5 && (entityState != 8 || entityState == 8 && entityStateTime < 800 && entityStateTime % 280 > 140) || entityKind == 5 && (entityHealth <= 1000 && ((entityAnimPhase & 0xfffc) >> 2) % 2 == 0 || entityHealth > 1000)) && (!bossLevels[currentLevel] || entityInvulnerableTime <= 0 || entityInvulnerableTime % 500 <= 250)) {
                  if (entityKind == 5) {
                     entityAnims[entityAnimId].draw(entityAnimPhase, entitySprites[frameIndexByType[entityKind]], entityX - cameraX, entityY - cameraY, 0);
                  } else {
                     entityAnims[entityAnimId].draw(entityAnimPhase, entitySprites[frameIndexByType[entityKind]], entityX - cameraX, entityY - cameraY, entityDir < 0 ? 4 : 0);
                  }

                  if (entityKind == 6 && entitySlot == 0) {
                     // Only slot 0 of a type 6 pair draws the overlay, indexed relative to
                     // animBase.
                     pairOverlayAnims[entityAnimId - animBase[entityKind]].draw(entityAnimPhase, pairOverlayImage, entityX - cameraX, entityY - cameraY, entityDir < 0 ? 4 : 0);
                  }

                  int partnerSlot = 0;
                  if (entityKind == 6 && entitySlot == 0) {
                     partnerSlot = 28;
                  }

                  if ((entityKind == 1 || entityKind == 6 && (entityData[partnerSlot + 14] > 0 || entityData[partnerSlot + 15] > 0) || entityKind == 7) && entityState != 8 && (!bossLevels[currentLevel] || !bossBeaten)) {
                     shadowAnims[entityAnimId - animBase[entityKind]].draw(entityAnimPhase, shadowImage, entityX - cameraX, entityY - cameraY, entityDir < 0 ? 4 : 0);
                  }
               }

               if (entityKind != 5 && entityBarTime < 1150) {
                  // Scales the bar to 0..20 px: energyTable[entityKind] 2 and entityBarValue 1 << 16 give
                  // 65536 * 20 / 2 >> 16 = 10. entityBarValue * 20 must stay within int range.
                  int barWidth = entityBarValue * 20 / energyTable[entityKind] >> 16;
                  setColor(-16777216);
                  GameHost.graphics.drawRect(entityX - 10 - 1 - cameraX, entityTop - 8 - cameraY, 21, 3);
                  setColor(-65536);
                  GameHost.graphics.fillRect(entityX - 10 - cameraX, entityTop - 8 + 1 - cameraY, barWidth, 2);
                  setColor(-986896);
                  GameHost.graphics.fillRect(entityX - 10 + barWidth - cameraX, entityTop - 8 + 1 - cameraY, 20 - barWidth, 2);
               }
            }
         }
      }

   }

   private static final void updateWalkerAI() {
      if (entityState != 1) {
         switch(entityState) {
         case 2:
            if (onScreen && (nearPlayer && entityAttacksLeft > 0 || closeToPlayer)) {
               entityVelX = 0;
               entityAttackDelay = 200 + randomRange(0, 250);
               setEntityState(1);
            } else {
               if (canAttack && !playerAhead) {
                  entityDir = -entityDir;
               }

               entityVelX = walkSpeeds[entityKind] * entityDir;
            }
            break;
         case 3:
         case 4:
            // Melee lands only on frames 1-2 (2 for type 2), with the player in front and within
            // 37 px. entityStrikePending is cleared so a swing hits at most once.
            if (entityStrikePending == 1 && (entityAnimPhase & 0xfffc) >> 2 >= (entityKind == 2 ? 2 : 1) && (entityAnimPhase & 0xfffc) >> 2 <= 2 && canAttack && playerState < 17 && (playerUpright || entityState != 3 || entityKind == 2) && invulnerableTime == 0 && entityDir * (playerX - entityX) >= 0 && (entityDir == -1 && entityX - 37 < boundRight || entityDir == 1 && entityX + 37 > boundLeft)) {
               facingDir = -entityDir;
               playerSpeedX = -1467984 * facingDir;
               // Types 2 and 3 take 2 health, the others 1.
               health -= entityKind == 3 ? 2 : (entityKind == 2 ? 2 : 1);
               setPlayerState(17);
               spawnImpact(1, entityDir, playerX + -8 * facingDir, playerY + (playerUpright ? -35 : -25));
               dirtyFlags |= 1;
               entityStrikePending = 0;
            }

            if (animDone) {
               setEntityState(1);
            }
            break;
         case 5:
         case 6:
            if (entityStrikePending == 1 && (entityAnimPhase & 0xfffc) >> 2 >= 1) {
               // On a hit the player is pushed away from the attacker, since facingDir is opposite
               // to entityDir.
               if (canAttack && (playerUpright || entityState != 5) && (entityState != 6 || playerY <= entityY + 19) && playerState < 17 && invulnerableTime == 0) {
                  facingDir = -entityDir;
                  playerSpeedX = -1467984 * facingDir;
                  health -= entityKind == 3 ? 3 : 2;
                  setPlayerState(17);
                  spawnImpact(1, entityDir, playerX + -8 * facingDir, entityY + (entityState == 5 ? -30 : -19));
                  spawnImpact(0, entityDir, playerX + 8 * facingDir, playerY + (playerUpright ? -35 : -25));
                  dirtyFlags |= 1;
               }

               entityStrikePending = 0;
               // entityAttacksLeft counts the ranged attacks left before the walker switches to melee.
               --entityAttacksLeft;
               if (entityKind == 3) {
                  entityBurstLeft = 3;
                  entityShotFrame = 1;
               } else {
                  entityBurstLeft = 1;
                  entityShotFrame = 1;
               }
            }

            if (animDone) {
               setEntityState(1);
            }
            break;
         case 7:
            if (animDone && entityY == entityGroundY) {
               if (entityHealth > 0) {
                  setEntityState(1);
                  entityVelX = 0;
                  // Moving entityStateTime back delays the next attack by 200 ticks.
                  entityStateTime -= 200;
               } else {
                  setEntityState(8);
               }
            }
            break;
         case 8:
            if (animDone) {
               // Post-decrement: entityRevives 1 allows exactly one more recovery, then the entity goes
               // to state 0.
               if (entityRevives-- > 0) {
                  setEntityState(1);
                  entityVelX = 0;
                  entityStateTime -= 200;
               } else {
                  setEntityState(0);
               }
            } else {
               setKnockbackSpeed();
            }
            break;
         default:
            break;
         }
      }

      // a state change above may already lead into the idle logic this frame
      if (entityState == 1) {
         if (canAttack && !playerAhead) {
            entityDir = -entityDir;
         }

         if (nearPlayer && onScreen) {
            if (entityAttacksLeft > 0) {
               // entityAttackDelay is the random wait, 200 + randomRange(0, 250), set on entering idle.
               if (entityStateTime > entityAttackDelay) {
                  entityStrikePending = 1;
                  if (playerUpright) {
                     setEntityState(5);
                     return;
                  }

                  setEntityState(6);
                  return;
               }
            } else {
               if (!closeToPlayer) {
                  entityVelX = walkSpeeds[entityKind] * entityDir;
                  setEntityState(2);
                  return;
               }

               if (entityStateTime > entityAttackDelay) {
                  entityStrikePending = 1;
                  if (!playerUpright && entityKind != 2) {
                     setEntityState(4);
                     return;
                  }

                  setEntityState(3);
                  return;
               }
            }
         } else {
            entityVelX = walkSpeeds[entityKind] * entityDir;
            setEntityState(2);
         }
      }

   }

   private static final void updateGrenadierAI() {
      if (entityState != 1) {
         switch(entityState) {
         case 2:
            if (canAttack && !playerAhead) {
               entityDir = -entityDir;
            }

            entityVelX = walkSpeeds[entityKind] * entityDir;
            if (nearPlayer) {
               entityVelX = 0;
               entityAttackDelay = 450 + randomRange(0, 250);
               setEntityState(1);
            }
            break;
         case 3:
            // Grenadier melee window is frames 3-4 with 25 px reach.
            if (entityStrikePending == 1 && (entityAnimPhase & 0xfffc) >> 2 >= 3 && (entityAnimPhase & 0xfffc) >> 2 <= 4 && canAttack && playerState < 17 && invulnerableTime == 0 && entityDir * (playerX - entityX) >= 0 && (entityDir == -1 && entityX - 25 < boundRight || entityDir == 1 && entityX + 25 > boundLeft)) {
               facingDir = -entityDir;
               playerSpeedX = -1467984 * facingDir;
               health -= 2;
               setPlayerState(17);
               spawnImpact(1, entityDir, playerX + -8 * facingDir, playerY + (playerUpright ? -35 : -25));
               dirtyFlags |= 1;
               entityStrikePending = 0;
            }

            if (animDone) {
               entityAttackDelay = 450 + randomRange(0, 250);
               setEntityState(1);
            }
            break;
         case 5:
            if (entityStrikePending == 1 && (entityAnimPhase & 0xfffc) >> 2 >= 5) {
               throwGrenade(entityX + 15 * entityDir, entityY - 40, playerX, groundY, 16961, 63302);
               entityStrikePending = 0;
               --entityAttacksLeft;
            }

            if (animDone) {
               entityAttackDelay = 450 + randomRange(0, 250);
               setEntityState(1);
            }
            break;
         case 6:
            if (animDone) {
               // Refills two ranged attacks.
               entityAttacksLeft = 2;
               entityAttackDelay = 450 + randomRange(0, 250);
               setEntityState(1);
            }
            break;
         case 7:
            if (animDone && entityY == entityGroundY) {
               if (entityHealth > 0) {
                  entityAttackDelay = 450 + randomRange(0, 250);
                  setEntityState(1);
                  entityVelX = 0;
                  entityStateTime -= 200;
               } else {
                  setEntityState(8);
               }
            }
            break;
         case 8:
            if (animDone) {
               setEntityState(0);
            } else {
               setKnockbackSpeed();
            }
            break;
         default:
            break;
         }
      }

      if (entityState == 1) {
         if (canAttack && !playerAhead) {
            entityDir = -entityDir;
         }

         if (entityStateTime > entityAttackDelay) {
            if (closeToPlayer) {
               entityStrikePending = 1;
               setEntityState(3);
               return;
            }

            if (!inStrikeRange) {
               if (nearPlayer && onScreen) {
                  if (entityAttacksLeft > 0) {
                     entityStrikePending = 1;
                     setEntityState(5);
                     return;
                  }

                  setEntityState(6);
                  return;
               }

               entityVelX = walkSpeeds[entityKind] * entityDir;
               setEntityState(2);
            }
         }
      }

   }

   private static final void updateFloaterAI() {
      // For floaters entityHealth is a lifetime that drains by frame time; at zero the slot drops to
      // state 0.
      entityHealth -= GameBase.frameDelta;
      switch(entityState) {
      case 1:
         if (entityHealth <= 0) {
            setEntityState(0);
         } else if (nearPlayer && canAttack && invulnerableTime == 0) {
            setEntityState(4);
         }
         break;
      case 2:
         if (animDone) {
            setEntityState(0);
         }
         break;
      case 3:
         if (animDone) {
            setEntityState(1);
         }
         break;
      case 4:
         if (entityHealth <= 0) {
            setEntityState(0);
         } else if (nearPlayer && canAttack && invulnerableTime == 0) {
            // Floaters strike only after 300 ticks of age.
            if (entityStateTime > 300) {
               playerSpeedX = -1467984 * facingDir;
               health -= 6;
               setPlayerState(17);
               dirtyFlags |= 1;
               setEntityState(2);
               return;
            }
         } else if (entityHealth > 0) {
            setEntityState(1);
         } else {
            setEntityState(0);
         }
      }

   }

   // Per-tick AI of a type 6 entity (the boss pair), loaded into the working fields.
   private static final void updateBossPairAI() {
      if(entityState != 1) {
         switch(entityState) {
         case 2: {
            // This keeps entityDir matching the sign of entityVelX, so a velocity set against the
            // facing also turns the entity.
            if(entityVelX * entityDir < 0) {
               entityDir = -entityDir;
            }

            boolean stop;
            if(entityAttacksLeft > 0) {
               if(entityGroundY == groundY) {
                  stop = fullyInView || playerCorner == entityCorner;
               } else {
                  stop = atMineSpot;
               }

               // entityStateTime must exceed entityAttackDelay before an attack starts, so the wait is at
               // least 200 ticks.
               entityAttackDelay = 200 + randomRange(0, 250);
            } else if(passedPlayer) {
               if((entityCorner & 1) == 0) {
                  ++entityCorner;
               } else {
                  --entityCorner;
               }

               stop = true;
            } else if(!partnerDead) {
               stop = !onScreen;
            } else {
               // The walk stops near the player, or once the whole hitbox has passed the camera
               // edge it is heading for.
               stop = closeToPlayer || entityDir > 0 && entityLeft > cameraRightEdge || entityDir < 0 && entityRight < cameraX;
            }

            if(stop) {
               entityVelX = 0;
               setEntityState(1);
            }
            break;
         }
         case 3:
         case 4:
            // A hit lands only while entityAnimPhase >> 2 is 1 or 2, and the player must be on the
            // facing side. The 37 px reach on that side must also lie within the view bounds.
            // Clearing entityStrikePending limits each attack to one hit.
            if(entityStrikePending == 1 && (entityAnimPhase & 0xfffc) >> 2 >= 1 && (entityAnimPhase & 0xfffc) >> 2 <= 2 && canAttack && playerState < 17 && (playerUpright || entityState != 3) && invulnerableTime == 0 && entityDir * (playerX - entityX) >= 0 && (entityDir == -1 && entityX - 37 < boundRight || entityDir == 1 && entityX + 37 > boundLeft)) {
               facingDir = -entityDir;
               playerSpeedX = -1467984 * facingDir;
               health -= 2;
               setPlayerState(17);
               spawnImpact(1, entityDir, playerX + -8 * facingDir, playerY + (playerUpright?-35:-25));
               dirtyFlags |= 1;
               entityStrikePending = 0;
            }

            if(animDone) {
               setEntityState(1);
            }
            break;
         case 5:
         case 6:
            // entityStrikePending is cleared from frame 1 on, whether or not the hit lands, so each attack
            // gets one try.
            if(entityStrikePending == 1 && (entityAnimPhase & 0xfffc) >> 2 >= 1) {
               if(canAttack && (playerUpright || entityState != 5) && (entityState != 6 || playerY <= entityY - -19) && playerState < 17 && invulnerableTime == 0) {
                  facingDir = -entityDir;
                  playerSpeedX = -1467984 * facingDir;
                  health -= 5;
                  setPlayerState(17);
                  spawnImpact(1, entityDir, playerX + -8 * facingDir, entityY + (entityState == 5?-30:-19));
                  spawnImpact(0, entityDir, playerX + 8 * facingDir, playerY + (playerUpright?-35:-25));
                  dirtyFlags |= 1;
               }

               entityStrikePending = 0;
               entityBurstLeft = 1;
               entityShotFrame = 1;
            }

            if(animDone) {
               setEntityState(1);
            }
            break;
         case 7:
            if(animDone && entityY == entityGroundY) {
               if(entityHealth > 0) {
                  setEntityState(1);
                  entityVelX = 0;
                  // This must follow setEntityState, which resets entityStateTime to 0. Going to -200 then
                  // makes entityStateTime climb past entityAttackDelay + 200 before the next attack check
                  // passes.
                  entityStateTime -= 200;
               } else {
                  setEntityState(8);
               }
            }
            break;
         case 8:
            if(animDone) {
               // This is a post-decrement: with entityRevives at 0 the entity goes to state 0 and
               // entityRevives is left at -1.
               if(entityRevives-- > 0) {
                  setEntityState(1);
                  entityVelX = 0;
                  // This must follow setEntityState, which resets entityStateTime to 0. The negative start
                  // adds 200 ticks before the next attack.
                  entityStateTime -= 200;
               } else {
                  setEntityState(0);
                  if(partnerDead) {
                     bossBeaten = true;
                  }
               }
            } else {
               setKnockbackSpeed();
            }
            break;
         case 9:
            if(animDone) {
               // mineData holds five ints per record, chosen by entityCorner.
               mineData[entityCorner * 5 + 0] = 1;
               mineData[entityCorner * 5 + 3] = 1;
               mineData[entityCorner * 5 + 4] = 0;
               setEntityState(1);
            }
            break;
         case 10:
            if(entityCornerChosen == 0) {
               if(partnerDead) {
                  // The side comes from where the entity stood against cameraCenterX. Left of it forces
                  // bit 0 clear; right of it forces bit 0 set.
                  if(entityX < cameraCenterX && (entityCorner & 1) != 0) {
                     --entityCorner;
                  } else if(entityX > cameraCenterX && (entityCorner & 1) == 0) {
                     ++entityCorner;
                  }

                  // This is parsed as (entityCorner + 2) & 3. It flips bit 1 (the lane) and keeps bit 0
                  // (the side), so 1 becomes 3 and 3 becomes 1.
                  entityCorner = entityCorner + 2 & 3;
               } else {
                  // The lane is random and entitySlot / 28 adds the side. Offset 0 gives 0 or 2,
                  // and offset 28 gives 1 or 3.
                  entityCorner = (randomRange(0, 1) << 1) + entitySlot / 28;
               }

               // A non-negative playerCorner names a corner to avoid. If the side bits differ,
               // entityCorner takes playerCorner's lane but keeps its own side. If it equals playerCorner,
               // the lane flips. Either way entityCorner ends up different from playerCorner.
               if(playerCorner >= 0) {
                  if((playerCorner + entityCorner & 1) > 0) {
                     entityCorner = (playerCorner & 1) == 0?playerCorner + 1:playerCorner - 1;
                  } else if(playerCorner == entityCorner) {
                     entityCorner = entityCorner + 2 & 3;
                  }
               }

               // entityCorner packs two bits. Bit 0 picks the entry side: clear enters at cameraX - 36,
               // set at cameraRightEdge + 36. Bit 1 picks the lane: set gives baseline 224, clear
               // gives 106.
               entityGroundY = entityCorner > 1?224:106;
               // entityData[6] is the baseline of the entity at slot offset 0.
               if(!partnerDead && entitySlot > 0 && entityData[6] != groundY && entityGroundY != groundY) {
                  entityCorner = entityCorner + 2 & 3;
               }

               if(!partnerDead) {
                  entityAttacksLeft = 1;
                  cornersChosen++;
               }

               entityCornerChosen = 1;
            }

            // While partnerDead is false the entity stays in state 10 until waiting is set and holdTicks
            // reaches 3000. entityCornerChosen stays 1 meanwhile, so the choice above is made only once.
            if(!partnerDead && (!waiting || holdTicks < 3000)) {
               break;
            }

            entityGroundY = entityCorner > 1?224:106;
            entityCeilingY = entityCorner > 1?129:11;
            // The entity is placed 36 px beyond the camera edge on its side, so it walks into
            // view. The fixed-point copies are 16.16.
            entityX = (entityCorner & 1) == 0?cameraX - 36:cameraRightEdge + 36;
            entityXFixed = entityX << 16;
            entityY = entityGroundY;
            entityYFixed = entityY << 16;
            entityLastX = entityX;
            setEntityState(1);
            entityCornerChosen = 0;
            return;
         default:
            break;
         }
      }

      // An entity that has just returned to state 1 decides its next move in the same tick.
      if(entityState == 1) {
         if(entityAttacksLeft > 0) {
            // Direction follows the side bit. An entity that entered on the left (bit 0 clear)
            // walks right.
            entityDir = (entityCorner & 1) == 0?1:-1;
            if(entityGroundY == groundY) {
               if(!fullyInView && (entityX <= cameraX || entityX >= cameraRightEdge || playerCorner != entityCorner)) {
                  entityVelX = entityDir * walkSpeeds[entityKind];
                  setEntityState(2);
                  return;
               }

               if(entityStateTime > entityAttackDelay) {
                  entityStrikePending = 1;
                  if(pairNotDiagonal) {
                     if(partnerAttacksLeft == 0) {
                        setEntityState(6);
                     } else {
                        setEntityState(5);
                     }
                  } else if(!playerUpright) {
                     setEntityState(6);
                  } else {
                     setEntityState(5);
                  }

                  entityAttacksLeft = 0;
                  return;
               }
            } else {
               if(!atMineSpot) {
                  entityVelX = entityDir * walkSpeeds[entityKind];
                  setEntityState(2);
                  return;
               }

               if(entityStateTime > entityAttackDelay) {
                  if(mineSpotFree) {
                     setEntityState(9);
                  }

                  entityAttacksLeft = 0;
                  return;
               }
            }
         } else {
            if(!partnerDead || groundY != entityGroundY) {
               if(!onScreen) {
                  setEntityState(10);
                  return;
               }

               // This is the reverse of the entityAttacksLeft branch: bit 0 clear gives -1, so the entity
               // walks toward the side it entered from.
               entityDir = (entityCorner & 1) == 0?-1:1;
               entityVelX = entityDir * walkSpeeds[entityKind];
               setEntityState(2);
               return;
            }

            if((canAttack || !onScreen) && !playerAhead) {
               entityDir = -entityDir;
            }

            if(closeToPlayer) {
               if(entityStateTime > entityAttackDelay) {
                  entityStrikePending = 1;
                  if(playerUpright) {
                     setEntityState(3);
                     return;
                  }

                  setEntityState(4);
                  return;
               }
            } else {
               entityVelX = walkSpeeds[entityKind] * entityDir;
               setEntityState(2);
            }
         }
      }
   }

   private static void setKnockbackSpeed() {
      int frame;
      // The frame number sits above the two low bits of entityAnimPhase, which is first masked to 16
      // bits. Frames 0 to 2 use 1835008 (28 << 16) and frames 3 to 5 use 917504 (14 << 16). Both
      // always push against entityDir.
      if((frame = (entityAnimPhase & 0xfffc) >>> 2) <= 2) {
         entityVelX = 1835008 * -entityDir;
      } else if(frame <= 5) {
         entityVelX = 917504 * -entityDir;
      } else {
         entityVelX = 0;
      }

   }

   private static void consumeEnergy(int amount) {
      // entityBarFrom takes the bar's value (entityBarValue) from before the drop. entityHealth is
      // clamped at 0, and activateQueuedEntities skips any slot whose health (+14) is <= 0.
      entityBarFrom = entityBarValue;
      entityBarTime = 0;
      entityHealth -= amount;
      if(entityHealth < 0) {
         entityHealth = 0;
      }

   }

   // Copies the 28 values of the slot at entitySlot into the working fields.
   private static void loadState() {
      // These offsets must match saveState. activateQueuedEntities also reads +1 (entityState) and
      // +14 (entityHealth) straight from entityData.
      entityKind = entityData[entitySlot + 0];
      entityState = entityData[entitySlot + 1];
      entityStateTime = entityData[entitySlot + 2];
      entityAnimPhase = entityData[entitySlot + 3];
      entityAnimId = entityData[entitySlot + 4];
      entityDir = entityData[entitySlot + 5];
      entityGroundY = entityData[entitySlot + 6];
      entityCeilingY = entityData[entitySlot + 7];
      entityVelX = entityData[entitySlot + 8];
      entityVelY = entityData[entitySlot + 9];
      entityXFixed = entityData[entitySlot + 10];
      entityYFixed = entityData[entitySlot + 11];
      entityX = entityData[entitySlot + 12];
      entityY = entityData[entitySlot + 13];
      entityHealth = entityData[entitySlot + 14];
      entityRevives = entityData[entitySlot + 15];
      entityAttacksLeft = entityData[entitySlot + 16];
      entityStrikePending = entityData[entitySlot + 17];
      entityAttackDelay = entityData[entitySlot + 18];
      entityExplosionMask = entityData[entitySlot + 19];
      entityBarFrom = entityData[entitySlot + 20];
      entityBarTime = entityData[entitySlot + 21];
      entityBarValue = entityData[entitySlot + 22];
      entityBurstLeft = entityData[entitySlot + 23];
      entityShotFrame = entityData[entitySlot + 24];
      entityCorner = entityData[entitySlot + 25];
      entityInvulnerableTime = entityData[entitySlot + 26];
      entityCornerChosen = entityData[entitySlot + 27];
   }

   // Writes the working fields back into the slot at entitySlot.
   private static void saveState() {
      entityData[entitySlot + 0] = entityKind;
      entityData[entitySlot + 1] = entityState;
      entityData[entitySlot + 2] = entityStateTime;
      entityData[entitySlot + 3] = entityAnimPhase;
      entityData[entitySlot + 4] = entityAnimId;
      entityData[entitySlot + 5] = entityDir;
      entityData[entitySlot + 6] = entityGroundY;
      entityData[entitySlot + 7] = entityCeilingY;
      entityData[entitySlot + 8] = entityVelX;
      entityData[entitySlot + 9] = entityVelY;
      entityData[entitySlot + 10] = entityXFixed;
      entityData[entitySlot + 11] = entityYFixed;
      entityData[entitySlot + 12] = entityX;
      entityData[entitySlot + 13] = entityY;
      entityData[entitySlot + 14] = entityHealth;
      entityData[entitySlot + 15] = entityRevives;
      entityData[entitySlot + 16] = entityAttacksLeft;
      entityData[entitySlot + 17] = entityStrikePending;
      entityData[entitySlot + 18] = entityAttackDelay;
      entityData[entitySlot + 19] = entityExplosionMask;
      entityData[entitySlot + 20] = entityBarFrom;
      entityData[entitySlot + 21] = entityBarTime;
      entityData[entitySlot + 22] = entityBarValue;
      entityData[entitySlot + 23] = entityBurstLeft;
      entityData[entitySlot + 24] = entityShotFrame;
      entityData[entitySlot + 25] = entityCorner;
      entityData[entitySlot + 26] = entityInvulnerableTime;
      entityData[entitySlot + 27] = entityCornerChosen;
   }

   private static void computeEntityBox() {
      // hitBoxTable holds four offsets per type: left, right, top and bottom. Type 0 at entityX 100
      // and entityY 224 spans x 88 to 112 and y 187 to 224.
      int base = entityKind << 2;
      entityLeft = entityX + hitBoxTable[base + 0];
      entityRight = entityX + hitBoxTable[base + 1];
      entityTop = entityY + hitBoxTable[base + 2];
      entityBottom = entityY + hitBoxTable[base + 3];
   }

   private static void setEntityState(int newState) {
      entityState = newState;
      entityStateTime = 0;
      // States 1 to 8 use set animBase + state - 1. State 11 reuses the seventh set, and state 12
      // the ninth, which only types 6 and 7 reserve.
      if(entityState == 10) {
         entityAnimId = 0;
      } else if(entityState == 12) {
         entityAnimId = animBase[entityKind] + 9 - 1;
      } else if(entityState == 11) {
         entityAnimId = animBase[entityKind] + 7 - 1;
      } else {
         entityAnimId = animBase[entityKind] + entityState - 1;
      }

      // Type 5 has only two sets. State 3 uses set 1 and starts entityAnimPhase at that set's
      // frameCount. State 4 uses set 0.
      if(entityKind == 5 && entityState == 3) {
         entityAnimId = animBase[entityKind] + 1;
         entityAnimPhase = entityAnims[entityAnimId].backwardStart();
      } else if(entityKind == 5 && entityState == 4) {
         entityAnimId = animBase[entityKind] + 0;
         entityAnimPhase = 1;
      } else {
         entityAnimPhase = 1;
      }
   }

   private static final void loadSpriteSets() throws IOException {
      int sheetCount = 0;
      // entityKindMask is a bit mask of the types to load. Bits 2 and 4 both bring in types 0 and 1,
      // which share one sprite. Bits 8 to 256 map to types 2 to 7. The loading pass below must
      // follow the same order.
      if((entityKindMask & 2) != 0 || (entityKindMask & 4) != 0) {
         frameIndexByType[0] = 0;
         frameIndexByType[1] = 0;
         ++sheetCount;
      }

      if((entityKindMask & 8) != 0) {
         frameIndexByType[2] = sheetCount++;
      }

      if((entityKindMask & 16) != 0) {
         frameIndexByType[3] = sheetCount++;
      }

      if((entityKindMask & 32) != 0) {
         frameIndexByType[4] = sheetCount++;
      }

      if((entityKindMask & 64) != 0) {
         frameIndexByType[5] = sheetCount++;
      }

      if((entityKindMask & 128) != 0) {
         frameIndexByType[6] = sheetCount++;
      }

      if((entityKindMask & 256) != 0) {
         frameIndexByType[7] = sheetCount++;
      }

      entitySprites = new Sprite[sheetCount];
      sheetCount = 0;
      if((entityKindMask & 2) != 0 || (entityKindMask & 4) != 0) {
         entitySprites[sheetCount++] = loadSprite(212, null, null, false, true);
         if((entityKindMask & 4) != 0) {
            // Only one shadowImage is kept; a later bit in this method replaces an earlier one.
            shadowImage = loadSprite(211, null, null, false, true);
         }
      }

      if((entityKindMask & 8) != 0) {
         entitySprites[sheetCount++] = loadSprite(194, null, null, false, true);
      }

      if((entityKindMask & 16) != 0) {
         entitySprites[sheetCount++] = loadSprite(236, null, null, false, true);
      }

      if((entityKindMask & 32) != 0) {
         entitySprites[sheetCount++] = loadSprite(237, null, null, false, true);
      }

      if((entityKindMask & 64) != 0) {
         entitySprites[sheetCount++] = loadSprite(234, null, null, false, false);
      }

      if((entityKindMask & 128) != 0) {
         entitySprites[sheetCount++] = loadSprite(207, null, null, false, true);
         pairOverlayImage = loadSprite(204, null, null, false, true);
         shadowImage = loadSprite(208, null, null, false, true);
      }

      if((entityKindMask & 256) != 0) {
         entitySprites[sheetCount] = loadSprite(224, null, null, false, true);
         shadowImage = loadSprite(225, null, null, false, true);
      }

   }

   private static final void loadAnimFrames() throws IOException {
      int setCount = 0;
      // Types reserve eight sets each, type 5 two, and types 6 and 7 nine. animBase holds each
      // type's first index. With bits 2, 8 and 64 set, animBase gives 0, 8 and 16 and 18 sets are
      // made.
      if((entityKindMask & 2) != 0 || (entityKindMask & 4) != 0) {
         animBase[0] = 0;
         animBase[1] = 0;
         setCount += 8;
      }

      if((entityKindMask & 8) != 0) {
         animBase[2] = setCount;
         setCount += 8;
      }

      if((entityKindMask & 16) != 0) {
         animBase[3] = setCount;
         setCount += 8;
      }

      if((entityKindMask & 32) != 0) {
         animBase[4] = setCount;
         setCount += 8;
      }

      if((entityKindMask & 64) != 0) {
         animBase[5] = setCount;
         setCount += 2;
      }

      if((entityKindMask & 128) != 0) {
         animBase[6] = setCount;
         setCount += 9;
      }

      if((entityKindMask & 256) != 0) {
         animBase[7] = setCount;
         setCount += 9;
      }

      entityAnims = new AnimatedTile[setCount];
      setCount = 0;
      if((entityKindMask & 2) != 0 || (entityKindMask & 4) != 0) {
         entityAnims[0] = AnimatedTile.load(127, 1);
         entityAnims[1] = AnimatedTile.load(128, 1);
         entityAnims[2] = AnimatedTile.load(126, 0);
         entityAnims[3] = AnimatedTile.load(125, 0);
         // Sets 4 and 5 are loaded only with bit 4; with bit 2 alone they stay null.
         if((entityKindMask & 4) != 0) {
            entityAnims[4] = AnimatedTile.load(130, 0);
            entityAnims[5] = AnimatedTile.load(129, 0);
         }

         entityAnims[6] = AnimatedTile.load(124, 0);
         entityAnims[7] = AnimatedTile.load(123, 0);
         setCount += 8;
         shadowAnims = new AnimatedTile[7];
         shadowAnims[0] = AnimatedTile.load(64, 0);
         shadowAnims[1] = AnimatedTile.load(65, 0);
         shadowAnims[2] = AnimatedTile.load(63, 0);
         shadowAnims[3] = AnimatedTile.load(62, 0);
         shadowAnims[4] = AnimatedTile.load(60, 0);
         shadowAnims[5] = AnimatedTile.load(59, 0);
         shadowAnims[6] = AnimatedTile.load(61, 0);
      }

      if((entityKindMask & 8) != 0) {
         entityAnims[setCount + 0] = AnimatedTile.load(15, 1);
         entityAnims[setCount + 1] = AnimatedTile.load(16, 1);
         entityAnims[setCount + 2] = AnimatedTile.load(14, 0);
         entityAnims[setCount + 6] = AnimatedTile.load(12, 0);
         entityAnims[setCount + 7] = AnimatedTile.load(11, 0);
         setCount += 8;
      }

      if((entityKindMask & 16) != 0) {
         entityAnims[setCount + 0] = AnimatedTile.load(172, 1);
         entityAnims[setCount + 1] = AnimatedTile.load(173, 1);
         entityAnims[setCount + 2] = AnimatedTile.load(171, 0);
         entityAnims[setCount + 3] = AnimatedTile.load(170, 0);
         entityAnims[setCount + 4] = AnimatedTile.load(168, 0);
         entityAnims[setCount + 5] = AnimatedTile.load(167, 0);
         entityAnims[setCount + 6] = AnimatedTile.load(169, 0);
         entityAnims[setCount + 7] = AnimatedTile.load(166, 0);
         setCount += 8;
      }

      if((entityKindMask & 32) != 0) {
         entityAnims[setCount + 0] = AnimatedTile.load(179, 0);
         entityAnims[setCount + 1] = AnimatedTile.load(180, 1);
         entityAnims[setCount + 2] = AnimatedTile.load(174, 0);
         entityAnims[setCount + 4] = AnimatedTile.load(178, 0);
         entityAnims[setCount + 5] = AnimatedTile.load(177, 0);
         entityAnims[setCount + 6] = AnimatedTile.load(176, 0);
         entityAnims[setCount + 7] = AnimatedTile.load(175, 0);
         setCount += 8;
      }

      if((entityKindMask & 64) != 0) {
         entityAnims[setCount + 0] = AnimatedTile.load(164, 1);
         entityAnims[setCount + 1] = AnimatedTile.load(165, 0);
         setCount += 2;
      }

      if((entityKindMask & 128) != 0) {
         entityAnims[setCount + 0] = AnimatedTile.load(91, 0);
         entityAnims[setCount + 1] = AnimatedTile.load(92, 1);
         entityAnims[setCount + 2] = AnimatedTile.load(90, 0);
         entityAnims[setCount + 3] = AnimatedTile.load(89, 0);
         entityAnims[setCount + 4] = AnimatedTile.load(87, 0);
         entityAnims[setCount + 5] = AnimatedTile.load(86, 0);
         entityAnims[setCount + 6] = AnimatedTile.load(88, 0);
         entityAnims[setCount + 7] = AnimatedTile.load(85, 0);
         entityAnims[setCount + 8] = AnimatedTile.load(84, 0);
         setCount += 9;
         pairOverlayAnims = new AnimatedTile[9];
         pairOverlayAnims[0] = AnimatedTile.load(39, 0);
         pairOverlayAnims[1] = AnimatedTile.load(40, 1);
         pairOverlayAnims[2] = AnimatedTile.load(38, 0);
         pairOverlayAnims[3] = AnimatedTile.load(37, 0);
         pairOverlayAnims[4] = AnimatedTile.load(35, 0);
         pairOverlayAnims[5] = AnimatedTile.load(34, 0);
         pairOverlayAnims[6] = AnimatedTile.load(36, 0);
         pairOverlayAnims[7] = AnimatedTile.load(33, 0);
         pairOverlayAnims[8] = AnimatedTile.load(32, 0);
         // This replaces any shadowAnims built for types 0 and 1; the last loaded bit wins.
         shadowAnims = new AnimatedTile[9];
         shadowAnims[0] = AnimatedTile.load(57, 0);
         shadowAnims[1] = AnimatedTile.load(58, 1);
         shadowAnims[4] = AnimatedTile.load(55, 0);
         shadowAnims[5] = AnimatedTile.load(54, 0);
         shadowAnims[6] = AnimatedTile.load(56, 0);
         shadowAnims[8] = AnimatedTile.load(53, 0);
      }

      if((entityKindMask & 256) != 0) {
         entityAnims[setCount + 0] = AnimatedTile.load(151, 1);
         entityAnims[setCount + 1] = AnimatedTile.load(152, 1);
         entityAnims[setCount + 2] = AnimatedTile.load(150, 0);
         entityAnims[setCount + 3] = AnimatedTile.load(148, 0);
         entityAnims[setCount + 4] = AnimatedTile.load(146, 0);
         entityAnims[setCount + 5] = AnimatedTile.load(145, 0);
         entityAnims[setCount + 6] = AnimatedTile.load(147, 0);
         entityAnims[setCount + 7] = AnimatedTile.load(144, 0);
         entityAnims[setCount + 8] = AnimatedTile.load(149, 0);
         shadowAnims = new AnimatedTile[9];
         shadowAnims[0] = AnimatedTile.load(72, 1);
         shadowAnims[1] = AnimatedTile.load(73, 1);
         shadowAnims[2] = AnimatedTile.load(71, 0);
         shadowAnims[3] = AnimatedTile.load(69, 0);
         shadowAnims[4] = AnimatedTile.load(67, 0);
         shadowAnims[5] = AnimatedTile.load(66, 0);
         shadowAnims[6] = AnimatedTile.load(68, 0);
         shadowAnims[7] = AnimatedTile.load(68, 0);
         shadowAnims[8] = AnimatedTile.load(70, 0);
      }

   }

   // Sets up a new entity of the given 1-based type and returns its slot, or -1 for an invalid type.
   private static int spawnEntity(int type, int dir) {
      if(type > 0 && type <= 8) {
         // Types 1 to 8 map to entityKind 0 to 7.
         entityKind = type - 1;
         entityState = 0;
         entityHealth = energyTable[entityKind];
         entityRevives = entityKind == 6?0:0;
         entityX = 0;
         entityY = 0;
         if(entityKind == 5) {
            entityVelX = 0;
            entityVelY = 0;
            entityAttacksLeft = 0;
            // This is a pre-decrement: the slot returned is topSlot - 28.
            entitySlot = topSlot -= 28;
         } else {
            entityDir = dir;
            entityVelX = 0;
            entityVelY = 0;
            entityAttacksLeft = attackCounts[entityKind];
            entityAttackDelay = 0;
            // The bar is 16.16 fixed point, so entityHealth 2 gives 131072.
            entityBarFrom = entityHealth << 16;
            entityBarTime = 1150;
            entityBarValue = entityBarFrom;
            entityBurstLeft = 0;
            // entitySlot is an offset into entityData at 28 ints per entity, so the third regular
            // entity lands at 56.
            entitySlot = slotsEnd;
            slotsEnd += 28;
         }

         // Fields not set above keep whatever the working set last held, and they are saved with
         // it.
         saveState();
         return entitySlot;
      } else {
         return -1;
      }
   }

   // Activates the queued entities whose map position has come into view.
   private static void activateQueuedEntities() {
      refreshBounds();
      // Levels 1 and 2 rescan the whole queue on each call. Other levels resume after the
      // spawnsReached entries already reached.
      int idx = currentLevel != 1 && currentLevel != 2?spawnsReached * 3:0;

      // Each queue entry is three ints: an index into mapCoords (x there, y next) and two slot
      // offsets, negative for none.
      for(int entry = idx; entry < spawnQueue.length; entry += 3) {
         // An entry is visible when its x is within the view bounds and its y is above ceilingY
         // and at most groundY + 10.
         if(boundLeft <= mapCoords[spawnQueue[entry]] && boundRight >= mapCoords[spawnQueue[entry]] && mapCoords[spawnQueue[entry] + 1] <= groundY + 10 && mapCoords[spawnQueue[entry] + 1] > ceilingY) {
            int slot = 2;

            do {
               entitySlot = spawnQueue[entry + slot];
               if(entitySlot >= 0) {
                  // Slot 2 is tried before slot 1. An occupied or defeated slot ends the entry,
                  // and the remaining slot is not tried.
                  if(entityData[entitySlot + 1] != 0 || entityData[entitySlot + 14] <= 0) {
                     break;
                  }

                  loadState();
                  if(entityKind == 5) {
                     refreshBounds();
                     entityXFixed = randomRange(boundLeft, boundRight) << 16;
                     entityYFixed = randomRange(boundTop, bottomBound) << 16;
                     setEntityState(3);
                  } else {
                     // A marker y above 106 picks baseline 224 with ceiling 129; otherwise
                     // baseline 106 with ceiling 11.
                     entityGroundY = mapCoords[spawnQueue[entry] + 1] > 106?224:106;
                     entityCeilingY = entityGroundY == 106?11:129;
                     // The entity starts halfWidth + 36 px beyond the marker on the side it walks
                     // from, which is right of it when moving left.
                     entityXFixed = (entityDir < 0?mapCoords[spawnQueue[entry]] + halfWidth + 36:mapCoords[spawnQueue[entry]] - halfWidth - 36) << 16;
                     entityYFixed = entityGroundY << 16;
                     entityX = entityXFixed >> 16;
                     entityLastX = entityX;
                     setEntityState(1);
                  }

                  saveState();
               }
            } while(--slot > 0);

            // Every visible entry is counted, even when no slot was activated.
            ++spawnsReached;
         }
      }

   }

  private static final void startBossPair()
  {
    entityData[1] = 10;
    entityData[2] = 0;
    entityData[4] = 0;
    entityData[3] = 1;
    entityData[16] = 1;
    // Each entity owns a 28-int block in entityData; the second block starts at 28. Field 25 gets
    // an even value here and an odd one in the second block, so parity tells the two apart.
    entityData[25] = (randomRange(0, 1) << 1);
    entityData[27] = 0;

    entityData[29] = 10;
    entityData[30] = 0;
    entityData[32] = 0;
    entityData[31] = 1;
    entityData[44] = 1;
    entityData[53] = ((randomRange(0, 1) << 1) + 1);
    entityData[55] = 0;

    holdTicks = 0;

    bossesStarted = true;
    cornersChosen = 0;
  }

  private static void setupEntities()
  {
    int entityBase;
    int tableBase;

    slotsEnd = 0;

    topSlot = entityData.length;

    spawnsReached = 0;

    bossesStarted = false;
    cornersChosen = 0;

    if (currentLevel == 3)
    {

      spawnEntity(7, -1);
      spawnEntity(7, 1);
      return;
    }

    if (currentLevel == 7)
    {
      spawnEntity(8, -1);

      entityData[1] = 1;
      entityData[12] = 150;

      entityData[13] = 106;
      // Slots 10 and 11 are the 16.16 forms of the positions in 12 and 13 and must be changed
      // together.
      entityData[10] = 150 * 65536;
      entityData[11] = 106 * 65536;
      entityData[6] = 106;

      entityData[7] = 11;
      entityData[2] = 0;
      entityData[4] = 0;
      entityData[3] = 1;
      entityData[17] = 0;
      entityData[26] = 0;

      bossPhase = 0;
      stageStep = 0;
      flashHit = false;
      throwCount = 0;
      walkInStops = 0;
      flashFalling = false;
      flashFirstPhase = false;
      playerBlinded = false;
      throwCount = 0;
      return;
    }

    entityBase = 0;
    for (int objIndex = 0; objIndex < objectTypes.length; objIndex++)
    {
      // Values of 96 and above are not spawn codes.
      if (objectTypes[objIndex] >= 96)
      {

        continue;
      }

      int lowType = objectTypes[objIndex] & 0xf;

      int highType = objectTypes[objIndex] >> 4;
      // Each nibble names an entity type 1 to 6. An object is used if either nibble is in range.
      if (((lowType <= 0) || (lowType > 6)) && ((highType <= 0) || (highType > 6)))
      {

        continue;
      }

      // Keep the entries ordered by map position
      for (tableBase = 0;
           (tableBase < entityBase) && (mapCoords[spawnQueue[tableBase]] < mapCoords[(objIndex << 1)]);
           tableBase += 3)
      {
      }
      // Insertion sort. Shift later 3-int entries up one slot to open a place at tableBase.
      for (int moveIndex = entityBase; moveIndex > tableBase; moveIndex -= 3)
      {
        spawnQueue[(moveIndex)] = spawnQueue[(moveIndex - 3)];
        spawnQueue[(moveIndex + 1)] = spawnQueue[(moveIndex - 3 + 1)];
        spawnQueue[(moveIndex + 2)] = spawnQueue[(moveIndex - 3 + 2)];
      }
      // Entry layout: mapCoords index of the object's first coordinate (the sort key), then the
      // entity from the low nibble (dir -1), then the one from the high nibble (dir 1).
      spawnQueue[(tableBase)] = (objIndex << 1);
      spawnQueue[(tableBase + 1)] = spawnEntity(lowType, -1);
      spawnQueue[(tableBase + 2)] = spawnEntity(highType, 1);
      entityBase += 3;
    }
  }

  private static boolean isBlockBetween()
  {
    refreshBounds();

    for (int idx = 0; idx < platformCount; idx++)
    {
      loadPlatform(idx);
      // Only items whose row is within 20 of the baseline count. A hit needs platformX to lie between
      // the two edges named in each pair.
      if (platformY <= entityGroundY + 20 && platformY >= entityGroundY - 20
          && (
          (entityLeft > platformX && boundRight <= platformX) || (entityRight < platformX && boundLeft >= platformX)))
      {

        return true;
      }
    }
    return false;
  }

  private static boolean snapToPlatform()
  {
    for (int idx = 0; idx < platformCount; idx++)
    {
      loadPlatform(idx);
      if (platformY <= entityGroundY + 20 && platformY >= entityGroundY - 20)
      {

        // hitBoxTable holds 4 ints per entityKind: left, right, top and bottom offsets from the
        // position. For type 0 these are -12, 12, -37, 0.
        int offsetRight = hitBoxTable[(entityKind << 2) + 1];
        // Snap only when the right edge crossed platformLeft during this step: before it, at
        // entityLastX (the x before this step), and past it now. An edge already past the line is not
        // pulled back. entityXFixed is kept in step with entityX.
        if (entityX + offsetRight > platformLeft && entityLastX + offsetRight <= platformLeft)
        {

          entityX = platformLeft - offsetRight;
          entityXFixed = entityX << 16;
          return true;
        }

        int offsetLeft = hitBoxTable[(entityKind << 2) + 0];
        if (entityX + offsetLeft <= platformRight && entityLastX + offsetLeft > platformRight)
        {

          entityX = platformRight - offsetLeft;
          entityXFixed = entityX << 16;
          return true;
        }
      }
    }
    return false;
  }

  private static void pushAwayFromPlayer()
  {
    // The player pushes the entity only on the player's ground row, and not in states 10 or 11 or
    // after level 7's boss is beaten.
    if ((entityGroundY != groundY) || (entityState == 10) || ((currentLevel == 7) && (bossBeaten))
        || (entityState == 11))
    {

      return;
    }
    if ((playerX <= entityX) && (entityLeft < boundRight))
    {

      // Move by the overlap so the left edge sits on boundRight. The hitbox offset is kept.
      entityX = (boundRight - (entityLeft - entityX));
      entityXFixed = (entityX << 16);
    }
    else if ((playerX >= entityX) && (entityRight > boundLeft))
    {

      entityX = (boundLeft - (entityRight - entityX));
      entityXFixed = (entityX << 16);
    }
  }

  private static void checkExplosionHits()
  {
    if ((entityState == 8) || (entityState == 10))
    {

      return;
    }

    for (int explosionIndex = 0; explosionIndex < 20; explosionIndex++)
    {
      int base = explosionIndex * 4;
      // One bit of entityExplosionMask per explosion slot, so each of the 20 explosions hits the
      // entity once until the bit is cleared. Empty slots (first int 0) are skipped.
      if ((explosionData[base] == 0) || ((entityExplosionMask & (1 << explosionIndex)) != 0))
      {

        continue;
      }

      computeExplosionBox(base);

      if ((explosionRight < cameraX) || (explosionLeft > cameraRightEdge) || (explosionLeft > entityRight)
          || (explosionRight < entityLeft) || (explosionTop > entityBottom) || (explosionBottom < entityTop))
      {

        continue;
      }

      // Bits 2 to 15 of the fourth int hold the animation frame. Only frames 1 to 3 push.
      int explosionFrame = (explosionData[(base + 3)] & 0xfffc) >> 2;
      if ((explosionFrame < 1) || (explosionFrame > 3))
      {

        continue;
      }

      entityExplosionMask |= (1 << explosionIndex);
      consumeEnergy(8);

      // Already in state 7, the explosion is used up and energy taken, but the knockback is not
      // restarted. The return also stops the scan for this call.
      if (entityState == 7)
      {

        return;
      }
      setEntityState(7);

      int explosionX = explosionData[(base + 1)];

      // Turn to face the explosion.
      if (((entityDir == 1) && (entityX > explosionX)) || ((entityDir == -1) && (entityX < explosionX)))
      {
        entityDir = (-entityDir);
      }

      int distance = entityX - explosionX;
      long absDistance = (distance > 0) ? (distance << 16) : (-distance << 16);

      int horizontalRatio = 0;
      // If entityX equals explosionX, neither branch runs and the ratios stay 0 and 1. The clamp below
      // then gives a straight-up launch.
      int verticalRatio = 1;
      if (entityX - explosionX > 0)
      {
        // Horizontal share as a 16.16 fraction: distance over the half width plus 16. With
        // distance 10 and entityX - entityLeft 12 it is 10*65536/28 = 23405 (about 0.36), and the
        // vertical share is 42131.
        horizontalRatio = (int) ((absDistance << 16) / (65536 * (15 + entityX - entityLeft + 1)));

        verticalRatio = 65536 - horizontalRatio;
      }
      else if (entityX - explosionX < 0)
      {
        int ratio = (int) ((absDistance << 16) / (65536 * (15 + entityRight - entityX + 1)));

        verticalRatio = 65536 - ratio;
        horizontalRatio = -ratio;
      }
      // horizontalRatio times 112 in 16.16. The example above gives about 40 per tick sideways.
      entityVelX = (int) ((long) horizontalRatio * 112 * 65536 >> 16);
      entityVelY = (int) (-224L * verticalRatio * 65536 >> 16);
      // Every launch goes up with at least 168 in 16.16, even when the vertical share is small.
      if (entityVelY > -168 * 65536)
      {
        entityVelY = -168 * 65536;
      }
    }
  }

  private static void initFinalBossEntities()
      throws IOException
  {
    entityKindMask = 256;
    slotCount = 1;
    loadSpriteSets();
    loadAnimFrames();
    // Allocated after the sprite loads and before setupEntities, which writes into this array and
    // spawnQueue.
    entityData = new int[28 * slotCount];
    spawnPointCount = 0;
    spawnQueue = new int[spawnPointCount * 3];
    setupEntities();
  }

  private static final void updateFinalBossAI()
  {

    switch (bossPhase)
    {
      case 0:
        updateEntry();
        break;
      case 1:
        updateChase();
        break;
      case 2:
        updateAttack();
    }
  }

  private static final void updateEntry()
  {
    switch (entityState)
    {
      case 1:

        entityVelX = 0;
        entityDir = -1;

        if (entityX - playerX < 100)
        {
          setEntityState(2);
          return;
        }
        break;
      case 2:
        entityDir = 1;
        entityVelX = (entityDir * walkSpeeds[entityKind]);
        if (entityX > 1000)
        {

          setEntityState(1);
          bossPhase = 1;
          return;
        }
        // Walk-in pauses at 400, 600 and 800 (each stop raises walkInStops), then hands over to the
        // chase phase past 1000.
        if (entityX > 400 + walkInStops * 200)
        {
          walkInStops++;
          setEntityState(1);
        }
        break;
    }
  }

  private static final void updateChase()
  {
    switch (entityState)
    {
      case 1:

        entityVelX = 0;
        entityDir = -1;

        if (bossBeaten)
        {
          return;
        }

        switch (stageStep)
        {
          // Each stageStep walks to its own mark (1000, 1200, 1400, 1600). The matching mark in
          // state 2 below must stay equal, or the entity flips between walking and standing.
          case 0:
            if (entityX < 1000)
            {

              setEntityState(2);
            }
            else if (entityX - playerX < 120)
            {
              entityStrikePending = 1;

              if (playerUpright)
              {
                setEntityState(5);
              }
              else
              {
                setEntityState(6);
              }

            }

            break;
          case 1:
            if (entityX < 1200)
            {

              setEntityState(2);
            }
            else if (entityX - playerX < 140)
            {
              entityStrikePending = 1;
              setEntityState(12);
            }

            break;
          case 2:
            if ((entityX < 1400) && (throwCount == 0))
            {

              setEntityState(2);
            }
            else if ((entityX - playerX < 140) && (throwCount == 0))
            {
              entityStrikePending = 1;
              setEntityState(12);
            }
            else if (flashHit && (!flashFirstPhase) && (!flashFalling) && (throwCount == 1))
            {

              throwCount = 0;
              entityStrikePending = 1;

              if (playerUpright)
              {
                setEntityState(5);
              }
              else
              {
                setEntityState(6);
              }
            }
            else if ((!flashHit) && (!flashFirstPhase) && (!flashFalling) && (throwCount == 1))
            {

              throwCount = 0;
              stageStep += 1;
            }

            break;
          case 3:
            if ((entityX < 1600) && (throwCount == 0))
            {

              setEntityState(2);
            }
            else if ((entityX - playerX < 140) && ((throwCount == 0) || (throwCount == 1)))
            {

              entityStrikePending = 1;
              setEntityState(12);
            }
            else if (flashHit && (!flashFirstPhase) && (!flashFalling) && (throwCount == 2))
            {

              throwCount = 0;
              entityStrikePending = 1;

              if (playerUpright)
              {
                setEntityState(5);
              }
              else
              {
                setEntityState(6);
              }
            }
            else if ((!flashHit) && (!flashFirstPhase) && (!flashFalling) && (throwCount == 2))
            {

              throwCount = 0;

              bossPhase = 2;
              setEntityState(2);
              stageStep = chooseAction();
            }

            break;
        }

        break;
      // Walk right until the current stageStep's mark, then stand (state 1) and pick an attack.
      case 2:
        entityDir = 1;
        entityVelX = (entityDir * walkSpeeds[entityKind]);

        switch (stageStep)
        {
          case 0:

            if (entityX > 1000)
            {
              setEntityState(1);
            }

            break;
          case 1:

            if (entityX > 1200)
            {
              setEntityState(1);
            }

            break;
          case 2:

            if (entityX > 1400)
            {
              setEntityState(1);
            }

            break;
          case 3:

            if (entityX > 1600)
            {
              setEntityState(1);
            }

            break;
        }

        break;
      case 5:
      case 6:

        // Bits 2 to 15 of entityAnimPhase hold the frame index. The strike lands from frame 1 on,
        // while entityStrikePending is positive.
        if ((entityStrikePending > 0) && (((entityAnimPhase & 0xfffc) >> 2) >= 1))
        {

          if ((entityX - playerX <= 176) && (canAttack) && ((playerUpright) || (entityState != 5)) && (playerY < entityY + 19) && (playerState < 17) && (invulnerableTime == 0))
          {

            facingDir = (-entityDir);
            playerSpeedX = (-1467984 * facingDir);

            health -= 2;

            setPlayerState(17);

            spawnImpact(1, entityDir, playerX + -8 * facingDir, entityY + (entityState == 5 ? -30 : -19));

            spawnImpact(0, entityDir, playerX + 8 * facingDir, playerY + (playerUpright ? -35 : -25));

            dirtyFlags |= 1;
          }

          entityStrikePending -= 1;
          entityAttacksLeft -= 1;
          if (entityKind == 3)
          {

            entityBurstLeft = 3;
            entityShotFrame = 1;
          }
          else
          {

            entityBurstLeft = 1;
            entityShotFrame = 1;
          }
        }

        if (animDone)
        {

          switch (stageStep)
          {
            case 0:

              stageStep += 1;
              setEntityState(1);

              break;
            case 2:

              stageStep += 1;
              flashHit = false;
              setEntityState(1);

              break;
            case 3:

              bossPhase = 2;
              stageStep = chooseAction();
              flashHit = false;
              setEntityState(2);

              break;
          }
        }
        break;
      case 7:

        if (animDone && entityY == entityGroundY)
        {

          if (entityHealth <= 0)
          {
            setEntityState(8);
          }
          else
          {

            entityVelX = 0;
            flashHit = false;
            flashFirstPhase = false;
            flashFalling = false;
            throwCount = 0;

            setEntityState(1);
            // Pulls entityStateTime back by 200. In updateAttack this delays the idle-attack trigger at
            // 1500.
            entityStateTime -= 200;
          }
        }

        break;
      case 8:

        entityInvulnerableTime = 0;

        if (animDone)
        {

          // Post-decrement: with entityRevives at 2 the entity recovers twice, and the third defeat
          // finishes the fight.
          if (entityRevives-- > 0)
          {
            setEntityState(1);
            entityVelX = 0;
            entityStateTime -= 200;
          }
          else
          {

            setEntityState(1);
            bossBeaten = true;
            showHint(19);
          }
        }

        break;
      case 12:
        if ((entityStrikePending > 0) && (((entityAnimPhase & 0xfffc) >> 2) >= 1))
        {
          int targetX = playerX + (halfWidth >> 1);

          if ((stageStep == 3) && (throwCount == 1))
          {
            targetX = playerX - (halfWidth >> 1);
          }

          throwGrenade(entityX + 21 * entityDir, entityY - 30, targetX, groundY, 32768, 56755);

          entityStrikePending -= 1;
          entityAttacksLeft -= 1;
        }

        if (animDone)
        {

          switch (stageStep)
          {
            case 1:

              stageStep += 1;
              setEntityState(1);
              break;
            case 2:

              throwCount += 1;
              setEntityState(1);
              break;
            case 3:

              throwCount += 1;
              setEntityState(1);
              break;
          }
        }
    }
  }

  private static final void updateAttack()
  {
    switch (entityState)
    {
      case 1:

        entityVelX = 0;
        entityDir = -1;

        // Past 1800 the entity holds its ground. Before that it walks right to it.
        if (entityX < 1800)
        {

          setEntityState(2);
          return;
        }

        // When the player is near, minCameraX is set to entityX - 160, which moves the camera's left
        // limit along.
        if ((entityX - playerX < 160) && (cameraX > entityX - 160))
        {
          minCameraX = entityX - 160;
        }

        if (bossBeaten)
        {
          return;
        }

        // With no combo flag set and entityStateTime under 1500, the entity waits.
        if ((!flashHit) && (!flashFirstPhase) && (!flashFalling) && (entityInvulnerableTime <= 0) && (entityStateTime < 1500))
        {

          return;
        }
        if (entityX - playerX > 176)
        {

          return;
        }
        // A new action is chosen only between combos, so a combo in progress keeps its stageStep.
        if ((entityStrikePending == 0) && (throwCount == 0))
        {
          stageStep = chooseAction();
        }

        switch (stageStep)
        {
          case -1:
            entityStrikePending = 1;

            if (playerUpright)
            {
              setEntityState(3);
            }
            else
            {
              setEntityState(4);
            }
            break;
          case 0:
            entityStrikePending = 1;

            if (playerUpright)
            {
              setEntityState(5);
            }
            else
            {
              setEntityState(6);
            }
            break;
          case 1:
            entityStrikePending = 1;
            setEntityState(12);
            break;
          case 2:

            if (throwCount == 0)
            {
              entityStrikePending = 1;
              setEntityState(12);
            }
            else if (flashHit && (!flashFirstPhase) && (!flashFalling) && (throwCount == 1))
            {

              throwCount = 0;
              entityStrikePending = 1;

              if (playerUpright)
              {
                setEntityState(5);
              }
              else
              {
                setEntityState(6);
              }
            }
            else if ((!flashHit) && (!flashFirstPhase) && (!flashFalling) && (throwCount == 1))
            {

              throwCount = 0;
              stageStep = chooseAction();
            }

            break;
          case 3:

            if ((throwCount == 0) || (throwCount == 1))
            {

              entityStrikePending = 1;
              setEntityState(12);
            }
            else if (flashHit && (!flashFirstPhase) && (!flashFalling) && (throwCount == 2))
            {

              throwCount = 0;
              entityStrikePending = 1;

              if (playerUpright)
              {
                setEntityState(5);
              }
              else
              {
                setEntityState(6);
              }
            }
            else if ((!flashHit) && (!flashFirstPhase) && (!flashFalling) && (throwCount == 2))
            {

              throwCount = 0;
              stageStep = chooseAction();
            }

            break;
        }

        break;
      case 2:
        entityDir = 1;

        entityVelX = (entityDir * walkSpeeds[entityKind]);

        if (entityX > 1800)
        {

          setEntityState(1);
          return;
        }

        break;
      case 3:
      case 4:

        // Melee lands only on frames 1 to 2, with the player on the facing side and within 37 of
        // the entity's reach edge.
        if ((entityStrikePending == 1) && (((entityAnimPhase & 0xfffc) >> 2) >= 1) && (((entityAnimPhase & 0xfffc) >> 2) <= 2) && (canAttack) && (playerState < 17) && ((playerUpright) || (entityState != 3) || (entityKind == 2)) && (invulnerableTime == 0) && (entityDir * (playerX - entityX) >= 0) && ((entityDir == -1) && (entityX - 37 < boundRight) || (entityDir == 1) && (entityX + 37 > boundLeft)))
        {

          facingDir = (-entityDir);
          playerSpeedX = (-1467984 * facingDir);

          // Types 2 and 3 take 2 health, others 1.
          health -= ((entityKind == 3) ? 2 : (entityKind == 2) ? 2 : 1);

          setPlayerState(17);

          spawnImpact(1, entityDir, playerX + -8 * facingDir, playerY + (playerUpright ? -35 : -25));

          dirtyFlags |= 1;

          entityStrikePending = 0;
        }

        if (animDone)
        {

          stageStep = chooseAction();
          entityInvulnerableTime = 0;
          setEntityState(1);
          return;
        }

        break;
      case 5:
      case 6:

        if ((entityStrikePending > 0) && (((entityAnimPhase & 0xfffc) >> 2) >= 1))
        {

          if ((entityX - playerX <= 176) && (canAttack) && ((playerUpright) || (entityState != 5)) && (playerY < entityY + 19) && (playerState < 17) && (invulnerableTime == 0))
          {

            facingDir = (-entityDir);
            playerSpeedX = (-1467984 * facingDir);

            health -= 2;

            setPlayerState(17);

            spawnImpact(1, entityDir, playerX + -8 * facingDir, entityY + (entityState == 5 ? -30 : -19));

            spawnImpact(0, entityDir, playerX + 8 * facingDir, playerY + (playerUpright ? -35 : -25));

            dirtyFlags |= 1;
          }

          entityStrikePending -= 1;
          entityAttacksLeft -= 1;
          if (entityKind == 3)
          {

            entityBurstLeft = 3;
            entityShotFrame = 1;
          }
          else
          {

            entityBurstLeft = 1;
            entityShotFrame = 1;
          }
        }

        if (animDone)
        {

          switch (stageStep)
          {
            case 0:

              stageStep = chooseAction();
              setEntityState(1);

              break;
            case 2:

              stageStep = chooseAction();
              flashHit = false;
              setEntityState(1);

              break;
            case 3:

              stageStep = chooseAction();
              flashHit = false;
              setEntityState(1);

              break;
          }

          entityInvulnerableTime = 0;
        }
        break;
      case 7:

        if ((animDone) && (entityY == entityGroundY))
        {

          if (entityHealth <= 0)
          {
            setEntityState(8);
          }
          else
          {

            entityVelX = 0;
            flashHit = false;
            flashFirstPhase = false;
            flashFalling = false;
            throwCount = 0;

            entityVelX = 0;
            stageStep = chooseAction();

            setEntityState(1);
            entityStateTime -= 200;
          }
        }

        break;
      case 8:

        entityVelX = 0;
        entityInvulnerableTime = 0;

        if (animDone)
        {

          if (entityRevives-- > 0)
          {
            setEntityState(1);
            entityStateTime -= 200;
          }
          else
          {

            setEntityState(1);
            bossBeaten = true;
            showHint(19);
          }
        }

        break;
      case 12:
        if ((entityStrikePending > 0) && (((entityAnimPhase & 0xfffc) >> 2) >= 1))
        {
          int targetX = playerX + (halfWidth >> 1);

          if ((stageStep == 3) && (throwCount == 1))
          {
            targetX = playerX - (halfWidth >> 1);
          }
          else if (stageStep == 1)
          {
            // Aim at the player, but never closer than 30 in front of the entity.
            targetX = playerX;

            if (entityX - targetX < 30)
            {
              targetX = entityX - 30;
            }
          }

          throwGrenade(entityX + 21 * entityDir, entityY - 30, targetX, groundY, 32768, 56755);

          entityStrikePending -= 1;
          entityAttacksLeft -= 1;
        }

        if (animDone)
        {

          switch (stageStep)
          {
            case 1:

              stageStep = chooseAction();
              setEntityState(1);

              break;
            case 2:

              throwCount += 1;
              setEntityState(1);

              break;
            case 3:

              throwCount += 1;
              setEntityState(1);

              break;
          }

          entityInvulnerableTime = 0;
        }
    }
  }

  private static final int chooseAction()
  {
    int action = 0;

    int distance = entityX - playerX;

    // Results: -1 or 0 when close, 0 or 1 under 80, otherwise 0 to 3. -1 and 0 are melee states; 1
    // to 3 start projectile sequences.
    if (closeToPlayer)
    {
      action = randomRange(-1, 0);
    }
    else if ((!closeToPlayer) && (distance < 80))
    {
      action = randomRange(0, 1);
    }
    else if (distance >= 80)
    {
      action = randomRange(0, 3);
    }

    return action;
  }

  private static void initEffects()
      throws IOException
  {
    effectImage = loadSprite(206, null, null, false, true);
    effectAnim = AnimatedTile.load(46, 1);

    // Ten slots of 8 ints each.
    effectTable = new int[80];
    resetEffects();
  }

  private static void resetEffects()
  {
    for (int slot = 0; slot < effectTable.length; slot += 8)
    {
      // A negative first int marks the slot free for throwGrenade's scan.
      effectTable[(slot + 0)] = -1;
      effectTable[(slot + 7)] = 0;
      effectTable[(slot + 6)] = 0;
    }
    freeEffectSlot = 0;
  }

  private static void throwGrenade(int fromX, int fromY, int toX, int toY, int cosAngle, int sinAngle)
  {
    // freeEffectSlot equal to the table length is the "table full" marker set at the end of this
    // method; the shot is dropped.
    if (freeEffectSlot == effectTable.length)
    {

      return;
    }
    effectCursor = freeEffectSlot;
    loadEffect();

    // On level 7 from stageStep 2 on, each shot sets flashFalling. That holds back the combo
    // branches that need !flashFalling until it is cleared.
    if ((currentLevel == 7) && (stageStep > 1))
    {
      effectState = 1;
      flashFalling = true;
    }
    else
    {
      effectState = 0;
    }

    effectLandY = toY;

    long deltaX = toX - fromX << 16;
    long deltaY = toY - fromY << 16;

    int sign = 1;
    if (deltaX < 0L)
    {
      deltaX *= -1L;
      sign = -1;
    }

    // Ballistic launch speed in 16.16 fixed point for reaching (deltaX, deltaY) at the angle given
    // by cosAngle/sinAngle, which are 16.16 fractions (32768 is 0.5, 56755 is about 0.866). deltaX
    // is already made positive, so the side is carried by sign.
    long speedSquared = -(deltaX * deltaX >> 16) * 32296096L
        / (2L * ((-deltaY * (cosAngle * cosAngle >> 16) >> 16) - (deltaX * (cosAngle * sinAngle >> 16) >> 16)));

    // The quotient's sign depends on the relative heights, so take its magnitude before the square
    // root.
    speedSquared = speedSquared < 0L ? -speedSquared : speedSquared;

    long speed = fixedSqrt(speedSquared);

    // The horizontal speed is computed for a rightward shot; sign turns it back towards toX.
    effectVx = ((int) (speed * cosAngle >> 16));
    effectVx *= sign;
    effectVy = ((int) (speed * sinAngle >> 16));
    // Negated, so a positive sinAngle gives a negative y velocity.
    effectVy *= -1;

    effectPosX = (fromX << 16);
    effectPosY = (fromY << 16);
    effectAnimState = 1;

    storeEffect();

    // Advance to the next free slot; mark the table full when none is left
    int startSlot = freeEffectSlot;
    // Slots are 8 ints wide and wrap at the end. A slot is free when its first int is negative. If
    // the scan returns to where it began, every slot is taken and freeEffectSlot becomes the full
    // marker.
    do
    {
      freeEffectSlot += 8;
      if (freeEffectSlot == effectTable.length)
      {
        freeEffectSlot = 0;
      }
      if (freeEffectSlot != startSlot)
      {
        continue;
      }
      freeEffectSlot = effectTable.length;

      break;
    }
    while (effectTable[(freeEffectSlot + 0)] >= 0);
  }

  private static void releaseEffects()
  {
    effectTable = null;
    effectImage = null;
    effectAnim = null;
  }

    /**
     * Updates the falling entities and their landing or flash states.
     */
    private static void updateEffects() {
	// flashFalling is cleared once per pass and set again by any state-1 effect that is still
	// falling.
	for (effectCursor = 0, flashFalling = false;;) {
	    if (effectTable[effectCursor + 6] == 2 ||
		effectTable[effectCursor + 6] == 3 ||
		effectTable[effectCursor + 6] == 4) {

		effectTable[effectCursor + 7] -= GameBase.frameDelta;

		if (effectTable[effectCursor + 7] < 0) {
		    if (effectTable[effectCursor + 6] == 3 ||
			effectTable[effectCursor + 6] == 4) {
			playerBlinded = false;
		    }
		    // Both the state and field 0 become -1, so neither loop touches the slot again.
		    effectTable[effectCursor + 6] = -1;
		    effectTable[effectCursor + 0] = -1;
		}
		// This runs after the expiry test, so a state-3 entity whose timer already fell below zero
		// is freed and never becomes state 4. Otherwise state 3 covers the first 1000 ms of its
		// 1500 ms timer and state 4 the last 500 ms.
		if (effectTable[effectCursor + 7] < 500 &&
		    effectTable[effectCursor + 6] == 3) {
		    flashHit = true;
		    flashFirstPhase = false;
		    effectTable[effectCursor + 6] = 4;
		}

	    }
	    else if (effectTable[effectCursor + 0] != -1) {
		loadEffect();
		effectAnimState = effectAnim.update(effectAnimState, GameBase.frameDelta);
		prevEntityX = effectPosX;
		effectPosX += effectVx * frameTime >> 16;

		// gravity
		effectVy += frameTime * 32296096L >> 16;
		// The line above raised effectVy by frameTime*32296096>>16, which is 7884 for a 16 ms
		// frame. The long factor keeps that product from overflowing int, and the compound
		// assignments narrow the shifted result back to int. Positions are 16.16 fixed point.
		effectPosY += frameTime * effectVy >> 16;

		computeEffectBounds();

		// An entity lands when it reaches its landing level while moving down, or when it crosses
		// a platform edge. checkPlatformCollision runs only when the first test fails, so only
		// then can it move effectPosX.
		if ((effectBottom >= effectLandY && effectVy > 0) ||
		    checkPlatformCollision()) {
		    if (effectState == 1) {
			int px = effectPosX >> 16;
			// An entity on the side opposite facingDir gets the short 100 ms state 2. Otherwise it
			// gets state 3 for 1500 ms, with flashFirstPhase and playerBlinded set.
			if ((px > playerX && facingDir == -1) ||
			    (px < playerX && facingDir == 1)) {
			    effectState = 2;
			    entityTimer = 100;
			}
			else {
			    effectState = 3;
			    entityTimer = 1500;
			    flashFirstPhase = true;
			    playerBlinded = true;
			}
		    }
		    else if (effectState == 0) {
			// State 0 turns into an explosion (spawnExplosion) at the landing point. Storing -1 in field 0
			// frees the slot, and freeEffectSlot is set to it for the next spawn.
			spawnExplosion(effectPosX >> 16, effectLandY);
			effectLandY = -1;
			freeEffectSlot = effectCursor;
		    }
		}
		else {
		    if (effectState == 1) {
			flashFalling = true;
		    }
		}
		storeEffect();
	    }
	    // The slot is read before the end test, so the table needs at least one slot and a length
	    // that is a multiple of 8.
	    if ((effectCursor += 8) >= effectTable.length) {
		break;
	    }
	}
    }

    /**
     * Draws the falling entities, or the screen flash of a flashing entity.
     */
    private static void drawEffects() {
	for (effectCursor = 0;;) {
	    if (effectTable[effectCursor + 6] >= 2) {
		if (effectTable[effectCursor + 7] > 0) {
		    setColor(-1);
		    // The fill toggles every 50 ms of the remaining timer. A timer of 120 gives 2, so the
		    // screen is filled; 60 gives 1, so nothing is drawn.
		    if ((effectTable[effectCursor + 7] / 50) % 2 == 0) {
			GameHost.graphics.fillRect(0, 0, viewWidth, viewHeight);
			// Once a fill is drawn, the remaining slots are not drawn this frame.
			break;
		    }
		}
	    }
	    else if (effectTable[effectCursor + 0] != -1) {
		loadEffect();
		computeEffectBounds();

		if (effectLeft < cameraRightEdge && effectRight > cameraX &&
		    effectTop < cameraBottomEdge && effectBottom > cameraY) {
		    effectAnim.draw(effectAnimState, effectImage, (effectPosX >> 16) - cameraX, (effectPosY >> 16) - cameraY, 0);
		}
	    }
	    if ((effectCursor += 8) >= effectTable.length) { break; }
	}
    }

    // ---------------------------------------------------------
    //  Auxiliary methods to read and write to the entity arrays
    // ---------------------------------------------------------

    /**
     * Reads the entity data from the {@link #effectTable} arrays for the entity at slot {@link #effectCursor} and stores them locally.
     */
    private static final void loadEffect() {
	effectLandY = effectTable[effectCursor + 0];
	effectVx = effectTable[effectCursor + 1];
	effectVy = effectTable[effectCursor + 2];
	effectPosX = effectTable[effectCursor + 3];
	effectPosY = effectTable[effectCursor + 4];
	effectAnimState = effectTable[effectCursor + 5];
	entityTimer = effectTable[effectCursor + 7];
	effectState = effectTable[effectCursor + 6];
    }

    /**
     * Stores the entity data from the local variables to the internal {@link #effectTable} arrays to the entity at slot {@link #effectCursor}.
     */
    private static final void storeEffect() {
	effectTable[effectCursor + 0] = effectLandY;
	effectTable[effectCursor + 1] = effectVx;
	effectTable[effectCursor + 2] = effectVy;
	effectTable[effectCursor + 3] = effectPosX;
	effectTable[effectCursor + 4] = effectPosY;
	effectTable[effectCursor + 5] = effectAnimState;
	effectTable[effectCursor + 7] = entityTimer;
	effectTable[effectCursor + 6] = effectState;
    }

    /**
     * Computes the bounds for the current entity, using an 8x8 square around {@link #effectPosX x} and {@link #effectPosY y}.
     */
    private static final void computeEffectBounds() {
	effectLeft = (effectPosX >> 16) - 4;
	effectRight = (effectPosX >> 16) + 4;
	effectTop = (effectPosY >> 16) - 4;
	effectBottom = (effectPosY >> 16) + 4;
    }

    /**
     * Checks the current entity against the side edges of the platforms on its landing level.
     *
     * @return <code>true</code> if the entity crossed a platform edge, <code>false</code> otherwise.
     */
    private static boolean checkPlatformCollision() {
	for (int i = 0 ; i < platformCount ; i++) {
	    loadPlatform(i);

	    // A platform with y above 0x6a belongs to level 0xe0, otherwise to level 0x6a. Only
	    // platforms on the entity's landing level collide.
	    if ((platformY > 0x6a ? 0xe0 : 0x6a) == effectLandY) {
		// An edge counts only if it was crossed this frame, judged by the box from prevEntityX.
		// The left-edge snap puts the box's right side exactly on platformLeft.
		if (effectRight > platformLeft && (prevEntityX >> 16) + 4 <= platformLeft) {
		    effectPosX = (platformLeft - 4) << 16;
		    return true;
		} else if (effectLeft <= platformRight && (prevEntityX >> 16) - 4 > platformRight) {
		    effectPosX = (platformRight + 4) << 16;
		    return true;
		}
	    }
	}
	return false;
    }

    // -----------------
    //  Mines methods
    // -----------------

    /**
     * Loads mines.
     */
    private static void initMines() throws IOException {
        if (currentLevel == 3) {
            mineCount = 4;
        }

        if (mineCount > 0) {
            mineImage = loadSprite(217, null, null, false, false);
            mineAnims = new AnimatedTile[2];
            mineAnims[0] = AnimatedTile.load(141, 1);

            mineAnims[1] = AnimatedTile.load(142, 0);
        }

        // The array is allocated even with no mines. A zero-length array leaves the update and
        // draw loops empty, so the unloaded sprites are never used.
        mineData = new int[5 * mineCount];
        spawnMines();
    }

    /**
     * Unloads mines.
     */
    private static void releaseMines() {
        mineData = null;
        mineAnims = null;
        mineImage = null;
    }

    /**
     * Updates mines.
     */
    private static void updateMines() {
	for (int off = mineData.length - 5 ; off >= 0 ; off -= 5) {
	    if (mineData[off + 0] == 0) {
		continue;
	    }

	    mineData[off + 3] = mineAnims[mineData[off + 4]]
		.update(mineData[off + 3], GameBase.frameDelta);

	    // Once the level 3 boss is beaten, mines skip the player checks and only face the
	    // removal test below.
	    if (currentLevel != 3 || !bossBeaten) {
		setMineBounds(off, 1);

		// Touching the player sets the mine off: an explosion at its position. Horizontal overlap is
		// strict, vertical overlap inclusive.
		if (mineLeft < boundRight && mineRight > boundLeft
		 && mineTop <= bottomBound && mineBottom >= boundTop) {

		    spawnExplosion(mineData[off + 1], mineData[off + 2]);
		    mineData[off + 0] = 0;
		    continue;
		}

		// A sprite-0 mine wakes only when the player enters the wider mode-2 rectangle, switching
		// to sprite 1 at frame 1. While player checks run, it never reaches the removal test.
		if (mineData[off + 4] == 0) {
		    setMineBounds(off, 2);

		    if (mineLeft < boundRight && mineRight > boundLeft
		     && mineTop <= bottomBound && mineBottom >= boundTop) {
			mineData[off + 4]++;
			mineData[off + 3] = 1;
		    }

		    continue;
		}
	    }

	    // A mine is removed when its advanced frame value has the low two bits clear. Mines
	    // start at frame 1, so a new animation is not removed at once.
	    if ((mineData[off + 3] & 3) == 0) {
		spawnExplosion(mineData[off + 1], mineData[off + 2]);
		mineData[off + 0] = 0;
	    }
	}
    }

    /**
     * Draws mines.
     */
    private static void drawMines() {
        for (int off = mineData.length - 5 ; off >= 0 ; off -= 5) {
            if (mineData[off + 0] == 0) {
                continue;
            }

            setMineBounds(off, 0);

            if (mineLeft < cameraRightEdge && mineRight > cameraX
             && mineTop < cameraBottomEdge && mineBottom > cameraY) {

                mineAnims[mineData[off + 4]].draw(mineData[off + 3], mineImage, mineData[off + 1] - cameraX, mineData[off + 2] - cameraY, 0);
            }
        }
    }

    /**
     * Places the mines: four fixed slots on level 3, else one per mine object (type 7) of the map.
     */
    private static void spawnMines() {
        // Level 3 relies on mineCount 4 (initMines). It creates four inactive slots at x 64 or
        // levelRight-64 and y 0x6a or 0xe0.
        if (currentLevel == 3) {
            mineData[0 + 0] = 0;
            mineData[0 + 1] = 64;
            mineData[0 + 2] = 0x6a;

            mineData[5 + 0] = 0;
            mineData[5 + 1] = levelRight - 64;
            mineData[5 + 2] = 0x6a;

            mineData[10 + 0] = 0;
            mineData[10 + 1] = 64;
            mineData[10 + 2] = 0xe0;

            mineData[15 + 0] = 0;
            mineData[15 + 1] = levelRight - 64;
            mineData[15 + 2] = 0xe0;

            return;
        }

        // mineCount must equal the number of type-7 objects. Objects are walked from last to
        // first, so slots hold them in reverse map order.
        for (int off = 0, obj = objectTypes.length - 1 ; obj >= 0 ; obj--) {
            if (objectTypes[obj] == 7) {
                mineData[off + 0] = 1;
                mineData[off + 1] = mapCoords[obj << 1];
                mineData[off + 2] = mapCoords[(obj << 1) + 1];
                mineData[off + 3] = 1;
                mineData[off + 4] = 0;

                off += 5;
            }
        }
    }

    /**
     * Sets the collision rectangle of the mine in {@link #mineLeft}, {@link #mineRight}, {@link #mineTop} and {@link #mineBottom}.
     *
     * @param off the mine offset
     * @param mode 1 for the hit rectangle, 2 for the extended rectangle, anything else for the drawing rectangle.
     */
    private static final void setMineBounds(int off, int mode) {
        // All three rectangles sit above y. Mode 1 is 6x2, mode 2 is 18x4, and drawing is 12x5
        // pixels, centred on x.
        mineLeft = mineData[off + 1];
        mineRight = mineData[off + 1];
        mineTop = mineData[off + 2];
        mineBottom = mineData[off + 2];

        if (mode == 1) {
            mineLeft -= 3;
            mineRight += 3;

            mineTop -= 2;
            mineBottom += 0;

        } else if (mode == 2) {
            mineLeft -= 9;
            mineRight += 9;

            mineTop -= 4;
            mineBottom += 0;

        } else {
            mineLeft -= 6;
            mineRight += 6;

            mineTop -= 5;
            mineBottom += 0;
        }
    }

    // ------------
    //  HUD methods
    // ------------

    /**
     * Loads the game HUD elements.
     */
    private static void initHud() throws IOException {
        hudSprite = loadSprite(
            213,
            new byte[] {
                0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
                10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
                20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 0},
            new byte[] {
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4},
            false,
            false
        );

        exitMarkerImage = loadSprite(197, null, null, false, false);

        exitMarkerAnim = AnimatedTile.load(19, 1);

        resetHud();
    }

    /**
     * Unloads the game HUD elements.
     */
    private static void releaseHud() {
        hudSprite = null;
        exitMarkerImage = null;
        exitMarkerAnim = null;
    }

    /**
     * Updates the game HUD elements.
     */
    private static void updateHud() {
        exitMarkerState = exitMarkerAnim.update(exitMarkerState, GameBase.frameDelta);

        seconds = (timeLeft / 1000) % 60;

        if (minutes != timeLeft / 60000) {
            minutes = timeLeft / 60000;
        }

        dirtyFlags |= 0x02; //time

        if (playerState >= 19) {
            int prevOffset = panelOffset;
            // panelOffset is 16.16, clamped between -22<<16 (-1441792) and 0 to match the 22-pixel
            // clip in drawHud. At speed 1100960, a 16 ms frame moves it 268 units.
            panelOffset += frameTime * panelSpeed >> 16;

            if (panelOffset > 0) {
                panelOffset = 0;
            }
            else if (panelOffset < -1441792) {
                panelOffset = -1441792;
            }

            if (prevOffset != panelOffset) {
                dirtyFlags = 0x01 | 0x02 | 0x04 | 0x08 | 0x10; //everything
            }
        }

        barTimer += GameBase.frameDelta;

        // Snapping to the exact target removes the rounding left by the slide.
        if (barTimer >= 500) {
            barTimer = 500;
            barValue = barTarget << 16;
        }

        int healthValue = health;
        // A health change restarts the 500 ms slide from the bar's current value, so a change
        // mid-slide continues from where the bar is.
        if (barTarget != healthValue) {
            barTimer = 0;
            barTarget = healthValue;
            barPrevValue = barValue;
        }

        if (barValue != barTarget << 16) {
            barValue = barPrevValue + (int) ((((barTarget << 16) - barPrevValue) * easeOut(barTimer, 500L)) >> 16);
            dirtyFlags |= 0x01; //health
        }

        dirtyFlags = 0x01 | 0x02 | 0x04 | 0x08 | 0x10;
    }

    /**
     * Draws the game HUD elements.
     */
    private static void drawHud() {
        if (currentLevel != 3) {
            if (cameraRightEdge >= levelRight - 80) {
                int sx = mapCoords[exitIndex] - cameraX;
                int sy = mapCoords[exitIndex + 1] - cameraY;
                exitMarkerAnim.draw(exitMarkerState, exitMarkerImage, sx, sy, 0);
            }
        }

        if (playerState >= 19) {
            setViewport(0, panelOffset >> 16, GameHost.screenWidth, 22 - (panelOffset >> 16));
        } else {
            selectViewport(1);
        }

        int centerX = textAreaWidth >> 1;

        if ((dirtyFlags & (0x01 | 0x08)) == (0x01 | 0x08)) {
            drawAnchored(hudSprite, 0, centerX, 11, Graphics.RIGHT | Graphics.VCENTER);
            drawAnchored(hudSprite, 1, textCenterX - 88 + 7, 10, Graphics.LEFT | Graphics.VCENTER);
            drawAnchored(hudSprite, 3, centerX - 17, 10, Graphics.LEFT | Graphics.VCENTER);
        }

        if ((dirtyFlags & (0x02 | 0x04 | 0x10)) == (0x02 | 0x04 | 0x10)) {
            drawAnchored(hudSprite, 30, centerX, 11, Graphics.LEFT | Graphics.VCENTER);

            if (weapon != -1) {
                drawAnchored(hudSprite, 0x0006 + weapon, centerX + 40, 10, Graphics.HCENTER | Graphics.VCENTER);
                drawAnchored(hudSprite, 0x000a + weapon, centerX + 60, 10, Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        if ((dirtyFlags & 0x01) != 0) {
            drawAnchored(hudSprite, 2, textCenterX - 88 + 18, 10, Graphics.LEFT | Graphics.VCENTER);

            // A full bar is 40 px. Health 10 with a limit of 20 gives 10*65536*40/20>>16 = 20 px.
            // difficulty must be 0-2.
            int barW = (barValue * 40 / maxHealth[difficulty]) >> 16;

            setColor(-10083806);
            GameHost.graphics.fillRect(textCenterX - 88 + 18 + 1, 8, barW, 1);

            setColor(-4504525);
            GameHost.graphics.fillRect(textCenterX - 88 + 18 + 1, 9, barW, 1);

            setColor(-1157820);
            GameHost.graphics.fillRect(textCenterX - 88 + 18 + 1, 10, barW, 2);
        }

        if ((dirtyFlags & 0x02) != 0) {
            drawAnchored(hudSprite, 4, centerX + 17, 10, Graphics.RIGHT | Graphics.VCENTER);

            // the clock blinks during the last 20 seconds
            if (timeLeft > clockBlinkTime || (timeLeft % 1000) < 500) {
                // Digit frames are 0x0f plus the digit, 15 to 24. The colon (frame 14) shows on
                // odd seconds.
                drawAnchored(hudSprite, 0x000f + minutes, centerX + 17 - 2 - 5 - 1 - 5 - 1 - 1 - 1, 10, Graphics.RIGHT | Graphics.VCENTER);
                if ((seconds & 1) > 0) {
                    drawAnchored(hudSprite, 14, centerX + 17 - 2 - 5 - 1 - 5 - 1, 10, Graphics.RIGHT | Graphics.VCENTER);
                }
                drawAnchored(hudSprite, 0x000f + seconds / 10, centerX + 17 - 2 - 5 - 1, 10, Graphics.RIGHT | Graphics.VCENTER);
                drawAnchored(hudSprite, 0x000f + seconds % 10, centerX + 17 - 2, 10, Graphics.RIGHT | Graphics.VCENTER);
            }
        }

        if ((dirtyFlags & 0x04) != 0) {
            drawAnchored(hudSprite, 5, textCenterX + 88 - 7, 10, Graphics.RIGHT | Graphics.VCENTER);

            // Above 99 items, the single frame 0x19 replaces the two digits.
            if (ammoLeft > 99) {
                drawAnchored(hudSprite, 0x0019, textCenterX + 88 - 7 - 3, 10, Graphics.RIGHT | Graphics.VCENTER);
            } else if (weapon != -1) {
                drawAnchored(hudSprite, 0x000f + ammoLeft / 10, textCenterX + 88 - 7 - 2 - 5 - 1, 10, Graphics.RIGHT | Graphics.VCENTER);
                drawAnchored(hudSprite, 0x000f + ammoLeft % 10, textCenterX + 88 - 7 - 2, 10, Graphics.RIGHT | Graphics.VCENTER);
            }
        }

        // In state 13 the flags are kept, so every part is drawn again next frame.
        if (menuMode != 13) { dirtyFlags = 0x00; }
    }

    /**
     * Resets the HUD elements.
     */
    private static void resetHud() {
        // Once the time left is down to this limit, the clock digits blink 500 ms on and 500 ms off.
        clockBlinkTime = 20 * 1000; // 20 seconds
        minutes   = (timeLeft / 1000) / 60;
        seconds   = (timeLeft / 1000) % 60;
        panelSpeed = 1100960;
        panelOffset = -1441792;
        // The bar starts full, and barTimer at 500 means no slide is running.
        barValue  = (maxHealth[difficulty] << 16);
        barPrevValue = (maxHealth[difficulty] << 16);
        barTarget = maxHealth[difficulty];
        barTimer   = 500;
        exitMarkerState   = 1;
        dirtyFlags |= (0x01 | 0x02 | 0x04 | 0x08 | 0x10);
    }

    // ----------------------------------
    //  Character projectiles methods
    // ----------------------------------

    /**
     * Loads the projectiles.
     */
    private static void initProjectiles() throws IOException {
        projectileSprite = loadSprite(229, null, null, false, true);
        projectileFrames = new AnimatedTile[6 + (currentLevel == 3 ? 1 : 0)];
        if (currentLevel == 3) {
            bossProjectileSprite = loadSprite(220, null, null, false, false);
        }
        projectileFrames[0] = AnimatedTile.load(22, 0);
        projectileFrames[1] = AnimatedTile.load(21, 0);
        projectileFrames[2] = AnimatedTile.load(23, 0);
        projectileFrames[3] = AnimatedTile.load(25, 0);
        projectileFrames[4] = AnimatedTile.load(24, 1);
        projectileFrames[5] = AnimatedTile.load(26, 1);
        if (currentLevel == 3) {
            projectileFrames[6] = AnimatedTile.load(181, 1);
        }

        projectileData = new int[8 * 32];
        clearProjectiles();
    }

    /**
     * Unloads the projectiles.
     */
    private static void releaseProjectiles() {
        projectileData = null;
        projectileSprite = null;
        bossProjectileSprite = null;
        projectileFrames = null;
    }

    /**
     * Updates the character projectiles.
     */
    private static void updateProjectiles() {
	for (int slot = projectileData.length - 8 ; slot >= 0 ; slot -= 8) {
	    if (projectileData[slot + 0] < 0) {
		continue;
	    }

	    loadProjectile(slot);

	    // A frame value with the low two bits clear ends the projectile. Its slot becomes the
	    // cursor, so the next spawn reuses it, and this also clears the full marker.
	    if ((projectileFrame & 0x03) == 0) {
		projectileType = -1;
		projectileCursor = slot;
		storeProjectile(slot);

	    }
	    else {
		if (projectileType == 4 || projectileType == 5) {
		    // bouncing projectiles fall under gravity
		    projectileVelY += frameTime * 32296096L >> 16;
		    projectileX += frameTime * projectileVelX >> 16;
		    projectileY += frameTime * projectileVelY >> 16;

		    if (projectileY > projectileLife << 16) {
			projectileY = projectileLife << 16;
			// The projectile is pinned to the ground level kept in life, and its vertical speed is
			// reversed and cut to 5/8. For example, 4000000 becomes -2500000.
			projectileVelY = (-5 * projectileVelY) >> 3;

			// Below 2031616 (31<<16) the bouncing stops: type 4 or 5 becomes 2 or 3 and restarts
			// at frame 1.
			if (Math.abs(projectileVelY) < 2031616) {
			    projectileType -= 2;
			    projectileFrame = 1;
			}
		    }
		}
		else if (currentLevel == 3 && projectileType == 6) {
		    // Type 6 exists only on level 3, where life counts down in ms.
		    if ((projectileLife -= GameBase.frameDelta) <= 0) {
			projectileType = -1;
			projectileCursor = slot;
			storeProjectile(slot);

			continue;
		    }
		}

		projectileFrame = projectileFrames[projectileType].update(projectileFrame, GameBase.frameDelta);
		storeProjectile(slot);
	    }
	}
    }

    /**
     * Draws the character projectiles.
     */
    private static void drawProjectiles() {
	for (int slot = projectileData.length - 8 ; slot >= 0 ; slot -= 8) {

	    if (projectileData[slot + 0] < 0) {
		continue;
	    }

	    loadProjectile(slot);
	    int sx = (projectileX >> 16);
            int sy = (projectileY >> 16) - cameraY;

            // The boss projectile keeps x in screen space; only y follows the camera.
            if (currentLevel != 3 || projectileType != 6) {
                sx = sx - cameraX;
            }

            // Only types 2 to 5 are culled, and only horizontally.
            if( projectileType >= 2 && projectileType <=5 ){
                if( sx < 0 || sx > viewWidth ){
                    continue;
                }
            }

            projectileFrames[projectileType].draw(projectileFrame, currentLevel == 3 && projectileType == 6 ? bossProjectileSprite : projectileSprite, sx, sy, projectileFlip);
	}
    }

    /**
     * Spawns a projectile in the next free slot.
     * @param type the projectile type
     * @param dir the direction the projectile is moving (left = -1; right = 1)
     * @param x the x coordinate
     * @param y the y coordinate
     * @param life the projectile life, or the ground level of bouncing projectiles
     */
    private static void spawnProjectile(int type, int dir, int x, int y, int life) {
        // A cursor equal to the table length means every slot is taken, so the spawn is dropped.
        if (projectileCursor == projectileData.length) {
            return;
        }
        projectileType = type;
        // Flip 4 mirrors the sprite. Type 1 uses the opposite of dir.
        projectileFlip = (type == 1 ? -dir : dir) < 0 ? 4 : 0;
        projectileX = x << 16;
        projectileY = y << 16;
        projectileFrame = 1;
        projectileLife = life;
        if (type == 4 || type == 5) {
            // The factor is negative, so a bouncing projectile flies against dir and starts
            // upward. Other types keep the leftover speeds, which they never read.
            projectileVelX = randomRange(10, 30) * dir * -44016;
            projectileVelY = randomRange(20, 35) * -293552;
        }
        storeProjectile(projectileCursor);

        // look for the next free slot; none left marks the table as full
        int start = projectileCursor;
        do {
            projectileCursor += 8;
            if (projectileCursor == projectileData.length) {
                projectileCursor = 0;
            }
            // Returning to the start means there is no free slot. The start slot was just filled,
            // so the search cannot stop there. The table length must be a multiple of 8.
            if (projectileCursor == start) {
                projectileCursor = projectileData.length;
                return;
            }
        } while (projectileData[projectileCursor + 0] >= 0);
    }

    /**
     * Spawns a projectile whose life is the current play time.
     * @param type the projectile type
     * @param dir the direction the projectile is moving (left = -1; right = 1)
     * @param x the x coordinate
     * @param y the y coordinate
     */
    private static void spawnImpact(int type, int dir, int x, int y) {
	// The current play time becomes the projectile's life.
	spawnProjectile(type, dir, x, y, timeLeft);
    }

    /**
     * Marks every projectile slot as free.
     */
    private static void clearProjectiles() {
	for (int slot = projectileData.length - 8 ; slot >= 0 ; slot -= 8) {
	    projectileData[slot + 0] = -1;
	}

	projectileCursor = 0;
    }

    /**
     * Reads the projectile at the given slot into the local variables.
     */
    private static void loadProjectile(int slot) {
        projectileType = projectileData[slot + 0];
        projectileFlip = projectileData[slot + 1];
        projectileX = projectileData[slot + 2];
        projectileY = projectileData[slot + 3];
        projectileFrame = projectileData[slot + 4];
        projectileLife = projectileData[slot + 5];
        projectileVelX = projectileData[slot + 6];
        projectileVelY = projectileData[slot + 7];
    }

    /**
     * Writes the local projectile variables to the given slot.
     */
    private static void storeProjectile(int slot) {
        projectileData[slot + 0] = projectileType;
        projectileData[slot + 1] = projectileFlip;
        projectileData[slot + 2] = projectileX;
        projectileData[slot + 3] = projectileY;
        projectileData[slot + 4] = projectileFrame;
        projectileData[slot + 5] = projectileLife;
        projectileData[slot + 6] = projectileVelX;
        projectileData[slot + 7] = projectileVelY;
    }

    // ------------------
    //  Platform methods
    // ------------------

    /**
     * Loads the platforms from the map objects 11 and 12.
     */
    private static void initPlatforms() throws IOException {
        // Level 3 loads the sprite even when there are no platforms.
        if (platformCount == 0 && currentLevel != 3) {
            return;
        }
        platformImage = loadSprite(239, null, null, false, false);
        // platformCount must equal the number of objects 11 and 12.
        platformData = new int[platformCount * 2];
        int pos = 0;
        for (int obj = 0; obj < objectTypes.length; obj++) {
            if (objectTypes[obj] == 11) {
                platformData[pos++] = obj << 1;
                platformData[pos++] = 0;
            }
            if (objectTypes[obj] == 12) {
                platformData[pos++] = obj << 1;
                platformData[pos++] = 1;
            }
        }
    }

    /**
     * Unloads the platforms.
     */
    private static void releasePlatforms() {
        platformImage = null;
        platformData = null;
        platformCount = 0;
    }

    /**
     * Draws the visible platforms.
     */
    private static void drawPlatforms() {
        for (int i = 0; i < platformCount; i++) {
            // Kind-1 platforms are not drawn but still collide in checkPlatformCollision.
            if (platformData[i * 2 + 1] != 1) {
                loadPlatform(i);
                if (platformRight >= cameraX && platformLeft <= cameraRightEdge) {
                    // The one-pixel nudge affects only this draw; loadPlatform reads y again.
                    if (platformY > 118) {
                        platformY++;
                    }
                    drawAnchored(platformImage, 2, platformX - cameraX, platformY - cameraY, Graphics.HCENTER | Graphics.BOTTOM);
                }
            }
        }
    }

    /**
     * Loads the position and horizontal extent of the given platform.
     */
    private static void loadPlatform(int index) {
        int idx = platformData[index * 2];
        platformX = mapCoords[idx++];
        platformY = mapCoords[idx];
        // Each platform spans 13 px either side of its x, 26 px in all.
        platformLeft = -13;
        platformRight = 13;
        platformLeft += platformX;
        platformRight += platformX;
    }

    // ------------------
    //  Token methods
    // ------------------

    /**
     * Loads the tokens from the map objects 96 to 99.
     */
    private static void initTokens() throws IOException {
        // tokenCount must equal the number of objects 96 to 99.
        tokenData = new int[tokenCount * 2];
        byte[] frames = {tokenFrameMap[1], tokenFrameMap[2], tokenFrameMap[3]};
        byte[] offsets = {0, 0, 0};
        tokenSpriteAlt = loadSprite(223, null, null, false, false);
        tokenSprite = loadSprite(230, frames, offsets, false, false);
        int pos = 0;
        for (int obj = 0; obj < objectTypes.length; obj++) {
            if (objectTypes[obj] == 96) {
                tokenData[pos++] = 0;
                tokenData[pos++] = obj << 1;
            } else if (objectTypes[obj] == 97) {
                tokenData[pos++] = 1;
                tokenData[pos++] = obj << 1;
            } else if (objectTypes[obj] == 98) {
                tokenData[pos++] = 2;
                tokenData[pos++] = obj << 1;
            } else if (objectTypes[obj] == 99) {
                tokenData[pos++] = 3;
                tokenData[pos++] = obj << 1;
            }
        }
    }

    /**
     * Unloads the tokens.
     */
    private static void releaseTokens() {
        tokenSpriteAlt = null;
        tokenSprite = null;
        tokenData = null;
        tokenCount = 0;
    }

    /**
     * Draws the visible tokens.
     */
    private static void drawTokens() {
        for (int i = 0; i < tokenCount; i++) {
            int off = i * 2;
            loadTokenBounds(i);
            if (tokenRight >= cameraX && tokenLeft <= cameraRightEdge && tokenTop <= cameraBottomEdge && tokenBottom >= cameraY) {
                int idx = tokenData[off + 1];
                // Kind 0 uses tokenSpriteAlt and kinds 1-3 use tokenSprite; tokenFrameMap picks
                // the frame.
                switch (tokenKindMap[tokenData[off]]) {
                    case 0:
                        drawAnchored(tokenSpriteAlt, tokenFrameMap[tokenData[off]], mapCoords[idx] - cameraX, mapCoords[idx + 1] - cameraY, Graphics.HCENTER | Graphics.BOTTOM);
                        break;
                    case 1:
                        drawAnchored(tokenSprite, tokenFrameMap[tokenData[off]], mapCoords[idx] - cameraX, mapCoords[idx + 1] - cameraY, Graphics.HCENTER | Graphics.BOTTOM);
                        break;
                    default:
                        break;
                }
            }
        }
    }

   private static void loadTokenBounds(int token)
   {
      int i = token * 2;
      int frameOfs = tokenData[i + 1];
      tokenX = mapCoords[frameOfs++];
      tokenY = mapCoords[frameOfs];
      int boundsId = (tokenData[i] << 2);
      tokenLeft = tokenHitBoxes[boundsId];
      tokenRight = tokenHitBoxes[boundsId + 1];
      tokenTop = tokenHitBoxes[boundsId + 2];
      tokenBottom = tokenHitBoxes[boundsId + 3];
      tokenLeft += tokenX;
      tokenRight += tokenX;
      tokenTop += tokenY;
      tokenBottom += tokenY;
   }

   private static void initBarrels() throws IOException
   {
      barrelImage = loadSprite(BARREL_SPRITE_ID, null, null, false, false);
      barrelData = new int[barrelCount * 7];
      spawnBarrels();
      if (kickableCount > 0)
      {
         barrelFrames = AnimatedTile.load(3, 0);
         flyingBarrelFrames = AnimatedTile.load(2, 1);
      }
   }

   private static void releaseBarrels()
   {
      barrelImage = null;
      barrelData = null;
      barrelCount = 0;
      barrelFrames = null;
      flyingBarrelFrames = null;
   }

   private static void updateBarrels()
   {
      for (int i = 0; i < barrelData.length; i += 7)
      {
         if (barrelData[i + 3] != 0)
         {
            // Update animation
            if (barrelData[i + 3] == 2)
            {
               barrelData[i + 6] =
                  flyingBarrelFrames.update(barrelData[i + 6], frameDelta);
               // frameTime is a long, so this product is computed in 64 bits and cannot
               // overflow before the shift. Element 4 holds x with 16 fraction bits, and element 1
               // gets its integer part next.
               barrelData[i + 4] += (int)(barrelData[i + 5] * frameTime >> 16);
               barrelData[i + 1] = barrelData[i + 4] >> 16;

               // Check if need to delete sprite - outside visible area
               if (barrelData[i + 1] > cameraRightEdge + 36
               || barrelData[i + 1] < cameraX - 36)
               {
                  barrelData[i + 3] = 0;
                  continue;
               }

               // Check hits against entities
               checkBarrelHits(i);
            }
            // The box is reloaded here because checkBarrelHits may have left other sprites' bounds
            // in the shared fields.
            loadBarrelBounds(i);

            for (int j = 0; j < explosionData.length; j += 4)
            {
               if (explosionData[j] != 0)
               {
                  if (barrelRight < cameraX
                  || barrelLeft > cameraRightEdge
                  || barrelTop > cameraBottomEdge
                  || barrelBottom < cameraY)
                     continue;
                  computeExplosionBox(j);
                  if (barrelLeft > explosionRight
                  || barrelRight < explosionLeft
                  || barrelTop > explosionBottom
                  || barrelBottom < explosionTop)
                     continue;
                  // Animation states keep the frame index above the two low status bits: state 13
                  // (binary 1101) is frame 3.
                  int typeBits = (explosionData[j + 3] & 0xFFFC) >>> 2;
                  if (typeBits >= 1 && typeBits <= 3)
                  {
                     barrelData[i + 3] = 0;
                     // The new explosion snaps to one of two ground rows: y 106 when the barrel base
                     // is at or above row 106, otherwise y 224.
                     int spawnY =
                        barrelY <= 106 ? 106 : 224;
                     spawnExplosion(barrelX, spawnY);
                  }
               }
            }
         }
      }
   }

   /**
    * Kicked barrels (state 2) are held back and drawn after the rest, so they appear on top.
    */
   private static void drawBarrels()
   {
      int count = 0;
      for (int i = 0; i < barrelData.length; i += 7)
      {
         if (barrelData[i + 3] == 0)
            continue;
         loadBarrelBounds(i);
         if (barrelRight < cameraX
         || barrelLeft > cameraRightEdge
         || barrelTop > cameraBottomEdge
         || barrelBottom < cameraY)
            continue;
         if (barrelData[i + 3] == 2)
         {
            // pendingIndices has five entries, so no more than five kicked barrels can be visible
            // in one pass.
            pendingIndices[count++] = i;
         }
         else
         {
            drawBarrel(i);
         }
      }
      for (int i = 0; i < count; i++)
      {
         drawBarrel(pendingIndices[i]);
      }
   }

   private static void drawBarrel(int index)
   {
      int x = barrelData[index + 1] - cameraX;
      int y = barrelData[index + 2] - cameraY;
      if (barrelData[index + 0] == 1)
      {
         drawAnchored(barrelImage, 1, x, y, Graphics.HCENTER | Graphics.BOTTOM);
         return;
      }
      if (barrelData[index + 3] == 2)
      {
         flyingBarrelFrames.draw(
            barrelData[index + 6],
            barrelImage,
            x, y, 0);
         return;
      }
      barrelFrames.draw(
         barrelData[index + 6],
         barrelImage,
         x, y, 0);
   }

   /**
    * Each map object of type 9 becomes kind 0 and each of type 8 becomes kind 1, seven ints apiece
    * in map order. barrelCount must be at least the number of such objects.
    */
   private static void spawnBarrels()
   {
      int count = 0;
      kickableCount = 0;
      for (int i = 0; i < objectTypes.length; i++)
      {
         int pos = i << 1;
         if (objectTypes[i] == 9)
         {
            barrelData[count++] = 0;
            barrelData[count++] = mapCoords[pos];
            barrelData[count++] = mapCoords[pos + 1];
            barrelData[count++] = 1;
            barrelData[count++] = mapCoords[pos] << 16;
            barrelData[count++] = 0;
            barrelData[count++] = 1;
            kickableCount++;
         }
         else if (objectTypes[i] == 8)
         {
            barrelData[count++] = 1;
            barrelData[count++] = mapCoords[pos];
            barrelData[count++] = mapCoords[pos + 1];
            barrelData[count++] = 1;
            // Kind 1 leaves fixed-point x, velocity and frame at the zeros of the fresh array.
            count += 3;
         }
      }
   }

   /**
    * barrelHitBoxes has four entries per kind: left, right, top, bottom relative to the base point.
    * For kind 0 at (100, 50) the box is 90..110 by 26..50.
    */
   private static void loadBarrelBounds(int index)
   {
      int offset = barrelData[index++] << 2;
      barrelX = barrelData[index++];
      barrelY = barrelData[index];
      barrelLeft = barrelHitBoxes[offset++] + barrelX;
      barrelRight = barrelHitBoxes[offset++] + barrelX;
      barrelTop = barrelHitBoxes[offset++] + barrelY;
      barrelBottom = barrelHitBoxes[offset] + barrelY;
   }

   /**
    * Only an idle barrel (state 1) at a valid seven-int boundary can be kicked; anything else is
    * ignored.
    */
   private static void kickBarrel(int index, int direction, boolean lowKick)
   {
      if (index < 0
      || index > barrelData.length - 7
      || barrelData[index + 3] != 1)
         return;
      barrelData[index + 3] = 2;
      // The velocity uses 16 fraction bits: 6973008 / 65536 is about 106.4 per unit of
      // frameTime before the shift in the update.
      barrelData[index + 5] = direction * 6973008;
      if (direction > 0)
         barrelData[index + 6] = 1;
      else
         barrelData[index + 6] = flyingBarrelFrames.backwardStart();
      // The launch effect is placed half a sheet frame ahead in the kick direction, and a
      // quarter or three quarters of the frame height above the base.
      int x = barrelData[index + 1]
         + direction
         * (barrelImage.getFrameWidth(0) / 2);
      int y;
      if (lowKick)
         y = barrelData[index + 2]
             - barrelImage.getFrameHeight(0) / 4;
      else
         y = barrelData[index + 2]
             - 3 * barrelImage.getFrameHeight(0) / 4;
      spawnImpact(0, direction, x, y);
   }

   /**
    * Returns the barrelData offset of the closest idle kind 0 sprite that overlaps the player
    * bounds and lies strictly ahead, or -1.
    */
   private static int findKickableBarrel()
   {
      int best = -1;
      int bestDist = Integer.MAX_VALUE;
      if (barrelCount > 0)
      {
         refreshBounds();
         for (int i = 0; i < barrelData.length; i += 7)
         {
            if (barrelData[i + 0] != 0)
               continue;
            if (barrelData[i + 3] != 1)
               continue;
            loadBarrelBounds(i);
            if (barrelRight >= boundLeft
            && barrelLeft <= boundRight
            && barrelTop <= bottomBound
            && barrelBottom >= boundTop)
            {
               // Distance is measured along facingDir: facingDir -1 with the barrel at 80
               // and the player at 100 gives 20. Zero or negative means level or behind.
               int dist = (barrelData[i + 1] - playerX) * facingDir;
               if (dist <= 0)
                  continue;
               if (dist < bestDist)
               {
                  bestDist = dist;
                  best = i;
               }
            }
         }
      }
      return best;
   }

   private static void checkBarrelHits(int barrel)
   {
      loadBarrelBounds(barrel);
      // slotsEnd counts ints, so slots are walked from the last 28-int block down to offset 0.
      entitySlot = slotsEnd - 28;
      while (entitySlot >= 0)
      {
         int type;
         // Types 0, 7 and 8 are never hit. In currentLevel 3, entities whose element 26 is positive
         // are also skipped.
         if ((type = entityData[entitySlot + 1]) != 0
         && type != 8
         && type != 7
         && (currentLevel != 3 || entityData[entitySlot + 26] <= 0))
         {
            loadState();
            computeEntityBox();
            if (barrelRight < entityLeft
            || barrelLeft > entityRight
            || barrelTop > entityBottom
            || barrelBottom < entityTop)
            {
               // A miss moves on without saveState, because nothing was changed.
               entitySlot -= 28;
               continue;
            }
            int y = barrelBottom - barrelHitBoxes[3] / 2;
            // side is the barrel's travel direction. The entity is turned to face against it
            // unless it already does.
            int side = barrelData[barrel + 5] > 0 ? 1 : -1;
            boolean away = side * entityDir < 0;
            if (!away)
               entityDir = -entityDir;
            int frameIdx = (entityAnimPhase & 0xFFFC) >> 2;
            // Type 4 in these states and frame ranges only shows a single effect, and takes no
            // energy loss or knockback.
            if (entityKind == 4
            && (entityState == 1
                || entityState == 3
                || entityState == 5
                   && (frameIdx < 3
                   || frameIdx > 8)
                || entityState == 6
                   && (frameIdx < 3
                   || frameIdx > 18)))
            {
               spawnImpact(
                  0,
                  side,
                  entityX + 16 * entityDir,
                  y);
            }
            else
            {
               spawnImpact(
                  1,
                  side,
                  entityX + -8 * entityDir,
                  y);
               spawnImpact(
                  0,
                  side,
                  entityX + 8 * entityDir,
                  y);
               consumeEnergy(1);
               // Knockback is 112 << 16 away from the facing direction and 112 << 16 upward.
               // entityInvulnerableTime is set only on levels 7 and 3.
               entityVelX = 112 * (65536 * -entityDir);
               entityVelY = -112 * 65536;
               if (currentLevel == 7)
                  entityInvulnerableTime = 3000;
               else if (currentLevel == 3)
                  entityInvulnerableTime = 1500;
               entityState = 7;
               entityStateTime = 0;
               entityAnimPhase = 1;
               // Restarts at the seventh animation in that type's block.
               entityAnimId =
                  animBase[entityKind]
                  + 7
                  - 1;
            }
            saveState();
         }
         entitySlot -= 28;
      }
   }

   private static void initExplosions() throws IOException
   {
      explosionImage = loadSprite(EXPLOSION_SPRITE_ID, null, null, false, false);
      explosionFrames = AnimatedTile.load(20, 0);
      // There are 20 explosion slots of four ints: active, x, y, animation state.
      explosionData = new int[80];
      int k = 0;
      for (int i = 0; i < 20; i++)
      {
         explosionData[k++] = 0;
         explosionData[k++] = 0;
         explosionData[k++] = 0;
         explosionData[k++] = 0;
      }
   }

   private static void clearExplosions()
   {
      // Only the active flag is cleared. Position and animation are overwritten by spawnExplosion on
      // reuse.
      for (int i = 0; i < 20; i++)
         explosionData[i * 4] = 0;
   }

   private static void releaseExplosions()
   {
      explosionData = null;
      explosionImage = null;
      explosionFrames = null;
   }

   private static void updateExplosions()
   {
      int any = 0;
      for (int i = 0; i < 20; i++)
      {
         int base = i * 4;
         if (explosionData[base] == 0)
            continue;
         // Status bits 0 mean the animation has ended. The slot is freed, and bit i is dropped
         // from explosionHitMask and from every entity's element 19. Those masks are indexed by
         // explosion slot, which the 20-slot limit keeps within an int.
         if ((explosionData[base + 3] & 3) == 0)
         {
            explosionData[base] = 0;
            explosionHitMask &= ~(1 << i);
            for (int k = 0; k < slotsEnd; k += 28)
            {
               entityData[k + 19] &= ~(1 << i);
            }
         }
         else
         {
            explosionData[base + 3] =
               explosionFrames.update(
                  explosionData[base + 3],
                  frameDelta);
            // Only explosions in frames 0..3 that overlap the camera horizontally set cameraShaking.
            if ((explosionData[base + 3] & 0xFFFC) >> 2
                <= 3)
            {
               computeExplosionBox(base);
               if (explosionLeft < cameraRightEdge
               && explosionRight > cameraX)
                  any = 1;
            }
         }
      }
      if (any != 0)
         cameraShaking = true;
      else
         cameraShaking = false;
   }

   private static void drawExplosions()
   {
      for (int i = 0; i < 20; i++)
      {
         int base = i * 4;
         if (explosionData[base] == 0)
            continue;
         computeExplosionBox(base);
         if (explosionRight < cameraX)
            continue;
         if (explosionLeft > cameraRightEdge)
            continue;
         if (explosionTop > cameraBottomEdge)
            continue;
         if (explosionBottom < cameraY)
            continue;
         int x = explosionData[base + 1];
         int y = explosionData[base + 2];
         int dx = x - cameraX;
         int dy = y - cameraY;
         explosionFrames.draw(
            explosionData[base + 3],
            explosionImage,
            dx, dy, 0);
      }
   }

   private static void spawnExplosion(int x, int y)
   {
      int slot = 0;
      // When all 20 slots are busy, the spawn is dropped silently.
      while (explosionData[slot] != 0)
      {
         slot += 4;
         if (slot >= 80)
            return;
      }
      explosionData[slot] = 1;
      explosionData[slot + 1] = x;
      explosionData[slot + 2] = y;
      explosionData[slot + 3] = 1;
      computeExplosionBox(slot);
      // The 300 ms vibration is queued only for explosions spawned within the horizontal view.
      if (explosionLeft > cameraRightEdge || explosionRight < cameraX)
         return;
      queueVibration(300);
   }

   private static void computeExplosionBox(int index)
   {
      int x = explosionData[index + 1];
      int y = explosionData[index + 2];
      // The box is 30 wide and 50 tall, anchored at bottom centre: (100, 224) gives 85..115 by
      // 174..224.
      explosionLeft = x - 15;
      explosionRight = x + 15;
      explosionTop = y - 50;
      explosionBottom = y + 0;
   }

   private static void initDoors() throws IOException
   {
      if (doorCount == 0)
         return;
      doorImage = loadSprite(DOOR_SPRITE_ID, null, null, false, false);
      doorFrames = AnimatedTile.load(17, 0);
      doorBackFrames = AnimatedTile.load(18, 1);
      // Each door has three ints: source, index, animation state. Source 0 is a type 10 map object
      // with index i*2 into mapCoords. Sources 1 and 2 are columns 0-1 and 2-3 of one paths
      // row. So doorCount must equal the type 10 count plus twice the number of rows.
      doorData = new int[doorCount * 3];
      int k = 0;
      for (int i = 0; i < objectTypes.length; i++)
      {
         if (objectTypes[i] == 10)
         {
            doorData[k++] = 0;
            doorData[k++] = i * 2;
            doorData[k++] = 0;
         }
      }
      for (int i = 0; i < paths.length; i++)
      {
         doorData[k++] = 1;
         doorData[k++] = i;
         doorData[k++] = 0;
         doorData[k++] = 2;
         doorData[k++] = i;
         doorData[k++] = 0;
      }
   }

   private static void resetDoors()
   {
      // doorData exists only when initDoors found doors.
      if (doorData == null)
         return;
      for (int i = 2; i < doorData.length; i += 3)
         doorData[i] = 0;
   }

   private static void releaseDoors()
   {
      doorImage = null;
      doorData = null;
      doorFrames = null;
      doorBackFrames = null;
      doorCount = 0;
   }

   private static void updateDoors()
   {
      if (doorCount == 0)
         return;
      for (int i = 0; i < doorData.length; i += 3)
      {
         int k = i + 2;
         // An ended animation keeps its status bits, but its frame bits are cleared.
         if ((doorData[k] & 3) == 0)
         {
            doorData[k] &= ~0xFFFC;
            continue;
         }
         // doorBackState is shared by all doors and is advanced once per animating door.
         doorBackState =
            doorBackFrames.update(
               doorBackState,
               frameDelta);
         doorData[k] =
            doorFrames.update(
               doorData[k],
               frameDelta);
      }
   }

   private static void drawDoors()
   {
      for (int i = 0; i < doorCount; i++)
      {
         computeDoorBox(i);
         if (doorRight < cameraX)
            continue;
         // The right-hand cull allows for the platformImage frame drawn at doorLeft - 6.
         if (doorLeft - 6 - platformImage.getFrameWidth(0)
          > cameraRightEdge)
            continue;
         if (doorBottom < cameraY)
            continue;
         if (doorTop > cameraBottomEdge)
            continue;
         doorBackFrames.draw(
            doorBackState,
            doorImage,
            doorX - cameraX,
            doorY - cameraY,
            0);
         int stage = (doorData[i * 3 + 2] & 0xFFFC) >> 2;
         // The player is drawn between the door's back layer and its front. During playerState 14 this
         // happens from stage 3 onward, and during playerState 16 before it.
         if (playerState == 14 && doorIndex == i && stage > 2)
            drawPlayer();
         if (playerState == 16 && doorIndex == i && stage < 3)
            drawPlayer();
         doorFrames.draw(
            doorData[i * 3 + 2],
            doorImage,
            doorX - cameraX,
            doorY - cameraY,
            0);
         // Only path doors (source 1 or 2) get the platformImage frame (sheet 239). Its frame is 0
         // when doorY is over 118, otherwise 1.
         if (doorData[i * 3] != 0)
         {
            int flip = 1;
            if (doorY > 118)
               flip = 0;
            drawAnchored(
               platformImage,
               flip,
               doorLeft - 6 - cameraX,
               doorTop + 19 - cameraY,
               Graphics.TOP | Graphics.RIGHT);
         }
      }
   }

   /**
    * Restarts the first door that is horizontally on screen and overlaps the player bounds, and
    * returns its index or -1.
    */
   private static int openDoorAtPlayer()
   {
      int found = -1;
      refreshBounds();
      for (int i = 0; i < doorCount; i++)
      {
         computeDoorBox(i);
         if (doorRight >= cameraX
         && doorLeft <= cameraRightEdge
         && doorLeft <= boundRight
         && doorRight >= boundLeft
         && doorTop <= bottomBound
         && doorBottom >= boundTop)
         {
            doorData[i * 3 + 2] = 1;
            doorBackState = 1;
            found = i;
            break;
         }
      }
      return found;
   }

   private static void exitDoor(int door)
   {
      doorData[door * 3 + 2] = 1;
      doorBackState = 1;
      for (int k = 0; k < slotsEnd; k += 28)
      {
         if (entityData[k + 1] != 0
         && entityData[k + 1] != 8)
         {
            computeDoorBox(door);
            entitySlot = k;
            loadState();
            computeEntityBox();
            if (doorLeft > entityRight
            || doorRight < entityLeft
            || doorTop > entityBottom
            || doorBottom < entityTop)
               saveState();
            else
            {
               // The entity is turned to face the door, and then pushed opposite that facing.
               // 5871936 / 65536 is about 89.6 in whole units.
               if (entityDir == 1 && entityX >= doorX
               || entityDir == -1 && entityX <= doorX)
                  entityDir = -entityDir;
               consumeEnergy(1);
               entityVelX = 5871936 * -entityDir;
               entityState = 7;
               entityStateTime = 0;
               entityAnimPhase = 1;
               entityAnimId =
                  animBase[entityKind]
                  + 7
                  - 1;
               saveState();
            }
         }
      }
   }

   private static void computeDoorBox(int door)
   {
      switch (doorData[door * 3 + 0])
      {
         case 0:
            {
               int k = doorData[door * 3 + 1];
               doorX = mapCoords[k++];
               doorY = mapCoords[k];
            }
            break;
         case 1:
            {
               int k = doorData[door * 3 + 1];
               doorX = paths[k][0];
               doorY = paths[k][1];
            }
            break;
         case 2:
            {
               int k = doorData[door * 3 + 1];
               doorX = paths[k][2];
               doorY = paths[k][3];
            }
            break;
      }
      // Door boxes are 34 wide and 52 tall, anchored at bottom centre.
      doorLeft = -17;
      doorRight = 17;
      doorTop = -52;
      doorBottom = 0;
      doorLeft += doorX;
      doorRight += doorX;
      doorTop += doorY;
      doorBottom += doorY;
   }

   private static void initPickups() throws IOException
   {
      pickupSprite = loadSprite(PICKUP_SPRITE_ID, null, null, false, false);
      // pickupAnims is indexed by pickup kind 0..5.
      pickupAnims = new AnimatedTile[6];
      pickupAnims[0] = AnimatedTile.load(6, 1);
      pickupAnims[1] = AnimatedTile.load(8, 1);
      pickupAnims[2] = AnimatedTile.load(7, 1);
      pickupAnims[3] = AnimatedTile.load(5, 1);
      pickupAnims[4] = AnimatedTile.load(9, 1);
      pickupAnims[5] = AnimatedTile.load(10, 1);
      pickupData = new int[pickupCount * 3];
      // Four dropped-item slots of seven ints each.
      dropData = new int[7 * 4];
      resetPickups();
   }

   private static void releasePickups()
   {
      pickupSprite = null;
      pickupAnims = null;
      pickupData = null;
      dropData = null;
      pickupCount = 0;
   }

   private static void updatePickups()
   {
      for (int i = 0; i < pickupCount; i++)
      {
         // pickupBase selects the pickup's three-int block in pickupData.
         pickupBase = i * 3;
         loadPickup();
         if (pickupKind == -1)
            continue;
         computePickupBox(pickupKind);
         if (pickupRight > cameraX
         && pickupLeft < cameraRightEdge
         && pickupBottom > cameraY
         && pickupTop < cameraBottomEdge)
         {
            pickupAnimState =
               pickupAnims[pickupKind].update(
                  pickupAnimState,
                  frameDelta);
            storePickup();
         }
      }
      for (int i = 0; i < 4; i++)
      {
         // dropBase is set before each restore/save pair.
         dropBase = i * 7;
         loadDrop();
         if (dropKind == -1)
            continue;
         // Lifetime starts at 3000 in dropWeapon and counts down by frameDelta. At zero the slot is
         // marked free, though this pass still finishes.
         dropLife -= frameDelta;
         if (dropLife <= 0)
            dropKind = -1;
         // dropVelY is vertical velocity and dropYFixed is y, both with 16 fraction bits. The constant
         // adds gravity per frameTime.
         dropVelY += (int)(frameTime * 32296096L >> 16);
         dropYFixed += (int)(frameTime * dropVelY >> 16);
         dropY = dropYFixed >> 16;
         // On reaching the ground row, the item rebounds at three quarters of its speed. A rebound
         // under 31 << 16 (2031616) stops it: 4000000 becomes -3000000, and 2000000 becomes 0.
         if (dropY > dropGroundY)
         {
            dropY = dropGroundY;
            dropYFixed = dropGroundY << 16;
            dropVelY = -3 * dropVelY / 4;
            if (Math.abs(dropVelY) < 2031616)
               dropVelY = 0;
         }
         storeDrop();
      }
   }

   private static void drawPickups()
   {
      for (int i = 0; i < pickupCount; i++)
      {
         pickupBase = i * 3;
         loadPickup();
         if (pickupKind == -1)
            continue;
         computePickupBox(pickupKind);
         if (pickupRight > cameraX
         && pickupLeft < cameraRightEdge
         && pickupBottom > cameraY
         && pickupTop < cameraBottomEdge)
         {
            pickupAnims[pickupKind].draw(
               pickupAnimState,
               pickupSprite,
               mapCoords[pickupPos] - cameraX,
               mapCoords[pickupPos + 1] - cameraY,
               0);
         }
      }
      for (int i = 0; i < 4; i++)
      {
         dropBase = i * 7;
         loadDrop();
         if (dropKind == -1)
            continue;
         computePickupBoxAtPlayer(dropKind);
         // blinks during the last part of its lifetime
         if (pickupRight > cameraX
         && pickupLeft < cameraRightEdge
         && pickupBottom > cameraY
         && pickupTop < cameraBottomEdge
         && (dropLife > 2500
            || dropLife % 360 < 180))
            drawAnchored(
               pickupSprite,
               dropKind - 2,
               dropX - cameraX,
               dropY - cameraY,
               Graphics.HCENTER | Graphics.BOTTOM);
      }
   }

   private static void dropWeapon()
   {
      int slot;
      // Free slots have -1 first. If all four are taken, slot 0 is overwritten.
      for (slot = 0; slot < 4 && dropData[slot * 7 + 0] != -1; slot++)
      {
      }
      if (slot >= 4)
         slot = 0;
      dropBase = slot * 7;
      loadDrop();
      // The stored kind is offset by 2, and drawPickups subtracts it again to get the image frame.
      dropKind = weapon + 2;
      dropGroundY = groundY;
      // The drop is placed 6 pixels ahead of the player.
      dropX = playerX + (facingDir < 0 ? -12 : 12) / 2;
      // y has 16 fraction bits: it starts 19 units above the player when playerState is 9, otherwise
      // 30 above.
      dropYFixed = posYFixed + (playerState == 9 ? -19 * 65536 : -30 * 65536);
      dropVelY = 0;
      dropLife = 3000;
      storeDrop();
   }

   private static void resetPickups()
   {
      dropKind = -1;
      int k = 0;
      // Objects 240..245 map to pickup kinds 1, 0, 2, 3, 4, 5. Each pickup stores kind, animation
      // state 1 and its mapCoords offset, so pickupCount must match the number of these objects.
      for (int i = 0; i < objectTypes.length; i++)
      {
         if (objectTypes[i] == 240)
         {
            pickupData[k++] = 1;
            pickupData[k++] = 1;
            pickupData[k++] = i << 1;
         }
         else if (objectTypes[i] == 241)
         {
            pickupData[k++] = 0;
            pickupData[k++] = 1;
            pickupData[k++] = i << 1;
         }
         else if (objectTypes[i] == 242)
         {
            pickupData[k++] = 2;
            pickupData[k++] = 1;
            pickupData[k++] = i << 1;
         }
         else if (objectTypes[i] == 243)
         {
            pickupData[k++] = 3;
            pickupData[k++] = 1;
            pickupData[k++] = i << 1;
         }
         else if (objectTypes[i] == 244)
         {
            pickupData[k++] = 4;
            pickupData[k++] = 1;
            pickupData[k++] = i << 1;
         }
         else if (objectTypes[i] == 245)
         {
            pickupData[k++] = 5;
            pickupData[k++] = 1;
            pickupData[k++] = i << 1;
         }
      }
      for (int i = 0; i < 4; i++)
      {
         dropBase = i * 7;
         dropKind = -1;
         dropGroundY = 0;
         dropX = 0;
         dropY = 0;
         dropLife = 0;
         dropYFixed = 0;
         dropVelY = 0;
         storeDrop();
      }
   }

   private static void computePickupBox(int type)
   {
      // pickupBoxOffsets has four entries per type: left, right, top, bottom.
      int offset = type << 2;
      pickupLeft = mapCoords[pickupPos]
         + pickupBoxOffsets[offset + 0];
      pickupRight = mapCoords[pickupPos]
         + pickupBoxOffsets[offset + 1];
      pickupTop = mapCoords[pickupPos + 1]
         + pickupBoxOffsets[offset + 2];
      pickupBottom = mapCoords[pickupPos + 1]
         + pickupBoxOffsets[offset + 3];
   }

   private static void storePickup()
   {
      pickupData[pickupBase + 1] = pickupAnimState;
      pickupData[pickupBase + 0] = pickupKind;
   }

    private static void loadPickup() {
        pickupAnimState = pickupData[pickupBase + 1];
        pickupKind = pickupData[pickupBase + 0];
        pickupPos = pickupData[pickupBase + 2];
    }

    private static void storeDrop() {
        // The seven values per slot are stored in the same order that loadDrop reads them
        // back, so the two methods must change together.
        dropData[dropBase + 0] = dropKind;
        dropData[dropBase + 1] = dropGroundY;
        dropData[dropBase + 2] = dropX;
        dropData[dropBase + 3] = dropY;
        dropData[dropBase + 4] = dropLife;
        dropData[dropBase + 5] = dropYFixed;
        dropData[dropBase + 6] = dropVelY;
    }

    private static void loadDrop() {
        dropKind = dropData[dropBase + 0];
        dropGroundY = dropData[dropBase + 1];
        dropX = dropData[dropBase + 2];
        dropY = dropData[dropBase + 3];
        dropLife = dropData[dropBase + 4];
        dropYFixed = dropData[dropBase + 5];
        dropVelY = dropData[dropBase + 6];
    }

    private static void computePickupBoxAtPlayer(int boxKind) {
        // Each type owns four offsets in pickupBoxOffsets: left, right, top, bottom. For boxKind = 1,
        // j = 4 gives a box from playerX - 5 to playerX + 5 and from playerY - 7 to playerY. The table
        // has six groups, so boxKind must be 0..5.
        int j = boxKind << 2;
        pickupLeft = playerX + pickupBoxOffsets[j + 0];
        pickupRight = playerX + pickupBoxOffsets[j + 1];
        pickupTop = playerY + pickupBoxOffsets[j + 2];
        pickupBottom = playerY + pickupBoxOffsets[j + 3];
    }

    private static void loadPageAssets(int i) throws IOException {
        if (pageAssets == null) {
            pageAssets = new Sprite[pageSheetIds.length];
        }
        if (pageSprites == null) {
            pageSprites = new AnimatedTile[pageAnimIds.length];
        }
        // A negative entry in a pageLinks row means the item has no sprite and loads nothing.
        // Sheets and sprites are loaded only on first use and are shared by every page that names
        // them.
        int[] links = pageLinks[i];
        for (int j = 0; j < links.length; j++) {
            int spriteId;
            if ((spriteId = links[j]) >= 0) {
                int assetSlot = pageSlotMap[spriteId];
                if (pageAssets[assetSlot] == null) {
                    pageAssets[assetSlot] = loadSprite(pageSheetIds[assetSlot], null, null, false, false);
                }
                if (pageSprites[spriteId] == null) {
                    pageSprites[spriteId] = AnimatedTile.load(pageAnimIds[spriteId], 1);
                }
            }
        }

    }

    private static void buildPageIndex() throws IOException {
        // triggerCount must equal the number of objectTypes entries in 112..159, or the store
        // below runs past the array.
        triggerObjects = new int[triggerCount];
        int i = 0;
        for (int j = 0; j < objectTypes.length; j++) {
            int objType;
            if ((objType = objectTypes[j]) >= 112 && objType <= 159) {
                triggerObjects[i++] = j;
                loadPageAssets(objType - 112);
            }
        }

    }

    private static void clearPageCaches() {
        pageAssets = null;
        pageSprites = null;
        triggerObjects = null;
        // triggerCount is zeroed here, so it must be counted again before buildPageIndex runs.
        triggerCount = 0;
    }

    private static void showHint(int hintIndex) {
        String[] hintTitles = null;
        String[] hintTexts = null;
        switch (hintIndex) {
            case 3:
                hintTitles = (new String[]{
                            getString(87)
                        });
                hintTexts = (new String[]{
                            getString(15)
                        });
                break;

            case 4:
                hintTitles = (new String[]{
                            getString(87)
                        });
                hintTexts = (new String[]{
                            getString(16)
                        });
                break;

            case 5:
                hintTitles = (new String[]{
                            getString(87)
                        });
                hintTexts = (new String[]{
                            getString(17)
                        });
                break;

            case 6:
                hintTitles = (new String[]{
                            getString(87)
                        });
                hintTexts = (new String[]{
                            getString(39)
                        });
                break;

            case 7:
                hintTitles = (new String[]{
                            getString(87)
                        });
                hintTexts = (new String[]{
                            getString(40)
                        });
                break;

            case 8:
                hintTitles = (new String[]{
                            getString(87), getString(89), getString(87)
                        });
                hintTexts = (new String[]{
                            getString(41), getString(44), getString(42)
                        });
                break;

            case 9:
                hintTitles = (new String[]{
                            getString(87)
                        });
                hintTexts = (new String[]{
                            getString(43)
                        });
                break;

            case 11:
                hintTitles = (new String[]{
                            getString(87)
                        });
                hintTexts = (new String[]{
                            getString(18)
                        });
                break;

            case 12:
                hintTitles = (new String[]{
                            getString(87)
                        });
                hintTexts = (new String[]{
                            getString(19)
                        });
                break;

            case 13:
                hintTitles = (new String[]{
                            getString(91), getString(87), getString(91), getString(87), getString(91), getString(87), getString(91)
                        });
                hintTexts = (new String[]{
                            getString(23), getString(20), getString(24), getString(21), getString(25), getString(22), getString(26)
                        });
                break;

            case 17:
                hintTitles = (new String[]{
                            getString(91), getString(87), getString(91), getString(87), getString(91), getString(87)
                        });
                hintTexts = (new String[]{
                            getString(34), getString(27), getString(35), getString(28), getString(36), getString(29)
                        });
                break;

            case 18:
                hintTitles = (new String[]{
                            getString(92), getString(87), getString(92), getString(87)
                        });
                hintTexts = (new String[]{
                            getString(37), getString(30), getString(38), getString(31)
                        });
                break;

            case 19:
                hintTitles = (new String[]{
                            getString(87)
                        });
                hintTexts = (new String[]{
                            getString(32)
                        });
                break;
        }
        // Each title/text array built here has the same length as pageLinks[hintIndex], so item n
        // shows sprite pageLinks[hintIndex][n]. Case 13 builds 7 entries, and pageLinks[13] has 7.
        // For a value with no case, both arrays stay null.
        setHintPages(hintTitles, hintTexts, pageLinks[hintIndex]);
        nextState = 13;
    }

    private static void setHintPages(String[] titles, String[] texts, int[] icons) {
        itemTitles = titles;
        itemHints = texts;
        itemIcons = icons;
    }

    private static void showHintPage(int pageIndex) {
        String[] hintLines = {
            itemHints[pageIndex]
        };
        int iconColumn = 0;
        itemIconState = 1;
        itemIcon = itemIcons[pageIndex];
        // An item with no sprite (frame < 0) lets the text area take the 43-pixel icon column on
        // the left.
        if (itemIcon < 0) {
            iconColumn = 43;
        }
        initScrollList(hintLines, null, null, (labelX - iconColumn) + 4, labelY + 4 + fontHeight, (labelWidth + iconColumn) - 4 - 4, (labelHeight - 4 - 4) - textAreaBottom, 1, -65794, -8960, -16737827, 1, -12303292, Graphics.TOP | Graphics.LEFT, false);
        currentItem = pageIndex;
    }

    private static void initHintDialog() {
        selectViewport(0);
        boxX = 0;
        // The dialog band takes the bottom 63 pixels (56 + 4 + 3). The label starts 46 pixels in,
        // beside the icon column. For screenHeight 208: boxY = 145, boxHeight = 63, labelY = 148,
        // labelHeight = 56.
        boxY = (textAreaHeight - 56 - 4) - 3;
        boxWidth = textAreaWidth;
        boxHeight = textAreaHeight - boxY;
        labelX = (boxX + 42) + 4;
        labelWidth = (boxWidth - 42 - 4) - 2 - 1;
        labelY = boxY + 2 + 1;
        labelHeight = (boxHeight - 4) - 3;
        showHintPage(0);
        GameHost.clearSoftKeys();
        softKeysAdded = false;
        transitionPhase = 1;
        transitionTimer = 13107L;
        transitionDirection = 0;
    }

    private static void leaveHintDialog() {
        GameHost.clearSoftKeys();
        GameHost.addSoftKey(2);
        // Only soft key 2 remains after the dialog closes.
        clearScrollList();
        itemTitles = null;
        itemHints = null;
        itemIcons = null;
    }

    private static void updateHintDialog() {
        // Opening goes 1 -> 2 -> 3 -> 0, and phase 0 is the open dialog. Closing (direction 1)
        // goes 3 -> 2 -> 1 and then requests state 10.
        if (transitionPhase == 1) {
            transitionTimer -= frameTime;
            if (transitionTimer < 0L) {
                if (transitionDirection == 0) {
                    transitionPhase = 2;
                    transitionTimer = 19660L;
                    return;
                }
                nextState = 10;
            }
            return;
        }
        if (transitionPhase == 2) {
            transitionTimer -= frameTime;
            if (transitionTimer < 0L) {
                if (transitionDirection == 0) {
                    transitionPhase = 3;
                    transitionTimer = 26214;
                    return;
                }
                transitionPhase = 1;
                transitionTimer = 13107L;
            }
            return;
        }
        if (transitionPhase == 3) {
            transitionTimer -= frameTime;
            if (transitionTimer < 0L) {
                if (transitionDirection == 0) {
                    transitionPhase = 0;
                    return;
                }
                transitionPhase = 2;
                transitionTimer = 19660L;
            }
            return;
        }
        // Phase 0 only: the dialog is fully open and takes input.
        if (itemIcon >= 0) {
            itemIconState = pageSprites[itemIcon].update(itemIconState, GameBase.frameDelta);
        }
        boolean textDone = !tickAnimation();
        boolean lastItem = currentItem == itemHints.length - 1;
        // Soft keys are added once, because softKeysAdded stays set. Command 0 is offered only
        // when the animation is done on the last item.
        if (!softKeysAdded) {
            softKeysAdded = true;
            GameHost.addSoftKey(1);
            if (textDone && lastItem) {
                GameHost.addSoftKey(0);
            } else {
                GameHost.addSoftKey(3);
            }
        }
        // A confirm acts only when pageRevealed is already set, so the first press just sets it.
        // While tickAnimation still has work, confirm calls nextListPage. Once it has none,
        // confirm opens the next item, or closes the dialog after the last one.
        if (GameHost.lastCommand == 3 || GameHost.lastCommand == 0 || (GameHost.pressedKeys & 0x20040) != 0) {
            if (pageRevealed) {
                if (!textDone) {
                    if (!instantText) {
                        pageRevealed = false;
                    }
                    nextListPage();
                    if (isLayoutComplete() && lastItem) {
                        GameHost.clearSoftKeys();
                        GameHost.addSoftKey(1);
                        GameHost.addSoftKey(0);
                    }
                } else if (!lastItem) {
                    showHintPage(currentItem + 1);
                } else {
                    transitionDirection = 1;
                    transitionTimer = 26214;
                    transitionPhase = 3;
                    GameHost.clearSoftKeys();
                }
            } else {
                pageRevealed = true;
            }
        }
        // Command 1 closes the dialog from any item, starting the closing sequence at phase 3.
        if (GameHost.lastCommand == 1) {
            transitionDirection = 1;
            transitionTimer = 26214;
            transitionPhase = 3;
            GameHost.clearSoftKeys();
        }
    }

    private static void paintHintDialog() {
        paintGame();
        selectViewport(0);
        // updateHintDialog can leave the timer negative when a phase ends. Clamping it keeps the
        // percentages at 0 or above.
        if (transitionTimer < 0L) {
            transitionTimer = 0L;
        }
        int dialogWidth = boxWidth;
        int dialogX = boxX;
        int dialogY = boxY;
        int dialogHeight = boxHeight;
        if (transitionPhase == 1) {
            dialogWidth = 12;
            dialogHeight = 12;
            dialogX = boxX + (boxWidth - 12 >> 1);
            dialogY = boxY + (boxHeight - 12 >> 1);
            // Phases run 1, 2, 3 when opening and 3, 2, 1 when closing. Each percentage is the
            // share of the phase's time still left, 100 at the start falling to 0. The divisor
            // must match the duration set for that phase in updateHintDialog, or the percentage
            // passes 100.
            int slidePercent = (int) ((100L * easeOut(transitionTimer, 13107L)) >> 16);
            int slideOffset;
            if (transitionDirection == 0) {
                // Opening slides the small box up from below to the centre. With boxHeight 63 the
                // offset is 75 >> 1 = 37 at the start, 18 at 50% and 0 at the end. Closing runs
                // the same path in reverse.
                slideOffset = ((boxHeight + 12) >> 1) * slidePercent / 100;
            } else {
                slideOffset = ((boxHeight + 12) >> 1) * (100 - slidePercent) / 100;
            }
            dialogY += slideOffset;
        } else if (transitionPhase == 2) {
            dialogWidth = 12;
            dialogX = boxX + (boxWidth - 12 >> 1);
            dialogY = boxY;
            dialogHeight = boxHeight;
            int heightPercent = (int) ((100L * easeOut(transitionTimer, 19660L)) >> 16);
            int heightInset;
            if (transitionDirection == 0) {
                // The box grows from about 12 pixels tall to the full boxHeight. With boxHeight 63
                // the offset starts at 25, so the height starts at 63 - 50 = 13.
                heightInset = ((boxHeight - 12) >> 1) * heightPercent / 100;
            } else {
                heightInset = ((boxHeight - 12) >> 1) * (100 - heightPercent) / 100;
            }
            dialogY += heightInset;
            dialogHeight -= heightInset << 1;
        } else if (transitionPhase == 3) {
            // The box widens from about 12 pixels to the full boxWidth, in the same way that phase
            // 2 grows it in height.
            int widthPercent = (int) ((100L * easeOut(transitionTimer, 26214)) >> 16);
            int widthInset;
            if (transitionDirection == 0) {
                widthInset = ((boxWidth - 12) >> 1) * widthPercent / 100;
            } else {
                widthInset = ((boxWidth - 12) >> 1) * (100 - widthPercent) / 100;
            }
            dialogX += widthInset;
            dialogWidth -= widthInset << 1;
        }
        setColor(-13421756);
        GameHost.graphics.drawRect(dialogX + 1, dialogY + 1, dialogWidth - 3, dialogHeight - 4);
        // Each corner sprite is anchored in its own corner.
        drawAnchored(hudSprite, 26, dialogX, dialogY, Graphics.TOP | Graphics.LEFT);
        drawAnchored(hudSprite, 28, dialogX + dialogWidth, dialogY, Graphics.TOP | Graphics.RIGHT);
        drawAnchored(hudSprite, 27, dialogX, (dialogY + dialogHeight) - 1, Graphics.BOTTOM | Graphics.LEFT);
        drawAnchored(hudSprite, 29, dialogX + dialogWidth, (dialogY + dialogHeight) - 1, Graphics.BOTTOM | Graphics.RIGHT);
        setColor(-16777216);
        GameHost.graphics.fillRect(dialogX + 2, dialogY + 2, dialogWidth - 4, dialogHeight - 5);
        // Item content is drawn only in phase 0. The other phases show just the growing frame.
        if (transitionPhase != 0) {
            return;
        }
        if (itemIcon >= 0) {
            pageSprites[itemIcon].draw(itemIconState, pageAssets[pageSlotMap[itemIcon]], boxX + 2 + 1 + 21, ((boxY + boxHeight) - 2) - 3, 0);
        }
        int iconColumn = 0;
        if (itemIcon < 0) {
            iconColumn = 43;
        }
        setColor(-12298940);
        GameHost.graphics.fillRect(labelX - iconColumn, labelY, labelWidth + iconColumn, labelHeight);
        setColor(-8960);
        drawString(itemTitles[currentItem], 1, -12303292, (labelX - iconColumn) + 4, labelY + 4, Graphics.TOP | Graphics.LEFT);
        drawScrollList();
    }

    private static void loadImages() {
        logoImages = new Image[3];
        // Images load in slot order 0, 2, 1. A failure leaves that slot and every slot loaded
        // after it null, and the exception is swallowed.
        try {
            logoImages[0] = GameHost.loadImage("logo0.png");
            logoImages[2] = GameHost.loadImage("tmt.png");
            logoImages[1] = GameHost.loadImage("d.png");
        } catch (Exception loadError) {
        }
        loadTimer = 0;
    }

    private static void unloadImages() {
        logoImages = null;
    }

    private static void updateLogos() {
        loadTimer += GameBase.frameDelta;
        // Each logo shows for 2000 ms. Stage 1 is skipped when its image failed to load.
        if (loadTimer > 2000) {
            if (loadStage < 2) {
                loadStage++;
                loadTimer = 0;
                if (loadStage == 1 && logoImages[1] == null) {
                    loadStage++;
                }
                return;
            }
            // When several flags are set, the later assignments win: state 3 if soundSupported, else
            // 4 if vibrationSupported, else 1.
            if (languageCode != "" || languageCount == 1) {
                showMenuCommands();
                nextState = 1;
                if (vibrationSupported) {
                    nextState = 4;
                }
                if (soundSupported) {
                    nextState = 3;
                }
                return;
            }
            showOkCommand();
            nextState = 5;
        }
    }

    private static void paintLogos() {
        fillViewport(0, 0xffffff);
        GameHost.graphics.drawImage(logoImages[loadStage], textCenterX, textCenterY, Graphics.HCENTER | Graphics.VCENTER);
    }

    private static void loadLanguages() throws IOException {
        readLanguageList();
        languageCount = languageCodes.length;
        languageIndex = 0;
    }

    private static void showLanguageMenu() {
        String title = null;
        if (inMenu) {
            title = getString(86);
            languageIndex = languageCodes.length - 1;
            // Scanning back from the end preselects the current language, and falls back to row 0
            // when it is not found.
            while (languageIndex >= 0 && !languageCode.equals(languageCodes[languageIndex])) {
                languageIndex--;
            }
            if (languageIndex < 0) {
                languageIndex = 0;
            }
            GameHost.addSoftKey(1);
        }
        GameHost.addSoftKey(0);

        initTextLayout(title, langCaptions, null, languageIndex, textAreaWidth, textAreaHeight, 0);
    }

    private static void leaveLanguageMenu() {
        clearTextArrays();
    }

    private static void selectLanguage() {
        int chosenRow;
        // A value of 0 or more is the chosen row, and -2 is back.
        if ((chosenRow = readMenuKey()) > -1) {
            // Strings are reloaded only when the language changes. If loading fails, the error is
            // ignored, and languageCode already holds the new name.
            if (!languageCode.equals(languageCodes[chosenRow])) {
                languageCode = languageCodes[chosenRow];
                saveSettings();
                try {
                    loadStrings(new StringBuffer().append(languageCode).append(".dat").toString());
                    showMenuCommands();
                } catch (Exception loadError) {
                }
            }
            languageIndex = chosenRow;
            if (inMenu) {
                nextState = previousMode;
                return;
            }
            showMenuCommands();
            nextState = 1;
            if (vibrationSupported) {
                nextState = 4;
            }
            if (soundSupported) {
                nextState = 3;
            }
        } else if (chosenRow == -2) {
            nextState = previousMode;
        }
    }

    private static void paintLanguageMenu() {
        clearScreen();
        drawTextBlock();
    }

    // Reads the comma-separated language list and the caption of each language
    private static void readLanguageList() throws IOException {
        DataInputStream dis = GameHost.openResource("lang.txt");
        StringBuffer strBuff = new StringBuffer();
        Vector codes = new Vector();
        int reading = 1;
        char curChar;
        do {
            try {
                if ((curChar = (char) dis.readByte()) == ',') {
                    codes.addElement(strBuff.toString());
                    strBuff.setLength(0);
                } else {
                    strBuff.append(curChar);
                }
            } catch (EOFException e) {
                reading = 0;
                codes.addElement(strBuff.toString());
            }
        } while (reading != 0);
        dis.close();
        languageCodes = new String[codes.size()];
        langCaptions = new String[languageCodes.length];
        for (int i = 0; i < languageCodes.length; i++) {
            languageCodes[i] = (String) codes.elementAt(i);
            loadStrings(new StringBuffer().append(languageCodes[i]).append(".dat").toString());
            langCaptions[i] = getString(73);
            unloadStrings();
        }
    }

    private static void showSettingsMenu() {
        int preselected = 1;
        String title = "";
        if (menuMode == 3) {
            title = getString(104);
            if (soundSetting) {
                preselected = 0;
            }
        }
        if (menuMode == 4) {
            title = getString(107);
            if (vibrationSetting) {
                preselected = 0;
            }
        }
        initTextLayout(title, new String[]{
                    getString(99), getString(97)
                }, new int[]{
                    0, 0
                }, preselected, textAreaWidth, textAreaHeight, 0);
        GameHost.addSoftKey(0);
        if (inMenu) {
            GameHost.addSoftKey(1);
        }
    }

    private static void leaveSettingsMenu() {
        clearTextArrays();
    }

    private static void handleSettingsChoice() {
        boolean turnOn = false;
        switch (readMenuKey()) {

            case -2:
                nextState = previousMode;
                break;

            // Case 0 falls through to case 1 with turnOn set, so row 0 turns the option on and row 1
            // turns it off. This matches the preselection in showSettingsMenu.
            case 0:
                turnOn = true;
            case 1:
                if (menuMode == 3 && !inMenu) {
                    soundSetting = turnOn;
                    GameHost.setSoundOn(turnOn);
                    menuMusicPending = turnOn;
                } else if (menuMode == 3) {
                    GameHost.setSoundOn(turnOn);
                    menuMusicPending = false;
                    // Switching on from off queues the menu music (musicSound) at once. With a level
                    // loaded (levelStarted), menuMusicPending defers it until showMainMenu queues it.
                    if (turnOn && !soundSetting) {
                        if (!levelStarted) {
                            queueSound(musicSound, -1);
                        } else {
                            musicPending = true;
                            menuMusicPending = true;
                        }
                    }
                    soundSetting = turnOn;
                }
                if (menuMode == 4) {
                    vibrationSetting = turnOn;
                    GameHost.setVibrationOn(turnOn);
                }
                saveSettings();
                if (inMenu) {
                    nextState = previousMode;
                    return;
                }
                // Outside the menu, the startup chain continues: after mode 3, state 4 if
                // vibrationSupported, otherwise state 1.
                if (menuMode == 3) {
                    if (vibrationSupported) {
                        nextState = 4;
                        return;
                    }
                    nextState = 1;
                    return;
                }
                nextState = 1;
                return;
        }
    }

    private static void paintSettingsMenu() {
        clearScreen();
        drawTextBlock();
    }

    private static void loadMenuResources() {
        try {
            GameHost.openPack("/b.mbf");
            menuBackground = loadSprite(214, null, null, false, false);
            splashBackground = loadSprite(216, null, null, true, false);
            GameHost.closePack();
            return;
        } catch (Exception loadError) {
        }
    }

    private static void showMainMenu() {
        inMenu = true;
        resetCheatCode();
        // Menu sprites are loaded once, until releaseMainMenu sets menuNeedsLoad again. menuNeedsLoad is
        // cleared even if loading threw.
        if (menuNeedsLoad) {
            loadMenuResources();
            menuNeedsLoad = false;
        }
        selectViewport(0);
        String[] rowLabels = {
            getString(5), getString(93), getString(52), getOptionsLabel(false), getString(55), getString(6), getString(51), getString(79)
        };
        int[] rowFlags = {
            0, 0, 0, 0, 0, 0, 0, 0
        };
        // Entries get value 2 (hidden) under these conditions: 7 until the cheat is entered, 0 when
        // savedLevel <= 0, 3 when hasNoOptions(false) holds, and 2 without gameTag. When entry 0 gets 2,
        // selection starts at row 1.
        if (!cheatEntered) {
            rowFlags[7] = 2;
        }
        if (savedLevel <= 0) {
            rowFlags[0] = 2;
            menuChoice = 1;
        } else {
            menuChoice = 0;
        }
        if (hasNoOptions(false)) {
            rowFlags[3] = 2;
        }
        if (gameTag == null) {
            rowFlags[2] = 2;
        }
        // The list starts 98 pixels below the background's top, which drawMainBackground places at
        // 10 * screenHeight / 204. For screenHeight 204, listTop = 108, and the list height is 204 - 3 -
        // frame height - 108.
        int listTop = ((10 * textAreaHeight) / 204) + 98;
        int j = (textAreaHeight - ((3 * textAreaHeight) / 204) - menuBackground.getFrameHeight(1)) - listTop;
        initTextLayout(null, rowLabels, rowFlags, menuChoice, textAreaWidth - 8, j, listTop);
        GameHost.resetInput();
        GameHost.clearSoftKeys();
        GameHost.addSoftKey(0);
        loadMusic(0);
        if (soundSetting && menuMusicPending) {
            queueSound(musicSound, -1);
        }
        menuMusicPending = false;
    }

    private static void releaseMainMenu() {
        splashBackground = null;
        menuBackground = null;
        menuNeedsLoad = true;
        menuMusicPending = true;
        clearTextArrays();
    }

    private static void handleMainMenuChoice() {
        checkCheatCode();
        switch (menuChoice = readMenuKey()) {

            case 0:
                // Row 0 does nothing when savedLevel <= 0. Row 1 goes through state 14 with target 6
                // when a game exists, and straight to state 6 otherwise.
                if (savedLevel > 0) {
                    nextLevel = savedLevel;
                    nextState = 9;
                    return;
                }
                break;

            case 1:
                if (savedLevel > 0) {
                    confirmYesState = 6;
                    confirmNoState = 1;
                    nextState = 14;
                    return;
                }
                nextState = 6;
                return;

            case 2:
                GameBase.openUrl(gameTag);
                return;

            case 3:
                nextState = getOptionsMode(false);
                return;

            case 4:
                nextState = 7;
                return;

            case 5:
                nextState = 8;
                return;

            case 6:
                confirmYesState = 17;
                confirmNoState = 1;
                nextState = 14;
                return;

            case 7:
                nextState = 18;
                return;
        }
    }

    private static void drawMainBackground() {

        selectViewport(0);
        // The black fill is skipped only when the splash is larger than the screen in both
        // directions and so covers it.
        if (textAreaWidth < splashBackground.getFrameWidth(0) && textAreaHeight < splashBackground.getFrameHeight(0)) {
        } else {
            setColor(-16777216);
            GameHost.graphics.fillRect(0, 0, textAreaWidth, textAreaHeight);
        }
        // The splash is anchored TOP|RIGHT at the last column.
        drawAnchored(splashBackground, 0, textAreaWidth - 1, 0, Graphics.TOP | Graphics.RIGHT);
        // Offsets scale with the screen. At 176 x 204 the background sits at (3, 10).
        int backgroundX = (3 * textAreaWidth) / 176;
        int backgroundY = (10 * textAreaHeight) / 204;
        drawAnchored(menuBackground, 0, backgroundX, backgroundY, 0);
        drawTextBlock();
    }

    private static void resetCheatCode() {
        // Only element 0 is reset. It is cleared each time the main menu opens, and the other
        // entries are never written here.
        cheatCodeSteps[0] = 0;
    }

	// Matches the pressed keys against cheatCodeSteps; a full match sets cheatEntered.
	private static void checkCheatCode() {
		// A frame with no keys down neither advances nor resets the progress.
		if (GameHost.pressedKeys == 0) {
			return;
		}
		// The expected key is at index progress + 1, so the first key of the sequence is at index
		// 1.
		int nextStep = cheatCodeSteps[0] + 1;
		if ((GameHost.pressedKeys & cheatCodeSteps[nextStep]) != 0) {
			cheatCodeSteps[0] = nextStep;
			// Progress 8 is the last slot, so the whole sequence has matched and the counter
			// starts over.
			if (nextStep == cheatCodeSteps.length - 1) {
				cheatCodeSteps[0] = 0;
				cheatEntered = true;
				// Completing the sequence also unlocks the hardest difficulty (hardUnlock), without
				// lowering a higher value.
				if (hardUnlock == 0) {
					hardUnlock = 1;
				}
				nextState = 1;
				queueVibration(300);
				return;
			}
		} else {
			// Any other key restarts the sequence, and that key is not rechecked as a first step.
			cheatCodeSteps[0] = 0;
		}
	}

	private static void initLevelMenu() {
		initTextLayout(getString(79), new String[]{getString(74), getString(81), getString(82), getString(80), getString(75), getString(76), getString(77), getString(78)},
				new int[]{0, 0, 0, 0, 0, 0, 0, 0}, 0, textAreaWidth - 8, textAreaHeight, 0);
		GameHost.clearSoftKeys();
		GameHost.addSoftKey(1);
		GameHost.addSoftKey(0);
	}

	private static void leaveLevelMenu() {
		clearTextArrays();
	}

	private static void updateLevelMenu() {
		switch (readMenuKey()) {
			case -2:
				nextState = previousMode;
				return;
			case -1:
				return;
			default:
				nextLevel = readMenuKey();
				nextState = 9;
				return;
		}
	}

	private static void paintLevelMenu() {
		clearScreen();
		drawTextBlock();
	}

	private static void initInGameMenu() {
		String[] rowLabels = {getString(102), getOptionsLabel(true), getString(55), getString(101), getString(51), getString(103)};
		int[] rowFlags = {0, 0, 0, 0, 0, 0};
		// Flag 2 hides an item. The options item is hidden when hasNoOptions(true) holds, and the last
		// item stays hidden until the cheat is entered.
		if (hasNoOptions(true)) {
			rowFlags[1] = 2;
		}
		if (!cheatEntered) {
			rowFlags[5] = 2;
		}
		menuCursor = 0;
		selectViewport(0);
		initTextLayout(null, rowLabels, rowFlags, menuCursor, textAreaWidth, textAreaHeight, 0);
		GameHost.addSoftKey(0);
		GameHost.addSoftKey(1);
	}

	private static void leaveInGameMenu() {
		clearTextArrays();
	}

	private static void updateInGameMenu() {
		int choice;
		switch (choice = readMenuKey()) {
			case -2:
				nextState = 10;
				break;
			case 0:
				nextState = 10;
				break;
			case 1:
				nextState = getOptionsMode(true);
				break;
			case 2:
				nextState = 7;
				break;
			case 3:
				confirmYesState = 1;
				nextState = 14;
				break;
			case 4:
				confirmYesState = 17;
				nextState = 14;
				break;
			case 5:
				endLevel(true);
				nextState = 10;
				break;
			default:
				break;
		}
		// Only real choices are remembered; -1 (no result yet) and -2 (back) leave the selection
		// alone.
		if (choice > -1) {
			menuCursor = choice;
		}
	}

	private static void paintInGameMenu() {
		clearScreen();
		drawTextBlock();
	}

	private static void initPrompt() {
		String menuTitle;
		if (timeUp) {
			menuTitle = getString(5);
		} else {
			menuTitle = getString(49);
		}
		// The alternate text is shown once and then reverts to the normal prompt.
		timeUp = false;
		initTextLayout(menuTitle, new String[]{getString(50), getString(101)}, new int[]{0, 0}, 0, textAreaWidth, textAreaHeight, 0);
		GameHost.addSoftKey(0);
		// Entering the prompt turns sound back on and resumes the current music if sound is
		// enabled.
		if (soundSetting) {
			GameHost.setSoundOn(soundSetting);
			queueSound(loseSound, 1);
		}
	}

	private static void leavePrompt() {
		clearTextArrays();
	}

	private static void updatePrompt() {
		switch (readMenuKey()) {
			case 0:
				nextState = 10;
				// Choosing the first item also flags a restart for state 10.
				levelReloadPending = true;
				return;
			case 1:
				nextState = 15;
				break;
			default:
				break;
		}
	}

	private static void paintPrompt() {
		clearScreen();
		drawTextBlock();
	}

	private static void initConfirm() {
		String[] rowLabels = {getString(109), getString(95)};
		int[] rowFlags = {0, 0};
		int preselected = 0;
		String menuTitle;
		switch (previousMode) {
			case 1:
				if (confirmYesState == 6) {
					menuTitle = getString(2);
				} else {
					menuTitle = getString(3);
				}
				preselected = 1;
				break;
			// State 11 preselects the second item and returns to state 11 on "no". It then falls
			// through on purpose to take the default text.
			case 11:
				confirmNoState = 11;
				preselected = 1;
			default:
				menuTitle = getString(3);
				break;
		}
		initTextLayout(menuTitle, rowLabels, rowFlags, preselected, textAreaWidth, textAreaHeight, 0);
		GameHost.clearSoftKeys();
		GameHost.addSoftKey(0);
		GameHost.addSoftKey(1);
	}

	private static void leaveConfirm() {
		clearTextArrays();
	}

	private static void updateConfirm() {
		switch (readMenuKey()) {
			case 0:
				// Confirming from state 11 ends the running game and forces a reload before moving
				// on.
				if (previousMode == 11) {
					releaseLevelData();
					levelLoaded = false;
				}
				nextState = confirmYesState;
				return;
			case 1:
				nextState = confirmNoState;
				return;
			default:
				if (GameHost.lastCommand == 1) {
					nextState = previousMode;
				}
				return;
		}
	}

	private static void paintConfirm() {
		clearScreen();
		drawTextBlock();
	}

	private static void initDifficultyMenu() {
		// A new game always starts loading from the first level.
		nextLevel = 0;
		String[] rowLabels = {getString(45), getString(96), getString(54)};
		int[] rowFlags = {0, 0, 0};
		// The third difficulty stays hidden until hardUnlock is set, for example by the cheat
		// sequence.
		if (hardUnlock == 0) {
			rowFlags[2] = 2;
		}
		initTextLayout(getString(85), rowLabels, rowFlags, 0, textAreaWidth, textAreaHeight, 0);
		GameHost.clearSoftKeys();
		GameHost.addSoftKey(0);
		GameHost.addSoftKey(1);
	}

	private static void leaveDifficultyMenu() {
		clearTextArrays();
	}

	private static void updateDifficultyMenu() {
		int choice;
		if ((choice = readMenuKey()) != -1) {
			switch (readMenuKey()) {
				case -2:
					nextState = 1;
					break;
				case 0:
					difficulty = 0;
					break;
				case 1:
					difficulty = 1;
					break;
				case 2:
					difficulty = 2;
					break;
				default:
					break;
			}
			// Back returns to state 1; every difficulty choice goes on to loading (state 9).
			if (choice != -2) {
				nextState = 9;
			}
		}
	}

	private static void paintDifficultyMenu() {
		clearScreen();
		drawTextBlock();
	}

	private static void initOptionsMenu() {
		// States 3, 4 and 5 are the option sub-screens. Coming back from them keeps the return
		// state and the cursor position.
		if (previousMode != 3 && previousMode != 4 && previousMode != 5) {
			previousMenu = previousMode;
			previousCursor = -1;
		}
		String soundLabel;
		if (soundSetting) {
			soundLabel = new StringBuffer().append(getString(104)).append(" ").append(getString(99)).toString();
		} else {
			soundLabel = new StringBuffer().append(getString(104)).append(" ").append(getString(97)).toString();
		}
		String optionLabel;
		if (vibrationSetting) {
			optionLabel = new StringBuffer().append(getString(107)).append(" ").append(getString(99)).toString();
		} else {
			optionLabel = new StringBuffer().append(getString(107)).append(" ").append(getString(97)).toString();
		}
		String[] rowLabels = {soundLabel, optionLabel, getString(86)};
		int[] rowFlags = {0, 0, 0};
		if (!soundSupported) {
			rowFlags[0] = 2;
		}
		if (!vibrationSupported) {
			rowFlags[1] = 2;
		}
		// The third option (language) is hidden when there is only one language (languageCount 1) or
		// when the menu was opened from state 11.
		if (languageCount == 1 || previousMenu == 11) {
			rowFlags[2] = 2;
		}
		if (previousCursor < 0) {
			// Start on the first item that is not disabled.
			previousCursor = 0;
			while (previousCursor < rowFlags.length && rowFlags[previousCursor] == 2) {
				previousCursor++;
			}
		}
		initTextLayout(getString(100), rowLabels, rowFlags, previousCursor, textAreaWidth, textAreaHeight, 0);
		GameHost.clearSoftKeys();
		GameHost.addSoftKey(1);
		GameHost.addSoftKey(0);
	}

	private static void leaveOptionsMenu() {
		clearTextArrays();
	}

	private static void updateOptionsMenu() {
		int choice;
		switch (choice = readMenuKey()) {
			case -2:
				nextState = previousMenu;
				break;
			case 0:
				nextState = 3;
				break;
			case 1:
				nextState = 4;
				break;
			case 2:
				nextState = 5;
				break;
			default:
				break;
		}
		// Remembered so the cursor is restored after a sub-screen returns here.
		if (choice >= 0) {
			previousCursor = choice;
		}
	}

	private static void paintOptionsMenu() {
		clearScreen();
		drawTextBlock();
	}

	// Copies the text character by character.
	private static String copyKeyText(String s) {
		String copied = "";
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '0') {
				copied = new StringBuffer().append(copied).append('0').toString();
			} else if (s.charAt(i) == '1') {
				copied = new StringBuffer().append(copied).append('1').toString();
			} else if (s.charAt(i) == '2') {
				copied = new StringBuffer().append(copied).append('2').toString();
			} else if (s.charAt(i) == '3') {
				copied = new StringBuffer().append(copied).append('3').toString();
			} else if (s.charAt(i) == '4') {
				copied = new StringBuffer().append(copied).append('4').toString();
			} else if (s.charAt(i) == '5') {
				copied = new StringBuffer().append(copied).append('5').toString();
			} else if (s.charAt(i) == '6') {
				copied = new StringBuffer().append(copied).append('6').toString();
			} else if (s.charAt(i) == '7') {
				copied = new StringBuffer().append(copied).append('7').toString();
			} else if (s.charAt(i) == '8') {
				copied = new StringBuffer().append(copied).append('8').toString();
			} else if (s.charAt(i) == '9') {
				copied = new StringBuffer().append(copied).append('9').toString();
			} else if (s.charAt(i) == '*') {
				copied = new StringBuffer().append(copied).append('*').toString();
			} else if (s.charAt(i) == '#') {
				copied = new StringBuffer().append(copied).append('#').toString();
			} else {
				copied = new StringBuffer().append(copied).append(s.charAt(i)).toString();
			}
		}
		return copied;
	}

	private static void initHelp() {
		selectViewport(0);
		String[] helpLines;
		// The list takes two ints per line, a flag and the text index, so 17 lines need 34
		// entries.
		int[] lineCommands = new int[(helpLines = new String[]{getString(72), getString(71), getString(63), copyKeyText(getString(56)), copyKeyText(getString(57)), copyKeyText(getString(58)),
				copyKeyText(getString(59)), copyKeyText(getString(60)), copyKeyText(getString(61)), copyKeyText(getString(62)), getString(64), getString(65), getString(66), getString(67),
				getString(68), getString(69), getString(70)}).length * 2];
		for (int i = 0; i < helpLines.length; i++) {
			lineCommands[i * 2] = 0;
			lineCommands[i * 2 + 1] = i;
		}
		lineCommands[0] = 2;
		lineCommands[4] = 2;
		lineCommands[20] = 2;
		initScrollList(helpLines, lineCommands, null, 4, 0, textAreaWidth - 8, textAreaHeight - fontHeight, 1, -65794, -8960, -16737827, 1, -12303292, Graphics.HCENTER | Graphics.VCENTER, true);
		GameHost.clearSoftKeys();
		GameHost.addSoftKey(3);
		GameHost.addSoftKey(1);
	}

	private static void leaveHelp() {
		clearScrollList();
	}

	private static void updateHelp() {
		// The command 3 or 0 soft keys, or a key in mask 0x20040, turn the page. Leaving happens
		// only once the last page is showing.
		if (GameHost.lastCommand != 3 && GameHost.lastCommand != 0 && (GameHost.pressedKeys & 0x20040) == 0) {
			if (GameHost.lastCommand == 1) {
				nextState = previousMode;
			}
		} else {
			if (isLayoutComplete()) {
				nextState = previousMode;
				return;
			}
			nextListPage();
			// On the last page the soft keys change to those used for leaving.
			if (isLayoutComplete()) {
				GameHost.clearSoftKeys();
				GameHost.addSoftKey(0);
				GameHost.addSoftKey(1);
				return;
			}
		}
	}

	private static void paintHelp() {
		clearScreen();
		drawScrollList();
	}

	private static void buildAboutPage(int pageIndex) {
		String[] pageLines = null;
		switch (pageIndex) {
			case 0:
				{
					String nameAndVersion = new StringBuffer(64).append(appName).append(' ').append(appVersion).toString();
					pageLines = new String[]{getString(6), nameAndVersion, getString(7), getString(11), getString(8), getString(10), getString(9), getString(12)};
					break;
				}
			case 1:
				pageLines = new String[]{getString(6), getString(13)};
				break;
			case 2:
				pageLines = new String[]{getString(6), getString(14)};
				break;
			default:
				break;
		}
		int[] lineCommands;
		(lineCommands = new int[pageLines.length * 2])[0] = 2;
		lineCommands[1] = 0;
		int writePos = 2;
		for (int line = 1; line < pageLines.length; line++) {
			lineCommands[writePos++] = 0;
			lineCommands[writePos++] = line;
		}
		initScrollList(pageLines, lineCommands, null, 4, 0, textAreaWidth - 8, textAreaHeight - fontHeight, 1, -65794, -8960, -16737827, 1, -12303292, Graphics.HCENTER | Graphics.VCENTER, true);
	}

	private static void initAbout() {
		// The JAD/manifest properties are read only once per run.
		if (!appPropertiesLoaded) {
			appName = GameBase.instance.getAppProperty("MIDlet-Name");
			appVendor = GameBase.instance.getAppProperty("MIDlet-Vendor");
			appVersion = GameBase.instance.getAppProperty("MIDlet-Version");
			appPropertiesLoaded = true;
		}
		infoTimer = 0;
		infoPage = 0;
		// Without all three properties, page 0, which shows name and version, is skipped.
		if (appName == null || appVendor == null || appVersion == null) {
			infoPage = 1;
		}
		buildAboutPage(infoPage);
		GameHost.clearSoftKeys();
		GameHost.addSoftKey(3);
		if (previousMode == 1) {
			GameHost.addSoftKey(1);
		}
	}

	private static void leaveAbout() {
		clearScrollList();
	}

	private static void updateAbout() {
		infoTimer += GameBase.frameDelta;
		// Page 1 auto-advances after 7500 ms and the others after 5000 ms. A key or soft key
		// advances at once.
		if (infoPage != 1 && infoTimer >= 5000 || infoPage == 1 && infoTimer >= 7500 || GameHost.lastCommand == 3 || GameHost.lastCommand == 0 || (GameHost.pressedKeys & 0x20040) != 0) {
			if (!isLayoutComplete()) {
				nextListPage();
				infoTimer = 0;
			} else if (infoPage == 2) {
				nextState = 1;
			} else {
				infoPage++;
				buildAboutPage(infoPage);
				infoTimer = 0;
			}
			if (isLayoutComplete() && infoPage == 2) {
				GameHost.clearSoftKeys();
				GameHost.addSoftKey(0);
			}
		}
		// Command 1 leaves the about screen from any page.
		if (GameHost.lastCommand == 1) {
			nextState = 1;
		}
	}

	private static void paintAbout() {
		clearScreen();
		drawScrollList();
	}

	private static void initLoading() {
		loadStep = 0;
		// A negative nextLevel keeps the current level.
		if (nextLevel >= 0) {
			currentLevel = nextLevel;
		}
		// The names are in the same order as the level menu, so the index matches level.
		levelName = (new String[]{getString(74), getString(81), getString(82), getString(80), getString(75), getString(76), getString(77), getString(78)})[currentLevel];
		savedLevel = currentLevel;
		saveProgress();
		try {
			GameHost.openPack("/b.mbf");
			levelSprite = loadSprite(238, null, null, false, false);
			return;
		} catch (IOException e) {
			return;
		}
	}

	private static void releaseLoading() {
		levelName = null;
		levelSprite = null;
	}

	// Loads the level one step per call so the progress bar can be drawn between steps.
	private static void updateLoading() {
		try {
			switch (loadStep) {
				case 0:
					levelStream = new DataInputStream(new ByteArrayInputStream(GameHost.readPackEntry(levelResourceIds[currentLevel])));
					break;
				case 1:
					{
						levelStream.skipBytes(6);
						loadTileMap(levelStream);
						break;
					}
				case 2:
					{
						levelStream.readByte();
						break;
					}
				case 3:
					{
						int count;
						if ((count = levelStream.readUnsignedByte()) > 0) {
							// Four shorts per area rectangle and one int value per area; e.g. 3
							// areas give 12 shorts and 3 ints.
							colorRects = new short[count * 4];
							rectColors = new int[count];
							int i = -1;
							int areaIndex = -1;
							while (--count >= 0) {
								colorRects[++i] = levelStream.readShort();
								colorRects[++i] = levelStream.readShort();
								colorRects[++i] = levelStream.readShort();
								colorRects[++i] = levelStream.readShort();
								rectColors[++areaIndex] = levelStream.readInt();
							}
						}
						break;
					}
				case 4:
					{
						int count;
						// Two shorts, x then y, per object, so object n sits at 2n and 2n + 1.
						mapCoords = new short[(count = levelStream.readUnsignedByte()) << 1];
						objectTypes = new int[count];
						// Only these three counters are reset here; the others keep adding to
						// their current values.
						slotCount = 0;
						mineCount = 0;
						triggerCount = 0;
						int i = 0;
						int typeIndex = 0;
						while (true) {
							if (count-- <= 0) {
								break;
							}
							mapCoords[i++] = levelStream.readShort();
							mapCoords[i++] = levelStream.readShort();
							int type = levelStream.readUnsignedByte();
							objectTypes[typeIndex++] = type;
							// Type ranges: 112 to 159 hint triggers, 11 and 12 platforms, 96 to 99
							// tokens, 8 and 9 barrels, 10 doors, 7 mines, 240 to 245 pickups.
							// Other types below 96 name entity kinds.
							if (type >= 112 && type <= 159) {
								triggerCount++;
								continue;
							}
							if (type != 11 && type != 12) {
								if (type >= 96 && type <= 99) {
									tokenCount++;
									continue;
								}
								if (type != 9 && type != 8) {
									if (type == 10) {
										doorCount++;
										continue;
									}
									if (type == 7) {
										mineCount++;
										continue;
									}
									if (type >= 240 && type <= 245) {
										pickupCount++;
										continue;
									}
									int spawnPointCounted = 0;
									if (type < 96) {
										// Low and high nibble each may name an entity kind.
										if ((type & 0xf) > 0 && (type & 0xf) <= 8) {
											slotCount++;
											spawnPointCount++;
											spawnPointCounted = 1;
											entityKindMask |= 1 << (type & 0xf);
										}
										// The high nibble counts only from 1 to 7 and the low one
										// from 1 to 8. For type 0x23 both count: slotCount
										// grows by 2, spawnPointCount by 1, and bits 2 and 3
										// (0x0C) join entityKindMask.
										if (type >> 4 > 0 && type >> 4 <= 7) {
											slotCount++;
											if (spawnPointCounted == 0) {
												spawnPointCount++;
											}
											entityKindMask |= 1 << (type >> 4);
										}
									}
									continue;
								}
								barrelCount++;
								continue;
							}
							platformCount++;
						}
						break;
					}
				case 5:
					{
						int count;
						paths = new short[count = levelStream.readUnsignedByte()][];
						for (int i = 0; i < count; i++) {
							int pointCount = levelStream.readUnsignedByte();
							// Each path stores pointCount x,y pairs, followed in the stream by one
							// flag byte.
							paths[i] = new short[pointCount << 1];
							int pointIndex = -1;
							while (--pointCount >= 0) {
								short pointX = levelStream.readShort();
								short pointY = levelStream.readShort();
								paths[i][++pointIndex] = pointX;
								paths[i][++pointIndex] = pointY;
							}
							// A flag of 0 adds two doors (the path's two ends) for this path.
							if (levelStream.readUnsignedByte() == 0) {
								doorCount += 2;
							}
						}
						break;
					}
				case 6:
					levelStream.close();
					levelStream = null;
					break;
				case 7:
					initDoors();
					break;
				case 8:
					initPlatforms();
					break;
				case 9:
					loadPlayerGraphics();
					initBarrels();
					break;
				case 10:
					initTokens();
					break;
				case 11:
					initHud();
					break;
				case 12:
					initExplosions();
					break;
				case 13:
					// Level 3 adds colour bit 7 and an extra layer. Level 7 replaces the usual
					// level graphics.
					if (currentLevel == 3) {
						entityKindMask |= 0x80;
						loadPageAssets(9);
					}
					if (currentLevel == 7) {
						initFinalBossEntities();
						loadPageAssets(19);
						break;
					}
					initEntities();
					break;
				case 14:
					initMines();
					break;
				case 15:
					initEffects();
					break;
				case 16:
					initProjectiles();
					break;
				case 17:
					initPickups();
					break;
				case 18:
					// triggerCount comes from step 4, so this step must stay after the object
					// parsing.
					if (triggerCount > 0) {
						buildPageIndex();
					}
					break;
				// The pack stays open from initLoading until here, since every load step reads
				// from it.
				case 20:
					GameHost.closePack();
					loadMusic(1);
					break;
				case 21:
					nextState = 10;
					break;
				default:
					break;
			}
		} catch (IOException e) {}
		// Step 19 has no case and passes as an empty step.
		loadStep++;
	}

	private static void paintLoading() {
		fillViewport(0, -16777216);
		// levelImageFrames picks the picture frame for each of the eight levels.
		drawAnchored(levelSprite, levelImageFrames[currentLevel], textCenterX, 2 * textAreaHeight / 5, Graphics.HCENTER | Graphics.VCENTER);
		setColor(-1);
		drawStrings(wrapText(levelName, textAreaWidth - 8), 1, -12303292, textAreaWidth >> 1, 3 * textAreaHeight / 5, Graphics.HCENTER | Graphics.VCENTER);
		drawString(getString(83), 1, -12303292, textAreaWidth >> 1, textAreaHeight - 4 - 6, Graphics.HCENTER | Graphics.BOTTOM);
		setColor(-16737827);
		// Progress is a 16.16 fraction of 21 steps; step 7 gives 7 * 65536 / 21 = 21845, about a
		// third, and step 21 gives 65536, full.
		fillProportionalBar(0, textAreaHeight - 8, textAreaWidth, 2, (loadStep << 16) / 21);
	}

    private static void fillProportionalBar(int x, int y, int maxWidth, int height, int ratio) {
        // ratio is 16.16 fixed point; adding 32768 rounds to the nearest pixel. For example,
        // maxWidth 100 with ratio 0x10000 gives 100. Out-of-range ratios are clamped below. The
        // product can overflow int for large inputs.
        int width = (maxWidth * ratio + 32768) >> 16;
        if (width < 0) {
            width = 0;
        } else if (width > maxWidth) {
            width = maxWidth;
        }
        GameHost.graphics.fillRect(x, y, width, height);
    }

    private static void initEndScreen() {
        int count = 0;
        String[] labels = new String[8];
        if (menuMode == 15) {
            labels[count++] = getString(49);
            labels[count++] = getString(46);
        } else if (menuMode == 16) {
            labels[count++] = getString(49);
            labels[count++] = getString(33);
            labels[count++] = getString(49);
            labels[count++] = getString(46);
            // Setting hardUnlock to 3 keeps this extra pair from being added on later visits.
            if (hardUnlock != 3 && difficulty == 1) {
                labels[count++] = getString(49);
                labels[count++] = getString(47);
                hardUnlock = 3;
            }
            savedLevel = -1;
            saveProgress();
        }
        String[] trimmed = new String[count];
        System.arraycopy(labels, 0, trimmed, 0, count);
        // Even rows become command 2, a header shown above the list. Odd rows become command 0, a
        // text line. Label i is paired with command i.
        int[] states = new int[count * 2];
        for (int i = 0; i < count; i++) {
            if (i % 2 == 0) {
                states[i * 2] = 2;
            } else {
                states[i * 2] = 0;
            }
            states[i * 2 + 1] = i;
        }
        initScrollList(trimmed, states, null, 4, 0, textAreaWidth - 8, textAreaHeight - overlaySprite.getFrameHeight(0), 1, -65794, -8960, -16737827, 1, -12303292, Graphics.HCENTER | Graphics.VCENTER, true);
        GameHost.clearSoftKeys();
        if (isLayoutComplete()) {
            GameHost.addSoftKey(0);
        } else {
            GameHost.addSoftKey(3);
        }
    }

    private static void leaveEndScreen() {
        clearScrollList();
    }

    private static void updateEndScreen() {
        // Acts only on soft-key command 3 or 0, or when GameHost.pressedKeys has a bit of 0x20040 set.
        if (GameHost.lastCommand != 3 && GameHost.lastCommand != 0 && (GameHost.pressedKeys & 0x20040) == 0) {
            return;
        }
        if (isLayoutComplete()) {
            nextState = 1;
        } else {
            nextListPage();
            if (isLayoutComplete()) {
                GameHost.clearSoftKeys();
                GameHost.addSoftKey(0);
            }
        }
    }

    private static void paintEndScreen() {
        clearScreen();
        drawScrollList();
    }

    private static void initTextLayout(String title, String[] items, int[] states, int selected, int width, int areaHeight, int areaTop) {
        TBIMidlet.areaHeight = areaHeight;
        TBIMidlet.areaTop = areaTop;
        int textWidth = width - 14;
        if (states != null) {
            rowStates = states;
        } else {
            rowStates = new int[items.length];
            int i = rowStates.length;
            while (--i >= 0) {
                rowStates[i] = 0;
            }
        }
        titleLines = null;
        maxLineWidthValue = 0;
        totalTextHeight = 0;
        itemLines = new String[items.length][];
        itemTextWidths = new int[items.length];
        if (title != null) {
            titleLines = wrapText(title, textWidth);
            totalTextHeight += measureTextHeight(titleLines);
            maxLineWidthValue = maxLineWidth(titleLines);
        }
        for (int i = 0; i < items.length; i++) {
            // State 2 items are hidden: no lines are wrapped for them (itemLines[i] stays null)
            // and they add no height.
            if (rowStates[i] != 2) {
                itemLines[i] = wrapText(items[i], textWidth);
                totalTextHeight += itemLines[i].length * fontHeight;
                itemTextWidths[i] = maxLineWidth(itemLines[i]);
                if (itemTextWidths[i] > maxLineWidthValue) {
                    maxLineWidthValue = itemTextWidths[i];
                }
            }
        }
        selectedItem = selected;
        maxLineWidthValue -= 14;
        nextKeyMask = 0;
        prevKeyMask = 0;
        // When the text is taller than the area, only the selected item is drawn and a different
        // key-mask pair steps the selection.
        if (totalTextHeight > TBIMidlet.areaHeight) {
            nextKeyMask = 16512;
            prevKeyMask = 8224;
        } else {
            nextKeyMask = 66048;
            prevKeyMask = 32776;
        }
        scrollAccum = textAreaWidth << 16;
        scrollMode = 0;
    }

    private static void clearTextArrays() {
        itemLines = null;
        rowStates = null;
        itemTextWidths = null;
        titleLines = null;
    }

    private static int readMenuKey() {
        if (scrollMode != 0) {
            // Slide-out: adds an eighth of the screen width per call. So 8 calls from 0 before the
            // chosen index (or -2 for state 1) is returned; -1 means still moving.
            scrollAccum += (textAreaWidth << 16) >> 3;
            if (scrollAccum < (textAreaWidth << 16)) {
                return -1;
            }
            return menuResult;
        }
        // 16.16 slide-in offset that shrinks by a quarter per call. For example, screenWidth 240
        // starts at 240 << 16 and falls below 1.0 (65536) after about 20 calls, snapping to 0.
        // Keys are read only once it is 0.
        scrollAccum -= scrollAccum >> 2;
        if (scrollAccum < 65536) {
            scrollAccum = 0;
            if ((GameHost.pressedKeys & nextKeyMask) != 0) {
                selectedItem++;
                selectedItem %= itemLines.length;
                // Only items with state 0 can be selected, so at least one must exist or this
                // search never ends.
                while (rowStates[selectedItem] != 0) {
                    selectedItem++;
                    selectedItem %= itemLines.length;
                }
            } else if ((GameHost.pressedKeys & prevKeyMask) != 0) {
                selectedItem--;
                if (selectedItem < 0) {
                    selectedItem = itemLines.length - 1;
                }
                while (rowStates[selectedItem] != 0) {
                    selectedItem--;
                    if (selectedItem < 0) {
                        selectedItem = itemLines.length - 1;
                    }
                }
            } else if ((GameHost.pressedKeys & 0x20040) != 0 || GameHost.lastCommand == 0) {
                menuResult = selectedItem;
                scrollMode = 1;
            } else if (GameHost.lastCommand == 1) {
                menuResult = -2;
                scrollMode = 2;
            }
            return -1;
        }
        return -1;
    }

    private static void drawTextBlock() {
        if (totalTextHeight > areaHeight) {
            drawSelectedItem(measureTextHeight(titleLines) + areaTop + (areaHeight - measureTextHeight(titleLines)) / 2);
        } else {
            drawItemList();
        }
        drawTitleLines(areaTop, titleLines, -16737827, 1, -12303292);
    }

    private static void drawSelectedItem(int y) {
        setColor(-65794);
        drawStrings(itemLines[selectedItem], 0, 0, textCenterX, y, Graphics.HCENTER | Graphics.VCENTER);
        drawScrollArrows(y - (fontHeight >> 1), itemTextWidths[selectedItem], false);
    }

    private static void drawItemList() {
        int startY = areaTop + measureTextHeight(titleLines);
        int cursorY = startY + ((areaHeight - totalTextHeight) >> 1);
        int visibleIndex = 0;
        for (int i = 0; i < itemLines.length; i++) {
            if (rowStates[i] != 2) {
                visibleIndex++;
                int baseColor = rowStates[i] == 0 ? -65794 : -12303292;
                int offset;
                if (scrollMode == 1) {
                    offset = i == selectedItem ? (scrollAccum >> 16) : -(scrollAccum >> 16);
                } else {
                    // Visible items alternate sides, +offset for even visibleIndex and -offset for
                    // odd, so neighbours slide in from opposite edges.
                    offset = (scrollAccum >> 16) * (1 - ((visibleIndex & 1) << 1));
                }
                // 1.0 in 16.16 when the list is at rest, falling to 0 when the offset reaches
                // textCenterX. For example, textCenterX 120 with scrollAccum 60 << 16 gives 0x8000, half
                // brightness.
                int fade = ((textCenterX << 16) - scrollAccum) / textCenterX;
                if (fade < 0) {
                    fade = 0;
                }
                // Scale each colour channel by the fade factor (16.16 fixed point)
                int color = (baseColor & 0xFF) * fade >> 16 | ((baseColor & 0xFF00) >> 8) * fade >> 16 << 8 | ((baseColor & 0xFF0000) >> 16) * fade >> 16 << 16 | 0xFF000000;
                // Outline is grey 68 per channel, faded by the same factor.
                int outlineColor = 68 * fade >> 16 | 68 * fade >> 16 << 8 | 68 * fade >> 16 << 16 | 0xFF000000;
                setColor(color);
                drawStrings(itemLines[i], 1, outlineColor, textCenterX + offset, cursorY, Graphics.TOP | Graphics.HCENTER);
                if (scrollAccum == 0 && i == selectedItem) {
                    drawScrollArrows(cursorY + (((itemLines[i].length - 1) * fontHeight) >> 1), itemTextWidths[i], false);
                }
                cursorY += itemLines[i].length * fontHeight;
            }
        }
    }

    private static void drawScrollArrows(int y, int width, boolean flip) {
        int offset = (width >> 1) + overlaySprite.getFrameWidth(4) + 2;
        // Pushes the arrows 1 pixel outward for half of every 400-unit blinkTimer cycle, giving a
        // pulse.
        if ((blinkTimer % 400) < 200) {
            offset++;
        }
        int leftFrame = 4;
        int rightFrame = 5;
        if (!flip) {
            leftFrame = 5;
            rightFrame = 4;
        }
        int arrowY = y + ((2 * fontBaseline / 3) - (overlaySprite.getFrameHeight(4) >> 1) + 1);
        drawAnchored(overlaySprite, leftFrame, textCenterX - offset - 1, arrowY, Graphics.TOP | Graphics.LEFT);
        drawAnchored(overlaySprite, rightFrame, textCenterX + offset + 1, arrowY, Graphics.TOP | Graphics.RIGHT);
    }

    private static int measureTextHeight(String[] lines) {
        if (lines != null) {
            // Adds 6 pixels of padding above and below. For example, 2 lines at fontHeight 12 give
            // 36. Null gives 0, so an absent title takes no space.
            return lines.length * fontHeight + 6 + 6;
        }
        return 0;
    }

    private static void drawTitleLines(int y, String[] lines, int color, int style, int shadeColor) {
        if (lines != null) {
            setColor(color);
            drawStrings(lines, style, shadeColor, textCenterX, y + 3 + 3, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private static void clearScreen() {
        fillViewport(0, -16777216);
    }

    private static void initScrollList(String[] labels, int[] commandStates, Sprite sprite, int listX, int listY, int lineWidth, int listHeight, int listMode, int color0, int color1, int color2, int textStyle, int textShadowColor, int alignFlags, boolean instantText) {
        headerLines = null;
        colorPalette = new int[3];
        colorPalette[0] = color0;
        colorPalette[1] = color1;
        colorPalette[2] = color2;
        TBIMidlet.alignFlags = alignFlags;
        TBIMidlet.textStyle = textStyle;
        TBIMidlet.textShadowColor = textShadowColor;
        idleTicks = 0;
        TBIMidlet.listX = listX;
        TBIMidlet.listY = listY;
        TBIMidlet.lineWidth = lineWidth;
        TBIMidlet.listHeight = listHeight;
        // commandStates holds (command, labelIndex) pairs. When null, every label becomes plain
        // text (command 0) in label order.
        if (commandStates == null) {
            commandStates = new int[labels.length * 2];
            for (int i = 0; i < labels.length; i++) {
                commandStates[i * 2] = 0;
                commandStates[i * 2 + 1] = i;
            }
        }
        itemCommands = commandStates;
        itemSprite = sprite;
        itemLabels = labels;
        TBIMidlet.listMode = listMode;
        itemIndex = 0;
        pageStart = 0;
        pageEnd = 0;
        textLines = new Vector(20);
        layoutCommands = new Vector(20);
        layoutStartY = 0;
        pageHeight = 0;
        TBIMidlet.instantText = instantText;
        // Starting pageRevealed equal to instantText means an instantText list shows all text
        // at once instead of letter by letter.
        pageRevealed = TBIMidlet.instantText;
        // Lays out the first page immediately, so every field above must be set first.
        nextListPage();
    }

    private static void clearScrollList() {
        headerLines = null;
        itemLabels = null;
        itemCommands = null;
        itemSprite = null;
        colorPalette = null;
        textLines = null;
        layoutCommands = null;
    }

    /**
     * Runs once per frame. In list mode 0 the page turns by itself after more than 5000 ms of
     * GameBase.frameDelta without a new page. Returns true while content remains.
     */
    private static boolean tickAnimation() {
        idleTicks += GameBase.frameDelta;
        elapsedTime += GameBase.frameDelta;
        if (listMode == 0 && idleTicks > 5000) {
            nextListPage();
        }
        return !isLayoutComplete();
    }

    /**
     * Done when every item command is consumed and, in list mode 0, the current page is empty
     * (pageEnd == pageStart). In other modes it is done when the page end reaches the end of
     * layoutCommands.
     */
    private static boolean isLayoutComplete() {
        int remaining = 0;
        if (itemIndex < itemCommands.length) {
            remaining |= 1;
        }
        if (listMode == 0) {
            if (pageEnd != pageStart) {
                remaining |= 1;
            }
        } else {
            if (pageEnd != layoutCommands.size()) {
                remaining |= 1;
            }
        }
        return remaining == 0;
    }

    private static void drawScrollList() {
        int colorOverride = 0;
        int overrideColor = 0;
        int drawX = listX;
        int drawY = listY;
        if (headerLines != null) {
            setColor(colorPalette[2]);
            drawTitleLines(listY, headerLines, colorPalette[2], 1, -12303292);
            drawY += measureTextHeight(headerLines);
        }
        selectFontBySize(listFontSize);
        if ((alignFlags & Graphics.HCENTER) != 0) {
            drawX += lineWidth >> 1;
        }
        if ((alignFlags & Graphics.RIGHT) != 0) {
            drawX += lineWidth;
        }
        if ((alignFlags & Graphics.VCENTER) != 0) {
            drawY += (listHeight - pageHeight) >> 1;
        }
        if ((alignFlags & Graphics.BOTTOM) != 0) {
            drawY += listHeight - pageHeight;
        }
        int align = alignFlags;
        int cursor = pageStart;
        if (instantText) {
            commandLimit = pageEnd;
        } else {
            commandLimit = pageStart;
        }
        int lastWasText = 0;
        // Draws as a typewriter. When instantText is false, commandLimit starts at pageStart
        // and each fully shown element extends it by its own entry count, so later lines appear
        // only after earlier ones finish. Only commands 0, 1, 3, 7 and 10 are handled here.
        while (cursor <= commandLimit && cursor != pageEnd) {
            int cmd = ((Integer) layoutCommands.elementAt(cursor)).intValue();
            switch (cmd) {
                case 0:
                case 1:
                    if (colorOverride != 0) {
                        setColor(overrideColor);
                    } else if (cmd == 0) {
                        setColor(colorPalette[0]);
                    } else {
                        setColor(colorPalette[1]);
                    }
                    // A text element is three entries: (command, textLines index, inclusive index
                    // of the last revealed character). It starts at 0, so the first character is
                    // visible at once.
                    int textIndex = ((Integer) layoutCommands.elementAt(cursor + 1)).intValue();
                    String text = (String) textLines.elementAt(textIndex);
                    int endIndex;
                    if (pageRevealed) {
                        endIndex = text.length() - 1;
                    } else {
                        endIndex = ((Integer) layoutCommands.elementAt(cursor + 2)).intValue();
                    }
                    drawString(text.substring(0, endIndex + 1), textStyle, textShadowColor, drawX, drawY, align);
                    if (endIndex + 1 != text.length()) {
                        lastWasText = 0;
                        // Once elapsedTime exceeds 100, each draw reveals one more character and
                        // writes the new end back into layoutCommands.
                        if (elapsedTime > 100) {
                            endIndex++;
                            layoutCommands.setElementAt(new Integer(endIndex), cursor + 2);
                        }
                    } else {
                        commandLimit += 3;
                        drawY += fontHeight;
                        lastWasText = 1;
                    }
                    cursor = cursor + 2 + 1;
                    break;

                case 3:
                    colorOverride = 1;
                    overrideColor = ((Integer) layoutCommands.elementAt(++cursor)).intValue();
                    cursor++;
                    commandLimit += 2;
                    break;

                case 7:
                    int spriteFrame = ((Integer) layoutCommands.elementAt(cursor + 1)).intValue();
                    drawAnchored(itemSprite, spriteFrame, drawX, drawY, align);
                    drawY += itemSprite.getFrameHeight(spriteFrame);
                    cursor += 2;
                    commandLimit += 2;
                    break;

                case 10:
                    drawY += fontHeight;
                    cursor++;
                    commandLimit++;
                    break;
            }
        }
        // The page counts as fully revealed only when the last element drawn was finished text and
        // the cursor reached pageEnd. From then on, pageRevealed makes every line draw in
        // full.
        if (lastWasText != 0 && cursor >= commandLimit && cursor == pageEnd) {
            pageRevealed = true;
        }
    }

    private static int appendWrappedText(int command, String text) {
        String[] lines = wrapText(text, lineWidth);
        for (int i = 0; i < lines.length; i++) {
            layoutCommands.addElement(new Integer(command));
            layoutCommands.addElement(new Integer(textLines.size()));
            layoutCommands.addElement(new Integer(0));
            textLines.addElement(lines[i]);
        }
        return lines.length;
    }

    private static void nextListPage() {
        int lineY = layoutStartY;
        boolean suspended = false;
        boolean restart = false;
        int pendingHeight = measureTextHeight(headerLines);
        // Converts item commands, stored as (command, argument) pairs, into layoutCommands until
        // the page height is used up. listHeight is the height budget here,
        // reduced by the header height.
        while (lineY + pendingHeight <= listHeight && itemIndex < itemCommands.length && !suspended) {
            boolean advance = true;
            switch (itemCommands[itemIndex]) {
                case 1:
                    advance = false;
                    // fall through
                case 0:
                    int labelIndex = itemCommands[itemIndex + 1];
                    int added = appendWrappedText(itemCommands[itemIndex], itemLabels[labelIndex]);
                    lineY += fontHeight * added;
                    break;

                // A header is taken only once every laid-out command has been shown. Otherwise
                // itemIndex steps back one pair so the following += 2 retries this header on a
                // later call, and the loop stops.
                case 2:
                    if (pageEnd == layoutCommands.size()) {
                        int headerIndex = itemCommands[itemIndex + 1];
                        headerLines = wrapText(itemLabels[headerIndex], lineWidth);
                        pendingHeight = measureTextHeight(headerLines);
                        advance = false;
                    } else {
                        suspended = true;
                        itemIndex -= 2;
                        advance = false;
                    }
                    break;

                case 7:
                    layoutCommands.addElement(new Integer(7));
                    layoutCommands.addElement(new Integer(itemCommands[itemIndex + 1]));
                    lineY += itemSprite.getFrameHeight(itemCommands[itemIndex + 1]);
                    advance = false;
                    break;

                // Together with the += 2 below, this consumes a single slot instead of a pair.
                case 9:
                    itemIndex--;
                    advance = false;
                    break;

                // Any other command is copied as a two-entry pair; the draw loop handles command 3
                // this way as a colour change.
                default:
                    layoutCommands.addElement(new Integer(itemCommands[itemIndex]));
                    layoutCommands.addElement(new Integer(itemCommands[itemIndex + 1]));
                    break;
            }
            if (advance) {
                layoutCommands.addElement(new Integer(10));
                lineY += fontHeight;
            }
            itemIndex += 2;
        }
        if (layoutStartY + pendingHeight > listHeight) {
            restart = true;
        }
        boolean foundSlot = false;
        // Find the last break point that still fits into the visible area
        for (pageStart = pageEnd; !foundSlot; restart = true) {
            pageHeight = 0;
            pageEnd = pageStart;
            int cursor = pageStart;
            int heightAcc = 0;
            foundSlot = restart;
            while (heightAcc + pendingHeight <= listHeight && cursor < layoutCommands.size()) {
                boolean breakFlag = false;
                int cmd = ((Integer) layoutCommands.elementAt(cursor)).intValue();
                switch (cmd) {
                    case 0:
                    case 1:
                        heightAcc += fontHeight;
                        cursor += 3;
                        break;

                    case 10:
                        cursor++;
                        breakFlag = true;
                        break;

                    case 7:
                        heightAcc += itemSprite.getFrameHeight(((Integer) layoutCommands.elementAt(cursor + 1)).intValue());
                        cursor += 2;
                        break;

                    default:
                        cursor += 2;
                        break;
                }
                boolean canAdvance = breakFlag || restart;
                if (!canAdvance) {
                    continue;
                }
                if (heightAcc + pendingHeight <= listHeight) {
                    pageHeight = heightAcc;
                    pageEnd = cursor;
                    foundSlot = true;
                }
                if (cmd == 10) {
                    heightAcc += fontHeight;
                }
            }
        }
        // pageHeight ends up as page height plus header height, which the alignment flags in
        // drawScrollList use to centre or bottom-align the page.
        pageHeight += pendingHeight;
        idleTicks = 0;
    }

    private static void startTimer(int state) {
        timerKind = state;
        timerCounter = 0;
        timerState = 1;
        prevTimerState = 0;
    }

    private static void stopTimer() {
        timerState = 0;
        prevTimerState = 0;
    }

    private static void advanceTimer() {
        prevTimerState = timerState;
        // The limit is checked before adding frameTime, so one more frame runs after passing 800.
        // prevTimerState keeps the previous frame's timerState.
        if (timerCounter > 800) {
            timerState = 0;
        }
        timerCounter += GameBase.frameDelta;
    }

    private static void drawWipe() {
        selectViewport(0);
        setColor(-16777216);
        int progress = timerCounter;
        // timerKind 1 runs the wipe in reverse.
        if (timerKind == 1) {
            progress = 800 - progress;
        }
        // Six columns of segWidth plus a last column that takes the remainder, so integer division
        // leaves no gap. For example, screenWidth 240 gives 34-pixel columns and a 36-pixel tail.
        int segWidth = textAreaWidth / 7;
        int filled = segWidth * progress / 800;
        for (int i = 0; i < 6; i++) {
            GameHost.graphics.fillRect(i * segWidth, 0, segWidth - filled, textAreaHeight);
        }
        int tailX = 6 * segWidth;
        GameHost.graphics.fillRect(tailX, 0, textAreaWidth - tailX - (textAreaWidth - tailX) * progress / 800, textAreaHeight);
    }

    /**
     * Greedy wrap per character, not per word. A single character wider than maxWidth on an empty
     * line is dropped, so no returned line is ever empty. Empty text gives an empty array.
     */
    private static String[] wrapText(String text, int maxWidth) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int index = 0;
        char[] chars = text.toCharArray();
        while (index < chars.length) {
            if (font.charWidth(chars[index]) + font.stringWidth(line.toString()) > maxWidth) {
                if (line.length() > 0) {
                    lines.addElement(line.toString());
                    line = new StringBuffer();
                    continue;
                }
            } else {
                line.append(chars[index]);
            }
            index++;
        }
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Returns the widest line as measured by stringWidth, 0 for an empty array.
     */
    private static int maxLineWidth(String[] lines) {
        int max = 0;
        for (int i = 0; i < lines.length; i++) {
            if (stringWidth(lines[i]) > max) {
                max = stringWidth(lines[i]);
            }
        }
        return max;
    }

    private static void initTileMap(Sprite[] sprites, AnimatedTile[] animators, byte[] indices, byte[] map, int cols, int rows, int tileW, int tileH) {
        tileSprites = sprites;
        tileAnimators = animators;
        // Every animator state starts at 1.
        tileStates = new int[animators.length];
        for (int i = 0; i < tileStates.length; i++) {
            tileStates[i] = 1;
        }
        tileIndices = indices;
        tileMap = map;
        tileCols = cols;
        tileWidth = tileW;
        tileHeight = tileH;
        levelRight = cols * tileW;
        levelBottom = rows * tileH;
    }

    private static void clearTileMap() {
        tileSprites = null;
        tileAnimators = null;
        tileIndices = null;
        tileMap = null;
        tileStates = null;
    }

    private static void drawTileMap(int x, int y, int width, int height) {
        int rowOffset = -y % tileHeight;
        int tileRow = y / tileHeight * tileCols;
        int colOffset = -x % tileWidth;
        int tileCol = x / tileWidth;
        // Drawing stops at the map's right and bottom pixel edges or at the given width and
        // height, whichever is nearer.
        int endX = levelRight - x;
        int endY = levelBottom - y;
        if (tileCol < 0) {
            colOffset += (-tileCol) * tileWidth;
            tileCol = 0;
        }
        if (tileRow < 0) {
            tileRow /= tileCols;
            rowOffset += -tileRow * tileHeight;
            tileRow = 0;
        }
        if (endX > width) {
            endX = width;
        }
        if (endY > height) {
            endY = height;
        }
        while (rowOffset < endY) {
            int tileIdx = tileRow + tileCol;
            for (int colPos = colOffset; colPos < endX; colPos += tileWidth) {
                // Map bytes are read unsigned and doubled. Each tile code owns two tileIndices
                // bytes, (sprite index, frame). For example, map byte 3 reads tileIndices[6] and
                // [7].
                int code = (tileMap[tileIdx++] & 255) << 1;
                // 510 marks an empty cell
                if (code == 510) {
                    continue;
                }
                byte spriteIdx = tileIndices[code++];
                // A negative sprite index marks an animated tile: -(index) - 1 selects the sprite
                // and the second byte selects the animator and its state.
                if (spriteIdx >= 0) {
                    tileSprites[spriteIdx].drawFrame(tileIndices[code], colPos, rowOffset);
                } else {
                    int animIdx = (-spriteIdx) - 1;
                    byte animKey = tileIndices[code];
                    tileAnimators[animKey].draw(tileStates[animKey], tileSprites[animIdx], colPos, rowOffset, 0);
                }
            }
            rowOffset += tileHeight;
            tileRow += tileCols;
        }
    }

    private static void loadTileMap(DataInputStream stream) {
        try {
            int width = stream.readUnsignedShort();
            int height = stream.readUnsignedShort();
            int tileWidth = stream.readUnsignedByte();
            int tileHeight = stream.readUnsignedByte();
            int tileCount = stream.readUnsignedByte();
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            int animationCount = stream.readUnsignedByte();
            int spriteCount = stream.readUnsignedByte();
            Sprite[] sprites = new Sprite[spriteCount];
            AnimatedTile[] animations = new AnimatedTile[animationCount];
            int animationIndex = 0;
            byte[] tiles = new byte[2 * tileCount];
            int tileIndex = 0;
            for (int s = 0; s < spriteCount; s++) {
                int resourceId = stream.readUnsignedShort();
                int frameCount = stream.readUnsignedByte();
                byte[] frames = new byte[frameCount];
                byte[] transforms = new byte[frameCount];
                for (int f = 0; f < frameCount; f++) {
                    frames[f] = stream.readByte();
                    transforms[f] = stream.readByte();
                    // Each tile is a (sprite, frame) byte pair, so tileCount must cover every
                    // frame plus every sequence. Sprite indices above 127 wrap in the byte.
                    tiles[tileIndex * 2] = (byte) s;
                    tiles[tileIndex * 2 + 1] = (byte) f;
                    tileIndex++;
                }
                sprites[s] = loadSprite(resourceId, frames, transforms, true, false);
                int sequenceCount = stream.readUnsignedByte();
                for (int n = 0; n < sequenceCount; n++) {
                    int length = stream.readUnsignedByte();
                    AnimatedTile animation = new AnimatedTile(length, length, 1);
                    for (int k = 0; k < length; k++) {
                        animation.setFrame(k, k, stream.readByte(), stream.readUnsignedShort(), 0, 0);
                    }
                    // negative sprite entries point at an animation
                    tiles[tileIndex * 2] = (byte) (-s - 1);
                    tiles[tileIndex * 2 + 1] = (byte) animationIndex;
                    tileIndex++;
                    animations[animationIndex] = animation;
                    animationIndex++;
                }
            }
            byte[] map = new byte[height * width];
            for (int k = 0; k < map.length; k++) {
                // Map bytes above 127 are stored negative in the array.
                map[k] = (byte) stream.readUnsignedByte();
            }
            // Any exception before this point, including a short stream or too small tileCount or
            // animationCount, returns without initialising the level.
            initTileMap(sprites, animations, tiles, map, width, height, tileWidth, tileHeight);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static int randomRange(int min, int max) {
        // max must be at least min, or the modulus is zero. The remainder lies between -(n-1) and
        // n-1, so abs then +min gives min..max; for example, 2..5 uses n = 4.
        return Math.abs(random.nextInt() % (max - min + 1)) + min;
    }

    private static Sprite loadSprite(int id, byte[] frames, byte[] transforms, boolean preload, boolean mirrored) throws IOException {
        DataInputStream stream = GameHost.openEntry(id);
        String name = stream.readUTF();
        int count = stream.readUnsignedByte();
        int[] data = new int[count];
        for (int k = 0; k < count; k++) {
            data[k] = stream.readInt();
        }
        // Without a frame list every source frame is used in order, with all transforms 0.
        if (frames == null) {
            frames = new byte[count];
            for (int k = count - 1; k >= 0; k--) {
                frames[k] = (byte) k;
            }
        }
        if (transforms == null) {
            transforms = new byte[count];
        }
        if (mirrored) {
            // append a mirrored copy of every frame
            int length = frames.length;
            int doubled = length << 1;
            byte[] newFrames = new byte[doubled];
            byte[] newTransforms = new byte[doubled];
            for (int k = length - 1; k >= 0; k--) {
                newFrames[k] = frames[k];
                newFrames[k + length] = frames[k];
                newTransforms[k] = transforms[k];
                // For transforms 0 to 7, adding 4 modulo 8 flips bit 2, for example 1 becomes 5
                // and 6 becomes 2. The mirrored frame k sits at k + length.
                newTransforms[k + length] = (byte) ((transforms[k] + 4) % 8);
            }
            frames = newFrames;
            transforms = newTransforms;
        }
        return Sprite.create(name, data, frames, transforms);
    }

    private static void drawAnchored(Sprite sprite, int frame, int x, int y, int anchor) {
        if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {
            int width = sprite.getFrameWidth(frame);
            // Right alignment takes priority when both horizontal bits are set. A 10-pixel frame
            // centred at x 50 starts at 45.
            if ((anchor & Graphics.RIGHT) != 0) {
                x -= width;
            } else {
                x -= width >>> 1;
            }
        }
        if ((anchor & (Graphics.VCENTER | Graphics.BOTTOM)) != 0) {
            int height = sprite.getFrameHeight(frame);
            if ((anchor & Graphics.BOTTOM) != 0) {
                y -= height;
            } else {
                y -= height >>> 1;
            }
        }
        sprite.drawFrame(frame, x, y);
    }

    private static String readLine(InputStream stream) throws IOException {
        StringBuffer buffer = new StringBuffer(32);
        int done = 0;
        while (done == 0) {
            int read;
            if ((read = stream.read()) >= 0 && read != 10) {
                // A CR ends the line and the byte after it is consumed as the LF of a CRLF pair.
                // End of stream ends the line too, so an exhausted stream yields "".
                if (read == 13) {
                    stream.read();
                    done = 1;
                    continue;
                }
                // Each byte becomes one char, so multi-byte UTF-8 text is not decoded.
                buffer.append((char) read);
                continue;
            }
            done = 1;
        }
        return buffer.toString();
    }

    private static void setColor(int color) {
        // The colour is kept even without a Graphics, so getColor reports the last request.
        drawColor = color;
        if (GameHost.graphics != null) {
            GameHost.graphics.setColor(color);
        }
    }

    private static int getColor() {
        return drawColor;
    }

    // 16.16 fixed-point smoothstep curve rising from 0 to 65536 as elapsed goes from 0 to duration
    private static long easeOut(long elapsed, long duration) {
        // duration must not be zero. In practice, elapsed 0 gives 0, half of duration gives 32768,
        // and elapsed equal to duration gives 65536.
        long t = ((duration - elapsed) << 16) / duration;
        long t2 = t * t >> 16;
        return 65536L - (3L * t2 - 2L * (t2 * t >> 16));
    }

    // bitwise integer square root
    private static long fixedSqrt(long value) {
        long root = 0L;
        long remainder = 0L;
        long bits = value;
        int steps = 39;
        while (true) {
            if (steps-- < 0) {
                return root;
            }
            remainder = remainder << 2 | bits >>> 62;
            bits <<= 2;
            long trial = ((root <<= 1) << 1) + 1L;
            if (remainder >= trial) {
                remainder -= trial;
                root += 1L;
            }
        }
    }

    private static void resetActions() {
        pendingActions = 0;
        // -1 marks that no target has been set.
        queuedSound = -1;
        queuedLoops = 0;
        queuedVibration = 0;
    }

    private static void queueSound(int soundHandle, int loopCount) {
        pendingActions |= 2;
        queuedSound = soundHandle;
        queuedLoops = loopCount;
    }

    private static void queueVibration(int durationMs) {
        queuedVibration = durationMs;
        pendingActions |= 1;
    }

    private static void applyActions() {
        // The value is applied before the target, and both flags clear afterwards.
        if ((pendingActions & 1) != 0) {
            GameHost.vibrateFor(queuedVibration);
        }
        if ((pendingActions & 2) != 0) {
            GameHost.startSound(queuedSound, queuedLoops);
        }
        pendingActions = 0;
    }

    private static void loadStrings(String path) throws IOException {
        DataInputStream stream = GameHost.openResource(path);
        stream.readInt();
        int indexSize = stream.readInt();
        stream.skipBytes(indexSize);
        stream.readInt();
        // The skipped index has 4 bytes per string, so a 400-byte index means 100 strings follow.
        int count = indexSize / 4;
        stringTable = new String[count];
        for (int k = 0; k < count; k++) {
            stringTable[k] = stream.readUTF();
        }
        stream.close();
    }

    private static void unloadStrings() throws IOException {
        stringTable = null;
    }

    private static String getString(int index) {
        return stringTable[index];
    }

    private static void loadSpriteSheet(int id) {
        // Only the first successful load happens. After a failure overlaySprite stays null and a
        // later call tries again.
        if (overlaySprite == null) {
            try {
                GameHost.openPack("/b.mbf");
                overlaySprite = loadSprite(id, null, null, false, false);
                GameHost.closePack();
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private static void showOkCommand() {
        byte[] commands = {0};
        GameHost.setSlotPrefs(commands);
    }

    private static void showMenuCommands() {
        byte[] commands = {0, 1, 2, 0, 1};
        // The string table must be loaded with at least 99 entries.
        String[] labels = {getString(98), getString(0), getString(84), getString(94), getString(1)};
        GameHost.setSlotPrefs(commands);
    }

    private static void drawCommands() {
        // drawAnchored has no LEFT test, so BOTTOM | LEFT puts the left command at the bottom-left.
        drawCommand(GameHost.getCommand(0), 0, 0 + textAreaHeight, Graphics.BOTTOM | Graphics.LEFT);
        drawCommand(GameHost.getCommand(1), 0 + textAreaWidth, 0 + textAreaHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private static void drawCommand(int command, int x, int y, int anchor) {
        if (command < 0) {
            return;
        }
        int offset = 0;
        // command 2 bobs up and down
        if (command == 2 && modeTime % 600 < 300) {
            offset = 1;
        }
        // command must be 0 to 4 to index menuItemOrder.
        drawAnchored(overlaySprite, menuItemOrder[command], x, y - offset, anchor);
    }

    private static void selectViewport(int index) {
        // Four ints per viewport: left, top, width and height. Index 2 reads entries 8 to 11.
        int offset = index << 2;
        textAreaLeft = viewportTable[offset];
        textAreaTop = viewportTable[++offset];
        textAreaWidth = viewportTable[++offset];
        textAreaHeight = viewportTable[++offset];
        GameHost.setClip(textAreaLeft, textAreaTop, textAreaWidth, textAreaHeight);
        // textCenterX and textCenterY are the centre of the viewport's size.
        textCenterX = textAreaWidth / 2;
        textCenterY = textAreaHeight / 2;
    }

    private static void setViewport(int left, int top, int width, int height) {
        textAreaLeft = left;
        textAreaTop = top;
        textAreaWidth = width;
        textAreaHeight = height;
        GameHost.setClip(textAreaLeft, textAreaTop, textAreaWidth, textAreaHeight);
        textCenterX = textAreaWidth / 2;
        textCenterY = textAreaHeight / 2;
    }

    private static void fillViewport(int index, int color) {
        selectViewport(index);
        setColor(color);
        GameHost.graphics.fillRect(0, 0, textAreaWidth, textAreaHeight);
    }

    private static void loadFonts(int id) {
        try {
            GameHost.openPack("/b.mbf");
            DataInputStream stream = GameHost.openEntry(id);
            mapCount = stream.readUnsignedByte();
            mapData = new int[mapCount * 9];
            mapTileLow = new byte[mapCount][];
            mapTileHigh = new byte[mapCount][];
            mapTileExtra = new short[mapCount][];
            for (int k = 0; k < mapCount; k++) {
                readFont(stream, k);
            }
            mapSprites = new Sprite[mapCount];
            for (int k = 0; k < mapCount; k++) {
                mapSprites[k] = loadSprite(mapData[k * 9 + 0], null, null, false, false);
                // Slot 0 held the sprite resource id until the sprite is loaded, and holds the
                // font's own index from here on.
                mapData[k * 9 + 0] = k;
            }
            GameHost.closePack();
        } catch (IOException e) {}
        for (int k = 0; k < mapCount; k++) {
            int minWidth = Integer.MAX_VALUE;
            int maxWidth = 0;
            Sprite sprite = mapSprites[k];
            for (int f = 0; f < sprite.frameCount; f++) {
                int width;
                if ((width = sprite.getFrameWidth(f)) < minWidth) {
                    minWidth = width;
                }
                if (width > maxWidth) {
                    maxWidth = width;
                }
            }
            int base = k * 9;
            int spacing = mapData[base + 3];
            // Widths include the spacing byte. For example, frame widths 4 to 9 with spacing 1
            // give 5 and 10.
            mapData[base + 7] = minWidth + spacing;
            mapData[base + 8] = maxWidth + spacing;
        }
        // currentMap starts at -1, so this always takes effect and sets textAreaBottom from font 0.
        selectFont(0);
    }

    private static void readFont(DataInputStream stream, int index) throws IOException {
        int base = index * 9;
        mapData[base + 0] = stream.readUnsignedShort();
        mapData[base + 1] = stream.readUnsignedByte();
        mapData[base + 2] = stream.readUnsignedByte();
        mapData[base + 3] = stream.readUnsignedByte();
        mapData[base + 4] = stream.readUnsignedByte();
        // The 0xffffff mask drops alpha so the range compares against plain RGB.
        mapData[base + 5] = stream.readInt() & 0xffffff;
        mapData[base + 6] = stream.readInt() & 0xffffff;
        int glyphCount = stream.readUnsignedByte();
        int[] codes = new int[glyphCount];
        byte[] frames = new byte[glyphCount];
        byte[] transforms = new byte[glyphCount];
        int extendedCount = 0;
        for (int k = 0; k < glyphCount; k++) {
            codes[k] = stream.readUnsignedShort();
            frames[k] = stream.readByte();
            transforms[k] = stream.readByte();
            if ((codes[k] & ~0xff) != 0) {
                extendedCount++;
            }
        }
        // Low codes missing from the font keep frame 0 and transform 0. A duplicate code keeps its
        // last entry.
        mapTileLow[index] = new byte[256];
        mapTileHigh[index] = new byte[256];
        if (extendedCount != 0) {
            mapTileExtra[index] = new short[extendedCount * 3];
        }
        int extendedIndex = 0;
        for (int k = 0; k < glyphCount; k++) {
            if ((codes[k] & ~0xff) == 0) {
                mapTileLow[index][codes[k]] = frames[k];
                mapTileHigh[index][codes[k]] = transforms[k];
            } else {
                // characters above 0xff are kept as (code, frame, transform) triples
                mapTileExtra[index][extendedIndex++] = (short) codes[k];
                mapTileExtra[index][extendedIndex++] = frames[k];
                mapTileExtra[index][extendedIndex++] = transforms[k];
            }
        }
    }

    private static void selectFontBySize(int size) {
        int best = 0;
        int bestDistance = Integer.MAX_VALUE;
        int base = 0;
        for (int k = 0; k < mapCount; k++) {
            int distance;
            // Ties keep the earlier font. For sizes 8 and 12, a request for 10 picks the first.
            if ((distance = size - mapData[base + 4]) < 0) {
                distance = -distance;
            }
            if (distance < bestDistance) {
                bestDistance = distance;
                best = k;
            }
            base += 9;
        }
        selectFont(best);
    }

    private static void selectFontByColor(int color) {
        int rgb = color & 0xffffff;
        // currentMap must already be valid, so fonts must be loaded first. If no font's range
        // holds the colour, the current font stays.
        int size = mapData[currentMap * 9 + 4];
        int base = 0;
        int narrowestRange = Integer.MAX_VALUE;
        int selected = currentMap;
        // among fonts of the current size, pick the narrowest colour range holding the colour
        for (int k = 0; k < mapCount; k++) {
            int range;
            if (mapData[base + 4] == size && mapData[base + 5] <= rgb && mapData[base + 6] >= rgb && (range = mapData[base + 6] - mapData[base + 5]) < narrowestRange) {
                narrowestRange = range;
                selected = k;
            }
            base += 9;
        }
        selectFont(selected);
    }

    private static void selectFont(int index) {
        // textAreaBottom is refreshed only when the selection changes.
        if (index != currentMap) {
            currentMap = index;
            textAreaBottom = mapData[index * 9 + 1];
        }
    }

    private static int stringWidth(String s) {
        int length = s.length();
        // charBuffer holds 256 chars, and longer strings overflow it.
        s.getChars(0, length, charBuffer, 0);
        return charsWidth(charBuffer, 0, length);
    }

    private static int charsWidth(char[] chars, int offset, int length) {
        int width = 0;
        while (--length >= 0) {
            // Widths come from the system font, matching what drawChars draws.
            width += font.charWidth(chars[offset++]);
        }
        return width;
    }

    private static void drawString(String s, int style, int shadowColor, int x, int y, int anchor) {
        int length = s.length();
        s.getChars(0, length, charBuffer, 0);
        // Styles other than 0 and 1 draw nothing.
        if (style == 0) {
            drawChars(charBuffer, 0, length, x, y, anchor);
            return;
        }
        if (style == 1) {
            // draw a shadow one pixel down and right first
            int color = getColor();
            setColor(shadowColor);
            drawChars(charBuffer, 0, length, x + 1, y + 1, anchor);
            // The caller's colour is restored so the main text and later drawing use it.
            setColor(color);
            drawChars(charBuffer, 0, length, x, y, anchor);
        }
    }

    private static void drawStrings(String[] lines, int style, int shadowColor, int x, int y, int anchor) {
        if ((anchor & Graphics.BASELINE) != 0) {
            // With BASELINE the last line's baseline lands on y. Vertical centring of 3 lines at
            // height 12 moves y up by 18.
            y -= fontBaseline + (lines.length - 1) * fontHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= lines.length * fontHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lines.length * fontHeight;
        }
        // Only the horizontal bits pass on, since the block's vertical placement is already
        // applied and each line is drawn from its top.
        int lineAnchor = anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT);
        for (int k = 0; k < lines.length; k++) {
            drawString(lines[k], style, shadowColor, x, y, lineAnchor);
            y += fontHeight;
        }
    }

    private static void drawChars(char[] chars, int offset, int length, int x, int y, int anchor) {
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= charsWidth(chars, offset, length);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= charsWidth(chars, offset, length) / 2;
        }
        // Bottom anchoring moves the single line up by one font height.
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0 && (anchor & Graphics.BOTTOM) != 0) {
            y -= fontHeight;
        }
        y++;
        // The colour-matched font is chosen only for this call, and the caller's selection and
        // textAreaBottom are restored afterwards.
        int previousMap = currentMap;
        selectFontByColor(getColor());
        GameHost.graphics.setFont(font);
        while (--length >= 0) {
            char c = chars[offset++];
            GameHost.graphics.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
            x += font.charWidth(c);
        }
        selectFont(previousMap);
    }

    private static void loadGameTag() {
        gameTag = null;
        try {
            InputStream resourceAsStream;
            // The resource name is relative to the class's package. The first line must be "t",
            // and the second line holds the tag, where "Null" means none.
            if (readLine(resourceAsStream = GameBase.instance.getClass().getResourceAsStream("gmg")).equals("t")) {
                gameTag = readLine(resourceAsStream);
                if (gameTag.equals("Null")) {
                    gameTag = null;
                }
            }
            resourceAsStream.close();
            return;
        } catch (IOException e) {
            gameTag = null;
            return;
        }
    }
}
