/*
 * Gathers the results of a friend search in two maps: matched users with their search status, and
 * invites keyed by a string with an email as the value.
 */
package com.qualcomm.jalrevik.app.web.utility.friends;

import com.qualcomm.jalrevik.app.model.dto.user.UserDTO;

import java.util.HashMap;
import java.util.Map;

public class SearchResults {
    /**
     * Both maps start empty; the setters replace them outright, and a null map makes isEmpty,
     * getSize and toString throw.
     */
    private Map<UserDTO, SearchStatus> results = new HashMap<UserDTO, SearchStatus>();
    private Map<String, String> invites = new HashMap<String, String>();

    public Map<UserDTO, SearchStatus> getResults() {
        return results;
    }

    public void setResults(Map<UserDTO, SearchStatus> results) {
        this.results = results;
    }

    public Map<String, String> getInvites() {
        return invites;
    }

    public void setInvites(Map<String, String> invites) {
        this.invites = invites;
    }

    public boolean isEmpty() {
        return results.isEmpty() && invites.isEmpty();
    }

    public int getSize() {
        // Counts users and invites together, e.g. two matched users plus one invite gives 3.
        return results.size() + invites.size();
    }

    @Override public String toString() {
        StringBuilder bob = new StringBuilder();
        bob.append("\nResults:\n");
        for (UserDTO user : results.keySet()) {
            // Entries come out in HashMap order, so the text order is not stable between runs.
            bob.append("user [" + user.getUserName() + "] status [" + results.get(user) + "]\n");
        }

        bob.append("\nInvites:\n");

        for (String invite : invites.keySet()) {
            bob.append("invite [" + invite + "] email [" + invites.get(invite) + "]\n");
        }
        bob.append("\n");

        return bob.toString();
    }
}
