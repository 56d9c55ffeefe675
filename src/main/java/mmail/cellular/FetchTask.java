/*
 * Runnable that carries its arguments onto a worker thread and runs the attachment fetch for one
 * item.
 */
package mmail.cellular;

class FetchTask implements Runnable {
	private final DetailForm detailForm;
	private final Contact contact;
	private final MailItem item;
	private final FetchProgressForm progForm;

	FetchTask(FetchProgressForm form, DetailForm detailForm, Contact contact, MailItem item) {
		progForm = form;
		this.detailForm = detailForm;
		this.contact = contact;
		this.item = item;
	}

	public void run() {
		FetchProgressForm.runFetchAttachments(progForm, this.detailForm, this.contact, this.item);
	}
}
