/*
 * Shows the card-type settings for one CardCategory. onCreateView hides the container, registers
 * this fragment as the wall API's card delegate and asks for the category's card types. The answer
 * arrives in onCardTypesByCategory, which posts work to the handler and builds the rows. Highlight
 * checkboxes go into the favourites list, but only when usage-stats access isn't needed or has
 * been granted. Every card type then gets one checkbox in the cards list, and some get an extra
 * seekbar or a different listener. The listener classes in this package read wallApi and
 * checkboxes back from this fragment.
 */
package ch.dorlevan.meltemex.app.ui.cards;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.wall.highlight.HighlightCategories;
import app.wall.highlight.HighlightType;
import app.resources.DrawableTextResolver;

import ch.dorlevan.meltemex.app.ui.settings.settingWidget.SettingOptionCheckbox;
import ch.dorlevan.meltemex.app.ui.settings.settingWidget.SettingOptionSeekbar;
import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.util.UsageStatsPermissions;
import ch.dorlevan.meltemex.wall.IWall;
import ch.dorlevan.meltemex.wall.IWallCardDelegate;
import ch.dorlevan.meltemex.wall.logic.CardCategory;
import ch.dorlevan.meltemex.wall.report.CardItem;
import ch.dorlevan.meltemex.wall.report.CardTypeItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pe.com.claro.qoe.selfcare.R;

public class ShowCardsFragment extends Fragment implements IWallCardDelegate {
    /**
     * Taken from the shared MelteMex instance when the fragment is constructed;
     * CardSeekbarListener also reaches the settings through this field.
     */
    public final IWall wallApi;
    /**
     * Set by newInstance and read again from the arguments in onCreateView; it is compared by
     * identity with the values of HighlightCategories.categoryMap.
     */
    public CardCategory category;
    public LinearLayout cardsList;
    public LinearLayout favouritesList;
    public TextView favouritesTitle;
    /**
     * Created in onCreateView. onCardTypesByCategory posts through it, so it relies on the view
     * having been created first.
     */
    public Handler handler;
    /**
     * Holds the container passed to onCreateView, not the inflated layout; onCreateView hides it
     * and it becomes visible once a non-empty list of card types arrives.
     */
    public View rootView;
    public LinearLayout extraList;
    /**
     * Holds only the highlight checkboxes, which CardCategoryToggleListener unchecks when one of
     * them is chosen. The list is cleared before each rebuild so rows from an earlier answer are
     * not kept.
     */
    public List<SettingOptionCheckbox> checkboxes = new ArrayList<>();

    /**
     * category is still null after this constructor; create through newInstance, which keeps the
     * category in the arguments, so that onCreateView has it also when the system recreates the
     * fragment through this constructor.
     */
    public ShowCardsFragment() {
        this.wallApi = MelteMex.sharedInstance().getWallAPI();
    }

    /**
     * Sets the field for immediate use and also stores the category under CARD_CATEGORY, the same
     * key onCreateView reads back.
     */
    public static ShowCardsFragment newInstance(CardCategory category) {
        ShowCardsFragment f = new ShowCardsFragment();
        f.category = category;
        Bundle args = new Bundle();
        args.putSerializable("CARD_CATEGORY", category);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCardTypes(List<CardTypeItem> types) {

    }

    @Override
    public void onCardTypesByCategory(final List<CardTypeItem> cardTypes) {

        // isAdded is checked before posting and again inside the runnable, because the fragment
        // can be detached between the callback and the moment the runnable runs.
        if(isAdded()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) {
                        return;
                    }
                    Context context = rootView.getContext();
                    // The highlight section is built when usage-stats access is not required, or
                    // when it is both available and granted. Otherwise the section is skipped, but
                    // the card rows below are still built.
                    if (!UsageStatsPermissions.isUsageStatsSettingRequired(context)
                            || (UsageStatsPermissions.isUsageStatsSettingAvailable(context)
                            && UsageStatsPermissions.isUsageStatsSettingGranted(context))) {
                        checkboxes.clear();
                        favouritesList.removeAllViews();
                        // Setup Highlight Section
                        List<HighlightType> highlightCategories = new ArrayList<>();
                        // Collects every highlight type whose mapped category is this fragment's
                        // category; for example, if two types map to it, both are visited.
                        for (Map.Entry<HighlightType, CardCategory> entry
                                : HighlightCategories.categoryMap.entrySet()) {
                            if (entry.getValue() == category) {
                                highlightCategories.add(entry.getKey());
                            }
                        }
                        if (!highlightCategories.isEmpty()) {
                            for (HighlightType highlightCategory : highlightCategories) {
                                // only the highlight type with ordinal 3 has a settings title
                                int stringId = highlightCategory.ordinal() == 3 ? R.string.data_consumed : -1;
                                SettingOptionCheckbox highlightCheckbox = null;
                                if (stringId != -1) {
                                    highlightCheckbox = new SettingOptionCheckbox(getContext());
                                    highlightCheckbox
                                            .setSettingTitle(getString(stringId));
                                    CardCategoryToggleListener highlightToggleListener =
                                            new CardCategoryToggleListener(ShowCardsFragment.this,
                                                    highlightCategory);
                                    highlightCheckbox.checkListener = highlightToggleListener;
                                    // The initial state is read from SettingsStore through the
                                    // listener, so the box reflects the highlight type already
                                    // stored.
                                    highlightCheckbox.checkBox.setChecked(highlightToggleListener.isChecked());
                                    checkboxes.add(highlightCheckbox);
                                }
                                if (highlightCheckbox != null) {
                                    favouritesList.addView(highlightCheckbox);
                                }
                            }
                            favouritesTitle.setVisibility(View.VISIBLE);
                            favouritesList.setVisibility(View.VISIBLE);
                        }
                    }

                    // With an empty list the container stays as onCreateView left it, hidden, and
                    // the cards list is not rebuilt.
                    if (cardTypes.size() > 0) {
                        rootView.setVisibility(View.VISIBLE);
                        // Earlier rows are removed so that a repeated answer does not add them a
                        // second time.
                        cardsList.removeAllViews();
                        for (CardTypeItem cardType : cardTypes) {
                            SettingOptionCheckbox checkbox = new SettingOptionCheckbox(getContext());
                            String description = DrawableTextResolver
                                    .getStringOrDefault(getContext(), cardType.getDescription());
                            checkbox.setSettingTitle(description);
                            CardTypeToggleListener ctToggleListener = new CardTypeToggleListener(ShowCardsFragment.this, cardType);
                            checkbox.checkListener = ctToggleListener;
                            // The checkbox starts from the item's enabled flag.
                            checkbox.checkBox.setChecked(ctToggleListener.isChecked());
                            // card types are told apart by their position in the CardType enum
                            switch (cardType.getCardType().ordinal()){
                                case 24:
                                    // Adds a seekbar under the checkbox for the no-connectivity
                                    // check time. CardSeekbarListener treats the value it receives
                                    // as minutes and stores it as milliseconds.
                                    SettingOptionSeekbar bar = new SettingOptionSeekbar(getContext(), true);
                                    bar.setSettingTitle(getString(R.string.no_connectivity_setting_slider));
                                    // The doubled percent sign leaves a literal %d in the result,
                                    // followed by the localized minutes word, so the bar can
                                    // insert its number later.
                                    bar.setSettingSeekBarFormat(String.format("%%d %s", getString(R.string.minutes)));
                                    bar.minValue = 5;
                                    bar.stepValue = 5;
                                    bar.seekBar.setMax(23);
                                    bar.setValueListener(new CardSeekbarListener(ShowCardsFragment.this));
                                    checkbox.addSecondRow(bar);
                                    break;
                                case 25:
                                    if(extraList != null) {
                                        extraList.setVisibility(View.VISIBLE);
                                    }
                                    // This replaces the CardTypeToggleListener set above and
                                    // re-reads the checked state; extraList is shown only when it
                                    // has been set.
                                    SpecialCardToggleListener specialToggleListener = new SpecialCardToggleListener(ShowCardsFragment.this, cardType);
                                    checkbox.checkListener = specialToggleListener;
                                    checkbox.checkBox.setChecked(specialToggleListener.isChecked());
                                    break;
                                default:
                                    break;
                            }
                            // Each card type gets its row added here, whatever its ordinal.
                            cardsList.addView(checkbox);
                        }
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(
                R.layout.settings_show_cards_fragment,
                container,
                false);

        handler = new Handler();

        rootView = container;
        // Hiding the container, rather than just this view, keeps the whole section out of sight
        // until a non-empty answer arrives.
        container.setVisibility(View.GONE);

        cardsList = (LinearLayout)view.findViewById(R.id.list_view_cards);

        favouritesList = (LinearLayout)view.findViewById(R.id.list_view_favourites);
        favouritesList.setVisibility(View.GONE);
        favouritesTitle = (TextView) view.findViewById(R.id.favourites);
        favouritesTitle.setVisibility(View.GONE);

        // The delegate is set before the request, and the request also receives this fragment, so
        // the answer reaches onCardTypesByCategory.
        this.wallApi.setCardDelegate(this);
        category = (CardCategory) getArguments().getSerializable("CARD_CATEGORY");
        wallApi.requestCardTypesByCategory(category, this);
        return view;
    }

    /**
     * Only the per-category card-type list is used; this and the other delegate callbacks below do
     * nothing.
     */
    @Override
    public void onCard(CardItem card) {

    }

    @Override
    public void onCards(List<CardItem> cards) {

    }

    @Override
    public void onNewCardItem(int cardId) {

    }

    @Override
    public void onEraseCard(int cardId) {

    }

    @Override
    public void onAllCardsDisabledStatus(boolean disabledAll) {

    }

    @Override
    public void onRemovedCard(int cardId, boolean removed) {

    }

    @Override
    public void onRestoredCard(int cardId, boolean restored) {

    }
}
