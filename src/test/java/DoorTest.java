/*
 * Walks to the door on level 4, enters it with UP (player state 15), waits while enemies pass,
 * then checks that no health was lost and that leaving knocks back the walker standing in the
 * door. Enemy records are read from the game's entityData array, 28 ints each.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DoorTest {
    @Test
    public void hiddenInTheDoorThenLeavingKnocksBackAnEnemyInIt() {
        Emu emu = Emu.toMainMenu().level(4);
        // Read once; the checks below see the game's later writes through this same array.
        int[] s = (int[]) emu.get("entityData");
        // Level 4: the door (object 10) stands at x 300, where the two walkers come in.
        for (int k = 0; k < 40 && emu.i("playerX") < 290; k++) {
            EnemyTest.step(emu, Emu.RIGHT, 150);
        }
        emu.press(Emu.UP).waitFor("playerState", 15, 3000);
        assertEquals("moved into the door", 300, emu.i("playerX"));
        // Hidden: the walkers pass by and the homing hazard hovers over the door, none strikes.
        int hp = emu.i("health");
        Emu.sleep(3000);
        int e = -1;
        for (int t = 0; t < 200 && e < 0; t++) {
            // Scans the records at bases 0, 28 and 56 for state 2, energy at least 2 and x within
            // 8 of 300, for up to 200 passes of 50 ms.
            for (int k = 0; k < 84; k += 28) {
                if (s[k + 1] == 2 && s[k + 14] >= 2 && Math.abs(s[k + 12] - 300) < 8) {
                    e = k;
                }
            }
            Emu.sleep(50);
        }
        assertTrue("a walker stands in the door", e >= 0);
        assertEquals("no harm while hidden", hp, emu.i("health"));
        assertEquals(15, emu.i("playerState"));
        int energy = s[e + 14];
        // Any key leaves; the walker in the door is knocked back (state 7) and loses 1 energy.
        emu.press(Emu.LEFT);
        // press returns only after the key is released and 120 ms have passed, so the game has
        // handled it by now.
        assertTrue("left the door", emu.i("playerState") != 15);
        assertEquals("knocked back", 7, s[e + 1]);
        assertEquals(energy - 1, s[e + 14]);
        emu.destroy();
    }
}
