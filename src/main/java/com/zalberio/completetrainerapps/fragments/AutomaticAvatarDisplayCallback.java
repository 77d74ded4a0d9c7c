/*
 * Marks in the fragment that the automatic avatar is shown and clears the manually picked flag, so
 * a restore reloads the automatic file; an error changes nothing.
 */
package com.zalberio.completetrainerapps.fragments;

import unnamed.ImageLoadCallback;

// Local avatar display callback logic
class AutomaticAvatarDisplayCallback implements ImageLoadCallback {

    private final LoginFragment fragment;

    public AutomaticAvatarDisplayCallback(LoginFragment fragment) {

        this.fragment = fragment;

    }

    @Override
    public void onSuccess() {

        fragment.automaticAvatarDisplayed = true;
        fragment.manuallyPickedAvatarDisplayed = false;

    }

    @Override
    public void onError() {

    }

}
