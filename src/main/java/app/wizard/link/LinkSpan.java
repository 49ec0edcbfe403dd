/*
 * Clickable text span that handles in-app link targets. #legal opens the legal screen with the
 * EULA raw resource and logs an event, #policy only logs an event, and any other url does nothing.
 */
package app.wizard.link;

import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import app.analytics.CommonUtils;

import ch.dorlevan.meltemex.app.Wizard;
import ch.dorlevan.meltemex.app.wizard.LegalActivity;

import java.util.Objects;

import pe.com.claro.qoe.selfcare.R;

public class LinkSpan extends ClickableSpan {
    public String url;
    public LinkHost host;

    public LinkSpan(String url, LinkHost host) {
        super();
        this.url = url;
        this.host = host;
    }

    @Override
    public void onClick(View widget) {
        // The host must be a Wizard, or the cast throws ClassCastException; a null host passes the
        // cast, and requireNonNull then throws.
        Wizard act = (Wizard) this.host;
        String url = this.url;

        Objects.requireNonNull(act);

        // Only urls that begin with # are acted on; a null url throws NullPointerException here.
        if (!url.startsWith("http") && url.startsWith("#")) {
            if (url.equals("#legal")) {
                final Intent i = new Intent(act, LegalActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.putExtra("ch.dorlevan.meltemex.app.bundle_extras", R.raw.eula);
                act.startActivity(i);

                CommonUtils.trackEventWithLabel("License Agreement", "Open", "License Agreement");
            } else if (url.equals("#policy")) {
                CommonUtils.trackEventWithLabel("Policy", "Open", "Policy");
            }
        }
    }
}
