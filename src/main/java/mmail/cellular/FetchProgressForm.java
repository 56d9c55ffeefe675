/*
 * Shows a progress screen while a network job runs on a worker thread, then switches the display
 * to the result. One constructor animates a line of dots; the other two animate a bouncing gauge
 * and add a cancel command. Each constructor starts run() on its own thread for the animation and
 * starts a worker whose task calls back into fetchAttachments, fetchList or sendItem through the
 * static run helpers. The volatile cancelled flag is shared by the UI, animation and worker
 * threads. exitTo and exitWithAlert set it under the form's lock, so only the first such call
 * changes the screen, and finishWithMessage sets it to stop the animation.
 */
package mmail.cellular;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

public class FetchProgressForm extends Form implements CommandListener, Runnable {

  /**
   * Stays null in the dot-line variant; run() tests it first to decide which indicator to animate.
   */
  private Gauge gauge;
  private Command backCommand;
  /**
   * Written by the UI thread through the back command, by the worker and by setCancelled, and
   * polled by the animation loop, hence volatile.
   */
  private volatile boolean cancelled = false;

  /**
   * Only the third constructor sets this; fetchMore sends it as the total buffer size, so in the
   * other variants it is 0.
   */
  private int mode;
  private Thread workerThread;
  private Displayable returnScreen;
  private StringItem statusItem;
  /**
   * Assigned on the worker thread and read by exitTo on the UI thread, which closes its stream.
   */
  private MailClient client;


  /**
   * Dot-line variant with no cancel command; the return screen is shown by run() itself once the
   * loop ends.
   */
  FetchProgressForm(Displayable returnScreen, Contact contact, int mode) {
    super(null);
    this.returnScreen = returnScreen;
    statusItem = new StringItem(DataStore.getText(94), ".");
    append(statusItem);
    SyncTask task = new SyncTask(this, contact, mode, returnScreen);
    workerThread = new Thread(task);
    workerThread.start();
    new Thread(this).start();
  }

  FetchProgressForm(DetailForm detailForm, Displayable returnScreen, Contact contact, MailItem item) {
    super(null);
    this.returnScreen = returnScreen;

    backCommand = new Command(DataStore.getText(51), Command.CANCEL, 1);
    addCommand(backCommand);
    setCommandListener(this);

    gauge = new Gauge(DataStore.getText(52), false, 60, 0);
    append(gauge);

    new Thread(this).start();

    FetchTask task = new FetchTask(this, detailForm, contact, item);
    workerThread = new Thread(task);
    workerThread.start();
  }

  /**
   * A mode of 0 picks a different gauge label; mode, item, contact and keepCopy all go to the
   * worker's action.
   */
  FetchProgressForm(Displayable returnScreen, int mode, boolean keepCopy, MailItem item, Contact contact) {
    super(null);
    this.returnScreen = returnScreen;
    this.mode = mode;

    backCommand = new Command(DataStore.getText(51), Command.CANCEL, 1);
    addCommand(backCommand);
    setCommandListener(this);

    if (mode != 0) {
      gauge = new Gauge(DataStore.getText(52), false, 60, 0);
    } else {
      gauge = new Gauge(DataStore.getText(53), false, 60, 0);
    }
    append(gauge);

    new Thread(this).start();
    TaskAction action = new TaskAction(this, mode, item, contact, keepCopy);
    workerThread = new Thread(action);
    workerThread.start();
  }

  /**
   * Since && binds tighter than ||, the loop runs while not cancelled, or while a dot-line form is
   * not yet shown. Every 500 ms x moves one step between 0 and 60, giving 1, 2 … 60, 59 … 0, 1 …
   */
  public void run() {
    int delta = 1;
    int x = 0;
    // Ends only once the caller has shown the loading form, so the return screen comes after it
    while (!cancelled || statusItem != null && !isShown()) {
      if (delta != 0) {
        x++;
      } else {
        x--;
      }
      if (gauge != null) {
        gauge.setValue(x);
      }	else if (statusItem != null) {
        StringBuffer progress = new StringBuffer();
        for (int i = 0; i < x; i++) {
          progress.append(".");
        }
        statusItem.setLabel(DataStore.getText(94));
        statusItem.setText(progress.toString());
      }

      try { Thread.sleep(500); } catch (InterruptedException ie) {}
      if (x == 60) {
        delta = 0;
      } else if (x == 0) {
        delta = 1;
      }

    }
    // Only the dot-line variant switches screens here; the gauge variants rely on exitTo or
    // exitWithAlert.
    if (statusItem != null && returnScreen != null) {
      MMail.display(returnScreen);
    }
    Runtime.getRuntime().gc();
    Thread.yield();
  }


  /**
   * Fetches the attachment list for one item, stores it on the item and saves it, then shows the
   * detail form on success or the return screen if saving fails.
   */
  private void fetchAttachments(DetailForm detailForm, Contact contact, MailItem item) {
    String token = (String) DataStore.readRecord(1);
    client = new MailClient("https://service.mailgate.example/gateway/gateway", token, (String) DataStore.readRecord(4));

    // A cancel that arrives before the request is sent skips the network call and every screen
    // change.
    if (cancelled) return;

    String attachment = client.fetchAttachments(contact.login, contact.server, contact.password, item.emailId);
    item.attachments = attachment;

    storeExpiry(client);

    if (DataStore.saveEmail(4, contact.id, item) != -1) {
      detailForm.showDetails(item);
      exitTo(detailForm);
    } else {
      exitTo(returnScreen);
    }
    // Errors reported by the server still produce an alert after the exit screen has been shown.
    finishWithMessage(client);
  }

  /**
   * Lists new items after the contact's last seen id and saves each one. With a non-null item it
   * instead continues that single item through fetchMore.
   */
  private void fetchList(MailItem item, Contact contact) {
    String token = (String) DataStore.readRecord(1);
    client = new MailClient("https://service.mailgate.example/gateway/gateway", token, (String) DataStore.readRecord(4));
    if (cancelled) return;
    Enumeration en;
    try {
      if (item != null) {
        fetchMore(item, client, contact);
        return;
      }
      // Texts are requested only after the first run, and the page size comes from record 3.
      en = client.listItems(contact.login, contact.server, contact.password, contact.lastMessageId, !DataStore.isFirstRun(), 0, Integer.parseInt((String)DataStore.readRecord(3)));
    } catch (IOException ie) {
      exitWithAlert(DataStore.getText(54), MMail.getAlertError(), returnScreen);
      finishWithMessage(client);
      return;
    } finally {
      // keep the token handed out by the server in place of a provisional "##" one
      if (token.indexOf("##") != -1 && !client.getToken().equals("")) {
        DataStore.writeRecord(0, 1, client.getToken());
      }
      // This finally block also runs on the IOException path and on the fetchMore return, so the
      // token and expiry are stored in each case.
      storeExpiry(client);
    }
    if (cancelled) return;
    if (client.itemCount > 0) {
      append(DataStore.getText(78) + client.itemCount);
    }
    boolean out = false;
    int contactIndex = -1;
    // Saving stops at the first failed save; items saved before it stay stored, and contactIndex
    // holds the last saved emailId.
    while (en.hasMoreElements() && !out) {
      MailItem current = (MailItem) en.nextElement();
      int itemID = DataStore.saveEmail(4, contact.id, current);
      if (itemID == -1) {
          out = true;
      } else {
          contactIndex = current.emailId;
      }
      // On cancel, progress up to the last saved item is kept, so the next list starts after it.
      if (cancelled) {
        if (contactIndex > -1) {
          contact.lastMessageId = contactIndex;
          DataStore.writeRecord(6, contact.id, contact);
        }
        break;
      }
    }
    if (contactIndex > -1) {
      contact.lastMessageId = contactIndex;
      DataStore.writeRecord(6, contact.id, contact);
      // no longer the first run: later lists bring the texts
      DataStore.writeRecord(0, 2, "N");
    }
    // Nothing saved and no failure gives an info alert; saves without a failure rebuild the inbox
    // list; a failed save shows neither.
    if (contactIndex == -1 && !out)	{
        exitWithAlert(DataStore.getText(55), MMail.getAlertInfo(), returnScreen);
    } else if (!out) {
        returnScreen = MMail.inbox.rebuildCurrentForm(false);
        exitTo(returnScreen);
    }
    finishWithMessage(client);
  }

  /**
   * The expiry is stored as an absolute time in milliseconds. With 7 days it is now + 604,800,000;
   * the long factors keep 30 days (2,592,000,000) from overflowing int.
   */
  private void storeExpiry(MailClient client) {
    if (client.getExpiryDays() > 0) {
      long timeout = new Date().getTime() + (client.getExpiryDays() * 1000L * 24L * 3600L);
      DataStore.writeRecord(0, 5, Long.toString(timeout));
    }
  }

  /**
   * Requests the rest of a truncated item, starting at the length of text already held, and
   * appends it.
   */
  private void fetchMore(MailItem item, MailClient client, Contact contact) {
    MailItem retItem = client.fetchItem(contact.login, contact.server, contact.password, item.emailId, item.text.length(), mode);
    if (retItem != null) {
      boolean flush = false;
      // The inbox must be rebuilt when the item becomes complete or was unread, because its list
      // entry changes.
      if (item.truncated && !retItem.truncated || !item.read) {
        flush = true;
      }
      item.read = true;
      item.text += retItem.text;
      item.truncated = retItem.truncated;

      // Returning here also skips finishWithMessage.
      if (cancelled) {
        return;
      }
      int id = DataStore.saveEmail(4, contact.id, item);
      if (id != -1) {
        if (flush) {
          returnScreen = MMail.inbox.rebuildCurrentForm(true);
        }
        exitTo(new MessageViewScreen(item.storageId, MMail.inbox.getCurrentForm(), contact));
      } else if (flush) {
        returnScreen = MMail.inbox.rebuildCurrentForm(true);
      }
    } else {
      // A null reply comes from end of stream or an error; any error is then shown by
      // finishWithMessage.
      exitTo(returnScreen);
    }
    finishWithMessage(client);
  }

  /**
   * Marks the job done, then shows the server's error code as a text index, or else its error
   * text, over the return screen.
   */
  private void finishWithMessage(MailClient client) {
    cancelled = true;
    if (client.getErrorCode() != null && client.getErrorCode().length() > 0) {
      int i = Integer.parseInt(client.getErrorCode());
      MMail.display(DataStore.getText(i), MMail.getAlertError(), returnScreen);
    } else if (client.getErrorText() != null && client.getErrorText().length() > 0) {
      MMail.display(client.getErrorText(), MMail.getAlertInfoForever(), returnScreen);
    }
    Runtime.getRuntime().gc();
    Thread.yield();
  }

  /**
   * On success, optionally saves a copy into store 2 and removes the item's earlier record from
   * store 3; on failure the item is saved into store 3.
   */
  private void sendItem(MailItem item, boolean keepCopy, Contact contact) {
    String token = (String) DataStore.readRecord(1);
    client = new MailClient("https://service.mailgate.example/gateway/gateway", token, (String) DataStore.readRecord(4));
    if (cancelled) return;
    boolean success = client.sendItem(item, contact.appendText, contact.login, contact.password);
    // A provisional token containing "##" is replaced by the one the server returned.
    if (token.indexOf("##") != -1 && !client.getToken().equals("")) {
      DataStore.writeRecord(0, 1, client.getToken());
    }
    storeExpiry(client);
    returnScreen = MMail.getMainChoiceScreen();
    if (success) {
      int oldEmailId = item.storageId;
      if (keepCopy) {
        item.storageId = 0;
        DataStore.saveEmail(2, contact.id, item);
      }
      if (oldEmailId != 0) {
        DataStore.deleteEmail(oldEmailId, 3);
      }
      exitWithAlert(DataStore.getText(56), MMail.getAlertInfo(), returnScreen);
    } else {
      DataStore.saveEmail(3, contact.id, item);
      exitWithAlert(DataStore.getText(57), MMail.getAlertError(), returnScreen);
    }
    finishWithMessage(client);
  }

  /**
   * Only the first of exitTo and exitWithAlert takes effect. Closing the client's stream makes a
   * worker blocked on a read fail and stop.
   */
  private synchronized void exitTo(Displayable screen) {
    if (!cancelled) {
      cancelled = true;
      if (client != null) {
        client.closeStream();
      }

      MMail.display(screen);
    }
  }

  /**
   * The returnScreen parameter shadows the field of the same name.
   */
  private synchronized void exitWithAlert(String message, Alert type, Displayable returnScreen) {
    if (!cancelled) {
      cancelled = true;
      if (client != null) {
        client.closeStream();
      }
      MMail.display(message, type, returnScreen);
    }
  }

  public void commandAction(Command c, Displayable d) {
    if (c == backCommand) {
      exitTo(returnScreen);
    }
  }

  /**
   * Lets task classes set the flag from outside and returns the value set.
   */
  static boolean setCancelled(FetchProgressForm form, boolean cancelled) {
    form.cancelled = cancelled;
    return cancelled;
  }

  /**
   * Entry points the worker Runnables call on their own thread.
   */
  static void runFetchAttachments(FetchProgressForm form, DetailForm detailForm, Contact contact, MailItem item) {
    form.fetchAttachments(detailForm, contact, item);
  }

  static void runFetchList(FetchProgressForm form, MailItem item, Contact contact) {
    form.fetchList(item, contact);
  }

  static void runSendItem(FetchProgressForm form, MailItem item, boolean keepCopy, Contact contact) {
    form.sendItem(item, keepCopy, contact);
  }
}
