package com.apptimize;

/**
 * One change that an active experiment makes (see ActiveExperiment.expand).
 */
abstract class ExperimentChange {
}
