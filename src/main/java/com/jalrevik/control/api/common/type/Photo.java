package com.jalrevik.control.api.common.type;

public interface Photo extends Node {

    void setImageUrl(String imageUrl);

    /**
     * Gives a picture of the size asked for: 0 any size (the first resource of an accepted mime type, normally
     * the original picture), 1 a thumbnail, 2 a small and 3 a medium picture, as the resource's DLNA profile
     * (DLNA.ORG_PN) tells: one ending with _TN, _SM or _MED.
     *
     * @param size 0 to 3
     * @param mimeTypes the mime types that may be shown
     * @return the URL of the first resource of that size and of one of these mime types, null when there is none
     */
    String getPhotoUrl(int size, String[] mimeTypes);
}
