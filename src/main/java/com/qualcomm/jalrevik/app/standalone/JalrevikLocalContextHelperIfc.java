package com.qualcomm.jalrevik.app.standalone;

import com.qualcomm.jalrevik.app.model.dto.bundle.BundleDTO;
import com.qualcomm.jalrevik.app.model.dto.bundle.PlatformDTO;
import com.qualcomm.jalrevik.app.model.dto.domain.DomainDTO;
import com.qualcomm.jalrevik.app.model.dto.remote.RemoteShareDTO;
import com.qualcomm.jalrevik.app.model.dto.user.UserDTO;
import com.qualcomm.jalrevik.app.model.dto.user.UserFriendRequestDTO;
import com.qualcomm.jalrevik.app.web.utility.friends.PendingFriendRequestWrapper;
import com.qualcomm.jalrevik.app.web.utility.friends.SearchResults;

import java.util.List;
import java.util.Map;

/**
 * Operations for the standalone local context: login, user and domain lookup, friends and invites,
 * device sharing between domains, and bundle and platform management. Every method declares
 * Exception, so callers must expect any failure type. Both login methods return a String array
 * rather than a typed result, so callers depend on the element order each method describes. Bundle
 * and platform ids are ints here, but user and domain ids are Strings. Only the sharing finders
 * promise an empty array when nothing matches. The other array-returning lookups state no such
 * rule, so callers should not assume one.
 */
public interface JalrevikLocalContextHelperIfc
{
	/**
	 * Logs in a local user and returns security context token/ticket and user
	 * domainId
	 * 
	 * @param username
	 * @param password
	 */
	public String[] localLogin(String username, String password) throws Exception;

	/**
	 * Logs in a local user using encrypted password and returns security
	 * context token/ticket and default DomainId
	 * 
	 * @param username
	 * @param encryptedPassword
	 */
	public String[] localLoginEncrypted(String username, String encryptedPassword) throws Exception;

	/**
	 * Determines if a user is a valid Jalrevik user (i.e. a user that exists in
	 * the database, regardless if the user has already logged into local
	 * service)
	 * 
	 * @param userId
	 */
	boolean isInternalUser(String userId) throws Exception;

	/**
	 * Find users by domain
	 * 
	 * @param domainId
	 * @return users associated with domain id
	 */
	UserDTO[] findUsersByDomain(String domainId) throws Exception;

	/**
	 * Find user
	 * 
	 * @param userId
	 * @return userDTO
	 */
	UserDTO findUser(String userId) throws Exception;

	/**
	 * Find domain by its internal ID
	 * 
	 * @param domainId
	 * @return DomainDTO with corresponding ID
	 */
	DomainDTO findDomain(String domainId) throws Exception;

	/**
	 * Searches for friends based on criteria
	 * 
	 * @param username
	 * @param searchCriterion
	 */
	SearchResults searchForFriends(String username, String searchCriterion) throws Exception;

	/**
	 * Finds current friends
	 * 
	 * @param userName
	 */
	UserDTO[] findCurrentFriends(String userName) throws Exception;

	/**
	 * Finds pending friend requests at initiated position
	 * 
	 * @param userName
	 */
	UserFriendRequestDTO[] findPendingFriendRequestsInitiated(String userName) throws Exception;

	/**
	 * Finds pending friend requests at confirmed position
	 * 
	 * @param userName
	 */
	PendingFriendRequestWrapper[] findPendingFriendRequests(String userName) throws Exception;

	/**
	 * Confirm pending friend request
	 * 
	 * @param username
	 * @param pendingFriendName
	 */
	boolean confirmFriend(String username, String pendingFriendName) throws Exception;

	/**
	 * Adds friends
	 * 
	 * @param usernameMap
	 * @param username
	 */
	void addFriends(Map<String, String> usernameMap, String username) throws Exception;

	/**
	 * Removes friend from user account
	 * 
	 * @param userName
	 * @param friendName
	 */
	boolean removeFriend(String userName, String friendName) throws Exception;

	/**
	 * Add user friend as a hosted user then send invites
	 * 
	 * @param usernameMap
	 * @param emailAddressList
	 * @param domainId
	 */
	void addAndInviteFriends(Map<String, String> usernameMap, List<String> emailAddressList, String username, String domainId, String inviteMessage) throws Exception;

	/**
	 * Invite a friend
	 * 
	 * @param username
	 * @param domainId
	 */
	void inviteFriends(List<String> emailAddressList, String username, String domainId, String inviteMessage) throws Exception;
	
	/**
	 * get device rules by domainid that host devices share to it
	 * @param domainId
	 * @return 0 length array if no devices shared
	 * @throws Exception
	 */
	RemoteShareDTO[] findDevicesSharedToDomain (String domainId) throws Exception;
	
	/**
	 * get device rules by domainid that host devices shared that domain
	 * @param domainId
	 * @return 0 length array if no devices shared
	 * @throws Exception
	 */
	RemoteShareDTO[] findDevicesSharedByDomain (String domainId) throws Exception;
	
	/**
	 * get device rules by domainid that host devices share to it from a domain, aka domain2
	 * if a rule the domain1 shares ITS OWN devices to domain2 the rule would be returned
	 * @param domainId
	 * @return 0 length array if no devices shared
	 * @throws Exception
	 */
	RemoteShareDTO[] findDevicesSharedToDomainFromRemoteDomain (String domainId, String remoteDomainId) throws Exception;
	
	/**
	 * get device rules by domainid that shared to a particular domain, 
	 * if a rule the domain1 shares ITS OWN devices to domain2 the rule would be returned
	 * if a rule the domain1 shares ITS devices to domain3 that was shared with domain1 from domain2, the rule would be returned
	 * @param domainId
	 * @return 0 length array if no devices shared
	 * @throws Exception
	 */
	RemoteShareDTO[] findDevicesSharedByDomainToRemoteDomain (String domainId, String remoteDomainId) throws Exception;
	
	/**
	 * Creates a share rule from a complete RemoteShareDTO. unShareDomainAsset removes a rule by
	 * domainId, remoteDomainId and platformId alone, so a rule must be identifiable by those three
	 * values for it to be removed later.
	 */
	void shareDomainAsset (final RemoteShareDTO remoteShare) throws Exception;
	
	/**
	 * Removes the share rule for the given domain, remote domain and platform. The platform id is
	 * a String here, while findPlatformByPlatformId takes an int, so callers converting between
	 * the two must keep the same number.
	 */
	void unShareDomainAsset (final String domainId, final String remoteDomainId, final String platformId) throws Exception;
	
	/**
	 * find bundle by id
	 * @param id
	 * @throws Exception
	 */
	public BundleDTO findBundle (final int id) throws Exception;
	
	/**
	 * Find all non-default bundles in Jalrevik
	 * 
	 * @return non-default bundles
	 */
	public BundleDTO[] findNonDefaultBundles() throws Exception;
	
	/**
	 * Find all platforms associated with a bundleId
	 * @param bundleId
	 * @return platforms
	 * @throws Exception
	 */
	public PlatformDTO[] findPlatformByBundleId (final int bundleId) throws Exception;
	
	/**
	 * Find a platform by its Id
	 * @param platformId
	 * @return Platform
	 * @throws Exception
	 */
	public PlatformDTO findPlatformByPlatformId (final int platformId) throws Exception;
	
	/**
	 * Delete bundles
	 * 
	 * @param bundles
	 */
	public void deleteBundles(final BundleDTO[] bundles) throws Exception;

	/**
	 * Insert bundle
	 * 
	 * @param bundle
	 * @return Inserted BundleDTO
	 */
	public BundleDTO insertBundle(BundleDTO bundle) throws Exception;
	
	/**
	 * Update bundles
	 * 
	 * @param bundles
	 */
	public void updateBundles(final BundleDTO[] bundles) throws Exception;
	
	/**
	 * Find all bundles that are linked to domain 
	 * @param domainId
	 * @return BundleDTO[] that are linked to specified domain 
	 */
	public BundleDTO[] findNonDefaultBundlesLinkedToDomain(String domainId) throws Exception;
	
	/**
	 * Find all platforms
	 * @return PlatformDTO[]
	 */
	public PlatformDTO[] findPlatforms() throws Exception;
	
	/**
	 * Bundle Domain Linking 
	 * @param bundleId
	 * @param domainId
	 */
	public void linkBundlesToDomain(int[] bundleId, String domainId) throws Exception;
	
	/**
	 * Bundle Domain UnLinking
	 * @param bundleIds
	 * @param domainId
	 */
	public void unLinkBundlesFromDomain(int[] bundleIds, String domainId) throws Exception;
	
	/**
	 * Bundle User UnLinking
	 * @param bundleID
	 * @param username
	 */
	public void unLinkBundlesFromUser(int[] bundleID, String username) throws Exception;
	

	/**
	 * Bundle Domain Linking using bundle location string 
	 * @param bundleLocation
	 * @param domainId
	 */
	public void linkBundlesToDomainByBundleLocation(String[] bundleLocation, String domainId) throws Exception;
	
	/**
	 * Bundle Domain UnLinking using bundle location string 
	 * @param bundleLocation
	 * @param domainId
	 */
	public void unLinkBundlesFromDomainByBundleLocation(String[] bundleLocation, String domainId) throws Exception;
	
	/**
	 * Bundle User UnLinking 
	 * @param bundleLocation
	 * @param username
	 */
	public void unLinkBundlesFromUserByBundleLocation(String[] bundleLocation, String username) throws Exception;

}
