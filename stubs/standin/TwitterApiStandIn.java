/*
 * Stand-in for Twitter's REST API (twitter4j itself is real), served on loopback: it answers
 * the OAuth steps (request token, the browser's authorization page, access token) and status
 * updates with or without media, recording what was posted. pointTwitter4j() aims twitter4j at
 * it through its twitter4j.* system properties.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterApiStandIn
{
	/** One posted status. */
	public static class Post
	{
		public final String text;
		public final boolean withMedia;

		Post(String text, boolean withMedia)
		{
			this.text = text;
			this.withMedia = withMedia;
		}
	}

	public final List<Post> posts = Collections.synchronizedList(new ArrayList<Post>());

	private final HttpServer mServer;
	private final String mBaseUrl;
	private final Map<String, String> mCallbacks = new ConcurrentHashMap<String, String>();
	private final Map<String, String> mVerifiers = new ConcurrentHashMap<String, String>();
	private final Map<String, String> mAccessTokens = new ConcurrentHashMap<String, String>();

	public TwitterApiStandIn() throws IOException
	{
		InetAddress loopback = InetAddress.getLoopbackAddress();
		mServer = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				try {
					answer(exchange);
				} finally {
					exchange.close();
				}
			}
		});
		mServer.start();
		mBaseUrl = "http://" + loopback.getHostAddress() + ":" + mServer.getAddress().getPort() + "/";
	}

	public void pointTwitter4j()
	{
		System.setProperty("twitter4j.restBaseURL", mBaseUrl + "1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", mBaseUrl + "oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", mBaseUrl + "oauth/authorize");
		System.setProperty("twitter4j.oauth.accessTokenURL", mBaseUrl + "oauth/access_token");
	}

	/** An access token as a finished sign-in gives one: {token, secret}. */
	public String[] issueAccessToken()
	{
		String token = "at-" + UUID.randomUUID();
		String secret = UUID.randomUUID().toString();
		mAccessTokens.put(token, secret);
		return new String[] {token, secret};
	}

	private void answer(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		Map<String, String> oauth = oauthParams(exchange.getRequestHeaders().getFirst("Authorization"));
		if (path.startsWith("/oauth/") && "POST".equals(exchange.getRequestMethod())) {
			// OAuth lets oauth_callback and oauth_verifier come in the form body; twitter4j sends them there.
			oauth.putAll(formParams(new String(readAll(exchange.getRequestBody()), "UTF-8")));
		}
		if (path.equals("/oauth/request_token")) {
			String token = "rt-" + UUID.randomUUID();
			mCallbacks.put(token, oauth.get("oauth_callback"));
			send(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID() + "&oauth_callback_confirmed=true");
		} else if (path.equals("/oauth/authorize")) {
			// The page the browser opens; the player allows at once and goes back to the app.
			String token = formParams(exchange.getRequestURI().getRawQuery()).get("oauth_token");
			String callback = (token == null) ? null : mCallbacks.get(token);
			if (callback == null) {
				send(exchange, 400, "unknown request token");
				return;
			}
			String verifier = UUID.randomUUID().toString();
			mVerifiers.put(token, verifier);
			exchange.getResponseHeaders().set("Location", callback + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
			send(exchange, 302, "");
		} else if (path.equals("/oauth/access_token")) {
			String verifier = mVerifiers.remove(String.valueOf(oauth.get("oauth_token")));
			if (verifier == null || !verifier.equals(oauth.get("oauth_verifier"))) {
				send(exchange, 401, "invalid verifier");
				return;
			}
			String[] access = issueAccessToken();
			// Every sign-in here gets the same fixed account, user 1 named player, whereas Twitter
			// returns the account that authorized the app.
			send(exchange, 200, "oauth_token=" + access[0] + "&oauth_token_secret=" + access[1] + "&user_id=1&screen_name=player");
		} else if (path.equals("/1.1/statuses/update.json") || path.equals("/1.1/statuses/update_with_media.json")) {
			if (!mAccessTokens.containsKey(String.valueOf(oauth.get("oauth_token")))) {
				send(exchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
				return;
			}
			String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
			boolean withMedia = path.endsWith("update_with_media.json");
			String text;
			if (withMedia) {
				Matcher m = Pattern.compile("name=\"status\"\r\n(?:[^\r\n]+\r\n)*\r\n(.*?)\r\n--", Pattern.DOTALL).matcher(body);
				text = m.find() ? m.group(1) : "";
			} else {
				text = formParams(body).get("status");
			}
			posts.add(new Post(text, withMedia));
			SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			// The id is the number of posts so far, so ids run 1, 2, 3, unlike Twitter's large,
			// non-consecutive status ids. The reply also carries only id, text, created_at and a
			// small user object, far fewer fields than a Twitter status.
			send(exchange, 200, "{\"id\":" + posts.size() + ",\"text\":" + JSONObject.quote(text) + ",\"created_at\":\""
					+ format.format(new Date()) + "\",\"user\":{\"id\":1,\"screen_name\":\"player\",\"name\":\"player\"}}");
		} else {
			send(exchange, 404, "not found");
		}
	}

	private static Map<String, String> oauthParams(String header) throws IOException
	{
		Map<String, String> params = new HashMap<String, String>();
		if (header != null) {
			Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
			while (m.find()) {
				params.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
			}
		}
		return params;
	}

	private static Map<String, String> formParams(String form) throws IOException
	{
		Map<String, String> params = new HashMap<String, String>();
		if (form != null && !form.isEmpty()) {
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return params;
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int code, String body) throws IOException
	{
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
