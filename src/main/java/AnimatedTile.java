// AnimatedTile: the game's own engine timed frame sequence, drawn from a Sprite.
import java.io.DataInputStream;
import java.io.IOException;

// State: bits 0-1 run mode (1 forward, 2 backward, 0 finished), bits 2-15 frame, bits 16-31 ms in it.
final class AnimatedTile {
    /**
     * Frame count; every per-frame array below has this length, and frameOf clamps the frame
     * packed into a state to it.
     */
    private final int length;
    private final boolean looping;
    private final byte[] frames;
    private final int[] times;
    private final int[] offsetX;
    private final int[] offsetY;

    // unusedCount equals frameCount in every use; loop 1 repeats, 0 plays once.
    public AnimatedTile(int frameCount, int unusedCount, int loop) {
        length = frameCount;
        looping = loop != 0;
        frames = new byte[frameCount];
        times = new int[frameCount];
        offsetX = new int[frameCount];
        offsetY = new int[frameCount];
    }

    // Pack entry: u8 len, len x (s8 frame, u16 ms), optionally then len x (s16 dx, s16 dy).
    public static AnimatedTile load(int id, int loop) throws IOException {
        DataInputStream in = GameHost.openEntry(id);
        int len = in.readUnsignedByte();
        AnimatedTile a = new AnimatedTile(len, len, loop);
        for (int k = 0; k < len; k++) {
            // Offsets start at zero here, and the block below overwrites them only when the entry
            // carries one.
            a.setFrame(k, k, in.readByte(), in.readUnsignedShort(), 0, 0);
        }
        // The offset block is read only when at least 4 bytes per frame remain, for two 16-bit
        // values. For example, len 3 needs 12 bytes. With a shorter tail, every offset stays 0.
        if (in.available() >= len * 4) {
            for (int k = 0; k < len; k++) {
                a.offsetX[k] = in.readShort();
                a.offsetY[k] = in.readShort();
            }
        }
        in.close();
        return a;
    }

    // Frame k shows sprite frame `frame` for ms milliseconds, offset by (dx, dy).
    public void setFrame(int k, int unusedIndex, int frame, int ms, int dx, int dy) {
        // An out-of-range index is ignored rather than thrown.
        if (k < 0 || k >= length) {
            return;
        }
        // The sprite frame is kept as a signed byte; draw skips a negative one or one at or past
        // the sprite's frameCount.
        frames[k] = (byte) frame;
        times[k] = ms;
        offsetX[k] = dx;
        offsetY[k] = dy;
    }

    // Start state that plays backward from the last frame.
    public int backwardStart() {
        // Example: length 4 gives (3 << 2) | 2 = 14, which is frame 3, backward, with 0 ms spent.
        // An empty tile gets forward mode 1, which update returns unchanged.
        return length > 0 ? ((length - 1) << 2) | 2 : 1;
    }

    private int frameOf(int state) {
        // The mask 0xFFFC keeps bits 2-15, so the milliseconds in the high half never reach the
        // frame. A frame past the end reads as the last one.
        int f = (state & 0xFFFC) >> 2;
        return f < length ? f : length - 1;
    }

    // A 0 ms frame lasts 1 ms, so a call never spins.
    private int duration(int f) {
        return times[f] > 0 ? times[f] : 1;
    }

    // Advances the state by ms milliseconds.
    public int update(int state, int ms) {
        // Mode 0 means a one-shot has ended, so its state no longer changes and it keeps drawing
        // its final frame.
        int mode = state & 3;
        if (mode == 0 || length == 0) {
            return state;
        }
        boolean back = mode == 2;
        int f = frameOf(state);
        // A negative or zero ms adds nothing, so time never runs back.
        int t = (state >>> 16) + (ms > 0 ? ms : 0);
        // Example: forward frames of 100 ms, state at frame 0 with 30 ms, ms 150. Then t is 180.
        // One step moves to frame 1 with 80 left, and the loop stops since 80 < 100. The result is
        // (80 << 16) | (1 << 2) | 1.
        for (int steps = 0; t >= duration(f); steps++) {
            // The step cap bounds the loop when ms spans many cycles of short frames; the leftover
            // time is dropped and the tile stays on the frame it reached.
            if (steps > length) {
                // more than a whole cycle in one call
                t = 0;
                break;
            }
            t -= duration(f);
            // At the last frame in the play direction, a looping tile wraps to the other end; a
            // one-shot returns mode 0 with its time cleared and its final frame kept.
            if (back ? f > 0 : f < length - 1) {
                f += back ? -1 : 1;
            } else if (looping) {
                f = back ? length - 1 : 0;
            } else {
                // one-shot ends on its last frame
                return f << 2;
            }
        }
        // Packs the leftover time, the frame and the direction back into one state for the next
        // call.
        return (t << 16) | (f << 2) | (back ? 2 : 1);
    }

    // Draws the current frame at (x, y) plus its offset; bit 2 of transform mirrors about x.
    public void draw(int state, Sprite s, int x, int y, int transform) {
        if (length == 0 || s == null) {
            return;
        }
        int f = frameOf(state);
        int frame = frames[f];
        // Sprite frames the sprite does not have are not drawn.
        if (frame < 0 || frame >= s.frameCount) {
            return;
        }
        int px = x + offsetX[f];
        // Mirroring moves the frame to the other side of x. Example: dx 5 and width 20 cover
        // x+5..x+25 normally, and x-25..x-5 when mirrored.
        if ((transform & 4) != 0) {
            px = x - offsetX[f] - s.getFrameWidth(frame);
        }
        s.drawTransformed(frame, px, y + offsetY[f], transform);
    }
}
