/*
 * Checks rules that other code relies on without a server: stored preference defaults, the
 * identifiers that tell socket message types apart, single-line Base64 credentials, and the size
 * of one encoded Opus frame.
 */
package com.dalvilia.apps.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvilia.apps.talk.messages.Configuration;
import com.dalvilia.apps.talk.messages.PTTControl;
import com.dalvilia.apps.talk.messages.Status;
import com.dalvilia.apps.talk.messages.VoiceMessage;
import com.dalvilia.apps.talk.settings.ConfigKeys;
import com.dalvilia.apps.talk.settings.PreferenceStore;
import com.dalvilia.apps.talk.support.Base64Util;
import com.google.gson.Gson;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.sipdroid.codecs.Opus;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void preferenceStoreDefaultsAndStoredServer() {
        PreferenceStore store = PreferenceStore.INSTANCE;
        // After TestSupport.reset the store starts empty, so the defaults below are what a fresh
        // install reads.
        store.init(RuntimeEnvironment.getApplication());
        assertEquals("", store.getUsername());
        assertFalse(store.isPositionEnabled());
        assertFalse(store.isAutoSelectChannel());
        // A value stored under serverKey is the one getServer returns.
        store.putString(ConfigKeys.serverKey, "talk.example");
        assertEquals("talk.example", store.getServer());
    }

    @Test
    public void eachSocketMessageHoldsItsIdentifierAndNoEarlierOne() {
        Gson gson = new Gson();
        String[] ids = {Configuration.IDENTIFIER, Status.IDENTIFIER, VoiceMessage.IDENTIFIER, PTTControl.IDENTIFIER};
        String status = "{\"username\":\"bob@acme\",\"online\":true}";
        // Each message goes through a Gson round trip, so the JSON holds only the fields Gson
        // writes.
        String[] json = {
                gson.toJson(gson.fromJson("{\"port\":1,\"userStatus\":[" + status + "]}", Configuration.class)),
                gson.toJson(gson.fromJson(status, Status.class)),
                gson.toJson(new VoiceMessage(1, "1")),
                gson.toJson(gson.fromJson("{\"status\":1}", PTTControl.class))};
        // Message i must hold ids[i] and none of ids[0..i-1]. Later identifiers are not checked,
        // because the Configuration JSON embeds a Status inside userStatus and may hold its
        // identifier.
        for (int i = 0; i < ids.length; i++) {
            assertTrue(json[i], json[i].contains(ids[i]));
            for (int j = 0; j < i; j++) {
                assertFalse(json[i], json[i].contains(ids[j]));
            }
        }
    }

    @Test
    public void base64RoundTripsWithoutLineBreaks() {
        // 45 characters of user plus a 160-character password make 205 bytes, or 276 Base64
        // characters, long enough that a line-wrapping encoder would break the string.
        String credentials = "someone.with.a.long.name@some-entity.example:" + "p4ssw0rd".repeat(20);
        String encoded = Base64Util.encode(credentials.getBytes());
        assertFalse(encoded.contains("\n"));
        assertEquals(credentials, new String(Base64Util.decode(encoded)));
    }

    @Test
    public void opusFrameFitsTheDatagramAndDecodesToAFullFrame() {
        Opus opus = new Opus();
        opus.c();
        short[] frame = new short[opus.b()];
        // A fixed seed keeps the samples, and so the encoded length, the same on every run; values
        // range over -30000 to 29999.
        Random random = new Random(1);
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (short) (random.nextInt(60000) - 30000);
        }
        byte[] encoded = new byte[frame.length * 2];
        int length = opus.encode(frame, 0, encoded, frame.length);
        // The encoded frame must be non-empty and fit 28 bytes, the datagram size PttTest also
        // uses.
        assertTrue("length " + length, length > 0 && length <= 28);
        byte[] datagram = new byte[28];
        // The datagram is zero-padded after the encoded bytes, and decoding is given only the
        // encoded length.
        System.arraycopy(encoded, 0, datagram, 0, length);
        assertEquals(frame.length, opus.decode(datagram, new short[frame.length], length));
    }
}
