/*
 * Receives text commands for the simulation display and applies them to the shared SimulationBoard
 * and SimuServer, running on its own thread. The constructor stores the socket, board and window
 * in static fields, then starts the thread. run() then waits for one client, splits its byte
 * stream into command lines and dispatches each on its first token. Vehicle commands update the
 * board and then refresh the window's list and info panel. runDebug() replays the same commands
 * from a local file instead of a socket.
 */
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Scanner;
import java.util.StringTokenizer;

/**
 * Server-Thread, der Befehle eines Clients ueber einen Socket empfaengt und
 * ausfuehrt.
 */

public class MainServer extends Thread {
    /**
     * All four references are static, so every instance shares them; the constructor overwrites
     * them before the thread starts.
     */
    public static ServerSocket sSocket; // Server-Socket
    /**
     * Stays null until the first client connects and is replaced by the next accepted client after
     * each "close" command.
     */
    public static Socket sktConnection = null; // Verbindung zu Client
    public static SimulationBoard simBoard; // Pointer zum Bildschirm-Spiegel
    public static SimuServer simServer; // Pointer zu SimuServer

    /**
     * The fields must be set before start(), because run() uses them at once; showServerStatus
     * needs the window's status label to exist already.
     */
    public MainServer(ServerSocket socket, int port, SimulationBoard board,
            SimuServer server) {
        // Initialisiert den Server, startet den Thread.
        sSocket = socket;
        simBoard = board;
        simServer = server;
        simServer.showServerStatus("Server bereit auf Port " + port + ".");
        // Starting here means constructing the object is enough to begin serving; no caller needs
        // to call start().
        this.start();
    }

    /**
     * Reserviert fuer Test-Debugging ohne Einsatz der Socket-Kommunikation.
     */
    public void runDebug() {
        // Reads commands from SimuBig.dat, split on '#', and waits 200 ms after each non-empty
        // command so the screen can be followed; if the file is missing, the stack trace is
        // printed and nothing runs.
        Scanner sc = null;
        try {
            sc = new Scanner(new File("SimuBig.dat")).useDelimiter("#");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        // Dateiende noch nicht erreicht
        while (sc.hasNext()) {
            String strLine = sc.next(); // Eine Zeile vom String
            StringTokenizer stringTokenizer = new StringTokenizer(strLine,
                    " \r\n");
            simServer.showServerStatus("Empfangen: " + strLine);
            // In diesem String Tokens vorhanden
            if (stringTokenizer.countTokens() > 0) {
                String strCommand = stringTokenizer.nextToken(); // einlesen
                // "sc" and "sb" differ only in the flag passed to setVehicle; the returned index
                // is compared with the selected list entry.
                if (strCommand.equals("sc")) {
                    int iTempVeh = simBoard.setVehicle(stringTokenizer, true);
                    if (simBoard.hasNewVehicle) {
                        simServer.updateList(simBoard.getNameList());
                    }
                    // Passing null re-runs the list-selection handler so the info panel shows the
                    // freshly updated data of the selected vehicle.
                    if (simServer.iSelVeh == iTempVeh) {
                        simServer.valueChanged(null);
                    }
                    simBoard.forceRepaint();
                } else if (strCommand.equals("sb")) {
                    int iTempVeh = simBoard.setVehicle(stringTokenizer, false);
                    if (simBoard.hasNewVehicle) {
                        simServer.updateList(simBoard.getNameList());
                    }
                    if (simServer.iSelVeh == iTempVeh) {
                        simServer.valueChanged(null);
                    }
                    simBoard.forceRepaint();
                } else if (strCommand.equals("init")) {
                    simServer.initGraphics(stringTokenizer);
                } else if (strCommand.equals("crossing")) {
                    simBoard.readCrossing(stringTokenizer);
                    simBoard.forceRepaint();
                } else if (strCommand.equals("street")) {
                    simBoard.readStreet(stringTokenizer);
                    simBoard.forceRepaint();
                } else if (strCommand.equals("remove")) {
                    simBoard.removeVehicle(stringTokenizer);
                    simServer.updateList(simBoard.getNameList());
                    simBoard.repaint();
                } else if (strCommand.equals("close")) {
                    simServer.clearServer();
                } else if (strCommand.equals("time")) {
                    simServer.timerMsg(stringTokenizer);
                } else if (strCommand.equals("msg")) {
                    simServer.errorMsg(messageText(strLine));
                } else {
                    simServer.errorMsg("Illegal command-token.");
                }
                // Zwischen den Befehlen 200 ms Pause
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        sc.close();
    }

    /**
     * Eigentliche Hauptmethode des Servers: Liest Daten von Client und fuehrt
     * sie aus.
     */
    public void runSimu() {
        // Declared outside the try block so the error status can show the last line received when
        // the connection fails.
        String strLine = "";
        try {
            // Blocks until the first client connects; no command is processed before that.
            sktConnection = sSocket.accept(); // Warte auf Verbindung
            InputStream strInput = sktConnection.getInputStream();
            while (true) {
                // Nun Laufen lassen!
                int iChar;
                StringBuffer sBuffer = new StringBuffer();
                // Collects one command byte by byte until '\n', '\r' or '#'; a "\r\n" pair
                // therefore also yields an empty line, which has no tokens and is skipped.
                while ((iChar = strInput.read()) != '\n' && iChar != '\r' && iChar != '#') {
                    if (iChar == -1)
                        throw new EOFException("Verbindung vom Client beendet");
                    // Zero bytes are dropped, so a command padded with '\0' still parses.
                    if (iChar > 0)
                        sBuffer.append((char) iChar);
                }
                strLine = sBuffer.toString(); // Eine Zeile vom String
                // Message commands are not echoed to the status line, because their text is shown
                // through errorMsg instead.
                if (!strLine.startsWith("msg"))
                    simServer.showServerStatus("Empfangen: " + strLine);

                // Spaces, '#' and '\0' all separate arguments.
                StringTokenizer stringTokenizer = new StringTokenizer(strLine, " #\0");
                // In diesem String Tokens vorhanden
                if (stringTokenizer.countTokens() > 0) {
                    String strCommand = stringTokenizer.nextToken(); // einlesen
                    if (strCommand.equals("sc")) {
                        int iTempVeh = simBoard.setVehicle(stringTokenizer, true);
                        if (simBoard.hasNewVehicle) {
                            simServer.updateList(simBoard.getNameList());
                        }
                        if (simServer.iSelVeh == iTempVeh) {
                            simServer.valueChanged(null);
                        }
                        simBoard.repaint();
                    } else if (strCommand.equals("sb")) {
                        int iTempVeh = simBoard.setVehicle(stringTokenizer, false);
                        if (simBoard.hasNewVehicle) {
                            simServer.updateList(simBoard.getNameList());
                        }
                        if (simServer.iSelVeh == iTempVeh) {
                            simServer.valueChanged(null);
                        }
                        simBoard.repaint();
                    } else if (strCommand.equals("init")) {
                        simServer.initGraphics(stringTokenizer);
                    } else if (strCommand.equals("crossing")) {
                        simBoard.readCrossing(stringTokenizer);
                    } else if (strCommand.equals("street")) {
                        simBoard.readStreet(stringTokenizer);
                    } else if (strCommand.equals("close")) {
                        // Neue Verbindung zulassen
                        sktConnection.close();
                        // Blocks until a new client connects, so no further commands are read
                        // until then; the old stream is closed only after the new connection
                        // exists.
                        sktConnection = sSocket.accept();
                        // Input-Stream neu einschalten
                        strInput.close();
                        strInput = sktConnection.getInputStream();
                        // Server zuruecksetzen
                        simServer.clearServer();
                    } else if (strCommand.equals("remove")) {
                        simBoard.removeVehicle(stringTokenizer);
                        simServer.updateList(simBoard.getNameList());
                        simBoard.repaint();
                    } else if (strCommand.equals("paint")) {
                        simBoard.repaint();
                    } else if (strCommand.equals("time")) {
                        simServer.timerMsg(stringTokenizer);
                    } else if (strCommand.equals("msg")) {
                        simServer.errorMsg(messageText(strLine));
                    } else {
                        simServer.errorMsg("Illegal command-token.");
                    }
                }
            }
        } catch (IOException ex) {
            // Any I/O error, including the EOFException for a closed client, leaves the loop and
            // ends the thread; the server then accepts no more connections.
            simServer.showServerStatus("Exception: " + ex.getMessage() + " bei " + strLine);
        }
    }

    /**
     * Liefert den Meldungstext eines "msg"-Befehls (ohne Befehl und letztes
     * Zeichen), bei zu kurzer Zeile einen leeren Text.
     */
    private static String messageText(String strLine) {
        // For "msg Hallo!" (10 characters) this returns characters 4 to 8, "Hallo"; lines shorter
        // than five characters, such as "msg", give an empty text.
        if (strLine.length() < 5) {
            return "";
        }
        return strLine.substring(4, strLine.length() - 1);
    }

    @Override
    public void run() {
        // Only the socket loop runs on this thread; runDebug is not reached from here.
        runSimu();
    }
}
