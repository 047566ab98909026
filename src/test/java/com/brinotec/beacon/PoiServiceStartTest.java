package com.brinotec.beacon;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PoiServiceStartTest {

    @Test(expected = IllegalStateException.class)
    public void aFirstStartWithoutSecretThrows() {
        Intent intent = new Intent().putExtra(PoiService.UNIQUE_ID_KEY, "u1")
                .putExtra(PoiService.ACTION_KEY, PoiService.START_SERVICE);
        Robolectric.buildService(PoiService.class, intent).create().startCommand(0, 1);
    }
}
