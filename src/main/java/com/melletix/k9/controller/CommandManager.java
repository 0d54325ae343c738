/*
 * Runs per-account work on one background worker thread. Public methods wrap work in Runnables,
 * putCommand turns each into a Command in a priority queue, and run takes them one at a time: it
 * drops queued duplicates, executes the command, then tells the listeners of the owning controller
 * whether more work is waiting. Work that fails because storage is unavailable goes back into the
 * queue thirty seconds later. Controllers, registered by ControllerType through createControllers
 * or setController, supply those listeners and replay stored pending commands. The same class
 * reconciles local folder lists with the server for five content kinds and sets up the account's
 * push connection.
 */
package com.melletix.k9.controller;

import android.os.Process;
import android.util.Log;

import com.melletix.k9.Account;
import com.melletix.k9.AccountStats;
import com.melletix.k9.K9;
import com.melletix.k9.MLog;
import com.melletix.k9.Preferences;
import com.melletix.k9.controller.AbstractController.ControllerType;
import com.melletix.k9.helper.SettingsUtils;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.Folder.FolderClass;
import com.melletix.k9.mail.Folder.FolderType;
import com.melletix.k9.mail.Folder.OpenMode;
import com.melletix.k9.mail.MessageStore;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.PushReceiver;
import com.melletix.k9.mail.Pusher;
import com.melletix.k9.mail.store.AbstractLocalMessageFolder;
import com.melletix.k9.mail.store.EasStore;
import com.melletix.k9.mail.store.LocalStore;
import com.melletix.k9.mail.store.LocalStore.PendingCommand;
import com.melletix.k9.mail.store.UnavailableAccountException;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.EasLocalCalendarFolder;
import com.melletix.k9.mail.store.exchange.EasLocalCalendarStore;
import com.melletix.k9.mail.store.exchange.EasLocalContactsFolder;
import com.melletix.k9.mail.store.exchange.EasLocalContactsStore;
import com.melletix.k9.mail.store.exchange.EasLocalNotesFolder;
import com.melletix.k9.mail.store.exchange.EasLocalNotesStore;
import com.melletix.k9.mail.store.exchange.EasLocalTasksFolder;
import com.melletix.k9.mail.store.exchange.EasLocalTasksStore;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

import pl.meldetro.securephone.android.Utils;

/**
 * One instance serves one account: the account given to the constructor names the worker thread
 * and is used by createControllers, getController and the push methods, while most queueing
 * methods act on the account passed to them.
 */
public class CommandManager implements Runnable {

	/**
	 * The account this manager was built for; the refresh methods use it to pick the application
	 * controller even when a different account is passed in.
	 */
	Account account;
	/**
	 * Shared between the enqueue methods, which may be called from any thread, and the worker
	 * thread in run. PriorityBlockingQueue is unbounded and orders its elements by Command's
	 * compareTo, so that ordering, not arrival time alone, decides which queued command runs next.
	 */
	BlockingQueue<Command> commandQueue = new PriorityBlockingQueue<Command>();
	/**
	 * Set true once a command has been taken and back to false after the one-second pause that
	 * follows it; only the worker thread writes it.
	 */
	private boolean running;
	/**
	 * Active pushers keyed by account; startPusher stops and replaces any entry for the same
	 * account, and stopPushers empties the map while getPushers may be reading it from another
	 * thread.
	 */
	private ConcurrentHashMap<Account, Pusher> pushers = new ConcurrentHashMap<Account, Pusher>();
	/**
	 * Controllers by type. createControllers and setController write it while holding this
	 * object's lock, and run reads it under the same lock; the other methods read it directly.
	 */
	HashMap<ControllerType, AbstractController> controllers = new HashMap<ControllerType, AbstractController>();
	/**
	 * The single worker that executes queued commands one after another; the constructor starts
	 * it.
	 */
	private Thread thread = new Thread(this);
	public static final TimeUnit TIMEOUT_UNIT = TimeUnit.MILLISECONDS;
	/**
	 * Passed to toArray so folder lists convert to Folder[]; zero length lets toArray allocate an
	 * array of the right size.
	 */
	private static final Folder[] EMPTY_FOLDERS = new Folder[0];

	/**
	 * Starts the worker straight away, so commands can be queued as soon as the object exists.
	 * Controllers are not created here; work that looks a controller up by type needs
	 * createControllers or setController first. The account must be non-null, as its email is read
	 * for the thread name.
	 */
	public CommandManager(Account account) {
		super();
		this.thread.setName("CommandManager: " + account.getEmail());
		thread.start();
		this.account = account;

	}

	/**
	 * Registers the messaging controller and, for accounts that support EAS, the contacts,
	 * calendar, notes and tasks controllers. A type is added only when it is missing, so repeated
	 * calls keep the existing instances, and the lock stops concurrent callers from building two
	 * controllers of the same type.
	 */
	public synchronized void createControllers() {
		if (!controllers.containsKey(ControllerType.MESSAGING_CONTROLLER))
			controllers.put(ControllerType.MESSAGING_CONTROLLER, new MessagingController(K9.app, account));
		if (account.supportsEas() && !controllers.containsKey(ControllerType.EAS_CONTACTS_CONTROLLER)) {
			controllers.put(ControllerType.EAS_CONTACTS_CONTROLLER, new EasContactsController(K9.app, account));
		}
		if (account.supportsEas() && !controllers.containsKey(ControllerType.EAS_CALENDAR_CONTROLLER)) {
			controllers.put(ControllerType.EAS_CALENDAR_CONTROLLER, new EasCalendarController(K9.app, account));
		}
		if (account.supportsEas() && !controllers.containsKey(ControllerType.EAS_NOTES_CONTROLLER)) {
			controllers.put(ControllerType.EAS_NOTES_CONTROLLER, new EasNotesController(K9.app, account));
		}
		if (account.supportsEas() && !controllers.containsKey(ControllerType.EAS_TASKS_CONTROLLER)) {
			controllers.put(ControllerType.EAS_TASKS_CONTROLLER, new EasTasksController(K9.app, account));
		}
	}

	@Override
	public void run() {
		// Lowers the worker's priority so queued work competes less with the application's
		// foreground threads.
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		// The loop has no exit: every exception is caught at the bottom, so one failing command
		// cannot stop the worker.
		while (true) {
			String commandDescription = null;
			try {
				// take blocks until a command is queued, so an idle worker waits here without
				// spinning.
				final Command command = commandQueue.take();
				this.running = true;
				if (command != null) {
					// Removes every still-queued command equal to this one before it runs, so
					// repeated requests for the same work that piled up are served by this single
					// run. Equality is whatever Command.equals defines.
					removeDuplicates(commandQueue, command);
					commandDescription = command.description;
					Log.v(MLog.getTag(this), "Running " + (command.highPriority ? "Foreground" : "Background")
							+ " command '" + command.description + "', seq = " + command.sequence);

					// Exceptions from the command itself are handled here, so the completion log
					// and the busy notice below still happen after a failure.
					try {
						command.runnable.run();
					} catch (Exception e) {
						// storage is unavailable: put the command back into the queue later
						if (e.getCause() != null && e.getCause() instanceof UnavailableStorageException) {
							// The retry waits on its own short-lived thread, so the worker goes on
							// with other commands during the 30-second delay. The same Command
							// object is put back unchanged. The queued runnables wrap a storage
							// failure in UnavailableAccountException, so the storage exception is
							// found as the cause rather than as the caught exception itself.
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										Thread.sleep(30000L);
										commandQueue.put(command);
									} catch (InterruptedException e) {
										// An interruption during the delay drops the command
										// instead of requeuing it; only an error is logged.
										MLog.error(
												MLog.getTag(this),
												"interrupted while putting a pending command for"
														+ " an unavailable account back into the queue:"
														+ " " + e.getMessage());
									}
								}
							}).start();
						}
					}

					MLog.verbose(MLog.getTag(this),
							((command.highPriority) ? "Foreground" : "Background") + " Command '"
									+ command.description + "' completed");

					// After each command, listeners learn whether more work waits:
					// onBusyChanged(true) means the queue is not empty. Example: with commands A
					// and B queued, finishing A reports true and finishing B reports false, unless
					// more arrived meanwhile. ControllerType.ALL sends the notice through every
					// controller, any other type through that type's controller only.
					ControllerType type = command.controllerType;
					if (type == ControllerType.ALL) {
						List<AbstractController> ctrls;
						// The values are copied under the lock, so listener callbacks run without
						// holding it and a concurrent setController cannot disturb the iteration.
						synchronized (this) {
							ctrls = new ArrayList<AbstractController>(controllers.values());
						}
						for (AbstractController ctrl : ctrls) {
							if (ctrl != null)
								for (ActionsListener l : ctrl.getListenersFor(command.listener))
									l.onBusyChanged(!commandQueue.isEmpty());
						}
					} else {
						AbstractController ctrl;
						synchronized (this) {
							// A type with no registered controller gets no busy notice.
							ctrl = controllers.get(type);
						}
						if (ctrl != null)
							for (ActionsListener l : ctrl.getListenersFor(command.listener))
								l.onBusyChanged(!commandQueue.isEmpty());
					}
				}
			} catch (Exception e) {
				// Reached for an interruption of take and for failures in the logging or listener
				// calls; commandDescription is still null when nothing had been taken yet.
				MLog.error(MLog.getTag(this), "Error running command '" + commandDescription + "': ", e);
			}

			try {
				// The pause after every command, failed ones included, spaces runs at least one
				// second apart; running stays true during it.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			this.running = false;
		}
	}

	/**
	 * Walks the queue with its iterator, which for PriorityBlockingQueue is weakly consistent and
	 * supports remove, so commands added by other threads during the walk cause no exception. The
	 * cost grows linearly with the queue length.
	 */
	private void removeDuplicates(BlockingQueue<Command> commandQue, Command command) {
		Iterator<Command> it = commandQue.iterator();
		// drop queued commands equal to the one about to run
		while (it.hasNext()) {
			Command cmd = it.next();
			if (command.equals(cmd)) {
				it.remove();
			}
		}
	}

	/**
	 * Queues work with the high-priority flag set. When the command finishes, its listener is
	 * passed to getListenersFor of the controller of the given type, or of every controller for
	 * ControllerType.ALL, to send the busy notice.
	 */
	public void enqueueForeground(CommandDescription desc, ActionsListener listener, Runnable runnable,
			ControllerType type) {
		putCommand(this.commandQueue, desc, listener, runnable, true, type);
	}

	/**
	 * Same as enqueueForeground but with the high-priority flag cleared; most maintenance and sync
	 * work in this class is queued through here.
	 */
	public void enqueueBackground(CommandDescription desc, ActionsListener listener, Runnable runnable,
			ControllerType type) {
		putCommand(this.commandQueue, desc, listener, runnable, false, type);
	}

	/**
	 * Put a command in the queue with the given parameters.
	 */
	private void putCommand(BlockingQueue<Command> queue, CommandDescription desc, ActionsListener listener,
			Runnable runnable, boolean highPriority, ControllerType type) {
		// Each attempt builds a fresh Command and puts it. Only an InterruptedException from put
		// leads to another attempt, 200 ms later, with at most ten attempts in total.
		int retries = 10;
		Exception e = null;
		// The description's string form is stored in the command, which is what the log lines
		// print.
		String description = desc.toString();
		// retries-- > 0 tests before decrementing, so the body runs while retries goes from 10
		// down to 1: ten attempts.
		while (retries-- > 0) {
			try {
				final Command command = new Command();
				command.listener = listener;
				command.runnable = runnable;
				command.description = description;
				command.highPriority = highPriority;
				command.controllerType = type;
				// PriorityBlockingQueue is unbounded, so put returns without waiting; the catch is
				// needed because the queue is typed as BlockingQueue, whose put declares
				// InterruptedException.
				queue.put(command);
				return;
			} catch (InterruptedException ie) {
				e = ie;
				try {
					Thread.sleep(200);
				} catch (InterruptedException ne) {
				}
			}
		}
		// After ten interrupted attempts, the last InterruptedException is rethrown wrapped in an
		// Error, which callers' catch (Exception) blocks do not intercept.
		throw new Error(e);
	}

	/**
	 * Replaces any controller already registered for the type, whereas createControllers never
	 * overwrites; getController returns whatever is installed here.
	 */
	public synchronized void setController(ControllerType type, AbstractController controller) {
		controllers.put(type, controller);
	}

	/**
	 * Runs synchronously on the caller's thread and deletes the pending commands stored in the
	 * local store; commands already in the in-memory queue are not touched. Failures are logged,
	 * not thrown.
	 */
	public void clearPendingCommands() {
		try {
			MLog.info(MLog.getTag(this), "Clearing pending commands!");
			account.getLocalStore().removePendingCommands();
		} catch (MessagingException me) {
			MLog.error(MLog.getTag(this), "Unable to clear pending command: " + me.getMessage());
		}
	}

	/**
	 * Queues a background wipe of the account's local store. Afterwards the matching listeners of
	 * every controller receive the store size before and after, plus stats with zero unread and
	 * zero flagged messages.
	 */
	public void clearAccount(final Account account, final MessagingListener listener) {
		enqueueBackground(new CommandDescription("com.melletix.k9.Command.clear", account.getUuid()), listener, new Runnable() {
			@Override
			public void run() {
				try {
					LocalStore localStore = account.getLocalStore();

					long oldSize = localStore.getSize();
					localStore.clear();
					// Visible limits are reset to the account's display count after the clear and
					// before the new size is measured, so the reported size includes the reset.
					localStore.resetVisibleLimits(account.getDisplayCount());
					long newSize = localStore.getSize();

					AccountStats stats = new AccountStats();
					stats.unreadMessageCount = 0;
					stats.flaggedMessageCount = 0;
					for (AbstractController ctrl : controllers.values()) {
						for (ActionsListener l : ctrl.getListenersFor(listener)) {
							l.onAccountProgress(account, oldSize, newSize);
							l.onAccountStatsUpdated(account, stats);
						}
					}
				} catch (UnavailableStorageException e) {
					MLog.error(MLog.getTag(this),
							"Failed to clear account " + "because storage is not available - trying again later: "
									+ e.getMessage());
					// The wrapper keeps the storage exception as its cause, which run checks to
					// requeue this command after 30 seconds; any other failure is only logged and
					// not retried.
					throw new UnavailableAccountException(e);
				} catch (Exception e) {
					MLog.error(MLog.getTag(this),
							"Failed to clear account " + account.getDisplayName() + ": " + e.getMessage());
				}
			}
		}, ControllerType.MESSAGING_CONTROLLER);
	}

	/**
	 * Works like clearAccount but calls recreate on the local store. The account is marked as
	 * having unsaved changes only when every step before that succeeded.
	 */
	public void recreateAccount(final Account account, final MessagingListener listener) {
		enqueueBackground(new CommandDescription("com.melletix.k9.Command.recreate", account.getUuid()), listener,
				new Runnable() {
					@Override
					public void run() {
						try {
							LocalStore localStore = account.getLocalStore();

							long oldSize = localStore.getSize();
							localStore.recreate();
							localStore.resetVisibleLimits(account.getDisplayCount());
							long newSize = localStore.getSize();

							AccountStats stats = new AccountStats();
							stats.unreadMessageCount = 0;
							stats.flaggedMessageCount = 0;
							for (AbstractController ctrl : controllers.values()) {
								for (ActionsListener l : ctrl.getListenersFor(listener)) {
									l.onAccountProgress(account, oldSize, newSize);
									l.onAccountStatsUpdated(account, stats);
								}
							}
							account.setUnsavedChanges(true);
						} catch (UnavailableStorageException e) {
							MLog.info(MLog.getTag(this),
									"Failed to recreate an account because storage " + "is not available - trying again later: " + e.getMessage());
							throw new UnavailableAccountException(e);
						} catch (Exception e) {
							MLog.error(MLog.getTag(this),
									"Failed to recreate account " + account.getDisplayName() + ": "
											+ e.getMessage());
						}
					}
				}, ControllerType.MESSAGING_CONTROLLER);
	}

	/**
	 * ControllerType.ALL makes the busy notice after the compaction reach the listeners of every
	 * registered controller rather than those of one.
	 */
	public void compactAccount(final Account account, final MessagingListener listener) {
		enqueueBackground(new CommandDescription("com.melletix.k9.Command.compact", account.getUuid()), listener, new Runnable() {
			@Override
			public void run() {
				compactAccountNow(account, listener);
			}
		}, ControllerType.ALL);
	}

	/**
	 * Compacts on the calling thread without going through the queue. Listeners see the sizes
	 * before and after: for example, 5,000,000 bytes shrinking to 4,000,000 gives
	 * onAccountProgress(account, 5000000, 4000000). Unavailable storage is rethrown as
	 * UnavailableAccountException, so a queued caller is retried; other failures are logged and
	 * swallowed.
	 */
	public void compactAccountNow(final Account account, final MessagingListener listener) {
		try {
			LocalStore localStore = account.getLocalStore();
			long oldSize = localStore.getSize();
			localStore.compact();
			long newSize = localStore.getSize();

			for (AbstractController ctrl : controllers.values()) {
				for (ActionsListener l : ctrl.getListenersFor(listener)) {
					l.onAccountProgress(account, oldSize, newSize);
				}
			}
		} catch (UnavailableStorageException e) {
			MLog.error(MLog.getTag(this),
					"Failed to compact account " + "because storage is not available - trying again later: "
							+ e.getMessage());
			throw new UnavailableAccountException(e);
		} catch (Exception e) {
			MLog.error(MLog.getTag(this), "Failed to compact account " + account.getDisplayName() + " : " + e.getMessage());
			return;
		}

	}

	/**
	 * EAS accounts never sync their drafts folder through this path. Otherwise the due check runs
	 * twice: here against the passed folder's last-check time before queueing, and again inside
	 * the command against the local store's copy at run time.
	 */
	public void syncFolder(final Account account, final Folder folder, final boolean force, final long accountInterval,
			final ActionsListener listener, final ControllerType type) {
		if (account.supportsEas() && folder.getName().equals(account.getDraftsFolderName())) {
			return;
		}

		MLog.info(MLog.getTag(this), "Folder " + folder.getName() + " was last synced @ "
				+ new Date(folder.getLastChecked()));
		// A folder is due when force is set or its last check is older than accountInterval
		// milliseconds. Example: interval 900000 (15 minutes) and last check 10 minutes ago gives
		// lastChecked greater than now minus 900000, so nothing is queued.
		if (!force && folder.getLastChecked() > (System.currentTimeMillis() - accountInterval)) {
			MLog.info(MLog.getTag(this), "Not syncing folder " + folder.getName() + ", previously synced @ "
					+ new Date(folder.getLastChecked()) + " which would be too recent for the account period");
			return;
		}
		// The description combines the account UUID and the folder name, so queued syncs of the
		// same folder carry the same description.
		enqueueBackground(new CommandDescription("com.melletix.k9.Command.folderSync", account.getUuid() + "/" + folder.getName()),
				null, new Runnable() {
					@Override
					public void run() {
						AbstractLocalMessageFolder tLocalFolder = null;
						try {

							// In case multiple Commands get enqueued, don't
							// run more
							// than
							// once
							LocalStore localStore = account.getLocalStore();
							// The local folder is looked up by the remote folder name and opened
							// read-write for the timestamp check; the outer finally closes it on
							// every path, including the early return.
							tLocalFolder = localStore.getFolder(folder.getRemoteName());
							tLocalFolder.open(Folder.OpenMode.READ_WRITE);

							if (!force && tLocalFolder.getLastChecked() > (System.currentTimeMillis() - accountInterval)) {
								MLog.info(MLog.getTag(this),
										"Not running Command for folder " + folder.getName() + ", previously synced @ "
												+ new Date(folder.getLastChecked())
												+ " which would be too recent for the account period");
								return;
							}
							// The fetching notification is removed in the finally, so a failure
							// during synchronization does not leave it showing.
							CommandManagerUtils.showFetchingNotification(account, folder);
							try {
								// Uses the controller of the same type the command is queued
								// under; with no controller registered the call below throws, and
								// the outer catch logs it.
								AbstractController ctrl = controllers.get(type);

								// The controller receives the folder's display name, not its
								// remote name.
								ctrl.synchronizeFolderNow(folder.getName(), listener);
							} finally {
								CommandManagerUtils.cancelFetchingNotification(account);
							}
						} catch (Exception e) {
							MLog.error(MLog.getTag(this),
									"Exception while processing folder " + account.getDisplayName() + ":"
											+ folder.getName() + ": " + e.getMessage());
						} finally {
							CommandManagerUtils.closeFolder(tLocalFolder);
						}
					}
				}, type);

	}

	/**
	 * Queues an expunge of the given folder.
	 */
	public void expungeFolder(final Account account, final String folderName, MessagingListener listener) {
		// An expunge takes two trips through the queue: this command only calls queueExpunge,
		// which queues the command that stores and processes the pending expunge.
		enqueueBackground(new CommandDescription("com.melletix.k9.Command.expunge", account.getUuid() + "/" + folderName), null,
				new Runnable() {
					@Override
					public void run() {
						queueExpunge(account, folderName);
					}
				}, ControllerType.MESSAGING_CONTROLLER);
	}

	/**
	 * Does nothing unless the local store reports it can expunge; then one expunge chain is queued
	 * per personal folder, by remote name. The lookups run on the caller's thread, so store errors
	 * reach the caller as MessagingException.
	 */
	public void expungeAllFolders(Account account, MessagingListener listener) throws MessagingException {
		if (account.getLocalStore().isExpungeCapable()) {
			for (Folder folder : account.getLocalStore().getPersonalNamespaces(true)) {
				expungeFolder(account, folder.getRemoteName(), listener);
			}
		}
	}

	/**
	 * Records the expunge as a pending command in the local store, where it stays until
	 * processPendingCommandsNow removes it, and then asks for pending commands to be processed.
	 */
	private void queueExpunge(final Account account, final String folderName) {
		enqueueBackground(new CommandDescription("com.melletix.k9.Command.queueExpunge", account.getUuid() + "/"
				+ folderName), null, new Runnable() {
			@Override
			public void run() {
				PendingCommand command = new PendingCommand();
				// This string must match the expunge branch in processPendingCommandsNow exactly;
				// its last segment, expunge, also becomes the label passed to the folder callbacks
				// there.
				command.command = "com.melletix.k9.MessagingController.expunge";
				command.controllerType = ControllerType.MESSAGING_CONTROLLER;
				// The folder name is the only argument that processPendingExpunge receives through
				// the command.
				command.arguments = new String[] { folderName };
				command.controllerType = ControllerType.MESSAGING_CONTROLLER;
				addPendingCommand(account, command);
				// Processing is queued only when sync is enabled and the account syncs changes
				// instantly; otherwise the expunge waits in the store.
				processPendingCommands(account);
			}
		}, ControllerType.MESSAGING_CONTROLLER);
	}

	/**
	 * Any failure, checked or not, is rethrown as a RuntimeException carrying the original as its
	 * cause. Inside a queued command, a cause of UnavailableStorageException therefore triggers
	 * run's 30-second requeue.
	 */
	public void addPendingCommand(Account account, PendingCommand command) {
		try {
			account.getLocalStore().addPendingCommand(command);
		} catch (Exception e) {
			throw new RuntimeException("Unable to enqueue pending command", e);
		}
	}

	/**
	 * Shortcut without a listener; like queueProcessPendingCommands it may queue nothing.
	 */
	public void processPendingCommands(Account account) {
		queueProcessPendingCommands(account, null);
	}

	/**
	 * Process any pending commands for the given mAccount in the background.
	 */
	public void queueProcessPendingCommands(final Account account, final MessagingListener listener) {
		// Both the global sync setting and the account's instant-sync option must be on; if either
		// is off nothing is queued, and stored commands remain for a later call.
		if (SettingsUtils.isSyncEnabled(K9.app) && account.isSynchronizeChangesInstantly()) {
			enqueueBackground(new CommandDescription("com.melletix.k9.Command.processPendingCommands", account.getUuid()), null,
					new Runnable() {

						@Override
						public void run() {
							try {
								// A non-null listener must also be an ActionsListener because of
								// this cast; null passes through unchanged.
								processPendingCommandsNow(account, (ActionsListener) listener);
							} catch (UnavailableStorageException e) {
								MLog.error(MLog.getTag(this),
										"Failed to process pending command because storage is not available - trying "
												+ "again later: " + e.getMessage());
								// Only unavailable storage escapes, so run retries the whole batch
								// after 30 seconds; other MessagingExceptions are logged and the
								// batch is not requeued.
								throw new UnavailableAccountException(e);
							} catch (MessagingException e) {
								MLog.error(MLog.getTag(this), "processPendingCommands: " + e.getMessage());
							}
						}
					}, ControllerType.MESSAGING_CONTROLLER);
		}
	}

	/**
	 * Process any outstanding pending commands for the supplied mAccount. This
	 * method should be called in a background thread, usually through
	 * {@link #queueProcessPendingCommands(Account, MessagingListener)}.
	 * 
	 * @throws MessagingException
	 */
	public void processPendingCommandsNow(final Account account, ActionsListener listener)
			throws MessagingException {
		// Reads the stored commands once and works through that snapshot in the order the store
		// returned; commands stored while it runs wait for the next call.
		LocalStore localStore = account.getLocalStore();
		List<PendingCommand> commands = localStore.getPendingCommands();

		int processingCommands = commands.size();
		// An empty list returns before onSendStarted, so listeners receive neither a start nor a
		// finish notice.
		if (processingCommands == 0)
			return;

		// onSendStarted goes to the matching listeners of every controller, and the outer finally
		// pairs it with onSendFinished even when an exception leaves the loop.
		for (AbstractController ctrl : controllers.values())
			for (ActionsListener l : ctrl.getListenersFor(listener))
				l.onSendStarted(account);
		PendingCommand currentCommand = null;
		try {
			int progress = 0;
			Iterator<PendingCommand> pendingCommandIterator = commands.iterator();
			while (pendingCommandIterator.hasNext()) {
				currentCommand = pendingCommandIterator.next();
				ControllerType type = currentCommand.controllerType;
				// Each command goes to the controller registered for its stored controllerType,
				// and the branches below call type-specific methods on that controller.
				AbstractController ctrl = controllers.get(type);
				MLog.info(MLog.getTag(this), "Processing pending command '" + currentCommand + "'");

				// commandTitle is the last dot-separated segment, e.g.
				// "com.melletix.k9.MessagingController.expunge" gives "expunge". It serves only as the
				// label for the folder callbacks.
				String[] components = currentCommand.command.split("\\.");
				String commandTitle = components[components.length - 1];
				// onFolderExpunged is sent before every command, whatever its kind, with
				// commandTitle as the folder argument.
				for (ActionsListener l : ctrl.getListenersFor(listener))
					l.onFolderExpunged(account, commandTitle);

				try {
					// Dispatch compares the full stored string. A string that matches no branch
					// runs nothing and then falls through to removal as if it had been done.
					if ("com.melletix.k9.MessagingController.append".equals(currentCommand.command)) {
						ctrl.processPendingCommandFor(currentCommand, listener);
					} else if ("com.melletix.k9.MessagingController.setFlagBulk".equals(currentCommand.command)) {
						ctrl.processPendingSetFlagBulk(currentCommand);
					} else if ("com.melletix.k9.MessagingController.setFlag".equals(currentCommand.command)) {
						ctrl.processPendingSetFlag(currentCommand);
					} else if ("com.melletix.k9.MessagingController.markAllAsRead".equals(currentCommand.command)) {
						ctrl.processPendingMarkAllAsRead(currentCommand);
					} else if ("com.melletix.k9.MessagingController.moveOrCopyBulk".equals(currentCommand.command)) {
						ctrl.processPendingMoveOrCopyBulk(currentCommand);
					} else if ("com.melletix.k9.MessagingController.moveOrCopy".equals(currentCommand.command)) {
						ctrl.processPendingMoveOrCopy(currentCommand);
					} else if ("com.melletix.k9.MessagingController.emptyTrash".equals(currentCommand.command)) {
						ctrl.processPendingEmptyTrash(currentCommand);
					} else if ("com.melletix.k9.MessagingController.expunge".equals(currentCommand.command)) {
						ctrl.processPendingExpunge(currentCommand);
					} else if ("com.melletix.k9.EasContactsController.create".equals(currentCommand.command)) {
						ctrl.processPendingContactCreate(currentCommand);
					} else if ("com.melletix.k9.EasContactsController.edit".equals(currentCommand.command)) {
						ctrl.processPendingContactEdit(currentCommand);
					} else if ("com.melletix.k9.EasContactsController.delete".equals(currentCommand.command)) {
						ctrl.processPendingContactDelete(currentCommand);
					} else if ("com.melletix.k9.EasCalendarController.create".equals(currentCommand.command)) {
						ctrl.processPendingCalendarCreate(currentCommand);
					} else if ("com.melletix.k9.EasCalendarController.edit".equals(currentCommand.command)) {
						ctrl.processPendingCalendarEdit(currentCommand);
					} else if ("com.melletix.k9.EasCalendarController.delete".equals(currentCommand.command)) {
						ctrl.processPendingCalendarDelete(currentCommand);
					} else if ("com.melletix.k9.EasNotesController.create".equals(currentCommand.command)) {
						ctrl.processPendingNoteCreate(currentCommand);
					} else if ("com.melletix.k9.EasNotesController.edit".equals(currentCommand.command)) {
						ctrl.processPendingNoteEdit(currentCommand);
					} else if ("com.melletix.k9.EasNotesController.delete".equals(currentCommand.command)) {
						ctrl.processPendingNoteDelete(currentCommand);
					} else if ("com.melletix.k9.EasTasksController.create".equals(currentCommand.command)) {
						ctrl.processPendingTaskCreate(currentCommand);
					} else if ("com.melletix.k9.EasTasksController.edit".equals(currentCommand.command)) {
						ctrl.processPendingTaskEdit(currentCommand);
					} else if ("com.melletix.k9.EasTasksController.delete".equals(currentCommand.command)) {
						ctrl.processPendingTaskDelete(currentCommand);

					}
					// A command leaves the store here only after its handler returned normally;
					// otherwise the failure rules below decide.
					localStore.removePendingCommand(currentCommand);
					MLog.info(MLog.getTag(this), "Done processing pending command '" + currentCommand + "'");
				} catch (MessagingException me) {
					MLog.error(MLog.getTag(this), "pending commands:", me);
					// Failure rules: a permanent failure removes the command; a command whose
					// retry count is already below zero is removed; otherwise the count drops by
					// one, but only while the network is connected, so offline failures cost no
					// retries. Example: a count of 1 failing online becomes 0, then -1, and the
					// failure after that removes the command.
					if (me.isPermanentFailure()) {
						MLog.error(MLog.getTag(this), "Failure of pending command '" + currentCommand
								+ "' was permanent, removing command from queue");
						localStore.removePendingCommand(currentCommand);
					} else if (currentCommand.getRetries() < 0) {
						MLog.error(MLog.getTag(this), "Pending command '" + currentCommand
								+ "' failed too many times. Removing ALL!!! pending commands");
						localStore.removePendingCommand(currentCommand);
					} else {
						boolean isNetworkConnected = Utils.isNetworkConnected(K9.app);
						// retries are only counted while the network is connected
						if (isNetworkConnected) {
							currentCommand.decrementRetries();
							// Updates both the in-memory object and the stored count, so the lower
							// count carries into later calls that reload the list.
							localStore.decrementPendingCommandRetries(currentCommand);
						}
						MLog.warn(MLog.getTag(this), "Pending command '" + currentCommand + "' failed with tries:"
								+ currentCommand.getRetries());
					}
				} catch (Throwable t) {
					// Any other Throwable follows the same retry rules without the
					// permanent-failure check, and nothing is logged for it.
					boolean isNetworkConnected = Utils.isNetworkConnected(K9.app);
					if (currentCommand.getRetries() < 0) {
						localStore.removePendingCommand(currentCommand);
					} else if (isNetworkConnected) {
						currentCommand.decrementRetries();
						localStore.decrementPendingCommandRetries(currentCommand);
					}
				} finally {
					// Progress counts handled commands whether they succeeded or not; with three
					// stored commands, listeners see 1 of 3, 2 of 3 and 3 of 3. onFolderClosed
					// ends the label opened by onFolderExpunged.
					progress++;
					for (ActionsListener l : ctrl.getListenersFor(listener)) {
						l.onMessageSyncStarted(account, null, progress, processingCommands);
						l.onFolderClosed(account, commandTitle);
					}
				}
			}
		} catch (MessagingException e) {
			// Reached only when a store call inside the failure handlers throws
			// MessagingException; the remaining commands stay stored, and the exception goes to
			// the caller.
			MLog.error(MLog.getTag(this), "Could not process command '" + currentCommand + "': " + e.getMessage());
			throw e;
		} finally {
			for (AbstractController c : controllers.values()) {
				for (ActionsListener l : c.getListenersFor(listener))
					l.onSendFinished(account);
			}
		}
	}

	/**
	 * Queues a foreground refresh. The contacts folder list of the passed account is reconciled
	 * first; then the application's contacts controller for this manager's own account
	 * synchronizes with an empty anonymous listener. The folder argument is used only in the
	 * description.
	 */
	public void refreshContacts(final Account account, String folder, final ActionsListener listener) {
		enqueueForeground(new CommandDescription("com.melletix.k9.Command.refreshRemote", account.getUuid() + "/" + folder), listener,
				new Runnable() {
					@Override
					public void run() {
						syncContactsFolders(account, listener);

						K9.app.getContactsController(CommandManager.this.account).synchronize(new ActionsListener() {
						});

					}
				}, ControllerType.MESSAGING_CONTROLLER);
	}

	/**
	 * Same sequence as refreshContacts, for calendar folders and the application's calendar
	 * controller.
	 */
	public void refreshCalendars(final Account account, String folder, final ActionsListener listener) {
		enqueueForeground(new CommandDescription("com.melletix.k9.Command.refreshRemote", account.getUuid() + "/" + folder), listener,
				new Runnable() {
					@Override
					public void run() {
						syncCalendarFolders(account, listener);

						K9.app.getCalendarController(CommandManager.this.account).synchronize(new ActionsListener() {
						});
					}
				}, ControllerType.MESSAGING_CONTROLLER);
	}

	/**
	 * Same sequence as refreshContacts, for note folders and the application's notes controller.
	 */
	public void refreshNotes(final Account account, String folder, final ActionsListener listener) {
		enqueueForeground(new CommandDescription("com.melletix.k9.Command.refreshRemote", account.getUuid() + "/" + folder), listener,
				new Runnable() {
					@Override
					public void run() {
						syncNoteFolders(account, listener);
						K9.app.getNotesController(CommandManager.this.account).synchronize(new ActionsListener() {
						});
					}
				}, ControllerType.MESSAGING_CONTROLLER);
	}

	/**
	 * Same sequence as refreshContacts, for task folders and the application's tasks controller.
	 */
	public void refreshTasks(final Account account, String folder, final ActionsListener listener) {
		enqueueForeground(new CommandDescription("com.melletix.k9.Command.refreshRemote", account.getUuid() + "/" + folder), listener,
				new Runnable() {
					@Override
					public void run() {
						syncTaskFolders(account, listener);
						K9.app.getTasksController(CommandManager.this.account).synchronize(new ActionsListener() {
						});
					}
				}, ControllerType.MESSAGING_CONTROLLER);
	}

	/**
	 * Reconciles the five folder kinds in a fixed order on the calling thread. Only the messaging
	 * step can throw, and doing so skips the rest; the other four report errors to listeners, so a
	 * contacts failure does not stop the calendar, notes and tasks steps.
	 */
	public void syncAllFolders(final Account account, final ActionsListener listener) throws MessagingException {
		syncMessagingFolders(account, listener);
		syncContactsFolders(account, listener);
		syncCalendarFolders(account, listener);
		syncNoteFolders(account, listener);
		syncTaskFolders(account, listener);
	}

	/**
	 * Makes the local message folder list mirror the remote one. Remote folders missing locally
	 * are created, local folders missing remotely are deleted unless the account treats them as
	 * special, and listeners receive the final list. Example: remote Inbox, Sent, Archive and
	 * local Inbox, Old: Sent and Archive are created, and Old is deleted.
	 */
	public void syncMessagingFolders(final Account account, final ActionsListener listener) throws MessagingException {
		List<? extends Folder> localFolders = null;

		try {

			MessageStore remoteStore = account.getRemoteStore();
			// The remote store is asked first, so a connection failure ends the sync before
			// anything local changes.
			Collection<? extends Folder> remoteFolders = remoteStore.getPersonalNamespaces(true);

			LocalStore localStore = account.getLocalStore();
			HashSet<String> remoteFolderNames = new HashSet<String>();
			List<AbstractLocalMessageFolder> foldersToCreate = new LinkedList<AbstractLocalMessageFolder>();

			/*
			 * Getting all the folders known to the local mAccount. If any
			 * them are missing remote we delete them. Create a set containing
			 * the folder names so we can efficiently check below.
			 */
			localFolders = localStore.getPersonalNamespaces(false);
			Set<String> localFolderNames = new HashSet<String>();
			for (Folder localFolder : localFolders) {
				localFolderNames.add(localFolder.getName());
			}

			for (Folder remoteFolder : remoteFolders) {
				// Presence is judged by display name, while new local folders are built from both
				// the remote name and the display name.
				if (localFolderNames.contains(remoteFolder.getName()) == false) {
					AbstractLocalMessageFolder localFolder = localStore.getFolder(remoteFolder
							.getRemoteName(), remoteFolder.getName());
					foldersToCreate.add(localFolder);
				}
				remoteFolderNames.add(remoteFolder.getName());
			}

			// POP3 accounts keep a local-only folder; create it if it is missing
			if (isPop3Account(account) && !localFolderExists(account)) {
				AbstractLocalMessageFolder inboxFolder = getInboxFolder(account);
				foldersToCreate.add(inboxFolder);
			}
			// All missing folders are created in one call with the account's display count; the
			// call is made with an empty list when nothing is missing.
			localStore.createFolders(foldersToCreate, account.getDisplayCount());
			// The list is read again so the deletion pass also sees the folders just created; they
			// are kept because their names are in remoteFolderNames.
			localFolders = localStore.getPersonalNamespaces(false);

			for (Folder localFolder : localFolders) {
				String localFolderName = localFolder.getName();
				if (!account.isSpecialFolder(localFolderName) && !remoteFolderNames.contains(localFolderName)) {
					localFolder.delete(false);
				}
			}

			// A third read gives listeners the list without the deleted folders.
			localFolders = localStore.getPersonalNamespaces(false);

			Folder[] folderArray = localFolders.toArray(EMPTY_FOLDERS);
			for (AbstractController ctrl : controllers.values()) {
				for (ActionsListener l : ctrl.getListenersFor(listener))
					l.onFoldersListed(account, folderArray, FolderType.HOLDS_MESSAGES);
				for (ActionsListener l : ctrl.getListenersFor(listener))
					l.onAccountSyncFinished(account);
			}
		} catch (Exception e) {
			// Every controller's matching listeners learn of the error; only a MessagingException
			// is rethrown, and any other exception ends here.
			for (AbstractController ctrl : controllers.values()) {
				for (ActionsListener l : ctrl.getListenersFor(listener))
					l.onAccountError(account, e);
			}
			if (e instanceof MessagingException) {
				throw (MessagingException) e;
			}
		} finally {
			// Closes the folders from the most recent read; the list is null when the failure came
			// before the first local read.
			if (localFolders != null) {
				for (Folder localFolder : localFolders) {
					CommandManagerUtils.closeFolder(localFolder);
				}
			}
		}
	}

	/**
	 * Detects POP3 by the prefix of the store URI's scheme, so schemes such as pop3+ssl count too;
	 * a URI that cannot be parsed counts as not POP3.
	 */
	private boolean isPop3Account(Account account) {
		boolean pop3Account = false;
		try {
			URI incomingUri = new URI(account.getStoreUri());
			String scheme = incomingUri.getScheme();
			pop3Account = scheme.startsWith("pop3");
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return pop3Account;
	}

	/**
	 * A MessagingException during the lookup counts as the folder not existing, which makes
	 * syncMessagingFolders add it to the folders to create.
	 */
	private boolean localFolderExists(Account account) {
		boolean localFolderExists = false;
		try {
			localFolderExists = getInboxFolder(account).exists();
		} catch (MessagingException e) {
		}
		return localFolderExists;
	}

	/**
	 * Returns the local folder named by the account's trash folder name.
	 */
	private AbstractLocalMessageFolder getInboxFolder(Account account) throws MessagingException {
		return account.getLocalStore().getFolder(account.getTrashFolderName());
	}

	/**
	 * Same reconciliation as syncMessagingFolders, against the contacts stores. Errors are
	 * reported to listeners and never rethrown, and notices go to every listener from getListeners
	 * rather than getListenersFor.
	 */
	public void syncContactsFolders(final Account account, final ActionsListener listener) {
		List<? extends Folder> localFolders = null;

		try {

			Collection<? extends Folder> remoteFolders = account.getContactsStore().getPersonalNamespaces(true);

			EasLocalContactsStore localStore = account.getLocalContactsStore();
			HashSet<String> remoteFolderNames = new HashSet<String>();
			List<EasLocalContactsFolder> foldersToCreate = new LinkedList<EasLocalContactsFolder>();

			/*
			 * Getting all the folders known to the local mAccount. If any folder is missing remote we
			 * delete them. Create a set containing the folder names so we can
			 * efficiently check below.
			 */
			localFolders = localStore.getPersonalNamespaces(false);
			Set<String> localFolderNames = new HashSet<String>();
			for (Folder localFolder : localFolders) {
				localFolderNames.add(localFolder.getName());
			}

			for (Folder remoteFolder : remoteFolders) {
				if (localFolderNames.contains(remoteFolder.getName()) == false) {
					EasLocalContactsFolder localFolder = localStore.getFolder(remoteFolder.getRemoteName(),
							remoteFolder.getName());
					foldersToCreate.add(localFolder);
				}
				remoteFolderNames.add(remoteFolder.getName());
			}

			localStore.createFolders(foldersToCreate, account.getDisplayCount());
			localFolders = localStore.getPersonalNamespaces(false);

			/*
			 * Clear out any folders that are no longer on the remote mAccount.
			 */
			for (Folder localFolder : localFolders) {
				String localFolderName = localFolder.getName();
				if (!account.isSpecialFolder(localFolderName) && !remoteFolderNames.contains(localFolderName)) {
					localFolder.delete(false);
				}
			}

			localFolders = localStore.getPersonalNamespaces(false);

			Folder[] folderArray = localFolders.toArray(EMPTY_FOLDERS);
			for (AbstractController ctrl : controllers.values()) {
				for (ActionsListener l : ctrl.getListeners()) {
					l.onFoldersListed(account, folderArray, FolderType.HOLDS_CONTACTS);
				}

				for (ActionsListener l : ctrl.getListeners()) {
					l.onAccountSyncFinished(account);
				}
			}

		} catch (Exception e) {
			for (AbstractController ctrl : controllers.values()) {
				for (ActionsListener l : ctrl.getListeners()) {
					l.onAccountError(account, e);
				}
			}
		} finally {
			if (localFolders != null) {
				for (Folder localFolder : localFolders) {
					CommandManagerUtils.closeFolder(localFolder);
				}
			}
			// The passed listener gets its own onAccountSyncFinished here on success and failure
			// alike, in addition to any it received through the controllers' lists.
			if (listener != null)
				listener.onAccountSyncFinished(account);
		}
	}

	/**
	 * Calendar version of the reconciliation: errors go to the listeners from getListeners and are
	 * never rethrown, so syncAllFolders continues after a calendar failure.
	 */
	public void syncCalendarFolders(final Account account, final ActionsListener listener) {
		List<? extends Folder> localFolders = null;

		try {

			Collection<? extends Folder> remoteFolders = account.getCalendarStore().getPersonalNamespaces(true);

			EasLocalCalendarStore localStore = account.getLocalCalendarStore();
			HashSet<String> remoteFolderNames = new HashSet<String>();
			List<EasLocalCalendarFolder> foldersToCreate = new LinkedList<EasLocalCalendarFolder>();

			/*
			 * Getting all the folders known to the local mAccount. If any folder is missing remote we
			 * delete them. Create a set containing the folder names so we can
			 * efficiently check below.
			 */
			localFolders = localStore.getPersonalNamespaces(false);
			Set<String> localFolderNames = new HashSet<String>();
			for (Folder localFolder : localFolders) {
				localFolderNames.add(localFolder.getName());
			}

			for (Folder remoteFolder : remoteFolders) {
				if (localFolderNames.contains(remoteFolder.getName()) == false) {
					// Folder objects for missing calendars come from createFolder
					// and are stored by refreshCalendarFolders, not createFolders.
					EasLocalCalendarFolder localFolder = localStore.createFolder(
							remoteFolder.getName(), remoteFolder.getRemoteName());
					foldersToCreate.add(localFolder);
				}
				remoteFolderNames.add(remoteFolder.getName());
			}

			// Called even when no calendar is missing, with an empty list.
			localStore.refreshCalendarFolders(foldersToCreate, account.getDisplayCount());
			localFolders = localStore.getPersonalNamespaces(false);

			/*
			 * Clear out any folders that are no longer on the remote mAccount.
			 */
			for (Folder localFolder : localFolders) {
				String localFolderName = localFolder.getName();
				if (!account.isSpecialFolder(localFolderName) && !remoteFolderNames.contains(localFolderName)) {
					localFolder.delete(false);
				}
			}

			localFolders = localStore.getPersonalNamespaces(false);

			Folder[] folderArray = localFolders.toArray(EMPTY_FOLDERS);
			for (AbstractController ctrl : controllers.values()) {
				for (ActionsListener l : ctrl.getListeners()) {
					l.onFoldersListed(account, folderArray, FolderType.HOLDS_CALENDAR);
				}

				for (ActionsListener l : ctrl.getListeners()) {
					l.onAccountSyncFinished(account);
				}
			}
		} catch (Exception e) {
			for (AbstractController ctrl : controllers.values()) {
				for (ActionsListener l : ctrl.getListeners()) {
					l.onAccountError(account, e);
				}
			}
		} finally {
			if (localFolders != null) {
				for (Folder localFolder : localFolders) {
					CommandManagerUtils.closeFolder(localFolder);
				}
			}

		}
	}

	/**
	 * Notes version of the reconciliation: missing folders come from createFolder with the remote
	 * name first and are stored by saveFolders; errors go to listeners only.
	 */
	public void syncNoteFolders(final Account account, final ActionsListener listener) {
		List<? extends Folder> localFolders = null;

		try {

			Collection<? extends Folder> remoteFolders = account.getNotesStore().getPersonalNamespaces(true);

			EasLocalNotesStore localStore = account.getLocalNotesStore();
			HashSet<String> remoteFolderNames = new HashSet<String>();
			List<EasLocalNotesFolder> foldersToCreate = new LinkedList<EasLocalNotesFolder>();

			/*
			 * Getting all the folders known to the local mAccount. If any folder is missing remote we
			 * delete them. Create a set containing the folder names so we can
			 * efficiently check below.
			 */
			localFolders = localStore.getPersonalNamespaces(false);
			Set<String> localFolderNames = new HashSet<String>();
			for (Folder localFolder : localFolders) {
				localFolderNames.add(localFolder.getName());
			}

			for (Folder remoteFolder : remoteFolders) {
				if (localFolderNames.contains(remoteFolder.getName()) == false) {
					EasLocalNotesFolder localFolder = localStore.createFolder(remoteFolder.getRemoteName(),
							remoteFolder.getName());
					foldersToCreate.add(localFolder);
				}
				remoteFolderNames.add(remoteFolder.getName());
			}

			localStore.saveFolders(foldersToCreate, account.getDisplayCount());
			localFolders = localStore.getPersonalNamespaces(false);

			/*
			 * Clear out any folders that are no longer on the remote mAccount.
			 */
			for (Folder localFolder : localFolders) {
				String localFolderName = localFolder.getName();
				if (!account.isSpecialFolder(localFolderName) && !remoteFolderNames.contains(localFolderName)) {
					localFolder.delete(false);
				}
			}

			localFolders = localStore.getPersonalNamespaces(false);

			Folder[] folderArray = localFolders.toArray(EMPTY_FOLDERS);
			for (AbstractController ctrl : controllers.values()) {
				for (ActionsListener l : ctrl.getListeners()) {
					l.onFoldersListed(account, folderArray, FolderType.HOLDS_NOTES);
				}

				for (ActionsListener l : ctrl.getListeners()) {
					l.onAccountSyncFinished(account);
				}
			}
		} catch (Exception e) {
			for (AbstractController ctrl : controllers.values()) {
				for (ActionsListener l : ctrl.getListeners()) {
					l.onAccountError(account, e);
				}
			}
		} finally {
			if (localFolders != null) {
				for (Folder localFolder : localFolders) {
					CommandManagerUtils.closeFolder(localFolder);
				}
			}
		}
	}

	/**
	 * Tasks version of the reconciliation, with the same createFolder and saveFolders steps as
	 * notes; errors go to listeners only.
	 */
	public void syncTaskFolders(final Account account, final ActionsListener listener) {
		List<? extends Folder> localFolders = null;

		try {

			Collection<? extends Folder> remoteFolders = account.getTasksStore().getPersonalNamespaces(true);

			EasLocalTasksStore localStore = account.getLocalTasksStore();
			HashSet<String> remoteFolderNames = new HashSet<String>();
			List<EasLocalTasksFolder> foldersToCreate = new LinkedList<EasLocalTasksFolder>();

			/*
			 * Getting all the folders known to the local mAccount. If any folder is missing remote we
			 * delete them. Create a set containing the folder names so we can
			 * efficiently check below.
			 */
			localFolders = localStore.getPersonalNamespaces(false);
			Set<String> localFolderNames = new HashSet<String>();
			for (Folder localFolder : localFolders) {
				localFolderNames.add(localFolder.getName());
			}

			for (Folder remoteFolder : remoteFolders) {
				if (localFolderNames.contains(remoteFolder.getName()) == false) {
					EasLocalTasksFolder localFolder = localStore.createFolder(remoteFolder.getRemoteName(),
							remoteFolder.getName());
					foldersToCreate.add(localFolder);
				}
				remoteFolderNames.add(remoteFolder.getName());
			}

			localStore.saveFolders(foldersToCreate, account.getDisplayCount());
			localFolders = localStore.getPersonalNamespaces(false);

			/*
			 * Clear out any folders that are no longer on the remote mAccount.
			 */
			for (Folder localFolder : localFolders) {
				String localFolderName = localFolder.getName();
				if (!account.isSpecialFolder(localFolderName) && !remoteFolderNames.contains(localFolderName)) {
					localFolder.delete(false);
				}
			}

			localFolders = localStore.getPersonalNamespaces(false);

			Folder[] folderArray = localFolders.toArray(EMPTY_FOLDERS);
			for (AbstractController ctrl : controllers.values()) {
				for (ActionsListener l : ctrl.getListeners()) {
					l.onFoldersListed(account, folderArray, FolderType.HOLDS_TASKS);
				}

				for (ActionsListener l : ctrl.getListeners()) {
					l.onAccountSyncFinished(account);
				}
			}
		} catch (Exception e) {
			for (AbstractController ctrl : controllers.values()) {
				for (ActionsListener l : ctrl.getListeners()) {
					l.onAccountError(account, e);
				}
			}
		} finally {
			if (localFolders != null) {
				for (Folder localFolder : localFolders) {
					CommandManagerUtils.closeFolder(localFolder);
				}
			}
		}
	}

	/**
	 * With refreshRemote, the listing runs as a foreground command on the worker. Without it,
	 * doListFolders runs at once on the caller's thread and reads only local folders, unless the
	 * local list is empty.
	 */
	public void listFolders(final Account account, final boolean refreshRemote, final ActionsListener listener,
			final AbstractController controller) {
		if (refreshRemote)
			enqueueForeground(new CommandDescription("com.melletix.k9.Command.listFolders", account.getUuid()), listener, new Runnable() {
				@Override
				public void run() {
					doListFolders(account, refreshRemote, listener, controller);
				}
			}, ControllerType.MESSAGING_CONTROLLER);
		else
			doListFolders(account, refreshRemote, listener, controller);
	}

	/**
	 * For EAS accounts, queues a refresh of each remote store that is present. The first exception
	 * ends the sequence, so the stores after it are skipped, and it is only printed. The cast
	 * requires an EAS account's remote store to be an EasStore.
	 */
	public void refreshEasStores(final Account account, final ActionsListener listener) {
		if (account.supportsEas()) {
			enqueueBackground(new CommandDescription("com.melletix.k9.Command.listFolders", account.getUuid()), listener,
					new Runnable() {
						@Override
						public void run() {
							try {
								if (account.getRemoteStore() != null) {
									((EasStore) account.getRemoteStore()).refreshFolders();
								}
								if (account.getContactsStore() != null) {
									account.getContactsStore().buildAuthStrings();
								}
								if (account.getCalendarStore() != null) {
									account.getCalendarStore().buildAuthStrings();
								}
								if (account.getTasksStore() != null) {
									account.getTasksStore().refreshFolders();
								}
								if (account.getNotesStore() != null) {
									account.getNotesStore().refresh();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, ControllerType.MESSAGING_CONTROLLER);
		}
	}

	/**
	 * Listeners always get onAccountSyncStarted first. Unavailable storage leads straight to
	 * onAccountSyncFinished with no folders. A local list without a refresh request is sent and
	 * followed by onAccountSyncFinished. Otherwise syncAllFolders takes over, and this method
	 * sends no finish notice of its own; an error gives onAccountError and no finish notice.
	 */
	public void doListFolders(final Account account, final boolean refreshRemote, final ActionsListener listener,
			final AbstractController controller) {
		for (ActionsListener l : controller.getListenersFor(listener))
			l.onAccountSyncStarted(account);

		// Unavailable storage produces only a log warning, not onAccountError.
		if (!account.isStorageAvailable(K9.app)) {
			MLog.warn(MLog.getTag(this), "not listing folders of unavailable account");
		} else {
			List<? extends Folder> localFolders = null;
			try {

				LocalStore localStore = account.getLocalStore();
				localFolders = localStore.getPersonalNamespaces(false);

				Folder[] folderArray = localFolders.toArray(EMPTY_FOLDERS);

				// An empty local list forces a full sync even without refreshRemote, for example
				// when no folders have been stored yet.
				if (refreshRemote || localFolders.isEmpty()) {
					syncAllFolders(account, listener);
					return;
				} else {
					for (ActionsListener l : controller.getListenersFor(listener))
						l.onFoldersListed(account, folderArray, FolderType.HOLDS_MESSAGES);

				}
			} catch (Exception e) {
				for (ActionsListener l : controller.getListenersFor(listener))
					l.onAccountError(account, e);
				return;
			} finally {
				if (localFolders != null) {
					for (Folder localFolder : localFolders) {
						CommandManagerUtils.closeFolder(localFolder);
					}
				}
			}
		}
		for (ActionsListener l : controller.getListenersFor(listener))
			l.onAccountSyncFinished(account);
	}

	/**
	 * Returns the registered controller. For the messaging type with no registration, each call
	 * builds a new MessagingController for this manager's account without storing it; any other
	 * missing type yields null.
	 */
	public AbstractController getController(ControllerType type) {
		AbstractController controller = controllers.get(type);
		if (controller == null)
			switch (type) {
			case MESSAGING_CONTROLLER:
				controller = new MessagingController(K9.app, this.account);
				break;
			default:
				break;

			}
		return controller;
	}

	/**
	 * Sets up push for this manager's account and returns startPusher's result. It returns false
	 * when no folder qualifies, when the remote store cannot push, or on any exception, which is
	 * logged.
	 */
	public boolean startPushers() {
		try {
			// createControllers ensures the lookups below find controllers; the EAS ones exist
			// only for EAS accounts and are used only when supportsEas is true.
			createControllers();
			Preferences prefs = Preferences.getPreferences(K9.app);

			MessagingController ctrl = (MessagingController) controllers.get(ControllerType.MESSAGING_CONTROLLER);
			EasContactsController contactsCtrl = (EasContactsController) controllers
					.get(ControllerType.EAS_CONTACTS_CONTROLLER);
			EasCalendarController calendarCtrl = (EasCalendarController) controllers
					.get(ControllerType.EAS_CALENDAR_CONTROLLER);
			EasNotesController notesCtrl = (EasNotesController) controllers.get(ControllerType.EAS_NOTES_CONTROLLER);
			EasTasksController tasksCtrl = (EasTasksController) controllers.get(ControllerType.EAS_TASKS_CONTROLLER);

			List<String> messagingPushFolders = new ArrayList<String>();
			// The account's default folder and outbox are never pushed. Any other folder is opened
			// and refreshed to load its classes. The inbox, matched by remote name ignoring case,
			// is then pushed; other folders only when both display class and push class are
			// FIRST_CLASS. Example: display FIRST_CLASS with push SECOND_CLASS excludes a
			// non-inbox folder.
			for (Folder folder : ctrl.getPersonalFolders(false)) {
				if (folder.getName().equals(account.getDefaultFolderName())
						|| folder.getName().equals(account.getOutboxFolderName()))
					continue;
				folder.open(OpenMode.READ_WRITE);
				folder.refresh(prefs);
				FolderClass displayClass = folder.getDisplayClass();
				FolderClass pushClass = folder.getPushClass();

				if (!account.getInboxFolderName().equalsIgnoreCase(folder.getRemoteName())
						&& (isNotFirstClass(displayClass) || isNotFirstClass(pushClass)))
					continue;

				MLog.info(MLog.getTag(this), "Starting pusher for " + account.getDisplayName() + ":" + folder.getName());
				messagingPushFolders.add(folder.getRemoteName());
			}

			boolean supportsEas = account.supportsEas();
			final List<String> contactsPushFolders = new ArrayList<String>();
			final List<String> calendarPushFolders = new ArrayList<String>();
			final List<String> notesPushFolders = new ArrayList<String>();
			final List<String> tasksPushFolders = new ArrayList<String>();
			// For EAS accounts every contacts, calendar, notes and tasks folder is pushed, with no
			// class filter and no limit.
			if (supportsEas) {
				// each local store is requested before its controller lists the folders
				account.getLocalContactsStore();
				for (Folder folder : contactsCtrl.getPersonalFolders(false)) {
					contactsPushFolders.add(folder.getRemoteName());
				}
				account.getLocalCalendarStore();
				for (Folder folder : calendarCtrl.getPersonalFolders(false)) {
					calendarPushFolders.add(folder.getRemoteName());
				}
				account.getLocalNotesStore();
				for (Folder folder : notesCtrl.getPersonalFolders(false)) {
					notesPushFolders.add(folder.getRemoteName());
				}
				account.getLocalTasksStore();
				for (Folder folder : tasksCtrl.getPersonalFolders(false)) {
					tasksPushFolders.add(folder.getRemoteName());
				}
			}

			// Push is set up when at least one list has a folder; for a non-EAS account only the
			// messaging list can contribute one.
			if (messagingPushFolders.isEmpty() && contactsPushFolders.isEmpty() && calendarPushFolders.isEmpty()
					&& notesPushFolders.isEmpty() && tasksPushFolders.isEmpty()) {
				MLog.info(MLog.getTag(this), "No folders are configured for pushing in account "
						+ account.getDisplayName());
				return false;
			}

			PushReceiver messagingReceiver = ctrl.getPushReceiver();
			// Non-EAS accounts pass null receivers for the four EAS content kinds.
			PushReceiver contactsReceiver = supportsEas ? contactsCtrl.getPushReceiver() : null;
			PushReceiver calendarReceiver = supportsEas ? calendarCtrl.getPushReceiver() : null;
			PushReceiver notesReceiver = supportsEas ? notesCtrl.getPushReceiver() : null;
			PushReceiver tasksReceiver = supportsEas ? tasksCtrl.getPushReceiver() : null;
			int maxPushFolders = account.getMaxPushFolders();

			// Only the messaging list is capped: for example, 12 qualifying folders with a limit
			// of 10 keeps the first 10 in listing order. subList returns a view of the original
			// list.
			if (messagingPushFolders.size() > maxPushFolders) {
				MLog.info(MLog.getTag(this), "Count of folders to push for mAccount " + account.getDisplayName()
						+ " is " + messagingPushFolders.size() + ", greater than limit of " + maxPushFolders
						+ ", truncating");

				messagingPushFolders = messagingPushFolders.subList(0, maxPushFolders);
			}

			// Failures while starting, such as getting the remote store, are logged with their own
			// message; like setup failures they return false.
			try {
				return startPusher(messagingReceiver, contactsReceiver, calendarReceiver, notesReceiver,
						tasksReceiver, messagingPushFolders, contactsPushFolders, calendarPushFolders,
						notesPushFolders, tasksPushFolders);
			} catch (Exception e) {
				MLog.error(MLog.getTag(this), "Could not get remote store: " + e.getMessage());
				return false;
			}
		} catch (Exception e) {
			MLog.error(MLog.getTag(this), "Got exception while setting up pushing: " + e.getMessage());
			return false;
		}

	}

	/**
	 * Stop all pushers.
	 */
	public void stopPushers() {
		// Each pusher is removed from the map before stop is called, so getPushers no longer lists
		// it while it shuts down; ConcurrentHashMap iterators allow this removal.
		MLog.info(MLog.getTag(this), "Stopping all pushers");
		Iterator<Pusher> iter = pushers.values().iterator();
		while (iter.hasNext()) {
			Pusher pusher = iter.next();
			iter.remove();
			pusher.stop();
		}
	}

	/**
	 * True for any class other than FIRST_CLASS, including null.
	 */
	public static boolean isNotFirstClass(FolderClass klass) {
		return klass != FolderClass.FIRST_CLASS;
	}

	/**
	 * Returns the live view of the map values, so it reflects later starts and stops rather than
	 * being a copy.
	 */
	public Collection<Pusher> getPushers() {
		return pushers.values();
	}

	/*
	 * Start a pusher for this account, replacing a previous one, and hand it
	 * the folders to push for each kind of content.
	 */
	protected boolean startPusher(PushReceiver messagingReceiver, PushReceiver contactsReceiver,
			PushReceiver calendarReceiver, PushReceiver notesReceiver, PushReceiver tasksReceiver,
			List<String> messagingPushFolders, List<String> contactsPushFolders,
			List<String> calendarPushFolders, List<String> notesPushFolders, List<String> tasksPushFolders)
			throws MessagingException {
		// Only an idle-capable remote store gets a pusher; otherwise false is returned. When
		// getPusher returns null, nothing is started or replaced, and the method returns true.
		MessageStore remoteStore = account.getRemoteStore();

		if (remoteStore.isIdleCapable()) {
			Pusher pusher = remoteStore.getPusher(messagingReceiver, contactsReceiver, calendarReceiver,
					notesReceiver, tasksReceiver);

			if (pusher != null) {
				// Any pusher already registered for the account is stopped before the new one
				// replaces it, so the map holds one running pusher per account.
				Pusher oldPusher = pushers.get(account);
				if (oldPusher != null) {
					oldPusher.stop();
				}
				pushers.put(account, pusher);

				// Started after registration, with one folder list per content kind, in the same
				// order as the receivers.
				pusher.start(messagingPushFolders, contactsPushFolders, calendarPushFolders, notesPushFolders,
						tasksPushFolders);
			}
		} else {
			MLog.info(MLog.getTag(this), "Account " + account.getDisplayName() + " is not push capable, skipping");
			return false;
		}
		return true;
	}

	/**
	 * Sends onAccountChanged to every listener of every registered controller, on the caller's
	 * thread.
	 */
	public void notifyAccountChanged(Account account) {
		for (AbstractController ctrl : controllers.values()) {
			for (ActionsListener l : ctrl.getListeners()) {
				l.onAccountChanged(account);
			}
		}
	}

	/**
	 * A change of one account, as told to the listeners registered for it.
	 */
	public static class AccountChange {
		public final Account account;

		public AccountChange(Account account) {
			this.account = account;
		}
	}
}
