/*
 * Stores each message body in a file named id.txt in the app's private file area. It reads the
 * body back from there or, when that file is absent, from the body directory given by
 * StorageUtils. saveBody builds the message's key, encrypts the body text and writes it with
 * openFileOutput. With compressed true, a non-blank body is written unencrypted, with line breaks
 * and backslashes stripped. Reads give an empty string rather than null when the file is missing
 * or an error occurs.
 */
package net.torrevex.partner.assam.store;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import android.content.Context;

import net.torrevex.partner.assam.CashewnutApplication;
import net.torrevex.partner.assam.security.CipherHelper;
import net.torrevex.partner.assam.crypto.CryptoKey;
import net.torrevex.partner.assam.model.Folder;
import net.torrevex.partner.assam.model.Mailbox;
import net.torrevex.partner.assam.model.Message;
import net.torrevex.partner.assam.util.StorageUtils;

/**
 * BodyFiles is responsible for managing the message bodies stored on the device.
 */
public final class BodyFiles {
	private static final String DIR_NAME = "body";
	
	/**
	 * Reads the body from internal storage, falling back to the body directory.
	 */
	public static String loadBody(int articleId) {
		// Both places use the same name, so id 42 reads 42.txt. The private file wins when both
		// exist.
		String pathName = bodyFileName(articleId);
		
		if (fileExists(pathName)) {
			return readFile(pathName);
		} else {
			return readBodyFile(articleId);
		}
	}
	
	/**
	 * Returns an empty string, not null, when the file is missing or reading fails. The stream is
	 * closed before returning.
	 */
	public static String readFile(String fileName) {
		String body = "";
		
		// getFileStreamPath resolves the name in the same private directory that openFileInput
		// reads, so the existence check matches the file opened next.
		File file = CashewnutApplication.appContext.getFileStreamPath(fileName);
		if (file == null || !file.exists())
			return body;
		
		FileInputStream fis = null;
		StringBuilder contents = new StringBuilder();
		try {
			fis = CashewnutApplication.appContext.openFileInput(fileName);
			// No charset is given, so the platform default decodes what saveBody encoded with
			// getBytes(), which uses the same default.
			Reader reader = new InputStreamReader(fis);
			char[] buf = new char[1024];
			int numRead = 0;
			while((numRead = reader.read(buf)) > 0) {
				contents.append(buf, 0, numRead);
			}
			body = contents.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return body;
	}
	
	public static void deleteBody(int articleId) {
		String pathName = bodyFileName(articleId);
		
		// Only one place is cleared per call: the private file when it exists, otherwise id.txt in
		// the body directory.
		if (fileExists(pathName)) {
			try {
				File file = CashewnutApplication.appContext.getFileStreamPath(pathName);
				// Delete the file
				if (file != null && file.exists())
					file.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}  else {
			
			try {
				String name = StorageUtils.getStorageDir(DIR_NAME);
				
				if (!name.endsWith("//")) {
					name += "//";
				}
				
				pathName = name + articleId + ".txt";
				
				File file = new File(pathName);
				if (file.exists()) {
					file.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Any exception counts as not found, which sends loadBody and deleteBody to the body
	 * directory.
	 */
	private static boolean fileExists(String fileName) {
		try {
			File file = CashewnutApplication.appContext.getFileStreamPath(fileName);
			// Check if the file exists
			if (file != null && file.exists())
				return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Builds the same directory path as deleteBody and reads with the same loop and default
	 * charset as readFile. A missing file or any IOException gives an empty string.
	 */
	private static String readBodyFile(int id) {
		FileInputStream fis = null;
		String pathName = "";
		String body = "";
		
		String name = StorageUtils.getStorageDir(DIR_NAME);
		
		if (!name.endsWith("//")) {
			name += "//";
		}
		
		pathName = name + id + ".txt";
		
		try {
			File file = new File(pathName);
			if (!file.exists()) return body;
			
			fis = new FileInputStream(file);
			
			StringBuilder contents = new StringBuilder();
			Reader reader = new InputStreamReader(fis);
			char[] buf = new char[1024];
			int numRead = 0;
			while((numRead = reader.read(buf)) > 0) {
				contents.append(buf, 0, numRead);
			}
			body = contents.toString();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			
			try {
				if (fis != null)
					fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return body;
	}
	
	/**
	 * Removes backslashes and line breaks, both real and escaped.
	 */
	private static String stripNewlines(String text) {
		// The single-backslash pass runs before the passes for the escaped two-character forms. If
		// a pass throws, the text is returned as it stood after the last pass that finished.
		try {
			text = StorageUtils.replaceSeparator(text, "\\", "");
			text = StorageUtils.replaceSeparator(text, "\r", "");
			text = StorageUtils.replaceSeparator(text, "\n", "");
			text = StorageUtils.replaceSeparator(text, "\\r", "");
			text = StorageUtils.replaceSeparator(text, "\\n", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return text;
	}

	/**
	 * A bare name with no directory, because openFileOutput and getFileStreamPath accept only a
	 * name inside the private files directory.
	 */
	private static String bodyFileName(int articleId) {
		String filename = articleId + ".txt";
		return filename;
	}
	
	/**
	 * Returns true once the key and text are built, even if writing the file fails, because the
	 * inner try catches that failure.
	 */
	public boolean saveBody(Mailbox bundle, int messageId, boolean compressed) {
		CryptoKey key = null;
		boolean ret = false;
		
		try {
			String pathName = bodyFileName(messageId);
			Message message = bundle.message;
			
			Folder backing = bundle.body;
			if (message.groupId != null && !message.groupId.equals(""))
				key = CipherHelper.buildRequest(message.version, message.senderId, null, message.groupId.trim());
			else
				key = CipherHelper.buildRequest(message.version, message.senderId, bundle.recipients, "");
			
			String text;
			
			// Null, empty and whitespace-only text is replaced by three spaces before encryption,
			// whether or not compressed is set.
			if (backing != null && backing.text != null && backing.text.trim().length() > 0) 
				text = !compressed ? CipherHelper.encryptToString(backing.text, key) : stripNewlines(backing.text);
			else
				text = CipherHelper.encryptToString("   ", key);
			
			try {
				// MODE_PRIVATE overwrites any file with the same name, so saving an id again
				// replaces its body.
				FileOutputStream fos = CashewnutApplication.appContext.openFileOutput(pathName, Context.MODE_PRIVATE);
				
				fos.write(text.getBytes());
				
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
}
