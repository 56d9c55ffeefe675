package mmail.cellular;

import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
   @BeforeClass
   public static void start() throws Exception {
      Phone.start();
   }
   
   @Test
   public void startsWithLoadingFormThenMainMenu() throws Exception {
      assertTrue(Phone.firstScreen instanceof FetchProgressForm);
      MMail.setMainScreen();
      assertArrayEquals(new String[] {"Inbox", "Drafts", "Address book", "Sent", "Settings", "Info"}, Phone.rows());
      assertTrue(Phone.offers("Exit"));
   }
}
