/*
 * Binder interface exposing the lite SDK version and an adapter creator.
 */
package app.adinfo;

import android.os.IInterface;

import com.google.android.gms.internal.ads.ee0;

public interface LiteSdkInfo extends IInterface {
    LiteSdkVersion getLiteSdkVersion();

    ee0 getAdapterCreator();
}
