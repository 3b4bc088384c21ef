/*
 * Runs one online evaluation session on its own handler thread. Callers queue audio events through
 * processAudio, and handleMessage handles them one at a time. START opens a socket to the
 * configured host or to the pool, sends a start packet with the session attributes and schedules
 * polling for the start reply. AUDIO_READ encodes PCM frame by frame and sends a data packet every
 * 8320 PCM bytes, and END sends what is left, then a stop packet, and reads the result. Results
 * and errors go back to the AudioWorker through postMessage, and any error closes the channel,
 * frees the encoder and stops the thread.
 */
package cn.gardario.oraleval.sdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SocketChannel;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class OnlineSessionHandler extends Handler {

    private static final String LOG_TAG_ONLINESESSION = "OralEvalSdk-OnlineBGT";

    // PCM bytes per encoded frame
    private static final int PCM_FRAME_SIZE = 640;
    // PCM bytes collected before an audio package is sent
    private static final int ONLINE_RECORDER_BUFFER_SIZE = 8320;

    // Packet types
    private static final int ORALEVAL_REQUEST_HEADER_START_V2 = 1;
    private static final int ORALEVAL_REQUEST_HEADER_STOP_V2 = 16;
    private static final int ORALEVAL_REQUEST_HEADER_DATA_V2 = 17;

    // Attribute keys
    private static final int ORALEVAL_ANN_ATTRIBUTE_TEXT = 24;
    private static final int ORALEVAL_REQUEST_SESSION_TAG_ATTRIBUTE_V2 = 28;

    // Server error code for an unsupported word
    private static final int EWORDNOTSUPPORT = 57350;

    /**
     * Prefix of the playback URL that waitForStart builds from the session tag the server returns.
     */
    private static final String ORALEVAL_PLAYBACK_URL_HEADER = "http://playback.example:9088/WebAudio-1.0-SNAPSHOT/audio/play/";

    // Handled message types
    static final int MSG_ONLINE_SESSION_START = 1;
    static final int MSG_ONLINE_SESSION_AUDIO_READ = 5;
    private static final int MSG_ONLINE_SESSION_CHECK_FOR_START = 3;
    static final int MSG_ONLINE_SESSION_END = 4;

    /**
     * Owns the looper this handler runs on; it is quit in shutdown, after a result, or on error.
     */
    private HandlerThread thread;

    private String host;
    private int port;
    private int timeout;
    /**
     * Sent unchanged in both the start and the stop packet; openChannel also scans it for the text
     * attribute.
     */
    private Set<Attribute> attributes;
    private OpusEncoder encoder;

    /**
     * Channel in use for the session; it is null until START replaces it with the one returned by
     * connect.
     */
    private SocketChannel channel;
    /**
     * Receives sessionStarted, playbackUrlReceived, result and error messages from this handler.
     */
    private AudioWorker callback;

    private OnlineSessionHandler(Looper loop) {
        super(loop);
    }
    
    /**
     * Starts a dedicated HandlerThread and binds the handler to its looper, so every handleMessage
     * call, including all blocking socket I/O, runs on that thread and not on the caller's.
     */
    public static OnlineSessionHandler create() {
        HandlerThread thread = new HandlerThread("OralEvalSDK-onlineThread");
        thread.start();
        OnlineSessionHandler handler = new OnlineSessionHandler(thread.getLooper());
        handler.thread = thread;
        return handler;
    }

    /**
     * Must run before the START message is handled: it allocates the frame and package buffers and
     * a new encoder, and resets the PCM counter. The socket timeout given here becomes the connect
     * timeout in connect.
     */
    public final void init(AudioWorker callback, String server, int port,
            Set<Attribute> attributes, int socketTimeout) {
        this.callback = callback;
        host = server;
        this.port = port;
        this.attributes = attributes;
        this.timeout = socketTimeout;
        this.frameBuffer = new byte[PCM_FRAME_SIZE];
        this.encoder = new OpusEncoder();

        audioBuffer = new byte[ONLINE_RECORDER_BUFFER_SIZE];
        frameBytes = 0;
        LogBuffer.instance.i(LOG_TAG_ONLINESESSION, "try online");
    }

    /**
     * 终止语音流
     */
    public final void shutdown() {
        // Quitting drops any messages still queued; join then waits for the thread to finish the
        // message it is handling.
        thread.quit();
        try {
            thread.join();
        } catch (InterruptedException e) {
            // OK
        }
    }

    /**
     * 处理语音流
     * 
     * @param event 事件
     * @param sz size of PCM
     * @param buf buffer of PCM
     */
    public final void processAudio(int event, int sz, Object buf) {
        LogBuffer.instance.i(LOG_TAG_ONLINESESSION, "processAudioOnline to process " + event);
        switch (event) {
            case MSG_ONLINE_SESSION_START:
            case MSG_ONLINE_SESSION_END:
                sendEmptyMessage(event);
                return;

            case MSG_ONLINE_SESSION_AUDIO_READ:
                sendMessage(obtainMessage(event, sz, 0, buf));
                break;
            default:
                LogBuffer.instance.e(LOG_TAG_ONLINESESSION, "unknown message: " + event);
                break;
        }
    }

    @Override
    public final void handleMessage(Message msg) {
        LogBuffer.instance.i(LOG_TAG_ONLINESESSION, "onlineWorkingHandler to process " + msg.what);
        switch (msg.what) {
            case MSG_ONLINE_SESSION_START:
                /*
                 * 打开频道
                 */
                try {
                    // openChannel also sets responseTimeout from the text attribute, and the poll
                    // delay and both socket timeouts depend on that value.
                    channel = openChannel();
                } catch (IOException e) {
                    // Queued audio is purged before each error report so that no frame is encoded
                    // after the session has failed; the same pattern recurs in every failure
                    // branch below.
                    if (hasMessages(MSG_ONLINE_SESSION_AUDIO_READ)) {
                        this.removeMessages(MSG_ONLINE_SESSION_AUDIO_READ);
                    }
                    this.onError(IOralEvalSDK.Error.Network, e);
                    return;
                }

                /*
                 * 连接服务器
                 */
                if (channel != null) {
                    try {
                        channel.close(); // connect opens the channel that is used
                    } catch (IOException e) {
                        // OK
                    }
                    // A non-empty host from init gets a single attempt; otherwise connect walks
                    // the host pool.
                    if (!TextUtils.isEmpty(this.host)) {
                        // use customer defined host
                        channel = connect(new OnlineHostAddressPool.HostAndPort(this.host, this.port));
                    } else {
                        channel = connect(null);
                    }
                    if (channel == null) {
                        if (hasMessages(MSG_ONLINE_SESSION_AUDIO_READ)) {
                            this.removeMessages(MSG_ONLINE_SESSION_AUDIO_READ);
                        }
                        this.onError(IOralEvalSDK.Error.Network, new RuntimeException("network error"));
                        return;
                    }
                }

                /*
                 * 生成一个新的通知包
                 */
                Packet startPackage;
                try {
                    // The start packet carries the full attribute set, including the text to
                    // evaluate.
                    startPackage = new Packet(ORALEVAL_REQUEST_HEADER_START_V2, attributes);
                    channel.write(ByteBuffer.wrap(startPackage.toBytes()));
                } catch (IOException e) {
                    if (hasMessages(MSG_ONLINE_SESSION_AUDIO_READ)) {
                        this.removeMessages(MSG_ONLINE_SESSION_AUDIO_READ);
                    }
                    this.onError(IOralEvalSDK.Error.Network, e);
                    return;
                }
                //开始计时（毫秒）
                if (this.responseTimeout < 10) {
                    // Short texts (responseTimeout under 10, e.g. 5 characters) are polled for the
                    // start reply at once, while longer ones (e.g. 30) first wait 1000 ms. In both
                    // cases sessionStarted is posted as soon as the start packet is written,
                    // before any reply has been read.
                    sendEmptyMessage(MSG_ONLINE_SESSION_CHECK_FOR_START);
                } else {
                    sendEmptyMessageDelayed(
                            MSG_ONLINE_SESSION_CHECK_FOR_START,
                            1000L);
                }
                // call callback
                this.callback.postMessage(AudioWorker.sessionStarted, 0, null);
                break;

            // Polls for the start reply: waitForStart returns false only on a read timeout, and
            // the check is then retried every 260 ms until a reply arrives, an error occurs, or
            // END consumes it.
            case MSG_ONLINE_SESSION_CHECK_FOR_START:
                // get session start reply
                if (!waitForStart()) {
                    this.sendEmptyMessageDelayed(MSG_ONLINE_SESSION_CHECK_FOR_START,
                            260L);
                    return;
                }
                break;

            // END sends the remaining audio, stops the session and reads the evaluation result.
            case MSG_ONLINE_SESSION_END:
                // end and get result
                fetchResult();
                break;

            // arg1 is the PCM byte count and obj is the PCM array passed to processAudio.
            case MSG_ONLINE_SESSION_AUDIO_READ:
                onAudioRead(msg.arg1, (byte[]) msg.obj);
                break;

            default:
                LogBuffer.instance.e(LOG_TAG_ONLINESESSION, "unknown message:" + msg.what);
                return;
        }
    }

    /**
     * Finishes the session in a fixed order: read the start reply if it is still pending, send the
     * unsent encoded audio, send the stop packet, then block for the result. The start reply is
     * read first so that it is not taken for the result reply that follows on the same socket.
     */
    private void fetchResult() {
        try {
            /*
             * 如果channel开启，但没有发送语音内容
             * 检查开始回复，确保服务器是开启的
             */
            if (channel != null && hasMessages(MSG_ONLINE_SESSION_CHECK_FOR_START)) {
                LogBuffer.instance.i(LOG_TAG_ONLINESESSION, "to get start result...");
                // A still-queued CHECK_FOR_START means the start reply has not been read yet; it
                // is read here synchronously and the pending poll is cancelled.
                ServerResponse serverResponse = new ServerResponse(channel);
                if (serverResponse.responseCode != 0) {
                    onError(IOralEvalSDK.Error.Server, new Exception("server response code to start:"
                            + serverResponse.responseCode));
                    if (hasMessages(MSG_ONLINE_SESSION_AUDIO_READ)) {
                        removeMessages(MSG_ONLINE_SESSION_AUDIO_READ);
                    }
                    return;
                } else {
                    LogBuffer.instance.i(LOG_TAG_ONLINESESSION, "server response start with success");
                }
                removeMessages(MSG_ONLINE_SESSION_CHECK_FOR_START);
            }
            /*
             * 发送已录制的语音内容
             */
            if (bufferedBytes > 0) {
                // Sends the frames encoded since the last full package; the loop repeats because
                // SocketChannel.write may write only part of the buffer.
                int writeTotalBytes = 0;
                // there is bufferd data to send
                Packet dataPackage = new Packet(ORALEVAL_REQUEST_HEADER_DATA_V2, new HashSet<Attribute>(), audioBuffer,
                        0, bufferedBytes);
                ByteBuffer buf = ByteBuffer.wrap(dataPackage.toBytes());
                do {
                    writeTotalBytes += channel.write(buf);
                } while (writeTotalBytes < buf.limit());
                LogBuffer.instance.i(LOG_TAG_ONLINESESSION, "sent " + writeTotalBytes + " bytes of audio package");
                bufferedBytes = 0;
            }

            /*
             * 结束并获取结果
             */
            // stop
            Packet stopPackage = new Packet(ORALEVAL_REQUEST_HEADER_STOP_V2, attributes);
            // The stop packet repeats the session attributes.
            channel.write(ByteBuffer.wrap(stopPackage.toBytes()));
            // get result
            String text;
            try {
                // The result timeout scales with the text length: responseTimeout 5 gives
                // 2000*14/10 = 2800 ms, and 30 gives 7800 ms.
                channel.socket().setSoTimeout(2000 * (responseTimeout + 9) / 10);
                // Reading through the socket's input stream makes the SO_TIMEOUT set above take
                // effect, so a silent server ends in SocketTimeoutException, which the catch below
                // reports as a network error.
                ReadableByteChannel input = Channels.newChannel(channel.socket().getInputStream());
                ServerResponse serverResp = new ServerResponse(input);
                if (serverResp.responseCode != 0) {
                    if (hasMessages(MSG_ONLINE_SESSION_AUDIO_READ)) {
                        removeMessages(MSG_ONLINE_SESSION_AUDIO_READ);
                    }
                    onError(IOralEvalSDK.Error.Server, new Exception("server response code:"
                            + serverResp.responseCode));
                    return;
                }
                text = serverResp.resultText;
                try {
                    channel.close();
                } catch (Exception e) {
                    // close failed, maybe already closed
                }
                // Success ends the session here: the thread quits and the encoder is freed before
                // the result is posted.
                thread.quit();
                encoder.destroy();
            } catch (Exception e) {
                if (hasMessages(MSG_ONLINE_SESSION_AUDIO_READ)) {
                    removeMessages(MSG_ONLINE_SESSION_AUDIO_READ);
                }
                onError(IOralEvalSDK.Error.Network, e);
                return;
            }

            /*
             * 返回结果
             */
            if (TextUtils.isEmpty(text)) {
                // A missing or empty result text is reported as a server error.
                if (hasMessages(MSG_ONLINE_SESSION_AUDIO_READ)) {
                    removeMessages(MSG_ONLINE_SESSION_AUDIO_READ);
                }                
                onError(IOralEvalSDK.Error.Server, new RuntimeException("empty response"));
            } else {
            	// 返回结果
            	callback.postMessage(AudioWorker.saveOnlineResult, 2, text);
            }
        } catch (Exception e) {
            // Any other failure, including a failed write of the data or stop packet, becomes a
            // network error.
            if (hasMessages(MSG_ONLINE_SESSION_AUDIO_READ)) {
                removeMessages(MSG_ONLINE_SESSION_AUDIO_READ);
            }
            onError(IOralEvalSDK.Error.Network, e);
            return;
        }
    }

    /**
     * 等待开始处理语音信息
     */
    private boolean waitForStart() {
        // Returns false only when the read timed out, which tells the caller to poll again; every
        // other outcome, success or error, returns true and ends polling. Without a channel there
        // is nothing to wait for.
        if (channel == null) {
            return true;
        }
        try {
            // Blocks for the start reply; ServerResponse throws RuntimeException when the reply
            // has a malformed length or count, and that is handled below.
            ServerResponse startResponse = new ServerResponse(this.channel);
            try {
            	// The session tag (key 28) is split on ':' and its first three parts are joined in
            	// reverse order onto the playback prefix, e.g. a tag "x:y:z" yields prefix +
            	// "z/y/x". A missing tag or a null attribute list makes this block fail, and the
            	// failure is only logged.
            	Attribute[] attrs = startResponse.attributes.toArray(new Attribute[0]);
            	String strsess = "";
            	for (int i = 0, sz = attrs.length; i < sz; i++) {
            		if (ORALEVAL_REQUEST_SESSION_TAG_ATTRIBUTE_V2 == attrs[i].key) {
            			 strsess = attrs[i].value;
            			 LogBuffer.instance.i(LOG_TAG_ONLINESESSION,"session: "+strsess);
            			 break;
            		}
            	}
             	String[] resultarr=strsess.split(":");
            	String url = ORALEVAL_PLAYBACK_URL_HEADER +resultarr[2]+"/"+resultarr[1]+"/"+resultarr[0];
            	LogBuffer.instance.i(LOG_TAG_ONLINESESSION, "url = "+url);
            	// The URL is posted before the response code is checked, so it is sent even when
            	// the start failed.
            	callback.postMessage(AudioWorker.playbackUrlReceived, 0, url);
            }catch(Exception e){
            	LogBuffer.instance.e(LOG_TAG_ONLINESESSION, "can not get playback url", e);
            }
            // EWORDNOTSUPPORT maps to Unknown_word and any other non-zero code maps to Server;
            // both go through onError, which ends the session.
            if (startResponse.responseCode != 0) {
                if(startResponse.responseCode == EWORDNOTSUPPORT)
                	onError(IOralEvalSDK.Error.Unknown_word, new Exception("server response code:"
                            + startResponse.responseCode));
                else{
                	onError(IOralEvalSDK.Error.Server,
                         new Exception("server response code:"
                                 + startResponse.responseCode));
            }
            }else {
                LogBuffer.instance.i(LOG_TAG_ONLINESESSION, "Start Success");
            }
            return true;
        } catch (SocketTimeoutException e) {
            return false;
        } catch (IOException e) {
            onError(IOralEvalSDK.Error.Network, e);
            return true;
        } catch (RuntimeException e) {
            // Here RuntimeException comes from ServerResponse rejecting the reply's sizes, and it
            // is reported as a network error.
            LogBuffer.instance.e(LOG_TAG_ONLINESESSION, "error on start response, may be server hijack");
            onError(IOralEvalSDK.Error.Network, new Exception("error on start response, may be server hijack"));
            return true;
        }
    }

    /**
     * 编码音频数据
     *
     * @param data PCM 数据
     */
    private void encodeFrame(byte[] data) {
        // Encodes one 640-byte PCM frame and appends it to audioBuffer as a two-byte length, low
        // byte first, followed by the encoded bytes; e.g. a 300-byte frame is prefixed 0x2C, 0x01.
        // Every 13 frames (8320 PCM bytes), the accumulated frames are sent as one data packet.
        int writeTotalBytes = 0;
        // frameBytes counts PCM bytes consumed, not encoded bytes, so the point at which a package
        // is sent does not depend on the encoded sizes.
        frameBytes += PCM_FRAME_SIZE;

        int framesize = encoder.encodeFrame(data, frameBuffer);
        audioBuffer[bufferedBytes++] = (byte) framesize;
        audioBuffer[bufferedBytes++] = (byte) (framesize >> 8);
        // audioBuffer is 8320 bytes, so 13 encoded frames plus their 2-byte prefixes must fit in
        // it before the send below.
        System.arraycopy(frameBuffer, 0, audioBuffer, bufferedBytes, framesize);
        bufferedBytes += framesize;

        if (frameBytes >= ONLINE_RECORDER_BUFFER_SIZE) {
            try {
                Packet dataPackage = new Packet(ORALEVAL_REQUEST_HEADER_DATA_V2, new HashSet<Attribute>(), audioBuffer, 0,
                        bufferedBytes);
                ByteBuffer buf = ByteBuffer.wrap(dataPackage.toBytes());
                do {
                    try {
                        writeTotalBytes += channel.write(buf);
                    } catch (ClosedChannelException e) {
                        // A closed channel stops the session at once: queued audio is purged, the
                        // thread quits, and a Network error is posted directly instead of through
                        // onError.
                        LogBuffer.instance.e(LOG_TAG_ONLINESESSION, "NIO ERROR:ClosedChannelException");
                        if (hasMessages(MSG_ONLINE_SESSION_AUDIO_READ)) {
                            removeMessages(MSG_ONLINE_SESSION_AUDIO_READ);
                        }
                        thread.quit();
                        callback.postMessage(AudioWorker.saveOnlineError, 2, IOralEvalSDK.Error.Network);
                        return;
                    }
                } while (writeTotalBytes < buf.limit());
            } catch (IOException e) {
                // Other write errors are only logged; the counters below are still reset, so that
                // package is not sent again.
                LogBuffer.instance.e(LOG_TAG_ONLINESESSION, "sending audio", e);
            }
            bufferedBytes = 0;
            frameBytes = 0;
            LogBuffer.instance.i(LOG_TAG_ONLINESESSION, "sent " + writeTotalBytes + " bytes of audio package");
        }
    }

    /**
     * Last audio buffer with short length
     *
     * @param data PCM data
     */
    private void encodeShortFrame(byte[] data) {
        // Handles the last, partial read: the frame is encoded once and END is queued, so
        // fetchResult sends everything that is buffered.
        LogBuffer.instance.e(LOG_TAG_ONLINESESSION, "AudioRecord.read returns less than required");
        byte[] buffer = new byte[PCM_FRAME_SIZE];
        // Copying a freshly allocated array clears frameBuffer to zeros before encoding.
        System.arraycopy(buffer, 0, frameBuffer, 0, PCM_FRAME_SIZE);
        int framesize = encoder.encodeFrame(data, frameBuffer);
        // This frame does not add to frameBytes, so it never triggers a send here; fetchResult
        // sends it with the rest of audioBuffer.
        audioBuffer[bufferedBytes++] = (byte) framesize;
        audioBuffer[bufferedBytes++] = (byte) (framesize >> 8);
        System.arraycopy(frameBuffer, 0, audioBuffer, bufferedBytes, framesize);
        bufferedBytes += framesize;
        sendEmptyMessage(MSG_ONLINE_SESSION_END);
    }

    /**
     * 获取音频数据
     *
     * @param bytesReaded 音频缓存数据长度
     * @param audioBuffer buffered audio data
     */
    private void onAudioRead(int bytesReaded, byte[] audioBuffer) {
        // The audioBuffer parameter shadows the field, so reads in this method take the incoming
        // PCM while encodeFrame writes to the field. A negative count means the recorder read
        // failed and ends the session with AudioDevice.
        if (bytesReaded < 0) {
            if (hasMessages(MSG_ONLINE_SESSION_AUDIO_READ)) {
                removeMessages(MSG_ONLINE_SESSION_AUDIO_READ);
            }
            onError(
                    IOralEvalSDK.Error.AudioDevice, new Exception("reading audio record failed"));
            return;
        }
        byte[] preBuffer = new byte[PCM_FRAME_SIZE];
        // A full read of 8320 bytes splits into exactly 13 frames, and the session keeps going.
        if (bytesReaded == ONLINE_RECORDER_BUFFER_SIZE) {
            final int frames = ONLINE_RECORDER_BUFFER_SIZE
                    / PCM_FRAME_SIZE;
            for (int i = 0; i < frames; i++) {
                System.arraycopy(audioBuffer, i * PCM_FRAME_SIZE,
                        preBuffer, 0, PCM_FRAME_SIZE);
                encodeFrame(preBuffer);
            }
            return;
        }
        // A shorter read is taken as the end of the audio. For example, 2000 bytes give 3 full
        // frames (1920 bytes) and an 80-byte remainder, which is zero-padded into one last frame,
        // while an exact multiple such as 1280 sends END with no extra frame.
        if (bytesReaded > PCM_FRAME_SIZE) {
            final int frames = bytesReaded / PCM_FRAME_SIZE;
            int i;
            for (i = 0; i < frames; i++) {
                System.arraycopy(audioBuffer, i * PCM_FRAME_SIZE,
                        preBuffer, 0, PCM_FRAME_SIZE);
                encodeFrame(preBuffer);
            }
            if (bytesReaded == i * PCM_FRAME_SIZE) {
                sendEmptyMessage(MSG_ONLINE_SESSION_END);
                return;
            }
            // A fresh array keeps the padding after the remainder at zero.
            preBuffer = new byte[PCM_FRAME_SIZE];
            System.arraycopy(audioBuffer, i * PCM_FRAME_SIZE,
                    preBuffer, 0, bytesReaded - i * PCM_FRAME_SIZE);
            encodeShortFrame(preBuffer);
        } else {
            // Reads of 640 bytes or fewer, including zero, are passed whole to encodeShortFrame.
            encodeShortFrame(audioBuffer);
        }
    }


    /**
     * Holds one encoded frame from the encoder; encodeShortFrame clears it before use.
     */
    private byte[] frameBuffer;
    /**
     * Accumulates length-prefixed encoded frames until a data packet is sent.
     */
    private byte[] audioBuffer;
    /**
     * Write position in audioBuffer, which is also the byte count of the next data packet.
     */
    private int bufferedBytes;
    /**
     * PCM bytes encoded since the last data packet; it reaches 8320 after 13 frames.
     */
    private int frameBytes;
    /**
     * Holds the length of the oral text once openChannel has run, and the default 5 applies until
     * then. It sets the start-poll delay and both socket timeouts.
     */
    private int responseTimeout = 5;



    /**
     * Central failure path: closes the channel (the broad catch covers a null channel), frees the
     * encoder, quits the thread and posts saveOnlineError with the error type. Once the current
     * message finishes, no further queued messages are processed.
     */
    private void onError(IOralEvalSDK.Error type, Exception e) {
        LogBuffer.instance.e(LOG_TAG_ONLINESESSION, "error", e);
        try {
            this.channel.close();
        } catch (Exception e2) {
            // OK
        }
        this.encoder.destroy();
        this.thread.quit();
        callback.postMessage(AudioWorker.saveOnlineError, 2, type);
    }

    /**
     * Opens an unconnected blocking channel and sets its read timeout from the text length: 5
     * characters give 1000*24/10 = 2400 ms, and 30 give 4900 ms. If several attributes use the
     * text key, the last one iterated wins.
     */
    private SocketChannel openChannel() throws IOException {
        SocketChannel channel = SocketChannel.open();
        // the timeout grows with the length of the oral text
        for (Attribute a : attributes) {
            if (a.key == ORALEVAL_ANN_ATTRIBUTE_TEXT) {
                responseTimeout = a.value.length();
            }
        }
        channel.socket().setSoTimeout(
                1000 * (responseTimeout + 19) / 10);
        return channel;
    }

    private volatile boolean stopped = false;

    /**
     * Returns a connected channel, or null. A given host gets exactly one attempt; with null, it
     * starts at the pool's current server and moves through the pool until one connects or the
     * pool is exhausted, in which case the pool is reset.
     */
    private SocketChannel connect(OnlineHostAddressPool.HostAndPort host) {
        OnlineHostAddressPool.HostAndPort currentServer = host;
        if (host != null) {
            // not use pool, must fail on 1 attempt
            LogBuffer.instance.i(LOG_TAG_ONLINESESSION, "use CUSTOM server " + currentServer);
        } else {
            currentServer = OnlineHostAddressPool.current();
            LogBuffer.instance.i(LOG_TAG_ONLINESESSION, "use POOL server " + currentServer);
        }

        while (true) {
            SocketChannel channel2 = null;
            try {
                channel2 = openChannel();

                // Name resolution runs on a separate thread so it can be abandoned: the loop below
                // polls every 10 ms up to 100 times (about 1 s), and a map that is still empty is
                // treated as an unknown host. The concurrent map carries the result across the two
                // threads.
                final ConcurrentHashMap<String, SocketAddress> map = new ConcurrentHashMap<String, SocketAddress>(
                        1);
                final String hostName = currentServer.host;
                final int portNum = currentServer.port;
                Thread t = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            map.put(hostName, new InetSocketAddress(hostName,
                                    portNum));
                        } catch (Exception e) {
                            // cannot resolve host
                        }
                    }
                });
                t.start();

                int count = 100;
                while (count > 0 && map.size() == 0) {
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                        // OK
                    }
                    count--;
                }

                if (map.size() == 0) {
                    throw new UnknownHostException(
                            "unknown host since timeout 1000ms:" + hostName);
                }

                // The connect timeout comes from init. A negative value becomes 1000 ms, while 0
                // is passed through, and Socket.connect treats 0 as no limit.
                channel2.socket().connect(map.get(hostName),
                        this.timeout < 0 ? 1000 : this.timeout);
                return channel2;
            } catch (IOException e) {
                try {
                    // channel2 is still null if openChannel itself failed; the broad catch absorbs
                    // that case.
                    channel2.close();
                } catch (Exception e2) {
                    // OK
                }

                if (host != null) {
                    LogBuffer.instance.e(
                            LOG_TAG_ONLINESESSION,
                            "connect to CUSTOM server " + currentServer
                                    + " failed");
                    return null;
                }
                // no custom host: try host pool
                if (!OnlineHostAddressPool.moveToNext()) {
                    LogBuffer.instance.e(
                            LOG_TAG_ONLINESESSION,
                            "connect to POOL servers " + currentServer
                                    + " failed");
                    OnlineHostAddressPool.reset();
                    return null;
                }
                LogBuffer.instance.e(LOG_TAG_ONLINESESSION, "connect to one POOL server "
                        + currentServer + " failed, to try "
                        + OnlineHostAddressPool.current());
                // Retries with the pool's next server in the same loop.
                currentServer = OnlineHostAddressPool.current();
            }
        }
    }
}
