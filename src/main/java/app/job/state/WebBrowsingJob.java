/*
 * Runs one web browsing measurement as a chain of steps that the job dispatches to itself as
 * StepMessage objects. onProgress starts a background HEAD check of the configured URL; if the
 * status code is accepted, onSelfMessage posts WebViewSetup and then LoadUrlTask to the
 * main-thread handler. Their WebView callbacks record connection and transfer results in
 * recordBuilder and dispatch UpdateData or Finish. Each step's status becomes lastRecord, which
 * endJob turns into the one final record sent to the parent.
 */
package app.job.state;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.call.model.JobResult;
import app.call.state.NoOpServiceState;
import app.call.state.ServiceState;
import app.job.agent.JobExecutorAgent;
import app.job.agent.JobTask;
import app.jobs.message.Message;
import app.jobs.task.spec.BrowsingSpec;
import sms.geometry.FloatValue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Web Browsing job.
 */
public class WebBrowsingJob extends JobTask {


  /**
   * Chooses the result field for Finish: Connecting until WebViewSetup switches it to
   * Transferring, so an earlier Finish reports origin and a later one reports target.
   */
  public enum LoadState {
    Connecting,
    Transferring
  }


  /**
   * onSelfMessage acts on InitializeWebViewStep, LoadURLStep and Finish; InitStep and UpdateData
   * only refresh lastRecord.
   */
  public enum JobStep {
    InitStep,
    CheckResourceStep,
    InitializeWebViewStep,
    LoadURLStep,
    UpdateData,
    Finish
  }


  public enum TouchMode {
    None,
    OneFingerDrag,
    TwoFingerDrag
  }


  /**
   * WebView creation status message.
   */
  public static class WebViewInitRequest extends Message {

  }


  /**
   * Represents message with web view for UI.
   */
  public static class WebViewHolder extends Message {

    public final WebView webView;


    public WebViewHolder(WebView webView) {
      this.webView = webView;
    }


    public WebView getWebView() {
      return webView;
    }


    public WebViewHolder(WebView webView, String tag) {
      this.webView = webView;
    }
  }


  /**
   * Internal message.
   */
  public class StepMessage extends Message {
    public JobStep step;
    /**
     * Snapshot of recordBuilder taken when the step is sent; onSelfMessage stores it as
     * lastRecord.
     */
    public NoOpServiceState status = new NoOpServiceState();


    public StepMessage() {
      step = JobStep.InitStep;
    }
  }


  /**
   * Connection check.
   */
  public class ConnectionCheck implements Runnable {


    /**
     * Marks the connection as failed and finishes the job.
     */
    public final void failConnection() {
      // The failure is stored as origin because loadState is still Connecting here, so the Finish
      // branch ends the job with this value.
      recordBuilder.setOrigin(JobResult.UnknownError);
      currentMessage.status = new NoOpServiceState(recordBuilder);
      currentMessage.step = JobStep.Finish;
      dispatch(currentMessage);
    }


    @Override
    public void run() {
      recordBuilder.setTimestamp(System.currentTimeMillis());
      try {
        URL url = new URL(config.label);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setDoOutput(false);
        connection.setRequestMethod("HEAD");
        connection.setRequestProperty("Accept-Encoding", "");
        // Redirects are not followed, so the 3xx code itself is checked below rather than the
        // status of the redirect target.
        connection.setInstanceFollowRedirects(false);

        int responseCode;
        try {
          connection.connect();
          responseCode = connection.getResponseCode();
        } finally {
          // disconnect sits in finally so the connection is released even when connect or
          // getResponseCode throws.
          connection.disconnect();
        }

        // 307 is a temporary redirect
        if (responseCode == HttpURLConnection.HTTP_OK
          || responseCode == HttpURLConnection.HTTP_MULT_CHOICE
          || responseCode == HttpURLConnection.HTTP_MOVED_PERM
          || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
          || responseCode == 307) {
          currentMessage.step = JobStep.InitializeWebViewStep;
          dispatch(currentMessage);
        } else {
          // Any other code, for example 404 or 503, ends the job as a connection failure.
          failConnection();
        }
      } catch (Exception e) {
        // A MalformedURLException from an unparsable label or an IOException while connecting is
        // logged and reported like a rejected status code.
        logError(WebBrowsingJob.this, e.getMessage(), e);
        failConnection();
      }
    }
  }


  /**
   * Touch listener for the web view.
   */
  private class WebViewClickListener implements View.OnTouchListener {

    /**
     * Only ever set to OneFingerDrag on ACTION_DOWN and never reset, so it is None only before the
     * first touch.
     */
    private TouchMode mode = TouchMode.None;


    @Override
    public boolean onTouch(View v, MotionEvent event) {
      // Returning false lets the WebView handle the event. A down, and moves after a down, pass
      // through; up events and any other action are consumed.
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          mode = TouchMode.OneFingerDrag;
          return false;

        case MotionEvent.ACTION_MOVE:
          return mode != TouchMode.OneFingerDrag;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
          if (mode == TouchMode.OneFingerDrag) {

          }
          break;
      }
      return true;
    }
  }


  public AtomicReference<LoadState> loadState = new AtomicReference<>(LoadState.Connecting);
  /**
   * Set only by endJob; onProgress and the WebView callbacks check it so nothing is reported after
   * the job ends.
   */
  public boolean finished = false;
  public AtomicReference<WebView> webView = new AtomicReference<>();
  /**
   * Serializes WebView callbacks on the main thread with the timeout TimerTasks that run on a
   * Timer thread.
   */
  public Object lock = new Object();
  public Handler handler = new Handler(Looper.getMainLooper());
  /**
   * One-second delay before Finish, which WebViewSetup schedules after a page finish or error and
   * cancels on a new page start; endJob also cancels it.
   */
  public Timer timeoutTimer = null;
  public BrowsingSpec config;
  /**
   * Set by the first onProgress call and cleared by endJob; while it is set, no second check is
   * started.
   */
  public Thread connectThread = null;
  public NoOpServiceState lastRecord = new NoOpServiceState();
  public ServiceState recordBuilder = new ServiceState();
  public int progress;
  /**
   * Pages started minus pages finished, overridden or failed; Finish is scheduled when this
   * reaches zero or below, and then it is reset to 0.
   */
  public int pendingLoads;
  public long loadStartTime;
  public long pageStartTime;
  public long loadDuration;
  /**
   * A single StepMessage is reused for every step: senders set step and status, then dispatch it.
   */
  public StepMessage currentMessage = new StepMessage();
  public View.OnTouchListener touchListener = new WebViewClickListener();


  public WebBrowsingJob(JobExecutorAgent parent) {
    super(parent);
    // The job only works with a BrowsingSpec. Any other spec type throws ClassCastException here
    // and in onStart.
    config = (BrowsingSpec)spec;
  }


  public void endJob(JobResult result) {
    // Later calls, such as a cancel arriving after Finish, do nothing.
    if (!finished) {
      finished = true;
      if (connectThread != null) {
        connectThread.interrupt();
        connectThread = null;
      }
      handler.post(new Runnable() {

        @Override
        public void run() {
          if (webView != null) {
            try {
              webView.get().stopLoading();
            } catch (Exception e) {
              // Error when the WebView does not exist
            }
          }
        }
      });
      if (timeoutTimer != null) {
        timeoutTimer.cancel();
        timeoutTimer = null;
      }

      // Builds the final record from lastRecord and applies the result to whichever phase is still
      // open.
      ServiceState record = new ServiceState(lastRecord);
      record.coverage = spec;

      if (record.startTime == null) {
        record.startTime = System.currentTimeMillis();
      }
      // No connection delay means no page ever started, so the result is the connection outcome
      // and the delay runs from startTime; for example, startTime 10000 and now 12500 give 2500
      // ms.
      if (record.connectionDelay == null) {
        record.origin = result;
        record.connectionDelay = (int)(System.currentTimeMillis() - record.startTime);
      } else if (record.serial == null) {
        record.target = result;
        if (record.transferStartTime != null) {
          record.serial = (int)(System.currentTimeMillis() - record.transferStartTime);
        }
      }
      lastRecord = new NoOpServiceState(record);
      sendToParent(lastRecord);
      logMessage("--- WEB BROWSING END ---");
      logMessage("--- Connection status: " + lastRecord.origin);
      logMessage("--- Connection delay: " + lastRecord.connectionDelay);
      logMessage("--- Transfer duration: " + lastRecord.serial);
      logMessage("--- Transfer status: " + lastRecord.target);
      sendStop();
    }
  }


  public static void createWebView(WebBrowsingJob context) {
    // Called on the main thread from WebViewSetup; the new view fills its parent, and the
    // WebViewInitRequest below makes onSelfMessage pass it to the parent in a WebViewHolder.
    context.webView.set(new WebView(context.context.context));
    context.webView.get().setFocusable(false);
    context.webView.get().setClickable(false);
    context.webView.get().setLongClickable(false);
    context.webView.get().setOnClickListener(null);
    context.webView.get().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT));

    context.dispatch(new WebViewInitRequest());
  }


  public final void logMessage(String message) {
    context.logMessage("[#WebBrowsingJobTask]: " + message);
  }


  public static void logError(WebBrowsingJob context, String message, Exception e) {
    context.context.logException("[#WebBrowsingJobTask]: " + message, e);
  }


  /**
   * Only the first call starts the check thread; later calls see connectThread set, and once
   * endJob has run the finished flag blocks a restart.
   */
  @Override
  public void onProgress(int keepMillis) {
    if (connectThread == null) {
      if (!finished) {
        logMessage("--- WEB BROWSING START ---");
        connectThread = new Thread(new ConnectionCheck());
        connectThread.start();
      }
    }
  }


  /**
   * Scales a 0–100 percentage to a 0–1 float; for example, 45 becomes 0.45.
   */
  public static void publishProgress(WebBrowsingJob context, int progress) {
    context.sendToParent(new FloatValue(progress / 100f));
  }


  /**
   * Stores the result as target, the field the Finish branch reads once loadState is Transferring,
   * and then dispatches Finish.
   */
  public static void finishWith(WebBrowsingJob context, JobResult result) {
    context.recordBuilder.setTarget(result);
    context.currentMessage.status = new NoOpServiceState(context.recordBuilder);
    context.currentMessage.step = JobStep.Finish;
    context.dispatch(context.currentMessage);
  }


  @Override
  public void onStart() {
    config = (BrowsingSpec)spec;
  }


  @Override
  public void onChildFinished() {
    endJob(JobResult.Timeout);
  }


  @Override
  public void onFailed() {
    endJob(JobResult.Timeout);
  }


  @Override
  public void onCancel(boolean byUser) {
    if (byUser) {
      endJob(JobResult.CancelledUser);
    } else {
      endJob(JobResult.UnknownError);
    }
  }


  @Override
  public void onStartMessage() {

  }


  @Override
  public void onStop() {

  }


  @Override
  public void onChildDone() {

  }


  @Override
  public void onSelfMessage(Message msg) {
    if (msg instanceof WebViewInitRequest) {
      sendToParent(new WebViewHolder(webView.get()));
      return;
    } else if (msg instanceof StepMessage) {
      StepMessage stepMsg = (StepMessage)msg;
      // Every step's status replaces lastRecord, so UpdateData needs no case of its own.
      lastRecord = stepMsg.status;
      switch (stepMsg.step) {
        case InitializeWebViewStep:
          handler.post(null);
          handler.post(new WebViewSetup(this));
          break;

        case LoadURLStep:
          handler.post(new LoadUrlTask(this));
          break;

        case Finish:
          // Ends the job with origin if WebViewSetup has not yet switched loadState, and with
          // target if it has.
          switch (loadState.get()) {
            case Connecting:
              endJob(lastRecord.origin);
              break;

            case Transferring:
              endJob(lastRecord.target);
              break;
          }
        default:
          break;
      }
      return;
    }
    sendToParent(msg);
  }


  @Override
  public void onChildMessage(Message msg) {

  }


  @Override
  public void onMessageFromChild(Message msg) {

  }
}
