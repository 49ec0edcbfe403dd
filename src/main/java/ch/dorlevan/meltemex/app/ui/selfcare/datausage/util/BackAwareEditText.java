/*
 * An EditText that catches the Back key before the input method handles it. When a listener has
 * been set, it refreshes the data plan of that listener's activity through
 * DataUsageAssistantActivity, then hands the key event on to normal dispatch.
 */
package ch.dorlevan.meltemex.app.ui.selfcare.datausage.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import ch.dorlevan.meltemex.app.ui.selfcare.assistant.BackAwareTextListener;

import ch.dorlevan.meltemex.app.ui.selfcare.datausage.assistant.DataUsageAssistantActivity;

public class BackAwareEditText extends EditText {

  public interface BackPressedListener {

  }

  public BackPressedListener backPressedListener;

  public BackAwareEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public BackAwareEditText(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    // Back key released before the input method handles it
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
      if (backPressedListener != null) {
        // The listener must be a BackAwareTextListener, because it is cast to that type to reach
        // its activity; with no listener the key passes through untouched.
        DataUsageAssistantActivity.refreshDataPlan(((BackAwareTextListener) backPressedListener).activity);
      }
    }

    return super.dispatchKeyEvent(event);
  }

  public void setBackPressedListener(BackPressedListener listener) {
    // Null is ignored, so once a listener is set this method cannot clear it.
    if (listener != null) {
      backPressedListener = listener;
    }
  }

}
