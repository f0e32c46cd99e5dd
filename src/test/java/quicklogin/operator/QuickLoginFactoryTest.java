/*
 * Checks QuickLoginFactory's provider cache and the providers' starting token. Asking twice for
 * one operator returns the same provider, and different operators get different ones. Every
 * operator's provider starts with an empty token.
 */
package quicklogin.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.renvozo.library.account.open.MobileOperator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One provider per operator, kept for later asks; none holds a token before the operator SDK gives one. */
@RunWith(RobolectricTestRunner.class)
public class QuickLoginFactoryTest {

    @Test
    public void eachOperatorKeepsItsProviderAndStartsWithoutAToken() {
        QuickLoginProvider cmcc = QuickLoginFactory.getProvider(MobileOperator.CMCC);
        // The second ask for CMCC returns the first provider, not a new one.
        assertSame(cmcc, QuickLoginFactory.getProvider(MobileOperator.CMCC));
        assertNotSame(cmcc, QuickLoginFactory.getProvider(MobileOperator.CTCC));
        for (MobileOperator operator : MobileOperator.values()) {
            // Every operator in MobileOperator is asked, and each provider returns an empty
            // string, not null, before any token is stored.
            assertEquals("", QuickLoginFactory.getProvider(operator).getToken2());
        }
    }
}
