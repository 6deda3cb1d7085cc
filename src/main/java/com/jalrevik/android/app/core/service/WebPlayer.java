/*
 * Lets web-page callers play or stop media on one fixed device through the service manager. Each
 * play call builds an Item with a single Res that holds a fixed DLNA protocol string for the media
 * type and the given URL, then passes it to playItem. Service failures are logged, not thrown, so
 * callers get no error back.
 */
package com.jalrevik.android.app.core.service;

import android.util.Log;

import com.jalrevik.android.rpc.upnp.Device;
import com.jalrevik.android.rpc.upnp.cdir.Item;
import com.jalrevik.android.rpc.upnp.cdir.Res;

public class WebPlayer {
    
    JalrevikServiceManager jalrevik;
    Device device;
    
    public WebPlayer(JalrevikServiceManager jalrevik, Device device) {
        this.jalrevik = jalrevik;
        this.device = device;
    }
    
    /**
     * Only JalrevikServiceException is caught; runtime exceptions from playItem still reach the
     * caller.
     */
    void doPlay(Item item) {
        try {
            jalrevik.playItem(device, item);
            
        } catch (JalrevikServiceException e) {
            Log.e("Jalrevik-App", "An error occurred playing item via webview: " + e.getMessage(), e);
        }
    }
    
    void play(Item.SimpleType type, String id, String parentId, String title, String url) {
        Item item = new Item();
        item.setTitle(title);
        item.setId(id);
        item.setParentId(parentId);
        Res res = new Res();
        // There is no default case, so any type outside these three leaves the Res without
        // protocol info, yet the URL is still played.
        switch(type) {
        case AUDIO:
            res.setProtocolInfo("http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000");
            break;
        case VIDEO:
            res.setProtocolInfo("http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_L31_HD_AAC;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000");
            break;
        case IMAGE:
            res.setProtocolInfo("http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=00f00000000000000000000000000000");
            break;
        }
        res.setUrl(url);
        // The item carries exactly one resource, so playItem gets no alternative formats to choose
        // from.
        item.setRes(new Res[] { res });
        doPlay(item);
    }
    
    public void playMusic(String id, String parentId, String title, String url) {
        play(Item.SimpleType.AUDIO, id, parentId, title, url);
    }
    
    public void playVideo(String id, String parentId, String title, String url) {
        play(Item.SimpleType.VIDEO, id, parentId, title, url);
    }
    
    public void playImage(String id, String parentId, String title, String url) {
        play(Item.SimpleType.IMAGE, id, parentId, title, url);
    }
    
    public void stop() {
        try {
            jalrevik.stop(device);
        } catch (JalrevikServiceException e) {
            Log.e("Jalrevik-App", "An error occurred stopping item play via webview: " + e.getMessage(), e);
        }
    }

}
