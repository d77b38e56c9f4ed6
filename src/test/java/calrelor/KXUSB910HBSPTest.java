/*
 * Checks how KXUSB910HBSP turns error and status words into text, that its GPIO name and index
 * lookups are inverses, and that its API lock cannot be taken twice.
 */
package calrelor;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class KXUSB910HBSPTest
{
	@Test
	public void errorsAndStatusesAreDecodedBitByBit() throws Exception
	{
		KXUSB910HBSP bsp = new KXUSB910HBSP("");
		// 0x0041 has two bits set, so the result has two messages joined by a newline.
		assertEquals("An invalid command was rejected\nThe I2C Master received an unexpected NACK", bsp.getErrorString(0x0041));
		// 0x19000 has three set bits and yields three lines, the last of which reports an unknown
		// error.
		assertEquals("A timeout occurred while waiting for an Adapter response\nAn I2C operation aborted due to lost arbitration\nAn unknown error occurred",
				bsp.getErrorString(0x19000));
		// A word with no bits set decodes to the empty string.
		assertEquals("", bsp.getErrorString(0));
		assertEquals("SPI Master Pending/Data Available", bsp.getStatusShort(0x0048));
		// In the short form, known names are joined by "/". Bits without a name add Unknown(...),
		// which shows the whole word in upper-case hex, for example Unknown(0x10001).
		assertEquals("I2C Master Pending/Unknown(0x10001)", bsp.getStatusShort(0x10001));
		assertEquals("Error Occurred/Unknown(0xC000)", bsp.getStatusShort(0xC000));
		assertEquals("An I2C Slave operation is pending\nIncoming data is available", bsp.getStatusString(0x0042));
	}

	@Test
	public void gpioNamesAndIndicesAreInverses()
	{
		String[] names = { "NONE", "SCLK", "MISO", "MOSI", "SS", "SDA", "SCL", "GP1", "GP2", "GP3" };
		for (String name : names)
			assertEquals(name, KXUSB910HBSP.getGPIOname(KXUSB910HBSP.getGPIOindex(name)));
		// The name lookup is case-sensitive, so "sda" gives -1.
		assertEquals(-1, KXUSB910HBSP.getGPIOindex("sda"));
		assertNull(KXUSB910HBSP.getGPIOname(-1));
	}

	@Test
	public void theApiLockIsHeldUntilReleased() throws Exception
	{
		KXUSB910HBSP bsp = new KXUSB910HBSP("");
		assertTrue(bsp.requestLock());
		// The lock does not nest: a second request from the same thread fails until releaseLock is
		// called.
		assertFalse(bsp.requestLock());
		bsp.releaseLock();
		assertTrue(bsp.requestLock());
		bsp.releaseLock();
	}
}
