/*
 * Connects two callback interfaces to MyAccountFragment by starting one of its inner threads.
 * Every text edit starts OnUserNameEditedThread with the edited text. A result callback starts
 * LeaveSchoolThread when actionId is 1 and ReallyReallyDeleteAccountThread for any other id.
 */
package com.zalberio.completetrainerapps.fragments;

import android.text.Editable;

import unnamed.CustomDrillResult;
import unnamed.ResultCallback6;
import unnamed.TextWatcherCallback;

public final class MyAccountListener implements TextWatcherCallback, ResultCallback6 {
    public final int actionId;
    public final MyAccountFragment fragment;

    public MyAccountListener(MyAccountFragment fragment, int actionId) {
        this.actionId = actionId;
        this.fragment = fragment;
    }

    @Override
    public void onTextEdited(Editable editable) {
        // actionId plays no part here, and a new thread starts for each edit.
        this.fragment.new OnUserNameEditedThread(editable).start();
    }

    @Override
    public void onResult(CustomDrillResult result) {
        int actionId = this.actionId;
        MyAccountFragment myAccountFragment = this.fragment;
        switch (actionId) {
            case 1:
                myAccountFragment.new LeaveSchoolThread().start();
                return;
            default:
                myAccountFragment.new ReallyReallyDeleteAccountThread().start();
                return;
        }
    }
}
