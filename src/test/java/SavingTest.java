/*
 * Checks what the game keeps in its record stores across an emulator restart. The test opens the
 * stores directly through the same RecordStore API the game uses, so it can read the game's
 * settings record and replace it. record builds byte arrays in the layout the second test reads
 * back: a short, two single bytes, then an optional UTF string. The restarted game must then fall
 * back to its defaults.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SavingTest {
    @Test
    public void settingsAndProgressSurviveRestart() {
        Emu emu = Emu.start().mode(5);
        // Language row 1 gives "de"; the sound prompt is set on, and FIRE alone on the second
        // prompt leaves that option off.
        MenuTest.pick(emu, 1).mode(3).press(Emu.UP).press(Emu.FIRE).mode(4).press(Emu.FIRE).mode(1);
        emu.keys("84836316").mode(1);
        MenuTest.pick(emu, 7).mode(18);
        // Starting level 2 from level select saves it as progress.
        MenuTest.pick(emu, 2).mode(9);
        // After the restart, the language prompt is skipped and the sound prompt comes first.
        emu = emu.restart().mode(3);
        assertEquals("de", emu.get("languageCode"));
        assertEquals(1, emu.i("soundSetting"));
        assertEquals(0, emu.i("vibrationSetting"));
        emu.press(Emu.FIRE).mode(4).press(Emu.FIRE).mode(1);
        // Both values must be 0: row 0 shown and the cursor on it.
        assertEquals("continue shown and selected", 0, MenuTest.rows(emu)[0] + emu.i("selectedItem"));
        assertEquals("the cheat is not saved", 2, MenuTest.rows(emu)[7]);
        MenuTest.pick(emu, 0).mode(9);
        assertEquals(2, emu.i("currentLevel"));
        emu.destroy();
    }

    @Test
    public void foreignRecordsFallBackToDefaults() throws Exception {
        Emu emu = Emu.start().mode(5);
        MenuTest.pick(emu, 1).mode(3);
        RecordStore rs = RecordStore.openRecordStore("pBourn", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        // Layout read back: a short, two booleans, then the UTF language code.
        in.readShort();
        in.readBoolean();
        in.readBoolean();
        assertEquals("the game's own record is visible here", "de", in.readUTF());
        // Same layout with a leading short the game must not accept, so that loading falls back.
        byte[] b = record(10100, 1, 1, "de");
        rs.setRecord(1, b, 0, b.length);
        rs.closeRecordStore();
        rs = RecordStore.openRecordStore("gBourn", true);
        // A record with no string part.
        b = record(1000, 3, 1, null);
        rs.addRecord(b, 0, b.length);
        rs.closeRecordStore();
        emu = emu.restart().mode(5);
        // After the restart the language and both settings fall back, and savedLevel -1 means no
        // progress.
        assertEquals("", emu.get("languageCode"));
        assertEquals(0, emu.i("soundSetting") + emu.i("vibrationSetting"));
        assertEquals(-1, emu.i("savedLevel"));
        emu.destroy();
    }

    private static byte[] record(int version, int a, int b, String s) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(version);
        // writeByte writes one byte, the same width that readBoolean reads.
        out.writeByte(a);
        out.writeByte(b);
        if (s != null) {
            out.writeUTF(s);
        }
        return bytes.toByteArray();
    }
}
