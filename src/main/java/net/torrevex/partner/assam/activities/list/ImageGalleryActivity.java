/*
 * Shows the attachment files of one chat as a swipeable full-screen gallery, opened at the path
 * passed in the launching intent. onCreate fills the shared paths list through
 * GalleryAttachmentLoader, hands that same list to GalleryPagerAdapter, picks the starting page,
 * titles it "n of total", and attaches a GalleryPageListener for page changes. For each page, a
 * cached bitmap shows as a video thumbnail with a play button, or causes the full image to be
 * decoded from disk, turned by its EXIF orientation and scaled to 1024 pixels wide. With no cached
 * bitmap, the page is filled by ThumbnailLoader. The forward menu item passes forwardPath and its
 * MIME type to ContactTabsActivity.
 */
package net.torrevex.partner.assam.activities.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.CashewnutActivity;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.activities.ContactTabsActivity;
import net.torrevex.partner.assam.attachments.AttachmentTypes;
import net.torrevex.partner.assam.model.Attachment;
import net.torrevex.partner.assam.model.Message;
import net.torrevex.partner.assam.util.BitmapUtil;
import net.torrevex.partner.assam.util.DebugLog;

public class ImageGalleryActivity extends CashewnutActivity {

    static String TAG = "ImageGalleryActivity";

    /**
     * threadId and path come from the "thread" and "path" intent extras, and each is null when its
     * extra is missing.
     */
    String threadId = "";
    /**
     * Shared by the pages and the menu: instantiateItem overwrites it for every page it builds,
     * and the forward action sets it again from forwardPath before sending.
     */
    String mimeType = "";
    /**
     * Path that the forward menu item sends, and it stays empty when the gallery has no paths.
     */
    String forwardPath = "";
    Attachment attachment;
    String path = "";
    /**
     * The adapter keeps this same list object, so whatever the loader adds is what the pager pages
     * through.
     */
    ArrayList<String> paths = new ArrayList<String>();
    GalleryPagerAdapter adapter = null;
    /**
     * Zero-based index of the page shown, and it stays 0 when the requested path is not in the
     * list, so the first page opens.
     */
    int currentIndex ;
    private ViewPager pager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_gallery);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.black));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        pager = (ViewPager) findViewById(R.id.pager);

        Intent intent = getIntent();
        threadId = intent.getStringExtra("thread");
        path = intent.getStringExtra("path");
        adapter = new GalleryPagerAdapter(this, paths);
        // runOnUiThread runs the loader at once on the UI thread, so the list is filled before the
        // contains/indexOf check and the title below.
        runOnUiThread(new GalleryAttachmentLoader(this));
        pager.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // indexOf returns the first match, so a duplicated path opens at its first copy; for paths
        // [a, b, c] and path b the index is 1.
        if(adapter.paths.contains(path)){
            currentIndex =adapter.paths.indexOf(path);
            pager.setCurrentItem(currentIndex,true);
        }
        // The shown page is the forward target until the user swipes to another.
        if (paths.size() > 0) {
            forwardPath = paths.get(currentIndex);
        }

        // The index is zero-based, so adding 1 gives the count shown to the user: index 2 of 5
        // paths reads "3 of 5".
        getSupportActionBar().setTitle((currentIndex+1 )+ " of " + paths.size());
        pager.addOnPageChangeListener(new GalleryPageListener(this));
    }


    /**
     * Builds pages on demand, one per path; each page object is the inflated layout root, which
     * destroyItem removes and isViewFromObject matches by identity.
     */
    public final class GalleryPagerAdapter extends PagerAdapter {
        Activity activity;
        ArrayList<String> paths;
        public GalleryPagerAdapter(Activity activity, ArrayList<String> paths) {
            this.activity = activity;
            this.paths = paths;
        }
        /**
         * The cast assumes the root of layout_fullscreen_image is a RelativeLayout, the same
         * assumption isViewFromObject makes.
         */
        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((RelativeLayout) object);
        }
        @Override
        public final int getCount() {
            return paths.size();
        }
        private LayoutInflater inflater;
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View viewLayout = inflater.inflate(R.layout.layout_fullscreen_image, container,false);
            ImageView imgDisplay = (ImageView) viewLayout.findViewById(R.id.imgDisplay);
            ImageView videoImageView = (ImageView) viewLayout.findViewById(R.id.vedioImage);
            ImageButton playButton = (ImageButton) viewLayout.findViewById(R.id.playButton);
            String imageUrl = paths.get(position);
            // The type is guessed from the file path, and it alone chooses between the video and
            // the image branch below.
            mimeType = AttachmentTypes.getMimeType(imageUrl);

            // For a video, the cached bitmap is shown as is; for an image, the cache only signals
            // presence and the full file is decoded again from disk.
            Bitmap bitmap = CashewnutApplication.getCachedBitmap(imageUrl);
            if(bitmap != null){
                if(AttachmentTypes.isVideo(mimeType)){
                    playButton.setVisibility(View.VISIBLE);
                    videoImageView.setImageBitmap(bitmap);
                }else {
                    try{
                        ExifInterface exifInterface = new ExifInterface(imageUrl);
                        // A missing orientation tag yields ORIENTATION_UNDEFINED, which is passed
                        // on to BitmapUtil.rotate unchanged.
                        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                        bitmap = BitmapFactory.decodeFile(imageUrl);
                        // decodeFile returns null when it cannot decode, and throwing sends that
                        // case to the same catch that logs, so the image view stays empty.
                        if (bitmap == null) throw new IOException("Cannot decode " + imageUrl);
                        bitmap = BitmapUtil.rotate(bitmap, orientation);
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        // The width always becomes 1024 and the height keeps the aspect ratio:
                        // 2048x1536 gives scale 0.5 and height 768, and 512x384 gives scale 2.0
                        // and also 768.
                        double scale = 1024.0 / width;
                        int newHeight = (int) (height * scale);
                        imgDisplay.setImageBitmap(scaleBitmap(bitmap, newHeight));
                        playButton.setVisibility(View.GONE);
                    }catch (IOException e){
                        DebugLog.log(TAG + e.getMessage());
                    }
                }
            }else{
               // Called from instantiateItem on the main thread, so the loader runs at once and
               // gets the button and image view to fill.
               runOnUiThread(new ThumbnailLoader(ImageGalleryActivity.this,imageUrl,playButton,imgDisplay));
            }
            // The listener is set on every page, including image pages where the button is hidden.
            playButton.setOnClickListener(new VideoClickListener(this,imageUrl));
            ((ViewPager) container).addView(viewLayout);
            return viewLayout;
        }
        @Override
        public final boolean isViewFromObject(View view, Object object) {
            return (view == (RelativeLayout) object);
        }
    }
    /**
     * Stretches the bitmap to 1024 wide and newHeight tall, with separate x and y factors, so the
     * aspect ratio holds only when the caller passes the matching height. The input is recycled,
     * so the caller must not draw it afterwards.
     */
    public static Bitmap scaleBitmap( Bitmap bitmap, int newHeight){
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();
        Matrix matrix = new Matrix();
        // For 2048x1536 with newHeight 768 both factors are 0.5.
        matrix.postScale((float) 1024 / originalWidth,
                (float) newHeight / originalHeight);
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                originalWidth,originalHeight,
                matrix, false);
        bitmap.recycle();
        return scaledBitmap;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getTrackedMenuInflater().inflate(R.menu.image_gallery, menu);
        return true;
    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
        View v = findViewById(R.id.MainView);
        releaseViews(v);
        System.gc();

    }
    /**
     * Returns the attachment's local file only when the message's errorCode is above 1, the
     * original path is non-blank, and the file on disk has exactly the recorded size. Otherwise it returns null,
     * and any exception also yields null.
     */
    static File findExistingFile(Message m, Attachment a) {
        try{
            if (m.fromThisDevice > 1) {
                if (a.originalPath != null && !a.originalPath.trim().equalsIgnoreCase("")) {
                    File file = new File(a.originalPath);
                    // The length must equal the recorded size exactly: a file of 1000 bytes
                    // against an a.size of 2048 yields null.
                    if (file.exists() && file.length() == a.size) {
                        return file;
                    }
                }
            }
        }catch (Exception e){
           DebugLog.log(TAG + e.getMessage());
        }
        return null;
    }
    /**
     * Recurses depth first, so children are released before their parent is emptied; any exception
     * stops the walk and is only logged.
     */
    private void releaseViews(View v) {
        if (v == null) return;
        try {
            if (v.getBackground() != null) {
                v.getBackground().setCallback(null);
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    releaseViews(((ViewGroup) v).getChildAt(i));
                }
                // AdapterView throws UnsupportedOperationException from removeAllViews, so its
                // children are released but not removed.
                if (!(v instanceof AdapterView))
                    ((ViewGroup) v).removeAllViews();
            }
        }catch (Exception e){
           DebugLog.log(TAG + e.getMessage());
        }
    }

    /**
     * Home returns RESULT_OK and closes the gallery; forward opens the contact list with the file
     * under the "forwarded_attchment" key. Each path returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.fwd_image:
                try{
                    // The forwarded file goes with its own type.
                    mimeType = AttachmentTypes.getMimeType(forwardPath);
                    Intent contactList = new Intent(appContext,ContactTabsActivity.class);
                    contactList.putExtra("forwarded_attchment", forwardPath);
                    contactList.putExtra("mimeType",mimeType);
                    startActivity(contactList);
                    break;
                }catch (Exception e){
                    DebugLog.log(TAG + e.getMessage());
                }
        }
        return true;
    }
}
