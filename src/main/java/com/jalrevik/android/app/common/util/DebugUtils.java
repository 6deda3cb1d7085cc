/*
 * Builds bracketed, one-line debug strings for the control API's shift, channel, device, domain,
 * target place and response objects. It also builds multi-line dumps of a dictionary and of an
 * HTTP request or response head. Every method is static and stateless, and each returns a new
 * string from its own StringBuilder. The single-object and collection formatters print a null
 * argument as the word null instead of throwing. The collection formatters write the element count
 * and hand each element to the matching single-object formatter, so nested output, such as a
 * target place's domains or a shifting response's lists, is built from the same pieces.
 */
package com.jalrevik.android.app.common.util;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import com.jalrevik.control.api.common.type.AnnounceResponse;
import com.jalrevik.control.api.common.type.Audio;
import com.jalrevik.control.api.common.type.ChannelMetadata;
import com.jalrevik.control.api.common.type.Channels;
import com.jalrevik.control.api.common.type.ChannelsResponse;
import com.jalrevik.control.api.common.type.CurrentShift;
import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.DeviceCapabilities;
import com.jalrevik.control.api.common.type.Domain;
import com.jalrevik.control.api.common.type.Folder;
import com.jalrevik.control.api.common.type.Node;
import com.jalrevik.control.api.common.type.Photo;
import com.jalrevik.control.api.common.type.PlayingResponse;
import com.jalrevik.control.api.common.type.Shifting;
import com.jalrevik.control.api.common.type.ShiftingResponse;
import com.jalrevik.control.api.common.type.TargetPlace;
import com.jalrevik.control.api.common.type.User;
import com.jalrevik.control.api.common.type.UserResponse;
import com.jalrevik.control.api.common.type.Video;
import com.jalrevik.control.api.common.type.VolumeInfo;

import java.util.Arrays;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Holds only static helpers; the private constructor below keeps it from being created.
 */
@SuppressWarnings("unchecked")
public final class DebugUtils {

    private DebugUtils() {
        // uninstantiable
    }

    /**
     * Writes device name and UUID, then the source domain and the target domain joined by an
     * arrow. For example, name D, UUID U, source S/1 and target T/2 give
     * [currentShift=D/U[S/1]->[T/2]]. A null field prints as null through string concatenation.
     */
    public static String currentShiftAsString(CurrentShift currentShift) {
        StringBuilder buffy = new StringBuilder();

        buffy.append("[currentShift=");

        if (currentShift != null) {
            buffy.append(currentShift.getDeviceName() + "/" + currentShift.getDeviceUUID() + "[" + currentShift.getSourceDomainName() + "/" + currentShift.getSourceDomainId() + "]->[" + currentShift.getTargetDomainName() + "/" + currentShift.getTargetDomainId() + "]");
        } else {
            buffy.append("null");
        }

        buffy.append("]");

        return (buffy.toString());
    }

    /**
     * Writes booster name, then id and selected flag in brackets; name B, id 7 and selected true
     * give [channelMetadata=B[7/true]].
     */
    public static String channelMetadataAsString(ChannelMetadata channelMetadata) {
        StringBuilder buffy = new StringBuilder();

        buffy.append("[channelMetadata=");

        if (channelMetadata != null) {
            buffy.append(channelMetadata.getBoosterName() + "[" + channelMetadata.getBoosterId() + "/" + channelMetadata.isSelected() + "]");
        } else {
            buffy.append("null");
        }

        buffy.append("]");

        return (buffy.toString());
    }

    public static String deviceAsString(Device device) {
        StringBuilder buffy = new StringBuilder();

        buffy.append("[device=");

        if (device != null) {
            // The shared and channel flags are labelled with their getter names; the channel id
            // and channel user name follow in brackets whatever the flags say.
            buffy.append(device.getFriendlyName() + "/" + device.getUUID() + "/" + "isShared()" + "=" + device.isShared() + "/" + "isChannel()" + "=" + device.isChannel() + "[" + device.getChannelId() + "/" + device.getChannelUsername() + "]");
        } else {
            buffy.append("null");
        }

        buffy.append("]");

        return (buffy.toString());
    }

    public static String domainAsString(Domain domain) {
        StringBuilder buffy = new StringBuilder();

        buffy.append("[domain=");

        if (domain != null) {
            // Domain name first, then id, so name D and id 3 give [domain=D/3].
            buffy.append(domain.getDomainName() + "/" + domain.getDomainId());
        } else {
            buffy.append("null");
        }

        buffy.append("]");

        return (buffy.toString());
    }

    /**
     * Writes the user name, then its domains through domainCollectionAsString. User name u with
     * one domain D/3 gives [targetPlace=u/[domains(1)=[domain=D/3]]].
     */
    public static String targetPlaceAsString(TargetPlace targetPlace) {
        StringBuilder buffy = new StringBuilder();

        buffy.append("[targetPlace=");

        if (targetPlace != null) {
            buffy.append(targetPlace.getUsername() + "/");

            Domain[] domains = targetPlace.getDomains();
            // A null domain array prints null here rather than reaching Arrays.asList.
            if (domains != null) {
                buffy.append(DebugUtils.domainCollectionAsString(Arrays.asList(targetPlace.getDomains())));
            } else {
                buffy.append("null");
            }

        } else {
            buffy.append("null");
        }

        buffy.append("]");

        return (buffy.toString());
    }

    /**
     * Writes the size, then each domain through domainAsString. A comma is added only when the
     * iterator has another element, so there is no trailing comma. Two domains give
     * [domains(2)=[domain=A/1],[domain=B/2]], an empty collection gives [domains(0)=], and a null
     * element prints as [domain=null].
     */
    public static String domainCollectionAsString(Collection<Domain> domains) {
        StringBuilder buffy = new StringBuilder();

        if (domains != null) {
            buffy.append("[domains(" + domains.size() + ")=");
            Iterator<Domain> iterator = domains.iterator();
            while (iterator.hasNext()) {
                buffy.append(DebugUtils.domainAsString(iterator.next()));
                if (iterator.hasNext()) {
                    buffy.append(",");
                }
            }
            buffy.append("]");
        } else {
            buffy.append("[domains=null]");
        }

        return (buffy.toString());
    }

    /**
     * Same layout as domainCollectionAsString, with each element written by deviceAsString.
     */
    public static String deviceCollectionAsString(Collection<Device> devices) {
        StringBuilder buffy = new StringBuilder();

        if (devices != null) {
            buffy.append("[devices(" + devices.size() + ")=");
            Iterator<Device> iterator = devices.iterator();
            while (iterator.hasNext()) {
                buffy.append(deviceAsString(iterator.next()));
                if (iterator.hasNext()) {
                    buffy.append(",");
                }
            }
            buffy.append("]");
        } else {
            buffy.append("[devices=null]");
        }

        return (buffy.toString());
    }

    /**
     * Same layout as domainCollectionAsString, with each element written by currentShiftAsString.
     */
    public static String currentShiftCollectionAsString(Collection<CurrentShift> currentShifts) {
        StringBuilder buffy = new StringBuilder();

        if (currentShifts != null) {
            buffy.append("[currentShifts(" + currentShifts.size() + ")=");
            Iterator<CurrentShift> iterator = currentShifts.iterator();
            while (iterator.hasNext()) {
                CurrentShift currentShift = iterator.next();

                buffy.append(currentShiftAsString(currentShift));
                if (iterator.hasNext()) {
                    buffy.append(",");
                }
            }
            buffy.append("]");
        } else {
            buffy.append("[currentShifts=null]");
        }

        return (buffy.toString());
    }

    /**
     * Same layout as domainCollectionAsString, with each element written by targetPlaceAsString,
     * so every place also prints its own nested domain list.
     */
    public static String targetPlaceCollectionAsString(Collection<TargetPlace> targetPlaces) {
        StringBuilder buffy = new StringBuilder();

        if (targetPlaces != null) {
            buffy.append("[targetPlaces(" + targetPlaces.size() + ")=");
            Iterator<TargetPlace> iterator = targetPlaces.iterator();
            while (iterator.hasNext()) {
                TargetPlace targetPlace = iterator.next();

                buffy.append(targetPlaceAsString(targetPlace));
                if (iterator.hasNext()) {
                    buffy.append(",");
                }
            }
            buffy.append("]");
        } else {
            buffy.append("[targetPlaces=null]");
        }

        return (buffy.toString());
    }

    /**
     * Same layout as domainCollectionAsString, with each element written by
     * channelMetadataAsString.
     */
    public static String channelMetadataCollectionAsString(Collection<ChannelMetadata> channelMetadatas) {
        StringBuilder buffy = new StringBuilder();

        if (channelMetadatas != null) {
            buffy.append("[channelMetadatas(" + channelMetadatas.size() + ")=");
            Iterator<ChannelMetadata> iterator = channelMetadatas.iterator();
            while (iterator.hasNext()) {
                ChannelMetadata channelMetadata = iterator.next();

                buffy.append(channelMetadataAsString(channelMetadata));
                if (iterator.hasNext()) {
                    buffy.append(",");
                }
            }
            buffy.append("]");
        } else {
            buffy.append("[channelMetadatas=null]");
        }

        return (buffy.toString());
    }

    /**
     * Writes the shifting's current shifts, remote source places and remote target places,
     * separated by commas. If the response has no shifting, the brackets close with nothing
     * between them: [shiftingResponse=].
     */
    public static String shiftingResponseAsString(ShiftingResponse shiftingResponse) {
        StringBuilder buffy = new StringBuilder();

        buffy.append("[shiftingResponse=");

        if (shiftingResponse != null) {

            Shifting shifting = shiftingResponse.getShifting();
            if (shifting != null) {

                CurrentShift[] currentShifts = shifting.getCurrentShifts();
                if (currentShifts != null) {
                    buffy.append(currentShiftCollectionAsString(Arrays.asList(currentShifts)));
                } else {
                    buffy.append("[currentShifts=null]");
                }

                buffy.append(",");
                // The source places are Domain objects, so when present they print under the
                // domains label; the remoteSourcePlaces label appears only for a null array.
                Domain[] domains = shifting.getRemoteSourcePlaces();
                if (domains != null) {
                    buffy.append(domainCollectionAsString(Arrays.asList(domains)));
                } else {
                    buffy.append("[remoteSourcePlaces=null]");
                }

                buffy.append(",");
                TargetPlace[] targetPlaces = shifting.getRemoteTargetPlaces();
                if (targetPlaces != null) {
                    buffy.append(targetPlaceCollectionAsString(Arrays.asList(targetPlaces)));
                } else {
                    buffy.append("[remoteTargetPlaces=null]");
                }

            }

        } else {
            buffy.append("null");
        }

        buffy.append("]");

        return (buffy.toString());

    }

    public static String userResponseAsString(UserResponse userResponse) {
        StringBuilder buffy = new StringBuilder();

        // The opening double bracket is matched by the ]] written at the end, whichever branch
        // runs.
        buffy.append("[userResponse=[");

        if (userResponse != null) {

            User user = userResponse.getUser();
            if (user != null) {

                buffy.append("userName=" + user.getUsername() + ",");
                buffy.append("firstName=" + user.getFirstName() + ",");
                buffy.append("lastName=" + user.getLastName() + ",");
                // Domain ids print through the List toString of Arrays.asList, so ids a and b give
                // domains=[a, b].
                buffy.append("domains=" + Arrays.asList(user.getDomainIds()));

            } else {
                buffy.append("user=null");
            }

        } else {
            buffy.append("null");
        }

        buffy.append("]]");

        return (buffy.toString());

    }

    public static String playingResponseAsString(PlayingResponse playingResponse) {
        StringBuilder buffy = new StringBuilder();

        buffy.append("[playingResponse=[");

        if (playingResponse != null) {

            // Only the playing flag is shown, e.g. [playingResponse=[isPlaying=true]].
            buffy.append("isPlaying=" + playingResponse.isPlaying());

        } else {
            buffy.append("null");
        }

        buffy.append("]]");

        return (buffy.toString());

    }

    /**
     * Goes down from the response to its channels and then to the metadata array. Each missing
     * level prints its own null label, so the reader can see which level was empty.
     */
    public static String channelsResponseAsString(ChannelsResponse channelsResponse) {
        StringBuilder buffy = new StringBuilder();

        buffy.append("[channelsResponse=");

        if (channelsResponse != null) {

            Channels channels = channelsResponse.getChannels();
            if (channels != null) {

                ChannelMetadata[] channelMetadatas = channels.getChannelMetaData();
                if (channelMetadatas != null) {
                    buffy.append(channelMetadataCollectionAsString(Arrays.asList(channelMetadatas)));
                } else {
                    buffy.append("[channelMetadatas=null]");
                }

            } else {
                buffy.append("[channels=null]");
            }

        } else {
            buffy.append("null");
        }

        buffy.append("]");

        return (buffy.toString());

    }

    public static String announceResponseAsString(AnnounceResponse announceResponse) {
        StringBuilder buffy = new StringBuilder();

        buffy.append("[announceResponse=[");

        if (announceResponse != null) {

            // Frequency and callback URL are separated by a pipe, e.g. 30|u for frequency 30 and
            // URL u.
            buffy.append(announceResponse.getFrequency() + "|" + announceResponse.getCallbackURL());

        } else {
            buffy.append("null");
        }

        buffy.append("]]");

        return (buffy.toString());

    }

    public static String volumeInfoAsString(VolumeInfo volumeInfo) {
        StringBuilder buffy = new StringBuilder();

        buffy.append("[volumeInfo=[");

        if (volumeInfo != null) {

            // Prints the current value, step, minimum and maximum in that order, comma-separated.
            buffy.append("currentVolume=" + volumeInfo.getCurrentVolume() + ",");
            buffy.append("volumeStep=" + volumeInfo.getVolumeStep() + ",");
            buffy.append("minVolume=" + volumeInfo.getMinVolume() + ",");
            buffy.append("maxVolume=" + volumeInfo.getMaxVolume());

        } else {
            buffy.append("null");
        }

        buffy.append("]]");

        return (buffy.toString());

    }

    public static String deviceCapabilitiesAsString(DeviceCapabilities deviceCapabilities) {
        StringBuilder buffy = new StringBuilder();

        buffy.append("[deviceCapabilities=[");

        if (deviceCapabilities != null) {

            // Only the count of supported MIME types is printed, not the types themselves.
            String[] supportedMimes = deviceCapabilities.getSupportedMimeTypes();
            if (supportedMimes != null) {

                buffy.append("supportedMimes.size=" + supportedMimes.length);

            } else {
                buffy.append("supportedMimes.size=null");
            }

        } else {
            buffy.append("null");
        }

        buffy.append("]]");

        return (buffy.toString());

    }

    public static String getNodeType(Node node) {
        // Tests Audio, Video, Photo and Folder in that order and returns the name of the first
        // match. Null gives null, and any other Node subtype gives Unknown.
        return ((node == null) ? "null" : (node instanceof Audio) ? "Audio" : (node instanceof Video) ? "Video" : (node instanceof Photo) ? "Photo" : (node instanceof Folder) ? "Folder" : "Unknown");
    }

    /**
     * The dictionary must not be null, since its keys are read at once. Each entry is written as
     * key=value on its own line after a leading newline, in the order the keys enumeration yields
     * them.
     */
    public static String dictionaryAsString(Dictionary<String, ?> dict) {
        StringBuilder buffy = new StringBuilder();

        buffy.append("\n");
        for (Enumeration<String> e = dict.keys(); e.hasMoreElements(); ) {
            String key = e.nextElement();
            Object value = dict.get(key);

            buffy.append(key + "=" + value + "\n");
        }

        return (buffy.toString());
    }

    /**
     * Writes a leading newline, the request line, then one Name: value line per header. A header
     * name that occurs several times gets one line per occurrence.
     */
    public static String httpRequestAsString(HttpRequest httpRequest) {
        StringBuilder buffy = new StringBuilder();

        buffy.append("\n");
        buffy.append(httpRequest.getRequestLine() + "\n");
        Header[] headers = httpRequest.getAllHeaders();
        for (Header header : headers) {
            String name = header.getName();
            String value = header.getValue();
            buffy.append(name + ": " + value + "\n");
        }

        return (buffy.toString());
    }

    /**
     * Same layout as httpRequestAsString, but starts with the response status line.
     */
    public static String httpResponseAsString(HttpResponse httpResponse) {
        StringBuilder buffy = new StringBuilder();

        buffy.append("\n");
        buffy.append(httpResponse.getStatusLine() + "\n");
        Header[] headers = httpResponse.getAllHeaders();
        for (Header header : headers) {
            String name = header.getName();
            String value = header.getValue();
            buffy.append(name + ": " + value + "\n");
        }

        return (buffy.toString());
    }

}
