package com.caltelin.driverapp.bookings.utils;

import com.caltelin.driverapp.common.constants.ClassConstants;

/**
 * The four job pool tabs. {@code constant} is the tab's name as ClassConstants spells it; it is
 * passed to JobPoolDetailsActivity as the "type" extra.
 */
public enum JobPoolCategory {
    NEW(ClassConstants.NEW_JOB_POOL),
    ARCHIVED(ClassConstants.ARCHIVED_JOB_POOL),
    BIDDED(ClassConstants.BIDDED_JOB_POOL),
    RECENT(ClassConstants.RECENT_JOB_POOL);

    public final String constant;

    JobPoolCategory(String constant) {
        this.constant = constant;
    }
}
