/*
 * Downloads the file at url into the app's files directory and reports the result to the update
 * subscribers. It runs on whatever thread executes it. It reads the owner's cancelled flag after
 * each chunk and clears the owner's running flag when done. Progress goes out every 20 reads, then
 * a ready message when the download finishes uncancelled, or a failure message on errors.
 */
package app.device.agent;

import android.annotation.SuppressLint;
import android.content.Context;

import ch.dorlevan.meltemex.core.subscribers.UpdateAvailableSubscriber;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class UpdateDownloadTask implements Runnable
{
	public final String updateName;
	public final String url;
    public final ServerSync owner;

	public UpdateDownloadTask(ServerSync abstractServerSync, String url, String updateName)
	{
        this.owner = abstractServerSync;
		this.url = url;
        this.updateName = updateName;
	}

	@Override
	@SuppressLint("WorldReadableFiles")
	public void run()
	{
		try
		{
			URL urlInput = new URL(url);

			File appDir = owner.core.context.getFilesDir();
			// The name is the last path segment, so "/dl/update.apk" gives "update.apk"; any query
			// string stays attached.
			String filename = urlInput.getFile().substring(urlInput.getFile().lastIndexOf('/') + 1);

            // Earlier update files are removed before the new file is written.
            ServerSync.deleteUpdateFiles(owner, appDir, filename);

			InputStream input = null;
			OutputStream output = null;
			try
			{
	    		// A separate connection reads only the content length, which URLConnection reports
	    		// as -1 when unknown. The data itself comes from a second connection opened by
	    		// openStream.
	    		URLConnection lengthConnection = urlInput.openConnection();
	    		int fileLength = lengthConnection.getContentLength();
	    		if (lengthConnection instanceof HttpURLConnection) ((HttpURLConnection) lengthConnection).disconnect();
	    		
				input = urlInput.openStream();
                if (android.os.Build.VERSION.SDK_INT >= 24) {
                    // Android 7 - Nougat require this flag to prevent use of both Context.MODE_WORLD_WRITEABLE or Context.MODE_WORLD_READABLE.
                    output = new BufferedOutputStream(owner.core.context.openFileOutput(filename, Context.MODE_PRIVATE), 8192);
                } else {
                    //noinspection deprecation
                    output = new BufferedOutputStream(owner.core.context.openFileOutput(filename, Context.MODE_WORLD_READABLE), 8192);
                }

				byte[] buffer = new byte[8192];
				int read = 0;
				int total = 0;
				int i = 0;

				while ((read = input.read(buffer)) != -1)
				{
					output.write(buffer, 0, read);
					total += read;
					i += 1;
					
					// With an 8192-byte buffer, 20 reads hold at most about 160 KB, and reads may
					// return less.
					if (i % 20 == 0)
					{
						owner.core.subscribers.updateSubscriber.notifyListeners(UpdateAvailableSubscriber.Message.MSG_UPDATE_DOWNLOAD_PROGRESS, updateName, fileLength, total);
					}

					// Cancellation stops the loop after the current chunk is written; the partial
					// file is left in place.
					if (owner.cancelled)
					{
						break;
					}
				}

				// Normal closes happen here; closeQuietly in the finally block covers paths where
				// an exception skipped them.
				output.flush();
				output.close();
				input.close();

				if (!owner.cancelled)
				{
					// Listeners get the bare file name, which names a file under the app's files
					// directory.
					owner.core.subscribers.updateSubscriber.notifyListeners(UpdateAvailableSubscriber.Message.MSG_UPDATE_READY, updateName, filename, null);
					owner.core.logManager.defaultTarget.log("End download update");
				}
				else
				{
					owner.core.logManager.defaultTarget.log("Cancelled download update");
				}
			}
            catch (IOException ex)
			{
				owner.core.logManager.defaultTarget.logError(ex);

				notifyFailure();
			}
			finally
			{
				closeQuietly(output);
				closeQuietly(input);
			}
		}
		catch (MalformedURLException ex)
		{
			owner.core.logManager.defaultTarget.logError(ex);
			notifyFailure();
		}
		catch (Exception ex)
		{
			// Logging and notifying are guarded one by one, so the running flag below is cleared
			// after any Exception.
			try { owner.core.logManager.defaultTarget.logError(ex); } catch (Exception t) {}
			try { notifyFailure(); } catch (Exception t) {}
		}
		owner.running = false;
	}

	/** Tells the listeners that the download failed, unless it was cancelled. */
	private void notifyFailure()
	{
		if (!owner.cancelled)
		{
			owner.core.subscribers.updateSubscriber.notifyListeners(UpdateAvailableSubscriber.Message.MSG_UPDATE_FAIL, updateName, null, null);
		}
	}

	/**
	 * Closes c if it is not null and ignores any IOException, so the other stream in the finally
	 * block is still closed.
	 */
	private static void closeQuietly(Closeable c)
	{
		if (c != null)
		{
			try { c.close(); } catch (IOException ignored) {}
		}
	}
}
