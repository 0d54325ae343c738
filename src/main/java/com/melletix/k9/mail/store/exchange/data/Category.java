package com.melletix.k9.mail.store.exchange.data;

import com.melletix.k9.activity.exchange.form.IMultichoiceable;

import java.io.Serializable;

/**
 * A category name shared by calendar items, contacts, notes and tasks. The id is -1 until the
 * category has a row; getId and getCategoryId return the same field, and list widgets show the
 * name.
 */
public class Category implements IMultichoiceable, Serializable {

    private long mCategoryId = -1;
    private String mName;

    public long getCategoryId() {
        return mCategoryId;
    }

    public void setCategoryId(long categoryId) {
        mCategoryId = categoryId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    @Override
    public long getId() {
        return mCategoryId;
    }

    @Override
    public String toString() {
        return mName;
    }
}
