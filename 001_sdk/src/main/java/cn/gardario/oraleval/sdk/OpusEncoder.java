/*
 * Wraps native encoding and voice-activity-detection routines from the yzs_usc library, which is
 * loaded once when the class initialises. An OpusEncoder owns one native handle from construction
 * until destroy. The VAD class owns a separate native detector, created with silence windows
 * before and after speech.
 */
package cn.gardario.oraleval.sdk;

class OpusEncoder {

    static {
        System.loadLibrary("yzs_usc");
    }

    /**
     * Zero means there is no native encoder; destroy resets it to zero so later encodeFrame calls
     * fail fast with IllegalStateException.
     */
    private long       handle = 0;

    public OpusEncoder() {
        this.handle = create();
    }

    private static native long create();

    /**
     * 
     * @param handle
     * @param pcm
     *            输入的PCM数据
     * @param opus
     *            编码输出
     * @return
     */
    private static native int encode(final long handle, byte[] pcm, byte[] opus);

    private static native int vadProcess(final long handle, byte[] pcm, int sampleCount);

    public final int encodeFrame(final byte[] pcm, final byte[] opus) {
        if (this.handle == 0) {
            throw new IllegalStateException("Encoder has been destroyed");
        }

        return encode(this.handle, pcm, opus);

    }

    private static native void destory(final long handle);

    public final void destroy() {
        destory(this.handle);
        this.handle = 0;
    }

    private static native long vadCreate(int beforeMs, int afterMs);

    private static native void vadDestroy(long vad);

    public static class VAD {
        public static final int VAD_NORMAL = 0;
        public static final int VAD_NOSPEECH = 1;
        public static final int VAD_ENDED = 2;

        private long vad;

        /**
         * A zero return from vadCreate is treated as failure and reported as VADInitFailException.
         */
        public VAD(int beforeMs, int afterMs) throws VADInitFailException {
            vad = vadCreate(beforeMs, afterMs);
            if (vad == 0) {
                throw new VADInitFailException();
            }
        }

        // byteCount / 2: 16 位 PCM 的采样数
        public int process(final byte[] pcm, int byteCount) {
            int status = vadProcess(vad, pcm, byteCount / 2);
            LogBuffer.instance.i("VAD", "vad:" + status);
            // Every status is logged through the shared LogBuffer. Native codes 0, 1 and 2 map to
            // the constants above, and any other code is reported as VAD_NORMAL.
            switch (status) {
            case 0:
                return VAD_NORMAL;

            case 1:
                return VAD_NOSPEECH;

            case 2:
                return VAD_ENDED;

            }
            return VAD_NORMAL;
        }

        public void destory() {
            vadDestroy(vad);
        }
    }

    public static class VADInitFailException extends Exception {

    }

}
