/*
 * The download and the decode run on the AsyncTask background thread. onPostExecute runs on the UI
 * thread and compares the position given at construction with the holder's current position, which
 * the adapter changes when it reuses the row. A failed download leaves no file behind and sets no
 * image.
 */
package com.gardelor.buysellxch.threads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.gardelor.buysellxch.helpers.Helper;
import com.gardelor.buysellxch.models.TagHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a list row's thumbnail from the same file cache as AsyncImageDownloader (the MD5 of the
 * URL in Helper.getStoragePath), downloading it first when the file is missing. The bitmap is set
 * only if the recycled row still shows the position it was started for.
 */
public class AsyncThumbnailImageLoader extends AsyncTask<String, Void, Bitmap> {

    private TagHolder holder;
    private int position;
    private Context ctx;

    public AsyncThumbnailImageLoader(TagHolder holder, int position) {
        this.holder = holder;
        this.position = position;
        // Only the application context is kept, so the task does not hold an activity alive while
        // it runs. It is taken from the image view, so holder.adImage must already be set.
        this.ctx = holder.adImage.getContext().getApplicationContext();
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        String source = params[0];
        // A null or empty URL returns null, and onPostExecute then leaves whatever image the row
        // already shows.
        if (source == null || source.length() == 0)
            return null;
        // The file name depends only on the URL, so every row and loader using the same URL shares
        // one cached file.
        File file = new File(Helper.getStoragePath(ctx), Helper.md5(source));
        try {
            // A file that already exists is trusted as complete and decoded without any network
            // access.
            if (!file.exists()) {
                HttpURLConnection conn = (HttpURLConnection) new URL(source).openConnection();
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                InputStream is = conn.getInputStream();
                OutputStream os = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int read;
                while ((read = is.read(buffer)) != -1) {
                    os.write(buffer, 0, read);
                }
                os.close();
                is.close();
            }
        } catch (Exception ex) {
            Log.i("SVS", "thumbnail download failed " + source);
            // The partial file is removed so the next attempt downloads again instead of decoding
            // a truncated image.
            file.delete();
            return null;
        }
        // decodeFile returns null for a file it cannot read as an image, and then no bitmap is
        // set.
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        // If the row has been scrolled and reused for another position, the bitmap is dropped so
        // it never lands in the wrong row.
        if (bitmap != null && holder.position == position) {
            holder.adImage.setImageBitmap(bitmap);
        }
    }
}
