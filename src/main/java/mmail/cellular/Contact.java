package mmail.cellular;

import java.util.Vector;

/**
 * A mail account, stored as a TYPE_THREAD record. In each folder it also holds that folder's
 * messages.
 */
public class Contact {
   
   int id;
   /** The account's title. */
   String name = "";
   String senderAddress = "";
   String login = "";
   String password = "";
   String server = "";
   /** Text appended to sent mail. */
   String appendText = "";
   /** Id of the last message received. */
   int lastMessageId;
   Vector emails;
   
   /**
    * Copies every field except emails, which the copy leaves null, so it starts with no message
    * list of its own.
    */
   static Contact copy(Contact c) {
      Contact copy = new Contact();
      copy.id = c.id;
      copy.name = c.name;
      copy.senderAddress = c.senderAddress;
      copy.login = c.login;
      copy.password = c.password;
      copy.server = c.server;
      copy.appendText = c.appendText;
      copy.lastMessageId = c.lastMessageId;
      return copy;
   }
}
