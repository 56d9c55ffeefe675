/*
 * Lists the mail accounts taken from the inbox's threads and handles New, Delete and selection.
 * Row i stands for MMail.inbox.threads.elementAt(i), so refreshFolders must rebuild the rows
 * whenever that vector changes, or rows and accounts fall out of step.
 */
package mmail.cellular;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The list of mail accounts. Choosing one edits it; new and edited accounts go through
 * EntryEditForm. Delete removes the selected account with its messages.
 */
public class SettingsScreen extends List implements CommandListener {
   
   private Command commandBack;
   private Command commandNew;
   private Command commandDelete;
   
   SettingsScreen() {
      super(DataStore.getText(5), List.IMPLICIT);
      commandBack = new Command(DataStore.getText(9), Command.BACK, 1);
      commandNew = new Command(DataStore.getText(16), Command.SCREEN, 1);
      commandDelete = new Command(DataStore.getText(21), Command.SCREEN, 2);
      addCommand(commandBack);
      addCommand(commandNew);
      addCommand(commandDelete);
      setCommandListener(this);
      refreshFolders();
   }
   
   /** Rebuilds the rows from the accounts, which every folder holds alike. */
   void refreshFolders() {
      deleteAll();
      for (int i = 0; i < MMail.inbox.threads.size(); i++) {
         append(MMail.inbox.getDisplayName((Contact) MMail.inbox.threads.elementAt(i)),
                 DataStore.getIcon(7));
      }
   }
   
   public void commandAction(Command c, Displayable s) {
      if (c == commandBack) {
         MMail.setMainScreen();
      } else if (c == commandNew) {
         MMail.display(new EntryEditForm(this, null));
      } else if (c == commandDelete && getSelectedIndex() != -1) {
         DataStore.deleteRecord(((Contact) MMail.inbox.threads.elementAt(getSelectedIndex())).id);
         MMail.display(new FetchProgressForm(this, null, -1));
      } else if (c == List.SELECT_COMMAND && getSelectedIndex() != -1) {
         // Editing passes the account itself, while New passes null.
         MMail.display(new EntryEditForm(this,
                 (Contact) MMail.inbox.threads.elementAt(getSelectedIndex())));
      }
   }
}
