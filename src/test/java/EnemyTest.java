import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTest {
    /** Holds a key for ms, closing any hint box (mode 13) that opens on the way. */
    static void step(Emu emu, int key, int ms) {
        emu.hold(key, ms);
        for (int k = 0; k < 20 && emu.i("menuMode") == 13; k++) {
            emu.press(Emu.SOFT_RIGHT);
            Emu.sleep(200);
        }
    }

    static int[] slots(Emu emu) {
        return (int[]) emu.get("bulletData");
    }

    @Test
    public void enemyHurtsAndIsBeatenThenAMineExplodes() {
        Emu emu = Emu.toMainMenu().level(0);
        // The type-1 walker of level 0 (object at x 200) comes in and strikes.
        for (int k = 0; k < 60 && emu.i("ammo") == 25; k++) {
            step(emu, Emu.RIGHT, 300);
        }
        assertTrue("the enemy hurts", emu.i("ammo") < 25);
        assertTrue("the enemy is in play", slots(emu)[1] != 0);
        // The starting pistol beats it: it dies (AI state 7, 8) and its slot is freed.
        for (int k = 0; k < 30 && slots(emu)[1] != 0; k++) {
            step(emu, Emu.FIRE, 80);
        }
        assertEquals(0, slots(emu)[14]);
        assertEquals(0, slots(emu)[1]);
        // The mine at x 260 explodes when the player walks onto it and costs 8 health.
        int hp = emu.i("ammo");
        for (int k = 0; k < 30 && emu.i("ammo") > hp - 8; k++) {
            step(emu, Emu.RIGHT, 200);
        }
        assertTrue("the explosion hurts", emu.i("ammo") <= hp - 8);
        emu.destroy();
    }
}
