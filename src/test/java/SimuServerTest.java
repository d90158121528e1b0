/*
 * Drives one SimuServer window over a socket and checks its static model and the pixels it puts on
 * screen. The send helper opens the connection lazily. The run helper adds a "time" line with a
 * fresh stamp and polls the timer label until that stamp shows, so every earlier line has been
 * handled. The expectError helper and the colour checks poll the same way, and private Swing
 * fields are read by reflection. The port, server, robot and stamp are static and shared by every
 * test; the test ordered first sees the window before any test resizes it.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Starts SimuServer once and talks to it as a simulation client would: every test opens a
 * connection, sends command lines and ends with "close", so the next connection clears the board.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SimuServerTest {
    /**
     * Window size for most tests; at zoom 0.8 it yields the 802 by 537 window asserted below.
     */
    static final String INIT = "init 800 600";
    /**
     * Its last six numbers are the waypoints (100,100), (400,100), (400,400); A2 gets them in
     * reverse order, as streetAddsBothDirectionsDrawnAsBand asserts.
     */
    static final String STREET = "street A1 A2 500 3 100 100 400 100 400 400";
    /**
     * The zoom the window opens with, used to turn model coordinates into board pixels; the zoom
     * test selects index 3 again so later tests can keep using it.
     */
    static final double ZOOM = 0.8;

    static int port;
    static SimuServer server;
    static Robot robot;
    /**
     * Only grows, so every run waits for a timer text that differs from the one already shown.
     */
    static int stamp;
    /**
     * JUnit makes a new instance per test by default, so each test starts with no connection.
     */
    Socket client;

    @BeforeAll
    static void startServer() throws Exception {
        port = freePort();
        SimuServer.main(new String[] { String.valueOf(port) });
        // The window is read from MainServer's static field, because main returns nothing.
        server = MainServer.simServer;
        robot = new Robot();
    }

    @AfterEach
    void closeConnection() throws IOException {
        // Tests that close the connection themselves set it to null, so no second "close" goes to
        // a closed socket.
        if (client != null) {
            send("close");
            client.close();
            client = null;
        }
    }

    @Test
    @Order(1)
    void startOpensWindowAndRefusesTakenPort() throws Exception {
        // Order 1 makes this run before any "init" changes the size or zoom.
        assertEquals("SimuServer WS2022/23", server.getTitle());
        assertEquals(new Dimension(600, 600), server.getSize());
        assertEquals("Zoom 80%", this.<JComboBox<?>>field("cbxZoom").getSelectedItem());
        assertEquals("Server bereit auf Port " + port + ".", label("lblServerInfo"));

        // A second process on the same port must fail with exit code 1; its stderr is merged into
        // stdout, so the message is found on either stream.
        Process second = java("SimuServer", String.valueOf(port));
        assertTrue(second.waitFor(60, TimeUnit.SECONDS));
        assertEquals(1, second.exitValue());
        assertTrue(new String(second.getInputStream().readAllBytes()).contains("Server schon offen?"));
    }

    @Test
    void initSizesWindowAndRejectsBadSizes() throws Exception {
        run(INIT);
        assertEquals(new Dimension(802, 537), server.getSize());
        send("init 50 50", "init abc 100");
        expectError("Error: Unzulaessiger Wert fuer Fenstergroesse (erlaubt [100,3000]).");
        expectError("Error: Unzulaessiger Wert fuer Fenstergroesse (keine Zahl).");
        // Rejected sizes leave the window as it was.
        assertEquals(new Dimension(802, 537), server.getSize());
    }

    @Test
    void streetAddsBothDirectionsDrawnAsBand() throws Exception {
        run(INIT, STREET, "paint");
        Street forward = Street.getStreet("A1");
        Street reverse = Street.getStreet("A2");
        assertArrayEquals(new int[] { 100, 400, 400 }, forward.getX());
        assertArrayEquals(new int[] { 400, 400, 100 }, reverse.getX());
        assertArrayEquals(new int[] { 400, 100, 100 }, reverse.getY());
        // Board y 80 is model y 100 at zoom 0.8, the street's first leg; the pixel there must be
        // white and the one 10 pixels lower black.
        waitForColor(Color.WHITE, 200, 80);
        waitForColor(Color.BLACK, 200, 90);

        // x 900 lies beyond the 800 set by INIT.
        send("street A1 X9 100 2 50 50 100 50", "street C1 C2 100 2 50 50 900 50");
        expectError("Error: Weg mit Namen A1 bereits definiert.");
        expectError("Error: x-Koordinate fuer Wegpunkt ausserhalb des Bereichs.");
        // the rejected street is not kept and may be defined again
        run("street C1 C2 100 2 50 50 100 50");
        assertEquals(4, Street.getStreet("C1").getNumPolyPoints());
        // The first line was rejected because A1 exists, and X9 was not created with it.
        assertFalse(Street.allStreets.containsKey("X9"));
    }

    @Test
    void crossingIsStoredAndRangeChecked() throws Exception {
        run(INIT, "crossing 300 200");
        send("crossing 0 0");
        expectError("Error: x-Koordinate fuer Kreuzung ausserhalb des Bereichs.");
        assertEquals(1, SimulationBoard.arlCrossings.size());
        assertEquals(new Point(300, 200), SimulationBoard.arlCrossings.get(0));
    }

    @Test
    void carIsCreatedMovedListedAndDrawnRed() throws Exception {
        run(INIT, STREET, "sc car1 A1 0.1 50 40", "sc car1 A1 0.2 55 39",
                "sc car2 A2 0.7 80 12", "sc car2 A2 0.5 90 10");
        assertEquals(0.2, vehicle("car1").dRelPosition);
        Vehicle car2 = vehicle("car2");
        // the step back to 0.5 is ignored
        assertEquals(0.7, car2.dRelPosition);
        assertEquals(80, car2.dSpeed);
        assertEquals(12, car2.dTankInhalt);
        assertTrue(car2.isCar);
        // Four "sc" lines name only two vehicles, so later lines update the existing entries.
        assertEquals(2, this.<JList<?>>field("lstVehicles").getModel().getSize());
        // car2 is not the highlighted vehicle, so it shows red; the selection test shows a
        // highlighted one in cyan.
        waitForVehicle(Color.RED, car2, ZOOM);

        send("sc car3 Z9 0.5 10 10");
        expectError("Error: Weg Z9 noch nicht als Strasse definiert.");
    }

    @Test
    void bikeIsDrawnGreenWithoutTank() throws Exception {
        run(INIT, STREET, "sc car1 A1 0.2 50 40", "sb bike1 A2 0.7 20");
        Vehicle bike = vehicle("bike1");
        assertFalse(bike.isCar);
        assertEquals(-1, bike.dTankInhalt);
        waitForVehicle(Color.GREEN, bike, ZOOM);

        send("sb bike1 A2 1.5 20");
        expectError("Error: Relative Position ausserhalb des gueltigen Bereichs [0,1].");
        assertEquals(0.7, bike.dRelPosition);
    }

    @Test
    void removeMarksVehicleWithPositionMinusOne() throws Exception {
        run(INIT, STREET, "sc car1 A1 0.2 50 40", "remove car1");
        // A removed vehicle stays in the list; only its position becomes -1.
        assertEquals(-1, vehicle("car1").dRelPosition);
    }

    @Test
    void timeIsShownInTimerLabel() throws Exception {
        // No run here, because the time line is itself what the test waits for; the label shows
        // the value with a leading space.
        send("time 12.5");
        waitFor(() -> " Globalezeit: 12.5".equals(label("lblTimerInfo")), "time 12.5");
    }

    @Test
    void msgShowsTextAsErrorWithoutLastCharacter() throws Exception {
        send("msg hallo!");
        expectError("Error: hallo");
        assertFalse(label("lblServerInfo").contains("msg"));
    }

    @Test
    void paintRepaintsBoard() throws Exception {
        AtomicInteger boardRepaints = new AtomicInteger();
        // The manager counts dirty regions of the board and passes them on. It is never reset, so
        // it stays installed for later tests.
        RepaintManager.setCurrentManager(new RepaintManager() {
            @Override
            public void addDirtyRegion(JComponent component, int x, int y, int w, int h) {
                if (component == MainServer.simBoard) {
                    boardRepaints.incrementAndGet();
                }
                super.addDirtyRegion(component, x, y, w, h);
            }
        });
        run(INIT, "crossing 300 200");
        int before = boardRepaints.get();
        run("paint");
        assertTrue(boardRepaints.get() > before);
        // The crossing at (300,200) times 0.8 lands at (240,160).
        waitForColor(Color.BLACK, 240, 160);
    }

    @Test
    void closeEndsConnectionAndNextClientClearsBoard() throws Exception {
        run(INIT, STREET, "crossing 300 200", "sc car1 A1 0.2 50 40");
        send("close");
        // A read of -1 means the server ended the stream.
        assertEquals(-1, client.getInputStream().read());
        // Closing alone does not clear the model; the next connection does.
        assertFalse(Street.allStreets.isEmpty());
        client.close();
        client = null;

        // With no lines this only opens a new connection and syncs on a time line, which triggers
        // the clearing.
        run();
        assertTrue(Street.allStreets.isEmpty());
        assertTrue(SimulationBoard.arlCrossings.isEmpty());
        assertTrue(SimulationBoard.arlVehicles.isEmpty());
        assertEquals(0, this.<JList<?>>field("lstVehicles").getModel().getSize());
    }

    @Test
    void unknownCommandShowsError() throws Exception {
        send("fly away");
        expectError("Error: Illegal command-token.");
    }

    @Test
    void zoomBoxRedrawsBoardAndRescalesWindow() throws Exception {
        run(INIT, STREET, "sc car1 A1 0.2 50 40");
        JComboBox<?> zoom = field("cbxZoom");
        // Swing state is changed on the event thread. Index 2 is drawn at zoom 1.0, as the vehicle
        // check below assumes.
        SwingUtilities.invokeAndWait(() -> zoom.setSelectedIndex(2));
        try {
            assertEquals(new Dimension(962, 657), server.getSize());
            waitForVehicle(Color.CYAN, vehicle("car1"), 1.0);
        } finally {
            // Restored even when an assertion fails, so later tests still see ZOOM.
            SwingUtilities.invokeAndWait(() -> zoom.setSelectedIndex(3));
        }
    }

    @Test
    void selectingVehicleShowsItsDataAndHighlightsIt() throws Exception {
        run(INIT, STREET, "sc car1 A1 0.2 50 40", "sc car2 A2 0.7 80 12");
        Vehicle car1 = vehicle("car1");
        Vehicle car2 = vehicle("car2");
        // car1 is first in the list and is drawn highlighted before any selection is made.
        waitForVehicle(Color.CYAN, car1, ZOOM);

        JList<?> list = field("lstVehicles");
        SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(1));
        // The speed shows without a fraction, while the tank shows one.
        assertEquals("Faehrt auf:\nA2\n\nRel. Position auf Weg:\n0.7\n\nGeschwindigkeit:\n80km/h\n\n"
                + "Tankinhalt:\n12.0L", this.<JTextArea>field("txtVehicleInfo").getText());
        waitForVehicle(Color.CYAN, car2, ZOOM);
        waitForVehicle(Color.RED, car1, ZOOM);
    }

    @Test
    void closingWindowEndsProcess() throws Exception {
        // A fresh port keeps the child away from the server that is already running; exit code 0
        // means closing the window ends the JVM.
        Process process = java(CloseWindow.class.getName(), String.valueOf(freePort()));
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
    }

    /** Started in a process of its own: opens SimuServer and closes its window as a user would. */
    static class CloseWindow {
        public static void main(String[] args) throws Exception {
            SimuServer.main(args);
            // Posting WINDOW_CLOSING to the event queue acts as a user clicking the close button.
            Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
                    new WindowEvent(MainServer.simServer, WindowEvent.WINDOW_CLOSING));
        }
    }

    static int freePort() throws IOException {
        // Port 0 lets the system pick a free port, and the socket closes on return so the server
        // can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static Process java(String mainClass, String... args) throws IOException {
        String[] command = new String[4 + args.length];
        // The child uses the same Java installation and classpath as the test JVM.
        command[0] = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = mainClass;
        System.arraycopy(args, 0, command, 4, args.length);
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    void send(String... lines) throws IOException {
        if (client == null) {
            client = new Socket("localhost", port);
            // A 30-second read timeout keeps the read in the close test from blocking forever.
            client.setSoTimeout(30000);
        }
        for (String line : lines) {
            client.getOutputStream().write((line + "\n").getBytes(StandardCharsets.US_ASCII));
        }
        client.getOutputStream().flush();
    }

    /** Sends the lines and waits until the server has read them, by a time line sent after them. */
    void run(String... lines) throws IOException {
        send(lines);
        // Pre-increment: the first call sends "time 1" and waits for " Globalezeit: 1.0".
        String shown = " Globalezeit: " + (double) ++stamp;
        send("time " + stamp);
        waitFor(() -> shown.equals(label("lblTimerInfo")), shown);
    }

    void expectError(String text) {
        // Matches the whole label text exactly.
        waitFor(() -> text.equals(label("lblError")), text);
    }

    /**
     * Static so RunDebugTest can use it too; a missing name fails the test.
     */
    static Vehicle vehicle(String name) {
        for (Vehicle vehicle : SimulationBoard.arlVehicles) {
            if (vehicle.sName.equals(name)) {
                return vehicle;
            }
        }
        throw new AssertionError("no vehicle " + name);
    }

    void waitForVehicle(Color color, Vehicle vehicle, double zoom) {
        // Half the scaled vehicle size is added to the scaled pXY, giving the pixel used as the
        // vehicle's centre.
        int half = (int) ((vehicle.isCar ? SimulationBoard.carSize : SimulationBoard.bikeSize) * zoom) / 2;
        waitForColor(color, (int) (vehicle.pXY.x * zoom) + half, (int) (vehicle.pXY.y * zoom) + half);
    }

    /** Waits until the screen shows the colour at this point of the board. */
    void waitForColor(Color color, int x, int y) {
        waitFor(() -> {
            // The board's screen position is read on every poll, so a moved or resized window
            // still checks the right spot.
            Point board = MainServer.simBoard.getLocationOnScreen();
            return color.equals(robot.getPixelColor(board.x + x, board.y + y));
        }, color + " at " + x + "," + y);
    }

    static void waitFor(BooleanSupplier condition, String what) {
        // Polls every 50 ms and fails after 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    String label(String name) {
        return this.<JLabel>field(name).getText();
    }

    @SuppressWarnings("unchecked")
    <T> T field(String name) {
        try {
            // Reads a private field of SimuServer from the running window; the caller's type
            // decides the cast, and an unknown name fails the test.
            java.lang.reflect.Field field = SimuServer.class.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(server);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
