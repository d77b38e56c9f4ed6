/*
 * Holds SPI master settings and data as public boolean, String and int fields, the types that
 * Object2XML writes and reads.
 */
package calrelor;

public class SPImasterState
{
	//read fields from application window
	public boolean		LSBfirst;
	public boolean		SSactiveHigh;
	public boolean		SCLKpolarity;
	public boolean		SCLKphase;
	public String		Tmin;
	public String		TsuThd;
	public String		SCLKrate;
	public String		bytesPerSS;
	public String		inData;
	public String		outData;

	//internal fields used by program
	public int			SSpin;
}
