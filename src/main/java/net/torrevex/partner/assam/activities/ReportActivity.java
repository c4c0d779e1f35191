/*
 * Shows the signed-in user's profile in a collapsing toolbar and lets the user change the profile
 * photo, the display name and the mobile number. onCreate finds the views, stores the account id
 * in userId and calls loadProfile, which fills the text views and calls loadImage. loadImage shows
 * the saved photo for that id or, if there is none, an initials tile. Results from other screens
 * arrive in onActivityResult, which may rewrite the photo file on disk before reloading it, or
 * start ProfileFetchTask. ProfileFetchTask fetches the profile in the background and, on success,
 * saves it and calls loadProfile again.
 */
package net.torrevex.partner.assam.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;

import net.torrevex.partner.assam.CashewnutActivity;
import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.AppConstants;
import net.torrevex.partner.assam.store.UserAccount;
import net.torrevex.partner.assam.database.AccountMapper;
import net.torrevex.partner.assam.model.UserProfile;
import net.torrevex.partner.assam.network.AccountHandler;
import net.torrevex.partner.assam.network.ProfileApi;
import net.torrevex.partner.assam.util.BitmapUtil;
import net.torrevex.partner.assam.util.ContactPhotos;
import net.torrevex.partner.assam.util.DebugLog;
import net.torrevex.partner.assam.util.EventBus;
import net.torrevex.partner.assam.util.StorageUtils;


import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

// implementing OnClickListener to handle click events emitted by fab
public class ReportActivity extends CashewnutActivity implements View.OnClickListener {
    /**
     * Prefixed straight onto exception messages in every DebugLog call, with no separator between
     * them.
     */
    static String TAG = "ReportActivity";
    private FloatingActionButton fab;
    UserProfile userProfile = null;
    /**
     * Holds " " until onCreate copies the account's cashewnutId into it; it names the photo file
     * and is the bitmap cache key, so onCreate must set it before loadProfile runs.
     */
    String userId = " ";
    /**
     * onActivityResult compares these two request codes against requestCode, while the result
     * codes 100, 101 and 102 are checked separately against resultCode.
     */
    int requestCapture = 0;
    int requestGallery = 1;
    /**
     * Photo file that the capture branch decodes, rotates and overwrites in place; that branch
     * does nothing unless this path is non-empty and the file exists.
     */
    String imagePath;
    CollapsingToolbarLayout collapsingToolbar;
    TextView torrevexId;
    TextView registrationDetails;
    TextView editDisplayName;
    TextView mobileNumber;
    TextView cashewnutId;
    TextView primaryEmail;
    TextView editMobileNumber;
    ImageView expandedImage;

    /**
     * Palette.generate with a listener works asynchronously, so ReportPaletteListener receives the
     * swatches after this method has returned.
     */
    private void applyPalette(Bitmap bitmap) {
		Palette.from(bitmap).generate(new ReportPaletteListener(this));
	}

	/**
	 * Copies source onto a new ARGB_8888 bitmap and erases pixels with a CLEAR paint. What is left
	 * of the leftmost 20-pixel column is a wedge between y=20 and y=60 whose tip touches x=0 at
	 * y=40; the rest of the bitmap is kept unchanged.
	 */
	private static Bitmap cutCornerNotches(Bitmap source) {
		Bitmap result = Bitmap.createBitmap(source.getWidth(),
				source.getHeight(), Bitmap.Config.ARGB_8888);
		Paint clearPaint = new Paint();
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		Canvas canvas = new Canvas(result);
		// The source must be drawn first, because the CLEAR drawing below only removes pixels that
		// are already on this canvas.
		canvas.drawBitmap(source, 0.0F, 0.0F, null);
		canvas.drawRect(0.0F, 0.0F, 20.0F, 20.0F, clearPaint);
		Point firstNotchTop = new Point(0, 20);
		Point firstNotchRight = new Point(20, 20);
		Point firstNotchBottom = new Point(0, 40);
		// With no moveTo, a Path starts at the origin, so this traces (0,0), (20,20), (0,40),
		// (0,20). The area cleared is the triangle between y=0 and y=40, with its point at
		// (20,20).
		Path firstNotch = new Path();
		firstNotch.setFillType(Path.FillType.EVEN_ODD);
		firstNotch.lineTo(firstNotchRight.x, firstNotchRight.y);
		firstNotch.lineTo(firstNotchBottom.x, firstNotchBottom.y);
		firstNotch.lineTo(firstNotchTop.x, firstNotchTop.y);
		firstNotch.close();
		canvas.drawPath(firstNotch, clearPaint);
		Point secondNotchTop = new Point(0, 40);
		Point secondNotchBottom = new Point(0, 60);
		Point secondNotchRight = new Point(20, 60);
		// This path also starts at the origin and runs down the left edge, so the area it clears
		// is the triangle (0,40), (0,60), (20,60).
		Path secondNotch = new Path();
		secondNotch.setFillType(Path.FillType.EVEN_ODD);
		secondNotch.lineTo(secondNotchBottom.x, secondNotchBottom.y);
		secondNotch.lineTo(secondNotchRight.x, secondNotchRight.y);
		secondNotch.lineTo(secondNotchTop.x, secondNotchTop.y);
		secondNotch.close();
		canvas.drawPath(secondNotch, clearPaint);
		// Clears the left 20-pixel strip from y=60 to the bottom of the bitmap; on a source
		// shorter than 60 pixels this rectangle is empty.
		canvas.drawRect(0.0F, 60.0F, 20.0F, source.getHeight(),
				clearPaint);
		return result;
	}

	/**
	 * Reads the email and username from UserAccount and the cashewnutId from AccountMapper. It
	 * needs the views found in onCreate and a userId that is already set.
	 */
	private void loadProfile() {
		UserAccount.getInstance();
		this.userProfile = UserAccount.loadUser();
		String primaryEmailVal = this.userProfile.email;
		String displayNameVal = this.userProfile.username;
		String cashewnutVal = AccountMapper.getInstance().getAccount().cashewnutId;
		this.primaryEmail.setText(primaryEmailVal);
		this.cashewnutId.setText(cashewnutVal);
		this.collapsingToolbar.setTitle(displayNameVal);
		// Any stored number ending in that run of ones is shown as " .. " in place of the number.
		if (!this.userProfile.mobileNumber.endsWith("111111111111111"))
			this.mobileNumber.setText(this.userProfile.mobileNumber);
		else
			this.mobileNumber.setText(" .. ");
		// Passes false, so an initial profile load never asks ContactPhotos for an async
		// thumbnail.
		loadImage(this.userId, false);
	}

	/**
	 * Looks for "<profileId>.jpg" in the folder returned by StorageUtils and, if the file exists,
	 * returns early; the initials fallback runs only when there is no file. Any exception is
	 * logged, and the image view keeps what it already shows.
	 */
	public final void loadImage(String profileId, boolean loadThumbnail) {
		try {
			String path = StorageUtils.ensureDirectory(AppConstants.profilePicsFolder) + profileId
					+ ".jpg";
			File photoFile = new File(path);
			if ((path != null) && (!path.equals("")) && (photoFile.exists())) {
				// extractThumbnail centre-crops and scales the decoded photo to 300x300. The null
				// check below skips the palette, display and cache steps when no bitmap comes
				// back.
				Bitmap bitmap = ThumbnailUtils.extractThumbnail(
						BitmapFactory.decodeFile(path), 300, 300);
				if (bitmap != null) {
					applyPalette(bitmap);
					// The expanded header gets the square thumbnail. The cache entry is replaced
					// with a circular copy and then PROFILE_UPDATED is posted, so subscribers that
					// read the cache find the new circle.
					this.expandedImage.setImageBitmap(bitmap);
					CashewnutApplication.removeCachedBitmap(profileId);
					bitmap = new ContactPhotos().toCircle(bitmap);
					CashewnutApplication.cacheBitmap(String
							.valueOf(profileId), bitmap);
					EventBus.getInstance().post(EventBus.PROFILE_UPDATED,
							userProfile.username);
				}
				// This runs even if the decode gave no bitmap, as long as the file exists.
				if (loadThumbnail)
					new ContactPhotos().loadThumbnailAsync(profileId);
				return;
			}

			// Strips the characters -+.^:, and splits on whitespace, then takes the upper-cased
			// first letter of the first two non-empty words. For example, "mary-ann j. smith"
			// becomes "maryann j smith" and gives "MJ"; an empty leading piece from leading spaces
			// is skipped.
			String[] arrayOfString = userProfile.username.replaceAll(
					"[-+.^:,]", "").split("\\s+");
			Bitmap initialsBitmap;
            int count = 0;
			String aliastext = "";
			for (String str : arrayOfString) {
				if ((!str.equals("")) && (count < 2)) {
					aliastext = aliastext + str.substring(0, 1).toUpperCase();
                    count++;
                }
            }

        // A grey rectangular TextDrawable holding the initials is drawn to a 100x100 bitmap, which
        // the palette then samples as it would a photo.
        initialsBitmap = BitmapUtil.drawableToBitmap(com.amulyakhare.textdrawable.TextDrawable.builder().buildRect(aliastext,
                    Color.GRAY), 100, 100);
			initialsBitmap = BitmapUtil.resize(initialsBitmap, 100, 100);
			applyPalette(initialsBitmap);
			this.expandedImage.setImageBitmap(initialsBitmap);
		} catch (Exception e) {
            DebugLog.log(TAG+e.getMessage());
        }
		
	}

    /**
     * Result codes and request codes are checked in separate if statements, not as else branches,
     * so one return can pass more than one check. Both photo branches end by calling
     * loadImage(userId, true) whatever happened before.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent)
    {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // Shows the phone number returned under the "phonenumber" extra; the "countrycode" extra
        // is read and not used.
        if (resultCode==101&&imageReturnedIntent!=null)
        {
            String mobilenumber = imageReturnedIntent.getStringExtra("phonenumber");
            imageReturnedIntent.getStringExtra("countrycode");
            mobileNumber.setText(mobilenumber);
        }
        // The edit menu item starts EditUserNameActivity with request code 102, but this check
        // tests the result code, so the new title shows only if that screen returns 102 with a
        // "username" extra.
        if (resultCode==102&&imageReturnedIntent!=null)
        {
            String username = imageReturnedIntent.getStringExtra("username");
            collapsingToolbar.setTitle(username);
        }
        // Reloads the stored user and, only when the network is connected, starts
        // ProfileFetchTask; when offline nothing further happens here.
        if (resultCode==100)
        {
            UserAccount.getInstance();
            userProfile = UserAccount.loadUser();
            if (CashewnutApplication.isNetworkConnected())
            {
                ProfileFetchTask task = new ProfileFetchTask();
                String[] params = new String[0];
                task.execute(params);
            }
        }

        // Copies the picked image to the user's photo file, then rewrites that copy rotated
        // according to its EXIF orientation. If the copy fails, the exists check keeps the old
        // file, if there is one.
        if (requestCode == requestGallery)
        {
            if (imageReturnedIntent != null)
            {
                try
                {
                    Uri selectedImage = imageReturnedIntent.getData();
                    String filePath = BitmapUtil.getPath(selectedImage);

                    if ( (filePath != null) && (!filePath.equals("")) ){
                        File sourceFile = new File(filePath);
                        String imageFilePath = StorageUtils.ensureDirectory("ProfilePics") + userId + ".jpg";
                        File imageFile = new File(imageFilePath);
                        try
                        {
                            FileUtils.copyFile(sourceFile, imageFile);
                        }
                        catch (IOException e)
                        {
                            DebugLog.log(TAG + e.getMessage());
                        }
                        if (imageFile.exists())
                        {
                            BitmapUtil.refreshMedia(imageFilePath);
                            // A missing orientation tag gives ORIENTATION_UNDEFINED, which is
                            // passed on to BitmapUtil.rotate like any other value.
                            ExifInterface exif = new ExifInterface(imageFilePath);
                            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                            Bitmap bm = BitmapFactory.decodeFile(imageFilePath);
                            bm = BitmapUtil.rotate(bm, orientation);
                            // Opening the stream truncates the same file that was just decoded,
                            // and the JPEG is written back at quality 70; it must be closed before
                            // loadImage reads the file.
                            FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
                            bm.compress(Bitmap.CompressFormat.JPEG, 70, fileOutputStream);
                            cutCornerNotches(bm);
                            try
                            {
                                fileOutputStream.flush();
                                fileOutputStream.close();
                            }
                            catch (Exception e)
                            {
                                DebugLog.log(TAG + e.getMessage());
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    DebugLog.log(TAG + e.getMessage());
                }
            }
            // Runs even when no image data came back, so the header is refreshed from whatever
            // file is on disk, or falls back to the initials.
            loadImage(userId, true);
        }

        // Treats imagePath as the captured photo and rewrites it in place with the same decode,
        // rotate and quality-70 JPEG steps as the gallery branch.
        if (requestCode == requestCapture)
        {
            try
            {
                if ((imagePath != null) && (!imagePath.equals("")))
                {
                    File imageFile = new File(imagePath);
                    if (imageFile.exists())
                    {
                        BitmapUtil.refreshMedia(imagePath);
                        ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                        Bitmap bm = BitmapFactory.decodeFile(imagePath);
                        bm = BitmapUtil.rotate(bm, orientation);
                        FileOutputStream fos = new FileOutputStream(imageFile);
                        bm.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                        cutCornerNotches(bm);
                        try
                        {
                            fos.flush();
                            fos.close();
                        }
                        catch (Exception e)
                        {
                            DebugLog.log(TAG + e.getMessage());
                        }
                    }
                }
            }
            catch (Exception e)
            {
                DebugLog.log(TAG + e.getMessage());
            }
            loadImage(userId, true);
        }

    }

    /**
     * Started only from onActivityResult; the dialog opened in onPreExecute is closed in
     * onPostExecute.
     */
    final class ProfileFetchTask extends AsyncTask
    {
        final ReportActivity reportActivity = ReportActivity.this;
        protected ProgressDialog progressDialog;

        /**
         * Authenticates first, but only when both the stored record and password are non-blank
         * after trimming, and then asks ProfileApi for the profile. Any exception leaves json
         * null, which onPostExecute treats as a failure; an unknown host also shows a
         * no-connection toast.
         */
        protected final JSONObject fetchProfile()
        {
            JSONObject json = null;
            try
            {
                UserAccount.getInstance();
                UserProfile profile = UserAccount.loadUser();
                if ((!profile.record.trim().equals("")) && (!profile.password.trim().equals("")))
                    AccountHandler.getInstance().authenticate(profile.record, profile.password);
                json = ProfileApi.getInstance().fetchProfile();
            }
            catch (Exception e)
            {
                DebugLog.log(TAG + e.getMessage());
                if (e instanceof UnknownHostException)
                    CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.no_interner_connection));
                DebugLog.log(TAG + e.getMessage());
            }
            return json;
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            return fetchProfile();
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The dialog from onPreExecute is dismissed on every handled path, including any other
            // status and a JSONException.
            JSONObject returnObj = (JSONObject)result;
            // the fetch failed and returned nothing
            if (returnObj == null) {
                progressDialog.dismiss();
                return;
            }
            try
            {
                // Both keys are read before the status is checked, so a response missing
                // "comments" goes to the JSONException path and only closes the dialog, even when
                // its status is 0.
                Integer resultCode = (Integer)returnObj.get("status");
                String comments = (String)returnObj.get("comments");

                int status = resultCode.intValue();

                // Status 0 saves the returned profile before loadProfile refills the views and the
                // photo.
                if (status == 0) {
                    if ((returnObj != null) && (!returnObj.toString().trim().equals("")))
                        ProfileApi.getInstance().saveProfile(returnObj);
                    loadProfile();
                    progressDialog.dismiss();
                }
                else
                    if (status == 50209) {
                        // This status shows a dialog the user cannot cancel, with the server's
                        // comments as its message; its OK button is handled by
                        // ReportDismissFinishListener.
                        progressDialog.dismiss();
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(ReportActivity.this);
                        builder.setTitle(getString(R.string.activate_subscription_details));
                        builder.setMessage((String)returnObj.get("comments"));
                        builder.setCancelable(false);
                        builder.setPositiveButton(getString(R.string.dlg_ok), new ReportDismissFinishListener(this));
                        builder.show();
                    } else if (status == 20003) {
                        // This status hands the comments to the inherited showActivateDialog,
                        // using the static appContext that onCreate set.
                        progressDialog.dismiss();
                        showActivateDialog(appContext, comments);
                    }
                    else
                        progressDialog.dismiss();
            }
            catch (JSONException e)
            {
                DebugLog.log(TAG + e.getMessage());
                progressDialog.dismiss();
            }
        }

        /**
         * The dialog has an empty title and is indeterminate and not cancelable, so the user waits
         * until onPostExecute closes it.
         */
        @Override
        protected final void onPreExecute()
        {
            progressDialog = ProgressDialog.show(ReportActivity.this, "", getString(R.string.login_please_wait), true, false);
        }
    }

    /**
     * Only the floating button is handled here. It offers take-photo, gallery and cancel, and
     * PhotoSourceDialogListener receives both the activity and the same item array.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fab:

                final CharSequence[] items = {
                        getString(R.string.attach_take_photo),
                        getString(R.string.choose_from_Gallery),
                        getString(R.string.dlg_cancel)
                };


                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.choose_picture));
                builder.setItems(items, new PhotoSourceDialogListener(this, items));
                builder.show();
                break;
        }
    }

    /**
     * The steps run in a required order: views are found before loadProfile sets their text, and
     * userId is read from AccountMapper before loadProfile uses it in loadImage.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stores this activity in statics shared through CashewnutActivity; ProfileFetchTask later
        // passes appContext to showActivateDialog.
        CashewnutActivity.appContext = this;
        CashewnutActivity.instance = this;
        setContentView(R.layout.userprofile);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.collapsingToolbar = ((CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar));
        toolbar.setNavigationIcon(getResources().getDrawable(
                R.drawable.ic_arrow_back_black_24dp));
        toolbar.setBackgroundColor(0);
        setSupportActionBar(toolbar);
        this.collapsingToolbar.setTitle(getTitle());
        this.collapsingToolbar
                .setExpandedTitleTextAppearance(R.style.HeaderTitleStyle);
        this.collapsingToolbar
                .setCollapsedTitleTextAppearance(R.style.HeaderTitleStyle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Counts opening this screen as user activity by setting the shared timestamp.
        CashewnutActivity.lastUserInteractionTime = System.currentTimeMillis();
        this.registrationDetails = ((TextView) findViewById(R.id.registration_details));
        this.torrevexId = ((TextView) findViewById(R.id.lomentid));
        this.editDisplayName = ((TextView) findViewById(R.id.edit_displayname));
        this.editMobileNumber = ((TextView) findViewById(R.id.edit_mobilenumber));
        this.mobileNumber = ((TextView) findViewById(R.id.mobilenumber));
        this.primaryEmail = ((TextView) findViewById(R.id.primary_email));
        this.cashewnutId = ((TextView) findViewById(R.id.cashewnutid));
        this.expandedImage = ((ImageView) findViewById(R.id.expandedImage));
        this.registrationDetails.setTypeface(CashewnutApplication
                .getBoldTypeface());
        this.primaryEmail
                .setTypeface(CashewnutApplication.getRegularTypeface());
        this.cashewnutId.setTypeface(CashewnutApplication.getRegularTypeface());
        this.userId = AccountMapper.getInstance().getAccount().cashewnutId;
        loadProfile();

        fab = (FloatingActionButton)findViewById(R.id.fab);
        fab.setOnClickListener(this);

        // Display-name and mobile-number editing go to separate listener classes that hold this
        // activity.
        this.editDisplayName.setOnClickListener(new ReportUserNameClickListener(this));
        this.editMobileNumber.setOnClickListener(new ReportPhoneClickListener(this));
    }

    /**
     * Uses the inflater from getTrackedMenuInflater, not getMenuInflater; returning true makes the
     * menu show.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getTrackedMenuInflater().inflate(R.menu.profilemenu, menu);
        return true;
    }

    /**
     * Key code 4 ends the screen with RESULT_OK and is consumed; all other keys go to the
     * superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == 4) {
			try {
				setResult(RESULT_OK);
                finish();
			} catch (Exception e) {
                DebugLog.log(TAG + e.getMessage());
            }
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The superclass handler runs first and its return value is ignored; this method always
	 * reports the item as handled.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId())
			{
			default:
				;
				break;
			// This id also ends the screen with RESULT_OK, the same as key code 4 in onKeyDown.
			case 16908332:
				setResult(RESULT_OK);
				finish();
				break;
            case R.id.edit:
                // Request code 102 here; see the result-code check in onActivityResult for how the
                // new name comes back.
                startActivityForResult(new Intent(this, EditUserNameActivity.class),102);
                break;
		}
		return true;
	}
}
