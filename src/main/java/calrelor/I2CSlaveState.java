/*
 * Holds I2C slave settings, data and addresses as public boolean, String and String array fields,
 * the types that Object2XML writes and reads.
 */
package calrelor;

public class I2CSlaveState
{
	//settings fields from application window
	public boolean		LSBfirst;
	public String		SCLtimeout;

	//read/write fields from application window
	public String		inData;
	public String		outData;

	//slave addresses from the address table, as hex strings
	public String[]		addr;
}
