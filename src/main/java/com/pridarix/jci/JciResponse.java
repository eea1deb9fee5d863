package com.pridarix.jci;

/**
 * A frame from the device: tag (2 bytes, high first), type, return code, attribute, payload
 * length in words, then the payload words, each low byte first. An event (type 10) carries its id
 * as the first payload word. read() parses the header and the payload, then the @BitField fields
 * of the runtime class from the raw frame.
 */
class JciResponse extends JciMeta {

    /** Set by JciSocket, under its lock, once a valid response has been read. */
    boolean ready;
    /** The payload words, byte-swapped to big-endian; null until a complete frame is read. */
    byte[] payload;

    short clientTag;
    int type = -1;
    int returnCode = -1;
    int attribute = -1;
    int words;

    JciResponse() {
        this(JciResponse.class);
    }

    JciResponse(Class<?> c) {
        super(c);
    }

    /**
     * Parses the frame at the start of buffer. The buffer may hold fewer bytes than the frame
     * (at least 4 are valid) or more; the payload is only taken once the whole frame is there.
     */
    void read(byte[] buffer) {
        clientTag = (short) (((buffer[0] & 0xFF) << 8) | (buffer[1] & 0xFF));
        type = buffer[2] & 0xFF;
        returnCode = buffer[3] & 0xFF;
        attribute = buffer.length > 4 ? buffer[4] & 0xFF : -1;
        words = buffer.length > 5 ? buffer[5] & 0xFF : 0;
        payload = null;
        if (buffer.length >= 6 + 2 * words) {
            byte[] bytes = new byte[2 * words];
            System.arraycopy(buffer, 6, bytes, 0, bytes.length);
            payload = JBUtils.swab(bytes);
        }
        readFields(buffer);
    }

    /** True when tag and type echo the given request. */
    boolean isValid(JciRequest request) {
        return request != null && request.clientTag == clientTag && request.type.code == type;
    }

    boolean isOk() {
        return returnCode == 0 && attribute == 0;
    }

    boolean isEvent() {
        return type == JciCommands.CommandType.EventNotification.code;
    }

    boolean isComplete(int numValid) {
        return numValid >= 6 && numValid >= size();
    }

    /** Bytes the frame takes: the header and its payload words; an event at least 8. */
    int size() {
        int size = 6 + 2 * words;
        return isEvent() && size < 8 ? 8 : size;
    }

    @Override
    public String toString() {
        return "JciResponse type=" + type + " tag=0x" + Integer.toHexString(clientTag & 0xFFFF)
                + " rc=" + returnCode + " attr=" + attribute + " payload=" + JBUtils.FormatHex(payload, "");
    }
}
