/*
 * Tracks one remote attribute addressed by a single read character. requestStateQuery sends that
 * character alone as a framed command. Replies routed to this object under the same character
 * reach handleIncomingStateMessage. It stores them and marks the state CURRENT, or ERROR when the
 * text after the character starts with ERR. getContentBytes then gives subclasses the stored reply
 * without its command character.
 */
package com.fennovio.wa_client.fcu.model;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class ReadableCommandAttribute extends AbstractStatefulFCUAttribute {

	public static final String TAG = ReadableCommandAttribute.class.getSimpleName();

	private byte[] bytes = null;
	private char read_char;

	private String id_prefix;

	public ReadableCommandAttribute(char read_char) {
		this.read_char = read_char;
		this.id_prefix = String.valueOf(read_char);
	}



	@Override
	protected void handleIncomingStateMessage(byte[] new_state) {

		Log.v(TAG, " changing State: " + Arrays.toString(new_state) + 
				" == " + WAProtocol.getPrintableStringFromMessage(new_state));

		assert(new_state[0] == read_char);
		assert(new_state.length >= 2);

		try {
			String resp = new String(Arrays.copyOfRange(new_state, 1, new_state.length), "UTF-8");
			// Only the bytes after the command character are tested, so a reply like rERR_PK_INVLD
			// sets ERROR and leaves any earlier stored reply in place.
			if(resp.startsWith("ERR")) {
				setState(State.ERROR);
			} else { 
				bytes = new_state;
				setState(State.CURRENT);
			}
		} catch (UnsupportedEncodingException uee) {
			Log.e(TAG, "Problem parsing new state bytes.", uee);
			setState(State.ERROR);
		}


	}

	@Override
	public void requestStateQuery() {
		sendStateMessageToFCU(WAProtocol.generateCmdMessage(read_char, null), id_prefix);
	}

	@Override
	protected String getAttributeName() {
		return id_prefix;
	}


	// TO BE USED CAREFULLY by subclasses
	protected byte[] getContentBytes() throws UnknownStateException {

		// At least the command character plus one content byte must be stored; for example, a
		// stored r1F returns the two bytes 1F.
		if(getState() == State.UNKNOWN || bytes == null || bytes.length < 2) {
			throw new UnknownStateException();
		} else {
			Log.v(TAG,
					getAttributeName() +
					" processing request for current content bytes, which are: " +
					String.valueOf(read_char) + " " + String.valueOf((char) bytes[0]) + " " +
					Arrays.toString(bytes));
			byte[] ret_bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
			return ret_bytes;
		}

	}


	@Override
	public String toString() {
		byte[] content_bytes = new byte[0];
		try {
			content_bytes = getContentBytes();
		} catch (UnknownStateException use) { }
		return ReadableCommandAttribute.class.getSimpleName() + " state: " + getState() +
				" read_char: " + read_char +
				" current state: " + Arrays.toString(bytes)
				+ " cb: " + new String(content_bytes);
	}

	@Override
	protected void registerAttributeRecipient(ImprovedAsyncMessageQueue asyncMessageQueue) {
		asyncMessageQueue.registerRecipient(id_prefix, this, ReadableCommandAttribute.class.getSimpleName() + "::" + id_prefix);
	}




}
