/*
 * Produces round avatar bitmaps for contacts and for id-named thumbnails. Contact photos are found
 * by phone number through the Android contacts provider, decoded, cut to a circle by toCircle and
 * kept in the application bitmap cache under the contact URI path. Thumbnails are read from JPEG
 * files in the profile pictures folder and cached under their id. The synchronous loaders fall
 * back to a drawable or a URL. The AsyncTask subclasses fill the cache off the main thread; one
 * then sets an ImageView and the other posts an EventBus event.
 */
package net.torrevex.partner.assam.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import net.torrevex.partner.assam.AppConstants;
import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;

public final class ContactPhotos{
	
	/**
	 * As an inner class it needs a ContactPhotos instance. Weak references let the view and the
	 * bitmap be collected while the task is pending.
	 */
	public final class ImageViewTask extends AsyncTask {
		private final WeakReference<ImageView> viewRef;
		WeakReference<Bitmap> bitmapRef;
		
		
		public ImageViewTask(ImageView view,Bitmap bitmap) {
			this.viewRef = new WeakReference<ImageView>(view);
			bitmapRef = new WeakReference<Bitmap>(bitmap);
		}
		
		@Override
		protected final Object doInBackground(Object[] args) {
			// Expects a String[] whose first entry is the cache key; the bitmap itself comes from
			// the constructor.
			String[] params = (String[]) args;
			String key = params[0];
			Bitmap bitmap = bitmapRef.get();
			
			CashewnutApplication.cacheBitmap(String.valueOf(key), bitmap);
			return bitmap;
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Bitmap bitmap = (Bitmap) result;
			if(viewRef==null||bitmap==null) return;
			ImageView view = viewRef.get();
			if (view == null) return;
			view.setImageBitmap(bitmap);			
		}
	}
	
	/**
	 * With retRaw false the photo is cropped to a circle. A decode or crop failure is printed and
	 * ends in null, and an opened stream is always closed.
	 */
	public static Bitmap loadContactPhoto(ContentResolver cr,Long id, boolean retRaw)
	{
	      try {
	    	        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
	    	        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
	    	        if(input!=null)
	    	        {
	    	        	Bitmap photo;
	    	        	try {
							photo = BitmapFactory.decodeStream(input);
						    if(photo==null || !retRaw){
						    	photo = toCircle(photo);
						    }
						    return photo;
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							try {
								input.close();
							} catch (Exception ignored) {
							}
						}
	    	        }
	      }
	      catch (Exception e) {
	    	  e.printStackTrace();
	      }
	      return null;
	}
	
	
	
	/**
	 * Draws an opaque circle, then SRC_IN paints the source only where that circle is, leaving the
	 * rest transparent. The radius is half the width, so a 100 x 60 image gets a 50-pixel circle
	 * centred at (50, 30), clipped at top and bottom.
	 */
	public static Bitmap toCircle(Bitmap source)
	{
		int width = source.getWidth();
        int height = source.getHeight();
        Bitmap circleBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(circleBitmap);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, width, height);

        paint.setAntiAlias(true);
        c.drawARGB(0, 0, 0, 0);
        c.drawCircle(width / 2, height / 2, width / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        c.drawBitmap(source, rect, rect, paint);
        return circleBitmap;
	}
	
	/**
	 * Takes the first phone-lookup match. Returns null when nothing matches, when the id is blank
	 * or -1, or when the query fails; the cursor is closed in every case.
	 */
	public static Uri lookupContactUri(Context context, String contactNumber) {
		Cursor cursor = null;
		Uri contactUri = null;

		try {

			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					contactNumber);

			if (uri == null)
				return null;

			String id = null;
			String[] projections = { ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID };

			cursor = context.getContentResolver().query(uri, projections, null,
					null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();

				int columnIndexID = cursor.getColumnIndex(ContactsContract.PhoneLookup._ID);
				id = cursor.getString(columnIndexID);

				if (id != null && !id.trim().equals("")) {
					long l = Long.parseLong(id);
					if (l != -1L) {
						contactUri = ContentUris.withAppendedId(
								ContactsContract.Contacts.CONTENT_URI, l);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return contactUri;
	}
	
	final class ThumbnailTask extends AsyncTask {
		
		/**
		 * Computed when the task is created, which also creates the folder. Its trailing "//" lets
		 * the key be appended directly.
		 */
		String cacheDir = StorageUtils.ensureDirectory(AppConstants.profilePicsFolder);
		
		@Override
		protected final Object doInBackground(Object[] arrayOfParams) {
			String[] params = (String[]) arrayOfParams;
			String key = params[0];
			Bitmap bmp = null;
			if(key != null && !key.equals(""))
			{
				String local = cacheDir + key + ".jpg";
				File file = new File(local);
				if(local != null && !local.equals("") && file.exists()) {
					Bitmap source = BitmapFactory.decodeFile(local);
					// Centre-crops and scales to 100 x 100 before the circle crop.
					bmp = ThumbnailUtils.extractThumbnail(source, 100, 100);
					
					if(bmp != null) 	{
						// The old entry for this key is dropped before the new one is stored.
						// Listeners learn the key through THUMBNAIL_UPDATED, since the task
						// returns null.
						CashewnutApplication.removeCachedBitmap(key);
						bmp = toCircle(bmp);
						
						CashewnutApplication.cacheBitmap(String.valueOf(key), bmp);
						EventBus.getInstance().post(EventBus.THUMBNAIL_UPDATED, new Object[] { key });
					}
				}
			}
			
			return null;
		}
	}
	
	/**
	 * A cached bitmap counts only while the JPEG file exists. A cache miss decodes and crops the
	 * file without caching it, and a missing file falls back to ic_group.
	 */
	public static Bitmap loadThumbnail(Context c, String id){
		
		String path = StorageUtils.ensureDirectory(AppConstants.profilePicsFolder);
		path += id + ".jpg";
		Bitmap bmp = null;
		
		try {
			File file = new File(path);
			if(path != null && !path.equals("") && file.exists()) {
				bmp = CashewnutApplication.getCachedBitmap(id);
			
				if (bmp == null){
					Bitmap source = BitmapFactory.decodeFile(path);
					bmp = ThumbnailUtils.extractThumbnail(source, 100, 100);
			
					bmp = ContactPhotos.toCircle(bmp);
				}			
			} else { bmp = null; }
			
			if (bmp == null){
				Resources res  = c.getResources();
				bmp = BitmapFactory.decodeResource(res,R.drawable.ic_group);					
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return bmp;
		
	}
	
	/**
	 * Tries the cache under the contact URI path, then the device contact photo, which is cached
	 * on success. If neither yields a bitmap it uses BitmapUtil.loadBitmap(photoUrl). An exception
	 * returns whatever was loaded so far.
	 */
	public final Bitmap loadContactBitmap(Context context,String pNumber,String photoUrl)
	{
		Bitmap llInputStream = null;
		try {						
			Uri contactUri=null;
			
			if(pNumber!=null&&!pNumber.equals("")) 
			{
				contactUri = lookupContactUri(context,pNumber);
				
				if(contactUri!=null)
				{
					llInputStream = CashewnutApplication.getCachedBitmap(contactUri.getPath());
				
					if(llInputStream==null)
					{
						llInputStream = loadPhotoByNumber(CashewnutApplication.application,pNumber,false);
						if(llInputStream!=null)
						{
							llInputStream = ContactPhotos.toCircle(llInputStream);
							CashewnutApplication.cacheBitmap(String.valueOf(contactUri.getPath()), llInputStream);
						}									
					}
				}
		
			}
			
			if(llInputStream==null)
			{
				llInputStream=BitmapUtil.loadBitmap(photoUrl);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return llInputStream;
	}
	
	/**
	 * The result reaches callers only through the cache and the EventBus event.
	 */
	public final void loadThumbnailAsync(String id){
		
		new ThumbnailTask().execute(new String[] { id });
	}
	
	
		
	/**
	 * Same lookup as lookupContactUri, but the matched id goes straight to loadContactPhoto. Null
	 * means no match, a blank or -1 id, no photo, or a failure.
	 */
	public final Bitmap loadPhotoByNumber(Context context,String contactNumber,boolean retRaw)
	{
			Cursor cursor = null;

			try {
				
			    Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, contactNumber);
			    
			    if(uri==null) return null;
			    
			    String id = null;
			    String[] projections = { ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID };

			    cursor = context.getContentResolver().query(uri, projections, null, null, null);
			    if (cursor != null && cursor.getCount() > 0) {
			    	cursor.moveToFirst();
			    	
			    	int columnIndexID = cursor.getColumnIndex(ContactsContract.PhoneLookup._ID);
			    	id = cursor.getString(columnIndexID);
			    	if(id != null && !id.trim().equals("")) {
			    		long l = Long.parseLong(id);
			    		if (l != -1L) {
			    			return loadContactPhoto(context.getContentResolver(), l,retRaw);
			    		}
			    	}
			    } 
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
			    if (cursor != null) {
			        cursor.close();
			    }
			}
			return null;
		}
	
}
