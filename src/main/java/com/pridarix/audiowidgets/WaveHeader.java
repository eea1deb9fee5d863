/*
 * Reads the first 44 bytes of a WAV stream and exposes the header fields stored at fixed offsets.
 * These follow the canonical RIFF/WAVE layout, where a 16-byte fmt chunk is followed directly by
 * the data chunk. The constructor fills one ByteBuffer, then readHeader decodes each field with
 * its own byte order: the four IDs big-endian, and all sizes and format numbers little-endian.
 * Parsing throws if any of the four IDs differs from its expected constant, so a file with another
 * chunk between fmt and data is rejected. SoundPoolPlayer divides subchunk2Size by byteRate to get
 * a sample's duration.
 */
package com.pridarix.audiowidgets;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class WaveHeader {

    /**
     * The data size field at offset 40 ends exactly here, 40 plus 4 bytes.
     */
    public static final int HEADER_SIZE           = 44;

    /**
     * Absolute byte offsets of each field within the header.
     */
    public static final int CHUNK_ID_POSITION     = 0;
    public static final int CHUNK_SIZE_POSITION   = 4;

    public static final int FORMAT_POSITION       = 8;

    public static final int SUBCHUNK1_ID_POSITION = 12;
    public static final int SUBCHUNK1_SIZE_POSITION = 16;
    public static final int AUDIO_FORMAT_POSITION   = 20;
    public static final int NUM_CHANNELS_POSITION   = 22;
    public static final int SAMPLE_RATE_POSITION    = 24;
    public static final int BYTE_RATE_POSITION      = 28;
    public static final int BLOCK_ALIGN_POSITION    = 32;
    public static final int BITS_PER_SAMPLE_POSITION = 34;

    public static final int SUBCHUNK2_ID_POSITION = 36;
    public static final int SUBCHUNK2_SIZE_POSITION = 40;

    /**
     * Expected IDs, compared with values read big-endian so the four bytes keep their stored order
     * in the int.
     */
    private static final int RIFF = 0x52494646;
    private static final int WAVE = 0x57415645;
    private static final int fmt_ = 0x666d7420;
    private static final int data = 0x64617461;

    static final String TAG = WaveHeader.class.getSimpleName();

    private static final ByteOrder CHUNK_ID_BYTE_ORDER = ByteOrder.BIG_ENDIAN;
    private static final ByteOrder CHUNK_SIZE_BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;

    private static final ByteOrder FORMAT_BYTE_ORDER = ByteOrder.BIG_ENDIAN;

    private static final ByteOrder SUBCHUNK1_ID_BYTE_ORDER = ByteOrder.BIG_ENDIAN;
    private static final ByteOrder SUBCHUNK1_SIZE_BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;
    private static final ByteOrder AUDIO_FORMAT_BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;
    private static final ByteOrder NUM_CHANNELS_BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;
    private static final ByteOrder SAMPLE_RATE_BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;
    private static final ByteOrder BYTE_RATE_BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;
    private static final ByteOrder BLOCK_ALIGN_BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;
    private static final ByteOrder BITS_PER_SAMPLE_BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;

    private static final ByteOrder SUBCHUNK2_ID_BYTE_ORDER = ByteOrder.BIG_ENDIAN;
    private static final ByteOrder SUBCHUNK2_SIZE_BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;

    /**
     * Holds the raw header; reads use absolute offsets, so the buffer's position never matters.
     */
    private ByteBuffer byteBuffer = ByteBuffer.allocate(HEADER_SIZE);

    private int chunkId;
    private int chunkSize;

    private int format;

    private int subchunk1Id;
    private int subchunk1Size;
    private short audioFormat;
    private short numChannels;
    private int sampleRate;
    /**
     * Audio bytes per second, the divisor for the playing time.
     */
    private int byteRate;
    private short blockAlign;
    private short bitsPerSample;

    private int subchunk2Id;
    /**
     * Length in bytes of the audio data that follows the header.
     */
    private int subchunk2Size;

    public int getChunkId() {
        return chunkId;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    public int getFormat() {
        return format;
    }

    public int getSubchunk1Id() {
        return subchunk1Id;
    }

    public int getSubchunk1Size() {
        return subchunk1Size;
    }

    public short getAudioFormat() {
        return audioFormat;
    }

    public short getNumChannels() {
        return numChannels;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getByteRate() {
        return byteRate;
    }

    public short getBlockAlign() {
        return blockAlign;
    }

    public short getBitsPerSample() {
        return bitsPerSample;
    }

    public int getSubchunk2Id() {
        return subchunk2Id;
    }

    public int getSubchunk2Size() {
        return subchunk2Size;
    }

    /**
     * The caller opens and closes the stream.
     */
    public WaveHeader(InputStream inputStream) throws Exception {
        // Reads until HEADER_SIZE bytes arrive or the stream ends. The stream is left just past the header.
        int offset = 0;
        while (offset < byteBuffer.capacity()) {
            // A single read may return fewer bytes than requested, so offset tracks how much of
            // the array is filled and the next read fills only what remains.
            int count = inputStream.read(byteBuffer.array(), byteBuffer.arrayOffset() + offset, byteBuffer.capacity() - offset);
            // A return of -1 marks end of stream; unfilled bytes keep their initial values and
            // readHeader still parses them.
            if (count < 0) {
                break;
            }
            offset += count;
        }
        readHeader();
    }

    /**
     * Every field is decoded first, and the IDs are then checked in stored order, so the exception
     * names the first mismatch and shows the value read in hex.
     */
    private void readHeader() throws Exception {

        chunkId = readInt(CHUNK_ID_POSITION, CHUNK_ID_BYTE_ORDER);
        chunkSize = readInt(CHUNK_SIZE_POSITION, CHUNK_SIZE_BYTE_ORDER);

        format = readInt(FORMAT_POSITION, FORMAT_BYTE_ORDER);

        subchunk1Id = readInt(SUBCHUNK1_ID_POSITION, SUBCHUNK1_ID_BYTE_ORDER);
        subchunk1Size = readInt(SUBCHUNK1_SIZE_POSITION, SUBCHUNK1_SIZE_BYTE_ORDER);
        audioFormat = readShort(AUDIO_FORMAT_POSITION, AUDIO_FORMAT_BYTE_ORDER);
        numChannels = readShort(NUM_CHANNELS_POSITION, NUM_CHANNELS_BYTE_ORDER);
        sampleRate = readInt(SAMPLE_RATE_POSITION, SAMPLE_RATE_BYTE_ORDER);
        // Little-endian, so the stored bytes 44 AC 00 00 decode as 0x0000AC44, which is 44100.
        byteRate = readInt(BYTE_RATE_POSITION, BYTE_RATE_BYTE_ORDER);
        blockAlign = readShort(BLOCK_ALIGN_POSITION, BLOCK_ALIGN_BYTE_ORDER);
        bitsPerSample = readShort(BITS_PER_SAMPLE_POSITION, BITS_PER_SAMPLE_BYTE_ORDER);

        subchunk2Id = readInt(SUBCHUNK2_ID_POSITION, SUBCHUNK2_ID_BYTE_ORDER);
        subchunk2Size = readInt(SUBCHUNK2_SIZE_POSITION, SUBCHUNK2_SIZE_BYTE_ORDER);

        if (chunkId != RIFF) {
            throw new Exception("WaveHeader > Chunk ID : " + Integer.toHexString(chunkId));
        }
        else if (format != WAVE) {
            throw new Exception("WaveHeader > Format : " + Integer.toHexString(format));
        }
        else if (subchunk1Id != fmt_) {
            throw new Exception("WaveHeader > Subchunk 1 ID : " + Integer.toHexString(subchunk1Id));
        }
        else if (subchunk2Id != data) {
            throw new Exception("WaveHeader > Subchunk 2 ID : " + Integer.toHexString(subchunk2Id));
        }
    }

    /**
     * The order is set on the shared buffer before every absolute read, so a byte order chosen for
     * one field never carries over to the next.
     */
    private int readInt(int startPosition, ByteOrder byteOrder) {
        byteBuffer.order(byteOrder);
        return byteBuffer.getInt(startPosition);
    }

    private short readShort(int startPosition, ByteOrder byteOrder) {
        byteBuffer.order(byteOrder);
        return byteBuffer.getShort(startPosition);
    }
}
