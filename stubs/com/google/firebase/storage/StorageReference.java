/*
 * Stand-in for Firebase Storage (stubs/): a reference to one object, a file under the storage
 * root folder. Paths are joined as Firebase joins them, ignoring empty segments.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

public class StorageReference {

    private final File mRoot;
    private final String mPath;

    StorageReference(File root, String path) {
        mRoot = root;
        mPath = path;
    }

    public StorageReference child(String path) {
        StringBuilder joined = new StringBuilder();
        for (String segment : (mPath + "/" + path).split("/")) {
            if (!segment.isEmpty()) {
                joined.append(joined.length() == 0 ? "" : "/").append(segment);
            }
        }
        return new StorageReference(mRoot, joined.toString());
    }

    public Task<Uri> getDownloadUrl() {
        File file = new File(mRoot, mPath);
        if (!file.isFile()) {
            return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + mPath));
        }
        // Gives a file: Uri of the local copy, unlike Firebase, which gives an https download URL.
        return Tasks.forResult(Uri.fromFile(file));
    }

    public UploadTask putBytes(byte[] bytes) {
        File file = new File(mRoot, mPath);
        try {
            file.getParentFile().mkdirs();
            // Writes synchronously before returning, unlike Firebase, which uploads in the
            // background.
            Files.write(file.toPath(), bytes);
            return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot()));
        } catch (IOException e) {
            return new UploadTask(Tasks.<UploadTask.TaskSnapshot>forException(e));
        }
    }

    public Task<Void> delete() {
        if (!new File(mRoot, mPath).delete()) {
            return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + mPath));
        }
        return Tasks.forResult(null);
    }
}
