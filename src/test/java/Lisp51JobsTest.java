/*
 * Checks the Lisp51 interpreter from end to end, one test per job, through a Lisp51Window that
 * drives the real components. The @Before method builds a fresh application-mode window for each
 * test. Tests then feed Lisp text either line by line with Enter or all at once with Batch. They
 * read results from the "==> " lines of the display pane and messages from the errors pane.
 * AssertResults and AssertError clear the panes first, but bindings made earlier in the same test
 * stay, as the arrays test relies on for grid.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/*
 * One test a job, each through the window as Lisp51 sets itself up.
 */
public class Lisp51JobsTest {
    /**
     * Gives each test its own directory, deleted afterwards, for the code base and for files
     * passed to load.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Lisp51Window window;

    @Before
    public void startLisp51() {
        window = Lisp51Window.Start();
    }

    @Test
    public void startLoadsInitLispAndLeavesErrorsEmpty() {
        // The relative name resolves against the working directory; the empty panes show that
        // startup printed nothing and reported no error.
        assertTrue(new File("init.lisp").isFile());
        assertEquals("", window.errors.getText());
        assertEquals("", window.display.getText());
    }

    @Test
    public void appletModeLoadsFromTheCodeBase() throws Exception {
        File codeBase = folder.newFolder("codebase");
        Files.write(new File(codeBase, "init.lisp").toPath(), "(setq applet-init \"from code base\")\n".getBytes());
        Files.write(new File(codeBase, "second.lisp").toPath(), "(defun second-fn () 'second-loaded)\n".getBytes());
        // For an existing directory, File.toURI ends the URL with a slash, so init.lisp and
        // second.lisp resolve inside codebase.
        final URL url = codeBase.toURI().toURL();
        Lisp51 applet = new Lisp51();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return url; }
            public URL getCodeBase() { return url; }
            public String getParameter(String name) { return null; }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        // init must run before the window is built, because the Lisp51Window constructor finds the
        // text areas, buttons and checkbox among the applet's components.
        applet.init();
        Lisp51Window host = new Lisp51Window(applet);
        // applet-init is only bound if init.lisp came from the code base; load answers T, after
        // which second-fn is defined.
        host.AssertResults("applet-init (load \"second.lisp\") (second-fn)", "from code base", "T", "SECOND-LOADED");
    }

    @Test
    public void interactiveModeEvaluatesOnTheEnterThatCompletesAnExpression() {
        // The parentheses are still open, so Enter does not evaluate yet and the display stays
        // empty.
        window.Enter("(defun square (x)");
        assertEquals("", window.display.getText());
        window.Enter("  (* x x))");
        window.Enter("(square 7)");
        assertEquals(Arrays.asList("SQUARE", "49"), window.Results());
        // The result line is a whole line of its own, set off by newlines on both sides.
        assertTrue(window.display.getText().contains("\n==> 49\n"));
        assertEquals("", window.errors.getText());
    }

    @Test
    public void batchModeEvaluatesEachExpressionInOrder() {
        // A string result is shown without its quotes.
        window.Batch("(+ 1 2)\n(list 'a 'b)\n\"text\"");
        assertEquals(Arrays.asList("3", "(A B)", "text"), window.Results());
    }

    @Test
    public void clearEmptiesTheThreePanes() {
        window.Enter("(+ 1 2)");
        // Leaves an error behind, so the clear below empties all three panes, not just two.
        window.Enter("unbound-at-clear");
        window.Click(window.clear);
        assertEquals("", window.listener.getText());
        assertEquals("", window.display.getText());
        assertEquals("", window.errors.getText());
        window.Enter("(+ 2 2)");
        // Only the result after the clear is counted, so the earlier 3 must be gone from the
        // display.
        assertEquals(Arrays.asList("4"), window.Results());
    }

    @Test
    public void errorsGoToTheErrorsPaneAndTheNextExpressionStillEvaluates() {
        // Covers three kinds of failure: evaluation, argument count and reading.
        window.Enter("unbound-variable");
        assertTrue(window.errors.getText().contains("EVAL: no value binding UNBOUND-VARIABLE"));
        window.Enter("(car '(1) '(2))");
        assertTrue(window.errors.getText().contains("CAR: requires exactly 1 argument: ((1) (2))"));
        window.Enter(")");
        assertTrue(window.errors.getText().contains("READ: unexpected )"));
        window.Enter("(+ 1 1)");
        assertEquals(Arrays.asList("2"), window.Results());
    }

    @Test
    public void loadEvaluatesAFileAndReportsBadNames() throws Exception {
        File defs = folder.newFile("defs.lisp");
        Files.write(defs.toPath(), "; loaded by a test\n(defun triple (x)\n  (* 3 x))\n".getBytes());
        window.AssertResults("(load \"" + defs.getPath() + "\") (triple 4)", "T", "12");
        window.AssertError("(load \"defs.txt\")", "LOAD: specified URL is not a .lisp file");
        // The message ends with the reason the file system gives for the failed open.
        window.AssertError("(load \"no-such-file.lisp\")", "LOAD: no-such-file.lisp (No such file or directory)");
    }

    @Test
    public void definitionsAndBinding() {
        // let binds in parallel, so def-y takes the outer def-x, 10; let* binds in order, so it
        // takes 1. A closure prints with its captured bindings ((N . 5)). symbol-plist-set
        // replaces the whole list, so COLOR is no longer found after it.
        window.AssertResults(
            "(defun rest-of (a &rest r) (list a r)) (rest-of 1 2 3) (rest-of 1)"
          + "(setq def-x 10) (let ((def-x 1) (def-y def-x)) def-y) (let* ((def-x 1) (def-y def-x)) def-y)"
          + "(set 'def-z 20) (+ def-x def-z)"
          + "(setq adder (let ((n 5)) #'(lambda (k) (+ n k)))) (funcall adder 3)"
          + "(put 'apple 'color 'red) (get 'apple 'color) (get 'apple 'size) (symbol-plist 'apple)"
          + "(symbol-plist-set 'apple '((size big))) (get 'apple 'size)"
          + "(symbol-function-set 'also-rest (symbol-function 'rest-of)) (also-rest 9)"
          + "(symbol-function 'car) (boundp 'def-x) (boundp 'never-bound)",
            "REST-OF", "(1 (2 3))", "(1 NIL)",
            "10", "10", "1",
            "20", "30",
            "(LAMBDA-CLOSURE ((N . 5)) (K) (+ N K))", "8",
            "RED", "RED", "NIL", "((COLOR RED))",
            "((SIZE BIG))", "BIG",
            "(LAMBDA-CLOSURE NIL (A &REST R) (LIST A R))", "(9 NIL)",
            "#<System-Function CAR>", "T", "NIL");
        // The message really has two spaces before the name.
        window.AssertError("(symbol-function 'never-defined)", "SYMBOL-FUNCTION: no function binding:  NEVER-DEFINED");
    }

    @Test
    public void control() {
        // cond returns the last form of the first true clause, C. The do loop conses 0, 1 and 2
        // before i reaches 3, giving (2 1 0). mapcar stops at the shorter list, so 3 is dropped.
        window.AssertResults(
            "(if nil 1 2) (if t 1) (if nil 1)"
          + "(cond ((= 1 2) 'a) ((= 1 1) 'b 'c)) (cond (nil 1))"
          + "(and 1 2) (and 1 nil 3) (or nil 3) (or nil nil) (progn 1 2 3)"
          + "(do ((i 0 (+ i 1)) (acc nil (cons i acc))) ((= i 3) acc))"
          + "(eval '(+ 1 2)) (funcall #'cons 1 2) (apply #'+ '(1 2 3)) ((lambda (x) (* x 2)) 4)"
          + "(mapcar #'+ '(1 2 3) '(10 20 30)) (mapcar #'list '(1 2 3) '(a b))",
            "2", "1", "NIL",
            "C", "NIL",
            "2", "NIL", "3", "NIL", "3",
            "(2 1 0)",
            "3", "(1 . 2)", "6", "8",
            "(11 22 33)", "((1 A) (2 B))");
    }

    @Test
    public void macrosAndQuoting() {
        // swap-args expands to (- 10 1), which is 9. macroexpand-1 returns a non-macro form
        // unchanged. Splicing with ,@ leaves spliced itself as (1 2).
        window.AssertResults(
            "(defmacro swap-args (f a b) `(,f ,b ,a)) (swap-args - 1 10)"
          + "(defmacro my-list (&rest xs) `(list 0 ,@xs)) (my-list 1 2 3)"
          + "(macroexpand-1 '(swap-args - 1 10)) (macroexpand-1 '(car x))"
          + "(setq spliced (list 1 2)) `(,@spliced 3) spliced",
            "SWAP-ARGS", "9", "MY-LIST", "(0 1 2 3)", "(- 10 1)", "(CAR X)",
            "(1 2)", "(1 2 3)", "(1 2)");
        window.AssertError(",1", "COMMA: no enclosing BACKQUOTE found");
    }

    @Test
    public void lists() {
        // rplaca and rplacd return the new car and the new cdr, which leaves cells as (9 8).
        // nth-set at index 1 gives (1 X 3 4); nth-cdr-set at 2 swaps the tail, giving (1 X Z).
        // Without :test, member does not find the fresh list (b).
        window.AssertResults(
            "(cons 1 2) (car '(1 2)) (cdr '(1 2)) (car nil)"
          + "(setq cells (list 1 2 3)) (rplaca cells 9) (rplacd cells '(8)) cells"
          + "(append '(1 2) '(3) '(4 5)) (copy-list '(1 2 . 3)) (length '(1 2 3)) (nth 1 '(a b c))"
          + "(setq m (list 1 2 3 4)) (nth-set 1 m 'x) m (nth-cdr 2 m) (nth-cdr-set 2 m '(z)) m"
          + "(member 2 '(1 2 3)) (member '(b) '((a) (b) (c))) (member '(b) '((a) (b) (c)) :test #'equal)",
            "(1 . 2)", "1", "(2)", "NIL",
            "(1 2 3)", "9", "(8)", "(9 8)",
            "(1 2 3 4 5)", "(1 2 . 3)", "3", "B",
            "(1 2 3 4)", "X", "(1 X 3 4)", "(3 4)", "(Z)", "(1 X Z)",
            "(2 3)", "NIL", "((B) (C))");
    }

    @Test
    public void arithmeticAndComparison() {
        // truncate rounds toward zero, so -7/2 gives -3. rem takes the sign of the dividend, so it
        // gives -1. /= needs every pair to differ, so (/= 1 2 1) is NIL.
        window.AssertResults(
            "(+ 1 2 3) (+) (- 10 3 2) (- 5) (* 2 3 4) (truncate 7 2) (truncate -7 2) (rem 7 2) (rem -7 2) (abs -5)"
          + "(= 2 2 2) (= 2 2 3) (/= 1 2 3) (/= 1 2 1) (< 1 2) (> 1 2)",
            "6", "0", "5", "-5", "24", "3", "-3", "1", "-1", "5",
            "T", "NIL", "T", "NIL", "T", "NIL");
        window.AssertError("(truncate 1 0)", "TRUNCATE: division by zero: 0");
        window.AssertError("(rem 1 0)", "REM: division by zero: 0");
    }

    @Test
    public void predicatesAndEquality() {
        // (eq 3 3) is NIL while eql is T. builtinp needs the function object, not the symbol that
        // names it.
        window.AssertResults(
            "(eq 'a 'a) (eq 3 3) (eql 3 3) (eql 'a 'b) (equal '(1 (2)) '(1 (2))) (equal '(1) '(2))"
          + "(atom 'a) (atom '(1)) (consp '(1)) (consp nil) (fixnump 1) (fixnump 'a)"
          + "(symbolp 'a) (symbolp 1) (builtinp (symbol-function 'car)) (builtinp 'car)"
          + "(stringp \"s\") (stringp 's) (arrayp (make-array '(2))) (arrayp '(2))",
            "T", "NIL", "T", "NIL", "T", "NIL",
            "T", "NIL", "T", "NIL", "T", "NIL",
            "T", "NIL", "T", "NIL",
            "T", "NIL", "T", "NIL");
    }

    @Test
    public void arrays() {
        // aref-set takes the value before the indices and returns it. Printing shows the rank
        // after #.
        window.AssertResults(
            "(setq grid (make-array '(2 3))) (aref-set grid 5 1 2) (aref grid 1 2) (aref grid 0 2)"
          + "(array-dimensions grid) grid",
            "#2((NIL NIL NIL) (NIL NIL NIL))", "5", "5", "NIL", "(2 3)", "#2((NIL NIL NIL) (NIL NIL 5))");
        // make-array reports a bad dimension list under the AREF name.
        window.AssertError("(make-array '(a))", "AREF: Array reference must be a list of non-negative integers (A)");
        window.AssertError("(aref grid 1 -1)", "AREF: Array reference must be a list of non-negative integers (1 -1)");
    }

    @Test
    public void printWritesToResultsAndErrorToErrors() {
        window.Batch("(print \"hello\") (error \"bad \" 'thing)");
        // Output from print comes before the result line of the same form.
        assertTrue(window.display.getText().startsWith("hello\n==> hello\n"));
        assertEquals(Arrays.asList("hello", "NIL"), window.Results());
        // error joins its arguments with no space added, so "bad " and THING become "bad THING".
        assertEquals("bad THING\n", window.errors.getText());
    }

    @Test
    public void memoryIsCollectedWhileAComputationRuns() {
        // A limit of 100 makes collection run while the 3000 cells are built. Because the list is
        // consed in reverse, nth 0 is 2999 and nth 2999 is 0. The length of 3000 after gc shows
        // the bound list survived. The last call puts the limit back to 1000.
        window.Batch("(set-gc-limit 100)"
                   + "(length (setq big (do ((i 0 (+ i 1)) (acc nil (cons i acc))) ((= i 3000) acc))))"
                   + "(nth 0 big) (nth 2999 big) (gc) (length big) (set-gc-limit 1000)");
        assertEquals("", window.errors.getText());
        assertEquals(Arrays.asList("100", "3000", "2999", "0", "NIL", "3000", "1000"), window.Results());
        // (?s) lets .* match across lines, so the GC report can sit anywhere in the display.
        assertTrue(window.display.getText().matches("(?s).*\nGC'd \\d+ objects\n.*"));
    }

    @Test
    public void reader() {
        // Bars keep case, while abc is read upper-cased and is eq to |ABC|. The ] closes every
        // open parenthesis, giving (1 (2 (3))). (a . (b c)) reads as (A B C).
        window.AssertResults(
            "; a comment line\n(+ 1 2) ; a comment after an expression\n"
          + "'|Mixed Case| (eq '|ABC| 'abc) '(1 (2 (3] '(a . b) '(a . (b c))"
          + "'x #'car `(1 ,(+ 1 1) ,@(list 3 4)) (symbolp '&rest)",
            "3", "Mixed Case", "T", "(1 (2 (3)))", "(A . B)", "(A B C)",
            "X", "#<System-Function CAR>", "(1 2 3 4)", "T");
        // Results splits on newlines, so only the first line of the printed string is seen; the
        // next line checks the full text.
        window.AssertResults("\"say \\\"hi\\\"\\nthere\"", "say \"hi\"");
        assertTrue(window.display.getText().contains("==> say \"hi\"\nthere"));
    }
}
