// Sprite: the game's own engine image strip, source frames side by side from the left edge.
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each usable frame pairs a source frame with a transform, so one strip region can serve as
 * several rotated or mirrored frames.
 */
final class Sprite {
    // MIDP transform per engine transform: bits 0-1 rotate clockwise by 90s, bit 2 then mirrors.
    // NONE, ROT90, ROT180, ROT270, MIRROR, MIRROR_ROT270, MIRROR_ROT180, MIRROR_ROT90.
    private static final int[] MIDP_TRANSFORMS = {0, 5, 3, 6, 2, 4, 1, 7};

    // Number of usable frames.
    public int frameCount;

    private Image image;
    // Per source frame: (width << 16) | height, and its x in the image.
    private int[] size;
    /**
     * x of each source frame in the strip, derived from the widths.
     */
    private int[] srcX;
    // Per usable frame: source frame and transform.
    private byte[] frames;
    private byte[] transforms;

    public static Sprite create(String name, int[] frameSizes, byte[] frames, byte[] transforms) throws IOException {
        Sprite s = new Sprite();
        s.image = Image.createImage(GameHost.path(name));
        s.size = frameSizes;
        s.srcX = new int[frameSizes.length];
        // Each x is the previous x plus the previous width. For example, widths 16 and 24 give x
        // 0, 16 and 40.
        for (int i = 1; i < frameSizes.length; i++) {
            s.srcX[i] = s.srcX[i - 1] + (frameSizes[i - 1] >>> 16);
        }
        s.frames = frames;
        s.transforms = transforms;
        s.frameCount = frames.length;
        return s;
    }

    // Source frame of usable frame f; an index out of range throws.
    private int source(int f) {
        // The & 0xFF lets source indices 128-255 fit in the byte table.
        return frames[f] & 0xFF;
    }

    // Rotations by 90 or 270 swap width and height.
    public int getFrameWidth(int f) {
        int d = size[source(f)];
        // Example: a source 16 wide and 24 high with transform 1 (ROT90) reports width 24.
        return (transforms[f] & 1) != 0 ? d & 0xFFFF : d >>> 16;
    }

    public int getFrameHeight(int f) {
        int d = size[source(f)];
        return (transforms[f] & 1) != 0 ? d >>> 16 : d & 0xFFFF;
    }

    // Draws frame f with its top-left corner at (x, y).
    public void drawFrame(int f, int x, int y) {
        drawTransformed(f, x, y, 0);
    }

    // As drawFrame; bit 2 of extra mirrors the frame once more.
    void drawTransformed(int f, int x, int y, int extra) {
        int src = source(f);
        // The XOR toggles the mirror. For example, transform 5 with extra 4 gives 1, a plain
        // ROT90.
        int t = (transforms[f] & 7) ^ (extra & 4);
        // drawRegion takes the untransformed source size and places the transformed region's
        // top-left corner at (x, y).
        GameHost.graphics.drawRegion(image, srcX[src], 0, size[src] >>> 16, size[src] & 0xFFFF,
                MIDP_TRANSFORMS[t], x, y, Graphics.TOP | Graphics.LEFT);
    }
}
