/*
 * Defines a Binder interface through which a player reports five state changes to a listener,
 * which may live in another process. A caller turns an IBinder into a listener with
 * Stub.asInterface, getting the Stub itself when it is local or a Proxy otherwise. Each Proxy
 * method writes the interface token and sends a one-way transaction with no reply. The Stub's
 * onTransact checks the token and dispatches the code to the matching abstract method, which
 * subclasses implement.
 */
package com.jalrevik.android.app.remote.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface MediaPlayerEventListener extends IInterface {
			
	public void onStateTransitioning() throws RemoteException;
	public void onStateStopped() throws RemoteException;
	public void onStatePlaying() throws RemoteException;
	public void onStatePaused() throws RemoteException;
	public void onStateNoMedia() throws RemoteException;

	public static abstract class Stub extends Binder implements MediaPlayerEventListener
	{
		
		/**
		 * The Proxy writes this token and the Stub checks it, so both sides must use the same
		 * string or enforceInterface rejects the call.
		 */
		private static final String DESCRIPTOR = "com.jalrevik.android.app.remote.aidl.MediaPlayerEventListener";
		
		/**
		 * Codes run consecutively from FIRST_CALL_TRANSACTION, and Proxy and Stub share these
		 * constants. Reordering or renumbering them changes which method a remote peer invokes.
		 */
		static final int TRANSACTION_onStateTransitioning = (IBinder.FIRST_CALL_TRANSACTION);
		static final int TRANSACTION_onStateStopped = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_onStatePlaying = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_onStatePaused = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_onStateNoMedia = (IBinder.FIRST_CALL_TRANSACTION + 4);
		
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}
		
		public static MediaPlayerEventListener asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// queryLocalInterface returns an object only when obj is a local Binder that
			// registered this descriptor, as the Stub constructor does. Otherwise, calls go
			// through a Proxy.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof MediaPlayerEventListener) {
				return (MediaPlayerEventListener) iin;
			}
			return new MediaPlayerEventListener.Stub.Proxy(obj);
		}
		
		@Override
		public IBinder asBinder() {
			return this;
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				// Answers the framework's descriptor query without running any listener method.
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;
				case TRANSACTION_onStateTransitioning: {
					data.enforceInterface(DESCRIPTOR);
					this.onStateTransitioning();
					return true;
				}
				case TRANSACTION_onStateStopped: {
					data.enforceInterface(DESCRIPTOR);
					this.onStateStopped();
					return true;
				}
				case TRANSACTION_onStatePlaying: {
					data.enforceInterface(DESCRIPTOR);
					this.onStatePlaying();
					return true;
				}
				case TRANSACTION_onStatePaused: {
					data.enforceInterface(DESCRIPTOR);
					this.onStatePaused();
					return true;
				}
				case TRANSACTION_onStateNoMedia: {
					data.enforceInterface(DESCRIPTOR);
					this.onStateNoMedia();
					return true;
				}
			}
			// Codes not listed above fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
		
		private static class Proxy implements MediaPlayerEventListener {
			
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
			public void onStateTransitioning() throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// FLAG_ONEWAY makes transact return without waiting for the listener, hence
					// the null reply parcel. Exceptions thrown by the listener do not come back to
					// this caller.
					this.mRemote.transact(TRANSACTION_onStateTransitioning, data, null, IBinder.FLAG_ONEWAY);
				}
				finally {
					// Recycling in finally returns the pooled parcel even if transact throws.
					data.recycle();
				}
			}

			@Override
			public void onStateStopped() throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_onStateStopped, data, null, IBinder.FLAG_ONEWAY);
				}
				finally {
					data.recycle();
				}
			}

			@Override
			public void onStatePlaying() throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_onStatePlaying, data, null, IBinder.FLAG_ONEWAY);
				}
				finally {
					data.recycle();
				}
			}

			@Override
			public void onStatePaused() throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_onStatePaused, data, null, IBinder.FLAG_ONEWAY);
				}
				finally {
					data.recycle();
				}
			}

			@Override
			public void onStateNoMedia() throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_onStateNoMedia, data, null, IBinder.FLAG_ONEWAY);
				}
				finally {
					data.recycle();
				}
			}
			
		}
		
	}
	
}
