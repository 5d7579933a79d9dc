package com.tencent.imsdk.v2;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for a received voice message. The server's copy of the sound is a local file.
 */
public class V2TIMSoundElem extends V2TIMElem {

    private final String uuid;
    private final String serverPath;

    public V2TIMSoundElem(String uuid, String serverPath) {
        this.uuid = uuid;
        this.serverPath = serverPath;
    }

    public String getUUID() {
        return uuid;
    }

    public void downloadSound(String path, V2TIMDownloadCallback callback) {
        try {
            // Copies a local file and calls back before returning, where the SDK downloads from
            // its server.
            Files.copy(new File(serverPath).toPath(), new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            callback.onError(-1, e.toString());
            return;
        }
        callback.onSuccess();
    }
}
