/*
 * Runs one file upload on a background thread. It builds session state from the UploadInfo, opens
 * an upload session through the server client, and then posts the file as a multipart request,
 * repeating the post after redirects until it succeeds or a StopRequest ends it. Progress is
 * counted as the request body is written, throttled into content-provider updates and broadcasts,
 * and pause or cancel is checked after every written chunk. RetryUpload loops back to another
 * post, while StopRequest carries the final status to run(), whose finally block releases
 * resources and then resumes, reports or cleans up the upload depending on that status.
 */
package com.pribetro.providers.uploads;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.lanvilor.client.NetworkUtilities;
import com.lanvilor.lib.upload.R;
import com.pribetro.Client;
import com.pribetro.CommonUtils;
import com.pribetro.Config;
import com.pribetro.Pinger;
import com.pribetro.RemoteFile;
import com.pribetro.ServerException;
import com.pribetro.app.UploadManager;
import com.pribetro.provider.Uploads;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.apache.commons.io.input.CountingInputStream;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.message.AbstractHttpMessage;

/**
 * One instance handles one UploadInfo; run() blocks on file and network I/O and holds a wake lock
 * for its whole length, and it clears mHasActiveThread and mConnected on every path that leaves
 * its finally block.
 */
public class UploadThread extends Thread {
	
	/**
     * Internal only. Indicates that the request will be retried.
     */
    private class RetryUpload extends Throwable {}

	/**
	 * Held while a thread writes its upload's end and clears mHasActiveThread, and by
	 * UploadService while a pass reads rows and starts threads from them, so a pass never starts
	 * a finished upload again from a row it read before the end was written.
	 */
	static final Object sEndLock = new Object();

    /**
     * Raised to indicate that the request should be stopped immediately.
     * The finalStatus field indicates the upload return value.
     */
    private class StopRequest extends Throwable {
        /**
         * Becomes run()'s finalStatus. A value of 492 also marks the row deleted, and the value
         * decides between resuming, reporting and cleaning up.
         */
        public int mFinalStatus;

        public StopRequest(int finalStatus, String message) {
            super(message);
            mFinalStatus = finalStatus;
        }

        public StopRequest(int finalStatus, String message, Throwable throwable) {
            super(message, throwable);
            mFinalStatus = finalStatus;
        }
    }

	 /**
     * State for the entire upload operation.
     */
	private static class State {
		public FileOutputStream mStream;
		public String mMimeType;
		/**
		 * Set by the 503 handler and by retryable I/O failures; notifyThroughDatabase uses it to
		 * decide how the numfailed column changes.
		 */
		public boolean mCountRetry = false;
		/**
		 * Holds milliseconds once derived from a Retry-After header, and is written to the
		 * "method" column at the end.
		 */
		public int mRetryAfter = 0;
        /**
         * Starts from the stored count, so redirects followed by earlier attempts still count
         * toward the limit of 5 in handleRedirect.
         */
        public int mRedirectCount = 0;
		public String mUploadUri;
		/**
		 * Passed to notifyThroughDatabase, where true caps numfailed at 1 instead of incrementing
		 * it.
		 */
		public boolean mGotData = false;
		public String mFilename;
		public long mFileSize;
		/**
		 * Offset of the next byte to send. The counting stream sets it to the source's position,
		 * and setupSourceFile sends it as resumableFirstByte and skips that many bytes of the
		 * source, so a rebuilt request continues from here.
		 */
		public long mBytesSoFar = 0;
        /**
         * Set only for 301 and 303 redirects, and stored in the "parent" column when the upload is
         * reported.
         */
        public String mNewUri;
        public String mMediaProviderUri;

        /**
         * True only when the server confirms that the previously started file id still exists; in
         * that case the stored id and upload URI are reused.
         */
        public boolean mContinuingUpload = false;

        public long mParentDirId;

        public long mFileId;


		/**
		 * Takes the size from the file on disk rather than from info.mTotalBytes, so the size
		 * limits, the free-space check and the "all bytes uploaded" test all use what will
		 * actually be read.
		 */
		public State(UploadInfo info) {
        	mParentDirId = info.mParentDirId;
            mMimeType = sanitizeMimeType(info.mMimeType);
            mRedirectCount = info.mRedirectCount;
            mFilename = info.mFileName;
            File file = new File(info.mFileName);
            
            Log.e("bug1", "mFileSize = " + info.mTotalBytes + " file.length() = " + file.length() );
            mFileSize = file.length();
            mBytesSoFar = 0;
            mMediaProviderUri = info.mMediaProviderUri;
		}
	}
	
	/**
     * State within the transfer operation.
     */
    private static class InnerState {
        /**
         * handleEndOfUpload checks this field: while it is null, total_bytes is overwritten with
         * the bytes actually sent.
         */
        public String mHeaderContentLength;
        /**
         * Together with the next field, this throttles reportProgress. Both start at 0 because a
         * fresh InnerState is made for every request.
         */
        public long mBytesNotified = 0;
        public long mTimeLastNotification = 0;
        /**
         * The request's source file stream; its count, the skipped bytes included, is the offset
         * in the file of the bytes read so far.
         */
        public CountingInputStream mSource;
    }
	
	private UploadInfo mInfo;
	private SystemFacade mSystemFacade;
	private Context mContext;
	/**
	 * Toasts are posted through this handler so that they are shown on the main thread instead of
	 * this background thread.
	 */
	Handler mMainLoopHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * Delegates every HttpEntity method to the built multipart entity except writeTo, which routes
	 * the body through a counting stream so that progress and pause checks happen while bytes go
	 * out.
	 */
	private class ForSharedFileEntity implements HttpEntity {
		private HttpEntity httpEntity;
		private State state;
		private InnerState innerState;
		private OutputStream lastOutputStream;
		private CountingOutputStream outputStream;
		
		public ForSharedFileEntity(final HttpEntity httpEntity, State state, InnerState innerState) {
			this.httpEntity = httpEntity;
			this.state = state;
			this.innerState = innerState;
		}
		
		/**
		 * Counts only after the array form of write, which is the form the override below
		 * handles.
		 */
		private class CountingOutputStream extends FilterOutputStream {

			public CountingOutputStream(final OutputStream out) {
				super(out);
			}

			@Override
			public void write(byte buffer[], int offset, int length)
					throws IOException {
				try {
					out.write(buffer, offset, length);
                    // The source's position is taken only after out.write returns, so mBytesSoFar
                    // counts the file's bytes alone, not the multipart framing, and never
                    // includes bytes the underlying stream rejected.
                    state.mBytesSoFar = innerState.mSource.getByteCount();
                    reportProgress(state, innerState);
                    if (Constants.LOGVV) {
                        Log.v("UploadManager", "uploaded " + state.mBytesSoFar + " for "
                                + mInfo.mFileName);
                    }
                    // write may throw only IOException, so a pause or cancel is wrapped in one.
                    // sendRequest then calls checkPausedOrCanceled again to recover the real
                    // StopRequest status.
                    try {
                    	checkPausedOrCanceled(state);
                    } catch (StopRequest e) {
                    	throw new IOException(e.getLocalizedMessage());
                    }
				} catch (IOException e) {
					// On any write failure, the reached offset is saved to current_bytes and
					// broadcast before the exception is rethrown, so a later attempt can resume
					// from it.
					logNetworkState();
		            ContentValues values = new ContentValues();
		            values.put("current_bytes", state.mBytesSoFar);
		            sendStateBroadcast(state);
		            mContext.getContentResolver().update(mInfo.getMyUploadsUri(),
		                    values, null, null);
		            throw e;
				}
			}

		}
		
		@Override
		public void consumeContent() throws IOException {
			httpEntity.consumeContent();
		}

		@Override
		public InputStream getContent() throws IOException,
				IllegalStateException {
			return httpEntity.getContent();
		}

		@Override
		public Header getContentEncoding() {
			return httpEntity.getContentEncoding();
		}

		@Override
		public long getContentLength() {
			return httpEntity.getContentLength();
		}

		@Override
		public Header getContentType() {
			return httpEntity.getContentType();
		}

		@Override
		public boolean isChunked() {
			return httpEntity.isChunked();
		}

		@Override
		public boolean isRepeatable() {
			return httpEntity.isRepeatable();
		}

		@Override
		public boolean isStreaming() {
			return httpEntity.isStreaming();
		}

		@Override
		public void writeTo(final OutputStream outstream) throws IOException {
			// Reuses the wrapper when the same stream is passed again and makes a new one for a
			// different stream. Either way the count goes on accumulating in the shared state.
			if (lastOutputStream == null || !lastOutputStream.equals(outstream)) {
				lastOutputStream = outstream;
				outputStream = new CountingOutputStream(outstream);
			}
			httpEntity.writeTo(outputStream);
		}
	}
	
	public UploadThread(Context context, SystemFacade systemFacade, UploadInfo info) {
        this.mContext = context;
        this.mSystemFacade = systemFacade;
        this.mInfo = info;
    }
	
	@SuppressLint("Wakelock")
    @Override
    public void run() {
        // Lowers the thread priority so the upload competes less with foreground work.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        State state = new State(mInfo);
        AndroidHttpClient client = null;
        PowerManager.WakeLock wakeLock = null;
        // Default status, kept if an exception escapes without setting another one.
        int finalStatus = 491;
        RemoteFile uploadedFile = null;
        boolean userRenamed;
        
		try {
			// Broadcasts the starting state before any network work, so listeners see the upload
			// begin.
			sendStateBroadcast(state);

            PowerManager pm =
                    (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running for the upload; the finally block always
            // releases it.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "UploadManager");
            wakeLock.acquire();

            // Zeroes current_bytes in the provider, which matches State starting with mBytesSoFar
            // at 0.
            resetProgress();
            
            Pinger.ping(mContext);
            
        	// Must run before the HTTP client is created, because it fills state.mUploadUri, which
        	// the client creation and every request use.
        	startUploadSession(state, mInfo.mCamera);

            if (Constants.LOGV) {
                Log.v("UploadManager", "initiating upload for " + mInfo.mFileName);
            }

            client = NetworkUtilities.getHttpClient(mContext, state.mUploadUri);

            /**
             * Uploads file to the server.
             */
            
        	boolean uploadCompleted = false;
            // Only RetryUpload repeats the loop. A StopRequest or any other Throwable leaves it
            // and goes to the outer catch blocks.
            while (!uploadCompleted) {
            	Log.i("UploadManager", "Initiating request for upload " + mInfo.mId);

        		HttpPost request = new HttpPost(state.mUploadUri);
                request.setHeader("Connection", "close");
	            try {
					executeUpload(state, client, request);
					uploadCompleted = true;
				} catch (RetryUpload e) {
					// Do not analyze this exception => retry.
				} finally {
					// The request is aborted after every attempt, success included, so that each
					// iteration starts on a fresh request and no connection is left held.
					request.abort();
				}
			}
            
           
            // Runs only after the loop succeeds, and returns the server's record of the file that
            // the finally block uses.
            uploadedFile = finishUploadSession(state);
            
            if (Constants.LOGV) {
                Log.v("UploadManager", "download completed for " + mInfo.mFileName);
            }
            finalStatus = Uploads.Impl.STATUS_SUCCESS;
            
		} catch (StopRequest error) {
			Log.w("UploadManager", "Aborting request for upload " + mInfo.mId + ": "
                    + error.getMessage());
			 finalStatus = error.mFinalStatus;
			 // 492 is the status thrown when the source file is missing, empty or unreadable, so
			 // the row is also flagged as deleted.
			 if (finalStatus == 492) {
				 markDeletedInDatabase(finalStatus);
			 }
		} catch (Throwable ex) {
			Log.w("UploadManager", "Exception for id " + mInfo.mId + ": " + ex);
			finalStatus = 491;
		} finally {
			synchronized (sEndLock) {
			if (wakeLock != null) {
                wakeLock.release();
            }
            if (client != null) {
                client.close();
            }
            cleanupDestination(state, finalStatus);
            // True when the server's name is not the end of the local path. For example,
            // "/sdcard/DCIM/a.jpg" against "a (1).jpg" gives true; it stays false when nothing was
            // uploaded.
            userRenamed = uploadedFile != null && !state.mFilename
                    .endsWith(uploadedFile.getName());
            // Interrupted camera uploads are resumed instead of being reported
            if ((finalStatus == 491 || finalStatus == 495 || finalStatus == 496) && mInfo.mCamera) {
            	UploadManager.getInstance(mContext).resume(mInfo.mId);
            	mInfo.mHasActiveThread = false;
            	mInfo.mConnected = false;
            	return;
            } else	if (finalStatus != 492 && finalStatus != 495 && finalStatus != 496){
				// Only a ConnectToastException repeats the loop; success and ClientException both
				// set reps to 0.
				int reps = 6; // repeat up to 6 times
				while (reps > 0) {
					try {
						// A 491 failure is resumed rather than reported, but only while the client
						// says the network can be used.
						if (finalStatus == 491 
								&& Client.getClient().checkCanUseNetwork()) {
							UploadManager.getInstance(mContext).resume(mInfo.mId);
						} else {
			                notifyUploadCompleted(finalStatus, state.mCountRetry, state.mRetryAfter, state.mRedirectCount,
			                        state.mGotData, state.mFilename, state.mNewUri,
			                        state.mMimeType, state.mMediaProviderUri, uploadedFile,
			                        userRenamed, state.mBytesSoFar == state.mFileSize);
						}
						reps = 0;
					} catch (Client.ConnectToastException e) {
						// After the sixth failed attempt, the outcome is reported anyway, so the
						// row never keeps a stale status.
						if (--reps <= 0) {
							notifyUploadCompleted(finalStatus, state.mCountRetry, state.mRetryAfter, state.mRedirectCount,
			                        state.mGotData, state.mFilename, state.mNewUri,
			                        state.mMimeType, state.mMediaProviderUri, uploadedFile,
			                        userRenamed, state.mBytesSoFar == state.mFileSize);
						}
					} catch (Client.ClientException e) {
						notifyUploadCompleted(finalStatus, state.mCountRetry, state.mRetryAfter, state.mRedirectCount,
		                        state.mGotData, state.mFilename, state.mNewUri,
		                        state.mMimeType, state.mMediaProviderUri, uploadedFile,
		                        userRenamed, state.mBytesSoFar == state.mFileSize);
						reps = 0; //Do not repeat!
					}
					
				}
            } else { 
            	// Statuses 492, 495 and 496 skip the database report entirely; UploadManager is
            	// only told to clean up this id.
            	mInfo.mHasActiveThread = false;
				UploadManager.getInstance(mContext).cleanForId(mInfo.mId);
				mInfo.mConnected = false;
				return;
			}
            
			mInfo.mHasActiveThread = false;
			mInfo.mConnected = false;
			}
		}
    }

	/**
	 * Checks the account, the source file, the camera target folder, the size limit and the
	 * server's free space, then either reuses a started server file or creates a new session and
	 * server file. Server errors become 487, and client or connection errors become 491.
	 */
	private void startUploadSession(State state, boolean camera) throws StopRequest {
		
		Client client = UploadUtils.getClient(mContext);
		if (client == null) {
			throw new StopRequest(486,
	                "Client account not authorized");
			 
		}
		boolean repeat = true;
		while (repeat) {
			try {
				repeat = false;
				File file = new File(state.mFilename);
				if (!file.exists()) {
					// Raised inside the try, but StopRequest is not one of the caught types, so it
					// goes straight to run().
					throw new StopRequest(492, "File doesn't exist");
				}
				String fileName = file.getName();
				if (camera) {
					checkDirectoryCameraUpload(state, client);
					try {
						// A successful search means a file of that name already exists in the
						// folder, so the upload stops with 200. A ServerException from the search
						// is treated as "not found", and the upload continues.
						client.searchFileByDirId(fileName, 0, state.mParentDirId);
						throw new StopRequest(Uploads.Impl.STATUS_SUCCESS, "The file with name "
								+ fileName + " already exists");

					} catch (ServerException e) {
						// Sets both the in-memory value and the provider row, so the visibility
						// written later by notifyThroughDatabase matches.
						mInfo.mVisibility = 0;

						ContentValues values = new ContentValues();
						values.put("visibility", 0);
						sendStateBroadcast(state);

						mContext.getContentResolver().update(
								mInfo.getMyUploadsUri(), values, null, null);
					}
				}

				long maxFileSize = client.getMaxFileSize();
				// For example, a 10,000,000-byte file against an 8,000,000-byte limit stops with
				// 488 before any session is created.
				if (state.mFileSize > maxFileSize) {
					throw new StopRequest(488,
							"File size shouldn't exceed " + maxFileSize
									+ " bytes; attempt to upload "
									+ state.mFileSize + " bytes");
				}

				long freeSpace = client.getFreeSpace();
				if (state.mFileSize > freeSpace) {
					throw new StopRequest(498,
							"Only " + freeSpace + " bytes free left on server");
				}
				// Continue a previously started upload if the server still has it
				if (mInfo.mFileId != 0) {
					// The server is asked whenever an earlier thread stored a file id; this thread
					// counts from 0, so a file it still has is written again from its first byte.
					state.mContinuingUpload = client
							.uploadStartedFileExists(mInfo.mFileId);
				}

				if (state.mContinuingUpload) {
					state.mFileId = mInfo.mFileId;
					state.mUploadUri = Config.getNetworkLogic(mContext).prepareLink(mContext,
							mInfo.mUploadUri);
				} else {
					// A new session follows this order: session key, then data center, then a form
					// URL built from both, then the server file entry with its size, which returns
					// the id sent with every request.
					String sessionKey = client
							.createUploadSessionKey(state.mParentDirId);
					Integer dataCenterId = client.getNewFileDataCenter();
					String uploadUrl = client.getUploadFormUrl(dataCenterId,
							sessionKey);
					state.mFileId = client.uploadStartFile(state.mParentDirId,
							fileName, state.mFileSize);
					state.mUploadUri = Config.getNetworkLogic(mContext).prepareLink(mContext,
							uploadUrl);
				}

				// The file id and URI are persisted so that a later thread can continue this
				// upload through the branch above.
				ContentValues values = new ContentValues();
				values.put("file_id", state.mFileId);
				values.put("upload_uri", state.mUploadUri);
				mContext.getContentResolver().update(mInfo.getMyUploadsUri(),
						values, null, null);
				sendStateBroadcast(state);
				mInfo.mConnected = true;

			} catch (ServerException e) {
				if (mInfo.mCamera) {
					handleCameraUploadFolderMovedOrDeleted(state, client);
				} else {
					showMessage(e.getMessage());
				}
				throw new StopRequest(487, e.getMessage());

			} catch (Client.ClientException e) {
				throw new StopRequest(491,
						mContext.getString(R.string.message_server_is_down));
			} catch (Client.ConnectToastException e) {
				throw new StopRequest(491,
						mContext.getString(R.string.message_server_is_down));

			}
		}

	}

	private void handleCameraUploadFolderMovedOrDeleted(final State state,
			final Client client) throws StopRequest {
	}

	/**
	 * Resolves the camera upload folder. An id of 0 means the folder is absent: camera upload is
	 * turned off, a notification is raised, and the upload stops with 197. Any other id becomes
	 * the parent folder.
	 */
	private void checkDirectoryCameraUpload(State state, Client client)
			throws ServerException, Client.ClientException, StopRequest, Client.ConnectToastException {

		long dirId = UploadUtils.getDirectoryCameraUpload(client);
		if (dirId == 0L) {
			Constants.setCameraUploadState(mContext, false);
			Constants.setCameraNotify(mContext);
			throw new StopRequest(197, "The directory named "
					+ Client.getDeviceCameraUploadDirName() + " absent");

		} else {
			state.mParentDirId = dirId;
		}

	}

	/**
	 * Fetches the server's record for state.mFileId after the body was sent, and adds a preview
	 * link when the file type may have one. It maps errors to the same statuses as
	 * startUploadSession.
	 */
	private RemoteFile finishUploadSession(State state) throws StopRequest {
		Client client = UploadUtils.getClient(mContext);
		if (client == null) {
			throw new StopRequest(486,
	                "Client account not authorized");
		}
		RemoteFile uploadedFile = null;
		boolean repeat = true;
		while (repeat) {
			try {
				repeat = false;
				uploadedFile = client.getItemInfo(state.mFileId, false);

				if (CommonUtils.itemMightHavePreview(state.mFilename)) {
					try {
						// A failure here is swallowed, so the upload still finishes with no
						// preview URL.
						uploadedFile.previewUrl = client.getPreviewLink(state.mFileId);
					} catch (Exception e) {
						// the preview link is optional

					}
					mInfo.mConnected = true;
				}
			} catch (ServerException e) {
				if (mInfo.mCamera) {
					handleCameraUploadFolderMovedOrDeleted(state, client);
				} else {
					showMessage(e.getMessage());
				}
				throw new StopRequest(487, e.getMessage());

			} catch (Client.ClientException e) {
				throw new StopRequest(491,
						mContext.getString(R.string.message_server_is_down));
			} catch (Client.ConnectToastException e) {
				throw new StopRequest(491,
						mContext.getString(R.string.message_server_is_down));

			}
		}
		return uploadedFile;
	}

	
	
	
	/**
	 * Reads the whole source file in 64 KiB chunks into an MD5 digest and returns it as a hex
	 * string. Open and read failures become 492, while a missing MD5 algorithm becomes an
	 * unchecked exception.
	 */
	private String getFileMessageDigest(final State state) throws StopRequest {
        BufferedInputStream bis = null;
    	
		try {
			bis = new BufferedInputStream(new FileInputStream(state.mFilename));
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = new byte[1 << 16];

            int len = 0;
            // read returns -1 at the end of the file, which ends the loop; the buffer is never
            // empty, so 0 does not occur.
            while ((len = bis.read(bytes)) > 0) {
				digest.update(bytes, 0, len);
			}
            
            bis.close();
            return CommonUtils.digestToHexString(digest);
            
        } catch (FileNotFoundException ex) {
        	throw new StopRequest(492,
                    "while opening source for calculating message digist: " + ex.toString(), ex);
		
        } catch (IOException ex) {
			throw new StopRequest(492,
                    "while opening source for calculating message digist: " + ex.toString(), ex);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} finally {
			if (bis != null) {
                try {
                    bis.close();
                } catch (IOException ex) {
                }
            }
        }
    }

	  /**
     * Sends a single upload request and processes the server response.
     */
    private void executeUpload(State state, HttpClient client, HttpPost request)
            throws StopRequest, RetryUpload {
    	// A fresh InnerState per request restarts progress throttling for each attempt.
    	InnerState innerState = new InnerState();
    	
    	// The entity is built from the current mBytesSoFar, so a post repeated after a redirect
    	// starts at the byte already reached.
    	setupSourceFile(state, innerState, request);
    	addRequestHeaders(innerState, request);
    	
    	// check just before sending the request to avoid using an invalid connection
        checkConnectivity(state);
    	HttpResponse response = sendRequest(state, client, request);
    	
    	// Throws for every status except 200 (or a redirect that has no Location header), so the
    	// steps below run only for a successful response.
    	handleExceptionalStatus(state, innerState, response);
    	
    	// Release the response entity resources
    	try {
            response.getEntity().consumeContent();
        } catch (IOException e) {
            Log.e("UploadThread", "error while consuming entity");
        }
        
        if (Constants.LOGV) {
            Log.v("UploadManager", "received response for " + mInfo.mFileName);
        }
    	
    	handleEndOfUpload(state, innerState);
   
    }

  

	/**
     * Check if the current connection should be used for the upload
     *
     * @throws StopRequest if the request cannot be made on the current connection
     */
    private void checkConnectivity(State state) throws StopRequest {
        // 1 means the network is usable. Results 3 and 4 both stop with 196 and differ only in the
        // flag passed to notifyPauseDueToSize; every other result stops with 195.
        int networkUsable = mInfo.checkCanUseNetwork();
        if (networkUsable != UploadInfo.NETWORK_OK) {
            int status = 195;
            if (networkUsable == UploadInfo.NETWORK_UNUSABLE_DUE_TO_SIZE) {
                status = 196;
                mInfo.notifyPauseDueToSize(true);
            } else if (networkUsable == UploadInfo.NETWORK_RECOMMENDED_UNUSABLE_DUE_TO_SIZE) {
                status = 196;
                mInfo.notifyPauseDueToSize(false);
            }
            throw new StopRequest(status, mInfo.getLogMessageForNetworkError(
                    networkUsable));
        }
    }

	
	/**
     * Called just before the thread finishes, regardless of status, to release
     * the destination stream.
     */
    private void cleanupDestination(State state, int finalStatus) {
        closeDestination(state);
    }

    
    /**
     * Called just before the thread finishes, to close the destination file.
     */
    private void closeDestination(State state) {
        try {
            // close the file
            if (state.mStream != null) {
                // Setting the stream to null after closing makes a second call do nothing.
                state.mStream.close();
                state.mStream = null;
            }
        } catch (IOException ex) {
            if (Constants.LOGV) {
                Log.v("UploadManager", "exception when closing the file after upload : " + ex);
            }
            // nothing can really be done if the file can't be closed
        }
    }
	
	/**
     * Check if the upload as been paused or canceled
     * @throws StopRequest if the upload has been paused/canceled.
     */
    private void checkPausedOrCanceled(State state) throws StopRequest {
        // mControl is read under the UploadInfo lock; mStatus is read after the lock is released.
        // Control 1 stops with 193, and status 490 stops with 490.
        synchronized (mInfo) {
            if (mInfo.mControl == 1) {
                throw new StopRequest(193,
                        "upload paused by owner");
            }
        }
        if (mInfo.mStatus == 490) {
            throw new StopRequest(490, "upload canceled");
        }
    }
	
	/**
     * Report upload progress.
     */
    private void reportProgress(State state, InnerState innerState) {
        long now = mSystemFacade.currentTimeMillis();
        // Both limits must be passed. For example, with 10,000 bytes sent, the last update at
        // 2,000 bytes and 2 s ago, the provider is updated; at 5,000 bytes, or after only 1 s, it
        // is not.
        if (state.mBytesSoFar - innerState.mBytesNotified > 4096 &&
                now - innerState.mTimeLastNotification > 1500) {
            ContentValues values = new ContentValues();
            values.put("current_bytes", state.mBytesSoFar);
            mContext.getContentResolver().update(mInfo.getMyUploadsUri(), values, null, null);
            sendStateBroadcast(state);
            

            innerState.mBytesNotified = state.mBytesSoFar;
            innerState.mTimeLastNotification = now;
        }
    }

	  /**
     * Broadcasts the current upload state.
     */
    private void sendStateBroadcast(State state) {
		// Listeners receive the path, the bytes sent, the file size and the current status and
		// control values as extras.
		Intent intent = new Intent("com.pribetro.intent.action.REPORT_PROGRESS");
		intent.putExtra("extra_filename", state.mFilename);
		intent.putExtra("EXTRA_BYTES_SO_FAR", state.mBytesSoFar);
		intent.putExtra("EXTRA_FILESIZE", state.mFileSize);
		intent.putExtra("EXTRA_STATE", mInfo.mStatus);		
		intent.putExtra("EXTRA_CONTROL", mInfo.mControl);
		mSystemFacade.sendBroadcast(intent);
    }
    
	
	/**
     * Resets the progress of the upload
     */
    private void resetProgress() {
        ContentValues values = new ContentValues();
        values.put("current_bytes", 0);
        mContext.getContentResolver().update(mInfo.getMyUploadsUri(), values, null, null);
    }
	
	private void handleEndOfUpload(State state, InnerState innerState) throws StopRequest {
		ContentValues values = new ContentValues();
        values.put("current_bytes", state.mBytesSoFar);
        // When no length was recorded, the bytes actually sent become the stored total, so
        // current_bytes and total_bytes are equal at the end.
        if (innerState.mHeaderContentLength == null) {
        	 values.put("total_bytes", state.mBytesSoFar);
        }
       
        sendStateBroadcast(state);
        mContext.getContentResolver().update(mInfo.getMyUploadsUri(), values, null, null);

	}
	
	private void logNetworkState() {}

	private void handleExceptionalStatus(State state, InnerState innerState,
			HttpResponse response) throws StopRequest, RetryUpload {
		// The order matters. A 503 is handled specially only while mNumFailed is negative,
		// otherwise it falls through to handleOtherStatus. A redirect without a Location header
		// also falls through, and becomes 493 unless Uploads.Impl treats it as an error status.
		int status = response.getStatusLine().getStatusCode();
		
		if (status == 503 && mInfo.mNumFailed < 0) {
            handleServiceUnavailable(state, response);
        }
		if (status == 301 || status == 302 || status == 303 || status == 307) {
            handleRedirect(state, response, status);
        }
		if (status != 200) {
			handleOtherStatus(state, innerState, status);
		}

	}

	  /**
     * Stops the upload for any other HTTP response code.
     */
	private void handleOtherStatus(State state, InnerState innerState, int status)
			throws StopRequest {
		int finalStatus;
        // Statuses that Uploads.Impl.isStatusError accepts are kept unchanged, other 3xx codes
        // become 493, and everything else becomes 494.
        if (Uploads.Impl.isStatusError(status)) {
            finalStatus = status;
        } else if (status >= 300 && status < 400) {
            finalStatus = 493;
        } else {
            finalStatus = 494;
        }
        throw new StopRequest(finalStatus, "http error " + status);
		
	}

	  /**
     * Handles an HTTP temporary redirect response.
     */
    private void handleRedirect(State state, HttpResponse response, int status)
            throws StopRequest, RetryUpload {
        if (Constants.LOGVV) {
            Log.v("UploadManager", "got HTTP redirect " + status);
        }
        // The limit is checked before the count is increased, so at most 5 redirects are followed
        // across all attempts.
        if (state.mRedirectCount >= 5) {
            throw new StopRequest(497, "too many redirects");
        }
        Header header = response.getFirstHeader("Location");
        if (header == null) {
            return;
        }
        if (Constants.LOGVV) {
            Log.v("UploadManager", "Location :" + header.getValue());
        }

        String newUri;
        try {
            String originalUri = header.getValue();
            originalUri = Config.getNetworkLogic(mContext).prepareLink(mContext, originalUri);
            newUri = new URI(state.mUploadUri).resolve(new URI(originalUri)).
                    toString();
        } catch(URISyntaxException ex) {
            if (Constants.LOGV) {
                Log.d("UploadManager", "Couldn't resolve redirect URI " + header.getValue() + " for " +
                        state.mUploadUri);
            }
            throw new StopRequest(495, "Couldn't resolve redirect URI");
        }
        ++state.mRedirectCount;
        // A 302 or 307 changes only the URI used by the next post. A 301 or 303 is also kept in
        // mNewUri for later attempts.
        state.mUploadUri = newUri;
        if (status == 301 || status == 303) {
            // use the new URI for all future requests (should a retry/resume be necessary)
            state.mNewUri = newUri;
        }
        throw new RetryUpload();
	}

	  /**
     * Handles an HTTP 503 Service Unavailable response.
     */
    private void handleServiceUnavailable(State state, HttpResponse response)
            throws StopRequest {
        if (Constants.LOGVV) {
            Log.v("UploadManager", "got HTTP response code 503");
        }
        // The upload always stops here with 194; the values set in this method only shape the
        // database record.
        state.mCountRetry = true;
        Header header = response.getFirstHeader("Retry-After");
        if (header != null) {
            try {
                if (Constants.LOGVV) {
                    Log.v("UploadManager", "Retry-After :" + header.getValue());
                }
                // The seconds value is clamped to between 30 and 86400, a random 0 to 30 is added,
                // and the total is converted to milliseconds. For example, "10" becomes 30, then
                // 30 to 60, so 45 gives 45000. A negative value gives 0.
                state.mRetryAfter = Integer.parseInt(header.getValue());

                if (state.mRetryAfter < 0) {
                    state.mRetryAfter = 0;
                } else {
                    if (state.mRetryAfter < 30) {
                        state.mRetryAfter = 30;
                    } else if (state.mRetryAfter > 86400) {
                        state.mRetryAfter = 86400;
                    }
                    state.mRetryAfter += Helpers.sRandom.nextInt(30 + 1);
                    state.mRetryAfter *= 1000;
                }
            } catch (NumberFormatException ex) {
                // ignored - retryAfter stays unchanged in this case.
            }
        }
        throw new StopRequest(194, "got 503 Service Unavailable, will retry later");
	}

	  /**
     * Sends the request and returns the server response.
     *
     * @throws StopRequest on error
     */
    private HttpResponse sendRequest(State state, HttpClient client, HttpPost request) throws StopRequest {
    	String uri = request.getRequestLine().getUri();
    	Log.i("UploadThread", "Uploading url: " + uri );
    	
    	try {
			// An IllegalArgumentException from execute stops with 495 and is not retried.
			return client.execute(request);
		} catch (IllegalArgumentException ex) {
			throw new StopRequest(495, "while trying to execute request: "
                    + ex.toString(), ex);
		} catch (IOException ex) {
			Log.e("UploadThread", ex.getMessage(), ex);
            logNetworkState();
			// Called first so that a pause or cancel that the counting stream wrapped as an
			// IOException ends with 193 or 490, not with a network status.
			checkPausedOrCanceled(state);
			
			// Check exceptional situations
			if (!Helpers.isExternalMediaMounted()) {
				throw new StopRequest(499,
                        "external media not mounted while writing destination file");
			}
			
			throw new StopRequest(getFinalStatusForHttpError(state), "while trying to execute request: "
                    + ex.toString(), ex);
		}
    }

	/**
     * Called if the upload throws an exception.
     */
    private int getFinalStatusForHttpError(State state) {
        int finalStatus;
        // No network gives 195. A negative mNumFailed gives 194 and counts a retry. Any other
        // value gives 495.
        if (!Helpers.isNetworkAvailable(mSystemFacade)) {
            finalStatus = 195;
        } else if (mInfo.mNumFailed < 0) {
        	// Retry the upload later.
            state.mCountRetry = true;
            finalStatus = 194;
        } else {
            Log.w("UploadManager", "reached max retries for " + mInfo.mId);
            finalStatus = 495;
        }
        return finalStatus;
    }

    /**
     * Same handling as for HTTP errors.
     */
    private int getFinalStatusForClientError(State state) {
        // Uses the same mapping as HTTP I/O failures, including the side effect on mCountRetry.
        return getFinalStatusForHttpError(state);
    }

    /**
     * Builds the multipart request entity from the source file, starting after
     * the bytes already uploaded.
     */
    private void setupSourceFile(State state, InnerState innerState, HttpPost request) throws StopRequest {
    	 // A null name is a programming error and is thrown unchecked, not turned into a status.
    	 if (state.mFilename == null) {
             throw new RuntimeException("no upload file name");
         }
    	 
         if (!Helpers.isFilenameValid(state.mFilename)) {
             throw new StopRequest(492, "found invalid internal source filename");
         }
         
         // make sure the source file is still there and not empty
         File f = new File(state.mFilename);
         if (!f.exists()) {
             throw new StopRequest(492, "source file doesn't exist");
         }
         // An empty source is rejected along with a missing one, both with 492, which run() also
         // marks as deleted.
         if (f.length() == 0) {
             throw new StopRequest(492, "found invalid internal source file with empty contents");
         }
         
         MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
         entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

         // The server receives the file id and the starting offset. For example, after 600,000 of
         // 1,000,000 bytes it gets resumableFirstByte 600000, and the stream below is advanced by
         // that many bytes.
         entityBuilder.addTextBody("resumableFileId", String.valueOf(state.mFileId));
         entityBuilder.addTextBody("resumableFirstByte", String.valueOf(state.mBytesSoFar));
         
         CountingInputStream is;
         try {
			is = new CountingInputStream(new BufferedInputStream(new FileInputStream(state.mFilename)));
			is.skip(state.mBytesSoFar);
		} catch (FileNotFoundException exc) {
			throw new StopRequest(492,
                    "file not found when opening input stream for source file");
		} catch (IOException e) {
			if (!Helpers.isExternalMediaMounted()) {
				throw new StopRequest(499, "external media not mounted while opening source file");
			}
			
			throw new StopRequest(492, "io error when opening input stream for source file");
		}

         // The part is named after the file, and its stream is read while the entity is written,
         // which is also when the counting happens.
         innerState.mSource = is;
         entityBuilder.addPart(f.getName(), new InputStreamBody(is, f.getName()));

         HttpEntity httpEntity = entityBuilder.build();
         HttpEntity requestEntity = new ForSharedFileEntity(httpEntity, state, innerState);
         request.setEntity(requestEntity);
	}

    private void addRequestHeaders(InnerState innerState, AbstractHttpMessage request) {
    }
    
    /**
     * Called just before the thread finishes, regardless of status, to take
     * any necessary action on the uploaded file.
     */
    private void notifyUploadCompleted(
            int status, boolean countRetry, int retryAfter, int redirectCount, boolean gotData,
            String filename, String uri, String mimeType, String mediaProviderUri, 
            RemoteFile uploadedFile, boolean userRenamed, boolean allBytesUploaded) {
    	notifyThroughDatabase(
                status, countRetry, retryAfter, redirectCount, gotData,
                filename, uri, mimeType);
    	// The requester's intent is sent for a status that Uploads.Impl counts as completed, or
    	// for a 490 cancel that came after every byte was sent. The database is always updated
    	// first.
    	if (Uploads.Impl.isStatusCompleted(status) || 
    			( status == 490 && allBytesUploaded)) {
    		mInfo.sendIntentIfRequested(uploadedFile, mediaProviderUri, userRenamed, status);
    	}
    }
    /**
     * Called just before the thread finishes, regardless of status, to write
     * the upload to the db.
     */
    private void notifyThroughDatabase(
            int status, boolean countRetry, int retryAfter, int redirectCount, boolean gotData,
            String filename, String uri, String mimeType) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("_data", filename);
        if (uri != null) {
            values.put("parent", uri);
        }
        values.put("mimetype", mimeType);
        values.put("lastread",
                mSystemFacade.currentTimeMillis());
        values.put("method", retryAfter);
        values.put("visibility", mInfo.mVisibility);

        // With no counted retry, numfailed resets to 0. After a retry that got data it becomes 1;
        // otherwise it grows by one, so 2 becomes 3.
        if (! countRetry) {
            values.put("numfailed", 0);
        } else if (gotData) {
            values.put("numfailed", 1);
        } else {
            values.put("numfailed", mInfo.mNumFailed + 1);
        }
        mContext.getContentResolver().update(mInfo.getMyUploadsUri(), values, null, null);
        
    }
    
    /**
     * Records the final status and flags the row deleted in a single provider update.
     */
    private void markDeletedInDatabase(final int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("deleted", 1);
        mContext.getContentResolver().update(mInfo.getMyUploadsUri(), values, null, null);
    }

    /**
     * Clean up an upload mime type: trims it, lowercases it and drops any parameters.
     *
     * @return The cleaned mime type, or null if it was null.
     */
    private static String sanitizeMimeType(String mimeType) {
        if (mimeType != null) {
            // For example, " Text/HTML; charset=UTF-8" becomes "text/html". Locale.ENGLISH keeps
            // the lowercasing independent of the device language.
            mimeType = mimeType.trim().toLowerCase(Locale.ENGLISH);
            int pos = mimeType.indexOf(';');
            if (pos != -1) {
                mimeType = mimeType.substring(0, pos);
            }
        }
        return mimeType;
    }
    
    private void showMessage(final String message) {
        // Toasts need the main looper, so the message is posted there instead of being shown from
        // this thread.
        mMainLoopHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext.getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
    
}
