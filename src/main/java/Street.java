import java.awt.Point;
import java.util.HashMap;

/** Street
 * after constructing, necessary setPoint calls for all path points\n
 * and final call of calcStreetCoords(breite)
 */

public class Street {
	
  private String sName;               // the name of the street
  private double dTotalPixLen;        // complete pixel length of the street
  private double dSectionPixLen[];    // single sections lengths of the segment
  
  private int x[], y[];               // x,y of path (given by user)
  private int xPoly[], yPoly[];       // x,y of street borders (4 points each)
  private int numPolyPoints = 0;      // number of polygon coords (number of segments times 4)
  private int numPoints = 0;          // number of path points
  
  public static HashMap<String, Street> allStreets = new HashMap<String, Street>();           // hashmap for storing all existing streets


  /**
  * Constructor
  * @param name    name of the street
  * @param laenge  length of the street
  * @param points  number of points on the path
  */
  public Street(String name, int laenge, int points){
	  // On a duplicate name, the object stays unregistered, with null arrays and numPoints 0.
	  if (allStreets.containsKey(name)) {
		  MainServer.simServer.errorMsg("Weg mit Namen " + name + " bereits definiert.");
	  } else {
		  // Street object
		  sName = name;           // save name
		  allStreets.put(sName, this);
		  dTotalPixLen = 0.0;         // initial length is 0
		  // This requires points >= 1, and a usable street needs at least 2.
		  dSectionPixLen = new double[points-1];
		  x = new int[points];
		  y = new int[points];
		  numPoints = points;
	  }
  }
	
  /**
  * calculate the coords of the surrounding polygon pixels
  * should be called after creating the tables with
  * street coordinates x,y
  * @param width  the width of the street
  */
  public void calcStreetCoords(int width) {
    // Erzeuge Arrays
    numPolyPoints = ((numPoints-1)*4);
    xPoly = new int[numPolyPoints];
    yPoly = new int[numPolyPoints];
    
    // Definiere Polygonpunkte (jeweils 4 Punkte pro Segment)
    for (int i = 0; i < numPoints-1; i++) {
    	int xDiff =x[i+1]-x[i];
    	int yDiff =y[i+1]-y[i];
    	double dLen = Math.sqrt(xDiff*xDiff + yDiff*yDiff); // Bestimme Segmentlaenge
        dTotalPixLen += dLen;
        dSectionPixLen[i] = dLen;
        // (yDiff, xDiff)/dLen is the unit normal scaled to width, so the band is 2*width wide.
        // Segment (0,0)-(10,0) with width 15 gives corners (0,-15), (0,15), (10,15), (10,-15).
        double xOffUndDiv = width * (yDiff/dLen);  // Erzeuge lokale Variable fuer
        double yOffUndDiv = width * (xDiff/dLen);  // Lesezugriffe
        int xOffset = (int)xOffUndDiv;
        int yOffset = (int)yOffUndDiv;
        int offset = (i << 2);
        
        // Berechne 4 Eckpunkte des Segments
        xPoly[offset] = x[i]+xOffset;
        yPoly[offset] = y[i]-yOffset;
        xPoly[offset+1] = x[i]-xOffset;
        yPoly[offset+1] = y[i]+yOffset;
        xPoly[offset+2] = x[i+1]-xOffset;
        yPoly[offset+2] = y[i+1]+yOffset;
        xPoly[offset+3] = x[i+1]+xOffset;
        yPoly[offset+3] = y[i+1]-yOffset;
     }
  }
  
  /**
   * Setze einen Kurvenpunkt 
   */
  public void setPoint(int currX, int currY, int pointNr) {
	  	// An index at or above numPoints is ignored without a message.
	  	if (pointNr < numPoints) {
		x[pointNr] = currX;
     	y[pointNr] = currY;
    }
  }

  /**
   * Berechne die Pixelkoordinate des Fahrzeugs (linke obere Ecke)
   * @param dPos die relative Fahrzeugposition auf diesem Weg
   * @param size Durchmesser des Fahrzeugs
   * @return die Koordinaten auf dem Weg
   */
  
  public Point calcVehicleCoords(double dPos, int size) {
	  // The distance along the path is walked segment by segment. With sections 30 and 40 and dPos
	  // 0.5, dRem is 35, which lands 5 pixels into section 1 (0.125).
	  double dRem = dTotalPixLen * dPos;
	  double dRelPos;
	  for (int i=0; i<numPoints-1; i++) {
		  if (dRem <= dSectionPixLen[i]) {
			  // Fahrzeug gehoert auf dieses Segment
			  dRelPos = dRem / dSectionPixLen[i];
			  double xA  = x[i];
			  double yA  = y[i];
			  double xD  = x[i+1]-x[i];
			  double yD  = y[i+1]-y[i];
			  double xPos = xA + xD*dRelPos;
			  double yPos = yA + yD*dRelPos;
			  // A sideways shift of 7 pixels from the centre line. Because the opposite direction
			  // has its points reversed, its vehicles appear on the other side.
			  double dOffs = 7.0;					// Versatz von der Bahnmitte in Pixeln
			  double dSecDiv = dOffs / dSectionPixLen[i];
			  
			  if (xD == 0) {
				  xD = dOffs;
			  } else if (yD == 0) {
				  yD = dOffs;
			  }
			  // Subtracting size/2 gives the top-left corner that fillOval expects.
			  xPos = xPos - ((yD)*(dSecDiv)) - size/2;
			  yPos = yPos + ((xD)*(dSecDiv)) - size/2;
			  
			  return new Point((int)xPos, (int)yPos);
		  }
		  dRem -= dSectionPixLen[i];
	  }
	  // Reached when dPos exceeds 1 beyond rounding or the path has no sections.
	  return null;
  }
  
  /**
  * Copies length info to other street
  * @param destStrasse   reference to other street
  */
  public void fill(Street destStrasse) {
	  if (destStrasse.numPoints == numPoints) {
		  // update the lengths only
		  destStrasse.dTotalPixLen = dTotalPixLen;
		  for (int i = 0; i < numPoints-1; i++) {
			  // Sections are copied in reverse. With 3 points, section 0 goes to index 1 of the
			  // other direction.
			  destStrasse.dSectionPixLen[numPoints - 2 - i] = dSectionPixLen[i];
		  }
	  }
  } 

  /**
   * Hole zugehoerige Street-Instanz aus der aktuellen Liste
   * @return Referenz auf Street
   */
  public static Street getStreet(String name) {
	  return allStreets.get(name);
  }
  
  
  /**
   * @return x-Koordinaten aller Wegpunkte
   */
  public int[] getX() {
	  // Returns the internal array, so writes by the caller change the street.
	  return x;
  }
  
  /**
   * @return y-Koordinaten aller Wegpunkte
   */
  public int[] getY() {
	  return y;
  }
  
  /**
   * @return x-Koordinate des Wegpunkts i
   */
  public int getX(int i) {
	  return x[i];
  }
  
  /**
   * @return y-Koordinate des Wegpunkts i
   */
  public int getY(int i) {
	  return y[i];
  }
  
  /**
   * return name of the street
   * @return returns the street name 
   */
  public String getName() {
	  return sName;
  }
  
  /**
   * return specific point from the path entity
   * @param i
   * @return returns this point
   */
  public Point getPoint(int i) {
	  return new Point(x[i], y[i]);
  }
  
  /**
   * returns the number of the path points
   * @return numPoints
   */
  public int getNumPoints() {
	  return this.numPoints;
  }
  
  /**
   * return number of polygon points
   * @return numPolyPoints
   */
  public int getNumPolyPoints() {
	  return this.numPolyPoints;
  }
  
  /**
   * return x-coordinates of the polygons which describe the street shape
   * @param i
   * @return x-coordinates of polygon points
   */
  public int[] getXPoly(int i) {
	  // i must be a multiple of 4 below numPolyPoints. The result is a new array.
	  int xPol[] = new int[4];
	  int j, jPol;
	  
	  jPol = 0;
	  for (j = i; j < i + 4; j++) {
		  xPol[jPol] = xPoly[j];
		  jPol++;
	  }
	  
	  return xPol;
  }
  
  /**
   * return y-coordinates of the polygons which describe the street shape
   * @param i
   * @return y-coordinates of polygon points
   */
  public int[] getYPoly(int i) {
	  int yPol[] = new int[4];
	  int j;
	  int jPol = 0;
	  
	  for (j = i; j < i + 4; j++) {
		  yPol[jPol] = yPoly[j];
		  jPol++;
	  }
	  
	  return yPol;
  }
}
