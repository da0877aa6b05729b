/*
 * Downloads an image from a URL on a background thread and wraps it as a BitmapDrawable built with
 * the fragment's resources. The result reaches the fragment through IImageDownloadTask in
 * onPostExecute, but only when both the download and the drawable given to the constructor are
 * non-null.
 */
package com.gardelor.buysellxch.threads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class AsyncImageLoader extends AsyncTask<String,Void,Drawable> {



	private Drawable drawable;


	public interface IImageDownloadTask{
		void updateImage(Drawable result);
	}
	
	private IImageDownloadTask listener;


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

	/**
	 * The fragment must implement IImageDownloadTask; otherwise construction fails at once with a
	 * ClassCastException.
	 */
	public AsyncImageLoader(Fragment frag,Drawable drawable)
	{
		this.drawable = drawable;
		try {
			listener = (IImageDownloadTask)frag;
		} catch (ClassCastException ex) {
			throw new ClassCastException(frag.toString() + " must implement IUIExpensiveTask");
		}
	}



	@Override
	protected Drawable doInBackground(String... params) {
		
		String source = params[0];
		Log.d("RBT","downloading image in background: " + source);
		Drawable drawable = null; 
		try {
			InputStream is = new URL(source).openStream();
			Bitmap bmp = BitmapFactory.decodeStream(is);
			is.close();
			// Content that is not an image decodes to null, and gives no drawable.
			if (bmp == null)
				return null;
			// The listener is the fragment itself, so casting it back gives access to its
			// resources.
			drawable = new BitmapDrawable(((Fragment)listener).getResources(),bmp);
			Log.i("RBT", "Bitmap width " + bmp.getWidth() + " height " + bmp.getHeight());
			drawable.setBounds(0 ,0 ,bmp.getWidth() ,bmp.getHeight() );
			return drawable;
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		
		
		return null;		 
	}
	
    @Override
    protected void onPostExecute(Drawable o) {
    	super.onPostExecute(o);
    	//this is in UI thread
    	//can update UI here
    	if (o != null && this.drawable != null)
    	{
    		// The drawable passed in is resized to the downloaded image's size before the field is
    		// replaced, so the listener receives the downloaded drawable.
    		this.drawable.setBounds(0, 0, o.getIntrinsicWidth(), o.getIntrinsicHeight());
    		this.drawable = o;
			Log.i("RBT","Drawable result width " + o.getIntrinsicWidth());
			Log.i("RBT","Drawable width " + this.drawable.getIntrinsicWidth());

			listener.updateImage(this.drawable);

    	}
    }

}
