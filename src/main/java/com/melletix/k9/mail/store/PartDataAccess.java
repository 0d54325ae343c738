/*
 * Stores a message's MIME part tree in the parts table and rebuilds it from there. saveParts runs
 * saveAttachmentTree inside a database callback, and that walks the tree depth first while
 * savePart writes one row per part. Small bodies are kept inline in small_content, and larger ones
 * go to a file in attachmentDirectory whose provider URI is written to content_uri. loadPart reads
 * every row of a message, rebuilds each part's headers and body from the columns, then links
 * children into their parent's Multipart through parent_part_id, where -1 marks the root. Ids
 * written by savePart are set back on local parts, so later saves without forceInsert update those
 * rows.
 */
package com.melletix.k9.mail.store;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.melletix.k9.Account;
import com.melletix.k9.helper.StringUtils;
import com.melletix.k9.helper.Utility;
import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.BodyPart;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Multipart;
import com.melletix.k9.mail.Part;
import com.melletix.k9.mail.internet.MimeBodyPart;
import com.melletix.k9.mail.internet.MimeUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.james.mime4j.codec.EncoderUtil;
import org.apache.james.mime4j.codec.EncoderUtil.Usage;

import pl.meldetro.contrib.k9.mail.BodyFactory;
import pl.meldetro.contrib.k9.mail.BodySource;
import pl.meldetro.contrib.k9.mail.DownloadableBody;
import pl.meldetro.contrib.k9.provider.AttachmentProvider;

public class PartDataAccess {
    /**
     * Passed to AttachmentProvider to build the content URI of attachments that are saved as
     * files.
     */
    private Account account;
    /**
     * Lets loadPart build body sources that read from a stored content URI.
     */
    private Application application;
    /**
     * Holds the temporary attachment files, and their final copies named by part id.
     */
    private java.io.File attachmentDirectory;

    public PartDataAccess(Account account, Application application, java.io.File attachmentDirectory) {
        this.account = account;
        this.application = application;
        this.attachmentDirectory = attachmentDirectory;
    }
    
    /**
     * Returns the root part of the message with the given id, or null when no row has parent -1.
     * If several rows have parent -1, the last one read wins. Parts whose parent row is absent, or
     * whose parent body is not a Multipart, are left out of the tree.
     */
    public BodyPart loadPart(SQLiteDatabase db, long id) throws MessagingException {
        // Insertion order follows the cursor's row order, so children are added to their Multipart
        // in the order the query returned them.
        Map<Long, PartDataAccess$PartWithParentId> partsMap = new LinkedHashMap<Long, PartDataAccess$PartWithParentId>();
        String query = "SELECT id, parent_part_id, store_data, mime_type_and_subtype, size, name," +
                "content_encoding, content_disposition, content_id, content_type_params," +
                "content_uri, small_content FROM parts WHERE message_id = ?";
        
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, new String[] { Long.toString(id) });
            while (cursor.moveToNext()) {
                long partId = cursor.getLong(0);
                long parentId = cursor.getLong(1);
                String storeData = cursor.getString(2);
                String mimeTypeAndSubtype = cursor.getString(3);
                long size = cursor.getLong(4);
                String name = cursor.getString(5);
                String contentEncoding = cursor.getString(6);
                String contentDisposition = cursor.getString(7);
                String contentId = cursor.getString(8);
                String contentTypeParams = cursor.getString(9);
                String contentUriStr = cursor.getString(10);
                byte[] smallContent = cursor.getBlob(11);
                
                // Signed-out rows get their own part type. Every other row becomes a local part
                // carrying its row id, so saving it again without forceInsert updates this row
                // instead of inserting a new one.
                MimeBodyPart part;
                // إنشاء الجزء المناسب بناءً على نوع المحتوى
                if (mimeTypeAndSubtype.equalsIgnoreCase("application/k9-signed-out")) {
                    part = new MELocalStore$SignedContentBodyPart();
                } else {
                    part = new MELocalStore$LocalMimeBodyPart(null, partId);
                }
                
                // إعداد خصائص الجزء
                part.setHeader("Content-Transfer-Encoding", contentEncoding);
                
                // Rebuilds the full header from the split columns, e.g. text/plain and
                // charset=utf-8 become "text/plain; charset=utf-8".
                String contentType = mimeTypeAndSubtype;
                if (contentTypeParams != null) {
                    contentType += "; " + contentTypeParams;
                }
                part.setHeader("Content-Type", contentType);
                
                // With a stored name, the disposition is rebuilt with filename and size parameters
                // and defaults to attachment. For example, name a.pdf, no disposition and size
                // 1234 give "attachment;\n filename="a.pdf";\n size=1234". savePart reads this
                // size parameter back when the body yields no size.
                if (name != null) {
                    // Names that need it are encoded as MIME encoded words by mime4j before they
                    // are placed in the header.
                    String encodedName = EncoderUtil.encodeIfNecessary(name, Usage.WORD_ENTITY, 7);
                    String contentDispositionValue = (contentDisposition != null) ? contentDisposition : "attachment";
                    part.setHeader("Content-Disposition", String.format("%s;\n filename=\"%s\";\n size=%d", 
                            contentDispositionValue, encodedName, size));
                } else {
                    if (!StringUtils.isNullOrEmpty(contentDisposition)) {
                        part.setHeader("Content-Disposition", contentDisposition);
                    }
                }
                
                part.setHeader("Content-ID", contentId);
                part.setHeader("X-Android-Attachment-StoreData", storeData);
                
                // إعداد محتوى الجزء
                BodySource bodySource;
                // Inline bytes take precedence over a content URI, and a row with neither gets a
                // source built from null.
                if (smallContent != null) {
                    bodySource = new BodySource(smallContent);
                } else if (contentUriStr != null) {
                    bodySource = new BodySource(application, Uri.parse(contentUriStr), size);
                } else {
                    bodySource = new BodySource(null);
                }
                
                part.setBody(BodyFactory.createBody(part, bodySource));
                
                partsMap.put(partId, new PartDataAccess$PartWithParentId(this, part, parentId));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        // ربط الأجزاء بآبائها
        BodyPart rootPart = null;
        // Linking waits until every row is read and the cursor is closed, because a child row may
        // come before its parent row.
        for (Long partId : partsMap.keySet()) {
            PartDataAccess$PartWithParentId partInfo = partsMap.get(partId);
            if (partInfo.getParentId().longValue() == -1) {
                rootPart = partInfo.getPart();
            } else {
                PartDataAccess$PartWithParentId parentInfo = partsMap.get(partInfo.getParentId());
                if (parentInfo != null && parentInfo.getPart().getBody() instanceof Multipart) {
                    Multipart parent = (Multipart)parentInfo.getPart().getBody();
                    parent.addBodyPart(partInfo.getPart());
                }
            }
        }
        return rootPart;
    }
    
    /**
     * Runs the save as a database callback and unwraps its WrappedException. An IOException cause
     * is rethrown as is, and any other cause is cast to MessagingException. forceInsert makes
     * every part insert a new row even when it already carries a part id.
     */
    public void saveParts(LockableDatabase db, final IMessage message, final long messageId, final boolean forceInsert) throws IOException, MessagingException {
        try {
            db.execute(true, new PartDataAccess$1(this, message, messageId, forceInsert));
        } catch (LockableDatabase.WrappedException e) {
            Throwable throwable = e.getCause();
            if (throwable instanceof IOException) {
                throw (IOException)throwable;
            }
            throw (MessagingException)throwable;
        }
    }
    
    /**
     * Saves the part first, then its children with the new row id as their parent, so a parent row
     * always exists before its children's rows. Recursion stops at a part whose save returned -1
     * or whose body is not a Multipart.
     */
    final void saveAttachmentTree(SQLiteDatabase db, Part part, long messageId, long parentPartId, boolean forceInsert) throws IOException, MessagingException {
        long partId = savePart(db, part, messageId, parentPartId, forceInsert);
        if (partId != -1L && part.getBody() != null && part.getBody() instanceof Multipart) {
            Multipart multiPart = (Multipart)part.getBody();
            for (int i = 0; i < multiPart.getCount(); ++i) {
                saveAttachmentTree(db, multiPart.getBodyPart(i), messageId, partId, forceInsert);
            }
        }
    }
    
    /**
     * Writes one part's row and returns its id. It updates the row when the part is a local part
     * with an id and forceInsert is false, and inserts otherwise. IO and messaging errors are
     * wrapped in WrappedException so they reach saveParts as its cause.
     */
    private long savePart(SQLiteDatabase db, Part part, long messageId, long parentPartId, boolean forceInsert) throws IOException, MessagingException {
        try {
            long partId = -1L;
            // A non-local part, or forceInsert, leaves -1 here, which selects the insert path
            // below.
            if (!forceInsert && part instanceof MELocalStore$LocalMimeBodyPart) {
                partId = ((MELocalStore$LocalMimeBodyPart)part).getPartId();
            }
            Uri contentUri = null;
            long size = -1L;
            File tempAttachmentFile = null;
            byte[] smallContent = null;
            
            // Bodies below 4096 bytes are stored inline, larger ones in a file
            if (part.getBody() != null) {
                Body body = part.getBody();
                if (body instanceof DownloadableBody) {
                    DownloadableBody downloadableBody = (DownloadableBody)body;
                    BodySource bodySource = downloadableBody.getBodySource();
                    // With no body source nothing is stored, and size stays -1 for the fallback
                    // below.
                    if (bodySource == null) {
                    } else if (bodySource.getData() != null && bodySource.getData().length <= 4096) {
                        // In-memory data of up to and including 4096 bytes is stored inline as it
                        // is.
                        smallContent = bodySource.getData();
                        size = smallContent.length;
                    } else if (bodySource.getUri() != null) {
                        // A body already backed by a URI keeps that URI and its stated length, and
                        // no file is written.
                        contentUri = bodySource.getUri();
                        size = bodySource.getLength();
                    } else {
                        // Otherwise the body is read from its stream.
                        InputStream inputStream = body.getInputStream();
                        if (inputStream != null) {
                          try {
                            byte[] buffer = new byte[4096];
                            // The first 4096 bytes are read in full; a body that fills the buffer
                            // goes to a file, so exactly 4096 bytes are not stored inline.
                            int len = IOUtils.read(inputStream, buffer, 0, 4096);
                            // An empty stream stores nothing and leaves size at -1.
                            if (len > 0) {
                                if (len < 4096) {
                                    smallContent = new byte[len];
                                    System.arraycopy(buffer, 0, smallContent, 0, len);
                                    size = len;
                                } else {
                                    // The temp file gets its final name only after the row id is
                                    // known, further below.
                                    tempAttachmentFile = File.createTempFile("att", null, this.attachmentDirectory);
                                    FileOutputStream out = new FileOutputStream(tempAttachmentFile);
                                    try {
                                        out.write(buffer);
                                        // Size is the bytes copied after the buffer plus the 4096
                                        // already written. For example, a 10000-byte body copies
                                        // 5904 more, giving 10000.
                                        size = IOUtils.copy(inputStream, out) + len;
                                    } finally {
                                        out.close();
                                    }
                                }
                            }
                          } finally {
                            inputStream.close();
                          }
                        }
                    }
                } else {
                    // Bodies that are not downloadable are read the same way, using a manual read
                    // loop instead of IOUtils.read.
                    InputStream in = body.getInputStream();
                    if (in != null) {
                        try {
                            byte[] buffer = new byte[4096];
                            int len = in.read(buffer, 0, 4096);
                            // Keeps reading until the buffer holds 4096 bytes or the stream ends,
                            // since one read may return fewer bytes. For example, reads of 1000
                            // and 500 followed by end of stream give len 1500. If the first read
                            // returns -1, the loop is skipped and nothing is stored.
                            while (len >= 0 && len < 4096) {
                                int n = in.read(buffer, len, 4096 - len);
                                if (n < 0) {
                                    break;
                                }
                                len += n;
                            }
                            if (len > 0) {
                                if (len < 4096) {
                                    smallContent = new byte[len];
                                    System.arraycopy(buffer, 0, smallContent, 0, len);
                                    size = len;
                                } else {
                                    tempAttachmentFile = File.createTempFile("att", null, this.attachmentDirectory);
                                    FileOutputStream out = new FileOutputStream(tempAttachmentFile);
                                    try {
                                        out.write(buffer);
                                        size = IOUtils.copy(in, out) + len;
                                    } finally {
                                        out.close();
                                    }
                                }
                            }
                        } finally {
                            in.close();
                        }
                    }
                }
            }
            
            // Falls back to the size parameter of Content-Disposition, as written by loadPart.
            if (size == -1L) {
                String contentDisposition = part.getDisposition();
                if (contentDisposition != null) {
                    String sizeStr = MimeUtility.getHeaderParameter(contentDisposition, "size");
                    if (sizeStr != null) {
                        size = Integer.parseInt(sizeStr);
                    }
                }
            }
            
            // A part with neither a body size nor a size parameter is stored with size 0.
            if (size == -1L) {
                size = 0L;
            }
            
            // Multiple store-data header values are joined with commas into one column.
            String storeData = Utility.combine(part.getHeader("X-Android-Attachment-StoreData"), ',');
            // The name comes first from the Content-Type name parameter, and falls back to the
            // disposition filename further below.
            String encodedName = MimeUtility.getHeaderParameter(part.getContentType(), "name");
            String name = MimeUtility.unfoldAndDecode(encodedName);
            String contentId = MimeUtility.getHeaderParameter(part.getContentId(), null);
            String contentEncoding = part.getEncoding();
            String contentDisposition = MimeUtility.unfoldAndDecode(part.getDisposition());
            
            // Only the parameters after the first semicolon are kept, while the type itself is
            // stored from getMimeType. For example, "text/plain; charset=utf-8" gives
            // "charset=utf-8", and "text/plain;" gives null.
            String type = part.getContentType();
            String contentTypeParams = null;
            if (type != null) {
                int semi = type.indexOf(';');
                if (semi != -1) {
                    contentTypeParams = type.substring(semi + 1).trim();
                    if (contentTypeParams.length() == 0) {
                        contentTypeParams = null;
                    }
                }
            }
            
            // Stores only the disposition type, e.g. "attachment". loadPart rebuilds filename and
            // size from their own columns.
            String contentDispositionType = contentDisposition;
            if (contentDisposition != null) {
                // For example, "attachment; filename=a.pdf" gives "attachment", and a value
                // without a semicolon is kept whole.
                int semi = contentDisposition.indexOf(';');
                if (semi != -1) {
                    contentDispositionType = contentDisposition.substring(0, semi);
                }
            }
            
            if (name == null && contentDisposition != null) {
                encodedName = MimeUtility.getHeaderParameter(contentDisposition, "filename");
                name = MimeUtility.unfoldAndDecode(encodedName);
            }
            
            // The insert writes every column, and insertOrThrow throws on failure instead of
            // returning -1.
            if (partId == -1L) {
                ContentValues cv = new ContentValues();
                cv.put("message_id", messageId);
                cv.put("parent_part_id", parentPartId);
                cv.put("content_uri", (contentUri != null) ? contentUri.toString() : null);
                cv.put("small_content", smallContent);
                cv.put("store_data", storeData);
                cv.put("mime_type_and_subtype", part.getMimeType());
                cv.put("size", size);
                cv.put("name", name);
                cv.put("content_disposition", contentDispositionType);
                cv.put("content_id", contentId);
                cv.put("content_encoding", contentEncoding);
                cv.put("content_type_params", contentTypeParams);
                partId = db.insertOrThrow("parts", "message_id", cv);
            } else {
                // Updating an existing row changes only its parent, content and size. Name, type,
                // disposition and the other header columns keep their stored values.
                ContentValues cv = new ContentValues();
                cv.put("parent_part_id", parentPartId);
                cv.put("content_uri", (contentUri != null) ? contentUri.toString() : null);
                cv.put("small_content", smallContent);
                cv.put("size", size);
                db.update("parts", cv, "id = ?", new String[] { Long.toString(partId) });
            }
            
            // Once the row id is known, the temp file is renamed to that id in the attachment
            // directory. content_uri is then set to the provider URI, replacing the null written
            // above.
            if (partId != -1L && tempAttachmentFile != null) {
                tempAttachmentFile.renameTo(new File(this.attachmentDirectory, Long.toString(partId)));
                Uri uri = AttachmentProvider.getAttachmentUri(account, partId, part.getMimeType(), name, size);
                ContentValues cv = new ContentValues();
                cv.put("content_uri", (uri != null) ? uri.toString() : null);
                db.update("parts", cv, "id = ?", new String[] { Long.toString(partId) });
            }
            
            // Writing the id back lets the next save without forceInsert update this row.
            if (partId != -1L && part instanceof MELocalStore$LocalMimeBodyPart) {
                MELocalStore$LocalMimeBodyPart localPart = (MELocalStore$LocalMimeBodyPart) part;
                localPart.setPartId(partId);
            }
            
            return partId;
        } catch (MessagingException e) {
            throw new LockableDatabase.WrappedException(e);
        } catch (IOException e) {
            throw new LockableDatabase.WrappedException(e);
        }
    }
}
