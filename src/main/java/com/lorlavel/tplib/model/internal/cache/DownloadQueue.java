/*
 * Downloads remote files to local files one at a time and reports each outcome to listeners. add
 * merges requests for the same remote and local file, and it starts a chain only when the queue
 * was empty. download runs downloadFile for the head entry on an AsyncTask. onPostExecute then
 * removes that entry, notifies its listeners, may requeue it for a delayed retry, and calls
 * download again. add and onPostExecute share the queue with no locking, so add belongs on the
 * thread that delivers AsyncTask results.
 */
package com.lorlavel.tplib.model.internal.cache;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;

import com.lorlavel.tplib.util.Objects;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DownloadQueue {

	public enum Result {
		SUCCESS, NETWORK_FAILURE, BAD_RESPONSE, FORBIDDEN
	}

	public interface Listener {
		void fileDownloaded( Uri remoteFile, File localFile, Result result );
	}

	private final LinkedList<QueueObject> queue = new LinkedList<QueueObject>();

	public void add( Uri remoteFile, File localFile, boolean priority, Listener listener ) {
		add( remoteFile, null, localFile, priority, listener );
	}

	public void add( Uri remoteFile, Map<String, String> extraRemoteParams, File localFile, boolean priority, Listener listener ) {
		QueueObject object = new QueueObject( remoteFile, extraRemoteParams, localFile );

		// Matching uses QueueObject.equals, which compares only the remote and local file. A
		// duplicate request therefore keeps the first entry's extra params and only adds its
		// listener.
		int existingIndex = queue.indexOf( object );
		if ( existingIndex != -1 ) {
			object = queue.get( existingIndex );
			if ( priority ) {
				// remove finds the entry by equals, so moving it to the front does not disturb the
				// download in flight, which onPostExecute also removes by equals.
				queue.remove( object );
				queue.addFirst( object );
			}

			if ( listener != null )
				object.listeners.add( listener );
		} else {

			if ( listener != null )
				object.listeners.add( listener );

			if ( priority )
				queue.addFirst( object );
			else
				queue.addLast( object );

			// A download chain starts only when this add takes the queue from empty to one
			// entry. When the queue was already non-empty, a running chain is assumed and will
			// reach the new entry through onPostExecute.
			if ( queue.size() == 1 )
				download();
		}
	}

	private void download() {
		if ( queue.size() == 0 )
			return;

		final QueueObject queueObject = queue.getFirst();
		if ( queueObject.delayBeforeDownload ) {
			queueObject.delayBeforeDownload = false;
			// A requeued entry waits 3000 ms once it reaches the head. The flag is cleared first
			// so that the delayed call downloads instead of waiting again. new Handler() needs a
			// Looper on the calling thread.
			new Handler().postDelayed( new Runnable() {
				@Override
				public void run() {
					download();
				}
			}, 3000 );

			return;
		}

		new AsyncTask<Void, Void, Result>() {

			@Override
			protected Result doInBackground( Void... params ) {
				Uri requestUri = queueObject.getRequestUri();

				return downloadFile( requestUri, queueObject.localFile );
			}

			@Override
			protected void onPostExecute( Result result ) {
				// Listeners hear every attempt's result, including a NETWORK_FAILURE that will be
				// retried, and are then cleared, so later attempts reach only listeners added in
				// the meantime.
				queue.remove( queueObject );
				for ( Listener listener : queueObject.listeners )
					listener.fileDownloaded( queueObject.remoteFile, queueObject.localFile, result );

				queueObject.listeners.clear();

				// retries counts requeues from 0 up to 3, so one entry is tried at most four times
				// before its NETWORK_FAILURE stands.
				if ( result == Result.NETWORK_FAILURE && queueObject.retries < 3 ) {
					queueObject.delayBeforeDownload = true;
					queueObject.retries++;
					queue.addLast( queueObject );
				}

				download();
			}

		}.execute();
	}

	private Result downloadFile( Uri remoteFile, File localFile ) {
		// The body is first written to localFile plus "_temp" and then copied over localFile, so
		// localFile is written only after the whole body has arrived. The finally block deletes
		// the temp file on every path.
		File tempFile = new File( localFile.getAbsolutePath() + "_temp" );
		try {
			HttpClient client = new DefaultHttpClient();

			HttpGet request = new HttpGet( remoteFile.toString() );

			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout( params, 15 * 1000 );
			HttpConnectionParams.setSoTimeout( params, 20 * 1000 );
			HttpConnectionParams.setSocketBufferSize( params, 8192 );
			request.setParams( params );

			HttpResponse response = client.execute( request );

			StatusLine status = response.getStatusLine();
			int code = status.getStatusCode();
			// 403 gives FORBIDDEN, and any other non-200 status gives BAD_RESPONSE without the
			// body being read.
			if ( code == 403 )
				return Result.FORBIDDEN;
			else if ( code != 200 )
				return Result.BAD_RESPONSE;

			InputStream is = response.getEntity().getContent();
			OutputStream fos = new FileOutputStream( tempFile );
			copy( is, fos );
			fos.close();
			is.close();

			is = new FileInputStream( tempFile );
			fos = new FileOutputStream( localFile );
			copy( is, fos );
			fos.close();
			is.close();

		} catch ( ClientProtocolException e ) {
			localFile.delete();
			return Result.NETWORK_FAILURE;
		} catch ( IllegalArgumentException e ) {
			return Result.BAD_RESPONSE;
		} catch ( ConnectTimeoutException e ) {
			// Connect timeouts, refused connections, SSL peer failures and socket errors are
			// IOException subtypes caught ahead of the IOException case, so they return
			// BAD_RESPONSE and are never retried.
			return Result.BAD_RESPONSE;
		} catch ( HttpHostConnectException e ) {
			return Result.BAD_RESPONSE;
		} catch ( SSLPeerUnverifiedException e ) {
			return Result.BAD_RESPONSE;
		} catch ( SocketException e ) {
			return Result.BAD_RESPONSE;
		} catch ( IOException e ) {
			// Any other I/O error, such as a read timeout partway through the body, deletes
			// localFile and is retried as NETWORK_FAILURE.
			localFile.delete();
			return Result.NETWORK_FAILURE;
		} catch ( Exception e ) {
			localFile.delete();
			return Result.BAD_RESPONSE;
		} finally {
			tempFile.delete();
		}

		return Result.SUCCESS;
	}

	public static void copy( InputStream is, OutputStream os ) throws IOException {
		// Copies in 1024-byte chunks until read returns -1; the caller closes both streams.
		byte[] buf = new byte[1024];
		int c;
		while ( (c = is.read( buf )) > 0 ) {
			os.write( buf, 0, c );
		}
	}

	private static class QueueObject {
		private final Uri remoteFile;
		public final File localFile;
		public Map<String, String> extraRemoteParams;
		public int retries;

		public List<Listener> listeners = new ArrayList<Listener>();
		public boolean delayBeforeDownload;

		public QueueObject( Uri remoteFile, Map<String, String> extraRemoteParams, File localFile ) {
			this.remoteFile = remoteFile;
			this.localFile = localFile;
			this.extraRemoteParams = extraRemoteParams;
			this.retries = 0;
		}

		/**
		 * Appends each extra param as a query parameter in the map's key order, so {w=10} adds
		 * w=10 to the query string; with no params the original Uri is returned.
		 */
		public Uri getRequestUri() {
			Uri requestUri = remoteFile;
			if ( extraRemoteParams != null && extraRemoteParams.size() != 0 ) {
				Uri.Builder builder = remoteFile.buildUpon();

				for ( String key : extraRemoteParams.keySet() )
					builder.appendQueryParameter( key, extraRemoteParams.get( key ) );

				requestUri = builder.build();
			}
			return requestUri;
		}

		@Override
		public int hashCode() {
			// Hash and equality use only remoteFile and localFile, matching what add treats as the
			// same request.
			return Objects.hashCode( remoteFile, localFile );
		}

		@Override
		public boolean equals( Object object ) {
			if ( this == object )
				return true;
			if ( object == null || getClass() != object.getClass() )
				return false;

			QueueObject other = (QueueObject)object;

			return Objects.equals( remoteFile, other.remoteFile ) && Objects.equals( localFile, other.localFile );
		}
	}
}
