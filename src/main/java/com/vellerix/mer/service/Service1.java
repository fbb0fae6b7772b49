/*
 * Unbound service that starts Service2 whenever it is destroyed; Service2 starts this one back the
 * same way.
 */
package com.vellerix.mer.service;

import android.content.Intent;
import android.os.IBinder;

public final class Service1 extends ServiceBase {
    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // 如果当前Service被杀死，则启动Service2
        final Intent intent = new Intent( this, Service2.class );
        startService( intent );
    }

}
