/*
 * Declares a single callback, onShowAllActions, for implementers to handle.
 */
package com.sylenia.tripod.listeners;

public interface BackboneCallbackListener {
    void onShowAllActions();
}
