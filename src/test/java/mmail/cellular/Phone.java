package mmail.cellular;

import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import gateway.MailGateway;

/**
 * Starts MMail as MicroEmulator's Headless host does, once a JVM, with the stub gateway behind the
 * proxy setting, and drives the screens by their commands.
 */
class Phone {
   static MailGateway gateway;
   static Displayable firstScreen;
   
   static synchronized void start() throws Exception {
      if (gateway != null) return;
      File store = Files.createTempDirectory("mailstore").toFile();
      gateway = new MailGateway(store, 0, 30);
      System.setProperty("http.proxyHost", "127.0.0.1");
      System.setProperty("http.proxyPort", Integer.toString(gateway.port()));
      Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", MMail.class.getName()});
      firstScreen = await(Displayable.class);
      await(MMail.getMainChoiceScreen());
   }
   
   static Displayable current() {
      return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
   }
   
   /** Waits up to ten seconds for a screen of the type, and gives it. */
   static <T> T await(Class<T> type) throws InterruptedException {
      for (int i = 0; i < 200; i++) {
         Displayable d = current();
         if (type.isInstance(d)) return type.cast(d);
         Thread.sleep(50);
      }
      throw new AssertionError("no " + type.getSimpleName() + " shown, but " + current());
   }
   
   static Displayable await(Displayable screen) throws InterruptedException {
      for (int i = 0; i < 200 && current() != screen; i++) Thread.sleep(50);
      if (current() != screen) throw new AssertionError(screen + " not shown, but " + current());
      return screen;
   }
   
   static Object call(Displayable d, String method) throws Exception {
      Method m = Displayable.class.getDeclaredMethod(method);
      m.setAccessible(true);
      return m.invoke(d);
   }
   
   /** Gives the command of the current screen with the label, as the user chooses it. */
   static void press(String label) throws Exception {
      Displayable d = current();
      for (Object c : (Vector<?>) call(d, "getCommands")) {
         if (((Command) c).getLabel().equals(label)) {
            ((CommandListener) call(d, "getCommandListener")).commandAction((Command) c, d);
            return;
         }
      }
      throw new AssertionError("no command " + label + " on " + d);
   }
   
   static boolean offers(String label) throws Exception {
      for (Object c : (Vector<?>) call(current(), "getCommands")) {
         if (((Command) c).getLabel().equals(label)) return true;
      }
      return false;
   }
   
   /** Chooses a row of the current list. */
   static void select(int row) throws Exception {
      List list = (List) current();
      list.setSelectedIndex(row, true);
      ((CommandListener) call(list, "getCommandListener")).commandAction(List.SELECT_COMMAND, list);
   }
   
   static String[] rows() {
      List list = (List) current();
      String[] rows = new String[list.size()];
      for (int i = 0; i < rows.length; i++) rows[i] = list.getString(i);
      return rows;
   }
   
   /** The labels and texts of the current form, one item a line. */
   static String text() {
      Form form = (Form) current();
      StringBuilder text = new StringBuilder();
      for (int i = 0; i < form.size(); i++) {
         Item item = form.get(i);
         text.append(item.getLabel()).append(' ');
         if (item instanceof StringItem) text.append(((StringItem) item).getText());
         if (item instanceof TextField) text.append(((TextField) item).getString());
         text.append('\n');
      }
      return text.toString();
   }
   
   /** Fills the text fields of the current form in order. */
   static void fill(String... values) {
      Form form = (Form) current();
      for (int i = 0, f = 0; i < form.size(); i++) {
         if (form.get(i) instanceof TextField) ((TextField) form.get(i)).setString(values[f++]);
      }
   }
   
   /** From the main menu: stores an account through Settings, and gives it. */
   static Contact account(String title, String login, String password) throws Exception {
      gateway.createMailbox(login, password);
      MMail.setMainScreen();
      select(4);
      await(SettingsScreen.class);
      press("New");
      await(EntryEditForm.class);
      fill(title, login + "@mail.example", login, password, "mail.example", "-- " + login);
      press("Save");
      await(SettingsScreen.class);
      for (Object c : MMail.inbox.items) {
         if (((Contact) c).name.equals(title)) return (Contact) c;
      }
      throw new AssertionError("account not stored");
   }
   
   static void notNull(Object o) {
      assertNotNull(o);
   }
}
