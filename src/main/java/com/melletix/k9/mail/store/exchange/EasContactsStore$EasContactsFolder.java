/*
 * Exchange ActiveSync contacts folder that builds WBXML Sync requests for one server collection,
 * posts them through the owning store, and reads the replies with EasContactsSyncParser.
 * syncContact and deleteContact each push one local change, while fetchContacts pulls server
 * changes page by page and writes changed and deleted contacts into the local contacts database.
 * Every request is built from the folder's current sync key, and a reply result of 1 with a new
 * key replaces it, so each request depends on the key left by the one before. Provisioning demands
 * come as an HTTP status, a parser result of 140 or a parser exception; each goes through the
 * store's tryProvision and allows one retry. The remaining Folder overrides do no server work and
 * return fixed values.
 */
package com.melletix.k9.mail.store.exchange;

import com.melletix.k9.K9;
import com.melletix.k9.MLog;
import com.melletix.k9.controller.MessageRetrievalListener;
import com.melletix.k9.mail.EasAbstractFolder;
import com.melletix.k9.mail.FetchProfile;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.Folder.FolderType;
import com.melletix.k9.mail.Folder.OpenMode;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.RetryAfterProvisioningException;
import com.melletix.k9.mail.exchange.contacts.EasContactsSyncParser;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.exchange.adapter.Parser;
import com.melletix.k9.mail.store.exchange.adapter.Serializer;
import com.melletix.k9.mail.store.exchange.data.Contact;
import com.melletix.k9.mail.store.exchange.database.ContactsDbManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ByteArrayEntity;

/**
 * The owning store supplies the protocol version, HTTP posting, connection reclaim and the
 * provisioning and auth status checks used by every request here.
 */
public class EasContactsStore$EasContactsFolder extends EasAbstractFolder {
  final EasContactsStore store;

    /**
     * The account comes from the store, so a folder belongs to the store's account; folderType is
     * kept as passed.
     */
    public EasContactsStore$EasContactsFolder(final EasContactsStore store, final String displayName, final String serverName, final int folderType) {
        super(store.getAccount(), displayName, serverName, folderType);
        this.store = store;
  }

  /**
   * Sends the contact as a new item keyed by its local contact id.
   */
  public void addContact(Contact c) throws MessagingException {
        syncContact(c, false);
  }

  /**
   * Sends the contact as a change keyed by its server uid.
   */
  public void updateContact(Contact c) throws MessagingException {
        syncContact(c, true);
  }

  /**
   * Sends a single contact as an add, keyed by local contact id, or as a change, keyed by server
   * uid. A network, authentication or server error is thrown, so the caller can send it again later.
   * A provisioning demand is retried once after tryProvision.
   */
  public void syncContact(Contact c, boolean isChange) throws MessagingException {
        // tries caps provisioning retries at one and first forces the first pass; the loop repeats
        // only when retry is set. For example, a first provisioning demand sets tries to 1 and
        // retry to true, and a second demand finds tries at 1, leaves retry false and lets the
        // loop end without throwing.
        int tries = 0;
        boolean retry = false;
        boolean first = true;
        while (retry || first) {
              retry = false;
              first = false;
              Serializer s = new Serializer(true, true);
              try {
                    // The version decides which elements the request carries; it is read again for
                    // the contact body below.
                    double proto = this.store.getProtocolVersionDouble();
                    String syncKey = getSyncKey();
                    s.start(5).start(28).start(15);
                    // Below 12.1 the collection name is sent as well, e.g. 12.0 includes it and
                    // 14.0 does not.
                    if (proto < 12.1d) {
                          s.data(16, getCollectionName());
                    }
                    // The key read above is sent with the folder's server name; only a result of 1
                    // below replaces it.
                    s.data(11, syncKey).data(18, getServerName());
                    s.start(22);
                    // A change is addressed by the server uid, an add by the local contact id
                    // turned into a string, e.g. id 42 becomes "42".
                    if (isChange) {
                          s.start(8);
                          s.data(13, c.getUid());
                    } else {
                          s.start(7);
                          s.data(12, "" + c.getContactId());
                    }
                    s.start(29);
                    // The contact writes its own fields into the open element for the given
                    // protocol version.
                    c.serializeToWBXML(s, this.store.getProtocolVersionDouble());
                    // Six end() calls close, innermost first, the six elements opened above, so
                    // adding another nested start needs one more end.
                    s.end().end().end().end().end().end().done();
                    // Posts the encoded bytes as a Sync command with a timeout value of 30000.
                    HttpResponse httpResponse = this.store.sendHttpClientPost("Sync", new ByteArrayEntity(s.toByteArray()), 30000);
                    // Response handling sits in its own try so the finally block reclaims the
                    // connection on every outcome, including the provisioning exceptions; a post
                    // that throws never reaches it.
                    try {
                          int responseCode = httpResponse.getStatusLine().getStatusCode();
                          if (responseCode == HttpStatus.SC_OK) {
                                InputStream istream = httpResponse.getEntity().getContent();
                                // A 200 reply without a body is only logged; the sync key stays as
                                // it was and the method returns normally.
                                if (istream != null) {
                                      // The parser receives a list holding just this contact.
                                      ArrayList<Contact> contacts = new ArrayList<>();
                                      contacts.add(c);
                                      EasContactsSyncParser p = new EasContactsSyncParser(istream, this, this.mAccount, contacts);
                                      p.parse();
                                      int result = p.getResult();
                                      // A result of 140 is handled as a provisioning demand: if
                                      // tryProvision succeeds the retry exception is caught by the
                                      // outer catch, otherwise a plain MessagingException reaches
                                      // the caller.
                                      if (result == 140) {
                                            if (this.store.tryProvision()) {
                                                  throw new RetryAfterProvisioningException("provisioning required:");
                                            }
                                            throw new MessagingException("provisioning required:");
                                      } else if (result == 1) {
                                            String newSyncKey = p.getNewSyncKey();
                                            if (newSyncKey != null) {
                                                  setSyncKey(newSyncKey);
                                                  this.mAccount.getLocalContactsStore().getLocalFolder(this.displayName).setPushState(newSyncKey);
                                                  // A new listener instance is registered with the
                                                  // account's controller for every key change, tied to
                                                  // this folder.
                                                  K9.app.getController(this.mAccount).addListener(new EasContactsStore$EasContactsFolder$1(this));
                                            }
                                            // Only adds are saved to the local contacts database
                                            // here; a change leaves local rows untouched.
                                            if (!isChange) {
                                                  ContactsDbManager.saveContact(this.mAccount.getLocalContactsStore().getDatabase(), c);
                                            }
                                      } else if (result == 3) {
                                            revertSyncKey();
                                      }
                                } else {
                                      MLog.debug("mySecureMail", "Empty input stream in sync command response");
                                }
                          } else {
                                // Non-200 statuses are sorted by the store: a provisioning status
                                // may lead to one retry, while an auth status and every other
                                // status end in a MessagingException.
                                if (this.store.isProvisionError(responseCode)) {
                                      if (this.store.tryProvision()) {
                                            throw new RetryAfterProvisioningException("provisioning required:");
                                      }
                                      throw new MessagingException("provisioning required:");
                                } else if (this.store.isAuthError(responseCode)) {
                                      throw new MessagingException("Authentication error received while downloading messages");
                                } else {
                                      throw new MessagingException("Unknown error received while downloading messages");
                                }
                          }
                    } catch (Parser.EasNeedsProvisioningException e) {
                          if (this.store.tryProvision()) {
                                throw new RetryAfterProvisioningException("provisioning required:");
                          }
                          throw new MessagingException("provisioning required:");
                    } finally {
                          this.store.reclaimConnection(httpResponse);
                    }
              } catch (RetryAfterProvisioningException e) {
                    // retry once after provisioning
                    if (tries < 1) {
                          tries++;
                          retry = true;
                    }
              } catch (IOException e) {
                    // I/O failures, including those from the post itself, are wrapped so callers
                    // only see MessagingException.
                    e.printStackTrace();
                    throw new MessagingException("Contact not sent", e);
              } catch (MessagingException e) {
                    e.printStackTrace();
                    throw e;
              }
        }
  }

    /**
     * Both arguments are ignored; the result is the push state last stored on the folder.
     */
    @Override
    public String getNewPushState(String oldPushState, IMessage message) {
    return getPushState();
  }

  /**
   * Sends a delete for one contact keyed by its server uid, following the same request, retry and
   * error flow as syncContact. Unlike syncContact, the parser gets no contact list, nothing is
   * written to the local database, and a new key registers no listener.
   */
  public void deleteContact(Contact c) throws MessagingException {
        int tries = 0;
        boolean retry = false;
        boolean first = true;
        while (retry || first) {
              retry = false;
              first = false;
              Serializer s = new Serializer(true, true);
              try {
                    double proto = this.store.getProtocolVersionDouble();
                    String syncKey = getSyncKey();
                    s.start(5).start(28).start(15);
                    if (proto < 12.1d) {
                          s.data(16, getCollectionName());
                    }
                    s.data(11, syncKey).data(18, getServerName());
                    // Five end() calls close the delete element, its parent and the three outer
                    // elements opened at the start.
                    s.start(22).start(9).data(13, c.getUid()).end().end().end().end().end().done();
                    HttpResponse httpResponse = this.store.sendHttpClientPost("Sync", new ByteArrayEntity(s.toByteArray()), 30000);
                    try {
                          int responseCode = httpResponse.getStatusLine().getStatusCode();
                          if (responseCode == HttpStatus.SC_OK) {
                                InputStream istream = httpResponse.getEntity().getContent();
                                if (istream != null) {
                                      EasContactsSyncParser p = new EasContactsSyncParser(istream, this, this.mAccount);
                                      p.parse();
                                      int result = p.getResult();
                                      if (result == 140) {
                                            if (this.store.tryProvision()) {
                                                  throw new RetryAfterProvisioningException("provisioning required:");
                                            }
                                            throw new MessagingException("provisioning required:");
                                      } else if (result == 1) {
                                            String newSyncKey = p.getNewSyncKey();
                                            if (newSyncKey != null) {
                                                  setSyncKey(newSyncKey);
                                                  this.mAccount.getLocalContactsStore().getLocalFolder(this.displayName).setPushState(newSyncKey);
                                            }
                                      } else if (result == 3) {
                                            revertSyncKey();
                                      }
                                } else {
                                      MLog.debug("mySecureMail", "Empty input stream in sync command response");
                                }
                          } else {
                                if (this.store.isProvisionError(responseCode)) {
                                      if (this.store.tryProvision()) {
                                            throw new RetryAfterProvisioningException("provisioning required:");
                                      }
                                      throw new MessagingException("provisioning required:");
                                } else if (this.store.isAuthError(responseCode)) {
                                      throw new MessagingException("Authentication error received while downloading messages");
                                } else {
                                      throw new MessagingException("Unknown error received while downloading messages");
                                }
                          }
                    } catch (Parser.EasNeedsProvisioningException e) {
                          if (this.store.tryProvision()) {
                                throw new RetryAfterProvisioningException("provisioning required:");
                          }
                          throw new MessagingException("provisioning required:");
                    } finally {
                          this.store.reclaimConnection(httpResponse);
                    }
              } catch (RetryAfterProvisioningException e) {
                    // retry once after provisioning
                    if (tries < 1) {
                          tries++;
                          retry = true;
                    }
              } catch (IOException e) {
                    e.printStackTrace();
                    throw new MessagingException("Contact not sent", e);
              } catch (MessagingException e) {
                    e.printStackTrace();
                    throw e;
              }
        }
  }

  /**
   * Sent as the collection name only to servers below protocol 12.1.
   */
  public String getCollectionName() {
    return "Contacts";
  }

  /**
   * Pulls server changes for this folder until the parser reports no more pages, and returns the
   * contacts the server added across all pages. Changed contacts and deleted server ids are
   * written to the local database as each page arrives, while added ones are only returned. Unlike
   * syncContact, a second provisioning demand throws a MessagingException, and an IOException
   * reaches the caller unwrapped.
   */
  public List<Contact> fetchContacts() throws IOException, MessagingException {
        List<Contact> resultContacts = new ArrayList<>();
        // These lists live across pages and across the provisioning retry, so a retried run keeps
        // what earlier pages added.
        List<Contact> contactsToSync = new ArrayList<>();
        List<String> contactIDsToDelete = new ArrayList<>();
        int tries = 0;
        boolean retry = false;
        boolean first = true;
        while (retry || first) {
              retry = false;
              first = false;
              try {
                    // Starts true so the first page is always requested; each later pass depends
                    // on what parse() returned.
                    Boolean isMore = true;
                    double protocolVersion = this.store.getProtocolVersionDouble();
                    while (isMore) {
                          Serializer s = new Serializer(true, true);
                          // Read on every page, so the next request carries the key stored after
                          // the previous page.
                          String syncKey = getSyncKey();
                          s.start(5).start(28).start(15);
                          if (protocolVersion < 12.1d) {
                                s.data(16, getCollectionName());
                          }
                          s.data(11, syncKey).data(18, getServerName());
                          // An ordinary page uses a timeout value of 30000; the first sync with
                          // key "0" raises it to 120000.
                          int timeout = 30000;
                          // Only a request with a key other than "0" carries the two empty tags,
                          // the window size and a full option block.
                          if (!syncKey.equals("0")) {
                                s.tag(30);
                                s.tag(19);
                                // The window size comes from the account setting as a decimal
                                // string, e.g. 50 becomes "50".
                                s.data(21, Integer.toString(this.mAccount.getExchangeSyncWindowSize()));
                                s.start(23);
                                // 12.0 and above get a nested option with value "1"; older
                                // versions get two flat values instead.
                                if (this.store.getProtocolVersionDouble() >= 12.0d) {
                                      s.data(34, "0");
                                      s.start(1093);
                                      s.data(1094, "1");
                                      s.end();
                                } else {
                                      s.data(34, "2");
                                      s.data(35, "7");
                                }
                                s.end();
                          } else {
                                // With key "0", versions below 12.0 send no option block at all.
                                if (protocolVersion >= 12.0d) {
                                      s.start(23);
                                      s.data(34, "0");
                                      s.start(1093);
                                      s.data(1094, "1");
                                      s.end();
                                      s.end();
                                }
                                timeout = 120000;
                          }
                          // Three end() calls close the outer elements; each option block closed
                          // its own inner elements.
                          s.end().end().end().done();
                          HttpResponse httpResponse = this.store.sendHttpClientPost("Sync", new ByteArrayEntity(s.toByteArray()), timeout);
                          try {
                                int responseCode = httpResponse.getStatusLine().getStatusCode();
                                if (responseCode == HttpStatus.SC_OK) {
                                      InputStream istream = httpResponse.getEntity().getContent();
                                      if (istream != null) {
                                            EasContactsSyncParser p = new EasContactsSyncParser(istream, this, this.mAccount);
                                            // parse() decides whether the loop requests another
                                            // page; after result 3 the reverted key is what that
                                            // next page sends.
                                            isMore = p.parse();
                                            int result = p.getResult();
                                            if (result == 140) {
                                                  if (this.store.tryProvision()) {
                                                        throw new RetryAfterProvisioningException("provisioning required:");
                                                  }
                                                  throw new MessagingException("provisioning required:");
                                            } else if (result == 1) {
                                                  String newSyncKey = p.getNewSyncKey();
                                                  if (newSyncKey != null) {
                                                        setSyncKey(newSyncKey);
                                                        setPushState(newSyncKey);
                                                  }
                                                  resultContacts.addAll(p.getAddedContacts());
                                                  // contactsToSync and contactIDsToDelete keep earlier
                                                  // pages' entries, so each page's save and delete
                                                  // calls get everything gathered so far.
                                                  contactsToSync.addAll(p.getChangedContacts());
                                                  LockableDatabase database = this.mAccount.getLocalContactsStore().getDatabase();
                                                  ContactsDbManager.saveContacts(database, contactsToSync);
                                                  contactIDsToDelete.addAll(p.getServerIds());
                                                  ContactsDbManager.deleteContacts(database, contactIDsToDelete);
                                                  MLog.debug(MLog.getTag(this), "Count od new Contacts: " + resultContacts.size());
                                            } else if (result == 3) {
                                                  revertSyncKey();
                                            }
                                      } else {
                                            MLog.debug("mySecureMail", "Empty input stream in sync command response");
                                      }
                                } else {
                                      if (this.store.isProvisionError(responseCode)) {
                                            if (this.store.tryProvision()) {
                                                  throw new RetryAfterProvisioningException("provisioning required:");
                                            }
                                            throw new MessagingException("provisioning required:");
                                      } else if (this.store.isAuthError(responseCode)) {
                                            throw new MessagingException("Authentication error received while downloading messages");
                                      } else {
                                            throw new MessagingException("Unknown error received while downloading messages");
                                      }
                                }
                          } catch (Parser.EasNeedsProvisioningException e) {
                                if (this.store.tryProvision()) {
                                      throw new RetryAfterProvisioningException("provisioning required:");
                                }
                                throw new MessagingException("provisioning required:");
                          } finally {
                                this.store.reclaimConnection(httpResponse);
                          }
                    }
              } catch (RetryAfterProvisioningException e) {
                    // retry once after provisioning
                    if (tries < 1) {
                          tries++;
                          retry = true;
                    } else {
                          throw new MessagingException("provisioning required:");
                    }
              }
        }
        return resultContacts;
  }

    /**
     * Reports success without contacting the server.
     */
    @Override
    public boolean create(Folder.FolderType type) throws MessagingException {
    return true;
  }

    @Override
    public boolean exists() throws MessagingException {
    return false;
  }

    /**
     * Does nothing; contacts go through addContact and updateContact instead.
     */
    @Override
    public void appendMessages(IMessage[] message) throws MessagingException {
  }

  /**
   * A folder locked against closing stays open; otherwise it is only marked closed.
   */
  @Override
  public void close() {
    if (!this.isLockedAgainstClosing.get()) {
          this.open = false;
    }
  }

    @Override
    public void delete(boolean backup) throws MessagingException {
  }

    @Override
    public void fetch(IMessage[] messages, FetchProfile fp, MessageRetrievalListener listener) throws MessagingException {
  }

    @Override
    public Folder.OpenMode getMode() {
    return null;
  }

    @Override
    public int getMessageCount() throws MessagingException {
    return 0;
  }

    @Override
    public int getUnreadMessageCount() throws MessagingException {
    return 0;
  }

    @Override
    public int getFlaggedMessageCount() throws MessagingException {
    return 0;
  }

    @Override
    public IMessage getMessage(String uid) throws MessagingException {
    return null;
  }

    @Override
    public IMessage[] getMessages(MessageRetrievalListener listener) throws MessagingException {
    return null;
  }

    @Override
    public IMessage[] getMessages(String[] uids, MessageRetrievalListener listener) throws MessagingException {
    return null;
  }

    @Override
    public Flag[] getPermanentFlags() {
    return null;
  }

    @Override
    public String getUidFromMessageId(IMessage message) throws MessagingException {
    return null;
  }

    /**
     * Returns -1 where the count methods above return 0.
     */
    @Override
    public int getMessagesCountByFlag(Flag flag, boolean set) {
    return -1;
  }

    @Override
    public void setFlags(IMessage[] message, Flag[] flags, boolean value) throws MessagingException {
  }

    @Override
    public void setFlags(Flag[] flags, boolean value) throws MessagingException {
  }
}
