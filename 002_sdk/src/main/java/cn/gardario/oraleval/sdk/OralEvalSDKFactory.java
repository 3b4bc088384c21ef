/*
 * Provides the static entry points of the evaluation SDK. StartConfig holds the options for one
 * evaluation; start checks them and hands a copy to OralEvalImpl.create. initOfflineSDK joins
 * numbered asset parts into one zip and unpacks it into a working directory, once per model
 * version. It then stores that directory in a static field and initializes the native engine
 * through oralEdu, which cleanupOfflineSDK releases. initServerAndPort writes the server address
 * straight into OralEvalImpl's static fields.
 */
package cn.gardario.oraleval.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.gardario.oralEdu;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * OralEvalSDK的核心调用类
 */
public class OralEvalSDKFactory {
	/** OralEvalSDK的版本号 */
	public static final String SDK_VERSION = "2.5.5";

    /**
     * OralEvalSDK的启动配置类
     *
     */
	public static class StartConfig {
		private String uid;
        private boolean vadEnable;

        public boolean isVadEnable() {
            return vadEnable;
        }

        public void setVadEnable(boolean vadEnable) {
            this.vadEnable = vadEnable;
        }

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        /**
         * Only the two short constructors set these to 2000; the seven-argument constructor leaves
         * both at 0 and vadEnable false.
         */
        private int vadBeforeMs;
        private int vadAfterMs;
		
		/** 被评测的原文 */
		private String oralText;
		/** 评测种类 */
		private String serviceType = "A";
		/** 连接超时，单位为ms */
		private int connectTimeout = 1000;
		/** 自动录音停止时间，单位为ms */
		private int autoStopTimeout;
		/** 录音音频流 */
		private InputStream audioStream;
		private  boolean mp3Audio = false;
		/**
		 * The short constructors set this to false; otherwise it comes from the seven-argument
		 * constructor, the setter, or the copy.
		 */
		private boolean useOfflineWhenFailedToConnectToServer;
	
		
		/** 分数矫正系数，默认1.0*/
		private float scoreAdjustment = 1;

		/**
		 * Any value other than exactly 1 changes what getServiceType returns, because the
		 * coefficient is then appended to the service string.
		 */
		public float getScoreAdjuest() {
			return scoreAdjustment;
		}
		public void setScoreAdjuest(float _scoreAdjuest) {
			this.scoreAdjustment = _scoreAdjuest;
		}
		/**
		 * Copies every field, so later setter calls on the caller's object do not reach this copy.
		 * audioStream is a reference, though, so both objects still read from the same stream.
		 */
		StartConfig(StartConfig other) {
            uid = other.uid ;
            vadEnable = other.vadEnable;
            this.vadBeforeMs = other.vadBeforeMs;
            this.vadAfterMs = other.vadAfterMs;
			this.oralText = other.oralText;
			this.serviceType = other.serviceType;
			this.connectTimeout = other.connectTimeout;
			this.autoStopTimeout = other.autoStopTimeout;
			this.audioStream = other.audioStream;
			this.mp3Audio = other.mp3Audio;
			this.useOfflineWhenFailedToConnectToServer = other.useOfflineWhenFailedToConnectToServer;
			this.scoreAdjustment = other.scoreAdjustment;
		}
		
		
		public boolean isMp3Audio() {
			return mp3Audio;
		}
		public void setMp3Audio(boolean mp3Audio) {
			this.mp3Audio = mp3Audio;
		}
		public boolean is_useOfflineWhenFailedToConnectToServer() {
			return useOfflineWhenFailedToConnectToServer;
		}
		public void set_useOfflineWhenFailedToConnectToServer(
				boolean _useOfflineWhenFailedToConnectToServer) {
			this.useOfflineWhenFailedToConnectToServer = _useOfflineWhenFailedToConnectToServer;
		}
		/**
		 * 构造方法，参数中需要传入被评测的原文
		 * @param referenceText 被评测的原文
		 */
		public StartConfig(String referenceText) {
			this.oralText = referenceText;
			this.vadBeforeMs = 2000;
			this.vadAfterMs = 2000;
			this.useOfflineWhenFailedToConnectToServer = false;
		}
		
		/**
		 * 构造方法，参数中需要传入被评测的原文和音频文件路径
		 * @param referenceText 被评测的原文
		 * @param audioStream 音频文件的完整路径
		 * @throws IOException
		 */
		public StartConfig(String referenceText, String audioStream) throws IOException {
			this.oralText = referenceText;
			this.vadBeforeMs = 2000;
			this.vadAfterMs = 2000;
			this.useOfflineWhenFailedToConnectToServer = false;
			// The file is opened here, so a missing path throws FileNotFoundException (an
			// IOException) from the constructor rather than later.
			this.audioStream = new FileInputStream(audioStream);
		}

		/**
		 * 构造方法，参数中需要传入被评测的原文
		 * @param oral_text 被评测的原文
		 * @param service_type 评测种类
		 * @param connect_timeout 连接超时，单位为ms
		 * @param autoStopTimeout 自动录音停止时间，单位为ms
		 * @param audioStream 录音音频流
		 */
		public StartConfig(String oral_text, String service_type, int connect_timeout, int autoStopTimeout, InputStream audioStream, boolean mp3Audio, boolean useOfflineWhenFailedToConnectToServer) {
			// scoreAdjustment keeps its default of 1 here, so getServiceType returns service_type
			// unchanged unless setScoreAdjuest is called.
			this.oralText = oral_text;
			this.serviceType = service_type;
			this.connectTimeout = connect_timeout;
			this.autoStopTimeout = autoStopTimeout;
			this.audioStream = audioStream;
			this.mp3Audio = mp3Audio;
			this.useOfflineWhenFailedToConnectToServer = useOfflineWhenFailedToConnectToServer;
		}

        public int getVadBeforeMs() {
            return vadBeforeMs;
        }

        public void setVadBeforeMs(int startTimeout) {
            this.vadBeforeMs = startTimeout;
        }

		public int getVadAfterMs() {
			return vadAfterMs;
		}

		public void setVadAfterMs(int endTimeout) {
			this.vadAfterMs = endTimeout;
		}

		public String getOralText() { return oralText; }
		/**
		 * When scoreAdjustment is exactly 1, the stored serviceType is returned as is, even if
		 * null. Otherwise the result always ends with a score coefficient, or keeps one the caller
		 * supplied. For example, "C" with 0.9 gives the C template followed by
		 * "#OUT_SCORE_COEFFICIENT=0.9".
		 */
		public String getServiceType() {
			if (scoreAdjustment != 1)
			{			
				// This writes back to the field, so later calls also see "A".
				if (serviceType == null)
					serviceType = "A";
				// Strings longer than 30 characters are taken as a complete service specification
				// rather than a short name.
				if(serviceType.length() > 30)
				{
					// A caller-supplied coefficient wins: scoreAdjustment is ignored and a warning
					// is logged.
					if(serviceType.contains("OUT_SCORE_COEFFICIENT"))
					{
						Log.w("OralEvalSDKFactory", "igonre scoreAdjuest, use OUT_SCORE_COEFFICIENT in serviceType");
						return serviceType;
					}
					return serviceType + "#OUT_SCORE_COEFFICIENT" + "=" + String.valueOf(scoreAdjustment);
				}
				else if(serviceType != null && serviceType.equals("enstar"))
				{
					return "enstar,1,IN_ACCENT#OUT_SENT_REF_TEXT#OUT_SENT_ASR_TEXT#OUT_SENT_TIMESTAMP#OUT_SENT_SCORE#OUT_WORD_TEXT#OUT_WORD_CLASS#OUT_WORD_TIMESTAMP#OUT_WORD_SCORE#OUT_WORD_VOLUME#OUT_PHONE_TEXT#OUT_PHONE_TIMESTAMP#OUT_PHONE_VOLUME#OUT_PHONE_ACCENT#OUT_SENT_FLUENCY#OUT_SENT_INTEGRITY#OUT_SENT_PRONUNCIATION#OUT_WORD_STRESS#OUT_SENT_SYNTACTICAL_TEXT#OUT_SENT_SYNTACTICAL_ALL#OUT_SENT_SYNTACTICAL_PRO#OUT_SENT_SYNTACTICAL_FLU#OUT_SENT_SYNTACTICAL_INT#OUT_SENT_KEYWORDS_TEXT#OUT_SENT_KEYWORDS_ALL#OUT_SENT_KEYWORDS_SCORE#OUT_SENT_KEYWORDS_INT#OUT_SENT_KEYWORDS_FLU#OUT_SCORE_COEFFICIENT" + "=" + String.valueOf(scoreAdjustment);
				}
				else if((serviceType != null && serviceType.equals("B")) || (serviceType != null && serviceType.equals("E")))
				{
					return "B,1,OUT_SENT_REF_TEXT#OUT_SENT_ASR_TEXT#OUT_SENT_TIMESTAMP#OUT_SENT_SCORE#OUT_WORD_TEXT#OUT_WORD_CLASS#OUT_WORD_TIMESTAMP#OUT_WORD_SCORE#OUT_WORD_VOLUME#OUT_PHONE_TEXT#OUT_PHONE_TIMESTAMP#OUT_PHONE_VOLUME#OUT_SENT_FLUENCY#OUT_SENT_INTEGRITY#OUT_SENT_PRONUNCIATION#OUT_WORD_STRESS#OUT_SENT_SYNTACTICAL_TEXT#OUT_SENT_SYNTACTICAL_ALL#OUT_SENT_SYNTACTICAL_PRO#OUT_SENT_SYNTACTICAL_FLU#OUT_SENT_SYNTACTICAL_INT#OUT_SENT_KEYWORDS_TEXT#OUT_SENT_KEYWORDS_ALL#OUT_SENT_KEYWORDS_SCORE#OUT_SENT_KEYWORDS_INT#OUT_SENT_KEYWORDS_FLU#OUT_SCORE_COEFFICIENT" + "=" + String.valueOf(scoreAdjustment);
				}
				else if((serviceType != null && serviceType.equals("C")))
				{
					return "C,1,OUT_SENT_REF_TEXT#OUT_SENT_ASR_TEXT#OUT_SENT_TIMESTAMP#OUT_SENT_SCORE#OUT_WORD_TEXT#OUT_WORD_CLASS#OUT_WORD_TIMESTAMP#OUT_WORD_SCORE#OUT_WORD_VOLUME#OUT_SENT_FLUENCY#OUT_SENT_INTEGRITY#OUT_SENT_PRONUNCIATION#OUT_WORD_STRESS#OUT_SENT_SYNTACTICAL_TEXT#OUT_SENT_SYNTACTICAL_ALL#OUT_SENT_SYNTACTICAL_PRO#OUT_SENT_SYNTACTICAL_FLU#OUT_SENT_SYNTACTICAL_INT#OUT_SENT_KEYWORDS_TEXT#OUT_SENT_KEYWORDS_ALL#OUT_SENT_KEYWORDS_SCORE#OUT_SENT_KEYWORDS_INT#OUT_SENT_KEYWORDS_FLU#OUT_SCORE_COEFFICIENT" + "=" + String.valueOf(scoreAdjustment);
				}
				else if((serviceType != null && serviceType.equals("D")))
				{
					return "D,0,OUT_SENT_REF_TEXT#OUT_SENT_ASR_TEXT#OUT_SENT_TIMESTAMP#OUT_SENT_SCORE#OUT_WORD_TEXT#OUT_WORD_CLASS#OUT_WORD_TIMESTAMP#OUT_WORD_SCORE#OUT_WORD_VOLUME#OUT_PHONE_TEXT#OUT_PHONE_TIMESTAMP#OUT_PHONE_VOLUME#OUT_SENT_FLUENCY#OUT_SENT_INTEGRITY#OUT_SENT_PRONUNCIATION#OUT_WORD_STRESS#OUT_SENT_SYNTACTICAL_TEXT#OUT_SENT_SYNTACTICAL_ALL#OUT_SENT_SYNTACTICAL_PRO#OUT_SENT_SYNTACTICAL_FLU#OUT_SENT_SYNTACTICAL_INT#OUT_SENT_KEYWORDS_TEXT#OUT_SENT_KEYWORDS_ALL#OUT_SENT_KEYWORDS_SCORE#OUT_SENT_KEYWORDS_INT#OUT_SENT_KEYWORDS_FLU#OUT_SCORE_COEFFICIENT" + "=" + String.valueOf(scoreAdjustment);
				}
				else if((serviceType != null && serviceType.equals("gzedunet")) || (serviceType != null && serviceType.equals("G")))
				{
					// "gzedunet" and "G" both map here; this template and H also request
					// OUT_PHONE_SCORE.
					return "G,1,OUT_SENT_REF_TEXT#OUT_SENT_ASR_TEXT#OUT_SENT_TIMESTAMP#OUT_SENT_SCORE#OUT_WORD_TEXT#OUT_WORD_CLASS#OUT_WORD_TIMESTAMP#OUT_WORD_SCORE#OUT_WORD_VOLUME#OUT_PHONE_TEXT#OUT_PHONE_TIMESTAMP#OUT_PHONE_SCORE#OUT_PHONE_VOLUME#OUT_SENT_FLUENCY#OUT_SENT_INTEGRITY#OUT_SENT_PRONUNCIATION#OUT_WORD_STRESS#OUT_SENT_SYNTACTICAL_TEXT#OUT_SENT_SYNTACTICAL_ALL#OUT_SENT_SYNTACTICAL_PRO#OUT_SENT_SYNTACTICAL_FLU#OUT_SENT_SYNTACTICAL_INT#OUT_SENT_KEYWORDS_TEXT#OUT_SENT_KEYWORDS_ALL#OUT_SENT_KEYWORDS_SCORE#OUT_SENT_KEYWORDS_INT#OUT_SENT_KEYWORDS_FLU#OUT_SCORE_COEFFICIENT" + "=" + String.valueOf(scoreAdjustment);
				}
				else if((serviceType != null && serviceType.equals("gzedunet_answer")) || (serviceType != null && serviceType.equals("H")))
				{
					// The H template lists fewer output fields than the others and has no
					// syntactical or keyword fields.
					return "H,2,OUT_SENT_REF_TEXT#OUT_SENT_ASR_TEXT#OUT_SENT_TIMESTAMP#OUT_SENT_SCORE#OUT_WORD_TEXT#OUT_WORD_CLASS#OUT_WORD_TIMESTAMP#OUT_WORD_SCORE#OUT_WORD_VOLUME#OUT_PHONE_TEXT#OUT_PHONE_TIMESTAMP#OUT_PHONE_SCORE#OUT_PHONE_VOLUME#OUT_SENT_FLUENCY#OUT_SENT_INTEGRITY#OUT_SENT_PRONUNCIATION#OUT_WORD_STRESS#OUT_SCORE_COEFFICIENT" + "=" + String.valueOf(scoreAdjustment);
				}
				
				// Any other short name, including "A", falls through to this template. For
				// example, "X" with 0.8 gives "A,0,...#OUT_SCORE_COEFFICIENT=0.8".
				return "A,0,OUT_SENT_REF_TEXT#OUT_SENT_ASR_TEXT#OUT_SENT_TIMESTAMP#OUT_SENT_SCORE#OUT_WORD_TEXT#OUT_WORD_CLASS#OUT_WORD_TIMESTAMP#OUT_WORD_SCORE#OUT_WORD_VOLUME#OUT_SENT_FLUENCY#OUT_SENT_INTEGRITY#OUT_SENT_PRONUNCIATION#OUT_WORD_STRESS#OUT_SENT_SYNTACTICAL_TEXT#OUT_SENT_SYNTACTICAL_ALL#OUT_SENT_SYNTACTICAL_PRO#OUT_SENT_SYNTACTICAL_FLU#OUT_SENT_SYNTACTICAL_INT#OUT_SENT_KEYWORDS_TEXT#OUT_SENT_KEYWORDS_ALL#OUT_SENT_KEYWORDS_SCORE#OUT_SENT_KEYWORDS_INT#OUT_SENT_KEYWORDS_FLU#OUT_SCORE_COEFFICIENT" + "=" + String.valueOf(scoreAdjustment);
			}
			return serviceType;
		}
		public int getConnectTimeout() { return connectTimeout; }
		public int getAutoStopTimeout() { return autoStopTimeout; }
		public InputStream getAudioStream() {return audioStream; }
		
		/**
		 * 设置被评测的原文
		 * @param oralText 被评测的原文
		 */
		public void setOralText(String oralText) {
			this.oralText = oralText;
		}

        public void setServiceType(String serviceType) {
            this.serviceType = serviceType;
        }

        /**
		 * 设置连接超时
		 * @param connectTimeout 连接超时
		 */
		public void setConnectTimeout(int connectTimeout) {
			this.connectTimeout = connectTimeout;
		}
		
		/**
		 * 设置自动停止超时
		 * @param autoStopTimeout 自动停止超时
		 */
		public void setAutoStopTimeout(int autoStopTimeout) {
			this.autoStopTimeout = autoStopTimeout;
		}
		
		/**
		 * 设置音频流
		 * @param audioStream 音频流
		 */
		public void setAudioStream(InputStream audioStream) {
			this.audioStream = audioStream;
		}
	}

    /**
     * 清空离线SDK的资源
     * @param context SDK的执行上下文
     */
	public static void cleanupOfflineSDK(Context context) {
		// The context argument is not used; only the native engine is released.
		oralEdu.release();
	}

    /**
     * 初始化离线SDK，将语音模块和其他需要初始化的模块从assets中解压到指定目录
     * @param context SDK的执行上下文
     * @param offlineWorkingDir 工作目录
     * @return 准备离线引擎过程中的错误
     */
	public static IOralEvalSDK.OfflineSDKPreparationError initOfflineSDK(Context context, String offlineWorkingDir) {
		// assets中的usc/m0, usc/m1, ... 依次拼成model.zip，再解压到工作目录
		DataInputStream is = null;
		try {
			// A null or empty directory falls back to the app's external files directory. Any
			// exception thrown while resolving it reaches the outer catch and yields UNKNOWN.
			if (TextUtils.isEmpty(offlineWorkingDir))
				offlineWorkingDir = context.getExternalFilesDir(null).getAbsolutePath();
			File fileDir = new File(offlineWorkingDir);
			final int version;
			final int mCount;
			try {
				is = new DataInputStream(context.getAssets().open("usc/version"));
				version = is.readInt();
				mCount = is.readInt();
				is.close();
			} catch (IOException e) {
				Log.e("OralEvalSDKFactory", "file not found", e );
				try {
					// If open itself failed, is is still null; the resulting NullPointerException
					// is swallowed by the inner catch, and the result is still WRONG_MODEL.
					is.close();
				} catch (Exception e2) {
				}
				return IOralEvalSDK.OfflineSDKPreparationError.WRONG_MODEL;
			}
			//判断是否有需要解压的模块标志文件
			final File verFile = new File(offlineWorkingDir + "/ver" + version);
			if ( !verFile.exists() ) {
				// remove files
				deleteRecursively(fileDir);
				fileDir.mkdirs();
				// create tmp file
				File tmpf = new File(fileDir, "model.zip");
				
				FileOutputStream fo = null;
				try {
					fo = new FileOutputStream(tmpf);
				} catch (FileNotFoundException e) {
					Log.e("OralEvalSDKFactory", "creating model.zip", e );
					// Failure to create model.zip is reported as a directory permission problem.
					return IOralEvalSDK.OfflineSDKPreparationError.CANNT_WRITE_DIR;
				}
				byte [] buff = new byte[10240];
				InputStream part = null;
				try {
					int count;
					// The parts are appended in index order, usc/m0 to usc/m(mCount-1). They form
					// a single zip only in that order; with mCount 3 the order is m0, m1, m2.
					for( int i=0; i<mCount; i++ ) {
						part = context.getAssets().open("usc/m"+i);
						while ((count = part.read(buff)) != -1)
							try {
								fo.write(buff, 0, count);
							} catch (IOException e) {
								Log.e("OralEvalSDKFactory", "writing model.zip", e );
								// Returning from inside the loop still runs the finally block,
								// which closes fo and the open part.
								return IOralEvalSDK.OfflineSDKPreparationError.CANNT_WRITE_DIR;
							}
						part.close();
					}
				} catch (IOException e) {
					Log.e("OralEvalSDKFactory", "reading assets", e );
					// A missing or unreadable asset part means the bundled model is incomplete, so
					// the error is WRONG_MODEL.
					return IOralEvalSDK.OfflineSDKPreparationError.WRONG_MODEL;
				} finally {
					try { fo.close(); }
					catch (Exception e) {}
					// part is null when mCount is 0, and the null-pointer exception from closing
					// it is swallowed here.
					try { part.close(); }
					catch (Exception e) {}
				}
				ZipFile zf = null;
				try {
					zf = new ZipFile(tmpf);
					ZipEntry en;
					for( Enumeration<? extends ZipEntry> e = zf.entries(); e.hasMoreElements(); ) {
						en = e.nextElement();
						// Entry names are resolved relative to the working directory. Directory
						// entries are created; file entries are copied through the same buffer.
						File df = new File(fileDir, en.getName());
						if( en.isDirectory() ) {
							if( !df.exists() ) df.mkdirs();
						} else {
							InputStream in = zf.getInputStream(en);
							// fo is reused for each extracted file; the finally block closes
							// whichever stream was opened last.
							fo = new FileOutputStream(df);
							int count;
							while ((count = in.read(buff)) != -1)
								fo.write(buff, 0, count);
							in.close();
							fo.close();
						}
					}
				} catch (ZipException e) {
					// A corrupt archive maps to WRONG_MODEL, while other I/O failures during
					// extraction map to CANNT_WRITE_DIR.
					Log.e("OralEvalSDKFactory", "extract model", e );
					return IOralEvalSDK.OfflineSDKPreparationError.WRONG_MODEL;
				} catch (IOException e) {
					Log.e("OralEvalSDKFactory", "extract model", e );
					return IOralEvalSDK.OfflineSDKPreparationError.CANNT_WRITE_DIR;
				} finally {
					try { zf.close(); }
					catch (Exception e) {}
					try { fo.close(); }
					catch (Exception e) {}
				}
				(new File(offlineWorkingDir + "/ver" + version)).createNewFile();
			}
			// JNI call
			OralEvalSDKFactory.offlineWorkingDir = offlineWorkingDir;
			// This runs after the working directory is stored in the static field. The native
			// init's int result is converted to the enum by oralEdu.getError, so a success or
			// failure value comes from the engine, not from this method.
			final int ret = oralEdu.init(offlineWorkingDir, (short)0);
			return oralEdu.getError(ret);
		} catch( Exception ex ) {
			// Anything not handled above, including runtime exceptions, is logged and returned as
			// UNKNOWN instead of being thrown to the caller.
			Log.e( "OralEvalSDKFactory", "preparing offline sdk", ex );
			return IOralEvalSDK.OfflineSDKPreparationError.UNKNOWN;
		}
	}


	/**
	 * Set by initOfflineSDK just before the native init. It stays null until a call gets that far,
	 * and other classes in the package can read it.
	 */
	static String offlineWorkingDir;

    /**
     * 递归的删除指定目录及其所有子目录及文件
     * @param dir 要删除的目录
     */
	private static void deleteRecursively( File dir ) {
		// listFiles returns null when the path is missing or is not a directory; the method then
		// only tries to delete dir itself.
		File[] files = dir.listFiles();
		if( files != null ) {
			for( File f : files ) {
				if( f.isDirectory() )
					deleteRecursively(f);
				else
					f.delete();
			}
		}
		// Runs after the children are removed, because File.delete fails on a non-empty directory.
		dir.delete();
	}

    /**
     * 开始口语评测
     * @param context 执行上下文
     * @param config 开始评测的设置
     * @param cb 回调接口
     *
     * @return IOralEvalSDK对象，可用以调取后续的一些操作
     */
	public static IOralEvalSDK start(Context context, StartConfig config, IOralEvalSDK.ICallback cb) {
		// Checks run in order: config, callback, context, then oral text. The first one that fails
		// throws IllegalArgumentException.
		if (config == null)
			throw new IllegalArgumentException("config can not be null");

		if (cb == null)
			throw new IllegalArgumentException("callback can not be null");

		if (context == null)
			throw new IllegalArgumentException("context can not be null");

		// isEmpty rejects both null and "".
		if( TextUtils.isEmpty(config.getOralText()) )
			throw new IllegalArgumentException("oral text can not be null or empty");

		// A copy is passed, so changes the caller makes to config after start returns do not
		// affect this session, apart from reads from the shared audio stream.
		return OralEvalImpl.create(context, new StartConfig(config), cb);
	}

    /**
     * 设置服务器地址和端口
     * @param ip 服务器地址
     * @param port 服务器端口
     */
	public static void initServerAndPort(String ip, int port){
		// Writes the host and port into OralEvalImpl's static fields. This affects every session
		// that reads them afterwards, not only the next one.
		try{
			OralEvalImpl.serverHost = ip;
			OralEvalImpl.serverPort = port;
		}catch (Exception e) {
		}
	}
}
