/*
 * Shows the stored details of one message, found by the integer "messageId" intent extra. onCreate
 * loads the message, fills in the server id, sender and creation time, and shows each optional row
 * only when its value is positive. When the message has more than two body parts, findAttachment
 * builds a CryptoKey from the message and passes it to resolveAttachmentFile, which returns an
 * attachment with a local file path. For threads whose id contains "GRP", recipients are sorted
 * into read and acknowledged contact lists, and StatusAdapter displays each list.
 */
package net.torrevex.partner.assam.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Vector;

import net.torrevex.partner.assam.CashewnutActivity;
import net.torrevex.partner.assam.R;
import net.torrevex.partner.assam.attachments.AttachmentTypes;
import net.torrevex.partner.assam.crypto.CryptoKey;
import net.torrevex.partner.assam.model.Attachment;
import net.torrevex.partner.assam.model.Contact;
import net.torrevex.partner.assam.model.Message;
import net.torrevex.partner.assam.model.Attachment2;
import net.torrevex.partner.assam.security.CipherHelper;
import net.torrevex.partner.assam.store.AttachmentFiles;
import net.torrevex.partner.assam.store.MessageRecords;
import net.torrevex.partner.assam.database.ContactMapper;
import net.torrevex.partner.assam.database.RecipientMapper;

import com.squareup.picasso.Picasso;

public class MessagesDetailsActivity extends CashewnutActivity {

	private final boolean initialized = true;
	/**
	 * Put directly in front of logged exception messages, with no separator between them.
	 */
	private static String TAG = "MessagesDetailsActivity";

	TextView expiryTimeView, scheduleTimeView, restrictView,  fromView, creationTimeView, readByMemberView, ackMemberView,
			lastUpdateTimeView;
	net.torrevex.partner.assam.activities.list.ThreadListItem statusList = new net.torrevex.partner.assam.activities.list.ThreadListItem();

	/**
	 * Holds the contact of the recipient handled most recently in the onCreate loop. The same
	 * object can be added to both the read list and the acknowledged list.
	 */
	net.torrevex.partner.assam.model.Contact currentMember = null;

	/**
	 * Filled only in onCreate. Each list object is then handed to its own StatusAdapter, which
	 * keeps the reference as its items.
	 */
	ArrayList<net.torrevex.partner.assam.model.Contact> readMembers = new ArrayList<Contact>();
	ArrayList<net.torrevex.partner.assam.model.Contact> ackMembers = new ArrayList<Contact>();
	ListView readListView, ackListView;
	TextView serverIdView, attachmentTypeView, attachmentSizeView, attachmentNameView;
	LinearLayout  attachmentNameLayout;
	ImageView attachmentIcon;
	RelativeLayout expiryLayout,scheduleLayout,restrictedLayout, lastUpdateTimeLayout;
	/**
	 * The message's local row id. It is also the key used to look up its recipients.
	 */
	int messageId;
	/**
	 * Set to the attachment's type only when a named attachment is found. Otherwise it stays
	 * empty.
	 */
	String attachmentKind = "";
	View attachmentCardView,readListDivider,ackListDivider;
	CardView readCardView,ackCardView;

	/**
	 * On creation of the activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {


		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_read_status);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		try{
			// getIntExtra returns 0 when the extra is absent, so the lookup below then uses id 0.
			messageId = getIntent().getIntExtra("messageId",0);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		serverIdView = (TextView) findViewById(R.id.serverId);
		readListView = (ListView) findViewById(R.id.listView1);
		ackListView = (ListView) findViewById(R.id.listView2);

		readListView.setFocusable(false);
		ackListView.setFocusable(false);

		attachmentNameLayout = (LinearLayout) findViewById(R.id.attachmentnamelayout);

		expiryLayout = (RelativeLayout) findViewById(R.id.expiryLayout);
		restrictedLayout = (RelativeLayout) findViewById(R.id.restrictedLayout);
		scheduleLayout = (RelativeLayout) findViewById(R.id.scheduleLayout);
		lastUpdateTimeLayout = (RelativeLayout) findViewById(R.id.lastUpdateTimeLayout);

		attachmentTypeView = (TextView) findViewById(R.id.attchementtype);
		attachmentSizeView = (TextView) findViewById(R.id.attachmentsize);
		attachmentNameView = (TextView) findViewById(R.id.attachmentname);
		attachmentIcon = (ImageView) findViewById(R.id.imageView3);
		readListDivider = findViewById(R.id.readListDivider);
		ackListDivider = findViewById(R.id.ackListDivider);

		expiryTimeView 			= (TextView) findViewById(R.id.expiryTime);
		scheduleTimeView 		= (TextView) findViewById(R.id.scheduleTime);
		restrictView 			= (TextView) findViewById(R.id.restrict);

		fromView 				= (TextView) findViewById(R.id.from);

		creationTimeView = (TextView) findViewById(R.id.creationTime);
		lastUpdateTimeView = (TextView) findViewById(R.id.lastUpdateTime);

		readByMemberView 		=  (TextView) findViewById(R.id.readbymember);
		ackMemberView 			=  (TextView) findViewById(R.id.ackmember);

		ackCardView = (CardView) findViewById(R.id.ackCardView);
		readCardView = (CardView) findViewById(R.id.readCardView);
		attachmentCardView=(CardView) findViewById(R.id.attachmentCardView);

		// If no message is returned, every view keeps its layout default.
		Message message = MessageRecords.loadMessage(messageId, true);
		if(message != null){

			// -1 displays as "-".
			if(message.serverId != -1)
				serverIdView.setText(message.serverId+"");
			else serverIdView.setText("-");

			fromView.setText(message.senderId);
			creationTimeView.setText(formatTime(message.timestamp));


			// With two or fewer body parts the attachment card keeps its layout default. With
			// more, it is shown and then hidden again if no named attachment is found.
			if(message.bodyPartCount > 2){
				attachmentCardView.setVisibility(View.VISIBLE);
				Attachment attachment = findAttachment(message);
				if(attachment != null && attachment.name != null && !attachment.name.equals("")){
					String name = attachment.name;
					String type = attachment.type;
					long size = attachment.size;
					String path=attachment.localPath;
					DecimalFormat format = new DecimalFormat("0.00");
					// Bytes are converted to megabytes with two decimals. For example, 1,572,864
					// bytes gives 1572864/1024/1024 = 1.5, shown as "1.50 MB " with a trailing
					// space.
					String sizeText = format.format((double)size / 1024 / 1024);
					sizeText = sizeText.concat(" MB ");

					attachmentTypeView.setText(type);
					attachmentSizeView.setText(sizeText);

					attachmentNameView.setText(name);
					// decodeFile returns null for a file that is not a decodable image, so
					// documents and audio fall through to a placeholder icon.
					Bitmap b = BitmapFactory.decodeFile(path);
					attachmentKind = attachment.type;
					if(b != null)
						attachmentIcon.setImageBitmap(b);
					else {
						String contentType = attachmentKind;
						ImageView iv = attachmentIcon;
						if(iv != null)
							populateAttchment(contentType, iv,path);
					}
				}
				else
				{
					attachmentCardView.setVisibility(View.GONE);

				}

			}

			// pending is shown as a count of minutes and only when it is positive. The same
			// positive-only rule governs the restricted and scheduleTime rows below.
			if(message.expiryMinutes > 0){
				expiryLayout.setVisibility(View.VISIBLE);
				expiryTimeView.setText(message.expiryMinutes + getString(R.string.dialog_mins));
			}
			else expiryLayout.setVisibility(View.GONE);

			if(message.restricted > 0){
				restrictedLayout.setVisibility(View.VISIBLE);
				restrictView.setText(getString(R.string.yes));
			}
			else restrictedLayout.setVisibility(View.GONE);


			if(message.scheduleTime > 0){
				scheduleLayout.setVisibility(View.VISIBLE);
				scheduleTimeView.setText(formatTime(message.scheduleTime));
			}
			else scheduleLayout.setVisibility(View.GONE);

			// The read and acknowledged lists are filled only when threadId contains "GRP". For other
			// messages both cards keep their layout defaults.
			if(message.threadId.contains("GRP")){
				RecipientMapper rm = RecipientMapper.getInstance();
				Vector<net.torrevex.partner.assam.model.Attachment2> recipients = rm.getRecipientsByMessageId(messageId);

				// Recipients are added to the acknowledged list only when the message's ack value
				// is exactly 1.
				int retDel = message.ack;

				// Each recipient is looked up by address, so the acknowledged list gets its own
				// contact. The address is copied onto the contact before it is added.
				for (int i = 0; i < recipients.size(); i++) {
					Attachment2 ar = recipients.elementAt(i);
					// The address is copied onto the contact because the adapter shows cashewnutId
					// as each row's subtitle.
					currentMember = ContactMapper.getInstance().getContact(ar.cashewnutId);
					currentMember.cashewnutId = ar.cashewnutId;
					// A recipient with readStatus 1 is added whether or not its firstName is set,
					// because both branches add the same contact.
					if(ar.readStatus == 1){
						if(currentMember != null && currentMember.firstName != null && ! currentMember.firstName.equals(""))
							readMembers.add(currentMember);
						else readMembers.add(currentMember);
					}

					if(retDel == 1)
					{
						if(ar.ackStatus == 1){
							if(currentMember != null && currentMember.firstName != null && ! currentMember.firstName.equals(""))
								ackMembers.add(currentMember);
							else ackMembers.add(currentMember);
						}
					}
				}

				// Each card is shown only when its list has at least one contact.
				if(readMembers.size() > 0){
					readCardView.setVisibility(View.VISIBLE);
				}else{
					readCardView.setVisibility(View.GONE);
				}

				if(ackMembers.size() > 0){
					ackCardView.setVisibility(View.VISIBLE);
				}else{
					ackCardView.setVisibility(View.GONE);
				}

				readListView.setAdapter(new StatusAdapter(this, readMembers));
				ackListView.setAdapter(new StatusAdapter(this, ackMembers));
				net.torrevex.partner.assam.util.ListUtils.adjustHeight(readListView);
				net.torrevex.partner.assam.util.ListUtils.adjustHeight(ackListView);

			}

		}



	}

	/**
	 * Shows a placeholder icon chosen from the content type or the file extension.
	 */
	private void populateAttchment(String contentType, ImageView iv, String path) {
		// Content type is checked first and the path suffix second. For example, a non-media type
		// with path "report.docx" gets the doc icon. endsWith is case-sensitive, so "REPORT.PDF"
		// gets the generic file icon. A null path throws at the first endsWith; the catch logs it
		// and leaves the icon unchanged.
		try {
			if(AttachmentTypes.isAudio(contentType))
				Picasso.with(this).load(R.drawable.documentaudio).into(iv, null);
			else if(AttachmentTypes.isImage(contentType))
				Picasso.with(this).load(R.drawable.documentpicture).into(iv, null);
			else if(AttachmentTypes.isVideo(contentType))
				Picasso.with(this).load(R.drawable.documentvideo).into(iv, null);
			else if(path.endsWith("pdf"))
				Picasso.with(this).load(R.drawable.documentpdf).into(iv, null);
			else if(path.endsWith("doc") || path.endsWith("docx"))
				Picasso.with(this).load(R.drawable.documentdoc).into(iv, null);
			else if(path.endsWith("html"))
				Picasso.with(this).load(R.drawable.documenthtml).into(iv, null);
			else if(path.endsWith("xls") || path.endsWith("xlsx"))
				Picasso.with(this).load(R.drawable.documentexcel).into(iv, null);
			else if(path.endsWith("ppt") || path.endsWith("pptx"))
				Picasso.with(this).load(R.drawable.documentppt).into(iv, null);
			else if(path.endsWith("txt"))
				Picasso.with(this).load(R.drawable.documenttxt).into(iv, null);
			else
				Picasso.with(this).load(R.drawable.ic_file).into(iv, null);
		} catch (Exception e){
			net.torrevex.partner.assam.util.DebugLog.log(TAG+e.getMessage() );
		}
	}

	/**
	 * Returns null when no attachment is stored, when no file path can be produced, or when any
	 * step throws. A thrown exception is logged.
	 */
	public static Attachment findAttachment(Message message) {
		Attachment attachment = null;
		try {
		RecipientMapper rm = RecipientMapper.getInstance();
		// Recipients are read by localId in both branches, though only the branch without a
		// groupId passes them on.
		Vector<net.torrevex.partner.assam.model.Attachment2> recipients = rm.getRecipientsByMessageId(message.localId);

		CryptoKey ecKey;

		// A non-blank groupId is passed trimmed, and the recipient list is not passed. With an empty
		// or null groupId, the recipients read from the mapper are passed with an empty string
		// instead.
		if(message.groupId != null && !message.groupId.equals("")){
			ecKey = CipherHelper.buildRequest(message.version, message.senderId, null, message.groupId.trim());
		}
		else
			ecKey = CipherHelper.buildRequest(message.version,  message.senderId, recipients, "");

		attachment = resolveAttachmentFile(message, ecKey);
		
		} catch (Exception e){
			net.torrevex.partner.assam.util.DebugLog.log(TAG+e.getMessage() );
		}
		return attachment;
	}

	/**
	 * Only the first stored attachment id is used. The file at originalPath is reused when
	 * fromThisDevice is above 1 and the file exists with exactly the recorded size. Otherwise
	 * saveAttachment is called, and the path it returns becomes localPath.
	 */
	private static Attachment resolveAttachmentFile(Message message, CryptoKey ecKey) {

		Attachment attachment;
		@SuppressWarnings("unchecked")
		Vector<Integer> v = AttachmentFiles.loadAttachments(message.localId);

		if(v.size() > 0){
			attachment = AttachmentFiles.loadAttachment(v.elementAt(0));
			String name = attachment.name;
			long size = attachment.size;
			// The padding field supplies the length argument passed to saveAttachment.
			int originalLength = attachment.padding;
			String path=attachment.originalPath;
			try{
				if(message.fromThisDevice > 1 && path != null && !path.trim().equalsIgnoreCase("")){
					File f = new File(path);
					if(f.exists())
						if(f.length() == size){
							attachment.localPath = path;
							return attachment;
						}
				}
			}catch(Exception e){
				net.torrevex.partner.assam.util.DebugLog.log(TAG+e.getMessage() );
			}

			String ret;
			// The last argument to saveAttachment is true only when restricted equals exactly 3.
			// Every other count, including values above 3, passes false.
			if(message.restricted==3)
				ret = AttachmentFiles.saveAttachment(name, message.localId + "_0", ecKey, originalLength, true);
			else
				ret = AttachmentFiles.saveAttachment(name, message.localId + "_0", ecKey, originalLength, false);

			// A null result from saveAttachment discards the attachment, so the caller hides the
			// card.
			if(ret != null)
				attachment.localPath = ret;
			else
				attachment = null;
		}else
			attachment = null;

		return attachment;

	}

	public static String formatTime(long timestamp)
	{
		// A new formatter is created on each call, using the default locale and time zone. The
		// 12-hour "hh" field is paired with an AM/PM marker. In UTC, timestamp 0 gives "01 Jan
		// 1970 12:00 AM".
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy hh:mm a");
		// The long is boxed to a Number, which SimpleDateFormat reads as milliseconds since the
		// epoch.
		return sdf.format(timestamp);
	}

	/**
	 * Closes the screen with RESULT_OK when the Home/Up button is pressed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Returns true for every item, including those that are not Home/Up, after the superclass
		// has seen the item.
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
			case android.R.id.home:
				setResult(RESULT_OK);
				finish();
				break;
		}

		return true;
	}

	/**
	 * Raw ArrayAdapter that draws each contact as a list_status_iem row with name, address and
	 * avatar.
	 */
	public final class StatusAdapter extends ArrayAdapter{

		private LayoutInflater inflater;
		private Context context;
		private ArrayList<net.torrevex.partner.assam.model.Contact> items=null;
		net.torrevex.partner.assam.util.ContactPhotos imageLoader = new net.torrevex.partner.assam.util.ContactPhotos();
		private TextView titleView, subtitleView;
		private ImageView iconView;

		public StatusAdapter(Context context, ArrayList<net.torrevex.partner.assam.model.Contact> computerSymbols) {
			super(context, R.layout.list_status_iem, computerSymbols);
			this.context = context;
			this.items=computerSymbols;
			inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {

			Contact lc;
			View rowView = convertView;

			// A recycled row is reused, and a new row is inflated only when none is supplied.
			if(rowView == null){
				rowView = ((Activity)context).getLayoutInflater().inflate(R.layout.list_status_iem, null,false);
			}
			// The view references are stored in adapter fields and overwritten for every row
			// drawn.
			titleView = (TextView) rowView.findViewById(R.id.textView3);
			subtitleView = (TextView) rowView.findViewById(R.id.textView);
			iconView = (ImageView) rowView.findViewById(R.id.icon);
			// The title is firstName and the subtitle is the cashewnutId copied onto the contact
			// in onCreate.
			titleView.setText(items.get(position).firstName);
			subtitleView.setText(items.get(position).cashewnutId);
			lc = items.get(position);
			if(lc != null)
				if(lc.avatar == null){
					lc.avatar = imageLoader.loadContactBitmap(getContext(),lc.phone, lc.firstName);
				}

			iconView.setImageBitmap(lc.avatar);

			return rowView;
		}

	}

}
