package cn.gardario.oraleval.sdk;

/**
 * 口语评测的引擎接口
 */
public interface IOralEvalSDK {
	
	/**
	 * 异常枚举定义
	 *
	 */
	public enum Error {
		/** 无错误 */
		NoError,
		/** 网络错误 */
		Network,
		/** 录音错误 */
		AudioDevice,
		/** 包含引擎无法识别的单词 */
		Unknown_word,
		/** 服务器处理错误 */
		Server,
		/** 离线引擎返回的错误 */
		Offline,
	}
	
	/**
	 * 准备离线引擎过程中的错误枚举定义
	 *
	 */
	public enum OfflineSDKPreparationError {
		/** 无错误 */
		NOERROR,
		
		/** model不对或过期 */
		WRONG_MODEL,
		/** 其他错误 */
		UNKNOWN,
		/** state错误 */
		WRONG_STATE,
		/** 参考文本文件错误 */
		WRONG_REFERENCE,
		/** 语音数据文件错误 */
		WRONG_DATA,
		/** 内存不足错误 */
		OUT_OF_MEMORY,
		/** trans出错 */
		OUT_OF_VOC,
		/** 参考文本过长 */
		TEXT_TOO_LONG,
		/** 参考文本为空 */
		TEXT_EMPTY,
		/** 过期 */
		EXPIR,
		/** 没有写入权限 */
		CANNT_WRITE_DIR
	}
	
	/**
	 * OralEvalSDK 回调接口
	 *
	 */
	public interface ICallback {
		/**
		 * 当SDK启动口语评测（录音开始）后回调此方法
		 * @param oral_eval_engine SDK/引擎接口
		 * @param sessionId 这次口语评测的唯一id。
		 */
		public void onStart(IOralEvalSDK oral_eval_engine, int sessionId);
		
		/**
		 * 口语评测出错回调此方法
		 * @param oral_eval_engine SDK/引擎接口
		 * @param err 错误Id
		 * @param offlineError 离线引擎错误
		 */
		public void onError(IOralEvalSDK oral_eval_engine, Error err, OfflineSDKPreparationError offlineError);
		
		/**
		 * 口语评测结束回调此方法
		 * @param oral_eval_engine SDK/引擎
		 * @param oral_text 上传的评测的原文
		 * @param content_type 返回的结果内容是否是二进制
		 * @param data 评测结果内容
		 * @param sessionId 这次口语评测的唯一id。
		 */
		public void onStop(IOralEvalSDK oral_eval_engine, String oral_text,
				boolean content_type, final String data, int sessionId);
		
		/**
		 * 录音音量回调此方法
		 * @param oral_eval_engine SDK/引擎
		 * @param volume 指此次音量变化后的大小
		 */
		public void onVolume(IOralEvalSDK oral_eval_engine, int volume);

		/**
		 * 录音数据回调此方法
		 * @param oral_eval_engine SDK/引擎
		 * @param data 数据首地址
		 * @param startIdx 数据存储起始位置
		 * @param count 数据长度
		 */
		public void onAudioData(IOralEvalSDK oral_eval_engine, byte []data, int startIdx, int count);
	} // interface ICallback
	
	
	/**
	 * 停止当前口语评测，为正常结束
	 */
	public void stop();
} // interface IOralEvalSDK
