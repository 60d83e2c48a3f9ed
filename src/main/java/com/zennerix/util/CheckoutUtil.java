/*
 * Builds a checkout-library Billing object for a context. Its configuration produces the public
 * key on each call: one literal is Base64-decoded into a String, and that String is XOR-ed
 * character by character against a second literal by the private static helper. The helper has no
 * state, and no other code in this class calls it.
 */
package com.zennerix.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Base64;

import org.solovyev.android.checkout.Billing;

public class CheckoutUtil {

    /**
     * Assigned once in the constructor and exposed directly, so callers reach the Billing instance
     * through this field.
     */
    @NonNull
    public Billing billing;

    /**
     * Builds the Billing instance for this context; the configuration's getPublicKey() returns the string
     * that xorDecode produces from the two literals below.
     */
    public CheckoutUtil(Context context) {
        this.billing = new Billing(context, new Billing.DefaultConfiguration() {
            @NonNull
            @Override
            public final String getPublicKey() {
                String edk = "dSx8cihYICsnBQ5IDl1ecA1FAXUlZnNxInV4diBhWyMoKHkhIFcvIXFodnhJf3t/JVdDQ3AOZ0V8LgV/E1QWAFwRcgc5QiMfDCMJYVJZA3ZefABbJXEGWyBCeHJRAgIDB1Z/LgJ0KiYITXYIbHhVQlMHBGhaWnhbXhdZdU5cF3F2Nh5ZNkgsVRcgCnxXRnZ9e31TTgYBTAUQVl5UUX0gIxY3fiszQQlRBVBpTAhYdgoiBgxqDztAbg8UcEFfCCBgYixBfRBjLE4WFCRzUFAGBHtWXRwrZmBiUHpkUVNCM1cpV0MADkM9W3kScnBfGH0BJ192ZRwqf2Z6OGNRSmASV2FXZnRYZTQpJggBEiJVQkdlSl10MA5iRVoGWE80RwJXEBd+JApiFxsHWmB8DGEDcyYHRntbBFlOVRIGcwoFAHoNA2NbFngCLAAjC1sPQAVaWmAIdQx5QwEtGwdcVWoNVVZVXDUIACYQCUtVCXx/UksOZ0VdThJwfX9UfFR/BiRVCRJ8dCBjICc=";
                String ek = "8e50a2aeebe9f6774217d767c475a0cbea0cc0db09398372d4427c347b7980c6";
                // Flag 0 is Base64.DEFAULT. The decoded bytes become a String in the platform
                // default charset before the XOR step, so the key is applied to chars, not raw
                // bytes.
                return xorDecode(new String(Base64.decode(edk, 0)), ek);
            }
        });
    }

    @NonNull
    private static String xorDecode(@NonNull String text, @NonNull String key) {
        final char[] textChars = text.toCharArray();
        final char[] keyChars = key.toCharArray();
        final int textLenght = textChars.length;
        final int keyLenght = keyChars.length;

        final char[] result = new char[textLenght];
        for (int i = 0; i < textLenght; i++) {
            // The key repeats cyclically and the output length equals the text length. With a
            // 64-char key, text index 64 uses key char 0 again. An empty key with non-empty text
            // makes i % 0 throw ArithmeticException.
            result[i] = (char) (textChars[i] ^ keyChars[i % keyLenght]);
        }
        return new String(result);
    }

}
