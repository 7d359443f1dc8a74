/*
 * Holds one TAG_JOIN row, which pairs a tag id with a tag-group id, plus a nullable row id.
 */
package me.lam.financemanager.daos;

/**
 * Entity mapped to table "TAG_JOIN".
 */
public class TagJoin {

    /**
     * Null on a new, unsaved link; TagJoinDao.updateKeyAfterInsert fills it with the inserted row
     * id.
     */
    private Long id;
    /** Not-null value. */
    private long tagId;
    /** Not-null value. */
    private long tagGroupId;

    public TagJoin() {
    }

    public TagJoin(Long id, long tagId, long tagGroupId) {
        this.id = id;
        this.tagId = tagId;
        this.tagGroupId = tagGroupId;
    }

    public Long getId() {
        return id;
    }

    public void setTagId(long tagId) {
        this.tagId = tagId;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getTagId() {
        return tagId;
    }

    public void setTagGroupId(long tagGroupId) {
        this.tagGroupId = tagGroupId;
    }

    public long getTagGroupId() {
        return tagGroupId;
    }

}
