/*
 * Carries network and lifecycle callbacks from one process to a listener in another over Binder. A
 * sender turns a binder into a listener with Stub.asInterface, which returns a Proxy for a remote
 * object. Each Proxy method writes the interface token and its arguments into a Parcel and sends
 * them under that method's transaction code. The receiver subclasses Stub, whose onTransact checks
 * the token, reads the arguments back in the same order and calls the subclass's method. Proxy
 * write order, onTransact read order and the code numbering must stay in step on both ends,
 * because the parcel carries no field names.
 */
package com.jalrevik.android.app.remote.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for network callbacks: connectivity, Jalrevik masters, and the network client's and
 * manager's lifecycle. Connection types and lifecycle events cross as the ints of RemoteConstants. Every proxy call is one-way, so the caller never
 * waits for the listener and gets no result back.
 */
public interface JalrevikNetworkManagerListener extends IInterface {
	
	/**
	 * Adding a callback means declaring it here and giving it the next transaction code, a case in
	 * onTransact and a Proxy method. Stub is abstract, so each concrete subclass must implement
	 * every method declared here.
	 */
	public void onConnected(String currentConnID, int connectionType, boolean isConnectionMobile) throws RemoteException;
	public void onDifferentConnectionPermitted(String lastConnID, String currentConnID, int connectionType, boolean isConnectionMobile) throws RemoteException;
	public void onDifferentConnectionNotPermitted(String lastConnID, String currentConnID, int connectionType, boolean isConnectionMobile) throws RemoteException;
	public void onNoConnection(String lastConnID, boolean isWiFiEnabled, boolean hasAvailableMobileConnection) throws RemoteException;
	public void onJalrevikMasterDiscovered(String friendlyName) throws RemoteException;
	public void onJalrevikMasterLost(String friendlyName) throws RemoteException;
	public void onUnregisteredJalrevikMasterDiscovered(String friendlyName) throws RemoteException;
	public void onUnregisteredJalrevikMasterLost(String friendlyName) throws RemoteException;
	public void onNetworkClientStarting(boolean isRestart, boolean isRenew) throws RemoteException;
	public void onNetworkClientStarted(boolean isRestart, boolean isRenew, String masterFriendlyName) throws RemoteException;
	public void onNetworkClientStopping(boolean isRestart, boolean isRenew, boolean isConnected) throws RemoteException;
	public void onNetworkClientStopped(boolean isRestart, boolean isRenew, boolean isConnected) throws RemoteException;
	public void onNetworkClientLifecycleError(String message, int lifecycleEvent) throws RemoteException;
	public void onNetworkManagerStarting() throws RemoteException;
	public void onNetworkManagerStarted() throws RemoteException;
	public void onNetworkManagerStopping() throws RemoteException;
	public void onNetworkManagerStopped(boolean isShutdown) throws RemoteException;

	/**
	 * Receiving side: a Binder that is also the listener, so a subclass only implements the
	 * callbacks, and onTransact dispatches incoming transactions to them.
	 */
	public static abstract class Stub extends Binder implements JalrevikNetworkManagerListener
	{
		
		/**
		 * Both ends must use the same descriptor, because enforceInterface rejects a transaction
		 * whose token differs.
		 */
		private static final String DESCRIPTOR = "com.jalrevik.android.app.remote.aidl.JalrevikNetworkManagerListener";
		
		/**
		 * Codes count up from FIRST_CALL_TRANSACTION in this order. Renumbering breaks any peer
		 * built with the old numbering.
		 */
		static final int TRANSACTION_onConnected = (IBinder.FIRST_CALL_TRANSACTION);
		/**
		 * Each code is FIRST_CALL_TRANSACTION plus the method's position, so onNoConnection is +3
		 * and the last, onNetworkManagerStopped, is +16; a method appended at the end would take
		 * +17 and leave the existing codes unchanged.
		 */
		static final int TRANSACTION_onDifferentConnectionPermitted = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_onDifferentConnectionNotPermitted = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_onNoConnection = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_onJalrevikMasterDiscovered = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_onJalrevikMasterLost = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_onUnregisteredJalrevikMasterDiscovered = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_onUnregisteredJalrevikMasterLost = (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_onNetworkClientStarting = (IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_onNetworkClientStarted = (IBinder.FIRST_CALL_TRANSACTION + 9);
		static final int TRANSACTION_onNetworkClientStopping = (IBinder.FIRST_CALL_TRANSACTION + 10);
		static final int TRANSACTION_onNetworkClientStopped = (IBinder.FIRST_CALL_TRANSACTION + 11);
		static final int TRANSACTION_onNetworkClientLifecycleError = (IBinder.FIRST_CALL_TRANSACTION + 12);
		static final int TRANSACTION_onNetworkManagerStarting = (IBinder.FIRST_CALL_TRANSACTION + 13);
		static final int TRANSACTION_onNetworkManagerStarted = (IBinder.FIRST_CALL_TRANSACTION + 14);
		static final int TRANSACTION_onNetworkManagerStopping = (IBinder.FIRST_CALL_TRANSACTION + 15);
		static final int TRANSACTION_onNetworkManagerStopped = (IBinder.FIRST_CALL_TRANSACTION + 16);
		
		/**
		 * attachInterface registers this object under DESCRIPTOR, which lets queryLocalInterface
		 * in asInterface find it for in-process callers; without it those callers would get a
		 * Proxy and pay for parceling.
		 */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * When obj lives in this process, the local Stub itself is returned and calls skip
		 * parceling. Otherwise obj is wrapped in a Proxy. Null in gives null out.
		 */
		public static JalrevikNetworkManagerListener asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// A local object registered under this descriptor that is not a listener is not cast,
			// but falls through to the Proxy path.
			if (iin != null && iin instanceof JalrevikNetworkManagerListener) {
				return (JalrevikNetworkManagerListener) iin;
			}
			return new JalrevikNetworkManagerListener.Stub.Proxy(obj);
		}
		
		@Override
		public IBinder asBinder() {
			// Passing this binder to another process lets that side call asInterface on it and get
			// a Proxy aimed back here.
			return this;
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// A code that matches no case, including a code from a peer with different numbering,
			// reaches the super call at the end instead of a callback.
			switch (code) {
				// Answers the framework's descriptor query.
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;
				case TRANSACTION_onConnected: {
					data.enforceInterface(DESCRIPTOR);
					// Reads in the order Proxy.onConnected writes: the ID string, the connection
					// type int, then the mobile flag as an int.
					String _arg0 = data.readString();
					int _arg1 = data.readInt();
					// A boolean arrives as an int and any nonzero value reads as true, so the
					// Proxy's 1 gives true and 0 gives false.
					boolean _arg2 = (data.readInt() != 0);
					this.onConnected(_arg0, _arg1, _arg2);
					// Returning true marks the code as handled; nothing goes into reply because
					// the Proxy passes none with its one-way call.
					return true;
				}
				case TRANSACTION_onDifferentConnectionPermitted: {
					data.enforceInterface(DESCRIPTOR);
					// Both IDs are strings, so swapping the read order here or the write order in
					// the Proxy would silently exchange the last and current IDs instead of
					// failing.
					String _arg0 = data.readString();
					String _arg1 = data.readString();
					int _arg2 = data.readInt();
					boolean _arg3 = (data.readInt() != 0);
					this.onDifferentConnectionPermitted(_arg0, _arg1, _arg2, _arg3);
					return true;
				}
				// Same layout as the permitted case; only the transaction code decides which of
				// the two callbacks runs.
				case TRANSACTION_onDifferentConnectionNotPermitted: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0 = data.readString();
					String _arg1 = data.readString();
					int _arg2 = data.readInt();
					boolean _arg3 = (data.readInt() != 0);
					this.onDifferentConnectionNotPermitted(_arg0, _arg1, _arg2, _arg3);
					return true;
				}
				case TRANSACTION_onNoConnection: {
					data.enforceInterface(DESCRIPTOR);
					// The layout is the last ID string followed by the Wi-Fi and mobile flags as
					// two ints.
					String _arg0 = data.readString();
					boolean _arg1 = (data.readInt() != 0);
					boolean _arg2 = (data.readInt() != 0);
					this.onNoConnection(_arg0, _arg1, _arg2);
					return true;
				}
				// This case and the next three share a one-string layout, so a mistaken code would
				// reach the wrong callback without any read error.
				case TRANSACTION_onJalrevikMasterDiscovered: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0 = data.readString();
					this.onJalrevikMasterDiscovered(_arg0);
					return true;
				}
				case TRANSACTION_onJalrevikMasterLost: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0 = data.readString();
					this.onJalrevikMasterLost(_arg0);
					return true;
				}
				case TRANSACTION_onUnregisteredJalrevikMasterDiscovered: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0 = data.readString();
					this.onUnregisteredJalrevikMasterDiscovered(_arg0);
					return true;
				}
				case TRANSACTION_onUnregisteredJalrevikMasterLost: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0 = data.readString();
					this.onUnregisteredJalrevikMasterLost(_arg0);
					return true;
				}
				case TRANSACTION_onNetworkClientStarting: {
					data.enforceInterface(DESCRIPTOR);
					// isRestart is read before isRenew, matching the order
					// Proxy.onNetworkClientStarting writes them.
					boolean _arg0 = (data.readInt() != 0);
					boolean _arg1 = (data.readInt() != 0);
					this.onNetworkClientStarting(_arg0, _arg1);
					return true;
				}
				case TRANSACTION_onNetworkClientStarted: {
					data.enforceInterface(DESCRIPTOR);
					boolean _arg0 = (data.readInt() != 0);
					boolean _arg1 = (data.readInt() != 0);
					// The master name follows the two flag ints, unlike the lifecycle error case,
					// where the string comes first.
					String _arg2 = data.readString();
					this.onNetworkClientStarted(_arg0, _arg1, _arg2);
					return true;
				}
				case TRANSACTION_onNetworkClientStopping: {
					data.enforceInterface(DESCRIPTOR);
					boolean _arg0 = (data.readInt() != 0);
					boolean _arg1 = (data.readInt() != 0);
					// The third int is the isConnected flag; the stopped case reads the same
					// three-flag layout.
					boolean _arg2 = (data.readInt() != 0);
					this.onNetworkClientStopping(_arg0, _arg1, _arg2);
					return true;
				}
				case TRANSACTION_onNetworkClientStopped: {
					data.enforceInterface(DESCRIPTOR);
					boolean _arg0 = (data.readInt() != 0);
					boolean _arg1 = (data.readInt() != 0);
					boolean _arg2 = (data.readInt() != 0);
					this.onNetworkClientStopped(_arg0, _arg1, _arg2);
					return true;
				}
				case TRANSACTION_onNetworkClientLifecycleError: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0 = data.readString();
					// lifecycleEvent is passed through as the raw int, with no check of its range.
					int _arg1 = data.readInt();
					this.onNetworkClientLifecycleError(_arg0, _arg1);
					return true;
				}
				case TRANSACTION_onNetworkManagerStarting: {
					// Callbacks without arguments read only the token; the starting, started and
					// stopping cases differ only in their code.
					data.enforceInterface(DESCRIPTOR);
					this.onNetworkManagerStarting();
					return true;
				}
				case TRANSACTION_onNetworkManagerStarted: {
					data.enforceInterface(DESCRIPTOR);
					this.onNetworkManagerStarted();
					return true;
				}
				case TRANSACTION_onNetworkManagerStopping: {
					data.enforceInterface(DESCRIPTOR);
					this.onNetworkManagerStopping();
					return true;
				}
				case TRANSACTION_onNetworkManagerStopped: {
					data.enforceInterface(DESCRIPTOR);
					// isShutdown is the only argument; the manager's other three lifecycle
					// callbacks carry none.
					boolean _arg0 = (data.readInt() != 0);
					this.onNetworkManagerStopped(_arg0);
					return true;
				}
			}
			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
		
		/**
		 * Sending side, built only by asInterface around a binder from another process; every
		 * method follows the same sequence: obtain a parcel, write the token, write the arguments,
		 * transact, recycle.
		 */
		private static class Proxy implements JalrevikNetworkManagerListener {
			
			/**
			 * The remote binder; asBinder also returns it, so passing a Proxy on hands over the
			 * original remote object.
			 */
			private IBinder mRemote;
			
			Proxy(IBinder remote) {
				this.mRemote = remote;
			}
			
			@Override
			public IBinder asBinder() {
				return this.mRemote;
			}
			
			/**
			 * Not declared by the interface; returns the same descriptor that Stub writes in reply
			 * to INTERFACE_TRANSACTION.
			 */
			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void onConnected(String currentConnID, int connectionType, boolean isConnectionMobile) throws RemoteException {
				// The Parcel comes from Parcel's pool, and the finally block recycles it even when
				// transact throws RemoteException.
				Parcel data = Parcel.obtain();
				try {
					// The token goes first so the receiver's enforceInterface can check it before
					// reading any argument.
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(currentConnID);
					data.writeInt(connectionType);
					// Written as 1 or 0 because onTransact reads booleans back with readInt.
					data.writeInt(isConnectionMobile ? 1 : 0);
					// The boolean result of transact is not checked, and with a null reply there
					// is nothing to read back.
					this.mRemote.transact(TRANSACTION_onConnected, data, null, IBinder.FLAG_ONEWAY);
				}
				finally {
					data.recycle();
				}
			}

			@Override
			public void onDifferentConnectionPermitted(String lastConnID, String currentConnID, int connectionType, boolean isConnectionMobile) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// lastConnID is written before currentConnID, the order in which the receiving
					// case reads them.
					data.writeString(lastConnID);
					data.writeString(currentConnID);
					data.writeInt(connectionType);
					data.writeInt(isConnectionMobile ? 1 : 0);
					this.mRemote.transact(TRANSACTION_onDifferentConnectionPermitted, data, null, IBinder.FLAG_ONEWAY);
				}
				finally {
					data.recycle();
				}
			}

			@Override
			public void onDifferentConnectionNotPermitted(String lastConnID, String currentConnID, int connectionType, boolean isConnectionMobile) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(lastConnID);
					data.writeString(currentConnID);
					data.writeInt(connectionType);
					data.writeInt(isConnectionMobile ? 1 : 0);
					this.mRemote.transact(TRANSACTION_onDifferentConnectionNotPermitted, data, null, IBinder.FLAG_ONEWAY);
				}
				finally {
					data.recycle();
				}
			}

			@Override
			public void onNoConnection(String lastConnID, boolean isWiFiEnabled, boolean hasAvailableMobileConnection) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// The last ID string, then the two flags as ints, matching the onNoConnection
					// case in onTransact.
					data.writeString(lastConnID);
					data.writeInt(isWiFiEnabled ? 1 : 0);
					data.writeInt(hasAvailableMobileConnection ? 1 : 0);
					this.mRemote.transact(TRANSACTION_onNoConnection, data, null, IBinder.FLAG_ONEWAY);
				}
				finally {
					data.recycle();
				}
			}

			@Override
			public void onJalrevikMasterDiscovered(String friendlyName) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// One string after the token; the three other master callbacks send the same
					// layout and differ only in code.
					data.writeString(friendlyName);
					this.mRemote.transact(TRANSACTION_onJalrevikMasterDiscovered, data, null, IBinder.FLAG_ONEWAY);
				}
				finally {
					data.recycle();
				}
			}

			@Override
			public void onJalrevikMasterLost(String friendlyName) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(friendlyName);
					this.mRemote.transact(TRANSACTION_onJalrevikMasterLost, data, null, IBinder.FLAG_ONEWAY);
				}
				finally {
					data.recycle();
				}
			}

			@Override
			public void onUnregisteredJalrevikMasterDiscovered(String friendlyName) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(friendlyName);
					this.mRemote.transact(TRANSACTION_onUnregisteredJalrevikMasterDiscovered, data, null, IBinder.FLAG_ONEWAY);
				}
				finally {
					data.recycle();
				}
			}

			@Override
			public void onUnregisteredJalrevikMasterLost(String friendlyName) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(friendlyName);
					this.mRemote.transact(TRANSACTION_onUnregisteredJalrevikMasterLost, data, null, IBinder.FLAG_ONEWAY);
				}
				finally {
					data.recycle();
				}
			}

			@Override
			public void onNetworkClientStarting(boolean isRestart, boolean isRenew) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// isRestart then isRenew, the same order in which onTransact reads them.
					data.writeInt(isRestart ? 1 : 0);
					data.writeInt(isRenew ? 1 : 0);
					this.mRemote.transact(TRANSACTION_onNetworkClientStarting, data, null, IBinder.FLAG_ONEWAY);
				}
				finally {
					data.recycle();
				}
			}

			@Override
			public void onNetworkClientStarted(boolean isRestart, boolean isRenew, String masterFriendlyName) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(isRestart ? 1 : 0);
					data.writeInt(isRenew ? 1 : 0);
					// The name is written last, after both flags, matching the read order in the
					// started case.
					data.writeString(masterFriendlyName);
					this.mRemote.transact(TRANSACTION_onNetworkClientStarted, data, null, IBinder.FLAG_ONEWAY);
				}
				finally {
					data.recycle();
				}
			}

			@Override
			public void onNetworkClientStopping(boolean isRestart, boolean isRenew, boolean isConnected) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(isRestart ? 1 : 0);
					data.writeInt(isRenew ? 1 : 0);
					// isConnected is the third int; the stopped proxy writes the same three ints.
					data.writeInt(isConnected ? 1 : 0);
					this.mRemote.transact(TRANSACTION_onNetworkClientStopping, data, null, IBinder.FLAG_ONEWAY);
				}
				finally {
					data.recycle();
				}
			}

			@Override
			public void onNetworkClientStopped(boolean isRestart, boolean isRenew, boolean isConnected) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(isRestart ? 1 : 0);
					data.writeInt(isRenew ? 1 : 0);
					data.writeInt(isConnected ? 1 : 0);
					this.mRemote.transact(TRANSACTION_onNetworkClientStopped, data, null, IBinder.FLAG_ONEWAY);
				}
				finally {
					data.recycle();
				}
			}

			@Override
			public void onNetworkClientLifecycleError(String message, int lifecycleEvent) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// The message string goes before the lifecycleEvent int, matching the
					// lifecycle error case.
					data.writeString(message);
					data.writeInt(lifecycleEvent);
					this.mRemote.transact(TRANSACTION_onNetworkClientLifecycleError, data, null, IBinder.FLAG_ONEWAY);
				}
				finally {
					data.recycle();
				}
			}

			@Override
			public void onNetworkManagerStarting() throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Only the token is written; the receiver needs nothing but the transaction
					// code to pick the callback.
					this.mRemote.transact(TRANSACTION_onNetworkManagerStarting, data, null, IBinder.FLAG_ONEWAY);
				}
				finally {
					data.recycle();
				}
			}

			@Override
			public void onNetworkManagerStarted() throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_onNetworkManagerStarted, data, null, IBinder.FLAG_ONEWAY);
				}
				finally {
					data.recycle();
				}
			}

			@Override
			public void onNetworkManagerStopping() throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Same token-only parcel as the starting and started proxies, so a wrong code
					// here would reach a different callback without arguments.
					this.mRemote.transact(TRANSACTION_onNetworkManagerStopping, data, null, IBinder.FLAG_ONEWAY);
				}
				finally {
					data.recycle();
				}
			}

			@Override
			public void onNetworkManagerStopped(boolean isShutdown) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// isShutdown, written as 1 or 0, is the only argument after the token.
					data.writeInt(isShutdown ? 1 : 0);
					this.mRemote.transact(TRANSACTION_onNetworkManagerStopped, data, null, IBinder.FLAG_ONEWAY);
				}
				finally {
					data.recycle();
				}
			}
			
		}
		
	}
	
}
