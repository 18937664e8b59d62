package com.fenvetro.jnlp.utils.responselogger;

import com.fenvetro.jnlp.updater.ResourceDescriptor;

import java.io.File;

/**
 * Gets notified whenever a new ResourceDescriptor comes from the server.
 */
public interface ResponseLogger {
    /**
     * Void implementation of ResponseLogger, does not do anything.
     */
    ResponseLogger VOID = (file, resourceDescriptor, info) -> { };

    /**
     * Should be called after a new response from the server is obtained.
     * @param downloadedFile The File that has been downloaded by jupdater. Could be not available.
     * @param resourceDescriptor ResourceDescriptor extracted from server response.
     * @param responseHumanInfo Some human-readable information related to the response.
     */
    void log(File downloadedFile, ResourceDescriptor resourceDescriptor, String responseHumanInfo);
}
