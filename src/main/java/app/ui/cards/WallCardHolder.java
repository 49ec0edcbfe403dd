/*
 * Base RecyclerView holder that fills a wall card's shared views from a CardItem. The constructor
 * stores resources, fragment manager and inflater and then calls findViews, so subclass overrides
 * of findViews run before the subclass constructor body. bind stores the item and adapter, reads
 * title, description, icon, button text, visibility and action bundle from overridable getters,
 * and skips any view the layout lacks. The more button hands off to CardOptionsClickListener, and
 * the main button either opens card details or starts an intent built from the action bundle.
 */
package app.ui.cards;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.touch.ItemTouchViewHolder;
import app.wall.CardAdapter;
import app.resources.DrawableTextResolver;

import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.wall.report.CardItem;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

import pe.com.claro.qoe.selfcare.R;

public abstract class WallCardHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {
    public CardAdapter listener;
    public View view;
    public Resources resources;
    public FragmentManager fragmentManager;
    public TextView titleView;
    public TextView descriptionView;
    public TextView dateView;
    public ImageView imageView;
    public Button button;
    public Button altButton;
    public ImageButton moreButton;
    public CardItem cardItem;
    public LayoutInflater inflater;

    public WallCardHolder(View view, FragmentManager fragmentManager, LayoutInflater inflater) {
        super(view);
        this.view = view;
        this.resources = view.getContext().getResources();
        this.fragmentManager = fragmentManager;
        this.inflater = inflater;

        // This call comes after the fields are set because overrides such as ContainerCardHolder's
        // need the inflater.
        this.findViews();
    }

    public abstract CharSequence getTitle();

    public abstract CharSequence getDescription();

    public CharSequence getUnderstoodText() {
        return resources.getString(R.string.contextual_understood);
    }

    public final CharSequence formatText(String text) {
        return DrawableTextResolver.resolveResourceReferences(view.getContext(), text);
    }

    public abstract int getIconResId();

    public int getDefaultIconResId() {
        return R.drawable.ic_dashboard_40dp;
    }

    public Boolean isButtonVisible() {
        return false;
    }

    public Boolean isMoreButtonVisible() {
        return true;
    }

    public Bundle getActionBundle() {
        return null;
    }

    public Boolean isDateVisible() {
        return true;
    }

    /**
     * Subclasses that compute text at bind time must do so before calling this, because the
     * getters are read here.
     */
    public void bind(CardItem cardItem, CardAdapter listener) {
        this.cardItem = cardItem;
        this.listener = listener;

        // Only when the diagnostic log value is zero, the root view's content description becomes
        // a JSON string of the card id, numeric type value and timestamp, and the more button gets
        // a fixed description.
        if (MelteMex.sharedInstance().getDiagnosticLogs() == 0) {
            HashMap<String, String> map = new HashMap<>();
            map.put("id", cardItem.getId().toString());
            map.put("type", Integer.toString(cardItem.getType().getValue()));
            map.put("timestamp", Long.toString(cardItem.getTimestamp()));

            JSONObject jsonObject = new JSONObject(map);

            view.setContentDescription(jsonObject.toString());
            if (moreButton != null) {
                moreButton.setContentDescription("CardMoreButton");
            }
        }

        if (titleView != null) {
            CharSequence title = getTitle();
            titleView.setText(title);
        }

        if (descriptionView != null) {
            CharSequence description = getDescription();
            descriptionView.setText(description);
        }

        if (dateView != null) {
            if (!isDateVisible()) {
                dateView.setVisibility(View.GONE);
            } else {
                // Elapsed time is an absolute value and past records its direction, so future
                // timestamps use the same thresholds with the in_ resources. For example, a card
                // from 10 days ago gives 864,000,000 ms and falls in the weeks branch.
                Date date = new Date(this.cardItem.getTimestamp());
                Date now = new Date();
                boolean past = now.getTime() >= date.getTime();
                long elapsed = Math.abs(now.getTime() - date.getTime());
                String dateText;
                // Under one second the card shows the now string. The relative span below uses
                // one-second resolution.
                if (elapsed < 1000L) {
                    dateText = resources.getString(R.string.now);
                } else if (elapsed < 604800000L) {
                    // less than a week
                    dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), 1000L).toString();
                } else if (elapsed < 2592000000L) {
                    // less than 30 days: count in weeks
                    long weeks = elapsed / 604800000L;
                    // Integer division rounds down, so 7 to 29 days give 1 to 4 weeks. For
                    // example, 20 days gives 2.
                    int pluralsResId = past ? R.plurals.num_weeks_ago : R.plurals.in_num_weeks;
                    dateText = String.format(resources.getQuantityString(pluralsResId, (int) weeks), weeks);
                } else if (elapsed >= 15552000000L) {
                    // 180 days or more: capped at six months
                    dateText = resources.getString(past ? R.string.max_months_ago : R.string.in_max_months, 6L);
                } else {
                    // count in 30-day months
                    long months = elapsed / 2592000000L;
                    // Between 30 and 179 days the count rounds down to 1 to 5 months. For example,
                    // 45 days gives 1.
                    int pluralsResId = past ? R.plurals.num_months_ago : R.plurals.in_num_months;
                    dateText = String.format(resources.getQuantityString(pluralsResId, (int) months), months);
                }
                // Every branch, including the DateUtils output, is lowercased after formatting.
                dateView.setText(dateText.toLowerCase());
            }
        }

        if (imageView != null) {
            int iconResId = getIconResId();
            imageView.setImageResource(iconResId);
        }

        // configure button
        if (button != null) {
            // The text defaults to the understood string, but isButtonVisible defaults to false,
            // so the button stays hidden unless a subclass overrides it.
            CharSequence buttonText = getUnderstoodText();
            Boolean buttonVisible = isButtonVisible();
            Bundle actionBundle = getActionBundle();

            bindButton(button, buttonText, buttonVisible, actionBundle);
        }

        if (altButton != null) {
            // Passing no text and false always hides the alternate button.
            bindButton(altButton, null, false, null);
        }


        if (moreButton != null) {
            if (!isMoreButtonVisible()) {
                moreButton.setVisibility(View.GONE);
                moreButton.setOnClickListener(null);
            } else {
                if (this.cardItem == null) {
                    throw new IllegalArgumentException("WallHolder: No Card Item provided to configure the option dialog.");
                }
                // A visible more button needs a fragment manager. A holder built without one, as
                // SimpleCardHolder is, must hide the button through isMoreButtonVisible or lack
                // the view, or bind throws.
                if (this.fragmentManager == null) {
                    throw new IllegalArgumentException("WallHolder: No fragment manager provided to handle the option dialog. (id: " + this.cardItem.getId() + ", type: " + this.cardItem.getType() + ")");
                }
                moreButton.setVisibility(View.VISIBLE);
                moreButton.setOnClickListener(new CardOptionsClickListener(this, this));
            }
        }
    }

    /**
     * Both touch callbacks cast itemView to CardView, so the root layout must be a CardView.
     * Selection and clear swap between two background colors.
     */
    @Override
    public void onItemSelected() {
        ((CardView) itemView).setCardBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.background_app));
    }

    @Override
    public void onItemClear() {
        ((CardView) itemView).setCardBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.background_card));
    }

    /**
     * The button is hidden and unhooked when visible is false or the text is null or empty.
     * Otherwise a click opens card details at the current adapter position, or builds an intent
     * when an action bundle is given.
     */
    public final void bindButton(Button button, CharSequence text, Boolean visible, Bundle actionBundle) {
        if (button == null) {
            return;
        }

        if (!visible || text == null || text.length() == 0) {
            button.setVisibility(View.GONE);
            button.setOnClickListener(null);
        } else {
            button.setVisibility(View.VISIBLE);
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionBundle == null) {
                        listener.showCardDetails(getAdapterPosition());
                    } else {
                        Intent intent = null;
                        // check if contains an activity action first
                        if (actionBundle.containsKey("ch.dorlevan.meltemex.app.bundle_activity")) {
                            String intentActivity = actionBundle.getString("ch.dorlevan.meltemex.app.bundle_activity");
                            try {
                                Class<?> actionClass = getClass().getClassLoader().loadClass(intentActivity);
                                intent = new Intent(button.getContext(), actionClass);
                            } catch (ClassNotFoundException e) {}

                        } else if (actionBundle.containsKey("ch.dorlevan.meltemex.app.bundle_intent")) {
                            String intentAction = actionBundle.getString("ch.dorlevan.meltemex.app.bundle_intent");
                            intent = new Intent(intentAction);
                        }

                        if (intent != null) {
                            // The extras key only decides whether a copy is made: the whole
                            // bundle, action keys included, goes into the intent.
                            if (actionBundle.containsKey("ch.dorlevan.meltemex.app.bundle_extras")) {
                                intent.putExtras(actionBundle);
                            }
                            button.getContext().startActivity(intent);
                        }
                    }
                }
            });
        }
    }

    /**
     * An id missing from the layout leaves its field null, and bind then skips that view.
     */
    public void findViews() {
        titleView = view.findViewById(R.id.card_title);
        descriptionView = view.findViewById(R.id.card_description);
        dateView = view.findViewById(R.id.card_date);
        imageView = view.findViewById(R.id.card_image);
        button = view.findViewById(R.id.card_button);
        altButton = view.findViewById(R.id.card_alt_button);
        moreButton = view.findViewById(R.id.card_more_button);
    }
}
