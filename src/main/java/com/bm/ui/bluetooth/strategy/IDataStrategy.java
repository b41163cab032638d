/*
 * Defines the calls a host makes on a data strategy and the binder code that carries them. A
 * strategy extends the Stub; asInterface gives a caller that Stub directly in its own process, or
 * else a Proxy that packs each call into a Parcel and sends it with transact. The Stub's
 * onTransact checks the interface token, unpacks the arguments in the order the Proxy wrote them,
 * runs the method and writes the reply. Every transact passes flags 0, so each Proxy call, process
 * included, blocks until the remote method returns.
 */
package com.bm.ui.bluetooth.strategy;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.bm.ui.bluetooth.bean.UserData;
import com.bm.ui.bluetooth.linsteners.OnDataProcessedListener;
import com.bm.ui.bluetooth.linsteners.OnStrategyFinishListener;

/**
 * Binder contract for a Bluetooth data strategy that the host drives, possibly from another
 * process. Listeners and the IOBluetooth cross as binders, the user data as a Parcelable.
 */
public interface IDataStrategy extends IInterface {
	void process() throws RemoteException;

	void setOnDataProcessedListener(OnDataProcessedListener listener) throws RemoteException;

	void setOnStrategyFinishListener(OnStrategyFinishListener listener) throws RemoteException;

	void setIOBluetooth(IOBluetooth io) throws RemoteException;

	void setUserData(UserData user) throws RemoteException;

	UserData getUserData() throws RemoteException;

	void cancel() throws RemoteException;

	void onDeviceDisconnected() throws RemoteException;

	void onCharacteristicChanged() throws RemoteException;

	public static abstract class Stub extends Binder implements IDataStrategy {
		/**
		 * The Proxy writes this as the interface token and enforceInterface compares it, so both
		 * sides must hold the same string.
		 */
		private static final String DESCRIPTOR = "com.bm.ui.bluetooth.strategy.IDataStrategy";
		/**
		 * Stub and Proxy share these codes; onTransact's range check assumes process is the lowest
		 * and onCharacteristicChanged the highest, so a new method numbered past it needs that
		 * check widened.
		 */
		static final int TRANSACTION_process = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_setOnDataProcessedListener = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_setOnStrategyFinishListener = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_setIOBluetooth = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_setUserData = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_getUserData = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_cancel = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_onDeviceDisconnected = (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_onCharacteristicChanged = (IBinder.FIRST_CALL_TRANSACTION + 8);

		public Stub() {
			// Registering under DESCRIPTOR makes queryLocalInterface return this object in its own
			// process, which is how asInterface avoids the Proxy.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A null binder gives null, which is how a cleared listener or IOBluetooth reaches the
		 * setters in onTransact.
		 */
		public static IDataStrategy asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IDataStrategy))) {
				return ((IDataStrategy) iin);
			}
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data,
								  android.os.Parcel reply, int flags) throws RemoteException {
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			// Codes outside this interface go to Binder's default handling before the token check,
			// which only this interface's own calls carry.
			if (code < TRANSACTION_process || code > TRANSACTION_onCharacteristicChanged) {
				return super.onTransact(code, data, reply, flags);
			}
			data.enforceInterface(DESCRIPTOR);
			switch (code) {
				case TRANSACTION_process:
					this.process();
					break;
				case TRANSACTION_setOnDataProcessedListener:
					// The binder becomes a local listener or a Proxy back to the caller, so the
					// strategy's callbacks cross the process boundary again.
					this.setOnDataProcessedListener(OnDataProcessedListener.Stub.asInterface(data.readStrongBinder()));
					break;
				case TRANSACTION_setOnStrategyFinishListener:
					this.setOnStrategyFinishListener(OnStrategyFinishListener.Stub.asInterface(data.readStrongBinder()));
					break;
				case TRANSACTION_setIOBluetooth:
					this.setIOBluetooth(IOBluetooth.Stub.asInterface(data.readStrongBinder()));
					break;
				// When the flag is 0 nothing follows and the strategy receives null; setUserData
				// in the Proxy writes exactly this layout.
				case TRANSACTION_setUserData:
					// A leading int marks presence, as in IStrategyProvider.
					this.setUserData((0 != data.readInt()) ? UserData.CREATOR.createFromParcel(data) : null);
					break;
				// Returns on its own because its reply goes on past the exception slot: a presence
				// flag, then age and height, in the order the Proxy's getUserData reads them.
				case TRANSACTION_getUserData: {
					UserData _result = this.getUserData();
					reply.writeNoException();
					if (_result != null) {
						reply.writeInt(1);
						_result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
					} else {
						reply.writeInt(0);
					}
					return true;
				}
				case TRANSACTION_cancel:
					this.cancel();
					break;
				case TRANSACTION_onDeviceDisconnected:
					this.onDeviceDisconnected();
					break;
				case TRANSACTION_onCharacteristicChanged:
					this.onCharacteristicChanged();
					break;
			}
			// The other calls return nothing, so the reply is just the empty exception slot that
			// the Proxy's readException consumes.
			reply.writeNoException();
			return true;
		}

		private static class Proxy implements IDataStrategy {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void process() throws RemoteException {
				call(Stub.TRANSACTION_process, null, false);
			}

			@Override
			public void setOnDataProcessedListener(OnDataProcessedListener listener) throws RemoteException {
				call(Stub.TRANSACTION_setOnDataProcessedListener, listener, true);
			}

			@Override
			public void setOnStrategyFinishListener(OnStrategyFinishListener listener) throws RemoteException {
				call(Stub.TRANSACTION_setOnStrategyFinishListener, listener, true);
			}

			@Override
			public void setIOBluetooth(IOBluetooth io) throws RemoteException {
				call(Stub.TRANSACTION_setIOBluetooth, io, true);
			}

			/**
			 * Parcels come from a pool and are recycled in finally, even when transact or
			 * readException throws.
			 */
			@Override
			public void setUserData(UserData user) throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((user != null)) {
						_data.writeInt(1);
						user.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_setUserData, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public UserData getUserData() throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getUserData, _data, _reply, 0);
					_reply.readException();
					// Each call unpacks a new UserData, so changing the returned object does not
					// change the strategy's copy.
					return (0 != _reply.readInt()) ? UserData.CREATOR.createFromParcel(_reply) : null;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void cancel() throws RemoteException {
				call(Stub.TRANSACTION_cancel, null, false);
			}

			@Override
			public void onDeviceDisconnected() throws RemoteException {
				call(Stub.TRANSACTION_onDeviceDisconnected, null, false);
			}

			@Override
			public void onCharacteristicChanged() throws RemoteException {
				call(Stub.TRANSACTION_onCharacteristicChanged, null, false);
			}

			/**
			 * Sends a call that returns nothing, with the binder of a listener or IOBluetooth as its
			 * argument when withBinder is set (a null one crosses as a null binder).
			 */
			private void call(int code, IInterface binder, boolean withBinder) throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Only the listener and IOBluetooth setters send an argument; process, cancel
					// and the two events send the token alone.
					if (withBinder) {
						_data.writeStrongBinder(binder != null ? binder.asBinder() : null);
					}
					mRemote.transact(code, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
