/*
 * Runs the offline engine oralEdu on its own HandlerThread, driven by AudioWorker.
 * startOfflineSession starts the engine with the service type and the attribute with key 24.
 * requestProcessAudioOffline feeds chunks to recognize, and stopOfflineSession stops the engine
 * and fetches its result. Outcomes go back through AudioWorker.postMessage: sessionStarted after a
 * good start, otherwise saveOfflineResult or saveOfflineError with arg1 1. init must run before
 * the start message, because both values come from the attributes it stores. Each engine return
 * code is mapped by getError, and any code other than NOERROR goes through reportError, which also
 * quits this thread.
 */
package cn.gardario.oraleval.sdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import cn.gardario.oralEdu;

import java.util.Set;

final class OfflineWorker extends Handler {

	private static final String TAG = "OralEvalSdk-OfflineBGT";

	private Set<Attribute> params;
	private HandlerThread offlineThread;
	private AudioWorker audioWorker;
	private String serviceType = "";

	private OfflineWorker(Looper looper) {
		super(looper);
	}

	public static OfflineWorker create() {
		HandlerThread ht = new HandlerThread("OralEvalSDK-offlineThread");
		ht.start();

		OfflineWorker ow = new OfflineWorker(ht.getLooper());
		ow.offlineThread = ht;

		return ow;
	}

	public final void init(AudioWorker aw, Set<Attribute> attributes,
			boolean isAllowOffline) {
		audioWorker = aw;
		params = attributes;
		// Takes the first attribute with key 25; serviceType keeps its default when none is
		// present.
		for (Attribute attr : params) {
			if (attr.key == 25) {
				serviceType = attr.value;
				break;
			}
		}
		LogBuffer.instance.i(TAG,
				"init serviceType = " + serviceType);
		LogBuffer.instance.i(TAG,
				"allow offline?" + isAllowOffline);
	}

	/**
	 * Joins so the caller returns only after the looper thread has ended; an interrupt just ends
	 * the wait.
	 */
	public final void stopThread() {
		offlineThread.quit();

		try {
			offlineThread.join();
		} catch (InterruptedException e) {
			// do nothing
		}

	}

	private volatile boolean running = false;
	public static final int startOfflineSession = 1;

	public static final int stopOfflineSession = 4;

	public static final int requestProcessAudioOffline = 5;

	/**
	 * Start and stop carry no data; audio requests carry the chunk length in arg1 and the array in
	 * obj.
	 */
	public final void postMessage(int what, int arg1, Object obj) {
		LogBuffer.instance.i(TAG,
				"processAudioOffline to process " + what);
		switch (what) {
		case startOfflineSession:
		case stopOfflineSession:
			sendEmptyMessage(what);
			break;
		case requestProcessAudioOffline:
			sendMessage(obtainMessage(what, arg1, 0, obj));
			break;

		default:
			LogBuffer.instance.e(TAG,
					"unknown message: " + what);
			break;
		}
	}

	public final void handleMessage(Message msg) {
		LogBuffer.instance.i(TAG,
				"offlineWorkingHandler to process " + msg.what);

		switch (msg.what) {
		case startOfflineSession:
			LogBuffer.instance.i(TAG,
					"startInternal() serviceType = " + serviceType);

			int ret = oralEdu.start(serviceType,
					findParam(params, 24).value,
					OralEvalSDKFactory.currentDir);

			IOralEvalSDK.OfflineSDKPreparationError ose = oralEdu
					.getError(ret);

			// On failure, queued audio chunks are dropped because the engine never started.
			if (ose != IOralEvalSDK.OfflineSDKPreparationError.NOERROR) {
				reportError(null, ose, new RuntimeException("for stack"));
				removeMessages(requestProcessAudioOffline);
			} else {
				audioWorker.postMessage(AudioWorker.sessionStarted,
						0, null);
			}
			break;

		case requestProcessAudioOffline:
			processAudio(msg.arg1, (byte[]) msg.obj);
			break;

		case stopOfflineSession:
			LogBuffer.instance.i(TAG,
					"stopInternal()");

			ret = oralEdu.stop();
			ose = oralEdu.getError(ret);

			if (ose != IOralEvalSDK.OfflineSDKPreparationError.NOERROR) {
				LogBuffer.instance.i(TAG,
						"error: for stack");
				reportError(null, ose, new RuntimeException("for stack"));
			} else {
				String result = oralEdu.getResult();
				// Posted under arg1 1, which AudioWorker holds for up to 1000 ms while waiting for
				// an online result.
				audioWorker.postMessage(AudioWorker.saveOfflineResult, 1, result);
			}
			break;

		default:
			LogBuffer.instance.e(TAG,
					"unknown message:" + msg.what);
			break;
		}
	}

	/**
	 * Dispatches on the length set by AudioWorker: negative is a device error and 8320 is a full
	 * chunk. A smaller positive length is the last chunk of stream input and also ends the
	 * session; zero is only logged.
	 */
	private void processAudio(int len, byte[] chunkData) {
		if (len < 0) {
			reportError(IOralEvalSDK.Error.AudioDevice, null, new Exception(
					"reading audio record failed"));
			removeMessages(requestProcessAudioOffline);
		} else if (len == 8320) {
			int ret = oralEdu.recognize(chunkData, len);
			IOralEvalSDK.OfflineSDKPreparationError error = oralEdu.getError(ret);
			if (error != IOralEvalSDK.OfflineSDKPreparationError.NOERROR) {
				reportError(null, error, new RuntimeException("for stack"));
			} else {
				if (len < 8320) {
					LogBuffer.instance.e(TAG,
							"AudioRecord.read returns less than required");

				} else {
					LogBuffer.instance.i(TAG,
							"sent " + len + " bytes of audio package");
				}
			}

		} else if (len > 0) {

			LogBuffer.instance.e(TAG,
					"AudioRecord.read returns less than required");
			int ret = oralEdu.recognize(chunkData, len);

			IOralEvalSDK.OfflineSDKPreparationError error = oralEdu.getError(ret);
			if (error != IOralEvalSDK.OfflineSDKPreparationError.NOERROR) {
				reportError(null, error, new RuntimeException("for stack"));
			} else {
				// last partial chunk: stop the offline session
				sendEmptyMessage(stopOfflineSession);
			}
		} else {
			LogBuffer.instance
					.e(TAG,
							"Should not run here because AudioRecord.read() is blocking for waiting enough audio data");
		}
	}

	/**
	 * Returns the first attribute with the given key, or null when none matches.
	 */
	private static Attribute findParam(Set<Attribute> attrs, int id) {
		for (Attribute attribute : attrs) {
			if (attribute.key == id) {
				return attribute;
			}
		}
		return null;
	}

	/**
	 * Quitting the looper drops any messages still queued here; AudioWorker receives the offline
	 * error under arg1 1.
	 */
	private void reportError(IOralEvalSDK.Error error,
			IOralEvalSDK.OfflineSDKPreparationError offlineError, Exception ex) {
		LogBuffer.instance.e(TAG, "error",
				ex);
		offlineThread.quit();

		if (error == null && offlineError != null) {
			error = IOralEvalSDK.Error.Offline;
		}
		audioWorker.postMessage(AudioWorker.saveOfflineError, 1, offlineError);
	}

}
