package com.apptimize;

import java.util.Set;

/**
 * A filter that matches ExperimentRecords whose id is contained in the specified set.
 */
public class IdSetFilter extends TypedFilter<ExperimentRecord, Boolean> {

    private final Set<Long> ids;

    public IdSetFilter(Set<Long> ids) {
        super(ExperimentRecord.class, false);
        this.ids = ids;
    }

    @Override
    protected Boolean matches(ExperimentRecord record) {
        return ids.contains(record.getVariantId());
    }

    public boolean isMatched() {
        return getValue();
    }

    public boolean hasIds() {
        return !this.ids.isEmpty();
    }

}
