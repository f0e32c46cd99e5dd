/*
 * Binder client for a remote install-referrer service. Stub.asInterface turns an IBinder into an
 * InstallReferrerService: it returns the in-process implementation when one is registered under
 * the descriptor, and otherwise wraps the binder in Proxy2. Proxy2 marshals getInstallReferrer
 * into a Parcel transaction, and the descriptor string must match on both sides.
 */
package app.installreferrer;

public interface InstallReferrerService extends android.os.IInterface {
  abstract class Stub extends android.os.Binder implements InstallReferrerService {
    /**
     * Cast an IBinder object into an InstallReferrer interface, generating a proxy if needed.
     */
    public static InstallReferrerService asInterface(android.os.IBinder obj) {
      if ((obj == null)) {
        return null;
      }
      // queryLocalInterface returns an object only when the binder lives in this process and was
      // registered with this descriptor; otherwise calls go through Proxy2.
      android.os.IInterface iin =
          obj.queryLocalInterface("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
      if (((iin != null) && (iin instanceof InstallReferrerService))) {
        return ((InstallReferrerService) iin);
      }
      return new Proxy2(obj);
    }

    private static class Proxy2 implements InstallReferrerService {
      private android.os.IBinder mRemote;

      Proxy2(android.os.IBinder remote) {
        this.mRemote = remote;
      }

      @Override
      public android.os.IBinder asBinder() {
        return this.mRemote;
      }

      @Override
      public android.os.Bundle getInstallReferrer(android.os.Bundle bundle) {
        try {
          android.os.Parcel data = android.os.Parcel.obtain();
          android.os.Parcel reply = android.os.Parcel.obtain();
          android.os.Bundle result;
          try {
            // The remote side checks this token against its own descriptor before reading the
            // arguments.
            data.writeInterfaceToken("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
            // A leading int of 1 or 0 flags whether a bundle follows; the reply uses the same
            // convention below.
            if ((bundle != null)) {
              data.writeInt(1);
              bundle.writeToParcel(data, 0);
            } else {
              data.writeInt(0);
            }
            // FIRST_CALL_TRANSACTION selects the interface's only method, and flags 0 make the
            // call block until the reply arrives.
            mRemote.transact(android.os.IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            // Rethrows any exception the remote side wrote into the reply before the result is
            // read.
            reply.readException();
            if ((0 != reply.readInt())) {
              result = android.os.Bundle.CREATOR.createFromParcel(reply);
            } else {
              result = null;
            }
          } finally {
            // Runs on success and failure alike, returning both parcels to the pool.
            reply.recycle();
            data.recycle();
          }
          return result;
        } catch (Throwable thrown) {
          // sneakyThrow never returns normally; the throw keyword here only satisfies the
          // compiler's return check.
          throw sneakyThrow(thrown);
        }
      }

      // Rethrows checked exceptions (such as RemoteException) without declaring them
      @SuppressWarnings("unchecked")
      private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
      }
    }
  }

  android.os.Bundle getInstallReferrer(android.os.Bundle bundle);
}
