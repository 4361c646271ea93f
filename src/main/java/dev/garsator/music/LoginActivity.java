/*
 * Runs the implicit-grant login in a WebView and turns the redirect into an activity result.
 * shouldOverrideUrlLoading lets every page load normally until the URL starts with REDIRECT. It
 * then reads the token data from that URL, sets the result and finishes.
 */
package dev.garsator.music;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dev.garsator.music.API.API;

/**
 * The OAuth login page in a WebView. On the redirect page it returns RESULT_OK with access_token,
 * user_id and secret (when given); an error or back returns RESULT_CANCELED.
 */
public class LoginActivity extends Activity {
    static final String REDIRECT = "https://oauth.vk.com/blank.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // On the redirect, the fragment is placed behind REDIRECT and a question mark so
                // Uri's query parser can read its pairs, since getQueryParameter ignores
                // fragments.
                if (!url.startsWith(REDIRECT)) {
                    return false;
                }
                // The answer is in the fragment: #access_token=...&user_id=...&secret=...
                Uri answer = Uri.parse(REDIRECT + "?" + Uri.parse(url).getEncodedFragment());
                String token = answer.getQueryParameter("access_token");
                if (TextUtils.isEmpty(token)) {
                    setResult(RESULT_CANCELED);
                } else {
                    // user_id is parsed to an int here, so the caller reads it as an int extra.
                    Intent data = new Intent().putExtra("access_token", token)
                            .putExtra("user_id", Integer.parseInt(answer.getQueryParameter("user_id")));
                    if (answer.getQueryParameter("secret") != null) {
                        data.putExtra("secret", answer.getQueryParameter("secret"));
                    }
                    setResult(RESULT_OK, data);
                }
                finish();
                // Returning true stops the WebView from loading the redirect page while the
                // activity closes.
                return true;
            }
        });
        setContentView(webView);
        // The redirect target is REDIRECT itself, which is what lets the prefix check above catch
        // it.
        webView.loadUrl("https://oauth.vk.com/authorize?client_id=" + API.appId
                + "&display=mobile&scope=audio,wall,groups,messages,offline&response_type=token&v=5.52&redirect_uri=" + REDIRECT);
    }
}
