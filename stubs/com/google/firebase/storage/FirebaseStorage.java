/*
 * Stand-in for Firebase Storage (stubs/): the Storage server can't be had here. Each object is a
 * file under the folder that the system property "firebase.storage.dir" names, or under
 * "firebase-storage" in the temp directory when it is unset.
 */
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    public static final String ROOT_DIR_PROPERTY = "firebase.storage.dir";

    private static FirebaseStorage sInstance;

    private final File mRoot;

    private FirebaseStorage(File root) {
        mRoot = root;
    }

    public static synchronized FirebaseStorage getInstance() {
        if (sInstance == null) {
            String root = System.getProperty(ROOT_DIR_PROPERTY);
            sInstance = new FirebaseStorage(root != null
                    ? new File(root) : new File(System.getProperty("java.io.tmpdir"), "firebase-storage"));
        }
        return sInstance;
    }

    public StorageReference getReference() {
        return new StorageReference(mRoot, "");
    }

    public StorageReference getReference(String path) {
        return getReference().child(path);
    }
}
