package com.jalrevik.android.app.service.net.http;

import com.jalrevik.android.app.common.conf.Constants;

import android.content.Context;

import com.jalrevik.android.app.common.core.CoreManager;
import com.jalrevik.android.app.common.util.ConfigUtils;
import com.jalrevik.android.app.common.util.DaemonThreadPoolExecutor;
import com.jalrevik.android.app.common.util.HttpUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.net.cache.CacheException;
import com.jalrevik.android.app.service.net.cache.CacheManager;
import com.jalrevik.android.app.service.net.http.callback.CallbackRequestHandler;
import com.jalrevik.android.app.service.net.http.streaming.android.AndroidStreamingRequestHandler;
import com.jalrevik.android.app.service.net.http.streaming.header.CustomResponseContent;
import com.jalrevik.android.app.service.net.http.streaming.proxy.ProxyStreamingRequestHandler;
import org.apache.http.HttpException;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.nio.DefaultServerIOEventDispatch;
import org.apache.http.impl.nio.reactor.DefaultListeningIOReactor;
import org.apache.http.nio.NHttpConnection;
import org.apache.http.nio.protocol.AsyncNHttpServiceHandler;
import org.apache.http.nio.protocol.EventListener;
import org.apache.http.nio.protocol.NHttpRequestHandler;
import org.apache.http.nio.protocol.NHttpRequestHandlerResolver;
import org.apache.http.nio.reactor.IOEventDispatch;
import org.apache.http.nio.reactor.IOReactorException;
import org.apache.http.nio.reactor.ListeningIOReactor;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.params.SyncBasicHttpParams;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.ImmutableHttpProcessor;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Embedded HTTP server. start() builds the request handlers and the listening reactor, then runs
 * this object on its own thread, where run() drives the reactor until stop() is called.
 */
public final class JalrevikHttpServer implements Runnable {
	
	/**
	 * Default size of socket buffers: {@value} bytes.
	 */
	private static final int SOCKET_BUFFER_SIZE = 65536;
	
	/**
	 * Default socket connection/read timeout: {@value}ms.
	 */
	private static final int CONN_TIMEOUT = 30000;
	
	/**
	 * Default socket timeout: {@value}ms.
	 */
	private static final int SO_TIMEOUT = 30000;
	
	/**
	 * Default TCP options: {@value}.
	 */
	private static final boolean TCP_NODELAY = true;
	
	/**
	 * Default origin server header value: {@value}.
	 */
	private static final String ORIGIN_SERVER = "Jalrevik Android/1.1";
	
	/**
	 * Default stale connection checking for http connections: {@value}.
	 */
	private static final boolean STALE_CONNECTION_CHECK = false;
	
	/**
	 * Default number of simultaneous connections per host: {@value}.
	 */
	private static final int DEFAULT_MAX_CONNS_PER_ROUTE = 7;
	
	/**
	 * Default total number of simultaneous connections: {@value}.
	 */
	private static final int TOTAL_MAX_CONNS = 35;
	
	/**
	 * With the SynchronousQueue below, nothing waits in a queue: work beyond 8 busy threads starts
	 * extra threads, up to 40.
	 */
	private static final int THREAD_POOL_CORE_SIZE = 8;
	
	private static final int THREAD_POOL_MAX_SIZE = 40;
	
	/**
	 * Threads above the core size that stay idle for 300 seconds are released.
	 */
	private static final int THREAD_POOL_THREAD_KEEP_ALIVE_TIME_SECS = 300;
	
	/**
	 * Volatile because run() reads it on the server thread, while start() and stop() write it on
	 * the caller's thread.
	 */
	private volatile boolean isRunning;
	
	private int port;
	
	private String ipAddress;
	
	private Future<?> future;
	
	private ListeningIOReactor listeningIOReactor;

	private NHttpRequestHandlerResolver requestHandlerResolver;

	private IOEventDispatch ioEventDispatch;

	private boolean isCachingEnabled;

	private Context context;

	private HttpClient httpClient;

	private ThreadPoolExecutor threadPoolExecutor;

	private CoreManager coreManager;
	
	public JalrevikHttpServer(Context context, String ipAddress) {
	
		this.context = context;
		this.ipAddress = ipAddress;
		// Assumes the application context is a CoreManager; any other type throws
		// ClassCastException here.
		this.coreManager = (CoreManager)this.context.getApplicationContext();
		
		// Port 3470 is used when no port is configured.
		this.port = ConfigUtils.getHttpPort(this.context, Constants.DEFAULT_HTTP_PORT);
		
		// get a reference to the cache manager
		this.isCachingEnabled = ConfigUtils.isCachingEnabled(this.context, true);
		// getInstance() is called only to check that the cache is usable. On CacheException
		// caching is switched off, and every "/proxy" lookup then returns no handler.
		if (this.isCachingEnabled) {
			try {
				CacheManager.getInstance();
			} catch (CacheException e) {
				Log.w("Jalrevik-HttpService", "Caching is disabled - an error occurred getting a reference to the cache manager: " + e.getMessage());
				
				// if an exception occurred disable caching
				this.isCachingEnabled = false;
			}
		} else {
			Log.w("Jalrevik-HttpService", "Caching has been disabled via config");
		}

		// create the thread pool executor - it is shared between the request handlers
		this.threadPoolExecutor = new DaemonThreadPoolExecutor(
				THREAD_POOL_CORE_SIZE, 
				THREAD_POOL_MAX_SIZE, 
				THREAD_POOL_THREAD_KEEP_ALIVE_TIME_SECS, 
				TimeUnit.SECONDS, 
				new SynchronousQueue<Runnable>());
	}
	
	public String getIPAddress() {
		return this.ipAddress;
	}
	
	public int getPort() {
		return this.port;
	}
	
	/**
	 * Returns null before the first start(), because the resolver is only created there.
	 */
	public CallbackRequestHandler getCallbackRequestHandler() {
		CallbackRequestHandler callbackRequestHandler = null;
		if (this.requestHandlerResolver != null) {
			callbackRequestHandler = (CallbackRequestHandler)this.requestHandlerResolver.lookup("/callback");
		}
		return callbackRequestHandler;
	}
	
	/**
	 * Starts the http service thread.
	 */
	public synchronized void start() throws JalrevikHttpServiceException {
		
		Log.i("Jalrevik-HttpService", "JalrevikHttpServer.start");
		
		// A second start() while running does nothing, so the reactor and handlers are never built
		// twice.
		if (this.isRunning()) {
			Log.i("Jalrevik-HttpService", "JalrevikHttpServer.start - Jalrevik http server is already running, returning");
			return;
		}
		
		try {
			// A new client is built on every start, because stop() shuts down the previous
			// client's connection manager.
			this.httpClient = getHttpClient();
		} catch (Exception e) {
			throw new JalrevikHttpServiceException("An error occurred creating the HttpClient for the Jalrevik http server", e);
		}
		
		// HTTP parameters for the server
		HttpParams httpParams = new SyncBasicHttpParams();
		httpParams
		.setIntParameter("http.socket.timeout", SO_TIMEOUT)
		.setIntParameter("http.socket.buffer-size", SOCKET_BUFFER_SIZE)
		.setBooleanParameter("http.connection.stalecheck", STALE_CONNECTION_CHECK)
		.setBooleanParameter("http.tcp.nodelay", TCP_NODELAY)
		.setParameter("http.origin-server", ORIGIN_SERVER);

		// Set up the HTTP protocol processor
		HttpProcessor httpProc = new ImmutableHttpProcessor(new HttpResponseInterceptor[] {
				new ResponseDate(),
				new ResponseServer(),
				new CustomResponseContent(),
				new ResponseConnControl()
		});
		
		// create the handlers for each context
		final ProxyStreamingRequestHandler proxyStreamingRequestHandler = new ProxyStreamingRequestHandler(this.coreManager, this.httpClient, "/proxy", this.threadPoolExecutor);
		// All three handlers share the one thread pool, and the streaming handlers also share one
		// client.
		final AndroidStreamingRequestHandler androidStreamingRequestHandler = new AndroidStreamingRequestHandler(this.coreManager, this.httpClient, "/android", this.threadPoolExecutor);
		final CallbackRequestHandler callbackRequestHandler = new CallbackRequestHandler(this.threadPoolExecutor);

		// create a request URI handler resolver for the Jalrevik http server
		this.requestHandlerResolver = new NHttpRequestHandlerResolver() {

			// Matching is by prefix, so "/proxyfoo" also goes to the proxy handler. A null return
			// means no handler matched.
			public NHttpRequestHandler lookup(String requestURI) {
				NHttpRequestHandler handler = null;
				if (requestURI.startsWith("/proxy")) {
					if (isCachingEnabled) {
						handler = proxyStreamingRequestHandler;
					} else {
						Log.w("Jalrevik-HttpService", "Caching is disabled - unable to handle uri: " + requestURI);
					}
				} else if (requestURI.startsWith("/android")) {
					handler = androidStreamingRequestHandler;
				} else if (requestURI.startsWith("/callback")) {
					handler = callbackRequestHandler;
				} else {
					Log.w("Jalrevik-HttpService", "JalrevikHttpServer.NHttpRequestHandler.lookup - no matching handler for uri: " + requestURI);
				}
				return handler;
			}
		};

		// create the http service handler and assign the reference to the handler resolver
		AsyncNHttpServiceHandler serviceHandler = new AsyncNHttpServiceHandler(
				httpProc,
				new DefaultHttpResponseFactory(), 
				new DefaultConnectionReuseStrategy(),
				httpParams);
		
		// The resolver and listener must be set before the reactor starts dispatching, or early
		// requests would find no handler.
		serviceHandler.setHandlerResolver(this.requestHandlerResolver);
		serviceHandler.setEventListener(new EventLogger());

		// create the IO event dispatcher
		this.ioEventDispatch = new DefaultServerIOEventDispatch(serviceHandler, httpParams);

		try {
			// The reactor uses 2 I/O dispatch threads.
			this.listeningIOReactor = new DefaultListeningIOReactor(2, httpParams);
			// Binds the wildcard address on this port; ipAddress is only reported, not used for
			// binding.
			this.listeningIOReactor.listen(new InetSocketAddress(this.port));
		} catch (IOReactorException e) {
			throw new JalrevikHttpServiceException("An error occurred creating the IO reactor for the Jalrevik http server", e);
		}

		// only start the server if the listening IO reactor was created successfully
		this.isRunning = true;
		// isRunning is set before submitting, so run()'s loop condition is true on its first
		// check. It is cleared again if the submit fails.
		try {
			ExecutorService executorService = Executors.newSingleThreadExecutor();
			this.future = executorService.submit(this);
		} catch (Exception e) {
			this.isRunning = false;
			throw new JalrevikHttpServiceException("An error occurred starting the Jalrevik http server", e);
		}
		
		Log.i("Jalrevik-HttpService", "JalrevikHttpServer.start - started the Jalrevik http server, ipAddress: " + this.ipAddress + ", port: " + this.port);
	}
	
	/**
	 * Stops the http service, shuts down the IO reactor and the connections of the http client.
	 */
	public synchronized void stop() throws JalrevikHttpServiceException {
	
		Log.i("Jalrevik-HttpService", "JalrevikHttpServer.stop");
		
		if (!this.isRunning()) {
			Log.i("Jalrevik-HttpService", "JalrevikHttpServer.stop - Jalrevik http server is not running, returning");
			return;
		}
		
		// Cleared first, so run() leaves its loop and does not log the exception caused by the
		// shutdown below.
		this.isRunning = false;

		// cancel the future which will stop the 'run' method
		// this cancels the http sockets listener for connections
		if (this.future != null) {
			// cancel(true) interrupts the server thread if it is still running.
			this.future.cancel(true);
		}
		
		if (this.listeningIOReactor != null) {
			try {
				// Makes the blocked execute() in run() return. A failure here is logged and does
				// not stop the client shutdown below.
				this.listeningIOReactor.shutdown();
			} catch (Exception e) {
				Log.e("Jalrevik-HttpService", "JalrevikHttpServer.stop - an error occurred shutting down the IO reactor", e);
			}
		}

		// shutdown the http client
		if (this.httpClient != null) {
		
			// Closes pooled outgoing connections, so this client cannot be reused after stop().
			this.httpClient.getConnectionManager().shutdown();
		}
		
		Log.i("Jalrevik-HttpService", "JalrevikHttpServer.stop - stopped the Jalrevik http server");
	}

	/**
	 * Is this component running
	 */
	public boolean isRunning() {
		return this.isRunning;
	}
	
	@Override
	public String toString() {
		return "[isRunning()=" + isRunning() + ",ipAddress=" + this.ipAddress + ",port=" + this.port + ",isCachingEnabled=" + this.isCachingEnabled + "]";
	}

	/**
	 * Runs on the single-thread executor created in start(). A fatal error shuts the reactor down,
	 * and a shut-down reactor can't be entered again, so the loop ends there.
	 */
	public void run() {
	
		while (this.isRunning) {
			try {
	
				// Blocks until the reactor shuts down or fails.
				this.listeningIOReactor.execute(this.ioEventDispatch);
			} catch (Exception e) {
				// a fatal error occurred in the IO strategy 
				if (this.isRunning == true) {
					// not internally shutting down the http service so the error is logged
					Log.e("Jalrevik-HttpService", "JalrevikHttpServer.run - an error occurred handling incoming http server connections", e);
				}
				break;
			}
		}
	}
	

	/**
	 * Creates and returns the client instance which will be used for outgoing 
	 * streaming requests.
	 */
	private HttpClient getHttpClient() throws Exception {

		// Create an HttpClient with the ThreadSafeClientConnManager.
		// This connection manager must be used if more than one thread will be
		// using the HttpClient.
		HttpParams params = new BasicHttpParams();
		
		// protocol and connection parameters for the client
		HttpProtocolParams.setUserAgent(params, "Jalrevik Android/1.5");
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		HttpProtocolParams.setHttpElementCharset(params, "UTF-8");
	    // Expect-continue is off, so request bodies are sent without waiting for a 100 response.
	    HttpProtocolParams.setUseExpectContinue(params, false);
	    HttpConnectionParams.setSocketBufferSize(params, SOCKET_BUFFER_SIZE);
		HttpConnectionParams.setConnectionTimeout(params, CONN_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);
		HttpConnectionParams.setTcpNoDelay(params, TCP_NODELAY);

		// create the SSL socket connection factory (if configured)
		SSLSocketFactory sslSocketFactory = null;
		// When this is not configured, the Jalrevik SSL socket factory is used by default.
		if (ConfigUtils.isJalrevikSSLSocketFactory(this.context, true)) {
			// use the jalrevik ssl socket factory
			sslSocketFactory = HttpUtils.getJalrevikSSLSocketFactory(this.context);
			// Uses the browser-compatible hostname check for certificates from this factory.
			sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

		} else {
			// use the default ssl socket factory
			sslSocketFactory = SSLSocketFactory.getSocketFactory();
		}
		
		// create and register the supported schemes i.e. the protocols for which the client will handle socket connections
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		schemeRegistry.register(new Scheme("https", 443, sslSocketFactory));

		// The thread-safe manager is needed because many pool threads share this client.
		ThreadSafeClientConnManager clientConnManager = new ThreadSafeClientConnManager(schemeRegistry);
		// At most 7 connections go to one host. With a total of 35, five hosts can use their full
		// share at the same time.
		clientConnManager.setDefaultMaxPerRoute(DEFAULT_MAX_CONNS_PER_ROUTE);
		clientConnManager.setMaxTotal(TOTAL_MAX_CONNS);

		return new DefaultHttpClient(clientConnManager, params);
	}
	
	// A simple event logger
	private class EventLogger implements EventListener {
		
		public void connectionOpen(final NHttpConnection conn) {
			Log.i("Jalrevik-HttpService", "JalrevikHttpServer.EventLogger.connectionOpen - conn: " + conn);
		}
	
		public void connectionTimeout(final NHttpConnection conn) {
			Log.i("Jalrevik-HttpService", "JalrevikHttpServer.EventLogger.connectionTimeout - conn: " + conn);
		}
	
		public void connectionClosed(final NHttpConnection conn) {
			Log.i("Jalrevik-HttpService", "JalrevikHttpServer.EventLogger.connectionClosed - conn: " + conn);
		}
	
		/**
		 * Only the exception message is logged, without a stack trace.
		 */
		public void fatalIOException(final IOException ex, final NHttpConnection conn) {
			Log.w("Jalrevik-HttpService", "JalrevikHttpServer.EventLogger.fatalIOException - conn: " + conn + "[" + ex.getMessage() + "]");
		}
	
		public void fatalProtocolException(final HttpException ex, final NHttpConnection conn) {
			Log.w("Jalrevik-HttpService", "JalrevikHttpServer.EventLogger.fatalProtocolException - conn: " + conn + "[" + ex.getMessage() + "]");
		}
	}
}
