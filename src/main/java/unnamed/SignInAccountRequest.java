/*
 * Parcelable request that carries a version, an account, a session id and a GoogleSignInAccount,
 * written as four numbered fields.
 */
package unnamed;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class SignInAccountRequest extends ParcelBase {
    public static final Parcelable.Creator<SignInAccountRequest> CREATOR = new ParcelCreator(3);
    public final Account account;
    public final GoogleSignInAccount signInAccount;
    public final int sessionId;
    public final int version;

    /**
     * The first argument is stored as version.
     */
    public SignInAccountRequest(final int n, final Account account, final int sessionId, final GoogleSignInAccount signInAccount) {
        this.version = n;
        this.account = account;
        this.sessionId = sessionId;
        this.signInAccount = signInAccount;
    }

    @Override
    public final void writeToParcel(final Parcel parcel, final int n) {
        // Every field must be written between beginHeader and finishHeader, using the position
        // beginHeader returned. Fields go in order from 1 to 4.
        final int beginHeader = ParcelWriter.beginHeader(parcel, 20293);
        // Each int field gets a hand-written field header before the raw int. The parcelables go
        // through writeParcelable with the caller's flags.
        ParcelWriter.writeFieldHeader(parcel, 1, 4);
        parcel.writeInt(this.version);
        ParcelWriter.writeParcelable(parcel, 2, this.account, n);
        ParcelWriter.writeFieldHeader(parcel, 3, 4);
        parcel.writeInt(this.sessionId);
        ParcelWriter.writeParcelable(parcel, 4, this.signInAccount, n);
        ParcelWriter.finishHeader(parcel, beginHeader);
    }
}
