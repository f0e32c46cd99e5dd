/*
 * Saves an MTFaceData with Java object serialization into the app's private files and reads one
 * back from a file path, so face results can be reused later. Both methods catch every exception,
 * print its stack trace and report failure through the return value: false for writing and null
 * for reading. Each closes both of its streams again in finally, so the file handle is released
 * even when serialization throws partway.
 */
package com.renvozo.image_process.types;

import android.content.Context;

import androidx.annotation.NonNull;

import com.renvozo.face.ext.MTFaceData;
import com.renvozo.library.application.BaseApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FaceDataSerializer {

    /**
     * 写到指定文件
     */
    public static boolean writeFaceData(@NonNull MTFaceData faceData, @NonNull String fileName) {
        boolean result = false;
        FileOutputStream fileOut = null;
        ObjectOutputStream objectOut = null;
        try {
            // openFileOutput with MODE_PRIVATE puts the file in the app's own files directory and
            // replaces any file of that name; fileName must be a plain name, since openFileOutput
            // rejects path separators.
            fileOut = BaseApplication.getApplication().openFileOutput(fileName, Context.MODE_PRIVATE);
            objectOut = new ObjectOutputStream(fileOut);
            objectOut.writeObject(faceData);
            // Closing here flushes the serialized bytes, and result becomes true only after that,
            // so a failed flush still returns false.
            objectOut.close();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // On success both streams are already closed and these calls change nothing; on
                // failure they release whatever was opened.
                if (fileOut != null) {
                    fileOut.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                if (objectOut != null) {
                    objectOut.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 从指定文件中读取脸部信息
     */
    public static MTFaceData readFaceData(@NonNull String fileName) {
        MTFaceData faceData = null;
        ObjectInputStream objectIn = null;
        FileInputStream  fileIn    = null;
        try {
            // Here fileName is used as a file path as given, not as a name inside the app's files
            // directory.
            File faceFile = new File(fileName);
            fileIn = new FileInputStream(faceFile);
            objectIn = new ObjectInputStream(fileIn);
            // A file holding another type throws ClassCastException, and a missing file throws
            // FileNotFoundException; the catch below turns either into a null result.
            faceData = (MTFaceData) objectIn.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileIn != null) {
                    fileIn.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                if (objectIn != null) {
                    objectIn.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return faceData;
    }
}
