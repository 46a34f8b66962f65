/*
 * Robolectric tests for the NimboUpdates install call. A signed envelope names an APK, its
 * SHA-256, size and version code, and the plugin is expected to check signature and version,
 * download over HTTPS, check the digest and hand the file to the package installer. A local HTTPS
 * server is started once per class to serve target/releases, and each test gets a fresh activity
 * with install permission granted. Envelopes are signed per call with the key in
 * src/test/resources, and each failure is identified by its Portuguese error message.
 */
package com.solvivo.nimbo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.solvivo.nimbo.stubs.ReleaseServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NimboUpdatesInstallTest {
    /**
     * The server and the expected digest both read update.apk from this folder, so the test and
     * the server always agree on the bytes.
     */
    private static final Path RELEASES = Paths.get("target/releases");
    private static final String URL = "https://updates.example/releases/update.apk";
    /**
     * A single message covers every rejection checked here except the empty envelope and the
     * failed download: a forged signature, an old version and a wrong digest.
     */
    private static final String AUTHENTICITY = "A atualização não passou na verificação de autenticidade. Nada foi instalado.";
    private static HttpsServer server;
    private static byte[] apk;
    private static String sha256;

    private MainActivity activity;
    private File updates;

    @BeforeClass
    public static void startReleaseServer() throws Exception {
        // The run trusts the stand-in's certificate as a device trusts the real server's.
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(ReleaseServer.keyStore());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        // This setting is process-wide. Every later HttpsURLConnection without its own factory
        // trusts only the certificates in the stub keystore.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        server = ReleaseServer.start(RELEASES);
        apk = Files.readAllBytes(RELEASES.resolve("update.apk"));
        // Gives lowercase 64-digit hex, the form the envelopes carry and the cached file name
        // uses.
        sha256 = sha256(apk);
    }

    @AfterClass
    public static void stopReleaseServer() {
        server.stop(0);
    }

    @Before
    public void startApp() {
        activity = Nimbo.start();
        // The tests assert on this folder's contents, and that it stays absent when nothing may be
        // fetched.
        updates = new File(activity.getCacheDir(), "nimbo-updates");
        // Granted by default, so only the permission test takes the settings path.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @Test
    public void installsAGoodSignedUpdate() throws Exception {
        // 1004000 is above the installed build 1003000 that getInfo reports, so the version check
        // passes.
        JSONObject answer = install(envelope(URL, sha256, 1004000, false));

        assertTrue(answer.toString(), answer.getBoolean("success"));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertTrue(installer.getDataString().startsWith("content://com.example.nimbo.fileprovider/"));
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Exactly one file, named by the digest, shows the download was kept under its verified
        // hash and nothing else was left behind.
        assertArrayEquals(new String[] {"update-" + sha256 + ".apk"}, updates.list());
    }

    @Test
    public void asksForTheInstallPermissionBeforeDownloading() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        JSONObject answer = install(envelope(URL, sha256, 1004000, false));

        assertTrue(answer.getJSONObject("data").getBoolean("permissionRequired"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.example.nimbo", settings.getDataString());
        // The folder must not even exist, which shows the permission check comes before any
        // download.
        assertFalse(updates.exists());
    }

    @Test
    public void refusesEnvelopesThatAreMissingForgedOrOld() throws Exception {
        assertEquals("Manifesto de atualização inválido.", error(Nimbo.call(activity, "install", new JSONObject())));
        // A flipped signature bit and a version equal to the installed 1003000 both fail with the
        // same authenticity message.
        assertEquals(AUTHENTICITY, error(install(envelope(URL, sha256, 1004000, true))));
        assertEquals(AUTHENTICITY, error(install(envelope(URL, sha256, 1003000, false))));
        assertFalse(updates.exists());
    }

    @Test
    public void refusesDownloadsThatDoNotMatchOrFail() throws Exception {
        // The digest of one zero byte does not match update.apk. The folder exists afterwards, but
        // it must hold no file.
        assertEquals(AUTHENTICITY, error(install(envelope(URL, sha256(new byte[1]), 1004000, false))));
        assertEquals(0, updates.list().length);
        // missing.apk is not in target/releases, so the server answers 404, and the plugin must
        // report a download failure rather than an authenticity one.
        assertEquals("Não foi possível baixar a atualização. Verifique sua conexão e tente novamente.",
            error(install(envelope(URL.replace("update.apk", "missing.apk"), sha256, 1004000, false))));
    }

    private JSONObject install(String envelope) throws Exception {
        JSONObject answer = Nimbo.call(activity, "install", new JSONObject().put("envelope", envelope));
        // The answer can arrive before the download thread has cleaned up after itself.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Waits for every live thread named NimboUpdate. A thread that has already ended is
            // not in the map, so nothing blocks.
            if (thread.getName().equals("NimboUpdate")) thread.join();
        }
        return answer;
    }

    private static String error(JSONObject answer) throws Exception {
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    /** An envelope as a release carries it: the payload, signed with the release key's private half. */
    private static String envelope(String url, String sha256, long versionCode, boolean tampered) throws Exception {
        // size is always the real APK's length, even when the digest or version is changed, so
        // only the field under test differs.
        byte[] payload = new JSONObject().put("android", new JSONObject()
            .put("url", url)
            .put("sha256", sha256)
            .put("size", apk.length)
            .put("versionCode", versionCode)).toString().getBytes(UTF_8);
        String pem = new String(Files.readAllBytes(Paths.get("src/test/resources/releases_private.pem")), UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(
            new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem.replaceAll("-----[^-]+-----", "")))));
        signer.update(payload);
        byte[] signature = signer.sign();
        // Flipping the low bit of the first signature byte leaves the payload intact, so only
        // signature verification can reject the envelope.
        if (tampered) signature[0] ^= 1;
        return new JSONObject()
            .put("payload", Base64.getEncoder().encodeToString(payload))
            .put("signature", Base64.getEncoder().encodeToString(signature))
            .toString();
    }

    private static String sha256(byte[] bytes) throws Exception {
        // %064x restores the leading zeros that BigInteger drops. Signum 1 keeps a digest whose
        // first bit is set positive.
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)));
    }
}
