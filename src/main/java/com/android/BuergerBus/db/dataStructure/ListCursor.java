package com.android.BuergerBus.db.dataStructure;

import java.util.ArrayList;
import java.util.List;

/**
 * A Helper class that imitates a Cursor-like datastructure.
 */
public class ListCursor<T> {

    private List<T> list;

    /** The index of the element in the list the cursor currently points to.
     */
    private int index;


    /**
     * Starts at index 0, not before the first element. The list is held by reference, so changes
     * to it show through the cursor.
     */
    public ListCursor(List<T> list) {
        this.index  = 0;
        this.list   = list;
    }


    public boolean isBeforeFirst() {
        return index < 0;
    }


    public boolean isFirst() {
        return index == 0;
    }


    public boolean isLast() {
        // For an empty list this is false at index 0, while isAfterLast is true.
        return index == list.size() - 1;
    }


    public boolean isAfterLast() {
        return index >= list.size();
    }


    public void moveToFirst() {
        this.index = 0;
    }


    public boolean moveToNext() {
        return ++index < list.size();
    }


    public boolean moveToPrevious() {
        return --index >= 0;
    }


    /**
     * The index is set even when it is out of range. The return value reports this, and get()
     * would then throw.
     */
    public boolean moveToPosition(int pos) {
        this.index = pos;
        return this.index >= 0 && this.index < list.size();
    }


    public T get() {
        return this.list.get(this.index);
    }


    public int getPosition() {
        return index;
    }


    public int size() {
        return this.list.size();
    }


    /**
     * Create a new list with all the elements of the internal list.
     * This list can be modified without changing the actual ListCursor.
     *
     * @return a new ArrayList.
     */
    public List<T> getList() {
        return new ArrayList<>(list);
    }

}
