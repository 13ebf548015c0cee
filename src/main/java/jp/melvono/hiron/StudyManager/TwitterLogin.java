/*
 * onCreate fetches a request token with the app's consumer key and opens the authorization page in
 * a browser. onNewIntent receives the redirect, exchanges its oauth_verifier for an access token
 * and stores it with MyPref. The Twitter instance and request token are kept in fields between
 * these two calls. Every outcome ends through finishWithResult.
 */
package jp.melvono.hiron.StudyManager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;

import jp.melvono.hiron.StudyManager.util.MyPref;
import jp.melvono.hiron.StudyManager.util.Tweet;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Twitter の認証（OAuth 1.0a）：リクエストトークンを取得して認証ページを開き、コールバックで
 * 受け取った verifier でアクセストークンを取得して保存する。結果は auth_result で返す。
 */
public class TwitterLogin extends Activity {
	/**
	 * The redirect only reaches onNewIntent when its URI starts with this value.
	 */
	static final String CALLBACK_URL = "studymanager://twitter";
	private Twitter twitter;
	private RequestToken requestToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Allows the blocking twitter4j network calls to run on the main thread without StrictMode
		// stopping them.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		// Tweet と同じく設定を毎回作る（TwitterFactory() の既定設定は最初に読んだものから変わらない）
		ConfigurationBuilder cb = new ConfigurationBuilder();
		cb.setOAuthConsumerKey(Tweet.CONSUMER_KEY).setOAuthConsumerSecret(Tweet.CONSUMER_SECRET);
		twitter = new TwitterFactory(cb.build()).getInstance();
		try {
			requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
			String url = twitter.getConfiguration().getOAuthAuthorizationURL() + "?oauth_token=" + requestToken.getToken();
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) {
			finishWithResult(false);
		}
	}

	// 認証ページからのコールバック
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Uri uri = intent.getData();
		// Other intents, or a redirect arriving before a request token exists, are ignored and the
		// activity stays open.
		if (uri == null || !uri.toString().startsWith(CALLBACK_URL) || requestToken == null) {
			return;
		}
		try {
			AccessToken token = twitter.getOAuthAccessToken(requestToken, uri.getQueryParameter("oauth_verifier"));
			MyPref.saveOAuthToken(this, token);
			finishWithResult(true);
		} catch (Exception e) {
			finishWithResult(false);
		}
	}

	private void finishWithResult(boolean result) {
		Intent data = new Intent();
		data.putExtra("auth_result", result);
		// The result code is always RESULT_OK, even on failure; the caller must read the boolean
		// auth_result.
		setResult(RESULT_OK, data);
		finish();
	}
}
