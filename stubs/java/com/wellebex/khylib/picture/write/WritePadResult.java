package com.wellebex.khylib.picture.write;

/**
 * Stand-in for the account-opening SDK's signature-pad result (not served by any registry): the
 * signature as Base64 JPEG.
 */
public interface WritePadResult {
    void onResult(String base64Image);
}
