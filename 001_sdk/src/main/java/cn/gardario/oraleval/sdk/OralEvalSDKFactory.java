/*
 * Prepares the offline scoring engine and starts evaluation sessions. initOfflineSDK reads a
 * version and a part count from the app's assets, joins the part assets into model.zip, extracts
 * it into a working directory, writes a version marker and then hands the directory to
 * oralEdu.init; on later calls the marker lets it skip extraction. start validates its arguments
 * and passes a private copy of the caller's StartConfig to OralEvalSdkImpl.start. Shared static
 * state is the currentDir set by initOfflineSDK and the host and port that initServerAndPort
 * stores on OralEvalSdkImpl.
 */
package cn.gardario.oraleval.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.gardario.oralEdu;
import cn.gardario.oraleval.sdk.IOralEvalSDK.ICallback;
import cn.gardario.oraleval.sdk.IOralEvalSDK.OfflineSDKPreparationError;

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

public class OralEvalSDKFactory {
    public static final String SDK_VERSION = "2.6.6";

    /**
     * Holds the settings for one session. The two short constructors preset service type A, a
     * connect timeout of 1000 and VAD windows of 2000 ms. The long constructor sets only what it
     * is given, leaving the VAD windows at 0, VAD disabled and uid null.
     */
    public static class StartConfig {

        /**
         * 录音文本
         */
        private String
                oralText;
        /**
         * 业务类型
         */
        private String
                serviceType;
        private int connectTimeout = 1000;                 //timeout

        /// 分数调整系数，不为1时以OUT_SCORE_COEFFICIENT附加到业务类型
        public float getScoreAdjuest() {
            return this.scoreAdjuest;
        }

        public void setScoreAdjuest(float scoreAdjuest) {
            this.scoreAdjuest = scoreAdjuest;
        }    
        
        /**
         * A value of 1.0F means no adjustment, and getServiceType then returns the stored service
         * type unchanged; any other value makes it append an OUT_SCORE_COEFFICIENT suffix.
         */
        private float scoreAdjuest = 1.0F;
        
        /** Return: uid */
        public String getUid() {
            return this.uid;
        }
        
        /** Param: uid */
        public void setUid(String uid) {
            this.uid = uid;
        }        
        /** User id */
        private String uid;  
        
        /** 不支持oralText为null或者""  */
        public StartConfig(String oralText,String audioFilePath) throws IOException {
        	super();
        	this.serviceType="A";
        	this.connectTimeout = 1000;
        	this.oralText=oralText;
        	this.vadBeforeMs = 2000;
            this.vadAfterMs = 2000;
            this.useOfflineWhenFailedToConnectToServer = false;
            // The file is opened here, so a missing or unreadable path throws
            // FileNotFoundException from this constructor rather than when scoring starts.
            this.audioStream = new FileInputStream(audioFilePath);
        }

        /** 不支持oralText为null或者""  */
        public StartConfig(String oralText) {
            super();
            this.serviceType="A";
            this.connectTimeout = 1000;
            this.oralText = oralText;
            this.vadBeforeMs = 2000;
            this.vadAfterMs = 2000;
            this.useOfflineWhenFailedToConnectToServer = false;
        }
        
        public boolean isBufferLog() {
			return bufferLog;
		}

		public void setBufferLog(boolean bufferLog) {
			this.bufferLog = bufferLog;
		}

		private boolean bufferLog=false;

        /**
         * start uses this field-by-field copy so that later changes to the caller's object do not
         * reach a running session; audioStream is copied by reference, so both objects still share
         * one stream.
         */
        StartConfig(StartConfig other) {
            this.uid = other.uid;
            this.vadEnable = other.vadEnable;
            this.vadBeforeMs = other.vadBeforeMs;
            this.vadAfterMs = other.vadAfterMs;
            this.oralText = other.oralText;
            this.serviceType = other.serviceType;
            this.connectTimeout = other.connectTimeout;
            this.autoStopTimeout = other.autoStopTimeout;
            this.audioStream = other.audioStream;
            this.mp3Audio = other.mp3Audio;
            this.useOfflineWhenFailedToConnectToServer= other.useOfflineWhenFailedToConnectToServer;
            this.scoreAdjuest = other.scoreAdjuest;
            this.bufferLog=other.bufferLog;
        }

        public boolean isVadEnable() {
            return this.vadEnable;
        }

        public void setVadEnable(boolean vadEnable) {
            this.vadEnable = vadEnable;
        }

        /**
         * 录音开始前的静音数据时长<br/>
         * 单位毫秒
         */
        private int
                vadBeforeMs;

        /**
         * 录音有效数据后的静音数据时长<br/>
         * 单位毫秒
         */
        private int
                vadAfterMs;

        /** Return: mp3Audio */
        public boolean isMp3Audio() {
            return this.mp3Audio;
        }
        
        /** Param: mp3Audio */
        public void setMp3Audio(boolean mp3Audio) {
            this.mp3Audio = mp3Audio;
        }

        /** To use offline SDK when failed to connect to server. */
        public boolean is_useOfflineWhenFailedToConnectToServer() {
            return this.useOfflineWhenFailedToConnectToServer;
        }
        
        /** To use offline SDK when failed to connect to server. */
        public void set_useOfflineWhenFailedToConnectToServer(boolean _useOfflineWhenFailedToConnectToServer) {
            this.useOfflineWhenFailedToConnectToServer = _useOfflineWhenFailedToConnectToServer;
        }
        
        private boolean vadEnable;
        /**
         * 是否是MP3格式的音频数据
         **/
        private boolean
                mp3Audio = false;

        /** To use offline SDK when failed to connect to server. */
        private boolean
        useOfflineWhenFailedToConnectToServer;

        /**
         * The connect timeout and service type are kept as passed, even null or zero; no defaults
         * are applied here.
         */
        public StartConfig(String oralText, String serviceType, int connectTimeout,
                int autoStopTimeout,
                InputStream audioStream,
                boolean mp3Audio,
                boolean _useOfflineWhenFailedToConnectToServer) {
            super();
            this.oralText = oralText;
            this.serviceType = serviceType;
            this.connectTimeout = connectTimeout;
            this.autoStopTimeout = autoStopTimeout;
            this.audioStream = audioStream;
            this.mp3Audio = mp3Audio;
            this.useOfflineWhenFailedToConnectToServer = _useOfflineWhenFailedToConnectToServer;
        }

        /**
         * 自动停止时长
         */
        private int
                autoStopTimeout;
        /**
         * 音频数据来源
         */
        private InputStream
        audioStream;

        public int getVadBeforeMs() {
            return this.vadBeforeMs;
        }

        public void setVadBeforeMs(int vadBeforeMs) {
            this.vadBeforeMs = vadBeforeMs;
        }

        public int getVadAfterMs() {
            return this.vadAfterMs;
        }

        public void setVadAfterMs(int vadAfterMs) {
            this.vadAfterMs = vadAfterMs;
        }

        public String getOralText() {
            return this.oralText;
        }

        /**
         * Builds the service string for a session. With scoreAdjuest at 1.0F the stored value is
         * returned as is, even when it is null. Otherwise a null type first becomes A. A value
         * longer than 30 characters is taken as a full specification and gets the coefficient
         * appended unless it already names OUT_SCORE_COEFFICIENT. A short value is replaced by its
         * matching preset, and then the suffix is added.
         */
        public String getServiceType() {
        	if(this.scoreAdjuest != 1.0F)
        	{
	        	if(this.serviceType==null)this.serviceType = "A";
	        	// A length above 30 is how a caller-built specification is told apart from a short
	        	// type name such as B or gzedunet.
	        	if(this.serviceType.length()>30){
	        		if(this.serviceType.contains("OUT_SCORE_COEFFICIENT"))
	        		{
	        			Log.w(TAG, "igonre scoreAdjuest, use OUT_SCORE_COEFFICIENT in serviceType");
	        			return this.serviceType;
	        		}
	        		else
	        			return this.serviceType+"#OUT_SCORE_COEFFICIENT="+String.valueOf(this.scoreAdjuest);
	        	}
        		// enstar, B or E, C, D, gzedunet or G, and gzedunet_answer or H each select their
        		// own preset, and any other short name falls back to the A preset. Example: type E
        		// with scoreAdjuest 0.9 yields the B preset followed by
        		// #OUT_SCORE_COEFFICIENT=0.9.
        		return ((this.serviceType==null?"A":this.serviceType).equals("enstar")?
        					("enstar,1,IN_ACCENT#OUT_SENT_REF_TEXT#OUT_SENT_ASR_TEXT#OUT_SENT_TIMESTAMP#OUT_SENT_SCORE#OUT_WORD_TEXT#OUT_WORD_CLASS#OUT_WORD_TIMESTAMP#OUT_WORD_SCORE#OUT_WORD_VOLUME#OUT_PHONE_TEXT#OUT_PHONE_TIMESTAMP#OUT_PHONE_VOLUME#OUT_PHONE_ACCENT#OUT_SENT_FLUENCY#OUT_SENT_INTEGRITY#OUT_SENT_PRONUNCIATION#OUT_WORD_STRESS#OUT_SENT_SYNTACTICAL_TEXT#OUT_SENT_SYNTACTICAL_ALL#OUT_SENT_SYNTACTICAL_PRO#OUT_SENT_SYNTACTICAL_FLU#OUT_SENT_SYNTACTICAL_INT#OUT_SENT_KEYWORDS_TEXT#OUT_SENT_KEYWORDS_ALL#OUT_SENT_KEYWORDS_SCORE#OUT_SENT_KEYWORDS_INT#OUT_SENT_KEYWORDS_FLU"):
		               ((this.serviceType==null?"A":this.serviceType).equals("B") || (this.serviceType==null?"A":this.serviceType).equals("E")) ?
		            		   ("B,1,OUT_SENT_REF_TEXT#OUT_SENT_ASR_TEXT#OUT_SENT_TIMESTAMP#OUT_SENT_SCORE#OUT_WORD_TEXT#OUT_WORD_CLASS#OUT_WORD_TIMESTAMP#OUT_WORD_SCORE#OUT_WORD_VOLUME#OUT_PHONE_TEXT#OUT_PHONE_TIMESTAMP#OUT_PHONE_VOLUME#OUT_SENT_FLUENCY#OUT_SENT_INTEGRITY#OUT_SENT_PRONUNCIATION#OUT_WORD_STRESS#OUT_SENT_SYNTACTICAL_TEXT#OUT_SENT_SYNTACTICAL_ALL#OUT_SENT_SYNTACTICAL_PRO#OUT_SENT_SYNTACTICAL_FLU#OUT_SENT_SYNTACTICAL_INT#OUT_SENT_KEYWORDS_TEXT#OUT_SENT_KEYWORDS_ALL#OUT_SENT_KEYWORDS_SCORE#OUT_SENT_KEYWORDS_INT#OUT_SENT_KEYWORDS_FLU"):
		            		   (this.serviceType==null?"A":this.serviceType).equals("C") ?
			            		   ("C,1,OUT_SENT_REF_TEXT#OUT_SENT_ASR_TEXT#OUT_SENT_TIMESTAMP#OUT_SENT_SCORE#OUT_WORD_TEXT#OUT_WORD_CLASS#OUT_WORD_TIMESTAMP#OUT_WORD_SCORE#OUT_WORD_VOLUME#OUT_SENT_FLUENCY#OUT_SENT_INTEGRITY#OUT_SENT_PRONUNCIATION#OUT_WORD_STRESS#OUT_SENT_SYNTACTICAL_TEXT#OUT_SENT_SYNTACTICAL_ALL#OUT_SENT_SYNTACTICAL_PRO#OUT_SENT_SYNTACTICAL_FLU#OUT_SENT_SYNTACTICAL_INT#OUT_SENT_KEYWORDS_TEXT#OUT_SENT_KEYWORDS_ALL#OUT_SENT_KEYWORDS_SCORE#OUT_SENT_KEYWORDS_INT#OUT_SENT_KEYWORDS_FLU"):
			            		   (this.serviceType==null?"A":this.serviceType).equals("D") ?
				            		   ("D,0,OUT_SENT_REF_TEXT#OUT_SENT_ASR_TEXT#OUT_SENT_TIMESTAMP#OUT_SENT_SCORE#OUT_WORD_TEXT#OUT_WORD_CLASS#OUT_WORD_TIMESTAMP#OUT_WORD_SCORE#OUT_WORD_VOLUME#OUT_PHONE_TEXT#OUT_PHONE_TIMESTAMP#OUT_PHONE_VOLUME#OUT_SENT_FLUENCY#OUT_SENT_INTEGRITY#OUT_SENT_PRONUNCIATION#OUT_WORD_STRESS#OUT_SENT_SYNTACTICAL_TEXT#OUT_SENT_SYNTACTICAL_ALL#OUT_SENT_SYNTACTICAL_PRO#OUT_SENT_SYNTACTICAL_FLU#OUT_SENT_SYNTACTICAL_INT#OUT_SENT_KEYWORDS_TEXT#OUT_SENT_KEYWORDS_ALL#OUT_SENT_KEYWORDS_SCORE#OUT_SENT_KEYWORDS_INT#OUT_SENT_KEYWORDS_FLU"):
				            		   ((this.serviceType==null?"A":this.serviceType).equals("gzedunet") || (this.serviceType==null?"A":this.serviceType).equals("G"))?
						            	("G,1,OUT_SENT_REF_TEXT#OUT_SENT_ASR_TEXT#OUT_SENT_TIMESTAMP#OUT_SENT_SCORE#OUT_WORD_TEXT#OUT_WORD_CLASS#OUT_WORD_TIMESTAMP#OUT_WORD_SCORE#OUT_WORD_VOLUME#OUT_PHONE_TEXT#OUT_PHONE_TIMESTAMP#OUT_PHONE_SCORE#OUT_PHONE_VOLUME#OUT_SENT_FLUENCY#OUT_SENT_INTEGRITY#OUT_SENT_PRONUNCIATION#OUT_WORD_STRESS#OUT_SENT_SYNTACTICAL_TEXT#OUT_SENT_SYNTACTICAL_ALL#OUT_SENT_SYNTACTICAL_PRO#OUT_SENT_SYNTACTICAL_FLU#OUT_SENT_SYNTACTICAL_INT#OUT_SENT_KEYWORDS_TEXT#OUT_SENT_KEYWORDS_ALL#OUT_SENT_KEYWORDS_SCORE#OUT_SENT_KEYWORDS_INT#OUT_SENT_KEYWORDS_FLU"):
						            	((this.serviceType==null?"A":this.serviceType).equals("gzedunet_answer") || (this.serviceType==null?"A":this.serviceType).equals("H"))?
									    ("H,2,OUT_SENT_REF_TEXT#OUT_SENT_ASR_TEXT#OUT_SENT_TIMESTAMP#OUT_SENT_SCORE#OUT_WORD_TEXT#OUT_WORD_CLASS#OUT_WORD_TIMESTAMP#OUT_WORD_SCORE#OUT_WORD_VOLUME#OUT_PHONE_TEXT#OUT_PHONE_TIMESTAMP#OUT_PHONE_SCORE#OUT_PHONE_VOLUME#OUT_SENT_FLUENCY#OUT_SENT_INTEGRITY#OUT_SENT_PRONUNCIATION#OUT_WORD_STRESS"):
								    ("A,0,OUT_SENT_REF_TEXT#OUT_SENT_ASR_TEXT#OUT_SENT_TIMESTAMP#OUT_SENT_SCORE#OUT_WORD_TEXT#OUT_WORD_CLASS#OUT_WORD_TIMESTAMP#OUT_WORD_SCORE#OUT_WORD_VOLUME#OUT_SENT_FLUENCY#OUT_SENT_INTEGRITY#OUT_SENT_PRONUNCIATION#OUT_WORD_STRESS#OUT_SENT_SYNTACTICAL_TEXT#OUT_SENT_SYNTACTICAL_ALL#OUT_SENT_SYNTACTICAL_PRO#OUT_SENT_SYNTACTICAL_FLU#OUT_SENT_SYNTACTICAL_INT#OUT_SENT_KEYWORDS_TEXT#OUT_SENT_KEYWORDS_ALL#OUT_SENT_KEYWORDS_SCORE#OUT_SENT_KEYWORDS_INT#OUT_SENT_KEYWORDS_FLU"
				            		      ))+"#OUT_SCORE_COEFFICIENT="+String.valueOf(this.scoreAdjuest);
        	}
        	else
        		return this.serviceType;
        	
        }

        public int getConnectTimeout() {
            return this.connectTimeout;
        }

        public int getAutoStopTimeout() {
            return this.autoStopTimeout;
        }

        public InputStream getAudioStream() {
            return this.audioStream;
        }

        public void setOralText(String oralText) {
            this.oralText = oralText;
        }

        public void setServiceType(String serviceType) {
            this.serviceType = serviceType;
        }

        public void setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
        }

        public void setAutoStopTimeout(int autoStopTimeout) {
            this.autoStopTimeout = autoStopTimeout;
        }

        public void setAudioStream(InputStream audioStream) {
            this.audioStream = audioStream;
        }

    }

    private static final String TAG = "OralEvalSDKFactory";

    /**
     * Holds the working directory that initOfflineSDK last passed to oralEdu.init; it is assigned
     * before the init result is known.
     */
    static String currentDir;

    /**
     * The context argument is not used; the method only calls oralEdu.release.
     */
    public static void cleanupOfflineSDK(Context cxt) {
        oralEdu.release();
    }

    /**
     * 
     * @param cxt
     * @param tempDir
     *            离线模型的工作目录，为空时使用应用的外部文件目录
     * @return
     */
    public static OfflineSDKPreparationError initOfflineSDK(Context cxt, String tempDir) {
        // Any exception that the inner blocks do not handle ends up as UNKNOWN in the outer catch.
        try {
            if (TextUtils.isEmpty(tempDir))
                tempDir = cxt.getExternalFilesDir(null).getAbsolutePath();

            DataInputStream in = null;
            // rootDir and tempDir name the same path; rootDir is used for deletion, for creation
            // and as the parent of model.zip and of the extracted entries.
            File rootDir = new File(tempDir);
            //
            int verNo = 0;
            int zipCount = 0;
            try {
                in = new DataInputStream(cxt.getAssets().open("usc/version"));
                // The version asset holds two ints in DataInputStream order: the model version,
                // then the number of part assets that make up model.zip. A missing or short asset
                // returns WRONG_MODEL.
                verNo = in.readInt();
                zipCount = in.readInt();
                in.close();
            } catch (IOException e) {
                Log.e(TAG, "file not found", e);
                try {
                    in.close();
                } catch (Exception err) {

                }
                return OfflineSDKPreparationError.WRONG_MODEL;
            }

            // The marker file ver<N> is created only after a complete extraction, so finding it
            // skips straight to initialization; for example, version 3 checks for tempDir/ver3.
            if (new File(tempDir + "/ver" + verNo).exists()) {
                currentDir = tempDir;
                return oralEdu.getError(oralEdu.init(tempDir, (short) 0));
            } else {
                // Without a matching marker the whole directory is wiped, which removes older
                // versions and half-finished extractions, and is then recreated empty.
                deleteRecursively(rootDir);
                rootDir.mkdirs();
            }

            InputStream partInput = null;
            // The parts are joined into this one file before unzipping; if it cannot be created
            // the method returns CANNT_WRITE_DIR.
            File modelZip = new File(rootDir, "model.zip");
            FileOutputStream modelWrite = null;
            try {
                modelWrite = new FileOutputStream(modelZip);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "creating model.zip", e);
                return OfflineSDKPreparationError.CANNT_WRITE_DIR;
            }

            // One 10 KB buffer is reused both to copy the parts and to extract the entries.
            byte[] buf = new byte[1024 * 10];
            try {
                // Parts are appended in index order: with zipCount 3, the bytes of usc/m0, usc/m1
                // and usc/m2 follow one another in model.zip. A write failure returns
                // CANNT_WRITE_DIR and a read failure returns WRONG_MODEL.
                for (int i = 0; i < zipCount; i++) {
                    partInput = cxt.getAssets().open("usc/m" + i);
                    int read = -1;
                    while ((read = partInput.read(buf)) != -1) {
                        try {
                            modelWrite.write(buf, 0, read);
                        } catch (IOException e) {
                            Log.e(TAG, "writing model.zip", e);
                            return OfflineSDKPreparationError.CANNT_WRITE_DIR;
                        }
                    }//write to same file
                    partInput.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "reading assets", e);
                return OfflineSDKPreparationError.WRONG_MODEL;
            } finally {
                try {
                    modelWrite.close();
                    partInput.close();
                } catch (Exception e) {

                }
            }

            ZipFile zipfile = null;
            FileOutputStream out = null;
            try {
                // Each entry is written under rootDir using its stored name: directory entries are
                // created if missing, and file entries are copied through the shared buffer.
                zipfile = new ZipFile(modelZip);
                for (Enumeration<?> entries = zipfile.entries(); entries.hasMoreElements();) {
                    ZipEntry entry = (ZipEntry) entries.nextElement();
                    String zipEntryName = entry.getName();

                    File outFile = new File(rootDir, zipEntryName);
                    // 判断路径是否存在,不存在则创建文件路径
                    if (entry.isDirectory()) {
                        if (!outFile.exists()) {
                            outFile.mkdirs();
                        }
                    } else { 
                        // 输入流读取出来，输出流写进去
                        InputStream entryInput = zipfile.getInputStream(entry);
                        out = new FileOutputStream(outFile);
                        int count;
                        while ((count = entryInput.read(buf)) != -1) {
                            out.write(buf, 0, count);
                        }
                        entryInput.close();
                        out.close();
                    }
                }

            } catch (ZipException e) {
                Log.e(TAG, "extract model", e);
                // ZipException must be caught before IOException because it is a subclass. A
                // corrupt archive maps to WRONG_MODEL, while other I/O failures during extraction
                // map to CANNT_WRITE_DIR.
                return OfflineSDKPreparationError.WRONG_MODEL;
            } catch (IOException e) {
                Log.e(TAG, "extract model", e);
                return OfflineSDKPreparationError.CANNT_WRITE_DIR;
            }

            finally {
                try {
                    zipfile.close();
                    out.close();
                } catch (Exception e) {

                }
            }
            // The marker is created only after every entry is written, so an interrupted run
            // leaves no marker and the next call wipes the directory and extracts again.
            new File(tempDir + "/ver" + verNo).createNewFile();

            currentDir = tempDir;
            // oralEdu.getError converts the numeric result of oralEdu.init, the same path taken
            // when extraction is skipped.
            return oralEdu.getError(oralEdu.init(tempDir, (short) 0));
        } catch (Exception e) {
            Log.e(TAG, "preparing offline sdk", e);
            // UNKNOWN covers anything else, for example getExternalFilesDir returning null when
            // tempDir is empty.
            return OfflineSDKPreparationError.UNKNOWN;
        }
    }

    /**
     * Deletes depth-first: files first, then each emptied subdirectory, then root itself. When
     * listFiles returns null, as for a missing path or a plain file, only root.delete is tried,
     * and delete results are ignored.
     */
    private static void deleteRecursively(File root) {
        File[] currList;
        if ((currList = root.listFiles()) != null)
            for (File curr : currList) {
                if (curr.isDirectory()) {
                    deleteRecursively(curr);
                } else {
                    curr.delete();
                }
            }
        root.delete();
    }

    /**
     * 
     * @param cxt
     *            不允许为null
     * @param cb
     *            打分回调，不允许为null
     * @param startConfig
     *            启动打分相关配置，不允许为null，其录音文本不能为空
     * @return
     * @throws IllegalArgumentException
     */
    public static IOralEvalSDK start(Context cxt, StartConfig startConfig, ICallback cb) {
        // The checks run in this order, so when several arguments are bad the message names the
        // first one: config, then callback, then context, then oral text, where both null and
        // empty text are rejected.
        if (startConfig == null) {
            throw new IllegalArgumentException("config can not be null");
        } else if (cb == null) {
            throw new IllegalArgumentException("callback can not be null");
        } else if (cxt == null) {
            throw new IllegalArgumentException("context can not be null");
        } else if (TextUtils.isEmpty(startConfig.getOralText())) {
            throw new IllegalArgumentException("oral text can not be null or empty");
        }
        // The copy shields the session from later edits to startConfig, except for the shared
        // audio stream.
        return OralEvalSdkImpl.start(cxt, new StartConfig(startConfig), cb);
    }
    
    /**
     * Host and port are stored in static fields of OralEvalSdkImpl, so they apply to the whole
     * process rather than to one StartConfig.
     */
    public static void initServerAndPort(String server,int port){
    	try{
    		OralEvalSdkImpl.serverHost = server;
        	OralEvalSdkImpl.serverPort = port;
    	}catch (Exception e) {
		}
    }
}
