/*
 * Builds the ContentDirectory service from its XML template with UPnPServiceFactory.createService
 * and checks what the template yields. It covers actions with their argument names in template
 * order, the state variable of each argument with its UPnP and Java types and allowed values, and
 * which variables send events.
 */
package com.jalrevik.upnp.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalrevik.upnp.templates.ContentDirectory1;

import org.junit.Test;
import org.osgi.service.upnp.UPnPAction;
import org.osgi.service.upnp.UPnPService;
import org.osgi.service.upnp.UPnPStateVariable;

public class UPnPServiceFactoryTest {

	@Test
	public void contentDirectoryServiceListsItsActionsArgumentsAndVariableTypes() {
		UPnPService service = UPnPServiceFactory.createService(null, ContentDirectory1.SERVICE_ID,
				ContentDirectory1.SERVICE_TYPE, ContentDirectory1.SERVICE_VERSION,
				getClass().getResource("/com/jalrevik/upnp/templates/ContentDirectory1.xml"), new Object());

		assertEquals(ContentDirectory1.SERVICE_TYPE, service.getType());
		UPnPAction browse = service.getAction("Browse");
		assertArrayEquals(new String[] { "ObjectID", "BrowseFlag", "Filter", "StartingIndex", "RequestedCount",
				"SortCriteria" }, browse.getInputArgumentNames());
		assertArrayEquals(new String[] { "Result", "NumberReturned", "TotalMatches", "UpdateID" },
				browse.getOutputArgumentNames());
		// A ui4 value reaches 4294967295, which is past the range of int, so it maps to Long.
		assertEquals(Long.class, browse.getStateVariable("StartingIndex").getJavaDataType());
		assertEquals("ui4", browse.getStateVariable("NumberReturned").getUPnPDataType());
		assertEquals(String.class, browse.getStateVariable("Result").getJavaDataType());
		assertArrayEquals(new String[] { "BrowseMetadata", "BrowseDirectChildren" },
				browse.getStateVariable("BrowseFlag").getAllowedValues());
		// An action without input arguments gives null, not an empty array.
		assertNull(service.getAction("GetSystemUpdateID").getInputArgumentNames());

		UPnPStateVariable updateId = service.getStateVariable("SystemUpdateID");
		// SystemUpdateID is evented, while an A_ARG_TYPE_ variable only gives an argument its
		// type.
		assertTrue(updateId.sendsEvents());
		assertFalse(service.getStateVariable("A_ARG_TYPE_Result").sendsEvents());
	}
}
