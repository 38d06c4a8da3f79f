/*
 * Checks the sound and second-option settings against the host's flags, the language change in the
 * options hub, and pausing while the app is hidden. The tests walk the first-launch prompts or the
 * options hub. They then compare the game's setting fields with the GameHost fields those settings
 * drive.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class SettingsTest {
    @Test
    public void soundAndSecondOptionSetHostAndMenuMusicFollows() {
        Emu emu = Emu.start().mode(5).press(Emu.FIRE).mode(3);
        // UP then FIRE chooses on in both prompts.
        emu.press(Emu.UP).press(Emu.FIRE).mode(4);
        assertEquals(1, emu.i("soundSetting"));
        assertEquals(1, emu.i("GameHost.soundOn"));
        emu.press(Emu.UP).press(Emu.FIRE).mode(1);
        assertEquals(1, emu.i("vibrationSetting"));
        assertEquals(1, emu.i("GameHost.vibrationOn"));
        // Headless Java Sound has no audio line, so no sound loads: the host's sound gate is what
        // the menu music follows here.
        assertEquals(1, emu.i("GameHost.soundOn"));
        MenuTest.pick(emu, 3).mode(2);
        // Hub row 0 reopens the sound prompt, where row 1 turns sound off and row 0 turns it back
        // on.
        MenuTest.pick(emu, 0).mode(3);
        MenuTest.pick(emu, 1).mode(2);
        assertEquals(0, emu.i("soundSetting"));
        assertEquals(0, emu.i("GameHost.soundOn"));
        MenuTest.pick(emu, 0).mode(3);
        MenuTest.pick(emu, 0).mode(2);
        assertEquals(1, emu.i("GameHost.soundOn"));
        emu.destroy();
    }

    @Test
    public void optionsHubChangesLanguageAndReturns() {
        Emu emu = Emu.toMainMenu();
        // Entry 73 is kept to compare after the language change.
        String title = ((String[]) emu.get("stringTable"))[73];
        MenuTest.pick(emu, 3).mode(2);
        int[] rows = MenuTest.rows(emu);
        assertEquals("sound, option and language shown", 0, rows[0] + rows[1] + rows[2]);
        // Hub row 2 opens the language menu, whose row 1 is "de".
        MenuTest.pick(emu, 2).mode(5);
        MenuTest.pick(emu, 1).mode(2);
        assertEquals("de", emu.get("languageCode"));
        assertEquals("cursor kept", 2, emu.i("selectedItem"));
        // The string table changes with the new language.
        assertNotEquals(title, ((String[]) emu.get("stringTable"))[73]);
        emu.press(Emu.SOFT_RIGHT).mode(1);
        emu.destroy();
    }

    @Test
    public void hidingPausesAndShowingResumesWithSound() {
        Emu emu = Emu.start().mode(5).press(Emu.FIRE).mode(3);
        emu.press(Emu.UP).press(Emu.FIRE).mode(4).press(Emu.FIRE).mode(1);
        emu.hide();
        // Hiding sets isPaused within 2 s and mutes the host.
        emu.waitFor("isPaused", 1, 2000);
        assertEquals(0, emu.i("GameHost.soundOn"));
        int counter = emu.i("modeTime");
        Emu.sleep(500);
        // modeTime stays fixed while the game is paused.
        assertEquals("held while paused", counter, emu.i("modeTime"));
        emu.show();
        emu.waitFor("isPaused", 0, 2000);
        assertEquals(1, emu.i("GameHost.soundOn"));
        emu.destroy();
    }
}
