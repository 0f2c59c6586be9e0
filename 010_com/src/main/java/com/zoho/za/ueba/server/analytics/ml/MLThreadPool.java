package com.zoho.za.ueba.server.analytics.ml;

import com.zoho.za.ueba.server.general.SingletonThreadPool;

/**
 * Pool of the ML/Non-ML analytics threads of one analytics schedule.
 */
public class MLThreadPool extends SingletonThreadPool {

    public MLThreadPool(int threadCount) {
        super(threadCount);
    }

    public String getQueueInfo() {
        return "queued tasks: " + getQueueSize();
    }
}
