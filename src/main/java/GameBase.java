// GameBase: the game's own engine, MIDlet side and frame loop.
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Subclasses supply the callbacks. The MIDlet lifecycle methods only set flags or the current
 * displayable, while all game callbacks except onStop run on the one loop thread started by the
 * first startApp.
 */
public abstract class GameBase extends MIDlet {
    // The running MIDlet, set before onInit.
    public static GameBase instance;
    // Milliseconds of the last frame, 1..100.
    public static int frameDelta = 33;

    /**
     * Target frame length in ms; the loop sleeps off whatever a frame leaves unused.
     */
    private static final int FRAME_MS = 35;

    private static GameHost host;
    /**
     * Volatile because quit and destroyApp clear it from other threads while the loop reads it.
     */
    private static volatile boolean running;
    private static boolean initDone;
    // onPause has run and no show has followed yet.
    private static boolean paused;
    /**
     * Set from lifecycle and canvas callbacks, consumed by the loop at its next frame.
     */
    private static volatile boolean pauseRequest;

    protected GameBase() {
        instance = this;
    }

    // Game callbacks, run on the loop thread.
    public abstract void onInit();
    public abstract void onUpdate();
    public abstract void onPaint();
    public abstract void onFrameEnd();
    public abstract void onPause();
    public abstract void onStop();
    public abstract void onResize();

    protected void startApp() {
        // Only the first startApp builds the canvas and starts the loop; a later one, after
        // pauseApp, shows the same canvas again and clears the pause.
        if (host == null) {
            host = new GameHost();
            Display.getDisplay(this).setCurrent(host);
            running = true;
            new Thread(new Runnable() {
                public void run() {
                    loop();
                }
            }).start();
        } else {
            Display.getDisplay(this).setCurrent(host);
            hostShown();
        }
    }

    protected void pauseApp() {
        hostHidden();
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
        try {
            // onStop runs on the calling thread, not the loop; a failure there is printed so the
            // sounds are still closed.
            instance.onStop();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        GameHost.closeSounds();
    }

    public static void quit() {
        running = false;
        GameHost.closeSounds();
        instance.notifyDestroyed();
    }

    // Hands the URL to the device, then ends the MIDlet so the device's browser takes over.
    public static void openUrl(String url) {
        try {
            instance.platformRequest(url);
        } catch (Throwable e) {
        }
        // quit runs even when platformRequest throws, so the MIDlet ends either way.
        quit();
    }

    // Drops this frame's presses and command so the next mode does not see them.
    public static void finishStateChange() {
        GameHost.clearFrameInput();
    }

    // Called on hide or pauseApp; onPause runs on the loop thread.
    static void hostHidden() {
        GameHost.resumeReady = false;
        // A hide while already paused asks for no second onPause.
        if (!paused) {
            pauseRequest = true;
        }
    }

    // Called on show, resume or a key press.
    static void hostShown() {
        pauseRequest = false;
        // Clearing paused lets a later hide pause again.
        paused = false;
        GameHost.resumeReady = true;
    }

    private static void loop() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            // Example: frames 40 ms apart give 40, a 2 s stall is capped at 100 so game steps stay
            // bounded, and 0 becomes 1.
            int d = (int) (now - last);
            last = now;
            frameDelta = d < 1 ? 1 : (d > 100 ? 100 : d);
            frame();
            // Example: a frame that took 20 ms sleeps 15; one that took 33 ms sleeps 5 rather than
            // 2.
            long wait = FRAME_MS - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(wait < 5 ? 5 : wait);
            } catch (InterruptedException e) {
            }
        }
    }

    // One frame; a failing callback is printed and the loop goes on.
    private static void frame() {
        // applyResize rebuilds the buffer even before init; only the onResize call waits until
        // onInit has run.
        boolean resize = GameHost.applyResize() && initDone;
        boolean pause = pauseRequest && initDone && !paused;
        // The request is cleared every frame, so one arriving before init or while paused is
        // dropped.
        pauseRequest = false;
        if (pause) {
            paused = true;
            // suspend runs before onPause so the current soft keys and looping sound are saved
            // before the game changes them.
            GameHost.suspend();
        }
        // Input is latched once, so every callback in this frame sees the same presses.
        GameHost.latchInput();
        try {
            if (resize) {
                instance.onResize();
            }
            if (pause) {
                instance.onPause();
            }
            // onInit runs on the first frame, after the latch, and onUpdate follows in that same
            // frame.
            if (!initDone) {
                initDone = true;
                instance.onInit();
            }
            instance.onUpdate();
            // onUpdate may call quit; painting is then skipped.
            if (running) {
                instance.onPaint();
                host.repaint();
                // serviceRepaints waits for the pending paint, so the buffer is on screen before
                // onFrameEnd and the next frame draw again.
                host.serviceRepaints();
                instance.onFrameEnd();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
