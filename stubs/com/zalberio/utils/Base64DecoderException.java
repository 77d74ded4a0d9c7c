// Plain stand-in for com.zalberio.utils.Base64DecoderException of the app maker's private utility library, which cannot be had:
// a small working replacement with only the members the app calls.
package com.zalberio.utils;

// Thrown when a stored text is not valid Base64 (encrypted preferences, tokens)
public class Base64DecoderException extends Exception {

    public Base64DecoderException(String message) {
        super(message);
    }

    public Base64DecoderException(String message, Throwable cause) {
        super(message, cause);
    }
}
