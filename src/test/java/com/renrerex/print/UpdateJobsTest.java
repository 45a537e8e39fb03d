/*
 * Robolectric tests of the app's update check against a local UpdateServer. setUp resets AppHost,
 * takes the external files folder and the "Setting" preferences, and starts the server; each test
 * then serves a check.txt (and any data files), seeds folders and versions, starts MainActivity
 * through AppHost, and waits for the resulting toast or dialog. The assertions read back the
 * unpacked files, the stored cityVer and Robolectric's record of dialogs, downloads and started
 * activities. The server is stopped in tearDown, so every test has its own running instance.
 */
package com.renrerex.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
    /**
     * The appUrl put into every check.txt; newerAppIsDownloadedAndInstalled asserts that the
     * queued download request points at exactly this string.
     */
    static final String APP_URL = "https://print-updates.example/app.apk";

    Context app;
    File files;
    SharedPreferences settings;
    /**
     * JUnit builds a new instance per test, so each test gets a fresh server that setUp starts and
     * tearDown stops.
     */
    UpdateServer server = new UpdateServer();

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        app = RuntimeEnvironment.getApplication();
        // Root of the data the update writes: installed() and the assertions use JinQiaoA,
        // JinQiaoB and JinQiaoC.bin directly under it.
        files = app.getExternalFilesDir(null);
        settings = app.getSharedPreferences("Setting", Context.MODE_PRIVATE);
        server.start();
    }

    @After
    public void tearDown() throws IOException {
        server.stop();
    }

    /**
     * Serves the XML that the check reads; for example serveCheck(1, 3, url) offers appVer 1 and
     * cityVer 3. cityUrl is a parameter so a test can point it at a port with nothing listening.
     */
    void serveCheck(int appVer, int cityVer, String cityUrl) {
        server.serve("/check.txt", ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update><appVer>" + appVer
                + "</appVer><appUrl>" + APP_URL + "</appUrl><cityVer>" + cityVer + "</cityVer><cityUrl>" + cityUrl
                + "</cityUrl></update>").getBytes(StandardCharsets.UTF_8));
    }

    /** The data folders are there and this version's first check was done: MyService starts quietly. */
    void installed(int cityVer) {
        new File(files, "JinQiaoA").mkdirs();
        new File(files, "JinQiaoB").mkdirs();
        // With both folders present and cityVer stored, each test compares this stored cityVer
        // with the served one: equal values give the up-to-date toast, a higher served value
        // starts a city update.
        settings.edit().putInt("appVer_old", 1).putInt("cityVer", cityVer).apply();
    }

    /** A zip with GBK names, as the update server ships the city data; null content is a folder. */
    static byte[] zip(String... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Entry names are written in GBK, so the Chinese folder names reach the app as GBK bytes,
        // while file contents stay UTF-8 for read() to compare.
        try (ZipOutputStream out = new ZipOutputStream(bytes, Charset.forName("GBK"))) {
            // Arguments come in name/content pairs, so their count must be even. A null content
            // writes no bytes, and names ending in "/" stand for folders.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                if (namesAndContents[i + 1] != null) {
                    out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                }
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Starts the check by clicking menu item R.id.my through the activity's shadow, so the test
     * does not depend on the automatic check at start.
     */
    static void checkFromMenu(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.my);
    }

    @Test
    public void upToDateSaysSo() throws Exception {
        installed(2);
        // The served cityVer 2 equals the installed one, so no download happens and only the
        // up-to-date toast is expected.
        serveCheck(1, 2, "https://print-updates.example/city.zip");
        checkFromMenu(AppHost.start());
        BluetoothJobsTest.waitForToast("已是最新");
    }

    @Test
    public void firstRunFetchesCityDataAndIdData() throws Exception {
        // The old JinQiaoA is there but JinQiaoB is missing, so MyService checks by itself.
        new File(files, "JinQiaoA/旧").mkdirs();
        serveCheck(1, 3, "https://print-updates.example/city.zip");
        // Both trees come in one zip. The update also fetches /c.txt, whose bytes the assertions
        // below expect in JinQiaoC.bin.
        server.serve("/city.zip", zip("JinQiaoA/", null, "JinQiaoA/广东/", null, "JinQiaoA/广东/深圳.bin", "a-data",
                "JinQiaoB/", null, "JinQiaoB/广东/深圳/", null, "JinQiaoB/广东/深圳/南山.bin", "b-data"));
        server.serve("/c.txt", "c-data".getBytes(StandardCharsets.UTF_8));
        AppHost.start();
        BluetoothJobsTest.waitForToast("更新成功");

        assertEquals("a-data", read(new File(files, "JinQiaoA/广东/深圳.bin")));
        assertEquals("b-data", read(new File(files, "JinQiaoB/广东/深圳/南山.bin")));
        // The old subfolder is gone, so JinQiaoA is replaced by the zip's tree rather than merged
        // with it.
        assertFalse(new File(files, "JinQiaoA/旧").exists());
        assertEquals("c-data", read(new File(files, "JinQiaoC.bin")));
        assertEquals(3, settings.getInt("cityVer", 0));
        // Two progress dialogs are expected over the whole update, and every one of them must be
        // closed by the time the success toast shows.
        int progressDialogs = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                progressDialogs++;
                assertFalse(dialog.isShowing());
            }
        }
        assertEquals(2, progressDialogs);
    }

    @Test
    public void entryOutsideTheDataFolderFailsTheUpdate() throws Exception {
        installed(1);
        serveCheck(1, 3, "https://print-updates.example/city.zip");
        // This entry would land beside the files folder. The update must refuse it, create nothing
        // there and keep cityVer at 1.
        server.serve("/city.zip", zip("../escaped.bin", "x"));
        checkFromMenu(AppHost.start());
        BluetoothJobsTest.waitForToast("更新失败");
        assertFalse(new File(files.getParentFile(), "escaped.bin").exists());
        assertEquals(1, settings.getInt("cityVer", 0));
    }

    @Test
    public void failedDownloadFailsTheUpdate() throws Exception {
        installed(1);
        // Nothing listens on that port: the download itself fails.
        serveCheck(1, 3, "https://print-updates.example:8443/city.zip");
        checkFromMenu(AppHost.start());
        BluetoothJobsTest.waitForToast("更新失败");
        assertEquals(1, settings.getInt("cityVer", 0));
    }

    @Test
    public void newerAppIsDownloadedAndInstalled() throws Exception {
        installed(5);
        serveCheck(2, 5, "https://print-updates.example/city.zip");
        checkFromMenu(AppHost.start());
        // The dialog shows up only after the check finishes, so the test polls until the latest
        // dialog is an AlertDialog.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor queued = downloads.query(new DownloadManager.Query());
        assertTrue(queued.moveToFirst());
        long id = queued.getLong(queued.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        assertNotNull(request);
        assertEquals(APP_URL, shadowOf(request).getUri().toString());
        File apk = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "jinqiao.apk");
        assertEquals(apk.getPath(), shadowOf(request).getDestination().getPath());

        // Robolectric's DownloadManager fetches nothing, so the test writes the expected file
        // itself and allows package installs before it sends the completion broadcast with the
        // queued id.
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        AppHost.idle();
        // The finished download must start an ACTION_VIEW for the apk MIME type on a content URI
        // from the app's provider, with read permission granted. Reading that URI returns the
        // three bytes written above.
        Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("content", installer.getData().getScheme());
        assertEquals("com.android.app.appupdate.provider", installer.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(new byte[]{1, 2, 3}, readAll(installer));
        // After the app update, cityVer reads 0 instead of the installed 5. The -1 default shows
        // that the key was stored, not missing.
        assertEquals(0, settings.getInt("cityVer", -1));
    }

    static byte[] readAll(Intent installer) throws IOException {
        return RuntimeEnvironment.getApplication().getContentResolver().openInputStream(installer.getData()).readAllBytes();
    }
}
