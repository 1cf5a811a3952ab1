// Stand-in for the Dropbox Core API v2 client: the server is a folder (system property stubs.dropbox.dir, default target/dropbox); each file's rev is kept beside it in <name>.rev.
package com.dropbox.core.v2;

import com.dropbox.core.DbxApiException;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.users.FullAccount;
import com.dropbox.core.v2.users.Name;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;

public class DbxClientV2 {
    public static final String ACCOUNT_NAME = "Local User";
    private String accessToken;

    public DbxClientV2(DbxRequestConfig config, String accessToken) {
        this.accessToken = accessToken;
    }

    public UserRequests users() {
        return new UserRequests();
    }

    public AuthRequests auth() {
        return new AuthRequests();
    }

    public FileRequests files() {
        return new FileRequests();
    }

    public class UserRequests {
        public FullAccount getCurrentAccount() throws DbxException {
            checkToken();
            return new FullAccount(new Name(ACCOUNT_NAME));
        }
    }

    public class AuthRequests {
        // Forgets the token: later calls through this client fail.
        public void tokenRevoke() throws DbxException {
            checkToken();
            // Only this client object drops the token; Dropbox revokes it on the server for every
            // client holding it.
            accessToken = null;
        }
    }

    public class FileRequests {
        // A missing file fails with the server's error text, whose path tag SyncManager looks for.
        public FileMetadata getMetadata(String path) throws DbxException {
            checkToken();
            File file = file(path);
            // A folder fails as missing too; Dropbox answers a folder's path with folder metadata.
            if (!file.isFile()) {
                throw new GetMetadataErrorException(notFound("get_metadata"));
            }
            return metadata(file);
        }

        public Downloader download(String path) throws DbxException {
            checkToken();
            File file = file(path);
            if (!file.isFile()) {
                throw new DbxApiException(notFound("download"));
            }
            return new Downloader(file);
        }

        public UploadBuilder uploadBuilder(String path) {
            return new UploadBuilder(file(path));
        }
    }

    public class Downloader {
        private final File file;

        Downloader(File file) {
            this.file = file;
        }

        public FileMetadata download(OutputStream out) throws DbxException, IOException {
            Files.copy(file.toPath(), out);
            return metadata(file);
        }
    }

    public class UploadBuilder {
        private final File file;

        UploadBuilder(File file) {
            this.file = file;
        }

        // Only OVERWRITE is used, which is what every upload here does.
        public UploadBuilder withMode(WriteMode mode) {
            return this;
        }

        // Stores the file and gives it a new rev, greater than its last one.
        public FileMetadata uploadAndFinish(InputStream in) throws DbxException, IOException {
            checkToken();
            long rev = Math.max(System.currentTimeMillis(), rev(file) + 1);
            file.getParentFile().mkdirs();
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.write(revFile(file).toPath(), Long.toHexString(rev).getBytes(StandardCharsets.UTF_8));
            return metadata(file);
        }
    }

    private void checkToken() throws DbxException {
        // Any non-null token passes; Dropbox rejects tokens it did not issue, with
        // InvalidAccessTokenException rather than a plain DbxException.
        if (accessToken == null) {
            throw new DbxException("invalid_access_token");
        }
    }

    private static String notFound(String route) {
        return "Exception in 2/files/" + route + ": {\".tag\":\"path\",\"path\":\"not_found\"}";
    }

    private static File file(String path) {
        return new File(System.getProperty("stubs.dropbox.dir", "target/dropbox"), path);
    }

    private static File revFile(File file) {
        return new File(file.getPath() + ".rev");
    }

    // The rev kept beside the file; a file put in the folder by hand has its modification time.
    private static long rev(File file) throws IOException {
        File revFile = revFile(file);
        if (!revFile.isFile()) {
            return file.lastModified();
        }
        return Long.parseLong(new String(Files.readAllBytes(revFile.toPath()), StandardCharsets.UTF_8).trim(), 16);
    }

    private static FileMetadata metadata(File file) throws DbxException {
        try {
            return new FileMetadata(Long.toHexString(rev(file)), file.length(), new Date(file.lastModified()));
        } catch (IOException e) {
            throw new DbxException(e.toString());
        }
    }
}
