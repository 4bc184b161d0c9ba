package com.ixdemex.capital.tcimport.source;

import com.ixdemex.capital.tcimport.model.ImportBundle;

/**
 * Where an import bundle comes from: a local file or the Teamcenter-side REST service.
 */
public interface SourceAdapter {

    /** One line naming the source, for reports and console output. */
    String describe();

    /** Reads the bundle; the caller normalizes it. */
    ImportBundle fetchBundle() throws SourceException;

    /** The bundle could not be had; the message names the source and the cause. */
    class SourceException extends Exception {
        public SourceException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
