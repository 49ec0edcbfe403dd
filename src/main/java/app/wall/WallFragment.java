/*
 * Shows the wall of cards in a RecyclerView and acts as the delegate for callbacks from the wall
 * API. Each callback that changes the list posts a runnable to handler and changes
 * cardAdapter.cards under the adapter's lock. An optional highlight item always sits at index 0
 * and is tracked by adapter.hasHighlight. onResume registers this fragment as the delegate and
 * requests the cards. onCards then fills the list, and updateWallVisibility switches between the
 * list and an empty-wall wallpaper. pendingUndo and pendingCards hold swiped cards until the undo
 * listener uses them or the snackbar callback clears them. Two broadcast receivers handle survey
 * results and usage-stats events.
 */
package app.wall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.monitor.SettingsStore;
import app.analytics.CommonUtils;
import app.resources.DrawableTextResolver;
import app.ui.touch.DefaultItemTouchCallback;
import app.wall.highlight.HighlightType;

import ch.dorlevan.meltemex.app.ui.settings.SettingsActivity;
import ch.dorlevan.meltemex.app.wall.highlights.HighlightBase;
import ch.dorlevan.meltemex.app.wall.highlights.HighlightItem;
import ch.dorlevan.meltemex.app.wall.highlights.appusageaccess.UsageStatsAccessView;
import ch.dorlevan.meltemex.app.wall.highlights.dataconsumed.DataConsumedView;
import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.ui.SurveyCollectorActivity;
import ch.dorlevan.meltemex.lib.util.UsageStatsPermissions;
import ch.dorlevan.meltemex.wall.IWall;
import ch.dorlevan.meltemex.wall.IWallCardDelegate;
import ch.dorlevan.meltemex.wall.logic.CardType;
import ch.dorlevan.meltemex.wall.report.CardItem;
import ch.dorlevan.meltemex.wall.report.CardTypeItem;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;
import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;


import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import pe.com.claro.qoe.selfcare.R;

public class WallFragment extends Fragment implements IWallCardDelegate, CardSource, SwipeRefreshLayout.OnRefreshListener
{
	/**
	 * Runs when the slide-out animation finishes: it removes the card from the adapter and updates
	 * the wallpaper. Despite its name, position is given a card id in both places this file
	 * creates the listener, and it is passed on to dismissCardById.
	 */
	public class CardAnimationEndListener implements Animation.AnimationListener
	{
		public int position;

		public CardAnimationEndListener(int position)
		{
			this.position = position;
		}

		@Override
		public void onAnimationEnd(Animation animation)
		{
			cardAdapter.dismissCardById(position);
			updateWallVisibility();
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}

		@Override
		public void onAnimationStart(Animation animation)
		{
		}
	}

	/**
	 * Holds the undo information for one pending card. cardType says which type's preferences to
	 * restore. enabled is filled in later from onCardTypes. resolved stays false until that has
	 * happened, and UndoClickListener skips the restore while it is false.
	 */
	public class CardState
	{
		public CardState(CardType cardType, boolean enabled, boolean wasEnabled)
		{
			this.cardType = cardType;
			this.enabled = enabled;
			this.wasEnabled = wasEnabled;

			resolved = false;
		}

		public CardType cardType;

		public boolean enabled;
		public boolean wasEnabled;
		public boolean resolved;
	}

	/**
	 * A fresh instance is created in each onActivityCreated. After that it is only written by the
	 * scroll listener, which sets it true while the list is moving and false when the list is
	 * idle.
	 */
	public static AtomicBoolean isUsageStatsAccessGranted;

	public View wallpaperView;
	public RecyclerView recyclerView;
	// Cards are read/modified under the adapter's lock,
	// also from threads other than the UI thread.
	public CardAdapter cardAdapter;
	public SwipeRefreshLayout swipeRefreshLayout;
	public Toolbar toolbar;
	public ProgressBar loadingPanel;

	/**
	 * While true, onCardTypes fills in the entries of pendingCards, and UndoClickListener restores
	 * preferences from them.
	 */
	public boolean pendingUndo;
	/**
	 * Keyed by the swiped CardItem, so lookups rely on CardItem equality. The map is emptied by
	 * clearUndoState.
	 */
	public final HashMap<CardItem, CardState> pendingCards = new HashMap<>();

	// On this handler we will post runnables that will manipulate the "cards" list
	// this is necessary in order to always place accesses on the same thread.
	public Handler handler;
	public SurveyResultReceiver surveyReceiver;
	public UsageStatsReceiver usageStatsReceiver;

	public IWall wall;

	/**
	 * Called both by the undo click and by snackbar dismissal, so whichever happens first ends the
	 * pending undo.
	 */
	public void clearUndoState()
	{
		pendingUndo = false;
		pendingCards.clear();
	}

	/**
	 * Reads the stored highlight type, builds the matching highlight view, and then puts it in,
	 * replaces it or removes it at index 0 of the adapter list. The settings object comes from
	 * SettingsStore.Holder.INSTANCE after SettingsStore.get has been called, and that order is
	 * kept in both places that read it here.
	 */
	public final void updateHighlight()
	{
		SettingsStore.get(getContext());
		SettingsStore settings = SettingsStore.Holder.INSTANCE;
		HighlightType highlightType = HighlightType.fromValue(settings.getHighlightType());

		HighlightBase highlightView = null;

		Context ctx = getContext();
		switch (highlightType)
		{
			case DataConsumed:
				highlightView = new DataConsumedView(ctx, null);
				break;
            case AppUsageAccessWarning:
                highlightView = new UsageStatsAccessView(ctx, null);
                break;
			case None:
				// No highlight to activate
				break;
			// Also writes the type back to the settings, so later calls read DataConsumed directly
			// instead of the unknown value.
			default:
				// Any other type falls back to the data consumed highlight
				SettingsStore.get(ctx);
				settings.setHighlightType(3); // HighlightType.DataConsumed
				highlightView = new DataConsumedView(ctx, null);
				break;
		}

		if (highlightView != null)
		{
			HighlightItem item = new HighlightItem(highlightView);
			CardAdapter adapter = cardAdapter;
			// If there is already a highlight it is replaced, not stacked on top, which keeps at
			// most one highlight and always at index 0, where onCards and onCard expect it.
			synchronized (adapter.lock)
			{
				// The highlight is always the first item
				if (adapter.hasHighlight)
				{
					adapter.cards.remove(0);
				}
				adapter.cards.add(0, item);
				adapter.hasHighlight = true;
				adapter.notifyDataSetChanged();
			}
		}
		else
		{
			CardAdapter adapter = cardAdapter;
			// Removes the highlight only if one is present, so with type None and no highlight
			// shown the list is left alone.
			synchronized (adapter.lock)
			{
				if (adapter.hasHighlight)
				{
					adapter.cards.remove(0);
					adapter.hasHighlight = false;
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Chooses between the card list and the wallpaper based on the adapter's item count. When the
	 * count is zero it also asks the wall whether all card types are disabled; the answer comes
	 * back through onAllCardsDisabledStatus, which sets the wallpaper text. When the wall is empty
	 * the toolbar's scroll flags are cleared so it cannot scroll away, and the app bar is
	 * expanded.
	 */
	public final void updateWallVisibility()
	{
		final int numCards = cardAdapter.getItemCount();
		boolean wallEmpty = (numCards == 0);

		if (wallEmpty && wall != null)
		{
			// Wall is empty -> check why
			wall.requestAllCardsDisabledStatus(this);
		}

		wallpaperView.setVisibility(wallEmpty ? View.VISIBLE : View.GONE);
		swipeRefreshLayout.setVisibility(wallEmpty ? View.GONE : View.VISIBLE);

		AppBarLayout.LayoutParams toolbarParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();

		// With cards shown, the toolbar scrolls off with the list and comes back as soon as the
		// user scrolls up.
		int flag = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS;

		toolbarParams.setScrollFlags(wallEmpty ? 0 : flag);
		toolbar.setLayoutParams(toolbarParams);

		// If the wallpaper is shown, expand the toolbar
		if (wallEmpty)
		{
			// The cast needs the toolbar's direct parent to be an AppBarLayout.
			AppBarLayout layout = (AppBarLayout) toolbar.getParent();
			layout.setExpanded(true);
		}
	}

	/**
	 * Slides the card's view out to the right over 500 ms when its view holder is on screen, and
	 * the end listener then dismisses the card by id. If the card has no bound view, it is
	 * dismissed at once without an animation.
	 */
	public final void animateCardRemoval(final CardItem item)
	{
		// We want to animate the removal of the card here!
		final int id = item.getId();
		int viewPos = cardAdapter.findCardPosition(id);
		RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(viewPos);

		if (viewHolder != null && viewHolder.itemView != null)
		{
			// We can animate now
			Context ctx = recyclerView.getContext();

			Animation animation = AnimationUtils.loadAnimation(ctx, android.R.anim.slide_out_right);
			animation.setDuration(500);

			// fillAfter keeps the view in its slid-out position until the end listener takes the
			// card out of the adapter, so it does not snap back first.
			animation.setFillAfter(true);
			animation.setAnimationListener(new CardAnimationEndListener(id));

			viewHolder.itemView.startAnimation(animation);
		}
		else
		{
			// We can't animate, just remove the card!
			cardAdapter.dismissCardById(id);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The handler is bound to the looper of the thread running onActivityCreated, so every
		// runnable posted to it runs on that thread.
		handler = new Handler();

		isUsageStatsAccessGranted = new AtomicBoolean(false);

		View v = getView();
		// Without a view the method returns before the adapter is created. The delegate callbacks
		// check cardAdapter for null for this reason.
		if (null == v) return;

		// adapter
		cardAdapter = new CardAdapter(this, getFragmentManager());

		// set up the RecyclerView
		recyclerView = v.findViewById(R.id.wall_recyclerView);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext(), RecyclerView.VERTICAL, false));
		recyclerView.setAdapter(cardAdapter);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			@Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Set while the list is not idle (being scrolled)
                WallFragment.isUsageStatsAccessGranted.set(newState != RecyclerView.SCROLL_STATE_IDLE);
            }
		});

		// item touch helper (for swipe)
		DefaultItemTouchCallback callback = new DefaultItemTouchCallback(cardAdapter);
		ItemTouchHelper touchHelper = new ItemTouchHelper(callback);

		// attach the touch helper to the RecyclerView
		touchHelper.attachToRecyclerView(recyclerView);

		swipeRefreshLayout = v.findViewById(R.id.swipe_refresh_layout);
		swipeRefreshLayout.setOnRefreshListener(this);

		// Looked up from the root view because the toolbar is outside this fragment's own layout.
		toolbar = v.getRootView().findViewById(R.id.Toolbar);
		loadingPanel = v.findViewById(R.id.loadingPanel);
		wallpaperView = v.findViewById(R.id.wallpaper);

		// Wallpaper elements
		TextView configure = v.findViewById(R.id.configure_settings);
		configure.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(WallFragment.this.getActivity(), SettingsActivity.class);
				startActivity(i);
			}
		});

		// The survey receiver takes only this app's broadcasts on every release (below API 33 through a
		// signature permission), the usage receiver from API 33. They are unregistered in onDestroy.
		IntentFilter filter = new IntentFilter();
		// Both survey actions go to one receiver, which tells success from failure by the action
		// and the surveyError extra.
		filter.addAction("ch.dorlevan.meltemex.app.SURVEY_SUCCESS");
		filter.addAction("ch.dorlevan.meltemex.app.SURVEY_FAILED");
		surveyReceiver = new SurveyResultReceiver();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			getContext().registerReceiver(surveyReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			getContext().registerReceiver(surveyReceiver, filter, getContext().getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);

		IntentFilter filterUsage = new IntentFilter();
		filterUsage.addAction("NxService.MELTEMEX_USAGE_STATS");
		usageStatsReceiver = new UsageStatsReceiver();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			getContext().registerReceiver(usageStatsReceiver, filterUsage, Context.RECEIVER_NOT_EXPORTED);
		else
			getContext().registerReceiver(usageStatsReceiver, filterUsage);
	}

	/**
	 * May be called from any thread, so the wallpaper texts are changed in a runnable on the
	 * handler. isAdded is checked again inside the runnable because the fragment may have been
	 * detached after the post. When disabled is true the disabled title, text and image are shown
	 * and the event is logged; otherwise the ordinary empty-wall content is shown.
	 */
	@Override
	public void onAllCardsDisabledStatus(final boolean disabled)
	{
		if (isAdded())
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (!isAdded()) return;
					TextView title = wallpaperView.findViewById(R.id.wallpaper_title);
					TextView message = wallpaperView.findViewById(R.id.wallpaper_description);
					ImageView character = wallpaperView.findViewById(R.id.wallpaper_character);

					if (disabled)
					{
						title.setText(getResources().getString(R.string.wallpaper_disabled_title));
						String html = getResources().getString(R.string.wallpaper_disabled_description_html);
						message.setText(DrawableTextResolver.resolveResourceReferences(getContext(), html));
						character.setImageResource(R.drawable.ig_wall_empty_disabled_360dp);

						CommonUtils.trackEvent("Cards", "All card types disabled");
					}
					else
					{
						title.setText(getResources().getString(R.string.wallpaper_empty_title));
						String html = getResources().getString(R.string.wallpaper_empty_description_html);
						message.setText(DrawableTextResolver.resolveResourceReferences(getContext(), html));
						character.setImageResource(R.drawable.ig_wall_empty_360dp);
					}
				}
			});
		}
	}

	// IWallCardDelegate interface
	@Override
	public void onCard(final CardItem card)
	{
		// Add the card on the handler's thread, below the highlight (if any)
		if (isAdded() && cardAdapter != null)
		{
			// If the list already contains an equal card, it is not added again. Otherwise it goes
			// at index 1 when a highlight occupies index 0, e.g. [H, A] becomes [H, new, A].
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					CardAdapter adapter = cardAdapter;
					synchronized (adapter.lock)
					{
						if (!adapter.cards.contains(card))
						{
							int position = adapter.hasHighlight ? 1 : 0;
							adapter.cards.add(position, card);
							adapter.notifyDataSetChanged();
						}
					}
					updateWallVisibility();
				}
			});

			// Logged as soon as the callback arrives, even if the posted runnable later finds a
			// duplicate and adds nothing.
			CommonUtils.trackEventWithLabel("Cards", "Created", card.getType().toString());
		}
	}

	/**
	 * Runs on the calling thread, not through the handler. For each unresolved pending card it
	 * takes the first reported card type item with the same type, copies its enabled flag and
	 * marks the state resolved. Types missing from the list stay unresolved, and an empty list
	 * resolves nothing.
	 */
	@Override
	public void onCardTypes(List<CardTypeItem> cardTypes)
	{
		if (pendingUndo)
		{
			for (CardItem item : pendingCards.keySet())
			{
				CardState state = pendingCards.get(item);

				if (state.resolved) continue;

				CardType t = state.cardType;

				CardTypeItem resultItem = null;
				for (CardTypeItem existing : cardTypes)
				{
					if (existing.getCardType() == t)
					{
						resultItem = existing;
						break;
					}
				}

				if (resultItem != null)
				{
					state.enabled = resultItem.getEnabled();
					state.resolved = true;
				}
			}
		}
	}

	@Override
	public void onCardTypesByCategory(List<CardTypeItem> cardTypes) {

	}

	/**
	 * Replaces the whole list with the given cards, keeping an existing highlight at index 0. For
	 * example, [H, A, B] with new cards [C] becomes [H, C]. A null or empty list leaves the shown
	 * cards as they are, but the loading panel is still hidden and the visibility is still
	 * updated.
	 */
	@Override
	public void onCards(final List<CardItem> cards)
	{
		if (isAdded())
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Replace all cards, keeping the highlight (if any) on top
					if (cardAdapter != null && cards != null && cards.size() > 0)
                    {
						CardAdapter adapter = cardAdapter;
						synchronized (adapter.lock)
						{
							HighlightItem highlight = null;
							if (adapter.hasHighlight)
							{
								// The cast relies on hasHighlight being true only when index 0
								// holds a HighlightItem, which updateHighlight keeps.
								highlight = (HighlightItem) adapter.cards.get(0);
							}
							adapter.cards.clear();
							if (highlight != null)
							{
								adapter.cards.add(0, highlight);
							}
							adapter.cards.addAll(cards);
							adapter.notifyDataSetChanged();
						}
                    }

					// The item count may include the highlight, so this event fires only when
					// nothing at all is shown.
					if (cardAdapter != null && cardAdapter.getItemCount() == 0)
					{
						CommonUtils.trackEvent("Cards", "Wall empty");
					}

					loadingPanel.setVisibility(View.GONE);

					updateWallVisibility();
				}
			});
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
	    // Turns on options-menu callbacks for this fragment before its layout is inflated.
	    setHasOptionsMenu(true);
        return inflater.inflate(R.layout.wall_fragment, container, false);
	}

	/**
	 * Unregisters the two receivers that onActivityCreated registered on the same context.
	 */
	@Override
	public void onDestroy()
	{
		// Unregister the receivers
		getContext().unregisterReceiver(surveyReceiver);
		getContext().unregisterReceiver(usageStatsReceiver);

		super.onDestroy();
	}

	/**
	 * Unlike the other callbacks, this does not check isAdded; it only requires the adapter to
	 * exist, and it removes the card by id on the handler.
	 */
	@Override
	public void onEraseCard(final int cardId)
	{
		if (cardAdapter == null) return;

		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				cardAdapter.removeCardById(cardId);
				updateWallVisibility();
			}
		});
	}

	/**
	 * Only asks the wall for the card; the card itself comes back later through onCard. wall is
	 * set in onResume.
	 */
	@Override
	public void onNewCardItem(final int cardId)
	{
		if (isAdded() && cardAdapter != null)
        {
			wall.requestCard(cardId, this);
        }
	}

	@Override
	public void onRemovedCard(final int cardId, final boolean animate)
	{
		// Remove the card from the list on the handler's thread,
		// animating it out if its view is available.
		if (!isAdded() || cardAdapter == null) return;

		// When animate is false, the method does nothing, and the card stays in the list.
		if (animate)
        {
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Looks up the card's view on the handler thread, so the position reflects the
					// list after any earlier posted changes.
					int viewPos = cardAdapter.findCardPosition(cardId);
					RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(viewPos);

					if ((viewHolder != null) && (viewHolder.itemView != null))
					{
						// We can animate now
						Context ctx = recyclerView.getContext();

						Animation animation = AnimationUtils.loadAnimation(ctx, android.R.anim.slide_out_right);
						animation.setDuration(500);

						animation.setFillAfter(true);
						animation.setAnimationListener(new CardAnimationEndListener(cardId));

						viewHolder.itemView.startAnimation(animation);
					}
					else
					{
						// We can't animate, just remove the card!
						cardAdapter.removeCardById(cardId);
						updateWallVisibility();
					}
				}
			});
        }
	}

	/**
	 * Rebuilds the highlight, gets the wall API and registers this fragment as its delegate before
	 * asking for cards, so the replies reach onCards. The loading panel stays visible until
	 * onCards hides it, and the disabled-status request sets the wallpaper texts in case the wall
	 * turns out empty.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		updateHighlight();

		wall = MelteMex.sharedInstance().getWallAPI();
		if (wall != null)
		{
			wall.setCardDelegate(this);
		    wall.requestCards(this);

			wallpaperView.setVisibility(View.GONE);
			loadingPanel.setVisibility(View.VISIBLE);
		}

		if (wall != null)
		{
			wall.requestAllCardsDisabledStatus(this);
		}
	}

	/**
	 * Pull to refresh asks the wall for the full list again; onCards replaces the shown cards.
	 */
	@Override
	public void onRefresh()
	{
		// The refresh spinner is stopped right away rather than when the new cards arrive.
		if (wall != null)
		{
			wall.requestCards(this);
		}
		swipeRefreshLayout.setRefreshing(false);
	}

	@Override
	public void onRestoredCard(final int cardId, final boolean animate)
	{
	}

	/**
	 * Handles the usage-stats broadcast. It acts only when PACKAGE_NAME names this app and usage
	 * access is not granted. In that case it stores the warning highlight type in the settings and
	 * rebuilds the highlight, which puts the warning view at index 0.
	 */
	public class UsageStatsReceiver extends BroadcastReceiver {

        public UsageStatsReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent == null || !"NxService.MELTEMEX_USAGE_STATS".equals(intent.getAction())) {
                return;
            }

            Bundle extras = intent.getExtras();

            if (extras != null)
            {
                String packageName = extras.getString("PACKAGE_NAME");

                if (packageName != null && packageName.equals(context.getPackageName()))
                {
                    if (!UsageStatsPermissions.isUsageStatsSettingGranted(context))
                    {
                        // Usage access not granted: show the warning highlight
                        SettingsStore.get(getContext());
                        SettingsStore settings = SettingsStore.Holder.INSTANCE;
                        settings.setHighlightType(2); // HighlightType.AppUsageAccessWarning
                        updateHighlight();
                    }
                }
            }
        }
    }

	/**
	 * Handles survey results. On success, after 500 ms it opens the details of the card whose id
	 * came in the intent. On failure it shows a snackbar chosen by the error code. Intents whose
	 * package is not this app are ignored.
	 */
	public class SurveyResultReceiver extends BroadcastReceiver
	{
		/**
		 * Runs on the Timer's own thread, so it does no UI work itself and only posts
		 * SurveyRetryRunnable to the fragment's handler.
		 */
		private class SurveyRetryTimerTask extends TimerTask
		{
			private final SurveyResultReceiver receiver;
			private final int cardId;

			SurveyRetryTimerTask(SurveyResultReceiver receiver, int cardId)
			{
				this.receiver = receiver;
				this.cardId = cardId;
			}

			@Override
			public void run()
			{
				handler.post(new SurveyRetryRunnable(this));
			}

			private class SurveyRetryRunnable implements Runnable
			{
				final SurveyRetryTimerTask task;

				public SurveyRetryRunnable(SurveyRetryTimerTask surveyRetryTimerTask)
				{
					this.task = surveyRetryTimerTask;
				}

				@Override
				public void run()
				{
					SurveyRetryTimerTask outerTask = task;
					// Looks up the card's position by id when the runnable runs, so the result
					// reflects the list as it is then, not when the broadcast arrived.
					cardAdapter.showCardDetails(cardAdapter.findCardPosition(outerTask.cardId));
				}
			}
		}

		public SurveyResultReceiver()
		{
		}

		@Override
		public void onReceive(final Context context, Intent intent)
		{
			// Check that package matches
			if (intent != null && context.getPackageName().equals(intent.getPackage()))
			{
				String action = intent.getAction();
				// cardId is -1 when the extra is missing.
				final int cardId = intent.getIntExtra("cardId", -1);

				if (action.equals("ch.dorlevan.meltemex.app.SURVEY_SUCCESS"))
				{
					// Show the card details after a short delay, on the handler's thread
					new Timer().schedule(new SurveyRetryTimerTask(this, cardId), 500);
				}
				else if (intent.hasExtra("surveyError"))
				{
					SMError error = (SMError)intent.getSerializableExtra("surveyError");
					final String surveyHash = intent.getStringExtra("surveyHash");

					View view = WallFragment.this.getView();
					if (view == null) return;

					// Codes 2, 10 and 4 get a snackbar with a retry action. Codes 1, 3, 6 and 9
					// get the plain survey error. Any other code gets the other-error message.
					switch (error.getErrorCode())
					{
						case 2:
						case 10:
						case 4:
							// Show offline snackbar
							Snackbar snackbar = Snackbar.make(view, R.string.survey_connection_error, Snackbar.LENGTH_LONG);

							// Apply accent color to the action button:
							int accentColor = ContextCompat.getColor(context, R.color.wall_undo);
							((SnackbarContentLayout) ((ViewGroup) snackbar.getView()).getChildAt(0)).getActionView().setTextColor(accentColor);

							snackbar.setAction(R.string.survey_connection_error_button, new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									// The retry reopens the survey collector with the same card id
									// and survey hash taken from the failed intent.
									Intent i = new Intent(v.getContext(), SurveyCollectorActivity.class);
									i.putExtra("cardId", cardId);
									i.putExtra("surveyHash", surveyHash);
									v.getContext().startActivity(i);
								}
							});
							snackbar.show();

							break;

						case 1:
						case 3:
						case 6:
						case 9:
							Snackbar.make(view, R.string.survey_error, Snackbar.LENGTH_LONG).show();

							break;

						default:
							Snackbar.make(view, R.string.survey_other_error, Snackbar.LENGTH_LONG).show();
							break;
					}
				}
			}
		}
	}
}
