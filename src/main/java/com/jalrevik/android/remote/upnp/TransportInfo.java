/*
 * Turns a dictionary of action output into a transport state and status by matching its string
 * values against enum constant names. The setters let the two fields be filled directly instead.
 */
package com.jalrevik.android.remote.upnp;

import java.util.Dictionary;

public class TransportInfo {
    public enum State {
	STOPPED,
	PLAYING,
	TRANSITIONING,
	PAUSED_PLAYBACK,
	PAUSED_RECORDING,
	RECORDING,
	NO_MEDIA_PRESENT
    }

    public enum Status {
	OK,
	ERROR_OCCURRED
    }

    State transportState;
    Status transportStatus;

    public TransportInfo() {
    }

    public TransportInfo(Dictionary output) {
	// Needs a CurrentTransportState key holding a String; if the key is absent, tmp is null and
	// the equals call throws NullPointerException.
	String tmp = (String)output.get("CurrentTransportState");

	// Exact, case-sensitive name match; a value that names no constant leaves transportState null.
	for (State state : State.values()) {
	    if (tmp.equals(state.toString())) {
		transportState = state;
		break;
	    }
	}

	tmp = (String)output.get("CurrentTransportStatus");

	// Same matching for CurrentTransportStatus, so an unknown status leaves transportStatus null.
	for (Status status : Status.values()) {
	    if (tmp.equals(status.toString())) {
		transportStatus = status;
		break;
	    }
	}
    }

    public State getTransportState() {
	return transportState;
    }

    public void setTransportState(State transportState) {
	this.transportState = transportState;
    }

    public Status getTransportStatus() {
	return transportStatus;
    }

    public void setTransportStatus(Status transportStatus) {
	this.transportStatus = transportStatus;
    }
}
