/*
 * Read-only cursor with exactly one row and one column, "value": getString returns the stored
 * string, while every numeric getter returns 0 and isNull is always false.
 */
package com.cylara.mobiaudit.quotas;

import android.database.AbstractCursor;

/**
 * A cursor with a single row holding one string value in the "value" column.
 */
public class SingleValueCursor extends AbstractCursor {

	private String value;

    public SingleValueCursor(String value){
        this.value = value;
    }

    @Override
    public void close() {
    	// The value is dropped before the base close, so getString returns null after close.
    	this.value = null;
        super.close();
    }

    @Override
    public String[] getColumnNames() {
        return new String[]{"value"};
    }

    @Override
    public int getCount() {
        // The row count is fixed at 1, whatever value holds, even null.
        return 1;    
    }

    @Override
    public double getDouble(int column) {
        return 0;
    }

    @Override
    public float getFloat(int column) {
        return 0;
    }

    @Override
    public int getInt(int column) {
        return 0;
    }

    @Override
    public long getLong(int column) {
        return 0;
    }

    @Override
    public short getShort(int column) {
        return 0;
    }

    @Override
    public String getString(int column) {
        return value;
    }

    @Override
    public boolean isNull(int column) {
        return false;
    }


}
