/*
 * Subclass of BaseApi adding a reset method that does nothing.
 */
package community;

import com.renvozo.mtcommunity.common.network.api.impl.BaseApi;

public class CommunityApiImpl extends BaseApi {

    public void reset() {
    }
}
