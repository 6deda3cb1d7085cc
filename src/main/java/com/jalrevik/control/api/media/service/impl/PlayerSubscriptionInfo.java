/*
 * Holds one callback subscription: its credentials, player UUID, requested service ids, callback
 * URL and the sids map from the UPnP subscription. equals and hashCode use every field except sids
 * and treat service ids as an unordered group. This lets a record built without sids match a
 * stored one in a hash set. Apart from the value methods, hasSubscribedToService is the only
 * logic, checking the keys of sids for a service id.
 */
package com.jalrevik.control.api.media.service.impl;

import java.net.URL;
import java.util.Arrays;
import java.util.Map;

public class PlayerSubscriptionInfo {

    private String username;
    private String password;
    private String playerUUID;
    private String[] serviceIds;
    private URL callbackUrl;
    /**
     * Keys are compared with event service ids by hasSubscribedToService, so they, not serviceIds,
     * decide which events a record receives.
     */
    private Map<String, String> sids;

    /**
     * Leaves sids null, so hasSubscribedToService returns false for such a record.
     */
    public PlayerSubscriptionInfo(String username, String password, String playerUUID, String[] serviceIds, URL callbackUrl) {
        this(username, password, playerUUID, serviceIds, callbackUrl, null);
    }

    public PlayerSubscriptionInfo(String username, String password, String playerUUID, String[] serviceIds, URL callbackUrl,
            Map<String, String> sids) {
        super();
        this.username = username;
        this.password = password;
        this.playerUUID = playerUUID;
        this.serviceIds = serviceIds;
        this.callbackUrl = callbackUrl;
        this.sids = sids;
    }

    /**
     * @return the username
     */
    public String getUsername() {
        return username;
    }

    /**
     * @param username
     *            the username to set
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password
     *            the password to set
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return the playerUUID
     */
    public String getPlayerUUID() {
        return playerUUID;
    }

    /**
     * @param playerUUID
     *            the playerUUID to set
     */
    public void setPlayerUUID(String playerUUID) {
        this.playerUUID = playerUUID;
    }

    /**
     * @return the callbackUrl
     */
    public URL getCallbackUrl() {
        return callbackUrl;
    }

    /**
     * @param callbackUrl
     *            the callbackUrl to set
     */
    public void setCallbackUrl(URL callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    /**
     * @return the serviceIds
     */
    public String[] getServiceIds() {
        return serviceIds;
    }

    /**
     * @param serviceIds
     *            the serviceIds to set
     */
    public void setServiceIds(String[] serviceIds) {
        this.serviceIds = serviceIds;
    }

    /**
     * @return the sids
     */
    public Map<String, String> getSids() {
        return sids;
    }

    /**
     * @param sids
     *            the sids to set
     */
    public void setSids(Map<String, String> sids) {
        this.sids = sids;
    }

    /**
     * Looks only at the keys of sids, not at serviceIds, and returns false when sids is null.
     */
    public boolean hasSubscribedToService(String serviceId) {
        boolean hasSubscibed = false;

        if (sids != null) {

            for (String id : sids.keySet()) {
                if (serviceId.equals(id)) {
                    hasSubscibed = true;
                    break;
                }
            }
        }

        return hasSubscibed;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Each field is folded in with the usual multiply-by-31 step, but service id hashes are
        // simply added, so their order does not change the result, as equals requires.
        result = prime * result + ((callbackUrl == null) ? 0 : callbackUrl.hashCode());
        result = prime * result + ((password == null) ? 0 : password.hashCode());
        result = prime * result + ((playerUUID == null) ? 0 : playerUUID.hashCode());

        if (serviceIds != null) {
            for (String id : serviceIds) {
                // For example, [A,B] and [B,A] both add hash(A)+hash(B) at this point, giving the
                // same final hash.
                result += id.hashCode();
            }            
        }
        result = prime * result + ((username == null) ? 0 : username.hashCode());
        return result;

    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // instanceof lets a subclass instance compare equal to a base record with the same fields.
        if (!(obj instanceof PlayerSubscriptionInfo))
            return false;
        PlayerSubscriptionInfo other = (PlayerSubscriptionInfo) obj;
        if (callbackUrl == null) {
            if (other.callbackUrl != null)
                return false;
        } else if (!callbackUrl.equals(other.callbackUrl))
            return false;
        if (password == null) {
            if (other.password != null)
                return false;
        } else if (!password.equals(other.password))
            return false;
        if (playerUUID == null) {
            if (other.playerUUID != null)
                return false;
        } else if (!playerUUID.equals(other.playerUUID))
            return false;

        // Service ids match when both are null, or when both have the same length and each id here
        // occurs somewhere in the other array; so [A,B] equals [B,A].
        if (serviceIds == null && other.serviceIds != null) {
            return false;
        } else if (other.serviceIds == null && serviceIds != null) {
            return false;
        } else if (serviceIds != null && other.serviceIds != null) {
            if (serviceIds.length != other.serviceIds.length) {
                return false;
            } else {
                for (String id : serviceIds) {
                    boolean isEqual = false;
                    for (String otherId : other.serviceIds) {
                        if (id.equals(otherId)) {
                            isEqual = true;
                            break;
                        }
                    }
                    if (!isEqual) {
                        return false;
                    }
                }            
            }
        }

        if (username == null) {
            if (other.username != null)
                return false;
        } else if (!username.equals(other.username))
            return false;
        
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // The password is shown as **** when set and as null otherwise; the other fields,
        // including sids, are printed as they are.
        builder.append("PlayerSubscriptionInfo [username=").append(username).append(", password=").append(password == null ? null : "****")
                .append(", playerUUID=").append(playerUUID).append(", callbackUrl=").append(callbackUrl).append(", serviceIds=")
                .append(Arrays.toString(serviceIds)).append(", sids=").append(sids).append("]");
        return builder.toString();
    }

    /**
     * Builds two records that differ only in service id order and prints their hashes and whether
     * they are equal; by the code above, the hashes match and equals returns true.
     */
    public static void main(String[] args) throws Exception {
        PlayerSubscriptionInfo p1 = new PlayerSubscriptionInfo(null, null, "myUUID", new String[] { "serviceID1", "serviceID2" },
                new URL("http://127.0.0.1/callback"));
        
        PlayerSubscriptionInfo p2 = new PlayerSubscriptionInfo(null, null, "myUUID", new String[] { "serviceID2", "serviceID1" },
                new URL("http://127.0.0.1/callback"));
        
        System.out.println("P1 hash:" + p1.hashCode());
        System.out.println("P2 hash:" + p2.hashCode());
        
        System.out.println("Do they equal each other: " + p1.equals(p2));
        
    }


}
