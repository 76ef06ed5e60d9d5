package com.dorrinia.cloud.zoolib;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs an error when an instance is finalized without close() having been called.
 */
abstract class CloseGuard {
    private static final Logger LOG = LoggerFactory.getLogger(CloseGuard.class);

    /**
     * Indicates whether closeGuard.close has been called.
     */
    private boolean closeCalled = false;

    /**
     * Mark this as closed.
     */
    public void close() {
        // Subclasses overriding close() must call super.close(), or the finalizer logs an error
        // for every instance.
        closeCalled = true;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (!closeCalled) {
                // File a warning.
                LOG.error("{}.close() wasn't called, expect problems.", this.getClass().getCanonicalName());
            }
        } finally {
            // Chaining in finally keeps superclass finalization even if logging throws.
            super.finalize();
        }
    }

}
