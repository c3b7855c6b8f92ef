// Stand-in for Firebase Storage (not served by any registry here): see FirebaseStorage.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** One stored file, by its path in the bucket. Every task it returns has already finished. */
public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String childPath) {
        String joined = path.isEmpty() ? childPath : path + "/" + childPath;
        return new StorageReference(storage, joined.replaceAll("/+", "/").replaceAll("^/|/$", ""));
    }

    private File file() {
        return new File(FirebaseStorage.folder(), path);
    }

    private <T> Task<T> missing() {
        // Missing objects fail here with a FileNotFoundException, whereas Firebase fails with a
        // StorageException.
        return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + path));
    }

    public Task<StorageMetadata> getMetadata() {
        return file().isFile() ? Tasks.forResult(new StorageMetadata(file().length())) : missing();
    }

    public Task<Uri> getDownloadUrl() {
        if (!file().isFile()) return missing();
        try {
            return Tasks.forResult(Uri.parse(storage.baseUrl() + Uri.encode(path, "/")));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> delete() {
        return file().isFile() && file().delete() ? Tasks.forResult(null) : missing();
    }

    public FileDownloadTask getFile(File destination) {
        if (!file().isFile()) return new FileDownloadTask(missing());
        try {
            Files.copy(file().toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new FileDownloadTask(Tasks.forResult(new FileDownloadTask.TaskSnapshot()));
        } catch (IOException e) {
            return new FileDownloadTask(Tasks.forException(e));
        }
    }

    public UploadTask putFile(Uri uri) {
        try {
            file().getParentFile().mkdirs();
            // Reads the Uri's path directly from the file system, so only file Uris work here,
            // whereas Firebase opens any Uri through the content resolver.
            Files.copy(new File(uri.getPath()).toPath(), file().toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot()));
        } catch (IOException e) {
            return new UploadTask(Tasks.forException(e));
        }
    }

    @Override
    public String toString() {
        return "gs://default/" + path;
    }
}
