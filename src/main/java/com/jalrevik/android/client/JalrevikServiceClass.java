package com.jalrevik.android.client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.jalrevik.android.rpc.jalrevik.Channel;
import com.jalrevik.android.rpc.jalrevik.Domain;
import com.jalrevik.android.rpc.jalrevik.Shift;
import com.jalrevik.android.rpc.jalrevik.User;
import com.jalrevik.android.rpc.upnp.Device;
import com.jalrevik.android.rpc.upnp.PlayerListener;
import com.jalrevik.android.rpc.upnp.UPnPDeviceListener;
import com.jalrevik.android.rpc.upnp.cdir.DIDLObject;
import com.jalrevik.android.rpc.upnp.cdir.Item;
import com.jalrevik.android.rpc.upnp.cdir.Res;

import java.util.List;
import java.util.Map;

/**
 * Binder interface of the Jalrevik service: its state and preferences, the local UPnP devices,
 * browse and search, the account, places and shifts, channels, and the players. Each call waits
 * for its reply. A Status argument is filled in by the service and copied back into the caller's
 * object before the call returns; a code other than 200 tells that the call failed.
 */
public interface JalrevikServiceClass extends IInterface {

	public Map getServiceConfiguration() throws RemoteException;

	public boolean isServiceRunning() throws RemoteException;

	public void addJalrevikServiceListener(JalrevikServiceListener listener) throws RemoteException;

	public void removeJalrevikServiceListener(JalrevikServiceListener listener) throws RemoteException;

	public void setBooleanPreference(String name, boolean b) throws RemoteException;

	public void setFloatPreference(String name, float b) throws RemoteException;

	public void setIntPreference(String name, int b) throws RemoteException;

	public void setLongPreference(String name, long b) throws RemoteException;

	public void setStringPreference(String name, String b) throws RemoteException;

	public void addUPnPDeviceListener(UPnPDeviceListener listener) throws RemoteException;

	public void removeUPnPDeviceListener(UPnPDeviceListener listener) throws RemoteException;

	public List<Device> getLocalUPnPDevices(String deviceType) throws RemoteException;

	public Device getLocalUPnPDevice(String uuid) throws RemoteException;

	public List<DIDLObject> browse(Device device, String objectId) throws RemoteException;

	public List<DIDLObject> searchParameterized(Device device, String searchString, String containerId, long startingIndex, long requestedCount) throws RemoteException;

	public User signupUser(Status status, String userName, String password, String emailAddress, boolean mailingList) throws RemoteException;

	public Domain getLocalDomainId() throws RemoteException;

	public User login(Status status, String userName, String password) throws RemoteException;

	public void startShifting(Status status, Domain source, User target, Domain targetDomain, Device device) throws RemoteException;

	public void stopShifting(Status status, Shift shift) throws RemoteException;

	public List<Shift> getCurrentShifts(Status status) throws RemoteException;

	public List<Domain> getAllMediaSources(Status status) throws RemoteException;

	public List<User> getAllTargetPlaces(Status status, Domain domain) throws RemoteException;

	public List<String> getChannelPreferencesXML() throws RemoteException;

	public List<Channel> getAllChannels(Status status, String method) throws RemoteException;

	public void installChannel(Status status, Channel c) throws RemoteException;

	public void removeChannel(Status status, Channel c) throws RemoteException;

	public boolean isPlaying(Device device) throws RemoteException;

	public void pause(Device device) throws RemoteException;

	public void play(Device device) throws RemoteException;

	public void playItem(Device device, Item item) throws RemoteException;

	public void stop(Device device) throws RemoteException;

	public void stopAll() throws RemoteException;

	public void volumeDown(Device device) throws RemoteException;

	public void volumeUp(Device device) throws RemoteException;

	public void addPlayerListener(Device device, PlayerListener listener) throws RemoteException;

	public void removePlayerListener(Device device, PlayerListener listener) throws RemoteException;

	public List<Res> getMatchingMedia(String presentationProtocolInfo, Item item) throws RemoteException;

	public static abstract class Stub extends Binder implements JalrevikServiceClass {

		private static final String DESCRIPTOR = "com.jalrevik.android.client.JalrevikServiceClass";

		/**
		 * Codes count up from FIRST_CALL_TRANSACTION in the order of the interface's methods. Both
		 * ends must use the same numbering.
		 */
		static final int TRANSACTION_getServiceConfiguration = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_isServiceRunning = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_addJalrevikServiceListener = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_removeJalrevikServiceListener = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_setBooleanPreference = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_setFloatPreference = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_setIntPreference = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_setLongPreference = (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_setStringPreference = (IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_addUPnPDeviceListener = (IBinder.FIRST_CALL_TRANSACTION + 9);
		static final int TRANSACTION_removeUPnPDeviceListener = (IBinder.FIRST_CALL_TRANSACTION + 10);
		static final int TRANSACTION_getLocalUPnPDevices = (IBinder.FIRST_CALL_TRANSACTION + 11);
		static final int TRANSACTION_getLocalUPnPDevice = (IBinder.FIRST_CALL_TRANSACTION + 12);
		static final int TRANSACTION_browse = (IBinder.FIRST_CALL_TRANSACTION + 13);
		static final int TRANSACTION_searchParameterized = (IBinder.FIRST_CALL_TRANSACTION + 14);
		static final int TRANSACTION_signupUser = (IBinder.FIRST_CALL_TRANSACTION + 15);
		static final int TRANSACTION_getLocalDomainId = (IBinder.FIRST_CALL_TRANSACTION + 16);
		static final int TRANSACTION_login = (IBinder.FIRST_CALL_TRANSACTION + 17);
		static final int TRANSACTION_startShifting = (IBinder.FIRST_CALL_TRANSACTION + 18);
		static final int TRANSACTION_stopShifting = (IBinder.FIRST_CALL_TRANSACTION + 19);
		static final int TRANSACTION_getCurrentShifts = (IBinder.FIRST_CALL_TRANSACTION + 20);
		static final int TRANSACTION_getAllMediaSources = (IBinder.FIRST_CALL_TRANSACTION + 21);
		static final int TRANSACTION_getAllTargetPlaces = (IBinder.FIRST_CALL_TRANSACTION + 22);
		static final int TRANSACTION_getChannelPreferencesXML = (IBinder.FIRST_CALL_TRANSACTION + 23);
		static final int TRANSACTION_getAllChannels = (IBinder.FIRST_CALL_TRANSACTION + 24);
		static final int TRANSACTION_installChannel = (IBinder.FIRST_CALL_TRANSACTION + 25);
		static final int TRANSACTION_removeChannel = (IBinder.FIRST_CALL_TRANSACTION + 26);
		static final int TRANSACTION_isPlaying = (IBinder.FIRST_CALL_TRANSACTION + 27);
		static final int TRANSACTION_pause = (IBinder.FIRST_CALL_TRANSACTION + 28);
		static final int TRANSACTION_play = (IBinder.FIRST_CALL_TRANSACTION + 29);
		static final int TRANSACTION_playItem = (IBinder.FIRST_CALL_TRANSACTION + 30);
		static final int TRANSACTION_stop = (IBinder.FIRST_CALL_TRANSACTION + 31);
		static final int TRANSACTION_stopAll = (IBinder.FIRST_CALL_TRANSACTION + 32);
		static final int TRANSACTION_volumeDown = (IBinder.FIRST_CALL_TRANSACTION + 33);
		static final int TRANSACTION_volumeUp = (IBinder.FIRST_CALL_TRANSACTION + 34);
		static final int TRANSACTION_addPlayerListener = (IBinder.FIRST_CALL_TRANSACTION + 35);
		static final int TRANSACTION_removePlayerListener = (IBinder.FIRST_CALL_TRANSACTION + 36);
		static final int TRANSACTION_getMatchingMedia = (IBinder.FIRST_CALL_TRANSACTION + 37);

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A binder of this process gives the local Stub itself, so calls skip parceling; any other
		 * is wrapped in a Proxy. Null in gives null out.
		 */
		public static JalrevikServiceClass asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof JalrevikServiceClass) {
				return (JalrevikServiceClass) iin;
			}
			return new JalrevikServiceClass.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		/**
		 * A Parcelable travels as a flag (1 present, 0 null) followed by its fields.
		 */
		static void writeTyped(Parcel out, Parcelable p) {
			if (p != null) {
				out.writeInt(1);
				p.writeToParcel(out, 0);
			} else {
				out.writeInt(0);
			}
		}

		static <T> T readTyped(Parcel in, Parcelable.Creator<T> creator) {
			if (0 != in.readInt()) {
				return creator.createFromParcel(in);
			}
			return null;
		}

		/**
		 * Reads the arguments in the order the Proxy wrote them, calls the method and writes the
		 * result, then the Status argument when there is one.
		 */
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;
				case TRANSACTION_getServiceConfiguration: {
					data.enforceInterface(DESCRIPTOR);
					Map result = this.getServiceConfiguration();
					reply.writeNoException();
					reply.writeMap(result);
					return true;
				}
				case TRANSACTION_isServiceRunning: {
					data.enforceInterface(DESCRIPTOR);
					boolean result = this.isServiceRunning();
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					return true;
				}
				case TRANSACTION_addJalrevikServiceListener: {
					data.enforceInterface(DESCRIPTOR);
					JalrevikServiceListener listener = JalrevikServiceListener.Stub.asInterface(data.readStrongBinder());
					this.addJalrevikServiceListener(listener);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_removeJalrevikServiceListener: {
					data.enforceInterface(DESCRIPTOR);
					JalrevikServiceListener listener = JalrevikServiceListener.Stub.asInterface(data.readStrongBinder());
					this.removeJalrevikServiceListener(listener);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_setBooleanPreference: {
					data.enforceInterface(DESCRIPTOR);
					String name = data.readString();
					boolean b = (0 != data.readInt());
					this.setBooleanPreference(name, b);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_setFloatPreference: {
					data.enforceInterface(DESCRIPTOR);
					String name = data.readString();
					float b = data.readFloat();
					this.setFloatPreference(name, b);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_setIntPreference: {
					data.enforceInterface(DESCRIPTOR);
					String name = data.readString();
					int b = data.readInt();
					this.setIntPreference(name, b);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_setLongPreference: {
					data.enforceInterface(DESCRIPTOR);
					String name = data.readString();
					long b = data.readLong();
					this.setLongPreference(name, b);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_setStringPreference: {
					data.enforceInterface(DESCRIPTOR);
					String name = data.readString();
					String b = data.readString();
					this.setStringPreference(name, b);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_addUPnPDeviceListener: {
					data.enforceInterface(DESCRIPTOR);
					UPnPDeviceListener listener = UPnPDeviceListener.Stub.asInterface(data.readStrongBinder());
					this.addUPnPDeviceListener(listener);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_removeUPnPDeviceListener: {
					data.enforceInterface(DESCRIPTOR);
					UPnPDeviceListener listener = UPnPDeviceListener.Stub.asInterface(data.readStrongBinder());
					this.removeUPnPDeviceListener(listener);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_getLocalUPnPDevices: {
					data.enforceInterface(DESCRIPTOR);
					String deviceType = data.readString();
					List<Device> result = this.getLocalUPnPDevices(deviceType);
					reply.writeNoException();
					reply.writeTypedList(result);
					return true;
				}
				case TRANSACTION_getLocalUPnPDevice: {
					data.enforceInterface(DESCRIPTOR);
					String uuid = data.readString();
					Device result = this.getLocalUPnPDevice(uuid);
					reply.writeNoException();
					writeTyped(reply, result);
					return true;
				}
				case TRANSACTION_browse: {
					data.enforceInterface(DESCRIPTOR);
					Device device = readTyped(data, Device.CREATOR);
					String objectId = data.readString();
					List<DIDLObject> result = this.browse(device, objectId);
					reply.writeNoException();
					reply.writeTypedList(result);
					return true;
				}
				case TRANSACTION_searchParameterized: {
					data.enforceInterface(DESCRIPTOR);
					Device device = readTyped(data, Device.CREATOR);
					String searchString = data.readString();
					String containerId = data.readString();
					long startingIndex = data.readLong();
					long requestedCount = data.readLong();
					List<DIDLObject> result = this.searchParameterized(device, searchString, containerId, startingIndex, requestedCount);
					reply.writeNoException();
					reply.writeTypedList(result);
					return true;
				}
				case TRANSACTION_signupUser: {
					data.enforceInterface(DESCRIPTOR);
					Status status = readTyped(data, Status.CREATOR);
					String userName = data.readString();
					String password = data.readString();
					String emailAddress = data.readString();
					boolean mailingList = (0 != data.readInt());
					User result = this.signupUser(status, userName, password, emailAddress, mailingList);
					reply.writeNoException();
					writeTyped(reply, result);
					writeTyped(reply, status);
					return true;
				}
				case TRANSACTION_getLocalDomainId: {
					data.enforceInterface(DESCRIPTOR);
					Domain result = this.getLocalDomainId();
					reply.writeNoException();
					writeTyped(reply, result);
					return true;
				}
				case TRANSACTION_login: {
					data.enforceInterface(DESCRIPTOR);
					Status status = readTyped(data, Status.CREATOR);
					String userName = data.readString();
					String password = data.readString();
					User result = this.login(status, userName, password);
					reply.writeNoException();
					writeTyped(reply, result);
					writeTyped(reply, status);
					return true;
				}
				case TRANSACTION_startShifting: {
					data.enforceInterface(DESCRIPTOR);
					Status status = readTyped(data, Status.CREATOR);
					Domain source = readTyped(data, Domain.CREATOR);
					User target = readTyped(data, User.CREATOR);
					Domain targetDomain = readTyped(data, Domain.CREATOR);
					Device device = readTyped(data, Device.CREATOR);
					this.startShifting(status, source, target, targetDomain, device);
					reply.writeNoException();
					writeTyped(reply, status);
					return true;
				}
				case TRANSACTION_stopShifting: {
					data.enforceInterface(DESCRIPTOR);
					Status status = readTyped(data, Status.CREATOR);
					Shift shift = readTyped(data, Shift.CREATOR);
					this.stopShifting(status, shift);
					reply.writeNoException();
					writeTyped(reply, status);
					return true;
				}
				case TRANSACTION_getCurrentShifts: {
					data.enforceInterface(DESCRIPTOR);
					Status status = readTyped(data, Status.CREATOR);
					List<Shift> result = this.getCurrentShifts(status);
					reply.writeNoException();
					reply.writeTypedList(result);
					writeTyped(reply, status);
					return true;
				}
				case TRANSACTION_getAllMediaSources: {
					data.enforceInterface(DESCRIPTOR);
					Status status = readTyped(data, Status.CREATOR);
					List<Domain> result = this.getAllMediaSources(status);
					reply.writeNoException();
					reply.writeTypedList(result);
					writeTyped(reply, status);
					return true;
				}
				case TRANSACTION_getAllTargetPlaces: {
					data.enforceInterface(DESCRIPTOR);
					Status status = readTyped(data, Status.CREATOR);
					Domain domain = readTyped(data, Domain.CREATOR);
					List<User> result = this.getAllTargetPlaces(status, domain);
					reply.writeNoException();
					reply.writeTypedList(result);
					writeTyped(reply, status);
					return true;
				}
				case TRANSACTION_getChannelPreferencesXML: {
					data.enforceInterface(DESCRIPTOR);
					List<String> result = this.getChannelPreferencesXML();
					reply.writeNoException();
					reply.writeStringList(result);
					return true;
				}
				case TRANSACTION_getAllChannels: {
					data.enforceInterface(DESCRIPTOR);
					Status status = readTyped(data, Status.CREATOR);
					String method = data.readString();
					List<Channel> result = this.getAllChannels(status, method);
					reply.writeNoException();
					reply.writeTypedList(result);
					writeTyped(reply, status);
					return true;
				}
				case TRANSACTION_installChannel: {
					data.enforceInterface(DESCRIPTOR);
					Status status = readTyped(data, Status.CREATOR);
					Channel c = readTyped(data, Channel.CREATOR);
					this.installChannel(status, c);
					reply.writeNoException();
					writeTyped(reply, status);
					return true;
				}
				case TRANSACTION_removeChannel: {
					data.enforceInterface(DESCRIPTOR);
					Status status = readTyped(data, Status.CREATOR);
					Channel c = readTyped(data, Channel.CREATOR);
					this.removeChannel(status, c);
					reply.writeNoException();
					writeTyped(reply, status);
					return true;
				}
				case TRANSACTION_isPlaying: {
					data.enforceInterface(DESCRIPTOR);
					Device device = readTyped(data, Device.CREATOR);
					boolean result = this.isPlaying(device);
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					return true;
				}
				case TRANSACTION_pause: {
					data.enforceInterface(DESCRIPTOR);
					Device device = readTyped(data, Device.CREATOR);
					this.pause(device);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_play: {
					data.enforceInterface(DESCRIPTOR);
					Device device = readTyped(data, Device.CREATOR);
					this.play(device);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_playItem: {
					data.enforceInterface(DESCRIPTOR);
					Device device = readTyped(data, Device.CREATOR);
					Item item = readTyped(data, Item.CREATOR);
					this.playItem(device, item);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_stop: {
					data.enforceInterface(DESCRIPTOR);
					Device device = readTyped(data, Device.CREATOR);
					this.stop(device);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_stopAll: {
					data.enforceInterface(DESCRIPTOR);
					this.stopAll();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_volumeDown: {
					data.enforceInterface(DESCRIPTOR);
					Device device = readTyped(data, Device.CREATOR);
					this.volumeDown(device);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_volumeUp: {
					data.enforceInterface(DESCRIPTOR);
					Device device = readTyped(data, Device.CREATOR);
					this.volumeUp(device);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_addPlayerListener: {
					data.enforceInterface(DESCRIPTOR);
					Device device = readTyped(data, Device.CREATOR);
					PlayerListener listener = PlayerListener.Stub.asInterface(data.readStrongBinder());
					this.addPlayerListener(device, listener);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_removePlayerListener: {
					data.enforceInterface(DESCRIPTOR);
					Device device = readTyped(data, Device.CREATOR);
					PlayerListener listener = PlayerListener.Stub.asInterface(data.readStrongBinder());
					this.removePlayerListener(device, listener);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_getMatchingMedia: {
					data.enforceInterface(DESCRIPTOR);
					String presentationProtocolInfo = data.readString();
					Item item = readTyped(data, Item.CREATOR);
					List<Res> result = this.getMatchingMedia(presentationProtocolInfo, item);
					reply.writeNoException();
					reply.writeTypedList(result);
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements JalrevikServiceClass {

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
			public Map getServiceConfiguration() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_getServiceConfiguration, data, reply, 0);
					reply.readException();
					Map result = reply.readHashMap(JalrevikServiceClass.class.getClassLoader());
					return result;
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public boolean isServiceRunning() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_isServiceRunning, data, reply, 0);
					reply.readException();
					boolean result = (0 != reply.readInt());
					return result;
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void addJalrevikServiceListener(JalrevikServiceListener listener) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStrongBinder(listener != null ? listener.asBinder() : null);
					this.mRemote.transact(TRANSACTION_addJalrevikServiceListener, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void removeJalrevikServiceListener(JalrevikServiceListener listener) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStrongBinder(listener != null ? listener.asBinder() : null);
					this.mRemote.transact(TRANSACTION_removeJalrevikServiceListener, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void setBooleanPreference(String name, boolean b) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(name);
					data.writeInt(b ? 1 : 0);
					this.mRemote.transact(TRANSACTION_setBooleanPreference, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void setFloatPreference(String name, float b) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(name);
					data.writeFloat(b);
					this.mRemote.transact(TRANSACTION_setFloatPreference, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void setIntPreference(String name, int b) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(name);
					data.writeInt(b);
					this.mRemote.transact(TRANSACTION_setIntPreference, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void setLongPreference(String name, long b) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(name);
					data.writeLong(b);
					this.mRemote.transact(TRANSACTION_setLongPreference, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void setStringPreference(String name, String b) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(name);
					data.writeString(b);
					this.mRemote.transact(TRANSACTION_setStringPreference, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void addUPnPDeviceListener(UPnPDeviceListener listener) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStrongBinder(listener != null ? listener.asBinder() : null);
					this.mRemote.transact(TRANSACTION_addUPnPDeviceListener, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void removeUPnPDeviceListener(UPnPDeviceListener listener) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStrongBinder(listener != null ? listener.asBinder() : null);
					this.mRemote.transact(TRANSACTION_removeUPnPDeviceListener, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public List<Device> getLocalUPnPDevices(String deviceType) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(deviceType);
					this.mRemote.transact(TRANSACTION_getLocalUPnPDevices, data, reply, 0);
					reply.readException();
					List<Device> result = reply.createTypedArrayList(Device.CREATOR);
					return result;
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public Device getLocalUPnPDevice(String uuid) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(uuid);
					this.mRemote.transact(TRANSACTION_getLocalUPnPDevice, data, reply, 0);
					reply.readException();
					Device result = readTyped(reply, Device.CREATOR);
					return result;
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public List<DIDLObject> browse(Device device, String objectId) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					writeTyped(data, device);
					data.writeString(objectId);
					this.mRemote.transact(TRANSACTION_browse, data, reply, 0);
					reply.readException();
					List<DIDLObject> result = reply.createTypedArrayList(DIDLObject.CREATOR);
					return result;
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public List<DIDLObject> searchParameterized(Device device, String searchString, String containerId, long startingIndex, long requestedCount) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					writeTyped(data, device);
					data.writeString(searchString);
					data.writeString(containerId);
					data.writeLong(startingIndex);
					data.writeLong(requestedCount);
					this.mRemote.transact(TRANSACTION_searchParameterized, data, reply, 0);
					reply.readException();
					List<DIDLObject> result = reply.createTypedArrayList(DIDLObject.CREATOR);
					return result;
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public User signupUser(Status status, String userName, String password, String emailAddress, boolean mailingList) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					writeTyped(data, status);
					data.writeString(userName);
					data.writeString(password);
					data.writeString(emailAddress);
					data.writeInt(mailingList ? 1 : 0);
					this.mRemote.transact(TRANSACTION_signupUser, data, reply, 0);
					reply.readException();
					User result = readTyped(reply, User.CREATOR);
					if (0 != reply.readInt()) {
						status.readFromParcel(reply);
					}
					return result;
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public Domain getLocalDomainId() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_getLocalDomainId, data, reply, 0);
					reply.readException();
					Domain result = readTyped(reply, Domain.CREATOR);
					return result;
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public User login(Status status, String userName, String password) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					writeTyped(data, status);
					data.writeString(userName);
					data.writeString(password);
					this.mRemote.transact(TRANSACTION_login, data, reply, 0);
					reply.readException();
					User result = readTyped(reply, User.CREATOR);
					if (0 != reply.readInt()) {
						status.readFromParcel(reply);
					}
					return result;
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void startShifting(Status status, Domain source, User target, Domain targetDomain, Device device) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					writeTyped(data, status);
					writeTyped(data, source);
					writeTyped(data, target);
					writeTyped(data, targetDomain);
					writeTyped(data, device);
					this.mRemote.transact(TRANSACTION_startShifting, data, reply, 0);
					reply.readException();
					if (0 != reply.readInt()) {
						status.readFromParcel(reply);
					}
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void stopShifting(Status status, Shift shift) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					writeTyped(data, status);
					writeTyped(data, shift);
					this.mRemote.transact(TRANSACTION_stopShifting, data, reply, 0);
					reply.readException();
					if (0 != reply.readInt()) {
						status.readFromParcel(reply);
					}
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public List<Shift> getCurrentShifts(Status status) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					writeTyped(data, status);
					this.mRemote.transact(TRANSACTION_getCurrentShifts, data, reply, 0);
					reply.readException();
					List<Shift> result = reply.createTypedArrayList(Shift.CREATOR);
					if (0 != reply.readInt()) {
						status.readFromParcel(reply);
					}
					return result;
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public List<Domain> getAllMediaSources(Status status) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					writeTyped(data, status);
					this.mRemote.transact(TRANSACTION_getAllMediaSources, data, reply, 0);
					reply.readException();
					List<Domain> result = reply.createTypedArrayList(Domain.CREATOR);
					if (0 != reply.readInt()) {
						status.readFromParcel(reply);
					}
					return result;
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public List<User> getAllTargetPlaces(Status status, Domain domain) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					writeTyped(data, status);
					writeTyped(data, domain);
					this.mRemote.transact(TRANSACTION_getAllTargetPlaces, data, reply, 0);
					reply.readException();
					List<User> result = reply.createTypedArrayList(User.CREATOR);
					if (0 != reply.readInt()) {
						status.readFromParcel(reply);
					}
					return result;
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public List<String> getChannelPreferencesXML() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_getChannelPreferencesXML, data, reply, 0);
					reply.readException();
					List<String> result = reply.createStringArrayList();
					return result;
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public List<Channel> getAllChannels(Status status, String method) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					writeTyped(data, status);
					data.writeString(method);
					this.mRemote.transact(TRANSACTION_getAllChannels, data, reply, 0);
					reply.readException();
					List<Channel> result = reply.createTypedArrayList(Channel.CREATOR);
					if (0 != reply.readInt()) {
						status.readFromParcel(reply);
					}
					return result;
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void installChannel(Status status, Channel c) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					writeTyped(data, status);
					writeTyped(data, c);
					this.mRemote.transact(TRANSACTION_installChannel, data, reply, 0);
					reply.readException();
					if (0 != reply.readInt()) {
						status.readFromParcel(reply);
					}
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void removeChannel(Status status, Channel c) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					writeTyped(data, status);
					writeTyped(data, c);
					this.mRemote.transact(TRANSACTION_removeChannel, data, reply, 0);
					reply.readException();
					if (0 != reply.readInt()) {
						status.readFromParcel(reply);
					}
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public boolean isPlaying(Device device) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					writeTyped(data, device);
					this.mRemote.transact(TRANSACTION_isPlaying, data, reply, 0);
					reply.readException();
					boolean result = (0 != reply.readInt());
					return result;
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void pause(Device device) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					writeTyped(data, device);
					this.mRemote.transact(TRANSACTION_pause, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void play(Device device) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					writeTyped(data, device);
					this.mRemote.transact(TRANSACTION_play, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void playItem(Device device, Item item) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					writeTyped(data, device);
					writeTyped(data, item);
					this.mRemote.transact(TRANSACTION_playItem, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void stop(Device device) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					writeTyped(data, device);
					this.mRemote.transact(TRANSACTION_stop, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void stopAll() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_stopAll, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void volumeDown(Device device) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					writeTyped(data, device);
					this.mRemote.transact(TRANSACTION_volumeDown, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void volumeUp(Device device) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					writeTyped(data, device);
					this.mRemote.transact(TRANSACTION_volumeUp, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void addPlayerListener(Device device, PlayerListener listener) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					writeTyped(data, device);
					data.writeStrongBinder(listener != null ? listener.asBinder() : null);
					this.mRemote.transact(TRANSACTION_addPlayerListener, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void removePlayerListener(Device device, PlayerListener listener) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					writeTyped(data, device);
					data.writeStrongBinder(listener != null ? listener.asBinder() : null);
					this.mRemote.transact(TRANSACTION_removePlayerListener, data, reply, 0);
					reply.readException();
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public List<Res> getMatchingMedia(String presentationProtocolInfo, Item item) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(presentationProtocolInfo);
					writeTyped(data, item);
					this.mRemote.transact(TRANSACTION_getMatchingMedia, data, reply, 0);
					reply.readException();
					List<Res> result = reply.createTypedArrayList(Res.CREATOR);
					return result;
				}
				finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
