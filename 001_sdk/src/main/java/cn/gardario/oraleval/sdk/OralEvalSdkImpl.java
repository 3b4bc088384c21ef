/*
 * Starts one evaluation session for the app. start validates the config, fills in the shared
 * device description once per process, and builds an instance whose launch creates an AudioWorker.
 * launch packs the session settings into an attribute set, initializes the worker and sends it the
 * start event, plus a delayed stop when auto-stop is configured. stop and getLog then act on that
 * worker and on the log buffer.
 */
package cn.gardario.oraleval.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

final class OralEvalSdkImpl implements IOralEvalSDK {
	private static final String LOG_TAG_SDK = "OralEvalSDK";

	// Attribute keys
	private static final int CONDOR_ANN_ATTRIBUTE_CODEC = 2;
	private static final int CONDOR_ANN_ATTRIBUTE_DEVICE_UNIQUE_ID = 12;
	private static final int CONDOR_ANN_ATTRIBUTE_USER_CUSTOM_WORDS = 13;
	private static final int CONDOR_ANN_ATTRIBUTE_MAC_ADDRESS = 18;
	private static final int CONDOR_ANN_ATTRIBUTE_EXTENDED_DEVICE_INFO = 19;
	private static final int ORALEVAL_ANN_ATTRIBUTE_TEXT = 24;
	private static final int CONDOR_ANN_ATTRIBUTE_SERVICE_TYPE = 25;
	private static final int ORALEVAL_REQUEST_SESSION_ATTRIBUTE = 28;
	private static final int CONDOR_ANN_ATTRIBUTE_SHOULD_RETURN_UNDO = 29;

	// Messages handled by AudioWorker
	private static final int MSG_SDK_EVENT_START = 1;
	private static final int MSG_SDK_EVENT_STOP = 4;

	/**
	 * Process-wide server override passed to every new session; it is null and 0 by default.
	 */
	public static String serverHost = null;
	public static int serverPort = 0;

	/**
	 * Computed on the first start and shared by all later sessions.
	 */
	private static String macAddress;
	private static String deviceInfo;

	private AudioWorker controller;

	private OralEvalSDKFactory.StartConfig config;
	private ICallback callback;
	private String requestId;
	private String host;
	private int port;
	private String sessionTag;

	/**
	 * Rejects empty text and a null callback. An empty service type defaults to "A", which changes
	 * the caller's config object. Each instance gets a fresh random request id.
	 */
	private OralEvalSdkImpl(String host, int port, String session,
			OralEvalSDKFactory.StartConfig config, ICallback cb) throws IllegalArgumentException {
		if (TextUtils.isEmpty(config.getServiceType()))
			config.setServiceType("A");
		if (TextUtils.isEmpty(config.getOralText()))
			throw new IllegalArgumentException("text can not be empty");
		if (cb == null)
			throw new IllegalArgumentException("ICallback can not be null");
		this.config = config;
		this.callback = cb;
		this.requestId = UUID.randomUUID().toString();
		this.host = host;
		this.port = port;
		this.sessionTag = session;
	}

	/**
	 * 开始语音评测
	 */
	public static OralEvalSdkImpl start(Context context, OralEvalSDKFactory.StartConfig config,
			ICallback callback) {

		// Log buffering is set globally on every start, so the most recent session's setting
		// applies.
		if (config.isBufferLog()) {
			LogBuffer.setBufferEnabled(true);
		} else {
			LogBuffer.setBufferEnabled(false);
		}

		// 初始化默认设备信息
		if (deviceInfo == null) {
			// 格式：Android <BRAND> <MODEL><SDK> <PKG NAME>  <PKG VERSION>
			WifiManager wifi = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			// This block runs only while deviceInfo is null, so the MAC address and device string
			// come from the first context only.
			WifiInfo info = wifi.getConnectionInfo();

			macAddress = "MAC-" + info.getMacAddress();
			// The model and SDK value are joined without a space, and the version name is appended
			// after two spaces.
			deviceInfo = "Android " + Build.BRAND + " "
					+ Build.MODEL + Build.VERSION.SDK
					+ " " + context.getPackageName() + " ";

			try {
				PackageInfo pi = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0);
				deviceInfo += " " + pi.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				LogBuffer.instance.e(LOG_TAG_SDK,
						"SHOULD NOT SHOWN because we are looking for current package information",
						e);
			}
		}

		// 初始化 SDK
		OralEvalSdkImpl impl = new OralEvalSdkImpl(serverHost, serverPort,
				"YOUR_APP_KEY", config, callback);
		impl.launch();
		return impl;
	}

	/**
	 * 启动SDK
	 */
	private void launch() {
		// Creates a new worker for each session; stop relies on this controller.
		this.controller = AudioWorker.create();

		Set<Attribute> attrs = new HashSet<Attribute>(10);

		// 添加所有属性
		attrs.add(new Attribute(CONDOR_ANN_ATTRIBUTE_CODEC, "opus"));
		attrs.add(new Attribute(
				CONDOR_ANN_ATTRIBUTE_EXTENDED_DEVICE_INFO, deviceInfo));
		attrs.add(new Attribute(CONDOR_ANN_ATTRIBUTE_MAC_ADDRESS,
				macAddress));
		// Without a uid, the MAC string is also used as the device id.
		if (this.config.getUid() != null) {
			attrs.add(new Attribute(
					CONDOR_ANN_ATTRIBUTE_DEVICE_UNIQUE_ID, this.config.getUid()));
		} else {
			attrs.add(new Attribute(
					CONDOR_ANN_ATTRIBUTE_DEVICE_UNIQUE_ID, macAddress));
		}
		attrs.add(new Attribute(
				CONDOR_ANN_ATTRIBUTE_SHOULD_RETURN_UNDO, "1"));
		attrs.add(new Attribute(ORALEVAL_ANN_ATTRIBUTE_TEXT, this.config
				.getOralText()));
		attrs.add(new Attribute(CONDOR_ANN_ATTRIBUTE_SERVICE_TYPE,
				this.config.getServiceType()));
		// The random request id is sent under key 28.
		attrs.add(new Attribute(ORALEVAL_REQUEST_SESSION_ATTRIBUTE,
				this.requestId));
		// This logging runs before the custom-words attribute is added, so that value never
		// appears in the log.
		for (Attribute attribute : attrs) {
			LogBuffer.instance.i(LOG_TAG_SDK, String.format("%x:%s", attribute.key,
					attribute.value));
		}
		attrs.add(new Attribute(CONDOR_ANN_ATTRIBUTE_USER_CUSTOM_WORDS,
				this.sessionTag));

		// 初始化 AudioWorker
		this.controller.init(this, this.host, this.port,
				this.config.getAudioStream(), attrs,
				this.config.getConnectTimeout(),
				this.config.is_useOfflineWhenFailedToConnectToServer(),
				this.config.isMp3Audio(), this.config.isVadEnable(),
				this.config.getVadBeforeMs(), this.config.getVadAfterMs(),
				callback);
		// Values 1 and 4 match OnlineSessionHandler's START and END codes; the auto-stop delay is
		// in milliseconds.
		this.controller.sendEmptyMessage(MSG_SDK_EVENT_START);
		// 自动停止：与 stop() 相同
		if (this.config.getAutoStopTimeout() > 0)
			this.controller.sendEmptyMessageDelayed(MSG_SDK_EVENT_STOP, this.config.getAutoStopTimeout());
	}

	@Override
	public final void stop() {
		// Sends the same message as the auto-stop, so a manual stop before the delay expires
		// queues two stop events.
		controller.sendEmptyMessage(MSG_SDK_EVENT_STOP);
	}

	@Override
	public final String getLog() {
		return LogBuffer.instance.getString();
	}
}
