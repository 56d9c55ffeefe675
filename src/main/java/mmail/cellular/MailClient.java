/*
 * Speaks a binary request/response protocol to a gateway over HTTP POST, framed with
 * DataOutputStream and DataInputStream. Each request starts with openConnection, which writes an
 * action character, the extra string and the token, and then action-specific fields. readResponse
 * then reads a common header of error code, error text, replacement token and expiry days before
 * each method reads its own payload. listItems returns the client itself as an Enumeration, so
 * hasMoreElements reads one item per call straight from the response stream. closeStream, which
 * can be called from another thread, marks the client closed and ends that stream.
 */
package mmail.cellular;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class MailClient implements Enumeration {

    String url;
    HttpConnection connection = null;
    DataOutputStream output = null;
    DataInputStream input = null;
    String token;
    String extra;
    /**
     * The list parameters are kept in fields so sendListRequest can resend the same request on
     * retries.
     */
    String folderId;
    String sortKey;
    String filter;
    int pageNumber;
    int pageSize;
    int startIndex;
    boolean withDetails;
    short itemCount;
    /**
     * Item read ahead by hasMoreElements and handed out by nextElement.
     */
    MailItem currentItem;
    short expiryDays;
    String errorCode;
    String errorText;
    /**
     * Once set, readResponse reads nothing, and listItems does not retry.
     */
    boolean closed = false;

    /**
     * Shared by all instances: each openConnection closes the previous connection, so at most one
     * stays open.
     */
    static HttpConnection lastConnection = null;

    public MailClient(String url, String token, String extra) {
        this.url = url;
        this.token = token;
        this.extra = extra;
    }

    public short getExpiryDays() {
        return expiryDays;
    }

    public String getToken() {
        return token;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorText() {
        return errorText;
    }

  private void writeString(String in) throws IOException {
    output.writeUTF(in);
  }

  /**
   * Keeps any code already set and appends each exception message on a new line.
   */
  private void recordError(Exception e) {
    if (errorCode == null) {
      // 54 is generic connection error
      errorCode = "54";
    }
    if (errorText == null) {
      errorText = e.getMessage();
    } else {
      errorText += "\n" + e.getMessage();
    }
  }

  void openConnection(char action) throws IOException {
    try {
      connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
      connection.setRequestMethod(HttpConnection.POST);

        // A missing token becomes the provisional "##" marker, to which the platform's default
        // User-Agent is appended before it is overwritten.
        if (token == null) {
            token = "##";
        }
        if (token.startsWith("##")) {
            String cn = connection.getRequestProperty("User-Agent");
            if (cn != null) {
                token += " " + cn;
            }
        }
        connection.setRequestProperty("User-Agent", "mmail/2.2.3");
        output = connection.openDataOutputStream();
        output.writeChar(action);
        writeString((extra != null ? extra : ""));
        writeString(token);
    } finally {
        try {
            if (lastConnection != null) {
                lastConnection.close();
            }
            lastConnection = connection;
        } catch (Exception e) {
        }
    }
  }

  /**
   * The header order here must match the server's reply; every response payload is read after it.
   */
  void readResponse() throws IOException {
    if (!closed) {
        input = connection.openDataInputStream();
        errorCode = input.readUTF();
        errorText = input.readUTF();
        // read token
        token = input.readUTF();
        expiryDays = input.readShort();
    }
  }

  public MailItem fetchItem(String accountPhone, String group, String email, int emailID, int preBuff, int totalBuff) {
    return requestItem(accountPhone, group, email, emailID, preBuff, totalBuff, false);
  }

  public String fetchAttachments(String accountPhone, String group, String email, int emailID) {
    MailItem item = requestItem(accountPhone, group, email, emailID, 0, -1, true);
    if (item == null) {
        return null;
    }
    return item.attachments;
  }

  /**
   * Action 'A' fetches attachments and 'C' fetches body text. End of stream returns null without
   * an error, while other failures record one and also return null.
   */
  public MailItem requestItem(String accountPhone, String group, String email, int emailID, int preBuff, int totalBuff, boolean attach) {
    try {
      if (attach) {
        openConnection('A');
      } else {
        openConnection('C');
      }
      writeString(accountPhone);
      writeString(group);
      writeString(email);
      output.writeInt(emailID);
      if (!attach) {
        // write pre/total buff if only body of email needed
        output.writeInt(preBuff);
        output.writeInt(totalBuff);
      }
      output.close();
      readResponse();
      MailItem item = new MailItem();
      if (attach) {
        item.attachments = input.readUTF();
      } else {
        item.text = input.readUTF();
        item.truncated = input.readBoolean();
      }
      item.emailId = emailID;
      return item;
    } catch (EOFException ie) {
      return null;
    } catch (Exception e) {
      recordError(e);
    } finally {
      try {
        if (input != null) {
          input.close();
        }
      } catch (Exception e) {
        // ignore
      }
    }
    return null;
  }

  /**
   * Sends one item with action 'S' and returns the server's success flag; any failure returns
   * false.
   */
  public boolean sendItem(MailItem item, String appendText, String accountPhone, String userEmail) {
    try {
      openConnection('S');
      writeString(accountPhone);
      writeString(userEmail);
      writeString(item.from);
      writeString(appendText);
      writeString(joinVector(item.toAddresses));
      writeString(joinVector(item.ccAddresses));
      writeString(joinVector(item.bccAddresses));
      writeString(item.subject);
      writeString(item.text);
      output.close();
      readResponse();
      boolean success = input.readBoolean();
      input.close();
      return success;
    } catch (EOFException ie) {
      return false;
    } catch (Exception e) {
      recordError(e);
    } finally {
      try {
        if (input != null) {
          input.close();
        }
      } catch (Exception e) {
        // ignore
      }
    }
    return false;
  }

  /**
   * Joins the elements with commas, so [a, b, c] gives "a,b,c" and an empty vector gives "".
   */
  String joinVector(Vector v) {
    String tmp = "";
    for (int i = 0; i < v.size(); i++) {
      tmp += v.elementAt(i);
      if (v.size() > i + 1) {
        tmp += ",";
      }
    }
    return tmp;
  }

  /**
   * Sends a list request and reads the item count; the items themselves are read lazily through
   * hasMoreElements.
   */
  public Enumeration listItems(String accountPhone, String group, String email, int index, boolean allItems, int minBuff, int maxBuff) throws IOException {
    folderId = accountPhone;
    sortKey = group;
    filter = email;
    pageNumber = index;
    startIndex = minBuff;
    pageSize = maxBuff;
    withDetails = allItems;
    try {
      sendListRequest();
    } catch (Exception ie) {
      // After closeStream there is no retry; otherwise it retries every 5 s, and an exception from
      // a retry propagates to the caller.
      if (!closed) {
        for (int i = 0; i < 5; i++) {
          // retry up to 5 times while the server answers with code 93
          if (input != null) {
            try {
              input.close();
            } catch (Exception e) {
            }
          }
          try {
            Thread.sleep(5000);
          } catch (Exception e) {
          }
          sendListRequest();
          if (!"93".equals(errorCode)) {
            break;
          }
        }
      }
    }
    // If the count cannot be read, itemCount keeps its previous value, 0 on a new client.
    try {
      itemCount = input.readShort();
    } catch (Exception e) {}

    return this;
  }

  /**
   * Each call reads one whole item, so it must be called exactly once before each nextElement; a
   * second call would skip an item.
   */
  public boolean hasMoreElements() {
    try {
      currentItem = new MailItem();
      currentItem.from = input.readUTF();
      currentItem.toAddresses.addElement(input.readUTF());
      String str = input.readUTF();
      if (!str.equals("")) {
          currentItem.ccAddresses.addElement(str);
      }
      String bCC = input.readUTF();
      if (!bCC.equals("")) {
          currentItem.bccAddresses.addElement(bCC);
      }
      currentItem.subject = input.readUTF();
      if (withDetails) {
        currentItem.text = input.readUTF();
        currentItem.truncated = input.readBoolean();
      } else {
        // Without details the body is left empty and marked truncated, so it can be fetched later.
        currentItem.truncated = true;
      }
      currentItem.date = new Long(input.readLong());
      currentItem.emailId = input.readInt();
      currentItem.origSize = input.readInt();
      return true;
    } catch (EOFException io) {
      currentItem = null;
      closeStream();
      return false;
    } catch (Exception io) {
      recordError(io);
      currentItem = null;
      closeStream();
      return false;
    }
  }

    public Object nextElement() {
        return currentItem;
    }

    /**
     * Action 'R' asks for texts with the start index and page size, and 'E' asks for headers only.
     */
    void sendListRequest() throws IOException {
        openConnection(withDetails ? 'R' : 'E');
        writeString(folderId);
        writeString(sortKey);
        writeString(filter);
        output.writeInt(pageNumber);
        if (withDetails) {
            output.writeInt(startIndex);
            output.writeInt(pageSize);
        }
        output.flush();
        output.close();
        try {
            Thread.sleep(1000);
        } catch (Exception ie) {
        }
        readResponse();
  }

  /**
   * Marks the client closed first, so a worker that reaches readResponse afterwards reads nothing.
   */
  public void closeStream() {
    closed = true;
    try { input.close(); } catch (Exception e) {}
    input = null;
  }
}
