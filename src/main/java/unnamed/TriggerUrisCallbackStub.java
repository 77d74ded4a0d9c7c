/*
 * Binder stub that accepts only transaction code 2. It unmarshals a list of TriggerUriParcel items
 * and publishes it through a shared AtomicReference.
 */
package unnamed;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public final class TriggerUrisCallbackStub extends TransactionBinder implements RemoteListPublisher {

	public final AtomicReference listReference;

	public TriggerUrisCallbackStub(TaskQueue taskQueue, AtomicReference atomicReference) {
		super("com.google.android.gms.measurement.internal.ITriggerUrisCallback");
		this.listReference = atomicReference;
	}

	@Override
	public final boolean onTransact(int code, Parcel parcel, Parcel reply) {
		if (code != 2) {
			return false;
		}
		ArrayList list = parcel.createTypedArrayList(TriggerUriParcel.CREATOR);
		// ensureFullyRead checks the parcel before the list is published.
		ParcelChecks.ensureFullyRead(parcel);
		publishList(list);
		return true;
	}

	@Override
	public final void publishList(List list) {
		AtomicReference listReference = this.listReference;
		// Hand the list over to whoever waits on the reference
		synchronized (listReference) {
			listReference.set(list);
			listReference.notifyAll();
		}
	}
}
