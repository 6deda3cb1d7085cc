/*
 * Maps capability ratings to the API method names each rating unlocks, and answers whether a
 * caller's rating may invoke a given method. A static initializer builds one list of names per
 * rating threshold. methodsSupported merges every list whose threshold is at or below the caller's
 * rating, and methodSupported checks membership in that merged list. Master-only checks are handed
 * straight to PermissionsConstants.Method and do not depend on rating.
 */
package com.jalrevik.control.api.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementing the constants interface lets the CAP_RATING_* keys and Method entries be used
 * without qualification.
 */
public class PermissionsUtil implements PermissionsConstants {
    
    /**
     * Keys are rating thresholds and values hold only the names that threshold adds; cumulative
     * access comes from methodsSupported merging all lower keys. The map is filled once in the
     * static block and only read afterwards.
     */
    private static final Map<Integer,List<String>> capabilityRatingToMethodsSupported = new HashMap<>();
    
    static {
        List<String> capRatingMethods = new ArrayList<>();
        capabilityRatingToMethodsSupported.put(CAP_RATING_1, capRatingMethods);
        
        // Each block starts a fresh list because the map keeps the list reference; reusing one
        // list would make every key share the same names.
        capRatingMethods = new ArrayList<>();
        capRatingMethods.add(Method.AddDeviceListener.getMethodName());
        capRatingMethods.add(Method.Browse.getMethodName());
        capRatingMethods.add(Method.CheckCredentials.getMethodName());
        capRatingMethods.add(Method.Forward.getMethodName());
        capRatingMethods.add(Method.GetPublicChannels.getMethodName());
        capRatingMethods.add(Method.GetUserChannels.getMethodName());
        capRatingMethods.add(Method.GetDevices.getMethodName());
        capRatingMethods.add(Method.GetCurrentShifts.getMethodName());
        capRatingMethods.add(Method.GetDeviceCapabilities.getMethodName());
        capRatingMethods.add(Method.GetPositionInfo.getMethodName());
        capRatingMethods.add(Method.GetRemoteSourcePlaces.getMethodName());
        capRatingMethods.add(Method.GetRemoteTargetPlaces.getMethodName());
        capRatingMethods.add(Method.GetSearchCapabilities.getMethodName());
        capRatingMethods.add(Method.GetSortCapabilities.getMethodName());
        capRatingMethods.add(Method.GetVolumeInfo.getMethodName());
        capRatingMethods.add(Method.IsPlaying.getMethodName());
        capRatingMethods.add(Method.Login.getMethodName());
        capRatingMethods.add(Method.Next.getMethodName());
        capRatingMethods.add(Method.Pause.getMethodName());
        capRatingMethods.add(Method.Play.getMethodName());
        capRatingMethods.add(Method.Previous.getMethodName());
        capRatingMethods.add(Method.RemoveDeviceListener.getMethodName());
        capRatingMethods.add(Method.Resume.getMethodName());
        capRatingMethods.add(Method.Rewind.getMethodName());
        capRatingMethods.add(Method.Search.getMethodName());
        capRatingMethods.add(Method.SetMute.getMethodName());
        capRatingMethods.add(Method.SetVolume.getMethodName());
        capRatingMethods.add(Method.SignUp.getMethodName());
        capRatingMethods.add(Method.Stop.getMethodName());
        capRatingMethods.add(Method.SubscribeToPlayerEvents.getMethodName());
        capRatingMethods.add(Method.UnsubscribeToPlayerEvents.getMethodName());
        capRatingMethods.add(Method.UpdateUserDetails.getMethodName());
        capRatingMethods.add(Method.UpdatePassword.getMethodName());
        capabilityRatingToMethodsSupported.put(CAP_RATING_100, capRatingMethods);
        
        capRatingMethods = new ArrayList<>();
        capRatingMethods.add(Method.GetChannelPreferences.getMethodName());
        capRatingMethods.add(Method.SetChannelPreferences.getMethodName());
        capRatingMethods.add(Method.InstallChannel.getMethodName());
        capRatingMethods.add(Method.InstallLeasedChannel.getMethodName());
        capRatingMethods.add(Method.RemoveChannel.getMethodName());
        capRatingMethods.add(Method.StartShifting.getMethodName());
        capRatingMethods.add(Method.StartLeasedShifting.getMethodName());
        capRatingMethods.add(Method.StopShifting.getMethodName());
        capRatingMethods.add(Method.Hello.getMethodName());
        capRatingMethods.add(Method.Goodbye.getMethodName());
        capRatingMethods.add(Method.Refresh.getMethodName());
        capabilityRatingToMethodsSupported.put(CAP_RATING_1000, capRatingMethods);
        
        // Map.put replaces the empty list stored earlier under CAP_RATING_1, so these five names
        // are what that key holds once initialization ends.
        capRatingMethods = new ArrayList<>();
        capRatingMethods.add(Method.PostPlayEvent.getMethodName());
        capRatingMethods.add(Method.PostDeviceEvent.getMethodName());
        capRatingMethods.add(Method.GetSystemState.getMethodName());
        capRatingMethods.add(Method.GetJalrevikState.getMethodName());
        capRatingMethods.add(Method.GetSystemLogs.getMethodName());
        capabilityRatingToMethodsSupported.put(CAP_RATING_1, capRatingMethods);
    }
    
    /**
     * Returns whether or not the method specified is supported
     * by the cap rating provided
     * 
     * @param capabilityRating cap rating of the app in controller
     * @param methodName method name called by incoming request
     * @return true or false depending on if method is supported
     */
    public static boolean methodSupported(int capabilityRating,String methodName) {
        boolean supported = false;
        List<String> methodsSupported = methodsSupported(capabilityRating);
        
        // contains compares with String.equals, so a name matches only in the exact case returned
        // by getMethodName; a rating below every key gives an empty list and so false.
        if (methodsSupported.contains(methodName)) {
            supported = true;
        }
        
        return supported;
    }
    
    /**
     * Gets a list of the method names supported by the
     * cap rating provided.
     * 
     * @param capabilityRating cap rating of the app in controller
     * @return a list of the method names supported by the cap rating provided 
     */
    public static List<String> methodsSupported(int capabilityRating) {
        // A new list is built on each call, so callers may change it without touching the shared
        // map.
        List<String> methodsSupported = new ArrayList<>();
        // HashMap iteration order is unspecified, so names come back grouped by key in no
        // guaranteed order, and a name listed under two qualifying keys would appear twice.
        for (Integer internalCapRating : capabilityRatingToMethodsSupported.keySet()) {
            // The comparison is inclusive: a rating exactly equal to a key gets that key's names,
            // and a rating one below it does not.
            if (internalCapRating <= capabilityRating) {
                methodsSupported.addAll(capabilityRatingToMethodsSupported.get(internalCapRating));
            }
        }
        
        return methodsSupported;
    }
    
    /**
     * Returns whether or not the method passed requires Master
     * status to retrieve or not.
     * 
     * @param methodName
     * @return whether or not the method passed requires Master
     *         status to retrieve or not.
     */
    public static boolean requiresMaster(String methodName) {
        // The rating plays no part here; the decision rests wholly on PermissionsConstants.Method.
        return PermissionsConstants.Method.requiresMater(methodName);
    }
    
    /**
     * Prints sample checks to standard output; the results depend on the CAP_RATING_* values and
     * include lowercase and capitalized spellings of the same name.
     */
    public static void main(String[] args) {
        System.out.println(methodSupported(900, "getDevices"));
        System.out.println(methodSupported(16000, "GetDevices"));
        System.out.println(methodSupported(16000, "Browse"));
        System.out.println(methodsSupported(100));
        System.out.println(methodsSupported(1001));
        System.out.println(requiresMaster("getUserChannels"));
        System.out.println(requiresMaster("installChannel"));
    }
}
