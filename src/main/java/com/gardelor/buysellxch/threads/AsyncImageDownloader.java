package com.gardelor.buysellxch.threads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardelor.buysellxch.helpers.Helper;
import com.gardelor.buysellxch.models.Cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads one image into an ImageView from a file cache, downloading it first when the file is
 * missing. The view is held weakly so this task does not keep it alive.
 */
public class AsyncImageDownloader extends AsyncTask<String,Integer,Bitmap> {

    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap bitmap = null;
        source = params[0];
        if (source == null)
            return bitmap;

        // The MD5 of the URL is the cache file name, so one URL always maps to one file.
        String filename = Helper.md5(source);

        publishProgress(PROGRESS_LOADING);
        try {
            // The view may already be collected, and its context is needed for the storage path.
            if (imgView.get() == null) {
                publishProgress(PROGRESS_ERROR);
                return bitmap;
            }

            String foldername = Helper.getStoragePath(imgView.get().getContext());
            File file = new File(foldername, filename);
            if (file.exists()) {
                bitmap = fetchCachedBitmap(file);
            } else {
                // A URL marked in Cache.imageDownloadStatus is being downloaded by another task, so
                // it is not downloaded again, and the result is then null. The mark is dropped when
                // the download ends.
                if (Cache.imageDownloadStatus.get(source) == null || Cache.imageDownloadStatus.get(source) == false) {
                    bitmap = downloadAndCacheImage(source, foldername, filename);
                    Cache.imageDownloadStatus.put(source, false);
                }
            }
            publishProgress(PROGRESS_COMPLETE);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            publishProgress(PROGRESS_ERROR);
        }
        return bitmap;
    }

    private Bitmap downloadAndCacheImage(String source, String foldername, String filename) {

        // Mark the URL before any network work, so other tasks for the same URL skip the download
        // while this one runs.
        if (Cache.imageDownloadStatus.get(source) == null || Cache.imageDownloadStatus.get(source) == false) {
            Log.i("VIK", "SET TO TRUE " + source);
            Cache.imageDownloadStatus.put(source,true);
        }

        Bitmap bitmap = null;
        try {
            ConnectivityManager cm = (ConnectivityManager) imgView.get().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // With no active or no connected network, null is returned and no file is written.
            if (activeNetwork == null) {
                Log.i("VIK", "No Network");
                return null;
            } else if (!activeNetwork.isConnected()) {
                Log.i("VIK", "Active Network not connected to internet");
                return null;
            }
        } catch (NullPointerException ex) {
            return bitmap;
        }

        File file = new File(foldername + File.separator + filename);
        HttpURLConnection conn = null;
        try {

            Log.i("SVS", "need to download image file");

            //send a request to download the image

            URL imageUrl = new URL(source);
            conn = (HttpURLConnection) imageUrl.openConnection();
            // A timeout throws an exception that is caught below, giving a null bitmap.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            InputStream is = conn.getInputStream();
            try {
                // A failure here is ignored; FileOutputStream creates or truncates the file
                // anyway.
                file.createNewFile();
            } catch (IOException e) { }
            OutputStream os = new FileOutputStream(file);
            try {
                copyOver(is, os);
            } finally {
                os.close();
                is.close();
            }



            //We have now successfully downloaded the image;
            // set the bitmap variable to the bitmap
            // so we can load it into the imageview - on post execute

            Log.i("SVS", "//We have now successfully downloaded the image;" );
            // Decode from the written file, so the downscaling in fetchCachedBitmap also applies
            // to fresh downloads.
            bitmap = fetchCachedBitmap(file);


        } catch (Exception ex) {
            ex.printStackTrace();
            // A download that broke off leaves no partial file to be taken for the image.
            file.delete();
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        return bitmap;
    }


    /**
     * Copies in 1 KB chunks until end of stream. A read or write error is thrown to the caller.
     */
    private void copyOver(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer, 0, buffer.length)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        // A view now tagged with another URL shows another ad, and keeps what it shows.
        if (imgView.get() != null && source != null && source.equals(imgView.get().getTag()))
            imgView.get().setImageBitmap(bitmap);
        scaleImage(imgView.get());

        Log.i("SVS", "Image onPostExecute ");
    }


    private int dpToPx(Context c, int dp) {
        float density = c.getApplicationContext()
                .getResources()
                .getDisplayMetrics()
                .density;
        return Math.round(dp * density);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }


    /**
     * The width is read here on the UI thread because doInBackground uses it as the decode target.
     */
    public AsyncImageDownloader(ImageView imgView) {
        this.imgView = new WeakReference<>(imgView);

        DisplayMetrics metrics = imgView.getContext().getResources().getDisplayMetrics();
        int widthPixel = metrics.widthPixels;

        if (imgView.getWidth() == 0) {
            // not laid out yet: measure it, capped at the screen width
            imgView.measure(0, 0);
            // For example, a measured 1200 px on a 1080 px wide screen gives 1080.
            widthPixel = imgView.getMeasuredWidth() > widthPixel ? widthPixel : imgView.getMeasuredWidth();
            imgview_width = widthPixel;
        } else
            imgview_width = imgView.getWidth();

        Log.w("VIK", "AsyncImageDownloader " + imgview_width);
    }

    private final int PROGRESS_START = 0;
    private final int PROGRESS_LOADING = 1;
    private final int PROGRESS_COMPLETE = 2;
    private final int PROGRESS_ERROR = 3;

    private int imgview_width = 0;
    private final WeakReference<ImageView> imgView;
    private String source;

    /**
     * Decodes the file downsampled by a power of two, keeping both sides no smaller than
     * imgview_width. Returns null if the file cannot be opened.
     */
    private Bitmap fetchCachedBitmap(File f){
        Bitmap b = null;
        if (f != null) {
            //decode image size
            try {
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                // inJustDecodeBounds reads only outWidth and outHeight and allocates no pixels.
                InputStream in = new FileInputStream(f);
                BitmapFactory.decodeStream(in, null, o);
                in.close();
                //target size is the width of the image view
                int REQUIRED_SIZE = imgview_width;

                int width_tmp = o.outWidth,height_tmp = o.outHeight;
                int scale = 1;
                while (true) {
                    // For example, a 4000x3000 image and a width of 720 give 2000x1500 (scale 2),
                    // then 1000x750 (scale 4), then stop because 500 < 720.
                    // A width of 0 (view not measured yet) keeps the full size.
                    if (REQUIRED_SIZE <= 0 || width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
                        break;
                    }
                    width_tmp /= 2;
                    height_tmp /= 2;
                    scale *= 2;
                }
                Log.i("SVS", "scale is " + scale + " and imgwidth " + width_tmp);
                //decode with inSampleSize

                BitmapFactory.Options o2 = new BitmapFactory.Options();
                // inSampleSize keeps every scale-th pixel in each direction, so 4 decodes 1/16 of
                // the pixels.
                o2.inSampleSize = scale;
                o2.inPreferredConfig = Bitmap.Config.ARGB_8888;

                in = new FileInputStream(f);
                b = BitmapFactory.decodeStream(in, null, o2);
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
                Log.i("SVS", "Loaded image from cache " + f.getAbsolutePath());
            }
        }
        return b;
    }

    /**
     * Get image view - bitmap width, height and scale the image view proportionally.
     */
    private void scaleImage(ImageView view) {
        if (view != null) {
            // Get image dimensions
            Drawable drawing = view.getDrawable();
            if (drawing == null) {
                return;
            }
            // The cast throws ClassCastException for any drawable other than a BitmapDrawable.
            Bitmap bitmap = ((BitmapDrawable) drawing).getBitmap();
            if (bitmap == null) {
                return;
            }

            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();

            // Calculate the scaled dimensions
            int desired_width = view.getWidth();
            // Height over width: a 600x400 bitmap gives 0.667, so a 900 px wide view gets a height
            // of 600 px.
            float aspect_ratio = (float)bitmapHeight / bitmapWidth;

            // A width of 0 means the view is not laid out yet, and its layout params are left
            // unchanged.
            if (desired_width != 0) {
                int newImageHeight = (int)(desired_width * aspect_ratio);
                // Set the view to the dimensions
                android.widget.LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
                params.width = desired_width;
                params.height = newImageHeight;
                view.setLayoutParams(params);
            }
        }
    }




}
