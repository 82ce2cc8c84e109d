package io.evvero.reborn;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import org.json.JSONObject;

/** Signs the short-lived EdDSA JWT that direct QWeather host access sends as its bearer token. */
final class JwtSigner {
    private JwtSigner() {}

    /**
     * privateKey is a PKCS#8 Ed25519 key as PEM or bare base64; now is in seconds. The token is
     * valid from 30 seconds before now for 15 minutes, longer than the client's 12-minute reuse.
     */
    static String createToken(String privateKey, String kid, String iss, String sub, long now) throws Exception {
        String body = privateKey.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(KeyFactory.getInstance("Ed25519")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(body))));
        String content = encode(new JSONObject().put("alg", "EdDSA").put("kid", kid).toString().getBytes(StandardCharsets.UTF_8))
                + "." + encode(new JSONObject().put("iss", iss).put("sub", sub).put("iat", now - 30).put("exp", now + 900)
                .toString().getBytes(StandardCharsets.UTF_8));
        signer.update(content.getBytes(StandardCharsets.UTF_8));
        return content + "." + encode(signer.sign());
    }

    private static String encode(byte[] value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }
}
