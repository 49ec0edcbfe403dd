/*
 * Configures the job's WebView on the main thread, connects its callbacks to the measurement, and
 * then dispatches LoadURLStep so that LoadUrlTask starts the page load. The first onPageStarted
 * records the connection delay and the transfer start; onPageFinished records the transfer time;
 * onReceivedError records a failed transfer. When a finish or an error leaves no loads pending, a
 * one-second timer dispatches Finish, and a new page start within that second cancels it.
 * Callbacks and timer tasks synchronize on job.lock, and the WebView callbacks return early once
 * the job has finished.
 */
package app.job.state;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.call.model.JobResult;
import app.call.state.NoOpServiceState;

import java.util.Timer;
import java.util.TimerTask;

public class WebViewSetup implements Runnable {

    public final WebBrowsingJob job;


    public WebViewSetup(WebBrowsingJob context) {
      this.job = context;
    }


    @Override
    public void run() {
      try {
        WebBrowsingJob.createWebView(job);
        WebSettings settings = job.webView.get().getSettings();
        // Saved passwords, form data and caching are turned off and the cache is cleared, so each
        // load goes to the network; JavaScript stays enabled.
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setAppCacheEnabled(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        job.webView.get().clearCache(true);
        job.webView.get().setOnTouchListener(job.touchListener);
        // Switched before any load begins, so every Finish from here on ends the job with the
        // transfer result.
        job.loadState.set(WebBrowsingJob.LoadState.Transferring);
        job.webView.get().setWebChromeClient(new WebChromeClient() {
          @Override
          public void onProgressChanged(WebView view, int newProgress) {
            synchronized (job.lock) {
              if (job.finished) {
                return;
              }
              // Only rising values below 100 are published; for example, 30 and then 20 publishes
              // just 30. The finish timers publish 100.
              if (job.progress < newProgress) {
                if (newProgress != 100) {
                  job.progress = newProgress;
                  WebBrowsingJob.publishProgress(job, newProgress);
                }
              }
            }
          }
        });
        job.webView.get().setWebViewClient(new WebViewClient() {
          // Set by onReceivedError and cleared on the next page start, so a page that failed does
          // not also report success in onPageFinished.
          private boolean loadFailed;

          @Override
          public void onPageStarted(WebView view, String url, Bitmap favicon) {
            synchronized (job.lock) {
              if (job.finished) {
                return;
              }
              loadFailed = false;
              job.pendingLoads++;
              // A new page start, such as a redirect within the one-second window, cancels a
              // Finish that is already scheduled.
              if (job.timeoutTimer != null) {
                job.timeoutTimer.cancel();
                job.timeoutTimer = null;
              }

              Integer p = job.recordBuilder.connectionDelay;
              // Recorded only on the first page start; for example, loadStartTime 5000 and a start
              // at 5350 give 350 ms, and later starts leave that value unchanged.
              if (p == null || p < 0) {
                long connectionDelay = SystemClock.elapsedRealtime() - job.loadStartTime;
                job.pageStartTime = SystemClock.elapsedRealtime();
                job.recordBuilder.setConnectionDelay((int)connectionDelay);
                job.recordBuilder.setOrigin(JobResult.Ok);
                job.recordBuilder.setTransferStartTime(System.currentTimeMillis());
                job.currentMessage.status = new NoOpServiceState(job.recordBuilder);
                job.currentMessage.step = WebBrowsingJob.JobStep.UpdateData;
                job.dispatch(job.currentMessage);
              }
            }
          }

          @Override
          public boolean shouldOverrideUrlLoading(WebView view, String url) {
            job.pendingLoads--;
            return super.shouldOverrideUrlLoading(view, url);
          }

          @Override
          public void onPageFinished(WebView view, String url) {
            synchronized (job.lock) {
              if (job.finished || loadFailed) {
                return;
              }
              job.pendingLoads--;
              job.recordBuilder.setTarget(JobResult.Ok);
              // Each finish overwrites serial with the time since the first page start.
              job.loadDuration = SystemClock.elapsedRealtime() - job.pageStartTime;
              job.recordBuilder.setSerial((int)job.loadDuration);
              job.currentMessage.status = new NoOpServiceState(job.recordBuilder);
              job.currentMessage.step = WebBrowsingJob.JobStep.UpdateData;
              job.dispatch(job.currentMessage);
              if (job.timeoutTimer != null) {
                job.timeoutTimer.cancel();
                job.timeoutTimer = null;
              }
              // With two starts and one finish the count is 1 and no timer is set; the second
              // finish brings it to 0 and schedules Finish.
              if (job.pendingLoads <= 0) {
                job.pendingLoads = 0;
                job.timeoutTimer = new Timer("WebTimer");
                job.timeoutTimer.schedule(new TimerTask() {
                  @Override
                  public void run() {
                    synchronized (job.lock) {
                      WebBrowsingJob.publishProgress(job, 100);
                      job.currentMessage.step = WebBrowsingJob.JobStep.Finish;
                      job.dispatch(job.currentMessage);
                    }
                  }
                }, 1000);            }
            }
          }

          @Override
          public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            synchronized (job.lock) {
              if (job.finished) {
                return;
              }
              loadFailed = true;
              job.loadDuration = SystemClock.elapsedRealtime() - job.pageStartTime;
              job.recordBuilder.setSerial((int)job.loadDuration);
              if (job.timeoutTimer != null) {
                job.timeoutTimer.cancel();
                job.timeoutTimer = null;
              }
              // Uses the same one-second wait as onPageFinished, but the timer ends the job with
              // UnknownError as the transfer result.
              if (--job.pendingLoads <= 0) {
                job.pendingLoads = 0;
                job.timeoutTimer = new Timer("WebTimer");
                job.timeoutTimer.schedule(new TimerTask() {
                  @Override
                  public void run() {
                    synchronized (job.lock) {
                      WebBrowsingJob.publishProgress(job, 100);
                      WebBrowsingJob.finishWith(job, JobResult.UnknownError);
                    }
                  }
                }, 1000);
              }
            }
          }
        });

      } catch (Exception e) {
        WebBrowsingJob.logError(job, e.getMessage(), e);
        WebBrowsingJob.finishWith(job, JobResult.UnknownError);
      }
      // Runs after the try block whether or not setup threw, so onSelfMessage queues LoadUrlTask
      // next.
      job.currentMessage.step = WebBrowsingJob.JobStep.LoadURLStep;
      job.dispatch(job.currentMessage);
    }
  }
