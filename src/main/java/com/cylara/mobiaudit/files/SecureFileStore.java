/*
 * Encrypts strings with a lazily created Crypto, built on KeyStoreKeyChain and
 * AndroidCryptoLibrary, and a cached Entity, and stores the ciphertext through AppFiles in two
 * layouts. writeSerializedString and readSerializedString keep each ciphertext as a
 * SerializableBytes object in a Java serialization stream, while appendRecord and readRecords
 * frame it as a two-byte marker, a four-byte length and the bytes. Both readers decrypt each item
 * in file order and concatenate the plaintexts with no separator. The static crypto, entity and
 * charsetName are shared across calls, so charsetName takes effect only if set before the first
 * call that needs the entity.
 */
package com.cylara.mobiaudit.files;

import com.facebook.crypto.Crypto;
import com.facebook.crypto.Entity;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.util.bytes.AppendingObjectOutputStream;
import com.cylara.mobiaudit.util.bytes.SerializableBytes;
import com.facebook.android.crypto.keychain.AndroidCryptoLibrary;

import org.apache.commons.io.IOUtils;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Secure file store/API to encrypted files.
 */
public class SecureFileStore {
    /**
     * Written at the start of each record by appendRecord; readRecords checks both bytes, one at a
     * time when skipping zero padding.
     */
    private static final byte[] recordMarker = new byte[]{(byte) 10, (byte) 11};
    /**
     * Charset used to build the entity bytes (UTF-16LE or UTF-16BE); when null a plain entity is used.
     */
    public static String charsetName;
    private static Crypto crypto;
    private static Entity entity;
    /**
     * Makes the key chain probe in getEntity run at most once per process, even when it fails.
     */
    private static boolean keyChainChecked;

    private static Crypto getCrypto() {
        if (crypto == null) {
            // Built on the first call and reused; the same instance serves encryption and
            // decryption.
            crypto = new Crypto(new KeyStoreKeyChain(BaseApplication.getAppContext()), new AndroidCryptoLibrary());
        }
        return crypto;
    }

    /**
     * Input stream decryption
     */
    public static InputStream decryptingInputStream(InputStream streamIn) {
        Crypto crypto = getCrypto();

        // Creating a cipher input stream to turn the cipher text into plain text
        try {
            // Failures here are printed and give null, whereas encryptingOutputStream turns them
            // into a RuntimeException.
            return crypto.getCipherInputStream(streamIn, getEntity());
        } catch (CryptoInitializationException | KeyChainException | IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Output stream encryption
     */
    public static OutputStream encryptingOutputStream(OutputStream streamOut) {
        Crypto crypto = getCrypto();

        // Creating a cipher output stream to handle the plain text turning into cipher text
        try {
            return crypto.getCipherOutputStream(streamOut, getEntity());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Encrypts the string and appends it to the file as a serialized object.
     */
    public static void writeSerializedString(String filePath, String data) {
        // Existence is checked before opening because opening in append mode creates the file; the
        // first write uses a plain ObjectOutputStream and later ones use
        // AppendingObjectOutputStream.
        boolean fileExists = AppFiles.fileExists(filePath);
        FileOutputStream fileOut = AppFiles.openOutputStream(filePath, true);
        try {
            ObjectOutputStream out;
            if (fileExists) {
                out = new AppendingObjectOutputStream(fileOut);
            } else {
                out = new ObjectOutputStream(fileOut);
            }
            // Each call stores one object holding one ciphertext, so the file grows by one object
            // per write.
            SerializableBytes objectBytes = new SerializableBytes(encryptString(data));
            out.writeObject(objectBytes);
            out.close();
            fileOut.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * String encryption
     */
    public static byte[] encryptString(String data) {
        try {
            // UTF-8 is a charset every Java platform must support, so the null return below is not
            // reached in practice.
            return encryptBytes(data.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Bytes decryption
     */
    public static byte[] decryptBytes(byte[] encrypted) {
        Crypto crypto = getCrypto();
        try {
            // Key chain, initialization and I/O failures are all rethrown unchecked, so callers
            // face no checked exception.
            return crypto.decrypt(encrypted, getEntity());
        } catch (KeyChainException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (CryptoInitializationException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    private static Entity getEntity() {
        if (entity == null) {
            // A fresh KeyStoreKeyChain is asked for its cipher key once; a KeyChainException is
            // only printed, and the flag is set either way so the probe is not repeated.
            if (!keyChainChecked) {
                KeyStoreKeyChain keyChain = new KeyStoreKeyChain(BaseApplication.getAppContext());
                try {
                    keyChain.getCipherKey();
                } catch (KeyChainException e) {
                    e.printStackTrace();
                }
                keyChainChecked = true;
            }
            // charsetName is read only here, when the entity is first built; because the entity
            // stays cached, changing charsetName later does not change the entity in use.
            if (charsetName != null) {
                entity = new CharsetKeyEntity("MobiAudit Data", charsetName);
            } else {
                entity = new Entity("MobiAudit Data");
            }
        }
        return entity;
    }

    /**
     * Reads and decrypts the strings written by 'writeSerializedString' and joins them.
     */
    public static String readSerializedString(String filePath) {
        // A missing file gives a null stream; building the ObjectInputStream on it then fails and
        // is reported as a RuntimeException, while closeQuietly ignores the null.
        FileInputStream fileIn = AppFiles.openInputStream(filePath);
        StringBuilder result = new StringBuilder();
        try {
            ObjectInputStream in = openBytesInputStream(fileIn);
            SerializableBytes objectBytes;
            try {
                // Objects are read until the stream ends with EOFException; e.g. writes of "ab"
                // then "cd" read back as "abcd".
                while (true) {
                    objectBytes = (SerializableBytes) in.readObject();
                    result.append(decryptToString(objectBytes.data));
                }
            } catch (EOFException eof) {
                // end of stream reached
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(fileIn);
        }
        return result.toString();
    }

    private static ObjectInputStream openBytesInputStream(InputStream streamIn) throws IOException {
        return new ObjectInputStream(streamIn) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                // Only SerializableBytes and byte[] class descriptors are resolved; any other
                // class name stops reading with InvalidClassException, which readSerializedString
                // rethrows as RuntimeException.
                if (!SerializableBytes.class.getName().equals(name) && !byte[].class.getName().equals(name)) {
                    throw new InvalidClassException(name, "Unexpected class in serialized data");
                }
                return super.resolveClass(desc);
            }
        };
    }

    public static String decryptToString(byte[] encryptedBytes) {
        if (encryptedBytes == null) {
            return null;
        }
        try {
            byte[] decrypted = SecureFileStore.decryptBytes(encryptedBytes);
            return new String(decrypted, "UTF-8");
        } catch (RuntimeException e) {
            throw e;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Appends an encrypted record to the file. Each record is written as a 2 byte marker, a 4 byte length and the
     * encrypted content, so that records can be read back one after another.
     */
    public static void appendRecord(String filePath, String data) {
        // An empty string writes nothing at all, not even a marker.
        if (data.length() <= 0) {
            return;
        }
        final byte[] buffer = encryptString(data);
        final int length = buffer.length;
        // ByteBuffer is big-endian by default, so a 300-byte ciphertext gives length bytes 00 00
        // 01 2C and a record of 306 bytes.
        final ByteBuffer b = ByteBuffer.allocate(4);
        b.putInt(length);

        FileOutputStream fileOut = AppFiles.openOutputStream(filePath, true);
        try {
            fileOut.write(recordMarker);  // 2 bytes
            fileOut.write(b.array());     // 4 bytes
            fileOut.write(buffer);        // content block
            fileOut.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            // The finally block closes the stream again, which also covers the failure path;
            // closing an already closed FileOutputStream has no effect.
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (Exception e) {
                    // suppress
                }
            }
        }
    }

    /**
     * Reads all records from the secure file.
     */
    public static String readRecords(String filePath) {
        FileInputStream fileIn = AppFiles.openInputStream(filePath);
        StringBuilder result = new StringBuilder();
        byte[] buffer = new byte[4];
        byte[] marker = new byte[2];
        byte[] preread = new byte[1];
        try {
            while (true) {
                int read;
                try {
                    // Fewer than two bytes, including end of stream, ends reading normally, so a
                    // single trailing byte is ignored.
                    read = fileIn.read(marker, 0, 2);
                    if (read != 2) {
                        break;  // consider this as an end of record reading
                    }

                    // Checking record marker, zero bytes before a marker are skipped
                    if (marker[0] == 0 && marker[1] == 0) {
                        while (fileIn.read(preread, 0, 1) == 1) {
                            if (preread[0] == recordMarker[0]) {
                                int readRet = fileIn.read(preread, 0, 1);
                                if (readRet == 1 && preread[0] == recordMarker[1]) {
                                    break;
                                } else {
                                    throw new StreamCorruptedException("Corrupted file. Case 1.");
                                }
                            } else if (preread[0] != 0) {
                                throw new StreamCorruptedException("Corrupted file. Case 2.");
                            }
                        }
                    } else if (marker[0] != recordMarker[0] || marker[1] != recordMarker[1]) {
                        throw new StreamCorruptedException("Corrupted file. Case 3.");
                    }

                    // Reading next 4 bytes for length of the block
                    read = fileIn.read(buffer, 0, 4);
                    if (read != 4) {
                        break;
                    }

                    // Decoded big-endian to match appendRecord; a length of zero or less skips
                    // straight to the next marker without reading a block.
                    read = ByteBuffer.wrap(buffer, 0, 4).getInt();
                    if (read <= 0) {
                        continue;
                    }

                    // Reading encrypted content block of length "read"
                    byte[] block = new byte[read];
                    // A positive count sends the bytes read to decryption; zero or end of stream
                    // ends reading.
                    read = fileIn.read(block, 0, read);
                    if (read > 0) {
                        result.append(decryptToString(block));
                    } else {
                        break;  // end of stream reaching
                    }
                } catch (EOFException eof) {
                    break;
                }
            }
            fileIn.close();
        } catch (RuntimeException r) {
            throw r;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        return result.toString();
    }

    /**
     * Bytes encryption
     */
    public static byte[] encryptBytes(byte[] data) {
        Crypto crypto = getCrypto();
        try {
            // Both groups of checked failures are printed and rethrown as RuntimeException.
            return crypto.encrypt(data, getEntity());
        } catch (KeyChainException | CryptoInitializationException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

}
