/*
 * Builds and runs a single card wall. It opens the card and killer SQLite stores and creates a
 * database-logic/handler pair for each card type by reflection. It registers the enabled handlers
 * with the CardAgent, starts the event monitors and schedules a repeating purge. Client calls such
 * as requestCards, removeCard and restoreCard are queued on a one-thread worker executor. Each
 * reads or changes the database while holding a lock on it, then answers through the
 * IWallCardDelegate passed in. Enabling and disabling card types runs on a second one-thread
 * executor. Card reports from the CardReportHandler go out as an in-package broadcast. init must
 * finish before any other member is used, and getInstance guarantees this. When debug mocks load,
 * the data sources, clock and preferences come from a MockSource instead of the device.
 */
package app.monitor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import androidx.core.content.ContextCompat;

import app.card.agent.CardAgent;
import app.card.agent.CardEvent;
import app.card.agent.CardLogic;
import app.card.agent.EventListener;
import app.card.agent.EventType;
import app.card.agent.PeriodicCard;
import app.core.Preferences;
import app.core.SdkCore;
import app.core.logfile.LogFile;
import app.eventbus.AddTask;
import app.killers.CardConfig;
import app.killers.CardConfig.CardState;
import app.killers.Clock;
import app.killers.InstalledAppsTracker;
import app.killers.SystemTimeClock;
import app.killers.DorteTorScheduler;
import app.log.Logger;
import app.log.impl.NullLogger;
import app.monitor.events.AppSettingsHandler;
import app.monitor.events.BaseEventHandler;
import app.monitor.events.ConnectivityEventHandler;
import app.monitor.events.FirstTimeHandler;
import app.monitor.events.PackageEventHandler;
import app.monitor.events.ProcessEventHandler;
import app.monitor.events.RemoteCardHandler;
import app.monitor.events.ReportEventHandler;
import app.monitor.events.SpeedTestHandler;
import app.monitor.stats.ConfigValues;
import app.monitor.stats.ConfigValuesImpl;
import app.monitor.stats.TrafficStatsProvider;
import app.monitor.stats.TrafficStatsProviderImpl;
import app.persistence.cache.KeyedEntityCache;
import app.persistence.Condition;
import app.persistence.Selection;
import app.reports.CardReportHandler;
import app.reports.CardReportHandler.CardReportListener;
import app.storage.CardDatabase;
import app.storage.KillerDatabase;
import app.storage.PreferencesSettingsStore;
import app.storage.SettingsStore;
import app.mock.MockSource;
import app.usage.state.BillingCycleClock;
import app.usage.state.DataPlanSettings;
import app.usage.state.UsagePreferences;
import app.usage.state.DailyUsageHistory;
import card.item.factory.CardItemFactory;

import ch.dorlevan.meltemex.wall.IWall;
import ch.dorlevan.meltemex.wall.IWallCardDelegate;
import ch.dorlevan.meltemex.wall.Settings;
import ch.dorlevan.meltemex.wall.connector.impl.SystemMonitor;
import ch.dorlevan.meltemex.wall.logic.CardCategory;
import ch.dorlevan.meltemex.wall.logic.CardType;
import ch.dorlevan.meltemex.wall.logic.impl.AllCardsDisabledCardLogic;
import ch.dorlevan.meltemex.wall.logic.impl.AutoAppUpdatesCardLogic;
import ch.dorlevan.meltemex.wall.logic.impl.BatteryDrainageCardLogic;
import ch.dorlevan.meltemex.wall.logic.impl.ConfigureDataPlanCardLogic;
import ch.dorlevan.meltemex.wall.logic.impl.DataPlanAlertCardLogic;
import ch.dorlevan.meltemex.wall.logic.impl.DataPlanInformationCardLogic;
import ch.dorlevan.meltemex.wall.logic.impl.DataPlanThresholdCardLogic;
import ch.dorlevan.meltemex.wall.logic.impl.DontShowCardsAgainCardLogic;
import ch.dorlevan.meltemex.wall.logic.impl.LowStorageCardLogic;
import ch.dorlevan.meltemex.wall.logic.impl.MonthlyDataUsageCardLogic;
import ch.dorlevan.meltemex.wall.logic.impl.NoConnectivityCardLogic;
import ch.dorlevan.meltemex.wall.logic.impl.PredictDataPlanUsageCardLogic;
import ch.dorlevan.meltemex.wall.logic.impl.SurveyCardLogic;
import ch.dorlevan.meltemex.wall.logic.impl.DorteTorInstalledCardLogic;
import ch.dorlevan.meltemex.wall.logic.impl.WeeklyDataUsageCardLogic;
import ch.dorlevan.meltemex.wall.persistence.entity.card.CardEntity;
import ch.dorlevan.meltemex.wall.persistence.entity.card.CardTypeEntity;
import ch.dorlevan.meltemex.wall.persistence.logic.card.AllCardsDisabledDBLogic;
import ch.dorlevan.meltemex.wall.persistence.logic.card.AutoAppUpdatesDBLogic;
import ch.dorlevan.meltemex.wall.persistence.logic.card.BatteryDrainageDBLogic;
import ch.dorlevan.meltemex.wall.persistence.logic.card.CardDBLogic;
import ch.dorlevan.meltemex.wall.persistence.logic.card.ConfigureDataPlanDBLogic;
import ch.dorlevan.meltemex.wall.persistence.logic.card.DataPlanAlertDBLogic;
import ch.dorlevan.meltemex.wall.persistence.logic.card.DataPlanInformationDBLogic;
import ch.dorlevan.meltemex.wall.persistence.logic.card.DataPlanThresholdDBLogic;
import ch.dorlevan.meltemex.wall.persistence.logic.card.DontShowCardsAgainDBLogic;
import ch.dorlevan.meltemex.wall.persistence.logic.card.LowStorageDBLogic;
import ch.dorlevan.meltemex.wall.persistence.logic.card.MainDBLogic;
import ch.dorlevan.meltemex.wall.persistence.logic.card.MonthlyDataUsageDBLogic;
import ch.dorlevan.meltemex.wall.persistence.logic.card.NoConnectivityDBLogic;
import ch.dorlevan.meltemex.wall.persistence.logic.card.PredictDataPlanUsageDBLogic;
import ch.dorlevan.meltemex.wall.persistence.logic.card.SurveyDBLogic;
import ch.dorlevan.meltemex.wall.persistence.logic.card.DorteTorInstalledDBLogic;
import ch.dorlevan.meltemex.wall.persistence.logic.card.WeeklyDataUsageDBLogic;
import ch.dorlevan.meltemex.wall.report.CardItem;
import ch.dorlevan.meltemex.wall.report.CardTypeItem;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class WallManager implements CardDBLogic.Delegate, IWall {

    /**
     * Singleton assigned by getInstance before init runs; the static logInfo reads it, so logging
     * during init relies on this assignment having happened first.
     */
    public static WallManager instance = null;

	public CardReportHandler cardLoader;
	public CardAgent cardNotifier;

	/**
	 * Persistence logic per card type, filled by createCardLogic; buildCardItem looks up the entry
	 * for a card's type and hands it to the item creator.
	 */
	public HashMap<CardType, CardDBLogic> cardLogics;
	/**
	 * Handler per card type; a type gets an entry only if its database logic was created first.
	 * Entries are never removed from this map, so a type disabled by removeCardHandlers can be
	 * registered again by notifyCardsEnabled.
	 */
	public HashMap<CardType, CardLogic> cardHandlers;
    public CardItemFactory cardFactory;
	/**
	 * Monitors keyed by name; in mock mode these same keys are looked up in the mock config flags
	 * to decide which monitors start.
	 */
	public HashMap<String, BaseEventHandler> monitors;
	
	public WallComponents components;
	public InstalledAppsTracker settingsObserver;
	public DorteTorScheduler killerManager;
	public Settings settings;
	public CardBroadcaster broadcaster;
	public MainDBLogic database;
	public IWallCardDelegate cardDelegate;
	public MockSource mockCards;
	public Timer purgeTimer;
	public WallLogger logger;
	public SdkCore host;
	
	public boolean mockEnabled;
	public String preferenceName;
	
	/**
	 * Each firing first stores the next expected purge time, then queues the actual purge on the
	 * worker executor. init reads the stored time back on the next start as the timer's first run;
	 * for example, a clock at 1000 and a period of 86400000 store 86401000.
	 */
	public class PurgeTask extends TimerTask {
		@Override
		public void run() {
			// components is only null before init assigns it; in that case the firing is skipped
			// without storing a timestamp.
			if (components != null) {
				final long timeInterval = components.preferences.getPurgePeriod();
				components.preferences.setPurgeTimestamp(components.clock.getTimeMillis() + timeInterval);

				postTask(new PurgeCardsTask(WallManager.this));
			}
		}
	};

	/**
	 * Forwards every call to the wall.log file logger; logInfo skips this wrapper and calls
	 * delegate directly.
	 */
	public class WallLogger implements Logger {
		public Logger delegate;
		public WallLogger(Logger logger) {
			delegate = logger;
		}
		@Override
		public void logError(Throwable e) {
			delegate.logError(e);
		}

		@Override
		public void log(String msg) {
			delegate.log(msg);
		}
	}
	
	/**
	 * Registered with cardLoader through AddTask in init; each report bundle is sent as a
	 * broadcast whose package is set to this app's own, so only receivers in this package get it.
	 */
	public class CardBroadcaster implements CardReportListener {
		@Override
		public void onCardReport(Bundle report) {
			final Context context = host.context;
			final Intent intent = new Intent();

			intent.setAction("NxService.MELTEMEX_NEW_CARD");
			intent.putExtra("CARD_REPORT", report);
			intent.setPackage(context.getPackageName());

			context.sendBroadcast(intent);
		}
	}

    /**
     * Core size 0, at most 1 thread, and an unbounded queue. ThreadPoolExecutor only adds threads
     * beyond the core size when the queue refuses a task, and this queue never refuses, so tasks
     * run one at a time in submission order. The idle thread ends after 5 seconds.
     */
    public ThreadPoolExecutor workerExecutor = new ThreadPoolExecutor(0, 1, 5, TimeUnit.SECONDS,
        new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                return new Thread(runnable);
            }
        });

	/**
	 * Same one-thread shape as workerExecutor but separate, so enable and disable work never waits
	 * behind client requests and is not discarded when setCardDelegate replaces workerExecutor.
	 */
	public ThreadPoolExecutor broadcastExecutor = new ThreadPoolExecutor(0, 1, 5, TimeUnit.SECONDS,
        new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                return new Thread(runnable);
            }
        });
	
	/**
	 * Synchronized on the manager, the same monitor setCardDelegate holds while swapping
	 * executors, so a task is never handed to a pool mid-swap. A rejected task, which happens once
	 * the pool is shut down, is dropped after its stack trace is printed.
	 */
	public final synchronized void postTask(Runnable task) {
		try {
			workerExecutor.execute(task);
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		}
	}

    /**
     * Creation and init both happen inside the class lock, so a second caller blocks until the
     * instance is fully initialised. Later calls return the existing instance and ignore their
     * arguments.
     */
    public static WallManager getInstance(SdkCore host, String cardPropertiesName) {
        synchronized (WallManager.class) {
            if (instance == null) {
                instance = new WallManager(host, cardPropertiesName);
                instance.init();
            }
        }

        return instance;
    }

    /**
     * Only sets up logging: a LogFile named wall.log in the app's private "logs" directory,
     * registered under "wall" in both logManager caches. Everything else waits for init.
     */
    public WallManager(SdkCore host, String cardPropertiesName) {
        this.host = host;
        File logDir = host.context.getDir("logs", 0);
        LogFile logFile = new LogFile(logDir, "wall.log", 5242880L, "WALL");
        host.logManager.cacheByName.put("wall", logFile);
        host.logManager.cacheByNameCopy.put("wall", logFile);
        logger = new WallLogger(logFile);
        preferenceName = cardPropertiesName;
    }

	/**
	 * Takes the manager lock and then the agent's lock, in that order. A handler is removed from
	 * whichever agent lists it implements, event listeners and periodic cards, and may be in both.
	 * The agent reschedules only when a periodic card was removed. Types without a handler are
	 * skipped.
	 */
	public static void removeCardHandlers(WallManager tracker, List<CardType> removingTypes) {
		synchronized (tracker) {
			for (CardType removingType: removingTypes) {
				CardLogic removingLogic = tracker.cardHandlers.get(removingType);
				if (removingLogic != null) {
					final CardAgent agent = tracker.cardNotifier;
					synchronized (agent.lock) {
						if (removingLogic instanceof EventListener) {
							agent.eventCards.remove(removingLogic);
						}
						if (removingLogic instanceof PeriodicCard) {
							agent.periodicCards.remove(removingLogic);
							agent.reschedule();
						}
					}
				}
			}
		}
	}

    /**
     * Holds the database lock for the lookup and the build, so the card cannot change in between.
     * Returns null when no card has this id, or when the config has a positive version and marks
     * the card's type hidden. At version 0 or below, config states are ignored.
     */
    public static CardItem buildCardItem(WallManager tracker, int cardId) {
        synchronized (tracker.database) {
            CardEntity card = tracker.database.getCard(cardId);
            CardItem item = null;

            if (card != null) {
                final CardDBLogic db = tracker.cardLogics.get(card.getType());

                // Hidden card types produce no item
                if (CardConfig.getInstance().version <= 0 ||
                		CardConfig.getInstance().getState(card.getType()) != CardState.hidden) {
                    item = tracker.cardFactory.creators.get(card.getType()).create(card, db, cardId);
                }
            }

            return item;
        }
    }

    @Override
    public boolean isMockEnabled() {
        return this.mockEnabled;
    }
	
	/**
	 * Order matters here. The config is parsed first because createCardLogic and the enabled-type
	 * filter consult it. components must be filled before the scheduler, handlers and monitors
	 * receive it. The handler maps must exist before createCardLogic runs.
	 */
	public final void init()	{
        // A negative version means the config has not been parsed yet. A parse failure is only
        // logged, and init continues with whatever state the config keeps.
        if (CardConfig.getInstance().version < 0) {
            try {
                CardConfig.getInstance().parse(preferenceName);
            } catch (final Exception e) {
                logInfo("InitCardPreferences exception. (" + e.getMessage() + ")");
            }
        }
		
		CardDatabase cardDatabase = new CardDatabase(host.context);
		cardDatabase.open("MelteMexWall.sqlite", 6005002);
		database = new MainDBLogic(cardDatabase.cards, cardDatabase.cardTypes);

		KillerDatabase killerDatabase = new KillerDatabase(host.context);
		killerDatabase.open("MelteMexKillers.sqlite", 6001002);
		
		// Created empty. Either the mock branch or the real branch below fills collectors, clock
		// and preferences before anything reads them.
		components = new WallComponents();
		settings = new Settings(components);
		cardLoader = new CardReportHandler(new NullLogger());
		broadcaster = new CardBroadcaster();
		// The broadcaster is registered by a task on the loader's own executor, not by a direct
		// call.
		cardLoader.executor.execute(new AddTask(
				cardLoader, broadcaster));
		cardNotifier = new CardAgent(components, cardLoader);
		
		// Mocks are tried only when the debug log level is 0 and READ_EXTERNAL_STORAGE has been
		// granted; both operands of & are always evaluated.
		boolean mocks = Preferences.getDebugLogLevel() == 0
				& ContextCompat.checkSelfPermission(host.context, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		
        if (mocks) {        	
        	try {
        		mockCards = new MockSource(cardNotifier);
        		components.initMockComponents(components, mockCards);
        		mockEnabled = true;
        		logger.log("Cards debug mode on");
        	} catch (final Exception e) {
        		mockCards = null;
        		mockEnabled = false;
        		mocks = false;
        		logger.log("Cards debug file not found or malformed. " + e.getMessage());
        	}
        }
        
    	if (!mocks) {
    		components.collectors = components.new ComponentPair(new TrafficStatsProviderImpl(host), new ConfigValuesImpl(host.context));
    		components.clock = new SystemTimeClock();
    		components.preferences = new PreferencesSettingsStore(host.context);
    	}
    	
        settingsObserver  = new InstalledAppsTracker(host.context);
        // The same tracker is subscribed to package events and handed to the scheduler.
        host.subscribers.packageEvents.addListener(settingsObserver);

		killerManager = new DorteTorScheduler(components, killerDatabase.killers,
                host.logManager.defaultTarget, cardNotifier, settingsObserver);
		killerManager.schedule();

		cardLogics = new HashMap<CardType, CardDBLogic>();
		cardHandlers = new HashMap<CardType, CardLogic>();
		
		// Each call pairs a database-logic class with its handler class for one type. Types hidden
		// by a positive-version config get neither.
		createCardLogic(cardDatabase, BatteryDrainageDBLogic.class, BatteryDrainageCardLogic.class, CardType.BatteryDrainage);
		createCardLogic(cardDatabase, LowStorageDBLogic.class, LowStorageCardLogic.class, CardType.LowStorage);
		
		createCardLogic(cardDatabase, MonthlyDataUsageDBLogic.class, MonthlyDataUsageCardLogic.class, CardType.MonthlyDataUsage);
		createCardLogic(cardDatabase, WeeklyDataUsageDBLogic.class, WeeklyDataUsageCardLogic.class, CardType.WeeklyDataUsage);
		
		createCardLogic(cardDatabase, ConfigureDataPlanDBLogic.class, ConfigureDataPlanCardLogic.class, CardType.ConfigureDataPlan);
		createCardLogic(cardDatabase, DataPlanInformationDBLogic.class, DataPlanInformationCardLogic.class, CardType.DataPlanInformation);
		createCardLogic(cardDatabase, DataPlanAlertDBLogic.class, DataPlanAlertCardLogic.class, CardType.DataPlanAlert);
		createCardLogic(cardDatabase, DataPlanThresholdDBLogic.class, DataPlanThresholdCardLogic.class, CardType.DataPlanThreshold);
		
		createCardLogic(cardDatabase, AllCardsDisabledDBLogic.class, AllCardsDisabledCardLogic.class, CardType.AllCardsDisabled);
		createCardLogic(cardDatabase, DontShowCardsAgainDBLogic.class, DontShowCardsAgainCardLogic.class, CardType.DontShowCardsAgain);
		
		createCardLogic(cardDatabase, DorteTorInstalledDBLogic.class, DorteTorInstalledCardLogic.class, CardType.DorteTorInstalled);
		
		createCardLogic(cardDatabase, SurveyDBLogic.class, SurveyCardLogic.class, CardType.Survey);
		createCardLogic(cardDatabase, PredictDataPlanUsageDBLogic.class, PredictDataPlanUsageCardLogic.class, CardType.PredictDataPlanUsage);

		createCardLogic(cardDatabase, NoConnectivityDBLogic.class, NoConnectivityCardLogic.class, CardType.NoConnectivity);
		createCardLogic(cardDatabase, AutoAppUpdatesDBLogic.class, AutoAppUpdatesCardLogic.class, CardType.AutoAppUpdates);
		
        // Query the card types that are enabled
        Selection selection = new Selection();
        Condition<CardTypeEntity> enabledCondition =
                database.cardTypeDao.query().equalTo(CardTypeEntity.ENABLED, Boolean.TRUE);
        selection.andClauses.add(enabledCondition);

        final List<CardTypeEntity> entities = database.cardTypeDao.select(selection);
        final List<CardType> enabled = new ArrayList<CardType>();

        for (CardTypeEntity entity: entities) {
            final CardType type = entity.getType();

            if (CardConfig.getInstance().version <= 0 || 
            		CardConfig.getInstance().getState(type) != CardState.hidden) {
                enabled.add(type);
            }
        }
		
		// Registers handlers only for types that are both enabled in the database and present in
		// cardHandlers.
		notifyCardsEnabled(enabled);
        cardFactory = new CardItemFactory();

        monitors = new HashMap<String, BaseEventHandler>();
		monitors.put("SystemMonitor", new SystemMonitor(cardNotifier, host));
		monitors.put("EventMonitor", new ReportEventHandler(cardNotifier, host));
		monitors.put("SettingsMonitor", new AppSettingsHandler(cardNotifier, host));
		monitors.put("JobMonitor", new SpeedTestHandler(cardNotifier, host));
		monitors.put("ConnectivityMonitor", new ConnectivityEventHandler(cardNotifier, host));
		monitors.put("FirstTimeMonitor", new FirstTimeHandler(cardNotifier, host));
		monitors.put("PackageMonitor", new PackageEventHandler(cardNotifier, host));
		monitors.put("ProcessMonitor", new ProcessEventHandler(cardNotifier, host));
		monitors.put("RemoteCardMonitor", new RemoteCardHandler(cardNotifier, host.context));
		
		// Start all monitors
        if (!mocks) {
            for (String key: monitors.keySet()) {
                monitors.get(key).start();
            }
        } else {
        	HashMap<String, Boolean> flags = mockCards.config.monitors;
            
        	for (String key: monitors.keySet()) {
            	if (flags.containsKey(key)) {
            		if (flags.get(key).booleanValue()) {
            			monitors.get(key).start();
            		}
            	}
            }
        }
        
        // Time Interval and Period values
        long timeStamp = Long.valueOf(
        		components.preferences.getPurgeTimestamp());
        long purgePeriod = Long.valueOf(
        		components.preferences.getPurgePeriod());
                
        Date date = new Date();
        date.setTime(timeStamp);
        
        // Timer.schedule throws IllegalArgumentException for a negative start time or a period of
        // 0 or less. The timer is then cancelled and no purge is scheduled for this run.
        try {
        	purgeTimer = new Timer();
        	purgeTimer.schedule(new PurgeTask(), date, purgePeriod);
        } catch (Exception e) {
        	logger.log("Purge Period or Purge TimeStamp are less or equal 0 from Mock file. (" + e.getMessage() + ")");
        	if (purgeTimer != null) {
        		purgeTimer.cancel();
        	}
        }
	}

	/**
	 * Reflectively builds one type's database logic and then its handler. Any failure is logged
	 * and leaves the type without that piece, rather than stopping init.
	 */
	public final void createCardLogic(CardDatabase cardDatabase,
			Class<?> logicTypeToken, Class<?> handlerTypeToken, CardType enumType) {
		// Nothing is created until init has assigned database.
		if (database == null) {
			return;
        }

        if (CardConfig.getInstance().version > 0 && 
        		CardConfig.getInstance().getState(enumType) == CardState.hidden) {
            return;
        }
        
		// When the card database has a per-type table for this type, the three-argument
		// constructor that takes that table is required; otherwise the two-argument one is used.
		final KeyedEntityCache cardTable = 
				cardDatabase.tablesByCardType.get(enumType);
		
		Constructor<?> logicConstructor = null;
		
		try {
			if (cardTable == null) {
				logicConstructor = logicTypeToken.getConstructor(MainDBLogic.class, CardDBLogic.Delegate.class);
			} else {
				logicConstructor = logicTypeToken.getConstructor(MainDBLogic.class, CardDBLogic.Delegate.class, KeyedEntityCache.class);
			}
        } catch (NoSuchMethodException e) {
            logInfo("Obtain constructor of " + logicTypeToken.getName() + " failed");
        }
		
		CardDBLogic logic = null;

		if (logicConstructor != null) {
			try {
				if (cardTable == null) {
					logic = (CardDBLogic) logicConstructor.newInstance(database, this);
				} else {
					logic = (CardDBLogic) logicConstructor.newInstance(database, this, cardTable);
				}
            } catch (Exception e) {
                logInfo("New instance of " + logicTypeToken.getName() + " failed");
            }
		}

		// Stops when construction failed; the logic is stored only when it is an instance of
		// exactly the requested class.
		if (logic == null || logic.getClass() != logicTypeToken) {
			return;
        }
		
		cardLogics.put(enumType, logic);
		
		Constructor<?> handlerConstructor = null;
		
		try {
			// The handler constructor takes the concrete logic class plus this manager. A logic
			// stored without a working handler stays in cardLogics, so its cards still build items
			// but no handler is registered.
			handlerConstructor = handlerTypeToken.getConstructor(logicTypeToken, WallManager.class);
        } catch (NoSuchMethodException e) {
            logInfo("Obtain constructor of " + handlerTypeToken.getName() + " failed");
        }
		
		if (handlerConstructor != null) {
			CardLogic handler = null;

			try {
				handler = (CardLogic) handlerConstructor.newInstance(logic, this);
            } catch (Exception e) {
                logInfo("New instance of " + handlerTypeToken.getName() + " failed");
            }

			if (handler != null) {
				cardHandlers.put(enumType, handler);
			}
		}
	}
	
	/**
	 * Writes straight to the wall.log file logger; it depends on instance already being set.
	 */
	public static void logInfo(String message) {
		instance.logger.delegate.log(message);
	}
	
	/**
	 * Synchronized on the manager, so it cannot interleave with removeCardHandlers. Types with no
	 * handler, including those hidden at init, are skipped silently.
	 */
	public final synchronized void notifyCardsEnabled(List<CardType> enabledTypes) {
		for (final CardType type: enabledTypes) {
			if (cardHandlers.containsKey(type)) {
				cardNotifier.register(cardHandlers.get(type));
			}
		}
	}
	
	@Override
	public synchronized void setCardDelegate(IWallCardDelegate delegate) {
        if (cardDelegate != delegate) {
        	if (workerExecutor.getQueue().size() > 0) {
				workerExecutor.shutdownNow();
				workerExecutor = new ThreadPoolExecutor(0, 1, 5, TimeUnit.SECONDS,
				        new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                            @Override
                            public Thread newThread(Runnable runnable) {
                                return new Thread(runnable);
                            }
                        });
        	}
        	cardDelegate = delegate;
        }
	}
	
	@Override
	public void requestCards(final IWallCardDelegate delegate) {
		postTask(new Runnable() {
			@Override
			public void run() {
				List<CardEntity> entities;
				ArrayList<CardItem> items = new ArrayList<CardItem>();

				synchronized(database) {
					entities = database.getVisibleCards();
				}
				
				for (final CardEntity entity: entities) {		
					CardItem item = buildCardItem(WallManager.this, entity.getCardId());
					
					if (item != null) {
						items.add(item);
					}
				}
				
				// An interrupt set by setCardDelegate suppresses the callback; the work already
				// done is discarded.
				if (!Thread.currentThread().isInterrupted()) {
					final IWallCardDelegate callback = delegate;
					
					if (callback != null) {
						callback.onCards(items);
					}
				}
			}
		});
	}
	
	@Override
	public void requestCard(final int cardId, final IWallCardDelegate delegate) {
		postTask(new Runnable() {
			@Override
			public void run() {
				CardItem item = buildCardItem(WallManager.this, cardId);
				
				if (item != null) {
					if (!Thread.currentThread().isInterrupted()) {
						final IWallCardDelegate callback = delegate;
						
						if (callback != null) {
							callback.onCard(item);
						}
					}
				}
			}
		});
	}
	
	@Override
	public void removeCard(final int cardId, final IWallCardDelegate delegate) {
		postTask(new Runnable() {
			@Override
			public void run() {
		
				boolean resultSuccessful = false;
				boolean allCardsDisabledDialog = false;
				
				synchronized(database) {
					resultSuccessful = database.dismissCard(cardId);
					
				    if (components != null) {
				           if (((PreferencesSettingsStore) components.preferences).getBoolean("dont_show_cards_again", false) == false) {
				               
				               List<CardTypeEntity> visibleCards = database.queryCardTypes(null);
				               for (CardTypeEntity card : visibleCards) {
				                   if (card.getHidden() != null && card.getHidden() >= 2) {
				                       allCardsDisabledDialog = true;
				                       break;
				                   }
				               }
				               
				           }
				    }

				}
				
                if (resultSuccessful && !Thread.currentThread().isInterrupted()) {
                    final IWallCardDelegate callback = delegate;

					if (callback != null) {
						callback.onRemovedCard(cardId, true);
					}
				}
                
                // Runs after the database lock is released, and regardless of whether the dismiss
                // succeeded or the task was interrupted.
                if (allCardsDisabledDialog) {
                    cardNotifier.onEvent(new CardEvent(EventType.DontShowCardsAgain, null));
                    ((PreferencesSettingsStore) components.preferences).preferences.edit()
                            .putBoolean("dont_show_cards_again", true).apply();
                }
			}
		});
	}
	
	@Override
	public void restoreCard(final int cardId, final IWallCardDelegate delegate) {
		postTask(new Runnable() {
			@Override
			public void run() {
				boolean resultSuccessful = false;
				
				synchronized(database) {
					resultSuccessful = database.restoreCard(cardId);
				}
				
				if (resultSuccessful && !Thread.currentThread().isInterrupted()) {
					final IWallCardDelegate callback = delegate;
					
					if (callback != null) {
						callback.onRestoredCard(cardId, true);
					}
				}
			}
		});
	}
	

	@Override
	public void disableCardTypes(final List<CardType> removingTypes) {
    	broadcastExecutor.execute(new Runnable() {
			@Override
			public void run() {

				List<CardType> remainingTypes;
				List<CardEntity> visibleCards;

				synchronized (database) {
					database.disableCardTypes(removingTypes);
					removeCardHandlers(WallManager.this, removingTypes);
					remainingTypes = database.getEnabledCardTypes();
					visibleCards = database.getVisibleCards();
				}

                // Inform user that all cards has been disabled
                if(!visibleCards.isEmpty() && remainingTypes.isEmpty()) {
                	cardNotifier.onEvent(
                        new CardEvent(
                            EventType.AllCardsDisabled, null));

                    logInfo("All cards disabled");
                }
			}
		});
	}
	
	@Override
	public void enableCardTypes(final List<CardType> addingTypes) {
		broadcastExecutor.execute(new Runnable() {
			@Override
			public void run() {
				
				synchronized (database) {
					database.enableCardTypes(addingTypes);
				}

				notifyCardsEnabled(addingTypes);
			}
		});
	}

	@Override
	public List<String> getAppKillers() {
		return killerManager.killerPackages;
	}
	
	@Override
    public Settings settings() {
        return settings;
    }
	
	@Override
	public void requestCardTypes(final IWallCardDelegate delegate) {
		postTask(new Runnable() {
			@Override
			public void run() {
                List<CardTypeItem> itemList;

                synchronized (database) {
                    itemList = database.getAllCardTypeItems();
                }

                if (itemList.size() > 0 && !Thread.currentThread().isInterrupted()) {
                    final IWallCardDelegate callback = delegate;

                    if (callback != null) {
                        callback.onCardTypes(itemList);
                    }
                }
			}
		});
	}
	
	@Override
	public void requestCardTypesByCategory(final CardCategory category, final IWallCardDelegate delegate) {
		postTask(new Runnable() {
			@Override
			public void run() {
				List<CardTypeItem> itemList;
				
				synchronized (database) {
					itemList = database.getCardTypeItemsByCategory(category);
				}
				
				if (itemList.size() > 0 && !Thread.currentThread().isInterrupted()) {
					final IWallCardDelegate callback = delegate;
					
					if (callback != null) {
						callback.onCardTypesByCategory(itemList);
					}
				}
			}
		});
	}
	
	@Override
	public void requestAllCardsDisabledStatus(final IWallCardDelegate delegate) {
		postTask(new Runnable() {
			@Override
			public void run() {
				List<CardTypeItem> itemList;
				
				synchronized (database) {
					itemList = database.getAllCardTypeItems();
				}

				boolean isAllDisabled = true;
				
				for (CardTypeItem item : itemList) {
					if (item.getEnabled()) {
						isAllDisabled = false;
					}
				}
				
				if (!Thread.currentThread().isInterrupted()) {
					final IWallCardDelegate callback = delegate;
					
					if (callback != null) {
						callback.onAllCardsDisabledStatus(isAllDisabled);
					}
				}
			}
		});
	}
	
	@Override
	public void onCardAdded(Integer id) {
		final IWallCardDelegate callback = cardDelegate;

		if (callback != null) {
			callback.onNewCardItem(id);
		}
	}

	@Override
	public void onCardRemoved(Integer id) {
		final IWallCardDelegate callback = cardDelegate;

		if (callback != null) {
			callback.onEraseCard(id);
		}
	}

	/**
	 * Shared holder for data sources, clock and preferences. It is passed to Settings, CardAgent
	 * and the scheduler, and either init or initMockComponents fills it.
	 */
	public class WallComponents {
		public ComponentPair collectors;
		public Clock clock;
		public SettingsStore preferences;

		// Replaces the data sources, clock and preferences with the mock ones
		public void initMockComponents(WallComponents components, MockSource mock) {
			components.collectors = components.new ComponentPair(new DailyUsageHistory(mock), new DataPlanSettings(mock));
			components.clock = new BillingCycleClock(mock);
			components.preferences = new UsagePreferences(mock, components.owner().host.context);
		}

		/**
		 * Gives initMockComponents access to the enclosing manager's host context.
		 */
		private WallManager owner() {
			return WallManager.this;
		}

		/**
		 * Groups the traffic statistics source with the configuration values source, so both can
		 * be swapped together for real or mock data.
		 */
		public class ComponentPair {
			public TrafficStatsProvider trafficStats;
			public ConfigValues configValues;

			public ComponentPair(TrafficStatsProvider trafficStats, ConfigValues configValues) {
				this.trafficStats = trafficStats;
				this.configValues = configValues;
			}
		}
	}

}
