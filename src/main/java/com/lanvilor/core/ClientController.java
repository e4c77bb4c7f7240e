/*
 * Mirrors the server's folder tree and folder listings into the local ORMLite database, and also
 * handles a few account-level network calls. A single shared instance holds the server Client, an
 * analytics Tracker and a lazily acquired DatabaseHelper. listRootItems either refreshes the
 * shared-with-me list, or goes through getMyFilesRoot, which refreshes that list and the whole
 * folder tree before the root's contents are listed. Each sync makes its server calls first and
 * then writes inside one transaction, upserting returned items and deleting rows under the same
 * parent that the server no longer returned. requestRemoteConfig gets an OAuth token and stores
 * the remote configuration, and sendCroosswiseIndentity posts a device identity form.
 */
package com.lanvilor.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.lanvilor.app.R;
import com.lanvilor.client.CloudConfiguration;
import com.lanvilor.client.NetworkUtilities;
import com.lanvilor.data.DatabaseHelper;
import com.lanvilor.data.Directory;
import com.lanvilor.data.File;
import com.lanvilor.data.FileUtils;
import com.lanvilor.service.ClientService;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.pribetro.Account;
import com.pribetro.AccountInfo;
import com.pribetro.Client;
import com.pribetro.Client.ClientException;
import com.pribetro.Client.ConnectToastException;
import com.pribetro.CommonUtils;
import com.pribetro.Config;
import com.pribetro.Preferences;
import com.pribetro.RemoteConfiguration;
import com.pribetro.RemoteFile;
import com.pribetro.ServerException;
import com.pribetro.SharedWithMeItem;
import com.pribetro.SharedWithMeItem.Status;
import com.pribetro.app.UploadManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.springframework.http.converter.HttpMessageConversionException;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;

public class ClientController {
	/**
	 * Callback that getThumbnails invokes after every third thumbnail URL it stores.
	 */
	public static interface OnListItemsProgressListener {
		void onListItemsProgress();
	}
	
	/**
	 * Form field names and the fixed device-type value posted by sendCroosswiseIndentity.
	 */
	private static final String DEVICE_TYPE_ANDROID_ID = "Android ID";

	private static final String PARAM_DEVICE_TYPE = "deviceType";
	private static final String PARAM_DEVICE_ID = "deviceId";
	private static final String PARAM_EMAIL = "email";
	
	/**
	 * Orders files by name with case-sensitive String.compareTo, so thumbnails are fetched in name
	 * order.
	 */
	private class FileComparator implements Comparator<File> {
		@Override
		public int compare(File lhs, File rhs) {
			return lhs.name.compareTo(rhs.name);
		}		
	}
		
	private static final String TAG = "ClientController"; 
	/**
	 * Set once by getInstance and never reset here.
	 */
	private static ClientController sInstance = null;	
	
	/**
	 * May be null until the account is ready; getClient looks it up again on each call while it is
	 * null.
	 */
	private Client mClient;
	private Tracker mTracker;
	/**
	 * Acquired on first use by getHelper and cleared only by releaseHelper.
	 */
	private DatabaseHelper mDatabaseHelper;
	private Context mContext;
	
	private ClientController() {
	}
	
	/**
	 * The client may still be null here; getClient retries later instead of failing now.
	 */
	protected ClientController(Context context) {
		setClient(ClientService.getClient(context));
		mTracker = EasyTracker.getTracker();
		mContext = context;
	}
	
	/**
	 * Only the context from the first call is kept; later callers get the same instance whatever
	 * context they pass.
	 */
	public synchronized static ClientController getInstance(Context _context) {
		if (sInstance == null){
            synchronized (ClientController.class) {
                if (sInstance == null) {
                    sInstance = new ClientController(_context);
                }
            }
        }
		return sInstance;
	}
	
	/**
	 * Any root type other than shared-with-me is treated as the user's own files, which rebuilds
	 * the full folder tree before listing the root.
	 */
	public void listRootItems(short rootType) throws ServerException, ClientException, ConnectToastException {
		switch (rootType) {
		case Directory.TOP_CATEGORY_SHARED_WITH_ME:
			listSharedWithMeItems();
			break; 
		default:
			Directory parentDir = getMyFilesRoot();
			listItems(parentDir);
			break;
		}
	}
	
	/**
	 * An id not found locally falls back to the root, which also refreshes the shared list and the
	 * whole folder tree.
	 */
	public RemoteFile[] listItems(long parentId) throws ServerException, ClientException, ConnectToastException {
		RuntimeExceptionDao<Directory, Long> dirDao = getHelper().getDirectoryDaoRE();
		Directory parentDir = dirDao.queryForId(parentId);
		if(null == parentDir) parentDir = getMyFilesRoot();
		return listItems(parentDir);
	}

	/**
	 * Fetches the children of parent from the server and reconciles them with local rows. Existing
	 * directories and files are updated, including renames and re-parenting, and new ones are
	 * created. Children the server no longer returns are deleted along with their local copies and
	 * pending uploads. The parent's size and syncDate are written last, and the server array is
	 * returned unchanged.
	 */
	private RemoteFile[] listItems(final Directory parent) throws ServerException, ClientException, ConnectToastException {
		final RuntimeExceptionDao<Directory, Long> dirDao = getHelper().getDirectoryDaoRE();
		final RuntimeExceptionDao<File, Long> fileDao = getHelper().getFileDaoRE();
		
		final RemoteFile[] items;
		
		try {
			items = getClient().getItems(parent.id);			
		} catch (ServerException e) {
			// A server failure still stamps the parent's syncDate before rethrowing, while its
			// child rows stay untouched.
			parent.syncDate = new Date();
			dirDao.update(parent);
			throw e;
		}
		
		// The lock is taken before the transaction opens, as in getMyFilesRoot.
		synchronized (DatabaseHelper.lock) {
			try {
				TransactionManager.callInTransaction(getHelper().getConnectionSource(), new Callable<Void>() {
					@Override
					public Void call() {
						LinkedList<Long> dirs = new LinkedList<Long>();
						LinkedList<Long> files = new LinkedList<Long>();
						int filesCount = 0;
						// The parent's folder on disk, used to rename or delete the local copies
						// of its children.
						final String parentDirPath = FileUtils.getLocalPath(mContext, dirDao, parent.parent, parent.name);
						
						for (RemoteFile item : items) {						
							if (item.isDirectory()) {
								Directory dir = dirDao.queryForId(item.getId());
								if (dir != null) {
									String newName = item.getName();
									// Keeps the local copy in step with a server-side rename.
									if (!newName.equals(dir.name)) {
										FileUtils.renameLocalItem(parentDirPath, dir.name, newName);
										dir.name = item.getName();
									}
									
									dir.name = item.getName();
									dir.modified = item.mInfo.date.getTime();
									dir.size = item.getSize();
									dir.removed = item.mInfo.removed;
									// A directory moved here from another parent gets its parent
									// reset, its download progress cleared, and hier and path
									// rebuilt. For example, with separator '/', parent.hier "5/",
									// parent.id 7, parent.path "root/" and parent.name "Docs" give
									// hier "5/7/" and path "root/Docs/".
									if (dir.parent.id != parent.id) {
										dir.parent = parent;
										dirDao.updateId(dir.parent, parent.id);
										dir.downloadStatus = 0;
										dir.downloadCurrentBytes = 0;
										dir.downloadTotalBytes = 0;
										dir.hier = parent.hier + parent.id + java.io.File.separator;
										dir.path = parent.path + parent.name + java.io.File.separator;
									}
									// Only direct children of a top-level directory, one with no
									// parent, get a category derived from their name.
									if (null == parent.parent) dir.category = Directory.getCategory(dir.name);
									dirDao.update(dir);
									// Ids collected here survive the stale-row delete below.
									dirs.add(dir.id);
								} else {
									dir = new Directory(item, parent);									
									dirDao.create(dir);
									dirs.add(dir.id);
								}
								
							} else {
								// Links are rewritten before either branch, so new and updated
								// rows both store the prepared links.
								item.mInfo.downloadLink = Config.getNetworkLogic(mContext).prepareLink(mContext, item.mInfo.downloadLink);
								item.mInfo.smallImageLink = Config.getNetworkLogic(mContext).prepareImageLink(mContext, item.mInfo.smallImageLink);
								// Counts files only, and this becomes parent.size, so three files
								// and two subfolders give size 3.
								filesCount++;
								File file = fileDao.queryForId(item.getId());
								if (file != null) {
									String newName = item.getName();
									if (!newName.equals(file.name)) {
										FileUtils.renameLocalItem(parentDirPath, file.name, newName);
										file.name = item.getName();
									}	

									if (file.parent.id != parent.id) {
										file.parent = parent;
										file.hier = parent.hier + parent.id + java.io.File.separator;
										file.path = parent.path + parent.name + java.io.File.separator;
										dirDao.updateId(file.parent, parent.id);
									}
									file.modified = item.mInfo.date.getTime();
									file.size = item.getSize();
									file.removed = item.mInfo.removed;
									file.downloadCount = item.mInfo.downloadCount;
									file.downloadPage = item.mInfo.downloadLink;
									file.hash = item.mInfo.md5;
									file.thumbnailUrl = item.mInfo.smallImageLink;
									file.smallImageLink = item.mInfo.smallImageLink;
									fileDao.update(file);
									files.add(file.id);
									
								} else {
									file = new File(item, parent);
									fileDao.create(file);
									files.add(file.id);
								}
							}
						}

						try {						
							// Stale directories are queried first, so their uploads can be
							// cancelled and their local copies removed before the rows go. The
							// notIn clause is added only for a non-empty list, so an empty listing
							// removes every child directory.
							Where<Directory, Long> queryWhere = dirDao.queryBuilder().where().eq("parent_id", parent.id);
							if (dirs.size() > 0) queryWhere.and().notIn("id", dirs); 
							for (Directory dir : queryWhere.query()) {
								UploadManager.getInstance(mContext).cancelForDir(dir.id);
								FileUtils.deleteLocalItem(parentDirPath, dir.name);
							}
							DeleteBuilder<Directory, Long> deleteBuilder = dirDao.deleteBuilder();
							Where<Directory, Long> deleteWhere = deleteBuilder.where().eq("parent_id", parent.id);
							if (dirs.size() > 0) deleteWhere.and().notIn("id", dirs);
							deleteBuilder.delete();
						} catch (SQLException e) {
							throw new RuntimeException(e);
						}
						
						// Same reconciliation for files, clearing upload state for each file
						// before its row is deleted.
						try {
							Where<File, Long> queryWhere = fileDao.queryBuilder().where().eq("parent_id", parent.id);
							if (files.size() > 0) queryWhere.and().notIn("id", files);
							for (File file : queryWhere.query()) {
								UploadManager.getInstance(mContext).cleanForFile(file.id);
								FileUtils.deleteLocalItem(parentDirPath, file.name);
							}
							DeleteBuilder<File, Long> deleteBuilder = fileDao.deleteBuilder();
							Where<File, Long> deleteWhere = deleteBuilder.where().eq("parent_id", parent.id);
							if (files.size() > 0) deleteWhere.and().notIn("id", files);
							deleteBuilder.delete();
						} catch (SQLException e) {
							throw new RuntimeException(e);
						}
						
						parent.size = filesCount;
						parent.syncDate = new Date();
						dirDao.update(parent);
						return null;
					}
				});
			} catch (SQLException e) {
				// SQL failures from the transaction surface as unchecked exceptions, so the only
				// checked exceptions callers see are the declared server and client ones.
				throw new RuntimeException(e);
			}
		}
		
		return items;
	}
	
	public long createNewFolder(long parentId, String name, short category) throws ServerException, ClientException, ConnectToastException {
		return createNewFolder(parentId, name, null, category);
	}
	
	/**
	 * Creates the folder on the server, reads its info back and, when withFile is non-empty, adds
	 * that file to it. A local row is written only if the parent is already cached; the server id
	 * is returned either way.
	 */
	public long createNewFolder(final long parentId, String name, String withFile, final short category) throws ServerException, ClientException, ConnectToastException {		
		final long newDirId = getClient().createNewFolder(parentId, name);
		final RemoteFile newDir = getClient().getItemInfo(newDirId, true);
		
		if (!TextUtils.isEmpty(withFile)) {
			getClient().addToMyAccount(newDirId, withFile);
		}

		final RuntimeExceptionDao<Directory, Long> dirDao = getHelper().getDirectoryDaoRE();

		synchronized (DatabaseHelper.lock) {
			try {
				TransactionManager.callInTransaction(getHelper().getConnectionSource(), new Callable<Void>() {
					@Override
					public Void call() {
						Directory parentDir = dirDao.queryForId(parentId);
						if (parentDir != null) {
							Directory dir = new Directory(newDir, parentDir);
							dir.category = category;
							dirDao.createOrUpdate(dir);
						}
						return null;
					}
				});
			} catch (SQLException e) {
				throw new RuntimeException(e);
			} finally {
				// Releases the helper once the transaction ends, so the next getHelper call
				// acquires a new one.
				releaseHelper();
			}
		}

		return newDirId;
	}
	
	/**
	 * Rebuilds the folder tree from getAllFolders in array order. A folder is stored only if its
	 * parent appeared earlier in the array, so a child listed before its parent is skipped.
	 * Returns the folder whose parentId is -1 (the last one if there are several), or null if
	 * there is none.
	 */
	private Directory getMyFilesRoot() throws ClientException, ServerException, ConnectToastException {
		listSharedWithMeItems();
		
		final RuntimeExceptionDao<Directory, Long> dirDao = getHelper().getDirectoryDaoRE();
		final RemoteFile[] allFolders = getClient().getAllFolders(); 
		
		synchronized (DatabaseHelper.lock) { // before the transaction, as the loaders take it
		try {
			return TransactionManager.callInTransaction(getHelper().getConnectionSource(), new Callable<Directory>() {
				@Override
				public Directory call() {
					ArrayList<Directory> allDirectories = new ArrayList<Directory>(allFolders.length);
					// Create the root folder and its known subfolders in the database
					Directory rootDir = null;
					Directory dir;
					RemoteFile folder;
					synchronized (DatabaseHelper.lock) {
						for (int i = 0; i < allFolders.length; i++) {
							folder = allFolders[i];
							// A parentId of -1 marks the root, which is stored with no parent.
							if (folder.getInfo().parentId == -1L) {
								rootDir = new Directory(folder, null);
								dirDao.createOrUpdate(rootDir);
								allDirectories.add(rootDir);
								continue;
							}
							// Direct children of the root are linked without scanning the list.
							if (rootDir != null) {
								if (folder.getInfo().parentId == rootDir.id) {
									dir = new Directory(folder, rootDir);
									
									dirDao.createOrUpdate(dir);
									allDirectories.add(dir);
									continue;
								}
							} 
							// Otherwise the folders stored so far are searched for the parent; if
							// none matches, the folder is not stored.
							for (Directory knownDir : allDirectories) {
								if (knownDir.id == folder.getInfo().parentId) {
									dir = new Directory(folder, knownDir);
									
									dirDao.createOrUpdate(dir);
									allDirectories.add(dir);
									break;
								}
							}
						}
					}
					return rootDir;
				}
			});
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		}
	}
	
	/**
	 * Does nothing without a saved account. When the account has no email, the email is filled
	 * from the server's account info and saved before use.
	 */
	private void listSharedWithMeItems() throws ClientException, ServerException, ConnectToastException {
		final Account account = Preferences.getPreferences(mContext).getAccount();
		String email = null;
		if (null == account) return;
		
		email = account.getEmail();
		if (TextUtils.isEmpty(email)) {
			AccountInfo accountInfo = getClient().getAccountInfo();
			account.setInfo(accountInfo);
			account.save(Preferences.getPreferences(mContext));
			email = accountInfo.getEmail();
		}
	
		final SharedWithMeItem[] sharedDirsByInvitedEmail = getClient().getSharedDirsByInvitedEmail(email);
		
		try {
			TransactionManager.callInTransaction(getHelper().getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() {
					RuntimeExceptionDao<Directory, Long> dirDao = getHelper().getDirectoryDaoRE();
					// The shared-with-me directory is upserted with a fresh syncDate on every
					// call, even when nothing is shared.
					Directory sharedWithMeDir = new Directory(Directory.TOP_CATEGORY_SHARED_WITH_ME);
					sharedWithMeDir.syncDate = new Date();
					dirDao.createOrUpdate(sharedWithMeDir);
					LinkedList<Long> dirs = new LinkedList<Long>();
					for (SharedWithMeItem item: sharedDirsByInvitedEmail) {
						// Only accepted invitations become rows; any item not accepted in this
						// response, including one stored earlier, is removed by the delete below.
						if(item.getStatus().equals(Status.ACCEPTED)) {
							Directory dir = new Directory(item, sharedWithMeDir);
							dirDao.createOrUpdate(dir);
							dirs.add(dir.id);
						}
					}
					DeleteBuilder<Directory, Long> deleteBuilder = dirDao.deleteBuilder();
					try {
						Where<Directory, Long> deleteWhere = deleteBuilder.where().eq("parent_id", Directory.TOP_CATEGORY_SHARED_WITH_ME_ID);
						// With no accepted items, the notIn clause is skipped and every child of
						// the shared-with-me directory is deleted.
						if (dirs.size() > 0) deleteWhere.and().notIn("id", dirs);
						deleteBuilder.delete();
					} catch (SQLException e) {
						throw new RuntimeException(e);
					}
					return null;
				}
			});
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Runs on a new thread. It sorts the queue in place by name, skips names that cannot have a
	 * preview and files no longer in the database, fetches each preview link and writes only the
	 * thumbnailUrl column. A failure for one file is ignored and the loop moves on. The listener
	 * fires after every third successful update, so seven updates notify it twice.
	 */
	private void getThumbnails(final List<File> thumbnailQueue, final OnListItemsProgressListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String thumbnailUrl = null;
				Collections.sort(thumbnailQueue, new FileComparator());
				RuntimeExceptionDao<File, Long> fileDao = getHelper().getFileDaoRE();
				int counter = 0;
				File file = null;
				for (Iterator<File> it = thumbnailQueue.iterator(); it.hasNext(); ) {
					file = it.next();
					if(!CommonUtils.itemMightHavePreview(file.name)) continue;
					if(null == fileDao.queryForId(file.id)) continue;
					try {
						thumbnailUrl = getClient().getPreviewLink(file.id);
						try {
							UpdateBuilder<File, Long> updateBuilder = fileDao.updateBuilder();
							updateBuilder.updateColumnValue("thumbnailUrl", thumbnailUrl);
							updateBuilder.where().idEq(file.id);
							updateBuilder.update();
						} catch (SQLException e) {
							throw new RuntimeException(e);
						}
						if (listener != null) {
							counter++;
					        if (counter%3 == 0) {
					        	listener.onListItemsProgress();
					        }
						}
					} catch (ServerException e) {
					} catch (ClientException e) {
					} catch (ConnectToastException e) {
					}					
				}
			}
		}).start();
	}

    /**
     * Gets an OAuth token from the account's login and password, then fetches the remote
     * configuration for the app version and stores it. Errors are logged and reported to the
     * tracker rather than thrown.
     */
    public void requestRemoteConfig(final Account account) {
    	String oAuthToken = null;
    	try {
    		oAuthToken = NetworkUtilities.getOAuthToken(mContext, account.getLogin(), account.getPassword());
    	} catch (HttpClientErrorException e) {
			// Bad request: refresh the cached timestamp difference and retry once
			if (e.getStatusCode().value() == 400) {
				try {
					NetworkUtilities.cacheTimestampDiff(mContext);
					oAuthToken = NetworkUtilities.getOAuthToken(mContext, account.getLogin(), account.getPassword());
				} catch (HttpClientErrorException ex) {
					Log.e(TAG, "Exception.", ex);
					trackerSendFatalException(ex.getMessage());
				}  catch (HttpServerErrorException ex) {
					Log.e(TAG, "Exception.", ex);
					trackerSendFatalException(ex.getMessage());
				} catch (IOException ex) {
					Log.e(TAG, "Exception.", ex);
					trackerSendFatalException(ex.getMessage());
				} catch (HttpMessageConversionException ex) {
					Log.e(TAG, "Exception.", ex);
					trackerSendFatalException(ex.getMessage());
				} catch (ResourceAccessException ex) {
					Log.e(TAG, "Exception.", ex);
					trackerSendFatalException(ex.getMessage());
				} catch (IllegalArgumentException ex) {
					Log.e(TAG, "Exception.", ex);
					trackerSendFatalException(ex.getMessage());
				} catch (RuntimeException ex) {
					Log.e(TAG, "Exception.", ex);
					trackerSendFatalException(ex.getMessage());
				}
			}
    	}  catch (HttpServerErrorException e) {
			Log.e(TAG, "Exception.", e);
			trackerSendFatalException(e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, "Exception.", e);
			trackerSendFatalException(e.getMessage());
		} catch (HttpMessageConversionException e) {
			Log.e(TAG, "Exception.", e);
			trackerSendFatalException(e.getMessage());
		} catch (ResourceAccessException e) {
			Log.e(TAG, "Exception.", e);
			trackerSendFatalException(e.getMessage());
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Exception.", e);
			trackerSendFatalException(e.getMessage());
		} catch (RuntimeException ex) {
			Log.e(TAG, "Exception.", ex);
			trackerSendFatalException(ex.getMessage());
		}
    	// Skipped when every token attempt failed, including client errors other than 400, which
    	// are neither retried nor reported.
    	if (oAuthToken != null) {
    		CloudConfiguration remoteConfig = null;
			try {
				remoteConfig = NetworkUtilities.getRemoteConfig(mContext, oAuthToken, Utils.getVersionNumber(mContext));
				RemoteConfiguration remoteConfiguration = RemoteConfiguration.getInstance(mContext);
				remoteConfiguration.putRemoteConfig(remoteConfig);
				
			} catch (HttpClientErrorException e) {
				// Only 401 has an effect, and it invalidates the cached token; other codes, server
				// errors and access errors leave the stored configuration unchanged.
				switch (e.getStatusCode().value()) {
				case 401:
					NetworkUtilities.invalidateOAuthToken(mContext);
					break;
				default:
					break;
				}
			} catch (HttpServerErrorException e) {
    		} catch (ResourceAccessException e) {
    			e.printStackTrace();
    		}
        }
	}
	
	/**
	 * Acquires the helper only while the field is null, so repeated calls share one
	 * OpenHelperManager reference.
	 */
	private DatabaseHelper getHelper() {
		if (mDatabaseHelper == null) {
			mDatabaseHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
		}
		return mDatabaseHelper;
	}
	
	/**
	 * Gives back that reference and clears the field; does nothing when no helper is held.
	 */
	private void releaseHelper() {
		if (mDatabaseHelper != null) {
			OpenHelperManager.releaseHelper();
			mDatabaseHelper = null;
		}
	}

	/**
	 * Throws ClientException when ClientService still returns null, so every server call here
	 * fails at once when there is no account.
	 */
	private Client getClient() throws ClientException {
		if (mClient == null) {
			mClient = ClientService.getClient(mContext);
		}
		if (mClient == null) {
			throw new ClientException("Account is still not inicialised!");
		}
		return mClient;
	}

	private void setClient(Client client) {
		this.mClient = client;
	}
	
	/**
	 * Reports the message to analytics as a fatal exception; does nothing when no tracker was
	 * obtained.
	 */
	public void trackerSendFatalException(String message) {
		if (mTracker != null) {
			mTracker.sendException(message, true);
		}
	}
	
	/**
	 * Posts the device type, the Android ID and the email as a UTF-8 form to the configured
	 * identification URL. The response is ignored, network errors are swallowed, and the HTTP
	 * client is closed in every case.
	 */
	@SuppressLint("NewApi")
	public void sendCroosswiseIndentity(Context context, String email) {
		final String url = Config.getRootUrl(context) + context.getString(R.string.crosswise_identification_sub_url);
		if (TextUtils.isEmpty(url)) return;
		// Send crosswise identity
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair(PARAM_DEVICE_TYPE, DEVICE_TYPE_ANDROID_ID));
		parameters.add(new BasicNameValuePair(PARAM_DEVICE_ID, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));
		parameters.add(new BasicNameValuePair(PARAM_EMAIL, email));
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(parameters, "UTF-8");
			String preparedUrl = Config.getNetworkLogic(context).prepareLink(context, url);
	        HttpPost postRequest = new HttpPost(preparedUrl);
	        postRequest.setEntity(entity);
	        
	        AndroidHttpClient httpClient = NetworkUtilities.getHttpClient(context, preparedUrl);
	        try {
		        httpClient.execute(postRequest);
	        } catch (IOException e) {
	        	// Network failures are ignored
	        } finally {
	        	httpClient.close();
	        }
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is not expected to run.
			throw new RuntimeException(e);
		} catch (NoClassDefFoundError e) {
			e.printStackTrace();
		}
	}
	
}
