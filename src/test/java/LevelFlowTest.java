/*
 * Drives the level flows through keys: loading every level from level select, the time-up and
 * death prompts that lead to game over, the in-game menu's screens and confirms, and skipping the
 * last level into the ending. newGame starts play from the main menu and returns only once control
 * is handed over, so that later key presses are not lost to the opening walk-in. Quitting back to
 * the main menu always uses the same chain: in-game menu, three rows down, confirm, UP onto yes,
 * FIRE.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Level select, loading, time up, death, the in-game menu and the ending, played through the keys. */
public class LevelFlowTest {
    /** Main menu -> difficulty (UP from the first item wraps to the last shown) -> loaded level, control given. */
    static Emu newGame(Emu emu, String difficultyKeys) {
        emu.press(Emu.FIRE).mode(6);
        // 'u' presses UP and any other character presses DOWN; an empty string keeps the first
        // difficulty.
        for (char c : difficultyKeys.toCharArray()) {
            emu.press(c == 'u' ? Emu.UP : Emu.DOWN);
        }
        emu.press(Emu.FIRE).waitFor("menuMode", 10, 15000);
        return emu.waitFor("playerState", 0, 10000);
    }

    @Test
    public void levelSelectLoadsEveryLevel() {
        // Standard error is captured for the whole run and restored in finally, so an exception
        // printed while a level loads fails the final assert even if nothing is thrown here.
        PrintStream old = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true));
        try {
            Emu emu = Emu.toMainMenu();
            // This key sequence enters the cheat that shows the level select row.
            emu.keys("84836316").mode(1);
            for (int lv = 0; lv < 8; lv++) {
                // UP wraps the main menu cursor to level select, the last row shown; then lv DOWN
                // presses pick level lv, e.g. three presses for level 3.
                emu.press(Emu.UP).press(Emu.FIRE).mode(18);
                for (int k = 0; k < lv; k++) {
                    emu.press(Emu.DOWN);
                }
                emu.press(Emu.FIRE).waitFor("menuMode", 9, 5000);
                assertNotNull("level name shown while loading", emu.get("levelName"));
                emu.waitFor("menuMode", 10, 15000);
                // Loading must have run to step 22 by the time mode 10 is reached.
                assertEquals(22, emu.i("loadStep"));
                assertEquals(lv, emu.i("currentLevel"));
                // levelTimeLimits holds three entries per level, and level select is checked
                // against the first of each level's three.
                assertEquals("time limit by level", ((int[]) emu.get("levelTimeLimits"))[lv * 3], emu.i("timeLeft"));
                // The frame loop runs on: the opening wipe ends and the menu soft key is offered.
                emu.waitFor("GameHost.softKeyCount", 1, 10000);
                // The tile map's windows (sprite 199) show; on the short levels the view's top lies
                // more than a tile above the map.
                assertTrue("tiles drawn", emu.shows(0xDF8B5B));
                // Returns to the main menu for the next round.
                emu.press(Emu.SOFT_LEFT).mode(11).keys("888").press(Emu.FIRE).mode(14).press(Emu.UP).press(Emu.FIRE).mode(1);
            }
            emu.destroy();
        } finally {
            System.setErr(old);
        }
        assertFalse(err.toString(), err.toString().contains("Exception"));
    }

    @Test
    public void timeUpAndDeathLeadToTheRetryPromptThenGameOver() {
        Emu emu = newGame(Emu.toMainMenu(), "");
        // The full limit is 150 s; the test starts the count at its last second.
        emu.set("timeLeft", 1000);
        emu.mode(12);
        // FIRE on the first item retries: the level reloads with the full limit and the walk-in,
        // state 19.
        emu.press(Emu.FIRE).waitFor("menuMode", 10, 5000);
        assertEquals("retry reloads the level", 150000, emu.i("timeLeft"));
        assertEquals(19, emu.i("playerState"));
        emu.waitFor("playerState", 0, 10000);
        // Losing all 25 health to the first enemy takes about 50 s; one hit is left.
        emu.set("health", 1);
        // Play ends when death raises mode 12 again, not by leaving the level.
        FlowTest.playToExit(emu, 30000);
        assertEquals(0, emu.i("health"));
        // The second item gives up and leads to game over, mode 15, which FIRE presses then clear.
        emu.mode(12).press(Emu.DOWN).press(Emu.FIRE).mode(15);
        while (emu.i("menuMode") == 15) {
            emu.press(Emu.FIRE);
        }
        emu.mode(1);
        emu.destroy();
    }

    @Test
    public void inGameMenuResumesAndOpensItsScreensWithConfirms() {
        Emu emu = newGame(Emu.toMainMenu(), "");
        // The in-game menu opens on row 0 each time, and the key counts below rely on it: row 1
        // options, row 2 help, row 3 main menu, row 4 exit.
        emu.press(Emu.SOFT_LEFT).mode(11).press(Emu.FIRE).mode(10);
        assertEquals("resume keeps the level running", 0, emu.i("playerState"));
        // Options (sound and vibration here: the hub) and help come back to the menu.
        emu.press(Emu.SOFT_LEFT).mode(11).press(Emu.DOWN).press(Emu.FIRE).mode(2).press(Emu.SOFT_RIGHT).mode(11);
        emu.keys("88").press(Emu.FIRE).mode(7).press(Emu.SOFT_RIGHT).mode(11);
        // Main menu and exit ask first; "no" is preselected and returns here.
        emu.keys("888").press(Emu.FIRE).mode(14).press(Emu.FIRE).mode(11);
        emu.keys("8888").press(Emu.FIRE).mode(14).press(Emu.FIRE).mode(11);
        // Yes on the exit confirm ends in mode 17.
        emu.keys("8888").press(Emu.FIRE).mode(14).press(Emu.UP).press(Emu.FIRE).waitFor("menuMode", 17, 5000);
    }

    @Test
    public void skippingTheLastLevelShowsTheEndingUnlocksHardAndClearsTheSave() {
        Emu emu = newGame(Emu.toMainMenu(), "u");
        // Back to the main menu before entering the cheat.
        emu.press(Emu.SOFT_LEFT).mode(11).keys("888").press(Emu.FIRE).mode(14).press(Emu.UP).press(Emu.FIRE).mode(1);
        // UP in level select wraps from level 0 to level 7, the last level.
        emu.keys("84836316").mode(1).press(Emu.UP).press(Emu.FIRE).mode(18).press(Emu.UP).press(Emu.FIRE);
        emu.waitFor("menuMode", 10, 15000).waitFor("playerState", 0, 10000);
        assertEquals(7, emu.i("currentLevel"));
        // UP from row 0 wraps to skip level, which the cheat shows; skipping level 7 opens the
        // ending, mode 16.
        emu.press(Emu.SOFT_LEFT).mode(11).press(Emu.UP).press(Emu.FIRE).mode(16);
        assertEquals(3, emu.i("hardUnlock"));
        assertEquals(-1, emu.i("savedLevel"));
        while (emu.i("menuMode") == 16) {
            emu.press(Emu.FIRE);
        }
        emu.mode(1);
        emu = emu.restart();
        emu.mode(3).press(Emu.FIRE);
        emu.mode(4).press(Emu.FIRE);
        emu.mode(1);
        assertEquals("saved level cleared: continue hidden", 1, emu.i("selectedItem"));
        // With hard unlocked, UP from the first difficulty now stops on row 2.
        emu.press(Emu.FIRE).mode(6).press(Emu.UP);
        assertEquals("hard offered", 2, emu.i("selectedItem"));
        emu.destroy();
    }
}
