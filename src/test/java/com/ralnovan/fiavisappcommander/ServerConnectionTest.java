/*
 * Runs MainActivity against servers on the loopback address and checks connecting, downloading,
 * live values, coded writes, refetching on a wrong version, retry timing and switching projects.
 * Each test stores address, port and password through start, builds the activity, then polls with
 * waitFor, which runs the main looper between sleeps so that results posted from the client's
 * threads are delivered. Peer is a server inside the test JVM that records each request as a short
 * string and each decoded write, so tests can assert the order of requests. One test launches
 * stubs/ProjectServer.java as a separate java process instead and reads its printed lines.
 */
package com.ralnovan.fiavisappcommander;

import static com.ralnovan.fiavisappcommander.OfflineSimulationTest.idle;
import static com.ralnovan.fiavisappcommander.OfflineSimulationTest.item;
import static com.ralnovan.fiavisappcommander.OfflineSimulationTest.prefs;
import static com.ralnovan.fiavisappcommander.OfflineSimulationTest.status;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The app connected to a server on 127.0.0.1, through MainActivity and TCPClient. */
@RunWith(RobolectricTestRunner.class)
public class ServerConnectionTest {
    /**
     * Kept in a field so tests can pause and resume the same activity and so closeConnection can
     * pause it after each test.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    MainActivity start(int port, String password) {
        // The preferences are written before the activity is built, so the connection made while
        // setup runs the activity up to resumed uses this address, port and password.
        prefs().edit().putString("pref_ip_addr", "127.0.0.1").putString("pref_port", Integer.toString(port))
                .putString("pref_pass", password).apply();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    @After
    public void closeConnection() {
        // Null only if a test fails before it calls start.
        if (controller != null)
            controller.pause(); // disconnects
    }

    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // The condition is checked before any sleep, so a condition that already holds returns at
        // once; otherwise up to 500 rounds of 20 ms, about ten seconds of sleeping, before the
        // assertion fails with the given description.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("waiting for " + what, i < 500);
            Thread.sleep(20);
            // Runs the tasks queued on the main looper, which is where the app shows what its
            // network threads report.
            idle();
        }
    }

    static byte[] le(int... values) {
        // Four bytes per value, lowest byte first; le(1, 0) gives 01 00 00 00 00 00 00 00, the
        // length-and-type header used for file transfers.
        ByteBuffer bb = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int v : values)
            bb.putInt(v);
        return bb.array();
    }

    static int le(byte[] b, int off) {
        // Reads the four bytes at off as a little-endian int, the inverse of le above.
        return ByteBuffer.wrap(b, off, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /** the value code that both sides apply from byte start on; returns the next code */
    static byte code(byte[] data, int start, byte code) {
        // XOR with a running key, so the same call codes and decodes. For code 0 and start 1 the
        // key goes 1, 2, 3, 4, then 4+1+1 = 6 at byte 5, because al>>2 starts adding once al
        // reaches 4. Bytes before start stay plain, and the returned code+1 is the code for the
        // next message.
        int al = code & 0xFF;
        for (int i = start; i < 32; ++i) {
            al = (al + start + (al >> 2)) & 0xFF;
            data[i] ^= (byte) al;
        }
        return (byte) (code + 1);
    }

    /** A test's own server: lists its projects, sends the offline project's files, answers runs. */
    static class Peer implements AutoCloseable {
        /**
         * Port 0 lets the system pick a free port; binding to the loopback address keeps it local,
         * and tests read the chosen port back from server.
         */
        final ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        /**
         * Synchronized because serve threads add requests while the test thread polls them.
         */
        final List<String> requests = Collections.synchronizedList(new ArrayList<>());
        final BlockingQueue<byte[]> writes = new LinkedBlockingQueue<>();
        /**
         * Volatile because the test thread sets these while serve threads read them.
         */
        volatile String[] projects = {"Sample"};
        volatile int version = 1;
        /**
         * When set, the first run request answers with a version message instead of values and
         * bumps version, so the app's next project fetch gets save version 2.
         */
        volatile boolean wrongVersionFirst;
        /**
         * Filled by the test before start, before any connection reads it.
         */
        final List<byte[]> values = new ArrayList<>();

        Peer() throws IOException {
            // Each accepted socket gets its own thread, so a run connection that keeps reading
            // writes does not block later list or fetch requests. The loop ends when close closes
            // the server socket and accept throws.
            Thread t = new Thread(() -> {
                try {
                    while (true) {
                        Socket s = server.accept();
                        new Thread(() -> serve(s)).start();
                    }
                } catch (IOException closed) {
                }
            });
            t.setDaemon(true);
            t.start();
        }

        static byte[] value(int idx, int type, byte... data) {
            // A 32-byte value message: 'V', the datapoint index little-endian at bytes 1 to 4, the
            // type byte at 5 and data from byte 6, so data can take at most 26 bytes. For
            // value(-1, 2) byte 5 holds 2 with zeros after it, which reads as the little-endian
            // int 2.
            byte[] m = new byte[32];
            m[0] = 'V';
            System.arraycopy(le(idx), 0, m, 1, 4);
            m[5] = (byte) type;
            System.arraycopy(data, 0, m, 6, data.length);
            return m;
        }

        private static String name(byte[] m, int off) {
            // Reads up to the NUL terminator; ISO-8859-1 maps each byte to one character, so
            // "Übersicht" round-trips as nine bytes.
            int end = off;
            while (m[end] != 0)
                end++;
            return new String(m, off, end - off, StandardCharsets.ISO_8859_1);
        }

        private void serve(Socket s) {
            try (s) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream();
                int code = in.read();
                // The four password bytes that follow the code byte are read but not checked here;
                // any password is accepted.
                in.readFully(new byte[4]);
                if (code == 'E') {
                    in.readFully(new byte[4]);
                    byte[] list = (String.join("\t\n", projects) + "\t\n").getBytes(StandardCharsets.ISO_8859_1);
                    out.write(le(list.length));
                    out.write(list);
                    requests.add("E");
                } else if (code == 'G') {
                    // 273 bytes: the stored save version at 0 (-1 when the app has no copy, as the
                    // expected "G Sample -1" shows) and the project name from byte 17.
                    byte[] m = new byte[273];
                    in.readFully(m);
                    requests.add("G " + name(m, 17) + " " + le(m, 0));
                    ProjectFileWriter project = ProjectFileWriter.offline(false);
                    project.saveVersion = version;
                    byte[] apc = project.toBytes();
                    // Every file goes out with a header of its length and type, 0 for the project
                    // file and the symbol number for each picture; a single zero length ends the
                    // transfer. The files are sent whatever version the app reports.
                    out.write(le(apc.length, 0));
                    out.write(apc);
                    for (int sym : ProjectFileWriter.SYMBOLS) {
                        byte[] png = Files.readAllBytes(Path.of(String.format("src/main/res/drawable/offline%03d.png", sym)));
                        out.write(le(png.length, sym));
                        out.write(png);
                    }
                    out.write(le(0));
                } else if (code == 'R') {
                    byte[] m = new byte[260];
                    in.readFully(m);
                    String project = name(m, 4);
                    requests.add("R " + project + " " + le(m, 0));
                    // The name starts at byte 4, so its terminator sits at 4+length; the next two
                    // bytes are the starting codes for the app's writes and for this server's
                    // values. For "Sample" they are bytes 11 and 12.
                    byte codeOut = m[5 + project.length()];
                    byte codeIn = m[6 + project.length()];
                    List<byte[]> answer = new ArrayList<>(values);
                    if (wrongVersionFirst) {
                        wrongVersionFirst = false;
                        version++;
                        // A single value with index -1 whose type byte carries the new version,
                        // which makes the app fetch the project again, as
                        // aWrongVersionFetchesTheProjectAgain expects.
                        answer = List.of(value(-1, version));
                    }
                    for (byte[] v : answer) {
                        byte[] c = v.clone();
                        // Values are coded from byte 1, leaving 'V' plain, and each message
                        // advances the code by one, so the app must decode them in the order sent.
                        codeIn = code(c, 1, codeIn);
                        out.write(c);
                    }
                    out.flush();
                    byte[] w = new byte[32];
                    // Reads 32-byte writes until the app closes the socket, when readFully throws
                    // and serve returns.
                    while (true) {
                        in.readFully(w);
                        // Writes are coded only from byte 5: 'W' and the save version at bytes 1
                        // to 4 stay plain, which is why the test can read them directly.
                        codeOut = code(w, 5, codeOut);
                        writes.add(w.clone());
                    }
                }
            } catch (IOException ended) {
            }
        }

        @Override
        public void close() throws IOException {
            server.close();
        }
    }

    File stored(String name) {
        // The same directory choice the app makes for downloaded projects: external app storage
        // when mounted, otherwise internal files.
        boolean ext = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return new File(ext ? activity.getExternalFilesDir("projects") : activity.getFilesDir(), name);
    }

    @Test
    public void connectsToTheStandInServerDownloadsAndFallsBackToDemoWithoutLicence() throws Exception {
        int port;
        // Opening and closing a socket on port 0 finds a port that the separate server process can
        // bind.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Process stub = new ProcessBuilder("java", "stubs/ProjectServer.java", Integer.toString(port), "stubs/projects", "secret")
                .redirectErrorStream(true).start();
        BlockingQueue<String> said = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(stub.getInputStream())).lines().forEach(said::add));
        reader.setDaemon(true);
        reader.start();
        try {
            assertTrue(said.poll(30, TimeUnit.SECONDS).startsWith("ProjectServer on port"));
            start(port, "wrong");
            // A wrong password makes that server close without a reply; after 200 ms and an idle
            // pass the status shows the connection error and nothing was downloaded.
            waitFor("the refusal", () -> said.stream().anyMatch(l -> l.contains("wrong password")));
            Thread.sleep(200);
            idle();
            assertEquals(activity.getString(R.string.s_msg_connerr), status(activity));
            assertTrue(!stored("Sample.APC").exists());

            prefs().edit().putString("pref_pass", "secret").apply();
            // Pausing and resuming makes the app reconnect with the new password. That server
            // always refuses the licence, so after downloading the app shows the no-licence
            // message and, once five seconds of looper time pass, runs the project as a demo with
            // the overlay hidden.
            controller.pause().resume();
            waitFor("the project", () -> status(activity).equals(activity.getString(R.string.s_msg_nolicense)));
            assertTrue(stored("Sample.APC").exists());
            assertEquals(16, ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount());
            assertEquals("Sample", prefs().getString("project_name", ""));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertEquals("DEMO: Overview", status(activity));
            assertEquals(View.GONE, activity.findViewById(R.id.disable_view).getVisibility());
        } finally {
            stub.destroy();
        }
    }

    @Test
    public void liveValuesUpdateObjectsAndWritesAreSentCoded() throws Exception {
        try (Peer peer = new Peer()) {
            byte[] number = le(42);
            peer.values.add(Peer.value(ProjectFileWriter.DP_SLIDER, 2, number));
            peer.values.add(Peer.value(ProjectFileWriter.DP_EDIT, 0x0A, "Hello, this is a".getBytes()));
            peer.values.add(Peer.value(ProjectFileWriter.DP_EDIT, 0x0B, " long text that ".getBytes()));
            // A keep-alive with index 0 and type 0 sits between the parts of the long text; the
            // edit still shows the three parts joined, so the keep-alive does not interrupt the
            // text.
            peer.values.add(Peer.value(0, 0)); // keep-alive
            peer.values.add(Peer.value(ProjectFileWriter.DP_EDIT, 0x0C, "arrives.".getBytes()));
            start(peer.server.getLocalPort(), "");
            waitFor("the values", () -> ((ListView) activity.findViewById(R.id.list)).getCount() > 0 && "Hello, this is a long text that arrives.".equals(
                    item(activity, OfflineSimulationTest.EDIT).mDispValue));
            assertEquals(42, item(activity, OfflineSimulationTest.BAR).mValue, 0);
            assertEquals("Overview", status(activity));

            OfflineSimulationTest.tap(OfflineSimulationTest.find(activity.findViewById(R.id.list),
                    o -> o == item(activity, OfflineSimulationTest.SWITCH)));
            byte[] w = peer.writes.poll(10, TimeUnit.SECONDS);
            assertEquals('W', w[0]);
            assertEquals(1, le(w, 1)); // the project's save version
            assertEquals(ProjectFileWriter.DP_SWITCH, le(w, 5));
            assertArrayEquals(new byte[] {5, '1', 0}, new byte[] {w[9], w[10], w[11]});
        }
    }

    @Test
    public void aWrongVersionFetchesTheProjectAgain() throws Exception {
        try (Peer peer = new Peer()) {
            peer.wrongVersionFirst = true;
            start(peer.server.getLocalPort(), "");
            waitFor("the second run", () -> peer.requests.size() >= 6);
            // First run: list, fetch with no stored copy (-1), run with version 1. The version
            // message then forces list, fetch with 1 and run with the new version 2.
            assertEquals(List.of("E", "G Sample -1", "R Sample 1", "E", "G Sample 1", "R Sample 2"),
                    peer.requests.subList(0, 6));
        }
    }

    @Test
    public void pausingAndResumingKeepsTheShownPicture() throws Exception {
        try (Peer peer = new Peer()) {
            start(peer.server.getLocalPort(), "");
            waitFor("the project", () -> peer.requests.contains("R Sample 1"));
            OfflineSimulationTest.choosePicture(activity, 2);
            // The reconnect after resume repeats list, fetch and run; the shown picture and its
            // page survive it.
            controller.pause().resume();
            waitFor("the second run", () -> peer.requests.size() >= 6);
            assertEquals("Pages (1/2)", status(activity));
        }
    }

    @Test
    public void aMissingServerShowsTheErrorAndRetriesEveryFiveSeconds() throws Exception {
        int port;
        // The socket is closed before start, so nothing listens on the port and every connection
        // attempt fails.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        start(port, "");
        List<String> shown = new ArrayList<>();
        ((TextView) activity.findViewById(R.id.status_text)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        String error = activity.getString(R.string.s_msg_connerr);
        waitFor("the error", () -> status(activity).equals(error));
        assertEquals(View.GONE, activity.findViewById(R.id.disable_view).getVisibility());
        shown.clear();
        // Five seconds of looper time trigger exactly the retry whose first status is the
        // connecting message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor("the retry's error", () -> status(activity).equals(error));
        assertEquals(activity.getString(R.string.s_msg_connect), shown.get(0));

        controller.pause();
        shown.clear();
        // While paused the same five seconds change no status text, so no retry was scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(List.of(), shown); // no retry while paused
    }

    @Test
    public void projectMenuListsTheServersProjectsAndOkSwitchesToTheChosenOne() throws Exception {
        // This socket accepts connections but never answers; the project menu still opens its
        // popup while the app waits.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            start(silent.getLocalPort(), "");
            shadowOf(activity).clickMenuItem(R.id.action_project);
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(popup.isShowing());
            popup.dismiss();
            controller.pause();
        }
        try (Peer peer = new Peer()) {
            peer.projects = new String[] {"Sample", "Übersicht"};
            start(peer.server.getLocalPort(), "");
            waitFor("the project", () -> peer.requests.contains("R Sample 1"));
            shadowOf(activity).clickMenuItem(R.id.action_project);
            View view = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            ListView list = view.findViewById(R.id.listViewPL);
            assertEquals(2, list.getAdapter().getCount());
            // Position 1 is the second listed project; clicking it copies the name into the edit
            // field, and OK makes the app fetch that project and store its name.
            list.performItemClick(list, 1, 1);
            assertEquals("Übersicht", ((EditText) view.findViewById(R.id.editTextPL)).getText().toString());
            view.findViewById(R.id.buttonProjOK).performClick();
            waitFor("the other project", () -> peer.requests.stream().anyMatch(r -> r.startsWith("G Übersicht")));
            assertEquals("Übersicht", prefs().getString("project_name", ""));
        }
    }
}
