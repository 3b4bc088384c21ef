/*
 * Captures 16 kHz mono 16-bit PCM, either from the microphone through AudioRecord or from a
 * supplied InputStream, and drives an evaluation on its own HandlerThread. A startRecords message
 * opens the recorder and starts an OfflineWorker when offline is allowed, plus an
 * OnlineSessionHandler. A self-rescheduling readData message then reads 8320-byte chunks, reports
 * volume and audio data to the callback, and hands each chunk to both sessions. The sessions post
 * results and errors back through postMessage, where arg1 tells offline (1) from online (2).
 * handleMessage decides which result or error reaches the callback and then tears down all
 * threads. init must run before startRecords.
 */
package cn.gardario.oraleval.sdk;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Set;

import net.sourceforge.lame.Lame;

// Audio Worker manages two worker lines, one for offline and one for online. 
final class AudioWorker extends Handler {

	private static final String TAG = "OralEvalSdk-BGT";

	/**
	 * Looper thread that runs handleMessage; it is quit by quitThreads and by reportError.
	 */
	private HandlerThread workerThread;
	private OralEvalSdkImpl sdk;
	private String serverHost;
	private int serverPort;
	/**
	 * When non-null, audio comes from this stream instead of the microphone, and startRecording
	 * then creates no AudioRecord.
	 */
	private InputStream audioInput;
	private AudioRecord audioRecord;
	private IOralEvalSDK.ICallback callback;
	private Set<Attribute> params;
	private int connectTimeout;
	private boolean offlineAllowed;
	/**
	 * Guards onStart so the callback fires once per worker even if sessionStarted is posted again.
	 */
	private boolean audioSessionStarted;
	private OfflineWorker offlineHandler;
	private OnlineSessionHandler onlineHandler;
	/**
	 * Results saved per side by saveOfflineResult; an empty onlineResult makes showResult fall
	 * back to the offline one.
	 */
	private String offlineResult;
	private String onlineResult;

	/**
	 * Set by playbackUrlReceived and passed to onStop; it stays null if no URL is ever received.
	 */
	private String playbackUrl;

	private IOralEvalSDK.OfflineSDKPreparationError offlineError;
	private IOralEvalSDK.Error onlineError;

	/**
	 * Record which side has failed; onError fires only once the failures that matter have arrived,
	 * see the saveOfflineError case.
	 */
	private boolean offlineErrorSet = false;
	private boolean onlineErrorSet = false;
	/**
	 * 1 or 2 when the VAD ended the recording, otherwise 0; it is passed on to onStop.
	 */
	private int vadResult;
	/**
	 * Cleared when the encoder fails to start and by flushMp3Encoder, so the encoder is flushed
	 * and closed at most once.
	 */
	private boolean mp3Output = false;

	private int vadBeforeMs;

	private int vadAfterMs;

	private AudioWorker(Looper looper) {
		super(looper);

	}

	/**
	 * The thread is started first so getLooper returns a ready looper for the handler.
	 */
	public static AudioWorker create() {
		HandlerThread ht = new HandlerThread("OralEvalSDK-bgThread");
		ht.start();

		AudioWorker aw = new AudioWorker(ht.getLooper());
		aw.workerThread = ht;

		return aw;
	}

	/**
	 * Stays null when VAD is disabled or its init fails, and readAudio then skips silence
	 * detection.
	 */
	private OpusEncoder.VAD vad;

	public final void init(OralEvalSdkImpl sdk, String serverHost, int serverPort,
			InputStream inputStream, Set<Attribute> attributes, int connectTimeout,
			boolean isAllowOffline, boolean mp3Output, boolean enableVAD,
			int vadBeforeMs, int vadAfterMs, IOralEvalSDK.ICallback cb) {

		this.sdk = sdk;
		this.serverHost = serverHost;
		this.mp3Output = mp3Output;
		this.serverPort = serverPort;

		audioInput = inputStream;
		params = attributes;
		this.connectTimeout = connectTimeout;

		callback = cb;
		offlineAllowed = isAllowOffline;

		this.vadBeforeMs = vadBeforeMs;
		this.vadAfterMs = vadAfterMs;
		// A VAD init failure is only printed; recording goes on without it.
		if (enableVAD) {

			try {
				vad = new OpusEncoder.VAD(this.vadBeforeMs, this.vadAfterMs);
			} catch (OpusEncoder.VADInitFailException e) {
				e.printStackTrace();
			}
		}

		LogBuffer.instance.d(TAG, "to use  "
				+ (mp3Output ? "mp3" : "pcm") + " local audio output");
		if (mp3Output) {
			// Mono encoder at the same 16000 Hz as the recorder; a non-zero return falls back to
			// PCM output.
			int ret = Lame.initializeEncoder(SAMPLE_RATE, 1);
			if (0 != ret) {
				LogBuffer.instance.e(TAG,
						"can not initialize mp3 encoder. give up, use pcm instead");
				this.mp3Output = false;
			}
		}
		LogBuffer.instance.i(TAG, "allow offline?"
				+ offlineAllowed);
	}

	/**
	 * Start, stop and save requests are queued onto the worker thread. sessionStarted and
	 * the playback URL are handled directly on the caller's thread.
	 */
	public final void postMessage(int what, int arg1, Object obj) {
		switch (what) {
		case startRecords:
		case stopRecords:
			sendEmptyMessage(what);
			break;

		case saveOfflineResult:
		case saveOfflineError:
			sendMessage(obtainMessage(what, arg1, 0, obj));
			break;

		case sessionStarted:
			// Runs on the posting thread, not the worker. The id is read by reflection only on API
			// 16+ with a live recorder; with stream input or on failure, onStart gets -1.
			if (!audioSessionStarted) {
				int sessionId = -1;
				try {
					if (audioRecord != null && Build.VERSION.SDK_INT >= 16) {
						Method method = audioRecord.getClass()
								.getDeclaredMethod("getAudioSessionId");
						sessionId = (Integer) method.invoke(audioRecord);
					}
				} catch (Exception e) {
					LogBuffer.instance.e(TAG,
							"getting audio session id", e);
				}
				callback.onStart(sdk, sessionId);
				audioSessionStarted = true;
			}
			break;

		case playbackUrlReceived:
			playbackUrl = (String) obj;	
			break;

		default:
			LogBuffer.instance.e(TAG,
					"unknown message: " + what);
			break;
		}
	}

	public final void handleMessage(Message msg) {
		LogBuffer.instance.i(TAG, "to process "
				+ msg.what);
		switch (msg.what) {
		case startRecords:
			// On failure, startRecording has already reported the error, so no session is created.
			if (startRecording()) {
				// The offline session is started before the online one, and both get the same
				// attribute set. offlineHandler exists only when offlineAllowed is set, which each
				// later use checks.
				if (offlineAllowed) {
					// init offline handler
					offlineHandler = OfflineWorker.create();

					offlineHandler.init(this, params, offlineAllowed);
					offlineHandler.postMessage(
							OfflineWorker.startOfflineSession, 0, null);
				}

				// init online handler and start the online session
				onlineHandler = OnlineSessionHandler.create();
				onlineHandler.init(this, serverHost, this.serverPort, params, connectTimeout);
				onlineHandler
						.processAudio(
								OnlineSessionHandler.MSG_ONLINE_SESSION_START,
								0, null);
			}
			break;

		case stopRecords:
			// Drops the pending poll so no chunk is read after the sessions are told to end.
			removeMessages(readData);
			if (offlineAllowed) {
				offlineHandler.postMessage(OfflineWorker.stopOfflineSession, 0,
						null);
			}
			// stop the online session
			onlineHandler.processAudio(
					OnlineSessionHandler.MSG_ONLINE_SESSION_END, 0, null);
			stopRecording();
			break;

		case readData:
			// Reschedules before reading. 8320 bytes of 16 kHz 16-bit mono is 260 ms, so polling
			// keeps pace with the recorder.
			sendEmptyMessageDelayed(readData, 260);
			readAudio();
			break;

		case saveOfflineResult: // saveOnlineResult shares this value
			// arg1: 1 = offline worker, 2 = online handler
			if (msg.arg1 == 1) {
				offlineResult = (String) msg.obj;
			} else if (msg.arg1 == 2) {
				onlineResult = (String) msg.obj;
			}
			
			// An offline result never reports by itself. If the online side has already failed it
			// is shown at once; otherwise it waits 1000 ms so an online result can override it
			// through showResult.
			boolean isOffline = (msg.arg1 == 1);
			String result = (String) msg.obj;
			
			if (isOffline) {
				if (onlineErrorSet) {
					sendEmptyMessage(showResult);
				} else {
					// waiting
					sendEmptyMessageDelayed(showResult, 1000);
				}
				return;
			}

			// Any arg1 other than 1 counts as online. Removing value 7 also drops queued offline
			// results, and removing showResult cancels the offline fallback, so only this online
			// result reaches onStop.
			removeMessages(saveOnlineResult);
			if (hasMessages(showResult)) {
				removeMessages(showResult);
			}

			flushMp3Encoder();

			quitThreads();
			LogBuffer.instance.i(TAG,
					"online result:" + playbackUrl + ":" + vadResult);
			LogBuffer.instance.i(TAG, result);

			callback.onStop(sdk, result, false, playbackUrl, vadResult);
			break;

		case showResult:
			flushMp3Encoder();

			// Prefers the online result if one arrived within the wait; otherwise the offline
			// result is reported with the offline flag true.
			if (TextUtils.isEmpty(onlineResult)) {
				LogBuffer.instance.i(TAG,
						"offline result:" + vadResult);
				LogBuffer.instance.i(TAG,
						offlineResult);
				callback.onStop(sdk, offlineResult, true, playbackUrl,
						vadResult);
			} else {
				LogBuffer.instance.i(TAG,
						"online result:" + playbackUrl + ":" + vadResult);
				LogBuffer.instance.i(TAG,
						onlineResult);

				callback.onStop(sdk, onlineResult, false, playbackUrl,
						vadResult);
			}
			quitThreads();
			break;

		case saveOfflineError: // saveOnlineError shares this value
			// arg1: 1 = offline worker, 2 = online handler
			if (msg.arg1 == 1) {
				offlineError = (IOralEvalSDK.OfflineSDKPreparationError) msg.obj;
				offlineErrorSet = true;
			} else if (msg.arg1 == 2) {
				onlineError = (IOralEvalSDK.Error) msg.obj;
				onlineErrorSet = true;
			}

			// Without offline, an online error alone ends the session. With offline allowed, both
			// sides must fail. Example: offline allowed and online fails first; nothing happens
			// until the offline error arrives, or an offline result, which is then shown at once.
			if ((!offlineAllowed && onlineErrorSet)
					|| (offlineErrorSet && onlineErrorSet)) {

				flushMp3Encoder();
				
				if (onlineError != null) {
					LogBuffer.instance.e(TAG,
							onlineError.toString());
				}
				if (offlineError != null) {
					LogBuffer.instance.e(TAG,
							offlineError.toString());
				}
				callback.onError(sdk, onlineError, offlineError);
				stopRecording();
				quitThreads();
			}
			break;

		default:
			LogBuffer.instance.e(TAG,
					"unknown message:" + msg.what);
			break;
		}
	}

	/**
	 * Writes the LAME tail to onAudioData and closes the encoder. mp3Output is cleared first, so
	 * repeated calls from the result, error and showResult paths do nothing.
	 */
	private void flushMp3Encoder() {
		if (mp3Output) {
			mp3Output = false;
			byte[] outputBuffer = new byte[10240];
			int encResult = Lame.flushEncoder(outputBuffer, outputBuffer.length);
			if (encResult < 0) {
				LogBuffer.instance.e(TAG,
						"flush mp3 encoder error:" + encResult);
			} else {
				callback.onAudioData(sdk, outputBuffer, 0, encResult);
			}
			Lame.closeEncoder();
		}
	}

	/**
	 * Quitting the worker looper drops its queued messages. The offline thread is quit and joined,
	 * and the online handler is shut down.
	 */
	private void quitThreads() {
		workerThread.quit();

		if (offlineAllowed && null != offlineHandler) {
			offlineHandler.stopThread();
		}

		if (null != onlineHandler) {
			onlineHandler.shutdown();
		}
	}

	/**
	 * Counts down all-zero reads at the start and is set to -1 once any non-zero byte is seen,
	 * which turns the check off. Five zero reads in a row end with an AudioDevice error.
	 */
	private int silentFrameCount = 5;

	private void readAudio() {
		int len = 0;
		int readBytes = 0;
		// buffer goes to the offline worker and chunkData, a copy, goes to the online handler, so
		// each thread gets its own array.
		byte[] buffer = new byte[RECORD_CHUNK_SIZE];
		byte[] chunkData = new byte[RECORD_CHUNK_SIZE];
		byte[] outputBuffer = new byte[10240];

		if (audioInput == null) {
			if (audioRecord == null) {
				LogBuffer.instance.i(TAG, "ytangytang");
				return;
			}
			// AudioRecord.read may return fewer bytes than asked, so reads repeat until the
			// 8320-byte chunk is full.
			while (readBytes < RECORD_CHUNK_SIZE) {
				len = audioRecord.read(buffer, readBytes, RECORD_CHUNK_SIZE
						- readBytes);
				LogBuffer.instance.i(TAG,
						"ytang read = " + len);
				if (len < 0) {
					reportError(IOralEvalSDK.Error.AudioDevice, new Exception(
							"reading audio record failed"));
					return;
				}

				// a device that delivers only zeroes for the first reads is treated as failed
				if (silentFrameCount > 0) {
					boolean isSilent = true;
					// Only the bytes this read added, readBytes up to readBytes+len, are checked.
					for (int n = readBytes; n < readBytes + len; n++) {
						if (buffer[n] != 0) {
							isSilent = false;
							break;
						}
					}
					if (!isSilent) {
						silentFrameCount = -1;
					} else {
						silentFrameCount--;
						if (silentFrameCount == 0) {
							reportError(IOralEvalSDK.Error.AudioDevice,
									new Exception("reading audio record failed"));
							return;
						}
					}
				}

				readBytes += len;
			}

			LogBuffer.instance.i(TAG,
					"readBuff(): _audioData == null, read = " + len);

			if (len > 0) {
				if (mp3Output) {
					// 4160 is the sample count of a full 8320-byte chunk of 16-bit samples; the
					// same buffer fills both channel arguments for the mono encoder.
					int encResult = Lame.encode(buffer, buffer, 4160,
							outputBuffer, outputBuffer.length);
					if (encResult < 0) {
						LogBuffer.instance.e(TAG,
								"mp3 encoder error:" + encResult);
					} else {
						callback.onAudioData(sdk, outputBuffer, 0, encResult);
					}
				} else {
					callback.onAudioData(sdk, buffer, 0, readBytes);
				}

				// 静音检测
				if (vad != null) {
					// Results 1 and 2 both end the take: recording and both sessions are stopped
					// and the method returns. This chunk has reached onAudioData but neither
					// session. Any other value keeps recording.
					int re = vad.process(buffer, readBytes);
					switch (re) {
					case 1:
						vadResult = 1;
						stopRecording();
						if (offlineAllowed) {
							offlineHandler
									.postMessage(
											OfflineWorker.stopOfflineSession,
											0, null);
						}
						// stop the online session
						onlineHandler
								.processAudio(
										OnlineSessionHandler.MSG_ONLINE_SESSION_END,
										0, null);
						return;
					case 2:
						vadResult = 2;
						stopRecording();
						if (offlineAllowed) {
							offlineHandler
									.postMessage(
											OfflineWorker.stopOfflineSession,
											0, null);
						}
						// stop the online session
						onlineHandler
								.processAudio(
										OnlineSessionHandler.MSG_ONLINE_SESSION_END,
										0, null);
						return;
					default:
						break;
					}
				}
			} else if (len <= 0) {
				reportError(IOralEvalSDK.Error.AudioDevice, new Exception(
						"reading audio record failed"));
				return;
			}
		} else {
			try {
				// The chunk is filled until 8320 bytes or the end of the stream. A short chunk is the
				// last one of the stream and stops polling. On end of stream (-1), both sessions are
				// stopped and no data is sent.
				len = audioInput.read(buffer, 0, RECORD_CHUNK_SIZE);
				for (int more; len > 0 && len < RECORD_CHUNK_SIZE
						&& (more = audioInput.read(buffer, len, RECORD_CHUNK_SIZE - len)) > 0;) {
					len += more;
				}
				LogBuffer.instance.i(TAG,
						"read audio file... len = " + len);
				// A full chunk keeps polling. A short one stops polling but is still forwarded if
				// it holds data, and the offline worker ends its session on that partial chunk.
				if (len == RECORD_CHUNK_SIZE) {
					readBytes = len;
				} else if (len < RECORD_CHUNK_SIZE) {
					if (hasMessages(readData)) {
						removeMessages(readData);
					}
					if (len < 0) {
						if (offlineAllowed) {
							offlineHandler
									.postMessage(
											OfflineWorker.stopOfflineSession,
											0, null);
						}
						// stop the online session
						onlineHandler
								.processAudio(
										OnlineSessionHandler.MSG_ONLINE_SESSION_END,
										0, null);
						return;
					}
					readBytes = len;
				}
			} catch (IOException e) {
				reportError(IOralEvalSDK.Error.AudioDevice, new Exception(
						"reading audio data failed"));
				return;
			}
		}

		// computeVolume reads 13 slices of 640 bytes, all 8320 bytes, so only full chunks are
		// measured.
		if (readBytes == RECORD_CHUNK_SIZE) {
			computeVolume(buffer);
		}

		System.arraycopy(buffer, 0, chunkData, 0, RECORD_CHUNK_SIZE);

		if (offlineAllowed) {
			offlineHandler.postMessage(
					OfflineWorker.requestProcessAudioOffline, readBytes, buffer);
		}

		// hand the chunk to the online session
		onlineHandler.processAudio(
				OnlineSessionHandler.MSG_ONLINE_SESSION_AUDIO_READ, readBytes, chunkData);

	}

	private static final int SAMPLE_SIZE = 640; // 20ms; // 音量检查包的大小，20ms长度
	private static final int SPLIT_COUNT = AudioWorker.RECORD_CHUNK_SIZE / SAMPLE_SIZE; // 8320除以640
	/**
	 * Accumulates the 13 slice levels of one chunk and is reset after each onVolume.
	 */
	private long volumeSum = 0;

	// 8320bytes---20ms---16k 640bytes
	private void computeVolume(byte[] buffer) {

		byte[] sampleBuff = new byte[SAMPLE_SIZE];

		for (int i = 0; i < SPLIT_COUNT; i++) {
			System.arraycopy(buffer, i * SAMPLE_SIZE, sampleBuff, 0, SAMPLE_SIZE);
			volumeSum += samplePower(sampleBuff, sampleBuff.length);			
		}

		// Example: slice levels summing to 390 give a volume of 390 / 13 = 30.
		int volume = (int) (volumeSum / SPLIT_COUNT);
		callback.onVolume(this.sdk, volume);
		volumeSum = 0;

	}

	/**
	 * Turns one slice into a 0..100 level. meanSquare/length minus mean squared, with length the
	 * byte count, is raised to 0.2, doubled and clamped. Example: a value of 100000 gives
	 * 100000^0.2 = 10, so 20.
	 */
	private int samplePower(byte[] data, int length) {
		int dB;

		float sum = 0;
		float meanSquare = 0;
		for (int n = 0; n < length; n += 2) {
			// 合并2个Byte成为1个short
			// 在Android里实现PCM是以little-endian格式存储的
			short sample = (short) ((0x000000FF & data[n]) + ((0x000000FF & data[n + 1]) << 8));
			sum += sample;
			meanSquare += sample * sample;
		}

		float mean = sum / length;
		float var = meanSquare / length - mean * mean;
		double exp = 0.2f;
		dB = (int) (2.f * Math.pow(var, exp)); // [0...100]

		if (dB < 0)
			dB = 0;
		if (dB > 100)
			dB = 100;
		return dB;
	}

	/**
	 * With stream input, no recorder is made and only polling starts. Otherwise the state is
	 * checked up to three times, 100 ms apart, before startRecording. Any exception, including
	 * starting an uninitialized recorder, reports AudioDevice and returns false.
	 */
	private boolean startRecording() {
		if (null == audioInput) {
			try {
				LogBuffer.instance.i(TAG,
						"startRecordings()");

				audioRecord = new AudioRecord(
						MediaRecorder.AudioSource.DEFAULT, SAMPLE_RATE,
						AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT,
						RECORD_BUFFER_SIZE);
				int ret = 0;
				while (ret++ < 3
						&& audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
					// sleep.
					Thread.sleep(100);
				}
				audioRecord.startRecording();
			} catch (Exception e) {
				reportError(IOralEvalSDK.Error.AudioDevice, e);
				return false;
			}
		}
		// The first readData is sent right away; later ones are scheduled by handleMessage.
		sendEmptyMessage(readData);

		return true;
	}

	/**
	 * Each stop and release is wrapped because audioRecord can be null (stream input) or already
	 * released; exceptions are ignored.
	 */
	private void stopRecording() {
		LogBuffer.instance.i(TAG, "stopRecordings");

		try {
			audioRecord.stop();
		} catch (Exception e) {
		}
		try {
			audioRecord.release();
		} catch (Exception e1) {
		}

		// Destroying and nulling the VAD also keeps readAudio from consulting it on any later
		// chunk.
		if (null != this.vad) {
			this.vad.destory();
			this.vad = null;
		}
		audioRecord = null;

		if (null == audioInput)
			return;

		try {
			audioInput.close();
		} catch (Exception e) {
			return;
		} finally {
			// The stream is nulled in finally, even when close fails.
			audioInput = null;
		}

	}

	/**
	 * Releases the audio source and quits the worker before calling onError with no offline error.
	 * The later stopRecording and quitThreads repeat the release and also stop the offline and
	 * online helpers; failures on already released objects are caught.
	 */
	private void reportError(IOralEvalSDK.Error error, Exception ex) {
		LogBuffer.instance.e(TAG, "error", ex);
		try {
			audioRecord.stop();
		} catch (Exception e) {
		}
		try {
			audioRecord.release();
		} catch (Exception e) {
		}
		try {
			audioInput.close();
		} catch (Exception e) {
		}
		audioInput = null;
		workerThread.quit();
		flushMp3Encoder();
		if (error != null) {
			LogBuffer.instance.e(TAG,
					error.toString());
		}
		callback.onError(sdk, error, null);
		stopRecording();
		quitThreads();
	}

	/**
	 * 260 ms of 16 kHz 16-bit mono audio: 16000 × 2 × 0.26 = 8320 bytes.
	 */
	private static final int RECORD_CHUNK_SIZE = 8320;
	private static final int SAMPLE_RATE = 16000;
	private static final int RECORD_BUFFER_SIZE = SAMPLE_RATE * 2; // one second of 16-bit mono audio

	private static final int readData = 6;

	public static final int startRecords = 1;

	public static final int stopRecords = 4;

	private static final int showResult = 8;
	/**
	 * Result and error codes share values in pairs, 7 and 9, and arg1 tells the offline and online
	 * sides apart.
	 */
	static final int saveOfflineResult = 7;

	static final int saveOnlineResult = 7;

	static final int saveOfflineError = 9;

	static final int saveOnlineError = 9;

	static final int sessionStarted = 11;

	static final int playbackUrlReceived = 12;
}
