/*
 * Builds and runs the JavaFX window for the RTA test harness. start loads the main FXML into a
 * fixed-size scene with the harness stylesheet and icon, then connects to the service bus and
 * signals start through ApplicationStatusProvider, in that order. On a load failure, and when the
 * FX runtime calls stop, shutdownApp disconnects, signals shutdown, and then ends both the FX
 * platform and the JVM.
 */
package tools.rtatestharness;

import common.io.Constants;
import common.io.ImageUtil;

import java.io.IOException;
import java.net.URL;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.naming.OperationNotSupportedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.rtatestharness.providers.ApplicationStatusProvider;
import tools.rtatestharness.providers.ServiceBusMessageProvider;

public class RtaTestHarnessAppImpl extends Application {
	private static Logger logger = LoggerFactory.getLogger(RtaTestHarnessAppImpl.class);
	private static final String FXML_RESOURCE_PATH = "resources/fxml/RtaTestHarnessWidget.fxml";
	private static final String CSS_RESOURCE_PATH = "resources/fxml/rtatestharness.css";
	private static final String APPLICATION_TITLE = "RTA Test Harness";
			


	@Override public void start(Stage primaryStage) throws InterruptedException, OperationNotSupportedException {
		if(logger.isDebugEnabled()){
			logger.debug("start");
			Parameters parameters = getParameters();
			for (String parameter : parameters.getUnnamed()) {
				logger.debug("parameter_unnamed= " + parameter);
			}
		}

		initMainStage(primaryStage);		
		ServiceBusMessageProvider.getInstance().connectToServiceBus();
		ApplicationStatusProvider.getInstance().onStart();
	}
	
	private void initMainStage(Stage primaryStage) {
		// The icon is converted from a Swing image and created before the try block, so the error
		// alert can use it too.
		WritableImage image = SwingFXUtils.toFXImage(ImageUtil.getInstance().getSystemIcon(), null);
		VBox mainPanel = null;
		
		try{
			FXMLLoader loader = new FXMLLoader();
			URL url = getClass().getResource(FXML_RESOURCE_PATH);
			loader.setLocation(url);
			mainPanel = loader.load();
			RtaTestHarnessWidgetController testHarnessWidget = loader.getController();
			// Reaches the top-level widget controller through the loader, which exists only after
			// load has succeeded.
			testHarnessWidget.setApplicationMinWidth(Constants.SCENE_WIDTH + 10); //Add width to allow for Vertical scroll bar on session list view
		}catch(IOException e){
			// Shows a dialog with the exception text in an expandable area, then calls
			// shutdownApp, which ends the JVM in its finally block, so the code after the catch
			// runs only with a loaded panel.
			Alert alert = new Alert(Alert.AlertType.NONE);
		    alert.setTitle("Error Loading Application Files");
		    alert.setResizable(true);
			Stage stage = (Stage)alert.getDialogPane().getScene().getWindow();
			stage.getIcons().add(image);
		    alert.getButtonTypes().add(ButtonType.OK);
		    alert.getDialogPane().setContent(new Label("There was a fatal exception when trying to load the application files."));
		    Label detailLabel = new Label(e.toString());
		    alert.getDialogPane().setExpandableContent(detailLabel);
		    alert.getDialogPane().setPrefHeight(200.0);
		    alert.getDialogPane().setPrefWidth(400.0);
		    // Blocks until the user dismisses the dialog, so shutdown waits for it.
		    alert.showAndWait();
			shutdownApp();
		}
		
		GridPane pane = new GridPane();
		pane.getChildren().add(mainPanel);
		
		Scene scene = new Scene(pane, Constants.SCENE_WIDTH, Constants.SCENE_HEIGHT);

		URL cssUrl = getClass().getResource(CSS_RESOURCE_PATH);
		scene.getStylesheets().add(cssUrl.toExternalForm());
		
		// The window cannot be resized, which keeps the fixed scene size that the tab layouts are
		// sized against.
		primaryStage.resizableProperty().setValue(Boolean.FALSE);
	    primaryStage.setTitle(APPLICATION_TITLE);
		if(image != null)primaryStage.getIcons().add(image);

		//Setup a handler that hides the application window as opposed to closing
		EventHandler<WindowEvent> onCloseRequest = new EventHandler<WindowEvent>() {
			@Override public void handle(WindowEvent we) {
				// Only hides the stage and does not consume the event.
				primaryStage.hide();
		    }
		};
		primaryStage.setOnCloseRequest(onCloseRequest);
	    primaryStage.setScene(scene);
	    primaryStage.show();
	}
	
	@Override public void stop() throws Exception {
		// The FX runtime calls this on exit, so shutdown goes through the same path as a load
		// failure.
		shutdownApp();
	}
	
	private void shutdownApp() {
		if(logger.isDebugEnabled()) logger.debug("shutdownApp()");

		try{
			// The try/finally makes Platform.exit and System.exit run even if disconnecting or the
			// shutdown notice throws.
			ServiceBusMessageProvider.getInstance().disconnectFromServiceBus();
			ApplicationStatusProvider.getInstance().onShutdown();
		}finally{
			if(logger.isDebugEnabled()) logger.debug("Calling Platform.exit()");
			Platform.exit();
		
			if(logger.isDebugEnabled()) logger.debug("Shutting down the RTA Test Harness application.");
		    System.exit(0);
		}
	}
}
