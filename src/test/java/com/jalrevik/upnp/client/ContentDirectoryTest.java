/*
 * Checks the ContentDirectory and AVTransport client wrappers against a UPnPService built by
 * UPnPServiceFactory from the ContentDirectory1 template. The service's implementation is a
 * dynamic proxy that logs each call's method name and argument dictionary and always answers one
 * fixed browse result. JUnit creates a new instance per test, so the logs start empty each time.
 */
package com.jalrevik.upnp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.jalrevik.upnp.impl.UPnPServiceFactory;
import com.jalrevik.upnp.templates.ContentDirectory1;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.osgi.service.upnp.UPnPService;

public class ContentDirectoryTest {

	private List<String> calls = new ArrayList<String>();
	private List<Dictionary<?, ?>> received = new ArrayList<Dictionary<?, ?>>();
	private UPnPService service;

	@Before
	public void setUp() {
		// a content directory whose browse answers with one page of results
		ContentDirectory1 impl = (ContentDirectory1) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { ContentDirectory1.class }, (proxy, method, params) -> {
					// The proxy logs every method called on it, so the tests can check what
					// reached the implementation and how often.
					calls.add(method.getName());
					received.add((Dictionary<?, ?>) params[0]);
					Dictionary<String, Object> out = new Hashtable<String, Object>();
					out.put("Result", "<DIDL-Lite/>");
					out.put("NumberReturned", 0L);
					out.put("TotalMatches", 0L);
					// A distinct UpdateID lets the test see the out arguments come back.
					out.put("UpdateID", 3L);
					return out;
				});
		// Built with no device.
		service = UPnPServiceFactory.createService(null, ContentDirectory1.SERVICE_ID, ContentDirectory1.SERVICE_TYPE,
				ContentDirectory1.SERVICE_VERSION,
				getClass().getResource("/com/jalrevik/upnp/templates/ContentDirectory1.xml"), impl);
	}

	@Test
	public void browseSendsItsArgumentsToTheServiceAndReturnsTheOutArguments() throws Exception {
		Dictionary<String, Object> out = new ContentDirectory(service).browse("0", "BrowseDirectChildren", "*", 5L,
				25L, "");

		// Exactly one call, and it is browse.
		assertEquals("[browse]", calls.toString());
		Dictionary<?, ?> in = received.get(0);
		assertEquals("0", in.get("ObjectID"));
		assertEquals("BrowseDirectChildren", in.get("BrowseFlag"));
		assertEquals("*", in.get("Filter"));
		assertEquals(5L, in.get("StartingIndex"));
		assertEquals(25L, in.get("RequestedCount"));
		assertEquals("", in.get("SortCriteria"));
		assertEquals("<DIDL-Lite/>", out.get("Result"));
		assertEquals(3L, out.get("UpdateID"));
	}

	@Test
	public void anActionTheServiceLacksThrowsNoSuchMethodException() throws Exception {
		// UPnPUtil.pause falls back to stop on this exception
		Dictionary<String, Object> args = new Hashtable<String, Object>();
		// The ContentDirectory template has no Pause action, so the wrapper throws
		// NoSuchMethodException before anything reaches the implementation.
		args.put(AVTransport.INSTANCE_ID, 0L);
		try {
			new AVTransport(service).pause(args);
			fail("pause on a service without Pause");
		} catch (NoSuchMethodException expected) {
			assertEquals(0, calls.size());
		}
	}
}
