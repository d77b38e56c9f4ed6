/*
 * Holds a set of public boolean flags, a form that Object2XML can write and read.
 */
package calrelor;

public class SessionState
{
	public boolean		displayHEXlabels;
	public boolean		colorHighlighting;
	public boolean		autoLogMessages;
	public boolean		beepOnError;
	public boolean		highlightMessages;
	public boolean		I2CMWshowASCII;
	public boolean		I2CMRshowASCII;
	public boolean		I2CSWshowASCII;
	public boolean		I2CSRshowASCII;
	public boolean		SPIMWshowASCII;
	public boolean		SPIMRshowASCII;
	public boolean		SPISWshowASCII;
	public boolean		SPISRshowASCII;
	/**
	 * Starts false on each new instance until it is set, for example by a read that finds this
	 * field.
	 */
	public boolean		acceptedLicense = false;
}
