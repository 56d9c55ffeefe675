package gateway;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the mail gateway that MMail talks to, which cannot be had here. It answers the
 * client's binary requests at /gateway/gateway from its own store: one folder per login, holding a
 * file "password" and each message as a plain file "ID.msg" (header lines, a blank line, the
 * text), with its attachments, if any, in a folder "ID.att". It speaks HTTPS with a certificate
 * for the gateway's host name, kept in the store as "gateway.p12" (made by the JDK's keytool); the
 * app reaches it through the JVM's https proxy setting, as a tunnel, and trusts that file.
 * Start: MailGateway PORT STORE_FOLDER [EXPIRY_DAYS].
 */
public class MailGateway {
   
   /** Error code for a wrong login or password, explained by en.lang. */
   static final String WRONG_LOGIN = "60";
   /** The gateway's host name, as MMail's URL gives it: the certificate is made out to it. */
   static final String HOST = "service.mailgate.example";
   /** The key store's password, for the trust store of the app's JVM too. */
   public static final String KEY_PASSWORD = "gateway";
   private final File root;
   private final short expiryDays;
   private final HttpsServer server;
   private final ServerSocket proxy;
   
   public MailGateway(File root, int port, int expiryDays) throws Exception {
      this.root = root;
      this.expiryDays = (short) expiryDays;
      KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
      char[] password = KEY_PASSWORD.toCharArray();
      keys.init(KeyStore.getInstance(keyStore(), password), password);
      SSLContext tls = SSLContext.getInstance("TLS");
      tls.init(keys.getKeyManagers(), null, null);
      server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.setHttpsConfigurator(new HttpsConfigurator(tls));
      server.createContext("/gateway/gateway", this::handle);
      server.start();
      proxy = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
      new Thread(this::accept).start();
   }
   
   public static void main(String[] args) throws Exception {
      new MailGateway(new File(args[1]), Integer.parseInt(args[0]),
              args.length > 2 ? Integer.parseInt(args[2]) : 0);
      System.out.println("mail gateway on 127.0.0.1:" + args[0] + ", store " + args[1]);
   }
   
   public int port() {
      return proxy.getLocalPort();
   }
   
   public void stop() throws IOException {
      proxy.close();
      server.stop(0);
   }
   
   /** The key store with the gateway's key and certificate, made on the first start. */
   public File keyStore() throws Exception {
      File file = new File(root, "gateway.p12");
      String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
      if (!file.isFile() && new ProcessBuilder(keytool, "-genkeypair", "-keystore", file.getPath(),
              "-storepass", KEY_PASSWORD, "-alias", "gateway", "-keyalg", "RSA", "-validity",
              "3650", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST).inheritIO().start()
              .waitFor() != 0) {
         throw new IOException("keytool could not make " + file);
      }
      return file;
   }
   
   /** The proxy's side: each CONNECT request gets a tunnel to the HTTPS server. */
   private void accept() {
      try {
         while (true) {
            Socket client = proxy.accept();
            new Thread(() -> tunnel(client)).start();
         }
      } catch (IOException e) {
         // stopped
      }
   }
   
   private void tunnel(Socket client) {
      try (client; Socket server = new Socket("127.0.0.1", this.server.getAddress().getPort())) {
         // the request's head, up to its empty line, names the host: there is only this one
         for (int c, ends = 0; ends < 4 && (c = client.getInputStream().read()) != -1; ) {
            ends = c == '\r' || c == '\n' ? ends + 1 : 0;
         }
         client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n"
                 .getBytes(StandardCharsets.US_ASCII));
         new Thread(() -> pipe(server, client)).start();
         pipe(client, server);
      } catch (IOException e) {
         // the tunnel ends with either side
      }
   }
   
   private static void pipe(Socket from, Socket to) {
      try {
         from.getInputStream().transferTo(to.getOutputStream());
      } catch (IOException e) {
         // closed
      }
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
