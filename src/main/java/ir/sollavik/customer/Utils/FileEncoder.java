package ir.sollavik.customer.Utils;

import android.util.Base64;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

public class FileEncoder {

    private String tag = this.getClass().getSimpleName();

    /**
     * A read failure returns null instead of throwing. Flag 0 is Base64.DEFAULT, which wraps
     * lines.
     */
    public String encodeFileToBase64(String path) {
        File file = new File(path);
        byte[] content = new byte[0];
        try {
            content = FileUtils.readFileToByteArray(file);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        byte[] encode = Base64.encode(content, 0);
        return new String(encode);
    }
}
