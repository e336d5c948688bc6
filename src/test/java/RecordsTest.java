/*
 * Runs a first start with records kept in files, saves on exit, overwrites the record, then
 * launches again in the same emulator to see the new start skip the language question and load
 * scores and language. It needs a JVM where Phone.start has not run yet, or the --rms option is
 * never passed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import engine.GameCore;

/** Records kept on disk across two starts, as in the phone window. */
public class RecordsTest {

    @Test
    public void firstRunChoosesLanguageExitSavesAndTheNextStartReadsTheRecord() throws Exception {
        // Deleting MicroEmulator's home folder removes any earlier record, so this start asks for
        // the language.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        Phone.start("--rms", "file");
        Phone.waitFor(53);
        Phone.press("DOWN");
        Phone.press("SELECT");
        Phone.waitFor(3);
        Phone.waitFor(52);
        Phone.press("SOFT1");
        Phone.waitFor(1);
        assertEquals(GameCore.loadText("/mnu_fr", 1), ScrollText.lines[0].toString());
        Phone.choose(5);

        Phone.choose(6);
        for (int i = 0; i < 100 && Phone.gameThreadRuns(); i++) {
            Thread.sleep(50);
        }
        assertFalse(Phone.gameThreadRuns());
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Startup);
        DataInputStream in = Phone.record();
        // The saved defaults: five scores of 0 named zndr, an empty name, sound off, volume 60 and
        // language 1.
        for (int i = 0; i < 5; i++) {
            assertEquals(0, in.readInt());
            assertEquals("zndr", in.readUTF());
        }
        assertEquals("", in.readUTF());
        assertFalse(in.readBoolean());
        assertEquals(60, in.readInt());
        assertEquals(1, in.readInt());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Same layout: scores 500 down to 100 named ANN0 to ANN4, name ann, volume 40 and language
        // 2, German.
        for (int i = 0; i < 5; i++) {
            out.writeInt(500 - i * 100);
            out.writeUTF("ANN" + i);
        }
        out.writeUTF("ann");
        out.writeBoolean(false);
        out.writeInt(40);
        out.writeInt(2);
        RecordStore store = RecordStore.openRecordStore("jansheep", false);
        store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();

        Phone.launch("--rms", "file");
        boolean askedLanguage = false;
        // Polls up to 400 times 20 ms for the sound question, noting whether the language list
        // showed on the way.
        for (int i = 0; i < 400 && GameCore.state != 52; i++) {
            askedLanguage |= GameCore.state == 53;
            Thread.sleep(20);
        }
        assertFalse(askedLanguage);
        Phone.press("SOFT2");
        Phone.waitFor(1);
        assertEquals(GameCore.loadText("/mnu_de", 1), ScrollText.lines[0].toString());
        // Slot 2 holds 500 - 2 * 100 = 300, and the name written as ANN2 reads back as ann2.
        assertEquals("ann2", ((String[]) field("highScoreNames"))[2]);
        assertEquals(300, ((int[]) field("highScores"))[2]);
    }

    private static Object field(String name) throws Exception {
        Field field = GameLoop.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        // listFiles gives null for a plain or missing file, which ends the recursion.
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }
}
