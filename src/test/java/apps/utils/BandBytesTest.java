package apps.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Byte, hex and CRC rules of the band frames (NumberUtils, CRC16, TimeFormatHelper). */
@RunWith(RobolectricTestRunner.class)
public class BandBytesTest {

	@Test
	public void hexStringsRoundTripAsTheFirmwareUpdateJoinsThem() {
		byte[] frame = { 0x6e, 0x01, 0x34, (byte) 0xa2, (byte) 0x8f };
		assertEquals("6E0134A28F", NumberUtils.bytes2HexString(frame));
		assertEquals("6E 01 34 A2 8F", NumberUtils.binaryToHexString(frame));
		// lower case, as the firmware commands are written
		assertArrayEquals(new byte[] { (byte) 0x80, 0x01, 0x20, (byte) 0x92, (byte) 0xc5 },
				NumberUtils.hexStringToBytes("80012092c5"));
		// a hex-file address "001234" goes to the band low byte first
		assertEquals("341200", NumberUtils.bytes2HexString(
				NumberUtils.byteArrayReverse(NumberUtils.hexStringToBytes("001234"))));
		assertNull(NumberUtils.hexStringToBytes(""));
	}

	@Test
	public void integerFieldsOfFrames() {
		// intToByteArray is big-endian: the frames take [3] (low) then [2] (high)
		byte[] year = NumberUtils.intToByteArray(2016);
		assertEquals((byte) 0xE0, year[3]);
		assertEquals((byte) 0x07, year[2]);
		// the band reports little-endian fields, unsigned bytes
		assertEquals(7000, NumberUtils.byteReverseToInt(new byte[] { 0x58, 0x1B, 0x00, 0x00 }));
		assertEquals(0xFFFF, NumberUtils.byteReverseToInt(new byte[] { (byte) 0xFF, (byte) 0xFF, 0, 0 }));
		assertEquals(123456789, NumberUtils.byteReverseToInt(NumberUtils.byteArrayReverse(NumberUtils.intToByteArray(123456789))));
	}

	@Test
	public void crc16IsCcittFalseOverCharsAndBytes() {
		assertEquals(0x29B1, CRC16.getCRC("123456789"));
		assertEquals(0x29B1, CRC16.getCRC("123456789".getBytes()));
		assertEquals("" + (char) 0x29 + (char) 0xB1, CRC16.getCRCString("123456789"));
		// high bytes count as unsigned
		assertEquals(CRC16.getCRC("" + (char) 0x80 + (char) 0xFF), CRC16.getCRC(new byte[] { (byte) 0x80, (byte) 0xFF }));
	}

	@Test
	public void timeFormatFrames() {
		assertEquals(2, TimeFormatHelper.getOrderType("12"));
		assertEquals(3, TimeFormatHelper.getOrderType("24"));
		assertEquals(35, TimeFormatHelper.getOrderType("24_b_h_v"));
		assertEquals(2, TimeFormatHelper.getOrderType("unknown"));
		// 6e 01 34 <format> 8f; unit "0" sets bit 1
		assertArrayEquals(new byte[] { 0x6e, 0x01, 0x34, 0x03, (byte) 0x8f }, TimeFormatHelper.getTimeorderBytes(2, null, "0", true));
		assertArrayEquals(new byte[] { 0x6e, 0x01, 0x34, 0x00, (byte) 0x8f }, TimeFormatHelper.getTimeorderBytes(3, null, "1", true));
		assertArrayEquals(new byte[] { 0x6e, 0x01, 0x34, (byte) 0xa0, (byte) 0x8f },
				TimeFormatHelper.getTimeorderBytes(TimeFormatHelper.getOrderType("24_b_h_v"), null, "1", false));
		assertNull(TimeFormatHelper.getTimeorderBytes(99, null, "0", true));
	}
}
