/*
 * Drives the mail app's message screens through Phone the way a user would, against a fresh
 * account per test, and checks what the lists, editor, viewer and store hold afterwards. Each test
 * opens a folder from the main menu, works its rows and commands, and reads back either the
 * screen's rows and text or the records through DataStore. Row indexes in the editor shift as
 * addresses are added, so each step's row depends on the steps before it.
 */
package mmail.cellular;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Calendar;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** Messages: the lists, reading, writing and drafts. */
public class MessagesTest {
   @BeforeClass
   public static void start() throws Exception {
      // Phone.start returns at once once it has run, so every test class in the JVM shares one
      // emulator, record store and gateway.
      Phone.start();
   }
   
   static long date(int month, int day, int hour, int minute) {
      Calendar cal = Calendar.getInstance();
      // Seconds and milliseconds keep the current time's values; only the minute shown in the
      // lists is fixed.
      cal.set(2026, month - 1, day, hour, minute);
      return cal.getTime().getTime();
   }
   
   /** In the open editor: chooses a row and types into the box it opens. */
   static void type(int row, String text) throws Exception {
      // The chosen row must open a TextBox, and OK must bring back the entry list.
      Phone.select(row, TextBox.class);
      Phone.type(text);
      Phone.press("OK", EntryListScreen.class);
   }
   
   @Test
   public void listShowsSenderAndDateNewestFirst() throws Exception {
      Contact c = Phone.account("List", "lena", "pw");
      // Type 4 is the inbox. The March message is stored before the January one, so the order on
      // screen comes from the sort, not from insertion.
      Phone.store(4, c, "new@mail.example", "New", date(3, 2, 9, 5));
      Phone.store(4, c, "old@mail.example", "Old", date(1, 1, 10, 0));
      // Reads the records back, so messages written straight to the store are seen when the folder
      // opens.
      DataStore.loadRecords();
      Phone.messages(0, c);
      // Row 0 is the "New" entry. Message rows read sender, then the date as yyyy-MM-dd HH:mm,
      // newest first.
      assertArrayEquals(new String[] {"New", "new@mail.example 2026-03-02 09:05",
         "old@mail.example 2026-01-01 10:00"}, Phone.rows());
      Phone.press("Back", MailListScreen.class);
   }
   
   @Test
   public void editorAddsEditsAndDeletesAddressesAndSetsSubjectAndText() throws Exception {
      Contact c = Phone.account("Write", "will", "pw");
      Phone.messages(0, c);
      Phone.select(0, EntryListScreen.class);
      type(0, "to@mail.example");
      // After an address, an empty entry and the same address again, To: holds one address, as the
      // assert below shows.
      type(0, "");
      type(0, "to@mail.example");
      // With one To: address, Cc: sits at row 2; each added address moves the later headers down
      // one row, so Bcc: is at 4, Subject: at 6 and Text: at 8.
      type(2, "cc@mail.example");
      type(4, "bcc@mail.example");
      type(6, "Hello");
      type(8, "Some text");
      assertArrayEquals(new String[] {"To:", "to@mail.example", "Cc:", "cc@mail.example", "Bcc:",
         "bcc@mail.example", "Subject:", "Hello", "Text:", "Some text"}, Phone.rows());
      // Choosing an address row replaces that address rather than adding one.
      type(1, "too@mail.example");
      Phone.select(3, TextBox.class);
      Phone.type("changed@mail.example");
      // The cc row is deleted while its box is open, so the typed change is dropped and Cc: ends
      // up empty.
      Phone.press("Delete", EntryListScreen.class);
      assertArrayEquals(new String[] {"To:", "too@mail.example", "Cc:", "Bcc:",
         "bcc@mail.example", "Subject:", "Hello", "Text:", "Some text"}, Phone.rows());
      Phone.press("Save to drafts", MessageListScreen.class);
      MailItem saved = Phone.first(MMail.drafts, c);
      // The address lists print as bracketed vectors, so the empty Cc list shows as [].
      assertEquals("[too@mail.example] [] [bcc@mail.example] Hello Some text", saved.toAddresses + " "
              + saved.ccAddresses + " " + saved.bccAddresses + " " + saved.subject + " " + saved.text);
   }
   
   @Test
   public void draftIsSavedOpenedSavedInPlaceShownAndMarkedRead() throws Exception {
      Contact c = Phone.account("Drafts", "dan", "pw");
      Phone.messages(1, c);
      Phone.select(0, EntryListScreen.class);
      // A new message has no Show command; it appears only once a draft has been saved.
      assertFalse(Phone.offers("Show"));
      type(0, "to@mail.example");
      // With no Cc or Bcc addresses, Subject: is row 4 (To:, address, Cc:, Bcc:, Subject:).
      type(4, "Plan");
      Phone.press("Save to drafts", MessageListScreen.class);
      assertEquals(2, Phone.rows().length);
      // The draft row gives the account's address, a space and no date.
      assertEquals("dan@mail.example ", Phone.rows()[1]);
      MailItem draft = (MailItem) MMail.drafts.getCurrentForm().messages.elementAt(0);
      // A freshly saved draft is stored unread.
      assertFalse(DataStore.readEmail(draft.storageId, true).read);
      
      Phone.select(1, EntryListScreen.class);
      assertArrayEquals(new String[] {"To:", "to@mail.example", "Cc:", "Bcc:", "Subject:", "Plan",
         "Text:", ""}, Phone.rows());
      Phone.press("Back", MessageListScreen.class);
      // Opening the draft and going back marks its record read.
      assertTrue(DataStore.readEmail(draft.storageId, true).read);
      
      Phone.select(1, EntryListScreen.class);
      type(5, "Plan B");
      Phone.press("Save to drafts", MessageListScreen.class);
      // Still two rows, and the subject changes under the same storageId, so the draft is saved in
      // place.
      assertEquals(2, Phone.rows().length);
      assertEquals("Plan B", DataStore.readEmail(draft.storageId, true).subject);
      
      Phone.select(1, EntryListScreen.class);
      Phone.press("Show", MessageViewScreen.class);
      assertTrue(Phone.text().contains("Subject: Plan B"));
      Phone.press("Back", MessageListScreen.class);
      
      // a full store: the draft is saved again without its text, in place of the old record
      Phone.select(1, EntryListScreen.class);
      type(7, "x".repeat(3000));
      // The save runs while the record store reports only 1000 bytes free, too few for 3000
      // characters of text.
      Phone.withRoom(1000, () -> Phone.press("Save to drafts", MessageListScreen.class));
      assertEquals(2, Phone.rows().length);
      assertEquals(1, Phone.items(MMail.drafts, c).size());
      MailItem kept = Phone.first(MMail.drafts, c);
      // The text is empty, hence the double space, and truncated is set.
      assertEquals("Plan B  true", kept.subject + " " + kept.text + " " + kept.truncated);
      DataStore.loadRecords();
      // After reloading from the store there is still one draft, so the shorter record replaced
      // the old one.
      assertEquals(1, Phone.items(MMail.drafts, c).size());
   }
   
   @Test
   public void messageIsShownWithItsDetailsAndLeftRead() throws Exception {
      Contact c = Phone.account("Read", "rita", "pw");
      MailItem item = Phone.store(4, c, "bob@mail.example", "Lunch", date(5, 6, 12, 30));
      item.ccAddresses.addElement("cc@mail.example");
      // Saves the message again with its Cc address.
      DataStore.saveEmail(4, c.id, item);
      Phone.messages(0, c);
      Phone.select(1, MessageViewScreen.class);
      // Phone.text writes each label and a space, so the body item, which has no label, starts its
      // line with "null ".
      assertEquals("From: bob@mail.example\nTo: rita@mail.example\nCc: cc@mail.example\n"
              + "Subject: Lunch\nDate: 2026-05-06 12:30\nnull \nText of Lunch\n", Phone.text());
      assertFalse(Phone.offers("More"));
      Phone.press("Details", DetailForm.class);
      // origSize 2048 shows as 2 kB, and an empty attachments string shows as none.
      assertEquals("null Size:  2 kB\n\n\nnull Attachments:\n\nnull none\n", Phone.text());
      Phone.press("Back", MessageViewScreen.class);
      // While the message is open, the account's inbox row still counts it unread (1 of 1).
      // Leaving the viewer brings the count to 0.
      assertTrue(Arrays.asList(Phone.rows(MMail.inbox)).contains("Read 1/1"));
      Phone.press("Back", MessageListScreen.class);
      assertTrue(Arrays.asList(Phone.rows(MMail.inbox)).contains("Read 0/1"));
      assertTrue(DataStore.readEmail(item.storageId, true).read);
   }
   
   @Test
   public void saveToDraftsShowsTheWritingAccountsDrafts() throws Exception {
      Contact work = Phone.account("Work", "walt", "pw");
      // Home's drafts are opened first, so the check below shows that saving follows the writing
      // account, not the last drafts list opened.
      Phone.messages(1, Phone.account("Home", "hana", "pw"));
      Phone.messages(0, work);
      Phone.select(0, EntryListScreen.class);
      type(4, "Note");
      MessageListScreen drafts = Phone.press("Save to drafts", MessageListScreen.class);
      assertEquals("Work", drafts.getTitle());
      assertArrayEquals(new String[] {"New", "walt@mail.example "}, Phone.rows());
   }
   
   @Test
   public void deleteRemovesTheMessageAndShowsTheNewList() throws Exception {
      Contact c = Phone.account("Delete", "dave", "pw");
      Phone.store(2, c, "dave@mail.example", "Keep", date(1, 1, 1, 1));
      Phone.store(2, c, "dave@mail.example", "Drop", date(1, 2, 1, 1));
      List list = Phone.messages(3, c);
      // Only marks row 1 as selected without sending the select command. With the newest first,
      // that row is Drop (2 January), so Delete acts on it.
      Phone.onEventThread(() -> list.setSelectedIndex(1, true));
      Phone.press("Delete", MessageListScreen.class);
      assertEquals(2, Phone.rows().length);
      DataStore.loadRecords();
      // After reloading, only Keep is left in the store.
      assertEquals(1, Phone.items(MMail.sent, c).size());
      assertEquals("Keep", Phone.first(MMail.sent, c).subject);
   }
}
