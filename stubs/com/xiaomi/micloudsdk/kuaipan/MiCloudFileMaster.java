/*
 * Stand-in for the maker's cloud SDK: runs a requestor's steps against the stand-in cloud.
 * Upload: request (FILE_EXISTED ends it), transfer of the bytes, commit. Download: request, then
 * the transfer into the given file, resumed from its length when asked, reporting (bytes so far,
 * total); an interrupt of the thread stops it with a KscException. The system property
 * "cloud.bytesPerSecond" paces transfers like a network.
 */
package com.xiaomi.micloudsdk.kuaipan;

import android.content.Context;

import cn.kuaipan.android.exception.KscException;
import cn.kuaipan.android.http.IKscTransferListener;
import cn.kuaipan.android.kss.KssMaster.IRemote;
import cn.kuaipan.android.kss.upload.KssUploadInfo;
import cn.kuaipan.android.kss.upload.UploadFileInfo;

import com.xiaomi.micloudsdk.exception.CloudServerException;
import com.xiaomi.micloudsdk.request.Request;
import com.xiaomi.micloudsdk.request.StandInCloud;
import com.xiaomi.opensdk.file.sdk.FileUploadRequestResult;

import miui.provider.Recordings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MiCloudFileMaster<T extends IRemote> {
    private final MiCloudRequestor<T> mRequestor;

    public MiCloudFileMaster(Context context, MiCloudRequestor<T> requestor) {
        mRequestor = requestor;
    }

    private String post(String url, HashMap<String, String> params, String data) throws CloudServerException {
        params.put("data", data);
        return Request.securePost(mRequestor.mAccount.name, mRequestor.mExtToken, url, params);
    }

    public void upload(File file, T item, IKscTransferListener listener)
            throws KscException, InterruptedException, CloudServerException {
        try {
            String sha1 = Recordings.getSha1(file);
            UploadFileInfo info = new UploadFileInfo(sha1, file.length());
            JSONObject kss = mRequestor.handleRequestUploadResultJson(new JSONObject(post(
                    mRequestor.getRequestUploadURL(item), mRequestor.getRequestUploadParams(item, info),
                    mRequestor.getRequestUploadPostString(item, info))), item);
            if ("FILE_EXISTED".equals(kss.optString("stat"))) {
                return;
            }
            File part;
            synchronized (StandInCloud.class) {
                part = StandInCloud.of(mRequestor.mAccount.name).blob(sha1 + ".part");
            }
            transfer(file, part, 0, listener, false);
            synchronized (StandInCloud.class) {
                part.renameTo(StandInCloud.of(mRequestor.mAccount.name).blob(sha1));
            }
            KssUploadInfo uploaded = new KssUploadInfo(new FileUploadRequestResult(kss.optString("requestId")),
                    new JSONObject().put("sha1", sha1).put("size", file.length()));
            JSONObject committed = mRequestor.handleCommitUploadResult(new JSONObject(post(
                    mRequestor.getCommitUploadURL(item, uploaded), mRequestor.getCommitUploadParams(item, uploaded),
                    mRequestor.getCommitUploadPostString(item, uploaded))), item);
            if (!"OK".equals(committed.optString("stat"))) {
                throw new KscException("Commit refused");
            }
        } catch (JSONException | IOException | NoSuchAlgorithmException e) {
            throw new KscException("Upload failed", e);
        }
    }

    public void download(T item, File dest, IKscTransferListener listener, boolean resume)
            throws KscException, InterruptedException, CloudServerException {
        try {
            JSONObject kss = mRequestor.handleRequestDownloadResultJson(new JSONObject(Request.secureGet(
                    mRequestor.mAccount.name, mRequestor.mExtToken, mRequestor.getRequestDownloadURL(item),
                    mRequestor.getRequestDownloadParams(item))), item);
            File blob;
            synchronized (StandInCloud.class) {
                blob = StandInCloud.of(mRequestor.mAccount.name).blob(kss.getString("sha1"));
            }
            dest.getParentFile().mkdirs();
            transfer(blob, dest, resume && dest.exists() ? dest.length() : 0, listener, true);
        } catch (JSONException | IOException e) {
            throw new KscException("Download failed", e);
        }
    }

    private static void transfer(File from, File to, long start, IKscTransferListener listener, boolean receiving)
            throws IOException, KscException {
        long bytesPerSecond = Long.getLong("cloud.bytesPerSecond", 0);
        long total = from.length();
        long done = start;
        byte[] buffer = new byte[bytesPerSecond > 0 ? (int) Math.max(1, bytesPerSecond / 10) : 8192];
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to, start > 0)) {
            in.skip(start);
            int n;
            while ((n = in.read(buffer)) > 0) {
                if (Thread.interrupted()) {
                    throw new KscException("Transfer interrupted");
                }
                out.write(buffer, 0, n);
                done += n;
                if (listener != null) {
                    if (receiving) {
                        listener.onDataReceived(done, total);
                    } else {
                        listener.onDataSended(done, total);
                    }
                }
                if (bytesPerSecond > 0) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        throw new KscException("Transfer interrupted");
                    }
                }
            }
        }
    }
}
