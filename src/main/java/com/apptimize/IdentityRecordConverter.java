/*
 * Converts an experiment record to itself, returning the same instance without copying it.
 */
package com.apptimize;

class IdentityRecordConverter extends AbstractConverter<ExperimentRecord, ExperimentRecord> {
    public IdentityRecordConverter() {
        super(ExperimentRecord.class);
    }

    @Override
    protected ExperimentRecord convert(ExperimentRecord input) {
        return input;
    }
}
