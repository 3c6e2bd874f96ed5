package com.garralia;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * Хранилище закладок, истории и выбранного поисковика
 */
public class DataManager {
    
    private static final String DEFAULT_SEARCH_ENGINE = "Google";
    
    // Plain UTF-8 text files, one entry a line, in a folder under the user's home.
    private final Path dataDir = Paths.get(System.getProperty("user.home"), ".browser");
    private final Path bookmarksFile = dataDir.resolve("bookmarks.txt");
    private final Path historyFile = dataDir.resolve("history.txt");
    private final Path searchEngineFile = dataDir.resolve("search-engine.txt");
    
    public List<String> loadBookmarks() {
        return readLines(bookmarksFile);
    }
    
    public List<String> loadHistory() {
        return readLines(historyFile);
    }
    
    public String loadSearchEngine() {
        // The caller switches on this name, so it is never null.
        List<String> lines = readLines(searchEngineFile);
        return lines.isEmpty() || lines.get(0).isBlank() ? DEFAULT_SEARCH_ENGINE : lines.get(0).trim();
    }
    
    public void saveBookmarks(List<String> bookmarks) {
        writeLines(bookmarksFile, bookmarks);
    }
    
    public void saveHistory(List<String> history) {
        writeLines(historyFile, history);
    }
    
    public void saveSearchEngine(String engine) {
        writeLines(searchEngineFile, List.of(engine));
    }
    
    private List<String> readLines(Path file) {
        // A missing file loads as an empty list.
        if (!Files.exists(file)) return List.of();
        try {
            return Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return List.of();
        }
    }
    
    private void writeLines(Path file, List<String> lines) {
        // Each save writes the whole list, so the file matches it.
        try {
            Files.createDirectories(dataDir);
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
