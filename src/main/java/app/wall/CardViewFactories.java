/*
 * Keeps a table from card type to the factory that builds that card's view holder. Each factory
 * implements CardViewFactory, whose createView gets the parent view group, an inflater and a
 * fragment manager and returns a WallCardHolder. The constructor fills the table once with
 * nineteen entries, one per card type listed there. A card type with no entry gets null from a
 * lookup in factories, so callers must handle a missing factory.
 */
package app.wall;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import app.ui.cards.AutoUpdateAppsCard;
import app.ui.cards.AppSettingsCard;
import app.ui.cards.BatteryDrainageCard;
import app.ui.cards.DataLimitAlertCard;
import app.ui.cards.DataPlanInfoCard;
import app.ui.cards.DataThresholdCard;
import app.ui.cards.DataUsageAssistantCard;
import app.ui.cards.DontShowAgainCard;
import app.ui.cards.High2GUsageCard;
import app.ui.cards.High4GUsageCard;
import app.ui.cards.LowStorageCard;
import app.ui.cards.MonthlyDataUsageCard;
import app.ui.cards.NoConnectivityCard;
import app.ui.cards.PredictDataPlanCard;
import app.ui.cards.RemoveUnwantedCardsCard;
import app.ui.cards.RunSpeedTestCard;
import app.ui.cards.SurveyCard;
import app.ui.cards.TaskKillersCard;
import app.ui.cards.WallCardHolder;
import app.ui.cards.WeeklyDataUsageCardHolder;

import ch.dorlevan.meltemex.wall.logic.CardType;

import java.util.HashMap;

public class CardViewFactories
{
	/**
	 * One implementation per card type; createView is handed the parent group, the inflater and
	 * the fragment manager, and must return the holder for that card's layout.
	 */
	public interface CardViewFactory
	{
		WallCardHolder createView(ViewGroup parent, LayoutInflater inflater, FragmentManager fm);
	}

	/**
	 * Keyed by CardType, so each type has at most one factory; a second put for the same type
	 * would replace the first. The map is public and mutable, so entries can be changed after
	 * construction.
	 */
	public HashMap<CardType, CardViewFactory> factories;

	/**
	 * Registers each factory under its card type. AllCardsDisabled maps to AppSettingsCard and
	 * DorteTorInstalled to TaskKillersCard, so the card type name does not always match the card
	 * class. Adding a card type means adding a put here, or it will have no view.
	 */
	public CardViewFactories()
	{
		factories = new HashMap<>();
		factories.put(CardType.SuggestSpeedTest, new RunSpeedTestCard.Factory());
		factories.put(CardType.ConfigureDataPlan, new DataUsageAssistantCard.DataUsageAssistantCardFactory());
		factories.put(CardType.WeeklyDataUsage, new WeeklyDataUsageCardHolder.Factory());
		factories.put(CardType.MonthlyDataUsage, new MonthlyDataUsageCard.Factory());
		factories.put(CardType.High2GUsage, new High2GUsageCard.High2GUsageCardFactory());
		factories.put(CardType.High4GUsage, new High4GUsageCard.Factory());
		factories.put(CardType.DataPlanAlert, new DataLimitAlertCard.DataLimitAlertCardFactory());
		factories.put(CardType.LowStorage, new LowStorageCard.Factory());
		factories.put(CardType.RemoveUnwantedCards, new RemoveUnwantedCardsCard.Factory());
		factories.put(CardType.DataPlanInformation, new DataPlanInfoCard.DataPlanInfoCardFactory());
		factories.put(CardType.AllCardsDisabled, new AppSettingsCard.AppSettingsCardFactory());
		factories.put(CardType.BatteryDrainage, new BatteryDrainageCard.BatteryDrainageCardFactory());
		factories.put(CardType.DataPlanThreshold, new DataThresholdCard.DataThresholdCardFactory());
		factories.put(CardType.DontShowCardsAgain, new DontShowAgainCard.DontShowAgainCardFactory());
		factories.put(CardType.DorteTorInstalled, new TaskKillersCard.Factory());
		factories.put(CardType.NoConnectivity, new NoConnectivityCard.Factory());
		factories.put(CardType.PredictDataPlanUsage, new PredictDataPlanCard.Factory());
		factories.put(CardType.Survey, new SurveyCard.Factory());
		factories.put(CardType.AutoAppUpdates, new AutoUpdateAppsCard.AutoUpdateAppsCardFactory());
	}
}
