package com.jalrevik.control.api.common.type;

public interface Audio extends Node {

    String getAlbum();

    void setAlbum(String album);

    String getArtist();

    void setArtist(String artist);

    String getGenre();

    /**
     * @return the track number (upnp:originalTrackNumber)
     */
    String getTrack();

    String getYear();

    /**
     * @param mimeTypes the mime types that may be played
     * @return the URL of the first resource of one of these mime types, null when there is none
     */
    String getMusicURL(String[] mimeTypes);
}
