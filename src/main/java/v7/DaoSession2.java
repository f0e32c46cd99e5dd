/*
 * Builds one session's AdIdx and AdData DAOs from the master's registered configs and maps each
 * entity class to its DAO, so the session's generic entity calls reach the right table.
 */
package v7;

import com.renvozo.business.ads.core.greendao.AdDataDBDao;
import com.renvozo.business.ads.core.greendao.AdIdxDBDao;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

import app.ad.data.AdData;
import app.ad.data.AdIdx;

/** The session over the ad SDK's database: the ad index and ad data tables. */
public class DaoSession2 extends AbstractDaoSession {
    private final AdIdxDBDao adIdxDao;
    private final AdDataDBDao adDataDao;

    public DaoSession2(Database db, IdentityScopeType type,
                       Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // Cloned per session so that the identity scope set next belongs to this session only; the
        // map must already hold both DAO classes.
        DaoConfig adIdxConfig = daoConfigMap.get(AdIdxDBDao.class).clone();
        adIdxConfig.initIdentityScope(type);
        DaoConfig adDataConfig = daoConfigMap.get(AdDataDBDao.class).clone();
        adDataConfig.initIdentityScope(type);
        adIdxDao = new AdIdxDBDao(adIdxConfig, this);
        adDataDao = new AdDataDBDao(adDataConfig, this);
        // Keyed by entity class, for the session's generic insert, update and load calls.
        registerDao(AdIdx.class, adIdxDao);
        registerDao(AdData.class, adDataDao);
    }

    public AdIdxDBDao getAdIdxDao() {
        return adIdxDao;
    }

    public AdDataDBDao getAdDataDao() {
        return adDataDao;
    }
}
