// Stand-in for the host's API factory: the signed-in user, files, cache, mail settings, crypto and server home.
package com.me.devicemanagement.framework.server.factory;

import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.uac.api.v1.model.User;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public class ApiFactoryProvider {

    /** The user signed in on the current request thread, set by the start's sign-in filter. */
    public static final ThreadLocal<User> CURRENT_USER = new ThreadLocal<>();

    public static AuthUtilAccessAPI getAuthUtilAccessAPI() {
        return new AuthUtilAccessAPI();
    }

    public static FileAccessAPI getFileAccessAPI() {
        return new FileAccessAPI();
    }

    public static CacheAccessAPI getCacheAccessAPI() {
        return CacheAccessAPI.INSTANCE;
    }

    public static MailSettingAPI getMailSettingAPI() {
        return new MailSettingAPI();
    }

    public static CryptoAPI getCryptoAPI() {
        return new CryptoAPI();
    }

    public static UtilAccessAPI getUtilAccessAPI() {
        return new UtilAccessAPI();
    }

    public static class AuthUtilAccessAPI {
        public Long getLoginID() {
            User user = CURRENT_USER.get();
            return user == null ? null : user.getLoginID();
        }

        public Long getUserID() {
            User user = CURRENT_USER.get();
            return user == null ? null : user.getUserID();
        }

        public String getLoginName() {
            User user = CURRENT_USER.get();
            return user == null ? null : user.getName();
        }
    }

    public static class FileAccessAPI {
        public void writeFile(String path, byte[] data) throws Exception {
            Path file = Paths.get(path);
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            Files.write(file, data);
        }

        public String readFileIntoString(String path) throws Exception {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        }

        public boolean isFileExists(String path) {
            return new File(path).exists();
        }

        public boolean isDirectory(String path) {
            return new File(path).isDirectory();
        }

        public boolean createDirectory(String path) {
            return new File(path).mkdirs();
        }

        public boolean createNewFile(String path) throws Exception {
            return new File(path).createNewFile();
        }

        public boolean deleteDirectory(String path) throws Exception {
            try (Stream<Path> walk = Files.walk(Paths.get(path))) {
                walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
            return true;
        }
    }

    public static class CacheAccessAPI {
        static final CacheAccessAPI INSTANCE = new CacheAccessAPI();
        private final Map<String, Object> cache = new ConcurrentHashMap<>();

        public void putCache(String key, Object value, int cacheType) {
            if (value == null) {
                cache.remove(key);
            } else {
                cache.put(key, value);
            }
        }

        public Object getCache(String key) {
            return cache.get(key);
        }
    }

    public static class MailSettingAPI {
        /** No mail server here: mails go to the outbox folder, which counts as configured. */
        public boolean isMailServerConfigured() {
            return true;
        }
    }

    public static class CryptoAPI {
        public String encrypt(String plain, int type) {
            return Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
        }

        public String decrypt(String cipher, int type) {
            return new String(Base64.getDecoder().decode(cipher), StandardCharsets.UTF_8);
        }
    }

    public static class UtilAccessAPI {
        public String getServerHome() {
            return SyMUtil.getInstallationDir();
        }
    }
}
