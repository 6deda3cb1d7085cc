/*
 * Carries four device discovery and loss notifications across a binder. The sending side wraps the
 * listener's binder with asInterface and calls a Proxy method. That method writes the interface
 * token, a presence flag and the Device into a parcel and sends it under its own transaction code.
 * The receiving Stub's onTransact checks the token, rebuilds the Device and calls the matching
 * method that its subclass implements. The two sides share only DESCRIPTOR, the transaction codes
 * and this parcel layout, so all three must stay in step.
 */
package com.jalrevik.android.app.remote.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for media source and player discovery callbacks. Every proxy call is one-way, so the caller never
 * waits for the listener and gets no result back.
 */
public interface MediaDeviceEventListener extends IInterface {
	
	/**
	 * A null Device is allowed: the Proxy sends it as a zero flag and the Stub hands null to the
	 * implementation.
	 */
	public void onMediaSourceDiscovered(Device device) throws RemoteException;
	public void onMediaSourceLost(Device device) throws RemoteException;
	public void onMediaPlayerDiscovered(Device device) throws RemoteException;
	public void onMediaPlayerLost(Device device) throws RemoteException;

	/**
	 * The receiving process subclasses Stub and implements the four callbacks; its asBinder() is
	 * the binder given to the sending side.
	 */
	public static abstract class Stub extends Binder implements MediaDeviceEventListener
	{
		
		/**
		 * Both ends must use the same descriptor, because enforceInterface rejects a transaction
		 * whose token differs.
		 */
		private static final String DESCRIPTOR = "com.jalrevik.android.app.remote.aidl.MediaDeviceEventListener";
		
		/**
		 * Codes count up from FIRST_CALL_TRANSACTION in this order. Renumbering breaks any peer
		 * built with the old numbering.
		 */
		static final int TRANSACTION_onMediaSourceDiscovered = (IBinder.FIRST_CALL_TRANSACTION);
		static final int TRANSACTION_onMediaSourceLost = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_onMediaPlayerDiscovered = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_onMediaPlayerLost = (IBinder.FIRST_CALL_TRANSACTION + 3);
		
		public Stub() {
			// Registers this object under DESCRIPTOR, so queryLocalInterface in asInterface finds
			// it when the caller and the listener share a process.
			this.attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * When obj lives in this process, the local Stub itself is returned and calls skip
		 * parceling. Otherwise obj is wrapped in a Proxy. Null in gives null out.
		 */
		public static MediaDeviceEventListener asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof MediaDeviceEventListener) {
				return (MediaDeviceEventListener) iin;
			}
			return new MediaDeviceEventListener.Stub.Proxy(obj);
		}
		
		@Override
		public IBinder asBinder() {
			return this;
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				// Answers the framework's descriptor query.
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;
				case TRANSACTION_onMediaSourceDiscovered: {
					data.enforceInterface(DESCRIPTOR);
					// The int is the Proxy's presence flag: 0 means null was sent and no Device
					// data follows, and any other value means Device data follows. Reads must
					// follow the write order: token, flag, Device.
					Device _arg0 = (data.readInt() != 0) ? Device.CREATOR.createFromParcel(data) : null;
					this.onMediaSourceDiscovered(_arg0);
					// Nothing is written to reply, because the Proxy sends every call with a null
					// reply parcel.
					return true;
				}
				case TRANSACTION_onMediaSourceLost: {
					data.enforceInterface(DESCRIPTOR);
					Device _arg0 = (data.readInt() != 0) ? Device.CREATOR.createFromParcel(data) : null;
					this.onMediaSourceLost(_arg0);
					return true;
				}
				case TRANSACTION_onMediaPlayerDiscovered: {
					data.enforceInterface(DESCRIPTOR);
					Device _arg0 = (data.readInt() != 0) ? Device.CREATOR.createFromParcel(data) : null;
					this.onMediaPlayerDiscovered(_arg0);
					return true;
				}
				case TRANSACTION_onMediaPlayerLost: {
					data.enforceInterface(DESCRIPTOR);
					Device _arg0 = (data.readInt() != 0) ? Device.CREATOR.createFromParcel(data) : null;
					this.onMediaPlayerLost(_arg0);
					return true;
				}
			}
			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
		
		/**
		 * Sender-side implementation: each call marshals its argument and sends one transaction to
		 * mRemote, returning no result.
		 */
		private static class Proxy implements MediaDeviceEventListener {
			
			private IBinder mRemote;
			
			Proxy(IBinder remote) {
				this.mRemote = remote;
			}
			
			@Override
			public IBinder asBinder() {
				return this.mRemote;
			}
			
			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void onMediaSourceDiscovered(Device device) throws RemoteException {
				// Parcel.obtain takes a parcel from the platform's pool; the finally block
				// recycles it whether or not transact throws.
				Parcel data = Parcel.obtain();
				try {
					// The token goes first because the Stub's enforceInterface reads it before
					// anything else.
					data.writeInterfaceToken(DESCRIPTOR);
					if (device != null) {
						data.writeInt(1);
						device.writeToParcel(data, 0);
					}
					else {
						data.writeInt(0);
					}
					// No reply parcel is passed because the call is sent with FLAG_ONEWAY; a
					// RemoteException from transact still propagates to the caller.
					this.mRemote.transact(TRANSACTION_onMediaSourceDiscovered, data, null, IBinder.FLAG_ONEWAY);
				}
				finally {
					data.recycle();
				}
			}

			@Override
			public void onMediaSourceLost(Device device) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (device != null) {
						data.writeInt(1);
						device.writeToParcel(data, 0);
					}
					else {
						data.writeInt(0);
					}
					this.mRemote.transact(TRANSACTION_onMediaSourceLost, data, null, IBinder.FLAG_ONEWAY);
				}
				finally {
					data.recycle();
				}
			}

			@Override
			public void onMediaPlayerDiscovered(Device device) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (device != null) {
						data.writeInt(1);
						device.writeToParcel(data, 0);
					}
					else {
						data.writeInt(0);
					}
					this.mRemote.transact(TRANSACTION_onMediaPlayerDiscovered, data, null, IBinder.FLAG_ONEWAY);
				}
				finally {
					data.recycle();
				}
			}

			@Override
			public void onMediaPlayerLost(Device device) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (device != null) {
						data.writeInt(1);
						device.writeToParcel(data, 0);
					}
					else {
						data.writeInt(0);
					}
					this.mRemote.transact(TRANSACTION_onMediaPlayerLost, data, null, IBinder.FLAG_ONEWAY);
				}
				finally {
					data.recycle();
				}
			}
			
		}
		
	}
	
}
