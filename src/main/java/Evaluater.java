public class Evaluater extends Lisp51ToolKit {
    /* Apply a builtin, LAMBDA expression or closure to an already
     * evaluated argument list.
     */
    public LispObject Apply(LispObject fn, LispObject args)
            throws LispException {

        if (DebugMode())
            DebugPrint("Applying " + fn + " to " + args + " in environment " + environment);

        Preserve(fn);
        Preserve(args);
        Preserve(environment);

        if (Builtinp(fn)) {
            if (CvtToBuiltin(fn).GetSpecial())
                throw new LispException("Apply: can't apply a special primitive "
                        + CvtToBuiltin(fn).GetName());

            /* Builtins run in an empty environment */
            environment = NIL;
            LispObject result = CvtToBuiltin(fn).Call(args);
            environment = Release();
            if (DebugMode())
                DebugPrint("Apply done, set environment back to " + environment);
            Release();
            Release();
            return result;
        }

        if (Consp(fn) && Consp(Cdr(fn)) && Listp(Cadr(fn)) && Consp(Cddr(fn))) {
            /* A bare LAMBDA becomes a closure over the empty environment */
            if (Car(fn) == LAMBDA)
                fn = MakeCons(LAMBDA_CLOSURE, MakeCons(NIL, Cdr(fn)));

            if (Consp(fn) && Car(fn) == LAMBDA_CLOSURE && Consp(Cdr(fn)) && Listp(Cadr(fn))
                    && Consp(Cddr(fn)) && Listp(Caddr(fn))) {
                Preserve(fn);
                environment = Cadr(fn);
                BindArgs(Caddr(fn), args);
                LispObject result = Progn(Cdddr(fn));
                Release();
                environment = Release();
                if (DebugMode())
                    DebugPrint("Apply done, set environment back to " + environment);
                Release();
                Release();
                return result;
            }
            throw new LispException("APPLY: not a function " + fn);
        }
        throw new LispException("APPLY: not a function or LAMBDA expression " + fn);
    }

    public void BindArgs(LispObject formals, LispObject actuals)
            throws LispException {

        LispObject act = actuals, lptf = formals;

	/* Run through formals, binding the current formal with the current
	 * actual as we go. If we encounter a &REST, bind the current formal
	 * with whatever remains in actuals.
	 */
        while (Consp(lptf)) {
            if (Car(lptf) == REST) {

			/* formals        = (&REST|formal) */
                if (!Consp(Cdr(lptf)) || !Symbolp(Cadr(lptf)) || Cddr(lptf) != NIL)
                    throw new LispException("EVAL/APPLY: bad &REST parameter: "
                            + formals);
                else {
				/* Bind variable following &REST with whatever is left
				 * in the actual argument list
				 */

                    environment = MakeCons(MakeCons(Cadr(lptf), act), environment);
                    return;
                }

                /* Bind the current formal symbol with the current actual list
                 * element, ensuring that both exist and both are either
                 * dotted or nil terminated.
                 */
            } else if (!Symbolp(Car(lptf)))
                throw new LispException("EVAL/APPLY: non-symbol in formal parameter list: "
                        + formals);
            else if (act == NIL)
                throw new LispException("EVAL/APPLY: actual argument list is too short: "
                        + actuals);
            else if (!Consp(act))
                throw new LispException("EVAL/APPLY: actual argument list is dotted: "
                        + actuals);
            else {
                environment = MakeCons(MakeCons(Car(lptf), Car(act)), environment);
                lptf = Cdr(lptf);
                act = Cdr(act);
            }
        }

	/* Make sure we got to the end of both formals and actuals at the same
	 * time. Otherwise, there were a different number of each.
	 */
        if (act != NIL) throw new LispException("EVAL/APPLY: actual argument list is too long: "
                + actuals);
        else if (lptf != NIL)
            throw new LispException("EVAL/APPLY: formal argument list is dotted: ",
                    formals);
    }

    public LispObject BindingReference(Symbol sptr)
            throws LispException {

	/* Find pair containing symbol in environment */
        LispObject bptr;
        for (bptr = environment;
             Consp(bptr);
             bptr = Cdr(bptr))
            if (sptr == Caar(bptr)) return Car(bptr);

	/*
	 * If we get here, we got through the environment without finding a
	 * binding. The best we can do is return the symbol itself.
	 */
        return sptr;
    }

    /*
     * This method assumes that the first arg of lisp is the head of a list
     * o' args. Each element of the list is an expression to be evaluated.
     * The result of each evaluation is consed on to the list of evaluated
     * args.
     */
    public LispObject EvalArgs(LispObject lisp) throws LispException {

        LispObject aptr = lisp, eval = NIL, eptr = NIL;

        while (Consp(aptr)) {
            if (eval == NIL) {
                eval = eptr = MakeCons(EvalSexpr(Car(aptr)), NIL);
                Preserve(eval);
            } else {
                CvtToCons(eptr).SetCdr(MakeCons(EvalSexpr(Car(aptr)), NIL));
                eptr = Cdr(eptr);
            }
            aptr = Cdr(aptr);
        }

	/* Evaluated args list is not NIL terminated? */
        if (aptr != NIL)
            throw new LispException("EVAL: argument list is not a proper list");

	/*
	 * Pop eval off the stack if there is anything to pop. (There may have
	 * been no args, in which case nothing was preserved.)
	 */
        if (eval != NIL) Release();
        return eval;
    }

    /* Evaluate a LISP expression. This expression may be of any type
     * allowed to the variable EXPRESSION (as returned from the READ
     * procedure).
     */
    public LispObject EvalSexpr(LispObject locexp)
            throws LispException {

        if (DebugMode())
            DebugPrint("Evaluating " + locexp + " in environment " + environment);

        if (Symbolp(locexp)) {
            LispObject binding = BindingReference(CvtToSymbol(locexp));
            if (binding == locexp) {
                if (CvtToSymbol(locexp).GetValue() != null)
                    return CvtToSymbol(locexp).GetValue();
                else
                    throw new LispException("EVAL: no value binding " + locexp);
            } else return (Cdr(binding));
        }

        if (!Consp(locexp)) /* Atom other than symbol;evaluates to itself */
            return locexp;

        /* Check for CAR that does not point to a symbol */
        if (Consp(Car(locexp)))   /* An expr */
        {

		/* Compute the lambda, checking for syntax */
            LispObject lambda = Car(locexp);
            if (Car(lambda) != LAMBDA)
                throw new LispException("EVAL: CAR of list is not a function: "
                        + locexp);
            else if (!Consp(Cdr(lambda)) || !Listp(Cadr(lambda)))
                throw new LispException("EVAL: malformed LAMBDA: "
                        + lambda);


            /* Do the work */
            lambda = MakeCons(LAMBDA_CLOSURE, MakeCons(environment, Cdr(lambda)));
            Preserve(lambda);
            LispObject rval = Apply(lambda, EvalArgs(Cdr(locexp)));
            Release();

            return rval;
        }

        if (!Symbolp(Car(locexp)))
            throw new LispException("EVAL: CAR of list is not a function: "
                    + locexp);

        LispObject fn = CvtToSymbol(Car(locexp)).GetFunction();
        /* Make sure symbol has a functional binding */
        if (fn == null)
            throw new LispException("EVAL: no function binding: ", Car(locexp));
        Preserve(fn);

        if (Builtinp(fn)) {
            if (CvtToBuiltin(fn).GetSpecial()) {    /* A special function */
                Preserve(Cdr(locexp));
                LispObject result = CvtToBuiltin(fn).Call(Cdr(locexp));
                Release();
                Release();
                return result;
		    } else {
/* An expression punting to primitive */
                LispObject val = Apply(fn, EvalArgs(Cdr(locexp)));
                Release();
                return val;
            }
        } else if (Consp(fn) && Car(fn) == MACRO) {
            LispObject val = MacroExpand1(locexp);
            Release();
            Preserve(val);
            val = EvalSexpr(val);
            Release();
            return val;
        } else if (Consp(fn) && Car(fn) == LAMBDA_CLOSURE) {
            LispObject rval = Apply(fn, EvalArgs(Cdr(locexp)));
            Release();
            return rval;
        }
        throw new LispException("EVAL: invalid function binding: ", Car(locexp));
    }

    /* Evaluate each expression of a body in turn */
    public LispObject Progn(LispObject body) throws LispException {
        LispObject result = NIL;

        while (Consp(body))    /* Until there are no more expressions */
        {
		/* Evaluate it */
            result = EvalSexpr(Car(body));

		/* Set the expression to its sort-of successor */
            body = Cdr(body);
        }

	/* A body that is not a proper list is an error */
        if (body != NIL)
            throw new LispException("PROGN: argument list is not a proper list: ",
                    body);

	/* Return the result of the last evaluation */
        return result;
    }

    /* This procedure expands the given expression if it is a macro call.
     */
    public LispObject MacroExpand1(LispObject expr) throws LispException {
        LispObject fptr;

        if (Consp(expr) && Symbolp(Car(expr))
                && null != (fptr = CvtToSymbol(Car(expr)).GetFunction())
                && Consp(fptr) && Car(fptr) == MACRO) {
            Preserve(fptr);
            Preserve(environment);
            environment = NIL;

            BindArgs(Cadr(fptr), Cdr(expr));
            LispObject result = Progn(Cddr(fptr));
            environment = Release();
            Release();
            return result;
        }

        return expr;
    }
}
