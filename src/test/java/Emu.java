/*
 * Runs the game jar in a headless MicroEmulator for JUnit. start and restart wait for a fresh
 * TBIMidlet. press, hold and keys call the canvas's protected key handlers by reflection. get,
 * set, i, waitFor and mode read or write static fields of the game and engine classes. Methods
 * return this so tests read as chains of presses and waits, and every failure becomes an
 * AssertionError.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Test helper: runs target/tbi.jar in a headless MicroEmulator and presses keys on its canvas. */
final class Emu {
    // MicroEmulator's default device: soft keys, arrows and select.
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    /**
     * These equal Canvas.KEY_STAR and KEY_POUND, which GameHost maps to its star and pound bits.
     */
    static final int STAR = '*', POUND = '#';

    final MIDlet midlet;
    /**
     * Used for field lookups and, through its class loader, for engine classes.
     */
    final Class<?> game;

    private Emu(MIDlet midlet) {
        this.midlet = midlet;
        this.game = midlet.getClass();
    }

    /** A new emulator with empty records, the MIDlet started from the jar. */
    static Emu start() {
        // Remembered so that started ignores the MIDlet left by an earlier test.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"target/tbi.jar"});
        return started(before);
    }

    /** First start with the defaults (English, sound off, option off) up to the main menu. */
    static Emu toMainMenu() {
        // Each FIRE accepts the default on one screen; each mode call waits for the next screen
        // and lets it settle.
        return start().mode(5).press(FIRE).mode(3).press(FIRE).mode(4).press(FIRE).mode(1);
    }

    /** From the main menu: the cheat, the level select (mode 18), level n, until control is given. */
    Emu level(int n) {
        // The key sequence is typed on the main menu, then a pause lets the game react before the
        // menu is used.
        keys("84836316");
        sleep(1500);
        mode(1).press(UP).press(FIRE).mode(18);
        for (int k = 0; k < n; k++) {
            press(DOWN);
        }
        press(FIRE).mode(10);
        // Returns once playerState is 0, within 15 s.
        return waitFor("playerState", 0, 15000);
    }

    /** The MIDlet ended and started again in the same emulator: the records stay. */
    Emu restart() {
        destroy();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return started(midlet);
    }

    private static Emu started(MIDlet old) {
        // Polls every 50 ms, for up to 10 s, for a current MIDlet that is not the old one and
        // whose class is TBIMidlet.
        long end = System.currentTimeMillis() + 10000;
        MIDlet m;
        // The emulator's own launcher MIDlet may be current for a moment.
        while ((m = MIDletBridge.getCurrentMIDlet()) == null || m == old || !m.getClass().getName().equals("TBIMidlet")) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("MIDlet did not start");
            }
            sleep(50);
        }
        return new Emu(m);
    }

    void destroy() {
        try {
            // Runs GameBase.destroyApp, which stops the loop, calls onStop and closes the sounds.
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A static field of the game class (TBIMidlet) or, with "Class.name", of an engine class. */
    Object get(String name) {
        try {
            int dot = name.indexOf('.');
            // The class is loaded through the game's loader, so the fields are those the running
            // game uses.
            Class<?> c = dot < 0 ? game : Class.forName(name.substring(0, dot), true, game.getClassLoader());
            // With no dot, indexOf gives -1 and substring(0) is the whole name.
            Field f = c.getDeclaredField(name.substring(dot + 1));
            f.setAccessible(true);
            // A null receiver means only static fields can be read.
            return f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Sets a static field of the game class (only where play cannot reach the state in time, or a resource's value). */
    void set(String name, Object value) {
        try {
            // Only fields of the game class; the "Class.name" form is not handled here.
            Field f = game.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    int i(String name) {
        Object v = get(name);
        // Booleans read as 1 or 0; other numbers are narrowed to int.
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    /** Whether a pixel of the colour is on screen within 10 frames (one may be half drawn). */
    boolean shows(int rgb) {
        // Reads the engine's off-screen buffer, not the emulator's display.
        int w = i("GameHost.screenWidth"), h = i("GameHost.screenHeight");
        int[] px = new int[w * h];
        for (int n = 0; n < 10; n++, sleep(40)) {
            ((Image) get("GameHost.buffer")).getRGB(px, 0, w, 0, 0, w, h);
            for (int k = 0; k < px.length; k++) {
                // Alpha is masked off, so rgb is 0xRRGGBB.
                if ((px[k] & 0xFFFFFF) == rgb) return true;
            }
        }
        return false;
    }

    Canvas canvas() {
        return (Canvas) Display.getDisplay(midlet).getCurrent();
    }

    private void call(String method, int code) {
        try {
            // Looked up on Canvas, where the handlers are declared, and invoked on the game
            // canvas, so its overrides run.
            Method m = Canvas.class.getDeclaredMethod(method, int.class);
            m.setAccessible(true);
            m.invoke(canvas(), code);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Presses and releases a key (a key code: '0'..'9', '*', '#' or one of the constants). */
    Emu press(int code) {
        // 80 ms down and 120 ms after release span several 35 ms frames, so each press is latched
        // before the next one.
        return hold(code, 80);
    }

    Emu hold(int code, int ms) {
        call("keyPressed", code);
        sleep(ms);
        call("keyReleased", code);
        sleep(120);
        return this;
    }

    /** Presses each key of a string of keypad characters in turn. */
    Emu keys(String codes) {
        for (int k = 0; k < codes.length(); k++) {
            // Each char widens to its code, which for '0'..'9' equals the matching KEY_NUM code.
            press(codes.charAt(k));
        }
        return this;
    }

    void hide() {
        // Leads to GameBase.hostHidden, so onPause runs on the next frame.
        call0("hideNotify");
    }

    void show() {
        call0("showNotify");
    }

    private void call0(String method) {
        try {
            Method m = Canvas.class.getDeclaredMethod(method);
            m.setAccessible(true);
            m.invoke(canvas());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the static int or boolean field has the value; fails after ms. */
    Emu waitFor(String field, int value, int ms) {
        long end = System.currentTimeMillis() + ms;
        // Polls every 20 ms; the failure message reads the field again, so it may show a newer
        // value.
        while (i(field) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(field + " is " + i(field) + ", expected " + value);
            }
            sleep(20);
        }
        return this;
    }

    /** Waits for the game mode (menuMode) and lets its screen settle. */
    Emu mode(int mode) {
        waitFor("menuMode", mode, 15000);
        // 700 ms lets the new screen draw and take input before the next press.
        sleep(700);
        return this;
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
