/*
 * Plays two shipped levels through key input and checks enemy behaviour by reading the live
 * entity, effect and explosion arrays. Each test moves the player with step, which also closes
 * hint boxes so that no loop stalls in mode 13. Between steps the tests poll the arrays in bounded
 * loops rather than fixed waits. Entity records are read by the index the comments call a slot:
 * the type sits at that index and the AI state one past it, so a non-zero state means the enemy is
 * in play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTest {
    /** Holds a key for ms, closing any hint box (mode 13) that opens on the way. */
    static void step(Emu emu, int key, int ms) {
        emu.hold(key, ms);
        // Up to 20 presses 200 ms apart; the cap stops a box that never closes from hanging the
        // test.
        for (int k = 0; k < 20 && emu.i("menuMode") == 13; k++) {
            emu.press(Emu.SOFT_RIGHT);
            Emu.sleep(200);
        }
    }

    static int[] slots(Emu emu) {
        return (int[]) emu.get("entityData");
    }

    @Test
    public void enemyHurtsAndIsBeatenThenAMineExplodes() {
        Emu emu = Emu.toMainMenu().level(0);
        // The type-1 walker of level 0 (object at x 200) comes in and strikes.
        for (int k = 0; k < 60 && emu.i("health") == 25; k++) {
            step(emu, Emu.RIGHT, 300);
        }
        assertTrue("the enemy hurts", emu.i("health") < 25);
        assertTrue("the enemy is in play", slots(emu)[1] != 0);
        // The starting pistol beats it: it dies (AI state 7, 8) and its slot is freed.
        for (int k = 0; k < 30 && slots(emu)[1] != 0; k++) {
            step(emu, Emu.FIRE, 80);
        }
        assertEquals(0, slots(emu)[14]);
        assertEquals(0, slots(emu)[1]);
        // The mine at x 260 explodes when the player walks onto it and costs 8 health.
        int hp = emu.i("health");
        // Walks on until health has fallen by at least the mine's 8, e.g. from 20 down to 12 or
        // lower.
        for (int k = 0; k < 30 && emu.i("health") > hp - 8; k++) {
            step(emu, Emu.RIGHT, 200);
        }
        assertTrue("the explosion hurts", emu.i("health") <= hp - 8);
        emu.destroy();
    }

    @Test
    public void homingHazardStrikesOnceAndTheGrenadeThrowersGrenadesExplode() {
        Emu emu = Emu.toMainMenu().level(4);
        // Level 4: the homing hazard (type 5, slot 84) at x 200 drifts onto the player standing
        // still, strikes once for 6 and is gone.
        for (int k = 0; k < 30 && slots(emu)[85] == 0; k++) {
            step(emu, Emu.RIGHT, 200);
        }
        assertEquals(5, slots(emu)[84]);
        int hp = emu.i("health");
        // The player now stands still while the loop waits up to 8 s for the hazard's state to
        // clear; the exact equality below shows it struck only once.
        for (int k = 0; k < 40 && slots(emu)[85] != 0; k++) {
            Emu.sleep(200);
        }
        assertEquals(hp - 6, emu.i("health"));
        // Level 5: up through the passage at x 150; at x 420 the thrower (type 4, slot 112) comes in.
        emu.press(Emu.SOFT_LEFT).mode(11).keys("888").press(Emu.FIRE).mode(14).press(Emu.UP).press(Emu.FIRE).mode(1);
        emu.level(5);
        for (int k = 0; k < 30 && emu.i("playerX") < 140; k++) {
            step(emu, Emu.RIGHT, 200);
        }
        // The passage is climbed with UP; the player lands at y 106 and gets control back at state
        // 0.
        emu.press(Emu.UP).waitFor("playerY", 106, 5000).waitFor("playerState", 0, 5000);
        for (int k = 0; k < 40 && slots(emu)[113] == 0; k++) {
            step(emu, Emu.RIGHT, 200);
        }
        assertEquals(4, slots(emu)[112]);
        // It throws a grenade (an effect slot in flight) that explodes where it lands (an explosion
        // slot) and costs the player 8.
        int[] fx = (int[]) emu.get("effectTable");
        int[] ex = (int[]) emu.get("explosionData");
        boolean thrown = false;
        hp = emu.i("health");
        // Samples every 50 ms, for up to 5 s, until the first explosion entry is set, and
        // remembers whether effect entry 0 ever left -1 in the meantime.
        for (int k = 0; k < 100 && ex[0] == 0; k++) {
            thrown |= fx[0] != -1;
            Emu.sleep(50);
        }
        assertTrue("a grenade flies", thrown);
        // 106 matches the player's ground height after the climb, so the grenade burst at the
        // player's level.
        assertEquals("it explodes on landing", 106, ex[2]);
        // Health is read only once the player reaches state 17, after the hit has applied.
        emu.waitFor("playerState", 17, 3000);
        assertEquals(hp - 8, emu.i("health"));
        emu.destroy();
    }
}
