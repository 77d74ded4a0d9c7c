/*
 * Runs one of three steps chosen by actionId on the thread object passed in. Step 0 downloads the
 * login avatar to the file path in name and queues step 1 on the main thread; on IOException it
 * queues FragmentActionRunnable action 1 instead, which hides the progress dialog. Step 1 shows
 * the downloaded file in the avatar view. Any other id writes name into the account screen's name
 * field and reloads the user.
 */
package com.zalberio.completetrainerapps.fragments;

import android.app.Activity;
import android.widget.ImageView;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;

import java.io.IOException;

import unnamed.AppUtils;
import unnamed.ImageLoader;

public final class AvatarTaskRunnable implements Runnable {
    public final int actionId;
    public final Thread thread;
    public final String name;

    public AvatarTaskRunnable(Thread thread, String name, int actionId) {
        this.actionId = actionId;
        this.thread = thread;
        this.name = name;
    }

    @Override
    public final void run() {
        int actionId = this.actionId;
        String name = this.name;
        Thread thread = this.thread;
        switch (actionId) {
            case 0:
                LoginFragment.LoadAvatarFromUrlAndDismissWaitingScreenThread downloadThread = (LoginFragment.LoadAvatarFromUrlAndDismissWaitingScreenThread) thread;
                try {
                    // Here name is the local destination path, and step 1 reuses it as the file
                    // URI.
                    AppUtils.downloadFile(downloadThread.avatarUrl, name);
                    App.postToMainThread(new AvatarTaskRunnable(downloadThread, name, 1));
                    break;
                } catch (IOException e) {
                    App.postToMainThread(new FragmentActionRunnable(1, downloadThread));
                    return;
                }
            case 1:
                LoginFragment.LoadAvatarFromUrlAndDismissWaitingScreenThread avatarThread = (LoginFragment.LoadAvatarFromUrlAndDismissWaitingScreenThread) thread;
                LoginFragment loginFragment = avatarThread.fragment;
                Activity activity = loginFragment.activity;
                // The fragment may have been detached or its activity closed while the download
                // ran, so the view is touched only while both are still alive.
                if (activity != null && !activity.isFinishing() && loginFragment.isAdded()) {
                    ImageLoader.load("file://".concat(name), (ImageView) loginFragment.mainContentLayout.findViewById(R.id.avatar_image), true, new AutomaticAvatarDisplayCallback(loginFragment));
                }
                break;
            default:
                // In this branch thread must be an OnUserNameEditedThread, and name is the edited
                // user name, not a path.
                MyAccountFragment myAccountFragment = ((MyAccountFragment.OnUserNameEditedThread) thread).fragment;
                myAccountFragment.nameText.setText(name);
                myAccountFragment.reloadUser();
                break;
        }
    }
}
