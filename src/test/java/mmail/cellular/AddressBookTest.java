/*
 * Checks the address book both from the main menu and from the message editor, through the
 * emulated phone. ContactListScreen.entries is static and the store is shared, so tests find each
 * other's entries. They therefore look rows up by their text, not by position.
 */
package mmail.cellular;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** The address book, from the menu and from the message editor. */
public class AddressBookTest {
   @BeforeClass
   public static void start() throws Exception {
      Phone.start();
   }
   
   /** From the main menu: adds an entry through the form, and gives its row. */
   static int add(String name, String address) throws Exception {
      Phone.menu(2, ContactListScreen.class);
      Phone.press("New", LoginForm.class);
      Phone.fill(name, address);
      Phone.press("Save", ContactListScreen.class);
      // A row shows the name, or the address when the name is empty, so the lookup follows the
      // same rule; -1 means that no row matched.
      return Arrays.asList(Phone.rows()).indexOf(name.isEmpty() ? address : name);
   }
   
   @Test
   public void listIsSortedByNameOrAddressAndBackGoesToMenu() throws Exception {
      DataStore.addRecord(1, new String[] {"bob", "b@mail.example"});
      DataStore.addRecord(1, new String[] {"", "alice@mail.example"});
      DataStore.addRecord(1, new String[] {"Carl", "c@mail.example"});
      Phone.menu(2, ContactListScreen.class);
      String[] rows = Phone.rows();
      String[] sorted = rows.clone();
      Arrays.sort(sorted, String.CASE_INSENSITIVE_ORDER);
      // The rows must equal their own case-insensitive sort, which holds whatever other entries
      // exist. The nameless entry is listed by its address.
      assertArrayEquals(sorted, rows);
      assertTrue(Arrays.asList(rows).containsAll(Arrays.asList("alice@mail.example", "bob", "Carl")));
      Phone.press("Back");
      Phone.await(MMail.getMainChoiceScreen());
   }
   
   @Test
   public void newEntryIsStoredUnlessBothTextsAreEmpty() throws Exception {
      int row = add("Dora", "dora@mail.example");
      assertTrue(row >= 0);
      // entries holds triples, so the record id of row r sits at 3 * r. The record keeps the name
      // at index 1 and the address at index 2.
      String[] stored = (String[]) DataStore.readRecord(Integer.parseInt((String) ContactListScreen.entries.elementAt(3 * row)));
      assertEquals("Dora dora@mail.example", stored[1] + " " + stored[2]);
      int size = ContactListScreen.entries.size();
      add("", "");
      // With both texts empty, nothing joins entries.
      assertEquals(size, ContactListScreen.entries.size());
   }
   
   @Test
   public void entryIsShownReadOnlyAndEditedInPlace() throws Exception {
      int row = add("Emil", "emil@mail.example");
      String id = (String) ContactListScreen.entries.elementAt(3 * row);
      Phone.select(row, LoginForm.class);
      // Without a parent screen, selecting a row opens the read-only form.
      assertEquals("Emil emil@mail.example\n", Phone.text());
      Phone.press("Back", ContactListScreen.class);
      ContactListScreen list = (ContactListScreen) Phone.current();
      Phone.onEventThread(() -> list.setSelectedIndex(row, true));
      Phone.press("Edit", LoginForm.class);
      Phone.fill("Emil", "emil@home.example");
      Phone.press("Save", ContactListScreen.class);
      assertEquals("emil@home.example", ((String[]) DataStore.readRecord(Integer.parseInt(id)))[2]);
      // The name is unchanged, so after sorting the entry keeps both its row and its record id.
      assertEquals(id, ContactListScreen.entries.elementAt(3 * row));
   }
   
   @Test
   public void editorTakesAnAddressFromTheBookAndAddsTypedOnes() throws Exception {
      int row = add("Finn", "finn@mail.example");
      Phone.messages(0, Phone.account("Book", "bella", "pw"));
      Phone.select(0, EntryListScreen.class);
      // Row 2 of the editor opens a text box, and its command opens the book with the editor as
      // parent.
      Phone.select(2, TextBox.class);
      Phone.press("From address book", ContactListScreen.class);
      Phone.select(row, EntryListScreen.class);
      // Choosing a book entry returns to the editor with that address added, shown here in row 3.
      assertEquals("finn@mail.example", Phone.rows()[3]);
      
      Phone.select(0, TextBox.class);
      Phone.type("gina@mail.example");
      Phone.press("Add to address book", LoginForm.class);
      assertEquals("Info \nAddress: gina@mail.example\n", Phone.text());
      Phone.fill("Gina", "gina@mail.example");
      // Saving from the editor returns to it, and the shared book list gains the new name.
      Phone.press("Save", EntryListScreen.class);
      assertTrue(Arrays.asList(Phone.rows(MMail.addressBook)).contains("Gina"));
      Phone.press("Back", MessageListScreen.class);
   }
}
