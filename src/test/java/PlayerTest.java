/*
 * Exercises the player's moves, fights, weapons and pickups on shipped levels through key input,
 * reading player fields and the live entity, barrel and drop arrays. The tests share one static
 * emulator; play replaces it with a fresh one on the given level, and end destroys the last one.
 * walkTo moves right in short holds and closes hint boxes, so that x positions named in the tests,
 * such as 134 or 205, are reached before an action; it then waits 200 ms for the player to settle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

/** Movement, fighting, weapons and pickups, on levels of the shipped pack. */
public class PlayerTest {
    static Emu emu;

    static void play(int n) {
        if (emu != null) {
            emu.destroy();
        }
        emu = Emu.toMainMenu().level(n);
    }

    /** Walks right until playerX reaches x, closing the hint boxes met on the way. */
    static void walkTo(int x) {
        // At most 100 rounds; walkTo does not check that x was reached, so the later asserts do.
        for (int k = 0; k < 100 && emu.i("playerX") < x; k++) {
            if (emu.i("menuMode") == 13) {
                emu.press(Emu.FIRE);
                Emu.sleep(400);
            } else {
                emu.hold('6', 60);
            }
        }
        Emu.sleep(200);
    }

    @AfterClass
    public static void end() {
        emu.destroy();
    }

    @Test
    public void movesWalkJumpCrouchRollEdgeAndPassage() {
        play(1);
        int x = emu.i("playerX");
        // A second of walking left runs into the block, and x 37 is where the player stops against
        // it.
        emu.hold('4', 1000);
        assertEquals("the block (object 11) at x 12 stops the player", 37, emu.i("playerX"));
        // '8' leads to state 9, and '2' returns to state 0.
        emu.press('8').waitFor("playerState", 9, 1000);
        Emu.sleep(300);
        emu.press('2').waitFor("playerState", 0, 1000);
        x = emu.i("playerX");
        // '3' passes through state 2 and carries the player more than 20 to the right.
        emu.press('3').waitFor("playerState", 2, 500).waitFor("playerState", 0, 2000);
        assertTrue(emu.i("playerX") > x + 20);
        x = emu.i("playerX");
        // '7' passes through state 13 and more than 20 to the left, ending in state 9.
        emu.press('7').waitFor("playerState", 13, 500).waitFor("playerState", 9, 2000);
        assertTrue(emu.i("playerX") < x - 20);
        emu.press('2').waitFor("playerState", 0, 2000);
        walkTo(146);
        // At x 146, '2' drops through the passage until groundY reaches 224.
        emu.press('2').waitFor("groundY", 224, 5000);
    }

    @Test
    public void healsFightsKickShootGrabFinish() {
        play(0);
        walkTo(134);
        // Hurt to 12 by hand: the health pickup comes before any enemy. 12 + 15 tops the cap 25.
        emu.set("health", 12);
        // Worked: 12 + 15 = 27, capped at 25, so health is awaited at exactly 25.
        emu.press('8').waitFor("health", 25, 1000);
        emu.press('2');
        walkTo(148);
        emu.press('5');
        // Index 3 of barrelData turns 2 once the '5' at x 148 kicks the barrel.
        assertEquals("the kicked barrel flies", 2, ((int[]) emu.get("barrelData"))[3]);
        emu.waitFor("playerState", 0, 3000);
        // Each of the starting pistol's five shots takes one off ammoLeft, from 5 to 0; emptying
        // it leaves weapon -1.
        for (int k = 5; k > 0; k--) {
            emu.press('5');
            assertEquals(k - 1, emu.i("ammoLeft"));
            emu.waitFor("playerState", 0, 2000);
        }
        assertEquals(-1, emu.i("weapon"));
        // Bare-handed, '5' gives state 5.
        emu.press('5').waitFor("playerState", 5, 500).waitFor("playerState", 0, 2000);
        walkTo(205);
        // '2' is pressed up to 20 times, 300 ms apart, until state 7, the grab.
        for (int k = 0; k < 20 && emu.i("playerState") != 7; k++) {
            emu.press('2');
            Emu.sleep(300);
        }
        assertEquals(7, emu.i("playerState"));
        // heldSlot is the start of the held enemy's record, whose offset 14 is checked after the
        // finishing blow.
        int held = emu.i("heldSlot");
        Emu.sleep(300);
        emu.press('5').waitFor("playerState", 8, 1000);
        assertEquals("the finishing blow", 0, ((int[]) emu.get("entityData"))[held + 14]);
    }

    @Test
    public void aBareHandedPunchTurnsATargetShowingItsBackAndPushesItAway() {
        play(0);
        // Five shots empty the starting pistol, so a later '5' punches.
        for (int k = 0; k < 5; k++) {
            emu.press('5').waitFor("playerState", 0, 2000);
        }
        assertEquals("bare-handed", -1, emu.i("weapon"));
        // The level-0 walker (slot 0) comes in from the right, stops before the player and swings.
        int[] b = EnemyTest.slots(emu);
        for (int k = 0; k < 60 && b[1] == 0; k++) {
            EnemyTest.step(emu, '6', 200);
        }
        // Waits up to 10 s for a state from 3 to 6, the swing.
        for (int k = 0; k < 1000 && (b[1] < 3 || b[1] > 6); k++) {
            Emu.sleep(10);
        }
        // Mid-swing it does not turn; its back is turned to the player by hand, as when the player
        // has jumped over it.
        for (int k = 0; k < 3; k++, Emu.sleep(5)) {
            b[5] = 1;
        }
        emu.press('5');
        for (int k = 0; k < 100 && b[1] != 7; k++) {
            Emu.sleep(10);
        }
        assertEquals("struck", 7, b[1]);
        // After the strike, state 7, facing -1 and a positive index 8 show the enemy was turned
        // and pushed.
        assertEquals("turned to the player", -1, b[5]);
        assertTrue("pushed away", b[8] > 0);
    }

    @Test
    public void rollingOverAWeaponPicksItUp() {
        play(1);
        walkTo(92);
        // A roll with '9' at x 92 picks up weapon 1 with 8 ammo.
        emu.press('9').waitFor("weapon", 1, 1000);
        assertEquals(8, emu.i("ammoLeft"));
        emu.waitFor("playerState", 9, 2000);
        for (int k = 0; k < 4; k++) {
            // Four shots, each ending back in state 9, leave the player with no weapon.
            emu.press('5').waitFor("playerState", 9, 2000);
        }
        assertEquals(-1, emu.i("weapon"));
    }

    @Test
    public void aNewWeaponDropsTheOldOneWhichFallsBouncesAndVanishes() {
        play(6);
        // One shot leaves 3 of level 6's starting ammo.
        emu.press('5').waitFor("playerState", 0, 2000);
        assertEquals(3, emu.i("ammoLeft"));
        walkTo(92);
        // Rolling onto the new weapon sets ammoLeft to 4 and puts the old one into dropData.
        emu.press('9').waitFor("ammoLeft", 4, 1000);
        int[] drop = (int[]) emu.get("dropData");
        assertEquals("weapon 3 dropped", 5, drop[0]);
        long t = System.currentTimeMillis();
        int y = drop[3], up = 0;
        // Samples drop[3] every 20 ms for up to 4 s; each fall in the value counts as a move
        // upward, that is, a bounce.
        while (drop[0] != -1 && System.currentTimeMillis() - t < 4000) {
            up += drop[3] < y ? 1 : 0;
            y = drop[3];
            Emu.sleep(20);
        }
        // The last sampled height must equal drop[1].
        assertTrue("bounces", up > 0 && y == drop[1]);
        // drop[0] of -1 marks the dropped weapon gone, and that must take more than 2.5 s.
        assertTrue("gone after 3 s", drop[0] == -1 && System.currentTimeMillis() - t > 2500);
    }
}
