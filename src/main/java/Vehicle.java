import java.awt.Point;

public class Vehicle {
	public String sName;          // Name des Fahrzeugs
	public Street stHomeStreet = null; // Weg als momentante Hauptstrasse des Fahrzeugs
	/**
	 * -1 means the vehicle was never placed or has been removed.
	 */
	public double dRelPosition;   // Momentane Fahrzeugposition auf dem stHomeStreet
	public double dSpeed;         // Momentane Geschwindigkeit
	/**
	 * Stays -1 until a car update supplies a tank value.
	 */
	public double dTankInhalt = -1.0; // Tankinhalt
	public boolean isActive;      // flag for highlighting the vehicle (drawn cyan)
	public boolean isCar;         // flag used for type of vehicle (true for car / fales for bike)
	/**
	 * Null when the position lies off the path or the vehicle is removed, and painting then skips
	 * the vehicle.
	 */
	protected Point pXY = new Point(0,0); // current (x,y) Position for painting

	
	/**
	 * Constructor
	 */
	public Vehicle(String name, double speed) {
		sName        = name;
		dRelPosition = -1.0;
		dSpeed       = speed;
		pXY			 = new Point(0,0);
	}
}
