package mmail.cellular;

/**
 * The gateway work behind the progress form: mode 0 sends the item, any other mode fetches new
 * mail, or more of the item's text when an item is given.
 */
class TaskAction implements Runnable {
   private final FetchProgressForm form;
   private final int mode;
   private final MailItem item;
   private final Contact contact;
   private final boolean keepCopy;
   
   TaskAction(FetchProgressForm form, int mode, MailItem item, Contact contact, boolean keepCopy) {
      this.form = form;
      this.mode = mode;
      this.item = item;
      this.contact = contact;
      this.keepCopy = keepCopy;
   }
   
   public void run() {
      // keepCopy only matters on the send path.
      if (mode == 0) {
         FetchProgressForm.runSendItem(form, item, keepCopy, contact);
      } else {
         // A null item fetches new mail; a given item fetches more of its text.
         FetchProgressForm.runFetchList(form, item, contact);
      }
   }
}
