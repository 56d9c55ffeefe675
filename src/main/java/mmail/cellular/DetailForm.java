/*
 * Displays a message's size and its attachment list on a form whose Back command returns to the
 * parent form. When the item's attachments are not known yet, the constructor shows only a
 * two-option choice. itemStateChanged then removes that choice and either shows the details at
 * once or passes the item, the contact and both forms to a FetchProgressForm. showDetails parses
 * the attachment string into one line per attachment.
 */
package mmail.cellular;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

/**
 * Shows a message's size and attachments. When attachments are "H" or null (not known yet), it
 * first offers a two-option choice before any details are shown.
 */
public class DetailForm extends Form implements CommandListener, ItemStateListener {
   
   private Command commandBack;
   /**
    * parentForm is shown on Back and passed on to FetchProgressForm, and contact and data are kept
    * only for that hand-off and for showDetails.
    */
   private Form parentForm;
   private ChoiceGroup choiceGroup;
   private Contact contact;
   private MailItem data;
   
   public DetailForm(Form parent, Contact contact, MailItem item) {
      super(null);
      parentForm = parent;
      this.contact = contact;
      data = item;
      commandBack = new Command(DataStore.getText(9), Command.BACK, 1);
      addCommand(commandBack);
      setCommandListener(this);
      setItemStateListener(this);
      // A null attachments value is not known yet either, as the store keeps it as "H".
      if (item.attachments == null || item.attachments.equals("H")) {
         choiceGroup = new ChoiceGroup(DataStore.getText(81), Choice.MULTIPLE);
         choiceGroup.append(DataStore.getText(49), null);
         choiceGroup.append(DataStore.getText(48), null);
         // Both options start cleared, so the user's first toggle is what triggers
         // itemStateChanged.
         choiceGroup.setSelectedFlags(new boolean[] {
            false, false
         });
         append(choiceGroup);
      } else {
         showDetails(item);
      }
   }
   
   public void showDetails(MailItem item) {
      // A negative origSize means no size is known, so placeholder text is shown instead of a
      // number.
      if (item.origSize >= 0) {
         append(DataStore.getText(80) +":  " + formatSize(item.origSize) + "\n\n");
      } else {
         append(DataStore.getText(80) +":  " + DataStore.getText(91) + "\n\n");
      }
      
      append(DataStore.getText(86) + "\n");
      // An empty string means there are no attachments, while null or "H" gets a not-yet-known
      // text instead of being parsed.
      if ("".equals(item.attachments)) {
         append(DataStore.getText(87));
      } else if (item.attachments == null || item.attachments.equals("H")) {
         append(DataStore.getText(88));
      } else {
         // entries are "size:name" pairs separated by ':'
         String size;
         // Example: "2048:a.txt:100:b.png" adds "a.txt - 2 kB" inside the loop, then "b.png - 100
         // B" after the break, because the last name has no trailing ':'. A string with no ':' at
         // all, or one ending in ':', returns without adding a final line. A size field that isn't
         // an integer makes parseInt throw NumberFormatException.
         int start = 0;
         int index;
         while (true) {
            index = item.attachments.indexOf(":", start);
            if (index == -1) return;
            size = formatSize(Integer.parseInt(item.attachments.substring(start, index)));
            start = index + 1;
            index = item.attachments.indexOf(":", start);
            if (index == -1) break;
            append(item.attachments.substring(start, index) +" - " + size + "\n");
            start = index + 1;
         }
         append(item.attachments.substring(start) +" - " + size + "\n");
      }
   }
   
   private String formatSize(int size) {
      // Sizes up to 1024 stay in bytes, and larger ones use integer division, so 1024 gives "1024
      // B" and 3000 gives "2 kB".
      if (size > 1024) {
         return size / 1024 + " kB";
      } else {
         return size + " B";
      }
   }
   
   public void commandAction(Command c, Displayable d) {
      if (c == commandBack) {
         MMail.display(parentForm);
      }
   }
   
   public void itemStateChanged(Item item) {
      if (item == choiceGroup) {
         // The choice group is the form's only item at this point, so delete(0) removes it.
         // Selecting the second option fetches through FetchProgressForm, and any other change
         // shows the details from the current data.
         if (choiceGroup.isSelected(1)) {
            delete(0);
            MMail.display(new FetchProgressForm(this, parentForm, contact, data));
         } else {
            delete(0);
            showDetails(data);
         }
      }
   }
}
