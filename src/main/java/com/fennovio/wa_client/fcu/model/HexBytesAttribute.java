package com.fennovio.wa_client.fcu.model;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * This attribute models the flexible Hexadecimal Bytes Attribute (HXB) that is common to the controllers.
 * All parameters are passed as streams of hex bytes. Although byte streams, it is assumed they encode ASCII values.
 */
public class HexBytesAttribute extends AbstractStatefulFCUAttribute {

    /**
     * Tag string, set as the class's name, used as the Android logging tag.
     */
    public static final String TAG = HexBytesAttribute.class.getSimpleName();

    /**
     * The register address of the HXB.
     */
    private int hex_address;

    /**
     * The number of expected hex bytes. Expected to be at most 16.
     */
    private int numbytes;

    /**
     * The most recent updated state of the attribute.
     */
    protected byte[] bytes;

    /**
     * Constructor for this Hexbyte proxy.
     *
     * @param address - The register address of the hex bytes attribute.
     * @param numbytes - The length of the hex bytes encoding, in bytes, unencoded.
     */
    public HexBytesAttribute(final int address, final int numbytes){
        this.hex_address = address;
        this.numbytes = numbytes;
        // Java assertions only run when enabled, so nothing enforces the limit of 16 otherwise.
        assert numbytes <= 16;
    }

    /**
     * @return Returns the universal Message-Byte-Prefix for all messages this class handles, which are bytes encoding the registry address and number of bytes for the HXB attribute.
     */
    private String getPartialPrefixId() {
        return new String(WAProtocol.getHexBytesPrefixBytes(hex_address, numbytes));
    }

    /**
     * Changer method to set the content bytes of the FCU by this proxy. Will serialize the content bytes as an HXB message and send it to the FCU.
     *
     * @param new_state - The content bytes to set the FCU to via the HXB message.
     * @throws UnknownStateException - Thrown if the FCU/AERO state of the HXB is unknown.
     */
    public synchronized void setContentBytes(final byte[] new_state) throws UnknownStateException {
        Log.v(TAG, "Entering setContentBytes with content: " + Arrays.toString(new_state) + " str: " + new String(new_state));
        assert new_state.length == numbytes;
        // A set is refused until the cached state is known, and the FCU is not contacted in that
        // case.
        if(getState() == State.UNKNOWN)
            throw new UnknownStateException();
        sendStateMessageToFCU(WAProtocol.generateSetHexBytesMsg(hex_address, new_state), prefixSET());
    }

    /**
     * Accessor for the proxied state bytes stored in the HXB in the proxy's cache.
     *
     * @return - The most recent message bytes of the HXB proxy.
     * @throws UnknownStateException - Thrown if the FCU/AERO HXB state does not match the proxied state cache.
     */
    public synchronized byte[] getContentBytes() throws UnknownStateException {
        // A valid cache holds the 5-byte prefix ('?' or '=', three address characters, one length
        // byte) followed by the content, so anything shorter counts as unknown.
        if(getState() == State.UNKNOWN || bytes == null || bytes.length < 5) {
            Log.d(TAG, "Content bytes: " + getState() + " " + Arrays.toString(bytes));
            throw new UnknownStateException();
        }
        //We have to cut out the first 5 bytes, which are the prefix portion of the message
        return Arrays.copyOfRange(bytes, 5, bytes.length);
    }

    @Override
    public void requestStateQuery() {
        sendStateMessageToFCU(WAProtocol.generateGetHexBytesMsg(hex_address, numbytes), prefixGET());
    }

    @Override
    protected synchronized void handleIncomingStateMessage(final byte[] new_state){
        Log.v(TAG, " changing State: " + Arrays.toString(new_state));
        assert (new_state[0] == '?' || new_state[0] == '=');

        String error_msg = WAProtocol.checkForError(new_state);
        if (error_msg != null)
            setState(State.ERROR);
        else {
            Log.v(TAG, "Received non-error change of state bytes for " + this );
            try {
                // Bytes 1 to 3 are the address as three ASCII hex digits, so "01A" parses to 26.
                // Non-hex characters end up in the NumberFormatException branch below.
                final int address = Integer.parseInt(new String(Arrays.copyOfRange(new_state, 1, 4), "UTF-8"), 16);
                assert address == hex_address;
                assert numbytes <= new_state[4];
                // Two hex characters per content byte plus the 5-byte prefix, so numbytes 3 keeps
                // 11 bytes. A shorter message is padded with zero bytes by copyOfRange, and extra
                // trailing bytes are dropped.
                bytes = Arrays.copyOfRange(new_state, 0, numbytes*2 + 5);
                setState(State.CURRENT);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Problem parsing hexadecimal integer from new state bytes message.", e);
                setState(State.ERROR);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Problem parsing String from new state bytes message.", e);
                setState(State.ERROR);
            }
        }
    }

    @Override
    public String getAttributeName() {
        return getPartialPrefixId();
    }

    @Override
    public String toString(){
        // This defaults to empty so that toString still works while the state is unknown.
        byte[] cb = new byte[0];
        try {
            cb = getContentBytes();
        } catch (UnknownStateException e) {
            //We don't care if it can't get the contentBytes.
        }
        return HexBytesAttribute.class.getSimpleName() + " state: " + getState() + " addr: " + hex_address + " numbytes: " + numbytes + " current state: " + Arrays.toString(bytes) + " cb: " + new String(cb);
    }

    public String prefixSET(){
        return WAProtocol.SET_HEXBYTES + getPartialPrefixId();
    }
    public String prefixGET(){
        return WAProtocol.GET_HEXBYTES + getPartialPrefixId();
    }

    @Override
    protected void registerAttributeRecipient(ImprovedAsyncMessageQueue asyncMessageQueue) {
        // Both the raw prefix and its readable variations are registered, so a response is routed
        // here whichever form its length byte takes.
        asyncMessageQueue.registerRecipient(prefixSET(), this, TAG);
        for (String variation : getValidRecipientPrefixVariations(prefixSET()))
            asyncMessageQueue.registerRecipient(variation, this, TAG);

        asyncMessageQueue.registerRecipient(prefixGET(), this, TAG);
        for (String variation : getValidRecipientPrefixVariations(prefixGET()))
            asyncMessageQueue.registerRecipient(variation, this, TAG);
    }

    /**
     * The last byte of the prefix is the number of hex bytes. Responses may give it as a hex ASCII digit
     * (e.g. 1, 2, ..., 9, A, ..., F), in upper or lower case, so the prefix is also registered in those forms.
     * @return The prefix with its length byte as an uppercase hex digit, plus its lowercase form if it differs.
     */
    private List<String> getValidRecipientPrefixVariations(String base_prefix){
        List<String> variations = new ArrayList<String>();
        byte[] prefix_bytes = base_prefix.getBytes();
        // The last byte of the prefix is the raw count of bytes, not a character.
        byte hex_bytes_length = prefix_bytes[prefix_bytes.length-1];
        //Format the hex_bytes_length into a string as a number (instead of digit) and then add it back into the prefix.
        prefix_bytes[prefix_bytes.length-1] = String.format("%1X", hex_bytes_length).getBytes()[0];
        String base_human_readable_prefix = new String(prefix_bytes);
        variations.add(base_human_readable_prefix);

        //On top of capitals, it is valid to have lowercase letters.
        if(! base_human_readable_prefix.toLowerCase().equals(base_human_readable_prefix))
            variations.add(base_human_readable_prefix.toLowerCase());

        return variations;
    }
}
