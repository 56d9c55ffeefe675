/*
 * Checks the app's start-up screens, the Info screen and DataStore's record, language and sorting
 * rules. Screen tests go through Phone from the main menu. Store tests call DataStore directly and
 * put back what later tests rely on, such as the English language.
 */
package mmail.cellular;

import static org.junit.Assert.*;

import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start, the Info screen and the store rules they rest on. */
public class StartTest {
   @BeforeClass
   public static void start() throws Exception {
      Phone.start();
   }
   
   @Test
   public void startsWithLoadingFormThenMainMenu() throws Exception {
      // firstScreen is the first screen Phone.start saw, before the main menu.
      assertTrue(Phone.firstScreen instanceof FetchProgressForm);
      Phone.await(MMail.getMainChoiceScreen());
      // These are the indexes that Phone.menu and Phone.messages use: 0 inbox, 1 drafts, 3 sent, 4
      // settings, 5 info.
      assertArrayEquals(new String[] {"Inbox", "Drafts", "Address book", "Sent", "Settings", "Info"}, Phone.rows());
      assertTrue(Phone.offers("Exit"));
   }
   
   @Test
   public void loadingFormShownAfterItsWorkEndedStillReturns() throws Exception {
      Phone.onEventThread(() -> {
         // The form is built and then held for 1.5 s on the event thread before it is shown. The
         // main menu must still come back afterwards.
         FetchProgressForm form = new FetchProgressForm(MMail.getMainChoiceScreen(), null, -1);
         try {
            Thread.sleep(1500); // a caller that shows it late, once the store work is done
         } catch (InterruptedException e) {
         }
         MMail.display(form);
      });
      // An empty task queued behind the first runs only after the form has been displayed.
      Phone.onEventThread(() -> {}); // it has been shown
      Phone.await(MMail.getMainChoiceScreen());
   }
   
   /** The Info screen's name and validity lines for the records 1 and 5 given. */
   static String info(String name, String validity) throws Exception {
      DataStore.writeRecord(0, 1, name);
      // Records 1 and 5 of the store hold the name and the validity time in milliseconds that Info
      // reads.
      DataStore.writeRecord(0, 5, validity);
      Phone.menu(5, Form.class);
      String[] lines = Phone.text().split("\n");
      assertTrue(Phone.text().matches("(?s).*\nFree memory:  \\d+kB\nTotal memory:  \\d+kB\n.*"));
      Phone.press("Back");
      Phone.await(MMail.getMainChoiceScreen());
      return lines[1] + "|" + lines[2];
   }
   
   @Test
   public void infoShowsNameValidityAndMemory() throws Exception {
      long day = 24 * 60 * 60 * 1000L;
      long now = new Date().getTime();
      // The name "##phone##1" and a validity of 0 both show as empty.
      assertEquals("Name:    |Valid:  ", info("##phone##1", "0"));
      // One minute short of three days still shows as 3 days.
      assertEquals("Name:   Zed|Valid:  3 days", info("Zed", Long.toString(now + 3 * day - 60000)));
      assertEquals("Name:   Zed|Valid:  expired", info("Zed", Long.toString(now - 2 * day)));
      assertEquals("Name:   Zed|Valid:  no time limit", info("Zed", Long.toString(now + 2000 * day)));
   }
   
   @Test
   public void resetKeepsRecordOne() {
      DataStore.writeRecord(0, 1, "kept");
      DataStore.writeRecord(0, 3, "7");
      assertTrue(DataStore.resetStore());
      assertEquals("kept", DataStore.readRecord(1));
      // Reset puts record 3 back to 500 and record 4 to en, and leaves record 1 as it was.
      assertEquals("500", DataStore.readRecord(3));
      assertEquals("en", DataStore.readRecord(4));
   }
   
   @Test
   public void languageFileKeepsFirstValueAndTextAfterEquals() {
      try {
         DataStore.loadLanguage("xx");
         // Only the text after the first '=' is cut off, so "a=b" stays whole. Keys run to three
         // digits, and key 1 gives null.
         assertEquals("a=b", DataStore.getText(5));
         assertEquals("x", DataStore.getText(12));
         assertEquals("three digits", DataStore.getText(123));
         assertEquals("last", DataStore.getText(7));
         assertNull(DataStore.getText(1));
      } finally {
         // Reloads English so later tests see the usual texts.
         DataStore.loadLanguage("en");
      }
   }
   
   @Test
   public void messagesSortNewestFirstAndEntriesByNameOrAddress() {
      Vector<MailItem> mails = new Vector<>();
      for (long date : new long[] {2, 9, 5}) {
         MailItem item = new MailItem();
         item.date = date;
         mails.addElement(item);
      }
      DataStore.sortEmailsByDate(mails);
      assertEquals("9 5 2", mails.get(0).date + " " + mails.get(1).date + " " + mails.get(2).date);
      
      Vector<String> entries = new Vector<>();
      // The limit -1 keeps the empty name. The entries are id, name, address triples, and they
      // sort by name, ignoring case, or by address when the name is empty: ADA, Alice@x, bob,
      // carl.
      for (String s : "1,bob,b@x,2,,Alice@x,3,carl,c@x,4,ADA,a@x".split(",", -1)) entries.addElement(s);
      DataStore.sortEntriesByName(entries);
      assertEquals("[4, ADA, a@x, 2, , Alice@x, 1, bob, b@x, 3, carl, c@x]", entries.toString());
   }
}
