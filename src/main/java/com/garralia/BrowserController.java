/*
 * Builds the browser window's node tree and drives the WebView of each tab. The constructor loads
 * saved bookmarks, history and the search engine name through DataManager, then builds the
 * toolbar, tab pane and hidden side panel, and opens the first tab. Text from the URL field,
 * double-clicks in the side lists and the start page's search form all end up in navigate.
 * navigate turns that text into a URL, loads it in the selected tab's WebView and records it in
 * history. Bookmarks and history are observable lists shared with the side panel's ListViews, and
 * each change is written back through DataManager at once.
 */
package com.garralia;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.URLStreamHandler;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebHistory;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

/**
 * Контроллер браузера
 */
public class BrowserController {
    
    private BorderPane root;
    private TabPane tabPane;
    private TextField urlField;
    private ComboBox<String> searchEngineCombo;
    private VBox sidePanel;
    private ListView<String> bookmarksList;
    private ListView<String> historyList;
    
    private DataManager dataManager;
    private ObservableList<String> bookmarks;
    private ObservableList<String> history;
    private Stage stage;
    
    private static final String[] SEARCH_ENGINES = {"Google", "DuckDuckGo"};
    
    // WebKit drops a navigation to a scheme that Java cannot open, so the start page's
    // "search:" address would never reach the location listener. This handler makes the scheme
    // known; its connection always fails, so no page loads and the listener runs the search.
    static {
        // A URL stream handler factory can be installed only once per JVM, so a second call
        // anywhere else throws an Error; returning null for every other protocol keeps Java's
        // default handlers.
        URL.setURLStreamHandlerFactory(protocol -> "search".equals(protocol) ? new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                throw new IOException("search: is handled by the browser");
            }
        } : null);
    }
    
    /**
     * The lists must be filled before initUI, because createSidePanel binds its ListViews to these
     * same list objects rather than to copies.
     */
    public BrowserController(Stage stage) {
        this.stage = stage;
        this.dataManager = new DataManager();
        this.bookmarks = FXCollections.observableArrayList(dataManager.loadBookmarks());
        this.history = FXCollections.observableArrayList(dataManager.loadHistory());
        initUI();
    }
    
    /**
     * The toolbar is built before the first tab because showStartPage needs urlField and
     * getStartPageHTML reads searchEngineCombo.
     */
    private void initUI() {
        root = new BorderPane();
        root.getStyleClass().add("browser-root");
        
        // Toolbar
        root.setTop(createToolbar());
        
        // Tabs
        tabPane = new TabPane();
        tabPane.getStyleClass().add("browser-tabs");
        
        // Side panel
        sidePanel = createSidePanel();
        // A hidden and unmanaged panel takes no layout width; toggleSidePanel flips both flags
        // together.
        sidePanel.setVisible(false);
        sidePanel.setManaged(false);
        
        HBox center = new HBox(tabPane, sidePanel);
        // Only the tab pane grows, so the side panel keeps its preferred width of 280 when shown.
        HBox.setHgrow(tabPane, Priority.ALWAYS);
        root.setCenter(center);
        
        // Создаём первую вкладку
        createNewTab();
    }
    
    private HBox createToolbar() {
        HBox toolbar = new HBox(8);
        toolbar.setPadding(new Insets(10));
        toolbar.setAlignment(Pos.CENTER_LEFT);
        toolbar.getStyleClass().add("toolbar");
        
        // Кнопки навигации (слева)
        Button backBtn = createNavButton("◀", "Назад");
        backBtn.setOnAction(e -> goBack());
        
        Button forwardBtn = createNavButton("▶", "Вперёд");
        forwardBtn.setOnAction(e -> goForward());
        
        Button refreshBtn = createNavButton("⟳", "Обновить");
        refreshBtn.setOnAction(e -> refresh());
        
        Button homeBtn = createNavButton("🏠", "Домой");
        homeBtn.setOnAction(e -> showStartPage());
        
        // Пространство
        Region leftSpacer = new Region();
        HBox.setHgrow(leftSpacer, Priority.ALWAYS);
        
        // URL поле (центр)
        urlField = new TextField();
        urlField.setPromptText("Введите URL или поисковый запрос...");
        urlField.getStyleClass().add("url-field");
        urlField.setPrefWidth(600);
        urlField.setMaxWidth(600);
        // Enter sends the raw text to navigate, which decides whether it is a URL, a bare domain
        // or a search query.
        urlField.setOnAction(e -> navigate(urlField.getText()));
        
        // Выбор поисковика
        searchEngineCombo = new ComboBox<>();
        searchEngineCombo.getItems().addAll(SEARCH_ENGINES);
        // The value is the persisted engine name; saving happens on every selection, but the start
        // page badge only changes the next time the start page is built.
        searchEngineCombo.setValue(dataManager.loadSearchEngine());
        searchEngineCombo.getStyleClass().add("search-combo");
        searchEngineCombo.setOnAction(e -> 
            dataManager.saveSearchEngine(searchEngineCombo.getValue())
        );
        
        // Пространство
        Region rightSpacer = new Region();
        HBox.setHgrow(rightSpacer, Priority.ALWAYS);
        
        // Кнопки справа
        Button addBookmarkBtn = createNavButton("★", "Добавить закладку");
        addBookmarkBtn.setOnAction(e -> addBookmark());
        
        Button panelBtn = createNavButton("☰", "Панель");
        panelBtn.setOnAction(e -> toggleSidePanel());
        
        Button newTabBtn = createNavButton("+", "Новая вкладка");
        newTabBtn.setOnAction(e -> createNewTab());
        
        Button maximizeBtn = createNavButton("□", "Развернуть/Восстановить");
        maximizeBtn.setOnAction(e -> stage.setMaximized(!stage.isMaximized()));
        
        toolbar.getChildren().addAll(
            backBtn, forwardBtn, refreshBtn, homeBtn, 
            leftSpacer, 
            urlField, searchEngineCombo, 
            rightSpacer,
            addBookmarkBtn, panelBtn, newTabBtn, maximizeBtn
        );
        
        return toolbar;
    }
    
    private Button createNavButton(String text, String tooltip) {
        Button btn = new Button(text);
        btn.getStyleClass().add("nav-button");
        btn.setTooltip(new Tooltip(tooltip));
        return btn;
    }
    
    private VBox createSidePanel() {
        VBox panel = new VBox(10);
        panel.setPadding(new Insets(10));
        panel.setPrefWidth(280);
        panel.getStyleClass().add("side-panel");
        
        // Заголовок закладок
        Label bookmarksLabel = new Label("📑 Закладки");
        bookmarksLabel.getStyleClass().add("panel-label");
        
        bookmarksList = new ListView<>(bookmarks);
        bookmarksList.setPrefHeight(200);
        bookmarksList.getStyleClass().add("panel-list");
        // A bookmark is a stored URL string, so navigate loads it directly when it starts with
        // http or https.
        bookmarksList.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2) {
                String selected = bookmarksList.getSelectionModel().getSelectedItem();
                if (selected != null) {
                    navigate(selected);
                }
            }
        });
        
        Button deleteBookmarkBtn = new Button("Удалить закладку");
        deleteBookmarkBtn.getStyleClass().add("panel-button");
        deleteBookmarkBtn.setOnAction(e -> {
            String selected = bookmarksList.getSelectionModel().getSelectedItem();
            if (selected != null) {
                // Only the first matching entry is removed, and addBookmark refuses duplicates, so
                // this removes exactly one bookmark; the whole list is then saved.
                bookmarks.remove(selected);
                dataManager.saveBookmarks(bookmarks);
            }
        });
        
        // Заголовок истории
        Label historyLabel = new Label("📜 История");
        historyLabel.getStyleClass().add("panel-label");
        
        historyList = new ListView<>(history);
        historyList.setPrefHeight(250);
        historyList.getStyleClass().add("panel-list");
        historyList.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2) {
                String selected = historyList.getSelectionModel().getSelectedItem();
                if (selected != null) {
                    String url = selected.split(" - ")[0];
                    navigate(url);
                }
            }
        });
        
        Button clearHistoryBtn = new Button("Очистить историю");
        clearHistoryBtn.getStyleClass().add("panel-button");
        clearHistoryBtn.setOnAction(e -> {
            history.clear();
            dataManager.saveHistory(history);
        });
        
        panel.getChildren().addAll(
            bookmarksLabel, bookmarksList, deleteBookmarkBtn,
            new Separator(),
            historyLabel, historyList, clearHistoryBtn
        );
        
        return panel;
    }
    
    private void createNewTab() {
        Tab tab = new Tab("Новая вкладка");
        // The tab count is still zero for the first tab, so that tab cannot be closed, while every
        // later tab can.
        tab.setClosable(tabPane.getTabs().size() > 0);
        
        WebView webView = new WebView();
        webView.setCache(true);
        webView.setContextMenuEnabled(true);
        
        WebEngine engine = webView.getEngine();
        engine.setJavaScriptEnabled(true);
        // Pages receive this fixed user-agent string instead of WebView's default one.
        engine.setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/120.0.0.0 Safari/537.36");
        
        // Обновление заголовка вкладки
        engine.titleProperty().addListener((obs, oldTitle, newTitle) -> {
            if (newTitle != null && !newTitle.isEmpty()) {
                // Titles longer than 20 characters are cut to their first 20 followed by "..."; a
                // page with a null or empty title keeps the "Загрузка..." text set during loading.
                tab.setText(newTitle.length() > 20 ? newTitle.substring(0, 20) + "..." : newTitle);
            }
        });
        
        // Обновление URL и перехват поиска
        engine.locationProperty().addListener((obs, oldLoc, newLoc) -> {
            // Only the selected tab updates the shared URL field or runs a search: a location
            // change in a background tab is ignored.
            if (newLoc != null && tabPane.getSelectionModel().getSelectedItem() == tab) {
                // Перехват поискового запроса
                if (newLoc.startsWith("search:")) {
                    try {
                        // The 7 characters of "search:" are dropped before decoding, so
                        // "search:hello%20world" becomes "hello world". navigate then classifies
                        // that text again, so a query such as "example.com" opens the site rather
                        // than searching.
                        String query = URLDecoder.decode(newLoc.substring(7), "UTF-8");
                        // runLater starts the new navigation after this listener returns, not
                        // while the engine is still reporting the location change.
                        Platform.runLater(() -> navigate(query));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (!newLoc.startsWith("data:")) {
                    urlField.setText(newLoc);
                }
            }
        });
        
        // Обработка загрузки
        engine.getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
            if (newState == Worker.State.RUNNING) {
                tab.setText("Загрузка...");
            }
        });
        
        tab.setContent(webView);
        // getCurrentWebView reads the WebView back from userData and casts it, so every tab must
        // carry its WebView here.
        tab.setUserData(webView);
        
        tabPane.getTabs().add(tab);
        // The new tab must be selected before showStartPage, which loads into whichever tab is
        // selected.
        tabPane.getSelectionModel().select(tab);
        
        showStartPage();
    }
    
    /**
     * Loads generated HTML instead of a URL and clears the address field; the Home button uses
     * this too.
     */
    private void showStartPage() {
        WebView webView = getCurrentWebView();
        if (webView != null) {
            webView.getEngine().loadContent(getStartPageHTML());
            urlField.setText("");
        }
    }
    
    private String getStartPageHTML() {
        // The engine name is fixed into the page text when the HTML is built.
        String engine = searchEngineCombo.getValue();
        
        // The page's form opens "search:" plus the encodeURIComponent-encoded query in the same
        // frame, which the location listener turns into a real search; the quick links are plain
        // https links, and the clock script refreshes hours and minutes every second.
        return "<!DOCTYPE html>" +
            "<html><head><meta charset='UTF-8'><title>Новая вкладка</title>" +
            "<style>" +
            "* { margin: 0; padding: 0; box-sizing: border-box; }" +
            "body { " +
            "font-family: 'Segoe UI', Arial, sans-serif; " +
            "background: linear-gradient(135deg, #0f0f1a 0%, #1a1a2e 100%); " +
            "min-height: 100vh; " +
            "display: flex; " +
            "flex-direction: column; " +
            "align-items: center; " +
            "justify-content: center; " +
            "color: white; " +
            "}" +
            ".container { text-align: center; padding: 40px; }" +
            ".logo { font-size: 3.2em; font-weight: 700; margin-bottom: 8px; color: #8b5cf6; }" +
            ".subtitle { color: #888; margin-bottom: 40px; font-size: 1.1em; }" +
            ".engine-badge { display: inline-block; padding: 6px 14px; background: #252542; border: 1px solid #3a3a5a; border-radius: 16px; color: #aaa; font-size: 0.9em; margin-bottom: 35px; }" +
            ".search-box { display: flex; max-width: 550px; margin: 0 auto 50px; background: #1e1e32; border-radius: 12px; border: 1px solid #3a3a5a; }" +
            ".search-box:focus-within { border-color: #8b5cf6; }" +
            ".search-input { flex: 1; padding: 16px 22px; font-size: 16px; border: none; background: transparent; color: white; outline: none; }" +
            ".search-input::placeholder { color: #666; }" +
            ".search-btn { padding: 16px 28px; font-size: 14px; font-weight: 600; border: none; border-radius: 0 10px 10px 0; background: #8b5cf6; color: white; cursor: pointer; }" +
            ".search-btn:hover { background: #7c3aed; }" +
            ".quick-links { display: flex; gap: 14px; flex-wrap: wrap; justify-content: center; }" +
            ".quick-link { display: flex; align-items: center; gap: 10px; padding: 14px 24px; background: #252542; border-radius: 10px; color: #ddd; text-decoration: none; font-size: 14px; border: 1px solid #3a3a5a; }" +
            ".quick-link:hover { background: #8b5cf6; border-color: #8b5cf6; color: white; }" +
            ".quick-link:hover svg { fill: white; }" +
            ".quick-link svg { width: 18px; height: 18px; fill: #aaa; }" +
            ".time { position: fixed; top: 30px; right: 40px; font-size: 2.5em; color: rgba(255,255,255,0.15); font-weight: 300; }" +
            "</style></head><body>" +
            "<div class='time' id='clock'></div>" +
            "<div class='container'>" +
            "<h1 class='logo'>Nova Browser</h1>" +
            "<p class='subtitle'>Быстрый и современный браузер</p>" +
            "<div class='engine-badge'>Поиск в " + engine + "</div>" +
            "<form class='search-box' onsubmit='search(event)'>" +
            "<input type='text' class='search-input' id='searchInput' placeholder='Поиск в интернете...' autofocus>" +
            "<button type='submit' class='search-btn'>Найти</button>" +
            "</form>" +
            "<div class='quick-links'>" +
            "<a href='https://github.com' class='quick-link'>" +
            "<svg viewBox='0 0 24 24'><path d='M12 0C5.37 0 0 5.37 0 12c0 5.31 3.44 9.8 8.21 11.39.6.11.82-.26.82-.57v-2.23c-3.34.73-4.04-1.61-4.04-1.61-.55-1.39-1.33-1.76-1.33-1.76-1.09-.74.08-.73.08-.73 1.2.08 1.84 1.24 1.84 1.24 1.07 1.83 2.8 1.3 3.49 1 .11-.78.42-1.3.76-1.6-2.67-.3-5.47-1.33-5.47-5.93 0-1.31.47-2.38 1.24-3.22-.12-.3-.54-1.52.12-3.18 0 0 1-.32 3.3 1.23a11.5 11.5 0 016 0c2.28-1.55 3.29-1.23 3.29-1.23.66 1.66.24 2.88.12 3.18.77.84 1.24 1.91 1.24 3.22 0 4.61-2.81 5.63-5.48 5.92.43.37.81 1.1.81 2.22v3.29c0 .31.22.68.83.57A12.02 12.02 0 0024 12c0-6.63-5.37-12-12-12z'/></svg>" +
            "GitHub</a>" +
            "<a href='https://youtube.com' class='quick-link'>" +
            "<svg viewBox='0 0 24 24'><path d='M23.5 6.2a3 3 0 00-2.1-2.1C19.5 3.5 12 3.5 12 3.5s-7.5 0-9.4.5a3 3 0 00-2.1 2.1C0 8.1 0 12 0 12s0 3.9.5 5.8a3 3 0 002.1 2.1c1.9.5 9.4.5 9.4.5s7.5 0 9.4-.5a3 3 0 002.1-2.1c.5-1.9.5-5.8.5-5.8s0-3.9-.5-5.8zM9.5 15.6V8.4l6.3 3.6-6.3 3.6z'/></svg>" +
            "YouTube</a>" +
            "<a href='https://wikipedia.org' class='quick-link'>" +
            "<svg viewBox='0 0 24 24'><path d='M12.1 13.1c-.9 1.9-2.2 4.5-2.9 5.7-.6 1.1-1.1.9-1.5 0-1.4-3.3-4.3-9.1-5.7-12.4-.3-.6-.4-1-.6-1.1-.2-.2-.6-.2-1.1-.3-.2 0-.3-.1-.3-.2v-.5h5.4v.5c0 .1-.1.2-.2.2l-.6.1c-.5 0-.7.2-.7.4 0 .1.1.3.2.6l4.8 10.5 2.4-4.8-.5-1.1-1.7-3.3c-.1-.2-.3-.6-.4-.9-.7-1.4-.7-1.5-1.4-1.6-.2 0-.3-.1-.3-.2v-.5h4.3v.5c0 .1-.1.2-.2.2l-.3.1c-.8.1-.7.4-.1 1.4l1.6 3.3 1.8-3.5c.3-.6.2-.8.1-.9-.1-.1-.3-.2-.7-.2h-.3c-.1 0-.2-.1-.2-.2v-.5h4.4v.5c0 .1-.1.2-.2.2-.7 0-1.3.1-1.7.7l-.4.6-2.5 4.9 3.3 6.6c.6-1.2 2.5-4.9 3.2-6.4.3-.6.3-.9.3-1.1 0-.5-.5-.5-1.1-.6-.2 0-.2-.1-.2-.2v-.5h4v.5c0 .1-.1.2-.2.2-1.5.1-1.6.5-2.4 2.2l-3.7 7.4c-.3.5-.7.5-1 0l-3.5-6.9z'/></svg>" +
            "Wikipedia</a>" +
            "<a href='https://stackoverflow.com' class='quick-link'>" +
            "<svg viewBox='0 0 24 24'><path d='M15 22v-4h3v6H3v-6h3v4h9zm.5-10.2l.9 2.1-9.7 4.1-.9-2.1 9.7-4.1zm2.5-3.5l-1.4 1.6-8.2-6.9 1.4-1.6 8.2 6.9zM21 0l-1.7 1.3-6.4 8.6 1.7 1.3L21 0zM6 18v-2h9v2H6z'/></svg>" +
            "Stack Overflow</a>" +
            "</div></div>" +
            "<script>" +
            "function updateClock() { var now = new Date(); document.getElementById('clock').textContent = now.toLocaleTimeString('ru-RU', {hour: '2-digit', minute: '2-digit'}); }" +
            "updateClock(); setInterval(updateClock, 1000);" +
            "function search(e) { e.preventDefault(); var query = document.getElementById('searchInput').value; if (query) window.open('search:' + encodeURIComponent(query), '_self'); }" +
            "</script></body></html>";
    }
    
    private void navigate(String input) {
        if (input == null || input.trim().isEmpty()) return;
        
        input = input.trim();
        WebView webView = getCurrentWebView();
        if (webView == null) return;
        
        String url;
        
        // Обработка search: префикса
        if (input.startsWith("search:")) {
            try {
                String query = URLDecoder.decode(input.substring(7), "UTF-8");
                url = getSearchUrl(query);
            } catch (Exception e) {
                url = getSearchUrl(input.substring(7));
            }
        } else if (input.matches("^https?://.*")) {
            url = input;
        } else if (input.contains(".") && !input.contains(" ")) {
            url = "https://" + input;
        } else {
            url = getSearchUrl(input);
        }
        
        final String finalUrl = url;
        // The load and the history entry are deferred to the FX thread; history records this
        // computed URL, not the address reached after redirects.
        Platform.runLater(() -> {
            webView.getEngine().load(finalUrl);
            addToHistory(finalUrl);
        });
    }
    
    /**
     * The query is form-encoded, so "java fx" becomes "java+fx"; if encoding fails, the unencoded
     * query is used.
     */
    private String getSearchUrl(String query) {
        String engine = searchEngineCombo.getValue();
        try {
            query = URLEncoder.encode(query, "UTF-8");
        } catch (Exception e) {}
        
        // Any name without its own case, the two listed engines aside, falls through to Google.
        switch (engine) {
            case "Yandex":
                return "https://yandex.ru/search/?text=" + query;
            case "DuckDuckGo":
                return "https://duckduckgo.com/?q=" + query;
            case "Bing":
                return "https://www.bing.com/search?q=" + query;
            case "Google":
            default:
                return "https://www.google.com/search?q=" + query;
        }
    }
    
    /**
     * Blank, data: and about: URLs are never recorded. New entries go to index 0, so the newest
     * appear first; adding one to a list of 100 removes the last, oldest entry. The whole list is
     * saved after each addition.
     */
    private void addToHistory(String url) {
        if (url == null || url.isEmpty()) return;
        if (url.startsWith("data:") || url.startsWith("about:")) return;
        
        Platform.runLater(() -> {
            String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm dd.MM"));
            String entry = url + " - " + timestamp;
            history.add(0, entry);
            
            if (history.size() > 100) {
                history.remove(history.size() - 1);
            }
            
            dataManager.saveHistory(history);
        });
    }
    
    /**
     * Bookmarks the engine's current location, which is the address after any redirects; nothing
     * happens and no alert appears if it is empty, a data: URL or already bookmarked.
     */
    private void addBookmark() {
        WebView webView = getCurrentWebView();
        if (webView != null) {
            String url = webView.getEngine().getLocation();
            if (url != null && !url.isEmpty() && !url.startsWith("data:") && !bookmarks.contains(url)) {
                bookmarks.add(url);
                dataManager.saveBookmarks(bookmarks);
                showAlert("Закладка добавлена", url);
            }
        }
    }
    
    private void showAlert(String title, String message) {
        // The alert is shown after the current event handler finishes, and showAndWait blocks
        // until the user dismisses it.
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.setContentText(message);
            alert.showAndWait();
        });
    }
    
    private void goBack() {
        WebView webView = getCurrentWebView();
        // Index 0 is the first entry, so the guard keeps go(-1) within the history.
        if (webView != null && webView.getEngine().getHistory().getCurrentIndex() > 0) {
            webView.getEngine().getHistory().go(-1);
        }
    }
    
    private void goForward() {
        WebView webView = getCurrentWebView();
        if (webView != null) {
            WebHistory hist = webView.getEngine().getHistory();
            // With 3 entries and current index 2 there is nothing ahead, so go(1) is skipped.
            if (hist.getCurrentIndex() < hist.getEntries().size() - 1) {
                hist.go(1);
            }
        }
    }
    
    private void refresh() {
        WebView webView = getCurrentWebView();
        if (webView != null) {
            webView.getEngine().reload();
        }
    }
    
    private void toggleSidePanel() {
        // managed follows visibility so that a hidden panel returns its width to the tab pane.
        sidePanel.setVisible(!sidePanel.isVisible());
        sidePanel.setManaged(sidePanel.isVisible());
    }
    
    /**
     * Returns null when no tab is selected; every caller checks for this.
     */
    private WebView getCurrentWebView() {
        Tab tab = tabPane.getSelectionModel().getSelectedItem();
        return tab != null ? (WebView) tab.getUserData() : null;
    }
    
    /**
     * BrowserApp puts this node into its scene.
     */
    public BorderPane getRoot() {
        return root;
    }
}
