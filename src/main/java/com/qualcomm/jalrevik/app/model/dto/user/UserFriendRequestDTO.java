/*
 * Declares a friend request as a username, the pending friend's name and the request date, each
 * with a getter and a setter.
 */
package com.qualcomm.jalrevik.app.model.dto.user;

import java.io.Serializable;
import java.util.Date;

public interface UserFriendRequestDTO extends Serializable {

    public Date getFriendRequestDate();

    public String getPendingFriendName();

    public String getUsername();

    public void setFriendRequestDate( Date friendRequestDate );

    public void setPendingFriendName( String pendingFriendName );

    public void setUsername( String username );

}
