package mmail.cellular;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Headless;
import org.microemu.util.RecordStoreImpl;

import gateway.MailGateway;

/**
 * Starts MMail as MicroEmulator's Headless host does, once a JVM, with the stub gateway behind the
 * proxy setting, and drives the screens by their commands on the host's event thread.
 */
class Phone {
   /**
    * These fields are static so that every test class in the JVM shares one gateway and one
    * running MIDlet.
    */
   static MailGateway gateway;
   static File store;
   static Displayable firstScreen;
   
   /**
    * Both test classes call this, so it is synchronized and returns early. The emulator and the
    * MIDlet are started only once per JVM.
    */
   static synchronized void start() throws Exception {
      if (gateway != null) return;
      store = Files.createTempDirectory("mailstore").toFile();
      // Port 0 makes the proxy take any free port. port() then gives the port it got.
      gateway = new MailGateway(store, 0, 30);
      // These properties must be set before Headless.main starts the MIDlet. Its HTTPS then goes
      // through the gateway's proxy and trusts the gateway's own certificate.
      System.setProperty("https.proxyHost", "127.0.0.1");
      System.setProperty("https.proxyPort", Integer.toString(gateway.port()));
      System.setProperty("javax.net.ssl.trustStore", gateway.keyStore().getPath());
      System.setProperty("javax.net.ssl.trustStorePassword", MailGateway.KEY_PASSWORD);
      Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", MMail.class.getName()});
      // This is kept as the very first screen, before the main menu replaces it. StartTest checks
      // that it is the loading form.
      firstScreen = await(Displayable.class);
      await(MMail.getMainChoiceScreen());
   }
   
   /**
    * Runs a screen action on the host's event thread, where a user's input reaches the MIDlet, and
    * waits until it has run: the host's repaints are not safe from other threads.
    */
   static void onEventThread(Runnable action) throws Exception {
      // A FutureTask makes get rethrow the action's exception, wrapped in an ExecutionException.
      // After 10 seconds, get throws a TimeoutException instead.
      FutureTask<Void> task = new FutureTask<>(action, null);
      Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(task);
      task.get(10, TimeUnit.SECONDS);
   }
   
   static Displayable current() {
      return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
   }
   
   /** Waits up to ten seconds for a screen of the type, and gives it. */
   static <T> T await(Class<T> type) throws InterruptedException {
      return await(type, null);
   }
   
   /** Waits for a screen of the type other than the one that was shown. */
   static <T> T await(Class<T> type, Displayable before) throws InterruptedException {
      // The loop waits 200 times 50 ms, which is 10 seconds. A command that shows the same screen
      // object again never matches before, so the wait times out.
      for (int i = 0; i < 200; i++) {
         Displayable d = current();
         if (type.isInstance(d) && d != before) return type.cast(d);
         Thread.sleep(50);
      }
      throw new AssertionError("no " + type.getSimpleName() + " shown, but " + current());
   }
   
   static void until(BooleanSupplier condition) throws InterruptedException {
      // The condition is tested once more after the loop, so a condition met during the last sleep
      // still passes.
      for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
      if (!condition.getAsBoolean()) throw new AssertionError("not reached, shown: " + current());
   }
   
   /** Waits for an alert with the text. */
   static void alert(String text) throws InterruptedException {
      until(() -> current() instanceof Alert && text.equals(((Alert) current()).getString()));
   }
   
   static Displayable await(Displayable screen) throws InterruptedException {
      // This wait matches the screen by identity, not by type.
      for (int i = 0; i < 200 && current() != screen; i++) Thread.sleep(50);
      if (current() != screen) throw new AssertionError(screen + " not shown, but " + current());
      return screen;
   }
   
   static Object call(Displayable d, String method) throws Exception {
      // setAccessible lets the host's own methods of Displayable be called even when they are not
      // public.
      Method m = Displayable.class.getDeclaredMethod(method);
      m.setAccessible(true);
      return m.invoke(d);
   }
   
   /** The command of the screen with the label, or null. */
   static Command command(Displayable d, String label) throws Exception {
      for (Object c : (Vector<?>) call(d, "getCommands")) {
         // Labels are compared exactly, and the first command that matches is used.
         if (((Command) c).getLabel().equals(label)) return (Command) c;
      }
      return null;
   }
   
   /**
    * Gives the command of the current screen with the label, as the user chooses it, and waits
    * until the screens that it showed have come.
    */
   static void press(String label) throws Exception {
      Displayable d = current();
      Command c = command(d, label);
      if (c == null) throw new AssertionError("no command " + label + " on " + d);
      CommandListener listener = (CommandListener) call(d, "getCommandListener");
      onEventThread(() -> listener.commandAction(c, d));
      onEventThread(() -> {}); // after the screen changes that the command put on the event queue
   }
   
   static boolean offers(String label) throws Exception {
      return command(current(), label) != null;
   }
   
   static <T> T press(String label, Class<T> next) throws Exception {
      // The screen is taken before pressing, so the wait needs a different screen object of the
      // type.
      Displayable before = current();
      press(label);
      return await(next, before);
   }
   
   static <T> T select(int row, Class<T> next) throws Exception {
      Displayable before = current();
      select(row);
      return await(next, before);
   }
   
   /** Chooses an entry of the main menu. */
   static <T> T menu(int entry, Class<T> next) throws Exception {
      // Showing the main screen first lets the menu be chosen from any screen.
      onEventThread(MMail::setMainScreen);
      await(MMail.getMainChoiceScreen());
      return select(entry, next);
   }
   
   /** The account's messages in memory in a folder. */
   static Vector<?> items(MailListScreen folder, Contact account) {
      for (Object c : folder.threads) {
         // Accounts are matched by id, not by object, because each folder holds its own Contact
         // objects.
         if (((Contact) c).id == account.id) return ((Contact) c).emails;
      }
      throw new AssertionError("no account " + account.name);
   }
   
   /** The first of the account's messages in a folder, as stored. */
   static MailItem first(MailListScreen folder, Contact account) {
      // This reads the record back from the store, so assertions see what was saved, not the copy
      // in memory.
      return DataStore.readEmail(((MailItem) items(folder, account).elementAt(0)).storageId, true);
   }
   
   /** Opens the account's messages in a folder of the main menu (0 inbox, 1 drafts, 3 sent). */
   static MessageListScreen messages(int entry, Contact account) throws Exception {
      MailListScreen folder = menu(entry, MailListScreen.class);
      for (int i = 0; i < folder.threads.size(); i++) {
         if (((Contact) folder.threads.elementAt(i)).id == account.id) {
            return select(i, MessageListScreen.class);
         }
      }
      throw new AssertionError("no account " + account.name);
   }
   
   /** Stores a message in a folder (4 inbox, 3 drafts, 2 sent) of the account. */
   static MailItem store(int type, Contact account, String from, String subject, long date) {
      // The folder types here differ from the menu entries, for example 4 for inbox against 0.
      // origSize 2048 shows as "2 kB", and the empty attachments show as none.
      MailItem item = new MailItem();
      item.from = from;
      item.toAddresses.addElement(account.senderAddress);
      item.subject = subject;
      item.text = "Text of " + subject;
      item.date = new Long(date);
      item.origSize = 2048;
      item.attachments = "";
      item.storageId = DataStore.saveEmail(type, account.id, item);
      return item;
   }
   
   /** Runs the action with room in the record store for records of at most the size given. */
   static void withRoom(int bytes, Callable<?> action) throws Exception {
      // The proxy reports the given bytes as the free size and passes every other call to the real
      // manager. The finally puts the real manager back even when the action fails.
      Field store = DataStore.class.getDeclaredField("store");
      Field manager = RecordStoreImpl.class.getDeclaredField("recordStoreManager");
      store.setAccessible(true);
      manager.setAccessible(true);
      Object records = store.get(null);
      Object real = manager.get(records);
      manager.set(records, Proxy.newProxyInstance(Phone.class.getClassLoader(),
              new Class<?>[] {RecordStoreManager.class}, (proxy, method, args) ->
              method.getName().equals("getSizeAvailable") ? bytes : method.invoke(real, args)));
      try {
         action.call();
      } finally {
         manager.set(records, real);
      }
   }
   
   /** Chooses a row of the current list. */
   static void select(int row) throws Exception {
      List list = (List) current();
      CommandListener listener = (CommandListener) call(list, "getCommandListener");
      // Selecting the row and giving SELECT_COMMAND in one task means no other event runs between
      // them.
      onEventThread(() -> {
         list.setSelectedIndex(row, true);
         listener.commandAction(List.SELECT_COMMAND, list);
      });
   }
   
   static String[] rows() {
      return rows((List) current());
   }
   
   static String[] rows(List list) {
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
   static void fill(String... values) throws Exception {
      Form form = (Form) current();
      onEventThread(() -> {
         // The index f counts text fields only. With fewer values than fields, the task fails on
         // the event thread and the failure comes back through get.
         for (int i = 0, f = 0; i < form.size(); i++) {
            if (form.get(i) instanceof TextField) ((TextField) form.get(i)).setString(values[f++]);
         }
      });
   }
   
   /** Types the text into the current text box. */
   static void type(String text) throws Exception {
      TextBox box = (TextBox) current();
      onEventThread(() -> box.setString(text));
   }
   
   /** From the main menu: stores an account through Settings, and gives it. */
   static Contact account(String title, String login, String password) throws Exception {
      // The mailbox is made first, so the gateway knows the login and password that the app will
      // send.
      gateway.createMailbox(login, password);
      menu(4, SettingsScreen.class);
      press("New", EntryEditForm.class);
      fill(title, login + "@mail.example", login, password, "mail.example", "-- " + login);
      press("Save", SettingsScreen.class);
      // The account is found by its title, so each test needs its own title, since the first match
      // wins.
      for (Object c : MMail.inbox.threads) {
         if (((Contact) c).name.equals(title)) return (Contact) c;
      }
      throw new AssertionError("account not stored");
   }
}
