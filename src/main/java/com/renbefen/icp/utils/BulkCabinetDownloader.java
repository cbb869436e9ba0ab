/*
 * Constructing the object starts the work on a background thread. The zip is downloaded into
 * memory through ScriptUpdater.download and each entry is written under files/cabinet/<channelId>.
 * The request is then marked with status 3, and CHANNEL.DATA.CABINET.SYNC is broadcast with the
 * channel id. An IOException at any step leaves the request unmarked and sends no broadcast.
 */
package com.renbefen.icp.utils;

import android.content.Context;
import android.content.Intent;

import com.renbefen.icp.core.LocalDatabase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

// Downloads a channel's cabinet zip off the main thread and unpacks it into the channel's cabinet folder
public class BulkCabinetDownloader
{
    public BulkCabinetDownloader(final Context context, final long channelId, final long requestId, final String zipUrl) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File dir = new File(context.getFilesDir(), "cabinet/" + channelId);
                    // The whole archive is held in memory before any entry is unpacked.
                    ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(ScriptUpdater.download(zipUrl)));
                    byte[] buffer = new byte[8192];
                    for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                        File file = new File(dir, entry.getName());
                        if (entry.isDirectory()) {
                            // Directory entries only create folders and write no file.
                            file.mkdirs();
                            continue;
                        }
                        // Parent folders are created here because a file entry may come before its
                        // directory entry, or without one.
                        file.getParentFile().mkdirs();
                        FileOutputStream out = new FileOutputStream(file);
                        // read returns -1 at the end of the current entry, which ends this loop;
                        // getNextEntry then moves to the next entry.
                        for (int n; (n = zip.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                        out.close();
                    }
                    zip.close();
                    // The request is done
                    new LocalDatabase(context).setCabinetSyncStatus(channelId, requestId, 3);
                    Intent intent = new Intent();
                    intent.setAction("CHANNEL.DATA.CABINET.SYNC");
                    intent.putExtra("serverchannelid", channelId);
                    // serverchannelid lets receivers tell which channel's cabinet finished.
                    context.sendBroadcast(intent);
                } catch (IOException ex) {
                    // the request still waits
                }
            }
        }).start();
    }
}
