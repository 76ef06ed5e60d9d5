package com.dorrinia.cloud.zoolib;

/**
 * Helps with listeners - allows attaching only single listener at the time
 */
public class ListenerWrapper {

    private ZookListener zookListener = null;

    public synchronized void setServiceLocatorListener(ZookListener zookListener) {
        this.zookListener = zookListener;
    }

    public void dataChanged() {
        // The callback runs under the lock, so clearing the listener waits for a running callback
        // to finish.
        synchronized (this) {
            if (zookListener != null) {
                zookListener.dataChanged();
            }
        }
    }
}
