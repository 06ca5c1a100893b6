/*
 * Streams microphone audio to an intercom device over TCP on a background thread. start launches
 * run, which calls startConnection, which calls connect and retries it after failures. connect
 * logs in, reads the stream parameters, builds a VoiceRecorder and sends each encoded frame behind
 * a freshly built header. The socket, recorder, pause and destroyed flags and the timestamp can be
 * changed by destroy, setPause and setOnFrame while the worker runs. The start, stop and error
 * callbacks are posted to the main thread.
 */
package ru.brinetia.intercom.controllers.api.sdk.voice;

import com.evsaria.dev.android.tools.ToolsPermission;
import com.evsaria.dev.android.tools.ToolsToast;
import com.evsaria.dev.java.classes.callbacks.Callback;
import com.evsaria.dev.java.classes.callbacks.Callback1;
import com.evsaria.dev.java.classes.items.Item;
import com.evsaria.dev.java.libs.debug.Debug;
import com.evsaria.dev.java.tools.ToolsThreads;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import kotlin.Unit;

import ru.brinetia.intercom.R;
import ru.brinetia.intercom.controllers.api.sdk.ControllerApiSdk;
import ru.brinetia.intercom.controllers.api.sdk.headers.HeaderAccept;
import ru.brinetia.intercom.controllers.api.sdk.headers.HeaderComm;
import ru.brinetia.intercom.controllers.api.sdk.voice.exceptions.VoiceException;
import ru.brinetia.intercom.controllers.api.sdk.voice.headers.EXT_FRAME_AUDIO;
import ru.brinetia.intercom.controllers.api.sdk.voice.headers.EXT_FRAME_AUDIO_HEAD;
import ru.brinetia.intercom.controllers.api.sdk.voice.headers.HV_FRAME_HEAD;
import ru.brinetia.intercom.controllers.api.sdk.voice.headers.LOGON_TALK_INFO;
import ru.brinetia.intercom.controllers.cloud.ControllerCloud;
import ru.brinetia.intercom.models.Device;
import ru.brinetia.libaecm.AEC;

public class TcpVoiceClient implements Runnable {

    private Socket socket = null;
    private final Device device;
    private final AEC echoCanceller;
    private final Callback onStart;
    private final Callback onStop;
    private final Callback1<Exception> onError;
    private Callback1<byte[]> onFrame;

    private VoiceRecorder voiceRecorder;
    /**
     * Per-frame counter written into each audio header; clearSession resets it to 0, so each
     * connection starts over.
     */
    private int timestamp;

    /**
     * While set, the send loop idles in 10 ms sleeps and keeps the connection open without reading
     * the microphone.
     */
    private boolean pause;
    /**
     * Once set, start throws and startConnection stops retrying.
     */
    private boolean destroyed;

    public TcpVoiceClient(Device device, AEC echoCanceller, Callback onStart, Callback onStop, Callback1<Exception> onError){
        this.device = device;
        this.echoCanceller = echoCanceller;
        this.onStart = onStart;
        this.onStop = onStop;
        this.onError = onError;
    }

    /**
     * Each call spawns a new worker thread running run; without microphone permission it only
     * shows a toast and no connection is made.
     */
    public void start(){
        if(destroyed) throw new RuntimeException("TcpVoiceThread is destroyed");
        if(ToolsPermission.INSTANCE.hasMicrophonePermission()) {
            new Thread(this).start();
        }else{
            ToolsToast.INSTANCE.show(R.string.app_error_permission_mic);
        }
    }

    /**
     * destroyed is set before the session is cleared, so the failure caused by closing the socket
     * ends the worker instead of starting a retry.
     */
    public void destroy(){
        destroyed = true;
        clearSession();
    }

    /**
     * Closing the socket makes the worker's next socket write fail or its isClosed check return,
     * so it leaves connect.
     */
    private void clearSession(){
        timestamp = 0;
        if(voiceRecorder != null){
            voiceRecorder.destroy();
        }
        if(socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Debug.INSTANCE.err(e);
            }
        }
    }

    /**
     * Errors reach onError on the main thread only while the client is not destroyed; with no
     * onError they are only logged. onStop is posted only when the session ended through destroy.
     */
    @Override
    public void run() {
        try {
            startConnection(3);
        }catch (Exception e){
            if(onError != null){
                if(!destroyed) ToolsThreads.INSTANCE.main(() ->  {onError.callback(e); return Unit.INSTANCE;});
            }else{
                Debug.INSTANCE.err(e);
            }
        }
        if(destroyed) if(onStop != null) ToolsThreads.INSTANCE.main(()  -> {onStop.callback(); return Unit.INSTANCE;});
    }

    /**
     * Retries by recursion: each failed attempt waits 500 ms and calls itself with one fewer
     * retry, so startConnection(3) allows up to four attempts before the last error is thrown. The
     * success callback sets the counter back to 3, so a drop after a successful login gets three
     * fresh attempts (calls with 2, 1 and 0).
     */
    private void startConnection(int repeat) throws Exception{

        Item<Integer> repeatCount = new Item<>(repeat);

        //
        //  Запускаем бесконечный цикл подключения
        //  При потере соединения подключаемся заного 3 раза
        //

        try {
            connect(() -> repeatCount.setA(3));
        }catch (Exception e){
            clearSession();

            //
            //  Если закрыто пользователям или нет повторов бросаем ошибку
            //

            if(e instanceof VoiceException || destroyed || repeatCount.getA() <= 0) throw e;

            //
            //  Ошибка есть но повторов еще мноого
            //

            ToolsThreads.INSTANCE.sleep(500);
            startConnection(repeatCount.getA() - 1);
        }

        if(destroyed) if(onStop != null) ToolsThreads.INSTANCE.main(() -> {onStop.callback(); return Unit.INSTANCE;});
    }

    /**
     * Returns normally only when destroyed is set or the socket is closed; any other exit is an
     * exception, and the socket is closed before it propagates.
     */
    private void connect(Callback success) throws IOException, VoiceException {

        InputStream dataInputStream;
        OutputStream dataOutputStream;

        try {

            //
            //  Подключаемся к Облаку
            //  Отправляем команду на юзера требуемого устройства
            //

            if (ControllerCloud.INSTANCE.isCloud(device)) {
                // For cloud devices the connection goes to the cloud server, and a routing header
                // naming the device and its data port is written first; the login exchange then
                // runs over that same socket.
                socket = new Socket(ControllerCloud.INSTANCE.getSERVER_IP(), ControllerCloud.INSTANCE.getTCP_PORT());
                dataOutputStream = socket.getOutputStream();
                dataOutputStream.write(ControllerCloud.INSTANCE.createTcpHeader(device, device.getDataPort(), 0));
            } else {
                socket = new Socket(ControllerCloud.INSTANCE.getServer(device, true, true), device.getDataPort());
            }


            dataInputStream = socket.getInputStream();
            dataOutputStream = socket.getOutputStream();


            //
            //  Подключаемся к устройству
            //

            dataOutputStream.write(createAcceptHead());
            dataOutputStream.flush();


            // The device answers the login header with a 28-byte command header whose error code
            // decides whether to go on.
            HeaderComm comm = new HeaderComm(ControllerApiSdk.INSTANCE.readArray(dataInputStream, 28));

            // Заняо

            if (comm.getErrorCode() == 2 || comm.getErrorCode() == 10) {
                // startConnection never retries a VoiceException, so a refused login ends the
                // session at once.
                throw new VoiceException(VoiceException.LOGIN);
            }

            // Нет пользователя

            if (comm.getErrorCode() == 8) {
                throw new VoiceException(VoiceException.BUSY);
            }

            // The 152-byte talk info supplies the sample rate, channel count and encode type for
            // both the recorder and every frame header.
            LOGON_TALK_INFO stream = new LOGON_TALK_INFO(ControllerApiSdk.INSTANCE.readArray(dataInputStream, 152));

            // Integer division gives 320 samples per full 8000 Hz: 8000 gives 320, 16000 gives
            // 640, and any rate below 8000 gives 0.
            int frameSamples = stream.getAudioSamples() / 8000 * 320;

            //
            //  Подключение еоспешно обрботано
            //

            success.callback();
            if(onStart != null) ToolsThreads.INSTANCE.main(() -> {onStart.callback(); return Unit.INSTANCE;});

            //
            //  Открываем рекордер для отпарвленных данных
            //

            voiceRecorder = new VoiceRecorder(stream.getAudioEncodeType(), stream.getAudioSamples(), frameSamples, echoCanceller);
            // The recorder is rebuilt on each connection, so the stored onFrame is applied again
            // here.
            voiceRecorder.setOnFrame(onFrame);
            voiceRecorder.start();

            //
            //  Читаем и отправляем данные...
            //

            while (true) {

                if(destroyed) return;

                if(socket.isClosed()) return;
                if (pause) {
                    ToolsThreads.INSTANCE.sleep(10);
                    continue;
                }

                // frame blocks on the microphone read, which paces this loop; null means only part
                // of a frame has been gathered so far.
                byte[] data = voiceRecorder.frame();
                if(data == null) continue;

                // Each encoded frame goes out right after its own header, and both are flushed
                // together.
                dataOutputStream.write(getHeader(stream));
                dataOutputStream.write(data);
                dataOutputStream.flush();
            }

        } catch (Exception e) {
            // The socket is closed on any failure before rethrowing, so each retry in
            // startConnection opens a new one.
            if(socket != null) try { socket.close(); } catch (Exception e1) { Debug.INSTANCE.err(e1); }
            throw e;
        }
    }


    /**
     * Also forwards the callback to a recorder that is already running; later recorders pick it up
     * in connect.
     */
    public void setOnFrame(Callback1<byte[]> onFrame) {
        this.onFrame = onFrame;
        if(voiceRecorder != null) voiceRecorder.setOnFrame(onFrame);
    }

    public void setPause(boolean pause) {
        this.pause = pause;
    }

    /**
     * Builds the login header from the device user and password, the shared magic flag and socket
     * type 2.
     */
    private byte[] createAcceptHead() {
        HeaderAccept headerAccept = new HeaderAccept();
        headerAccept.setUserName(device.getUser());
        headerAccept.setPassword(device.getPassword());
        headerAccept.setFlag(ControllerApiSdk.MAGIC_FLAG);
        headerAccept.setSocketType(2);
        headerAccept.setMisc(0);
        return headerAccept.serializeData();
    }

    /**
     * Builds the command header, frame head and audio head in that order. The command header
     * declares frameBufSize + 44, and the frame head declares frameBufSize + 32, the same 32 set
     * as the audio head's length. At 8000 Hz these are 364 and 352.
     */
    private byte[] getHeader(LOGON_TALK_INFO stream) {
        int frameBufSize = stream.getAudioSamples() / 8000 * 320;
        //
        //  Creating Headers
        //

        HeaderComm headerComm = new HeaderComm();
        headerComm.setCommand(3);
        headerComm.setFlag(ControllerApiSdk.MAGIC_FLAG);
        headerComm.setBufferSize(frameBufSize + 44);  //Размер буфера с данными (payload)//

        HV_FRAME_HEAD frameHead = new HV_FRAME_HEAD();
        frameHead.setZeroFlag(0);
        frameHead.setOneFlag(1);
        frameHead.setSteamFlag(13);
        frameHead.setBufferSize(frameBufSize + 32);

        // Audio Info
        EXT_FRAME_AUDIO frameAudio = new EXT_FRAME_AUDIO();
        frameAudio.setAudioChannels(stream.getAudioChannels());
        frameAudio.setAudioSamples(stream.getAudioSamples());
        frameAudio.setAudioEncodeType(stream.getAudioEncodeType());
        frameAudio.setAudioBitrate(16000);
        frameAudio.setAudioBits(16);

        EXT_FRAME_AUDIO_HEAD frameSteam = new EXT_FRAME_AUDIO_HEAD();
        frameSteam.setStartFlag(101124105L);
        frameSteam.setEndFlag(168496141);
        frameSteam.setLeight(32);
        frameSteam.setNVer(16);
        frameSteam.setFrameInfo(frameAudio);
        // Post-increment stamps the current count, so the first frame after a connect carries 0.
        frameSteam.setTimestamp(timestamp++);
        return ControllerApiSdk.INSTANCE.concatArrays(headerComm.serializeData(), frameHead.serializeData(), frameSteam.serializeData());
    }

}
