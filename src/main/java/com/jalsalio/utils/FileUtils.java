/*
 * Splits a file into pieces of at most 3 MiB, placed beside the original and named name.001,
 * name.002 and so on. The optional listener is told about each piece right after its bytes are
 * written. One buffer of the full piece size is allocated for each call.
 */
package com.jalsalio.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

    /**
     * 1024 * 1024 * 3 = 3,145,728 bytes per piece at most.
     */
    public final int SIZE_OF_FILES = 1024 * 1024 * 3;
    
    public OnFileSplitListener listener;
    
    public void setOnFileSplitListener(OnFileSplitListener listener) {
        this.listener = listener;        
    }

    public void splitFile(File file) throws IOException {
        int counter = 1;
        BufferedInputStream bis = null;
        FileOutputStream fos = null;

        byte[] bytes = new byte[SIZE_OF_FILES];

        try {
            int val = -1;

            FileInputStream fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);

            String name = file.getName();

            // The byte count of each read, not the buffer size, sets the piece size. A 7 MiB file
            // usually gives pieces .001 to .003 of 3, 3 and 1 MiB, and an empty file gives no
            // pieces.
            while ((val = bis.read(bytes)) > 0) {
                String fName = name + "."
                        + String.format("%03d", counter++);
                File newFile = new File(file.getParent(), fName);
                // The previous piece is closed only now, so a piece's stream stays open until the
                // next piece starts or the finally block runs.
                if(fos!=null)
                    fos.close();
                fos = new FileOutputStream(newFile);
                fos.write(bytes, 0, val);
                
                // the listener receives the part number of the piece's suffix
                if(listener!=null) {
                    // counter was already incremented, so counter - 1 is the number in this
                    // piece's suffix.
                    listener.onFileSplitted(newFile, counter - 1);
                }
            }
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } finally {
            // Both streams are closed whether the split succeeds or fails.
            if (bis != null)
                bis.close();
            
            if(fos!=null)
                fos.close();
        }
    }
    
    public interface OnFileSplitListener {
        void onFileSplitted(File file, int part);
    }

}
