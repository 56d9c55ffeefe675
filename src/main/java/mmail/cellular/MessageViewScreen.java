/*
 * Shows one stored message as a form of labelled rows, with the header first and the text last,
 * and offers back, details and, for cut texts, more. The message is read once in the constructor
 * and kept in item. The back command may mark item read and save it.
 */
package mmail.cellular;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * One stored message. More fetches the rest of a truncated text, Details shows its size and
 * attachments.
 */
public class MessageViewScreen extends Form implements CommandListener {
   
   private MessageListScreen parent;
   private Contact contact;
   private MailItem item;
   private Command commandBack;
   private Command commandMore;
   private Command commandDetails;
   
   MessageViewScreen(int storageId, MessageListScreen parent, Contact contact) {
      super(null);
      this.parent = parent;
      this.contact = contact;
      item = DataStore.readEmail(storageId, true);
      setTitle(item.subject);
      
      // the client's joinVector gives the comma-joined form the gateway takes
      MailClient joiner = new MailClient(null, null, null);
      append(new StringItem(DataStore.getText(34), item.from));
      append(new StringItem(DataStore.getText(27), joiner.joinVector(item.toAddresses)));
      // The Cc and Bcc rows appear only when their lists are non-empty; the To row is always
      // added, even for an empty list.
      if (item.ccAddresses.size() > 0) {
         append(new StringItem(DataStore.getText(28), joiner.joinVector(item.ccAddresses)));
      }
      if (item.bccAddresses.size() > 0) {
         append(new StringItem(DataStore.getText(29), joiner.joinVector(item.bccAddresses)));
      }
      append(new StringItem(DataStore.getText(30), item.subject));
      append(new StringItem(DataStore.getText(40), MessageListScreen.formatDate(item.date)));
      append(new StringItem(null, "\n" + item.text));
      
      commandBack = new Command(DataStore.getText(9), Command.BACK, 1);
      commandDetails = new Command(DataStore.getText(33), Command.SCREEN, 2);
      addCommand(commandBack);
      addCommand(commandDetails);
      // More is offered only when the stored text is truncated, so a message stored whole never
      // offers another fetch.
      if (item.truncated) {
         commandMore = new Command(DataStore.getText(32), Command.SCREEN, 1);
         addCommand(commandMore);
      }
      setCommandListener(this);
   }
   
   public void commandAction(Command c, Displayable s) {
      if (c == commandBack) {
         // Leaving an unread message marks it read, saves it and shows its folder's rebuilt view.
         if (!item.read) {
            item.read = true;
            DataStore.saveEmail(parent.getFolderType(), contact.id, item);
            // The old list was built with the unread icon, so the rebuilt one replaces parent and
            // becomes the screen shown next.
            parent = parent.parent.rebuildCurrentForm(true);
         }
         MMail.display(parent);
      } else if (c == commandDetails) {
         MMail.display(new DetailForm(this, contact, item));
      } else if (c == commandMore) {
         // The fetch mode is read from store record 3 and parsed as a decimal number, and parseInt
         // throws if it is not one. In TaskAction a non-zero mode with an item fetches more of
         // that item's text.
         MMail.display(new FetchProgressForm(this, Integer.parseInt((String) DataStore.readRecord(3)),
                 false, item, contact));
      }
   }
}
