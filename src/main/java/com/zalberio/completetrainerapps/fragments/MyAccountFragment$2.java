package com.zalberio.completetrainerapps.fragments;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.api.API;
import com.zalberio.completetrainerapps.api.data.APIUser;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import unnamed.MessageLogger;

/**
 * This handles the updateSettings response. Transport failures, HTTP errors, a missing body and a
 * non-zero envelope status all show the same general error, and only status 0 reloads the user.
 */
class MyAccountFragment$2
    implements Callback<API.Envelope<APIUser>>
{

    public final MyAccountFragment fragment;

    public MyAccountFragment$2(MyAccountFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void onFailure(Call call, Throwable throwable)
    {
        MessageLogger.showMessage(R.string.error_api_general_short);
    }

    @Override
    public final void onResponse(Call call, Response response)
    {
        if(!response.isSuccessful() || response.body() == null)
        {
            MessageLogger.showMessage(R.string.error_api_general_short);
            return;
        }
        if(((API.Envelope)response.body()).status != 0)
        {
            MessageLogger.showMessage(R.string.error_api_general_short);
        } else
        {
            fragment.reloadUser();
        }
    }
}
