/*
 * Runs card logics when an event arrives or when a periodic card falls due, and hands each run a
 * CardReportSender for its reports. register puts each logic into the event list, the periodic
 * list or both, and a new periodic logic triggers an immediate reschedule. Periodic runs form a
 * loop. reschedule calls ScheduleTask.run on the caller's thread, which runs every due periodic
 * card, finds the earliest next run time and sets one broadcast alarm for it. When the alarm
 * fires, ScheduledReceiver passes reschedule to the single-thread executor, which starts the next
 * round. onEvent runs the matching event logics on the scheduler thread, and it also reschedules
 * at once when a periodic card lists the event type as a trigger.
 */
package app.card.agent;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import androidx.core.content.ContextCompat;

import app.core.SdkCore;
import app.monitor.events.BaseEventHandler;
import app.monitor.WallManager;
import app.reports.CardReportHandler;
import ch.dorlevan.meltemex.wall.logic.impl.DorteTorInstalledCardLogic;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

/**
 * Agent scheduled to run cards at a section.
 */
public class CardAgent implements BaseEventHandler.EventListener {
    
    /**
     * Possible kinds of triggers that 
     * causes a logic to be executed.
     */
    public enum TriggerKind {
        EVENT,
        PERIODIC
    }
    
    /**
     * Get a context to access system api's.
     */
    public Context context;

    /** Executes background events. */
    public Executor executor;

    /**
     * Set of cards associated to event triggers.
     */
    public List<EventListener> eventCards;

    /**
     * Set of cards associated to time based triggers.
     */
    public List<PeriodicCard> periodicCards;

    /**
     * Service that runs asynchronous tasks. Used
     * to handle each dispatched event.
     */
    public final ScheduledThreadPoolExecutor scheduler;
    /**
     * Guards eventCards, periodicCards and every scheduling round; Java monitors are reentrant, so
     * register and onEvent can call reschedule while already holding it.
     */
    public final Object lock = new Object();

    /**
     * Handler receiving the card reports.
     */
    public CardReportHandler reporter;
    
    /**
     * Task used to execute the cards logic that
     * is triggered by time.
     */
    public ScheduleTask timerTask;

    /**
     * Built once in the constructor, so every cancel and setExact in ScheduleTask refers to the
     * same alarm.
     */
    public PendingIntent alarmIntent;
    public WallManager.WallComponents environment;

    public CardAgent(WallManager.WallComponents environment, CardReportHandler reporter) {
        // This single background thread runs the reschedules requested by the alarm receiver, away
        // from the main thread, where registerReceiver delivers broadcasts when no handler is
        // given.
        this.executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                return new Thread(runnable);
            }
        });
        this.context = SdkCore.instance.context;
        this.environment = environment;
        this.reporter = reporter;
        this.eventCards = new ArrayList<>();
        this.periodicCards = new ArrayList<>();

        // With one worker thread, handled events run their logics one at a time, in the order they
        // were submitted.
        this.scheduler = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                return new Thread(runnable);
            }
        });

        this.timerTask = new ScheduleTask();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.scheduledperiodiclogic");
        ScheduledReceiver receiver = new ScheduledReceiver();
        // The receiver stays registered for the agent's lifetime; without it the alarm set by
        // ScheduleTask would fire with nothing to start the next round.
        context.registerReceiver(receiver, filter);

        Intent alarmIntent = new Intent("com.example.scheduledperiodiclogic");
        alarmIntent.setPackage(context.getPackageName());
        // Request code 1 with FLAG_UPDATE_CURRENT returns the same PendingIntent for this action
        // each time, which AlarmManager.cancel needs in order to match it; from Android 12 on the
        // platform requires a mutability flag.
        this.alarmIntent = PendingIntent.getBroadcast(context, 1, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Runs one logic for one trigger. If meetsCriteria accepts the event (null for periodic runs)
     * and the trigger kind, execute gets a fresh CardReportSender bound to this agent and logic;
     * otherwise skipUnmetCriteria is called.
     */
    public static void runLogic(
            CardAgent self, 
            CardLogic logic, 
            CardEvent event, 
            TriggerKind kind) {
        CardReportSender reporter = new CardReportSender(self, logic);

        if (logic.meetsCriteria(event, kind)) {

            logic.execute(reporter);

        } else {

            if (event != null) {
                String.format("CardLogic: the logic %s doesn't meet its criteria. Event source (%s)",
                        logic.getClass().getSimpleName(),
                        CardEvent.class.getSimpleName());
            } else {
                String.format("CardLogic: the logic %s doesn't meet its criteria.",
                        logic.getClass().getSimpleName());
            }
            logic.skipUnmetCriteria();
        }
    }
    
    /**
     * Handles a {@link CardEvent}: runs the logics listening to it and reschedules
     * the periodic logics it triggers.
     */
    public void onEvent(
            final CardEvent event) {


        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                List<EventListener> cards;
                
                synchronized (lock) {
                    // The list is copied under lock so the loop below can run without holding it.
                    cards = new ArrayList<EventListener>(eventCards);
                }
                
                // Event logics run under the agent's own monitor, not under lock, so register can
                // add cards while they run; the copy keeps those additions out of this loop.
                synchronized (CardAgent.this) {
                    
                    for (EventListener card : cards) {

                        if (card.listensTo(event.type)) {
                            // The cast holds because register only ever adds CardLogic instances.
                            runLogic(CardAgent.this, (CardLogic) card, event, TriggerKind.EVENT);
                        }
                    }
                }
            }
        };

        // Executes logic asynchronously.
        scheduler.execute(runnable);

        // This part runs on the caller's thread right after submission, so the periodic schedule
        // may be recomputed before the queued event logics run; event must be non-null here and in
        // the runnable.
        CardEvent invalidateEvent = event;

        synchronized (lock) {

            for (PeriodicCard card : periodicCards) {

                // Cards whose getTriggerEvents returns null are skipped.
                if (card.getTriggerEvents() != null && card.getTriggerEvents().contains(invalidateEvent.type)) {

                    String.format("CardAgent: rescheduling periodics due to an InvalidateEvent (%s)",
                        invalidateEvent.type);

                    reschedule();

                    // One reschedule covers all periodic cards, so the loop stops at the first
                    // card that names this event type.
                    break;
                }
            }
        }
    }


    /**
     * Registers a card logic. Logics listening to events are run when such an event
     * is handled; periodic logics are run at their scheduled time.
     * 
     * @param c Logic to be managed by the agent.
     */
    public void register(
            CardLogic c) {
        synchronized (lock) {

            // A logic that implements both EventListener and PeriodicCard goes into both lists;
            // contains uses equals, so registering the same logic twice adds nothing.
            if (c instanceof EventListener) {
                if (!eventCards.contains(c)) {
                    this.eventCards.add((EventListener) c);
                }
            }

            if (c instanceof PeriodicCard) {
                if (!periodicCards.contains(c)) {
                    this.periodicCards.add((PeriodicCard) c);
                    reschedule();
                }
            }
        }
    }
    

    /** Runs the due periodic logics and sets the alarm for the next run. */
    public class ScheduleTask extends TimerTask {
        @Override
        public void run() {

            synchronized (lock) {
                // real holds the earliest next run time across all cards, and logicCandidates
                // holds the names of the cards that share it; if real is still Long.MAX_VALUE at
                // the end, no alarm is set.
                long real = Long.MAX_VALUE;
                long executionTime = 0L;
                String logicCandidates = "";

                for (PeriodicCard logic : periodicCards) {

                    executionTime = logic.getNextRunTime();

                    // A card is due when its next run time is at or before the environment clock.
                    if (executionTime <= environment.clock.getTimeMillis()) {

                        String.format("CardAgent: Running %s logic", logic.getClass().getSimpleName());

                        runLogic(CardAgent.this, (CardLogic) logic, null, TriggerKind.PERIODIC);

                        logic.execute();

                        executionTime = logic.getNextRunTime();

                        if (executionTime <= environment.clock.getTimeMillis()) {

                            String.format("CardAgent: [Warning] card %s scheduled to a past time!!!", logic
                                    .getClass().getSimpleName());

                            // If the next time is still not in the future after running, the card
                            // counts as having no next run, so it cannot set an alarm in the past
                            // that fires again at once.
                            executionTime = Long.MAX_VALUE;
                        }
                    }

                    // Example: cards A and B at 1000 and C at 2000 give real 1000 with candidates
                    // A, B; a later card at 500 would replace the names with its own.
                    if (executionTime <= real) {
                        if (executionTime == real) {
                            logicCandidates += ", " + logic.getClass().getSimpleName();
                        } else {
                            logicCandidates = logic.getClass().getSimpleName();
                        }
                        real = executionTime;
                    }

                    String.format("CardAgent: Next execution for %s logic at %s", logic.getClass().getSimpleName(),
                            DateFormat.getDateTimeInstance().format(new Date(executionTime)));

                }

                AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                // Any pending alarm is dropped first, so at most one is outstanding, and none
                // remains when no card has a next run.
                alarmMgr.cancel(alarmIntent);

                if (real != Long.MAX_VALUE) {
                    // The alarm goes off on the device's clock, as far ahead as the next run is on the environment's.
                    long deviceTime = System.currentTimeMillis() + real - environment.clock.getTimeMillis();
                    // The log is skipped when DorteTorInstalledCardLogic is the only candidate.
                    if (!logicCandidates.equals(DorteTorInstalledCardLogic.class.getSimpleName())) {
                        WallManager.logInfo(String.format("CardAgent: Next scheduled alarm at %s (logics: %s)", DateFormat
                                .getDateTimeInstance().format(new Date(real)), logicCandidates));
                    }

                    // From Android 12 on, exact alarms need SCHEDULE_EXACT_ALARM; without it no
                    // alarm is set, and periodic cards run only when register or onEvent calls
                    // reschedule.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.SCHEDULE_EXACT_ALARM) == PackageManager.PERMISSION_GRANTED) {
                            // RTC alarms do not wake a sleeping device; the broadcast is delivered
                            // when the device next wakes.
                            alarmMgr.setExact(AlarmManager.RTC, deviceTime, alarmIntent);
                        }
                    } else {
                        alarmMgr.setExact(AlarmManager.RTC, deviceTime, alarmIntent);
                    }
                }
            }
        }
    }
    
    public class ScheduledReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(
                Context context, 
                Intent intent) {
            
            // Only the agent's own action is handled, and only when the executor exists.
            if (intent.getAction().equals("com.example.scheduledperiodiclogic") && executor != null) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        reschedule();
                    }
                });
            }
        }
    }

    /**
     * Runs the round on the calling thread under lock; ScheduleTask is called directly here rather
     * than through a Timer.
     */
    public final void reschedule() {
        synchronized(CardAgent.this.lock) {
            ScheduleTask task = this.timerTask;
            if (task != null) {
                task.run();
            }
        }
    }
}
