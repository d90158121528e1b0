/*
 * Builds the server window and opens the listening socket, then shows the simulation that a
 * connected client drives. The constructor builds the GUI first, so the status label exists before
 * MainServer starts and reports to it, and then binds the socket and starts that thread.
 * MainServer calls the public methods here (updateList, valueChanged, initGraphics, timerMsg,
 * errorMsg, clearServer) from its own thread. The zoom box sets the board's scale and resizes the
 * window from the size the client sent. The vehicle list and the info text follow the selected
 * index iSelVeh.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Hauptklasse des Servers.
 */

public class SimuServer extends JFrame implements ListSelectionListener,
        ActionListener {

    private JPanel pnlContentPane = null;
    private JComboBox<String> cbxZoom = null;
    private JLabel lblServerInfo = null;
    private JLabel lblTimerInfo = null;
    private JLabel lblError = null;
    private JScrollPane scrVehicles = null;
    private JList<Object> lstVehicles = null;
    private JTextArea txtVehicleInfo = null;
    private SimulationBoard pnlGround = null;

    private static final long serialVersionUID = 1L;
    /**
     * Static, so only the first SimuServer in a process opens a socket and starts a MainServer.
     */
    private static ServerSocket sktSocket = null;

    /**
     * iSelVeh is the list index of the highlighted vehicle; MainServer compares it with updated
     * vehicles. initWidth and initHeight stay 0 until a valid "init" command arrives.
     */
    public int iSelVeh = 0, initWidth, initHeight;
    /**
     * Used when the client sends "init", regardless of the zoom entry chosen since.
     */
    private double defaultZoom;
    public int iPort;

    /**
     * Requires pnlGround to exist already; getJContentPane creates the board before adding this
     * box.
     */
    private JComboBox<String> getCbxZoom() {
        if (cbxZoom == null) {
            cbxZoom = new JComboBox<String>();
            cbxZoom.addItem("Zoom 150%");
            cbxZoom.addItem("Zoom 120%");
            cbxZoom.addItem("Zoom 100%");
            cbxZoom.addItem("Zoom 80%");
            cbxZoom.addItem("Zoom 60%");
            cbxZoom.addItem("Zoom 40%");
            cbxZoom.addItem("Zoom 20%");
            // Index 3 is "Zoom 80%", matching the 0.8 set next, so the box and the board start in
            // step.
            cbxZoom.setSelectedIndex(3);
            defaultZoom = 0.8;
            pnlGround.updateZoom(defaultZoom);
            // The listener is added after the initial selection, so that selection does not
            // trigger actionPerformed and resize the window.
            cbxZoom.addActionListener(this);
        }
        return cbxZoom;
    }

    private JLabel getLblError() {
        if (lblError == null) {
            lblError = new JLabel();
            // Transparent at first, so the red background appears only while errorMsg sets the
            // label opaque.
            lblError.setOpaque(false);
            lblError.setBackground(Color.RED);
        }
        return lblError;
    }

    private JLabel getLblTimerInfo() {
        if (lblTimerInfo == null) {
            lblTimerInfo = new JLabel();
            lblTimerInfo.setText(" Globale Zeit:");
            lblTimerInfo.setOpaque(true);
            lblTimerInfo.setBackground(Color.ORANGE);
        }
        return lblTimerInfo;
    }

    private JScrollPane getScrVehicles() {
        if (scrVehicles == null) {
            scrVehicles = new JScrollPane();
            scrVehicles.setViewportView(getLstVehicles());
            scrVehicles.setPreferredSize(new Dimension(150, 100));
        }
        return scrVehicles;
    }

    private JList<Object> getLstVehicles() {
        if (lstVehicles == null) {
            lstVehicles = new JList<Object>();
            // Selection changes, including those from updateList and clearServer, run
            // valueChanged.
            lstVehicles.addListSelectionListener(this);
        }
        return lstVehicles;
    }

    private JTextArea getTxtVehicleInfo() {
        if (txtVehicleInfo == null) {
            txtVehicleInfo = new JTextArea();
            txtVehicleInfo.setPreferredSize(new Dimension(149, 180));
            txtVehicleInfo.setBorder(BorderFactory.createLineBorder(
                    new Color(122, 138, 153), 1));
        }
        return txtVehicleInfo;
    }

    private JPanel getPnlGround() {
        if (pnlGround == null) {
            pnlGround = new SimulationBoard();
            pnlGround.setPreferredSize(new Dimension(30, 30));
        }
        return pnlGround;
    }

    /**
     * Setzt das Content-Pane des Fensters.
     */
    private void initGraphics() {
        // Must run before initServer, since MainServer immediately writes to the status label
        // created in getJContentPane.
        this.setContentPane(getJContentPane());
    }

    /**
     * This method initializes jContentPane
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getJContentPane() {
        // Grid cells: column 0 holds the zoom box (row 0), the board (rows 1 to 2), the server
        // status (row 3) and the error label (row 4); column 2 holds the timer label (row 0), the
        // vehicle list (row 1) and the info text (row 2).
        if (pnlContentPane == null) {
            GridBagConstraints constraintJComboBox = new GridBagConstraints();
            constraintJComboBox.fill = GridBagConstraints.VERTICAL;
            constraintJComboBox.gridx = 0;
            constraintJComboBox.gridy = 0;
            constraintJComboBox.weightx = 1.0;
            constraintJComboBox.anchor = GridBagConstraints.NORTHWEST;
            constraintJComboBox.insets = new java.awt.Insets(3, 3, 0, 0);
            GridBagConstraints constraintsGround = new GridBagConstraints();
            constraintsGround.gridx = 0;
            constraintsGround.gridy = 1;
            constraintsGround.fill = GridBagConstraints.BOTH;
            constraintsGround.gridheight = 2;
            constraintsGround.anchor = GridBagConstraints.NORTHWEST;
            constraintsGround.gridwidth = 1;
            constraintsGround.weightx = 0.0;
            constraintsGround.insets = new java.awt.Insets(5, 5, 5, 5);
            GridBagConstraints constraintsServerInfo = new GridBagConstraints();
            constraintsServerInfo.gridx = 0;
            constraintsServerInfo.gridy = 3;
            constraintsServerInfo.anchor = GridBagConstraints.SOUTHWEST;
            constraintsServerInfo.fill = GridBagConstraints.HORIZONTAL;
            constraintsServerInfo.insets = new java.awt.Insets(0, 3, 3, 0);
            constraintsServerInfo.gridwidth = 1;

            GridBagConstraints constraintsVehicles = new GridBagConstraints();
            constraintsVehicles.fill = GridBagConstraints.VERTICAL;
            constraintsVehicles.gridx = 1;
            constraintsVehicles.gridy = 2;
            constraintsVehicles.weightx = 1.0;
            constraintsVehicles.weighty = 1.0;
            constraintsVehicles.anchor = GridBagConstraints.NORTHEAST;

            GridBagConstraints constraintsTimerInfo = new GridBagConstraints();
            constraintsTimerInfo.gridx = 2;
            constraintsTimerInfo.gridy = 0;
            constraintsTimerInfo.anchor = GridBagConstraints.SOUTHWEST;
            constraintsTimerInfo.fill = GridBagConstraints.HORIZONTAL;
            constraintsTimerInfo.insets = new java.awt.Insets(10, 3, 10, 8);

            GridBagConstraints constraintsVehicleList = new GridBagConstraints();
            constraintsVehicleList.fill = GridBagConstraints.VERTICAL;
            constraintsVehicleList.gridx = 2;
            constraintsVehicleList.gridy = 1;
            constraintsVehicleList.weightx = 0.0;
            constraintsVehicleList.weighty = 1.0;
            constraintsVehicleList.anchor = GridBagConstraints.NORTHEAST;
            constraintsVehicleList.insets = new java.awt.Insets(0, 0, 3, 2);

            GridBagConstraints constraintsVehicleInfo = new GridBagConstraints();
            constraintsVehicleInfo.fill = GridBagConstraints.NONE;
            constraintsVehicleInfo.gridx = 2;
            constraintsVehicleInfo.gridy = 2;
            constraintsVehicleInfo.weightx = 0.0;
            constraintsVehicleInfo.weighty = 0.0;
            constraintsVehicleInfo.anchor = GridBagConstraints.NORTHEAST;
            constraintsVehicleInfo.insets = new java.awt.Insets(0, 0, 0, 3);

            GridBagConstraints constraintsError = new GridBagConstraints();
            constraintsError.fill = GridBagConstraints.NONE;
            constraintsError.gridx = 0;
            constraintsError.gridy = 4;
            constraintsError.weightx = 0.0D;
            constraintsError.weighty = 0.0D;
            constraintsError.insets = new java.awt.Insets(0, 3, 3, 0);
            constraintsError.anchor = GridBagConstraints.SOUTHWEST;
            constraintsError.fill = GridBagConstraints.HORIZONTAL;
            constraintsError.ipadx = 0;

            // The status label is created only here, so showServerStatus works only after this
            // method has run.
            lblServerInfo = new JLabel();
            pnlContentPane = new JPanel();
            pnlContentPane.setLayout(new GridBagLayout());
            // The board is added before the zoom box because getCbxZoom calls updateZoom on it.
            pnlContentPane.add(getPnlGround(), constraintsGround);
            pnlContentPane.add(getCbxZoom(), constraintJComboBox);
            pnlContentPane.add(lblServerInfo, constraintsServerInfo);
            pnlContentPane.add(getLblTimerInfo(), constraintsTimerInfo);
            pnlContentPane.add(getScrVehicles(), constraintsVehicleList);
            pnlContentPane.add(getTxtVehicleInfo(), constraintsVehicleInfo);
            pnlContentPane.add(getLblError(), constraintsError);
        }
        return pnlContentPane;
    }

    /**
     * The GUI comes first and the socket second; reversing them would let the server thread report
     * to a label that does not exist yet.
     */
    public SimuServer(int port) {
        super();
        iPort = port;
        initGraphics();
        this.initServer(port);
    }

    /**
     * Standard-Einstiegspunkt
     * 
     * @param args
     *            Optionale Portnummer
     */
    public static void main(String[] args) {
        // Port used when no argument is given; a non-numeric argument makes parseInt throw and the
        // program stop before the window appears.
        int iServerNo = 7654;
        SimuServer MyServer;

        if (args.length > 0) {
            iServerNo = Integer.parseInt(args[0]);
        }
        MyServer = new SimuServer(iServerNo);
        MyServer.setTitle("SimuServer WS2022/23");
        MyServer.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        MyServer.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                // Closes the socket and exits the process before the default close operation is
                // reached.
                MyServer.closeServer();
            }
        });
        MyServer.setVisible(true);
        // Starting size before any "init"; this matches the fallback in scaleWindow.
        MyServer.setSize(600, 600);
    }

    /**
     * Listener-Routine fuer die Auswahl in der Fahrzeugliste: markiert das
     * gewaehlte Fahrzeug und zeigt seine Daten an.
     * 
     * @param event
     *            Event
     */
    @Override
    public void valueChanged(ListSelectionEvent event) {
        Vehicle aktVeh, newVeh;
        // getSelectedIndex is -1 when nothing is selected, and then nothing changes.
        int iTempSelect = lstVehicles.getSelectedIndex();
        if (iTempSelect >= 0) {
            // Clears the marker on the previously selected vehicle, then sets it on the new one,
            // so at most one vehicle is marked through this path.
            aktVeh = pnlGround.getVehicle(iSelVeh);
            newVeh = pnlGround.getVehicle(iTempSelect);
            aktVeh.isActive = false;
            newVeh.isActive = true;
            iSelVeh = iTempSelect;
            if (newVeh.stHomeStreet != null) {
                txtVehicleInfo.setText("Faehrt auf:\n"
                        + newVeh.stHomeStreet.getName() + "\n\n");
            }
            // Appends to whatever the text area already holds; only the home-street branch above
            // replaces the old text.
            txtVehicleInfo.append("Rel. Position auf Weg:\n"
                    + newVeh.dRelPosition + "\n\n");
            txtVehicleInfo.append("Geschwindigkeit:\n" + (int) newVeh.dSpeed
                    + "km/h\n\n");
            if (newVeh.isCar) {
                txtVehicleInfo.append("Tankinhalt:\n" + newVeh.dTankInhalt
                        + "L");
            }
            pnlGround.repaint();
        }
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // Combobox bewegt -> Update
        int iActIndex = cbxZoom.getSelectedIndex();
        // Each index maps to the factor in its label: 0 gives 1.5, 3 gives 0.8 and 6 gives 0.2;
        // the board and the window are always scaled by the same factor.
        switch (iActIndex) {
        case 0:
            pnlGround.updateZoom(1.5);
            this.scaleWindow(1.5);
            break;
        case 1:
            pnlGround.updateZoom(1.2);
            this.scaleWindow(1.2);
            break;
        case 2:
            pnlGround.updateZoom(1.0);
            this.scaleWindow(1.0);
            break;
        case 3:
            pnlGround.updateZoom(0.8);
            this.scaleWindow(0.8);
            break;
        case 4:
            pnlGround.updateZoom(0.6);
            this.scaleWindow(0.6);
            break;
        case 5:
            pnlGround.updateZoom(0.4);
            this.scaleWindow(0.4);
            break;
        case 6:
            pnlGround.updateZoom(0.2);
            this.scaleWindow(0.2);
            break;
        default:
            // Not reached with the seven fixed entries, since the box always has a selection.
            System.out.println("Wrong index for Zoomfactor: " + iActIndex);
            break;
        }
    }

    /**
     * Initialisiere den Server: neuen Socket erstellen und auf port binden.
     * Thread starten, der die Verbindungen verwaltet.
     * 
     * @param port
     *            Nummer des zu verwendenden Ports.
     */
    private void initServer(int port) {
        // Versuche neuen Socket zu bilden
        if (sktSocket == null) {
            try {
                // The second argument is the connection backlog; a failure, for example when the
                // port is already in use, ends the process with status 1.
                sktSocket = new ServerSocket(port, 2000);
            } catch (IOException e) {
                System.out.println("Server schon offen?");
                System.exit(1);
            }
            // Thread nun zuweisen:
            if (sktSocket != null) {
                // The MainServer constructor starts its own thread, so no reference needs to be
                // kept.
                new MainServer(sktSocket, port, pnlGround, this);
            }
        }
    }

    /**
     * Schliesst den Server
     */
    public void closeServer() {
        try {
            sktSocket.close();
        } catch (IOException ioex) {
            this.showServerStatus("Schliessen des Servers fehlgeschlagen.");
        }
        // Exits even when closing the socket failed; the status text set just before is therefore
        // hardly visible.
        System.exit(0);
    }

    /**
     * Setzt den Server zurueck
     */
    public void clearServer() {
        this.txtVehicleInfo.setText("");
        this.lblTimerInfo.setText(" Globalezeit: ");
        this.showServerStatus("Server bereit auf Port " + iPort + ".");
        // Altlast loeschen und neu anfangen
        Street.allStreets.clear();
        SimulationBoard.arlVehicles.clear();
        SimulationBoard.arlCrossings.clear();
        // Reset before updateList, so that valueChanged compares against index 0 instead of a
        // vehicle that no longer exists.
        iSelVeh = 0;
        // With empty collections, selecting index 0 has no effect on the empty list, so
        // valueChanged does nothing further.
        this.updateList(pnlGround.getNameList());
        this.repaint();
    }

    /**
     * Status des Servers auf den Server schreiben
     * 
     * @param newText
     *            String mit der Statusmeldung.
     */
    public void showServerStatus(String newText) {
        lblServerInfo.setText(newText);
    }

    /**
     * Initialisiere grafische Grundkomponenten der Darstellung.
     * 
     * @param stringTokenizer
     *            Steuerdaten im stringTokenizer
     */
    public void initGraphics(StringTokenizer stringTokenizer) {
        int width, height;
        try {
            // A missing token or a non-number throws, and either case ends up in the catch below;
            // both values are truncated to int.
            width = (int) Double.parseDouble(stringTokenizer.nextToken());
            height = (int) Double.parseDouble(stringTokenizer.nextToken());
        } catch (Exception ze) {
            this.errorMsg("Unzulaessiger Wert fuer Fenstergroesse (keine Zahl).");
            return;
        }
        // Width and height are checked after truncation, so "99.9" becomes 99 and is rejected. Only
        // accepted values are stored in initWidth and initHeight.
        if (width < 100 || height < 100 || width > 3000 || height > 3000) {
            this.errorMsg("Unzulaessiger Wert fuer Fenstergroesse (erlaubt [100,3000]).");
            return;
        } else {
            initWidth = width;
            initHeight = height;
            // Example: width 1000 and height 800 at 0.8 give a window of 962 by 697.
            this.scaleWindow(defaultZoom);
        }
    }

    /**
     * Entsprechende Skalierung des Fensters, wenn der Zoom gewechselt wird
     */
    private void scaleWindow(double zoomFactor) {
        // Before a valid "init", the size is unknown and a fixed 600 by 600 window is used.
        if (initWidth > 0) {
            // The fixed 162 and 57 pixels are added to the scaled board size to leave room for the
            // right-hand column and the labels.
            this.setSize((int) (initWidth * zoomFactor)+162, (int) (initHeight * zoomFactor)+57);
        } else {
            this.setSize(600, 600);
        }
    }

    /**
     * List der anzuzeigenden Objekte updaten
     * 
     * @param newList
     *            Neue Liste
     */
    public void updateList(String[] newList) {
        lstVehicles.setListData(newList);
        // Selecting index 0 fires valueChanged, so after each list update the first vehicle
        // becomes the selected one and its data is shown.
        lstVehicles.setSelectedIndex(0);
    }

    /**
     * Zeigt eine Fehlermeldung an, blendet sie nach 5 Sekunden wieder aus.
     * 
     * @param errorMessage
     *            Anzuzeigende Meldung
     */
    public void errorMsg(String errorMessage) {
        lblError.setText("Error: " + errorMessage);
        lblError.setOpaque(true);
        try {
            // Blocks the calling thread for five seconds; when called from MainServer, no commands
            // are read during that time.
            Thread.sleep(5000);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        lblError.setOpaque(false);
        lblError.setText("");
    }

    /**
     * Zeigt die globale Zeit an
     * 
     * @param stringTokenizer
     *            Steuerdaten im stringTokenizer
     */
    public void timerMsg(StringTokenizer stringTokenizer) {
        // Stays -1 when parsing fails, so after the error message the label shows " Globalezeit:
        // -1.0".
        double newTime = -1;
        try {
            newTime = Double.parseDouble(stringTokenizer.nextToken());
        } catch (Exception ze) {
            this.errorMsg("Unzulaessiger Wert fuer Zeitangabe.");
        }
        // For "time 12.5" the label reads " Globalezeit: 12.5".
        lblTimerInfo.setText(" Globalezeit: " + Double.toString(newTime));
    }
}
