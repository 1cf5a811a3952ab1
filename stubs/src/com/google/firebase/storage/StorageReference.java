// Stand-in for Firebase Storage's StorageReference: a file in the bucket folder; a missing file fails.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Base64;

public class StorageReference {
    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public FileDownloadTask getFile(File destinationFile) {
        try {
            // The copy runs on the calling thread before the task is returned, already finished;
            // Firebase Storage downloads in the background.
            Files.copy(file.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new FileDownloadTask(Tasks.forResult(new FileDownloadTask.TaskSnapshot()));
        } catch (Exception e) {
            return new FileDownloadTask(Tasks.forException(e));
        }
    }

    // The MD5 hash is the Base64 (no wrap) MD5 of the stored file.
    public Task<StorageMetadata> getMetadata() {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
            return Tasks.forResult(new StorageMetadata(Base64.getEncoder().encodeToString(md5)));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
