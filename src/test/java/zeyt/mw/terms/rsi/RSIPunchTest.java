/*
 * Checks the RSIPunch CRC, packed-number and framing helpers. It then drives the command methods
 * against reply frames prepared with getFrame, overriding exchange so the normal transfer path
 * runs over in-memory streams, and checks each RSIResponse's type, fields and error flag.
 */
package zeyt.mw.terms.rsi;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class RSIPunchTest {

	@Test
	void crcPackingAndFramesFollowTheReplyParser() throws Exception {
		int crc = 0;
		for (byte b : "123456789".getBytes())
			crc = RSIPunch.getCRC(b, crc);
		assertEquals(0x31C3, crc);

		// Two decimal digits go in each byte, right-aligned behind zero bytes, so 1023 fills the
		// last two bytes as 0x10 and 0x23; unpacking five bytes gives ten digits with leading
		// zeros.
		assertArrayEquals(new byte[] { 0, 0, 0, 0x10, 0x23 }, RSIPunch.PACK_NUM("1023", 5));
		assertEquals("0000001023", RSIPunch.UNPACK_NUM(RSIPunch.PACK_NUM("1023", 5), 5));
		assertEquals("", RSIPunch.UNPACK_NUM(new byte[] { (byte) 0xFF, (byte) 0xFF }, 2), "blank bytes");

		// A reply frame of 200 bytes takes the two-byte length and parses with its CRC.
		byte[] payload = new byte[200];
		payload[199] = 7;
		byte[] frame = RSIPunch.getFrame(0xFF, (byte) 'Q', payload);
		int[] len = new int[1];
		byte[] raw = RSIPunch.readFrame(new ByteArrayInputStream(frame), len);
		assertEquals(200, len[0]);
		RSIResponse resp = new RSIResponse(raw, len[0]);
		resp.parseData();
		assertFalse(resp.isError());
		assertEquals('Q', resp.getType());
		assertEquals(7, resp.getParsedData()[199]);

		// Flipping the low bit of one byte near the end of the frame must make parseData report an
		// error; here the frame is passed as it is, without readFrame.
		frame[frame.length - 3] ^= 1;
		resp = new RSIResponse(frame, 200);
		resp.parseData();
		assertTrue(resp.isError(), "a changed byte fails the CRC");
	}

	/** An RSIPunch whose reader is a prepared reply; the request is kept. */
	static RSIPunch reader(byte[] reply, ByteArrayOutputStream request) {
		// On every exchange the subclass points in at the prepared reply and out at the given
		// request buffer, then runs the normal transfer.
		return new RSIPunch(null, "1", "", 0, 3, 0) {
			@Override
			protected RSIResponse exchange(byte cmd, byte[] payload, int replyLen) throws IOException {
				in = new ByteArrayInputStream(reply);
				out = request;
				return transfer(cmd, payload, replyLen);
			}
		};
	}

	@Test
	void repliesAreTypedByTheirCommandAndOthersAreErrors() throws Exception {
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		byte[] log = new byte[RSIPunch.RSI_LEN_DATA_LOG];
		log[7] = 7;
		// The packed employee id goes at offset 8 for five bytes, and byte 13 holds the type the
		// response reports.
		System.arraycopy(RSIPunch.PACK_NUM("1001", 5), 0, log, 8, 5);
		log[13] = 3;
		RSIResponse resp = reader(RSIPunch.getFrame(0xFF, RSIPunch.RSI_CMD_DATA_LOG, log), request).rsiGetDataLogElement(true);
		// The request sent for true is a frame built with first argument 3 that carries the single
		// byte 1.
		assertArrayEquals(RSIPunch.getFrame(3, RSIPunch.RSI_CMD_DATA_LOG, new byte[] { 1 }), request.toByteArray());
		RSIResponseDataLog dl = (RSIResponseDataLog) resp;
		assertEquals("0000001001", dl.getEmployeeId());
		assertEquals(3, dl.getTAType());

		// A NAK reply, a reply typed as another command, a non-zero first status byte and a record
		// shorter than expected must each give an error response.
		assertTrue(reader(RSIPunch.getFrame(0xFF, RSIPunch.RSI_REPLY_NAK, new byte[] { 4 }), request).rsiBeep(1, 1).isError());
		assertTrue(reader(RSIPunch.getFrame(0xFF, RSIPunch.RSI_CMD_RESUME, new byte[] { 0 }), request).rsiBeep(1, 1).isError(),
				"another command's reply");
		assertTrue(reader(RSIPunch.getFrame(0xFF, RSIPunch.RSI_CMD_BEEP, new byte[] { 2 }), request).rsiBeep(1, 1).isError(),
				"a non-zero status");
		assertTrue(reader(RSIPunch.getFrame(0xFF, RSIPunch.RSI_CMD_SEND_USER, new byte[5]), request).rsiSendUserRecord("1").isError(),
				"a short record");

		RSITimeZonesRecord zones = new RSITimeZonesRecord();
		// The flag is cleared first, so the later check proves the send set it.
		zones.setUpdated(false);
		reader(RSIPunch.getFrame(0xFF, RSIPunch.RSI_CMD_TIME_ZONES, new byte[] { 0 }), request).rsiHereAreTimeZones(zones);
		assertTrue(zones.isUpdated(), "sent zones are marked updated");
	}

	@Test
	void anExtendedRecordWithAShortNameReadsBackAsWritten() throws Exception {
		RSIExtendedUserRecord ur = new RSIExtendedUserRecord();
		ur.setEmployeeId("1004");
		ur.setTemplate("JKLMNOPQR".getBytes());
		ur.setName("Lee,Ann");
		ur.customData[0] = 9;
		ur.amnestyCount = 2;
		byte[] data = ur.getData();
		// The record's own bytes serve as the reply, so the full round trip must give back equal
		// bytes.
		RSIResponse resp = reader(RSIPunch.getFrame(0xFF, RSIPunch.RSI_CMD_SEND_EXT_USER, data), new ByteArrayOutputStream()).rsiSendExtendedUserRecord("1004");
		RSIExtendedUserRecord back = ((RSIResponseExtendedUserRecord) resp).getExtendedUserRecord();
		assertEquals("Lee,Ann", back.getName());
		assertEquals(9, back.customData[0]);
		assertEquals(2, back.amnestyCount);
		assertArrayEquals(data, back.getData());
	}
}
