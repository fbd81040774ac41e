/*
 * Parses a license text into lowercased key/value pairs once, in the constructor, and the
 * accessors read those pairs, giving an empty string for an absent key. hasValidFormat checks the
 * fields, then the dates, then the signature. isExpired compares the expiry with the clock. Both
 * record why they answered negatively in error, which keeps the last such reason.
 */
package de.tordelia.wizepanel.core.license;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A license text: "key: value" lines customer, date, expires (a date or "never"), license (the
 * comma-separated packages) and signature. The signature (SHA256withRSA, Base64) covers the other
 * four lines as written and is checked with the issuer's public key.
 */
public class License {
    private static final String PUBLIC_KEY = "CHANGE_ME_PUBLIC_KEY";
    private static final String[] SIGNED = {"customer", "date", "expires", "license"};

    private final String raw;
    private final Map<String, String> fields = new HashMap<>();
    private String error = "";

    public License(String raw) {
        this.raw = raw;
        // Splits at the first colon only, so values may contain colons. Lines without a colon, or
        // starting with one, are skipped, and a repeated key keeps its last value.
        for (String line : raw.split("\\r?\\n")) {
            int i = line.indexOf(':');
            if (i > 0) {
                fields.put(line.substring(0, i).trim().toLowerCase(), line.substring(i + 1).trim());
            }
        }
    }

    public String rawString() {
        return raw;
    }

    public String customer() {
        return fields.getOrDefault("customer", "");
    }

    public String date() {
        return fields.getOrDefault("date", "");
    }

    public String expires() {
        return fields.getOrDefault("expires", "");
    }

    public String license() {
        return fields.getOrDefault("license", "");
    }

    public String error() {
        return error;
    }

    public boolean hasValidFormat() {
        // The signed text is rebuilt from lowercased keys and trimmed values in SIGNED order, each
        // line ending in a newline, so key case, extra spaces or line order in the raw text do not
        // affect verification.
        StringBuilder signed = new StringBuilder();
        for (String key : SIGNED) {
            if (!fields.containsKey(key)) {
                error = "missing field: " + key;
                return false;
            }
            signed.append(key).append(": ").append(fields.get(key)).append('\n');
        }
        if (parse(date()) == null || (!expires().equals("never") && parse(expires()) == null)) {
            error = "bad date";
            return false;
        }
        try {
            // A key or signature that is not valid Base64 or not a valid RSA key throws, and the
            // catch below records it in error.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(key);
            sig.update(signed.toString().getBytes(StandardCharsets.UTF_8));
            if (sig.verify(Base64.getDecoder().decode(fields.getOrDefault("signature", "")))) {
                return true;
            }
            error = "bad signature";
        } catch (Exception e) {
            error = "signature not verified: " + e.getMessage();
        }
        return false;
    }

    public boolean isExpired() {
        if (expires().equals("never")) {
            return false;
        }
        Date d = parse(expires());
        // The expiry day counts in full: its parsed midnight plus 24 hours must still lie ahead.
        // An unparsable expiry also counts as expired.
        if (d == null || d.getTime() + 24L * 3600 * 1000 <= System.currentTimeMillis()) {
            error = "expired: " + expires();
            return true;
        }
        return false;
    }

    private static Date parse(String s) {
        try {
            // Non-lenient, so an impossible month or day yields null instead of rolling over. A
            // new formatter is made per call because SimpleDateFormat is not thread-safe.
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
            f.setLenient(false);
            return f.parse(s);
        } catch (ParseException e) {
            return null;
        }
    }
}
