/*
 * MIDlet entry point that keeps the application's screens in static fields, so other classes reach
 * them and the display through static methods. startApp builds the three MailListScreens and the
 * contact list once, reDisplay builds the main menu, and a FetchProgressForm is shown first.
 * Selecting a menu row refreshes and shows the matching screen. Back from the info form returns to
 * the menu with the last choice selected. Three alerts are set up once and reused for every
 * message.
 */
package mmail.cellular;

import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class MMail extends MIDlet implements CommandListener {
   
   /**
    * Set in startApp before display or reDisplay is used, since both depend on it.
    */
   private static MMail midletInstance;
   private static List mainChoiceScreen;
   /**
    * Index of the last chosen menu row, which setMainScreen restores.
    */
   private static int selectedIndex = 0;
   private static Command commandExit;
   private Command commandBack;
   private static Alert alertError = new Alert("Error");
   private static Alert alertInfo;
   private static Alert alertInfoForever;
   
   static MailListScreen drafts;
   static MailListScreen sent;
   static MailListScreen inbox;
   static ContactListScreen addressBook;
   
   static {
      // The error alert and the lasting info alert stay until dismissed, while alertInfo keeps the
      // default timeout.
      alertError.setTimeout(Alert.FOREVER);
      alertError.setType(AlertType.ERROR);
      alertInfo = new Alert("Info");
      alertInfo.setType(AlertType.INFO);
      alertInfoForever = new Alert("Info");
      alertInfoForever.setTimeout(Alert.FOREVER);
      alertInfoForever.setType(AlertType.INFO);
   }
                
   public void startApp() {
      Display display = Display.getDisplay(this);
      // Only the first start initializes, because a resume after pauseApp already has a current
      // screen and skips the rebuild.
      if (display.getCurrent() == null) {
         midletInstance = this;
         // The folders and the address book must exist before reDisplay, which calls setMode and
         // loadContacts on them.
         drafts = new MailListScreen(3);
         sent = new MailListScreen(2);
         inbox = new MailListScreen(4);
         addressBook = new ContactListScreen(null);
         reDisplay();
         display(new FetchProgressForm(mainChoiceScreen, null, -1));
      }
   }
   
   public static void reDisplay() {
      // Each call rebuilds the menu and exit command and resets the remembered row to 0. The six
      // rows line up with the cases in chooseScreenDone.
      commandExit = new Command(DataStore.getText(8), Command.EXIT, 1);
      selectedIndex = 0;
      mainChoiceScreen = new List(DataStore.getText(7), Choice.IMPLICIT);
      mainChoiceScreen.append(DataStore.getText(1), DataStore.getIcon(1));
      mainChoiceScreen.append(DataStore.getText(2), DataStore.getIcon(3));
      mainChoiceScreen.append(DataStore.getText(3), DataStore.getIcon(2));
      mainChoiceScreen.append(DataStore.getText(4), DataStore.getIcon(4));
      mainChoiceScreen.append(DataStore.getText(5), DataStore.getIcon(10));
      mainChoiceScreen.append(DataStore.getText(6), DataStore.getIcon(5));
      mainChoiceScreen.setCommandListener(midletInstance);
      mainChoiceScreen.addCommand(commandExit);
      inbox.setMode(4);
      drafts.setMode(3);
      sent.setMode(2);
      addressBook.loadContacts();
   }
   
   public void pauseApp() {
   }
   
   public void destroyApp(boolean unconditional) {
   }
   
   void exitRequested() {
      destroyApp(false);
      notifyDestroyed();
   }
   
   static void setMainScreen() {
      mainChoiceScreen.setSelectedIndex(selectedIndex, true);
      Display.getDisplay(midletInstance).setCurrent(mainChoiceScreen);
   }
   
   public void commandAction(Command c, Displayable s) {
      if (c == List.SELECT_COMMAND) {
         chooseScreenDone(mainChoiceScreen.getSelectedIndex());
      } else if (c == commandExit) {
         exitRequested();
      } else if (c == commandBack) {
         setMainScreen();
      }
   }
   
   /** This method is used to indicate the user has chosen a screen and wishes to
    * go to it.  Through this method MIDlet has a chance to customized the next
    * screen.
    * @param index of selected screen
    */
   public void chooseScreenDone(int index) {
      // Stored before the switch so setMainScreen can reselect it, and an index outside 0 to 5
      // only changes the stored value.
      selectedIndex = index;
      Display disp = Display.getDisplay(this);
      switch (index) {
         case 0:
            inbox.refresh();
            disp.setCurrent(inbox);
            break;
         case 1:
            drafts.refresh();
            disp.setCurrent(drafts);
            break;
         case 2:
            addressBook.refresh();
            disp.setCurrent(addressBook);
            break;
         case 3:
            sent.refresh();
            disp.setCurrent(sent);
            break;
         case 4:
            disp.setCurrent(new SettingsScreen());
            break;
         case 5:
            disp.setCurrent(showInfo());
            break;
      }
   }
   
   public static void display(Displayable d) {
      Display.getDisplay(midletInstance).setCurrent(d);
   }
   
   public static void display(String message, Alert alert, Displayable d) {
      // The alert is shared, so each call overwrites its previous text. d is shown once the alert
      // is dismissed or times out.
      alert.setString(message);
      Display.getDisplay(midletInstance).setCurrent(alert, d);
   }
   
   private Form showInfo() {
      Form form = new Form(DataStore.getText(6));
      commandBack = new Command(DataStore.getText(9), Command.BACK, 1);
      form.addCommand(commandBack);
      
      form.append(new StringItem(null, DataStore.getText(10)));
      
      String name = (String) DataStore.readRecord(1);
      // A name containing "##" is shown as a single space.
      if (name.indexOf("##") != -1) name = " ";
      form.append(new StringItem(DataStore.getText(12), "  " + name));
      
      // Record 5 is parsed as milliseconds, and its difference from now is divided into whole
      // days, truncated toward zero, plus one. Example: 36 hours ahead gives 1 + 1 = 2, and 12
      // hours past gives 0 + 1 = 1. A stored "0" gives a large negative count and reaches the
      // third branch, and a non-numeric record makes parseLong throw.
      int days = (int) ((Long.parseLong((String) DataStore.readRecord(5)) -
              (new Date()).getTime()) / (24 * 60 * 60 * 1000)) + 1;
      
      if (days > 1000) {
         form.append(new StringItem(DataStore.getText(65),
                 " " + DataStore.getText(84)));
      } else if (days > 0) {
         form.append(new StringItem(DataStore.getText(65),
                 " " + days + " " + DataStore.getText(66)));
      } else if (((String) DataStore.readRecord(5)).equals("0")) {
         form.append(new StringItem(DataStore.getText(65), " "));
      } else {
         form.append(new StringItem(DataStore.getText(65), " " + DataStore.getText(67)));
      }
      
      form.append(new StringItem(null, "\n" + DataStore.getText(85)));
      form.append(new StringItem(null, "\n" + DataStore.getText(11)));
      
      // Collection is requested before the memory figures are read, so the free amount is taken
      // after unreferenced objects may have been freed.
      Runtime.getRuntime().gc();
      form.append(new StringItem(DataStore.getText(63), " " + DataStore.getFreeMemory() / 1024 + "kB"));
      form.append(new StringItem(DataStore.getText(64), " " + DataStore.getTotalMemory() / 1024 + "kB"));
      
      form.append(new StringItem(null, "\n" + DataStore.getText(83)));
      form.setCommandListener(this);
      return form;
   }
   
   public static Alert getAlertError() {
      return alertError;
   }
   
   public static Alert getAlertInfo() {
      return alertInfo;
   }
   
   public static Alert getAlertInfoForever() {
      return alertInfoForever;
   }
   
   public static List getMainChoiceScreen() {
      return mainChoiceScreen;
   }
}
