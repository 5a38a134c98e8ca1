/*
 * Lists four ticket kinds and maps a stored long ordinal back to its constant.
 */
package com.android.BuergerBus.db.enums;

public enum TicketType {

    SINGLE, MULTI, WEEK, MONTH;

    public static TicketType valueOf(long ordinal) {
        for (TicketType ticketType : values()) {
            if (ticketType.ordinal() == ordinal) {
                return ticketType;
            }
        }
        // Any ordinal outside 0..3, such as 4 or -1, ends here.
        throw new IllegalArgumentException("There is no value with this ordinal: " + ordinal);
    }

}
