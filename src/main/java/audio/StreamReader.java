package audio;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an MP3 stream with JLayer, frame by frame, into 16-bit little-endian PCM in the order
 * JLayer gives the samples (left, right for stereo).
 */
public class StreamReader {

    /**
     * start and length are milliseconds of audio. Frames before start are read and skipped, and
     * decoding stops at the stream's end or once length milliseconds are decoded.
     */
    public byte[] read(InputStream stream, int start, int length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitstream bitstream = new Bitstream(stream);
        Decoder decoder = new Decoder();
        // A long, so that a length of Integer.MAX_VALUE after any start does not overflow.
        long end = (long) start + length;
        float position = 0;

        try {
            Header header;
            while (position < end && (header = bitstream.readFrame()) != null) {
                if (position >= start) {
                    SampleBuffer output = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                    short[] samples = output.getBuffer();
                    byte[] bytes = new byte[output.getBufferLength() * 2];
                    for (int i = 0; i < output.getBufferLength(); i++) {
                        bytes[i * 2] = (byte) samples[i];
                        bytes[i * 2 + 1] = (byte) (samples[i] >> 8);
                    }
                    out.write(bytes, 0, bytes.length);
                }
                position += header.ms_per_frame();
                bitstream.closeFrame();
            }
            bitstream.close();
        } catch (BitstreamException | DecoderException e) {
            throw new IOException(e);
        }
        return out.toByteArray();
    }
}
