/*
 * Lets web code read the installed version and install a signed update package. The install method
 * takes a JSON envelope and checks its payload with SHA256withRSA against a bundled public key. It
 * then reads the payload's android block and checks the URL, hash, size and that the build is
 * newer than the installed one. On a background thread it downloads to a temporary file while
 * counting and hashing bytes, and checks the package name and build. Only then does it rename the
 * file and hand it to the system installer on the UI thread, rejecting with a message on any
 * failure.
 */
package com.solvivo.nimbo;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

@CapacitorPlugin(name = "NimboUpdates")
public class NimboUpdatesPlugin extends Plugin {
    private static final String HOST = BuildConfig.RELEASE_HOST;
    /**
     * Cap of 1024 × 1024 × 256 = 268,435,456 bytes; bounds both the declared size and the bytes
     * actually read.
     */
    private static final long MAX_APK_SIZE_BYTES = 1024L * 1024L * 256L;
    /**
     * Checked on the calling thread before any parsing, so an oversized argument never reaches the
     * worker thread.
     */
    private static final int MAX_ENVELOPE_LENGTH = 100000;

    @PluginMethod
    public void getInfo(PluginCall call) {
        try {
            PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            JSObject result = new JSObject();
            result.put("version", info.versionName);
            // From API 28 the long version code is used; older releases only expose the int
            // versionCode.
            result.put("build", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode);
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Não foi possível consultar a versão instalada.");
        }
    }

    /**
     * Rejects a missing or overlong envelope at once; everything else runs on a thread named
     * NimboUpdate, which settles the call by resolving with permissionRequired, resolving after
     * opening the installer, or rejecting.
     */
    @PluginMethod
    public void install(PluginCall call) {
        String envelope = call.getString("envelope");
        if (envelope == null || envelope.length() > MAX_ENVELOPE_LENGTH) {
            call.reject("Manifesto de atualização inválido.");
            return;
        }
        new Thread(() -> {
            // Both are declared outside the try so the finally block can disconnect and delete the
            // partial download.
            HttpsURLConnection connection = null;
            File partialFile = null;
            try {
                JSONObject rawEnvelope = new JSONObject(envelope);
                // The signature covers these decoded payload bytes, not the envelope text.
                byte[] payload = Base64.decode(rawEnvelope.getString("payload"), Base64.DEFAULT);
                String publicKeyLines;
                try (InputStream publicKeyStream = getContext().getResources().openRawResource(R.raw.releases_public);
                     ByteArrayOutputStream bytes = new ByteArrayOutputStream())
                {
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = publicKeyStream.read(buffer)) != -1) bytes.write(buffer, 0, count);
                    publicKeyLines = bytes.toString(StandardCharsets.UTF_8.name());
                }
                // Strips the PEM header and footer lines and all whitespace, leaving base64 of the
                // DER key that X509EncodedKeySpec expects.
                PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                    Base64.decode(publicKeyLines.replaceAll("-----[^-]+-----|\\s", ""), Base64.DEFAULT)
                ));
                Signature verifier = Signature.getInstance("SHA256withRSA");
                verifier.initVerify(publicKey);
                verifier.update(payload);
                // A SecurityException routes to the authenticity message below rather than the
                // network message.
                if (!verifier.verify(Base64.decode(rawEnvelope.getString("signature"), Base64.DEFAULT))) throw new SecurityException();

                // The payload is parsed only after verification, so url, sha256, size and
                // versionCode all come from signed data.
                JSONObject android = new JSONObject(new String(payload, StandardCharsets.UTF_8)).getJSONObject("android");
                URL url = new URL(android.getString("url"));
                String sha256 = android.getString("sha256");
                long expectedSize = android.getLong("size");
                long newBuild = android.getLong("versionCode");

                PackageInfo current = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                long currentBuild = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? current.getLongVersionCode() : current.versionCode;
                // The download URL must be HTTPS on exactly HOST with no explicit port (-1) and a
                // path under /releases/. The hash must be 64 hex digits and the size must fall in
                // 1..MAX_APK_SIZE_BYTES. The build must be strictly newer, so installed 1003000
                // against a payload of 1003000 is rejected.
                if (
                    !"https".equals(url.getProtocol()) ||
                    !HOST.equals(url.getHost()) ||
                    url.getPort() != -1 ||
                    !url.getPath().startsWith("/releases/") ||
                    !sha256.matches("[a-fA-F0-9]{64}") ||
                    expectedSize < 1 ||
                    expectedSize > MAX_APK_SIZE_BYTES ||
                    newBuild <= currentBuild
                ) {
                    throw new SecurityException();
                }

                // From API 26, installing needs per-app permission. Without it, the settings page
                // opens and the call resolves with permissionRequired true. Nothing is downloaded,
                // so install must be called again after permission is granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    !getContext().getPackageManager().canRequestPackageInstalls()) {
                    getActivity().runOnUiThread(() -> {
                        try {
                            Intent settings = new Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + getContext().getPackageName())
                            );
                            getActivity().startActivity(settings);
                            JSObject permissionRequired = new JSObject();
                            permissionRequired.put("permissionRequired", true);
                            call.resolve(permissionRequired);
                        } catch (Exception e) {
                            call.reject("Abra as configurações do Android e autorize a instalação por este app.");
                        }
                    });
                    // The finally block still runs, but connection and partialFile are still null,
                    // so there is nothing to clean up.
                    return;
                }

                File updateDir = new File(getContext().getCacheDir(), "nimbo-updates");
                if (!updateDir.exists() && !updateDir.mkdirs()) throw new IOException();
                // Names are keyed by the expected hash; the .part file holds the download until
                // every check passes.
                partialFile = new File(updateDir, "update-" + sha256 + ".part");
                File apkFile = new File(updateDir, "update-" + sha256 + ".apk");

                connection = (HttpsURLConnection) url.openConnection();
                // With redirects off, a 3xx response fails the HTTP_OK check below, so the
                // download cannot move off the checked host.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(30000);
                // Identity encoding keeps the bytes read equal to the file bytes that the signed
                // size and hash describe.
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setRequestProperty("User-Agent", "Nimbo/" + BuildConfig.VERSION_NAME + " (Android)");
                if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) throw new IOException();

                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long downloaded = 0;
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(partialFile))
                {
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        downloaded += read;
                        // The limit is checked before hashing and writing, so an oversized body
                        // stops mid-stream with the authenticity error.
                        if (downloaded > expectedSize) throw new SecurityException();
                        digest.update(buffer, 0, read);
                        output.write(buffer, 0, read);
                    }
                }

                StringBuilder hash = new StringBuilder();
                // Each digest byte becomes two lowercase hex digits; the comparison ignores case
                // because the signed hash may be uppercase.
                for (byte part : digest.digest()) hash.append(String.format("%02x", part));
                // A short body, for example 900 bytes against a size of 1000, fails here even
                // though the loop finished.
                if (downloaded != expectedSize || !hash.toString().equalsIgnoreCase(sha256)) throw new SecurityException();

                // Returns null when the file is not a readable package; it must also have this
                // app's package name and exactly the signed versionCode.
                PackageInfo downloadedPackage = getContext().getPackageManager()
                    .getPackageArchiveInfo(partialFile.getAbsolutePath(), 0);
                if (
                    downloadedPackage == null ||
                    !getContext().getPackageName().equals(downloadedPackage.packageName) ||
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? downloadedPackage.getLongVersionCode() : downloadedPackage.versionCode) != newBuild
                ) {
                    throw new SecurityException();
                }
                // The .apk name is assigned only after all checks; if renaming fails, the call
                // rejects and finally deletes the part file.
                if (!partialFile.renameTo(apkFile)) throw new IOException();

                // A content URI lets the installer read a file that lives in this app's private
                // cache directory.
                Uri uri = FileProvider.getUriForFile(
                    getContext(),
                    getContext().getPackageName() + ".fileprovider",
                    apkFile
                );
                getActivity().runOnUiThread(() -> {
                    try {
                        Intent install = new Intent(Intent.ACTION_VIEW);
                        install.setDataAndType(uri, "application/vnd.android.package-archive");
                        // Grants the installer activity read access to this one URI.
                        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        getActivity().startActivity(install);
                        // Resolving means the installer screen opened, not that installation
                        // finished.
                        call.resolve();
                    } catch (Exception e) {
                        call.reject("Não foi possível abrir o instalador do Android.");
                    }
                });
            } catch (SecurityException e) {
                // Reached by any failed signature, URL, size, hash or package check.
                call.reject("A atualização não passou na verificação de autenticidade. Nada foi instalado.");
            } catch (Exception e) {
                // Covers everything else, including malformed JSON, I/O errors and a non-200
                // response.
                call.reject("Não foi possível baixar a atualização. Verifique sua conexão e tente novamente.");
            } finally {
                if (connection != null) connection.disconnect();
                // After a successful rename the part file no longer exists, so this only removes
                // leftovers from failed attempts.
                if (partialFile != null && partialFile.exists()) partialFile.delete();
            }
        }, "NimboUpdate").start();
    }
}
