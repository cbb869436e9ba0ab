/*
 * The constructor starts a background thread that downloads the file at url and saves it in
 * files/scripts under the URL's last path segment. Only after the write succeeds does it record
 * url and version in the database, with 0 as the third value. download reads a URL fully into
 * memory, and BulkCabinetDownloader uses it too.
 */
package com.renbefen.icp.utils;

import android.content.Context;
import android.net.Uri;

import com.renbefen.icp.core.LocalDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

// Downloads the app's script into its files off the main thread, then records its version
public class ScriptUpdater
{
    public ScriptUpdater(final Context context, final String url, final String version) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] script = download(url);
                    File dir = new File(context.getFilesDir(), "scripts");
                    dir.mkdirs();
                    // The file name is the URL's last path segment, e.g. a URL ending in
                    // /s/main.js gives main.js, and an existing file of that name is overwritten.
                    FileOutputStream out = new FileOutputStream(new File(dir, Uri.parse(url).getLastPathSegment()));
                    out.write(script);
                    out.close();
                    new LocalDatabase(context).saveScript(url, version, 0);
                } catch (IOException ex) {
                    // not recorded: the next update tries again
                }
            }
        }).start();
    }

    static byte[] download(String url) throws IOException {
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns -1 at the end of the stream; it returns 0 only for an empty buffer, which
        // this is not.
        for (int n; (n = in.read(buffer)) > 0; ) {
            data.write(buffer, 0, n);
        }
        in.close();
        return data.toByteArray();
    }
}
