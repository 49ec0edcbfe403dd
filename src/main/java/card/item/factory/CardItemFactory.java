/*
 * Turns a stored card into the report item the wall shows. The constructor fills a map from
 * CardType to a creator object. A caller looks up the creator for a card's type and calls create
 * with the generic card row, the DB logic for that type and the card id. Creators that need more
 * than the id and timestamp cast the logic to their own subclass, load the type-specific entity by
 * cardId and copy its fields into the item's constructor. The creators hold no fields, so one
 * instance per type is shared for the factory's lifetime, and the caller must pass logic that
 * matches the type the creator was registered under.
 */
package card.item.factory;

import ch.dorlevan.meltemex.wall.logic.CardType;
import ch.dorlevan.meltemex.wall.persistence.entity.card.AllCardsDisabledEntity;
import ch.dorlevan.meltemex.wall.persistence.entity.card.BatteryDrainageEntity;
import ch.dorlevan.meltemex.wall.persistence.entity.card.CallDropEntity;
import ch.dorlevan.meltemex.wall.persistence.entity.card.CallFailEntity;
import ch.dorlevan.meltemex.wall.persistence.entity.card.CardEntity;
import ch.dorlevan.meltemex.wall.persistence.entity.card.DataPlanAlertEntity;
import ch.dorlevan.meltemex.wall.persistence.entity.card.DataPlanInformationEntity;
import ch.dorlevan.meltemex.wall.persistence.entity.card.DataPlanThresholdEntity;
import ch.dorlevan.meltemex.wall.persistence.entity.card.High2GUsageEntity;
import ch.dorlevan.meltemex.wall.persistence.entity.card.High4GUsageEntity;
import ch.dorlevan.meltemex.wall.persistence.entity.card.HighBackgroundTrafficEntity;
import ch.dorlevan.meltemex.wall.persistence.entity.card.LowStorageEntity;
import ch.dorlevan.meltemex.wall.persistence.entity.card.MonthlyDataUsageEntity;
import ch.dorlevan.meltemex.wall.persistence.entity.card.MonthlyMostUsedAppEntity;
import ch.dorlevan.meltemex.wall.persistence.entity.card.NoConnectivityEntity;
import ch.dorlevan.meltemex.wall.persistence.entity.card.PdpDropEntity;
import ch.dorlevan.meltemex.wall.persistence.entity.card.PdpFailEntity;
import ch.dorlevan.meltemex.wall.persistence.entity.card.PredictDataPlanUsageEntity;
import ch.dorlevan.meltemex.wall.persistence.entity.card.SurveyEntity;
import ch.dorlevan.meltemex.wall.persistence.entity.card.WeeklyDataUsageEntity;
import ch.dorlevan.meltemex.wall.persistence.entity.card.WeeklyMostUsedAppEntity;
import ch.dorlevan.meltemex.wall.persistence.logic.card.AllCardsDisabledDBLogic;
import ch.dorlevan.meltemex.wall.persistence.logic.card.BatteryDrainageDBLogic;
import ch.dorlevan.meltemex.wall.persistence.logic.card.CallDropDBLogic;
import ch.dorlevan.meltemex.wall.persistence.logic.card.CallFailDBLogic;
import ch.dorlevan.meltemex.wall.persistence.logic.card.CardDBLogic;
import ch.dorlevan.meltemex.wall.persistence.logic.card.ConfigureDataPlanDBLogic;
import ch.dorlevan.meltemex.wall.persistence.logic.card.DataPlanAlertDBLogic;
import ch.dorlevan.meltemex.wall.persistence.logic.card.DataPlanInformationDBLogic;
import ch.dorlevan.meltemex.wall.persistence.logic.card.DataPlanThresholdDBLogic;
import ch.dorlevan.meltemex.wall.persistence.logic.card.High2GUsageDBLogic;
import ch.dorlevan.meltemex.wall.persistence.logic.card.High4GUsageDBLogic;
import ch.dorlevan.meltemex.wall.persistence.logic.card.HighBackgroundTrafficDBLogic;
import ch.dorlevan.meltemex.wall.persistence.logic.card.LowStorageDBLogic;
import ch.dorlevan.meltemex.wall.persistence.logic.card.MonthlyDataUsageDBLogic;
import ch.dorlevan.meltemex.wall.persistence.logic.card.MonthlyMostUsedAppDBLogic;
import ch.dorlevan.meltemex.wall.persistence.logic.card.NoConnectivityDBLogic;
import ch.dorlevan.meltemex.wall.persistence.logic.card.PdpDropDBLogic;
import ch.dorlevan.meltemex.wall.persistence.logic.card.PdpFailDBLogic;
import ch.dorlevan.meltemex.wall.persistence.logic.card.PredictDataPlanUsageDBLogic;
import ch.dorlevan.meltemex.wall.persistence.logic.card.SurveyDBLogic;
import ch.dorlevan.meltemex.wall.persistence.logic.card.WeeklyDataUsageDBLogic;
import ch.dorlevan.meltemex.wall.persistence.logic.card.WeeklyMostUsedAppDBLogic;
import ch.dorlevan.meltemex.wall.report.AllCardsDisabledCardItem;
import ch.dorlevan.meltemex.wall.report.AutoAppUpdatesCardItem;
import ch.dorlevan.meltemex.wall.report.BatteryDrainageCardItem;
import ch.dorlevan.meltemex.wall.report.CallDropCardItem;
import ch.dorlevan.meltemex.wall.report.CallFailCardItem;
import ch.dorlevan.meltemex.wall.report.CardItem;
import ch.dorlevan.meltemex.wall.report.ConfigureDataPlanCardItem;
import ch.dorlevan.meltemex.wall.report.ConnectivityTestSuggestionNoConnectivityCardItem;
import ch.dorlevan.meltemex.wall.report.DataPlanAlertItem;
import ch.dorlevan.meltemex.wall.report.DataPlanInformationCardItem;
import ch.dorlevan.meltemex.wall.report.DataPlanThresholdItem;
import ch.dorlevan.meltemex.wall.report.DontShowCardsAgainItem;
import ch.dorlevan.meltemex.wall.report.High2GUsageCardItem;
import ch.dorlevan.meltemex.wall.report.High4GUsageCardItem;
import ch.dorlevan.meltemex.wall.report.HighBackgroundTrafficCardItem;
import ch.dorlevan.meltemex.wall.report.LowStorageCardItem;
import ch.dorlevan.meltemex.wall.report.MonthlyDataUsageCardItem;
import ch.dorlevan.meltemex.wall.report.MonthlyMostUsepAppCardItem;
import ch.dorlevan.meltemex.wall.report.NoConnectivityCardItem;
import ch.dorlevan.meltemex.wall.report.PdpDropCardItem;
import ch.dorlevan.meltemex.wall.report.PdpFailCardItem;
import ch.dorlevan.meltemex.wall.report.PredictDataPlanUsageCardItem;
import ch.dorlevan.meltemex.wall.report.RemoveUnwantedCardItem;
import ch.dorlevan.meltemex.wall.report.SpeedTestSuggestion4gCardItem;
import ch.dorlevan.meltemex.wall.report.SpeedTestSuggestionCardItem;
import ch.dorlevan.meltemex.wall.report.SurveyItem;
import ch.dorlevan.meltemex.wall.report.DorteTorCardItem;
import ch.dorlevan.meltemex.wall.report.WeeklyDataUsageCardItem;
import ch.dorlevan.meltemex.wall.report.WeeklyMostUsepAppCardItem;

import java.util.HashMap;

/**
 * Maps each card type to the creator that builds its report item from the
 * stored card entity.
 */
public class CardItemFactory {

	/**
	 * Public and mutable, so callers can read or replace entries after construction. A get for a
	 * CardType that was never put here returns null, so the result must be checked before calling
	 * create. A second put for the same type replaces the earlier creator.
	 */
	public HashMap<CardType, CardItemCreator> creators;

	/**
	 * Builds the whole table eagerly, with one new creator per listed card type. Nothing is held
	 * statically, so every factory instance owns its own map. A new card type needs both a creator
	 * class below and a put here, or lookups for it return null.
	 */
	public CardItemFactory() {
		creators = new HashMap<CardType, CardItemFactory.CardItemCreator>();

		creators.put(CardType.BatteryDrainage, new BatteryDrainageCreator());
		creators.put(CardType.ConfigureDataPlan, new ConfigureDataPlanCreator());
		creators.put(CardType.LowStorage, new LowStorageCreator());
		creators.put(CardType.MonthlyDataUsage, new MonthlyDataUsageCreator());
		creators.put(CardType.WeeklyDataUsage, new WeeklyDataUsageCreator());
		creators.put(CardType.SuggestConnectivityTestNoConnectivity,
				new ConnectivityTestSuggestionCreator());
		creators.put(CardType.SuggestSpeedTest,
				new SpeedTestSuggestionCreator());
		creators.put(CardType.SuggestSpeedTest4G,
				new SpeedTestSuggestion4gCreator());
		creators.put(CardType.PdpDrop, new PdpDropCreator());
		creators.put(CardType.PdpFail, new PdpFailCreator());
		creators.put(CardType.DataPlanInformation,
				new DataPlanInformationCreator());
		creators.put(CardType.CallDrop, new CallDropCreator());
		creators.put(CardType.CallFail, new CallFailCreator());
		creators.put(CardType.DataPlanAlert, new DataPlanAlertCreator());
		creators.put(CardType.High2GUsage, new High2GUsageCreator());
		creators.put(CardType.High4GUsage, new High4GUsageCreator());
		creators.put(CardType.HighBackgroundTraffic,
				new HighBackgroundTrafficCreator());
		creators.put(CardType.MonthlyMostUsedApp,
				new MonthlyMostUsedAppCreator());
		creators.put(CardType.WeeklyMostUsedApp,
				new WeeklyMostUsedAppCreator());
		creators.put(CardType.RemoveUnwantedCards,
				new RemoveUnwantedCreator());
		creators.put(CardType.AllCardsDisabled,
				new AllCardsDisabledCreator());
		creators.put(CardType.DataPlanThreshold,
				new DataPlanThresholdCreator());
		creators.put(CardType.DontShowCardsAgain,
				new DontShowCardsAgainCreator());
		creators.put(CardType.DorteTorInstalled,
				new DorteTorCreator());
		creators.put(CardType.NoConnectivity,
				new NoConnectivityCreator());
		creators.put(CardType.PredictDataPlanUsage,
				new PredictDataPlanUsageCreator());
		creators.put(CardType.Survey,
				new SurveyCreator());
		creators.put(CardType.AutoAppUpdates,
				new AutoAppUpdatesCreator());
	}

	/**
	 * The contract every creator meets. The entity supplies the id and timestamp common to all
	 * items, logic is the DB accessor for this card's type, and cardId is the key used to load the
	 * type-specific row. Creators that read extra fields cast logic to a concrete subclass, so a
	 * mismatched logic throws ClassCastException, and a null logic throws NullPointerException at
	 * createEntity.
	 */
	public interface CardItemCreator {
		public CardItem create(CardEntity entity, CardDBLogic logic, int cardId);
	}

	/**
	 * Loads the battery-drainage row by cardId, then builds the item from the generic card's id
	 * and timestamp plus the initial and end battery values and the period between them.
	 */
	public static class BatteryDrainageCreator implements CardItemCreator {
		@Override
		public CardItem create(CardEntity entity, CardDBLogic logic, int cardId) {
			// The item's id comes from entity, while the detail row is looked up by cardId. If the
			// two refer to different cards, the item mixes data from both, so callers pass the
			// same id in both places. If createEntity returns null, the first getter on precise
			// throws NullPointerException.
			BatteryDrainageEntity precise = ((BatteryDrainageDBLogic) logic)
					.createEntity(cardId);
			return new BatteryDrainageCardItem(entity.getCardId(),
					entity.getTimestamp(), precise.getInitBattery(),
					precise.getEndBattery(), precise.getPeriod());
		}
	}

	/**
	 * The item carries only the generic id and timestamp, but the cast still requires logic to be
	 * a ConfigureDataPlanDBLogic, otherwise it throws ClassCastException.
	 */
	public static class ConfigureDataPlanCreator implements CardItemCreator {
		@Override
		public CardItem create(CardEntity entity, CardDBLogic logic, int cardId) {
			((ConfigureDataPlanDBLogic) logic).createEntity(cardId);
			return new ConfigureDataPlanCardItem(entity.getCardId(),
					entity.getTimestamp());
		}
	}

	/**
	 * Copies free storage and then total storage from the LowStorage row. The item constructor
	 * takes them by position, so swapping the two calls swaps the item's values.
	 */
	public static class LowStorageCreator implements CardItemCreator {
		@Override
		public CardItem create(CardEntity entity, CardDBLogic logic, int cardId) {
			LowStorageEntity precise = ((LowStorageDBLogic) logic)
					.createEntity(cardId);
			return new LowStorageCardItem(entity.getCardId(),
					entity.getTimestamp(), precise.getFreeStorage(),
					precise.getTotalStorage());
		}
	}

	/**
	 * Passes five fields from the monthly row in a fixed order: start, end, use start, consumed
	 * amount and data plan. The constructor takes them by position, so reordering arguments of the
	 * same type would mislabel them without any compile error.
	 */
	public static class MonthlyDataUsageCreator implements CardItemCreator {
		@Override
		public CardItem create(CardEntity entity, CardDBLogic logic, int cardId) {
			MonthlyDataUsageEntity precise = ((MonthlyDataUsageDBLogic) logic)
					.createEntity(cardId);
			return new MonthlyDataUsageCardItem(entity.getCardId(),
					entity.getTimestamp(), precise.getStart(),
					precise.getEnd(), precise.getUseStart(),
					precise.getConsumed(), precise.getDataPlan());
		}
	}

	/**
	 * Fills the item with the current day within the cycle, the number of days in the cycle, the
	 * amount consumed this week, the amount consumed until now and the data plan, all read from
	 * the weekly row.
	 */
	public static class WeeklyDataUsageCreator implements CardItemCreator {
		@Override
		public CardItem create(CardEntity entity, CardDBLogic logic, int cardId) {
			WeeklyDataUsageEntity precise = ((WeeklyDataUsageDBLogic) logic)
					.createEntity(cardId);
			return new WeeklyDataUsageCardItem(entity.getCardId(),
					entity.getTimestamp(), precise.getDayInCycle(),
					precise.getDaysInCycle(), precise.getConsumedWeek(),
					precise.getConsumedUntilNow(), precise.getDataPlan());
		}
	}

	/**
	 * Needs no detail row. It reads only the generic card and never touches logic or cardId, so
	 * any logic value, including null, is accepted.
	 */
	public static class ConnectivityTestSuggestionCreator implements
			CardItemCreator {
		@Override
		public CardItem create(CardEntity entity, CardDBLogic logic, int cardId) {
			return new ConnectivityTestSuggestionNoConnectivityCardItem(
					entity.getCardId(), entity.getTimestamp());
		}
	}

	/**
	 * Like the connectivity suggestion, this item is built from the id and timestamp alone. It is
	 * registered under CardType.SuggestSpeedTest.
	 */
	public static class SpeedTestSuggestionCreator implements
			CardItemCreator {
		@Override
		public CardItem create(CardEntity entity, CardDBLogic logic, int cardId) {
			return new SpeedTestSuggestionCardItem(entity.getCardId(),
					entity.getTimestamp());
		}
	}

	/**
	 * Same shape as the plain speed-test creator, but it yields the 4G item and is registered
	 * under SuggestSpeedTest4G.
	 */
	public static class SpeedTestSuggestion4gCreator implements
			CardItemCreator {
		@Override
		public CardItem create(CardEntity entity, CardDBLogic logic, int cardId) {
			return new SpeedTestSuggestion4gCardItem(entity
					.getCardId(), entity.getTimestamp());
		}
	}

	/**
	 * Reads the reason and the process from the PdpDrop row and adds them to the generic fields.
	 */
	public static class PdpDropCreator implements
			CardItemCreator {
		@Override
		public CardItem create(CardEntity entity, CardDBLogic logic, int cardId) {
			PdpDropEntity precise = ((PdpDropDBLogic) logic)
					.createEntity(cardId);
			return new PdpDropCardItem(entity.getCardId(),
					entity.getTimestamp(), precise.getReason(),
					precise.getProcess());
		}
	}

	/**
	 * Mirrors PdpDropCreator field for field, but casts to PdpFailDBLogic. The two logic types are
	 * therefore not interchangeable, even though their items take the same arguments.
	 */
	public static class PdpFailCreator implements
			CardItemCreator {
		@Override
		public CardItem create(CardEntity entity, CardDBLogic logic, int cardId) {
			PdpFailEntity precise = ((PdpFailDBLogic) logic)
					.createEntity(cardId);
			return new PdpFailCardItem(entity.getCardId(),
					entity.getTimestamp(), precise.getReason(),
					precise.getProcess());
		}
	}

	/**
	 * Copies the monthly plan size in bytes and the monthly plan's first day from the
	 * DataPlanInformation row.
	 */
	public static class DataPlanInformationCreator implements
			CardItemCreator {
		@Override
		public CardItem create(CardEntity entity, CardDBLogic logic, int cardId) {
			DataPlanInformationEntity precise = ((DataPlanInformationDBLogic) logic)
					.createEntity(cardId);
			return new DataPlanInformationCardItem(entity.getCardId(),
					entity.getTimestamp(), precise.getMonthlyPlanBytes(),
					precise.getMonthlyPlanFirstDay());
		}
	}

	/**
	 * Adds only the reason to the generic id and timestamp.
	 */
	public static class CallDropCreator implements CardItemCreator {
		@Override
		public CardItem create(CardEntity entity, CardDBLogic logic, int cardId) {
			CallDropEntity precise = ((CallDropDBLogic) logic)
					.createEntity(cardId);
			return new CallDropCardItem(entity.getCardId(),
					entity.getTimestamp(), precise.getReason());
		}
	}

	/**
	 * Same as CallDropCreator, but it goes through CallFailDBLogic and CallFailEntity.
	 */
	public static class CallFailCreator implements CardItemCreator {
		@Override
		public CardItem create(CardEntity entity, CardDBLogic logic, int cardId) {
			CallFailEntity precise = ((CallFailDBLogic) logic)
					.createEntity(cardId);
			return new CallFailCardItem(entity.getCardId(),
					entity.getTimestamp(), precise.getReason());
		}
	}

	/**
	 * Passes the data consumed, the monthly data plan, the days left from the cycle and the days
	 * in the cycle. DataPlanThresholdCreator passes these same four values, followed by a
	 * threshold.
	 */
	public static class DataPlanAlertCreator implements CardItemCreator {
		@Override
		public CardItem create(CardEntity entity, CardDBLogic logic, int cardId) {
			DataPlanAlertEntity precise = ((DataPlanAlertDBLogic) logic)
					.createEntity(cardId);
			return new DataPlanAlertItem(entity.getCardId(),
					entity.getTimestamp(), precise.getDataConsumed(),
					precise.getMonthlyDataPlan(),
					precise.getDaysLeftFromCycle(), precise.getDaysInCycle());
		}
	}

	/**
	 * Copies the seconds counted on 2G, 3G and 4G, in that order, plus the timeframe they cover.
	 */
	public static class High2GUsageCreator implements CardItemCreator {
		@Override
		public CardItem create(CardEntity entity, CardDBLogic logic, int cardId) {
			High2GUsageEntity precise = ((High2GUsageDBLogic) logic)
					.createEntity(cardId);
			return new High2GUsageCardItem(entity.getCardId(),
					entity.getTimestamp(), precise.getSeconds2G(),
					precise.getSeconds3G(), precise.getSeconds4G(), precise.getTimeframe());
		}
	}

	/**
	 * Reads the same four fields as High2GUsageCreator, but from the High4GUsage row through its
	 * own logic type, and produces a High4GUsageCardItem.
	 */
	public static class High4GUsageCreator implements CardItemCreator {
		@Override
		public CardItem create(CardEntity entity, CardDBLogic logic, int cardId) {
			High4GUsageEntity precise = ((High4GUsageDBLogic) logic)
					.createEntity(cardId);
			return new High4GUsageCardItem(entity.getCardId(),
					entity.getTimestamp(), precise.getSeconds2G(),
					precise.getSeconds3G(), precise.getSeconds4G(), precise.getTimeframe());
		}
	}

	/**
	 * Passes the app name, the background traffic consumed, the seconds the app spent in the
	 * foreground, the timeframe and the data plan.
	 */
	public static class HighBackgroundTrafficCreator implements
			CardItemCreator {
		@Override
		public CardItem create(CardEntity entity, CardDBLogic logic, int cardId) {
			HighBackgroundTrafficEntity precise = ((HighBackgroundTrafficDBLogic) logic)
					.createEntity(cardId);
			return new HighBackgroundTrafficCardItem(entity.getCardId(),
					entity.getTimestamp(), precise.getAppName(),
					precise.getBackgroundTrafficConsumed(),
					precise.getSecondsInForeground(), precise.getTimeFrame(),
					precise.getDataPlan());
		}
	}

	/**
	 * Copies the app name, the foreground seconds and four traffic counters. The counters go in
	 * the order background cellular, foreground cellular, background wifi, foreground wifi, which
	 * the item constructor expects by position.
	 */
	public static class MonthlyMostUsedAppCreator implements CardItemCreator {
		@Override
		public CardItem create(CardEntity entity, CardDBLogic logic, int cardId) {
			MonthlyMostUsedAppEntity precise = ((MonthlyMostUsedAppDBLogic) logic)
					.createEntity(cardId);
			return new MonthlyMostUsepAppCardItem(entity.getCardId(),
					entity.getTimestamp(), precise.getAppName(),
					precise.getForegroundSeconds(),
					precise.getBackgroundCellularTraffic(),
					precise.getForegroundCellularTraffic(),
					precise.getBackgroundWifiTraffic(),
					precise.getForegroundWifiTraffic());
		}
	}

	/**
	 * Same six fields in the same order as MonthlyMostUsedAppCreator, taken from the weekly row
	 * and passed into the weekly item.
	 */
	public static class WeeklyMostUsedAppCreator implements CardItemCreator {
		@Override
		public CardItem create(CardEntity entity, CardDBLogic logic, int cardId) {
			WeeklyMostUsedAppEntity precise = ((WeeklyMostUsedAppDBLogic) logic)
					.createEntity(cardId);
			return new WeeklyMostUsepAppCardItem(entity.getCardId(),
					entity.getTimestamp(), precise.getAppName(),
					precise.getForegroundSeconds(),
					precise.getBackgroundCellularTraffic(),
					precise.getForegroundCellularTraffic(),
					precise.getBackgroundWifiTraffic(),
					precise.getForegroundWifiTraffic());
		}
	}

	/**
	 * Registered under RemoveUnwantedCards. It uses only the generic card and ignores logic and
	 * cardId.
	 */
	public static class RemoveUnwantedCreator implements CardItemCreator {
		@Override
		public CardItem create(CardEntity entity, CardDBLogic logic, int cardId) {
			return new RemoveUnwantedCardItem(entity.getCardId(),
					entity.getTimestamp());
		}
	}
	
	/**
	 * Unlike the other creators, this one takes the item's id from the loaded AllCardsDisabled row
	 * rather than from entity. The timestamp still comes from entity, and createEntity must return
	 * a non-null row for cardId or the getter throws.
	 */
	public static class AllCardsDisabledCreator implements CardItemCreator {
		@Override
		public CardItem create(CardEntity entity, CardDBLogic logic, int cardId) {
			AllCardsDisabledEntity precise = ((AllCardsDisabledDBLogic) logic)
					.createEntity(cardId);
			return new AllCardsDisabledCardItem(precise.getCardId(),
					entity.getTimestamp());
		}
	}

	/**
	 * Adds the data threshold as a fifth detail, after the four values that DataPlanAlertCreator
	 * also copies, and builds a DataPlanThresholdItem.
	 */
	public static class DataPlanThresholdCreator implements CardItemCreator {
		@Override
		public CardItem create(CardEntity entity, CardDBLogic logic, int cardId) {
			DataPlanThresholdEntity precise = ((DataPlanThresholdDBLogic) logic)
					.createEntity(cardId);
			return new DataPlanThresholdItem(entity.getCardId(),
					entity.getTimestamp(), precise.getDataConsumed(),
					precise.getMonthlyDataPlan(),
					precise.getDaysLeftFromCycle(), precise.getDaysInCycle(),
					precise.getDataThreshold());
		}
	}

	/**
	 * Built from the id and timestamp only. Logic is never cast here, so it may be of any type.
	 */
	public static class DontShowCardsAgainCreator implements CardItemCreator {
		@Override
		public CardItem create(CardEntity entity, CardDBLogic logic,
								int cardId) {
			return new DontShowCardsAgainItem(entity.getCardId(),
					entity.getTimestamp());
		}
	}
	
	/**
	 * Registered under DorteTorInstalled. It reads no detail row and ignores logic and cardId.
	 */
	public static class DorteTorCreator implements CardItemCreator {
		@Override
		public CardItem create(CardEntity entity, CardDBLogic logic,
								int cardId) {
			return new DorteTorCardItem(entity.getCardId(),
					entity.getTimestamp());
		}
	}
	
	/**
	 * Adds only the period from the NoConnectivity row to the generic fields.
	 */
	public static class NoConnectivityCreator implements CardItemCreator {
		@Override
		public CardItem create(CardEntity entity, CardDBLogic logic,
								int cardId) {
			NoConnectivityEntity precise = ((NoConnectivityDBLogic) logic)
					.createEntity(cardId);
			return new NoConnectivityCardItem(entity.getCardId(),
					entity.getTimestamp(), precise.getPeriod());
		}
	}
	
	/**
	 * Passes the consumed amount, start, data plan, prediction flag, estimated day and estimated
	 * consumption. This constructor takes consumed before start, while MonthlyDataUsageCreator
	 * passes start first, so take the order from this call when editing.
	 */
	public static class PredictDataPlanUsageCreator implements CardItemCreator {
		@Override
		public CardItem create(CardEntity entity, CardDBLogic logic,
								int cardId) {
			PredictDataPlanUsageEntity precise = ((PredictDataPlanUsageDBLogic) logic).createEntity(cardId);
			return new PredictDataPlanUsageCardItem(entity.getCardId(),
					entity.getTimestamp(),
					 precise.getConsumed(),
					 precise.getStart(),
					 precise.getDataPlan(),
					 precise.getIsGoodPrediction(),
					 precise.getEstimatedDay(),
					 precise.getEstimatedConsumption());
		}
	}

	/**
	 * Adds the survey hash from the Survey row. A null row from createEntity fails at
	 * getSurveyHash.
	 */
	public static class SurveyCreator implements CardItemCreator {
		@Override
		public CardItem create(CardEntity entity, CardDBLogic logic,
				int cardId) {
			SurveyEntity precise = ((SurveyDBLogic) logic).createEntity(cardId);
			return new SurveyItem(entity.getCardId(), entity.getTimestamp(), precise.getSurveyHash());
		}
	}
	
	/**
	 * The last entry put in the constructor. It is built from the id and timestamp without
	 * touching logic or cardId.
	 */
	public static class AutoAppUpdatesCreator implements CardItemCreator {
		@Override
		public CardItem create(CardEntity entity, CardDBLogic logic,
				int cardId) {
			return new AutoAppUpdatesCardItem(entity.getCardId(), entity.getTimestamp());
		}
	}
}
