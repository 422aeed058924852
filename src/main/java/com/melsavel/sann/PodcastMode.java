/*
 * Single-value enum; PodcastPreferences stores a constant's name and parses it back with valueOf.
 */
package com.melsavel.sann;

/**
 * How episodes are played: streamed from their address.
 */
public enum PodcastMode {
	STREAM
}
