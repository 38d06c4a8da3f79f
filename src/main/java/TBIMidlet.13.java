import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;

public final class TBIMidlet extends GameBase {
    public static int counter;
    public static boolean soundEnabled;
    public static boolean musicEnabled;
    public static int currentIndex = -1;
    private static boolean active;
    public static final int[] charClassTable = {0, 0, 0, 0, 1, 1, 2, 2};
    public static int counter2;
    public static boolean demoMode;
    public static int scrollX;
    public static int anchorY;
    public static int scrollSpeed;
    public static int centerX;
    public static int dataIndex;
    public static int mapIndex;
    public static int stateIndex = 0;
    private static int pendingFlags;
    private static int xAxis;
    private static int yAxis;
    private static int gizmoX1;
    private static int gizmoY1;
    private static int gizmoX2;
    private static int gizmoY2;
    public static int bankSize;
    public static int clipState;
    public static Random random = new Random();
    private static int drawColor;
    private static int actionFlags;
    private static int actionTargetX;
    private static int actionTargetY;
    private static int actionValue;
    private static String[] stringTable;
    public static Sprite spriteSheet;
    private static final byte[] spriteIndexMap = {0, 1, 2, 5, 3};
    public static int[] viewportTable;
    public static int viewportLeft;
    public static int viewportTop;
    public static int screenWidth;
    public static int screenHeight;
    public static int columnX;
    public static int logoY;
    public static int bottomMargin;
    private static Sprite[] mapSprites;
    private static byte[][] mapTileLow;
    private static byte[][] mapTileHigh;
    private static short[][] mapTileExtra;
    // 9 ints per font: sprite id, four bytes, colour range start and end, min and max glyph width
    private static int[] mapData;
    private static char[] charBuffer = new char[256];
    private static int mapCount;
    private static int currentMap = -1;
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final int fontHeight = TBIMidlet.font.getHeight();
    public static final int fontBaseline = TBIMidlet.font.getBaselinePosition();
    public static String gameTag;

    private static void loadLevel(DataInputStream stream) {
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
            Animation[] animations = new Animation[animationCount];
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
                    Animation animation = new Animation(length, length, 1);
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
            initLevel(sprites, animations, tiles, map, width, height, tileWidth, tileHeight);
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
        DataInputStream stream = Engine.openEntry(id);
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
        // 8: right, 1: horizontal centre, 0x20: bottom, 2: vertical centre
        if ((anchor & 9) != 0) {
            int width = sprite.getFrameWidth(frame);
            // Right alignment takes priority when both horizontal bits are set. A 10-pixel frame
            // centred at x 50 starts at 45.
            if ((anchor & 8) != 0) {
                x -= width;
            } else {
                x -= width >>> 1;
            }
        }
        if ((anchor & 0x22) != 0) {
            int height = sprite.getFrameHeight(frame);
            if ((anchor & 0x20) != 0) {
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
        TBIMidlet.drawColor = color;
        if (Engine.graphics != null) {
            Engine.graphics.setColor(color);
        }
    }

    private static int getColor() {
        return drawColor;
    }

    // 16.16 fixed-point smoothstep curve running from 1 down to 0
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
            int step = steps;
            steps = step - 1;
            if (step < 0) {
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
        actionFlags = 0;
        // -1 marks that no target has been set.
        actionTargetX = -1;
        actionTargetY = 0;
        actionValue = 0;
    }

    private static void setActionTarget(int targetX, int targetY) {
        actionFlags |= 2;
        TBIMidlet.actionTargetX = targetX;
        TBIMidlet.actionTargetY = targetY;
    }

    private static void setActionValue(int value) {
        TBIMidlet.actionValue = value;
        actionFlags |= 1;
    }

    private static void applyActions() {
        // The value is applied before the target, and both flags clear afterwards.
        if ((actionFlags & 1) != 0) {
            Engine.applyValue(actionValue);
        }
        if ((actionFlags & 2) != 0) {
            Engine.applyTarget(actionTargetX, actionTargetY);
        }
        actionFlags = 0;
    }

    private static void loadStrings(String path) throws IOException {
        DataInputStream stream = Engine.openResource(path);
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
        // Only the first successful load happens. After a failure spriteSheet stays null and a
        // later call tries again.
        if (spriteSheet == null) {
            try {
                Engine.openPack("/b.mbf");
                spriteSheet = loadSprite(id, null, null, false, false);
                Engine.closePack();
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private static void showOkCommand() {
        byte[] commands = {0};
        String[] labels = new String[1];
        labels[0] = "OK";
        Engine.setCommands(commands);
    }

    private static void showMenuCommands() {
        byte[] commands = {0, 1, 2, 0, 1};
        // The string table must be loaded with at least 99 entries.
        String[] labels = {getString(98), getString(0), getString(84), getString(94), getString(1)};
        Engine.setCommands(commands);
    }

    private static void drawCommands() {
        // Anchor 36 has the bottom bit and no horizontal bit that drawAnchored uses, so this is
        // bottom-left, and 40 is bottom-right.
        drawCommand(Engine.getCommand(0), 0, 0 + screenHeight, 36);
        drawCommand(Engine.getCommand(1), 0 + screenWidth, 0 + screenHeight, 40);
    }

    private static void drawCommand(int command, int x, int y, int anchor) {
        if (command < 0) {
            return;
        }
        int offset = 0;
        // command 2 bobs up and down
        if (command == 2 && counter % 600 < 300) {
            offset = 1;
        }
        // command must be 0 to 4 to index spriteIndexMap.
        drawAnchored(spriteSheet, spriteIndexMap[command], x, y - offset, anchor);
    }

    private static void selectViewport(int index) {
        // Four ints per viewport: left, top, width and height. Index 2 reads entries 8 to 11.
        int offset = index << 2;
        viewportLeft = viewportTable[offset];
        viewportTop = viewportTable[++offset];
        screenWidth = viewportTable[++offset];
        screenHeight = viewportTable[++offset];
        Engine.setClip(viewportLeft, viewportTop, screenWidth, screenHeight);
        // columnX and logoY are the centre of the viewport's size.
        columnX = screenWidth / 2;
        logoY = screenHeight / 2;
    }

    private static void setViewport(int left, int top, int width, int height) {
        TBIMidlet.viewportLeft = left;
        TBIMidlet.viewportTop = top;
        TBIMidlet.screenWidth = width;
        TBIMidlet.screenHeight = height;
        Engine.setClip(TBIMidlet.viewportLeft, TBIMidlet.viewportTop, TBIMidlet.screenWidth, TBIMidlet.screenHeight);
        columnX = TBIMidlet.screenWidth / 2;
        logoY = TBIMidlet.screenHeight / 2;
    }

    private static void fillViewport(int index, int color) {
        selectViewport(index);
        setColor(color);
        Engine.graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    private static void loadFonts(int id) {
        try {
            Engine.openPack("/b.mbf");
            DataInputStream stream = Engine.openEntry(id);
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
            Engine.closePack();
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
        // currentMap starts at -1, so this always takes effect and sets bottomMargin from font 0.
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
                mapTileExtra[index][extendedIndex++] = (short) frames[k];
                mapTileExtra[index][extendedIndex++] = (short) transforms[k];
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
        int size = mapData[TBIMidlet.currentMap * 9 + 4];
        int base = 0;
        int narrowestRange = Integer.MAX_VALUE;
        int selected = TBIMidlet.currentMap;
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
        // bottomMargin is refreshed only when the selection changes.
        if (index != TBIMidlet.currentMap) {
            TBIMidlet.currentMap = index;
            bottomMargin = mapData[index * 9 + 1];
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
        if ((anchor & 0x40) != 0) {
            // With 0x40 the last line's baseline lands on y. Vertical centring of 3 lines at
            // height 12 moves y up by 18.
            y -= fontBaseline + (lines.length - 1) * fontHeight;
        } else if ((anchor & 2) != 0) {
            y -= lines.length * fontHeight / 2;
        } else if ((anchor & 0x20) != 0) {
            y -= lines.length * fontHeight;
        }
        // Only the horizontal bits pass on, since the block's vertical placement is already
        // applied and each line is drawn from its top.
        int lineAnchor = anchor & 0xd;
        for (int k = 0; k < lines.length; k++) {
            drawString(lines[k], style, shadowColor, x, y, lineAnchor);
            y += fontHeight;
        }
    }

    private static void drawChars(char[] chars, int offset, int length, int x, int y, int anchor) {
        if ((anchor & 8) != 0) {
            x -= charsWidth(chars, offset, length);
        } else if ((anchor & 1) != 0) {
            x -= charsWidth(chars, offset, length) / 2;
        }
        // Bottom anchoring moves the single line up by one font height.
        if ((anchor & 0x60) != 0 && (anchor & 0x20) != 0) {
            y -= fontHeight;
        }
        y++;
        // The colour-matched font is chosen only for this call, and the caller's selection and
        // bottomMargin are restored afterwards.
        int previousMap = TBIMidlet.currentMap;
        selectFontByColor(getColor());
        Engine.graphics.setFont(font);
        while (--length >= 0) {
            char c = chars[offset++];
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            Engine.graphics.drawChar(c, x, y, 20);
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
