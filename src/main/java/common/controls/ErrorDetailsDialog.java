package common.controls;

import common.io.Constants;
import common.io.ErrorDetailsException;
import common.io.ImageUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The purpose of this dialog is to display a list of error details, where each
 * detail is represented as an entry.  Each exception added to this dialog will
 * only be shown once, until the user clears the dialog.
 */
public class ErrorDetailsDialog
{
    /** The logger for this class. */
    private static final Logger logger = LoggerFactory.getLogger(ErrorDetailsDialog.class);

    /** The singleton for the dialog. */
    private static ErrorDetailsDialog instance = null;

    /** The set containing the exceptions, in insertion order. */
    private final Set<ErrorDetailsException> errorMessages = new LinkedHashSet<>();

    /** The dialog. */
    private final Alert dialog = new Alert(Alert.AlertType.NONE);

    /** The tree view to use as the dialog content. */
    private final TreeView<TextFlow> treeView = new TreeView<>();

    /** The ButtonType for a clear button. */
    private final ButtonType clearBtnType = new ButtonType("Clear");

    // Prevent construction.
    private ErrorDetailsDialog()
    {
        if (logger.isTraceEnabled())
        {
            logger.trace(".ctor()");
        }

        dialog.setTitle("Exceptions Found");

        // Set the application icon on the dialog's stage.
        WritableImage image = SwingFXUtils.toFXImage(ImageUtil.getInstance().getSystemIcon(), null);
        // A dialog's window is a Stage, so this cast holds. The icon is set once here for the
        // singleton.
        Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
        stage.getIcons().add(image);

        // Set the buttons.
        ButtonType okButtonType = new ButtonType("OK", ButtonBar.ButtonData.CANCEL_CLOSE);
        // CANCEL_CLOSE lets the window's close button dismiss the dialog. Without a cancel-type
        // button JavaFX ignores that close request.
        dialog.getDialogPane().getButtonTypes().add(okButtonType);
        // This is kept in a field because the result of showAndWait is matched against this exact
        // instance.
        dialog.getDialogPane().getButtonTypes().add(clearBtnType);

        // Set the content.
        dialog.getDialogPane().setContent(treeView);
        treeView.setPrefWidth(600);
        treeView.setPrefHeight(500);
        treeView.setStyle("-fx-margin: 20 20 20 20;");

        // Create a menuitem to allow a user to copy error details to clipboard.
        MenuItem menuItem = new MenuItem("Copy");
        menuItem.setOnAction(ae ->
        {
            // Copies only the plain text of the selected row's Text nodes, without styling. With
            // nothing selected, the menu item does nothing.
            TreeItem<TextFlow> item = treeView.getSelectionModel().getSelectedItem();
            if (item != null && item.getValue() != null)
            {
                StringBuilder sb = new StringBuilder();
                for (Node node : item.getValue().getChildren())
                {
                    if (node instanceof Text)
                    {
                        sb.append(((Text) node).getText());
                    }
                }
                ClipboardContent content = new ClipboardContent();
                content.putString(sb.toString());
                Clipboard.getSystemClipboard().setContent(content);
            }
        });
        treeView.setContextMenu(new ContextMenu(menuItem));

        // Give the user the ability to resize the dialog.
        dialog.setResizable(true);

        // Handle the close request.
        dialog.setOnCloseRequest(new EventHandler<DialogEvent>()
        {
            @Override
            public void handle(DialogEvent event)
            {
                dialog.hide();
            }
        });
    }

    /** @return the singleton instance of this dialog. */
    public static ErrorDetailsDialog getInstance()
    {
        // Built lazily with no locking, so every call is expected to come from the same thread.
        if (instance == null)
        {
            instance = new ErrorDetailsDialog();
        }

        return instance;
    }

    /**
     * Adds the given exception to the error dialog.
     * 
     * @param t the exception to add.
     * @return true if this add was successful (only an already added 
     *   exception will trigger a failed add).
     */
    public boolean addException(ErrorDetailsException t)
    {
        // ErrorDetailsException's equals and hashCode decide what counts as a duplicate. A
        // rejected duplicate keeps its original position.
        if (errorMessages.contains(t))
        {
            return false;
        }

        return errorMessages.add(t);
    }

    /** @return the number of errors currently being tracked by the dialog. */
    public int getErrorCount()
    {
        return errorMessages.size();
    }

    /**
     * Displays the error dialog.
     * 
     * @param clearCallback the callback to execute if the user click the clear
     *   button so the calling code can perform additional cleanup.
     */
    public void displayDialog(Callback<Boolean, Void> clearCallback)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Displaying error dialog.");
        }

        // showAndWait throws IllegalStateException when the dialog is already showing, so it is
        // closed first.
        if (dialog.isShowing())
        {
            // Just in case for some reason this is called while dialog is already showing.
            dialog.close();
        }

        // Rebuilt on every display so that exceptions added since the last display appear.
        updateContent();

        // Show the dialog.
        Optional<ButtonType> result = dialog.showAndWait();
        // Identity check. OK or the window's close button give another result, which leaves the
        // list and the callback untouched. clearCallback must be non-null whenever Clear can be
        // pressed.
        if (result.isPresent() && result.get() == clearBtnType)
        {
            // clear the error messages.
            errorMessages.clear();
            clearCallback.call(true);
        }
    }

    /** 
     * Updates the content of this dialog by rebuilding the tree view content
     *   on each call.
     */
    private void updateContent()
    {
        // Add the content to the dialog.
        if (errorMessages.isEmpty())
        {
            // Show an empty tree view.
            treeView.setRoot(null);
            return;
        }

        // Populate the tree view.
        TreeItem<TextFlow> rootNode = new TreeItem<>();
        ObservableList<TreeItem<TextFlow>> children = rootNode.getChildren();
        // Iterating the set in insertion order puts the oldest exception first.
        for (ErrorDetailsException ex : errorMessages)
        {
            // Create a tree item node for each error detail.
            TreeItem<TextFlow> treeItemNode = new TreeItem<>();

            // Set the reason text in this node.
            Text timestamp = new Text(Constants.TIME_FORMATTER.format(ex.getDate()) + "  ");
            timestamp.setStyle("-fx-font-weight: bold;");
            treeItemNode.setValue(new TextFlow(timestamp, new Text(ex.getReason())));

            // Add the details and chained exceptions as a child item of this node.
            TextFlow childTextFlow = new TextFlow();
            // The newline separates the details block from the stack trace. With no details, only
            // the trace is shown.
            if (!ex.getDetails().isEmpty())
            {
                childTextFlow.getChildren().add(buildDetails(ex.getDetails()));
                childTextFlow.getChildren().add(new Text("\n"));
            }
            // Always added. A null cause yields the "Stack trace unavailable." text.
            childTextFlow.getChildren().add(buildStackTrace(ex.getCause()));
            treeItemNode.getChildren().add(new TreeItem<>(childTextFlow));

            // Add the child item to the root.
            children.add(treeItemNode);
        }

        // Set the tree view.
        treeView.setRoot(rootNode);
        // Hiding the empty root makes each exception a top-level row, whose single child holds its
        // details and trace.
        treeView.setShowRoot(false);
        dialog.getDialogPane().setContent(treeView);
    }

    /**
     * One line per step, each ending in a newline. An empty list gives an empty Text.
     */
    private Text buildDetails(final List<String> steps)
    {
        // And the details of the error.
        StringBuilder labelBuilder = new StringBuilder();

        if (!steps.isEmpty())
        {
            for (String step : steps)
            {
                labelBuilder.append(step).append("\n");
            }
        }

        return new Text(labelBuilder.toString());
    }

    /**
     * Frame lines are indented with a tab, and every line ends with exactly one newline. For
     * example, ["java.io.IOException: x", "at A.b(A.java:3)"] becomes "java.io.IOException:
     * x\n\tat A.b(A.java:3)\n".
     */
    private Text buildStackTrace(Throwable t)
    {
        // And the stack trace of the error.
        StringBuilder labelBuilder = new StringBuilder();

        ArrayList<String> stackTrace = getFullStackTrace(t);

        if (!stackTrace.isEmpty())
        {
            for (String line : stackTrace)
            {
                if (line.startsWith("at "))
                {
                    labelBuilder.append("\t");
                }

                labelBuilder.append(line);

                if (!line.endsWith("\n"))
                {
                    labelBuilder.append("\n");
                }
            }
        }
        else
        {
            labelBuilder.append("Stack trace unavailable.");
        }

        return new Text(labelBuilder.toString());
    }

    /**
     * Flattens the cause chain. The first throwable's toString line comes first, then its frames
     * prefixed "at ". Each cause follows as a line prefixed "caused by ", with its own frames. A
     * null argument yields an empty list.
     */
    private ArrayList<String> getFullStackTrace(Throwable t)
    {
        ArrayList<String> stackTrace = new ArrayList<>();

        Throwable currentThrow = t;

        while (currentThrow != null)
        {
            if (currentThrow.getStackTrace() != null)
            {
                // Identity comparison, so only the starting throwable goes unprefixed.
                stackTrace.add((currentThrow == t ? "" : "caused by ") + currentThrow.toString());

                for (StackTraceElement element : currentThrow.getStackTrace())
                {
                    stackTrace.add("at " + element.toString());
                }
            }

            // Move on to the next cause in the chain.
            currentThrow = currentThrow.getCause();
        }

        return stackTrace;
    }
}
