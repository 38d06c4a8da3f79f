import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TBIMidlet extends GameBase {

    public static long frameTime;
    public static int menuMode = -1;
    public static int nextState = -1;
    public static int currentState = -1;
    public static boolean soundEnabled;
    public static boolean musicEnabled;
    public static int selectedIndex2 = -1;
    public static int currentIndex = -1;
    public static final int[] dirIndex = {
        0, -1, -1, 1, 2, -1, 3, -1
    };
    public static int counter2;
    public static int[] objectTypes;
    public static int cameraLeft;
    public static boolean demoMode;
    public static boolean needsRedraw = true;
    public static int cameraY;
    public static int cameraRight2;
    public static int cameraBottom2;
    public static int panelHeight;
    public static int cursorX;
    public static int xOffset;
    public static int anchorY;
    public static int scrollSpeed;
    public static boolean canDrop;
    public static boolean sfxOn;
    public static String playerName;
    public static int gameMode;
    public static boolean dropPending;
    private static int introStep;
    public static int playerX;
    public static int playerY;
    private static int accelX2;
    private static int clearColorFlag;
    public static boolean finished;
    private static int coinsLeft;
    private static int coinThreshold;
    private static int animFrame3;
    private static int effectSlot;
    private static int effectPrev;
    private static int effectY;
    public static Sprite cornerSprite;
    public static int frameBottom;
    public static int frameOffsetX;
    public static int frameOffsetY;
    public static int bankSize;
    public static int bossTimer;
    public static int slotF;
    public static int slotG;
    public static int slotH;
    public static int boxLeft;
    public static int boxRight;
    public static int boxTop;
    public static int boxBottom;
    public static int slotM;
    public static int slotN;
    public static int slotO;
    public static int slotP;
    public static int slotQ;
    public static int slotR;
    public static int slotS;
    public static int carCount;
    public static int carBase;
    public static int carSlotBase;
    public static int carType;
    public static int carPosIndex;
    public static int carState;
    public static int carBoxLeft;
    public static int carBoxRight;
    public static int carBoxTop;
    public static int carBoxBottom;
    private static int tileX0;
    private static int tileY0;
    private static int tileX1;
    private static int tileY1;
    private static int tileX2;
    private static int tileY2;
    private static int tileX3;
    public static int[] carData;
    public static int[] carSlots;
    private static final short[] carBoxOffsets = {
        -9, 9, -12, 0, -5, 5, -7, 0, -5, 5, -6, 0, -6, 6, -7, 0, -13, 13, -9, 0, -11, 11, -8, 0
    };
    private static final int[] spriteIds = {
        4, 182, 27, 0, 143
    };
    private static final int[] pageTypes = {
        210, 192
    };
    public static final int[] pageSlotMap = {
        0, 0, 1, 1, 1
    };
    private static final int[][] pageLinks = {
        {
            -1
        }, {
            0
        }, {
            0
        }, {
            0
        }, {
            0
        }, {
            0
        }, {
            0
        }, {
            0
        }, {
            0, 2, 0
        }, {
            0
        }, {
            0
        }, {
            0
        }, {
            0
        }, {
            1, 0, 1, 0, 1, 0, 1
        }, {
            0
        }, {
            0, 3
        }, {
            0
        }, {
            1, 0, 1, 0, 1, 0
        }, {
            4, 0, 4, 0
        }, {
            0
        }
    };
    public static Sprite[] pageAssets;
    public static AnimatedTile[] pageSprites;
    public static int[] pageIndexes;
    public static int bonusTileCount;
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
        0, 0x200, 32, 0x200, 16, 128, 16, 4, 128
    };
    public static boolean hasProgress = false;
    private static Sprite menuBackground;
    public static Sprite splashBackground;
    public static boolean firstRun = true;
    public static boolean returnToSettings = true;
    public static int nextTarget2;
    public static int nextSubTarget2;
    public static boolean keepPrompting;
    public static boolean confirmPressed;
    public static int screenWidth;
    public static int screenHeight;
    public static int columnX;
    public static int logoY;
    public static int bottomMargin;
    /**
     * This is read once, at class initialization, so font must already be set by then.
     */
    public static final int fontHeight = TBIMidlet.font.getHeight();
    public static String gameTag;

    private static void loadRowOffsets() {
        carState = carData[carBase + 1];
        carType = carData[carBase + 0];
        carPosIndex = carData[carBase + 2];
    }

    private static void saveTileBuffer() {
        // The seven values per slot are stored in the same order that restoreTileBuffer reads them
        // back, so the two methods must change together.
        carSlots[carSlotBase + 0] = tileX0;
        carSlots[carSlotBase + 1] = tileY0;
        carSlots[carSlotBase + 2] = tileX1;
        carSlots[carSlotBase + 3] = tileY1;
        carSlots[carSlotBase + 4] = tileX2;
        carSlots[carSlotBase + 5] = tileY2;
        carSlots[carSlotBase + 6] = tileX3;
    }

    private static void restoreTileBuffer() {
        tileX0 = carSlots[carSlotBase + 0];
        tileY0 = carSlots[carSlotBase + 1];
        tileX1 = carSlots[carSlotBase + 2];
        tileY1 = carSlots[carSlotBase + 3];
        tileX2 = carSlots[carSlotBase + 4];
        tileY2 = carSlots[carSlotBase + 5];
        tileX3 = carSlots[carSlotBase + 6];
    }

    private static void computeHitBoxes(int i) {
        // Each type owns four offsets in carBoxOffsets: left, right, top, bottom. For i = 1, j = 4
        // gives a box from playerX - 5 to playerX + 5 and from playerY - 7 to playerY. The table
        // has six groups, so i must be 0..5.
        int j = i << 2;
        carBoxLeft = playerX + carBoxOffsets[j + 0];
        carBoxRight = playerX + carBoxOffsets[j + 1];
        carBoxTop = playerY + carBoxOffsets[j + 2];
        carBoxBottom = playerY + carBoxOffsets[j + 3];
    }

    private static void loadPageAssets(int i) throws IOException {
        if (pageAssets == null) {
            pageAssets = new Sprite[pageTypes.length];
        }
        if (pageSprites == null) {
            pageSprites = new AnimatedTile[spriteIds.length];
        }
        // A negative entry in a pageLinks row means the item has no sprite and loads nothing.
        // Sheets and sprites are loaded only on first use and are shared by every page that names
        // them.
        int[] ai = pageLinks[i];
        for (int j = 0; j < ai.length; j++) {
            int k;
            if ((k = ai[j]) >= 0) {
                int l = pageSlotMap[k];
                if (pageAssets[l] == null) {
                    pageAssets[l] = loadSprite(pageTypes[l], null, null, false, false);
                }
                if (pageSprites[k] == null) {
                    pageSprites[k] = AnimatedTile.load(spriteIds[k], 1);
                }
            }
        }

    }

    private static void buildPageIndex() throws IOException {
        // bonusTileCount must equal the number of objectTypes entries in 112..159, or the store
        // below runs past the array.
        pageIndexes = new int[bonusTileCount];
        int i = 0;
        for (int j = 0; j < objectTypes.length; j++) {
            int k;
            if ((k = objectTypes[j]) >= 112 && k <= 159) {
                pageIndexes[i++] = j;
                loadPageAssets(k - 112);
            }
        }

    }

    private static void clearPageCaches() {
        pageAssets = null;
        pageSprites = null;
        pageIndexes = null;
        // bonusTileCount is zeroed here, so it must be counted again before buildPageIndex runs.
        bonusTileCount = 0;
    }

    private static void playSound(int i) {
        String as[] = null;
        String as1[] = null;
        switch (i) {
            case 3:
                as = (new String[]{
                            getString(87)
                        });
                as1 = (new String[]{
                            getString(15)
                        });
                break;

            case 4:
                as = (new String[]{
                            getString(87)
                        });
                as1 = (new String[]{
                            getString(16)
                        });
                break;

            case 5:
                as = (new String[]{
                            getString(87)
                        });
                as1 = (new String[]{
                            getString(17)
                        });
                break;

            case 6:
                as = (new String[]{
                            getString(87)
                        });
                as1 = (new String[]{
                            getString(39)
                        });
                break;

            case 7:
                as = (new String[]{
                            getString(87)
                        });
                as1 = (new String[]{
                            getString(40)
                        });
                break;

            case 8:
                as = (new String[]{
                            getString(87), getString(89), getString(87)
                        });
                as1 = (new String[]{
                            getString(41), getString(44), getString(42)
                        });
                break;

            case 9:
                as = (new String[]{
                            getString(87)
                        });
                as1 = (new String[]{
                            getString(43)
                        });
                break;

            case 11:
                as = (new String[]{
                            getString(87)
                        });
                as1 = (new String[]{
                            getString(18)
                        });
                break;

            case 12:
                as = (new String[]{
                            getString(87)
                        });
                as1 = (new String[]{
                            getString(19)
                        });
                break;

            case 13:
                as = (new String[]{
                            getString(91), getString(87), getString(91), getString(87), getString(91), getString(87), getString(91)
                        });
                as1 = (new String[]{
                            getString(23), getString(20), getString(24), getString(21), getString(25), getString(22), getString(26)
                        });
                break;

            case 17:
                as = (new String[]{
                            getString(91), getString(87), getString(91), getString(87), getString(91), getString(87)
                        });
                as1 = (new String[]{
                            getString(34), getString(27), getString(35), getString(28), getString(36), getString(29)
                        });
                break;

            case 18:
                as = (new String[]{
                            getString(92), getString(87), getString(92), getString(87)
                        });
                as1 = (new String[]{
                            getString(37), getString(30), getString(38), getString(31)
                        });
                break;

            case 19:
                as = (new String[]{
                            getString(87)
                        });
                as1 = (new String[]{
                            getString(32)
                        });
                break;
        }
        // Each title/text array built here has the same length as pageLinks[i], so item n shows
        // sprite pageLinks[i][n]. Case 13 builds 7 entries, and pageLinks[13] has 7. For a value
        // with no case, both arrays stay null.
        setMenuData(as, as1, pageLinks[i]);
        nextState = 13;
    }

    private static void setMenuData(String as[], String as1[], int ai[]) {
        itemTexts = as;
        itemHints = as1;
        itemStates = ai;
    }

    private static void showSelectionDialog(int i) {
        String as[] = {
            itemHints[i]
        };
        int j = 0;
        itemAlpha = 1;
        itemFrame = itemStates[i];
        // An item with no sprite (frame < 0) lets the text area take the 43-pixel icon column on
        // the left.
        if (itemFrame < 0) {
            j = 43;
        }
        initScrollList(as, null, null, (labelX - j) + 4, labelY + 4 + fontHeight, (labelWidth + j) - 4 - 4, (labelHeight - 4 - 4) - bottomMargin, 1, -65794, -8960, -16737827, 1, -12303292, 20, false);
        currentItem = i;
    }

    private static void initLayout() {
        setBackground(0);
        boxX = 0;
        // The dialog band takes the bottom 63 pixels (56 + 4 + 3). The label starts 46 pixels in,
        // beside the icon column. For screenHeight 208: boxY = 145, boxHeight = 63, labelY = 148,
        // labelHeight = 56.
        boxY = (screenHeight - 56 - 4) - 3;
        boxWidth = screenWidth;
        boxHeight = screenHeight - boxY;
        labelX = (boxX + 42) + 4;
        labelWidth = (boxWidth - 42 - 4) - 2 - 1;
        labelY = boxY + 2 + 1;
        labelHeight = (boxHeight - 4) - 3;
        showSelectionDialog(0);
        GameHost.clearSoftKeys();
        selectionPending = false;
        transitionPhase = 1;
        transitionTimer = 13107L;
        transitionDirection = 0;
    }

    private static void disposeMenu() {
        GameHost.clearSoftKeys();
        GameHost.addSoftKey(2);
        // Only soft key 2 remains after the dialog closes.
        clearScrollList();
        itemTexts = null;
        itemHints = null;
        itemStates = null;
    }

    private static void updateTransition() {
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
        if (itemFrame >= 0) {
            itemAlpha = pageSprites[itemFrame].update(itemAlpha, GameBase.frameDelta);
        }
        boolean flag = !tickAnimation();
        boolean flag1 = currentItem == itemHints.length - 1;
        // Soft keys are added once, because selectionPending stays set. Command 0 is offered only
        // when the animation is done on the last item.
        if (!selectionPending) {
            selectionPending = true;
            GameHost.addSoftKey(1);
            if (flag && flag1) {
                GameHost.addSoftKey(0);
            } else {
                GameHost.addSoftKey(3);
            }
        }
        // A confirm acts only when confirmPressed is already set, so the first press just sets it.
        // While tickAnimation still has work, confirm calls advanceLevel. Once it has none,
        // confirm opens the next item, or closes the dialog after the last one.
        if (GameHost.lastCommand == 3 || GameHost.lastCommand == 0 || (GameHost.keyStates & 0x20040) != 0) {
            if (confirmPressed) {
                if (!flag) {
                    if (!keepPrompting) {
                        confirmPressed = false;
                    }
                    advanceLevel();
                    if (isLayoutComplete() && flag1) {
                        GameHost.clearSoftKeys();
                        GameHost.addSoftKey(1);
                        GameHost.addSoftKey(0);
                    }
                } else if (!flag1) {
                    showSelectionDialog(currentItem + 1);
                } else {
                    transitionDirection = 1;
                    transitionTimer = 26214;
                    transitionPhase = 3;
                    GameHost.clearSoftKeys();
                }
            } else {
                confirmPressed = true;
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

    private static void drawTransition() {
        renderGame();
        setBackground(0);
        // updateTransition can leave the timer negative when a phase ends. Clamping it keeps the
        // percentages at 0 or above.
        if (transitionTimer < 0L) {
            transitionTimer = 0L;
        }
        int i = boxWidth;
        int j = boxX;
        int k = boxY;
        int l = boxHeight;
        if (transitionPhase == 1) {
            i = 12;
            l = 12;
            j = boxX + (boxWidth - 12 >> 1);
            k = boxY + (boxHeight - 12 >> 1);
            // Phases run 1, 2, 3 when opening and 3, 2, 1 when closing. Each percentage is the
            // share of the phase's time still left, 100 at the start falling to 0. The divisor
            // must match the duration set for that phase in updateTransition, or the percentage
            // passes 100.
            int i1 = (int) ((100L * divideFixed(transitionTimer, 13107L)) >> 16);
            int i2;
            if (transitionDirection == 0) {
                // Opening slides the small box up from below to the centre. With boxHeight 63 the
                // offset is 75 >> 1 = 37 at the start, 18 at 50% and 0 at the end. Closing runs
                // the same path in reverse.
                i2 = ((boxHeight + 12) >> 1) * i1 / 100;
            } else {
                i2 = ((boxHeight + 12) >> 1) * (100 - i1) / 100;
            }
            k += i2;
        } else if (transitionPhase == 2) {
            i = 12;
            j = boxX + (boxWidth - 12 >> 1);
            k = boxY;
            l = boxHeight;
            int j1 = (int) ((100L * divideFixed(transitionTimer, 19660L)) >> 16);
            int k1;
            if (transitionDirection == 0) {
                // The box grows from about 12 pixels tall to the full boxHeight. With boxHeight 63
                // the offset starts at 25, so the height starts at 63 - 50 = 13.
                k1 = ((boxHeight - 12) >> 1) * j1 / 100;
            } else {
                k1 = ((boxHeight - 12) >> 1) * (100 - j1) / 100;
            }
            k += k1;
            l -= k1 << 1;
        } else if (transitionPhase == 3) {
            // The box widens from about 12 pixels to the full boxWidth, in the same way that phase
            // 2 grows it in height.
            int i3 = (int) ((100L * divideFixed(transitionTimer, 26214)) >> 16);
            int j2;
            if (transitionDirection == 0) {
                j2 = ((boxWidth - 12) >> 1) * i3 / 100;
            } else {
                j2 = ((boxWidth - 12) >> 1) * (100 - i3) / 100;
            }
            j += j2;
            i -= j2 << 1;
        }
        setDrawColor(-13421756);
        GameHost.graphics.drawRect(j + 1, k + 1, i - 3, l - 4);
        // The anchors are Graphics TOP|LEFT (20), TOP|RIGHT (24), BOTTOM|LEFT (36) and
        // BOTTOM|RIGHT (40), so each sprite sits in its own corner.
        drawSprite(cornerSprite, 26, j, k, 20);
        drawSprite(cornerSprite, 28, j + i, k, 24);
        drawSprite(cornerSprite, 27, j, (k + l) - 1, 36);
        drawSprite(cornerSprite, 29, j + i, (k + l) - 1, 40);
        setDrawColor(-16777216);
        GameHost.graphics.fillRect(j + 2, k + 2, i - 4, l - 5);
        // Item content is drawn only in phase 0. The other phases show just the growing frame.
        if (transitionPhase != 0) {
            return;
        }
        if (itemFrame >= 0) {
            pageSprites[itemFrame].draw(itemAlpha, pageAssets[pageSlotMap[itemFrame]], boxX + 2 + 1 + 21, ((boxY + boxHeight) - 2) - 3, 0);
        }
        int l1 = 0;
        if (itemFrame < 0) {
            l1 = 43;
        }
        setDrawColor(-12298940);
        GameHost.graphics.fillRect(labelX - l1, labelY, labelWidth + l1, labelHeight);
        setDrawColor(-8960);
        drawString(itemTexts[currentItem], 1, -12303292, (labelX - l1) + 4, labelY + 4, 20);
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
        } catch (Exception _ex) {
        }
        loadTimer = 0;
    }

    private static void unloadImages() {
        logoImages = null;
    }

    private static void updateLoadingTimer() {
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
            // When several flags are set, the later assignments win: state 3 if soundEnabled, else
            // 4 if musicEnabled, else 1.
            if (playerName != "" || languageCount == 1) {
                initSpriteTables();
                nextState = 1;
                if (musicEnabled) {
                    nextState = 4;
                }
                if (soundEnabled) {
                    nextState = 3;
                }
                return;
            }
            resetSpriteState();
            nextState = 5;
        }
    }

    private static void drawLoadingScreen() {
        fillScreen(0, 0xffffff);
        Graphics graphics;
        (graphics = GameHost.graphics).drawImage(logoImages[loadStage], columnX, logoY, 3);
    }

    private static void loadLanguages() throws IOException {
        readLanguageList();
        languageCount = languageNames.length;
        languageIndex = 0;
    }

    private static void showLanguageMenu() {
        String title = null;
        if (inMenu) {
            title = getString(86);
            languageIndex = languageNames.length - 1;
            // Scanning back from the end preselects the current language, and falls back to row 0
            // when it is not found.
            while (languageIndex >= 0 && !playerName.equals(languageNames[languageIndex])) {
                languageIndex--;
            }
            if (languageIndex < 0) {
                languageIndex = 0;
            }
            GameHost.addSoftKey(1);
        }
        GameHost.addSoftKey(0);

        initTextLayout(title, langCaptions, null, languageIndex, screenWidth, screenHeight, 0);
    }

    private static void onLanguageBack() {
        clearTextArrays();
    }

    private static void selectLanguage() {
        int i;
        // A value of 0 or more is the chosen row, and -2 is back.
        if ((i = readMenuKey()) > -1) {
            // Strings are reloaded only when the language changes. If loading fails, the error is
            // ignored, and playerName already holds the new name.
            if (!playerName.equals(languageNames[i])) {
                playerName = languageNames[i];
                resetStrings();
                try {
                    loadStringTable(new StringBuffer().append(playerName).append(".dat").toString());
                    initSpriteTables();
                } catch (Exception _ex) {
                }
            }
            languageIndex = i;
            if (inMenu) {
                nextState = currentState;
                return;
            }
            initSpriteTables();
            nextState = 1;
            if (musicEnabled) {
                nextState = 4;
            }
            if (soundEnabled) {
                nextState = 3;
            }
        } else if (i == -2) {
            nextState = currentState;
        }
    }

    private static void resetMenuState() {
        clearScreen();
        drawTextBlock();
    }

    // Reads the comma-separated language list and the caption of each language
    private static void readLanguageList() throws IOException {
        DataInputStream dis = GameHost.openResource("lang.txt");
        StringBuffer strBuff = new StringBuffer();
        Vector vec = new Vector();
        int lastByte = 1;
        char curChar;
        do {
            try {
                if ((curChar = (char) dis.readByte()) == ',') {
                    vec.addElement(strBuff.toString());
                    strBuff.setLength(0);
                } else {
                    strBuff.append(curChar);
                }
            } catch (EOFException e) {
                lastByte = 0;
                vec.addElement(strBuff.toString());
            }
        } while (lastByte != 0);
        dis.close();
        languageNames = new String[vec.size()];
        langCaptions = new String[languageNames.length];
        for (int i = 0; i < languageNames.length; i++) {
            languageNames[i] = (String) vec.elementAt(i);
            loadStringTable(new StringBuffer().append(languageNames[i]).append(".dat").toString());
            langCaptions[i] = getString(73);
            clearStringTable();
        }
    }

    private static void showSettingsMenu() {
        int i = 1;
        String title = "";
        if (menuMode == 3) {
            title = getString(104);
            if (canDrop) {
                i = 0;
            }
        }
        if (menuMode == 4) {
            title = getString(107);
            if (sfxOn) {
                i = 0;
            }
        }
        initTextLayout(title, new String[]{
                    getString(99), getString(97)
                }, new int[]{
                    0, 0
                }, i, screenWidth, screenHeight, 0);
        GameHost.addSoftKey(0);
        if (inMenu) {
            GameHost.addSoftKey(1);
        }
    }

    private static void onSettingsBack() {
        clearTextArrays();
    }

    private static void handleSettingsChoice() {
        boolean flag = false;
        switch (readMenuKey()) {

            case -2:
                nextState = currentState;
                break;

            // Case 0 falls through to case 1 with flag set, so row 0 turns the option on and row 1
            // turns it off. This matches the preselection in showSettingsMenu.
            case 0:
                flag = true;
            case 1:
                if (menuMode == 3 && !inMenu) {
                    canDrop = flag;
                    GameHost.setSoundEnabled(flag);
                    returnToSettings = flag;
                } else if (menuMode == 3) {
                    GameHost.setSoundEnabled(flag);
                    returnToSettings = false;
                    // Switching on from off during the menu queues the move at once. In demo mode
                    // it is deferred: returnToSettings makes showMainMenu queue it.
                    if (flag && !canDrop) {
                        if (!demoMode) {
                            queueMove(selectedIndex2, -1);
                        } else {
                            needsRedraw = true;
                            returnToSettings = true;
                        }
                    }
                    canDrop = flag;
                }
                if (menuMode == 4) {
                    sfxOn = flag;
                    GameHost.setEffectsEnabled(flag);
                }
                resetStrings();
                if (inMenu) {
                    nextState = currentState;
                    return;
                }
                // Outside the menu, the startup chain continues: after mode 3, state 4 if
                // musicEnabled, otherwise state 1.
                if (menuMode == 3) {
                    if (musicEnabled) {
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

    private static void resetOptionState() {
        clearScreen();
        drawTextBlock();
    }

    private static void loadMenuResources() {
        try {
            GameHost.openArchive("/b.mbf");
            menuBackground = loadSprite(214, null, null, false, false);
            splashBackground = loadSprite(216, null, null, true, false);
            GameHost.closeArchive();
            return;
        } catch (Exception _ex) {
        }
    }

    private static void showMainMenu() {
        inMenu = true;
        resetFrameFlags();
        // Menu sprites are loaded once, until releaseMainMenu sets firstRun again. firstRun is
        // cleared even if loading threw.
        if (firstRun) {
            loadMenuResources();
            firstRun = false;
        }
        setBackground(0);
        String as[] = {
            getString(5), getString(93), getString(52), getMenuLabel(false), getString(55), getString(6), getString(51), getString(79)
        };
        int ai[] = {
            0, 0, 2, 0, 0, 0, 0, 0
        };
        // Entries get value 2 under these conditions: 7 without progress, 0 when gameMode <= 0, 3
        // when canContinue(false) holds, and 2 without gameTag. When entry 0 gets 2, selection
        // starts at row 1.
        if (!hasProgress) {
            ai[7] = 2;
        }
        if (gameMode <= 0) {
            ai[0] = 2;
            menuChoice = 1;
        } else {
            menuChoice = 0;
        }
        if (canContinue(false)) {
            ai[3] = 2;
        }
        if (gameTag == null) {
            ai[2] = 2;
        }
        // The list starts 98 pixels below the background's top, which drawMainBackground places at
        // 10 * screenHeight / 204. For screenHeight 204, i = 108, and the list height is 204 - 3 -
        // frame height - 108.
        int i = ((10 * screenHeight) / 204) + 98;
        int j = (screenHeight - ((3 * screenHeight) / 204) - menuBackground.getFrameHeight(1)) - i;
        initTextLayout(null, as, ai, menuChoice, screenWidth - 8, j, i);
        GameHost.resetInput();
        GameHost.clearSoftKeys();
        GameHost.addSoftKey(0);
        showPanel(0);
        if (canDrop && returnToSettings) {
            queueMove(selectedIndex2, -1);
        }
        returnToSettings = false;
    }

    private static void releaseMainMenu() {
        splashBackground = null;
        menuBackground = null;
        firstRun = true;
        returnToSettings = true;
        clearTextArrays();
    }

    private static void handleMainMenuChoice() {
        checkCheatCode();
        switch (menuChoice = readMenuKey()) {

            case 0:
                // Row 0 does nothing when gameMode <= 0. Row 1 goes through state 14 with target 6
                // when a game exists, and straight to state 6 otherwise.
                if (gameMode > 0) {
                    cameraLeft = gameMode;
                    nextState = 9;
                    return;
                }
                break;

            case 1:
                if (gameMode > 0) {
                    nextTarget2 = 6;
                    nextSubTarget2 = 1;
                    nextState = 14;
                    return;
                }
                nextState = 6;
                return;

            case 2:
                GameBase.openUrl(gameTag);
                return;

            case 3:
                nextState = getResultState(false);
                return;

            case 4:
                nextState = 7;
                return;

            case 5:
                nextState = 8;
                return;

            case 6:
                nextTarget2 = 17;
                nextSubTarget2 = 1;
                nextState = 14;
                return;

            case 7:
                nextState = 18;
                return;
        }
    }

    private static void drawMainBackground() {

        setBackground(0);
        // The black fill is skipped only when the splash is larger than the screen in both
        // directions and so covers it.
        if (screenWidth < splashBackground.getFrameWidth(0) && screenHeight < splashBackground.getFrameHeight(0)) {
        } else {
            setDrawColor(-16777216);
            GameHost.graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        // The splash is anchored TOP|RIGHT at the last column.
        drawSprite(splashBackground, 0, screenWidth - 1, 0, 24);
        // Offsets scale with the screen. At 176 x 204 the background sits at (3, 10).
        int i = (3 * screenWidth) / 176;
        int j = (10 * screenHeight) / 204;
        drawSprite(menuBackground, 0, i, j, 0);
        drawTextBlock();
    }

    private static void resetFrameFlags() {
        // Only element 0 is reset. It is cleared each time the main menu opens, and the other
        // entries are never written here.
        cheatCodeSteps[0] = 0;
    }
}
