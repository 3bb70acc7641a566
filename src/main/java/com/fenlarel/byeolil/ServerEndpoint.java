/*
 * Decides which collector address is allowed and moves settings saved with one of two legacy local
 * addresses over to the live address, keeping the old address so the pending-queue file name does
 * not change. migrate must run before the address is read, as ObservationService.onCreate does;
 * queueAddress then maps the live address back to that saved origin.
 */
package com.fenlarel.byeolil;

import android.content.Context;
import android.content.SharedPreferences;

final class ServerEndpoint {
    static final String LIVE = "https://collector.example/service-api";
    private static final String ORIGIN = "queue-origin-v1";
    private static final String MIGRATED = "remote-migrated-v1";

    /**
     * Only exact matches count; any other port or path is not legacy.
     */
    static boolean legacy(String address) {
        return address.equals("http://127.0.0.1:3039")
            || address.equals("http://10.0.2.2:3039");
    }

    /** 운영 서버만 허용하고, 디버그 빌드에서는 로컬 주소도 허용한다. */
    static boolean allowed(String address) {
        return LIVE.equals(address) || (BuildConfig.DEBUG && legacy(address));
    }

    static void migrate(Context context) {
        for (String name : new String[] { "MainActivity", "collector" }) {
            SharedPreferences store = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            // A store with no address defaults to a legacy one, so it too is switched to LIVE,
            // with that default saved as its origin.
            String saved = store.getString("address", "http://127.0.0.1:3039");
            if (!store.getBoolean(MIGRATED, false) && legacy(saved)) {
                // commit writes synchronously, so a read right after migrate already sees LIVE;
                // the MIGRATED flag keeps this from running twice.
                store.edit()
                    .putString(ORIGIN, saved)
                    .putString("address", LIVE)
                    .putBoolean(MIGRATED, true)
                    .commit();
            }
        }
    }

    /** 옛 로컬 주소에서 옮겨 온 설정이면 옛 주소의 대기열 이름을 그대로 쓴다. */
    static String queueAddress(SharedPreferences store, String current) {
        // If the address is LIVE but no origin was saved, LIVE itself is used.
        return LIVE.equals(current) ? store.getString(ORIGIN, current) : current;
    }
}
