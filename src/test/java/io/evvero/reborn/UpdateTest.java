package io.evvero.reborn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.getcapacitor.JSObject;

import io.evvero.reborn.stubs.ProxyStub;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private JSONObject offer;
    private String saved;
    private WebLayer web;

    @Before
    public void start() throws Exception {
        offer = ProxyStub.shared().data.getJSONObject("update");
        saved = offer.toString();
        web = WebLayer.start();
    }

    @After
    public void restoreOffer() throws Exception {
        ProxyStub.shared().data.put("update", new JSONObject(saved));
    }

    private static String code(JSObject answer) throws Exception {
        return answer.getJSONObject("error").getString("code");
    }

    @Test
    public void checkUpdateComparesTheOfferWithTheInstalledBuild() throws Exception {
        JSObject data = web.call("checkUpdate", "{}").getJSObject("data");
        assertEquals(true, data.getBool("available"));
        assertEquals(2, (int) data.getInteger("versionCode"));
        assertEquals("1.1", data.getString("versionName"));
        offer.put("versionCode", 1);
        assertEquals(false, web.call("checkUpdate", "{}").getJSObject("data").getBool("available"));
    }

    @Test
    public void installUpdateReportsProgressAndHandsTheFileToTheInstaller() throws Exception {
        String listener = web.send("addListener", "{\"eventName\":\"updateProgress\"}");
        assertEquals(true, web.call("installUpdate", "{}").getBool("success"));
        List<JSObject> events = web.answers(listener);
        int last = -1;
        for (JSObject event : events) {
            int percent = event.getJSObject("data").getInteger("percent");
            assertTrue(percent > last);
            last = percent;
        }
        assertEquals(100, last);
        Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("content://io.evvero.reborn.fileprovider/updates/update-2.apk", installer.getData().toString());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "updates/update-2.apk");
        assertArrayEquals(Files.readAllBytes(Paths.get(System.getProperty("stub.data"), "update.apk")), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void installRefusesABadHashOrAnOfferThatIsNotNewer() throws Exception {
        offer.put("sha256", "0000000000000000000000000000000000000000000000000000000000000000");
        assertEquals("UPDATE_CHECKSUM", code(web.call("installUpdate", "{}")));
        offer.remove("sha256");
        offer.put("versionCode", 1);
        assertEquals("UPDATE_NONE", code(web.call("installUpdate", "{}")));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
