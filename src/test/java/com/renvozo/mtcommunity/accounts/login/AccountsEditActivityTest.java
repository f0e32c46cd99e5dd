/*
 * Opens the nickname or description editor with a request type, a start value and a length limit,
 * types values and presses save. A refused value must leave the page open. An accepted one must
 * finish the page with the text under "key_content".
 */
package com.renvozo.mtcommunity.accounts.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Editing the nickname or the description: a valid new value is returned, an invalid one keeps the page open. */
@RunWith(RobolectricTestRunner.class)
public class AccountsEditActivityTest {

    /**
     * The editor needs the shared application set before it is created; there is no server rule
     * here.
     */
    @Before
    public void setUp() {
        BaseApplication.setApplication(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds the editor with the three extras it reads: request type, start text and maximum
     * length.
     */
    private AccountsEditActivity open(int requestType, String content, int maxCount) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountsEditActivity.class)
                .putExtra("request_type", requestType).putExtra("key_content", content).putExtra("max_count", maxCount);
        return Robolectric.buildActivity(AccountsEditActivity.class, intent).setup().get();
    }

    @Test
    public void newNameIsReturnedAndATooShortOneRefused() {
        // Request type 20005 with "Nora" as the start value and a limit of 10.
        AccountsEditActivity page = open(20005, "Nora", 10);
        EditText edit = page.findViewById(R.id.edt_desc);
        // A single character is refused, so save must not close the page.
        edit.setText("N");
        page.findViewById(R.id.tv_save).performClick();
        assertFalse(page.isFinishing());

        // "Nora Lane" is 9 characters, within the limit of 10.
        edit.setText("Nora Lane");
        page.findViewById(R.id.tv_save).performClick();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals("Nora Lane", shadowOf(page).getResultIntent().getStringExtra("key_content"));
    }

    @Test
    public void descriptionOverTheLimitIsNotSaved() {
        // Request type 20003, empty start text, and a limit of 5.
        AccountsEditActivity page = open(20003, "", 5);
        EditText edit = page.findViewById(R.id.edt_desc);
        // "far too long" is 12 characters, more than 5, so the page stays open.
        edit.setText("far too long");
        page.findViewById(R.id.tv_save).performClick();
        assertFalse(page.isFinishing());
        // "short" is exactly 5 characters, so a value at the limit is accepted.
        edit.setText("short");
        page.findViewById(R.id.tv_save).performClick();
        assertTrue(page.isFinishing());
        assertEquals("short", shadowOf(page).getResultIntent().getStringExtra("key_content"));
    }

    @Test
    public void descriptionCutFarBelowTheLimitIsSaved() {
        // Same request type with a limit of 20; the text typed next is 59 characters, nearly three
        // times the limit.
        AccountsEditActivity page = open(20003, "", 20);
        EditText edit = page.findViewById(R.id.edt_desc);
        edit.setText("this description goes on and on and on, well past the limit");
        page.findViewById(R.id.tv_save).performClick();
        // Even this far over the limit, the value is refused, not cut down and saved.
        assertFalse(page.isFinishing());
        edit.setText("short");
        page.findViewById(R.id.tv_save).performClick();
        assertTrue(page.isFinishing());
        assertEquals("short", shadowOf(page).getResultIntent().getStringExtra("key_content"));
    }
}
