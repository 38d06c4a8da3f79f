import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartupTest {
    @Test
    public void firstStartRunsLogosAndPromptsThenMainMenu() {
        Emu emu = Emu.start();
        emu.mode(5).press(Emu.FIRE);
        emu.mode(3).press(Emu.FIRE);
        emu.mode(4).press(Emu.FIRE);
        emu.mode(1);
        assertEquals(1, emu.i("menuMode"));
        emu.destroy();
    }
}
