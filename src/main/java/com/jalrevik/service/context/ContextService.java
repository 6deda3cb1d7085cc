package com.jalrevik.service.context;

import java.util.List;

/**
 * An OSGi service, registered by a bundle, that knows more about a media item. The player asks
 * every registered ContextService about the item it starts playing.
 */
public interface ContextService {

	/**
	 * @param didl the item as a DIDL-Lite document
	 * @return the providers with more information about the item; null or empty when none has
	 */
	List<ContextProvider> hasContext(String didl);
}
