// Stand-in for the messaging service's identity tokens: the API stand-in signs a token for a user and
// a nonce, the messaging stand-in verifies it. HMAC-SHA256 over a small JSON payload, constant secret.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class IdentityTokens {

    private static final byte[] SECRET = "under30-standin-identity-secret".getBytes(StandardCharsets.UTF_8);

    private IdentityTokens() {
    }

    public static String sign(String userId, String nonce) {
        JsonObject payload = new JsonObject();
        payload.addProperty("userId", userId);
        payload.addProperty("nonce", nonce);
        String body = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
        return body + "." + mac(body);
    }

    /** Returns the user id of a token made for this nonce, else null. */
    public static String verify(String token, String nonce) {
        if (token == null || nonce == null) return null;
        int dot = token.indexOf('.');
        if (dot < 0) return null;
        String body = token.substring(0, dot);
        // A token carries only the user id and nonce and is checked with a shared HMAC secret,
        // whereas the service's identity tokens are RS256-signed JWTs with issue and expiry times.
        if (!MessageDigest.isEqual(mac(body).getBytes(StandardCharsets.UTF_8),
                token.substring(dot + 1).getBytes(StandardCharsets.UTF_8))) return null;
        try {
            JsonObject payload = JsonParser.parseString(
                    new String(Base64.getUrlDecoder().decode(body), StandardCharsets.UTF_8)).getAsJsonObject();
            if (!nonce.equals(payload.get("nonce").getAsString())) return null;
            return payload.get("userId").getAsString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String mac(String body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
