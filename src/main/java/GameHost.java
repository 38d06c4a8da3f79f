// GameHost: the game's own engine canvas: screen, input, soft keys, resources, pack, records, sound.
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * All state is static and shared by the canvas callbacks, which run on the system's threads, and
 * the game loop; key state goes through methods synchronized on the class.
 */
class GameHost extends Canvas {
    // Graphics of the off-screen buffer.
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    // Latched each frame: presses since the last latch, keys down, soft-key command or -1.
    public static int pressedKeys;
    /**
     * Bits of keys down at the latch, in keyBits layout.
     */
    public static int heldKeys;
    public static int lastCommand = -1;
    /**
     * Cleared by a hide; the next key press then counts as a show.
     */
    public static boolean resumeReady;

    private static Image buffer;
    /**
     * Size queued by sizeChanged for the loop thread; a newWidth below 1 means none is pending.
     */
    private static int newWidth;
    private static int newHeight;
    /**
     * Written by key events, copied and reset by latchInput.
     */
    private static int pendingKeys;
    private static int downKeys;
    private static int pendingCommand = -1;

    // Soft keys: preferred slot per command id (0 left, 1 right, 2 either), ids in add order.
    private static byte[] slotPrefs = new byte[0];
    /**
     * Up to 8 ids in add order; further ids are dropped.
     */
    private static final int[] softKeys = new int[8];
    private static int softKeyCount;
    private static int leftCommand = -1;
    private static int rightCommand = -1;
    /**
     * Copy of the soft keys made by suspend, consumed by resumeAfterPause.
     */
    private static int[] savedKeys;

    // Pack: s32 count, count x (s32 offset from file start, s32 length), data.
    private static byte[] pack;

    private static final Player[] players = new Player[8];
    private static boolean soundOn;
    private static boolean vibrationOn;
    /**
     * Handle started to loop forever, or -1; resumeHandle is the one to start again after a pause.
     */
    private static int loopHandle = -1;
    private static int resumeHandle = -1;

    GameHost() {
        // Full screen is set before the size is read; a later size change reaches sizeChanged and
        // is queued.
        setFullScreenMode(true);
        makeBuffer(getWidth(), getHeight());
    }

    private static void makeBuffer(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        // createImage refuses sizes below 1, so those get a 1-pixel image while screenWidth and
        // screenHeight keep the reported values.
        buffer = Image.createImage(w < 1 ? 1 : w, h < 1 ? 1 : h);
        graphics = buffer.getGraphics();
    }

    // Loop thread: rebuilds the buffer after sizeChanged.
    static boolean applyResize() {
        if (newWidth < 1 || newHeight < 1) {
            return false;
        }
        makeBuffer(newWidth, newHeight);
        // Clearing newWidth alone marks the request as handled.
        newWidth = 0;
        return true;
    }

    protected void sizeChanged(int w, int h) {
        // Height is written before width, so by the time the loop sees a new width, the height
        // already matches it.
        newHeight = h;
        newWidth = w;
    }

    protected void paint(Graphics g) {
        // paint only copies the buffer; all drawing goes to graphics on the loop thread.
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void hideNotify() {
        GameBase.hostHidden();
    }

    protected void showNotify() {
        GameBase.hostShown();
    }

    // Clips to the rectangle and moves the origin to its corner.
    public static void setClip(int x, int y, int w, int h) {
        Graphics g = graphics;
        // Any earlier translation is undone first, so x and y are in screen coordinates. For
        // example, setClip(10, 20, ...) followed by setClip(5, 5, ...) clips at (5, 5), not (15,
        // 25).
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(x, y, w, h);
        g.translate(x, y);
    }

    protected void keyPressed(int code) {
        // A press after a hide clears the pause state as a show would.
        if (!resumeReady) {
            GameBase.hostShown();
        }
        // Soft keys: -6 or -21 left, -7 or -22 right.
        if (code == -6 || code == -21) {
            // A soft key records only its slot's command and sets no key bits; an empty slot
            // passes -1, and nothing is recorded.
            key(0, leftCommand);
        } else if (code == -7 || code == -22) {
            key(0, rightCommand);
        } else {
            key(keyBits(code), -1);
        }
    }

    protected void keyReleased(int code) {
        // Soft keys and keys without a mapping give bits 0, which leaves downKeys unchanged.
        key(-keyBits(code), -1);
    }

    // Records a press (bits > 0), a release (bits < 0) or a soft-key command.
    private static synchronized void key(int bits, int command) {
        if (bits > 0) {
            // pendingKeys keeps a press until the next latch, so a key pressed and released within
            // one frame still counts once.
            pendingKeys |= bits;
            downKeys |= bits;
        } else {
            // Example: releasing FIRE passes -0x20000, clearing only bit 0x20000.
            downKeys &= ~-bits;
        }
        if (command >= 0) {
            pendingCommand = command;
        }
    }

    // Digit d is 1 << (d + 1), '*' 0x800, '#' 0x1000, then LEFT, RIGHT, UP, DOWN, FIRE from 0x2000.
    private int keyBits(int code) {
        if (code >= KEY_NUM0 && code <= KEY_NUM9) {
            // Example: KEY_NUM0 gives 1 << 1 = 2 and KEY_NUM9 gives 1 << 10 = 0x400, so bit 0 is
            // never set.
            return 1 << (code - KEY_NUM0 + 1);
        }
        if (code == KEY_STAR || code == KEY_POUND) {
            return code == KEY_STAR ? 0x800 : 0x1000;
        }
        int a;
        try {
            // getGameAction throws for codes that are not valid key codes; those map to 0, like
            // keys without an action.
            a = getGameAction(code);
        } catch (Exception e) {
            return 0;
        }
        return a == LEFT ? 0x2000 : a == RIGHT ? 0x4000 : a == UP ? 0x8000 : a == DOWN ? 0x10000 : a == FIRE ? 0x20000 : 0;
    }

    static synchronized void latchInput() {
        // Runs once per frame on the loop thread; held keys are copied and left as they are.
        pressedKeys = pendingKeys;
        heldKeys = downKeys;
        lastCommand = pendingCommand;
        pendingKeys = 0;
        pendingCommand = -1;
    }

    // Forgets this frame's presses and command; held keys stay.
    static synchronized void clearFrameInput() {
        // Both the latched and the pending copies are cleared, so a press arriving during this
        // frame is dropped too.
        pressedKeys = pendingKeys = 0;
        lastCommand = pendingCommand = -1;
    }

    public static synchronized void resetInput() {
        clearFrameInput();
        // Held keys are forgotten as well, so a key still down reads as up until it is pressed
        // again.
        heldKeys = downKeys = 0;
    }

    public static void setSlotPrefs(byte[] prefs) {
        // New preferences apply at once to the keys already added.
        slotPrefs = prefs;
        placeSoftKeys();
    }

    public static void addSoftKey(int id) {
        // A duplicate id is ignored, and so is a ninth distinct id.
        for (int i = 0; i < softKeyCount; i++) {
            if (softKeys[i] == id) {
                return;
            }
        }
        if (softKeyCount < softKeys.length) {
            softKeys[softKeyCount++] = id;
            placeSoftKeys();
        }
    }

    public static void clearSoftKeys() {
        softKeyCount = 0;
        placeSoftKeys();
    }

    // Command id in slot 0 (left) or 1 (right), -1 if empty.
    public static int getCommand(int slot) {
        return slot == 0 ? leftCommand : (slot == 1 ? rightCommand : -1);
    }

    // Fixed preferences first come first served, then the rest fill free slots, left first.
    private static void placeSoftKeys() {
        int left = -1;
        int right = -1;
        for (int i = 0; i < softKeyCount; i++) {
            int id = softKeys[i];
            // Ids outside the table, negative ones included, count as 2 (either slot).
            int pref = id >= 0 && id < slotPrefs.length ? slotPrefs[id] : 2;
            // Example: ids added 3, 5, 7 with preferences 0, 0, 2. The first pass gives left to 3,
            // and 5 loses left. The second pass puts 5 on the right, and 7 gets no slot.
            if (pref == 0 && left < 0) {
                left = id;
            } else if (pref == 1 && right < 0) {
                right = id;
            }
        }
        for (int i = 0; i < softKeyCount; i++) {
            int id = softKeys[i];
            if (id != left && id != right) {
                if (left < 0) {
                    left = id;
                } else if (right < 0) {
                    right = id;
                }
            }
        }
        leftCommand = left;
        rightCommand = right;
    }

    // Before onPause: keeps the soft keys and the looping sound for resumeAfterPause.
    static void suspend() {
        // Copied because onPause may clear or refill softKeys in place.
        savedKeys = new int[softKeyCount];
        System.arraycopy(softKeys, 0, savedKeys, 0, softKeyCount);
        // Only a forever-looping sound that is still playing is remembered.
        resumeHandle = playing(loopHandle) ? loopHandle : -1;
    }

    // Jar path: a name without a leading slash is taken from the root.
    static String path(String name) {
        return name.startsWith("/") ? name : "/" + name;
    }

    public static DataInputStream openResource(String name) throws IOException {
        // Looked up through the game class, so the path resolves in its jar.
        InputStream in = GameBase.instance.getClass().getResourceAsStream(path(name));
        if (in == null) {
            throw new IOException(name);
        }
        return new DataInputStream(in);
    }

    public static Image loadImage(String name) throws IOException {
        return Image.createImage(path(name));
    }

    // Reads the whole pack into memory; it stays until closePack.
    public static void openPack(String name) throws IOException {
        // Cleared first, so a failed read leaves no old pack open.
        pack = null;
        InputStream in = openResource(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0;) {
            out.write(chunk, 0, n);
        }
        in.close();
        pack = out.toByteArray();
    }

    public static void closePack() {
        pack = null;
    }

    // IOException if the pack is closed or the entry is missing or empty.
    public static DataInputStream openEntry(int id) throws IOException {
        // Index entries are 8 bytes each, after the 4-byte count. For example, entry 2's offset
        // word is at 20 and its length at 24.
        int pos = 4 + id * 8;
        // The pos + 8 check comes before word(0); it guarantees at least 12 bytes, so the count
        // itself is in range.
        if (pack == null || id < 0 || pos + 8 > pack.length || id >= word(0)) {
            throw new IOException("no entry " + id);
        }
        int off = word(pos);
        int len = word(pos + 4);
        // The bound is written as off > length - len so that a large off + len cannot overflow.
        if (len <= 0 || off < 0 || off > pack.length - len) {
            throw new IOException("no entry " + id);
        }
        // The stream reads directly from the shared pack array, and available() starts at len.
        return new DataInputStream(new ByteArrayInputStream(pack, off, len));
    }

    public static byte[] readPackEntry(int id) throws IOException {
        DataInputStream in = openEntry(id);
        // available() of this stream is the entry length, so the copy is exact.
        byte[] copy = new byte[in.available()];
        in.readFully(copy);
        return copy;
    }

    private static int word(int pos) {
        byte[] p = pack;
        // Big-endian; only the top byte keeps its sign, so a word above 0x7FFFFFFF reads negative,
        // which openEntry rejects.
        return (p[pos] << 24) | ((p[pos + 1] & 0xFF) << 16) | ((p[pos + 2] & 0xFF) << 8) | (p[pos + 3] & 0xFF);
    }

    // Record 1 of the store, or null.
    public static byte[] loadRecord(String name) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            // RMS record ids start at 1; any failure, a missing store included, gives null.
            return rs.getRecord(1);
        } catch (Throwable e) {
            return null;
        } finally {
            closeStore(rs);
        }
    }

    // Writes record 1 of the store; null deletes the store.
    public static void saveRecord(String name, byte[] data) {
        RecordStore rs = null;
        try {
            if (data == null) {
                // Deleting a store that does not exist throws, and that is ignored like every
                // failure here.
                RecordStore.deleteRecordStore(name);
            } else {
                rs = RecordStore.openRecordStore(name, true);
                // The first save adds the record, so later ones have a record to overwrite.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            }
        } catch (Throwable e) {
        } finally {
            closeStore(rs);
        }
    }

    private static void closeStore(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Throwable e) {
        }
    }

    // True if WAV is listed, or if the device lists no types at all.
    public static boolean isSoundAvailable() {
        try {
            String[] types = Manager.getSupportedContentTypes(null);
            // An empty type list counts as available.
            boolean wav = types.length == 0;
            for (int i = 0; i < types.length; i++) {
                wav |= "audio/x-wav".equals(types[i]);
            }
            return wav;
        } catch (Throwable e) {
            return false;
        }
    }

    // The second option is vibration; vibrate is harmless without a motor.
    public static boolean isVibrationAvailable() {
        return true;
    }

    // Loads "/<name>.wav"; returns a handle or -1.
    public static int loadSound(String name, boolean unused) {
        try {
            Player p = Manager.createPlayer(openResource(name + ".wav"), "audio/x-wav");
            // Realized and prefetched at load, so startSound only has to seek and start.
            p.realize();
            p.prefetch();
            for (int h = 0; h < players.length; h++) {
                if (players[h] == null) {
                    players[h] = p;
                    return h;
                }
            }
            // With all 8 slots taken, the new player is closed and -1 is returned.
            p.close();
        } catch (Throwable e) {
        }
        return -1;
    }

    public static void releaseSound(int h) {
        if (valid(h)) {
            players[h].close();
            players[h] = null;
        }
    }

    public static void setSoundOn(boolean on) {
        soundOn = on;
        if (!on) {
            stopAll();
        }
    }

    public static void setVibrationOn(boolean on) {
        vibrationOn = on;
    }

    // Plays handle h loops times (-1 forever), one sound at a time.
    public static void startSound(int h, int loops) {
        // Asking to loop the sound that is already looping does nothing, so calling this every
        // frame never restarts it.
        if (!soundOn || !valid(h) || (loops < 0 && h == loopHandle && playing(h))) {
            return;
        }
        // Every player is stopped first, so at most one plays.
        stopAll();
        try {
            // A loop count of 0 becomes 1; -1 is the MMAPI value for endless looping.
            players[h].setLoopCount(loops == 0 ? 1 : loops);
            players[h].setMediaTime(0);
            players[h].start();
            // Only an endless request marks loopHandle; any other start clears it.
            loopHandle = loops < 0 ? h : -1;
        } catch (Throwable e) {
        }
    }

    // Vibrates for ms milliseconds while the second option is on.
    public static void vibrateFor(int ms) {
        if (vibrationOn) {
            Display.getDisplay(GameBase.instance).vibrate(ms);
        }
    }

    // After a pause: restores the soft keys cleared by onPause and the looping sound.
    public static void resumeAfterPause() {
        // Saved keys come back only if onPause left none; keys set in the meantime stay as they
        // are.
        if (softKeyCount == 0 && savedKeys != null) {
            for (int i = 0; i < savedKeys.length; i++) {
                addSoftKey(savedKeys[i]);
            }
        }
        savedKeys = null;
        // With resumeHandle -1 or sound off, startSound returns at once.
        startSound(resumeHandle, -1);
        resumeHandle = -1;
    }

    private static boolean valid(int h) {
        return h >= 0 && h < players.length && players[h] != null;
    }

    private static boolean playing(int h) {
        // A player is STARTED only while playing; one that has finished is no longer counted.
        return valid(h) && players[h].getState() == Player.STARTED;
    }

    private static void stopAll() {
        for (int i = 0; i < players.length; i++) {
            try {
                if (players[i] != null) {
                    // A failure on one player is ignored so the rest are still stopped.
                    players[i].stop();
                }
            } catch (Throwable e) {
            }
        }
    }

    static void closeSounds() {
        for (int i = 0; i < players.length; i++) {
            // releaseSound skips empty slots.
            releaseSound(i);
        }
    }
}
