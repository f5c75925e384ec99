/*
 * Sends HTTP GET or POST requests to one configured host, port and path, and turns each response
 * into a yes/no verdict passed to a completion handler. Builder collects the optional settings,
 * fills in a default port and creates the instance. The constructor builds a pooled Apache
 * HttpClient, with JVM-trusted SSL for https, and registers itself with the global CronManager.
 * shoudlAlarm builds the URI by putting the tag EPC in place of ${epc}, sets headers and executes;
 * a status equal to authForbiddenStatus leads to one re-authentication through doAuth and a single
 * retry. Query counts and latencies gathered along the way are logged by the cron callback when
 * they change.
 */
package com.welmevio.device.impl;

import com.welmevio.spec.model.TagDataX;
import com.welmevio.util.ByteUtil;
import com.welmevio.util.JSONUtil;
import com.welmevio.util.LogUtil;
import com.welmevio.util.math.MeasureStats;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.cron.CronCallback;
import net.ihg.util.cron.CronHandler;
import net.ihg.util.cron.CronManager;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;

public class ApacheHTTPClientImpl implements HTTPTransport, CronCallback {
	
	protected static ClassLog log = ClassLogFactory.getLog("[APACHE_HTTP]");

	
	/**
	 * Connection time-to-live in seconds and pool size for every client built here, read once from
	 * global configuration with 30 and 10 passed as the fallbacks.
	 */
	public static final int HTTPCLIENT_TTL_SECS = ConfigurationHelper.getGlobal().getIntX("com.welmevio.URLMessagingServiceX.httpclient.TTL", "com.welmevio.URLMessagingServiceX.httpclient.TTL", 30);
	public static final int HTTPCLIENT_MAX_CONN = ConfigurationHelper.getGlobal().getIntX("com.welmevio.URLMessagingServiceX.httpclient.MaxCon", "com.welmevio.URLMessagingServiceX.httpclient.MaxCon", 10);


	/**
	 * Shared by all requests of this instance; it is null when protocol is https and the SSL
	 * context could not be built.
	 */
	final CloseableHttpClient httpclient;


	final String protocol;
	final String host;

	final int port;
	
	private String file;
	private String method;

	/**
	 * Incremented on each shoudlAlarm call. lastQueries holds the value seen at the previous cron
	 * callback, so statistics are logged only when new queries arrived.
	 */
	private long totalQueries = 0;
	private long lastQueries = 0;

	/**
	 * Request-to-response latencies in milliseconds. A measure is added when a response handler
	 * accepts a response, and once more when the retry is also rejected.
	 */
	private MeasureStats queryTime = MeasureStats.getStats();
	private boolean generateAlarmOnError;
	
	private boolean useAuth;
	private String contentType;
	/**
	 * Sent verbatim as the Authorization header when useAuth is set. doAuth replaces it after a
	 * rejected request, so later calls reuse the new token.
	 */
	private String authToken;
	private String authUsername;
	private String authPassword;
	private String authContentType;
	private String authQueryString;
	private String customContentType;
	private List<String[]> customHeaders;
	/**
	 * Status code treated as a credential rejection; with the Builder default of 0, no real
	 * response matches it.
	 */
	private int authForbiddenStatus;
	private boolean checkpointAuth;
	
	private String authURL;

	private ApacheHTTPClientImpl(String protocol, String host, int port, String method, String file, String username, String password, int timeout, boolean generateAlarmOnError, boolean useAuth, String contentType, String authToken, String authUsername, String authPassword, String authContentType, String authQueryString, String customContentType, List<String[]> customHeaders, int authForbiddenStatus, boolean checkpointAuth, String authURL) {
		
		this.protocol = protocol;
		this.host = host;
		this.port = port;
		this.file = file;
		this.method = method;
		this.generateAlarmOnError = generateAlarmOnError;
		this.useAuth = useAuth; 
		this.contentType = contentType; 
		this.authToken = authToken;
		this.authUsername = authUsername;
		this.authPassword = authPassword;
		this.authContentType = authContentType;
		this.authQueryString = authQueryString;
		this.customContentType = customContentType;
		this.customHeaders = customHeaders;
		this.authForbiddenStatus = authForbiddenStatus;
		this.checkpointAuth = checkpointAuth;
		this.authURL = authURL;

		// Registers callback with the global cron scheduler under the given spec; this happens for
		// each instance built.
		CronManager.getGlobal().addSpecification("0,10,20,30,40,50 * * * *", this);


		// The same timeout, in milliseconds as Apache RequestConfig takes it, bounds both
		// connecting and waiting for data.
		RequestConfig rc = RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build();
		
		HttpClientBuilder builder = HttpClientBuilder.create();
		
		CredentialsProvider provider = null;
		// Server credentials are installed for any auth scope only when both username and password
		// are non-void. They are separate from the authUsername/authPassword pair used by doAuth.
		if (ObjectHelper.isNotVoid(username) && ObjectHelper.isNotVoid(password)) {
			
			provider = new BasicCredentialsProvider();
			UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(username, password);
			provider.setCredentials(AuthScope.ANY, credentials);
		
			builder.setDefaultCredentialsProvider(provider);
		}
		
		if (protocol.equals("https")) {

			SSLContext ctx = null;
			try
			{
		        // A null KeyStore and null strategy make the context use the JVM's default trust
		        // material; DefaultHostnameVerifier then checks the hostnames.
		        ctx = new SSLContextBuilder().loadTrustMaterial((KeyStore) null, null)
		            .build();
			}
			catch (KeyManagementException | NoSuchAlgorithmException  | KeyStoreException e)
			{
				e.printStackTrace();
				log.error("Error when starting SSL configuration", e);
			}

			if (ctx!=null)
			{
		        // https
				httpclient = builder.setDefaultRequestConfig(rc)
					.setConnectionTimeToLive(HTTPCLIENT_TTL_SECS, TimeUnit.SECONDS)
					.setMaxConnTotal(HTTPCLIENT_MAX_CONN)
					.setSSLContext(ctx)
					.setSSLHostnameVerifier(new DefaultHostnameVerifier())
					.build();
			}
			else
			{
				//если ошибка при конфигурировании контекста,
				//то клиент полностью перестает работать
				httpclient = null;
				log.error("The HTTP service will not work because of an intern SSL problem");
			}
		} else {
		
							
			// Plain http gets the same timeouts, TTL and pool limit, without SSL settings.
			httpclient = builder.setDefaultRequestConfig(rc)
				.setConnectionTimeToLive(HTTPCLIENT_TTL_SECS, TimeUnit.SECONDS)
				.setMaxConnTotal(HTTPCLIENT_MAX_CONN)
				.build();
		}
	}


	
	
	/**
	 * Fluent collector for the optional settings; fields left unset stay null, false or 0 and are
	 * passed as they are to the constructor.
	 */
	public static class Builder {
	
		private boolean generateAlarmOnError; 
	
		private boolean useAuth;
		private String authToken;
		private String customContentType;
		private List<String[]> customHeaders;
		private int authForbiddenStatus;
		private String username;
		private String password;
		
		private String authUsername;
		private String authPassword;
		private String authContentType;
		private String authQueryString;
		private boolean checkpointAuth;
		private String authURL;
		
		
		
		public ApacheHTTPClientImpl build(String protocol, String host, int port, String method, String file, int timeout, String contentType) {
			
			// Port 0 means default: https becomes 443 and http becomes 80, compared
			// case-insensitively; any other protocol keeps 0.
			if ("https".equalsIgnoreCase(protocol) && port == 0) {
				port = 443;
			} else if ("http".equalsIgnoreCase(protocol) && port == 0) {
				port = 80;
			}
			
			return new ApacheHTTPClientImpl(protocol,  host,  port,  method,  file,  username,  password,  timeout, generateAlarmOnError, useAuth, contentType, authToken, authUsername, authPassword, authContentType, authQueryString, customContentType, customHeaders, authForbiddenStatus, checkpointAuth, authURL);
		}
		
		public Builder withGenerateAlarmOnError(boolean generateAlarmOnError) {
			this.generateAlarmOnError = generateAlarmOnError;
			return this;
		}
		
		
		public Builder useAuth(boolean useAuth) {
			this.useAuth = useAuth;
			return this;
		}
		
		public Builder useCheckpointAuth(boolean checkpointAuth) {
			this.checkpointAuth = checkpointAuth;
			return this;
		}

		
		public Builder withAuthToken(String authToken) {
			this.authToken = authToken;
			return this;
		}
		
		public Builder withAuthUsername(String authUsername) {
			this.authUsername = authUsername;
			return this;
		}
		
		public Builder withAuthPassword(String authPassword) {
			this.authPassword = authPassword;
			return this;
		}

		public Builder withUsername(String username) {
			this.username = username;
			return this;
		}
		
		public Builder withPassword(String password) {
			this.password = password;
			return this;
		}
		
		public Builder withAuthContentType(String authContentType) {
			this.authContentType = authContentType;
			return this;
		}
		
				
		public Builder withAuthQueryString(String authQueryString) {
			this.authQueryString = authQueryString;
			return this;
		}

		
		
		public Builder withAuthForbiddenStatus(int authForbiddenStatus) {
			this.authForbiddenStatus = authForbiddenStatus;
			return this;
		}

		
		public Builder withCustomContentType(String customContentType) {
			this.customContentType = customContentType;
			return this;
		}

		public Builder withAuthURL(String authURL) {
			this.authURL = authURL;
			return this;
		}



		public Builder withCustomHeaders(List<String[]> customHeaders) {
			this.customHeaders = customHeaders;
			return this;
		}

	}


	
	/**
	 * Logs the total and latency stats only if new queries arrived since the last run, then
	 * returns false to the cron handler.
	 */
	@Override
	public boolean callback(CronHandler handler) {

		if (totalQueries != lastQueries) {
			log.info("ApacheHTTPClientImpl() Total queries: " + totalQueries + " Query time: " + queryTime);
			lastQueries =  totalQueries;
		}
		return false;
	}
	
	/**
	 * Ensures a leading slash and substitutes the EPC; for example alarm/${epc} with epc E200
	 * gives /alarm/E200.
	 */
	private String getURLFile(String file, String epc) {
		if (file.startsWith("/")) {
			return StringUtil.replaceString(file, "${epc}", epc);
		}
		return StringUtil.replaceString("/" + file, "${epc}", epc);
	}
	
	
	
	/**
	 * Uses the text between the first pair of parentheses when present, so a setting like JSON
	 * (application/json) yields application/json; otherwise the value is used as given.
	 */
	private String getRealContentType(String contentType)
	{
		String ctReal = "";
		if (contentType.contains("("))
		{
			int in = contentType.indexOf("(");
			int fi = contentType.indexOf(")");
			
			ctReal = contentType.substring(in+1, fi);
		}
		else
		{
			ctReal = contentType;
		}
		
		return ctReal;
	}
	

	/**
	 * Each call counts as one query, and now marks the start for the latency measure.
	 */
	@Override
	public void shoudlAlarm(final TagDataX tag, final int alarmStatus, final byte[] alarmResponse, final byte[] body, final HTTPOnCompletionHandler h, final HTTPOnErrorHandler error) {

		final long now = System.nanoTime();
		totalQueries++;

		HttpRequestBase request = null;
		
		URI uri = null;
		try {
			
			// With a tag, the path carries its EPC in hex; without one, the configured file is
			// used as it stands, with no added slash and no ${epc} replacement.
			if (tag != null) {
				uri = new URI(protocol, null, host, port, getURLFile(file, tag.getEPC().toHexString()), null, null);
			} else {
				uri = new URI(protocol, null, host, port, file, null, null);
			}
			
			
			HttpUriRequest request1 ;
			// Only GET and POST are sent, and POST carries body as raw bytes. Any other method
			// completes at once with generateAlarmOnError as the verdict.
			if ("GET".equalsIgnoreCase(method)) {
				request1 = new HttpGet(uri);
			} else if ("POST".equalsIgnoreCase(method)){
				request1 =  new HttpPost(uri);
				((HttpPost) request1).setEntity(new ByteArrayEntity(body));
			} else {
				log.error("Unsupported method: " + method);
				h.onComplete( generateAlarmOnError );
				return;
			}
			
			
			// Headers are set before the first attempt. customContentType overrides the type
			// derived from contentType, and each custom header is a name/value pair that replaces
			// any header already set under that name.
			if (useAuth) {
				((HttpRequestBase)request1).setHeader("Authorization", authToken);
			}
			
			((HttpRequestBase)request1).setHeader("Content-Type", customContentType != null ? customContentType : getRealContentType(contentType));
			
			if (customHeaders != null && customHeaders.size() > 0) {
				
				for (String[] header : customHeaders) {
					((HttpRequestBase)request1).setHeader(header[0], header[1]);
				}
				
			}
			
			// For the forbidden status the handler returns -1 without calling h. Otherwise it
			// records latency, calls h.onComplete once with the verdict and returns 0.
			int ret = httpclient.execute(request1, new ResponseHandler<Integer>() {

				@Override
				public Integer handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
						
					if (response.getStatusLine().getStatusCode() == authForbiddenStatus) {
						return -1; 
					}

					queryTime.addMeasure(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - now));
					// With alarmStatus set and a non-empty alarmResponse, both status and body
					// must match; with alarmStatus set and no expected body, only the status is
					// compared; with alarmStatus 0, only the body is compared. For example,
					// alarmStatus 200 with expected body OK gives true only for a 200 reply whose
					// body is exactly OK.
					if (alarmStatus != 0 )
					{
						if (alarmResponse != null && alarmResponse.length > 0)
						{
							h.onComplete( alarmStatus == response.getStatusLine().getStatusCode() && ByteUtil.isEquals(alarmResponse, EntityUtils.toByteArray(response.getEntity())));
						}
						else
						{
							h.onComplete( alarmStatus == response.getStatusLine().getStatusCode() );
						}
					}
					else
					{
						h.onComplete( ByteUtil.isEquals(alarmResponse, EntityUtils.toByteArray(response.getEntity())));
					}		
					return 0;
				}
			});
    	
			// Any accepted response ends the call here; only a credential rejection falls through
			// to re-authentication.
			if (ret != -1) {
				return;
			}
			log.info("HTTP Post failed because of Invalid Credentials...");


			// With useAuth, the token is refreshed and stored in authToken for later calls, and a
			// null token ends the call without calling h or error. Without useAuth, the same
			// request is simply sent once more.
			if (useAuth) {
				authToken = doAuth(httpclient, protocol, host, port, authUsername, authPassword);
				if (authToken == null) {
					log.info("Failed to request Auth credentials!");
					return; 
				} else {
					log.info("Requested Auth credentials.");
					((HttpRequestBase)request1).setHeader("Authorization", authToken);
					
				}
			} 
			
			
			// The single retry uses the same handler logic; a second rejection is not retried.
			ret = httpclient.execute(request1, new ResponseHandler<Integer>() {

				@Override
				public Integer handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {

					if (response.getStatusLine().getStatusCode() == authForbiddenStatus) {
						return -1; 
					}

					queryTime.addMeasure(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - now));
					if (alarmStatus != 0 )
					{
						if (alarmResponse != null && alarmResponse.length > 0)
						{
							h.onComplete( alarmStatus == response.getStatusLine().getStatusCode() && ByteUtil.isEquals(alarmResponse, EntityUtils.toByteArray(response.getEntity())));
						}
						else
						{
							h.onComplete( alarmStatus == response.getStatusLine().getStatusCode() );
						}
					}
					else
					{
						h.onComplete( ByteUtil.isEquals(alarmResponse, EntityUtils.toByteArray(response.getEntity())));
					}		
					return 0;
				}
			});
				
			if (ret != -1) {
				return;
			}
				
			// Latency is still recorded for the doubly rejected call, although h is never called
			// for it.
			queryTime.addMeasure(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - now));
    	
			log.info("HTTP Post failed because of multiple Invalid Credentials... Aborting sending data.");
			
		} catch (URISyntaxException e) {
			// Logging is gated by LogUtil.shouldLogWithTimeFrequency with a 60000 ms interval and
			// a key shared by both failure paths, while error.onError runs on every failure.
			if (LogUtil.shouldLogWithTimeFrequency("HTTPClientImpl.XXX", 60000)) {
				log.error("Error checking URI: " + uri);
			}
			
			
			error.onError(e);
			
		} 
		catch (IOException e) {
			if (LogUtil.shouldLogWithTimeFrequency("HTTPClientImpl.XXX", 60000)) {
				log.error("Error checking URI: " + uri);
			}
			
			
			error.onError(e);
		}
		
		
	}


	
	
	/**
	 * Posts credentials to authURL on the same host, with authQueryString as the query, and
	 * returns the new Authorization value, or null on any non-200 status.
	 */
	private String doAuth(CloseableHttpClient httpclient, String protocol, String host, int port, String username, String password) throws URISyntaxException, ClientProtocolException, IOException {
		
		URI uri = new URI(protocol, null, host, port, authURL, authQueryString, null);
		HttpPost httppost = new HttpPost(uri);
		httppost.setHeader("Content-Type", authContentType);

		// Checkpoint mode puts Basic plus the MIME Base64 encoding of username:password in an
		// Authentication header; otherwise the credentials go in a URL-encoded form body.
		if (checkpointAuth) {
			String tmp = username + ":" + password;
			tmp = "Basic " + Base64.getMimeEncoder().encodeToString(tmp.getBytes());
			
			httppost.setHeader("Authentication", tmp );
		} else {
			httppost.setEntity(new StringEntity("username=" + URLEncoder.encode(String.valueOf(username), "UTF-8")
					+ "&password=" + URLEncoder.encode(String.valueOf(password), "UTF-8")));

		}		
		
		
		return httpclient.execute(httppost, new ResponseHandler<String>() {

			@Override
			public String handleResponse(HttpResponse r) throws ClientProtocolException, IOException {
				
				if (r.getStatusLine().getStatusCode() == 200) {
					
					// A checkpoint response is JSON whose ApiKey entry becomes the token, or null
					// if parsing or the cast fails; otherwise the whole response body is the
					// token.
					if (checkpointAuth) {
						String json = EntityUtils.toString(r.getEntity());
						
						try {
							Map m = (Map)JSONUtil.fromJSON(json);
							return (String)m.get("ApiKey");
						} catch (Exception e) {
							e.printStackTrace();
						}
						return null;
					} else {
						return EntityUtils.toString(r.getEntity());
					}
				}  
				
				// Non-200 replies are logged with their body and yield null.
				log.warn("Invalid status code[" + r.getStatusLine().getStatusCode()  + "], body: " + EntityUtils.toString(r.getEntity())  + ". Perhaps invalid credentials?");
				
				return null;
			}
		});
		
		
		
		
	}


	/**
	 * Sends a GET to the configured path with fakeEpc substituted and throws IOException on a
	 * malformed URI or a transport failure; the status code is not checked.
	 */
	@Override
	public void testServer(String fakeEpc) throws IOException {

		URI uri;
		try {
			uri = new URI(protocol, null, host, port, getURLFile(file, fakeEpc), null, null);
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
		HttpGet httpget = new HttpGet(uri);
				 
		// The body is consumed so the pooled connection is released.
		EntityUtils.consume(httpclient.execute(httpget).getEntity());
		
		
	}
	
}
