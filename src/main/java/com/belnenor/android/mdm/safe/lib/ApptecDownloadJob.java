/*
 * Describes one download as plain mutable fields: the source URL, target filename, checksum,
 * expected size and options, plus progress state. The int code groups each use their own numeric
 * range: status 0–4, type 101–105, finish action 200–204, destination 300–302. Code can tell them
 * apart by value, but the fields are plain ints and nothing checks what is stored.
 */
package com.belnenor.android.mdm.safe.lib;

import java.util.UUID;

public class ApptecDownloadJob {
    public static final int STATUS_DOWNLOAD_CREATED = 0;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_FINISHED = 2;
    public static final int STATUS_FAILED = 3;
    public static final int STATUS_ABORTED = 4;

    public static final int TYPE_APK_INHOUSE = 101;
    public static final int TYPE_APK_INHOUSE_MANDATORY = 102;
    public static final int TYPE_APPTEC_APK_UPDATE = 103;
    public static final int TYPE_APK = 104;
    public static final int TYPE_APK_CONTAINER_INHOUSE_MANDATORY = 105;

    public static final int ACTION_OPEN_FILE = 200;
    public static final int ACTION_PROMPT_INSTALL = 201;
    public static final int ACTION_FORCE_INSTALL = 202;
    public static final int ACTION_NOTHING = 203;
    public static final int ACTION_PROMPT_UNTIL_APP_IS_INSTALLED = 204;

    public static final int DESTINATION_PATH_DEFAULT = 300;
    public static final int DESTINATION_PATH_INTERNAL = 301;
    public static final int DESTINATION_PATH_EXTERNAL = 302;

    public String destinationPath = "";

    public String url;
    /**
     * Each new instance gets its own random UUID string, so callers never supply an id.
     */
    public String id = UUID.randomUUID().toString();
    public String filename;
    public String checksum;
    public int finishAction;
    public int status = STATUS_DOWNLOAD_CREATED;
    public int type;
    public int downloadAttempts = 0;
    public boolean abort = false;
    /**
     * Both start at -1 rather than 0, so an unknown size can be told apart from a real count of
     * zero.
     */
    public int donwloadSize = -1;
    public int bytesDownloaded = -1;
    public String[] options;
    public boolean wifiOnly = false;
    /**
     * Holds one of the DESTINATION_PATH_ codes, while destinationPath starts as an empty string.
     */
    public int destination = DESTINATION_PATH_DEFAULT;

    public int bytes;

    /**
     * Fields not passed in here keep their declared defaults.
     */
    public ApptecDownloadJob(String url, String filename, int type, int finishAction, int bytes, String checksum, String[] options) {
        this.url = url;
        this.filename = filename;
        this.checksum = checksum;
        this.type = type;
        this.finishAction = finishAction;
        this.status = STATUS_DOWNLOAD_CREATED;
        this.bytes = bytes;
        this.options = options;
    }
}
