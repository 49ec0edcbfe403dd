package app.job.state;

import app.call.model.JobResult;
import app.call.state.MessageState;
import app.call.state.NoOpMessageState;
import app.job.agent.JobExecutorAgent;
import app.job.agent.JobTask;
import app.jobs.message.Message;
import app.jobs.task.spec.VideoSpec;
import sms.geometry.FloatValue;
import sync.BlockingValue;

import com.google.android.youtube.player.YouTubePlayer;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs one player session: a StreamingTask on its own thread records timings into a MessageState,
 * and finish() reports the final snapshot to the parent once.
 */
public class PingJobTask extends JobTask {

    public VideoSpec videoConfig = null;
    public NoOpMessageState stats = null;
    public StreamingTask streamingTask = null;
    public Thread streamingThread = null;

    /**
     * Held while loadVideo is called on the streaming thread.
     */
    public final Object loadVideoLock = new Object();
    /**
     * Set by finish(); once true, later finish() calls do nothing, so the first reported result
     * wins.
     */
    public boolean ended = false;
    /**
     * Counts progress ticks that arrive before any player is attached.
     */
    public int tickCount = 0;

    public PingJobTask(JobExecutorAgent owner) {
        super(owner);

        // Created once per task; onMessageFromChild fills its player and video id before the
        // thread starts.
        this.streamingTask = new StreamingTask();
        this.stats = new NoOpMessageState();
    }

    @Override
    public void onStartMessage() {

    }

    @Override
    public void onChildMessage(Message message) {

    }

    @Override
    public void onChildDone() {

    }

    @Override
    public void onStart() {
        videoConfig = (VideoSpec)spec;

        sendToParent(new StartEvent());
    }

    @Override
    public void onCancel(boolean userCanceled) {
        // A user cancel is reported as CancelledUser; any other cancel is reported as
        // UnknownError.
        if ( userCanceled )
            finish(JobResult.CancelledUser);
        else
            finish(JobResult.UnknownError);
    }

    @Override
    public void onChildFinished() {

        // The child finishing ends this task as a Timeout, with default timings filled in by
        // finish().
        finish(JobResult.Timeout);
    }

    @Override
    public void onStop() {

        if ( streamingThread != null )
            streamingThread.interrupt();
    }

    @Override
    public void onSelfMessage( Message message ) {

        if (message instanceof TaskStateEvent) {

            TaskStateEvent stateEvent = (TaskStateEvent)message;

            // Keep the latest snapshot so a later finish() from a timeout or cancel starts from
            // it.
            this.stats = new NoOpMessageState(stateEvent.stats);

            if ( stateEvent.done ) {

                // The transfer status recorded by the state machine becomes the result; finish()
                // ignores it if the task has already ended.
                finish(stateEvent.stats.reason);
                sendStop();
            }
        } else {

            // Any other self message, such as a progress value, goes up to the parent.
            sendToParent(message);
        }

    }

    @Override
    public void onMessageFromChild( Message message ) {

        if ( message instanceof PlayerAttachEvent ) {

            streamingTask.playerRef.set(((PlayerAttachEvent) message).player);
            streamingTask.videoIdRef.set(((PlayerAttachEvent) message).videoId);
        }
    }

    @Override
    public void onProgress(int progress) {

        // The first tick with a player starts the streaming thread; later ticks sample playback on
        // the calling thread through internalTick().
        if ( streamingTask.playerRef != null  && streamingTask.playerRef.get() != null ) {

           if( streamingThread == null) {

               log("---- START VIDEO STREAMING TASK ----");
                streamingThread = new Thread(streamingTask);
                streamingThread.start();

           } else {

               streamingTask.internalTick();
           }
        } else {

            // Post-increment makes this true on the 62nd tick without a player; the session is
            // then reported as Invalidate and stopped.
            if ( tickCount++ > 60 ) {

                MessageState stats = new MessageState();

                stats.timestamp = System.currentTimeMillis();
                stats.coverage = videoConfig;
                stats.cause = JobResult.Invalidate;
                dispatch(new NoOpMessageState(stats));
                sendStop();
            }
        }
    }

    @Override
    public void onFailed() {

        finish(JobResult.Timeout);
    }

    /**
     * Synchronized with the ended flag so only one final state is ever sent, even when the
     * streaming thread and a timeout or cancel race.
     */
    public final synchronized void finish(JobResult reason) {

        if ( ended )
            return;

        MessageState state = new MessageState(stats);
        state.coverage = spec;

        // set default parameters
        if ( reason == JobResult.Timeout ||  reason == JobResult.CancelledUser  ) {

            // A missing start time becomes now, so the rank computed below is about 0.
            if( state.timestamp == null )
                state.timestamp = System.currentTimeMillis();

            // Only the first missing phase gets a default. If rank is missing, it is the time
            // since start and cause is the reason. Otherwise a missing tier is the time after
            // rank. Example: timestamp 1000, rank 300, now 2500 gives tier 1200.
            if( state.rank == null ) {

                state.rank = (int) (System.currentTimeMillis() - state.timestamp);
                state.cause = reason;
            } else if (state.tier == null ) {

                state.tier = (int) (System.currentTimeMillis() - state.timestamp - state.rank);
                state.reason = reason;
            }
        }

        stats = new NoOpMessageState(state);
        ended = true;

        sendToParent(stats);

        log("*** YOUTUBE TASK ENDED ***");
        log("*** initialBufferingTime: " + stats.group);
        log("*** playingTime: " + stats.slot);
        log("*** accessTime: " + stats.rank);
        log("*** transferTime: " + stats.tier);
        log("*** bufferingTime: " + stats.label);
        log("*** numBuffering periods: " + stats.index);
        log("*** bufferingTimestamps: " + stats.title );
        log("*** errorCause: " + stats.summary);
        log("*** accessStatus " + stats.cause);
        log("*** transferStatus " +stats.reason);
    }

    public static class PlayerAttachEvent extends Message {

        public final YouTubePlayer player;
        public final String videoId;

        public PlayerAttachEvent(YouTubePlayer player, String videoId) {
            this.player = player;
            this.videoId = videoId;
        }
    }

    public class StartEvent extends Message {}

    public class TaskStateEvent extends Message {

        public boolean done = false;
        public NoOpMessageState stats = null;
    }

    public final void log( String msg ) {

        context.logMessage("[#"+PingJobTask.class.getSimpleName()+"]: "+msg);
    }

    /**
     * Drives one playback on its own thread: registers listeners, loads the video, then blocks
     * until the state machine or endTask() releases the signals.
     */
    public class StreamingTask implements Runnable {

        public MessageState metrics = null;
        /**
         * The same event object is dispatched each time; only its stats copy and done flag change.
         */
        public TaskStateEvent event = new TaskStateEvent();
        public AtomicReference<YouTubePlayer> playerRef = new AtomicReference<>();
        public AtomicReference<String> videoIdRef = new AtomicReference<>();
        public BlockingValue<Boolean> loadedSignal = new BlockingValue<>();
        public BlockingValue<Boolean> readySignal = new BlockingValue<>();
        public PlaybackStateMachine stateMachine = new PlaybackStateMachine();

        // track states
        public StringBuilder bufferingOffsets = new StringBuilder();
        public StringBuilder bufferingTimestamps = new StringBuilder();
        public long segmentStart;

        /** Adds the playing time from segmentStart to the timestamp to the playing total (slot). */
        private void addPlayingTime(long timestamp) {
            int played = (int) (timestamp - segmentStart);
            metrics.setSlot(metrics.slot == null ? played : metrics.slot + played);
        }

        @Override
        public void run() {

            try {

                // Start from the task's current stats so earlier values carry over.
                metrics = new MessageState(stats);

                // current timestamp
                metrics.timestamp = System.currentTimeMillis();

                // report the initial state
                event.stats = new NoOpMessageState(metrics);
                dispatch(event);

                if (playerRef.get() != null) {

                    playerRef.get().setPlaybackEventListener(new PlaybackEventListener());
                    playerRef.get().setPlayerStateChangeListener(new PlayerStateListener());
                }

                // set initial status
                metrics.setCause(JobResult.UnknownError);

                // 1. Ensure semaphores are reset before use
                if (loadedSignal == null) {
                    loadedSignal = new BlockingValue<Boolean>();
                } else
                    loadedSignal.reset();

                // For read-access state
                if (readySignal == null) {
                    readySignal = new BlockingValue<Boolean>();
                } else
                    readySignal.reset();

                // 2. load specified video
                synchronized (loadVideoLock) {

                    log("Loading video ID :" + videoConfig.label);
                    if (playerRef.get() != null)
                        playerRef.get().loadVideo(videoConfig.label);
                }

                try {

                    // wait for the video to start loading
                    readySignal.awaitValue();

                    // report the state once the first buffering phase began
                    event.stats = new NoOpMessageState(metrics);
                    dispatch(event);

                    // wait for playback to finish
                    loadedSignal.awaitValue();

                } catch (InterruptedException e) {

                    // After a normal stop an interrupt is expected and is not logged.
                    if (stateMachine.state != PlaybackState.STOPPED)
                        log("Task Interrupted");
                }
            } catch ( IllegalStateException e ) {

                log("Task couldn't start, player was released, invalidating session");
                stateMachine.flagCancelled();
                stateMachine.handleEvent(PlayerEvent.ON_ERROR);

            } finally {

                // Always sends a final done event, which makes onSelfMessage call finish().
                event.stats = new NoOpMessageState(metrics);
                event.done = true;
                dispatch(event);
            }
        }

        /**
         * Called on the progress thread, not the streaming thread. A positive priority is a time
         * limit in seconds. Progress is then elapsed/limit, for example 15000 ms of a 30 s limit
         * gives 0.5. Otherwise progress is the fraction of the video duration.
         */
        private void internalTick() {

            int priority = videoConfig.priority;

            try {

                long vidDuration = playerRef.get().getDurationMillis();
                int vidCurrTimeMillis = playerRef.get().getCurrentTimeMillis();

                if (stateMachine.state == PlaybackState.PLAYING && playerRef.get() != null) {

                    if (priority > 0) {

                        dispatch( new FloatValue(((float) vidCurrTimeMillis / (priority * 1000))) );
                    }
                    else {

                        dispatch(new FloatValue(vidCurrTimeMillis / ((float) vidDuration)));
                    }

                    // Reaching the time limit ends the session; without a positive priority, only
                    // the player can end it.
                    if ((vidCurrTimeMillis >= (priority * 1000)) && priority > 0) {

                        endTask();
                    }

                }
            } catch ( IllegalStateException e ) {

                log( e.getMessage() );
                stateMachine.flagCancelled();
                stateMachine.handleEvent(PlayerEvent.ON_ERROR);
            }

        }

        /**
         * Ends the session at the time limit without changing the state machine. It closes
         * whichever segment is open and releases the run() thread.
         */
        public final void endTask() {

            // report complete progress
            sendToParent(new FloatValue(1));

            // get the completion timestamp
            long timestamp = System.currentTimeMillis();

            // transfer time: elapsed time minus the access time
            metrics.setTier((int) (timestamp - metrics.rank - metrics.timestamp));

            // get the state
            PlaybackState currState = stateMachine.state;

            // An open buffering period is added to the buffering durations list, but it is not
            // counted in index or bufferingOffsets.
            if (currState == PlaybackState.BUFFERING) {

                if (bufferingTimestamps.length() > 0)
                    bufferingTimestamps.append(";");

                bufferingTimestamps.append(timestamp - segmentStart);
                metrics.setLabel(bufferingTimestamps.toString());

            } else if (currState == PlaybackState.PLAYING) {

                addPlayingTime(timestamp);

                segmentStart = timestamp;
            }

            // signal completion
            loadedSignal.setValue(true);

            log("Task ended normally - Time limit exceeded");
        }

        /**
         * Transitions only from player callbacks. STOPPED and ERROR are terminal, and events a
         * state does not expect are ignored and return false.
         */
        public class PlaybackStateMachine{

            public PlaybackState state = PlaybackState.INITIAL;
            public PlaybackState previousState;
            public AtomicBoolean cancelled = new AtomicBoolean(false);

            public PlaybackStateMachine() {}

            public void flagCancelled() { cancelled.set(true); }
            
            private void enterLoading() {

                previousState = state;
                state = PlaybackState.LOADING;

                // Reaching LOADING switches the access status from UnknownError to Ok.
                metrics.setCause(JobResult.Ok);
            }

            private void enterInitialBuffering() {

                previousState = state;
                state = PlaybackState.INITIAL_BUFFERING;

                // access time ends when the first buffering begins
                long timestamp = System.currentTimeMillis();

                // The time from session start to the first buffering, which endTask() and the
                // buffering offsets subtract.
                metrics.setRank((int) (timestamp - metrics.timestamp));

                // set the ready flag
                readySignal.setValue(true);

                // starting new buffering phase
                segmentStart = timestamp;

            }

            private void enterBuffering() {

                previousState = state;
                state = PlaybackState.BUFFERING;

                // end the playing section
                long timestamp = System.currentTimeMillis();

                addPlayingTime(timestamp);

                // mark stat as buffering
                metrics.setReason(JobResult.Buffering);

                // starting a new buffering phase
                segmentStart = timestamp;

            }

            public final void enterPlaying() {

                JobResult ok = JobResult.Ok;

                previousState = state;
                state = PlaybackState.PLAYING;

                // get current time
                long timestamp = System.currentTimeMillis();

                // The first play after initial buffering stores the initial buffering time in
                // group. A play after later buffering appends that period's length and its start
                // offset.
                if (previousState == PlaybackState.INITIAL_BUFFERING) {

                    metrics.setGroup((int) (timestamp - segmentStart));
                    metrics.setReason(ok);

                } else if (previousState == PlaybackState.BUFFERING) {

                    if (bufferingTimestamps.length() > 0) {

                        bufferingTimestamps.append(";");
                        bufferingOffsets.append(";");
                    }

                    bufferingTimestamps.append(timestamp - segmentStart);

                    // The offset is measured from the end of the access time. Example: timestamp
                    // 1000, rank 400, buffering started at 5000 gives 3600.
                    bufferingOffsets.append((segmentStart - metrics.timestamp - metrics.rank));

                    metrics.setLabel(bufferingTimestamps.toString());
                    metrics.setTitle(bufferingOffsets.toString());

                    // increase the number of buffering events
                    if (metrics.index == null) metrics.setIndex(1);
                    else                       metrics.setIndex(metrics.index + 1);
                }

                // restart timer
                segmentStart = timestamp;

            }

            private void enterStopped() {

                // save the previous state
                previousState = state;
                state = PlaybackState.STOPPED;

                long timestamp = System.currentTimeMillis();

                // end the playing section
                addPlayingTime(timestamp);

                // signal completion
                loadedSignal.setValue(true);

            }

            public final void enterError() {

                JobResult invalidate = JobResult.Invalidate;
                JobResult unknownError = JobResult.UnknownError;

                previousState = state;
                state = PlaybackState.ERROR;

                long timestamp = System.currentTimeMillis();

                // An error before the first buffering fills the access fields (rank, cause). A
                // later error fills the transfer status (reason). A cancelled session is marked
                // Invalidate; otherwise it is marked UnknownError.
                if (previousState == PlaybackState.LOADING || previousState == PlaybackState.INITIAL) {

                    metrics.setRank((int) (timestamp - metrics.timestamp));

                    if( cancelled.get() )
                        metrics.setCause(invalidate);
                    else
                        metrics.setCause(unknownError);

                } else {

                    if (previousState == PlaybackState.PLAYING) {

                        addPlayingTime(timestamp);

                        if ( cancelled.get() )
                            metrics.setReason(invalidate);
                        else
                            metrics.setReason(unknownError);
                    }

                    else if (previousState == PlaybackState.BUFFERING) {

                        if (bufferingTimestamps.length() > 0) {

                            bufferingTimestamps.append(";");
                            bufferingOffsets.append(";");
                        }

                        bufferingTimestamps.append(timestamp - segmentStart);

                        bufferingOffsets.append((segmentStart - metrics.timestamp - metrics.rank));

                        metrics.setLabel(bufferingTimestamps.toString());
                        metrics.setTitle(bufferingOffsets.toString());

                        // increase the number of buffering events
                        if (metrics.index == null)
                            metrics.setIndex(1);
                        else
                            metrics.setIndex(metrics.index + 1);

                        if ( cancelled.get() )
                            metrics.setReason(invalidate);
                        else
                            metrics.setReason(unknownError);

                    } else if (previousState == PlaybackState.INITIAL_BUFFERING) {

                        metrics.setGroup((int) (timestamp - segmentStart));

                        if ( cancelled.get() )
                            metrics.setReason(invalidate);
                        else
                            metrics.setReason(unknownError);
                    }
                }

                // set ready flag to release ready lock
                readySignal.setValue(true);

                // signal completion
                loadedSignal.setValue(true);
            }

            public boolean handleEvent(PlayerEvent event) {

                PlayerEvent onLoading = PlayerEvent.ON_LOADING;
                PlayerEvent onPlaying = PlayerEvent.ON_PLAYING;
                PlayerEvent onStopped = PlayerEvent.ON_STOPPED;
                PlayerEvent onBuffering = PlayerEvent.ON_BUFFERING;
                PlayerEvent onError = PlayerEvent.ON_ERROR;

                switch (state) {
                    // waiting for player to start loading
                    case INITIAL:

                        if (event == onLoading) {

                            enterLoading();
                            return true;

                        } else if (event == onError) {

                            enterError();
                            return true;
                        }

                        return false;

                    // loading video, waiting for first buffering or error call back
                    case LOADING:

                        if (event == onBuffering) {

                            enterInitialBuffering();
                            return true;

                        } else if (event == onError) {

                            enterError();
                            return true;
                        }

                        return false;

                    // waiting for playing event
                    case INITIAL_BUFFERING:

                        if (event == onPlaying) {

                            enterPlaying();
                            return true;

                        } else if (event == onError) {

                            enterError();
                            return true;
                        }

                        return false;

                    // terminal states
                    case STOPPED:
                    case ERROR:

                        return false;

                    // state will transition only to playing or error
                    case BUFFERING:

                        if (event == onPlaying) {

                            enterPlaying();
                            return true;

                        } else if (event == onError) {

                            enterError();
                            return true;
                        }

                        return false;

                    case PLAYING:

                        if (event == onBuffering) {

                            enterBuffering();
                            return true;

                        } else if (event == onError) {

                            enterError();
                            return true;

                        } else if (event == onStopped) {

                            enterStopped();
                            return true;
                        }

                        return false;
                }

                return false;
            }
        }

        public class PlaybackEventListener implements YouTubePlayer.PlaybackEventListener {

            @Override
            public void onPlaying()
            {
                stateMachine.handleEvent(PlayerEvent.ON_PLAYING);
            }

            @Override
            public void onPaused()
            {
                // A pause is treated as a cancelled session and ends it with an error.
                stateMachine.flagCancelled();
                
                String errCode = YouTubePlayer.ErrorReason.UNAUTHORIZED_OVERLAY.toString();
                metrics.setSummary(errCode);
                stateMachine.handleEvent(PlayerEvent.ON_ERROR);
            }

            @Override
            public void onStopped()
            {
                stateMachine.handleEvent(PlayerEvent.ON_STOPPED);
            }

            @Override
            public void onBuffering(boolean b)
            {
                // handle buffering event
                if ( b )
                    stateMachine.handleEvent(PlayerEvent.ON_BUFFERING);
                else
                    stateMachine.handleEvent(PlayerEvent.ON_PLAYING);

            }

            @Override
            public void onSeekTo(int i)
            {
            }
        }

        public class PlayerStateListener implements YouTubePlayer.PlayerStateChangeListener {

            @Override
            public void onLoading() {

                stateMachine.handleEvent(PlayerEvent.ON_LOADING);
            }

            @Override
            public void onLoaded(String videoId)
            {
                // Maps to ON_LOADING too, so it has an effect only while still INITIAL.
                stateMachine.handleEvent(PlayerEvent.ON_LOADING);
            }

            @Override
            public void onAdStarted()
            {
            }

            @Override
            public void onVideoStarted()
            {
            }

            @Override
            public void onVideoEnded()
            {
               stateMachine.handleEvent(PlayerEvent.ON_STOPPED);
            }

            @Override
            public void onError(YouTubePlayer.ErrorReason reason)
            {
                // Only this reason marks the session cancelled, which turns the error into
                // Invalidate.
                if ( reason == YouTubePlayer.ErrorReason.UNAUTHORIZED_OVERLAY ) {

                    stateMachine.flagCancelled();
                }
                String errorCode = reason.toString();
                metrics.setSummary(errorCode);
                stateMachine.handleEvent(PlayerEvent.ON_ERROR);
            }
        }

    }

    /**
     * Player callbacks mapped to the inputs of PlaybackStateMachine.
     */
    public enum PlayerEvent {

        ON_LOADING, ON_BUFFERING, ON_ERROR, ON_PLAYING, ON_STOPPED
    }

    public enum PlaybackState {

        INITIAL, LOADING, INITIAL_BUFFERING, STOPPED, BUFFERING, PLAYING, ERROR
    }
}
