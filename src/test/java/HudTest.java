/*
 * Checks the in-game HUD values and the hint box on level 0. The tests share one static emulator.
 * play destroys any earlier one and starts level 0 afresh, so each test works whatever the run
 * order, and end destroys the last one after all tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

/** The HUD and the hint box, on level 0 of the shipped pack. */
public class HudTest {
    static Emu emu;

    static void play() {
        if (emu != null) {
            emu.destroy();
        }
        emu = Emu.toMainMenu().level(0);
    }

    /**
     * True when either soft key carries the command id, since the side that holds it is not fixed.
     */
    static boolean softKey(int id) {
        return emu.i("GameHost.leftCommand") == id || emu.i("GameHost.rightCommand") == id;
    }

    @AfterClass
    public static void end() {
        emu.destroy();
    }

    @Test
    public void hudShowsHealthClockWeaponAndMenuKey() {
        play();
        assertEquals("slid in", 0, emu.i("panelOffset"));
        assertEquals(25, emu.i("barTarget"));
        int t = emu.i("timeLeft");
        // Worked example: t = 149500 gives 2 minutes and 29 seconds; seconds may be off by one
        // because the clock can tick between reads.
        assertEquals(t / 60000, emu.i("minutes"));
        assertTrue(t <= 150000 && Math.abs(t / 1000 % 60 - emu.i("seconds")) <= 1);
        Emu.sleep(1500);
        // 1.5 s of play must take more than 1000 ms off the clock.
        assertTrue("counts down", emu.i("timeLeft") < t - 1000);
        assertEquals(0, emu.i("weapon"));
        assertEquals(5, emu.i("ammoLeft"));
        assertTrue("in-game menu key", softKey(2));
        // Presses SOFT_LEFT when command 2 is on the left, otherwise the key code one below it,
        // and expects the in-game menu.
        emu.press(Emu.SOFT_LEFT + (emu.i("GameHost.leftCommand") == 2 ? 0 : -1)).mode(11);
    }

    @Test
    public void hintTriggerFreezesPlayAndShowsBoxUntilConfirmed() {
        play();
        // Steps right in 60 ms holds, at most 40 of them, until a hint box opens.
        for (int k = 0; k < 40 && emu.i("menuMode") != 13; k++) emu.hold('6', 60);
        emu.mode(13);
        int x = emu.i("playerX"), t = emu.i("timeLeft");
        assertTrue(x >= 100);
        emu.hold('6', 500);
        // Holding right while the box is up changes neither position nor clock.
        assertEquals("frozen", x, emu.i("playerX"));
        assertEquals("frozen", t, emu.i("timeLeft"));
        assertTrue("close key", softKey(1));
        // At most four FIRE presses, 400 ms apart, to close the box.
        for (int k = 0; k < 4 && emu.i("menuMode") == 13; k++) {
            emu.press(Emu.FIRE);
            Emu.sleep(400);
        }
        emu.mode(10).hold('6', 500);
        // Moving more than 10 in a 500 ms hold shows that play has resumed.
        assertTrue("resumes", emu.i("playerX") > x + 10);
    }

    @Test
    public void exitMarkerNearTheEnd() {
        play();
        // x is refreshed in the condition each round; a 300 ms hold that leaves playerX unchanged
        // is taken as an enemy in the way.
        for (int k = 0, x = 0; k < 60 && (x = emu.i("playerX")) < 470; k++) {
            if (emu.i("menuMode") == 13) {
                emu.press(Emu.FIRE);
            } else if (emu.hold('6', 300).i("playerX") == x) {
                emu.press('5').waitFor("playerState", 0, 2000); // an enemy in the way: shoot
            }
        }
        assertTrue("exit marker (sprite 197)", emu.shows(0xEF898F));
    }
}
