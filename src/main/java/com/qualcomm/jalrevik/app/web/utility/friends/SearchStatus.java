package com.qualcomm.jalrevik.app.web.utility.friends;

/**
 * How a user found by a friend search stands towards the user who searched: already a friend, a
 * friend request sent by the searcher and not yet confirmed, a request from the found user waiting
 * for the searcher's confirmation, or not yet connected.
 */
public enum SearchStatus {
	FRIEND,
	PENDING_INITIATED,
	PENDING_CONFIRMATION,
	NOT_FRIEND
}
