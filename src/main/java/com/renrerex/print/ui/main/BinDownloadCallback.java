/*
 * Streams a firmware download from an HTTP response into JinQiaoC.bin in the app's external files
 * directory. While copying it broadcasts progress steps, and it sends a final 101 once the stream
 * ends. A failed request and a finished write each end with a toast from the service.
 */
package com.renrerex.print.ui.main;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

// 下载固件回调
class BinDownloadCallback implements Callback {
    final MyService service;

    BinDownloadCallback(MyService service) {
        this.service = service;
    }

    // 请求失败处理
    @Override
    public void onFailure(Call call, IOException e) {
        service.showToast("更新失败");
    }

    // 请求成功处理
    @Override
    public void onResponse(Call call, Response response) throws IOException {
        InputStream is = Objects.requireNonNull(response.body()).source().inputStream();
        // This gives about one progress step per hundredth of the body, since the divisor is 100
        // reads of 1024 bytes. For example, a 2,048,000-byte body gives 20, so a step is broadcast
        // after every 20 reads. A body under 102400 bytes, or one of unknown length (-1), gives 0,
        // which the counter never reaches, so only the final 101 is sent.
        long length = Objects.requireNonNull(response.body()).contentLength() / 102400;
        File file = new File(service.getExternalFilesDir(null) + "/JinQiaoC.bin");
        FileOutputStream fos = new FileOutputStream(file);
        try {
            byte[] buf = new byte[1024];
            int progress = 0;
            // The inner loop exits either after a step or at end of stream. The counter restarts
            // on each pass, and a len of -1 tells the outer loop the copy is done.
            while (true) {
                long counter = 0;
                int len;
                while ((len = is.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                    counter++;
                    if (counter == length) {
                        service.broadcastProgress(++progress, "com.renrerex.Update_pdProgress");
                        break;
                    }
                }
                if (len == -1) {
                    break;
                }
            }

            service.broadcastProgress(101, "com.renrerex.Update_pdProgress");
            fos.flush();
        } finally {
            // Both streams close even if a read or write throws. The exception then leaves
            // onResponse without the success toast.
            fos.close();
            is.close();
        }
        service.showToast("更新成功");
    }
}
