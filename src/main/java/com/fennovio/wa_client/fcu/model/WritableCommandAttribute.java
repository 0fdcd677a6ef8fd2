/*
 * Adds a write character to a readable attribute. setContentBytes sends that character followed by
 * the given bytes. It throws UnknownStateException while the state is UNKNOWN or the write
 * character is 0. A second recipient is registered under the write character through this class's
 * own id_prefix, not the parent's.
 */
package com.fennovio.wa_client.fcu.model;

public class WritableCommandAttribute extends ReadableCommandAttribute {

	private char write_char = 0;
	private String id_prefix;


	public WritableCommandAttribute(char read_char, char write_char) {
		super(read_char);
		this.write_char = write_char;
		this.id_prefix = String.valueOf(write_char);
	}



	public synchronized void setContentBytes(byte[] new_bytes) throws UnknownStateException {

		if(getState() == State.UNKNOWN ||
				write_char == 0) {
			throw new UnknownStateException();
		} else {
			sendStateMessageToFCU(WAProtocol.generateCmdMessage(write_char, new_bytes), id_prefix);
		}

	}


	@Override
	protected void registerAttributeRecipient(ImprovedAsyncMessageQueue asyncMessageQueue) {
		super.registerAttributeRecipient(asyncMessageQueue);
		if(write_char != 0) {
			asyncMessageQueue.registerRecipient(id_prefix, this, WritableCommandAttribute.class.getSimpleName() + "::" + id_prefix);
		}
	}


}//WritableCommandAttribute
