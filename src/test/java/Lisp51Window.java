import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/*
 * Drives a Lisp51 through its own components and handlers, as a user does:
 * types into the listener, presses Enter, ticks the box, clicks the buttons
 * and reads the Ev. Results and Errors panes.
 */
public class Lisp51Window {
    public final Lisp51   lisp;
    public final TextArea listener;
    public final TextArea display;
    public final TextArea errors;
    public final Checkbox evaluateMode;
    public final Button   evaluate;
    public final Button   clear;

    /**
     * Relies on the order Lisp51 adds its components: the first three text areas are listener, Ev.
     * Results and Errors, and the first two buttons are Evaluate and Clear. Fewer of either fails
     * here.
     */
    public Lisp51Window(Lisp51 lisp) {
        this.lisp = lisp;
        List<TextArea> areas = new ArrayList<TextArea>();
        List<Button>   buttons = new ArrayList<Button>();
        Checkbox       box = null;

        for (Component c : lisp.getComponents()) {
            if (c instanceof TextArea)  areas.add((TextArea) c);
            if (c instanceof Button)    buttons.add((Button) c);
            if (c instanceof Checkbox)  box = (Checkbox) c;
        }
        listener = areas.get(0);
        display = areas.get(1);
        errors = areas.get(2);
        evaluate = buttons.get(0);
        clear = buttons.get(1);
        evaluateMode = box;
    }

    // Starts Lisp51 as its main does: an application, not an applet.
    public static Lisp51Window Start() {
        Lisp51 lisp = new Lisp51();
        lisp.runAsApplet = false;
        lisp.init();
        return new Lisp51Window(lisp);
    }

    // Types a line and presses Enter; the key then puts its newline in the listener.
    public void Enter(String line) {
        // The handler must see the text without the newline, as with a real key press, so the
        // newline is appended only after keyPressed returns.
        listener.append(line);
        KeyEvent enter = new KeyEvent(listener, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                                      0, KeyEvent.VK_ENTER, '\n');
        listener.getKeyListeners()[0].keyPressed(enter);
        listener.append("\n");
    }

    // Clicking the box flips its state, then the box tells its listener.
    public void ClickInteractiveMode() {
        // The state flips before the listener runs, so the listener reads the new state.
        evaluateMode.setState(!evaluateMode.getState());
        evaluateMode.getItemListeners()[0].itemStateChanged(
            new ItemEvent(evaluateMode, ItemEvent.ITEM_STATE_CHANGED, evaluateMode,
                          evaluateMode.getState() ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
    }

    public void Click(Button button) {
        button.getActionListeners()[0].actionPerformed(
            new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel()));
    }

    // Batch mode: the whole listener text is evaluated when Evaluate is clicked.
    public void Batch(String text) {
        // A ticked box means interactive mode, where Evaluate is ignored, so the box is unticked
        // first.
        if (evaluateMode.getState())    ClickInteractiveMode();
        listener.setText(text);
        Click(evaluate);
    }

    // The results shown in Ev. Results, one a "==> " line, oldest first.
    public List<String> Results() {
        List<String> results = new ArrayList<String>();
        // Only lines with the prefix count, so printed output is skipped and a result holding a
        // newline keeps only its first line.
        for (String line : display.getText().split("\n"))
            if (line.startsWith("==> "))    results.add(line.substring(4));
        return results;
    }

    // Clears the panes, evaluates text in batch mode and checks each result in order.
    public void AssertResults(String text, String... expected) {
        // Clearing first keeps the results and errors of earlier calls out of the checks;
        // definitions stay.
        Click(clear);
        Batch(text);
        assertEquals("errors from " + text, "", errors.getText());
        assertEquals(Arrays.asList(expected), Results());
    }

    // Clears the panes, evaluates text in batch mode and checks the Errors pane.
    public void AssertError(String text, String message) {
        Click(clear);
        Batch(text);
        // This is containment, not equality, so a message may be given as a prefix or a fragment.
        assertTrue("expected [" + message + "] in Errors, got [" + errors.getText() + "]",
                   errors.getText().contains(message));
    }
}
