/*
 * Runs the fetch, more-text, attachment and send jobs against the stub gateway that Phone starts.
 * Each test seeds mailboxes through Phone.gateway, drives the phone, then checks screens, alerts,
 * the record store and the stub's mailbox files under Phone.store. Accounts and records persist
 * across tests, so each test creates its own account and login. The last test calls MailClient
 * directly.
 */
package mmail.cellular;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs that talk to the mail gateway, here its replacement from stubs/. */
public class GatewayTest {
   @BeforeClass
   public static void start() throws Exception {
      Phone.start();
   }
   
   static String read(File file) throws Exception {
      return new String(Files.readAllBytes(file.toPath()), "UTF-8");
   }
   
   @Test
   public void fetchStoresNewMailTheLastIdTokenAndExpiryThenTexts() throws Exception {
      // Record 2 is cleared so that the first fetch runs as a first run, which lists new mail
      // without texts.
      DataStore.writeRecord(0, 2, ""); // a first run, whatever fetched before
      Contact c = Phone.account("Fetch", "fred", "pw");
      Phone.gateway.deliver("fred", "a@mail.example", "fred@mail.example", "", "One", "first");
      Phone.gateway.deliver("fred", "b@mail.example", "fred@mail.example", "", "Two", "second");
      Phone.messages(0, c);
      Phone.press("Fetch mail", MessageListScreen.class);
      // One new-message row plus two messages, newest first, so row 1 shows the later sender.
      assertEquals(3, Phone.rows().length);
      assertTrue(Phone.rows()[1].startsWith("b@mail.example 20"));
      MailItem two = Phone.first(MMail.inbox, c);
      // On that first run the subject arrives with an empty text, flagged truncated.
      assertEquals("Two  true", two.subject + " " + two.text + " " + two.truncated);
      // The account record keeps the id of the newest message, 2 here, and the next fetch adds
      // only messages 3 and 4.
      assertEquals(2, ((Contact) DataStore.readRecord(c.id)).lastMessageId);
      
      Phone.gateway.deliver("fred", "c@mail.example", "fred@mail.example", "", "Three", "third");
      String text = "0123456789".repeat(70);
      Phone.gateway.deliver("fred", "d@mail.example", "fred@mail.example", "", "Long", text);
      Phone.press("Fetch mail", MessageListScreen.class);
      assertEquals(5, Phone.rows().length);
      assertEquals(4, ((Contact) DataStore.readRecord(c.id)).lastMessageId);
      Phone.select(1, MessageViewScreen.class);
      // This fetch brings texts: the 700-character one is cut to its first 500 and offers More,
      // while the short one arrives whole.
      assertTrue(Phone.text().endsWith("\n" + text.substring(0, 500) + "\n"));
      assertTrue(Phone.offers("More"));
      Phone.press("Back", MessageListScreen.class);
      Phone.select(2, MessageViewScreen.class);
      assertTrue(Phone.text().endsWith("\nthird\n"));
      assertFalse(Phone.offers("More"));
      Phone.press("Back", MessageListScreen.class);
      Phone.press("Fetch mail");
      // With nothing newer than id 4, the fetch ends in an alert instead of an updated list.
      Phone.alert("No new messages");
      
      String token = (String) DataStore.readRecord(1);
      assertFalse(token.contains("##"));
      Phone.menu(5, Form.class);
      // The stored token, without "##" in it, is shown under main-menu entry 5 together with a
      // 30-day validity.
      assertTrue(Phone.text(), Phone.text().contains("Name:   " + token + "\nValid:  30 days\n"));
      
      Phone.gateway.createMailbox("fred", "changed");
      Phone.messages(0, c);
      Phone.press("Fetch mail");
      // Changing the mailbox password makes the next fetch fail with the login alert.
      Phone.alert("Wrong login or password");
   }
   
   @Test
   public void moreFetchesTheRestOfATruncatedText() throws Exception {
      DataStore.writeRecord(0, 2, ""); // a first run: the list brings no text
      Contact c = Phone.account("More", "mona", "pw");
      String text = "0123456789".repeat(70);
      Phone.gateway.deliver("mona", "a@mail.example", "mona@mail.example", "", "Long", text);
      Phone.messages(0, c);
      Phone.press("Fetch mail", MessageListScreen.class);
      Phone.select(1, MessageViewScreen.class);
      Phone.press("More", MessageViewScreen.class);
      assertTrue(Phone.text().contains("\n" + text.substring(0, 500) + "\n"));
      MailItem stored = Phone.first(MMail.inbox, c);
      // After the first More the item is read and still truncated. A second More brings the rest
      // and removes the command.
      assertTrue(stored.read && stored.truncated);
      Phone.press("More", MessageViewScreen.class);
      assertTrue(Phone.text().contains("\n" + text + "\n"));
      assertFalse(Phone.offers("More"));
      assertEquals(text, Phone.first(MMail.inbox, c).text);
   }
   
   /** From a message: Details, and the choice to fetch the attachment list. */
   static DetailForm fetchAttachments() throws Exception {
      DetailForm details = Phone.press("Details", DetailForm.class);
      ChoiceGroup choice = (ChoiceGroup) details.get(0);
      assertEquals("Fetch the attachment list", choice.getString(1));
      // Selecting a choice from code does not notify its item listener in MIDP, so
      // itemStateChanged is called by hand on the event thread.
      Phone.onEventThread(() -> {
         choice.setSelectedIndex(1, true);
         details.itemStateChanged(choice);
      });
      return details;
   }
   
   @Test
   public void detailsFetchTheAttachmentList() throws Exception {
      Contact c = Phone.account("Attach", "olga", "pw");
      int id = Phone.gateway.deliver("olga", "a@mail.example", "olga@mail.example", "", "Photo", "see");
      File files = new File(Phone.store, "olga/" + id + ".att");
      files.mkdirs();
      // A 3000-byte file in the stub's <id>.att folder is the message's one attachment.
      Files.write(new File(files, "photo.jpg").toPath(), new byte[3000]);
      Phone.messages(0, c);
      Phone.press("Fetch mail", MessageListScreen.class);
      MessageViewScreen view = Phone.select(1, MessageViewScreen.class);
      Phone.gateway.createMailbox("olga", "changed");
      // Clearing the alert text first lets the wait below tell this failure apart from an earlier
      // alert.
      MMail.getAlertError().setString(null);
      DetailForm failed = fetchAttachments();
      // the host may show the failed form over the error alert: the alert's text is the sign
      Phone.until(() -> "Wrong login or password".equals(MMail.getAlertError().getString()));
      assertEquals("not known yet", ((StringItem) failed.get(failed.size() - 1)).getText());
      Phone.onEventThread(() -> MMail.display(view));
      Phone.await(view);
      Phone.gateway.createMailbox("olga", "pw");
      DetailForm details = fetchAttachments(); // still not known: the choice again
      Phone.until(() -> Phone.current() == details && details.size() > 2);
      assertTrue(Phone.text(), Phone.text().endsWith("photo.jpg - 2 kB\n\n"));
      // The list shows the name with its size in kB, and the stored item keeps the size and name
      // as "3000:photo.jpg".
      assertEquals("3000:photo.jpg", Phone.first(MMail.inbox, c).attachments);
   }
   
   @Test
   public void sendDeliversWithTheAppendedTextKeepsCopiesAndSavesFailuresAsDrafts() throws Exception {
      Contact c = Phone.account("Send", "sam", "pw");
      Phone.gateway.createMailbox("tom", "pw");
      Phone.messages(1, c);
      Phone.select(0, EntryListScreen.class);
      MessagesTest.type(0, "tom@mail.example");
      MessagesTest.type(4, "Hi");
      MessagesTest.type(6, "Hello Tom");
      Phone.press("Send");
      Phone.alert("Message sent");
      assertEquals("From: sam@mail.example\nTo: tom@mail.example\nCc: \nBcc: \nSubject: Hi\nDate: ",
              read(new File(Phone.store, "tom/1.msg")).replaceAll("\\d{13}[\\s\\S]*", ""));
      assertTrue(read(new File(Phone.store, "tom/1.msg")).endsWith("\n\nHello Tom\n-- sam"));
      // A plain Send keeps no copy in the sent folder.
      assertEquals(0, Phone.items(MMail.sent, c).size());
      
      Phone.messages(1, c);
      Phone.select(0, EntryListScreen.class);
      MessagesTest.type(0, "tom@mail.example");
      MessagesTest.type(4, "Copy");
      Phone.press("Save to drafts", MessageListScreen.class);
      Phone.messages(1, c);
      // Folder list 1 holds the drafts, so row 1 reopens the saved draft in the editor.
      Phone.select(1, EntryListScreen.class);
      Phone.press("Send and keep a copy");
      Phone.alert("Message sent");
      assertTrue(new File(Phone.store, "tom/2.msg").isFile());
      assertEquals(0, Phone.items(MMail.drafts, c).size());
      // Sending a draft and keeping a copy removes it from drafts and puts the copy in sent.
      assertEquals("Copy", Phone.first(MMail.sent, c).subject);
      
      Phone.messages(1, c);
      Phone.select(0, EntryListScreen.class);
      MessagesTest.type(0, "nobody@mail.example");
      MessagesTest.type(4, "Lost");
      Phone.press("Send");
      // An address with no stub mailbox makes the send fail, and the message is saved in drafts.
      Phone.alert("Sending failed, the message is saved in Drafts");
      assertEquals("Lost", Phone.first(MMail.drafts, c).subject);
   }
   
   @Test
   public void listWithTextsGivesTextsAndTruncation() throws Exception {
      Phone.gateway.createMailbox("rex", "pw");
      Phone.gateway.deliver("rex", "a@mail.example", "rex@mail.example", "c@mail.example", "Short", "tiny");
      Phone.gateway.deliver("rex", "b@mail.example", "rex@mail.example", "", "Long", "longer text");
      MailClient client = new MailClient("https://service.mailgate.example/gateway/gateway", "T", "en");
      StringBuilder got = new StringBuilder();
      for (Enumeration e = client.listItems("rex", "mail.example", "pw", 0, true, 0, 6); e.hasMoreElements(); ) {
         MailItem item = (MailItem) e.nextElement();
         got.append(item.emailId + " " + item.subject + " " + item.text + " " + item.truncated + " "
                 + item.ccAddresses + " " + item.origSize + "\n");
      }
      // The expected output shows texts cut at six characters. "tiny" arrives whole, while "longer
      // text" arrives as "longer", flagged truncated, and origSize keeps its full length, 11.
      assertEquals("1 Short tiny false [c@mail.example] 4\n2 Long longer true [] 11\n", got.toString());
   }
}
