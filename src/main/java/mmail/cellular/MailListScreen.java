/*
 * Implicit list of contacts with unread counts for one mailbox mode. Selecting an entry opens a
 * MessageListScreen and keeps it as currentForm, so rebuildCurrentForm can recreate it at the same
 * contact, messages and page after data changes.
 */
package mmail.cellular;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class MailListScreen extends List implements CommandListener
{
  private Command menuCommand;
  private int mode;
  /**
   * Contacts shown in list order; the selected index indexes into it.
   */
  Vector threads;
  MessageListScreen currentForm;
  /**
   * True while only the placeholder entry is shown, so selecting it does nothing.
   */
  private boolean empty;

  MailListScreen(int initialMode)
  {
    super(null, List.IMPLICIT);
    setMode(initialMode);
    setCommandListener(this);
  }

  /**
   * Modes 2, 3 and 4 set a title, and any other mode keeps the old one. The menu command is
   * replaced so there is only ever one.
   */
  public void setMode(int newMode)
  {
    mode = newMode;
    if (newMode == 3)
    {
      setTitle(DataStore.getText(2));
    }
    else if (newMode == 4)
    {
      setTitle(DataStore.getText(1));
    }
    else if (newMode == 2)
    {
      setTitle(DataStore.getText(4));
    }
    if (menuCommand != null)
    {
      removeCommand(menuCommand);
    }
    menuCommand = new Command(DataStore.getText(9), Command.BACK, 1);
    addCommand(menuCommand);
  }

  /**
   * With equal counts the entries are updated in place. For example, a placeholder and one contact
   * are both 1, so set(0, …) replaces the placeholder. With different counts all entries are
   * deleted and appended again.
   */
  void refresh()
  {
    int i = size();
    int j;
    // rebuild the list when the number of entries changed
    if (i != threads.size())
    {
      for (j = 0; j < i; j++)
      {
        delete(0);
      }
    }

    if (size() != 0)
    {
      for (j = 0; j < threads.size(); j++)
      {
        set(j, getDisplayName((Contact)threads.elementAt(j)) + DataStore.formatUnreadCount(mode, ((Contact)threads.elementAt(j)).id, ((Contact)threads.elementAt(j)).emails), DataStore.getIcon(7));
      }
    }
    else
    {
      for (j = 0; j < threads.size(); j++)
      {
        Contact contact = (Contact)threads.elementAt(j);
        append(getDisplayName(contact) + DataStore.formatUnreadCount(mode, contact.id, contact.emails), DataStore.getIcon(7));
      }
    }

    if (size() == 0)
    {
      append(DataStore.getText(92), null);
      empty = true;
    }
    else
    {
      empty = false;
    }
  }

  /**
   * Falls back from name to sender address to login, using the first non-empty one.
   */
  public String getDisplayName(Contact contact)
  {
    String str;
    if (contact.name.length() > 0)
    {
      str = contact.name;
    }
    else if (contact.senderAddress.length() > 0)
    {
      str = contact.senderAddress;
    }
    else
    {
      str = contact.login;
    }
    return str;
  }

  public void commandAction(Command command, Displayable displayable)
  {
    if (command == menuCommand)
    {
      MMail.setMainScreen();
    }
    else if ((!this.empty) && (getSelectedIndex() != -1))
    {
      currentForm = new MessageListScreen(mode, this, (Contact)threads.elementAt(getSelectedIndex()), ((Contact)threads.elementAt(getSelectedIndex())).emails, 0, 0, false);

      MMail.display(currentForm);
    }
  }

  /**
   * Call only after a message list has been opened, since the contact, messages and page position
   * are taken from the current form.
   */
  public MessageListScreen rebuildCurrentForm(boolean refresh)
  {
    MessageListScreen tmp;
    tmp = new MessageListScreen(mode, this, currentForm.contact, currentForm.messages,	currentForm.pageStart, 
    currentForm.pageIndex, refresh);

    currentForm = null;

    currentForm = tmp;
    return currentForm;
  }

  public MessageListScreen getCurrentForm()
  {
    return currentForm;
  }

  public void setCurrentForm(MessageListScreen form)
  {
    currentForm = form;
  }
}
