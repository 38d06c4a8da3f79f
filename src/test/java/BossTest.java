/*
 * End-to-end boss tests that drive the running game through Emu and read boss records from
 * EnemyTest.slots, each 28 ints from a base (0 or 28): +0 type, +1 state, +12 x, +14 energy.
 * Bosses are left one energy point by writing into that array so a fight ends within a test. fight
 * and until are shared helpers, and each test starts from the main menu, picks a level, plays it
 * and destroys the MIDlet.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BossTest {
    /** Turns toward the first live boss in the slots given and strikes once. */
    static void fight(Emu emu, int... bases) {
        int[] b = EnemyTest.slots(emu);
        for (int s : bases) {
            // Only the first live boss, in the order given, is faced; FIRE is pressed even when
            // none is found.
            if (b[s + 1] != 0 && b[s + 14] > 0) {
                EnemyTest.step(emu, b[s + 12] < emu.i("playerX") ? Emu.LEFT : Emu.RIGHT, 40);
                break;
            }
        }
        EnemyTest.step(emu, Emu.FIRE, 80);
    }

    /** Waits for the mode, closing hint boxes (mode 13) on the way. */
    static void until(Emu emu, int mode) {
        // Up to 150 polls of 200 ms, about 30 s; mode then waits up to 15 s more and fails if the
        // mode never comes.
        for (int k = 0; k < 150 && emu.i("menuMode") != mode; k++) {
            if (emu.i("menuMode") == 13) {
                emu.press(Emu.SOFT_RIGHT);
            }
            Emu.sleep(200);
        }
        emu.mode(mode);
    }

    @Test
    public void level3PairArrivesAndBeatingBothOpensTheExit() {
        Emu emu = Emu.toMainMenu().level(3);
        // Past half of the level both bosses (type 6, slots 0 and 28) come in.
        for (int k = 0; k < 20 && EnemyTest.slots(emu)[1] == 0; k++) {
            EnemyTest.step(emu, Emu.RIGHT, 300);
        }
        int[] b = EnemyTest.slots(emu);
        assertTrue("both bosses arrive", b[0] == 6 && b[28] == 6 && b[1] != 0 && b[29] != 0);
        // Each boss has 8 energy and is hit at most once per 1.5 s: beating them by hand takes
        // minutes, so both are left one point.
        b[14] = b[42] = 1;
        // The gun (4 shots) is fired only at a boss it can hit: in view, on the player's floor,
        // not waiting off-screen (state 10) and not just hit (field 26).
        for (int k = 0; k < 300 && emu.i("bossBeaten") == 0; k++) {
            // Base of the boss to shoot, or -1; when both qualify, the later one (slot 28) wins.
            int t = -1;
            for (int s = 0; s <= 28; s += 28) {
                if (b[s + 1] != 0 && b[s + 1] != 10 && b[s + 14] > 0 && b[s + 6] == emu.i("groundY") && b[s + 26] <= 0
                        && b[s + 12] > emu.i("cameraX") && b[s + 12] < emu.i("cameraRightEdge")) {
                    t = s;
                }
            }
            // With no target it waits 100 ms; the 300 passes bound the loop.
            if (t < 0) {
                Emu.sleep(100);
                continue;
            }
            // dir is compared with facingDir as -1 or 1, so a turn is spent only when the player
            // faces away.
            int dir = b[t + 12] < emu.i("playerX") ? -1 : 1;
            if (dir != emu.i("facingDir")) {
                EnemyTest.step(emu, dir < 0 ? Emu.LEFT : Emu.RIGHT, 40);
            }
            EnemyTest.step(emu, Emu.FIRE, 80);
        }
        assertTrue("beating both opens the exit", emu.i("bossBeaten") == 1);
        // The player walks off and level 4 loads.
        until(emu, 9);
        assertTrue(emu.i("currentLevel") == 4);
        emu.destroy();
    }

    @Test
    public void level7BossRetreatsThroughItsMarksAndHurts() {
        Emu emu = Emu.toMainMenu().level(7);
        // At the start, slot 0 holds a type-7 boss with 12 energy.
        assertTrue(EnemyTest.slots(emu)[0] == 7 && EnemyTest.slots(emu)[14] == 12);
        int hp = emu.i("health");
        for (int k = 0; k < 60 && emu.i("health") == hp; k++) {
            EnemyTest.step(emu, Emu.RIGHT, 300);
        }
        assertTrue("the boss hurts", emu.i("health") < hp);
        // The boss's x has reached at least 400.
        assertTrue("the boss has retreated to the marks", EnemyTest.slots(emu)[12] >= 400);
        emu.destroy();
    }

    @Test
    public void level7BossBeatenOpensHint19AndTheEndingAfterTheExitWalk() {
        Emu emu = Emu.toMainMenu().level(7);
        int[] b = EnemyTest.slots(emu);
        // The boss has 12 energy and is hit at most once per 3 s; beating it by hand takes minutes
        // across the whole level, so it is left one point.
        b[14] = 1;
        // The gun at x 90 (unlimited ammo here) is picked up crouching.
        for (int k = 0; k < 20 && emu.i("playerX") < 84; k++) {
            EnemyTest.step(emu, Emu.RIGHT, 150);
        }
        emu.hold(Emu.DOWN, 600);
        // Follow it through its walk-in (a hit there leaves it in its hurt state: not tried) and
        // shoot it in the chase; hint boxes on the way are closed, the one after the win is kept.
        for (int k = 0; k < 200 && emu.i("bossBeaten") == 0; k++) {
            // b is read each pass, so dx follows the boss as it moves.
            int dx = b[12] - emu.i("playerX");
            // The player closes in with 300 ms walks while bossPhase is 0 or the boss is over 150
            // away; otherwise it turns or fires in 40 ms taps.
            if (emu.i("bossPhase") == 0 || Math.abs(dx) > 150) {
                emu.hold(dx > 0 ? Emu.RIGHT : Emu.LEFT, 300);
            } else {
                emu.hold(Integer.signum(dx) != emu.i("facingDir") ? (dx > 0 ? Emu.RIGHT : Emu.LEFT) : Emu.FIRE, 40);
            }
            // Hint boxes are closed only before the win, so the one opened by the win is still up
            // for the check below.
            while (emu.i("menuMode") == 13 && emu.i("bossBeaten") == 0) {
                emu.press(Emu.SOFT_RIGHT);
                Emu.sleep(200);
            }
        }
        assertTrue("beating the boss sets the flag", emu.i("bossBeaten") == 1);
        emu.waitFor("menuMode", 13, 5000);
        // An identity check: itemIcons must be the very array stored at pageLinks[19].
        assertTrue("hint 19 opens", emu.get("itemIcons") == ((int[][]) emu.get("pageLinks"))[19]);
        // The player walks off and the ending (mode 16) follows.
        until(emu, 16);
        emu.destroy();
    }
}
