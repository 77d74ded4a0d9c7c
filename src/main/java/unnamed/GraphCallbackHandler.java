/*
 * Handles a GraphResponse in one of several ways, chosen by the type given at construction, and
 * casts the stored target to the matching class. Type 0 copies token fields from the JSON body
 * into an AccessTokenInfo. Types 1 and 2 delete cached files once the response reports success.
 * Any other type turns a profile response into either a sign-in on the login fragment or a login
 * error.
 */
package unnamed;

import android.text.TextUtils;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.fragments.LoginFragment;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class GraphCallbackHandler implements ResultCallback2
{
    public final int type;
    public final Object target;

    public GraphCallbackHandler(final int type, final Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void onResult(final GraphResponse graphResponse) {
        // The target must be of the class this type expects, or the cast throws
        // ClassCastException.
        switch (this.type) {
            case 0: {
                final AccessTokenInfo accessTokenInfo = (AccessTokenInfo)this.target;
                final JSONObject jsonBody = graphResponse.jsonBody;
                // A missing body leaves the token info unchanged. Missing keys fall back to an
                // empty string or zero, and graph_domain falls back to null.
                if (jsonBody != null) {
                    accessTokenInfo.accessToken = jsonBody.optString("access_token");
                    accessTokenInfo.expiresAt = jsonBody.optInt("expires_at");
                    accessTokenInfo.expiresIn = jsonBody.optInt("expires_in");
                    accessTokenInfo.dataAccessExpirationTime = jsonBody.optLong("data_access_expiration_time");
                    accessTokenInfo.graphDomain = jsonBody.optString("graph_domain", (String)null);
                    break;
                }
                break;
            }
            case 1: {
                final ArrayList entries = (ArrayList)this.target;
                try {
                    // Files are deleted only when there is no error and the body's success flag is
                    // true. If the body has no boolean success, getBoolean throws, the exception
                    // is swallowed and nothing is deleted.
                    if (graphResponse.error == null) {
                        final JSONObject jsonBody = graphResponse.jsonBody;
                        if (jsonBody != null && jsonBody.getBoolean("success")) {
                            final Iterator iterator = entries.iterator();
                            while (iterator.hasNext()) {
                                CacheFiles.deleteCacheFile(((CachedEntry)iterator.next()).cacheFile);
                            }
                        }
                    }
                }
                catch (JSONException ex) {}
                break;
            }
            case 2: {
                final CachedRecord record = (CachedRecord)this.target;
                try {
                    if (graphResponse.error == null) {
                        final JSONObject jsonBody = graphResponse.jsonBody;
                        if (jsonBody != null && jsonBody.getBoolean("success")) {
                            CacheFiles.deleteCacheFile(record.cacheFile);
                        }
                    }
                }
                catch (JSONException ex) {}
                break;
            }
            default: {
                final LoginCallback loginCallback = (LoginCallback)this.target;
                // With no callback, the response is ignored.
                if (loginCallback == null) {
                    break;
                }
                final JSONObject bodyObject = graphResponse.bodyObject;
                final LoginFragment fragment = loginCallback.fragment;
                // A missing body or any error shows the general login error without reading any
                // fields.
                if (bodyObject == null || graphResponse.error != null) {
                    fragment.showLoginError(R.string.error_login_general);
                    break;
                }
                String id;
                String name;
                String email;
                // id and name are required. If either is missing, the general error is shown and
                // nothing else happens.
                try {
                    id = bodyObject.getString("id");
                    name = bodyObject.getString("name");
                    email = null;
                }
                catch (Exception ex) {
                    fragment.showLoginError(R.string.error_login_general);
                    return;
                }
                // email is optional and stays null when it is absent.
                try {
                    email = bodyObject.getString("email");
                }
                catch (Exception ignored) {}
                // Starts as true, so any failure while reading the picture data counts as a
                // silhouette.
                boolean silhouette = true;
                try {
                    final JSONObject jsonObject = bodyObject.getJSONObject("picture").getJSONObject("data");
                    final boolean isSilhouette = jsonObject.getBoolean("is_silhouette");
                    // The url is read only to require it. If it is missing, the exception skips
                    // the assignment below and silhouette stays true.
                    jsonObject.getString("url");
                    silhouette = isSilhouette;
                }
                catch (Exception ignored) {}
                // The picture address is built from the id, but it is passed on only when the
                // picture is not a silhouette; otherwise null is passed.
                final String pictureUrl = StringUtils.concat("https://graph.facebook.com/", id, "/picture?type=large");
                // An empty id leads to the general error instead of a sign-in.
                if (!TextUtils.isEmpty(id)) {
                    fragment.signInWithAccount(id, name, email, 6, silhouette ? null : pictureUrl);
                }
                else {
                    fragment.showLoginError(R.string.error_login_general);
                }
                break;
            }
        }
    }
}
