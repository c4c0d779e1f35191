package net.torrevex.partner.assam.attachment;

import net.torrevex.partner.assam.model.Attachment;

public final class UploadJson {
  private static String keyAttachmentName = "attachment_name",
    keySize = "size",
    keyPadding = "padding", 
    keyMsgId = "msg_id", 
    keyToken = "token", 
    keyAttachmentNameAlt = "attachment_name", 
    keySizeAlt = "size", 
    keyPaddingAlt = "padding", 
    keyMsgIdAlt = "msg_id",
    keyData = "data",
    keyUploadedFileName = "uploaded_file_name";
  
  
  // Builds the opening of the upload command; the caller appends the uploaded file name and then closeBody().
  public static String buildUploadCommand(Attachment uploadFileAttachment, String msgId) {
    // Size and padding are inserted without escaping.
    return "{"+
 		         "\"cmd\":3,"+
        		     "\""+keyData+"\":{"+
         		       "\""+keyMsgIdAlt+"\":\""+escape(msgId)+"\","+
         		       "\""+keyAttachmentNameAlt+"\":\""+escape(String.valueOf(uploadFileAttachment.name))+"\","+
         		       "\""+keySizeAlt+"\":\""+uploadFileAttachment.size+"\","+
         		       "\""+keyPaddingAlt+"\":\""+uploadFileAttachment.padding+"\","+
         		       "\""+keyUploadedFileName+"\":\"";
  }

  // Escapes backslashes and quotes so a value cannot break out of its JSON string.
  private static String escape(String value) {
    // A null value becomes the text null inside the surrounding quotes, not a JSON null.
    if (value == null) {
      return "null";
    }
    // Backslashes must be doubled before quotes are escaped, or the backslash added for each quote
    // would be doubled too. For example, a"b becomes a\"b.
    return value.replace("\\", "\\\\").replace("\"", "\\\"");
  }

  public static String closeBody() {
    // Closes the uploaded_file_name string, then the data object, then the outer command object.
    return "\"}}";
  }
}
