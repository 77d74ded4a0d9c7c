/*
 * Stores cloud sync data as JSON files in a "cloud" folder under the app cache directory. The
 * constructor builds a Moshi adapter for APICloudSyncData and deletes plain files there whose
 * modification time is more than 30 days old. saveCloudData writes one file per user, slot and
 * data uid, and never overwrites an existing file.
 */
package com.zalberio.completetrainerapps.cloudsync;

import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.api.data.APICloudSyncData;
import com.zalberio.completetrainerapps.api.data.APIUser;

import java.io.File;

import unnamed.CloudSyncProvider;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import unnamed.MessageLogger;

public class APICloudSyncProvider extends CloudSyncProvider {
    public final JsonAdapter syncStore;

    public APICloudSyncProvider() {
        syncStore = new Moshi.Builder().build().adapter(APICloudSyncData.class);

        // Delete cached files older than 30 days.

        File cloudCacheDirFile = new File(getCloudCacheDir());

        File[] files = cloudCacheDirFile.listFiles();
        if (files != null) {
            // 1000*60*60*24 is 86,400,000, which fits in an int. Multiplying by 30L then gives
            // 2,592,000,000 as a long, which would overflow an int.
            long deleteTimestamp = System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 30L);

            for (int i = 0; i < files.length; i++) {
                if (!files[i].isDirectory()) {
                    long lastModified = files[i].lastModified();

                    // A lastModified of 0 means the time could not be read, so such files are kept
                    // rather than deleted.
                    if (lastModified > 0 && lastModified < deleteTimestamp) {
                        files[i].delete();
                    }
                }
            }
        }
    }

    public static String getCloudCacheDir() {
        return App.instance.getApplicationContext().getCacheDir() + "/cloud/";
    }

    public static String getCloudFilePath(APIUser apiUser, int slot, String filename) {
        // For example, user uid "u1", slot 2 and filename "abc" give "<cache>/cloud/u1-2-abc".
        return getCloudCacheDir() + apiUser.getUID() + "-" + slot + "-" + filename;
    }

    public final void saveCloudData(APIUser apiUser, APICloudSyncData cloudSyncData) {
        final String CLOUD_FILE_PATH = getCloudFilePath(apiUser, cloudSyncData.slot, cloudSyncData.uid);

        File cloudFile = new File(CLOUD_FILE_PATH);

        // An existing file is left as it is, so each path is written at most once.
        if (!cloudFile.exists()) {
            try (okio.BufferedSink sink = okio.Okio.buffer(okio.Okio.sink(cloudFile))) {

                syncStore.toJson(sink, cloudSyncData);

                sink.close();
            } catch(Exception e) {
                // Deletes any partly written file after a failure, so a later call finds no file
                // and writes it again.
                cloudFile.delete();
            }
        }
    }
}
