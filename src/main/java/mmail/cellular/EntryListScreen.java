/*
 * Composes a message as an implicit list of five header rows whose positions shift as rows are
 * added. To, Cc and Bcc addresses sit under their headers, and the subject and body rows follow.
 * Selecting a row opens one of two shared text boxes, whose commands return to commandAction; it
 * uses the list's current selection to pick the row and the MailItem field to change. The five
 * section indexes and the address vectors in data must change together on every insert or delete.
 * loadData fills the screen from a stored message, and Send, Save draft and Back hand data on to
 * other screens.
 */
package mmail.cellular;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class EntryListScreen extends List implements CommandListener {
   
   private MessageListScreen parent;
   private Command commandOk;
   private Command commandConfirm;
   private Command commandDelete;
   private Command commandShow;
   private Command commandAddContact;
   private Command commandBack;
   private Command commandFromAddressBook;
   private Command commandSend;
   private Command commandSendAndKeep;
   private Command commandSaveDraft;
   /**
    * Each section field is the list index of a header row, starting at 0 to 4 for the To, Cc, Bcc,
    * subject and body headers. Inserting an address shifts every later header by one: one To
    * address moves the Cc header from 1 to 2 and the body header from 4 to 5. firstSection is
    * never changed.
    */
   private int firstSection = 0;
   private int secondSection = 1;
   private int thirdSection = 2;
   private int fourthSection = 3;
   private int fifthSection = 4;
   private String currentItem;
   private Contact contact;
   /**
    * data is the working copy that commands edit, save and send, and original is the item passed
    * to loadData, which stays null for a new message.
    */
   private MailItem data = new MailItem();
   private MailItem original;
   private TextBox bodyBox;
   private TextBox fieldBox;
   
   EntryListScreen(MessageListScreen parent, Contact contact) {
      super(MMail.inbox.getDisplayName(contact), List.IMPLICIT);
      this.parent = parent;
      this.contact = contact;
      // The sender is always the contact's sender address, here and again in loadData.
      data.from = contact.senderAddress;
      
      // commandOk and commandConfirm share a label and type but are separate objects, so the
      // identity checks in commandAction can tell confirming a new address from finishing an edit.
      commandOk = new Command(DataStore.getText(19), Command.OK, 1);
      commandConfirm = new Command(DataStore.getText(19), Command.OK, 1);
      commandDelete = new Command(DataStore.getText(21), Command.SCREEN, 5);
      commandSend = new Command(DataStore.getText(22), Command.SCREEN, 1);
      commandSendAndKeep = new Command(DataStore.getText(23), Command.SCREEN, 2);
      commandSaveDraft = new Command(DataStore.getText(24), Command.SCREEN, 3);
      addCommand(commandSend);
      addCommand(commandSendAndKeep);
      addCommand(commandSaveDraft);
      // Show is offered only when the parent list has a row past index 0 selected and its folder
      // type is 3, the same type used when saving drafts below.
      if (parent.getSelectedIndex() > 0 && parent.getFolderType() == 3) {
         commandShow = new Command(DataStore.getText(35), Command.SCREEN, 5);
         addCommand(commandShow);
      }
      commandBack = new Command(DataStore.getText(9), Command.BACK, 1);
      addCommand(commandBack);
      commandFromAddressBook = new Command(DataStore.getText(25), Command.SCREEN, 4);
      commandAddContact = new Command(DataStore.getText(26), Command.SCREEN, 8);
      
      // The boxes ask for 64000 characters, but the implementation may grant less, so the body
      // code reads getMaxSize instead of assuming 64000.
      bodyBox = new TextBox(null, null, 64000, TextField.ANY);
      bodyBox.addCommand(commandOk);
      bodyBox.setCommandListener(this);
      
      // fieldBox serves both new and edited addresses, and commandAction swaps its commands before
      // each use.
      fieldBox = new TextBox(null, null, 64000, TextField.EMAILADDR);
      fieldBox.addCommand(commandOk);
      fieldBox.addCommand(commandAddContact);
      fieldBox.setCommandListener(this);
      
      this.setCommandListener(this);
      append(DataStore.getText(27), DataStore.getIcon(7));
      append(DataStore.getText(28), DataStore.getIcon(7));
      append(DataStore.getText(29), DataStore.getIcon(7));
      append(DataStore.getText(30), DataStore.getIcon(7));
      append(DataStore.getText(31), DataStore.getIcon(7));
   }
   
   public void commandAction(Command c, Displayable s) {
      // Commands from bodyBox and fieldBox arrive here too, and the list's selection still points
      // at the row that opened the box, which is how the result finds its row.
      int index = getSelectedIndex();
      if (c == List.SELECT_COMMAND && s == this) {
         // Selecting a header of an address section starts a new address in an empty box.
         if (index == firstSection || index == secondSection ||
                 index == thirdSection) {
            fieldBox.removeCommand(commandOk);
            fieldBox.removeCommand(commandDelete);
            fieldBox.addCommand(commandConfirm);
            fieldBox.addCommand(commandFromAddressBook);
            fieldBox.setString(""); // MicroEmulator's TextBox does not take null
            MMail.display(fieldBox);
         } else if (index < fourthSection) { // editing an address field
            // currentItem keeps the old address so that Ok or Delete can find it in its vector
            // later.
            fieldBox.setString(currentItem = getString(index));
            fieldBox.addCommand(commandOk);
            fieldBox.addCommand(commandDelete);
            fieldBox.removeCommand(commandFromAddressBook);
            MMail.display(fieldBox);
         } else if (index < fifthSection) { // editing the subject
            bodyBox.setString(data.subject);
            MMail.display(bodyBox);
         } else { // editing the body
            // Text longer than the box capacity minus 75 is cut before setString. With a 64000
            // capacity only the first 63925 characters are shown, and pressing Ok stores that cut
            // text back into data.text.
            if (data.text.length() > bodyBox.getMaxSize() - 75) {
               bodyBox.setString(data.text.substring(0,
                       bodyBox.getMaxSize() - 75));
            } else {
               bodyBox.setString(data.text);
            }
            MMail.display(bodyBox);
         }
      } else if (c == commandBack) {
         // An unread stored original is marked read and saved, and parent becomes the drafts
         // folder's rebuilt screen, so Back lands there.
         if (original != null && !original.read &&
                 original.storageId != 0) {
            original.read = true;
            DataStore.saveEmail(parent.getFolderType(), contact.id, original);
            parent = MMail.drafts.rebuildCurrentForm(true);
         }
         // copyInto gets the working copy and the original, the reverse of the order loadData
         // passes them in.
         if (original != null) MailItem.copyInto(data, original);
         MMail.display(parent);
         MMail.addressBook.setParentScreen(null);
      } else if (c == commandOk) {
         if (s == bodyBox && bodyBox.getString().length() != 0) {
            // fifthSection == fourthSection + 1 means no subject row exists yet. A selected
            // subject or body row is replaced in place, and the body header replaces the row after
            // it if there is one or adds one. A subject header with no subject row gets a new row
            // and moves the body header down. Example with no addresses: select index 3 and enter
            // text, no test matches, fifthSection becomes 5 and the subject is inserted at 4.
            if ((index == fourthSection + 1 && fifthSection != fourthSection + 1)
                    || index == fifthSection + 1
                    || index < fourthSection) { /* replace 'subject' or 'body' entry */
               delete(index);
               insert(index, bodyBox.getString(), null);
            } else if ((index == fourthSection && fifthSection != fourthSection + 1)
                    || index == fifthSection) {
               if (size() > index + 1)
                  delete(index + 1);
               insert(index + 1, bodyBox.getString(), null);
            } else {
               if (index < fifthSection)
                  fifthSection++;
               insert(index + 1, bodyBox.getString(), null);
            }
         }
         // This runs for either box because both carry commandOk, but an address row is rewritten
         // only when the selection is above the subject header.
         if (fieldBox.getString().length() != 0) {
            if (index < secondSection) {
               replaceEntry(index, data.toAddresses, currentItem, fieldBox.getString());
            } else if (index < thirdSection) {
               replaceEntry(index, data.ccAddresses, currentItem, fieldBox.getString());
            } else if (index < fourthSection) {
               replaceEntry(index, data.bccAddresses, currentItem, fieldBox.getString());
            }
         }
         // The data fields are set after the row changes and tested against the possibly raised
         // fifthSection, so a subject entered from header 3 still passes 3 < 5.
         if (s == bodyBox && bodyBox.getString().length() != 0) {
            if (index < fifthSection)
               data.subject = bodyBox.getString();
            else
               data.text = bodyBox.getString();
         }
         MMail.display(this);
      } else if (c == commandAddContact) {
         // Opens a LoginForm prefilled with the typed address, after setting the address book to
         // return to this screen.
         fieldBox.removeCommand(commandConfirm);
         MMail.addressBook.setParentScreen(this);
         LoginForm f = new LoginForm(MMail.addressBook, null,
                 fieldBox.getString(), false);
         MMail.addressBook.setEditForm(f);
         MMail.display(f);
      } else if (c == commandConfirm) {
         // Adds the new address under the selected header, then swaps back to Ok for later edits.
         addItem(index, fieldBox.getString(), true);
         fieldBox.removeCommand(commandConfirm);
         fieldBox.addCommand(commandOk);
      } else if (c == commandDelete) {
         // Deleting an address moves each header after its section up by one, so removing the only
         // To address moves the Cc header from 2 back to 1. removeElement drops only the first
         // equal string.
         if (index < secondSection) {
            data.toAddresses.removeElement(currentItem);
            secondSection--;
            thirdSection--;
            fourthSection--;
            fifthSection--;
         } else if (index < thirdSection) {
            data.ccAddresses.removeElement(currentItem);
            thirdSection--;
            fourthSection--;
            fifthSection--;
         } else if (index < fourthSection) {
            data.bccAddresses.removeElement(currentItem);
            fourthSection--;
            fifthSection--;
         }
         delete(getSelectedIndex());
         MMail.display(this);
      } else if (c == commandFromAddressBook) {
         fieldBox.removeCommand(commandConfirm);
         fieldBox.addCommand(commandOk);
         MMail.addressBook.setParentScreen(this);
         MMail.display(MMail.addressBook);
      } else if (c == commandSend) {
         MMail.display(new FetchProgressForm(this, 0, false, data, contact));
         MMail.addressBook.setParentScreen(null);
      } else if (c == commandSendAndKeep) {
         // Send and Send-and-keep differ only in the flag passed and in clearing data.read first.
         data.read = false;
         MMail.display(new FetchProgressForm(this, 0, true, data, contact));
         MMail.addressBook.setParentScreen(null);
      } else if (c == commandSaveDraft) {
         MMail.addressBook.setParentScreen(null);
         boolean fail = false;
         // rebuildCurrentForm builds the drafts folder's current message screen anew, so that
         // screen is set to the writing contact's drafts first. The loop leaves contact2 at the
         // matching contact, or at the last one if none matches; an empty drafts list leaves it
         // null.
         Contact contact2 = null;
         for (int j = 0; j < MMail.drafts.threads.size(); j++) {
            contact2 = (Contact) MMail.drafts.threads.elementAt(j);
            if (contact2.id == contact.id) break;
         }
         MMail.drafts.setCurrentForm(new MessageListScreen(3,
                 MMail.drafts, contact2, contact2.emails, 0, 0, false));
         // A storageId of 0 means the message was never stored, and a stored draft is saved again
         // with read set to true.
         if (data.storageId == 0) { // new message
            if (DataStore.saveEmail(3, contact.id, data) == -1) {
               fail = true;
            }
         } else {
            data.read = true;
            if (DataStore.saveEmail(3, contact.id, data) == -1) {
               fail = true;
            }
         }
         // If saveEmail returns -1, the screen does not change and this editor stays shown.
         if (!fail) MMail.display(MMail.drafts.rebuildCurrentForm(false));
      } else if (c == commandShow) {
         // Only a message with a positive storageId is read back from folder 3, and otherwise Show
         // does nothing.
         if (data.storageId > 0) {
            Displayable result = DataStore.readEmail(data.storageId, 3);
            MMail.display(result);
         }
      }
   }
   
   /**
    * Unlike addUnique, this makes no duplicate check. The new text goes to the end of the vector
    * while the list row keeps its index.
    */
   private void replaceEntry(int index, Vector vector, String current,
           String newText) {
      vector.removeElement(current);
      vector.addElement(newText);
      delete(index);
      insert(index, newText, null);
   }
   
   /**
    * Meant for a screen that still holds only the five headers, since it inserts relative to the
    * section indexes, and a second call would add all the rows again. Addresses go in through
    * addItem with manual false, which inserts rows without touching data's vectors. The subject
    * goes right after its header and the text after the body header.
    */
   public void loadData(MailItem item) {
      original = item;
      MailItem.copyInto(item, data);
      data.from = contact.senderAddress;
      for (Enumeration e = item.toAddresses.elements(); e.hasMoreElements(); ) {
         addItem(firstSection, (String) e.nextElement(), false);
      }
      for (Enumeration e = item.ccAddresses.elements(); e.hasMoreElements(); ) {
         addItem(secondSection, (String) e.nextElement(), false);
      }
      for (Enumeration e = item.bccAddresses.elements(); e.hasMoreElements(); ) {
         addItem(thirdSection, (String) e.nextElement(), false);
      }
      insert(fifthSection, item.subject, null);
      fifthSection++;
      insert(fifthSection + 1, item.text, null);
   }
   
   /**
    * entry must equal a header index, or nothing is inserted. Each row goes just before the next
    * header, so addresses keep the order they were added in. A manual add with an empty fieldBox,
    * or one that addUnique rejects as a duplicate, inserts nothing, yet the screen is shown in
    * every case.
    */
   private void addItem(int entry, String addItem, boolean manual) {
      if (manual && fieldBox.getString().length() == 0) {
      } else if (entry == firstSection) {
         if (!manual || (manual && addUnique(data.toAddresses,
                 addItem))) {
            insert(secondSection, addItem, null);
            secondSection++;
            thirdSection++;
            fourthSection++;
            fifthSection++;
         }
      } else if (entry == secondSection) {
         if (!manual || (manual && addUnique(data.ccAddresses,
                 addItem))) {
            insert(thirdSection, addItem, null);
            thirdSection++;
            fourthSection++;
            fifthSection++;
         }
      } else if (entry == thirdSection) {
         if (!manual || (manual && addUnique(data.bccAddresses,
                 addItem))) {
            insert(fourthSection, addItem, null);
            fourthSection++;
            fifthSection++;
         }
      }
      MMail.display(this);
   }
   
   /**
    * Adds the address to the section holding the selected row and inserts it just below that row.
    * An empty or duplicate address only redisplays the screen.
    */
   public void addEntry(String newText) {
      int index = getSelectedIndex();
      boolean added = false;
      if (newText.length() != 0) {
         if (index < secondSection) {
            if (addUnique(data.toAddresses, newText)) {
               secondSection++;
               thirdSection++;
               fourthSection++;
               fifthSection++;
               added = true;
            }
         } else if (index < thirdSection) {
            if (addUnique(data.ccAddresses, newText)) {
               thirdSection++;
               fourthSection++;
               fifthSection++;
               added = true;
            }
         } else if (index < fourthSection) {
            if (addUnique(data.bccAddresses, newText)) {
               fourthSection++;
               fifthSection++;
               added = true;
            }
         }
      }
      if (added && newText.length() > 0)
         insert(index + 1, newText, null);
      MMail.display(this);
   }
   
   /**
    * The scan compares with equals, so matching is case-sensitive. The address is appended only if
    * absent, and the result tells whether it was.
    */
   private boolean addUnique(Vector vector, String newText) {
      for (Enumeration e = vector.elements(); e.hasMoreElements(); ) {
         String item = (String) e.nextElement();
         if (item.equals(newText)) return false;
      }
      vector.addElement(newText);
      return true;
   }
   
   public TextBox getBodyBox() {
      return bodyBox;
   }
}
