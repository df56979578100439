/*
 * Callbacks for starting and ending a recording; a successful end passes the file's path.
 */
package com.velrizo.gshare.listener;

public interface GShareRecordListener {
    void onStartRecordSuccess();

    void onStartRecordFailed(String strErrMsg);

    void onEndRecordSuccess(String strFilePath);

    void onEndRecordFailed(String strErrMsg);
}
