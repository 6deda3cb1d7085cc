package com.jalrevik.android.remote.upnp;

/**
 * One protocolInfo string of the form protocol:network:content-format:additional-info, e.g.
 * "http-get:*:audio/mpeg:*". In the first three fields "*" is the wildcard that getMatchingMedia
 * accepts.
 */
public class ProtocolInfo {
    public static final String WILDCARD="*"; // all
    public static final String HTTP_GET="http-get"; // protocol
    
    public static final String RTSP_RTP_UDP="rtsp-rtp-udp"; // protocol
    public static final String IEC61883="iec61883"; // protocol
    public static final String INTERNAL="internal"; // protocol
    
    String protocol, network, contentFormat, additionalInfo;
    
    public ProtocolInfo() {}
    /**
     * Needs at least three fields or throws IllegalArgumentException. additionalInfo is kept only
     * when there are exactly four fields, so additional info containing colons yields "". split
     * drops a trailing empty field, e.g. "http-get:*:audio/mpeg:" gives additionalInfo "".
     */
    public ProtocolInfo(String pi) throws IllegalArgumentException {
        // format is a regex, so special chars have to be escaped!
        String[] split = pi.split(":");
        int arrayLength=split.length;
        if (arrayLength < 3)
            throw new IllegalArgumentException("format is - " +
                "protocol:network:content-format:additional-information");
        protocol=split[0];
        network=split[1];
        contentFormat=split[2];
        additionalInfo=arrayLength==4?split[3]:"";
    }
    /**
     * @return Returns the protocol.
     */
    public String getProtocol() {
        return protocol;
    }
    /**
     * @param protocol The protocol to set.
     */
    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }
    /**
     * @return Returns the network.
     */
    public String getNetwork() {
        return network;
    }
    /**
     * @param network The network to set.
     */
    public void setNetwork(String network) {
        this.network = network;
    }
    /**
     * @return Returns the contentFormat.
     */
    public String getContentFormat() {
        return contentFormat;
    }
    /**
     * @param contentFormat The contentFormat to set.
     */
    public void setContentFormat(String contentFormat) {
        this.contentFormat = contentFormat;
    }
    /**
     * @return Returns the additionalInfo.
     */
    public String getAdditionalInfo() {
        return additionalInfo;
    }
    /**
     * @param additionalInfo The additionalInfo to set.
     */
    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }
    
    /**
     * Always four fields, so an empty additionalInfo still leaves a trailing colon.
     */
    public String getProtocolInfo() {
        return protocol + ":" + network + ":" + contentFormat +
            ":" + additionalInfo;
    }
    
    public String toString() {
        return getProtocolInfo();
    }
}
