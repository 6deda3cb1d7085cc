/*
 * Pairs a friend request with the number of days still left to act on it, so both can be passed
 * around as one object.
 */
package com.qualcomm.jalrevik.app.web.utility.friends;

import com.qualcomm.jalrevik.app.model.dto.user.UserFriendRequestDTO;

public class PendingFriendRequestWrapper {

	UserFriendRequestDTO userFriendRequest;
	/**
	 * Defaults to 0 until it is set; the setter does not check the range.
	 */
	int daysLeftToAction;

	public UserFriendRequestDTO getUserFriendRequest() {
		return userFriendRequest;
	}

	public void setUserFriendRequest(UserFriendRequestDTO userFriendRequest) {
		this.userFriendRequest = userFriendRequest;
	}

	public int getDaysLeftToAction() {
		return daysLeftToAction;
	}

	public void setDaysLeftToAction(int daysLeftToAction) {
		this.daysLeftToAction = daysLeftToAction;
	}
}
