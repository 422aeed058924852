/*
 * Artist, title and album, set once by the constructor and read directly as package-visible
 * fields.
 */
package com.melsavel.sann;

/**
 * The tags read from an audio file.
 */
final class TrackInfo {
	final String artist;
	final String title;
	final String album;

	TrackInfo(String artist, String title, String album) {
		this.artist = artist;
		this.title = title;
		this.album = album;
	}
}
