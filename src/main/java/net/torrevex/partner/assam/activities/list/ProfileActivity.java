/*
 * Shows the profile of the other side of a conversation: a collapsing header with their photo or a
 * generated initials image, their id, a participant list and a horizontal strip of media
 * thumbnails. onCreate works out which of the intent's FROM and TO ids is the local account and
 * resolves both ids to contacts. It then builds the header and fills the participant list from the
 * "participents" extra only when the type is Mailbox.ACTION_RETRY. The thumbnail strip is backed
 * by mediaPaths, which starts empty and is shared by reference with its adapter.
 */
package net.torrevex.partner.assam.activities.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import java.io.File;
import java.util.ArrayList;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.CashewnutActivity;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.adapter.ProfileItemAdapter;
import net.torrevex.partner.assam.database.AccountMapper;
import net.torrevex.partner.assam.database.ContactMapper;
import net.torrevex.partner.assam.model.Attachment;
import net.torrevex.partner.assam.model.Contact;
import net.torrevex.partner.assam.model.Mailbox;
import net.torrevex.partner.assam.model.Message;
import net.torrevex.partner.assam.util.BitmapUtil;
import net.torrevex.partner.assam.util.ContactPhotos;
import net.torrevex.partner.assam.util.DebugLog;

public class ProfileActivity extends CashewnutActivity {
	/**
	 * Starts empty, so onCreate always loads it from the stored account.
	 */
	String currentUser = "";
	private Contact toContact = null;
	private Contact fromContact = null;
	Bitmap avatar;
	ImageView expandedImage;
	/**
	 * Read from the "type" extra, which defaults to 0, and compared with Mailbox.ACTION_RETRY to
	 * decide whether the participant list is shown.
	 */
	int messageType = 0;
	ArrayList<String> participants = null;
	String threadId = "";
	String pendingText = "";
	TextView mediaLabel;
	static String TAG = "ProfileActivity";
	/**
	 * Backing list for the thumbnail strip. The adapter keeps this same object, so anything added
	 * to it shows after a data change notice.
	 */
	ArrayList<String> mediaPaths = new ArrayList<String>();
	ListView participantList;
	RecyclerView mediaRecycler;
	ParticipantAdapter mediaAdapter = null;
	ProfileItemAdapter participantAdapter;
	CollapsingToolbarLayout collapsingToolbar;
	Attachment mediaItem;

	/**
	 * Binds each file path in items to a thumbnail. It uses the application's bitmap cache when it
	 * has the image and otherwise posts a ProfileThumbnailLoader for that image view.
	 */
	public final class ParticipantAdapter extends
			RecyclerView.Adapter<ParticipantAdapter.ItemViewHolder> {
		Context context;
		ArrayList<String> items;

		public ParticipantAdapter(ArrayList<String> items, Context context) {

			this.items = items;
			this.context = context;

		}

		@Override
		public final int getItemCount() {
			return items.size();
		}

		@Override
		public final void onBindViewHolder(ItemViewHolder holder, int position) {
			ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
			String path = items.get(position);
			// The cache is keyed by the file path.
			Bitmap thumbNailImage = CashewnutApplication.getCachedBitmap(path);
			if (thumbNailImage == null) {
				runOnUiThread(new ProfileThumbnailLoader(ProfileActivity.this, path,
						itemViewHolder.thumbnail));
			} else {

				// The media label is made visible only on a cache hit; the loader path leaves its
				// visibility as it is.
				if (items.size() > 0) {
					mediaLabel.setVisibility(View.VISIBLE);
					itemViewHolder.thumbnail.setImageBitmap(thumbNailImage);
				} else {
					mediaLabel.setVisibility(View.GONE);

				}
			}
			// The listener is replaced on every bind with the current position, so a recycled
			// holder opens the right item.
			itemViewHolder.thumbnail
					.setOnClickListener(new ImageOpenClickListener(this, position));
		}

		@Override
		public final ItemViewHolder onCreateViewHolder(final ViewGroup parent, int position) {
			final View view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.reccleview_list_item, parent, false);

			return new ItemViewHolder(view);
		}

		public final class ItemViewHolder extends RecyclerView.ViewHolder {

			ImageView thumbnail;

			public ItemViewHolder(View itemView) {

				super(itemView);
				thumbnail = (ImageView) itemView.findViewById(R.id.imageview);
			}
		}
	}

	// Returns the attachment's local file when it exists with the expected size, else null.
	static File findCachedFile(Message message, Attachment attachment) {
		try {
			// A file is only looked for when fromThisDevice is above 1 and the attachment has a
			// non-blank original path.
			if (message.fromThisDevice > 1 && attachment.originalPath != null
					&& !attachment.originalPath.trim().equalsIgnoreCase("")) {
				File file = new File(attachment.originalPath);
				// The length must equal the recorded size. For example, a 1000-byte file for an
				// attachment of size 2048 returns null.
				if (file.exists() && file.length() == attachment.size) {
					return file;
				}
			}
		} catch (Exception e) {
			DebugLog.log(TAG + e.getMessage());
		}
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profilenew);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
		toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp));
		toolbar.setBackgroundColor(Color.TRANSPARENT);
		collapsingToolbar.setTitle(getTitle());
		collapsingToolbar.setExpandedTitleTextAppearance(R.style.HeaderTitleStyle);
		collapsingToolbar.setCollapsedTitleTextAppearance(R.style.HeaderTitleStyle);
		threadId = getIntent().getStringExtra("thread");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		appContext = this;
		lastUserInteractionTime = System.currentTimeMillis();
		mediaRecycler = (RecyclerView) findViewById(R.id.recyclerView);
		mediaRecycler.setNestedScrollingEnabled(false);
		mediaLabel = (TextView) findViewById(R.id.media);
		expandedImage = (ImageView) findViewById(R.id.expandedImage);
		participantList = (ListView) findViewById(R.id.list);
		participantList.getDrawingCache(false);
		participantList.setScrollingCacheEnabled(false);
		participantList.setCacheColorHint(0);
		// Always true on creation, because the field starts as "".
		if (currentUser == null || currentUser.trim().equals("")) {
			currentUser = AccountMapper.getInstance().getAccount().cashewnutId;
		}
		String to = getIntent().getStringExtra("TO");
		String from = getIntent().getStringExtra("FROM");
		messageType = getIntent().getIntExtra("type", 0);
		participants = getIntent().getStringArrayListExtra("participents");
		// When the local account sent the message, fromContact is FROM and toContact is TO;
		// otherwise the two are swapped, so toContact is the other party when the local id is one
		// of the two.
		if (currentUser.equals(from)) {
			fromContact = ContactMapper.getInstance().getContact(from);
			// Each id from the intent is written onto the returned contact, which must not be
			// null.
			fromContact.cashewnutId = from;
			toContact = ContactMapper.getInstance().getContact(to);
			toContact.cashewnutId = to;
		} else {
			fromContact = ContactMapper.getInstance().getContact(to);
			fromContact.cashewnutId = to;
			toContact = ContactMapper.getInstance().getContact(from);
			toContact.cashewnutId = from;
		}
		toContact.avatar = new ContactPhotos().loadContactBitmap(appContext,
				toContact.phone, toContact.firstName);
		// Passes toContact.firstName, not fromContact.name, as the name for the local user's photo.
		fromContact.avatar = new ContactPhotos().loadContactBitmap(appContext,
				fromContact.phone, toContact.firstName);
		final TextView cashewnutIdLabel = (TextView) this.findViewById(R.id.cashewnutId);
		this.findViewById(R.id.icon);
		final TextView participantsLabel = (TextView) this.findViewById(R.id.participents);
		ArrayList<Contact> participentUsers = new ArrayList<Contact>();
		cashewnutIdLabel.setText(toContact.cashewnutId);
		collapsingToolbar.setTitle(toContact.firstName);
		// Looks for a photo by phone number; when none is found, an initials image is drawn
		// instead.
		avatar = new ContactPhotos().loadPhotoByNumber(appContext, toContact.phone,
				true);
		if (avatar == null) {
			String text = "";
			Integer color;
			if (toContact.firstName != null && !toContact.firstName.equals("")) {
				// Strips the characters - + . ^ : and , before taking initials. For example
				// "Mary-Ann Lee" becomes "MaryAnn Lee", which gives "ML".
				text = toContact.firstName.replaceAll("[-+.^:,]", "");
			} else {
				text = toContact.cashewnutId.replaceAll("[-+.^:,]", "");
			}
			String[] parts = text.split("\\s+");
			text = "";
			int count = 0;
			// initials of at most the first two words
			for (String part : parts) {
				if (!part.equals("") && count < 2) {
					text = text + part.substring(0, 1).toUpperCase();
					count++;
				}
			}
			// The colour is derived from the initials text, so the same initials get the same
			// colour.
			color = com.amulyakhare.textdrawable.util.ColorGenerator.getColor(text);
			avatar = BitmapUtil.drawableToBitmap(com.amulyakhare.textdrawable.TextDrawable.builder().buildRect(text, color), 200, 200);
			// The drawable is rendered and then resized to 200 by 200 pixels, so Palette and the
			// header get a fixed-size bitmap.
			avatar = BitmapUtil.resize(avatar, 200, 200);
		}
		// The palette is generated in the background, and its result goes to a listener holding
		// this activity.
		Palette.from(avatar).generate(new PaletteColorListener(ProfileActivity.this));
		expandedImage.setImageBitmap(avatar);
		// Only the retry type lists participants, and the list is shown only when at least one
		// participant was resolved.
		if (messageType == Mailbox.ACTION_RETRY) {
			if (participants != null) {
				for (int i = 0; participants.size() > i; i++) {
					Contact participantContact = ContactMapper.getInstance().getContact(
							participants.get(i));

					// As with the header contacts, the requested id overwrites the id on the
					// contact returned for each participant.
					participantContact.cashewnutId = participants.get(i);
					participentUsers.add(participantContact);
				}
			}
			if (participentUsers.size() > 0) {
				participantsLabel.setVisibility(View.VISIBLE);
				participantList.setVisibility(View.VISIBLE);
			}
		} else {
			participantsLabel.setVisibility(View.GONE);
			participantList.setVisibility(View.GONE);
			// For any other type the list is hidden but still gets fromContact as its only row.
			participentUsers.add(fromContact);
		}
		participantAdapter = new ProfileItemAdapter(ProfileActivity.this,
				participentUsers);
		participantList.setAdapter(participantAdapter);
		mediaAdapter = new ParticipantAdapter(mediaPaths, this);
		LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(
				ProfileActivity.this, LinearLayoutManager.HORIZONTAL, false);
		mediaRecycler.setLayoutManager(horizontalLayoutManager);
		// On the UI thread this runs at once, after mediaAdapter exists but before the
		// RecyclerView receives it.
		runOnUiThread(new ProfileAttachmentLoader(ProfileActivity.this));
		mediaRecycler.setAdapter(mediaAdapter);
		mediaAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only home is handled and reports true; every other item returns false.
		super.onOptionsItemSelected(item);
		boolean b = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(RESULT_OK);
			finish();
			b = true;
			break;
		default:
			break;
		}
		return b;
	}
}
