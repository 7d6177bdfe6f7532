/*
 * Stand-in for the visualisation project server, which cannot be had here. It is not the real
 * server: it serves the projects of one folder to the app and, like a server whose licence for
 * this app is missing, always refuses the licence, so it never sends values.
 *
 * Run: java stubs/ProjectServer.java [port] [folder] [password]   (defaults 4098, stubs/projects, empty)
 *
 * A project is <name>.APC (the file that FACProject.loadProject reads) with its symbol pictures
 * <name>-<n>.PNG. It answers the requests that TCPClient sends, each beginning with its code byte
 * and the 4 password bytes:
 *   'E' list projects, 'G' get a project's files, 'R' run a project (answered with one value
 *   message: wrong version, or no licence).
 * A request whose password does not match is closed without a reply.
 */

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ProjectServer {
    private final Path folder;
    private final int password;

    ProjectServer(Path folder, String password) {
        this.folder = folder;
        this.password = calcPassword(password) & 0xFFFFFF;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4098;
        ProjectServer server = new ProjectServer(Path.of(args.length > 1 ? args[1] : "stubs/projects"),
                args.length > 2 ? args[2] : "");
        try (ServerSocket listener = new ServerSocket(port)) {
            System.out.println("ProjectServer on port " + port + ", projects in " + server.folder);
            while (true) {
                Socket socket = listener.accept();
                new Thread(() -> server.serve(socket)).start();
            }
        }
    }

    /** The password code as the app makes it from the connection password (TCPClient.calcPassword). */
    static int calcPassword(String password) {
        if (password.isEmpty())
            return 0;
        int sum = 0;
        for (int i = 0; i < password.length(); i++)
            sum += password.charAt(i) * (i + 2);
        sum ^= 0x3425869;
        return sum == 0 ? 1 : sum;
    }

    /** Undoes the app's password bytes: the top byte carries the random key, the low 24 bits the code. */
    static int decodePassword(byte[] b) {
        int coded = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt();
        if (coded == 0)
            return 0;
        int key = ((coded >>> 24) + 7) & 0xFF;
        int mask = ((key - 0x05) << 16) | ((key - 0x0C) << 8) | key;
        return (coded ^ mask) & 0xFFFFFF;
    }

    /** The value code of the app (TCPClient.CodeAppComVal): XOR, so it codes and decodes. */
    static byte code(byte[] data, int start, byte codeIn) {
        int al = codeIn & 0xFF;
        for (int i = start; i < 32; ++i) {
            al = (al + start + (al >> 2)) & 0xFF;
            data[i] ^= (byte) al;
        }
        return (byte) ((codeIn & 0xFF) + 1);
    }

    /** The names of the folder's files, sorted. */
    List<String> fileNames() throws IOException {
        try (Stream<Path> files = Files.list(folder)) {
            return files.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }

    List<String> projects() throws IOException {
        List<String> names = new ArrayList<>();
        for (String n : fileNames())
            if (n.endsWith(".APC"))
                names.add(n.substring(0, n.length() - 4));
        return names;
    }

    int saveVersion(String project) throws IOException {
        byte[] head = new byte[12];
        try (InputStream in = Files.newInputStream(folder.resolve(project + ".APC"))) {
            new DataInputStream(in).readFully(head);
        }
        return ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt(8);
    }

    private static int intAt(byte[] b, int off) {
        return ByteBuffer.wrap(b, off, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private static String nameAt(byte[] b, int off) {
        int end = off;
        while (end < b.length && b[end] != 0)
            end++;
        return new String(b, off, end - off, StandardCharsets.ISO_8859_1);
    }

    private static byte[] le(int... values) {
        ByteBuffer bb = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int v : values)
            bb.putInt(v);
        return bb.array();
    }

    void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] head = new byte[5];
            in.readFully(head);
            byte[] pw = {head[1], head[2], head[3], head[4]};
            if (decodePassword(pw) != password) {
                System.out.println((char) head[0] + ": wrong password, closed");
                return;
            }
            switch (head[0]) {
                case 'E': {
                    in.readFully(new byte[4]);
                    List<String> names = projects();
                    StringBuilder list = new StringBuilder();
                    for (String name : names)
                        list.append(name).append("\t\n");
                    byte[] data = list.toString().getBytes(StandardCharsets.ISO_8859_1);
                    out.write(le(data.length));
                    out.write(data);
                    System.out.println("E: listed " + names);
                    break;
                }
                case 'G': {
                    byte[] msg = new byte[273]; // FileNo(4) Type(1) Count(4) CRC(4) Time(4) FileName[256]
                    in.readFully(msg);
                    int version = intAt(msg, 0);
                    String project = nameAt(msg, 17);
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    int files = 0;
                    List<String> names = fileNames();
                    if (names.contains(project + ".APC") && version != saveVersion(project)) {
                        byte[] apc = Files.readAllBytes(folder.resolve(project + ".APC"));
                        reply.write(le(apc.length, 0));
                        reply.write(apc);
                        files++;
                        for (String n : names) {
                            if (!n.matches(java.util.regex.Pattern.quote(project) + "-\\d+\\.PNG"))
                                continue;
                            int type = Integer.parseInt(n.substring(project.length() + 1, n.length() - 4));
                            byte[] png = Files.readAllBytes(folder.resolve(n));
                            reply.write(le(png.length, type));
                            reply.write(png);
                            files++;
                        }
                    }
                    reply.write(le(0));
                    out.write(reply.toByteArray());
                    System.out.println("G " + project + " version " + version + ": sent " + files + " files");
                    break;
                }
                case 'R': {
                    byte[] msg = new byte[260]; // Count(4) FileName[256]
                    in.readFully(msg);
                    int version = intAt(msg, 0);
                    String project = nameAt(msg, 4);
                    int pos = 5 + project.length(); // after the name's terminator
                    byte codeIn = pos + 1 < msg.length ? msg[pos + 1] : (byte) 0xF2;
                    byte[] value = new byte[32];
                    value[0] = 'V';
                    System.arraycopy(le(-1), 0, value, 1, 4);
                    boolean known = projects().contains(project);
                    int served = known ? saveVersion(project) : 0;
                    boolean wrong = !known || version != served;
                    int marker = wrong ? served : -1;
                    System.arraycopy(le(marker), 0, value, 5, 4);
                    code(value, 1, codeIn);
                    out.write(value);
                    out.flush();
                    System.out.println("R " + project + " version " + version + ": "
                            + (wrong ? "wrong version" : "no licence"));
                    // the app closes the connection; anything it writes meanwhile is not taken
                    while (in.read() >= 0) {
                    }
                    break;
                }
                default:
                    System.out.println("unknown request " + head[0]);
            }
            out.flush();
        } catch (IOException e) {
            System.out.println("connection ended: " + e.getMessage());
        }
    }
}
