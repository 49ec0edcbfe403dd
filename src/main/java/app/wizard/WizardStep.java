/*
 * Wizard pages, each with a title string, an illustration and a body text resource; the pager
 * shows them in declaration order.
 */
package app.wizard;

import pe.com.claro.qoe.selfcare.R;

public enum WizardStep {
    STEP_0(R.string.wizard_step_0, R.drawable.ig_wizard_dataplan_360dp, R.string.wizard_text_0),
    STEP_1(R.string.wizard_step_1, R.drawable.ig_wizard_speedtest_360dp, R.string.wizard_text_1),
    STEP_2(R.string.wizard_step_2, R.drawable.ig_wizard_network_360dp, R.string.wizard_text_2),
    STEP_3(R.string.wizard_step_3, R.drawable.ig_wizard_cards_360dp, R.string.wizard_text_3);

    public int textRes;
    public int titleRes;
    public int iconRes;

    /**
     * Arguments come in the order title, icon, text, which differs from the field order.
     */
    WizardStep(final int titleRes, final int iconRes, final int textRes) {
        this.titleRes = titleRes;
        this.iconRes = iconRes;
        this.textRes = textRes;
    }
}
