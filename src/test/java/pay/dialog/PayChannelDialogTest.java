/*
 * Tests the payment channel sheet as a dialog fragment. It builds PayChannelInfo from JSON with
 * Gson, shows the sheet, and runs the main looper so the fragment gets its view. It then reads the
 * order subject, the amount and the channel panel's children, and clicks close. The static
 * PayDialogFragment.showing flag is checked before and after the close.
 */
package pay.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.renvozo.pay.R;
import com.renvozo.pay.network.bean.PayChannelInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The payment sheet lists the order and its known channels; close ends it. */
@RunWith(RobolectricTestRunner.class)
public class PayChannelDialogTest {

    @Test
    public void sheetShowsTheOrderAndItsKnownChannelsUntilClosed() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The JSON lists three payment entries, and only two of them end up as rows in the channel
        // panel below.
        PayChannelInfo info = new Gson().fromJson(
                "{\"subject\":\"VIP month\",\"amount\":\"12.00\",\"payment\":[\"alipay\",\"weixin\",\"card\"]}", PayChannelInfo.class);
        PayChannelDialog sheet = PayChannelDialog.newInstance("order-1", info, false);
        sheet.show(activity.getSupportFragmentManager(), PayChannelDialog.TAG);
        // The looper has to run before the fragment has a view to read.
        shadowOf(Looper.getMainLooper()).idle();
        // The showing flag is static, so a sheet left open by an earlier test would also make it
        // true.
        assertTrue(PayDialogFragment.showing);

        android.view.View root = sheet.getView();
        assertEquals("VIP month", ((TextView) root.findViewById(R.id.tvOrderSubject)).getText().toString());
        assertEquals("12.00", ((TextView) root.findViewById(R.id.tvOrderAmount)).getText().toString());
        assertEquals(2, ((ViewGroup) root.findViewById(R.id.llChannelPanel)).getChildCount());

        root.findViewById(R.id.ivDlgClose).performClick();
        // Dismissal runs on the main looper, so it is drained again before the flag is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PayDialogFragment.showing);
    }
}
