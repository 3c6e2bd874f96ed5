/*
 * Starts the JavaFX application by building a BrowserController and placing its root node in a
 * 1280 by 800 scene styled by browser.css, then shows a resizable window that cannot shrink below
 * 600 by 600.
 */
package com.garralia;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Главный класс браузера
 */
public class BrowserApp extends Application {
    
    @Override
    public void start(Stage primaryStage) {
        BrowserController controller = new BrowserController(primaryStage);
        
        Scene scene = new Scene(controller.getRoot(), 1280, 800);
        scene.getStylesheets().add(getClass().getResource("/styles/browser.css").toExternalForm());
        
        primaryStage.setTitle("Nova Browser");
        primaryStage.setScene(scene);
        primaryStage.setResizable(true);
        primaryStage.setMinWidth(600);
        primaryStage.setMinHeight(600);
        primaryStage.show();
    }
    
    public static void main(String[] args) {
        // launch creates this Application and calls start on the JavaFX application thread.
        launch(args);
    }
}
