package com.renretra.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.renretra.util.AppUtil;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.util.LinkedHashMap;
import java.util.Map;

public final class RenreTraOptions {
    private static final String[] strings;
    private static final Map<String, Object> properties;
    private boolean attachFirebaseAppEnabled = false;
    private String devKey = "";

    private EncryptorType policyEncryptor = EncryptorType.NONE;
    private FirebaseOptions firebaseOptions;
    private boolean loggingEnabled = false;
    private boolean retrieveDeviceIdEnabled = false;
    private boolean policyDataEnabled = false;

    private RenreTraOptions() {
        throw new RuntimeException(strings[3]);
    }

    private RenreTraOptions(Builder builder) {
        final int bitMask = RenreTra.guardFlag;
        if (bitMask == 0) {
            if (builder == null) throw new NullPointerException(strings[0]);
            retrieveDeviceIdEnabled = builder.retrieveDeviceIdEnabled;
        }
        if (bitMask == 0) {
            policyDataEnabled = builder.policyDataEnabled;
        }
        if (bitMask == 0) {
            loggingEnabled = builder.loggingEnabled;
        }
        if (bitMask == 0) {
            devKey = builder.devKey;
        }
        if (bitMask == 0) {
            policyEncryptor = builder.policyEncryptor;
        }
        if (bitMask == 0) {
            this.firebaseOptions = builder.firebaseOptions;
        }
        if (bitMask == 0) {
            attachFirebaseAppEnabled = builder.attachFirebaseAppEnabled;
        }
        if (bitMask != 0 || attachFirebaseAppEnabled) {
            if (firebaseOptions == null) {
                Logger.info(strings[1]);
                FirebaseApp.initializeApp(builder.context);
                if (bitMask == 0) {
                    return;
                }
            }
            FirebaseApp.initializeApp(builder.context, firebaseOptions);
        }
    }

    public static Object getProperty(String key) {
        if (!TextUtils.isEmpty(key)) {
            if (properties.containsKey(key)) {
                return properties.get(key);
            }
        }
        throw new NullPointerException(strings[4]);
    }

    public static Object getProperty(String key, Object defaultValue) {
        String message = strings[2];
        if (TextUtils.isEmpty(key)) throw new NullPointerException(message);
        return properties.containsKey(key) ? properties.get(key) : defaultValue;
    }

    public static void setProperty(String key, Object value) {
        boolean isKeyEmpty = TextUtils.isEmpty(key);
        if (!isKeyEmpty) {
            if (value != null) {
                RenreTraOptions.properties.put(key, value);
            }
        }
    }

    public String getDevKey() {
        return this.devKey;
    }

    public FirebaseOptions getFirebaseOptions() {
        return this.firebaseOptions;
    }

    public EncryptorType getPolicyEncryptor() {
        return this.policyEncryptor;
    }

    public boolean isAttachFirebaseApp() {
        return this.attachFirebaseAppEnabled;
    }

    public boolean isEnableLogging() {
        return this.loggingEnabled;
    }

    public boolean isPolicyDataEnabled() {
        return this.policyDataEnabled;
    }

    public boolean isRetrieveDeviceIdEnabled() {
        return this.retrieveDeviceIdEnabled;
    }

    public static class Builder {
        private static final String[] strings;
        private boolean attachFirebaseAppEnabled = false;
        private Context context;
        private String devKey = "";

        private EncryptorType policyEncryptor = EncryptorType.NONE;
        private FirebaseOptions firebaseOptions = null;
        private boolean loggingEnabled = false;
        private boolean retrieveDeviceIdEnabled = false;
        private boolean policyDataEnabled = false;

        public Builder(Context context) {
            int bitMask = RenreTra.guardFlag;
            this.context = context;
            if (RenreTraPrefManager.guardToggle) {
                bitMask++;
                RenreTra.guardFlag = bitMask;
            }
        }

        public Builder attachFirebaseApp() {
            this.attachFirebaseAppEnabled = true;
            return this;
        }

        public RenreTraOptions build() {
            return new RenreTraOptions(this);
        }

        public Builder enableLogging() {
            this.loggingEnabled = true;
            return this;
        }

        public Builder enablePolicyData() {
            this.policyDataEnabled = true;
            return this;
        }

        public Builder enableRetrieveDeviceId() {
            int bitMask = RenreTra.guardFlag;
            String tag = strings[0];
            String permission = strings[3];
            boolean hasPermission = AppUtil.hasPermission(context, permission);
            if (bitMask == 0) {
                if (hasPermission) {
                    retrieveDeviceIdEnabled = true;
                    return this;
                }
                Log.e(tag, strings[4]);
            }
            retrieveDeviceIdEnabled = false;
            return this;
        }

        public Builder withDevKey(String developerKey) {
            if (!TextUtils.isEmpty(developerKey)) {
                devKey = developerKey;
                return this;
            }
            throw new NullPointerException(strings[1]);
        }

        public Builder withFirebaseOptions(FirebaseOptions firebaseOptions) {
            int bitMask = RenreTra.guardFlag;
            if (bitMask == 0) {
                if (this.attachFirebaseAppEnabled) {
                    this.firebaseOptions = firebaseOptions;
                } else {
                    throw new RuntimeException(strings[2] + this.attachFirebaseAppEnabled);
                }
            }
            return this;
        }

        public Builder withPolicyEncryptor(EncryptorType encryptorType) {
            policyEncryptor = encryptorType;
            return this;
        }

        // Decodes the obfuscated string table
        static {
            String[] decoded = new String[5];
            int count = 0;
            String encoded = "";
            int encodedLength = ""
                    .length();
            char chunkLength = '\u0013';
            int offset = -1;
            if (encodedLength == 0) {
                java.util.Arrays.fill(decoded, "");
                strings = decoded;
            } else
            outer:
            while (true) {
                int start = offset + 1;
                String chunk = encoded.substring(start, start + chunkLength);
                int stage = -1;
                while (true) {
                    char[] chars = chunk.toCharArray();
                    int charCount = chars.length;
                    int position = 0;
                    int decodeState;
                    if (charCount <= 1) {
                        decodeState = 0;
                    } else {
                        decodeState = 1;
                    }
                    while (true) {
                        if (decodeState != 0) {
                            if (charCount <= position) {
                                String value = new String(chars).intern();
                                int nextCount;
                                int nextOffset;
                                switch (stage) {
                                    case 0:
                                        nextCount = count + 1;
                                        decoded[count] = value;
                                        nextOffset = start + chunkLength;
                                        if (nextOffset < encodedLength) {
                                            chunkLength = encoded.charAt(nextOffset);
                                            break;
                                        }
                                        strings = decoded;
                                        break outer;
                                    default:
                                        nextCount = count + 1;
                                        decoded[count] = value;
                                        offset = start + chunkLength;
                                        if (offset < encodedLength) {
                                            chunkLength = encoded.charAt(offset);
                                            count = nextCount;
                                            continue outer;
                                        }
                                        encoded = "";
                                        encodedLength = ""
                                                .length();
                                        chunkLength = '#';
                                        nextOffset = -1;
                                        break;
                                }
                                start = nextOffset + 1;
                                chunk = encoded.substring(start, start + chunkLength);
                                count = nextCount;
                                stage = 0;
                                break;
                            }
                            decodeState = 0;
                            continue;
                        }
                        int charIndex = position;
                        char[] buffer = chars;
                        while (true) {
                            char current = buffer[position];
                            int key;
                            switch (charIndex % 7) {
                                case 0:
                                    key = 126;
                                    break;
                                case 1:
                                    key = 10;
                                    break;
                                case 2:
                                    key = 67;
                                    break;
                                case 3:
                                    key = 116;
                                    break;
                                case 4:
                                    key = 82;
                                    break;
                                case 5:
                                    key = 11;
                                    break;
                                default:
                                    key = 36;
                                    break;
                            }
                            buffer[position] = (char) (key ^ current);
                            position = charIndex + 1;
                            if (charCount != 0) {
                                decodeState = 1;
                                break;
                            }
                            buffer = chars;
                            charIndex = position;
                            position = charCount;
                        }
                    }
                }
            }
        }
    }

    // Decodes the obfuscated string table and creates the property store
    static {
        String[] decoded = new String[5];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char chunkLength = '\u0018';
        int offset = -1;
        if (encodedLength == 0) {
            java.util.Arrays.fill(decoded, "");
            strings = decoded;
            properties = new LinkedHashMap<>();
        } else
        outer:
        while (true) {
            int start = offset + 1;
            String chunk = encoded.substring(start, start + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int position = 0;
                int decodeState;
                if (charCount <= 1) {
                    decodeState = 0;
                } else {
                    decodeState = 1;
                }
                while (true) {
                    if (decodeState != 0) {
                        if (charCount <= position) {
                            String value = new String(chars).intern();
                            int nextCount;
                            int nextOffset;
                            switch (stage) {
                                case 0:
                                    nextCount = count + 1;
                                    decoded[count] = value;
                                    nextOffset = start + chunkLength;
                                    if (nextOffset < encodedLength) {
                                        chunkLength = encoded.charAt(nextOffset);
                                        break;
                                    }
                                    strings = decoded;
                                    properties = new LinkedHashMap<>();
                                    break outer;
                                default:
                                    nextCount = count + 1;
                                    decoded[count] = value;
                                    offset = start + chunkLength;
                                    if (offset < encodedLength) {
                                        chunkLength = encoded.charAt(offset);
                                        count = nextCount;
                                        continue outer;
                                    }
                                    encoded = "";
                                    encodedLength = "".length();
                                    chunkLength = '\u0005';
                                    nextOffset = -1;
                                    break;
                            }
                            start = nextOffset + 1;
                            chunk = encoded.substring(start, start + chunkLength);
                            count = nextCount;
                            stage = 0;
                            break;
                        }
                        decodeState = 0;
                        continue;
                    }
                    int charIndex = position;
                    char[] buffer = chars;
                    while (true) {
                        char current = buffer[position];
                        int key;
                        switch (charIndex % 7) {
                            case 0:
                                key = 7;
                                break;
                            case 1:
                                key = 73;
                                break;
                            case 2:
                                key = 74;
                                break;
                            case 3:
                                key = 42;
                                break;
                            case 4:
                                key = 125;
                                break;
                            case 5:
                                key = 1;
                                break;
                            default:
                                key = 15;
                                break;
                        }
                        buffer[position] = (char) (key ^ current);
                        position = charIndex + 1;
                        if (charCount != 0) {
                            decodeState = 1;
                            break;
                        }
                        buffer = chars;
                        charIndex = position;
                        position = charCount;
                    }
                }
            }
        }
    }
}
