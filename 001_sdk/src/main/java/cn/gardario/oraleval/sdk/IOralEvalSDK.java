package cn.gardario.oraleval.sdk;

/**
 * A running evaluation returned by OralEvalSDKFactory.start. Results and failures arrive through
 * ICallback, not through return values.
 */
public interface IOralEvalSDK {

    /**
     * The category passed to ICallback.onError. Only Offline makes the accompanying
     * OfflineSDKPreparationError meaningful.
     */
    public enum Error {
        /** 没有错误 */
        NoError,
        /** 网络错误 */
        Network,
        /** 录音失败 */
        AudioDevice,
        /** 词典中的词汇不能识别 */
        Unknown_word,
        /** 服务器错误 */
        Server,
        /** 离线模块出错 */
        Offline
    }

    /**
     * initOfflineSDK returns WRONG_MODEL, CANNT_WRITE_DIR and UNKNOWN itself, for asset, disk and
     * unexpected failures. Other values come through oralEdu.getError.
     */
    public enum OfflineSDKPreparationError {
        /** 没有错误 */
        NOERROR,
        /** 错误的识别模型 */
        WRONG_MODEL,
        /** 未知错误 */
        UNKNOWN,
        /** 状态不对 */
        WRONG_STATE,
        /** 错误的参考文本 */
        WRONG_REFERENCE,
        /** 错误的数据 */
        WRONG_DATA,
        /** 缺少内存 */
        OUT_OF_MEMORY,
        /** 词典如存在不支持的文本 */
        OUT_OF_VOC,
        /**
         * 文本过长
         */
        TEXT_TOO_LONG,
        /**
         * 文本为空
         */
        TEXT_EMPTY,
        /**
         * 已过期
         */
        EXPIR,
        /**
         * 没办法创建临时文件
         */
        CANNT_WRITE_DIR;
    }

    /**
     * Every method receives the handle that raised it, so one callback object can serve several
     * evaluations.
     */
    public interface ICallback {

        /**
         * 打分启动完毕回调，正常状态下event的值是0
         * 
         * @param evl
         * @param event
         *            启动事件码
         */
        void onStart(IOralEvalSDK evl, int event);

        /**
         * 打分发生错误后回调
         * 
         * @param evl
         * @param error
         *            错误类别
         * @param offlineSdkError
         *            当错误类别是OFFLINE时可用
         */
        void onError(IOralEvalSDK evl, Error error, OfflineSDKPreparationError offlineSdkError);

        /**
         * 打分停止后回调
         * 
         * @param evl
         * @param text
         *            打分结果文本
         * @param isOffline
         *            是否离线引擎的打分结果
         */
        void onStop(IOralEvalSDK evl, String text, boolean isOffline,String playbackUrl,int vadResult);

        /**
         * 收到音量变化时回调
         * 
         * @param evl
         * @param vol
         *            音量
         */
        void onVolume(IOralEvalSDK evl, int vol);

        /**
         * 录音数据回调
         * 
         * @param evl
         * @param data
         *            录音数据
         * @param offset
         *            录音数据在data中的偏移
         * @param len
         *            录音数据长度
         */
        void onAudioData(IOralEvalSDK evl, byte[] data, int offset, int len);
    }

    /**
     * 停止打分
     */
    public void stop();

    /**
     * 
     * @return 可用于和客户端一起排查问题的日志
     */
    public String getLog();
}
