/*
 * Robolectric tests of AndroidHelper's static helpers against the real game activity: device
 * facts, file reads and writes, URL caching, AES and SHA-1 signing, and network state. Each test
 * opens the game screen first, because the expected values come from that activity's directories
 * and system services. Tests that change the JVM's default locale or time zone rely on
 * restoreDefaults to put back the values captured when the test instance was built.
 */
package com.pridaria.pirates;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AndroidHelperTest
{
    private PiratesActivity activity;
    /**
     * Captured when JUnit builds the test instance, before any test body changes them, so
     * restoreDefaults has the originals.
     */
    private final Locale locale = Locale.getDefault();
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void openGameScreen()
    {
        activity = Host.openGame().get();
    }

    @After
    public void restoreDefaults()
    {
        Locale.setDefault(locale);
        TimeZone.setDefault(zone);
    }

    @Test
    public void deviceFactsComeFromTheDevice()
    {
        // Seeding ANDROID_ID gives getUniqueId a known value to return.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        Locale.setDefault(Locale.GERMANY);
        // GMT+02:00 is 2 × 3600 = 7200 seconds ahead, the value expected from getSecondsFromGMT
        // below.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);

        assertEquals(activity.getCacheDir().getAbsolutePath(), AndroidHelper.getCacheDir());
        assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), AndroidHelper.getExternalFilesDir());
        assertTrue(AndroidHelper.getExpansionFileName().endsWith("/Android/obb/com.pridaria.pirates/main.1000945.com.pridaria.pirates.obb"));
        assertEquals("1000945", AndroidHelper.getBuildName());
        assertEquals("a1b2c3d4", AndroidHelper.getUniqueId());
        // With the default locale set to Germany, numbers use a comma for decimals and a period
        // for thousands.
        assertEquals(Arrays.asList("de", "DE", ",", "."), Arrays.asList(AndroidHelper.getLanguage(),
            AndroidHelper.getCountryCode(), AndroidHelper.getDecimalSeparator(), AndroidHelper.getThousandsSeparator()));
        assertEquals(7200, AndroidHelper.getSecondsFromGMT());
        // Available memory is reported in whole mebibytes: bytes divided by 1024 × 1024 and
        // truncated, so 3 GiB plus a few bytes gives 3072.
        assertEquals(memory.availMem / (1024 * 1024), AndroidHelper.getAvailableMemoryAtStartup());
    }

    @Test
    public void writtenDataReadsBackAndAMissingFileReadsNothing()
    {
        String file = new File(activity.getFilesDir(), "save.dat").getPath();
        byte[] data = { 1, 2, 3, 4 };
        byte[] read = new byte[4];
        assertTrue(AndroidHelper.writeData(file, data));
        // readData fills the given array and returns true; a missing file returns false instead of
        // throwing.
        assertTrue(AndroidHelper.readData(file, read));
        assertArrayEquals(data, read);
        assertFalse(AndroidHelper.readData(file + ".missing", read));
    }

    @Test
    public void cacheUrlFetchesOnceUntilAskedAgain() throws Exception
    {
        File source = new File(activity.getFilesDir(), "news.txt");
        File cached = new File(AndroidHelper.getCacheDir(), "news.txt");
        Files.write(source.toPath(), "first".getBytes());
        AndroidHelper.cacheURL(source.toURI().toString(), cached.getPath(), false);
        Files.write(source.toPath(), "second".getBytes());
        // With the last argument false, a path already cached is left as it is, so the copy still
        // reads "first" after the source changed; true fetches again and overwrites it.
        AndroidHelper.cacheURL(source.toURI().toString(), cached.getPath(), false);
        assertEquals("first", new String(Files.readAllBytes(cached.toPath())));
        AndroidHelper.cacheURL(source.toURI().toString(), cached.getPath(), true);
        assertEquals("second", new String(Files.readAllBytes(cached.toPath())));

        // Port 0 lets the OS pick a free port, read back below with getAddress().getPort(), so the
        // test needn't choose one.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/motd", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("ahoy".getBytes());
            exchange.close();
        });
        server.start();
        // Stopping the server in finally frees the port even when the assertion fails.
        try
        {
            File motd = new File(AndroidHelper.getCacheDir(), "motd.txt");
            AndroidHelper.cacheURL("http://127.0.0.1:" + server.getAddress().getPort() + "/motd", motd.getPath(), false);
            assertEquals("ahoy", new String(Files.readAllBytes(motd.toPath())));
        }
        finally { server.stop(0); }

        new File(AndroidHelper.getCacheDir(), "maps").mkdir();
        // The cache is emptied of its contents, subfolders included, while the cache folder itself
        // stays.
        AndroidHelper.clearCacheFolder();
        assertTrue(activity.getCacheDir().isDirectory());
        assertEquals(0, activity.getCacheDir().list().length);
    }

    @Test
    public void aesRoundTripsAndAWrongKeyNeverGivesThePlaintext() throws Exception
    {
        byte[] raw = "sixteen byte msg".getBytes();
        byte[] sealed = AndroidHelper.aesEncryptBinaryWithKey(raw, "treasure");
        assertArrayEquals(raw, AndroidHelper.aesDecryptBinaryWithKey(sealed, "treasure", true));
        // With the last argument false the result is cut to 16 bytes before comparing, so anything
        // after the message's single 16-byte block is ignored.
        assertArrayEquals(raw, Arrays.copyOf(AndroidHelper.aesDecryptBinaryWithKey(sealed, "treasure", false), 16));
        assertEquals("hello", AndroidHelper.aesDecryptWithKey(AndroidHelper.aesEncryptWithKey("hello", "treasure"), "treasure", true));
        // A key differing in one character must not give back the plaintext, checked on both the
        // binary and the string routes.
        byte[] wrong = AndroidHelper.aesDecryptBinaryWithKey(sealed, "tr3asure", false);
        assertFalse(Arrays.equals(raw, Arrays.copyOf(wrong, 16)));
        assertNotEquals("hello", AndroidHelper.aesDecryptWithKey(AndroidHelper.aesEncryptWithKey("hello", "treasure"), "tr3asure", true));

        byte[] mac = AndroidHelper.sha1SignString("The quick brown fox jumps over the lazy dog", "key".getBytes());
        // BigInteger with signum 1 reads the bytes as an unsigned number, and %040x pads to 40 hex
        // digits, the 20 bytes of a SHA-1 output, so leading zero bytes aren't lost.
        assertEquals("de7c9b85b8b78aa6bc8a7a36f70a90701c9db4d9", String.format("%040x", new BigInteger(1, mac)));
    }

    @Test
    public void onlineAndWifiFollowTheConnection()
    {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network drives both helpers: a connected Wi-Fi network reads as online
        // and Wi-Fi, a mobile one as online only.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(AndroidHelper.isOnline() && AndroidHelper.isWifi());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(AndroidHelper.isOnline());
        assertFalse(AndroidHelper.isWifi());
        // No active network at all reads as neither online nor Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(AndroidHelper.isOnline() || AndroidHelper.isWifi());
    }
}
