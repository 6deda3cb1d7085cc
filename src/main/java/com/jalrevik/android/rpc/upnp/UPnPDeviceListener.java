/*
 * Binder interface through which device discovery and device loss are reported to a listener that
 * may run in another process. Stub is the receiving side: it unpacks each incoming transaction and
 * calls the matching abstract method. Proxy is the sending side: it packs the device into a parcel
 * and sends a one-way transaction, so the caller does not wait for the listener. Both sides must
 * agree on the descriptor string, the transaction codes and the parcel layout, which is a presence
 * int followed by the device.
 */
package com.jalrevik.android.rpc.upnp;

import android.os.RemoteException;

public interface UPnPDeviceListener extends android.os.IInterface {

	public void deviceDiscovered(Device device) throws RemoteException;

	public void deviceLost(Device device) throws RemoteException;

	public static abstract class Stub extends android.os.Binder implements
			UPnPDeviceListener {

		private static final java.lang.String DESCRIPTOR = "com.jalrevik.android.rpc.upnp.UPnPDeviceListener";

		/**
		 * Proxy sends these codes and onTransact switches on them, so renumbering them on only one
		 * side would send calls to the wrong method.
		 */
		static final int TRANSACTION_deviceDiscovered = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_deviceLost = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * When the binder lives in this process, returns the local object itself, so no
		 * marshalling happens; otherwise wraps the binder in a Proxy. A null binder gives null.
		 */
		public static UPnPDeviceListener asInterface(android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = (android.os.IInterface) obj
					.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof UPnPDeviceListener))) {
				return ((UPnPDeviceListener) iin);
			}
			return new UPnPDeviceListener.Stub.Proxy(obj);
		}

		public android.os.IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data,
				android.os.Parcel reply, int flags)
				throws android.os.RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_deviceDiscovered: {
				// Throws if the interface token the proxy wrote first does not match DESCRIPTOR.
				data.enforceInterface(DESCRIPTOR);
				Device dev;
				// A leading 0 marks a null device; any other value means a Device parcel follows.
				if ((0 != data.readInt())) {
					dev = Device.CREATOR.createFromParcel(data);
				} else {
					dev = null;
				}
				this.deviceDiscovered(dev);
				break;
			}
			case TRANSACTION_deviceLost: {
				data.enforceInterface(DESCRIPTOR);
				Device dev;
				if ((0 != data.readInt())) {
					dev = Device.CREATOR.createFromParcel(data);
				} else {
					dev = null;
				}
				this.deviceLost(dev);
				break;
			}
			default: {
				return super.onTransact(code, data, reply, flags);
			}
			}
			// Nothing is written to reply, because the proxy sends these calls one-way with no
			// reply parcel.
			return true;
		}

		private static class Proxy implements UPnPDeviceListener {
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			public android.os.IBinder asBinder() {
				return mRemote;
			}

			public java.lang.String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			public void deviceDiscovered(Device dev) throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((dev != null)) {
						_data.writeInt(1);
						dev.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					// FLAG_ONEWAY makes transact return without waiting for the remote method to
					// run, which is why the reply parcel is null.
					mRemote.transact(
							UPnPDeviceListener.Stub.TRANSACTION_deviceDiscovered,
							_data, null,
							android.os.IBinder.FLAG_ONEWAY);
				} finally {
					// The parcel came from the shared pool through obtain, so it is recycled in
					// finally even when transact throws.
					_data.recycle();
				}
			}

			public void deviceLost(Device dev) throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((dev != null)) {
						_data.writeInt(1);
						dev.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(
							UPnPDeviceListener.Stub.TRANSACTION_deviceLost,
							_data, null,
							android.os.IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

		}
	}
}
