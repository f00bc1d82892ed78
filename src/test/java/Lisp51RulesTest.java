import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/*
 * The rules and error paths that the jobs rest on.
 */
public class Lisp51RulesTest {
    private Lisp51Window window;

    @Before
    public void startLisp51() {
        window = Lisp51Window.Start();
    }

    @Test
    public void argumentCountsAreChecked() {
        window.AssertError("(car '(1) '(2))", "CAR: requires exactly 1 argument: ((1) (2))");
        window.AssertError("(if)", "IF: requires either 2 or 3");
        window.AssertError("(defun lonely)", "DEFUN: not enough arguments (at least 2 required): (LONELY)");
        window.AssertError("(member 1 '(1) :test #'eq 5)", "MEMBER: too many arguments (no more than 4 allowed):");
        window.AssertError("(member 1 '(1) 2)", "MEMBER: Only :TEST is supported:");
        // A special form and a function report an improper argument list under different names.
        window.AssertError("(quote . 1)", "QUOTE: improper argument list: 1");
        window.AssertError("(car . 1)", "EVAL: argument list is not a proper list");
        // two stays defined for the next call, because Clear resets no bindings.
        window.AssertError("(defun two (a b) a) (two 1)", "EVAL/APPLY: actual argument list is too short: (1)");
        window.AssertError("(two 1 2 3)", "EVAL/APPLY: actual argument list is too long: (1 2 3)");
        window.AssertError("(defun bad-rest (&rest) 1) (bad-rest)", "EVAL/APPLY: bad &REST parameter");
    }

    @Test
    public void typeErrorsNameTheWrongArgument() {
        // Only the fragment is checked here.
        window.AssertError("(+ 1 'a)", "must be numeric: A");
        window.AssertError("(< 1 'a)", "<: All arguments must be numeric:  (1 A)");
        window.AssertError("(car 5)", "CAR: argument must be a list: 5");
        window.AssertError("(rplaca nil 1)", "RPLACA: first argument must be a cons: NIL");
        window.AssertError("(nth 2 '(a b))", "NTH: index out of bounds:  2");
        window.AssertError("(nth 'a '(a))", "NTH: first argument must be a number:  A");
        window.AssertError("(length 5)", "LENGTH: argument must be a list:  5");
        window.AssertError("(set 1 2)", "SET: first argument must evaluate to a symbol:  1");
        window.AssertError("(get 'a 1)", "GET: both arguments must be symbols:  (A 1)");
        window.AssertError("(load 5)", "LOAD: Argument must be a string: 5");
        window.AssertError("(let (x) x)", "LET: binding is not a list: X");
        window.AssertError("(set-gc-limit 'a)", "SET-GC-LIMIT: argument must be numeric A");
    }

    @Test
    public void callingWhatIsNotAFunctionIsAnError() {
        window.AssertError("(no-such-function 1)", "EVAL: no function binding:  NO-SUCH-FUNCTION");
        window.AssertError("(1 2)", "EVAL: CAR of list is not a function: (1 2)");
        window.AssertError("(funcall (symbol-function 'if) t 1)", "FUNCALL: can't funcall a special primitive");
        // apply rejects a bare symbol, so it needs #'car.
        window.AssertError("(apply 'car '((1)))", "APPLY: not a function or LAMBDA expression CAR");
        window.AssertError("(function if)", "FUNCTION: symbol must be bound to a builtin or lambda-closure: IF");
    }

    @Test
    public void readerErrors() {
        window.AssertError("(1 2", "READ: unexpected EOF in list");
        window.AssertError("( . 1)", "READ: . may not follow (");
        window.AssertError("(1 . 2 3)", "READ: . must precede the last item in the list");
        window.AssertError("\"abc", "READ: unexpected EOF in string literal");
        window.AssertError("\"\\q\"", "READ: improper escape sequence: \\q");
        window.AssertError("#x", "READ: # not followed by '");
        // 123 is the character code of {.
        window.AssertError("{", "READ: invalid character: (123){");
        window.AssertError("'", "READ: unexpected EOF after '");
        window.AssertError("|abc", "READ: EOF encountered in escape mode");
    }

    @Test
    public void anErrorLeavesNoLocalBindingBehind() {
        // The let binding of outer must be undone even though car fails inside it.
        window.AssertError("(setq outer 1) (let ((outer 2)) (car 5))", "CAR: argument must be a list: 5");
        window.AssertResults("outer", "1");
    }

    @Test
    public void interactiveModeCountsOnlyTheParensOutsideStringsAndBars() {
        // Parens inside strings and bars are not counted, and ] closes every open one, so each
        // line completes one expression.
        window.Enter("(print \"(\")");
        window.Enter("'|a(b|");
        window.Enter("(list 1 (list 2]");
        assertEquals(Arrays.asList("(", "a(b", "(1 (2))"), window.Results());
    }

    @Test
    public void interactiveModeSkipsParensInComments() {
        window.Enter("(+ 1 ; (note");
        assertEquals("", window.display.getText());
        window.Enter("2)");
        // A line holding only a comment completes nothing and evaluates nothing.
        window.Enter("; (x");
        window.Enter("(+ 1 2)");
        assertEquals(Arrays.asList("3", "3"), window.Results());
    }

    @Test
    public void doStarStepsEachVariableOnceInOrder() {
        // do* steps i first, and acc sees the new i: (1), (2 1), (3 2 1). A variable without a
        // step form keeps its value.
        window.AssertResults(
            "(do* ((i 0 (+ i 1)) (acc nil (cons i acc))) ((= i 3) acc))"
          + "(do* ((i 0 (+ i 1)) (k 'done)) ((= i 2) k))",
            "(3 2 1)", "DONE");
    }

    @Test
    public void eachModeIgnoresTheOthersKey() {
        // The box starts ticked, in interactive mode, so Evaluate does nothing. After unticking,
        // Enter does nothing. Evaluate then reads the whole listener, the earlier (+ 1 2)
        // included.
        window.listener.setText("(+ 1 2)");
        window.Click(window.evaluate);
        assertEquals("", window.display.getText());
        window.ClickInteractiveMode();
        window.Enter(" ");
        assertEquals("", window.display.getText());
        window.Click(window.evaluate);
        assertEquals(Arrays.asList("3"), window.Results());
    }

    @Test
    public void collectionKeepsWhatIsStillReachable() {
        // A limit of 10 forces collections while 200 lists are built. The array slot, the property
        // and the closure's environment must keep their lists. n is bound to (5), so the pair (N .
        // (5)) prints as (N 5).
        window.AssertResults(
            "(set-gc-limit 10) (setq kept-array (make-array '(2))) (aref-set kept-array (list 1 2) 0)"
          + "(put 'kept-symbol 'p (list 3 4)) (setq kept-fn (let ((n (list 5))) #'(lambda () n)))"
          + "(gc) (length (do ((i 0 (+ i 1)) (acc nil (cons (list i) acc))) ((= i 200) acc)))"
          + "(aref kept-array 0) (get 'kept-symbol 'p) (funcall kept-fn) (set-gc-limit 1000)",
            "10", "#1(NIL NIL)", "(1 2)", "(3 4)", "(LAMBDA-CLOSURE ((N 5)) NIL N)",
            "NIL", "200", "(1 2)", "(3 4)", "(5)", "1000");
    }
}
