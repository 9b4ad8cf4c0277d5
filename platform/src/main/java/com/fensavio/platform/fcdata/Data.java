package com.fensavio.platform.fcdata;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * The store's folder, and its persistent tables: each table is a folder under tables/ holding one
 * file per key, written through on every change.
 */
public class Data {

    private static final Path path = FileSystems.getDefault().getPath("data/fc");
    private static final Data database = new Data();

    /** data/fc, relative to the working directory. */
    public static Path getPath() {
        return path;
    }

    /** Waits until the store has started. */
    public static Data getDatabase() {
        DataInit.ensureInitialized();
        return database;
    }

    private final Map<String, Map<?, ?>> tables = new ConcurrentHashMap<>();

    /** The table of that name; every call for one name gives the same map. */
    public <K, V> Map<K, V> getTable(String name, Function<K, String> keyToString, Function<String, K> stringToKey,
            Function<V, byte[]> valueToBytes, Function<byte[], V> bytesToValue) {
        return (Map<K, V>) tables.computeIfAbsent(name, n ->
                new Table<>(path.resolve("tables").resolve(n), keyToString, stringToKey, valueToBytes, bytesToValue));
    }

    private static class Table<K, V> extends AbstractMap<K, V> {
        private final Path dir;
        private final Function<K, String> keyToString;
        private final Function<V, byte[]> valueToBytes;
        private final Map<K, V> map = new ConcurrentHashMap<>();

        Table(Path dir, Function<K, String> keyToString, Function<String, K> stringToKey,
                Function<V, byte[]> valueToBytes, Function<byte[], V> bytesToValue) {
            this.dir = dir;
            this.keyToString = keyToString;
            this.valueToBytes = valueToBytes;
            try {
                Files.createDirectories(dir);
                try (Stream<Path> files = Files.list(dir)) {
                    for (Path f : (Iterable<Path>) files::iterator)
                        map.put(stringToKey.apply(URLDecoder.decode(f.getFileName().toString(), StandardCharsets.UTF_8)),
                                bytesToValue.apply(Files.readAllBytes(f)));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        private Path file(Object key) {
            return dir.resolve(URLEncoder.encode(keyToString.apply((K) key), StandardCharsets.UTF_8));
        }

        @Override
        public V get(Object key) {
            return map.get(key);
        }

        @Override
        public boolean containsKey(Object key) {
            return map.containsKey(key);
        }

        /** The value is on disk when this returns: written aside, then renamed over the old one. */
        @Override
        public synchronized V put(K key, V value) {
            try {
                Path tmp = dir.resolve(".tmp");
                Files.write(tmp, valueToBytes.apply(value));
                Files.move(tmp, file(key), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return map.put(key, value);
        }

        @Override
        public synchronized V remove(Object key) {
            try {
                Files.deleteIfExists(file(key));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return map.remove(key);
        }

        @Override
        public Set<Entry<K, V>> entrySet() {
            return map.entrySet();
        }
    }
}
