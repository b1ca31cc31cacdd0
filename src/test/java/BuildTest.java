/*
 * Starts the MIDlet through Phone and checks the shown screen is a GameCanvas.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BuildTest {
    @Test
    public void theHostStartsTheMidletAndShowsItsCanvas() throws Exception {
        Phone.start();
        assertTrue(Phone.current() instanceof GameCanvas);
    }
}
