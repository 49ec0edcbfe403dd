/*
 * Keeps one highlight setting in step with a checkbox that ShowCardsFragment builds. Checking the
 * box stores this listener's highlight type in the shared SettingsStore and unchecks the
 * fragment's other checkboxes. Unchecking it stores HighlightType.None. isChecked reports whether
 * the stored type equals this one, so the single stored value decides which highlight box looks
 * selected.
 */
package ch.dorlevan.meltemex.app.ui.cards;

import app.monitor.SettingsStore;
import app.wall.highlight.HighlightType;

import ch.dorlevan.meltemex.app.ui.settings.settingWidget.SettingOptionCheckbox;

public class CardCategoryToggleListener implements SettingOptionCheckbox.CheckStateListener {
    public final HighlightType category;
    public final ShowCardsFragment fragment;

    public CardCategoryToggleListener(ShowCardsFragment fragment, HighlightType category) {
        this.fragment = fragment;
        this.category = category;
    }

    @Override
    public void onCheckChanged(boolean isChecked) {
        if (isChecked) {
            // fragment.checkboxes holds only the highlight checkboxes, so each of them is cleared
            // before the new type is stored, leaving just the chosen type selected.
            for (SettingOptionCheckbox checkbox : fragment.checkboxes)
                checkbox.setCheckedState(false);
            // SettingsStore is initialised before each use of Holder.INSTANCE.
            SettingsStore.get(fragment.getContext());
            SettingsStore.Holder.INSTANCE.setHighlightType(category.value);
        } else {
            SettingsStore.get(fragment.getContext());
            SettingsStore.Holder.INSTANCE.setHighlightType(HighlightType.None.value);
        }
    }

    @Override
    public boolean isChecked() {
        // The comparison uses the type's int value, so a stored None value leaves every highlight
        // checkbox unchecked.
        int desiredType = category.value;
        SettingsStore.get(fragment.getContext());
        int current = SettingsStore.Holder.INSTANCE.getHighlightType();
        return desiredType == current;
    }

}
