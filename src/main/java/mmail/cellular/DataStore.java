package mmail.cellular;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Warstwa zapisu i odczytu wiadomości, potoków, wpisów adresowych i ustawień
 * w bazie rekordów oraz wczytywania tłumaczeń i ikon.
 */
public class DataStore
{
  /** Nazwa bazy rekordów. */
  private static final String RS_NAME = "MMAIL_RS_2.1";

  /** Typy rekordów zapisywane na początku każdego rekordu. */
  private static final int TYPE_STRING = 0;
  private static final int TYPE_SUMMARY = 1;
  private static final int TYPE_SENT = 2;
  private static final int TYPE_DRAFTS = 3;
  private static final int TYPE_INBOX = 4;
  private static final int TYPE_THREAD = 6;

  /** Otwarta baza danych. */
  private static RecordStore store = null;
  /** Tabela ikon. */
  private static Image[] icons = new Image[10];
  /** Tabela tłumaczeń bieżącego pliku językowego. */
  private static Hashtable strings = null;

  static
  {
    // Creating an instance opens the store and seeds records 1 to 5, so the readRecord calls below
    // always have a store to read from. Record 4 holds the language code, which is seeded as "en".
    // Any other value leaves the translation table null.
    new DataStore();

    // wczytanie języka zapisanego w rekordzie 4
    if( ((String)readRecord(4)).equals("en") ) loadLanguage("en");
    else if( ((String)readRecord(4)).equals("pl") ) loadLanguage("pl");
    else if( ((String)readRecord(4)).equals("de") ) loadLanguage("de");
  }

  /**
   * Czyszczenie bazy rekordów. Zachowuje zawartość rekordu 1.
   * @return prawda w przypadku powodzenia.
   */
  public static boolean resetStore()
  {
    try
    {
      // Record 1 is read before the store is deleted so that its contents can be written back into
      // the recreated store.
      Object platformInfo = readRecord(1);

      if( store != null ) store.closeRecordStore();

      RecordStore.deleteRecordStore(RS_NAME);
      store = null;
      // The recreated store is seeded with records 1 to 5 again. Record 1 is then overwritten with
      // the value saved above.
      new DataStore();

      writeRecord(TYPE_STRING, 1, platformInfo);

      return true;
    }
    catch( Exception e )
    {
      System.out.println("Datastore::Clearing storage:" + e);
      return false;
    }
  }

  /**
   * Połączenie z istniejącą bazą danych lub jej utworzenie, sprawdzenie
   * istnienia rekordów 1-5 i zapisanie wartości początkowych brakujących rekordów.
   */
  public DataStore()
  {
    // połączenie z istniejącą lub czystą bazą danych
    try
    {
      // The store stays open and shared between calls. This only opens it when no open store is
      // held.
      if( store == null ) store = RecordStore.openRecordStore(RS_NAME, true);
    }
    catch( RecordStoreException rse )
    {
      // próba odtworzenia bazy od nowa
      System.out.println("Exception during initializing DataStore");

      try
      {
        // If opening fails, the store is deleted and created again, which loses all records.
        RecordStore.deleteRecordStore(RS_NAME);
        store = RecordStore.openRecordStore(RS_NAME, true);
      }
      catch( Exception rse2 )
      {
        System.out.println("Total record store error");
      }
    }

    // inicjowanie rekordów o numerach 1-5
    for( int i = 1; i < 6; i++ )
    {
      try
      {
        // A record that cannot be read is treated as missing and is created below.
        store.getRecord(i);
      }
      catch( RecordStoreException rse )
      {
        // brak rekordu, utworzenie go z wartością początkową
        try
        {
          ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
          DataOutputStream dataOut = new DataOutputStream(byteStream);

          // An empty record is added first and then filled with setRecord. This relies on the
          // store handing out ids in order, so on an empty store the loop creates ids 1 to 5.
          // Record 2 stays empty, so readRecord returns "" for it until something else is written
          // there.
          store.addRecord(null, 0, 0);

          // Each seeded value uses the TYPE_STRING layout of an int type followed by a UTF text,
          // so readRecord returns it as a String.
          if( i == 3 )
          {
            dataOut.writeInt(0);
            dataOut.writeUTF("500");
            store.setRecord(3, byteStream.toByteArray(),0, byteStream.size());
          }
          else if( i == 4 )
          {
            dataOut.writeInt(0);
            dataOut.writeUTF("en");
            store.setRecord(4, byteStream.toByteArray(),0, byteStream.size());
          }
          else if( i == 5 )
          {
            dataOut.writeInt(0);
            dataOut.writeUTF("0");
            store.setRecord(5, byteStream.toByteArray(),0, byteStream.size());
          }
          else if( i == 1 )
          {
            dataOut.writeInt(0);
            // Record 1 holds the platform property and the creation time, joined by "##".
            dataOut.writeUTF("##" + System.getProperty("microedition.platform") + "##" + System.currentTimeMillis());
            store.setRecord(1, byteStream.toByteArray(), 0, byteStream.size());
          }
        }
        catch( Exception e )
        {
          System.out.println("DataStore init::" + e);
        }
      }
    }
  }

  /**
   * Odczytuje całą bazę danych: wpisy adresowe, potoki i wiadomości,
   * rozdziela je do folderów i sortuje.
   */
  public static void loadRecords()
  {
    long uptime = new Date().getTime();
    Hashtable inbox = new Hashtable();
    Hashtable drafts = new Hashtable();
    Hashtable sent = new Hashtable();

    Vector recordSum = new Vector();

    try
    {
      DataInputStream dataIn = null;
      ByteArrayInputStream byteStream = null;

      RecordEnumeration renum = store.enumerateRecords(null, null, false);

      while( renum.hasNextElement() )
      {
        int currentRecord = renum.nextRecordId();
        // Record ids start at 1, so lower ids are skipped.
        if( currentRecord < 1 ) continue;

        byte[] rd = store.getRecord(currentRecord);

        if( rd == null ) continue;

        byteStream = new ByteArrayInputStream(rd);
        dataIn = new DataInputStream(byteStream);

        int recordType = dataIn.readInt();

        // Address entries are collected flat in groups of three: the record id, then two texts.
        // sortEntriesByName and ContactListScreen.entries rely on this stride.
        if( recordType == TYPE_SUMMARY )
        {
          recordSum.addElement(Integer.toString(currentRecord));
          recordSum.addElement(dataIn.readUTF());
          recordSum.addElement(dataIn.readUTF());
        }
        if( recordType == TYPE_THREAD )
        {
          Contact mt = new Contact();
          mt.id = currentRecord;
          mt.name = dataIn.readUTF();
          mt.senderAddress = dataIn.readUTF();
          mt.login = dataIn.readUTF();
          mt.password = dataIn.readUTF();
          mt.server = dataIn.readUTF();
          mt.appendText = dataIn.readUTF();
          mt.lastMessageId = Integer.parseInt(dataIn.readUTF());

          // Every thread record is placed in all three folders, so messages of any type can attach
          // to it. If messages were read before their thread record, the placeholder thread is
          // replaced by a filled copy that keeps the messages already collected.
          for( int i = 0; i < 3; i++ )
          {
            Hashtable himt = null;

            if(i == 0) himt = inbox;
            if(i == 1) himt = drafts;
            if(i == 2) himt = sent;

            if(himt.containsKey(new Long(mt.id)) == true) // istnieje już obiekt potoku
            {
              Contact ret = (Contact)himt.get(new Long(mt.id));

              Contact real = Contact.copy(mt);

              real.emails = ret.emails;

              himt.put(new Long(mt.id), real);
            }
            else // brak obiektu potoku, dodaj
            {
              Contact real = Contact.copy(mt);
              real.emails = new Vector();
              himt.put(new Long(mt.id), real);
            }
          }
        }
        if( recordType == TYPE_INBOX || recordType == TYPE_SENT || recordType == TYPE_DRAFTS )
        {
          // For message records, the thread id follows the type int directly. deleteRecord reads
          // it in the same position.
          int threadRecordId = dataIn.readInt();

          MailItem email = new MailItem();
          email = readEmailFields(email, dataIn, currentRecord, false);

          email.messageType = recordType;
          email.threadId = threadRecordId;

          Hashtable currentHt = null;
          if( email.messageType == TYPE_INBOX ) currentHt = inbox;
          if( email.messageType == TYPE_DRAFTS ) currentHt = drafts;
          if( email.messageType == TYPE_SENT )  currentHt = sent;

          // sprawdź, czy potok już istnieje
          if( currentHt.containsKey(new Long(email.threadId)) == true )
          { // istnieje potok, dodaj wiadomość
            Contact mt = (Contact)currentHt.get(new Long(email.threadId));

            mt.emails.addElement(email);
          }
          else // utworzenie nowego potoku
          {
            // dla każdego folderu
            for( int i = 0; i < 3; i++ )
            {
              Contact mt = new Contact();
              mt.emails = new Vector();
              mt.id = email.threadId;

              if( i == 0 ) inbox.put(new Long(email.threadId), mt);
              else if( i == 1 ) drafts.put(new Long(email.threadId), mt);
              else sent.put(new Long(email.threadId), mt);
            }

            // dodanie wiadomości do potoku w jej folderze
            Contact mt = (Contact)currentHt.get(new Long(email.threadId));
            mt.emails.addElement(email);
          }
        }
      }
    }
    catch( Exception e )
    {
      System.out.println("getRecords()::" + e);
      MMail.display(e.toString(), MMail.getAlertError(), MMail.getMainChoiceScreen());
    }

    Runtime.getRuntime().gc();
    Thread.yield();

    // Sorting happens before the vector is published, so ContactListScreen.entries is ordered
    // alphabetically.
    sortEntriesByName(recordSum);
    ContactListScreen.entries = recordSum;

//    inbox
    MMail.inbox.threads = new Vector();
    Enumeration he = inbox.elements();

    while( he.hasMoreElements() ) MMail.inbox.threads.addElement(he.nextElement());
//    drafts
    MMail.drafts.threads = new Vector();
    Enumeration drafts_enum = drafts.elements();

    while( drafts_enum.hasMoreElements() ) MMail.drafts.threads.addElement(drafts_enum.nextElement());
//    sent
    MMail.sent.threads = new Vector();
    Enumeration sent_enum = sent.elements();

    while( sent_enum.hasMoreElements() ) MMail.sent.threads.addElement(sent_enum.nextElement());

//    sortowanie wiadomości w potokach
    for( int k = 0; k < 3; k++ )
    {
      Enumeration fe = null;

      if( k == 0 ) fe = MMail.inbox.threads.elements();
      else if( k == 1 ) fe = MMail.drafts.threads.elements();
      else if( k == 2 ) fe = MMail.sent.threads.elements();

      while( fe.hasMoreElements() )
      {
        Vector vec = ((Contact)fe.nextElement()).emails;

        sortEmailsByDate(vec);
      }
    }

    uptime = new Date().getTime() - uptime;
    System.out.println("getRecords=" + uptime);

    Runtime.getRuntime().gc();
    Thread.yield();
  }

  /**
   * Ogólna funkcja odczytu rekordu.
   * @param recordId id rekordu
   * @return String dla rekordu tekstowego, String[] (id, dwa teksty) dla wpisu
   *         adresowego, Contact dla potoku; w pozostałych przypadkach treść
   *         rekordu jako String lub pusty ciąg.
   */
  public static Object readRecord(int recordId)
  {
    ByteArrayInputStream byteStream = null;
    DataInputStream dataIn = null;
    byte [] rd = null;

    try
    {
      rd = store.getRecord(recordId);

      if(rd != null)
      {
        byteStream = new ByteArrayInputStream(rd);
        dataIn = new DataInputStream(byteStream);

        int type = dataIn.readInt();

        if(type == TYPE_STRING)
        {
          return dataIn.readUTF();
        }
        else if(type == TYPE_SUMMARY)
        {
          String[] result = new String[3];

          result[0] = Integer.toString(recordId);
          result[1] = dataIn.readUTF();
          result[2] = dataIn.readUTF();

          return result;
        }
        else if(type == TYPE_THREAD)
        {
          Contact tmp = new Contact();
          tmp.id = recordId;
          tmp.name = dataIn.readUTF();
          tmp.senderAddress = dataIn.readUTF();
          tmp.login = dataIn.readUTF();
          tmp.password = dataIn.readUTF();
          tmp.server = dataIn.readUTF();
          tmp.appendText = dataIn.readUTF();
          tmp.lastMessageId = Integer.parseInt(dataIn.readUTF());

          return tmp;
        }
      }
    }
    catch( Exception e )
    {
      System.out.println("Exception during getting record:" + e + "  " + recordId );
      MMail.display(e.toString(), MMail.getAlertError(), MMail.getMainChoiceScreen());
    }

    // A record whose type is not handled, or that failed to parse, is returned as its raw bytes
    // decoded as a String.
    if( rd != null && rd.length != 0 ) return new String(rd);

    // A missing or empty record gives "", never null. isFirstRun relies on this.
    return ""; // brak rekordu, zwracany jest pusty ciąg
  }

  /**
   * Zapis danych do istniejącego rekordu.
   * @param newType typ rekordu: TYPE_STRING, TYPE_SUMMARY lub TYPE_THREAD
   * @param recordId id rekordu.
   * @param data String, String[] lub Contact zależnie od typu
   */
  public static void writeRecord(int newType, int recordId, Object data)
  {
    // A null value is stored as "" only for TYPE_STRING. For the other types, null means nothing
    // is written.
    if(data == null && newType == 0)
    {
      data = "";
    }
    else if(data == null)
    {
      return;
    }

    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream dataOut = new DataOutputStream(byteStream);

    try
    {
      if(newType == TYPE_STRING)
      {
        dataOut.writeInt(TYPE_STRING);
        dataOut.writeUTF((String)data);

        store.setRecord(recordId, byteStream.toByteArray(),0, byteStream.size());
      }
      else if(newType == TYPE_SUMMARY)
      {
        // An address entry with both texts empty is not written.
        if(((String[])data)[0].length() == 0 && ((String[])data)[1].length() == 0) return;

        dataOut.writeInt(TYPE_SUMMARY);
        dataOut.writeUTF(((String[])data)[0]);
        dataOut.writeUTF(((String[])data)[1]);

        store.setRecord(recordId, byteStream.toByteArray(),0, byteStream.size());
      }
      else if( newType == TYPE_THREAD )
      {
        Contact tmp = (Contact)data;
        dataOut.writeInt(TYPE_THREAD);
        dataOut.writeUTF(tmp.name);
        dataOut.writeUTF(tmp.senderAddress);
        dataOut.writeUTF(tmp.login);
        dataOut.writeUTF(tmp.password);
        dataOut.writeUTF(tmp.server);
        dataOut.writeUTF(tmp.appendText);
        dataOut.writeUTF(Integer.toString(tmp.lastMessageId));

        store.setRecord(recordId, byteStream.toByteArray(),0, byteStream.size());
      }

    }
    catch( Exception e )
    {
      System.out.println("Exception during setting record:" + e);
      MMail.display(e.toString(), MMail.getAlertError(), MMail.getMainChoiceScreen());
    }
  }

  /**
   * Dodanie nowego rekordu.
   * @param newType typ rekordu: TYPE_SUMMARY lub TYPE_THREAD
   * @param data String[] dla TYPE_SUMMARY, Contact dla TYPE_THREAD
   * @return id nowego rekordu, -1 w przypadku błędu lub pustych danych,
   *         -2 dla nieobsługiwanego typu
   */
  public static int addRecord(int newType, Object data)
  {
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream dataOut = new DataOutputStream(byteStream);

    try
    {
      if(newType == TYPE_SUMMARY)
      {
        // The same rule as in writeRecord applies here: an entry with both texts empty is rejected
        // with -1. A new entry is also appended to ContactListScreen.entries as a triple, without
        // resorting it.
        if(((String[])data)[0].length() == 0 && ((String[])data)[1].length() == 0) return -1;

        dataOut.writeInt(TYPE_SUMMARY);
        dataOut.writeUTF(((String[])data)[0]);
        dataOut.writeUTF(((String[])data)[1]);

        int rid = store.addRecord(byteStream.toByteArray(), 0, byteStream.size());

        ContactListScreen.entries.addElement(Integer.toString(rid));
        ContactListScreen.entries.addElement(((String[])data)[0]);
        ContactListScreen.entries.addElement(((String[])data)[1]);

        return rid;
      }
      else if( newType == TYPE_THREAD )
      {
        Contact tmp = (Contact)data;
        dataOut.writeInt(TYPE_THREAD);
        dataOut.writeUTF(tmp.name);
        dataOut.writeUTF(tmp.senderAddress);
        dataOut.writeUTF(tmp.login);
        dataOut.writeUTF(tmp.password);
        dataOut.writeUTF(tmp.server);
        dataOut.writeUTF(tmp.appendText);
        dataOut.writeUTF(Integer.toString(tmp.lastMessageId));

        int rid = store.addRecord(byteStream.toByteArray(), 0, byteStream.size());

        return rid;
      }
      // TYPE_STRING and the message types are not added through this method. They return -2.
      return -2; // inny typ
    }
    catch( Exception e )
    {
      System.out.println("Exception during adding record:" + e);
      MMail.display(e.toString(), MMail.getAlertError(), MMail.getMainChoiceScreen());

      return -1;
    }
  }

  /**
   * Zapisz wiadomość.
   * @param messageType typ wiadomości: TYPE_INBOX, TYPE_SENT lub TYPE_DRAFTS
   * @param threadID id potoku
   * @param email wiadomość; id równe 0 oznacza nowy rekord
   * @return id rekordu wiadomości lub -1 w przypadku błędu
   */
  public static int saveEmail(int messageType, int threadID, MailItem email)
  {
    return saveEmail(messageType, threadID, email, false);
  }

  /**
   * Zapisz wiadomość i zaktualizuj jej kopię w potoku folderu.
   * @param messageType typ wiadomości: TYPE_INBOX, TYPE_SENT lub TYPE_DRAFTS
   * @param threadID id potoku
   * @param email wiadomość; id równe 0 oznacza nowy rekord
   * @param retry prawda przy ponownej próbie zapisu bez treści po zapełnieniu bazy
   * @return id rekordu wiadomości lub -1 w przypadku błędu
   */
  private static int saveEmail(int messageType, int threadID, MailItem email, boolean retry)
  {
    int id = 0;
    int oldId = -1;

    try
    {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream dataOut = new DataOutputStream(byteStream);

      // The field order written here must match readEmail and readEmailFields exactly: type,
      // thread id, sender, partial, read, date, three counts, the address lists, number, subject,
      // length, state, and body.
      dataOut.writeInt(messageType);
      dataOut.writeInt(threadID);

      dataOut.writeUTF(email.from);
      dataOut.writeBoolean(email.truncated);
      dataOut.writeBoolean(email.read);

      // A message without a date is stored with the current time, but the Email object itself
      // keeps a null date.
      if(email.date == null) dataOut.writeLong(new Date().getTime());
      else dataOut.writeLong(email.date.longValue());

      // liczby adresatów
      dataOut.writeByte((byte)email.toAddresses.size());
      dataOut.writeByte((byte)email.ccAddresses.size());
      dataOut.writeByte((byte)email.bccAddresses.size());

      writeStrings(dataOut, email.toAddresses);
      writeStrings(dataOut, email.ccAddresses);
      writeStrings(dataOut, email.bccAddresses);

      dataOut.writeInt(email.emailId);
      dataOut.writeUTF(email.subject);
      dataOut.writeInt(email.origSize);
      // A null state is stored as "H".
      if( email.attachments == null ) dataOut.writeUTF("H");
      else dataOut.writeUTF(email.attachments);
      dataOut.writeUTF(email.text);

      // A record id of 0 means the message has not been stored yet, so a new record is added.
      // Otherwise the existing record is overwritten.
      if(email.storageId == 0)
      {
        id = store.addRecord(byteStream.toByteArray(), 0, byteStream.size());
        return id;
      }

      store.setRecord(email.storageId, byteStream.toByteArray(),0, byteStream.size());
      return email.storageId;
    }
    catch( RecordStoreFullException e )
    {
      System.out.println("Exception during saving email - full rs::" + e);

      // ponowny zapis jako nowy rekord bez treści, który zastępuje stary rekord
      if( !retry && email.storageId != 0 )
      {
        oldId = email.storageId;

        email.storageId = 0;
        email.text = "";
        email.truncated = true;
        email.attachments = null;

        id = saveEmail(messageType, threadID, email, true);
        if( id != -1 )
        {
          email.storageId = id;
          deleteRecord(oldId);
        }
      }

      MMail.display(getText(75), MMail.getAlertInfoForever(), MMail.getMainChoiceScreen());

      return id > 0 ? id : -1;
    }
    catch( Exception e )
    {
      System.out.println("Exception during saving email::" + e);
      MMail.display(e.toString(), MMail.getAlertInfoForever(), MMail.getMainChoiceScreen());

      return -1;
    }
    finally
    {
      // aktualizacja kopii wiadomości w potoku folderu
      MailListScreen temp_folder = null;

      if(TYPE_INBOX == messageType) temp_folder = MMail.inbox;
      else if(TYPE_DRAFTS == messageType) temp_folder = MMail.drafts;
      else if(TYPE_SENT == messageType) temp_folder = MMail.sent;

      Contact tmt2 = null;

      // The loop stops at the thread with the given id. If none matches, tmt2 is left at the last
      // thread, or stays null when the folder has no threads.
      Enumeration threads_enum_all = temp_folder.threads.elements();

      while(threads_enum_all.hasMoreElements())
      {
        tmt2 = (Contact)threads_enum_all.nextElement();

        if(tmt2.id == threadID) break;
      }

      // kopia bez treści; id równe 0 oznacza nową wiadomość na początku potoku
      MailItem new_email = new MailItem();

      MailItem.copyInto(email, new_email);
      new_email.text = null;

      // If the message already had a record, its copy replaces the old entry, and an entry with
      // oldId is removed. A newly added message is inserted at the front of the thread, using the
      // id returned by addRecord; a message that could not be added is left out.
      if(new_email.storageId != 0)
      {
        for(int i = 0; i < tmt2.emails.size(); i++)
        {
          MailItem elem = (MailItem)tmt2.emails.elementAt(i);

          if(oldId != -1 && elem.storageId == oldId)
          {
            tmt2.emails.removeElementAt(i);
          }
          else if(elem.storageId == email.storageId)
          {
            tmt2.emails.setElementAt(new_email, i);
          }
        }
      }
      else if(id > 0)
      {
        new_email.storageId = id;
        tmt2.emails.insertElementAt(new_email, 0);
      }
    }
  }

	/**
	 * Zapisuje kolejne ciągi z wektora.
	 */
	private static void writeStrings(DataOutputStream dataOut, Vector v) throws Exception
	{
  	  Enumeration strgs = v.elements();

  	  while(strgs.hasMoreElements())
  	  {
  		  dataOut.writeUTF((String)strgs.nextElement());
  	  }
	}

  /**
   * Odczytuje wiadomość o podanym id rekordu.
   * @param recordId id rekordu
   * @param full prawda, gdy mają zostać odczytane również adresaci i treść
   * @return wiadomość lub null, gdy rekord nie jest wiadomością
   */
  public static MailItem readEmail(int recordId, boolean full)
  {
    MailItem email = new MailItem();

    try
    {
      ByteArrayInputStream byteStream = null;
      DataInputStream dataIn = null;

      byte[] rec = null;

      rec = store.getRecord(recordId);

      if(rec != null)
      {
        byteStream = new ByteArrayInputStream(rec);
        dataIn = new DataInputStream(byteStream);

        email.messageType = dataIn.readInt();

        // Records of other types return null. A failure while reading returns a partly filled
        // Email, not null.
        if( !(email.messageType == TYPE_INBOX || email.messageType == TYPE_DRAFTS || email.messageType == TYPE_SENT) ) return null; // rekord nie jest wiadomością

        email.threadId = dataIn.readInt();

        return readEmailFields(email, dataIn, recordId, full);
      }
    }
    catch( Exception e )
    {
      System.out.println("Exception during reading email::" + e);

      MMail.display(e.toString(), MMail.getAlertError(), MMail.getMainChoiceScreen());
    }

    return email;
  }

  /**
   * Widok zapisanej wiadomości, wracający do bieżącego widoku jej folderu.
   * @param recordId id rekordu
   * @param messageType typ wiadomości: TYPE_DRAFTS, TYPE_INBOX lub TYPE_SENT
   */
  public static Displayable readEmail(int recordId, int messageType)
  {
    MailListScreen folder = messageType == TYPE_INBOX ? MMail.inbox : messageType == TYPE_DRAFTS ? MMail.drafts : MMail.sent;

    return new MessageViewScreen(recordId, folder.currentForm, folder.currentForm.contact);
  }

	/**
	 * Odczytuje pola wiadomości ze strumienia rekordu.
	 */
	private static MailItem readEmailFields(MailItem email, DataInputStream dataIn, int recordId, boolean full) throws Exception
	{
    email.storageId = recordId;
    email.from = dataIn.readUTF();
    email.truncated = dataIn.readBoolean();
    email.read = dataIn.readBoolean();
    email.date = new Long(dataIn.readLong());

    // When full is false, reading stops after the date. The counts, addresses, subject, state and
    // body are left as they are in the Email object.
    if(full == true)
    {
      byte te = dataIn.readByte();
      byte cc = dataIn.readByte();
      byte bcc = dataIn.readByte();

      for(int i = 0; i < te; i++) email.toAddresses.addElement(dataIn.readUTF());
      for(int i = 0; i < cc; i++) email.ccAddresses.addElement(dataIn.readUTF());
      for(int i = 0; i < bcc; i++) email.bccAddresses.addElement(dataIn.readUTF());

      email.emailId = dataIn.readInt();
      email.subject = dataIn.readUTF();
      email.origSize = dataIn.readInt();
      email.attachments = dataIn.readUTF();
      email.text = dataIn.readUTF();
    }

	  return email;
	}

  /**
   * Tekst z liczbą nieprzeczytanych i wszystkich wiadomości.
   * @param tabWidth nieużywany
   * @param current nieużywany
   * @param allEmails wiadomości
   * @return tekst w postaci " nieprzeczytane/wszystkie"
   */
  public static String formatUnreadCount(int tabWidth, int current, Vector allEmails)
  {
    int unread = 0;
    int all = 0;

    for(int i = 0; i < allEmails.size(); i++)
    {
      MailItem mail = (MailItem)allEmails.elementAt(i);

      if(!mail.read) unread ++;
      all ++;
    }

    return  " " + unread + "/" + all;
  }

  /**
   * Sortowanie wiadomości od najnowszej.
   */
  public static void sortEmailsByDate(Vector vec)
  {
    if(vec.size() == 0) return;

    boolean changed = true;

    while(changed)
    {
      changed = false;
      for(int i = 0; i < (vec.size() - 1); i++)
      {
        long nextDate = ((MailItem)vec.elementAt(i + 1)).date.longValue();
        long currentDate = ((MailItem)vec.elementAt(i)).date.longValue();

        if(nextDate > currentDate)
        {
          // Inserting the next element at i and then removing it from i + 2 swaps the two
          // neighbours. The loop repeats until a whole pass makes no swap.
          vec.insertElementAt(vec.elementAt(i + 1), i);
          vec.removeElementAt(i + 2);

          changed = true;
        }
      }
    }
  }

  /**
   * Sortowanie wpisów adresowych alfabetycznie, bez rozróżniania wielkości liter.
   * Porównywany jest pierwszy tekst wpisu, a gdy jest pusty - drugi.
   */
  public static void sortEntriesByName(Vector vec)
  {
    boolean changed = true;

    while(changed)
    {
      changed = false;
      // Entries take three elements each, so entry i starts at 3 * i. Index 3 * i + 4 is the first
      // text of the following entry. With fewer than two entries, the loop does not run.
      for(int i = 0; i < (vec.size() / 3) - 1; i++)
      { // każdy wpis zajmuje 3 elementy: id i dwa teksty
        String second = "";
        String first = "";

        if(((String)vec.elementAt(3 * i + 4)).length() == 0)
        {
          second = (String)vec.elementAt(3 * i + 5);
        }
        else
        {
          second = (String)vec.elementAt(3 * i + 4);
        }

        if(((String)vec.elementAt(3 * i + 1)).length() == 0)
        {
          first = (String)vec.elementAt(3 * i + 2);
        }
        else
        {
          first = (String)vec.elementAt(3 * i + 1);
        }


        if(second.toUpperCase().compareTo(first.toUpperCase()) < 0)
        {
          // Each insert shifts the later elements by one. This is why the following entry is read
          // from 3 * i + 3, then 3 * i + 5, then 3 * i + 7. After the three inserts, its old copy
          // starts at 3 * i + 6, and removing that index three times deletes it.
          vec.insertElementAt((String)vec.elementAt(3 * i + 3), 3 * i);
          vec.insertElementAt((String)vec.elementAt(3 * i + 5), 3 * i + 1);
          vec.insertElementAt((String)vec.elementAt(3 * i + 7), 3 * i + 2);

          vec.removeElementAt(3 * i + 6);
          vec.removeElementAt(3 * i + 6);
          vec.removeElementAt(3 * i + 6);

          changed = true;
        }
      }
    }
  }

  /**
   * Usuwa wiadomość o podanym id rekordu.
   * @param recordId id rekordu
   * @param messageType typ wiadomości: TYPE_DRAFTS, TYPE_INBOX lub TYPE_SENT
   * @return nowy widok folderu
   */
  public static MessageListScreen deleteEmail(int recordId, int messageType)
  {
    MailListScreen folder = null;

    if( messageType == TYPE_INBOX )
    {
      folder = MMail.inbox;
    }
    else if( messageType == TYPE_DRAFTS )
    {
      folder = MMail.drafts;
    }
    else if( messageType == TYPE_SENT )
    {
      folder = MMail.sent;
    }

    // The message is removed from the folder's current view before its record is deleted. The view
    // is then rebuilt.
    for( int i = 0; i < folder.currentForm.messages.size(); i++ )
    {
      if( ((MailItem)folder.currentForm.messages.elementAt(i)).storageId == recordId )
      {
        folder.currentForm.messages.removeElementAt(i);
      }
    }

    DataStore.deleteRecord(recordId);

    return folder.rebuildCurrentForm(false);
  }

  /**
   * Usuwa rekord o podanym id; dla potoku usuwa również jego wiadomości.
   * @param recordId id rekordu
   */
  public static void deleteRecord(int recordId)
  {
    try
    {
      Object temp = readRecord(recordId);

      // Deleting a thread also deletes every message record whose stored thread id matches it.
      if(temp instanceof Contact )
      {
        Contact wt = (Contact)temp;

        RecordEnumeration re = null;

            re = store.enumerateRecords(null, null, false);

            while (re.hasNextElement())
            {
              int id = re.nextRecordId();

              if(id < 1) continue;

              byte[] rrec = store.getRecord(id);

              if(rrec == null) continue;

              ByteArrayInputStream tgrstr = new ByteArrayInputStream(rrec);
              DataInputStream tger = new DataInputStream(tgrstr);

              int type = tger.readInt();

              // Only message records carry a thread id after the type, so records of other types
              // are skipped before the second int is read.
              if(type != TYPE_SENT && type != TYPE_INBOX && type != TYPE_DRAFTS) continue;

              int tid = tger.readInt();

              if(tid == wt.id)
              {
                store.deleteRecord(id);
              }
            }
      }

      store.deleteRecord(recordId);
      // The store is closed and reopened after every deletion.
      reopenStore();
    }
    catch( RecordStoreException rse )
    {
      System.out.println("RecordStoreException during deleting:" + rse);
      MMail.display(rse.toString(), MMail.getAlertError(), MMail.getMainChoiceScreen());
    }
    catch( Exception e )
    {
      System.out.println("Deleting record:" + e);
      MMail.display(e.toString(), MMail.getAlertError(), MMail.getMainChoiceScreen());
    }

    Runtime.getRuntime().gc();
    Thread.yield();
  }

  /**
   * Sprawdzenie, czy aplikacja uruchomiona jest po raz pierwszy.
   * @return false, gdy rekord 2 zawiera "N", w przeciwnym razie true
   */
  public static boolean isFirstRun()
  {
    Object temp = readRecord(2);

    if(temp.equals("N")) return false;
    return true;
  }

  /**
   * Zwraca ikonę wyciętą z pliku /res/all7.png.
   * @param iconIndex index ikony (1-10)
   */
  public static Image getIcon(int iconIndex)
  {
    // Icons are cached in reverse order: index 10 goes to slot 0, and index 1 goes to slot 9.
    // Indexes outside 1 to 10 fall outside the table.
    if(icons[10 - iconIndex] == null)
    {
      try
      {
        Image cons = Image.createImage("/res/all7.png");

        Image tmp = Image.createImage(14, 13);
        // The icons are stacked vertically in the file, 13 pixels apart, so the sheet is shifted
        // up by the slot times 13. Slot 9 is drawn at -117.
        tmp.getGraphics().drawImage(cons, 0,(-(10 - iconIndex) * 13) , Graphics.LEFT | Graphics.TOP);
        // A copy is made from the drawn image, and that copy is the one cached. If loading fails,
        // the slot stays null and null is returned.
        icons[10 - iconIndex] = Image.createImage(tmp);
      }
      catch( Exception e ) {}
    }

    return icons[10 - iconIndex];
  }

  /**
   * Wczytuje plik językowy z wierszami w postaci numer=tekst.
   * @param lang prefiks nazwy pliku
   */
  public static void loadLanguage(String lang)
  {
    DataInputStream tryis = new DataInputStream(MMail.getAlertError().getClass().getResourceAsStream("/res/" + lang + ".lang"));
    strings = new Hashtable();

    int key = 0;
    int multiplier = 1; // większy od zera podczas odczytu numeru klucza
    StringBuffer tmp = new StringBuffer();

    while (true)
    {
      try
      {
        while (true)
        {
          int currentKey = tryis.read();

          // A line end stores the text under the parsed number and resets both the number and the
          // text. For the same key, only the first value is kept. With CRLF endings, the "\n"
          // stores key 0 with an empty text, if key 0 is still free.
          if (currentKey =='\r')
          {
            if(!strings.containsKey(new Integer(key))) strings.put(new Integer(key), tmp.toString());

            multiplier = 1;
            key = 0;
            tmp = new StringBuffer();
          }
          else if (currentKey =='\n')
          {
            if(!strings.containsKey(new Integer(key))) strings.put(new Integer(key), tmp.toString());

            multiplier = 1;
            key = 0;
            tmp = new StringBuffer();
          }
          else if (currentKey == '=' && multiplier > 0)
          {
            // After "=", every character up to the line end is treated as text, including further
            // "=" signs.
            multiplier = 0;
          }
          else if (currentKey == -1)
          {
            // At end of stream, the last line is stored even when it has no line end.
            if(!strings.containsKey(new Integer(key))) strings.put(new Integer(key), tmp.toString());

            try { tryis.close(); } catch (IOException e) {}
            return;
          }
          else if (multiplier > 0)
          {
            // The digits of the key are read before "=". For "75", the first digit gives 7 and the
            // second gives 7 * 10 + 5 = 75.
            key = key * 10 + (currentKey - '0');
            multiplier = multiplier * 10;
          }
          else
          {
            tmp.append((char)currentKey);
          }
        }
      }
      catch (IOException e) {}
    }
  }

  /**
   * Zwraca tłumaczenie o podanym numerze.
   * @param keyContent numer tekstu
   */
  public static String getText(int keyContent)
  {
    String tt = (String)strings.get(new Integer(keyContent));

    // Returns null for a number that is not in the file.
    return tt;
  }

  /**
   * Pobierz całkowitą ilość pamięci bazy rekordów.
   * @return ilość pamięci albo -1 w przypadku błędu
   */
  public static int getTotalMemory()
  {
    try
    {
      // The total is the space in use plus the space still available.
      return (store.getSize() + store.getSizeAvailable());
    }
    catch( Exception e )
    {
      System.out.println("getFullMemoryAmount()::" + e);

      return -1;
    }
  }

  /**
   * Pobierz ilość dostępnej pamięci.
   * @return ilość dostępnej pamięci albo -1 w przypadku błędu
   */
  public static int getFreeMemory()
  {
    try
    {
      // The store is reopened before the available space is read.
      reopenStore();

      return store.getSizeAvailable();
    }
    catch( Exception e )
    {
      System.out.println("getAvailableMemoryAmount()::" + e);

      return -1;
    }
  }

  /**
   * Zamyka i ponownie otwiera bazę rekordów.
   */
  private static void reopenStore() throws Exception
  {
    store.closeRecordStore();

    store = null;
    store = RecordStore.openRecordStore(RS_NAME, true);
  }
}
