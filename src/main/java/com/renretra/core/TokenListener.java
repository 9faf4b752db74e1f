/*
 * Handles Firebase instance ID token refreshes. It reads the current token, or requests one for
 * the app's GCM sender ID when none exists yet, and then subscribes to message topics. It stores
 * the token, instance ID and sender ID through RenreTraPrefManager, and then reports the app
 * installation to RenreTra. All of this runs only while RenreTra.guardFlag is zero. Otherwise the
 * method only flips RenreTraPrefManager.guardToggle, which RenreTraOptions.Builder reads when
 * deciding whether to increment guardFlag.
 */
package com.renretra.core;

import android.text.TextUtils;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * TokenListener
 * Gcm token listener, receives the generated token and stores it
 */
public class TokenListener extends FirebaseInstanceIdService {
    /**
     * Filled by the static block below: index 0 prefixes the token log line, index 1 is the
     * verbose property key, and index 2 is the scope for the fallback token request.
     */
    private static final String[] strings;

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        // Read once, so all three branches below test the same value.
        final int bitMask = RenreTra.guardFlag;
        final FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();
        final RenreTraPrefManager prefManager = RenreTraPrefManager.with(this);
        String token = instanceID.getToken();
        final String senderId = FirebaseApp.getInstance().getOptions().getGcmSenderId();

        if (bitMask == 0) {
            if (TextUtils.isEmpty(token)) {
                try {
                    // A blocking request for a token scoped to the sender. Any failure returns
                    // early, so nothing is stored and no installation is tracked.
                    token = instanceID.getToken(senderId, strings[2]);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }

            // Runs before the token is saved; subclasses can override this hook to change which
            // topics are subscribed.
            onSubcribeTopics();

        }
        if (bitMask == 0) {
            // Falls back to false when the key was never set through RenreTraOptions.setProperty.
            // A non-Boolean value stored under this key would throw ClassCastException at this
            // cast.
            final Boolean verbose = (Boolean) RenreTraOptions.getProperty(strings[1], false);
            if (verbose) {
                Logger.info(strings[0] + token);
            }

            prefManager.setToken(token);
            prefManager.setFIId(instanceID.getId());
            prefManager.setModeKey(senderId);

            RenreTra.get().trackAppInstallation(this);
        }

        // With a non-zero guard nothing is fetched or stored. Each refresh only flips the toggle,
        // so a later Builder construction increments guardFlag only after an odd number of such
        // refreshes.
        if (bitMask != 0) {
            RenreTraPrefManager.guardToggle = !RenreTraPrefManager.guardToggle;
        }
    }

    protected void onSubcribeTopics(){
        RenreTra.get().subcribeMessageTopics(null);
    }
    protected void onUnsubcribeChannels(){
        RenreTra.get().unSubcribeMessageTopics(null);
    }

    // Decodes the obfuscated string table
    static {
        // Builds a three-entry table by cutting the encoded source into chunks. The first chunk's
        // length is 0x11, and each later chunk's length is the character that follows the previous
        // chunk.
        String[] decoded = new String[3];
        int encodedLength = "".length();
        int offset = -1;
        char chunkLength = '\u0011';
        int count = 0;
        if (encodedLength == 0) {
            java.util.Arrays.fill(decoded, "");
            strings = decoded;
        } else
        outer:
        while (true) {
            int start = offset + 1;
            char[] chars = "".substring(start, start + chunkLength)
                    .toCharArray();
            int charCount = chars.length;
            int position;
            int decodeState;
            if (charCount <= 1) {
                position = 0;
                decodeState = 0;
            } else {
                position = 0;
                decodeState = 1;
            }
            while (true) {
                if (decodeState == 0) {
                    int charIndex = position;
                    char[] buffer = chars;
                    while (true) {
                        char current = buffer[position];
                        int key;
                        // The key cycles every seven characters and is chosen by the character's
                        // position within the chunk.
                        switch (charIndex % 7) {
                            case 0:
                                key = 126;
                                break;
                            case 1:
                                key = 6;
                                break;
                            case 2:
                                key = 84;
                                break;
                            case 3:
                                key = 56;
                                break;
                            case 4:
                                key = 62;
                                break;
                            case 5:
                                key = 41;
                                break;
                            default:
                                key = 10;
                                break;
                        }
                        // XOR with the same key reverses itself, so this one step turns each
                        // encoded character back into its plain form.
                        buffer[position] = (char) (key ^ current);
                        position = charIndex + 1;
                        if (charCount != 0) {
                            break;
                        }
                        buffer = chars;
                        charIndex = position;
                        position = charCount;
                    }
                    decodeState = 1;
                    continue;
                }
                if (charCount <= position) {
                    String value = new String(chars).intern();
                    int nextCount = count + 1;
                    decoded[count] = value;
                    // Skips past this chunk to the character that holds the next chunk's length.
                    // Past the end of the source, the finished table is published and the loop
                    // exits.
                    offset = chunkLength + start;
                    if (offset < encodedLength) {
                        chunkLength = "".charAt(offset);
                        count = nextCount;
                        break;
                    }
                    strings = decoded;
                    break outer;
                }
                decodeState = 0;
            }
        }
    }
}
