/*
 * Stand-in for the native LAME binding net.sourceforge.lame.Lame, with the static calls that the
 * SDK makes. The encoding is handed on to the pure-Java encoder jump3r.
 */
package net.sourceforge.lame;

import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

public class Lame {

    private static final int BITRATE = 32;

    private static LameEncoder encoder;
    private static int channels;

    /** @return 0 on success */
    public static int initializeEncoder(int sampleRate, int channelCount) {
        try {
            encoder = new LameEncoder(new AudioFormat(sampleRate, 16, channelCount, true, false), BITRATE,
                    channelCount == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_STEREO,
                    LameEncoder.QUALITY_MIDDLE, false);
            channels = channelCount;
            return 0;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * 16-bit little-endian PCM; with one channel only left is read.
     *
     * @return the MP3 bytes written to mp3buf, negative on error
     */
    public static int encode(byte[] left, byte[] right, int samples, byte[] mp3buf, int mp3bufSize) {
        byte[] pcm = left;
        if (channels == 2) {
            pcm = new byte[samples * 4];
            for (int i = 0; i < samples; i++) {
                System.arraycopy(left, 2 * i, pcm, 4 * i, 2);
                System.arraycopy(right, 2 * i, pcm, 4 * i + 2, 2);
            }
        }
        return encoder.encodeBuffer(pcm, 0, samples * 2 * channels, mp3buf);
    }

    /** @return the last MP3 bytes, written to mp3buf */
    public static int flushEncoder(byte[] mp3buf, int size) {
        // This stub ignores the size argument and lets jump3r's encodeFinish write into mp3buf,
        // whereas LAME's native flush call takes the buffer size as its output limit.
        return encoder.encodeFinish(mp3buf);
    }

    public static void closeEncoder() {
        encoder.close();
        encoder = null;
    }
}
