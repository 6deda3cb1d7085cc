/*
 * Declares an invite as a username, an email address and an invite date, each with a getter and a
 * setter.
 */
package com.qualcomm.jalrevik.app.model.dto.user;

import java.io.Serializable;
import java.util.Date;

public interface UserInviteDTO extends Serializable {

    public String getEmailAddress();


    public Date getInviteDate();


    public String getUsername();


    public void setEmailAddress( String emailAddress );


    public void setInviteDate( Date friendRequestDate );


    public void setUsername( String username );
}
