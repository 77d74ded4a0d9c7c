/*
 * Binder base for incoming IPC callbacks, where kind decides how onTransact decodes each call.
 * Kind 0 reads sign-in results made of Google Play services Status and GoogleSignInAccount plus
 * local parcelables. Kind 2 forwards a status int to a delegate, and kind 3 turns a review-flow
 * Bundle into a task result. Kind 1 and all other kinds defer to the subclass hooks
 * dispatchTransact and handleDefaultTransact. asBinder returns this object, so one instance is
 * both the interface and its Binder.
 */
package unnamed;

import android.app.PendingIntent;
import android.os.BadParcelableException;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

public abstract class RemoteStub extends Binder implements IInterface {

    /**
     * Selects the branch in onTransact: 0 sign-in callbacks, 1 dispatchTransact, 2 ReadyCallbacks,
     * 3 ReviewCallbacks, and anything else handleDefaultTransact.
     */
    public final int kind;

    public RemoteStub(int kind, String descriptor) {
        this.kind = kind;
        // Every kind attaches this object under descriptor; getInterfaceDescriptor then returns
        // the value that the enforceInterface checks compare with.
        switch (kind) {
            case 4:
                attachInterface(this, descriptor);
                break;
            default:
                attachInterface(this, descriptor);
                break;
        }
    }

    /**
     * Attaches no descriptor, unlike the two-argument constructor.
     */
    public RemoteStub(int kind) {
        this.kind = kind;
    }

    /**
     * Hook for kind 1, reached after the token check for user codes; its return value becomes
     * onTransact's.
     */
    public abstract boolean dispatchTransact(int code, Parcel data, Parcel reply);

    /**
     * Hook for any other kind. It returns false by default, so Binder treats every code as
     * unhandled unless a subclass overrides it.
     */
    public boolean handleDefaultTransact(int code, Parcel data, Parcel reply) {
        return false;
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above the user transaction range go to Binder; user codes must carry the interface token.
        switch (this.kind) {
            case 0: {
                if (code > 16777215) {
                    if (super.onTransact(code, data, reply, flags)) {
                        return true;
                    }
                } else {
                    data.enforceInterface(getInterfaceDescriptor());
                }
                // Kind 0 objects must be SignInCallbacks, or this cast throws ClassCastException.
                SignInCallbacks callback = (SignInCallbacks) this;
                // Each known code reads its parcelables in wire order, then writes a no-exception
                // reply. Code 8 also posts a StatusRunnable to callback.handler, so that work runs
                // on the handler's thread rather than the Binder thread.
                switch (code) {
                    case 3: {
                        ResultData val0 = (ResultData) ParcelableHelper.readParcelable(data, ResultData.CREATOR);
                        AccountInfo val1 = (AccountInfo) ParcelableHelper.readParcelable(data, AccountInfo.CREATOR);
                        ParcelableHelper.finishRead(data);
                        reply.writeNoException();
                        break;
                    }
                    case 4: {
                        Status val0 = (Status) ParcelableHelper.readParcelable(data, Status.CREATOR);
                        ParcelableHelper.finishRead(data);
                        reply.writeNoException();
                        break;
                    }
                    case 6: {
                        Status val0 = (Status) ParcelableHelper.readParcelable(data, Status.CREATOR);
                        ParcelableHelper.finishRead(data);
                        reply.writeNoException();
                        break;
                    }
                    case 7: {
                        Status val0 = (Status) ParcelableHelper.readParcelable(data, Status.CREATOR);
                        GoogleSignInAccount val1 = (GoogleSignInAccount) ParcelableHelper.readParcelable(data, GoogleSignInAccount.CREATOR);
                        ParcelableHelper.finishRead(data);
                        reply.writeNoException();
                        break;
                    }
                    case 8: {
                        ExtraInfo val0 = (ExtraInfo) ParcelableHelper.readParcelable(data, ExtraInfo.CREATOR);
                        ParcelableHelper.finishRead(data);
                        StatusRunnable runnable = new StatusRunnable(callback, val0, 9, false);
                        callback.handler.post(runnable);
                        reply.writeNoException();
                        break;
                    }
                    case 9: {
                        SyncInfo val0 = (SyncInfo) ParcelableHelper.readParcelable(data, SyncInfo.CREATOR);
                        ParcelableHelper.finishRead(data);
                        reply.writeNoException();
                        break;
                    }
                    default:
                        // Unknown codes return false, which Binder reports as an unhandled
                        // transaction.
                        return false;
                }
                return true;
            }
            case 1:
                if (code > 16777215) {
                    if (super.onTransact(code, data, reply, flags)) {
                        return true;
                    }
                } else {
                    data.enforceInterface(getInterfaceDescriptor());
                }
                return this.dispatchTransact(code, data, reply);
            case 2: {
                if (code > 16777215) {
                    if (super.onTransact(code, data, reply, flags)) {
                        return true;
                    }
                } else {
                    data.enforceInterface(getInterfaceDescriptor());
                }
                ReadyCallbacks callback = (ReadyCallbacks) this;
                switch (code) {
                    case 1: {
                        // Reads one int, then rejects any leftover bytes with
                        // BadParcelableException before the delegate sees the status. No reply is
                        // written.
                        int status = data.readInt();
                        int version = ProtocolVersion.version;
                        int dataAvail = data.dataAvail();
                        if (dataAvail > 0) {
                            throw new BadParcelableException(StringHelper.concat("Parcel data not fully consumed, unread size: ",
                                    dataAvail));
                        }
                        callback.delegate.notifyResult(status);
                        return true;
                    }
                    default:
                        return false;
                }
            }
            case 3: {
                if (code > 16777215) {
                    if (super.onTransact(code, data, reply, flags)) {
                        return true;
                    }
                } else {
                    data.enforceInterface(getInterfaceDescriptor());
                }
                ReviewCallbacks callback = (ReviewCallbacks) this;
                switch (code) {
                    case 2: {
                        Parcelable.Creator<Bundle> creator = Bundle.CREATOR;
                        int version = BundleSupport.version;
                        Bundle arg = null;
                        // A leading int of 0 stands for a null Bundle; any other value means a
                        // Bundle follows.
                        if (data.readInt() != 0) {
                            arg = creator.createFromParcel(data);
                        }
                        // The same leftover-bytes check as code 1 runs before any state is
                        // changed.
                        int dataAvail = data.dataAvail();
                        if (dataAvail > 0) {
                            throw new BadParcelableException(StringHelper.concat("Parcel data not fully consumed, unread size: ",
                                    dataAvail));
                        }
                        // When a review session is held, this task source is removed from its
                        // pending set under session.lock, and a CleanupRunnable is posted to the
                        // session's handler.
                        ReviewSession session = callback.holder.session;
                        if (session != null) {
                            ql1 source = callback.taskSource;
                            synchronized (session.lock) {
                                session.pending.remove(source);
                            }
                            CleanupRunnable cleanup = new CleanupRunnable(0, session);
                            session.handler().post(cleanup);
                        }
                        callback.logger.log("onGetLaunchReviewFlowInfo");
                        // The result is built from the confirmation_intent and is_review_no_op
                        // entries of the received Bundle, then handed to callback.taskSource.
                        PendingIntent intent = (PendingIntent) arg.get("confirmation_intent");
                        boolean noop = arg.getBoolean("is_review_no_op");
                        o02 taskResult = new o02(intent, noop);
                        callback.taskSource.b(taskResult);
                        return true;
                    }
                    default:
                        return false;
                }
            }
            default:
                if (code > 16777215) {
                    if (super.onTransact(code, data, reply, flags)) {
                        return true;
                    }
                } else {
                    data.enforceInterface(getInterfaceDescriptor());
                }
                return this.handleDefaultTransact(code, data, reply);
        }
    }
}
