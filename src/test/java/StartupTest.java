/*
 * Walks Emu through a first start from logos to the main menu, checking logo images, two load
 * stages, two distinct language captions, and that menuMode is 1 after FIRE is pressed in modes 5,
 * 3 and 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartupTest {
    @Test
    public void firstStartRunsLogosAndPromptsThenMainMenu() {
        Emu emu = Emu.start();
        emu.mode(0);
        for (Object logo : (Object[]) emu.get("logoImages")) {
            assertNotNull(logo);
        }
        // Stage 1 is awaited before stage 2, so the stages must be reached in that order.
        emu.waitFor("loadStage", 1, 5000).waitFor("loadStage", 2, 5000);
        emu.mode(5);
        String[] names = (String[]) emu.get("langCaptions");
        assertEquals("one row per entry of lang.txt", 2, names.length);
        assertNotEquals(names[0], names[1]);
        emu.press(Emu.FIRE);
        emu.mode(3).press(Emu.FIRE);
        emu.mode(4).press(Emu.FIRE);
        emu.mode(1);
        assertEquals(1, emu.i("menuMode"));
        emu.destroy();
    }
}
