/*
 * Shows one account's messages in one folder as rows below a fixed first row that starts a new
 * message, and sends each command on to the next screen. Row i + 1 shows messages.elementAt(i)
 * with a read or unread icon, so every lookup takes one off the row number. The constructor keeps
 * pageStart and pageIndex so that a rebuilt list can select the same row again. commandAction
 * updates pageIndex before it acts.
 */
package mmail.cellular;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * One account's messages in one folder, newest first, below a first row that starts a new
 * message. Drafts open in the editor, other messages in MessageViewScreen.
 */
public class MessageListScreen extends List implements CommandListener {
   
   Contact contact;
   Vector messages;
   int pageStart;
   /** The selected row, kept across a rebuild. */
   int pageIndex;
   /**
    * The folder type: only 4 adds the fetch command, and only 3 opens a message in the editor
    * instead of the viewer.
    */
   private int mode;
   MailListScreen parent;
   private Command commandBack;
   private Command commandDelete;
   private Command commandFetch;
   
   MessageListScreen(int mode, MailListScreen parent, Contact contact, Vector messages,
           int pageStart, int pageIndex, boolean refresh) {
      super(parent.getDisplayName(contact), List.IMPLICIT);
      this.mode = mode;
      this.parent = parent;
      this.contact = contact;
      this.messages = messages;
      this.pageStart = pageStart;
      this.pageIndex = pageIndex;
      if (refresh) parent.refresh();
      
      append(DataStore.getText(16), DataStore.getIcon(6));
      for (int i = 0; i < messages.size(); i++) {
         MailItem item = (MailItem) messages.elementAt(i);
         append(item.from + " " + formatDate(item.date), DataStore.getIcon(item.read ? 9 : 8));
      }
      // The first row always exists, so size() - 1 is at least 0. A remembered index past the end,
      // such as 5 with two messages (size 3), selects row 2, the last message.
      setSelectedIndex(pageIndex < size() ? pageIndex : size() - 1, true);
      
      commandBack = new Command(DataStore.getText(9), Command.BACK, 1);
      commandDelete = new Command(DataStore.getText(21), Command.SCREEN, 3);
      addCommand(commandBack);
      addCommand(commandDelete);
      if (mode == 4) {
         commandFetch = new Command(DataStore.getText(17), Command.SCREEN, 1);
         addCommand(commandFetch);
      }
      setCommandListener(this);
   }
   
   int getFolderType() {
      return mode;
   }
   
   /** The date as yyyy-mm-dd hh:mm; blank for a message saved here, whose copy keeps no date. */
   static String formatDate(Long date) {
      if (date == null) return "";
      Calendar cal = Calendar.getInstance();
      cal.setTime(new Date(date.longValue()));
      int[] parts = { cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
         cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE) };
      StringBuffer text = new StringBuffer().append(cal.get(Calendar.YEAR));
      for (int i = 0; i < parts.length; i++) {
         // The separator depends on position: month and day follow '-', the hour a space, the
         // minute ':'. Values below 10 get a leading zero, so month index 2 (Calendar counts
         // months from 0) plus one prints as "03". The year is not padded.
         text.append(i == 2 ? " " : i == 3 ? ":" : "-").append(parts[i] < 10 ? "0" : "").append(parts[i]);
      }
      return text.toString();
   }
   
   public void commandAction(Command c, Displayable s) {
      // Stored before any branch, so that a rebuilt list can select this row again.
      pageIndex = getSelectedIndex();
      if (c == commandBack) {
         parent.refresh();
         MMail.display(parent);
      } else if (c == commandFetch) {
         MMail.display(new FetchProgressForm(this, mode, false, null, contact));
      } else if (pageIndex == 0) {
         // On the new-message row only selection acts; Delete does nothing there.
         if (c == List.SELECT_COMMAND) MMail.display(new EntryListScreen(this, contact));
      } else {
         // Rows are shifted by the new-message row, so row 1 is message 0.
         MailItem item = (MailItem) messages.elementAt(pageIndex - 1);
         if (c == commandDelete) {
            // deleteEmail returns the screen to show once the message is gone.
            MMail.display(DataStore.deleteEmail(item.storageId, mode));
         } else if (mode == 3) {
            EntryListScreen editor = new EntryListScreen(this, contact);
            editor.loadData(DataStore.readEmail(item.storageId, true));
            MMail.display(editor);
         } else {
            MMail.display(new MessageViewScreen(item.storageId, this, contact));
         }
      }
   }
}
