/*
 * Sets up a Google sign-in client from the library's default options with its scopes adjusted. The
 * Google button launches the sign-in intent under request code 9001 and disables the login
 * buttons. K handles that result: on success it calls completeSignIn with 2 and two fields of the
 * account; on failure it re-enables the buttons and picks a response by status code.
 */
package com.zalberio.completeeartrainer.fragments;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zalberio.completeeartrainer.R;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;

import g.a.a.k.ViewUtils;
import g.e.a.b.b.a.d.GoogleSignInClient;
import g.e.a.b.b.a.d.GoogleSignInResult;
import g.e.a.b.b.a.d.d.j_2;
import g.e.a.b.c.p.f_2;
import g.e.a.b.k.g_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LoginFragment extends LoginBaseFragment {

  public GoogleSignInClient signInClient;

  @Override
  public void K(int request, int response, Intent data) {    
    // Only request 9001, the code used when launching, is handled here; other codes go to the
    // superclass.
    if (request == 9001) {
      GoogleSignInResult result = j_2.a(data);
      
      GoogleSignInAccount acct = result.c;
      
      g_2 task;
      // The task is built from the account only when result.b.P1() holds and an account is
      // present; otherwise it is built from an ApiException converted from the status.
      if (result.b.P1() && acct != null) {
        task = f_2.e(acct);
      } else {
        task = f_2.d(ViewUtils.toApiException(result.b));
      } 
      
      if (task.l()) {
        GoogleSignInAccount account = (GoogleSignInAccount) task.i();
        completeSignIn(2, account.c, account.f);
      }
      else {
        // Re-enables the buttons that were disabled when the sign-in intent was launched.
        setLoginButtonsEnabled(true);
        int resultCode = 0;
        if (task.h() instanceof ApiException) {
          resultCode = ((ApiException)task.h()).b.c;
        }
        // A failure that is not an ApiException keeps code 0 and falls to the last branch, so it
        // is logged and shown.
        if (resultCode == 7) {
          // Network error
          showLoginError(R.string.error_login_general);
        }
        else if ((resultCode == 12501) || (resultCode == 16)) {
          // User cancelled
        }
        else {
          // All the other errors, logged
          ViewUtils.logException(task.h());
          showLoginError(R.string.error_login_general);
        }
      }
    }
    else {
      super.K(request, response, data);
    }
  }
  
  @Override
  public void initContent(Bundle savedInstanceState) {
    super.initContent(savedInstanceState);
    
    // Sign-in options built from the default sign-in options
    GoogleSignInOptions defaults = GoogleSignInOptions.p;
    new HashSet<>();
    new HashMap<>();
    if (defaults == null) {
      throw new NullPointerException("null reference");
    }
    // The defaults' scopes are copied, so removing or adding scopes below leaves the shared
    // defaults untouched.
    Set<Scope> scopes = new HashSet<>(defaults.c);
    Account account = defaults.d;
    Map<Integer, g.e.a.b.b.a.d.d.a> extensions = GoogleSignInOptions.Q1(defaults.j);
    // When scope o is present, scope n is dropped from the set.
    if (scopes.contains(GoogleSignInOptions.o)) {
      Scope replacedScope = GoogleSignInOptions.n;
      if (scopes.contains(replacedScope)) {
        scopes.remove(replacedScope);
      }
    }
    // Scope m is added when defaults.e is set and either there is no account or the scope set is
    // not empty.
    if (defaults.e && (account == null || !scopes.isEmpty())) {
      scopes.add(GoogleSignInOptions.m);
    }
    GoogleSignInOptions gso = new GoogleSignInOptions(3, new ArrayList<>(scopes), account, defaults.e,
        defaults.f, defaults.g_4, defaults.h, defaults.i, extensions, defaults.k);
    signInClient = ViewUtils.getSignInClient(activity, gso);
    
    contentView.findViewById(R.id.login_button_google).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {         
          Intent signInIntent = signInClient.e();
          // Buttons stay disabled until K receives the result under this same request code.
          startActivityForResult(signInIntent, 9001);
          setLoginButtonsEnabled(false);
        }
    });
  }
}
