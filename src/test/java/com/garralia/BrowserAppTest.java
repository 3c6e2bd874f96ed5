/*
 * Starts the browser on a fresh Stage for each test and drives its real controls, with user.home
 * pointed at a per-test temp folder so saved bookmarks, history and engine choice land there. A
 * local HttpServer serves tiny pages whose title and body are the same text. Control work runs on
 * the FX thread through fx, and because page loads are asynchronous, tests poll with waitFor.
 * restart closes the window and builds a new one, which is how tests check what was kept on disk.
 */
package com.garralia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the browser as BrowserApp does and drives its real controls.
 */
class BrowserAppTest {

    /**
     * Longer than 20 characters, so the tab title is expected to be cut to its first 20
     * characters, "A very long page tit", plus "...".
     */
    static final String LONG_TITLE = "A very long page title for tests";
    static HttpServer server;
    static String base;
    /**
     * Counts requests to /two.html, so a refresh can be detected by the count rising even though
     * the location stays the same.
     */
    static final AtomicInteger twoHits = new AtomicInteger();

    /**
     * JUnit gives each test a new empty folder here.
     */
    @TempDir
    Path home;
    Stage stage;

    @BeforeAll
    static void startFxAndServer() throws Exception {
        // Without setImplicitExit(false), closing the stage after a test would end the FX runtime,
        // and later fx calls would never run because startup can't be repeated.
        Platform.startup(() -> {});
        Platform.setImplicitExit(false);
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/long.html", ex -> reply(ex, LONG_TITLE));
        server.createContext("/two.html", ex -> { twoHits.incrementAndGet(); reply(ex, "Two"); });
        // The 1.5 second delay keeps the tab loading long enough for its loading title to be
        // observed.
        server.createContext("/slow.html", ex -> {
            try { Thread.sleep(1500); } catch (InterruptedException e) {}
            reply(ex, "Slow");
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The byte length of the UTF-8 body is passed as a fixed content length, so the client knows
     * where the page ends; close finishes the exchange.
     */
    static void reply(HttpExchange ex, String title) throws IOException {
        byte[] body = ("<html><head><title>" + title + "</title></head><body>" + title + "</body></html>")
            .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @BeforeEach
    void start() throws Exception {
        // A DataManager resolves its folder from user.home when it is built, so this must be set
        // before restart starts the app.
        System.setProperty("user.home", home.toString());
        restart();
    }

    @AfterEach
    void close() throws Exception {
        // Stage methods must run on the FX thread, hence the fx wrapper.
        fx(() -> { stage.close(); return null; });
    }

    /**
     * Closes any open window, starts a new BrowserApp on a new Stage, and waits until the selected
     * tab has finished loading its start page.
     */
    void restart() throws Exception {
        if (stage != null) close();
        stage = fx(() -> {
            Stage s = new Stage();
            new BrowserApp().start(s);
            return s;
        });
        waitFor(() -> engine().getLoadWorker().getState() == Worker.State.SUCCEEDED);
    }

    // --- helpers ---

    static <T> T fx(Callable<T> task) throws Exception {
        // Runs the task on the FX thread and blocks the test thread for its result; an exception
        // thrown by the task comes back from get wrapped in an ExecutionException, and after 20
        // seconds get throws TimeoutException.
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try { result.complete(task.call()); } catch (Throwable t) { result.completeExceptionally(t); }
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    /**
     * Evaluates the condition on the FX thread about every 50 ms and fails once 20 seconds have
     * passed without it becoming true.
     */
    static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!fx(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(50);
        }
    }

    /**
     * lookup returns the first node matching the CSS selector, or null.
     */
    Node find(String selector) {
        return stage.getScene().getRoot().lookup(selector);
    }

    /**
     * Navigation buttons carry no text to search by, so they are told apart by tooltip;
     * orElseThrow fails the test if none matches.
     */
    Button button(String tooltip) {
        return stage.getScene().getRoot().lookupAll(".nav-button").stream().map(n -> (Button) n)
            .filter(b -> b.getTooltip().getText().equals(tooltip)).findFirst().orElseThrow();
    }

    void click(String tooltip) throws Exception {
        fx(() -> { button(tooltip).fire(); return null; });
    }

    TabPane tabs() { return (TabPane) find(".browser-tabs"); }
    TextField urlField() { return (TextField) find(".url-field"); }
    @SuppressWarnings("unchecked")
    ComboBox<String> combo() { return (ComboBox<String>) find(".search-combo"); }
    @SuppressWarnings("unchecked")
    ListView<String> list(int index) {
        // Picks by position among the .panel-list nodes: bookmarks() takes the first and history()
        // the second.
        return (ListView<String>) stage.getScene().getRoot().lookupAll(".panel-list").toArray()[index];
    }
    ListView<String> bookmarks() { return list(0); }
    ListView<String> history() { return list(1); }
    Button panelButton(String text) {
        return stage.getScene().getRoot().lookupAll(".panel-button").stream().map(n -> (Button) n)
            .filter(b -> b.getText().equals(text)).findFirst().orElseThrow();
    }

    /**
     * Each tab keeps its WebView as user data, so this always reads the engine of whichever tab is
     * selected now.
     */
    WebEngine engine() {
        return ((WebView) tabs().getSelectionModel().getSelectedItem().getUserData()).getEngine();
    }

    void type(String text) throws Exception {
        // Setting the text and then firing an ActionEvent acts like pressing Enter in the field.
        fx(() -> { urlField().setText(text); urlField().fireEvent(new ActionEvent()); return null; });
    }

    void open(String url) throws Exception {
        type(url);
        // Checks both the location and the SUCCEEDED state, so a finished state left over from the
        // previous page isn't taken for the new one.
        waitFor(() -> url.equals(engine().getLocation()) && engine().getLoadWorker().getState() == Worker.State.SUCCEEDED);
    }

    void waitForHistory(String url) throws Exception {
        // History lists the newest entry first, formatted as the URL, " - ", then a time stamp.
        waitFor(() -> !history().getItems().isEmpty() && history().getItems().get(0).startsWith(url + " - "));
    }

    void doubleClick(ListView<String> list, int index) throws Exception {
        fx(() -> {
            list.getSelectionModel().select(index);
            // A primary-button click with clickCount 2; the row is selected first so the handler
            // sees the intended item.
            list.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });
    }

    String bodyText() {
        // executeScript must be called on the FX thread: waitFor conditions already run there, and
        // pageText wraps this call in fx.
        return (String) engine().executeScript("document.body.textContent");
    }

    String pageText() throws Exception {
        return fx(this::bodyText);
    }

    /** Closes the bookmark dialog and returns its message, or null when none opened. */
    String closeDialog() throws Exception {
        // Tries up to 40 times, 50 ms apart, so a dialog gets about two seconds to appear.
        for (int i = 0; i < 40; i++) {
            String text = fx(() -> {
                // Iterates over a copy because firing OK closes the dialog, which changes the live
                // window list.
                for (Window w : new ArrayList<>(Window.getWindows())) {
                    if (w != stage && w.isShowing() && w.getScene().getRoot() instanceof DialogPane pane) {
                        String content = pane.getContentText();
                        ((Button) pane.lookupButton(ButtonType.OK)).fire();
                        return content;
                    }
                }
                return null;
            });
            if (text != null) return text;
            Thread.sleep(50);
        }
        // null tells the caller no dialog appeared in that time.
        return null;
    }

    // --- one test a job ---

    @Test
    void startShowsWindowWithStylesheetAndStartPage() throws Exception {
        assertEquals(1280, fx(() -> stage.getScene().getWidth()));
        assertEquals(800, fx(() -> stage.getScene().getHeight()));
        assertEquals(600, fx(() -> stage.getMinWidth()));
        assertTrue(fx(() -> stage.getScene().getStylesheets().get(0).endsWith("/styles/browser.css")));
        assertNotNull(find(".toolbar"));
        assertEquals(1, fx(() -> tabs().getTabs().size()));
        assertFalse(fx(() -> tabs().getTabs().get(0).isClosable()));
        // With no saved choice, DataManager falls back to Google, and the start page names that
        // engine.
        assertTrue(pageText().contains("Поиск в Google"));
        assertEquals("Новая вкладка", fx(() -> tabs().getTabs().get(0).getText()));
    }

    @Test
    void startPageSearchBoxSearchesWithChosenEngine() throws Exception {
        fx(() -> { combo().getSelectionModel().select("DuckDuckGo"); return null; });
        // Dispatches a cancelable submit event so the page's own submit listener runs rather than
        // a native form submission.
        fx(() -> engine().executeScript("document.getElementById('searchInput').value = 'hello world';"
            + "document.querySelector('form').dispatchEvent(new Event('submit', {cancelable: true}));"));
        // The space in the query is expected to be encoded as '+'.
        String url = "https://duckduckgo.com/?q=hello+world";
        waitForHistory(url);
        waitFor(() -> engine().getLocation().startsWith(url));
    }

    @Test
    void startPageQuickLinkOpensItsSite() throws Exception {
        fx(() -> engine().executeScript("document.querySelector('a.quick-link').click()"));
        waitFor(() -> engine().getLocation().startsWith("https://github.com"));
    }

    @Test
    void urlFieldLoadsAddressesAndSearches() throws Exception {
        String url = base + "/two.html";
        open(url);
        waitForHistory(url);
        assertEquals(url, fx(() -> urlField().getText()));

        type("example.org");
        waitForHistory("https://example.org");
        type("hello world");
        waitForHistory("https://www.google.com/search?q=hello+world");
        type("search:caf%C3%A9%20bar");
        waitForHistory("https://www.google.com/search?q=caf%C3%A9+bar");
        assertEquals(4, fx(() -> history().getItems().size()));

        // Blank input does nothing.
        type("   ");
        // Blank input produces no event to wait for, so a fixed pause is followed by a check that
        // the count is unchanged.
        Thread.sleep(300);
        assertEquals(4, fx(() -> history().getItems().size()));
    }

    @Test
    void engineChoiceIsUsedAndKeptAcrossRestart() throws Exception {
        fx(() -> { combo().getSelectionModel().select("DuckDuckGo"); return null; });
        type("hello world");
        waitForHistory("https://duckduckgo.com/?q=hello+world");
        click("Новая вкладка");
        waitFor(() -> engine().getLoadWorker().getState() == Worker.State.SUCCEEDED);
        // A new tab's start page already uses the chosen engine.
        assertTrue(pageText().contains("Поиск в DuckDuckGo"));

        // After restart, the choice comes back from the saved engine file.
        restart();
        assertEquals("DuckDuckGo", fx(() -> combo().getValue()));
        assertTrue(pageText().contains("Поиск в DuckDuckGo"));
    }

    @Test
    void backForwardRefreshAndHome() throws Exception {
        // Two loads give the tab a back and a forward entry.
        open(base + "/long.html");
        open(base + "/two.html");
        click("Назад");
        waitFor(() -> (base + "/long.html").equals(engine().getLocation()));
        click("Вперёд");
        waitFor(() -> (base + "/two.html").equals(engine().getLocation()));
        // Snapshot taken before refresh; a rise in the counter proves the page was fetched again.
        int hits = twoHits.get();
        click("Обновить");
        waitFor(() -> twoHits.get() > hits);

        click("Домой");
        waitFor(() -> bodyText().contains("Nova Browser"));
        // Home shows the start page and leaves the address field empty.
        assertEquals("", fx(() -> urlField().getText()));
    }

    @Test
    void tabsOpenCloseAndFollowTitles() throws Exception {
        click("Новая вкладка");
        waitFor(() -> tabs().getTabs().size() == 2 && engine().getLoadWorker().getState() == Worker.State.SUCCEEDED);
        Tab second = fx(() -> tabs().getSelectionModel().getSelectedItem());
        // The new tab is appended last and selected; unlike the first tab, it can be closed.
        assertSame(second, fx(() -> tabs().getTabs().get(1)));
        assertTrue(second.isClosable());
        assertTrue(pageText().contains("Nova Browser"));

        type(base + "/slow.html");
        // During the slow reply, the tab shows the loading text; once the page arrives, it shows
        // the page title.
        waitFor(() -> second.getText().equals("Загрузка..."));
        waitFor(() -> second.getText().equals("Slow"));
        open(base + "/long.html");
        waitFor(() -> second.getText().equals(LONG_TITLE.substring(0, 20) + "..."));
    }

    @Test
    void bookmarksAddOpenDeleteAndKeep() throws Exception {
        // The start page is not bookmarked.
        click("Добавить закладку");
        // The start page can't be bookmarked, so no dialog appears.
        assertNull(closeDialog());

        String url = base + "/long.html";
        open(url);
        click("Добавить закладку");
        assertEquals(url, closeDialog());
        // Never twice.
        click("Добавить закладку");
        // Adding the same URL again shows no dialog and leaves the list at one entry.
        assertNull(closeDialog());
        assertEquals(List.of(url), fx(() -> List.copyOf(bookmarks().getItems())));

        restart();
        assertEquals(List.of(url), fx(() -> List.copyOf(bookmarks().getItems())));
        // The double-click both opens the bookmark and leaves it selected for the delete button
        // below.
        doubleClick(bookmarks(), 0);
        waitFor(() -> url.equals(engine().getLocation()));

        fx(() -> { panelButton("Удалить закладку").fire(); return null; });
        assertTrue(fx(() -> bookmarks().getItems().isEmpty()));
        restart();
        assertTrue(fx(() -> bookmarks().getItems().isEmpty()));
    }

    @Test
    void historyOpensClearsAndIsKept() throws Exception {
        String url = base + "/two.html";
        open(url);
        waitForHistory(url);
        restart();
        // The saved entry matches the URL, " - ", then two-digit hour:minute and day.month.
        assertTrue(fx(() -> history().getItems().get(0)).matches("\\Q" + url + "\\E - \\d\\d:\\d\\d \\d\\d\\.\\d\\d"));

        doubleClick(history(), 0);
        // Opening from history adds a new entry, giving two.
        waitFor(() -> url.equals(engine().getLocation()) && history().getItems().size() == 2);

        fx(() -> { panelButton("Очистить историю").fire(); return null; });
        assertTrue(fx(() -> history().getItems().isEmpty()));
        restart();
        assertTrue(fx(() -> history().getItems().isEmpty()));
    }

    @Test
    void historyKeepsTheNewestHundred() throws Exception {
        // Fills history to its limit of 100 with old/0 first, in the newest-first order used by
        // the list.
        List<String> old = new ArrayList<>();
        for (int i = 0; i < 100; i++) old.add("http://old/" + i + " - 10:00 01.01");
        // The folder is created here because DataManager only creates it when saving.
        Files.createDirectories(home.resolve(".browser"));
        Files.write(home.resolve(".browser/history.txt"), old);
        restart();

        type(base + "/two.html");
        waitForHistory(base + "/two.html");
        assertEquals(100, fx(() -> history().getItems().size()));
        // The new visit goes to index 0 and pushes the rest down by one, so old/98 ends at index
        // 99 and old/99 is dropped; the file shrinks to match.
        assertEquals(old.get(98), fx(() -> history().getItems().get(99)));
        assertEquals(100, Files.readAllLines(home.resolve(".browser/history.txt")).size());
    }

    @Test
    void sidePanelShowsAndHides() throws Exception {
        Node panel = find(".side-panel");
        assertFalse(panel.isVisible());
        click("Панель");
        assertTrue(fx(() -> panel.isVisible() && panel.isManaged()));
        click("Панель");
        // Polled because the tab pane only widens to the full scene width on a later layout pass.
        waitFor(() -> !panel.isVisible() && tabs().getWidth() == stage.getScene().getWidth());
    }

    @Test
    void maximizeToggles() throws Exception {
        // The listener adds on the FX thread while the test thread reads, hence a thread-safe
        // list.
        List<Boolean> states = new CopyOnWriteArrayList<>();
        fx(() -> { stage.maximizedProperty().addListener((o, was, now) -> states.add(now)); return null; });
        click("Развернуть/Восстановить");
        waitFor(() -> stage.isMaximized());
        click("Развернуть/Восстановить");
        // Xvfb has no window manager, which would carry out the restore: the stage asks for it,
        // and the bare X server then reports the window maximized again.
        assertEquals(List.of(true, false), states.subList(0, 2));
    }
}
