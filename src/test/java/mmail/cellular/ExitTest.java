package mmail.cellular;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit ends the MIDlet; surefire gives this class a JVM of its own, as it does every class. */
public class ExitTest {
   @Test
   public void exitEndsTheMidlet() throws Exception {
      Phone.start();
      Phone.press("Exit");
      // The MIDlet ends asynchronously, so the check polls.
      Phone.until(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MMail));
   }
}
