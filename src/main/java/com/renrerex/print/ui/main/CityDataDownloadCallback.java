/*
 * Downloads the city data zip into the app's external Downloads folder, with the same progress
 * broadcasts as the firmware download. It then replaces the JinQiaoA and JinQiaoB directories
 * under the external files root with the zip's contents. After a good unzip it calls fetchConfig
 * if JinQiaoC.bin is not there yet, and otherwise reports success. The zip is deleted after either
 * unzip outcome.
 */
package com.renrerex.print.ui.main;

import android.os.Environment;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

// 下载城市数据回调
class CityDataDownloadCallback implements Callback {
    final MyService service;

    CityDataDownloadCallback(MyService service) {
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
        // This gives one progress step per roughly 1% of the body when reads fill the 1024-byte
        // buffer. A body smaller than 102400 bytes, or one of unknown length, yields 0, and then
        // only the final 101 is broadcast.
        long length = Objects.requireNonNull(response.body()).contentLength() / 102400;
        File output = new File(service.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/CityData.zip");
        FileOutputStream fos = new FileOutputStream(output);
        try {
            byte[] buf = new byte[1024];
            int progress = 0;
            while (true) {
                long counter = 0;
                int len;
                while ((len = is.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                    // Because of the pre-increment, the first compare sees 1, so a length of 0
                    // never matches.
                    if (++counter == length) {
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
        } catch (IOException e) {
            // A broken download leaves no partial zip behind.
            output.delete();
            throw e;
        } finally {
            fos.close();
            is.close();
        }
        // The old directories are removed before the unzip, so files that are absent from the new
        // archive do not stay beside the new ones.
        File JinQiaoA = new File(service.getExternalFilesDir(null) + "/JinQiaoA");
        if (JinQiaoA.exists()) {
            service.deleteRecursive(JinQiaoA);
        }
        File JinQiaoB = new File(service.getExternalFilesDir(null) + "/JinQiaoB");
        if (JinQiaoB.exists()) {
            service.deleteRecursive(JinQiaoB);
        }
        // The zip is extracted into the external files root itself, the same place where JinQiaoA,
        // JinQiaoB and JinQiaoC.bin are looked up.
        if (MyService.unzipCityFile(service, output, Objects.requireNonNull(service.getExternalFilesDir(null)).toString())) {
            File fileC = new File(service.getExternalFilesDir(null) + "/JinQiaoC.bin");
            if (!fileC.exists()) {
                service.fetchConfig();
            } else {
                service.showToast("更新成功");
            }
        } else {
            service.showToast("更新失败");
        }
        // This line runs after both a good and a failed unzip. An IOException during the copy
        // never gets here, because it is rethrown above.
        output.delete();
    }

}
