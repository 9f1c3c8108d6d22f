/*
 * Tests the ini reader and writer on a hand-written file. DSIniFileSync changes are checked by
 * reloading the file with a plain DSIniFile. A second test checks that a key set in another case
 * replaces the loaded one when saved.
 */
package com.evvador.dstk.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evvador.dstk.crl.TestPki;

public class DSIniFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The file mixes comment lines with ';' and '#', a key before any section, spaces around '=',
     * a blank line and a value that itself contains '='.
     */
    private File handWritten() throws Exception {
        return TestPki.write(tmp.newFile("hand.ini"), ("; written by hand\nTop=1\n[Main]\nSubject=CN=A\n"
                + "KeyUsage = digitalSignature\n\n# other\n[other]\nX=y=z\n").getBytes("UTF-8"));
    }

    @Test
    public void readSetDeleteSave() throws Exception {
        File f = handWritten();
        DSIniFileSync ini = new DSIniFileSync(f);
        assertEquals("CN=A", ini.getProperty("MAIN", "subject"));
        assertEquals("digitalSignature", ini.getProperty("main", "KEYUSAGE"));
        ini.setProperty("Main", "NewKey", "v");
        ini.delProperty("main", "Subject");
        // Set and delete are read back below from the file itself, and no w.lock file is left next
        // to it afterwards.
        assertFalse(new File(f.getPath() + "w.lock").exists());

        DSIniFile back = new DSIniFile(f);
        back.load();
        assertEquals("v", back.getProperty("Main", "newkey"));
        assertNull(back.getProperty("Main", "subject"));
        assertEquals("digitalSignature", back.getProperty("MAIN", "KeyUsage"));
        assertEquals("1", back.getProperty(DSIniFile.GLOBAL_SECTION, "top"));
        // Only the first '=' splits key from value.
        assertEquals("y=z", back.getProperty("OTHER", "x"));

        File fresh = new File(tmp.getRoot(), "new.ini"); // setting a property creates the file
        new DSIniFileSync(fresh).setProperty("Main", "k", "v");
        DSIniFile created = new DSIniFile(fresh);
        created.load();
        assertEquals("v", created.getProperty("Main", "k"));
    }

    /** A loaded key and the same key set in another case are one entry. */
    @Test
    public void loadedKeysIgnoreCase() throws Exception {
        File f = handWritten();
        DSIniFile ini = new DSIniFile(f);
        ini.load();
        ini.setProperty("main", "SUBJECT", "CN=B");
        ini.save();
        String text = new String(Files.readAllBytes(f.toPath()), "UTF-8");
        // The text holds exactly one 'subject=' in any case; if there were none, both indexes
        // would be -1, which the read-back below rules out.
        assertEquals(text, text.toLowerCase().indexOf("subject="), text.toLowerCase().lastIndexOf("subject="));
        ini.load();
        assertEquals("CN=B", ini.getProperty("Main", "Subject"));
    }
}
