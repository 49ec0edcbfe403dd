/*
 * A click listener that does nothing; its fragment argument is ignored.
 */
package feedback.list;

import android.view.View;

public class NoOpClickListener implements View.OnClickListener
{
    public NoOpClickListener(SendFormFragment fragment)
    {

    }

    @Override
    public void onClick(View v) {}
}
