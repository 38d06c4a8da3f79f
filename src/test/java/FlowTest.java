/*
 * Checks the new-game path from first launch through the language, sound and second-option
 * prompts, the main menu with continue hidden, the difficulty choice, the level 0 start and the
 * level exit. playToExit plays blindly until the mode leaves play. The test then checks that
 * progress was saved, restarts the emulator to see continue offered and resumed, and confirms that
 * a new game over saved progress asks first.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** New game, level start, level complete and continue, played through the keys. */
public class FlowTest {
    /** Walks right and punches, closing hints, until the mode changes from 10 (and 13). */
    static void playToExit(Emu emu, int ms) {
        // Returns quietly when ms runs out; the callers' following mode or value checks then catch
        // a level that was not left.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            int m = emu.i("menuMode");
            if (m == 13) {
                emu.press(Emu.FIRE);
            } else if (m == 10) {
                // Holds right for 300 ms, then presses '5' twice to clear whatever blocks the way.
                emu.hold('6', 300).press('5').press('5');
            } else {
                // Any other mode, such as 9 while loading or 12 after death, ends play.
                return;
            }
        }
    }

    @Test
    public void newGameStartsLevelZeroAndTheExitLeadsOnThenContinueResumes() {
        Emu emu = Emu.start();
        emu.mode(5).press(Emu.FIRE);
        emu.mode(3).press(Emu.UP).press(Emu.FIRE); // sound on
        emu.mode(4).press(Emu.FIRE);
        emu.mode(1);
        // Row 0 is continue; with it hidden, the cursor starts on row 1.
        assertEquals("no progress: continue hidden", 1, emu.i("selectedItem"));
        emu.press(Emu.FIRE).mode(6);
        // UP from the first item wraps past the hidden hard item to the second one.
        emu.press(Emu.UP).press(Emu.FIRE);
        emu.waitFor("menuMode", 9, 5000).waitFor("menuMode", 10, 15000);
        assertEquals(1, emu.i("difficulty"));
        assertEquals(0, emu.i("currentLevel"));
        assertEquals(0, emu.i("savedLevel"));
        // 120000 ms is level 0's limit on difficulty 1; LevelFlowTest sees 150000 on the first
        // difficulty.
        assertEquals(120000, emu.i("timeLeft"));
        assertEquals(19, emu.i("playerState")); // the opening walk-in, input locked
        emu.waitFor("playerState", 0, 10000);
        assertEquals("HUD slid in", 0, emu.i("panelOffset"));

        playToExit(emu, 90000);
        emu.mode(9).mode(10);
        assertEquals(1, emu.i("currentLevel"));
        assertEquals("progress moved on", 1, emu.i("savedLevel"));

        // The restart keeps the record store, so the language prompt (mode 5) is skipped.
        emu = emu.restart();
        emu.mode(3).press(Emu.FIRE);
        emu.mode(4).press(Emu.FIRE);
        emu.mode(1);
        assertEquals("continue offered", 0, emu.i("selectedItem"));
        emu.press(Emu.FIRE).mode(9).mode(10);
        assertEquals(1, emu.i("currentLevel"));
        assertEquals(1, emu.i("difficulty"));

        // New game over saved progress asks first; yes leads to the difficulty menu.
        emu.waitFor("playerState", 0, 10000).press(Emu.SOFT_LEFT).mode(11).keys("888").press(Emu.FIRE).mode(14).press(Emu.UP).press(Emu.FIRE).mode(1);
        // DOWN moves from continue to new game, and yes on the confirm leads to the difficulty
        // menu.
        emu.press(Emu.DOWN).press(Emu.FIRE).mode(14).press(Emu.UP).press(Emu.FIRE).mode(6);
        emu.destroy();
    }
}
