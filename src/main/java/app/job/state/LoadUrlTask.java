/*
 * Posted to the main-thread handler by onSelfMessage for LoadURLStep, it stamps loadStartTime for
 * onPageStarted's connection delay and loads the configured URL; any exception finishes the job
 * with UnknownError.
 */
package app.job.state;

import android.os.SystemClock;

import app.call.model.JobResult;

public class LoadUrlTask implements Runnable {

    public final WebBrowsingJob job;


    public LoadUrlTask(WebBrowsingJob context) {
      this.job = context;
    }


    @Override
    public void run() {
      try {
        job.loadStartTime = SystemClock.elapsedRealtime();
        job.logMessage("Load URL: " + job.config.label);
        job.webView.get().loadUrl(job.config.label);
      } catch (Exception e) {
        WebBrowsingJob.logError(job, e.getMessage(), e);
        WebBrowsingJob.finishWith(job, JobResult.UnknownError);
      }
    }
  }
