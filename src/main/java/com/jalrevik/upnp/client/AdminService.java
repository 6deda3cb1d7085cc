package com.jalrevik.upnp.client;

import com.jalrevik.android.remote.upnp.GenericService;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.upnp.UPnPService;

/**
 * Wrapper for the Admin service (urn:com-jalrevik:serviceId:Admin) of a Jalrevik master that is
 * not registered yet. Each action answers in its "Result" out argument with an XML response
 * document of the control API.
 */
@SuppressWarnings("unchecked")
public class AdminService extends GenericService {

	public static final String LOGIN_USER = "LoginUser";
	public static final String IS_REGISTERED = "IsRegistered";

	public AdminService(UPnPService service) {
		super(service);
	}

	/**
	 * Logs the user in on the master, which registers it to the user's place.
	 */
	public Dictionary<String, Object> loginUser(String username, String password, String placeName) throws Exception {
		Dictionary<String, Object> args = new Hashtable<String, Object>();
		args.put("Username", username);
		args.put("Password", password);
		args.put("PlaceName", placeName);
		return doAction(LOGIN_USER, args);
	}

	public Dictionary<String, Object> isRegistered() throws Exception {
		return doAction(IS_REGISTERED, new Hashtable<String, Object>());
	}
}
