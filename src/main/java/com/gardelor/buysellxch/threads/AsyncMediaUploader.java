/*
 * Runs the uploads on the AsyncTask background thread, one photo at a time in the order given.
 * Each reply goes through publishProgress, so onProgressUpdate pulls out the media id and calls
 * the listener on the UI thread. onPostExecute then reports the end. Requests carry the same
 * device header as DataUpdater's and read replies with its readStream.
 */
package com.gardelor.buysellxch.threads;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.gardelor.buysellxch.R;
import com.gardelor.buysellxch.interfaces.IMediaUpload;
import com.gardelor.buysellxch.models.AdvertPhoto;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Uploads the photos of an advert that have a file path, one POST of the raw bytes each to
 * media/&lt;adid&gt;. The listener hears each upload and then the end, on the UI thread.
 */
public class AsyncMediaUploader extends AsyncTask<AdvertPhoto, String, Void> {

    private final Context ctx;
    private final IMediaUpload listener;
    private final long adid;
    /**
     * Opaque to this class; it is only passed back to the listener so the caller can tell its
     * uploads apart.
     */
    private final int tag;

    public AsyncMediaUploader(Context ctx, IMediaUpload listener, long adid, int tag) {
        // Only the application context is kept, so a running upload never holds on to an activity.
        this.ctx = ctx.getApplicationContext();
        this.listener = listener;
        this.adid = adid;
        this.tag = tag;
    }

    @Override
    protected Void doInBackground(AdvertPhoto... photos) {
        for (AdvertPhoto photo : photos) {
            // Null photos and photos without a file path publish nothing, so the listener may hear
            // fewer uploads than photos passed in.
            if (photo != null && photo.getFilePath() != null) {
                // Each photo gets exactly one progress call, so the listener hears the uploads in
                // the order the photos were passed.
                publishProgress(upload(new File(photo.getFilePath())));
            }
        }
        return null;
    }

    /**
     * Returns the server's reply, or "" when the photo could not be sent.
     */
    private String upload(File file) {
        HttpURLConnection conn = null;
        try {
            // The advert id ends the path: with adid 42 the request goes to the configured server
            // URL followed by "media/42".
            conn = (HttpURLConnection) new URL(ctx.getString(R.string.server_url) + "media/" + adid).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            conn.setRequestMethod("POST");
            DataUpdater.setDeviceHeader(ctx, conn);
            // The type comes from the file name: "photo.jpg" gives image/jpeg. A name it can't
            // place falls back to application/octet-stream.
            String mime = URLConnection.guessContentTypeFromName(file.getName());
            conn.setRequestProperty("Content-Type", mime == null ? "application/octet-stream" : mime);
            conn.setDoOutput(true);
            // Streaming with a fixed length sends the file without buffering it all in memory. The
            // bytes written must match file.length(), or the connection fails.
            conn.setFixedLengthStreamingMode((int) file.length());
            InputStream in = new FileInputStream(file);
            OutputStream out = conn.getOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.close();
            int status = conn.getResponseCode();
            Log.i("SVS", "Uploaded " + file.getName() + " for ad " + adid + ": " + status);
            // On an error status the body is read from the error stream, so the server's error
            // reply still reaches the listener. A missing stream yields "".
            InputStream reply = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            return reply == null ? "" : DataUpdater.readStream(reply);
        } catch (IOException e) {
            Log.e("SVS", "unable to upload " + file + ": " + e);
            return "";
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    @Override
    protected void onProgressUpdate(String... replies) {
        // Stays -1 when the reply is empty, is not JSON, has no "response" object or has no
        // "mediaid" in it.
        long mediaid = -1;
        try {
            // Each publishProgress call passes a single reply, so replies[0] is the whole input.
            mediaid = new JSONObject(replies[0]).getJSONObject("response").optLong("mediaid", -1);
        } catch (Exception e) {
            Log.e("SVS", "no media id in " + replies[0]);
        }
        listener.onMediaUploadComplete(tag, mediaid, adid, replies[0]);
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs after every progress update has been delivered, so the listener gets this call
        // last, even when no photo was sent.
        listener.onMediaUploadAllComplete(tag, adid);
    }
}
