/*
 * Holds one row of the TAG table: id, an int type, a name and a date. TagDao reads and writes it
 * through the constructor and accessors, and equality and hashing combine id and name.
 */
package me.lam.financemanager.daos;

import java.io.Serializable;
import java.util.Date;

public class Tag implements Serializable {
    private Long id;
    private int type;
    private String name;
    private Date date;

    private transient DaoSession daoSession;

    private transient TagDao tagDao;

    public Tag() {}

    public Tag(Long id, int type, String name, Date date) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.date = date;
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

    public void setDate(Date date) {
        this.date = date;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        tagDao = daoSession != null ? daoSession.getTagDao() : null;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public Date getDate() {
        return date;
    }

    @Override
    public boolean equals(Object o) {
        boolean isEqual;
        // Tags are equal only when both the id (null matching null) and the name match. The name
        // is dereferenced with no check, as the NAME column requires a value.
        if (this == o) {
            isEqual = true;
        } else if (o instanceof Tag) {
            Tag tag = (Tag) o;
            isEqual = id != null ? id.equals(tag.id) : tag.id == null;
            isEqual = isEqual && (name.equals(tag.name));
        } else {
            isEqual = false;
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        // For id 5 and name "food" the hash is 31*5 + "food".hashCode(); a null id contributes 0.
        int result = this.id != null ? this.id.hashCode() : 0;
        result = 31 * result + name.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Tag{" +
                "date=" + date +
                ", id=" + id +
                ", type=" + type +
                ", name='" + name + '\'' +
                '}';
    }

}
