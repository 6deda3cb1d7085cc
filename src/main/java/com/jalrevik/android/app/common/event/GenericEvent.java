/*
 * Base for stored events, holding the database row id and the domain each event is reported under;
 * subclasses add their own fields and nest this toString inside theirs.
 */
package com.jalrevik.android.app.common.event;

public abstract class GenericEvent {
    
    /**
     * -1 for events built through the subclasses' short constructors.
     */
    private long rowId;
    
    private String jalrevikDomain;
    
    public GenericEvent(final long rowId, final String jalrevikDomain) {
        this.rowId = rowId;
        this.jalrevikDomain = jalrevikDomain;
    }
    
    public long getRowId() {
        return rowId;
    }
    
    public String getJalrevikDomain() {
        return jalrevikDomain;
    }
    
    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();
        result.append("[");
        result.append("rowId="); result.append(rowId);
        result.append(",jalrevikDomain="); result.append(jalrevikDomain);
        result.append("]");
        return result.toString();
    }
    
}
