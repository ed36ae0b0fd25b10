/*
 * Goes through the node's document processors and, for each one that can be saved in the
 * background, is not disposed and has unsaved changes, saves it for shutdown.
 */
package com.calralia.office.rt2.core.doc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Saves every modified document of this node, when the server stops.
 */
@Service
public class EmergencySaver {

    private static final Logger log = LoggerFactory.getLogger(EmergencySaver.class);

    @Autowired
    private RT2DocProcessorManager docProcessorManager;

    public void emergencySave() {
        // getDocProcessors returns a copy, so processors that are disposed or created during the
        // loop do not affect the iteration.
        for (RT2DocProcessor docProcessor : docProcessorManager.getDocProcessors()) {
            if (docProcessor instanceof IBackgroundSavable) {
                final IBackgroundSavable savable = (IBackgroundSavable) docProcessor;
                if (!savable.isDisposed() && savable.isModified()) {
                    try {
                        savable.save(BackgroundSaveReason.SHUTDOWN, false);
                    } catch (Exception e) {
                        // A failed save is only logged, and the loop goes on, so one broken
                        // document does not block saving the others.
                        log.error("RT2: emergency save of document {} failed", docProcessor.getDocUID(), e);
                    }
                }
            }
        }
    }
}
