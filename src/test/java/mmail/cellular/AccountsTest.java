/*
 * Drives the Settings screen and the three folder lists through the emulated phone, then checks
 * rows, folder types and stored records. All tests share one started phone and its store, and the
 * methods run in name order. So the test whose name starts with "a" sees no accounts yet, and the
 * others may find earlier accounts in the lists.
 */
package mmail.cellular;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.List;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Accounts: the Settings screen and the folder lists. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountsTest {
   @BeforeClass
   public static void start() throws Exception {
      Phone.start();
   }
   
   @Test
   public void aFolderListsShowEmptyRowThenEachAccountWithCounts() throws Exception {
      // Main-menu entries 0, 1 and 3 open folder lists. With no account, each shows only the
      // placeholder row, and selecting it stays on the list.
      for (int entry : new int[] {0, 1, 3}) {
         Phone.menu(entry, MailListScreen.class);
         assertArrayEquals(new String[] {"(empty)"}, Phone.rows());
         Phone.select(0);
         assertTrue(Phone.current() instanceof MailListScreen);
      }
      Phone.menu(4, SettingsScreen.class);
      Phone.press("Delete"); // with no account listed, nothing to delete
      assertEquals(0, Phone.rows().length);
      Contact home = Phone.account("Home", "ann", "pw");
      MailItem unread = new MailItem();
      unread.from = "bob@mail.example";
      // One new message saved in folder 4 makes entry 0's counts differ from those of the other
      // two lists.
      DataStore.saveEmail(4, home.id, unread);
      for (int entry : new int[] {0, 1, 3}) {
         Phone.menu(entry, MailListScreen.class);
         assertEquals(entry == 0 ? "Home 1/1" : "Home 0/0", Phone.rows()[0]);
         MessageListScreen messages = Phone.select(0, MessageListScreen.class);
         // Entry 0 opens folder type 4, entry 1 type 3 and entry 3 type 2. Two Backs return to the
         // main menu with that entry still selected.
         assertEquals(entry == 0 ? 4 : entry == 1 ? 3 : 2, messages.getFolderType());
         Phone.press("Back", MailListScreen.class);
         Phone.press("Back");
         assertEquals(entry, ((List) Phone.await(MMail.getMainChoiceScreen())).getSelectedIndex());
      }
   }
   
   @Test
   public void deleteRemovesTheSelectedAccountWithItsMessages() throws Exception {
      Phone.account("Kept", "kim", "pw");
      Contact gone = Phone.account("Gone", "gus", "pw");
      int mail = DataStore.saveEmail(4, gone.id, new MailItem());
      List settings = (List) Phone.current();
      // The row is found by its title because earlier accounts share the list.
      int row = Arrays.asList(Phone.rows()).indexOf("Gone");
      Phone.onEventThread(() -> settings.setSelectedIndex(row, true));
      Phone.press("Delete");
      // The delete finishes on another thread, so the test waits for the rebuilt list instead of
      // checking at once.
      Phone.until(() -> Phone.current() == settings && Arrays.asList(Phone.rows()).contains("Kept")
              && !Arrays.asList(Phone.rows()).contains("Gone"));
      Phone.menu(0, MailListScreen.class);
      assertTrue(Arrays.asList(Phone.rows()).contains("Kept 0/0"));
      assertFalse(Arrays.toString(Phone.rows()), Arrays.toString(Phone.rows()).contains("Gone"));
      // The message record must be gone from the store as well, so reading its id throws
      // InvalidRecordIDException.
      assertThrows(InvalidRecordIDException.class,
              () -> RecordStore.openRecordStore("MMAIL_RS_2.1", false).getRecord(mail));
   }
   
   @Test
   public void settingsListsAccountsAndStoresOnlyNamedNewOnes() throws Exception {
      Phone.account("Work", "carl", "secret");
      assertTrue(Arrays.asList(Phone.rows()).contains("Work"));
      int stored = MMail.inbox.threads.size();
      Phone.press("New", EntryEditForm.class);
      // An account without a title is not stored: after Save, neither the thread count nor the row
      // count grows.
      Phone.fill("", "", "", "pw", "server", "");
      Phone.press("Save", SettingsScreen.class);
      assertEquals(stored, MMail.inbox.threads.size());
      assertEquals(stored, Phone.rows().length);
      Phone.press("Back");
      Phone.await(MMail.getMainChoiceScreen());
   }
   
   @Test
   public void editWritesBackInPlaceAndCancelDropsTheEdit() throws Exception {
      Contact c = Phone.account("Club", "dora", "pw");
      int row = Arrays.asList(Phone.rows()).indexOf("Club");
      Phone.select(row, EntryEditForm.class);
      assertEquals("Title Club\nSender address dora@mail.example\nLogin dora\nPassword pw\n"
              + "Server mail.example\nText appended to sent mail -- dora\n", Phone.text());
      Phone.fill("Club2", "d@mail.example", "dora", "pw2", "mail.example", "bye");
      Phone.press("Save", SettingsScreen.class);
      // Saving an edit keeps the account's row and record id, and the stored record holds the new
      // password and appended text.
      assertEquals("Club2", Phone.rows()[row]);
      Contact stored = (Contact) DataStore.readRecord(c.id);
      assertEquals("pw2", stored.password);
      assertEquals("bye", stored.appendText);
      Phone.select(row, EntryEditForm.class);
      Phone.fill("Lost", "", "", "", "", "");
      Phone.press("Cancel", SettingsScreen.class);
      // Cancel leaves both the row and the stored title as they were.
      assertEquals("Club2", Phone.rows()[row]);
      assertEquals("Club2", ((Contact) DataStore.readRecord(c.id)).name);
   }
}
