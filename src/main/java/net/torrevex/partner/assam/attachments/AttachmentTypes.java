package net.torrevex.partner.assam.attachments;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * Mime types of attachments, found from the file name's extension.
 */
public final class AttachmentTypes {

	private AttachmentTypes() {
	}

	/** The mime type for the file's extension; "" when it is not known. */
	public static String getMimeType(String path) {
		if (path == null) {
			return "";
		}
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return "";
		}
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
		return type == null ? "" : type;
	}

	public static boolean isImage(String mimeType) {
		return mimeType != null && mimeType.startsWith("image/");
	}

	public static boolean isVideo(String mimeType) {
		return mimeType != null && mimeType.startsWith("video/");
	}

	public static boolean isAudio(String mimeType) {
		return mimeType != null && mimeType.startsWith("audio/");
	}
}
