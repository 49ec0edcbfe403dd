/*
 * Sends HTTP GET, POST and PUT requests through HttpURLConnection and packs the status, body and
 * TTL header into an HttpResponse. Each method catches every failure after the connection is
 * opened and returns whatever fields were filled, so a statusCode still at 0 means no response was
 * read. PUT first hashes the file with MD5, then streams it through FileStreamer, which reports
 * progress to the listener field.
 */
package transport.http;

import app.core.SdkCore;
import app.sdk.lib.core.webservice.UploadLogsCallback;
import app.analytics.CommonUtils;

import ch.dorlevan.meltemex.core.subscribers.UploadLogsSubscriber;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class HttpTransport {

	/**
	 * FileStreamer casts any non-null listener to UploadLogsCallback, so a listener of another
	 * type throws ClassCastException during upload.
	 */
	public interface ProgressListener {
		void onBytesSent(int bytesSent);

		void onUploadEnded();
	}

	public ProgressListener listener;

	public HttpResponse get( URL url, HashMap<String, String> headers, String userAgent) throws IOException, URISyntaxException {
		// Only openConnection runs outside the try, so it is the one step whose IOException
		// reaches the caller.
		final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		final HttpResponse result = new HttpResponse();
		try {
			connection.setRequestProperty("User-Agent", userAgent);
			for ( String header : headers.keySet()) {
				connection.setRequestProperty(header, headers.get(header));
			}
			result.statusCode = connection.getResponseCode();
			// Any status other than 200, including other 2xx codes, is read from the error stream.
			final InputStream stream = ( result.statusCode == HttpURLConnection.HTTP_OK) ? connection.getInputStream() : connection.getErrorStream();
			final BufferedInputStream bufferedStream = new BufferedInputStream( stream);
			result.body = CommonUtils.readStream( bufferedStream);
			bufferedStream.close();
			// A missing TTL header makes parseInt throw NumberFormatException, which the catch
			// absorbs: the result keeps its status and body, with ttl left at 0.
			result.ttl = Integer.parseInt( connection.getHeaderField( "TTL"));
		} catch ( Exception e) {
			/* TODO swallowed not logged */
		} finally {
			try {
				connection.disconnect();
			} catch ( Exception e) {
				/* swallowed not logged */
			}
		}
		return result;
	}

	public HttpResponse post( URL url, HashMap<String, String> headers, String body) throws IOException, URISyntaxException {
		final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		final HttpResponse result = new HttpResponse();
		try {
			connection.setRequestProperty("User-Agent", SdkCore.appFlavor.getProductName()+"/"+SdkCore.getServerVersion());
			// A URL with no explicit port gives getPort() -1 and sends the bare host; port 8443
			// sends the host followed by ':8443'.
			connection.setRequestProperty("Host", url.getHost() + ( url.getPort() == -1 ? "" : ":" + url.getPort()));
			for ( String header : headers.keySet()) {
				connection.setRequestProperty( header, headers.get( header));
			}
			connection.setDoOutput( true);
			// The body is written as UTF-8 only when non-null; a null body sends no payload.
			if ( body != null) {
				BufferedWriter writer = new BufferedWriter( new OutputStreamWriter( connection.getOutputStream(), "UTF-8"));
				writer.write( body);
				writer.flush();
				writer.close();
			}
			result.statusCode = connection.getResponseCode();
			final InputStream stream = ( result.statusCode == HttpURLConnection.HTTP_OK) ? connection.getInputStream() : connection.getErrorStream();
			final BufferedInputStream bufferedStream = new BufferedInputStream( stream);
			result.body = CommonUtils.readStream( bufferedStream);
			bufferedStream.close();
			result.ttl = Integer.parseInt( connection.getHeaderField( "TTL"));
		} catch ( Exception e) {
			/* TODO swallowed not logged */
		} finally {
			try {
				connection.disconnect();
			} catch ( Exception e) {
				/* swallowed not logged */
			}
		}
		return result;
	}

	/**
	 * Inner class, so it reads the enclosing transport's listener. The field is re-read at each
	 * step, so setting or clearing it mid-upload takes effect at the next chunk.
	 */
	public class FileStreamer {

		public File file;

		public FileStreamer( File file) {
			this.file = file;
		}

		public void writeTo( final OutputStream outputStream) throws IOException {
			if ( outputStream == null) {
				throw new IllegalArgumentException("Output stream may not be null");
			}

			final ProgressListener pl = listener;
			if ( pl != null) {
				final int size = (int) file.length();
				final UploadLogsCallback ulc = (UploadLogsCallback) pl;
				ulc.owner.app.subscribers.uploadLogsSubscriber.notifyListeners( UploadLogsSubscriber.Message.MSG_SERVER_UPLOAD_STARTED, ulc.packet.getSessionTrigger(), size);
			}

		    final OutputStream out = new BufferedOutputStream( outputStream);
		    final InputStream in = new BufferedInputStream( new FileInputStream( file));

		    try {
		    	final byte[] tmp = new byte[ 8192];
		    	int l;
		    	// Copies in chunks of at most 8192 bytes and reports each chunk's length; a
		    	// 20000-byte file read in full chunks reports 8192, 8192 and 3616.
		    	while (( l = in.read( tmp)) != -1 ) {
		    		out.write( tmp, 0, l);
		    		final ProgressListener current = listener;
		    		if ( current != null) {
		    			((UploadLogsCallback) current).onBytesSent(l);
		    		}
		    	}
		        out.flush();
		    } catch ( OutOfMemoryError e) {
		    	/* TODO swallowed without even a log entry */
			} finally {
		    	// Streams are closed and onUploadEnded fires even when the copy fails. Only
		    	// OutOfMemoryError is swallowed, so an IOException still reaches the caller of
		    	// writeTo afterwards.
		    	in.close();
		    	out.close();
		    	final ProgressListener current = listener;
		    	if ( current != null) {
		    		((UploadLogsCallback) current).onUploadEnded();
				}
		    }
		}
	}

	public HttpResponse put( URL url, HashMap<String, String> headers, String contentType, File file) throws IOException, URISyntaxException, NoSuchAlgorithmException {
		final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		final HttpResponse result = new HttpResponse();
		try {
			connection.setRequestMethod( "PUT");
			connection.setDoOutput( true);
			connection.setDoInput( true);
			connection.setRequestProperty("User-Agent", SdkCore.appFlavor.getProductName()+"/"+SdkCore.getServerVersion());
			connection.setRequestProperty("Host", url.getHost() + ( url.getPort() == -1 ? "" : ":" + url.getPort()));
			for ( String header : headers.keySet()) {
				connection.setRequestProperty( header, headers.get( header));
			}

			// The whole file is read once here to compute the MD5 digest and again by FileStreamer
			// to send it, so it must not change between the two passes.
			final MessageDigest md5 = MessageDigest.getInstance( "MD5");
			byte[] buffer = new byte[ 8192];
			BufferedInputStream is = null;
			try {
			    is = new BufferedInputStream( new FileInputStream( file), 8192);
			    while ( is.available() > 0) {
			        md5.update( buffer, 0, is.read( buffer));
			    }
			} finally {
				if ( is != null) {
					try {
						is.close();
					} catch ( Exception e) {
						/* swallowed without even a log entry */
					}
				}
			}

			connection.setRequestProperty("Content-type", contentType);
			// The digest goes out hex-encoded by CommonUtils.bytesToHex.
			connection.setRequestProperty("Content-MD5", CommonUtils.bytesToHex(md5.digest()));

			final FileStreamer streamer = new FileStreamer( file);
			streamer.writeTo( connection.getOutputStream());

			result.statusCode = connection.getResponseCode();
			final InputStream stream = ( result.statusCode == HttpURLConnection.HTTP_OK) ? connection.getInputStream() : connection.getErrorStream();
			final BufferedInputStream bufferedStream = new BufferedInputStream( stream);
			result.body = CommonUtils.readStream( bufferedStream);
			bufferedStream.close();
			result.ttl = Integer.parseInt( connection.getHeaderField( "TTL"));
		} catch ( Exception e) {
			/* TODO swallowed not logged */
		} finally {
			try {
				connection.disconnect();
			} catch ( Exception e) {
				/* swallowed not logged */
			}
		}
		// Returned even after a caught failure, so statusCode 0 means no response was read.
		return result;
	}
}
