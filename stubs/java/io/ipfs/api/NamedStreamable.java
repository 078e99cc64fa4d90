// Stand-in for the IPFS client's NamedStreamable (io.ipfs.api), which no registry here serves:
// named content to add, here a file.
package io.ipfs.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public interface NamedStreamable {
    InputStream getInputStream() throws IOException;

    String getName();

    class FileWrapper implements NamedStreamable {
        private final File mFile;

        public FileWrapper(File file) {
            mFile = file;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return new FileInputStream(mFile);
        }

        @Override
        public String getName() {
            return mFile.getName();
        }
    }
}
