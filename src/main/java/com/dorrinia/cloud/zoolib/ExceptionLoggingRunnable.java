package com.dorrinia.cloud.zoolib;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Captures and logs any Exception thrown by throwingRun() when run() is called
 */
abstract class ExceptionLoggingRunnable implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(ExceptionLoggingRunnable.class);

    public abstract void throwingRun() throws Exception;

    @Override
    public void run() {
        // Only Exception is caught and logged; Errors still propagate to the thread running this.
        try {
            throwingRun();
        } catch (Exception ex) {
            LOG.error("Exception occured when executing runnable " + getClass().getCanonicalName(), ex);
        }
    }
}
