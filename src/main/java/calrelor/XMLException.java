/*
 * Carries a message text, such as one from Object2XML's reader; getMessage and toString both
 * return it.
 */
package calrelor;

public class XMLException extends Exception
{
	public String error;
	
	public XMLException(String msg)
	{
		error = msg;
	}
	
	public String toString()
	{
		return error;
	}
	
	public String getMessage()
	{
		return error;
	}
}
