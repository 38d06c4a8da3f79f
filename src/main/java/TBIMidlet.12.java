import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TBIMidlet extends GameBase
{
    public static int menuMode = -1;
    public static int nextState = -1;
    public static int blinkTimer;
    public static boolean soundEnabled;
    public static final int[] charClassTable = {
        0, 0, 0, 0, 1, 1, 2, 2
    };
    public static final int[] dirIndex = {
        0, -1, -1, 1, 2, -1, 3, -1
    };

    // === Static fields ===
    public static int counter2;
    public static int cameraBottom2;
    public static int halfWidth;
    public static int halfHeight;
    public static int xOffset;
    public static int anchorY;
    public static int centerX;
    public static int dataIndex;
    public static int gameMode;
    public static int difficulty;
    public static int itemCount;
    public static boolean dropPending;
    private static int animId;
    private static int enemyAnimIndex;
    private static int enemyFrame;
    private static int introStep;
    private static int accelX2;
    private static int accelY2;
    private static int clearColorFlag;
    public static boolean finished;
    private static int coinsLeft;
    private static int coinThreshold;
    private static int animFrame3;
    private static int lastX;
    private static int hazardCount;
    private static int pendingZ;
    private static int holdTicks;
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
    public static int commandStart;
    public static int commandEnd;
    public static int itemIndex;
    public static int layoutY;
    public static int lineEnd;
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
    public static Sprite spriteSheet;
    public static int screenWidth;
    public static int screenHeight;
    public static int columnX;
    public static final Font font = Font.getFont(0, 0, 8);
    public static final int fontHeight = font.getHeight();
    public static final int fontBaseline = font.getBaselinePosition();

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

    private static void buildMenu() {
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
            // Setting itemCount to 3 keeps this extra pair from being added on later visits.
            if (itemCount != 3 && difficulty == 1) {
                labels[count++] = getString(49);
                labels[count++] = getString(47);
                itemCount = 3;
            }
            gameMode = -1;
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
        initScrollList(trimmed, states, null, 4, 0, screenWidth - 8, screenHeight - spriteSheet.getHeight(0), 1, -65794, -8960, -16737827, 1, -12303292, 3, true);
        GameHost.flush();
        if (isLayoutComplete()) {
            GameHost.setState(0);
        } else {
            GameHost.setState(3);
        }
    }

    private static void resetTextLayout() {
        clearScrollList();
    }

    private static void updateIntroState() {
        // Acts only in host state 3 or 0, or when stateTime has a bit of 0x20040 set.
        if (GameHost.currentState != 3 && GameHost.currentState != 0 && (GameHost.stateTime & 0x20040) == 0) {
            return;
        }
        if (isLayoutComplete()) {
            nextState = 1;
        } else {
            advanceLevel();
            if (isLayoutComplete()) {
                GameHost.flush();
                GameHost.setState(0);
            }
        }
    }

    private static void renderScreen() {
        clearScreen();
        drawScrollList();
    }

    private static void initTextLayout(String title, String[] items, int[] states, int selected, int width, int areaHeight, int areaTop) {
        TBIMidlet.areaHeight = areaHeight;
        TBIMidlet.areaTop = areaTop;
        int textWidth = width - 14;
        if (states != null) {
            itemStates2 = states;
        } else {
            itemStates2 = new int[items.length];
            int i = itemStates2.length;
            while (--i >= 0) {
                itemStates2[i] = 0;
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
            maxLineWidthValue = findIndex(titleLines);
        }
        for (int i = 0; i < items.length; i++) {
            // State 2 items are hidden: no lines are wrapped for them (itemLines[i] stays null)
            // and they add no height.
            if (itemStates2[i] != 2) {
                itemLines[i] = wrapText(items[i], textWidth);
                totalTextHeight += itemLines[i].length * fontHeight;
                itemTextWidths[i] = findIndex(itemLines[i]);
                if (itemTextWidths[i] > maxLineWidthValue) {
                    maxLineWidthValue = itemTextWidths[i];
                }
            }
        }
        selectedItem = selected;
        maxLineWidthValue -= 14;
        highlightMask = 0;
        arrowMask = 0;
        // When the text is taller than the area, only the selected item is drawn and a different
        // key-mask pair steps the selection.
        if (totalTextHeight > TBIMidlet.areaHeight) {
            highlightMask = 16512;
            arrowMask = 8224;
        } else {
            highlightMask = 66048;
            arrowMask = 32776;
        }
        scrollAccum = screenWidth << 16;
        scrollMode = 0;
    }

    private static void clearTextArrays() {
        itemLines = (String[][]) null;
        itemStates2 = null;
        itemTextWidths = null;
        titleLines = null;
    }

    private static int readMenuKey() {
        if (scrollMode != 0) {
            // Slide-out: adds an eighth of the screen width per call. So 8 calls from 0 before the
            // chosen index (or -2 for state 1) is returned; -1 means still moving.
            scrollAccum += (screenWidth << 16) >> 3;
            if (scrollAccum < (screenWidth << 16)) {
                return -1;
            }
            return selectedIndex;
        }
        // 16.16 slide-in offset that shrinks by a quarter per call. For example, screenWidth 240
        // starts at 240 << 16 and falls below 1.0 (65536) after about 20 calls, snapping to 0.
        // Keys are read only once it is 0.
        scrollAccum -= scrollAccum >> 2;
        if (scrollAccum < 65536) {
            scrollAccum = 0;
            if ((GameHost.stateTime & highlightMask) != 0) {
                selectedItem++;
                selectedItem %= itemLines.length;
                // Only items with state 0 can be selected, so at least one must exist or this
                // search never ends.
                while (itemStates2[selectedItem] != 0) {
                    selectedItem++;
                    selectedItem %= itemLines.length;
                }
            } else if ((GameHost.stateTime & arrowMask) != 0) {
                selectedItem--;
                if (selectedItem < 0) {
                    selectedItem = itemLines.length - 1;
                }
                while (itemStates2[selectedItem] != 0) {
                    selectedItem--;
                    if (selectedItem < 0) {
                        selectedItem = itemLines.length - 1;
                    }
                }
            } else if ((GameHost.stateTime & 0x20040) != 0 || GameHost.currentState == 0) {
                selectedIndex = selectedItem;
                scrollMode = 1;
            } else if (GameHost.currentState == 1) {
                selectedIndex = -2;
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
        drawTextWithBackground(areaTop, titleLines, -16737827, 1, -12303292);
    }

    private static void drawSelectedItem(int y) {
        setDrawColor(-65794);
        drawStrings(itemLines[selectedItem], 0, 0, columnX, y, 3);
        drawScrollArrows(y - (fontHeight >> 1), itemTextWidths[selectedItem], false);
    }

    private static void drawItemList() {
        int startY = areaTop + measureTextHeight(titleLines);
        int cursorY = startY + ((areaHeight - totalTextHeight) >> 1);
        int visibleIndex = 0;
        for (int i = 0; i < itemLines.length; i++) {
            if (itemStates2[i] != 2) {
                visibleIndex++;
                int baseColor = itemStates2[i] == 0 ? -65794 : -12303292;
                int offset;
                if (scrollMode == 1) {
                    offset = i == selectedItem ? (scrollAccum >> 16) : -(scrollAccum >> 16);
                } else {
                    // Visible items alternate sides, +offset for even visibleIndex and -offset for
                    // odd, so neighbours slide in from opposite edges.
                    offset = (scrollAccum >> 16) * (1 - ((visibleIndex & 1) << 1));
                }
                // 1.0 in 16.16 when the list is at rest, falling to 0 when the offset reaches
                // columnX. For example, columnX 120 with scrollAccum 60 << 16 gives 0x8000, half
                // brightness.
                int fade = ((columnX << 16) - scrollAccum) / columnX;
                if (fade < 0) {
                    fade = 0;
                }
                // Scale each colour channel by the fade factor (16.16 fixed point)
                int color = (baseColor & 0xFF) * fade >> 16 | ((baseColor & 0xFF00) >> 8) * fade >> 16 << 8 | ((baseColor & 0xFF0000) >> 16) * fade >> 16 << 16 | 0xFF000000;
                // Outline is grey 68 per channel, faded by the same factor.
                int outlineColor = 68 * fade >> 16 | 68 * fade >> 16 << 8 | 68 * fade >> 16 << 16 | 0xFF000000;
                setDrawColor(color);
                drawStrings(itemLines[i], 1, outlineColor, columnX + offset, cursorY, 17);
                if (scrollAccum == 0 && i == selectedItem) {
                    drawScrollArrows(cursorY + (((itemLines[i].length - 1) * fontHeight) >> 1), itemTextWidths[i], false);
                }
                cursorY += itemLines[i].length * fontHeight;
            }
        }
    }

    private static void drawScrollArrows(int y, int width, boolean flip) {
        int offset = (width >> 1) + spriteSheet.getWidth(4) + 2;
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
        int arrowY = y + ((2 * fontBaseline / 3) - (spriteSheet.getHeight(4) >> 1) + 1);
        drawSprite(spriteSheet, leftFrame, columnX - offset - 1, arrowY, 20);
        drawSprite(spriteSheet, rightFrame, columnX + offset + 1, arrowY, 24);
    }

    private static int measureTextHeight(String[] lines) {
        if (lines != null) {
            // Adds 6 pixels of padding above and below. For example, 2 lines at fontHeight 12 give
            // 36. Null gives 0, so an absent title takes no space.
            return lines.length * fontHeight + 6 + 6;
        }
        return 0;
    }

    private static void drawTextWithBackground(int y, String[] lines, int color, int style, int bgColor) {
        if (lines != null) {
            setDrawColor(color);
            drawStrings(lines, style, bgColor, columnX, y + 3 + 3, 17);
        }
    }

    private static void clearScreen() {
        clearViewport(0, -16777216);
    }

    private static void initScrollList(String[] labels, int[] commandStates, Sprite sprite, int listX, int listY, int lineWidth, int areaWidth, int listMode, int color0, int color1, int color2, int colorA, int colorB, int alignFlags, boolean keepPrompting) {
        pendingLines = null;
        colorPalette = new int[3];
        colorPalette[0] = color0;
        colorPalette[1] = color1;
        colorPalette[2] = color2;
        TBIMidlet.alignFlags = alignFlags;
        TBIMidlet.colorA = colorA;
        TBIMidlet.colorB = colorB;
        idleTicks = 0;
        TBIMidlet.listX = listX;
        TBIMidlet.listY = listY;
        TBIMidlet.lineWidth = lineWidth;
        TBIMidlet.areaWidth = areaWidth;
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
        commandStart = 0;
        commandEnd = 0;
        textLines = new Vector(20);
        layoutCommands = new Vector(20);
        layoutY = 0;
        lineEnd = 0;
        TBIMidlet.keepPrompting = keepPrompting;
        // Starting confirmPressed equal to keepPrompting means a keepPrompting list shows all text
        // at once instead of letter by letter.
        confirmPressed = TBIMidlet.keepPrompting;
        // Lays out the first page immediately, so every field above must be set first.
        advanceLevel();
    }

    private static void clearScrollList() {
        pendingLines = null;
        itemLabels = null;
        itemCommands = null;
        itemSprite = null;
        colorPalette = null;
        textLines = null;
        layoutCommands = null;
    }

    /**
     * Runs once per frame. In list mode 0 the page turns by itself after more than 5000 units of
     * frameTime without a new page. Returns true while content remains.
     */
    private static boolean tickAnimation() {
        idleTicks += GameBase.frameTime;
        elapsedTime += GameBase.frameTime;
        if (listMode == 0 && idleTicks > 5000) {
            advanceLevel();
        }
        return !isLayoutComplete();
    }

    /**
     * Done when every item command is consumed and, in list mode 0, the current page is empty
     * (commandEnd == commandStart). In other modes it is done when the page end reaches the end of
     * layoutCommands.
     */
    private static boolean isLayoutComplete() {
        int remaining = 0;
        if (itemIndex < itemCommands.length) {
            remaining |= 1;
        }
        if (listMode == 0) {
            if (commandEnd != commandStart) {
                remaining |= 1;
            }
        } else {
            if (commandEnd != layoutCommands.size()) {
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
        if (pendingLines != null) {
            setDrawColor(colorPalette[2]);
            drawTextWithBackground(listY, pendingLines, colorPalette[2], 1, -12303292);
            drawY += measureTextHeight(pendingLines);
        }
        selectNearestMap(totalSteps);
        if ((alignFlags & 1) != 0) {
            drawX += lineWidth >> 1;
        }
        if ((alignFlags & 8) != 0) {
            drawX += lineWidth;
        }
        if ((alignFlags & 2) != 0) {
            drawY += (areaWidth - lineEnd) >> 1;
        }
        if ((alignFlags & 32) != 0) {
            drawY += areaWidth - lineEnd;
        }
        int align = alignFlags;
        int cursor = commandStart;
        if (keepPrompting) {
            commandLimit = commandEnd;
        } else {
            commandLimit = commandStart;
        }
        int lastWasText = 0;
        // Draws as a typewriter. When keepPrompting is false, commandLimit starts at commandStart
        // and each fully shown element extends it by its own entry count, so later lines appear
        // only after earlier ones finish. Only commands 0, 1, 3, 7 and 10 are handled here.
        while (cursor <= commandLimit && cursor != commandEnd) {
            int cmd = ((Integer) layoutCommands.elementAt(cursor)).intValue();
            switch (cmd) {
                case 0: // '\0'
                case 1: // '\001'
                    if (colorOverride != 0) {
                        setDrawColor(overrideColor);
                    } else if (cmd == 0) {
                        setDrawColor(colorPalette[0]);
                    } else {
                        setDrawColor(colorPalette[1]);
                    }
                    // A text element is three entries: (command, textLines index, inclusive index
                    // of the last revealed character). It starts at 0, so the first character is
                    // visible at once.
                    int textIndex = ((Integer) layoutCommands.elementAt(cursor + 1)).intValue();
                    String text = (String) textLines.elementAt(textIndex);
                    int endIndex;
                    if (confirmPressed) {
                        endIndex = text.length() - 1;
                    } else {
                        endIndex = ((Integer) layoutCommands.elementAt(cursor + 2)).intValue();
                    }
                    drawString(text.substring(0, endIndex + 1), colorA, colorB, drawX, drawY, align);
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

                case 3: // '\003'
                    colorOverride = 1;
                    overrideColor = ((Integer) layoutCommands.elementAt(++cursor)).intValue();
                    cursor++;
                    commandLimit += 2;
                    break;

                case 7: // '\007'
                    int spriteFrame = ((Integer) layoutCommands.elementAt(cursor + 1)).intValue();
                    drawSprite(itemSprite, spriteFrame, drawX, drawY, align);
                    drawY += itemSprite.getHeight(spriteFrame);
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
        // the cursor reached commandEnd. From then on, confirmPressed makes every line draw in
        // full.
        if (lastWasText != 0 && cursor >= commandLimit && cursor == commandEnd) {
            confirmPressed = true;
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

    private static void advanceLevel() {
        int lineY = layoutY;
        boolean suspended = false;
        boolean restart = false;
        int pendingHeight = measureTextHeight(pendingLines);
        // Converts item commands, stored as (command, argument) pairs, into layoutCommands until
        // the page height is used up. Despite its name, areaWidth is the height budget here,
        // reduced by the header height.
        while (lineY + pendingHeight <= areaWidth && itemIndex < itemCommands.length && !suspended) {
            boolean advance = true;
            switch (itemCommands[itemIndex]) {
                case 1: // '\001'
                    advance = false;
                    // fall through
                case 0: // '\0'
                    int labelIndex = itemCommands[itemIndex + 1];
                    int added = appendWrappedText(itemCommands[itemIndex], itemLabels[labelIndex]);
                    lineY += fontHeight * added;
                    break;

                // A header is taken only once every laid-out command has been shown. Otherwise
                // itemIndex steps back one pair so the following += 2 retries this header on a
                // later call, and the loop stops.
                case 2: // '\002'
                    if (commandEnd == layoutCommands.size()) {
                        int labelIndex2 = itemCommands[itemIndex + 1];
                        pendingLines = wrapText(itemLabels[labelIndex2], lineWidth);
                        pendingHeight = measureTextHeight(pendingLines);
                        advance = false;
                    } else {
                        suspended = true;
                        itemIndex -= 2;
                        advance = false;
                    }
                    break;

                case 7: // '\007'
                    layoutCommands.addElement(new Integer(7));
                    layoutCommands.addElement(new Integer(itemCommands[itemIndex + 1]));
                    lineY += itemSprite.getHeight(itemCommands[itemIndex + 1]);
                    advance = false;
                    break;

                // Together with the += 2 below, this consumes a single slot instead of a pair.
                case 9: // '\t'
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
        if (layoutY + pendingHeight > areaWidth) {
            restart = true;
        }
        boolean foundSlot = false;
        // Find the last break point that still fits into the visible area
        for (commandStart = commandEnd; !foundSlot; restart = true) {
            lineEnd = 0;
            commandEnd = commandStart;
            int cursor = commandStart;
            int heightAcc = 0;
            foundSlot = restart;
            while (heightAcc + pendingHeight <= areaWidth && cursor < layoutCommands.size()) {
                boolean breakFlag = false;
                int cmd = ((Integer) layoutCommands.elementAt(cursor)).intValue();
                switch (cmd) {
                    case 0: // '\0'
                    case 1: // '\001'
                        heightAcc += fontHeight;
                        cursor += 3;
                        break;

                    case 10: // '\n'
                        cursor++;
                        breakFlag = true;
                        break;

                    case 7: // '\007'
                        heightAcc += itemSprite.getHeight(((Integer) layoutCommands.elementAt(cursor + 1)).intValue());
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
                if (heightAcc + pendingHeight <= areaWidth) {
                    lineEnd = heightAcc;
                    commandEnd = cursor;
                    foundSlot = true;
                }
                if (cmd == 10) {
                    heightAcc += fontHeight;
                }
            }
        }
        // lineEnd ends up as page height plus header height, which the alignment flags in
        // drawScrollList use to centre or bottom-align the page.
        lineEnd += pendingHeight;
        idleTicks = 0;
    }

    private static void startTimer(int state) {
        menuState = state;
        timerCounter = 0;
        mode = 1;
        subMode = 0;
    }

    private static void stopTimer() {
        mode = 0;
        subMode = 0;
    }

    private static void advanceTimer() {
        subMode = mode;
        // The limit is checked before adding frameTime, so one more frame runs after passing 800.
        // subMode keeps the previous frame's mode.
        if (timerCounter > 800) {
            mode = 0;
        }
        timerCounter += GameBase.frameTime;
    }

    private static void drawProgressBar() {
        setClip(0);
        setDrawColor(-16777216);
        int progress = timerCounter;
        // menuState 1 runs the wipe in reverse.
        if (menuState == 1) {
            progress = 800 - progress;
        }
        // Six columns of segWidth plus a last column that takes the remainder, so integer division
        // leaves no gap. For example, screenWidth 240 gives 34-pixel columns and a 36-pixel tail.
        int segWidth = screenWidth / 7;
        int filled = segWidth * progress / 800;
        for (int i = 0; i < 6; i++) {
            GameHost.graphics.fillRect(i * segWidth, 0, segWidth - filled, screenHeight);
        }
        int tailX = 6 * segWidth;
        GameHost.graphics.fillRect(tailX, 0, screenWidth - tailX - (screenWidth - tailX) * progress / 800, screenHeight);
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
     * Returns the widest line as measured by measureString, 0 for an empty array.
     */
    private static int findIndex(String[] lines) {
        int max = 0;
        for (int i = 0; i < lines.length; i++) {
            if (measureString(lines[i]) > max) {
                max = measureString(lines[i]);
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
        clipState = rows * tileH;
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
        int endY = clipState - y;
        if (tileCol < 0) {
            colOffset += (-tileCol) * tileWidth;
            tileCol = 0;
        }
        if (tileRow < 0) {
            tileRow /= tileWidth;
            rowOffset += -tileRow * tileWidth;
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
                    tileSprites[spriteIdx].draw(tileIndices[code], colPos, rowOffset);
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
}
