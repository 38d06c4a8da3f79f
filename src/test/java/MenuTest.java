/*
 * Checks the rows of the main and in-game menus through key input, reading rowStates, where 0
 * marks a row shown and 2 a row hidden. pick is the shared helper, also used by SavingTest and
 * SettingsTest. It waits for the menu's scrolling to settle, moves the cursor to a row and selects
 * it, so every test reaches screens by row number rather than by counted presses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    /** Moves the cursor of the menu on screen to the row and selects it. */
    static Emu pick(Emu emu, int row) {
        // Waits up to 3 s for scrollAccum to return to 0 before any key is pressed.
        emu.waitFor("scrollAccum", 0, 3000);
        for (int n = 0; n < 10 && emu.i("selectedItem") != row; n++) {
            // The key that advances the cursor depends on nextKeyMask: DOWN for that one value,
            // RIGHT otherwise. Ten presses bound the search, and the assert below fails a row that
            // was never reached.
            emu.press(emu.i("nextKeyMask") == 0x10200 ? Emu.DOWN : Emu.RIGHT);
        }
        assertEquals(row, emu.i("selectedItem"));
        return emu.press(Emu.FIRE);
    }

    static int[] rows(Emu emu) {
        return (int[]) emu.get("rowStates");
    }

    @Test
    public void mainMenuRowsCheatLevelSelectAndBack() {
        Emu emu = Emu.toMainMenu();
        assertEquals("continue hidden without a saved level", 2, rows(emu)[0]);
        assertEquals("level select hidden before the cheat", 2, rows(emu)[7]);
        // Entering the cheat sets cheatEntered and shows row 7, level select.
        emu.keys("84836316").mode(1);
        assertEquals(1, emu.i("cheatEntered"));
        assertEquals(0, rows(emu)[7]);
        pick(emu, 7).mode(18).press(Emu.SOFT_RIGHT).mode(1);
        emu.destroy();
    }

    @Test
    public void helpPagesAndAboutTurnsByItself() {
        Emu emu = Emu.toMainMenu();
        pick(emu, 4).mode(7);
        int pages = 0;
        // pages counts FIRE presses, the last of which leaves help, so more than one means help
        // turned at least once; the cap of 20 ends the loop.
        while (emu.i("menuMode") == 7 && pages++ < 20) {
            emu.press(Emu.FIRE);
            Emu.sleep(150);
        }
        assertTrue("help has pages", pages > 1);
        emu.mode(1);
        pick(emu, 5).mode(8);
        assertEquals("Street Game", emu.get("appName"));
        assertEquals("1.0.0", emu.get("appVersion"));
        // The about screen reaches page 1 within 12 s without any key.
        emu.waitFor("infoPage", 1, 12000).press(Emu.SOFT_RIGHT).mode(1);
        emu.destroy();
    }

    @Test
    public void moreGamesRowHandsTheUrlOverAndEnds() {
        Emu emu = Emu.toMainMenu();
        assertEquals("link row hidden with gmg's Null", 2, rows(emu)[2]);
        // After a return to the main menu through the about screen, row 2 reads 0.
        emu.set("gameTag", "http://localhost:8999/more-games");
        pick(emu, 5).mode(8).press(Emu.SOFT_RIGHT).mode(1);
        assertEquals("link row shown with a URL", 0, rows(emu)[2]);
        pick(emu, 2);
        // Selecting the row ends the application instead of opening a screen.
        emu.waitFor("GameBase.running", 0, 2000);
    }

    @Test
    public void quitFromMainMenuAfterConfirm() {
        Emu emu = Emu.toMainMenu();
        pick(emu, 6).mode(14);
        // On the confirm, row 0 is yes and row 1 is no.
        assertEquals("no is preselected", 1, emu.i("selectedItem"));
        pick(emu, 0).mode(17);
        emu.waitFor("GameBase.running", 0, 2000);
    }

    @Test
    public void inGameHelpKeepsLevelThenOptionsAndQuit() {
        Emu emu = Emu.toMainMenu().keys("84836316").mode(1);
        pick(emu, 1).mode(6);
        // Row 0 of the difficulty menu leads straight into play.
        pick(emu, 0).mode(10);
        emu.waitFor("GameHost.leftCommand", 2, 5000); // after the opening wipe, which drops keys
        emu.press(Emu.STAR).mode(7).press(Emu.SOFT_RIGHT).mode(10);
        // Help opened with STAR keeps the loaded level rather than reloading it.
        assertEquals("level kept", 1, emu.i("levelLoaded"));
        emu.press(Emu.SOFT_LEFT).mode(11);
        assertEquals("skip level shown after the cheat", 0, rows(emu)[5]);
        pick(emu, 1).mode(2);
        // Language, row 2, is hidden in the in-game options.
        assertEquals("no language in game", 2, rows(emu)[2]);
        emu.press(Emu.SOFT_RIGHT).mode(11);
        pick(emu, 4).mode(14);
        pick(emu, 0).mode(17);
        emu.waitFor("GameBase.running", 0, 2000);
    }
}
