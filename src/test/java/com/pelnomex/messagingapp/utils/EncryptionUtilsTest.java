/*
 * Encrypts random bytes to a file and decrypts them back, and checks that decrypting a file that
 * does not exist is reported as a failure. EncryptionUtils reports through the shared listener,
 * which writes the fields encrypted and decrypted. The test polls those fields until they stop
 * being null, so each step waits for its own callback before the next one reads the files.
 */
package com.pelnomex.messagingapp.utils;

import com.pelnomex.messagingapp.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EncryptionUtilsTest {

    /**
     * These are Boolean, not boolean, so that null can mean no callback has arrived yet. A new
     * test instance starts each test with both fields null.
     */
    private Boolean encrypted;
    private Boolean decrypted;

    private final EncryptionUtils.EncryptDecrypCompletedListener listener = new EncryptionUtils.EncryptDecrypCompletedListener() {
        @Override
        public void onEncryptCompleted(boolean isSuccess, String inputPath, String outputPath) {
            encrypted = isSuccess;
        }

        @Override
        public void onDecryptCompleted(boolean isSuccess, String inputPath, String outputPath) {
            decrypted = isSuccess;
        }
    };

    @After
    public void tearDown() throws Exception {
        TestSupport.clearProcessState();
    }

    @Test
    public void decryptGivesBackWhatWasEncrypted() throws Exception {
        byte[] plain = new byte[20000];
        // The fixed seed 3 gives the same 20000 bytes on every run.
        new Random(3).nextBytes(plain);
        String stored = PelnomexUtils.offlineVoiceNoteFilePath(RuntimeEnvironment.getApplication(), "note1");
        String opened = PelnomexUtils.decryptedResourcePath(RuntimeEnvironment.getApplication(), "note1.mp3");

        EncryptionUtils.enCrypt(new ByteArrayInputStream(plain), stored, listener);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return encrypted != null;
            }
        });
        assertTrue(encrypted);
        // Skips the first 16 bytes of the stored file and compares the next 20000 with the plain
        // bytes. copyOfRange pads with zeros if the file is shorter.
        assertFalse(Arrays.equals(plain, Arrays.copyOfRange(Files.readAllBytes(new File(stored).toPath()), 16, 20016)));

        EncryptionUtils.deCrypt(stored, opened, listener);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return decrypted != null;
            }
        });
        assertTrue(decrypted);
        // The decrypted file must hold exactly the original 20000 bytes, with nothing added or
        // lost.
        assertArrayEquals(plain, Files.readAllBytes(new File(opened).toPath()));
    }

    @Test
    public void missingInputIsReportedAsFailure() throws Exception {
        // The input file "absent" is never created, so deCrypt must still call onDecryptCompleted,
        // with false; otherwise waitFor would never end.
        EncryptionUtils.deCrypt(new File(RuntimeEnvironment.getApplication().getFilesDir(), "absent").getPath(),
                PelnomexUtils.decryptedResourcePath(RuntimeEnvironment.getApplication(), "absent.pdf"), listener);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return decrypted != null;
            }
        });
        assertFalse(decrypted);
    }
}
