package gateway;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the mail gateway that MMail talks to, which cannot be had here. It answers the
 * client's binary requests at /gateway/gateway from its own store: one folder per login, holding a
 * file "password" and each message as a plain file "ID.msg" (header lines, a blank line, the
 * text), with its attachments, if any, in a folder "ID.att". The app reaches it through the JVM
 * proxy setting. Start: MailGateway PORT STORE_FOLDER [EXPIRY_DAYS].
 */
public class MailGateway {
   
   /** Error code for a wrong login or password, explained by en.lang. */
   static final String WRONG_LOGIN = "60";
   private final File root;
   private final short expiryDays;
   private final HttpServer server;
   
   public MailGateway(File root, int port, int expiryDays) throws IOException {
      this.root = root;
      this.expiryDays = (short) expiryDays;
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      server.createContext("/gateway/gateway", this::handle);
      server.start();
   }
   
   public static void main(String[] args) throws IOException {
      new MailGateway(new File(args[1]), Integer.parseInt(args[0]),
              args.length > 2 ? Integer.parseInt(args[2]) : 0);
      System.out.println("mail gateway on 127.0.0.1:" + args[0] + ", store " + args[1]);
   }
   
   public int port() {
      return server.getAddress().getPort();
   }
   
   public void stop() {
      server.stop(0);
   }
   
   /** Makes the mailbox of a login. */
   public void createMailbox(String login, String password) throws IOException {
      File box = new File(root, login);
      box.mkdirs();
      write(new File(box, "password"), password);
   }
   
   /** Stores a message in the mailbox of a login and gives its id. */
   public synchronized int deliver(String login, String from, String to, String cc,
           String subject, String text) throws IOException {
      File box = new File(root, login);
      int id = 0;
      for (String name : box.list()) {
         if (name.endsWith(".msg")) id = Math.max(id, Integer.parseInt(name.replace(".msg", "")));
      }
      id++;
      write(new File(box, id + ".msg"), "From: " + from + "\nTo: " + to + "\nCc: " + cc
              + "\nBcc: \nSubject: " + subject + "\nDate: " + System.currentTimeMillis()
              + "\n\n" + text);
      return id;
   }
   
   private void handle(HttpExchange exchange) throws IOException {
      DataInputStream in = new DataInputStream(exchange.getRequestBody());
      char action = in.readChar();
      in.readUTF(); // language
      String token = in.readUTF();
      if (token.startsWith("##")) token = "U" + Long.toString(System.nanoTime(), 36).toUpperCase();
      String login = in.readUTF();
      if (action != 'S') in.readUTF(); // the server: this store stands for every one
      File box = new File(root, login);
      File password = new File(box, "password");
      boolean known = !login.isEmpty() && password.isFile() && read(password).equals(in.readUTF());
      
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeUTF(known ? "" : WRONG_LOGIN);
      out.writeUTF("");
      out.writeUTF(token);
      out.writeShort(expiryDays);
      if (known && (action == 'E' || action == 'R')) {
         list(box, in.readInt(), action == 'R' ? in.readInt() : 0, action == 'R' ? in.readInt() : 0,
                 action == 'R', out);
      } else if (known && (action == 'C' || action == 'A')) {
         String[] message = message(box, in.readInt());
         if (action == 'C') {
            int held = in.readInt();
            writeText(message[6], held, in.readInt(), out);
         } else {
            out.writeUTF(message[7]);
         }
      } else if (known) {
         out.writeBoolean(send(in));
      }
      exchange.sendResponseHeaders(200, bytes.size());
      exchange.getResponseBody().write(bytes.toByteArray());
      exchange.close();
   }
   
   /** Every message after the last id, oldest first. */
   private void list(File box, int lastId, int start, int size, boolean withText,
           DataOutputStream out) throws IOException {
      List<Integer> ids = new ArrayList<>();
      for (String name : box.list()) {
         if (name.endsWith(".msg") && Integer.parseInt(name.replace(".msg", "")) > lastId) {
            ids.add(Integer.parseInt(name.replace(".msg", "")));
         }
      }
      ids.sort(null);
      out.writeShort(ids.size());
      for (int id : ids) {
         String[] message = message(box, id);
         for (int i = 0; i < 5; i++) out.writeUTF(message[i]);
         if (withText) writeText(message[6], start, size, out);
         out.writeLong(Long.parseLong(message[5]));
         out.writeInt(id);
         out.writeInt(message[6].getBytes(StandardCharsets.UTF_8).length);
      }
   }
   
   /** The part of a text from start, at most size chars, and whether more follows. */
   private void writeText(String text, int start, int size, DataOutputStream out) throws IOException {
      int from = Math.min(start, text.length());
      int end = (int) Math.min((long) from + size, text.length());
      out.writeUTF(text.substring(from, end));
      out.writeBoolean(end < text.length());
   }
   
   /** Delivers to the mailbox of each recipient's login (the address before '@'). */
   private boolean send(DataInputStream in) throws IOException {
      String from = in.readUTF();
      String append = in.readUTF();
      String to = in.readUTF();
      String cc = in.readUTF();
      String bcc = in.readUTF();
      String subject = in.readUTF();
      String text = in.readUTF() + (append.isEmpty() ? "" : "\n" + append);
      boolean sent = false;
      for (String address : (to + "," + cc + "," + bcc).split(",")) {
         String login = address.trim().split("@")[0];
         if (!login.isEmpty() && new File(new File(root, login), "password").isFile()) {
            deliver(login, from, to, cc, subject, text);
            sent = true;
         }
      }
      return sent;
   }
   
   /** From, to, cc, bcc, subject, date, text, and the attachments as "size:name:size:name". */
   private String[] message(File box, int id) throws IOException {
      String[] message = { "", "", "", "", "", "0", "", "" };
      String content = read(new File(box, id + ".msg"));
      int body = content.indexOf("\n\n");
      String[] headers = content.substring(0, body).split("\n");
      for (int i = 0; i < 6; i++) {
         message[i] = headers[i].substring(headers[i].indexOf(": ") + 2);
      }
      message[6] = content.substring(body + 2);
      File[] attachments = new File(box, id + ".att").listFiles();
      for (int i = 0; attachments != null && i < attachments.length; i++) {
         message[7] += (i > 0 ? ":" : "") + attachments[i].length() + ":" + attachments[i].getName();
      }
      return message;
   }
   
   private static String read(File file) throws IOException {
      return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
   }
   
   private static void write(File file, String text) throws IOException {
      Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
   }
}
