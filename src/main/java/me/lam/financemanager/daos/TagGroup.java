/*
 * Holds a tag group's id, int type and name as a serializable value object. The session references
 * it receives are transient, so they are left out of serialization.
 */
package me.lam.financemanager.daos;

import java.io.Serializable;

/**
 * Set of tags.
 */
public class TagGroup implements Serializable {
    private Long id;
    private int type;
    private String name;

    private transient DaoSession daoSession;

    private transient TagGroupDao tagGroupDao;

    public TagGroup() {}

    public TagGroup(Long id, int type, String name) {
        this.id = id;
        this.type = type;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void setDaoSession(DaoSession daoSession) {
        // Caches the session's TagGroupDao; passing null clears both references.
        this.daoSession = daoSession;
        tagGroupDao = daoSession != null ? daoSession.getTagGroupDao() : null;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

}
