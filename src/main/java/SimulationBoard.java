import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JPanel;

/** SimulationBoard
 *  Grafische Darstellung der Strassen, Kreuzungen und Fahrzeuge
 *  Methoden zum Auslesen der Parameter von Strasse, Kreuzung und Fahrzeug
 */

public class SimulationBoard extends JPanel {

	static final long serialVersionUID = 1L;
	/**
	 * Tolerance for comparing relative positions, so that values such as 1.0000005 still count as
	 * the end of a path.
	 */
	static final double EPS = 0.000001;

	public static final int streetWidth = 15;  	   // Breite des gezeichneten Wegs
	public static final int bikeSize = 8;          // Durchmesser eines Fahrrads
	public static final int carSize = 10;          // Durchmesser eines Autos
	/**
	 * Set to true when setVehicle creates a vehicle and false when it updates an existing name.
	 */
	public boolean hasNewVehicle = true;	       // true  -> zentrieren der Anzeige
												   // false -> keine Bewegung des Ausschnitts

	private double zoom; 						   // Parameter fuer Vergroesserung

	// ArrayList über alle Kreuzungen und Fahrzeuge
	public static ArrayList<Point> arlCrossings = null;
	public static ArrayList<Vehicle> arlVehicles = null;
	
	/**
	 * Constructor
	 */
	public SimulationBoard() {
		 // Each construction replaces the shared static lists, so crossings and vehicles read
		 // before this point are dropped.
		 arlCrossings = new ArrayList<Point>();   // Crossing ArrayList
		 arlVehicles  = new ArrayList<Vehicle>(); // Vehicle ArrayList
	}
	
	
	/**
	 * Method for reading a StreetEntity (assumed as Name1, Name2, Laenge, NumPoints, List-of-X, List-of-Y
	 * @param StringTokenizer containing these parameters
	 */
	public void readStreet(StringTokenizer sst) {

		String name1     = sst.nextToken();  // Parameter 1:  StreetName 1
		String name2     = sst.nextToken();  // Parameter 2:  StreetName 2 (other direction)
		int laenge       = -1;               // Parameter 3:  Laenge Weg (nur zur Info)
		int numPoints    = -1;               // Parameter 4:  number of PathPoints
		
		// take length and number if it exists
		try {
			// If parsing fails, the value stays -1, which the range checks below then reject.
			laenge    = (int)Double.parseDouble(sst.nextToken());
			numPoints = (int)Double.parseDouble(sst.nextToken());
		} catch (Exception e) {
			MainServer.simServer.errorMsg("Fehlende oder fehlerhafte Angabe fuer Laenge oder Anzahl.");
		}

		// degenartats
		// for example: Two streets cannot have the same name
		if (Street.allStreets.containsKey(name1)) {
			MainServer.simServer.errorMsg("Weg mit Namen " + name1 + " bereits definiert.");
			return;
		}
		if (Street.allStreets.containsKey(name2)) {
			MainServer.simServer.errorMsg("Weg mit Namen " + name2 + " bereits definiert.");
			return;
		}
		if (laenge < 0 || laenge > 10000) {
			MainServer.simServer.errorMsg("Weglaenge " + laenge + " ausserhalb des Bereichs [0,10000].");
			return;
		}
		if (numPoints <= 1) {
			MainServer.simServer.errorMsg("NumPoints " + numPoints + " <= 1");
			return;
		}
		// Four tokens have already been read and each point needs two more, so numPoints 3 needs
		// at least 6 remaining tokens.
		if (numPoints > sst.countTokens() / 2) {
			MainServer.simServer.errorMsg("Zuwenige oder fehlerhafte Koordinate(n) fuer Wegpunkt.");
			return;
		}

		boolean err = false;
		// Both constructors register the street under its name in allStreets as soon as they run.
		Street currStreet0 = new Street(name1, laenge, numPoints); // direction 0
		Street currStreet1 = new Street(name2, laenge, numPoints); // direction 1

		for (int i = 0; i < numPoints; i++) {        // Anzahl Koordinatenpaare einzeln einlesen

			// x- und y-Koordinate
			int currX = -1;
			int currY = -1;
			try {
				currX = (int)Double.parseDouble(sst.nextToken());
				currY = (int)Double.parseDouble(sst.nextToken());
			} catch (Exception e) {
				MainServer.simServer.errorMsg("Zuwenige oder fehlerhafte Koordinate(n) fuer Wegpunkt.");
				err = true;
			}
			// A coordinate that failed to parse is still -1 here, so it is reported as out of
			// range as well.
			if (currX <= 0 || currX > MainServer.simServer.initWidth) {
				MainServer.simServer.errorMsg("x-Koordinate fuer Wegpunkt ausserhalb des Bereichs.");
				err = true;
			} else if (currY <= 0 || currY > MainServer.simServer.initHeight) {
				MainServer.simServer.errorMsg("y-Koordinate fuer Wegpunkt ausserhalb des Bereichs.");
				err = true;
			} else {
				// fill the streets with the given values
				currStreet0.setPoint(currX, currY, i);             // set coordinates for current point
				// The opposite direction stores the points in reverse order: with 3 points, point
				// 0 goes to index 2 and point 2 goes to index 0.
				currStreet1.setPoint(currX, currY, numPoints-1-i); // set coordinates for other direction
			}
		}

		if (!err) {
			// This must run before fill, because fill copies the lengths computed here. Only
			// direction 0 gets border polygons.
			currStreet0.calcStreetCoords(streetWidth);   // Berechne Korriduer-Koordinaten
			currStreet0.fill(currStreet1);               // Uebertrage Laengen auf entgegengesetzte Richtung
		} else {
			// a street with a faulty point is not kept, so it can be defined again
			Street.allStreets.remove(name1);
			Street.allStreets.remove(name2);
		}
	}
	 
	/**
	 * Method for reading a CrossingEntity (assumed as x,y)
	 * @param StringTokenizer containing these parameters
	 */
	public void readCrossing(StringTokenizer sst) {		
		int currX = -1;
		int currY = -1;

		// take position
		try {
			// If parsing fails, the coordinate stays -1 and the range check below rejects the
			// crossing.
			currX = (int)Double.parseDouble(sst.nextToken());
			currY = (int)Double.parseDouble(sst.nextToken());
		} catch (Exception e) {
			MainServer.simServer.errorMsg("Fehlende oder fehlerhafte Koordinate fuer Kreuzung.");
		}
		
		// degenartats
		// for example: outside range
		if (currX <= 0 || currX > MainServer.simServer.initWidth) {
			MainServer.simServer.errorMsg("x-Koordinate fuer Kreuzung ausserhalb des Bereichs.");
		} else if (currY <= 0 || currY > MainServer.simServer.initHeight) {
			MainServer.simServer.errorMsg("y-Koordinate fuer Kreuzung ausserhalb des Bereichs.");
		} else {
			// add position to the crossings
			arlCrossings.add(new Point(currX, currY));
		}
	}  

	/**
	 * Method for reading a VehicleEntity (assumed as name, street, position, speed [, tank])
	 * @param StringTokenizer containing these parameters
	 * @return index of the vehicle in the list, -1 on early errors
	 */
	public int setVehicle(StringTokenizer sst, boolean isCar) {
		int currNum = -1;
		// The name and street tokens are read before any check, so a missing token throws instead
		// of being reported.
		String currVehicle = sst.nextToken();
		String currStrasse = sst.nextToken();
		double dPosition = -1;
		Street currStreet = Street.getStreet(currStrasse);
		if (currStreet == null) { 
			MainServer.simServer.errorMsg("Weg " + currStrasse + " noch nicht als Strasse definiert.");
			return currNum;
		}

		
		double dVPosition = -1;                   // initial relative position of the vehicle
		double dVSpeed = -1;                      // initial speed of the vehicle
		
		// take position and speed if it is available
		try {
			dVPosition = Double.parseDouble(sst.nextToken());
		    dVSpeed    = Double.parseDouble(sst.nextToken());		      
		} catch (Exception e) {
			MainServer.simServer.errorMsg("Fehlende oder fehlerhafte Angabe fuer Position oder Geschwindigkeit.");
			return currNum;
		}
		
		// check degenartats
		if (dVPosition < - EPS || dVPosition > 1.000001) {
			MainServer.simServer.errorMsg("Relative Position ausserhalb des gueltigen Bereichs [0,1].");
			return currNum;
		}
		if (dVSpeed < 0 || dVSpeed > 1000) {
			MainServer.simServer.errorMsg("Geschwindigkeit ausserhalb des gueltigen Bereichs [0,1000].");
			return currNum;
		}
		
		// init current loop
		int i;
		Vehicle currVehicleObj = null;
		
		// check if this vehicle already exists
		for (i = 0; i < arlVehicles.size(); i++) {
			// Vehicles are matched by name, so the returned index stays stable for later updates
			// of the same name.
			if (arlVehicles.get(i).sName.equals(currVehicle)) {
				currVehicleObj = arlVehicles.get(i);
				hasNewVehicle = false;
				currNum = i;
				break;
			}
		}
		
		// Vehicle entity not yet created
		if (currVehicleObj == null) {
			// A new vehicle starts at position -1, so the forward check below always accepts its
			// first position.
			currVehicleObj = new Vehicle(currVehicle, dVSpeed);
			arlVehicles.add(currVehicleObj);
			hasNewVehicle = true;
			currNum = arlVehicles.size()-1;
		}
		
		// if the vehicle has a new home street
		if (currVehicleObj.stHomeStreet == null || !currStrasse.equals(currVehicleObj.stHomeStreet.getName())) {
			currVehicleObj.stHomeStreet = currStreet;
			if (dVPosition == 0) {
				currVehicleObj.dRelPosition = 0;
			} 
		}
		
		// A position that is not at least EPS ahead of the stored one is ignored while the stored
		// position is above 0. For example, stored 0.5 with new 0.3 or 0.5 keeps 0.5, and the
		// speed and tank token are left unread.
		if ((dVPosition - currVehicleObj.dRelPosition < EPS) && (currVehicleObj.dRelPosition > 0)) {
			// keine Vorwaertsbewegung: Position bleibt unveraendert
			return currNum;
		}
		
		currVehicleObj.dRelPosition = dVPosition;
		currVehicleObj.dSpeed = dVSpeed;
		
		// read the content of the tank
		if (isCar) {
			double tankInhalt = -1;
			
			currVehicleObj.isCar = true;
			// pXY becomes null when the position lies beyond the path, and paintComponent then
			// skips the vehicle.
			currVehicleObj.pXY = currVehicleObj.stHomeStreet.calcVehicleCoords(currVehicleObj.dRelPosition, carSize);
			try {
				tankInhalt = Double.parseDouble(sst.nextToken());
			} catch (Exception e) {
				// Position, speed, type and pXY have already been updated at this point, but the
				// tank keeps its old value.
				MainServer.simServer.errorMsg("Fehlende oder fehlerhafte Angabe fuer Position oder Geschwindigkeit.");
				return currNum;
			}
			if ((tankInhalt < 0) || (tankInhalt > 1000)) {
				MainServer.simServer.errorMsg("Tankinhalt ausserhalb des gueltigen Bereichs [0,1000].");
				return currNum;
			}
			
			currVehicleObj.dTankInhalt = tankInhalt;
		} else {
			currVehicleObj.isCar = false;
			currVehicleObj.pXY = currVehicleObj.stHomeStreet.calcVehicleCoords(currVehicleObj.dRelPosition, bikeSize);
		}
		
		return currNum;
	}

	/**
	 * Loeschen des gesuchten Fahrzeugs
	 * @param StringTokenizer containing these parameter (assumed as name)
	 * @return true for successful deletion and false otherwise
	 */
	public boolean removeVehicle(StringTokenizer sst) {
		
		// take name
		String name = sst.nextToken();
		
		// init the current loop
		int i;
		
		// remove vehicle entity
		for (i = 0; i < arlVehicles.size(); i++) {
			// The entry stays in the list, only marked with position -1, so indices returned by
			// setVehicle remain valid and a later setVehicle with the same name reuses it.
			if (arlVehicles.get(i).sName.equals(name)) {
				arlVehicles.get(i).dRelPosition = -1;
				arlVehicles.get(i).pXY = null;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * @return current vehicle entity
	 */
	public Vehicle getVehicle(int v) {
		// Throws for the -1 that setVehicle returns on early errors.
		return arlVehicles.get(v);
	}
	
 
	/**
	 * Zeichenroutine fuer alle Objekte: Wege, Kreuzungen und Fahrzeuge
	 */
	@Override
	public void paintComponent(Graphics g) {    
		// Ueberschreiben mit Hintergrundfarbe, sonst sammeln sich Objekte an
		super.paintComponent(g);
		g.setColor(Color.BLACK);

		// zeichne Gesamtkorridor fuer alle Strassen
		Street.allStreets.forEach((name, value) -> {
			int[] xPoly;
			int[] yPoly;

			// fill polygons
			for (int i = 0; i < value.getNumPolyPoints(); i += 4) {
				 xPoly = value.getXPoly(i);
				 yPoly = value.getYPoly(i);
				 for (int j = 0; j < 4; j++) {
					xPoly[j] = (int) (xPoly[j] * zoom);
					yPoly[j] = (int) (yPoly[j] * zoom);
				 }
				 g.fillPolygon(xPoly, yPoly, 4);
			}
			// Filled circles of diameter 2*streetWidth at each path point round off the joints
			// between segments.
			for (int i = 0; i < value.getNumPoints(); i++) {
				g.fillOval((int)((value.getX()[i] - streetWidth) * zoom), (int) ((value.getY()[i] - streetWidth) * zoom),
						(((int)(streetWidth * zoom)) << 1), ((int)(streetWidth * zoom) << 1));
			}
		});

		g.setColor(Color.WHITE);
		Street.allStreets.forEach((s, street) -> {
			// fill the polyline
			int[] xFrom = new int[street.getX().length];
			int[] yFrom = new int[street.getY().length];
			for (int i = 0; i < xFrom.length; i++) {
				xFrom[i] = (int) (street.getX(i) * zoom);
				yFrom[i] = (int) (street.getY(i) * zoom);
			}

			g.drawPolyline(xFrom, yFrom, street.getNumPoints());
		});

		// Zeichne Koordinaten der Kreuzungen
		for (int i = 0; i < arlCrossings.size(); i++) {
			g.setColor(Color.BLACK);
			Point crossing = arlCrossings.get(i);
			g.fillRect((int)((crossing.x - streetWidth) * zoom), (int)((crossing.y - streetWidth) * zoom),
					(int)(streetWidth * zoom) * 2, (int)(streetWidth * zoom) * 2);
			
			// fill white
			g.setColor(Color.WHITE);
			int startLeft = crossing.x - streetWidth;
			int endRight = crossing.x + streetWidth;
			int startTop = crossing.y - streetWidth;
			int endBot = crossing.y + streetWidth;
			int offset = 0;
			int sizeLine = 6;
			// Dashes of 6 pixels every 12. With streetWidth 15, the side is 30 and dashes start at
			// offsets 0, 12 and 24. Top and left run from the top-left corner; bottom and right
			// run back from the bottom-right corner.
			do {
				g.drawLine((int)((startLeft + offset) * zoom), (int)(startTop * zoom), 
						(int)((startLeft + offset + sizeLine) * zoom), (int)(startTop * zoom));
				g.drawLine((int)(startLeft * zoom), (int)((startTop + offset) * zoom),
						(int)(startLeft * zoom), (int)((startTop + offset + sizeLine) * zoom));
				g.drawLine((int)((endRight - offset) * zoom), (int)(endBot * zoom), 
						(int)((endRight - offset - sizeLine) * zoom), (int)(endBot * zoom));
				g.drawLine((int)(endRight * zoom), (int)((endBot - offset) * zoom),
						(int)(endRight * zoom), (int)((endBot - offset - sizeLine) * zoom));
				offset += 2 * sizeLine;
			} while (offset + sizeLine <= streetWidth * 2);
		}
		
		// Zeichne Koordinaten der Fahrzeuge
		Vehicle va;
		int sizeV;
		for (int i = 0; i < arlVehicles.size(); i++) {
			va = arlVehicles.get(i);
			if (va.isCar) {
				g.setColor(Color.RED);
				sizeV = (int)(carSize * zoom);
			} else {
				g.setColor(Color.GREEN);
				sizeV = (int)(bikeSize * zoom);
			}
			// Highlighting overrides the car and bike colours.
			if (va.isActive) {
				g.setColor(Color.CYAN);
			}
			if (va.pXY != null) { 
				g.fillOval((int)(va.pXY.x * zoom), (int)(va.pXY.y * zoom), 
						sizeV, sizeV);
			}
		}
	}
 
	/**
	 * Routine for repaint after adding and changing the simulation objects
	 */
	public void forceRepaint(){
		// Changing the size and restoring it makes Swing repaint the panel. The sleep then blocks
		// the calling thread for 50 ms.
		setSize(getWidth()+1, getHeight());
		setSize(getWidth()-1, getHeight());
		try {
			Thread.sleep(50);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * @return a string array with all exist vehicle objects
	 */
	public static String[] getNameList() {
		// The order matches the list indices and includes vehicles marked as removed.
		String[] ret = new String[arlVehicles.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = arlVehicles.get(i).sName;
		}
		return ret;
	}
	
	/**
	 * set the zoom factor used for painting
	 * @param zoom
	 */
	public void updateZoom(double zoom) {
		this.zoom = zoom;
	}
}
