/*
 * Stand-in for the offline evaluation engine oralEdu. It scores nothing: it checks for the
 * stand-in model, keeps one session, and its result reports what that session was given.
 */
package cn.gardario;

import java.io.File;
import java.util.Locale;

import cn.gardario.oraleval.sdk.IOralEvalSDK.OfflineSDKPreparationError;

public class oralEdu {

    /** the file that the stand-in model (assets usc/m0, usc/m1) unpacks into the working dir */
    private static final String MODEL_FILE = "oraledu.model";

    private static final int NOERROR = OfflineSDKPreparationError.NOERROR.ordinal();
    private static final int WRONG_MODEL = OfflineSDKPreparationError.WRONG_MODEL.ordinal();
    private static final int WRONG_STATE = OfflineSDKPreparationError.WRONG_STATE.ordinal();
    private static final int TEXT_EMPTY = OfflineSDKPreparationError.TEXT_EMPTY.ordinal();

    private static String modelDir;
    private static boolean inSession;
    private static String serviceType;
    private static String text;
    private static long samples;
    private static long amplitudeSum;

    /** @return 0, or WRONG_MODEL's code when dir holds no unpacked model */
    public static synchronized int init(String dir, short flags) {
        if (!new File(dir, MODEL_FILE).isFile()) {
            modelDir = null;
            return WRONG_MODEL;
        }
        modelDir = dir;
        return NOERROR;
    }

    /** Codes are the ordinals of OfflineSDKPreparationError; any other code is UNKNOWN. */
    public static OfflineSDKPreparationError getError(int code) {
        OfflineSDKPreparationError[] errors = OfflineSDKPreparationError.values();
        return code >= 0 && code < errors.length ? errors[code] : OfflineSDKPreparationError.UNKNOWN;
    }

    public static synchronized int start(String type, String refText, String dir) {
        if (modelDir == null || !modelDir.equals(dir)) {
            return WRONG_STATE;
        }
        if (refText == null || refText.isEmpty()) {
            return TEXT_EMPTY;
        }
        inSession = true;
        serviceType = type;
        text = refText;
        samples = 0;
        amplitudeSum = 0;
        return NOERROR;
    }

    /** pcm: 16-bit little-endian mono at 16 kHz */
    public static synchronized int recognize(byte[] pcm, int len) {
        if (!inSession) {
            return WRONG_STATE;
        }
        for (int i = 0; i + 1 < len; i += 2) {
            amplitudeSum += Math.abs((short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8)));
            samples++;
        }
        return NOERROR;
    }

    public static synchronized int stop() {
        if (!inSession) {
            return WRONG_STATE;
        }
        inSession = false;
        return NOERROR;
    }

    public static synchronized String getResult() {
        return String.format(Locale.ROOT,
                "{\"engine\":\"offline\",\"text\":\"%s\",\"serviceType\":\"%s\",\"seconds\":%.2f,\"volume\":%d}",
                quote(text), quote(serviceType), samples / 16000.0, samples == 0 ? 0 : amplitudeSum / samples);
    }

    public static synchronized void release() {
        modelDir = null;
        inSession = false;
    }

    private static String quote(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
