package com.renrerex.print.ui.main;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.renrerex.print.MainActivity;
import com.renrerex.print.R;
import com.renrerex.print.ui.loopView.LoopView;
import com.renrerex.print.ui.progressButton.DownLoadButton;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;

/**
 * Three-level picker. Top-level names are folders under JinQiaoA. Middle-level names come from
 * files in those folders, with the extension removed. Bottom-level names come from the matching
 * folders under JinQiaoB.
 */
public class Download_city extends AppCompatActivity {

    ArrayList topLevelNames, middleNames, bottomNames;
    DownLoadButton downloadButton;
    LoopView middleLoopView, bottomLoopView;
    int topSelected, middleSelected, bottomSelected;
    int  middleScrollPos, bottomScrollPos;
    DownloadProgressReceiver progressReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.al);
        Toolbar toolbar = findViewById(R.id.mc);
        toolbar.setNavigationOnClickListener(new DownloadCityFinishListener(this));

        progressReceiver = new DownloadProgressReceiver(this, null);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renrerex.downloadprogress");
        registerReceiver(progressReceiver, intentFilter);

        LoopView loopView1 = findViewById(R.id.fg);
        // list() returns null if the folder is missing, and requireNonNull then throws. Sorting
        // uses the Chinese collator for pinyin-style order.
        String[] list = new File(this.getExternalFilesDir(null) + "/JinQiaoA").list();
        Collator cmp = Collator.getInstance(Locale.CHINA);
        Arrays.sort(Objects.requireNonNull(list), cmp);
        topLevelNames = new ArrayList(list.length);
        Collections.addAll(topLevelNames, list);
        loopView1.setNotLoop();
        topSelected = 0;
        loopView1.setInitPosition(topSelected);
        loopView1.setTextSize(26);
        loopView1.setItems(topLevelNames);
        loopView1.setListener(index -> {
            topSelected = index;
            refreshMiddleList();

            // States 2 and 3 return to 0 whenever any selection changes, so the button offers a
            // new download for the new path.
            if (2 == downloadButton.getState() || 3 == downloadButton.getState()) {
                downloadButton.setState(0);
            }
        });

        middleLoopView = findViewById(R.id.fh);
        bottomLoopView = findViewById(R.id.fi);
        middleNames = new ArrayList();
        middleNames.add("口口口口口口0");
        middleLoopView.setNotLoop();
        middleLoopView.setTextSize(26);
        middleLoopView.setItems(middleNames);
        bottomNames = new ArrayList();
        bottomNames.add("口口口0");
        bottomLoopView.setNotLoop();
        bottomLoopView.setTextSize(24);
        bottomLoopView.setItems(bottomNames);
        // The scroll positions must be set before refreshMiddleList, because it reads
        // middleScrollPos to choose middleSelected.
        middleScrollPos = 0;
        bottomScrollPos = 0;
        refreshMiddleList();
        middleLoopView.setListener(index -> {
            middleScrollPos = index;
            middleSelected = middleScrollPos;
            refreshBottomList();

            if (2 == downloadButton.getState() || 3 == downloadButton.getState()) {
                downloadButton.setState(0);
            }
        });
        bottomLoopView.setListener(index -> {
            bottomScrollPos = index;
            bottomSelected = bottomScrollPos;

            if (2 == downloadButton.getState() || 3 == downloadButton.getState()) {
                downloadButton.setState(0);
            }
        });

        // downloadButton is assigned after the listeners that use it are attached. This works
        // because those listeners only run on later scroll events.
        downloadButton = findViewById(R.id.dj);
        downloadButton.setClickHandler(new DownloadCityHolder(this));
    }

    public void onDownloadButtonClick(View view, int currentStateInt) {
        // Downloads are refused unless a printer connection exists.
        if (!MainActivity.connected) {
            Toast.makeText(getApplicationContext(), "蓝牙未连接", Toast.LENGTH_SHORT).show();
            return;
        }

        // An empty bottom list has nothing to send.
        if (currentStateInt == 0 && !bottomNames.isEmpty()) {

            Intent fileName = new Intent();
            // The path sent is top/middle/bottom, using the names without extensions.
            fileName.putExtra("filename", topLevelNames.get(topSelected) + "/" + middleNames.get(middleSelected) + "/" + bottomNames.get(bottomSelected));
            fileName.setAction("com.renrerex.download");
            sendBroadcast(fileName);
            // State 1 is shown while a download is in progress. Clicks in state 1 do nothing.
            downloadButton.setState(1);
        } else if (currentStateInt == 2 || currentStateInt == 3) {

            downloadButton.setState(0);
        }
    }

    private void refreshMiddleList() {
        String[] list = new File(this.getExternalFilesDir(null) + "/JinQiaoA/" + topLevelNames.get(topSelected)).list();
        Collator cmp = Collator.getInstance(Locale.CHINA);
        Arrays.sort(Objects.requireNonNull(list), cmp);
        middleNames.clear();
        for (String s : list) {
            // A name without a dot is kept whole.
            int index = s.indexOf(".");
            middleNames.add(index < 0 ? s : s.substring(0, index));
        }
        middleLoopView.setItems(middleNames);
        // This keeps the previous position when it is still in range, and otherwise wraps it. For
        // example, a position of 7 in a 5-item list becomes 2. An empty list selects 0.
        middleSelected = middleScrollPos <= middleNames.size() - 1 ? middleScrollPos : middleScrollPos % Math.max(1, middleNames.size());
        refreshBottomList();
    }

    private void refreshBottomList() {
        // The bottom list is read from JinQiaoB, using the same top/middle path as in JinQiaoA.
        // An empty middle list has no folder, so the bottom list is empty too.
        String[] list = middleNames.isEmpty() ? new String[0] : new File(this.getExternalFilesDir(null) + "/JinQiaoB/" + topLevelNames.get(topSelected) + "/" + middleNames.get(middleSelected)).list();
        Collator cmp = Collator.getInstance(Locale.CHINA);
        Arrays.sort(Objects.requireNonNull(list), cmp);

        bottomNames.clear();
        for (String s : list) {
            int index = s.indexOf(".");
            bottomNames.add(index < 0 ? s : s.substring(0, index));
        }
        bottomLoopView.setItems(bottomNames);
        // Same wrap rule as the middle list. For example, a position of 4 in a 3-item list becomes
        // 1.
        bottomSelected = bottomScrollPos <= bottomNames.size() - 1 ? bottomScrollPos : bottomScrollPos % Math.max(1, bottomNames.size());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(progressReceiver);
    }
}
