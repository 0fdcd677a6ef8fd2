package com.fennovio.wa_client.fcu.bluetooth;

/**
 * Where the message queue writes its outgoing bytes.
 */
public interface AsyncByteMessageServerOutput {

	/**
	 * @param bytes_to_send bytes to pass on to the FCU
	 * @return true if they were handed on, false if nothing was sent
	 */
	public boolean write(byte[] bytes_to_send);

	/**
	 * @return true if write can send now
	 */
	public boolean isAvailable();
}
