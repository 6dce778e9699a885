/*
 * Stand-in for the profiler's plugin inside an IDE (Eclipse, IntelliJ IDEA, ...), which the UI
 * (ide.IdeIntegration) asks to open a class, method or field. It answers that protocol on a
 * loopback port and advertises the port as the plugin does, with an empty marker file
 * <user.home>/.ym_ide<PORT> that is removed on exit.
 *
 * The "IDE" is a source directory: a class can be opened when SOURCES holds its .java file
 * (com.x.Foo$Bar -> SOURCES/com/x/Foo.java). Every request is appended as one line to LOG:
 *   project NAME | open-class CLASS LINE -> 1|0 | open CLASS field=F method=M(T1,T2) extra=E line=L -> 1|0
 *
 * Protocol (big-endian Ints; a String is an Int byte count and the UTF-8 bytes, -1 for null):
 *   30000                                  -> 30001                (handshake)
 *   34000 String "set_ide_project_name N"  -> 34001, String result
 *   31002 String class, String? field, String? method, String? extra info, Int line, Int count,
 *         count Strings (argument types)   -> 31001, Int 1 when opened, 0 when not
 *   33000 String class, Int line           -> 33001, Int 1 when opened, 0 when not
 *
 *   java stubs/ide/IdePlugin.java SOURCES LOG [PORT]
 *
 * prints "listening on PORT" (an OS-chosen port when none or 0 is given).
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public final class IdePlugin {
  private static File sources;
  private static File log;

  public static void main(String[] args) throws IOException {
    sources = new File(args[0]);
    log = new File(args[1]);
    int port = args.length > 2 ? Integer.parseInt(args[2]) : 0;
    ServerSocket serverSocket = new ServerSocket();
    serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    port = serverSocket.getLocalPort();
    File marker = new File(System.getProperty("user.home"), ".ym_ide" + port);
    marker.createNewFile();
    marker.deleteOnExit();
    Runtime.getRuntime().addShutdownHook(new Thread(marker::delete));
    System.out.println("listening on " + port);
    System.out.flush();
    while (true) {
      try (Socket socket = serverSocket.accept()) {
        serve(socket);
      } catch (IOException e) {
        System.err.println("IdePlugin: " + e);
      }
    }
  }

  private static void serve(Socket socket) throws IOException {
    DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    while (true) {
      int command;
      try {
        command = in.readInt();
      } catch (EOFException e) {
        return;
      }
      switch (command) {
        case 30000:
          out.writeInt(30001);
          break;
        case 34000: {
          String request = readString(in);
          record("project " + request.substring(request.indexOf(' ') + 1));
          out.writeInt(34001);
          writeString(out, "ok");
          break;
        }
        case 31002: {
          String className = readString(in);
          String field = readString(in);
          String method = readString(in);
          String extra = readString(in);
          int line = in.readInt();
          int count = in.readInt();
          ArrayList<String> types = new ArrayList<>();
          for (int i = 0; i < count; i++) types.add(readString(in));
          boolean opened = canOpen(className);
          record("open " + className + " field=" + field + " method=" + method + (method == null ? "" : "(" + String.join(",", types) + ")") +
                 " extra=" + extra + " line=" + line + " -> " + (opened ? 1 : 0));
          out.writeInt(31001);
          out.writeInt(opened ? 1 : 0);
          break;
        }
        case 33000: {
          String className = readString(in);
          int line = in.readInt();
          boolean opened = canOpen(className);
          record("open-class " + className + " " + line + " -> " + (opened ? 1 : 0));
          out.writeInt(33001);
          out.writeInt(opened ? 1 : 0);
          break;
        }
        default:
          record("unknown command " + command);
          return;
      }
      out.flush();
    }
  }

  private static boolean canOpen(String className) {
    int nested = className.indexOf('$');
    String topLevel = nested == -1 ? className : className.substring(0, nested);
    return new File(sources, topLevel.replace('.', File.separatorChar) + ".java").isFile();
  }

  private static synchronized void record(String line) throws IOException {
    try (Writer w = new FileWriter(log, StandardCharsets.UTF_8, true)) {
      w.write(line + "\n");
    }
  }

  private static String readString(DataInputStream in) throws IOException {
    int length = in.readInt();
    if (length == -1) return null;
    byte[] bytes = new byte[length];
    in.readFully(bytes);
    return new String(bytes, StandardCharsets.UTF_8);
  }

  private static void writeString(DataOutputStream out, String s) throws IOException {
    byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
    out.writeInt(bytes.length);
    out.write(bytes);
  }
}
