/*
 * Callback interface carrying the source URI and the new cache state.
 */
package com.obratix.sirinebulanramadhan;

/**
 * Told when the state of a cached file changes.
 */
public interface CacheListener {
    void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
