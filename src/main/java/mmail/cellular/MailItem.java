/*
 * Mail message data shared by the client, storage and screens, with a debug string form and a
 * field-by-field copy.
 */
package mmail.cellular;

import java.util.Vector;

public class MailItem
{
  public String from = "";
  /**
   * Each address Vector holds address strings.
   */
  public Vector toAddresses = new Vector();
  public Vector ccAddresses = new Vector();
  public Vector bccAddresses = new Vector();
  public String subject = "";
  public String text = "";
  public int messageType;
  public int threadId;
  public String attachments;
  public boolean read;
  public Long date;
  /**
   * Set when the text is only a part of the body; fetchMore keeps appending until the server
   * reports false.
   */
  public boolean truncated;
  /**
   * sendItem treats 0 as having no stored record to delete.
   */
  public int storageId;
  public int emailId;
  /**
   * Stays -1 until a list reply supplies the size.
   */
  public int origSize = -1;

  public String toString()
  {
    return "truncated=" + truncated + ", emailStorageId=" + storageId + ", emailId=" + emailId + ", subject=" + subject + ", toAddress=" + toAddresses + ", ccAddress=" + ccAddresses + ", bccAddress=" + bccAddresses + ", from=" + from + ", isRead=" + read + ", origSize=" + origSize + ", attachements=" + attachments + ", text=" + text;
  }

  /**
   * References are copied, so the two items then share the same address Vectors.
   */
  public static void copyInto(MailItem source, MailItem target)
  {
    target.storageId = source.storageId;
    target.emailId = source.emailId;
    target.toAddresses = source.toAddresses;
    target.ccAddresses = source.ccAddresses;
    target.bccAddresses = source.bccAddresses;
    target.from = source.from;
    target.subject = source.subject;
    target.text = source.text;
    target.date = source.date;
    target.truncated = source.truncated;
    target.read = source.read;
    target.origSize = source.origSize;
    target.attachments = source.attachments;
    target.messageType = source.messageType;
    target.threadId = source.threadId;
  }
}
