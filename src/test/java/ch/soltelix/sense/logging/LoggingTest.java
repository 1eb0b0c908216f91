/*
 * Robolectric tests of file logging, where each tag's logger writes to <tag>.log under the app's
 * external files directory. read returns that file's contents, or "" when the file does not exist.
 * Writes happen off the test thread, so every check of file contents waits with Hosted.await.
 */
package ch.soltelix.sense.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import ch.soltelix.sense.SensingTest;
import ch.srf.bewegt.Hosted;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Logging logging;

    @Before
    public void setUp() {
        SensingTest.resetLibrary();
        logging = Logging.getManager(app);
    }

    private String read(String tag) {
        File file = new File(app.getExternalFilesDir(null), tag + ".log");
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void oneFilePerTagFollowsEnableDisableAndDelete() {
        logging.enableLogging();
        FileLogger alpha = logging.getLogger("alpha");
        alpha.info("T", "first %d", 1);
        logging.getLogger("beta").error("T", "broken");
        // Each line ends with the tag and message separated by tabs; error adds ERROR between
        // them.
        Hosted.await(() -> read("alpha").endsWith("\tT\tfirst 1\n") && read("beta").endsWith("\tT\tERROR\tbroken\n"));
        assertFalse(read("alpha").contains("broken"));

        logging.disableLogging();
        // While logging is disabled nothing is written, not even a file for the new tag gamma.
        alpha.info("T", "hidden");
        logging.getLogger("gamma").info("T", "hidden");
        logging.enableLogging();
        alpha.info("T", "shown");
        Hosted.await(() -> read("alpha").contains("shown"));
        assertFalse(read("alpha").contains("hidden"));
        assertEquals("", read("gamma"));

        logging.deleteLogs();
        // After deleteLogs the tail is empty, and later lines start a fresh file without the
        // earlier ones.
        assertEquals("", alpha.readLastNLines(5));
        alpha.info("T", "again");
        Hosted.await(() -> read("alpha").contains("again"));
        assertFalse(read("alpha").contains("first"));
    }

    @Test
    public void loggerWhoseFileCannotBeOpenedStillRunsAndDeletes() {
        // The missing directory does not exist, so the file cannot be opened, yet the registered
        // listener is still told of the line.
        FileLogger log = new FileLogger(new File(app.getFilesDir(), "missing/none.log"));
        AtomicBoolean told = new AtomicBoolean();
        log.registerListener((now, logger, message) -> told.set(true));
        log.info("T", "lost");
        Hosted.await(told::get);
        log.delete();
        assertEquals("", log.readLastNLines(1));
    }

    @Test
    public void readLastNLinesGivesNewestLinesInFileOrder() {
        logging.enableLogging();
        FileLogger log = logging.getLogger("tail");
        // A fourth line of 5000 characters makes the last three lines span more than 5 kB.
        String wide = new String(new char[5000]).replace('\0', 'x');
        for (int i = 1; i <= 5; i++) {
            log.info("T", i + (i == 4 ? wide : ""));
        }
        Hosted.await(() -> read("tail").endsWith("\tT\t5\n"));

        String[] last = log.readLastNLines(3).split("\n");
        assertEquals(3, last.length);
        assertTrue(last[0].endsWith("\tT\t3"));
        assertTrue(last[1].endsWith("\tT\t4" + wide));
        assertTrue(last[2].endsWith("\tT\t5"));
        // Asking for more lines than the file holds returns the whole file unchanged.
        assertEquals(read("tail"), log.readLastNLines(10));
    }
}
