/*
 * Holds one DAO per entity type for a single session over a shared database. The constructor
 * clones each DaoConfig from DaoMaster's map and gives the clone its own identity scope of the
 * requested type. It then builds the DAO on that clone and registers the DAO under its entity
 * class. As a result, sessions made from the same DaoMaster do not share cached entities.
 */
package me.lam.financemanager.daos;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig balanceDaoConfig;
    private final DaoConfig tagDaoConfig;
    private final DaoConfig tagGroupDaoConfig;
    private final DaoConfig tagJoinDaoConfig;

    private final BalanceDao balanceDao;
    private final TagDao tagDao;
    private final TagGroupDao tagGroupDao;
    private final TagJoinDao tagJoinDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type,
            Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // Cloning keeps initIdentityScope from changing the master's config, which later sessions
        // also copy.
        balanceDaoConfig = daoConfigMap.get(BalanceDao.class).clone();
        balanceDaoConfig.initIdentityScope(type);

        tagDaoConfig = daoConfigMap.get(TagDao.class).clone();
        tagDaoConfig.initIdentityScope(type);

        tagGroupDaoConfig = daoConfigMap.get(TagGroupDao.class).clone();
        tagGroupDaoConfig.initIdentityScope(type);

        tagJoinDaoConfig = daoConfigMap.get(TagJoinDao.class).clone();
        tagJoinDaoConfig.initIdentityScope(type);

        balanceDao = new BalanceDao(balanceDaoConfig, this);
        tagDao = new TagDao(tagDaoConfig, this);
        tagGroupDao = new TagGroupDao(tagGroupDaoConfig, this);
        tagJoinDao = new TagJoinDao(tagJoinDaoConfig, this);

        registerDao(Balance.class, balanceDao);
        registerDao(Tag.class, tagDao);
        registerDao(TagGroup.class, tagGroupDao);
        registerDao(TagJoin.class, tagJoinDao);
    }
    
    public void clearIdentityScopes() {
        // Drops every cached entity in all four scopes, so later loads read the rows again instead
        // of returning earlier instances.
        balanceDaoConfig.getIdentityScope().clear();
        tagDaoConfig.getIdentityScope().clear();
        tagGroupDaoConfig.getIdentityScope().clear();
        tagJoinDaoConfig.getIdentityScope().clear();
    }

    public BalanceDao getBalanceDao() {
        return balanceDao;
    }

    public TagDao getTagDao() {
        return tagDao;
    }

    public TagGroupDao getTagGroupDao() {
        return tagGroupDao;
    }

    public TagJoinDao getTagJoinDao() {
        return tagJoinDao;
    }

}
