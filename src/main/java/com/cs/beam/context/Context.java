package com.cs.beam.context;

/**
 * What task and workflow contexts share: the id of the row they stand for and the id of the
 * process that runs them.
 */
public interface Context {

    long getId();

    String getProcessId();
}
