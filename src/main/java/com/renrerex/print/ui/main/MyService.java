/*
 * Runs as a started service that owns one Bluetooth RFCOMM link to a device, exchanges checksummed
 * frames over it, and handles app and data updates. It listens for the app's broadcast actions
 * registered in onCreate and reports back through its own broadcasts for connection state,
 * progress and toast text. Outgoing frames go through sendFrame, and each reply is parsed by a
 * fresh background thread from startReceiver into frameBuffer; the volatile frameReady flag tells
 * the polling caller when a whole frame has arrived. sendFirmware chains these exchanges into a
 * blocking upload of stored files. Update checks read an XML version file, then either announce a
 * newer app build or download and unpack newer city data, keeping versions in the "Setting"
 * preferences.
 */
package com.renrerex.print.ui.main;

import android.Manifest;
import android.app.DownloadManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Xml;

import com.renrerex.print.MainActivity;

import kotlin.text.Charsets;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;

import okio.BufferedSource;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Objects;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;

public class MyService extends Service {
    /**
     * UUID passed to createRfcommSocketToServiceRecord in connectDevice; the remote device must
     * offer a service under it.
     */
    private final static UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothSocket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Payload bytes of the latest received frame, 48 long from onCreate; after frameReady,
     * bufferPos is the payload length.
     */
    private byte[] frameBuffer;
    private int bufferPos;
    /**
     * Code byte written as the third byte of every outgoing frame and added into its checksum;
     * replyCode is the value the receiver requires in that position of an incoming frame.
     * sendFirmware swaps the pair for its first handshakes and restores 0x6a/0x68 afterwards.
     */
    int sendCode;
    int replyCode;
    /**
     * Data version from the latest parsed XML; unzipCityFile saves it as the stored cityVer only
     * after a complete unpack.
     */
    private int cityVer;
    private ServiceBroadcastReceiver receiver;
    /**
     * Download addresses from the latest parsed XML, null until a parse has found their tags.
     */
    private String appUrl;
    private String cityUrl;
    /**
     * Id returned by DownloadManager for the APK download started in downloadApk.
     */
    long downloadId;
    public static final int RESULT_OK = 0;
    /**
     * Set by the receiver thread when a frame passes its checksum and trailer, cleared by
     * sendFrame; volatile because one thread polls it while another writes it.
     */
    volatile boolean frameReady;

    public MyService() {
        sendCode = 0x6a;//0x6a为正常请求
        replyCode = 0x68;
    }

    /**
     * Nothing happens below Android Q without storage permission. When both data folders exist, an
     * update check runs once per installed versionCode: stored appVer_old 5 and installed 6 stores
     * 6 and checks, and the next start sees 6 and skips. If either folder is missing, the stored
     * cityVer is reset to 0 so the check treats any server cityVer above 0 as newer and downloads
     * the data again.
     */
    public int onStartCommand(Intent intent, int flag, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            File fileA = new File(this.getExternalFilesDir(null) + "/JinQiaoA");
            File fileB = new File(this.getExternalFilesDir(null) + "/JinQiaoB");
            if (fileA.exists() && fileB.exists()) {
                try {
                    int appVerNew = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
                    SharedPreferences settings = this.getSharedPreferences("Setting", MODE_PRIVATE);
                    //若版本更新，则检查一次更新
                    if (appVerNew > settings.getInt("appVer_old", 0)) {
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("appVer_old", appVerNew);
                        editor.apply();
                        this.startUpdate();
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                SharedPreferences settings = this.getSharedPreferences("Setting", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("cityVer", 0);
                editor.apply();
                this.startUpdate();
            }
        }
        return super.onStartCommand(intent, flag, startId);
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        super.onCreate();
        // The reply buffer is allocated before any receiver thread can write into it.
        this.frameBuffer = new byte[48];
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.receiver = new ServiceBroadcastReceiver(this, null);//创建广播接收器对象
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.renrerex.disconnect");
        filter.addAction("com.renrerex.connect");
        filter.addAction("com.renrerex.read");
        filter.addAction("com.renrerex.send");
        filter.addAction("com.renrerex.download");
        filter.addAction("com.renrerex.checkUpdate");
        filter.addAction("com.renrerex.goUpdate_apk");
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        this.registerReceiver(this.receiver, filter);//注册广播接收器
        // A fresh service has no socket, so a true value left in the static MainActivity.connected
        // is cleared and the change broadcast.
        if (MainActivity.connected) {
            MainActivity.connected = false;
            this.broadcastConnectState();
            this.showToast("蓝牙已断开");
        }
    }

    public void onDestroy() {
        super.onDestroy();
        // The receiver is removed before the streams are closed, so no further action reaches a
        // service whose link is being torn down.
        this.unregisterReceiver(this.receiver);
        this.disconnectDevice();
    }

    //固件升级
    public void sendFirmware(String data) {
        // Blocks the calling thread through a fixed exchange: two handshakes with swapped codes, a
        // 0x05 and a 0x03 command, the JinQiaoA file in 128-byte frames, the JinQiaoB file in
        // large frames, and a final 8-byte address record. Each step sends a frame, starts a
        // receiver and polls frameReady every millisecond, giving up after 2000 polls (10000 for
        // the 0x03 step). Any timeout, wrong reply or exception broadcasts progress -1. data names
        // the JinQiaoB file; its part before the last '/' names the JinQiaoA file.
        try {
            int count;
            byte[] buffer = new byte[1900];
            buffer[0] = 0x7F;
            buffer[1] = 0x49;
            this.sendCode = 0x68;
            this.replyCode = 0x6a;
            // sendFrame clears frameReady, so it must come before startReceiver, whose thread
            // resets bufferPos and parses until a frame completes.
            this.sendFrame(buffer, 2, false);

            this.startReceiver();
            count = 0;
            do {
                if (this.frameReady) {
                    break;
                }
                Thread.sleep(1);
                ++count;
                if (count == 2000) {
                    this.broadcastProgress(-1, "com.renrerex.downloadprogress");//通知ProgressBar错误
                    this.sendCode = 0x6a;
                    this.replyCode = 0x68;
                    this.showToast("错误_1");
                    return;
                }
            } while (true);
            // The first handshake reply must hold exactly 4 payload bytes starting with 0x52; the
            // other three are the address used below.
            if (this.frameBuffer[0] != 0x52 || this.bufferPos != 4) {
                this.broadcastProgress(-1, "com.renrerex.downloadprogress");
                this.sendCode = 0x6a;
                this.replyCode = 0x68;
                this.showToast("错误_1");
                return;
            }
            //取地址
            int address = ((this.frameBuffer[1] & 255) << 16) + ((this.frameBuffer[2] & 255) << 8) + (this.frameBuffer[3] & 255);
            int pos = address * 5;
            FileInputStream fileC = new FileInputStream(this.getExternalFilesDir(null) + "/JinQiaoC.bin");
            byte[] addrBuffer = new byte[8];
            // An address with no record in the file resets progress to 0, starts the config
            // download and ends the upload here.
            if (pos < fileC.available()) {
                fileC.skip(pos);
                fileC.read(addrBuffer, 0, 5);
            } else {
                fileC.close();
                this.broadcastProgress(0, "com.renrerex.downloadprogress");
                this.fetchConfig();
                return;
            }
            fileC.close();
            // addrBuffer becomes the 5 record bytes followed by the 3 address bytes; it goes out
            // as the last frame of the upload.
            addrBuffer[5] = this.frameBuffer[1];
            addrBuffer[6] = this.frameBuffer[2];
            addrBuffer[7] = this.frameBuffer[3];
            buffer[0] = 0x7F;
            buffer[1] = 0x42;
            this.sendFrame(buffer, 2, false);

            this.startReceiver();
            count = 0;
            do {
                if (this.frameReady) {
                    break;
                }
                Thread.sleep(1);
                ++count;
                if (count == 2000) {
                    this.broadcastProgress(-1, "com.renrerex.downloadprogress");
                    this.sendCode = 0x6a;
                    this.replyCode = 0x68;
                    this.showToast("错误_2");
                    return;
                }
            } while (true);
            // The second handshake reply has arrived, so the normal code pair is restored before
            // any later return.
            this.sendCode = 0x6a;
            this.replyCode = 0x68;
            if (this.frameBuffer[0] != 0x7F || this.frameBuffer[1] != 0x52) {
                this.broadcastProgress(-1, "com.renrerex.downloadprogress");
                return;
            }
            buffer[0] = 0x05;
            buffer[1] = 0x00;
            buffer[2] = 0x00;
            buffer[3] = 'Z';
            buffer[4] = (byte) 0xa5;
            this.sendFrame(buffer, 5, false);

            this.startReceiver();
            count = 0;
            do {
                if (this.frameReady) {
                    break;
                }
                Thread.sleep(1);
                ++count;
                if (count == 2000) {
                    this.broadcastProgress(-1, "com.renrerex.downloadprogress");
                    return;
                }
            } while (true);
            if (this.frameBuffer[0] != 0x05) {
                this.broadcastProgress(-1, "com.renrerex.downloadprogress");
                return;
            }
            // Still sent with length 5: buffer[3] and buffer[4] keep the 'Z' and 0xa5 of the
            // previous frame.
            buffer[0] = 0x03;
            buffer[1] = 0x00;
            buffer[2] = 0x00;
            this.sendFrame(buffer, 5, false);

            this.startReceiver();
            count = 0;
            do {
                if (this.frameReady) {
                    break;
                }
                Thread.sleep(1);
                ++count;
                if (count == 10000) {
                    this.broadcastProgress(-1, "com.renrerex.downloadprogress");
                    return;
                }
            } while (true);
            if (this.frameBuffer[0] != 0x03) {
                this.broadcastProgress(-1, "com.renrerex.downloadprogress");
                return;
            }
            int sizeA, sizeB, sizePerCent, sizeNum, lastProgress;
            buffer[0] = (byte) 0xA2;
            FileInputStream fileB = new FileInputStream(this.getExternalFilesDir(null) + "/JinQiaoB/" + data + ".bin");
            FileInputStream fileA = new FileInputStream(this.getExternalFilesDir(null) + "/JinQiaoA/" + data.substring(0, data.lastIndexOf("/")) + ".bin");
            sizeA = fileA.available();
            sizeB = fileB.available();
            // One percent of the combined size: 6000 + 4000 bytes gives 100, so progress rises by
            // one per 100 bytes sent. A combined size under 100 makes this 0, and the division
            // below then throws into the catch, reporting -1.
            sizePerCent = (sizeA + sizeB) / 100;
            sizeNum = 0;
            lastProgress = 0;
            //先发送JinQiaoA
            while ((count = fileA.read(buffer, 5, 0x80)) != -1) {
                buffer[1] = (byte) (sizeNum >> 8);
                buffer[2] = (byte) (sizeNum & 0xff);
                sizeNum += count;
                count += 5;
                this.sendFrame(buffer, count, false);

                this.startReceiver();
                //通知ProgressBar更新
                int progress = sizeNum / sizePerCent;
                if (progress > lastProgress) {
                    lastProgress = progress;
                    this.broadcastProgress(progress, "com.renrerex.downloadprogress");
                }

                int innerCount = 0;
                do {
                    if (this.frameReady) {//等待回复
                        break;
                    }
                    Thread.sleep(1);
                    ++innerCount;
                    if (innerCount == 2000) {
                        fileA.close();
                        fileB.close();
                        this.broadcastProgress(-1, "com.renrerex.downloadprogress");
                        return;
                    }
                } while (true);
                // Every chunk must be acknowledged with a payload starting 0x02, 0x54 before the
                // next one is read.
                if (this.frameBuffer[0] != 0x02 || this.frameBuffer[1] != 0x54) {
                    fileA.close();
                    fileB.close();
                    this.broadcastProgress(-1, "com.renrerex.downloadprogress");
                    return;
                }
                buffer[0] = (byte) 0x82;
            }
            fileA.close();
            //再发送JinQiaoB
            buffer[0] = (byte) fileB.read();
            int chunkSize = buffer.length - buffer.length % buffer[0];
            // Clears the flag left by the last JinQiaoA reply, so the loop waits for a new frame
            // from the device before sending each chunk, the first one included.
            this.frameReady = false;
            while ((count = fileB.read(buffer, 0, chunkSize)) != -1) {
                this.startReceiver();
                // Progress is computed before this chunk is counted, so it trails by one chunk.
                int progress = sizeNum / sizePerCent;
                if (progress > lastProgress) {
                    lastProgress = progress;
                    this.broadcastProgress(progress, "com.renrerex.downloadprogress");
                }
                sizeNum += count;
                int innerCount = 0;
                do {
                    if (this.frameReady) {//等待回复
                        break;
                    }
                    Thread.sleep(1);
                    ++innerCount;
                    if (innerCount == 2000) {
                        fileB.close();
                        this.broadcastProgress(-1, "com.renrerex.downloadprogress");
                        return;
                    }
                } while (true);
                // Chunks go out raw from index 0 with sizeBig, so sendFrame writes a two-byte
                // length.
                this.sendFrame(buffer, count, true);
            }
            fileB.close();

            // After the last chunk the device must send one more frame; only then is the address
            // record sent, and a reply to it within 2000 polls reports 100.
            this.startReceiver();
            count = 0;
            do {
                if (this.frameReady) {
                    this.sendFrame(addrBuffer, 8, true);

                    this.startReceiver();
                    int innerCount = 0;
                    do {
                        if (this.frameReady) {
                            this.broadcastProgress(100, "com.renrerex.downloadprogress");
                            return;
                        } else {
                            Thread.sleep(1);
                            ++innerCount;
                            if (innerCount == 2000) {
                                this.broadcastProgress(-1, "com.renrerex.downloadprogress");
                                return;
                            }
                        }
                    } while (true);
                }
                Thread.sleep(1);
                ++count;
            } while (count != 2000);
            this.broadcastProgress(-1, "com.renrerex.downloadprogress");
        } catch (Exception e) {
            this.broadcastProgress(-1, "com.renrerex.downloadprogress");//通知ProgressBar错误
        }
    }

    /**
     * socket.connect() blocks until the link is up or fails. Streams are cached only after a
     * successful connect; on any failure the socket is closed if one was created, all three fields
     * are nulled so later sendFrame calls fail inside their own catch, and the UI is told the link
     * is down.
     */
    public void connectDevice(String macAddress) {
        try {
            BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(macAddress);
            this.socket = device.createRfcommSocketToServiceRecord(sppUuid);
            this.socket.connect();
            this.inputStream = this.socket.getInputStream();
            this.outputStream = this.socket.getOutputStream();
            MainActivity.connected = true;
            this.broadcastConnectState();
            this.showToast("蓝牙连接成功");
        } catch (Exception e) {
            MainActivity.connected = false;
            try {
                this.socket.close();
            } catch (Exception ignored) {
            }
            this.inputStream = null;
            this.outputStream = null;
            this.socket = null;
            this.broadcastConnectState();
            this.showToast("蓝牙连接失败");
        }
    }

    public void disconnectDevice() {
        try {
            // Closing stops at the first exception, such as a null inputStream; finally nulls the
            // fields either way.
            this.inputStream.close();
            this.outputStream.close();
            this.socket.close();
        } catch (Exception e) {
        } finally {
            this.inputStream = null;
            this.outputStream = null;
            this.socket = null;
        }
    }

    /**
     * call.execute() blocks on the network, so startUpdate runs this on its own thread. Any
     * failure, including a missing body, only prints a stack trace and sends no broadcast.
     */
    public void checkUpdate() {
        try {
            OkHttpClient okHttpClient = new OkHttpClient();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url("https://print-updates.example/check.txt");
            Call call = okHttpClient.newCall(requestBuilder.build());
            ResponseBody responseBody = call.execute().body();
            Objects.requireNonNull(responseBody);
            BufferedSource source = responseBody.source();
            String responseText;
            try {
                //未指定编码时使用默认编码
                MediaType contentType = responseBody.contentType();
                Charset charset;
                // Charset comes from the Content-Type header, defaulting to UTF-8; a byte-order
                // mark at the start of the body overrides either.
                if (contentType == null || (charset = contentType.charset(Charsets.UTF_8)) == null) {
                    charset = Charsets.UTF_8;
                }
                responseText = source.readString(Util.readBomAsCharset(source, charset));
            } catch (Throwable t) {
                // Closes the source before rethrowing and keeps a close failure as a suppressed
                // exception, as try-with-resources would.
                try {
                    source.close();
                } catch (Throwable t2) {
                    t.addSuppressed(t2);
                }
                throw t;
            }
            source.close();
            this.parseVersionXml(responseText);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void parseVersionXml(String xmlString) {
        // Reads four tags anywhere in the document; an absent appVer stays 1, while absent
        // cityVer, appUrl or cityUrl keep values from an earlier parse. A newer app build is
        // announced with haveUpdate and the city check is skipped this round; otherwise a stored
        // cityVer of 3 against a parsed 4 starts the data download, and an equal or higher stored
        // value gives the up-to-date toast.
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            XmlPullParser pullParser = Xml.newPullParser();
            pullParser.setInput(new StringReader(xmlString));
            int eventType = pullParser.getEventType();
            int appVer = 1;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String tagName = pullParser.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    if ("appVer".equals(tagName)) {
                        appVer = Integer.parseInt(pullParser.nextText());
                    } else if ("appUrl".equals(tagName)) {
                        appUrl = pullParser.nextText();
                    } else if ("cityVer".equals(tagName)) {
                        cityVer = Integer.parseInt(pullParser.nextText());
                    } else if ("cityUrl".equals(tagName)) {
                        cityUrl = pullParser.nextText();
                    }
                }
                eventType = pullParser.next();
            }
            if (packageInfo.versionCode < appVer) {
                Intent intent = new Intent();
                intent.setAction("com.renrerex.haveUpdate");
                this.sendBroadcast(intent);
                return;
            }
            SharedPreferences settings = this.getSharedPreferences("Setting", MODE_PRIVATE);
            if (settings.getInt("cityVer", 0) < cityVer) {
                this.downloadCityFile();
            } else {
                this.showToast("已是最新");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void downloadCityFile() {
        // Shows the city progress dialog first, then fetches cityUrl asynchronously; the response
        // goes to CityDataDownloadCallback on an OkHttp thread.
        Intent intent = new Intent();
        intent.setAction("com.renrerex.CreateCityProgress");//通知更改ProgressDialog
        this.sendBroadcast(intent);

        OkHttpClient okHttpClient = new OkHttpClient();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.method("GET", null);
        requestBuilder.url(cityUrl);
        Call call = okHttpClient.newCall(requestBuilder.build());
        call.enqueue(new CityDataDownloadCallback(this));
    }

    final void fetchConfig() {
        // Same pattern for the config file, reached from sendFirmware when the device address has
        // no record; the response goes to BinDownloadCallback.
        Intent intent = new Intent();
        intent.setAction("com.renrerex.CreateIdProgress");//通知更改ProgressDialog
        this.sendBroadcast(intent);

        OkHttpClient okHttpClient = new OkHttpClient();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.method("GET", null);
        requestBuilder.url("https://print-updates.example/c.txt");
        Call call = okHttpClient.newCall(requestBuilder.build());
        call.enqueue(new BinDownloadCallback(this));
    }

    final void showToast(String string) {
        // The service shows nothing itself; the text travels in the broadcast under "str".
        Intent intent = new Intent();
        intent.putExtra("str", string);
        intent.setAction("com.renrerex.toast");
        this.sendBroadcast(intent);
    }

    //在新线程中逐字节解析一帧回复，完成后置frameReady
    final void startReceiver() {
        // Each call starts a new thread that reads one byte at a time until a frame passes all
        // checks or the stream throws. Frame: 0x46, 0xB9, replyCode, 0x00, length byte, length − 6
        // payload bytes, checksum high and low, 0x16; a length byte of 10 means 4 payload bytes.
        // On a mismatch the state returns to 0, or to 1 if the byte is 0x46, so a start byte met
        // inside noise is not lost.
        new Thread(() -> {
            try {
                // Reset again at the length byte, so a frame abandoned midway leaves no stale
                // payload count.
                this.bufferPos = 0;
                int state = 0;
                int data = 0;
                int dataLen = 0;
                while (!this.frameReady) {
                    int readData = this.inputStream.read();
                    switch (state) {
                        case 0://0x46
                            if (readData != 0x46) {
                                continue;
                            }
                            ++state;
                            continue;
                        case 1://0xb9
                            if (readData != 0xb9) {
                                if (readData != 0x46) {
                                    state = 0;
                                }
                                continue;
                            }
                            ++state;
                            continue;
                        case 2://0x68或0x6a
                            if (readData == this.replyCode) {
                                ++state;
                                continue;
                            }
                            if (readData == 0x46) {
                                state = 1;
                            } else {
                                state = 0;
                            }
                            continue;
                        case 3://0x0
                            if (readData == 0x00) {
                                ++state;
                                continue;
                            }
                            if (readData == 0x46) {
                                state = 1;
                            } else {
                                state = 0;
                            }
                            continue;
                        case 4://data length
                            // The checksum starts from replyCode plus the length byte and adds
                            // each payload byte, mirroring sendFrame: code 0x68, length 10 and
                            // payload 52 00 01 02 give 104 + 10 + 82 + 0 + 1 + 2 = 199, so 0x00
                            // then 0xC7 are expected.
                            data = this.replyCode + readData;
                            dataLen = readData - 6;
                            this.bufferPos = 0;
                            ++state;
                            continue;
                        case 5://data
                            data += readData;
                            // A payload over 48 bytes overflows frameBuffer; the exception ends
                            // the thread through the catch with frameReady still false, so the
                            // polling caller times out.
                            this.frameBuffer[this.bufferPos++] = (byte) (readData & 0xff);
                            if (this.bufferPos == dataLen) {
                                ++state;
                            }
                            continue;
                        case 6://check sum hight
                            if (readData == data >> 8) {
                                ++state;
                                continue;
                            }
                            if (readData == 0x46) {
                                state = 1;
                            } else {
                                state = 0;
                            }
                            continue;
                        case 7://check sum low
                            if (readData == (data & 0xff)) {
                                ++state;
                                continue;
                            }
                            if (readData == 0x46) {
                                state = 1;
                            } else {
                                state = 0;
                            }
                            continue;
                        case 8://0x16
                            if (readData == 0x16) {
                                // Only the trailer byte publishes the frame, after frameBuffer and
                                // bufferPos are final.
                                this.frameReady = true;
                            } else if (readData == 0x46) {
                                state = 1;
                            } else {
                                state = 0;
                            }
                            continue;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Deletes children depth-first, then the directory itself, ignoring each delete result.
     * listFiles gives null for a non-directory or unreadable path, which makes requireNonNull
     * throw.
     */
    final void deleteRecursive(File fileOrDirectory) {
        for (File child : Objects.requireNonNull(fileOrDirectory.listFiles())) {
            if (child.isFile()) {
                child.delete();
            } else if (child.isDirectory()) {
                this.deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Writes 0x46, 0xB9, sendCode, 0x00, the length (two bytes with sizeBig), the data, a 16-bit
     * checksum and 0x16. The length field is data length + 6, or + 7 with sizeBig. The checksum
     * adds the length bytes, sendCode and data bytes: {0x7F, 0x49} with code 0x68 gives 8 + 104 +
     * 127 + 73 = 312, sent as 0x01, 0x38. Write failures are only printed.
     */
    final void sendFrame(byte[] data, int length, boolean sizeBig) {
        try {
            this.outputStream.write(0x46);
            this.outputStream.write(0xb9);
            this.outputStream.write(this.sendCode);
            this.outputStream.write(0x00);
            int frameLength = length + (sizeBig ? 7 : 6);
            int sum = 0;
            if (sizeBig) {
                sum = frameLength >> 8;
                this.outputStream.write(sum);
            }
            sum += frameLength & 0xff;
            this.outputStream.write(frameLength & 0xff);
            //循环计算校验和
            sum += this.sendCode;
            for (int i = 0; i < length; ++i) {
                sum += data[i] & 0xff;
                this.outputStream.write(data[i]);
            }
            // write(int) keeps only the low 8 bits, so just the low 16 bits of sum are sent.
            this.outputStream.write(sum >> 8);//check sum hight
            this.outputStream.write(sum & 0xff);//check sum low
            this.outputStream.write(0x16);
            this.outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sent or not, the frame has no reply yet; an earlier reply must not count for it.
        this.frameReady = false;
    }

    final void startUpdate() {
        // checkUpdate does blocking network I/O, so it always runs on a new thread.
        new Thread(this::checkUpdate).start();
    }

    final void broadcastConnectState() {
        Intent intent = new Intent();
        intent.setAction("com.renrerex.connectState");
        this.sendBroadcast(intent);
    }

    final void broadcastProgress(int progress, String action) {
        Intent intent = new Intent();
        // The value goes under the extra key "precent"; sendFirmware uses -1 for failure, 100 for
        // success and 0 when it switches to the config download.
        intent.putExtra("precent", progress);
        intent.setAction(action);
        this.sendBroadcast(intent);
    }

    //通过DownloadManager下载新版本apk
    static void downloadApk(MyService service) {
        File file = new File(service.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/jinqiao.apk");
        // Any earlier file at the fixed destination is removed before a new download to the same
        // name is enqueued.
        if (file.exists()) {
            file.delete();
        }
        DownloadManager downloadManager = (DownloadManager) service.getSystemService(DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(service.appUrl);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setDestinationInExternalFilesDir(service, Environment.DIRECTORY_DOWNLOADS, "jinqiao.apk");
        request.setDescription("新版本下载中...");
        request.setTitle("版本更新");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setMimeType("application/vnd.android.package-archive");
        request.setVisibleInDownloadsUi(true);
        try {
            // If the system service is missing, requireNonNull throws and only a stack trace
            // results; no id is stored.
            Objects.requireNonNull(downloadManager);
            service.downloadId = downloadManager.enqueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //解压zip文件到targetDir，成功后保存cityVer
    static boolean unzipCityFile(MyService service, File zipFile, String targetDir) {
        ZipFile zip;
        try {
            // Entry names are decoded as GBK. Any IOException while opening or extracting returns
            // false without saving cityVer, and the zip is closed in finally either way; files
            // written before the failure stay on disk.
            zip = new ZipFile(zipFile, "GBK");
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        Enumeration<ZipEntry> entries = zip.getEntries();
        byte[] buffer = new byte[1024];
        try {
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // A directory entry is created only after its canonical path is confirmed inside
                // targetDir; mkdir makes a single level.
                if (entry.isDirectory()) {
                    String dirPath = new File(targetDir, entry.getName()).getPath();
                    File dir = new File(dirPath);
                    if (!isInsideDir(new File(targetDir), dir)) {
                        throw new IOException("Invalid zip entry: " + entry.getName());
                    }
                    dir.mkdir();
                    continue;
                }
                // File entries split on '/' and get their missing parent folders, then the output
                // path must still resolve inside targetDir or the whole unpack fails.
                String name = entry.getName();
                String[] parts = name.split("/");
                File parent = new File(targetDir);
                File outFile;
                if (parts.length > 1) {
                    for (int i = 0; i < parts.length - 1; i++) {
                        parent = new File(parent, parts[i]);
                    }
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }
                    outFile = new File(parent, parts[parts.length - 1]);
                } else {
                    outFile = new File(parent, name);
                }
                if (!isInsideDir(new File(targetDir), outFile)) {
                    throw new IOException("Invalid zip entry: " + name);
                }
                // Both streams close after each entry; the 1 KB buffer is reused across entries.
                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(outFile));
                     InputStream in = new BufferedInputStream(zip.getInputStream(entry))) {
                    int read;
                    while ((read = in.read(buffer, 0, 1024)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            ZipFile.closeQuietly(zip);
        }
        // Reached only when every entry was extracted, so the stored cityVer matches the data just
        // unpacked and the next check sees nothing newer.
        SharedPreferences.Editor editor = service.getSharedPreferences("Setting", MODE_PRIVATE).edit();
        editor.putInt("cityVer", service.cityVer);
        editor.apply();
        return true;
    }

    private static boolean isInsideDir(File baseDir, File target) throws IOException {
        // Canonical paths resolve '..' and links before comparing. The separator is appended so a
        // sibling sharing a prefix is rejected: base /data/city against /data/citytwo fails, while
        // /data/city/a.bin passes.
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }

}
