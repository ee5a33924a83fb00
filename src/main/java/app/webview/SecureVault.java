/*
 * Reads and writes one JSON file and offers static AES-GCM helpers keyed by two Android keystore
 * entries, one for vault passwords and one for a link token. encrypt produces Base64 of the IV
 * followed by ciphertext and tag, and decrypt splits that back, taking the first 12 bytes as the
 * IV. The file readers return empty JSON when the file is missing or unparsable, instead of
 * throwing. loadToken reads a hex string under "jeton" from the object form, while findByHost
 * reads the array form and decrypts each matching entry's "chiffre" field with the vault key.
 * Instance methods that touch the file are synchronized on the instance.
 */
package app.webview;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import kotlin.collections.CollectionsKt;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Pair;

import kotlin.io.FilesKt;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import app.util.IoUtils;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/** Coffre chiffré : fichier JSON, et chiffrement AES/GCM avec des clés du keystore Android. */
    public final class SecureVault {
        /**
         * The same file is read as an object by loadObject and loadToken, or as an array by
         * loadArray and findByHost, so the top-level JSON shape decides which reader gets data;
         * the other one falls back to empty.
         */
        public final File file;

        public SecureVault(File file) { this.file = file; }

        /** Chiffre avec la clé du coffre : IV suivi du texte chiffré, en Base64. */
        public static String encrypt(String text) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher generates a fresh one on each call, and getIV returns
            // it after encryption.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateVaultKey());
            byte[] encrypted = cipher.doFinal(text.getBytes(Charsets.UTF_8));
            byte[] ivBytes = cipher.getIV();
            // copyOf allocates the combined buffer with the IV already at the front, and arraycopy
            // then appends the ciphertext; a 12-byte IV and a 20-byte ciphertext give 32 bytes.
            byte[] combined = Arrays.copyOf(ivBytes, ivBytes.length + encrypted.length);
            System.arraycopy(encrypted, 0, combined, ivBytes.length, encrypted.length);
            return Base64.encodeToString(combined, Base64.NO_WRAP);
        }

        /** Clé AES-GCM persistante dans le keystore, créée au premier usage. */
        public static SecretKey getOrCreateVaultKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android keystore is opened by loading it with null, with no stream and no
            // password.
            keyStore.load(null);
            KeyStore.Entry existing = keyStore.getEntry("veldatix-coffre", null);
            KeyStore.SecretKeyEntry entry = existing instanceof KeyStore.SecretKeyEntry ? (KeyStore.SecretKeyEntry) existing : null;
            // An existing entry under the alias is reused, so data encrypted earlier stays
            // decryptable; a new key is generated only when the alias is absent or does not hold a
            // secret key.
            if (entry != null) return entry.getSecretKey();
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("veldatix-coffre",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build());
            // Generating through the AndroidKeyStore provider stores the key under the alias, so
            // the next call finds it instead of creating another.
            return generator.generateKey();
        }

        /** Clé dédiée au seul jeton de liaison, créée au premier usage. */
        public static SecretKey getOrCreateLiaisonKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // A separate alias from the vault key, so the token and the stored passwords are
            // encrypted under different keys.
            KeyStore.Entry existing = keyStore.getEntry("veldatix-liaison", null);
            KeyStore.SecretKeyEntry entry = existing instanceof KeyStore.SecretKeyEntry ? (KeyStore.SecretKeyEntry) existing : null;
            if (entry != null) return entry.getSecretKey();
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("veldatix-liaison",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build());
            return generator.generateKey();
        }

        public static String decrypt(String b64) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
            byte[] data = Base64.decode(b64, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag is checked by doFinal, so altered data or a different key makes it
            // throw rather than return text.
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateVaultKey(), new GCMParameterSpec(128, data, 0, 12));
            byte[] plain = cipher.doFinal(data, 12, data.length - 12);
            return new String(plain, Charsets.UTF_8);
        }

        /** Lit le fichier en JSON, ou un objet vide s'il n'existe pas ou reste illisible. */
        public synchronized JSONObject loadObject() {
            if (!file.exists()) return new JSONObject();
            Object parsed;
            try {
                parsed = new JSONObject(FilesKt.readText(file, Charsets.UTF_8));
            } catch (Throwable error) {
                parsed = ResultKt.createFailure(error);
            }
            // Any read or parse failure is wrapped in a Failure, and a non-null exception gives
            // the caller a new empty object; the file itself is left as it is.
            return parsed instanceof Result.Failure ? new JSONObject() : (JSONObject) parsed;
        }

        public synchronized void saveArray(JSONArray arr) {
            // Writes straight over the file, replacing whatever shape it held, with no temporary
            // file.
            FilesKt.writeText(file, arr.toString(), kotlin.text.Charsets.UTF_8);
        }

        /** Lit le fichier en tableau JSON, ou un tableau vide s'il n'existe pas ou reste illisible. */
        public synchronized JSONArray loadArray() {
            JSONArray arr;
            try {
                // A missing file and malformed content both give an empty array, so callers cannot
                // tell them apart.
                arr = file.exists() ? new JSONArray(FilesKt.readText(file, Charsets.UTF_8)) : new JSONArray();
            } catch (Exception e) {
                arr = new JSONArray();
            }
            return arr;
        }

        /** Jeton de liaison, chiffré dans le fichier et déchiffré avec sa clé dédiée ; null s'il est absent. */
        public synchronized byte[] loadToken() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
            String blob = loadObject().optString("jeton", "");
            // The empty default makes a missing key and an empty value both mean that there is no
            // token.
            if (blob.length() == 0) return null;
            byte[] data = IoUtils.decodeHex(blob);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateLiaisonKey(), new GCMParameterSpec(128, data, 0, 12));
            // The token is authenticated with the bytes of "jeton" as additional data, so
            // decryption only succeeds when the same AAD is given before doFinal.
            cipher.updateAAD("jeton".getBytes(Charsets.UTF_8));
            return cipher.doFinal(data, 12, data.length - 12);
        }

        /** Identifiants enregistrés pour un hôte, déchiffrés (identifiant, mot de passe) ; les entrées
         *  indéchiffrables sont ignorées. */
        public synchronized ArrayList findByHost(String hote) {
            try {
                JSONArray arr = loadArray();
                IntRange indices = RangesKt.until(0, arr.length());
                ArrayList vault = new ArrayList(CollectionsKt.collectionSizeOrDefault(indices, 10));
                kotlin.collections.IntIterator indexIterator = indices.iterator();
                while (indexIterator.hasNext()) vault.add(arr.getJSONObject(indexIterator.nextInt()));
                ArrayList matches = new ArrayList();
                for (Object entry : vault) {
                    // optString gives an empty string for a missing "hote", so entries without a
                    // host only match an empty host argument.
                    if (((JSONObject) entry).optString("hote").equals(hote)) matches.add(entry);
                }
                ArrayList result = new ArrayList();
                Iterator matchIterator = matches.iterator();
                while (matchIterator.hasNext()) {
                    Object item = matchIterator.next();
                    Object decrypted;
                    try {
                        String identifiant = ((JSONObject) item).optString("identifiant");
                        String chiffre = ((JSONObject) item).optString("chiffre");
                        decrypted = new Pair(identifiant, decrypt(chiffre));
                    } catch (Throwable error) {
                        decrypted = ResultKt.createFailure(error);
                    }
                    // A failed decryption leaves a Failure, which maps to null and is skipped, so
                    // one bad entry does not hide the others.
                    Pair pair = decrypted instanceof Result.Failure ? null : (Pair) decrypted;
                    if (pair != null) result.add(pair);
                }
                return result;
            } catch (Throwable error) {
                // The RuntimeException return type lets this compile as a throw statement;
                // sneakyThrow itself always throws.
                throw sneakyThrow(error);
            }
        }

        /** Relance une exception, même vérifiée, sans la déclarer. */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast to T is erased at runtime, so the original checked exception is thrown
            // unchanged, with no wrapping.
            throw (T) thrown;
        }
    }
