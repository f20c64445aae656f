/*
 * Checks that the installed package's first signing certificate hashes with SHA-256 to a fixed
 * uppercase hex value. Missing signing data or any exception yields false.
 */
package app.exe.pet;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.security.MessageDigest;

public class TamperCheck {

    private static final String EXPECTED_SHA256 = "70D24B87A06113D4E9BDE865882BAF0F030CDE03D82562F94C9B6DEEAEE2C7D8";

    public static boolean signatureOk(Context c) {
        try {
            android.content.pm.PackageManager pm = c.getPackageManager();
            PackageInfo pi =
                    pm.getPackageInfo(c.getPackageName(), android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES);
            android.content.pm.SigningInfo info = pi.signingInfo;
            if (info == null) return false;
            // Only the first APK signer is compared.
            Signature[] sigs = info.getApkContentsSigners();
            if (sigs == null || sigs.length == 0) return false;
            String hex = sha256Hex(sigs[0].toByteArray());
            return EXPECTED_SHA256.equals(hex);
        } catch (Exception e) {
            return false;
        }
    }

    private static String sha256Hex(byte[] in) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(in);
        StringBuilder sb = new StringBuilder(d.length * 2);
        // Writes two uppercase hex digits per byte, matching the constant's case: byte 0x0A gives
        // "0A" and -1 gives "FF".
        for (byte b : d) sb.append(String.format("%02X", b));
        return sb.toString();
    }
}
