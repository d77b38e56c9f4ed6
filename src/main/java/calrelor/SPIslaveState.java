/*
 * Holds SPI slave settings and data as public boolean, int and String fields, the types that
 * Object2XML writes and reads.
 */
package calrelor;

public class SPIslaveState
{
	//settings fields from application window
	public boolean		LSBfirst;
	public boolean		SSactiveHigh;
	public boolean		SCLKpolarity;
	public boolean		SCLKphase;
	public boolean		triStatesMISO;

	//internal fields used by program
	public int			SSpin;

	//read/write fields from application window
	public String		inData;
	public String		outData;
}
