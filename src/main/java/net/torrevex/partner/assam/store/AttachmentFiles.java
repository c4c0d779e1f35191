/*
 * Keeps message attachments as encrypted copies in the attachment directory and records each one
 * through AttachmentMapper. saveAttachments builds one CryptoKey per message and then handles each
 * attachment in turn. It removes any file already named messageId_index.txt and encrypts the
 * attachment's source file there through exportAttachment. It then swaps the attachment's path for
 * the copy's path and inserts the row. saveAttachment goes the other way for one tag, decrypting
 * into the media directory unless a copy already exists there or the destination resolves outside
 * it.
 */
package net.torrevex.partner.assam.store;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import net.torrevex.partner.assam.security.CipherHelper;
import net.torrevex.partner.assam.crypto.CryptoKey;
import net.torrevex.partner.assam.model.Attachment;
import net.torrevex.partner.assam.model.Mailbox;
import net.torrevex.partner.assam.model.Message;
import net.torrevex.partner.assam.database.AttachmentMapper;
import net.torrevex.partner.assam.util.StorageUtils;

/**
 * AttachmentFiles is responsible for managing message attachments.
 */
public final class AttachmentFiles {
	
	/**
	 * Encrypts the given file into the attachment directory and returns the path of the copy.
	 */
	public static String exportAttachment(String tag, String fileName, CryptoKey key) {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		// The copy is the tag plus .txt in the attachment directory, so tag 12_0 gives 12_0.txt.
		// This path is returned even when opening either file throws, because the exception is
		// only printed.
		String pathName = StorageUtils.ensureDirectory("attachment") + tag + ".txt";
		
		try {
			fis = new FileInputStream(new File(fileName));
			fos = new FileOutputStream(new File(pathName));
			CipherHelper.encryptStream(fis, fos, key);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return pathName; 
	}
	
	/**
	 * Decrypts a stored attachment into the media directory. Returns the existing copy if
	 * there is one, or null if the stored attachment is missing or cannot be decrypted.
	 */
	public static String saveAttachment(String name, String tag, CryptoKey key, int secLevel, boolean replyOption) {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		// The encrypted source follows exportAttachment's naming. The destination joins tag and
		// attachment name, so tag 12_0 and name photo.jpg give mediaDir plus 12_0_photo.jpg.
		String pathName = StorageUtils.ensureDirectory("attachment") + tag + ".txt";
		String mediaDir = StorageUtils.getMediaPath(replyOption);
		String dest = mediaDir + tag + "_" + name;
		
		try {
			File f = new File(dest);
			// name comes from the attachment, so a name holding .. segments can resolve outside
			// mediaDir. That case returns null before any file is opened or created.
			if (!isWithin(mediaDir, f)) {
				return null;
			}
			// An existing destination is returned as it is, without decrypting again.
			if (f.exists()) {
				return dest;
			} else {
				File file = new File(pathName);
				if (file.exists()) {
					fis = new FileInputStream(file);
					fos = new FileOutputStream(dest, false);
					CipherHelper.decryptStream(fis, fos, key, secLevel);
				} else {
					return null;
				}				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			// On failure a partly written destination is closed and deleted. Otherwise a later
			// call would find it through exists() and hand back an incomplete file.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ce) {
					ce.printStackTrace();
				}
				new File(dest).delete();
			}
			return null;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return dest;
	}
	
	/**
	 * Compares canonical paths, so .. segments and symbolic links are resolved before the prefix
	 * test. The added separator stops a sibling such as media2 from matching a base named media.
	 * An IOException from getCanonicalPath reaches saveAttachment's catch and yields null.
	 */
	private static boolean isWithin(String base, File file) throws IOException {
		String root = new File(base).getCanonicalPath();
		if (!root.endsWith(File.separator)) {
			root += File.separator;
		}
		return file.getCanonicalPath().startsWith(root);
	}
    
    public static Vector loadAttachments(int messageId) {
        Vector res = null;
        
        try {
            res = AttachmentMapper.getInstance().getAttachmentsByMessageId(messageId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return res;
    }

    public static void saveAttachments(Mailbox mailbox, int messageId) {
       
        try {
        	CryptoKey key = null;
            Vector attachments = mailbox.attachments;
            // With no attachments no key is built and nothing is inserted.
            if (attachments.size()>0  ) {
                AttachmentMapper mapper = AttachmentMapper.getInstance();
                Message temp = mailbox.message;
                // A non-empty groupId selects the key built from groupId; otherwise the key is built from
                // the attachments field. BodyFiles.saveBody uses the same rule, so both files
                // share one key.
                if(temp.groupId!=null &&!temp.groupId.equals(""))
                	key =CipherHelper.buildRequest(temp.version, temp.senderId, null, temp.groupId.trim());
                else
                	key =CipherHelper.buildRequest(temp.version, temp.senderId, mailbox.recipients, "");
                
                Attachment attChmnt;
                String storage;
                for (int i = 0; i < attachments.size(); i++) {
                    attChmnt = (Attachment) attachments.elementAt(i);
                    attChmnt.messageId = messageId;
                    String pathName = "";
                    try {
                        // The index i, taken from the vector order, is part of each storage name:
                        // message 12 gives 12_0.txt, 12_1.txt and so on.
                        pathName = StorageUtils.ensureDirectory("attachment") + messageId + "_" + i + ".txt";
                        File f = new File(pathName);
                        // An earlier file under this name is removed first, so an attachment
                        // without a source path cannot leave a stale encrypted copy under its
                        // name.
                        if (f.exists()) {
                        	f.delete();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Attachments with a blank or null path are still inserted with that path.
                    // Only the others are encrypted and get the copy's path.
                    if (attChmnt.path != null && !attChmnt.path.trim().equals("")) {
                    	storage = messageId + "_" + i ;
                        attChmnt.path = exportAttachment(storage, attChmnt.path, key);
                    }
                    
                    // An exception from one insert skips every later attachment, since only the
                    // outer catch handles it.
                    mapper.insertAttachment(attChmnt);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Attachment loadAttachment(int attachmentId) {
        Attachment res = null;
        
        try {
            AttachmentMapper mapper = AttachmentMapper.getInstance();
            res = mapper.getAttachment(attachmentId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return res;
    }
}
