package com.fennovio.wa_client.fcu.model;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Wire framing is one length byte, then the payload (command character and parameters), then a 0
 * terminator. Incoming bytes are split into frames on 0 bytes.
 */
public class WAProtocol {

	private static class EE {
		// Emulated Eeprom Constants
		private static final int SIZE = 1024;
		/**
		 * Valid addresses run from 0 to END.
		 */
		private static final int END = SIZE-1;
	}

	public static final char SET_ROF = 'R';
	public static final char GET_ROF = 'r';

	public static final char SET_DWELL = 'D';
	public static final char GET_DWELL = 'd';

	public static final char SET_BURST = 'B';
	public static final char GET_BURST = 'b';
	public static final char GET_SHOTCOUNTER = 's';

	public static final char GET_LONGER_LOCK = 'l';
	public static final char SET_ABS_LOCK = 'L';
	public static final char DEACTIVATE_BLUETOOTH = 'Z';

	public static final char SET_CODE_LOCK_SETUP_KEY = 'S';
	public static final char CODE_EXTEND_CODE_LOCK = 'c';
	public static final char PASSKEY_EXTEND_CODE_LOCK = 'x';
	public static final char VERIFY_LOCK_CODE = 'v';
	public static final char START_CODE_LOCK = 'C';
	public static final char UNLOCK_CODE_LOCK = 'U';


	public static final char GET_SELECTOR_STATE = ';';
	public static final char COMMIT_ANALOG_AND_TARE = 'A';
	public static final char REFRESH_PROGRAMMABLE_PINS = 'P';

	public static final char GET_VOLTAGE = 'V';

	public static final char BLUETOOTH_KEEPALIVE = 'z';

	public static final char GET_HEXBYTES = '?';
	public static final char SET_HEXBYTES = '=';

	/**
	 * Three ascii hex digits of address, followed by one raw length byte.
	 */
	public static final int HEXBYTES_ADDR_AND_LEN_BYTES = 4;

	public static final char SET_PASSKEY = 'K';
	private static final String TAG = WAProtocol.class.getSimpleName();
	private ByteArrayOutputStream rx_buffer;

	/**
	 * Commands whose messages get the passkey inserted by injectPasskeyIfPasskeyCmd.
	 */
	private static byte[] cmd_chars_for_passkey_cmds =
		("" + SET_HEXBYTES + COMMIT_ANALOG_AND_TARE + SET_BURST + SET_DWELL + SET_PASSKEY +
				SET_ROF + DEACTIVATE_BLUETOOTH + BLUETOOTH_KEEPALIVE +
				SET_ABS_LOCK + SET_CODE_LOCK_SETUP_KEY + CODE_EXTEND_CODE_LOCK +
				PASSKEY_EXTEND_CODE_LOCK).getBytes();

	protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

	public static String static_passkey = "";


	/**
	 * In a trimmed START_CODE_LOCK message without its length byte, bytes 9 to 16 hold the code
	 * digits that are censored.
	 */
	private static int START_CODE_LOCK_CMD_SENSITIVE_SECTION_START = 9;
	private static int START_CODE_LOCK_CMD_SENSITIVE_SECTION_LEN = 8;


	public static final String STR_ERROR_PREFIX = "ERR_";
	public static final String STR_ERROR_PASSKEY_INVALID = STR_ERROR_PREFIX+"PK_INVLD";




	/**
	 * 
	 * @param twelve_bit_address address in eeprom to start
	 * @param num_bytes number of bytes to read or write
	 * @return the address bytes
	 */
	public static byte[] getHexBytesPrefixBytes(int twelve_bit_address, int num_bytes) {

		// Out-of-range values wrap without error: address 0x1234 is sent as "234", and length 300
		// is sent as 44. The length is a raw byte, not hex, so address 0x10 with 5 bytes gives
		// '0','1','0',0x05.
		twelve_bit_address = twelve_bit_address & 0xFFF;
		num_bytes = num_bytes & 0xFF;

		// format the addr and len into ascii hex digits
		StringBuilder buf = new StringBuilder();
		// addr
		buf.append(String.format("%03X", twelve_bit_address));
		// length
		buf.append((char) num_bytes);

		// ISO-8859-1 keeps the raw length byte as one byte, also from 128 to 255.
		return buf.toString().getBytes(Charset.forName("ISO-8859-1"));
	}


	/**
	 * Use the hexbytes command to set the provided bytes at the provided address.
	 * @param twelve_bit_address address in eeprom to start writing
	 * @param hex_bytes byte array of hex bytes in ascii. should be even number of bytes
	 * @return byte array message to send in command
	 */
	public static byte[] generateSetHexBytesMsg(int twelve_bit_address, byte[] hex_bytes) {

		assert(twelve_bit_address <= EE.END);
		assert(hex_bytes.length + twelve_bit_address <= EE.SIZE);

		// The length field counts decoded bytes: two ascii hex characters make one eeprom byte, so
		// "0A1B" gives length 2.
		byte[] buf = new byte[HEXBYTES_ADDR_AND_LEN_BYTES + hex_bytes.length];	    

		// set up the address and length bytes
		byte[] addr_len_bytes = getHexBytesPrefixBytes(twelve_bit_address,
				hex_bytes.length / 2);
		// copy the address and length bytes into
		// the start of the new byte array
		buf[0] = addr_len_bytes[0];
		buf[1] = addr_len_bytes[1];
		buf[2] = addr_len_bytes[2];
		buf[3] = addr_len_bytes[3];

		for(int i = 0; i < hex_bytes.length; i++) {
			buf[i+HEXBYTES_ADDR_AND_LEN_BYTES] = hex_bytes[i];
		}

		// the address, length and data should be prepared
		// now pass through the command message generator
		return WAProtocol.generateCmdMessage(WAProtocol.SET_HEXBYTES, buf);	
	}

	/**
	 *  Use the hexbytes command to read length bytes starting at the provided 12-bit address.
	 * @param twelve_bit_address address in eeprom to start reading
	 * @param num_bytes number of eeprom bytes to read
	 * @return byte array message to send in command
	 */
	public static byte[] generateGetHexBytesMsg(int twelve_bit_address, int num_bytes) {
		assert(twelve_bit_address <= EE.END);
		assert(twelve_bit_address + num_bytes <= EE.SIZE);
		assert(num_bytes == (num_bytes & 0xFF));

		return generateCmdMessage(WAProtocol.GET_HEXBYTES,
				getHexBytesPrefixBytes(twelve_bit_address, num_bytes));	
	}


	/**
	 *  Turns hex  string of form ['0'-'9', 'A'-'F']
	 * @param hexbytes
	 * @return
	 */
	public static byte[] reduceHexBytesToByteArray(byte[] hexbytes) {

		// Input length must be even, or hexbytes[i+1] reads past the end. For example, "1F" gives
		// 31.
		int len = hexbytes.length;
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(hexbytes[i], 16) << 4)
					+ Character.digit(hexbytes[i+1], 16));
		}
		return data;

	}

	/**
	 * Expand from a raw byte array to an array of hex bytes in ascii.
	 * <p><b>WARNING</b> unlike the {@link #reduceHexBytesToByteArray} this method
	 * returns hexbytes 0-9 in ascii with values above 9 in ['A'-'F'] ascii
	 * @param bytes
	 * @return hex bytes in ascii form 0-9, A-F
	 */
	public static byte[] expandByteArrayToHexBytes(byte[] bytes) {
		byte[] hexBytes = new byte[bytes.length * 2];
		for ( int j = 0; j < bytes.length; j++ ) {
			// Masking treats the byte as unsigned, so -1 becomes "FF" and not a negative table
			// index.
			int v = bytes[j] & 0xFF;
			hexBytes[j * 2] = (byte)hexArray[v >>> 4];
			hexBytes[j * 2 + 1] = (byte)hexArray[v & 0x0F];
		}
		return hexBytes;
	}


	/**
	 * Turn a signed int32 into a unsigned int32
	 * stored in a long.
	 * @param integer
	 * @return
	 */
	public static long ItoU32(int integer) {
		// For example, -1 becomes 4294967295.
		return integer & 0xFFFFFFFFL;
	}


	public static long LtoU32(long integer) {
		long ret = integer & 0xFFFFFFFFL;
		// The masked value is returned even when truncated; 0x100000005 logs and returns 5.
		if(ret != integer) {
			Log.e(TAG, "LtoU32 truncated integer " + integer + " in conversion to " + ret);
		}
		return ret;
	}

	public static long LtoU16(long integer) {
		long ret = integer & 0xFFFFL;
		if(ret != integer) {
			Log.e(TAG, "LtoU16 truncated integer " + integer + " in conversion to " + ret);
		}
		return ret;
	}

	public static long ItoU16(int integer) {
		// Negative input also differs after masking, so -1 logs and returns 65535.
		long ret = integer & 0xFFFF;
		if(ret != integer) {
			Log.e(TAG, "ItoU16 truncated integer " + integer + " in conversion to " + ret);
		}
		return ret;
	}


	public static byte[] U32HexbytesFromLong(long integer) {
		try {
			integer = LtoU32(integer);
			Log.v(TAG, "turning " + integer + " into U32 hexbytes...");
			// Lowercase and zero-padded; 255 gives "000000ff". Truncation above keeps this at
			// exactly 8 characters.
			byte[] buf = String.format("%08x", integer).getBytes("UTF-8");
			Log.v(TAG, Arrays.toString(buf));
			assert(buf.length == 8);
			return buf;
		} catch (UnsupportedEncodingException uee) {
			throw new IllegalStateException("Can't turn int into bytes...");
		}
	}


	public static byte[] U16HexbytesFromInt(int integer) {
		// Masking first keeps negatives to 4 digits, so -1 gives "ffff".
		integer = integer & 0xFFFF;
		try {
			Log.v(TAG, "turning " + integer + " into U16 hexbytes...");
			byte[] buf = String.format("%04x", integer).getBytes("UTF-8");
			Log.v(TAG, Arrays.toString(buf));
			return buf;
		} catch (UnsupportedEncodingException uee) {
			throw new IllegalStateException("Can't turn int into bytes...");
		}
	}

	public static byte[] U8HexbytesFromInt(int integer) {
		integer = integer & 0xFF;
		try {
			Log.v(TAG, "turning " + integer + " into a byte hexbyte pair...");
			byte[] buf = String.format("%02x", integer).getBytes("UTF-8");
			Log.v(TAG, Arrays.toString(buf));
			return buf;
		} catch (UnsupportedEncodingException uee) {
			throw new IllegalStateException("Can't turn int into bytes...");
		}
	}


	/**
	 * Parse ascii hex bytes into a long value.
	 * @param content_bytes ascii hex digits
	 * @return the parsed value
	 */
	public static long longFromHexbytes(byte[] content_bytes) throws UnsupportedEncodingException,
			NumberFormatException {
		// Accepts either case. An empty array, or 16 digits with the top bit set, throws
		// NumberFormatException.
		return Long.parseLong(new String(content_bytes, "UTF-8"), 16);
	}


	/**
	 * This is used at runtime for both reading and writing, if the server is big endian.
	 * @param bytes <b>Must be only hexbytes</b>
	 * @return
	 */
	public static byte[] reverseHexbytesEndianness(byte[] bytes) {

		// Works in place. Lengths divisible by 8 are swapped as U32 groups, otherwise lengths
		// divisible by 4 as U16 groups, and other lengths are left unchanged. A run of four U16
		// values (16 characters) is therefore swapped as two U32 values.
		if(bytes.length % 8 == 0) {
			reverseU32HexbytesEndianness(bytes);
		} else if (bytes.length % 4 == 0){
			reverseU16HexbytesEndianness(bytes);
		}

		return bytes;

	}

	public static byte[] reverseU16HexbytesEndianness(byte[] hexbytes) {

		// Swaps the two hex pairs in each 4-character group, so "12AB" becomes "AB12". A trailing
		// partial group is left alone.
		for(int i = 0; i + 3 < hexbytes.length; i += 4) {
			// reverse bytes
			byte temp;
			// swap the two hexbyte pairs
			temp = hexbytes[i];
			hexbytes[i] = hexbytes[i + 2];
			hexbytes[i + 2] = temp;

			temp = hexbytes[i + 1];
			hexbytes[i + 1] = hexbytes[i + 3];
			hexbytes[i + 3] = temp;

		}
		return hexbytes;
	}


	/**
	 * This is used at runtime for both reading and writing, if the server is big endian.
	 * @param hexbytes
	 * @return
	 */
	public static byte[] reverseU32HexbytesEndianness(byte[] hexbytes) {

		// Reverses the four hex pairs in each group, so "11223344" becomes "44332211".
		for(int i = 0; i + 7 < hexbytes.length; i += 8) {
			// reverse bytes
			byte temp;
			// swap the outer hexbyte pairs
			temp = hexbytes[i];
			hexbytes[i] = hexbytes[i + 6];
			hexbytes[i + 6] = temp;

			temp = hexbytes[i + 1];
			hexbytes[i + 1] = hexbytes[i + 7];
			hexbytes[i + 7] = temp;

			// then swap the inner hexbyte pairs
			temp = hexbytes[i + 2];
			hexbytes[i + 2] = hexbytes[i + 4];
			hexbytes[i + 4] = temp;

			temp = hexbytes[i + 3];
			hexbytes[i + 3] = hexbytes[i + 5];
			hexbytes[i + 5] = temp;
		}

		return hexbytes;
	}



	/**
	 * Given a <code>CommandMessage</code>, intercept the message
	 * and if it's a command that requires a passkey, insert
	 * the current passkey as the first content byte, and increment the message
	 * len byte by the len of the passkey.
	 * 
	 * This method is packet-sensitive.
	 * 
	 * @param msg
	 * @return
	 */
	public static byte[] injectPasskeyIfPasskeyCmd(String passkey, byte[] msg) {

		// skip leading zeros and the length byte
		int index = 0;
		// Afterwards index sits one past the length byte, on the command character. An all-zero
		// message runs off the end and throws.
		while(msg[index++] == 0) { }

		boolean is_pk_cmd = false;
		for(byte b : cmd_chars_for_passkey_cmds) {
			if(b == msg[index]) {
				is_pk_cmd = true;
				break;
			}
		}

		if(is_pk_cmd) {
			msg = injectPasskeyIntoCmdMessage(passkey, msg);
		}

		return msg;
	}



	/**
	 * The passkey goes after the command character, and the length byte grows by its length. For
	 * example, {3,'B','0','5',0} with "ab" becomes {5,'B','a','b','0','5',0}. A null passkey
	 * inserts nothing.
	 */
	public static byte[] injectPasskeyIntoCmdMessage(String passkey, byte[] msg) {

		// get the byte array corresponding directly to the passkey string
		byte[] passkey_bytes = new byte[0];
		if(passkey != null) {
			passkey_bytes = passkey.getBytes();
		}

		// create a new message byte array with enough bytes to accommodate passkey
		byte[] injected_msg = new byte[msg.length + passkey_bytes.length];

		int index = 0;
		// shift over 0's if there are any
		while(msg[index] == 0) {
			injected_msg[index] = msg[index++];
		};

		// update the length byte
		injected_msg[index] = (byte) (msg[index] + passkey_bytes.length);

		// shift over length related bytes
		injected_msg[++index] = msg[index];
		// Java evaluates ++index on the left before reading msg[index], so the command character
		// lands in the same slot. This step moves past it.
		index++;

		// copy in the passkey
		for(int i = 0 ; i < passkey_bytes.length ; i++) {
			injected_msg[index] = passkey_bytes[i];
			index++;
		}	

		// copy over the remainder of the original msg
		for( ; index - passkey_bytes.length < msg.length; index++) {
			// The remainder, including the 0 terminator, is shifted right by the passkey length.
			injected_msg[index] = msg[index - passkey_bytes.length];
		}

		return injected_msg;

	}


	/**
	 * Null parameters give a bare command: 'r' with null becomes {1,'r',0}.
	 */
	public static byte[] generateCmdMessage(char cmd_type,  byte[] bytes) {

		if(bytes == null) bytes = new byte[0];
		byte[] cmd_msg = new byte[bytes.length + 1];

		int index = 0;

		cmd_msg[index++] = (byte) cmd_type;

		// add in the params to the message
		for(byte b : bytes) {
			cmd_msg[index++] = b;
		}

		byte[] loggable_cmd_msg = censorSensitiveMessage(cmd_msg);
		Log.v(TAG,
				"CREATED CMD MESSAGE: " + Arrays.toString(loggable_cmd_msg) +
				" == " + new String(loggable_cmd_msg)
				);

		return generateMsg(cmd_msg);
	}


	public static byte[] generateMsg(byte[] bytes) {

		byte[] msg;

		if(bytes == null) {
			Log.e(TAG, "Message bytes should not be null!");
			msg = new byte[0];
		} else {
			// need one byte for the length byte
			// at start
			msg = new byte[bytes.length + 1 + 1];

			int index = 0;
			// The length byte counts the command character and parameters, not itself or the
			// terminator. Only the low 8 bits are kept. The payload must contain no 0 byte, since
			// the receiver ends a frame at the first 0.
			msg[index++] = (byte) bytes.length;
			for(int i = 0; i < bytes.length; i++) {
				msg[index++] = bytes[i];
			}

			// add null termination byte
			msg[index] = 0;

			// Passkeys and unlock codes are censored before logging.
			byte[] loggable_msg = censorSensitiveMessage(msg);
			Log.i(TAG, "CREATED MESSAGE: " + getPrintableStringFromMessage(loggable_msg) +
					" == " + Arrays.toString(loggable_msg));

		}

		return msg;
	}



	/**
	 * Get a string from the message that is printable.
	 * @param message_bytes
	 * @return printable string from workbench
	 */
	public static String getPrintableStringFromMessage(byte[] message_bytes) {

		// Trailing zeros are dropped, and output starts at the first byte at or above 0x39, which
		// skips the length byte. Bytes 0 to 9 print as '0' to '9', 10 to 15 as 'A' to 'F', and 16
		// to 31 as a space. For example, {2,'r','5',0} gives "r5".
		if(message_bytes == null || message_bytes.length == 0) {
			Log.v(TAG, "Returning empty string to print");
			return "";
		}

		// shallow copy
		byte[] copy_of_bytes = Arrays.copyOfRange(message_bytes, 0, message_bytes.length);

		// start at point just after end of last byte
		int end = copy_of_bytes.length;
		while(copy_of_bytes[end-1] == 0) end--;

		// move start to the first byte at or above '9'
		int i = 0;
		while(i < copy_of_bytes.length) {
			if(copy_of_bytes[i++] >= 0x39) break;
		}

		int start = (i-1);

		byte cur = 0;
		// convert from workbenchese
		for(i = start; i < end; i++) {
			cur = copy_of_bytes[i];
			if((cur <= 9)) {
				cur = (byte) (cur + 0x30);
			} else if (cur <= 0xF) {
				cur = (byte) (cur + 'A' - 10);
			} else if (cur < 0x20){
				cur = ' ';
			}
			copy_of_bytes[i] = cur;
		}


		return new String(Arrays.copyOfRange(copy_of_bytes, start, end));
	}


	/**
	 * Checks to see if the string contains an error message from the server.
	 * @param byte_response
	 * @return null if no error, else a string describing the error
	 */
	public static String checkForError(byte[] byte_response) {

		String err_string = WAProtocol.getPrintableStringFromMessage(byte_response);

		// "ERR_" may appear anywhere in the printable form, and the whole printable string is
		// returned.
		if(err_string.contains(WAProtocol.STR_ERROR_PREFIX)) {

			Log.e(TAG, "Error " + err_string + " received from Wolverine server.");
			return err_string;

		} else {

			return null;
		}


	}


	/**
	 * Returns a copy without leading and trailing zeros. Empty input gives an empty array, and any
	 * other input must contain a non-zero byte.
	 */
	public static byte[] trimNullBytes(byte[] message) {
		int i;
		int first_non_null = 0;
		int last_non_null = message.length; 
		
		for(i = 0; i < message.length; i++) {
			if(message[i] == 0) {
				first_non_null++;
			} else {
				break;
			}
		}
		
		for(i = message.length - 1; i >= 0; i--) {
			if(message[i] == 0) {
				last_non_null--;
			} else {
				break;
			}
		}
		
		Log.v(TAG, "Trimming message to between " + first_non_null + " and " + last_non_null);
		
		return Arrays.copyOfRange(message, first_non_null, last_non_null);
		
		
	}

	/**
	 * Remove the length byte from the message if it's present.
	 * This method is packet-sensitive.
	 * @param message
	 * @return
	 */
	public static byte[] removeLengthByte(byte[] message) {
		if(message != null && message.length != 0) {
			// The first byte counts as a length only when it equals the number of bytes after it.
			// So {2,'s','1'} becomes {'s','1'}, while {'s','1'} is left unchanged.
			if(message[0] == (message.length-1)) {
				Log.v(TAG, "Removing length byte");
				message = Arrays.copyOfRange(message, 1, message.length);
			}
		}
		return message;
	}


	public static boolean isMessageSensitive(byte[] message) {

		message = trimNullBytes(message);
		
		// decrease len byte
		message = removeLengthByte(message);
		
		if(message[0] == WAProtocol.SET_PASSKEY ||
				message[0] == WAProtocol.START_CODE_LOCK) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Censor a sensitive message by returning either the same message or an appropriate censored message instead.
	 * @param message
	 * @return
	 */
	public static byte[] censorSensitiveMessage(byte[] message) {

		byte[] trimmed_message = trimNullBytes(message);
		
		// decrease len byte
		trimmed_message = removeLengthByte(trimmed_message);

		if(trimmed_message[0] == WAProtocol.SET_PASSKEY) {
			// Always four x's, so the log does not reveal the passkey length.
			byte[] censored = {WAProtocol.SET_PASSKEY, 'x','x','x','x'};
			return censored;
		} else if (trimmed_message[0] == WAProtocol.START_CODE_LOCK) {
			byte[] censored = Arrays.copyOf(trimmed_message, trimmed_message.length);

			int index = START_CODE_LOCK_CMD_SENSITIVE_SECTION_START + START_CODE_LOCK_CMD_SENSITIVE_SECTION_LEN;
			if(censored.length < index) {
				index = censored.length;
			}
			byte[] sensitive_section = Arrays.copyOfRange(censored,
					Math.min(START_CODE_LOCK_CMD_SENSITIVE_SECTION_START, index), index);
			try {
				// Digits are masked only when the section parses as hex; otherwise the message is
				// returned as is. Short messages shrink the section to what exists, and one that
				// ends before it is returned as is.
				Long.parseLong(new String(sensitive_section), 16);
				// replace hex code digits section with x's
				for(int i = START_CODE_LOCK_CMD_SENSITIVE_SECTION_START; i < index; i++) {
					censored[i] = 'x';
				}
			} catch (NumberFormatException nfe) { }

			return censored;
			
		} else {
			// Returns the original array, with nulls and length byte untouched.
			return message;
		}
	}






	private ErrorInterceptor default_error_handler;

	public interface ErrorInterceptor {
		public void interceptWAError(String response_string, char error_char, byte[] full_rpt_bytes);
	}

	public WAProtocol(ErrorInterceptor errint) {
		this.rx_buffer = new ByteArrayOutputStream();
		default_error_handler = errint;
	}


	/**
	 * A call may carry partial frames; an unterminated tail stays in rx_buffer for the next call.
	 */
	public synchronized List<byte[]> putBytes(byte[] bytes) {

		List<byte[]> responses = new ArrayList<byte[]>();

		Log.w(TAG, "receiving bytes: " + Arrays.toString(bytes) + " == " + new String(bytes));

		for (byte b : bytes) {
			byte[] response;
			if((response = putByte(b)) != null) {
				Log.v(TAG, "response is " + Arrays.toString(response) + " == " + new String(response));
				responses.add(response);
			}
		}
		Log.v(TAG, "Exiting putBytes with # responses: " + responses.size());
		return responses;
	}

	public synchronized byte[] putByte(byte b) {

		byte[] response = null;

		// Back-to-back zeros produce an empty buffer, which yields null and not a frame.
		if(b == 0) {
			response = processResponse();
		} else {
			rx_buffer.write(b);
		}

		return response;

	}

	protected synchronized byte[] processResponse() {

		byte[] bs = null;
		Log.v(TAG, "Processing response of length " + rx_buffer.size());
		byte[] full_rpt = rx_buffer.toByteArray();
		// The buffer is cleared before validation, so a rejected frame never mixes into the next
		// one.
		rx_buffer.reset();

		if(full_rpt.length > 0) {
			Log.w(TAG, "BYTES of FULL RESPONSE: " + Arrays.toString(full_rpt) + " == " + getPrintableStringFromMessage(full_rpt));

			// The first byte is read unsigned and must equal the count of bytes after it. On
			// mismatch the frame is dropped, and the interceptor gets a null string and the
			// command character, or 0 if there is none.
			int rpt_len = full_rpt[0] & 0xFF;
			if(rpt_len != (full_rpt.length - 1)) { // response bytes that do not fit length set by first byte
				// discard the response bytes in this case
				Log.e(TAG, "Report was incomplete! Discarding!");
				char type = 0;
				if(full_rpt.length > 1) type = (char) full_rpt[1];
				if(default_error_handler != null) default_error_handler.interceptWAError(null, type, full_rpt);
			} else {
				// grab the message, stripping off the length byte
				bs = Arrays.copyOfRange(full_rpt, 1, full_rpt.length);
			}

		}
		return bs;
	}





}
