package com.lorvalix.image.exception;

/**
 * Unchecked, so it can be handed to listeners without forcing catch blocks.
 */
public class ImageException extends RuntimeException {

    private final ErrorType type;
    /**
     * Kept in its own field and returned by getCause. The superclass is built with no cause, and
     * its message stays null.
     */
    private final Throwable cause;

    public ImageException(ErrorType type, Throwable cause) {
        this.type = type;
        this.cause = cause;
    }

    public ErrorType getType() {
        return type;
    }

    @Override
    public Throwable getCause() {
        return cause;
    }

    /**
     * Glide failures are always reported as NETWORK_DENIED; the other values are never produced
     * here.
     */
    public static enum ErrorType {
        /**
         * An error occurred while trying to fetch image from provided URI.
         */
        IO_ERROR,

        /**
         * An error occurred while trying to decode image.
         */
        DECODING_ERROR,

        /**
         * Loading the image failed; used for every failed request.
         */
        NETWORK_DENIED,

        /**
         * Ran out of memory while trying to decode image.
         */
        OUT_OF_MEMORY,

        /**
         * Unknown error occured while trying to fetch image.
         */
        UNKNOWN
    }
}
