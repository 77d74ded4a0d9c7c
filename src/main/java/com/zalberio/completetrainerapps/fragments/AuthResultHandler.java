/*
 * Routes three kinds of callback into the fragment it was built with. An OAuth token result goes
 * to a LoginFragment. An activity result and a dialog result go to a StatisticsFragment. Each
 * method casts the stored fragment to the type it needs, so an instance must only receive the
 * callbacks that match the fragment it wraps, or the cast throws ClassCastException. The real work
 * runs as an asynchronous Retrofit call or on a new thread.
 */
package com.zalberio.completetrainerapps.fragments;

import android.content.Intent;

import com.zalberio.completeeartrainer.R;

import net.openid.appauth.AuthorizationException;

import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

import unnamed.AppLogger;
import net.openid.appauth.TokenResponse;
import unnamed.CustomDrillResult;
import unnamed.GoogleApiService;
import unnamed.ResultCallback6;
import unnamed.ResultData;
import androidx.activity.result.ActivityResultCallback;

public final class AuthResultHandler implements ResultCallback6, ActivityResultCallback<ResultData> {
    public final BaseFragment fragment;

    public AuthResultHandler(BaseFragment baseFragment) {
        this.fragment = baseFragment;
    }

    /**
     * With no token the login fails with a general error, and the exception is logged only when
     * one was given. Otherwise the access token is sent as a Bearer header to fetch user info, and
     * GoogleSignInCallback handles the reply.
     */
    public void handleAuthorization(TokenResponse tokenResponse, AuthorizationException authorizationException) {
        LoginFragment loginFragment = (LoginFragment) this.fragment;
        if (tokenResponse == null) {
            if (authorizationException != null) {
                AppLogger.log(authorizationException.toString());
            }
            loginFragment.showLoginError(R.string.error_login_general);
            return;
        }
        // The google.apisUrl system property, when set, replaces the default base URL.
        new Retrofit.Builder().baseUrl(System.getProperty("google.apisUrl", "https://www.googleapis.com/")).addConverterFactory(MoshiConverterFactory.create()).build().create(GoogleApiService.class).getUserInfo("Bearer " + tokenResponse.accessToken).enqueue(new GoogleSignInCallback(loginFragment));
    }

    @Override
    public void onActivityResult(ResultData obj) {
        StatisticsFragment statisticsFragment = (StatisticsFragment) this.fragment;
        ResultData result = obj;
        // -1 is Activity.RESULT_OK; a cancelled pick or a result without data starts no import.
        if (result.resultCode == -1) {
            Intent intent = result.data;
            if (intent != null) {
                statisticsFragment.new ImportDatabaseThread(intent.getData()).start();
            }
        }
    }

    @Override
    public void onResult(CustomDrillResult customDrillResult) {
        StatisticsFragment statisticsFragment = (StatisticsFragment) this.fragment;
        statisticsFragment.new ExportDatabaseThread().start();
    }
}
