/*
 * Wraps a remote JSON-over-HTTP API. Each public call builds small JSONObjects, usually starting
 * with the credentials object from createCredentials. doRestCall merges them into one "data"
 * payload, and doPrivateCall POSTs it to the data base or the network base URL with the token as a
 * query parameter. An OK reply sets the Status code to 200 and returns the inner "data" object;
 * any other reply copies a mapped message and code into Status and returns null, so callers check
 * for 200 before turning JSON into DTOs with reflectAndFill. The constructor fetches the image and
 * callback base URLs first, and getBitmapFromPartialUrl throws until that has succeeded.
 */
package com.jalrevik.android.remote;

import android.util.Log;

import com.qualcomm.jalrevik.app.model.dto.domain.DomainDTO;
import com.qualcomm.jalrevik.app.model.dto.domain.impl.DomainDTOImpl;
import com.qualcomm.jalrevik.app.model.dto.user.UserDTO;
import com.qualcomm.jalrevik.app.model.dto.user.impl.UserDTOImpl;
import com.jalrevik.android.client.JalrevikService;
import com.jalrevik.android.client.Status;
import com.jalrevik.android.rpc.jalrevik.Channel;
import com.jalrevik.android.rpc.jalrevik.Domain;
import com.jalrevik.android.rpc.jalrevik.Shift;
import com.jalrevik.android.rpc.jalrevik.User;
import com.jalrevik.identityutils.Encoder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteJalrevikContextHelper {
    static final String TAG = "Jalrevik-RemoteContextHelper";
    /**
     * Keys and values of the response envelope: STATUS holds OK or another value, and DATA holds
     * either the result or, on failure, ERROR_CODE and ERROR_MESSAGE.
     */
    static final String OK = "OK";
    static final String STATUS = "status";
    static final String FAIL = "FAIL";
    static final String ERROR_CODE = "errorCode";
    static final String ERROR_MESSAGE = "errorMessage";
    static final String DATA = "data";
    static final boolean USE_FULL_PROFILE_PICS = false;
    static final String CALLBACK_SERVLET_CONTEXT = "/boosterCallback";
    public static final boolean DEBUG = false;
    
    /**
     * Used as a request key in getAllChannels and getBoosterParams, and with USERID as query
     * parameter names on channel configuration URLs.
     */
    private static final String DOMAINID = "domainId";
    private static final String USERID = "jalrevikUserId";

    /**
     * Base for calls made with mZoomOp false; mBase below serves calls made with mZoomOp true.
     */
    String apiBase;
    /**
     * Set only from the constructor's FindMediaServerURLs reply; stays null if that call failed.
     */
    String imgBase;
    String username;
    String password;
    /**
     * Appended to every request URL as the token query parameter, without escaping.
     */
    String token;
    String mBase;

    /**
     * Used here only to turn a server error code and message into the message stored in Status.
     */
    JalrevikService ss;

    static final String SET = "set";
    /**
     * Equals 3, so "setDomainId" leaves "DomainId" for decapitalize.
     */
    static final int SET_LENGTH = SET.length();

    static final String STAGE_BOOSTER_CALLBACK_URL = "http://stage.m.example" + CALLBACK_SERVLET_CONTEXT;
    static final String BOOSTER_CALLBACK_PROPERTY = "callbackUrl";
    /**
     * Holds either the server's boosterCallbackURL or the stage default; assigned only in the
     * constructor.
     */
    String boosterCallbackUrl;

    /**
     * Shared by all instances; created on first use in doPrivateCall and then reused.
     */
    static DefaultHttpClient httpClient;

    static {
        // disable keepAlive to prevent sockets from piling up in CLOSED_WAIT state.
        // This also prevents an eventual memory leak in the HttpClient code.
        System.setProperty("http.keepAlive", "false");
    }

    public RemoteJalrevikContextHelper(JalrevikService ss, String dataUrlBase, String networkUrlBase) {
        this.ss = ss;
        apiBase = dataUrlBase;
        mBase = networkUrlBase;

        // fixed API token sent with every call
        token = "YOUR_API_TOKEN";
        // The empty args array gives an empty "data" payload sent to apiBase. If the reply is not
        // OK, doRestCall returns null and the next line throws, which lands in the outer catch
        // with imgBase still null.
        Status status = new Status();
        try {
            JSONObject data = doRestCall(false, status, "FindMediaServerURLs", new JSONObject[0]);
            JSONObject urls = data.getJSONObject("mediaServerURLs");
            imgBase = urls.getString("profileImageURL");
            dprint("image server url set to: " + imgBase);
            // A missing boosterCallbackURL key throws JSONException here and selects the stage
            // default, while a missing profileImageURL fails the whole lookup through the outer
            // catch.
            try {
                boosterCallbackUrl = urls.getString("boosterCallbackURL");
                dprint("booster callback url set to: " + boosterCallbackUrl);
            } catch (JSONException e) {
                boosterCallbackUrl = STAGE_BOOSTER_CALLBACK_URL;
                dprint("booster callback url not present, defaulting to: " + boosterCallbackUrl);
            }
        } catch(Exception ex) {
            // Failures are only logged, so construction still succeeds and later image URL calls
            // throw.
            Log.e(TAG, "Failure fetching config URLs from base", ex);
        }
    }

    public void setCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * URL-encodes the whole partial path, slashes included, and appends it to imgBase; for example
     * "a b.png" becomes imgBase + "a+b.png". Building the URL only validates it: an unknown
     * protocol in imgBase raises MalformedURLException, which is an IOException.
     */
    public String getBitmapFromPartialUrl(String url) throws IOException {
        if(imgBase == null) {
            throw new IOException("image server base url not set");
        }
        URL u = new URL(imgBase + URLEncoder.encode(url, "UTF-8"));
        return u.toString();
    }

    public void updateUsername(String username) {
        synchronized(username) {
            this.username = username;
        }
    }

    public void updatePassword(String password) {
        synchronized(password) {
            this.password = password;
        }
    }

    /**
     * Calls every public method of c, inherited ones included, whose name starts with "set",
     * passing the value setArgValue finds under the derived attribute name. Setters whose key is
     * absent get null and are skipped, so the target keeps its defaults. An exception in one
     * setter is printed and the loop moves on. Each such method must take at least one parameter,
     * because paramTypes[0] is read before the try.
     */
    Object reflectAndFill(Class c, Object target, JSONObject jo) throws Exception {
        Method[] methods = c.getMethods();
        for(Method m : methods) {
            String name = m.getName();
            if(name.startsWith(SET)) {
                String attName = decapitalize(name.substring(SET_LENGTH));
                Class[] paramTypes = m.getParameterTypes();
                Class argType = paramTypes[0];
                try {
                    Object arg = setArgValue(argType, attName, jo);
                    if(arg != null) {
                        m.invoke(target, new Object[]{arg});
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        return target;
    }

    /**
     * Lowers only the first letter unless the second is upper case: "DomainId" gives "domainId",
     * "URL" stays "URL", and "X" gives "x". An empty name throws StringIndexOutOfBoundsException
     * at substring(0, 1).
     */
    String decapitalize(String name) {
        // leave the name as is if the second letter is upper case
        if(name.length() <= 1 || !Character.isUpperCase(name.charAt(1))) {
            String firstLetter = name.substring(0, 1);
            firstLetter = firstLetter.toLowerCase();
            name = firstLetter + name.substring(1);
        }
        return name;
    }

    /**
     * Returns null when jo has no attName key, which tells reflectAndFill to skip the setter. For
     * array parameters it reads a JSONArray, switches argType to the component type and allocates
     * the result, so each branch below handles both single values and arrays. Wrapper types such
     * as Integer fall through to the last branch.
     */
    Object setArgValue(Class argType, String attName, JSONObject jo) throws Exception {
        Object arg = null;
        boolean isArray = argType.isArray();
        JSONArray ja = null;
        if(jo.has(attName)) {
            if(isArray) {
                ja = jo.getJSONArray(attName);
                argType = argType.getComponentType();
                arg = Array.newInstance(argType, ja.length());
            }

            // Boxing to Boolean here is undone by Array.set, which unwraps into the boolean[]
            // element, and by Method.invoke for a plain boolean parameter.
            if(argType.equals(boolean.class)) {
                if(isArray) {
                    for(int x = 0; x < ja.length(); x++) {
                        Array.set(arg, x, ja.getBoolean(x));
                    }
                } else {
                    arg = jo.getBoolean(attName);
                }
            } else if(argType.equals(String.class)) {
                if(isArray) {
                    for(int x = 0; x < ja.length(); x++) {
                        ja.getString(x);
                        Array.set(arg, x, ja.getString(x));
                    }
                } else {
                    arg = jo.getString(attName);
                }
            } else if(argType.equals(int.class)) {
                if(isArray) {
                    for(int x = 0; x < ja.length(); x++) {
                        Array.set(arg, x, ja.getInt(x));
                    }
                } else {
                    arg = jo.getInt(attName);
                }
            } else if(argType.equals(long.class)) {
                if(isArray) {
                    for(int x = 0; x < ja.length(); x++) {
                        Array.set(arg, x, ja.getLong(x));
                    }
                } else {
                    arg = jo.getLong(attName);
                }
            } else if(argType.equals(Date.class)) {
                // The pattern has no zone, so values are read in the device's default time zone.
                // DateFormat.parse(String) reads from the start and ignores trailing text such as
                // fractional seconds or a zone suffix.
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                if(isArray) {
                    for(int x = 0; x < ja.length(); x++) {
                        Array.set(arg, x, df.parse(ja.getString(x)));
                    }
                } else { 
                    arg = df.parse(jo.getString(attName));
                }
            } else {
                // Any other type is treated as a nested object: it is built with its public no-arg
                // constructor and filled recursively. A type without one throws, and
                // reflectAndFill catches and prints that for this setter.
                if(isArray) {
                    for(int x = 0; x < ja.length(); x++) {
                        Object element = argType.newInstance();
                        Array.set(arg, x, reflectAndFill(argType, element, ja.getJSONObject(x)));
                    }
                } else {
                    arg = argType.newInstance();
                    arg = reflectAndFill(argType, arg, jo.getJSONObject(attName));
                }
            }
        }

        return arg;
    }

    /**
     * Copies the top-level keys of each args object, in order, into one payload, so a later object
     * overwrites an earlier one on a duplicate key. For example {credentials} and {shiftInfo}
     * become {"data":{"credentials":...,"shiftInfo":...}}. The method is synchronized, so calls
     * through one helper run one at a time.
     */
    synchronized JSONObject doRestCall(boolean mZoomOp, Status status, String api, JSONObject[] args) throws Exception {
        JSONObject input = new JSONObject();
        JSONObject payload = new JSONObject();
        for(JSONObject jo : args) {
            for(Iterator i = jo.keys(); i.hasNext(); ) {
                String key = (String)i.next();
                payload.put(key, jo.get(key));
            }
        }
        input.put(DATA, payload);
        return doPrivateCall(mZoomOp, mBase, apiBase, token, status, api, input);
    }

    /**
     * The parameters shadow the fields of the same names. The request URL is base + "/" + api +
     * ".json?token=" + token, so "Login" posts to "<apiBase>/Login.json?token=<token>".
     */
    JSONObject doPrivateCall(boolean mZoomOp, String mBase, String apiBase, String token, Status status, String api, JSONObject input) throws Exception {
        HttpEntity resEntity = null;
        JSONObject result = null;
        HttpResponse response = null;

        // Created once and shared by every helper instance for the rest of the process.
        if (httpClient == null) {
            // create a new thread safe client instance
            httpClient = getThreadSafeClient();
        }

        try {
            String url = ((mZoomOp) ? mBase : apiBase) + "/" + api + ".json?token=" + token;
            
            HttpPost httppost = new HttpPost(url);
            StringEntity inputData = new StringEntity(input.toString(), "UTF-8");
            httppost.setEntity(inputData);

            response = httpClient.execute(httppost);
            int rc = response.getStatusLine().getStatusCode();
            resEntity = response.getEntity();
            // Only HTTP 200 is parsed; any other code throws IOException below and leaves Status
            // untouched.
            if (rc == 200) {
                String json = readStream(resEntity.getContent());
                JSONObject jo = new JSONObject(json);
                String st = jo.getString(STATUS);
                // DATA is read before the status check, so a reply without a "data" object throws
                // JSONException even when the status is OK.
                result = jo.getJSONObject(DATA);
                String resPrint = jo.toString(4);
                dprint("method " + api + " result:\n" + resPrint);
                if (st.equals(OK)) {
                    status.setStatusCode(200);
                } else {
                    int ec = result.getInt(ERROR_CODE);
                    String errorMessage = result.getString(ERROR_MESSAGE);
                    String em = ss.getResourceStringFromErrorCode(ec, errorMessage);
                    status.setMessage(em);
                    status.setStatusCode(ec);
                    result = null;
                }

            } else {
                throw new IOException("Unable to process REST call - got response code " + rc);
            }

        } finally {
            // Consuming the entity returns the connection to the pool even when parsing threw; a
            // failure while consuming is only logged.
            try {
                if (resEntity != null)
                    resEntity.consumeContent();
            } catch (IOException e) { 
                Log.e(TAG, "Error consuming content i.e. closing resources", e);
            }
        }

        return result;
    }
    
    /**
     * Builds a default client only to borrow its params and scheme registry, then returns a client
     * over ThreadSafeClientConnManager so the shared static instance can serve concurrent
     * requests. It allows 10 connections in total and 10 per route, with 30-second connect and
     * read timeouts. Expect-continue is off, so the POST body is sent without waiting for a 100
     * Continue reply.
     */
    static DefaultHttpClient getThreadSafeClient() {

      DefaultHttpClient client = new DefaultHttpClient();
      ClientConnectionManager mgr = client.getConnectionManager();
      HttpParams params = client.getParams();
      HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
      HttpProtocolParams.setContentCharset(params, "UTF-8");
      HttpProtocolParams.setUseExpectContinue(params, false);
      
      ConnManagerParams.setMaxTotalConnections(params, 10);
      ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(10));

      // set the timeout in milliseconds until a connection is established
      HttpConnectionParams.setConnectionTimeout(params, 30000);
      // set the default socket timeout (SO_TIMEOUT)
      // in milliseconds which is the timeout for waiting for data
      HttpConnectionParams.setSoTimeout(params, 30000);
      
      return new DefaultHttpClient(new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);
    }

    private static String readStream( InputStream inStream ) throws IOException
    {
         BufferedInputStream bis = null;
         ByteArrayOutputStream bos = null;

         try
         {
             // Reads in 256-byte chunks and decodes all bytes as UTF-8 only at the end, so a
             // multi-byte character split across chunks still decodes correctly. The response's
             // declared charset is not consulted.
             byte[] buff = new byte[256];
             int count;
             bos = new ByteArrayOutputStream();
             bis = new BufferedInputStream(inStream);
             // Read until we're done.
             while ((count = bis.read(buff)) != -1)
             {
                 // Write what we got to the ByteArrayOutputStream
                 bos.write(buff, 0, count);
             }

             // the whole stream as a string
             String fileStr = new String(bos.toByteArray(), "UTF-8");
             return fileStr;

         } finally {

             // Closing bis also closes the caller's stream; close errors are printed and not
             // rethrown.
             if (bis != null) {
              // close everything
               try {
                   bis.close();
               } catch (Exception e) {
                   e.printStackTrace();
               }
             }

             if (bos != null) {
               try {
                   bos.flush();
                   bos.close();

               } catch (Exception e) {
                   e.printStackTrace();
               }
             }
          }
     }

    /**
     * Produces {"credentials":{"username":...,"password":...}} from the stored fields. org.json's
     * put drops a key whose value is null, so unset fields are omitted from the object.
     */
    JSONObject createCredentials() throws JSONException {
        JSONObject credsData = new JSONObject();
        JSONObject creds = new JSONObject();
        creds.put("username", username);
        creds.put("password", password);
        credsData.put("credentials", creds);
        return credsData;
    }

    /**
     * Returns null on any non-200 status; otherwise it fills a new UserDTOImpl for each element of
     * "users" through the setters declared by UserDTO. An empty array yields a zero-length result.
     */
    public UserDTO[] findCurrentFriends(Status status) throws Exception {
        JSONObject credsData = createCredentials();

        JSONObject jo = doRestCall(false, status, "FindCurrentFriends", new JSONObject[] { credsData });
        UserDTO[] result;
        if(status.getStatusCode() != 200) {
            result = null;
        } else {
            ArrayList<UserDTO> users = new ArrayList<UserDTO>();
            JSONArray ja = jo.getJSONArray("users");
            for(int x = 0; x < ja.length(); x++) {
                jo = ja.getJSONObject(x);
                if(jo != null) {
                    Class<UserDTO> c = UserDTO.class;
                    UserDTO newUser = new UserDTOImpl();
                    UserDTO u = (UserDTO)reflectAndFill(c, newUser, jo);
                    users.add(u);
                }
            }
            result = users.toArray(new UserDTO[users.size()]);
        }
        return result;
    }

    /**
     * A null domainIds array throws in the first loop before any request is made.
     */
    public DomainDTO[] findDomains(Status status, String[] domainIds) throws Exception {
        JSONArray ja = new JSONArray();
        for(String jo : domainIds) {
            ja.put(jo);
        }
        JSONObject domainIdsData = new JSONObject();
        domainIdsData.put("domainIds", ja);

        JSONObject credsData = createCredentials();

        JSONObject jo = doRestCall(false, status, "FindDomains", new JSONObject[] { domainIdsData, credsData });
        DomainDTO[] result;
        if(status.getStatusCode() != 200) {
            result = null;
        } else {
            ArrayList<DomainDTO> domains = new ArrayList<DomainDTO>();
            ja = jo.getJSONArray("domains");
            for(int x = 0; x < ja.length(); x++) {
                jo = ja.getJSONObject(x);
                if(jo != null) {
                    Class<DomainDTO> c = DomainDTO.class;
                    DomainDTO newDomain = new DomainDTOImpl();
                    DomainDTO domain = (DomainDTO)reflectAndFill(c, newDomain, jo);
                    domains.add(domain);
                }
            }
            result = domains.toArray(new DomainDTO[domains.size()]);
        }
        return result;
    }

    /**
     * On success the server's "user" object becomes a UserDTOImpl; on failure the result is null
     * and Status carries the code.
     */
    public UserDTO localLogin(Status status) throws Exception {
        JSONObject credsData = createCredentials();
        JSONObject jo = doRestCall(false, status, "Login", new JSONObject[] { credsData });
        UserDTO result;
        if(status.getStatusCode() != 200) {
            result = null;
        } else { 
            Class<UserDTO> c = UserDTO.class;
            jo = jo.getJSONObject("user");
            UserDTO newUser = new UserDTOImpl();
            result = (UserDTO)reflectAndFill(c, newUser, jo);
        }
        return result;
    }

    /**
     * Goes to the network base because mZoomOp is true. The reply data is discarded, so the
     * outcome is only visible through status.
     */
    public void startShifting(Status status, String sourceId, String friendUserName, String targetId, String uuid) throws Exception {
        JSONObject creds = createCredentials();
        JSONObject jo = new JSONObject();
        jo.put("sourceDomainId", sourceId);
        jo.put("targetDomainId", targetId);
        jo.put("deviceUUID", uuid);
        jo.put("friendUsername", friendUserName);

        JSONObject shiftInfo = new JSONObject();
        shiftInfo.put("shiftInfo", jo);
        
        doRestCall(true, status, "StartShifting", new JSONObject[] { creds, shiftInfo });
    }
    
    public void stopShifting(Status status, String sourceId, String targetId, String uuid) throws Exception {
        JSONObject creds = createCredentials();
        JSONObject jo = new JSONObject();
        jo.put("sourceDomainId", sourceId);
        jo.put("targetDomainId", targetId);
        jo.put("deviceUUID", uuid);

        JSONObject shiftInfo = new JSONObject();
        shiftInfo.put("shiftInfo", jo);
        
        doRestCall(true, status, "StopShifting", new JSONObject[] { creds, shiftInfo });
    }

    /**
     * With a deviceId the request adds a "sourceDomain" object; with null only the credentials are
     * sent. Each element of "mediaSources" is filled into a new Domain.
     */
    public List<Domain> getMediaSourcesForUser(Status status, String deviceId) throws Exception {
        JSONObject creds = createCredentials();
        JSONObject jo;
        if(deviceId != null) {
            JSONObject payload = new JSONObject();
            payload.put("sourceDomainId", deviceId);

            JSONObject sourceDomain = new JSONObject();
            sourceDomain.put("sourceDomain", payload);
            jo = doRestCall(true, status, "PickMediaSource", new JSONObject[] { creds, sourceDomain });
        } else {
            jo = doRestCall(true, status, "PickMediaSource", new JSONObject[] { creds });
        }
        ArrayList<Domain> domains;
        if(status.getStatusCode() != 200) {
            domains = null;
        } else { 
            JSONArray ja = jo.getJSONArray("mediaSources");
            domains = new ArrayList<Domain>();
            for(int x = 0; x < ja.length(); x++) {
                Class<Domain> c = Domain.class;
                JSONObject domainJo = ja.getJSONObject(x);
                Domain d = new Domain();
                d = (Domain)reflectAndFill(c, d, domainJo);
                domains.add(d);
            }
        }
        return domains;
    }
    
    /**
     * After filling each User, it rewrites both profile picture paths into full image URLs. If
     * imgBase is null, getBitmapFromPartialUrl throws and the whole list is lost.
     */
    public List<User> getTargetPlacesForUser(Status status, Domain source) throws Exception {
        JSONObject creds = createCredentials();

        JSONObject domain = new JSONObject();
        domain.put("sourceDomainId", source.getDomainId());
        JSONObject jo = new JSONObject();
        jo.put("sourceDomain", domain);
        jo = doRestCall(true, status, "PickTargetPlace", new JSONObject[] { creds, jo });
        ArrayList<User> users;
        if(status.getStatusCode() != 200) {
            users = null;
        } else { 
            JSONArray ja = jo.getJSONArray("targetPlaces");
            users = new ArrayList<User>();
            for(int x = 0; x < ja.length(); x++) {
                Class<User> c = User.class;
                JSONObject userJo = ja.getJSONObject(x);
                User u =  new User();
                u = (User)reflectAndFill(c, u, userJo);
                String path = u.getProfilePic();
                if (path != null) {
                    u.setProfilePic(getBitmapFromPartialUrl(path));
                }
                path = u.getProfileThumbPic();
                if (path != null) {
                    u.setProfileThumbPic(getBitmapFromPartialUrl(path));
                }
                users.add(u);
            }
        }
        return users;
    }
    
    /**
     * Returns null on failure; otherwise one filled Shift for each element of "currentShifts", in
     * server order.
     */
    public List<Shift> getCurrentShifts(Status status) throws Exception {
        JSONObject creds = createCredentials();
        JSONObject jo = doRestCall(true, status, "GetCurrentShifts", new JSONObject[] { creds });
        ArrayList<Shift> shifts;
        if(status.getStatusCode() != 200) {
            shifts = null;
        } else { 
            JSONArray ja = jo.getJSONArray("currentShifts");
            shifts = new ArrayList<Shift>();
            for(int x = 0; x < ja.length(); x++) {
                Class<Shift> c = Shift.class;
                JSONObject shiftJo = ja.getJSONObject(x);
                Shift s = new Shift();
                s = (Shift)reflectAndFill(c, s, shiftJo);
                shifts.add(s);
            }
        }
        return shifts;
    }

    /**
     * Sends no credentials object. The password goes under both "credentials" and
     * "confirmCredentials", and the first and last names are fixed text. On success it returns the
     * activation token that activateUser expects.
     */
    public String signupUser(Status status, String username, String password, String email, boolean newsletterOptIn, long platformId, String installType) throws Exception {
        JSONObject info = new JSONObject();
        // placeholder first and last name
        info.put("firstName", "firstname");
        info.put("lastName", "lastname");
        info.put("emailAddress", email);
        info.put("username", username);
        info.put("credentials", password);
        info.put("confirmCredentials", password);
        info.put("optIn", newsletterOptIn);
        info.put("platformId", platformId);
        info.put("installType", installType);
        
        JSONObject signUpInfo = new JSONObject();
        signUpInfo.put("signUpInfo", info);
        JSONObject jo = doRestCall(false, status, "SignUp", new JSONObject[] { signUpInfo });
        String result;
        if(status.getStatusCode() != 200) {
            result = null;
        } else { 
            jo = jo.getJSONObject("userActivation");
            String token = jo.getString("activationToken");
            result = token;
        }
        return result;
    }
    
    /**
     * Builds credentials from its arguments instead of the stored fields, so it works before
     * setCredentials has been called.
     */
    public UserDTO activateUser(Status status, String userName, String password, String activationToken) throws Exception {
        JSONObject creds = new JSONObject();
        JSONObject c1 = new JSONObject();
        c1.put("username", userName);
        c1.put("password", password);
        creds.put("credentials", c1);
        
        JSONObject activation = new JSONObject();
        activation.put("activationToken", activationToken);
        JSONObject a1 = new JSONObject();
        a1.put("activation", activation);
        
        JSONObject jo = doRestCall(false, status, "SignUpActivation", new JSONObject[] { creds, a1 });
        UserDTO result;
        if(status.getStatusCode() != 200) {
            result = null;
        } else { 
            Class<UserDTO> c = UserDTO.class;
            jo = jo.getJSONObject("user");
            UserDTO newUser = new UserDTOImpl();
            result = (UserDTO)reflectAndFill(c, newUser, jo);
        }
        return result;
    }
    
    /**
     * Channels are filtered by category: a null type asks for all boosters, "media source" asks
     * for that category, and any other value asks for "other" and "media player".
     */
    public List<Channel> getAllChannels(Status status, String domainId, String type) throws Exception {
        ArrayList<Channel> channels = new ArrayList<Channel>();
        JSONObject creds = createCredentials();
        JSONObject did = new JSONObject();
        did.put(DOMAINID, domainId);        
        JSONObject jo;
        if(type == null) { 
            jo = doRestCall(true, status, "GetAllBoostersByUser", new JSONObject[] { creds, did });
        } else { 
            String[] tmp;
            if(type.equals("media source")) {
                tmp = new String[] { "media source"} ;
            } else {
                tmp = new String[] { "other", "media player"};
            }
            JSONArray ja = new JSONArray();
            for(String s : tmp) {
                ja.put(s);
            }
            JSONObject j = new JSONObject();
            j.put("category", ja);
            jo = doRestCall(true, status, "GetBoostersByCategoryAndUser", new JSONObject[] { creds, did, j });
        }

        if(status.getStatusCode() != 200) {
            channels = null;
        } else {
            JSONArray ja = jo.getJSONArray("boosters");
            for(int x = 0; x < ja.length(); x++) {
                Class<Channel> c = Channel.class;
                JSONObject channelJo = ja.getJSONObject(x);
                Channel channel0 = new Channel();
                Channel channel = (Channel)reflectAndFill(c, channel0, channelJo);
                String url = channel.getConfigurationUrl();
                // Only a configuration URL that parses keeps its value; a malformed one is
                // replaced with null. A valid one gets "?jalrevikUserId=<encoded
                // username>&domainId=<encoded domainId>", each encoded with the channel's
                // passphrase. The "?" is added even if the URL already has a query.
                if(url != null) {
                    try { 
                        new URL(url);
                        String bp = channel.getBoosterPassPhrase();
                        url += "?" + USERID + "=" + Encoder.encode(bp, username);
                        url += "&" + DOMAINID + "=" + Encoder.encode(bp, domainId);
                        channel.setConfigurationUrl(url);
                    } catch(MalformedURLException ex) {
                        channel.setConfigurationUrl(null);
                    }
                }
                channels.add(channel);
            }
        }
        return channels;
    }

    /**
     * Goes to apiBase, and the outcome is reported only through status.
     */
    public void installChannel(Status status, String domainId, Channel c) throws Exception {
        JSONObject[] params = getBoosterParams(domainId, c);
        doRestCall(false, status, "LinkNonDefaultBundlesToDomain", params);
    }
    
    public void removeChannel(Status status, String domainId, Channel b) throws Exception {
        JSONObject[] params = getBoosterParams(domainId, b);
        doRestCall(false, status, "UnLinkNonDefaultBundlesFromDomain", params);
    }
    
    /**
     * Returns credentials, a one-element bundleIds array and domainId as three objects that
     * doRestCall merges into one payload.
     */
    JSONObject[] getBoosterParams(String domainId, Channel c) throws JSONException {
        JSONObject creds = createCredentials();
        JSONObject d = new JSONObject();
        d.put("domainId", domainId);
        JSONArray bundleIds = new JSONArray();
        bundleIds.put(c.getBoosterId());
        JSONObject bids = new JSONObject();
        bids.put("bundleIds", bundleIds);
        return new JSONObject[] { creds, bids, d };
    }
    
    /**
     * DEBUG is a compile-time false, so nothing is logged. Callers still build their message
     * strings, for example the indented JSON text in doPrivateCall.
     */
    static void dprint(String s) {
        if(DEBUG) {
            Log.d(TAG, s);
        }
    }
}
