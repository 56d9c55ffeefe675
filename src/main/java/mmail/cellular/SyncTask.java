package mmail.cellular;

import javax.microedition.lcdui.Displayable;

/**
 * The store work behind the loading form: mode -2 adds the account, -1 writes it back (or, with
 * no account, is the start-up load), above 0 drops an edit. The records are then loaded again.
 */
class SyncTask implements Runnable {
   private final FetchProgressForm form;
   private final Contact contact;
   private final int mode;
   private final Displayable returnScreen;
   
   SyncTask(FetchProgressForm form, Contact contact, int mode, Displayable returnScreen) {
      this.form = form;
      this.contact = contact;
      this.mode = mode;
      this.returnScreen = returnScreen;
   }
   
   public void run() {
      // Only -2 adds and only -1 with an account writes by id; other modes store nothing.
      if (mode == -2) {
         DataStore.addRecord(6, contact);
      } else if (mode == -1 && contact != null) {
         DataStore.writeRecord(6, contact.id, contact);
      }
      // The reload runs for every mode so the in-memory lists match the store.
      DataStore.loadRecords();
      // Only a SettingsScreen gets its rows rebuilt here.
      if (returnScreen instanceof SettingsScreen) {
         ((SettingsScreen) returnScreen).refreshFolders();
      }
      // Set last, after the store work, the reload and the row rebuild.
      FetchProgressForm.setCancelled(form, true);
   }
}
