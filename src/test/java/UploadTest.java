/*
 * Starts a score-recording HTTP server in a child JVM for this class, then plays games until score
 * entry and opens the upload form. One test sends a score and checks the line the server wrote,
 * the saved phone number and the stored table row. The other backs out and checks that nothing was
 * sent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The upload form after a game, against the score server stand-in in stubs/, on the port the
 * JVM's proxy settings (the pom's argLine) name. */
public class UploadTest extends PhoneTest {

    static Process server;
    static File record;
    /**
     * This is the port named by the JVM's HTTP proxy setting, so the game's requests reach the
     * child server.
     */
    static final int PORT = Integer.getInteger("http.proxyPort").intValue();

    @BeforeClass
    public static void startScoreServer() throws Exception {
        // A fresh temp file means uploads() counts only lines written during this run.
        record = File.createTempFile("uploads", ".txt");
        record.deleteOnExit();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The child runs the server source with this JVM's own java launcher, passing the port and
        // the record path; inheritIO shows its output here.
        server = new ProcessBuilder(java, "stubs/ScoreServer.java", String.valueOf(PORT), record.getPath()).inheritIO().start();
        // The test polls for a connection for up to 20 s, since the child JVM has to compile and
        // start the server before it listens.
        waitFor(new Condition() {
            public boolean holds() {
                try {
                    new Socket("127.0.0.1", PORT).close();
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
        }, 20000);
    }

    @AfterClass
    public static void stopScoreServer() {
        // Stops the child JVM once every test in the class has run.
        server.destroy();
    }

    static Vector uploads() throws Exception {
        Vector lines = new Vector();
        BufferedReader in = new BufferedReader(new FileReader(record));
        // The server appends one line per upload.
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            lines.addElement(line);
        }
        in.close();
        return lines;
    }

    static void savePhone(String phone) {
        // The store is initialised before record 0 is written with the number.
        app.initRecordStore("MobileNo", new byte[] { 6 }, 1);
        Vector v = new Vector();
        v.addElement(phone);
        app.writeRecord("MobileNo", 0, v, new byte[] { 6 });
    }

    static String savedPhone() {
        byte[][] records = app.readRecords("MobileNo", 0, 1);
        return (String) app.decodeRecord(records[0], new byte[] { 6 }).elementAt(0);
    }

    /** Plays a game that ends with this score and opens the upload form from score entry. */
    static Form uploadForm(long score) throws Exception {
        choose(1);
        waitFor(new Condition() {
            public boolean holds() {
                return game.state == 2;
            }
        }, 5000);
        game.score = score;
        timeOut(15);
        // Mode 15 is score entry. Two lefts reach the upload choice and 5 opens the form.
        key('4');
        key('4'); // upload
        key('5');
        assertTrue(app.display.getCurrent() instanceof Form);
        return (Form) app.display.getCurrent();
    }

    static TextField phoneField(Form form) {
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof TextField) {
                return (TextField) form.get(i);
            }
        }
        throw new AssertionError("no phone field");
    }

    @Test
    public void uploadSendsTheScoreAndSavesThePhoneNumber() throws Exception {
        savePhone("");
        Form form = uploadForm(90);
        TextField phone = phoneField(form);
        // With an empty saved number, the field shows 1234.
        assertEquals("the placeholder when no number is saved", "1234", phone.getString());
        phone.setString("0123456789");
        // The form's command is fired directly, in place of a key press on the phone.
        game.commandAction(new Command("Upload", Command.OK, 1), form);
        // The upload arrives asynchronously, so the test polls for it. A count of 1 holds
        // whichever test runs first, because the other sends nothing.
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return uploads().size() == 1;
            }
        }, 5000);
        // No name or avatar keys were pressed, so the entry keeps avatar 0 and the name aaa.
        assertEquals("Game_Id=20006 player_phone=0123456789 player_avatar=0 player_name=aaa Score=90", uploads().elementAt(0));
        assertEquals("0123456789", savedPhone());
        assertSame(app.canvas, app.display.getCurrent());
        assertSame(app.menuScreen, app.currentScreen);
        assertTrue(java.util.Arrays.asList(storedScores()).contains("0 aaa 90"));
    }

    @Test
    public void backUploadsNothingAndStoresTheEntry() throws Exception {
        savePhone("555");
        int before = uploads().size();
        Form form = uploadForm(95);
        assertEquals("the saved number", "555", phoneField(form).getString());
        game.commandAction(new Command("Back", Command.OK, 1), form);
        // Nothing can be waited for when nothing should arrive, so the test sleeps 1 s and then
        // compares counts.
        Thread.sleep(1000);
        assertEquals(before, uploads().size());
        assertSame(app.menuScreen, app.currentScreen);
        assertTrue(java.util.Arrays.asList(storedScores()).contains("0 aaa 95"));
    }
}
