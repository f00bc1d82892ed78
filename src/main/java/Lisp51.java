/*
 * An AWT applet, also runnable as a standalone window through main, that reads S-expressions from
 * a listener text area, evaluates them and shows each result or error in two read-only areas below
 * it. init builds the parser, evaluater, loader and primitives first, then the UI, whose display
 * and errors areas are handed to the primitives and loader, and only then loads init.lisp. In
 * interactive mode each Enter evaluates only the text added since the last evaluation; otherwise
 * the Evaluate button evaluates the whole listener. TopLevel evaluates while holding
 * Lisp51ToolKit.gcLock, and a background thread started by start calls Lisp51ToolKit.GC about once
 * a second.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.StringWriter;
import java.net.URL;

public class
Lisp51
	extends Applet
{
	private Lisp51UI.VerticalLabel	listenerLabel;
	private Lisp51UI.VerticalLabel	displayLabel;
	private Lisp51UI.VerticalLabel	errorsLabel;
	private Checkbox	evaluateMode;
	/**
	 * True means Enter evaluates and the Evaluate button does nothing; the checkbox handler flips
	 * it on every state change.
	 */
	private boolean		interactive;
	private Button		evaluate;
	private Button		clear;
	private TextArea	listener;
	private TextArea	display;
	private TextArea	errors;
	/**
	 * Listener text, plus the trailing space added on Enter, as of the last interactive
	 * evaluation; getNewText compares against it to find new input, and it is reset to "" by Clear
	 * and when switching into interactive mode.
	 */
	private String		lastText;

	private Parser		parser;
	private Evaluater	evaluater;
	private Loader		loader;
	private Primitive	prims;

	// Threading support
	//
	volatile	Thread	gcThread;

	private Font		plainFont;
	private Font		boldFont;
	private Font		italicFont;

	public	String		baseDocumentName;
	/**
	 * main sets this to false before init, so useParameters and its getDocumentBase call are
	 * skipped outside a browser.
	 */
	public	boolean		runAsApplet = true;

	static public void main(String args[]) {
		Frame f = new Frame("JLisp51");
		Lisp51 l = new Lisp51();
		l.runAsApplet = false;
		f.add(l, "Center");
		l.init();
		l.start();
		f.pack();
		f.show();
		f.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					System.exit(0);
				}
			});
	}

	public void init() {
		if (runAsApplet)	useParameters();

		// The order matters: SetUpUIAndControls passes display and errors to prims and loader, so
		// both must already exist, and Load runs last so the loader already has its errors area.
		CreateSystemObjects();
		SetUpUIAndControls();

		loader.Load("init.lisp");
	}

	private void useParameters() {
		URL	u = null;

		// Any exception from getDocumentBase is ignored, leaving baseDocumentName null.
		try {
			u = getDocumentBase();
		}
		catch (Exception e) {
		}

		if (u != null)	baseDocumentName = u.toString();
	}


	private void CreateSystemObjects() {
		parser = new Parser();
		evaluater = new Evaluater();
		// The loader shares this parser and evaluater instance with the interactive listener.
		loader = new Loader(this, parser, evaluater);
		prims = new Primitive(evaluater);
	}

	private void SetUpUIAndControls() {
		plainFont = new Font("Monospaced", Font.PLAIN, 12);
		boldFont = new Font("Monospaced", Font.BOLD, 12);
		italicFont = new Font("Monospaced", Font.ITALIC, 12);
		lastText = "";

		listener = new TextArea("", 10, 74, TextArea.SCROLLBARS_VERTICAL_ONLY);
		listenerLabel = new Lisp51UI.VerticalLabel("Lisp Listener", new Font("monospaced", Font.BOLD, 9));

		listener.setBackground(Color.black);
		listener.setForeground(Color.green);
		listener.setFont(plainFont);
		AddKeyHandler();

		display = new TextArea("", 5, 74, TextArea.SCROLLBARS_VERTICAL_ONLY);
		displayLabel = new Lisp51UI.VerticalLabel("Ev. Results", new Font("monospaced", Font.PLAIN, 9));

		display.setBackground(Color.black);
		display.setForeground(Color.green);
		display.setFont(boldFont);
		display.setEditable(false);

		errors = new TextArea("", 3, 74, TextArea.SCROLLBARS_VERTICAL_ONLY);
		errorsLabel = new Lisp51UI.VerticalLabel("Errors", new Font("monospaced", Font.BOLD, 9));

		errors.setBackground(Color.black);
		errors.setForeground(Color.green);
		errors.setFont(italicFont);
		errors.setEditable(false);

		evaluate = new Button("Evaluate");
		clear = new Button("Clear");
		AddButtonHandler();

		interactive = true;
		evaluateMode = new Checkbox("Interactive mode?", true);
		AddCheckboxHandler();

		setBackground(Color.white);

		prims.SetDisplay(display);
		prims.SetErrors(errors);
		prims.SetLoader(loader);

		loader.SetErrors(errors);

		DoLayout();
	}

	/**
	 * Labels sit in column 0 and the text areas span columns 1 to 10; the listener takes rows 0 to
	 * 9, the controls row 10, display rows 12 to 17 and errors rows 18 to 19, and only the errors
	 * area has zero vertical weight.
	 */
	private void DoLayout() {
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(1, 1, 1, 1);

		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 10;
		c.weightx = 0.0;
		c.weighty = 1.0;
		add(listenerLabel, c);

		c.gridx = 1;
		c.gridy = 0;
		c.gridwidth = 10;
		c.gridheight = 10;
		c.weighty = 1.0;
		c.weightx = 1.0;
		add(listener, c);

		c.gridx = 1;
		c.gridy = 10;
		c.gridwidth = 4;
		c.gridheight = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		add(evaluateMode, c);

		
		c.gridx = 5;
		c.gridy = 10;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		add(evaluate, c);

		c.gridx = 8;
		c.gridy = 10;
		c.gridwidth = 3;
		c.gridheight = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		add(clear, c);

		c.gridx = 0;
		c.gridy = 12;
		c.gridwidth = 1;
		c.gridheight = 6;
		c.weightx = 0.0;
		c.weighty = 1.0;
		add(displayLabel, c);

		c.gridx = 1;
		c.gridy = 12;
		c.gridwidth = 10;
		c.gridheight = 6;
		c.weighty = 1.0;
		c.weightx = 1.0;
		add(display, c);

		c.gridx = 0;
		c.gridy = 18;
		c.gridwidth = 1;
		c.gridheight = 2;
		c.weightx = 0.0;
		c.weighty = 1.0;
		add(errorsLabel, c);

		c.gridx = 1;
		c.gridy = 18;
		c.gridwidth = 10;
		c.gridheight = 2;
		c.weighty = 0.0;
		c.weightx = 0.0;
		add(errors, c);

	}

	private void AddButtonHandler() {
		evaluate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// In interactive mode Enter evaluates instead, so the button is ignored; in batch
				// mode the whole listener text is evaluated again on every press.
				if (interactive)	return;

				listener.selectAll();
				String	in_text = listener.getText();

				try {
					TopLevel(in_text);
				}
				catch (LispException ex) {
					System.out.println(ex.getMessage());
				}

				listener.requestFocus();
			}
		});

		clear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				lastText = "";
				listener.setText("");
				display.setText("");
				errors.setText("");
			}
		});
	}

	private void AddCheckboxHandler() {
		evaluateMode.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// The test runs before the flip, so it fires when moving from batch to
				// interactive; with lastText empty, the next Enter evaluates the whole listener
				// text.
				if (!interactive)	lastText = "";
				interactive = !interactive;
			}
		});
	}

	private void AddKeyHandler() {
		listener.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {
			}

			public void keyReleased(KeyEvent e) {
			}

			public void keyPressed(KeyEvent e) {
				if (interactive) {
					if (e.getKeyCode() == KeyEvent.VK_ENTER) {
						int		pos = listener.getCaretPosition();
						// A space is appended before diffing, and the same text is written back
						// with the caret advanced by one.
						String	in_text = listener.getText() + " ";
						// Example: with lastText "(+ 1 2) " and in_text "(+ 1 2) (car x) ",
						// new_text is "(car x) ".
						String	new_text = getNewText(lastText, in_text);

						try {
							// An incomplete expression leaves lastText unchanged, so the next
							// Enter re-reads from the same point; if CheckSexpr throws, the
							// message is printed and evaluation goes ahead anyway.
							if (!parser.CheckSexpr(new LispStringReader(new_text))) {
								listener.setText(in_text);
								listener.setCaretPosition(pos + 1);
								return;
							}
						}
						catch (LispException ex) {
							System.out.println(ex.getMessage());
						}

						// lastText is set before evaluating, so input that fails is not evaluated
						// again on the next Enter.
						lastText = in_text;
						try {
							TopLevel(new_text);
						}
						catch (LispException ex) {
							System.out.println(ex.getMessage());
						}

						listener.setText(in_text);
						listener.setCaretPosition(pos + 1);
					}
				}
			}
		});
	}

	/**
	 * Saves the environment and the preserve-stack depth, pushes the environment and evaluates
	 * each expression in turn. On any exception it restores the environment, reports to errors and
	 * skips the rest of the input. The finally block pops back to the entry depth; if the stack is
	 * then empty it throws, so the stack needs at least one entry on entry.
	 */
	private void TopLevel(String in_text) throws LispException {
		synchronized (Lisp51ToolKit.gcLock) {
			LispObject	saved_env = Lisp51ToolKit.environment;
			int		saved_depth = Lisp51ToolKit.preserveStack.size();

			Lisp51ToolKit.Preserve(saved_env);
			try {
				try {
					LispStringReader str = new LispStringReader(in_text);
					LispObject	s = null;

					// ReadSexpr returns null at the end of the input; each value is printed to
					// display as "==> value" on its own line.
					while ((s = parser.ReadSexpr(str)) != null) {
						// Each expression stays on the preserve stack only while it is evaluated
						// and is popped before its result is printed.
						Lisp51ToolKit.Preserve(s);
						LispObject x = evaluater.EvalSexpr(s);
						Lisp51ToolKit.Release();
						StringWriter sw = new StringWriter();
						x.Print(sw);
						String	disp_str = sw.toString();

						display.append("\n");
						display.append("==> " + disp_str);
						display.append("\n");
					}
				}
				catch (LispException ex) {
					// Results already appended for earlier expressions in the same input remain in
					// display.
					Lisp51ToolKit.environment = saved_env;

					errors.append(ex.getMessage());
					LispObject	err_s;
					StringWriter sw = new StringWriter();
					if ((err_s = ex.GetObject()) != null)	err_s.Print(sw);
					errors.append(" " + sw.toString());
					errors.append("\n");
				}
				catch (Exception ex) {
					Lisp51ToolKit.environment = saved_env;
					// Unlike the LispException branch, no newline follows this message.
					errors.append("JavaException: " + ex);
				}
			}
			finally {
				// Unwind the preserve stack back to its depth on entry, the saved environment included
				while (Lisp51ToolKit.preserveStack.size() > saved_depth)
					Lisp51ToolKit.Release();
				if (Lisp51ToolKit.preserveStack.isEmpty())
					throw new LispException("Unrecoverable Error: Preserve Stack corrupted");
			}
		}
	}

	public void start() {
		// Loops only while it is still owner.gcThread, so stop, destroy or a later start end it
		// after the current sleep and GC pass.
		class GcThread extends Thread {
			private	final Lisp51	owner;

			GcThread(Lisp51 owner) {
				this.owner = owner;
			}

			public void run() {
				Thread	thisThread = Thread.currentThread();

				// Runs until the owner replaces or clears gcThread
				while (thisThread == owner.gcThread) {
					try {
						sleep(1000);	// batch gc's 1 sec.
					}
					catch (InterruptedException ex) {
					}
					// The collection count is printed only in debug mode and only when it is
					// positive.
					long num_gc = Lisp51ToolKit.GC();

					if (Lisp51ToolKit.DebugMode() && num_gc > 0)
						System.out.println("GC count: " + num_gc);
				}
			}
		}

		gcThread = new GcThread(this);
		gcThread.setName("GC Thread");
		gcThread.setPriority(Thread.NORM_PRIORITY - 1);
		gcThread.start();
	}

	public void stop() {
		gcThread = null;
	}

	public void destroy() {
		gcThread = null;
	}

	/**
	 * Returns the part of in_text after its longest common prefix with old; for example, old "abc"
	 * and in_text "abXd" give i = 2 and "Xd", and an in_text that is a prefix of old gives "".
	 */
	private String getNewText(String old, String in_text) {
		int l1 = old.length();
		int l2 = in_text.length();

		int i = 0;

		while (i < l1 && i < l2) {
			if (old.charAt(i) != in_text.charAt(i))	break;
			i += 1;
		}

		return in_text.substring(i, l2);
	}
}
