/*
 * Edits or creates a mail account entry through six text fields, which are prefilled from the
 * given Contact or left empty when it is null. Cancel and Save both leave the form. With an
 * existing contact each of them opens a FetchProgressForm, while a new entry with nothing worth
 * saving goes back to the SettingsScreen after refreshing it. Save copies the fields into a fresh
 * Contact rather than changing the one passed in.
 */
package mmail.cellular;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class EntryEditForm extends Form implements CommandListener {
   
   private TextField titleField;
   private TextField senderField;
   private TextField loginField;
   private TextField passwordField;
   private TextField serverField;
   private TextField appendTextField;
   /**
    * Save carries the BACK command type, so leaving without saving needs the separate cancel
    * command.
    */
   private Command commandSave = new Command(DataStore.getText(20), Command.BACK, 1);
   private Command commandCancel;
   private SettingsScreen listScreen;
   private Contact contact;
   
   public EntryEditForm(SettingsScreen parent, Contact c) {
      super(DataStore.getText(70));
      addCommand(commandSave);
      commandCancel = new Command(DataStore.getText(71), Command.SCREEN, 2);
      addCommand(commandCancel);
      setCommandListener(this);
      listScreen = parent;
      contact = c;
      
      // Each field holds at most 125 characters, and a longer stored value would make the
      // TextField constructor throw IllegalArgumentException.
      titleField = new TextField(DataStore.getText(72), (c == null ? null : c.name),
              125, TextField.ANY);
      append(titleField);
      senderField = new TextField(DataStore.getText(42), (c == null ? null : c.senderAddress),
              125, TextField.EMAILADDR);
      append(senderField);
      loginField = new TextField(DataStore.getText(43), (c == null ? null : c.login),
              125, TextField.ANY);
      append(loginField);
      passwordField = new TextField(DataStore.getText(44), (c == null ? null : c.password),
              125, TextField.PASSWORD);
      append(passwordField);
      serverField = new TextField(DataStore.getText(45), (c == null ? null : c.server),
              125, TextField.ANY);
      append(serverField);
      appendTextField = new TextField(DataStore.getText(46), (c == null ? null : c.appendText),
              125, TextField.ANY);
      append(appendTextField);
   }
   
   public void commandAction(Command c, Displayable s) {
      // Cancel on an existing contact goes through FetchProgressForm with that contact's own id
      // instead of returning straight to the list.
      if (c == commandCancel && contact != null) {
         MMail.display(new FetchProgressForm(listScreen, contact, contact.id));
      } else if (c == commandCancel) {
         listScreen.refreshFolders();
         MMail.display(listScreen);
      } else if (c == commandSave) {
         // TextField.getString returns an empty string rather than null for an empty field, so the
         // length checks below work on untouched fields.
         Contact current = new Contact();
         current.name = titleField.getString();
         current.senderAddress = senderField.getString();
         current.login = loginField.getString();
         current.password = passwordField.getString();
         current.server = serverField.getString();
         current.appendText = appendTextField.getString();
         if (contact == null) {
            // A new contact is saved only if title, sender address or login is non-empty;
            // otherwise nothing is stored.
            if (current.name.length() > 0 || current.senderAddress.length() > 0 ||
                    current.login.length() > 0) {
               // The new-entry path passes -2 and the update path passes -1 to FetchProgressForm,
               // and neither refreshes the list here.
               MMail.display(new FetchProgressForm(listScreen, current, -2));
            } else {
               listScreen.refreshFolders();
               MMail.display(listScreen);
            }
         } else {
            // Keeps the stored id and last message id so the update replaces the same record.
            current.id = contact.id;
            current.lastMessageId = contact.lastMessageId;
            MMail.display(new FetchProgressForm(listScreen, current, -1));
         }
      }
   }
}
