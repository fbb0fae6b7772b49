/*
 * Unbound service that starts Service1 whenever it is destroyed, forming a restart pair with it.
 */
package com.vellerix.mer.service;

import android.content.Intent;
import android.os.IBinder;

public final class Service2 extends ServiceBase {
    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
     public void onDestroy() {
        super.onDestroy();

        // 如果当前Service被杀死，则启动Service1
        final Intent intent = new Intent( this, Service1.class );
        startService( intent );
    }

}
