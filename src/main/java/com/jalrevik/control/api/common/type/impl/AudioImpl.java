/*
 * A music node: album, artist, genre, track and year as plain strings, on top of what NodeImpl
 * shares.
 */
package com.jalrevik.control.api.common.type.impl;

import com.jalrevik.control.api.common.type.Audio;

public class AudioImpl extends NodeImpl implements Audio {

    private static final long serialVersionUID = 1L;

    private String album;
    private String artist;
    private String genre;
    private String track;
    private String year;

    @Override
    public String getAlbum() {
        return album;
    }

    @Override
    public void setAlbum(String album) {
        this.album = album;
    }

    @Override
    public String getArtist() {
        return artist;
    }

    @Override
    public void setArtist(String artist) {
        this.artist = artist;
    }

    @Override
    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    @Override
    public String getTrack() {
        return track;
    }

    public void setTrack(String track) {
        this.track = track;
    }

    @Override
    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    @Override
    public String getMusicURL(String[] mimeTypes) {
        // Passes no profile suffix, so any resource counts and the first one in list order whose
        // mime type matches wins; for example, "http-get:*:audio/mpeg:*" matches an accepted
        // "AUDIO/MPEG", since the case is ignored, and null comes back when no resource matches.
        return getMatchingUrl(mimeTypes, null);
    }
}
