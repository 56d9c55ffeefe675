package mmail.cellular;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The address book. With a parent screen set, choosing an entry hands its address to that
 * message editor; without one the entry is shown read-only. It listens to its LoginForm too.
 */
public class ContactListScreen extends List implements CommandListener {
   
   /** The entries in groups of three: record id, name, address. */
   static Vector entries = new Vector();
   private EntryListScreen parentScreen;
   private LoginForm editForm;
   /** Row of the entry being edited. */
   private int editIndex;
   private Command commandBack;
   private Command commandSave;
   private Command commandNew;
   private Command commandEdit;
   
   ContactListScreen(EntryListScreen parent) {
      super(DataStore.getText(3), List.IMPLICIT);
      parentScreen = parent;
      commandBack = new Command(DataStore.getText(9), Command.BACK, 1);
      commandSave = new Command(DataStore.getText(20), Command.OK, 1);
      commandNew = new Command(DataStore.getText(16), Command.SCREEN, 1);
      commandEdit = new Command(DataStore.getText(14), Command.SCREEN, 2);
      addCommand(commandBack);
      addCommand(commandNew);
      addCommand(commandEdit);
      setCommandListener(this);
   }
   
   /** Fills the rows from the entries: the name, or the address where the name is empty. */
   void loadContacts() {
      deleteAll();
      // The i + 2 bound drops a trailing group of fewer than three elements instead of reading
      // past the end.
      for (int i = 0; i + 2 < entries.size(); i += 3) {
         String name = (String) entries.elementAt(i + 1);
         append(name.length() > 0 ? name : (String) entries.elementAt(i + 2), null);
      }
   }
   
   /** Sorts the entries, which new ones join at the end, and fills the rows again. */
   void refresh() {
      DataStore.sortEntriesByName(entries);
      loadContacts();
   }
   
   void setParentScreen(EntryListScreen parent) {
      parentScreen = parent;
   }
   
   void setEditForm(LoginForm form) {
      editForm = form;
   }
   
   static Command getBackCommand(ContactListScreen screen) {
      return screen.commandBack;
   }
   
   static Command getSaveCommand(ContactListScreen screen) {
      return screen.commandSave;
   }
   
   public void commandAction(Command c, Displayable s) {
      int index = getSelectedIndex();
      // This listener also serves the LoginForm, so Back pressed there returns to this list. It is
      // checked first, before the parent screen decides where Back from this list goes.
      if (c == commandBack && s != this) {
         MMail.display(this);
      } else if (c == commandBack && parentScreen != null) {
         MMail.display(parentScreen);
      } else if (c == commandBack) {
         MMail.setMainScreen();
      } else if (c == commandNew) {
         editForm = new LoginForm(this, null, null, false);
         MMail.display(editForm);
      } else if (c == commandSave) {
         String[] data = { editForm.nameField.getString(), editForm.valueField.getString() };
         if (editForm.isNew) {
            DataStore.addRecord(1, data);
         } else {
            // Row editIndex maps to entries 3 * editIndex only while rows keep entry order. The
            // lookup and the writes must come before refresh() re-sorts the entries.
            int id = Integer.parseInt((String) entries.elementAt(3 * editIndex));
            DataStore.writeRecord(1, id, data);
            // Reading the record back makes the entry hold what the store kept. Index 1 is the
            // name and index 2 the address, as in the entry groups.
            String[] stored = (String[]) DataStore.readRecord(id);
            entries.setElementAt(stored[1], 3 * editIndex + 1);
            entries.setElementAt(stored[2], 3 * editIndex + 2);
         }
         refresh();
         MMail.display(parentScreen != null ? (Displayable) parentScreen : this);
      } else if (index != -1) {
         // Row index i reads entries 3 * i + 1 and 3 * i + 2, because loadContacts appends one row
         // per group, in order.
         String name = (String) entries.elementAt(3 * index + 1);
         String address = (String) entries.elementAt(3 * index + 2);
         if (c == commandEdit) {
            editIndex = index;
            editForm = new LoginForm(this, name, address, false);
            MMail.display(editForm);
         } else if (parentScreen != null) {
            parentScreen.addEntry(address);
         } else {
            MMail.display(new LoginForm(this, name, address, true));
         }
      }
   }
}
