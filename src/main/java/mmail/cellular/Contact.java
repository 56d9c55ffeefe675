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
   /** The sender address. */
   String nickname = "";
   /** The login. */
   String number = "";
   /** The password. */
   String email = "";
   /** The server. */
   String group = "";
   /** Text appended to sent mail. */
   String note = "";
   /** Id of the last message received. */
   int index;
   Vector emails;
   
   static Contact copy(Contact c) {
      Contact copy = new Contact();
      copy.id = c.id;
      copy.name = c.name;
      copy.nickname = c.nickname;
      copy.number = c.number;
      copy.email = c.email;
      copy.group = c.group;
      copy.note = c.note;
      copy.index = c.index;
      return copy;
   }
}
