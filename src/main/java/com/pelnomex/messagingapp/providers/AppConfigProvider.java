/*
 * Sends a single GET request carrying the package name and the current user id through the
 * app-wide Volley queue, and GsonRequest parses the reply into AppConfig. On success the config is
 * stored on PelnomexApp first and the optional listener is told afterwards. On failure only the
 * listener hears of it, and the stored config is not touched. With a null listener the call
 * becomes fire-and-forget.
 */
package com.pelnomex.messagingapp.providers;

import android.support.annotation.Nullable;
import android.support.v4.util.Pair;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.model.config.AppConfig;
import com.pelnomex.messagingapp.utils.UrlBuilder;
import com.pelnomex.messagingapp.utils.network.GsonRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the app configuration from the server and stores it on PelnomexApp.
 */
public class AppConfigProvider {
    private static final String TAG = AppConfigProvider.class.getSimpleName();
    private static final String PARAM_PACKAGE_NAME = "packageName";
    private static final String PARAM_UID = "uid";

    /**
     * Fixed at construction and may be null, so every callback path checks it first.
     */
    @Nullable
    AppConfigListener appConfigListener;

    public AppConfigProvider(@Nullable AppConfigListener appConfigListener) {
        this.appConfigListener = appConfigListener;
    }

    /**
     * Each call enqueues a new request, and no check is made for a load that is already pending.
     * UrlBuilder receives the two values as query parameters.
     */
    public void loadAppConfig(String packageName) {
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>(PARAM_PACKAGE_NAME, packageName));
        params.add(new Pair<>(PARAM_UID, PelnomexApp.userId()));

        PelnomexApp.addRequest(new GsonRequest<>(Request.Method.GET,
                UrlBuilder.build(UrlBuilder.Resource.LOAD_APP_SETTINGS, params, null),
                null,
                AppConfig.class,
                new Response.Listener<AppConfig>() {
                    @Override
                    public void onResponse(AppConfig response) {
                        // The config is stored before the listener runs, so the listener can
                        // already read it through PelnomexApp.appConfig().
                        PelnomexApp.setAppConfig(response);
                        if (appConfigListener != null) {
                            appConfigListener.onAppConfigLoaded(response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An error leaves any config stored earlier in place, because setAppConfig is only
                // called on success.
                if(appConfigListener != null) {
                    appConfigListener.onAppConfigError(error);
                }
            }
        })
        );
    }

    /**
     * Exactly one of these two methods runs for each request.
     */
    public interface AppConfigListener {
        void onAppConfigLoaded(AppConfig appConfig);

        void onAppConfigError(VolleyError error);
    }
}
