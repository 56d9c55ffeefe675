/*
 * Form that either shows a name and value pair read-only or edits them in two text fields. Its
 * commands go to the list screen passed in, which handles save and back.
 */
package mmail.cellular;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

class LoginForm extends Form
{
  /**
   * Set when no name is given, marking the pair as a new entry.
   */
  boolean isNew = false;
  TextField nameField;
  TextField valueField;

  LoginForm(ContactListScreen listScreen, String name, String value, boolean readOnly)
  {
    super(DataStore.getText(13));

    setCommandListener(listScreen);

    if (name == null)
    {
      isNew = true;
    }

    if (readOnly)
    {
      append(new StringItem(name, value));
      addCommand(ContactListScreen.getBackCommand(listScreen));
    }
    else
    {
      nameField = new TextField(DataStore.getText(6), name, 125, TextField.ANY);
      append(nameField);

      // Limited to 125 characters and to e-mail address input.
      valueField = new TextField(DataStore.getText(15), value, 125, TextField.EMAILADDR);
      append(valueField);

      addCommand(ContactListScreen.getSaveCommand(listScreen));
    }
  }
}
