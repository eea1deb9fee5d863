package com.pridarix.jci;

/**
 * A command for the device: its type, the client tag the device echoes in its response, and the
 * payload bytes. Every request takes the next client tag when it is created.
 */
class JciRequest {

    final JciCommands.CommandType type;
    final short clientTag;
    final byte[] payload;

    JciRequest(JciCommands.CommandType type, byte[] payload) {
        this.type = type;
        this.clientTag = JciCommands.nextClientTag();
        this.payload = payload;
    }

    /**
     * Frame layout: 0xA0, the type code, the client tag high byte first, 0, the payload length in
     * words (rounded up), then the payload. An odd payload gets its pad byte from JciSocket.
     */
    byte[] getBytes() {
        int numPayloadBytes = (payload == null) ? 0 : payload.length;
        byte[] result = new byte[6 + numPayloadBytes];
        result[0] = (byte) 0xA0;
        result[1] = (byte) type.code;
        result[2] = (byte) ((clientTag >> 8) & 0xFF);
        result[3] = (byte) (clientTag & 0xFF);
        result[4] = 0;
        result[5] = (byte) ((numPayloadBytes + 1) / 2);
        if (payload != null) {
            System.arraycopy(payload, 0, result, 6, payload.length);
        }
        return result;
    }

    @Override
    public String toString() {
        return "JciRequest " + type + " tag=0x" + Integer.toHexString(clientTag & 0xFFFF) + " " + JBUtils.FormatHex(getBytes(), "");
    }
}
