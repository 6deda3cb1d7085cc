package com.jalrevik.android.app.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.common.core.CoreManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The terms screen inflates its layout and shows the texts of its strings. The screen's base class takes
 * the application as a CoreManager, whose onCreate sets up logging, preferences and caches but starts no service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CoreManager.class)
public class TermsAndConditionsActivityTest {

    @Test
    public void termsScreenShowsTheTermsLinkAndTheAcceptAndDeclineButtons() {
        TermsAndConditionsActivity activity = Robolectric.buildActivity(TermsAndConditionsActivity.class).setup().get();

        TextView terms = (TextView) activity.findViewById(R.id.terms_and_conditions_text);
        Button accept = (Button) activity.findViewById(R.id.terms_and_conditions_accept_button);
        Button decline = (Button) activity.findViewById(R.id.terms_and_conditions_decline_button);

        assertEquals(activity.getString(R.string.terms_and_conditions_text), terms.getText().toString());
        assertEquals("Accept", accept.getText().toString());
        assertEquals("Decline", decline.getText().toString());
        assertTrue(terms.isShown() && accept.isShown() && decline.isShown());
        assertTrue(terms.isClickable());
    }
}
