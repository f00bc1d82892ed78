/*
 * Defines the built-in functions of a small Lisp interpreter and, in the constructor, registers
 * each one as the function binding of an interned symbol. Each primitive is an anonymous Callable
 * that receives its arguments as a Lisp list. Primitives registered as special receive their
 * argument forms unevaluated and call the Evaluater themselves; the others work on values they are
 * handed directly. Shared helpers check argument lists (CheckArgs, CheckList, CheckMapArgs) and do
 * list work (Length, Nth, CopyList, Reverse and others). Binding forms such as LET and DO replace
 * the inherited environment field with an extended chain and put the saved one back afterwards,
 * while output goes to two AWT text areas and file loading to a Loader, all supplied through
 * setters after construction.
 */
import java.awt.TextArea;

public class Primitive extends Lisp51ToolKit
{
  /**
   * Special primitives use this to evaluate forms, and FUNCALL, APPLY, MAPCAR and MEMBER use it to
   * call functions; the constructor sets it once.
   */
  Evaluater  evaluater;
  /**
   * LOAD calls this, so SetLoader must run before any LOAD form is evaluated.
   */
  Loader     loader;
  /**
   * PRINT and GC append their output here, so SetDisplay must run before either primitive is used.
   */
  TextArea   display;
  /**
   * ERROR appends one line per call here; it is set through SetErrors.
   */
  TextArea   errors;

  public void SetDisplay  ( TextArea d ) { display  = d; }
  public void SetErrors   ( TextArea e ) { errors   = e; }
  public void SetLoader   ( Loader  l ) { loader  = l; }


  /********************************* UTILITY FUNCTIONS ********************************/
  public int CheckArgs
    ( LispObject argList, 
      String     callerName, 
      int        minArgs, 
      int        maxArgs )
    throws LispException
    {
      // Counts the elements of argList and raises a LispException naming callerName when the list
      // is improper or the count is out of range; a maxArgs of -1 means no upper bound. The count
      // is returned so callers such as IF and MEMBER can branch on it; for example, the list (T 1
      // 2) checked with min 2 and max 3 returns 3. Anything that is neither a cons nor NIL is
      // rejected here, before counting starts.
      if (!Consp(argList) && argList != NIL)
        throw new LispException(callerName + ": improper argument list:", argList);
      LispObject args = argList;
      int        n    = 0;
      while (Consp(args))
        {
          n++;
          args = Cdr(args);
        }
      // After the walk, args holds the final cdr, so any value other than NIL means the list ended
      // in a dotted pair such as (1 . 2).
      if (args != NIL)
        throw new LispException(callerName + ": dotted pair in" + "argument list:", argList);
      // When min equals max the count must match exactly, as with CONS (2, 2); the minArgs==1 test
      // only chooses between the singular and plural word in the message.
      if ((minArgs == maxArgs) & (n != maxArgs))
        throw new LispException
                    (  callerName   + ": requires exactly "
                     + minArgs      + " argument"
                     + (minArgs==1 ? ":" : "s:")
                     , argList
                    );
      else if (  (minArgs + 1 == maxArgs) 
              && (n < minArgs || n > maxArgs)
              )
        throw new LispException
                    (  callerName       + ": requires either "
                     + minArgs          + " or "
                     + maxArgs          + "arguments:"
                     , argList
                    );
      // The remaining checks cover open ranges; ERROR, for example, uses (1, -1), so an empty
      // argument list fails here.
      if (n < minArgs)
        throw new LispException
                    (  callerName         + ": not enough arguments "
                     + "(at least " + minArgs + " required):"
                     , argList
                    );
      // A maxArgs of -1 switches this check off, which is why DEFUN (2, -1) accepts any number of
      // body forms.
      if (n > maxArgs && maxArgs != -1)
        throw new LispException
                    (  callerName          + ": too many arguments "
                     + "(no more than "  + maxArgs + " allowed):"
                     , argList
                    );
      return n;
    }


/***********************************************************************************/
  public int CheckList
    ( LispObject list, String callerName )
    throws LispException
    {
      // Returns the length of a proper list and rejects any atom other than NIL, as well as any
      // list whose last cdr is not NIL. NIL gives 0. DEFUN and DEFMACRO use this on their
      // parameter lists.
      int        n = 0;
      LispObject ls;

      if (list == NIL || Consp(list))
        {
          for (ls = list; Consp(ls); ls = Cdr(ls))
            n++;
          // The for loop leaves ls at the final cdr, so a non-NIL value here marks a dotted list.
          if (ls != NIL)
            throw new LispException
                        (  callerName + ": dotted pair in " + "argument:"
                         , list
                        );
        }
      else throw new LispException(callerName + ": argument is not a list:", list);
      return n;
    }


  /***********************************************************************************/
  public int CheckMapArgs
    (  LispObject        argList, 
       String            callerName, 
       LispObjectWrapper test, 
       LispObjectWrapper function,
       LispObjectWrapper lists )
    throws LispException
    {
      // Checks a mapping call of the form (function list... [:TEST fn]) and hands its parts back
      // through the three wrappers, because Java returns only one value. function receives the
      // first element, lists receives the list arguments in call order, and test receives either
      // the :TEST function or the EQL builtin. The return value is the number of list arguments.
      // For (F A B :TEST G), n is 5, becomes 4 once the function is dropped, and becomes 2 once
      // :TEST and G are dropped.
      LispObject args = argList;
      int        n    = 0;

      // first make sure it's a list and count # args
      if (Consp(args) || args == NIL)
        {
          while (Consp(args))
            {
              n++;
              args = Cdr(args);
            }
        }
      else throw new LispException
                     (  callerName + ": argument is not a list:", argList);
      // Removes the function from the count, so n now counts only the elements that follow it.
      n--;
      if (args != NIL)
        throw new LispException
                    (  callerName   + ": dotted pair in argument"
                     + " list:", argList
                    );
      // check min # args
      if (n < 1)
        throw new LispException
                    (  callerName + ": requires at least two args"
                     + " (plus optional keywords):", argList
                    );

      /* OK, now process the args; while doing this, collect
         up a list of all lists which are to be mapped over ... */
      args = argList;
      function.object = Car(args);
      args               = Cdr(args);
      lists.object    = NIL;
      // lists.object is built by prepending and is preserved while later MakeCons calls run.
      Preserve(lists.object);
      // The loop stops while two elements remain, because those two may be the :TEST keyword and
      // its function; they are examined after the loop. For (A B :TEST G) the loop takes A and B.
      while (Cddr(args) != NIL) // this terminates list at :test stuff
        {
          if (Listp(Car(args)))
            {
              lists.object = MakeCons(Car(args), lists.object);
              // Release followed by Preserve swaps the preserved entry for the new, longer head of
              // the list.
              Release();
              Preserve(lists.object);
            }
          else throw new LispException
                         (  callerName              + ": arguments should be"
                          + " lists", args
                         );
          args = Cdr(args);
        }
      Release();
      // set the equality operator
      test.object = MakeSymbol("EQL").GetFunction();
      // A trailing :TEST pair is kept out of the list count, and its second element becomes the
      // test.
      if (Car(args) == TEST)
        {
          n -= 2;
          test.object = Cadr(args);
        }
      else
        {
          Preserve(lists.object);
          // No :TEST pair was found, so the last two elements are ordinary lists and are collected
          // too; for (F A B) the first loop never runs, and A and B are both collected here.
          while (args != NIL)  // don't need the last cdr anymore...
            {
              if (Listp(Car(args)))
                {
                  lists.object = MakeCons(Car(args), lists.object);
                  Release();
                  Preserve(lists.object);
                }
              else throw new LispException
                             (  callerName          + ": arguments should be" + " lists"
                              , args
                             );
              args = Cdr(args);
            }
          Release();
        }
      // Prepending built the lists in reverse order, so reversing restores call order and MAPCAR
      // passes elements in argument order.
      lists.object = Reverse(lists.object);
      return n;
    }


   /*********************************************************************************/
   private void AddPrimitive ( String name, Callable cl, boolean special )
     {
       // Interns the name with MakeSymbol and sets its function slot to a new builtin; special
       // tells the builtin whether its arguments arrive unevaluated. Registering a name a second
       // time replaces the earlier function. The Preserve here has no matching Release in this
       // method.
       Symbol symbol = MakeSymbol(name);
       Preserve(symbol);
       symbol.SetFunction(MakeBuiltin(name, cl, special));
     }


   /*********************************************************************************/
   private void AddPrimitive ( String name, Callable cl )
     {
       // Shorthand for registering an ordinary primitive, one that is not special.
       AddPrimitive(name, cl, false);
     }



/**************************************************************************************/
   public Primitive ( Evaluater ev )
     {
       // Stores the evaluator, then registers every primitive in turn. Names used inside
       // primitives, such as SETQ in DO* and EQL in MEMBER, are looked up only when those
       // primitives run, so the order of registration does not affect them.
       evaluater = ev;

/*****************************************************************************************/
       AddPrimitive
         ( "LOAD",
            new Callable ()
              {
                // The argument must be a Lisp string; its toString is passed to the loader, and
                // the loader's result becomes the value of LOAD.
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    CheckArgs(argList, "LOAD", 1, 1);
                    if (!LispStringp(Car(argList)))
                      throw new LispException
                                  ("LOAD: Argument must be a string:", Car(argList));

                    return loader.Load(Car(argList).toString());

                  }
              }
         );


/*****************************************************************************************/
       AddPrimitive
         ( "PRINT",
            new Callable ()
              {
                // Appends the printed form without adding a newline and returns the argument
                // itself, so a PRINT can wrap an expression inside a larger one without changing
                // its value.
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    CheckArgs(argList, "PRINT", 1, 1);
                    String rep = Car(argList).toString();
                    display.append(rep);
                    return Car(argList);
                  }
              }
         );


/*****************************************************************************************/
       AddPrimitive
         ( "ERROR",
            new Callable ()
              {
                // Joins the printed forms of all arguments with no separator and writes the result
                // plus a newline to the errors area. It returns NIL instead of raising, so
                // evaluation carries on after an ERROR.
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    CheckArgs(argList, "ERROR", 1, -1);
                    int    len    = Length(argList);
                    String result = "";

                    for (int i = 0; i < len; i++)
                      result += (Nth(i, argList)).toString();
                    errors.append(result + "\n");
                    return NIL;
                  }
              }
         );


/*****************************************************************************************/
       AddPrimitive
         ( "GC",
            new Callable ()
              {
                // Runs a collection through the toolkit's GC and reports the count it returns on
                // the display.
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    CheckArgs(argList, "GC", 0, 0);
                    long gc = GC();
                    display.append("GC'd " + gc + " objects\n");
                    return NIL;
                  }
              }
         );


/*****************************************************************************************/
       AddPrimitive
         ( "SET-GC-LIMIT",
            new Callable ()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    CheckArgs(argList, "SET-GC-LIMIT", 1, 1);
                    if (!Fixnump(Car(argList)))
                      throw new LispException
                                  (  "SET-GC-LIMIT: argument must be numeric", Car(argList)
                                  );
                    // The fixnum's long value is narrowed to int before it is passed on; the
                    // original argument object is what gets returned.
                    int limitValue = (int)CvtToFixnum(Car(argList)).GetValue();
                    SetGCLimit(limitValue);
                    return Car(argList);
                  }
              }
         );


/*****************************************************************************************/
       AddPrimitive
         ( "QUOTE",
            new Callable ()
              {
                // QUOTE is special, so its argument is the form itself, unevaluated. CopyList
                // copies the top-level conses, so a destructive call such as RPLACA on the result
                // changes the copy and not the quoted form in the program. Nested sublists are
                // still shared.
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    CheckArgs(argList, "QUOTE", 1, 1);
                    return CopyList(Car(argList));
                  }
              },
            true
         );


/*****************************************************************************************/
      AddPrimitive
        ( "BACKQUOTE",
           new Callable ()
             {
               // Builds a new structure from a template. A (COMMA x) element is replaced by the
               // value of x, and a (COMMA-AT x) element splices in the elements of x's value. Any
               // other sublist is processed recursively by evaluating (BACKQUOTE sublist), and
               // plain atoms are kept. result is the head and temp the last cons of the list under
               // construction. Example: with B bound to 1 and C bound to (2 3), the template (A
               // (COMMA B) (COMMA-AT C)) yields (A 1 2 3).
               public LispObject Call ( LispObject argList )
                 throws LispException
                 {
                   CheckArgs(argList, "BACKQUOTE", 1, 1);
                   LispObject obj = Car(argList);
                   LispObject result = NIL;
                   LispObject temp = NIL;
                   // An atom template, NIL included, is returned unchanged by the final else.
                   if (Consp(obj))
                     {
                       // A template that is itself (COMMA x) simply evaluates x and returns its
                       // value.
                       if (Car(obj) == COMMA)
                         {
                           CheckArgs(Cdr(obj), "COMMA", 1, 1);
                           return evaluater.EvalSexpr(Cadr(obj));
                         }
                       // Splicing needs an enclosing list to splice into, so a template that is
                       // itself a COMMA-AT form is rejected.
                       if (Car(obj) == COMMA_AT)
                         throw new LispException
                                     (  "BACKQUOTE: BACKQUOTE may not be followed"
                                      + " immediately by COMMA-AT", argList
                                     );
                       while (Consp(obj))
                         {
                           if (Consp(Car(obj)) && Caar(obj) == COMMA)
                             {
                               CheckArgs(Cdar(obj), "COMMA", 1, 1);
                               // The evaluated value becomes a single element, even when that
                               // value is a list.
                               Cons newcons
                                 = MakeCons
                                     (  evaluater.EvalSexpr(Cadar(obj))
                                      , NIL
                                     );
                               if (result == NIL)
                                 {
                                   temp = newcons;
                                   result = newcons;
                                   // result is preserved only once, when the head is first
                                   // created; the single Release after the loop matches this
                                   // Preserve.
                                   Preserve(result);
                                 }
                               else
                                 {
                                   Rplacd(temp, newcons);
                                   temp = Cdr(temp);
                                 }
                             }
                           else if (Consp(Car(obj)) && Caar(obj) == COMMA_AT)
                             {
                               LispObject newobj;
                               CheckArgs(Cdar(obj), "COMMA-AT", 1, 1);
                               newobj = evaluater.EvalSexpr(Cadar(obj));
                               Preserve(newobj);
                               // Copies the spine of the spliced value, so later Rplacd calls
                               // through temp cannot alter the list the expression returned. The
                               // value stays preserved while the copy is made.
                               newobj = CopyList(newobj);
                               Release();
                               if (result == NIL)
                                 {
                                   // An empty spliced value adds nothing and leaves result
                                   // unstarted.
                                   if (newobj != NIL)
                                     {
                                       if (Consp(newobj))
                                         {
                                           result = newobj;
                                           // For a list value, temp moves to its last cons so the
                                           // next element is linked after all the spliced
                                           // elements.
                                           temp = Last(result);
                                           Preserve(result);
                                         }
                                       else
                                         {
                                           temp = newobj;
                                           result = newobj;
                                           Preserve(result);
                                         }
                                     }
                                 }
                               else
                                 {
                                   // When a result already exists, a list value is linked after
                                   // temp and temp moves to its end, while a non-NIL atom value is
                                   // set as temp's cdr, which gives a dotted tail.
                                   if (newobj != NIL)
                                     {
                                       if (Consp(newobj))
                                         {
                                           Rplacd(temp, newobj);
                                           temp = Last(temp);
                                         }
                                       else Rplacd(temp, newobj);
                                     }
                                 }
                             }
                           else if (Consp(Car(obj)))
                             {
                               // Nested sublists are handled by building (BACKQUOTE sublist) and
                               // evaluating it, so COMMA forms at any depth are replaced. newobj
                               // is preserved while that evaluation runs.
                               LispObject newobj = MakeCons(BACKQUOTE, NIL);
                               Preserve(newobj);
                               Rplacd(newobj, MakeCons(Car(obj), NIL));
                               newobj = evaluater.EvalSexpr(newobj);
                               Release();
                               if (result == NIL)
                                 {
                                   result = temp = MakeCons(newobj, NIL);
                                   Preserve(result);
                                 }
                               else
                                 {
                                   Rplacd(temp, MakeCons(newobj, NIL));
                                   temp = Cdr(temp);
                                 }
                             }
                           else if (result == NIL)
                             {
                               // A plain atom element is placed into a fresh cons unchanged and
                               // starts the result.
                               result = temp = MakeCons(Car(obj), NIL);
                               Preserve(result);
                             }
                           else
                             {
                               Rplacd(temp, MakeCons(Car(obj), NIL));
                               temp = Cdr(temp);
                             }
                           obj = Cdr(obj);
                         }
                         // This Release matches the Preserve taken when result was first set; if
                         // the template produced no elements, nothing was preserved.
                         if (result != NIL)
                           Release();
                       // After the walk, obj is the template's final cdr, which is NIL for a
                       // proper list; attaching it keeps a dotted template such as (A . B) dotted
                       // in the result.
                       if (Consp(result)) Rplacd(temp, obj);
                     }
                   else return obj;
                   return result;
                 }
             },
           true
        );


/****************************************************************************************/
       AddPrimitive
         ( "COMMA",
            new Callable ()
              {
                // BACKQUOTE handles COMMA forms itself without calling this builtin, so evaluating
                // COMMA here means there is no enclosing backquote.
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    throw new LispException
                                ( "COMMA: no enclosing BACKQUOTE found: ", argList);
                  }
              }
         );


/****************************************************************************************/
       AddPrimitive
         ( "COMMA-AT",
            new Callable ()
              {
                // Like COMMA, this is reached only when a COMMA-AT form is evaluated outside a
                // backquote template.
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    throw new LispException
                                ( "COMMA-AT: no enclosing BACKQUOTE found: ", argList);
                  }
              }
         );


/*******************************************************************************************/
       AddPrimitive
         ( "MACROEXPAND-1",
            new Callable()
              {
                // MACROEXPAND-1 is not special, so its argument is evaluated first and the
                // resulting form is handed to the evaluator for a single expansion step.
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    CheckArgs(argList, "MACROEXPAND-1", 1, 1);
                    return evaluater.MacroExpand1(Car(argList));
                  }

              }
         );


/*******************************************************************************************/
       AddPrimitive
         ( "FUNCTION",
            new Callable()
              {
                // FUNCTION is special, so it takes its argument unevaluated and turns it into a
                // callable value. A symbol yields its function binding, which must be either a
                // builtin that is not special or a list headed by LAMBDA_CLOSURE; a MACRO binding
                // is rejected. A builtin object is returned unchanged unless it is special, and an
                // existing closure list is returned unchanged.
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                   CheckArgs(argList, "FUNCTION", 1, 1);
                   LispObject obj = Car(argList);
                   LispObject res;
                   if (Symbolp(obj))
                     {
                       res = CvtToSymbol(obj).GetFunction();
                       // A null function slot means no function has been set on this symbol.
                       if (res == null)
                         throw new LispException
                                     (  "FUNCTION: no function binding: "
                                      + Car(argList)
                                     );
                       else if (   (Builtinp(res) && !CvtToBuiltin(res).GetSpecial())
                                || (Consp(res) && Car(res) == LAMBDA_CLOSURE)
                                )
                         return res;
                       throw new LispException
                                   (  "FUNCTION: symbol must be bound to a builtin"
                                    + " or lambda-closure: " + Car(argList)
                                   );
                     }
                   if (Builtinp(obj))
                     {
                       if (CvtToBuiltin(obj).GetSpecial())
                         throw new LispException
                                     (  "FUNCTION: can't use FUNCTION on special"
                                      + " functions: " + Car(argList)
                                     );
                       return obj;
                     }
                   else if (Consp(obj))
                     {
                       if (Car(obj) == LAMBDA_CLOSURE)
                         return obj;
                       // (LAMBDA params . body) becomes a list headed by LAMBDA_CLOSURE whose
                       // second element is the current environment. Free variables in the body
                       // therefore refer to the bindings in effect where FUNCTION was evaluated.
                       if (Car(obj) == LAMBDA)
                         return MakeCons
                                  (  LAMBDA_CLOSURE, MakeCons(environment, Cdr(obj))
                                  );
                       throw new LispException
                                   ("FUNCTION: not a function: " + Car(argList));
                     }
                   throw new LispException
                               ("FUNCTION: not a function: " + Car(argList));
                  }
              },
            true
         );


/*******************************************************************************************/
       AddPrimitive
         ( "DEFMACRO",
            new Callable()
              {
                // DEFMACRO is special, so the name, parameter list and body arrive unevaluated. It
                // stores (MACRO params . body) as the symbol's function, reusing the argument
                // conses, and a later DEFUN or DEFMACRO of the same name replaces it. The name is
                // returned.
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    CheckArgs(argList, "DEFMACRO", 2, -1);
                    if (!Symbolp(Car(argList)))
                      throw new LispException
                                  (  "DEFMACRO: first argument must be a symbol: "
                                   + Car(argList));
                    // The parameter list must be a proper list; NIL is accepted for a macro with
                    // no parameters.
                    CheckList(Cadr(argList), "DEFMACRO");
                    Cons defun
                      = MakeCons
                          (  MACRO, Cdr(argList));
                    CvtToSymbol(Car(argList)).SetFunction(defun);
                    return Car(argList);
                  }

              },
              true
         );


/*******************************************************************************************/
       AddPrimitive
         ( "DEFUN",
            new Callable()
              {
                // Stores a list headed by LAMBDA_CLOSURE, holding the environment current at the
                // time of definition followed by the parameters and body. A DEFUN evaluated inside
                // a LET therefore closes over that LET's bindings. The validation is the same as
                // for DEFMACRO, and the name is returned.
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    CheckArgs(argList, "DEFUN", 2, -1);
                    if (!Symbolp(Car(argList)))
                      throw new LispException
                                  (  "DEFUN: first argument must be a symbol: "
                                   + Car(argList));
                    CheckList(Cadr(argList), "DEFUN");
                    Cons defun
                      = MakeCons
                          (  LAMBDA_CLOSURE, MakeCons(environment, Cdr(argList))
                          );
                    CvtToSymbol(Car(argList)).SetFunction(defun);

                    return Car(argList);
                  }

              },
              true
         );


/*******************************************************************************************/
       AddPrimitive
         ( "SET",
            new Callable()
              {
                // SET is not special, so both arguments arrive evaluated and the first must have
                // evaluated to a symbol. BindingReference yields either a cons from the
                // environment, whose cdr holds a local value, or a symbol, whose value slot holds
                // the global value; the new value is written into whichever one comes back. The
                // new value is returned.
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    CheckArgs(argList, "SET", 2, 2);
                    if (!Symbolp(Car(argList)))
                      throw new LispException
                                  (  "SET: first argument must evaluate to a symbol: "
                                   , Car(argList)
                                  );
                    LispObject binding
                      = evaluater.BindingReference(CvtToSymbol(Car(argList)));
                    if (Consp(binding)) Rplacd(binding, Cadr(argList));
                    else                CvtToSymbol(binding).SetValue(Cadr(argList));
                    return Cadr(argList);
                  }
              }
         );


/*******************************************************************************************/
       AddPrimitive
         ( "SETQ",
            new Callable()
              {
                // SETQ is special: its first argument is the literal symbol, and only the second
                // is evaluated. The value is computed before the binding is looked up, so (SETQ X
                // (+ X 1)) reads the old X first. Assignment then goes through the environment
                // cons or the global value, exactly as in SET.
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    CheckArgs(argList, "SETQ", 2, 2);
                    if (!Symbolp(Car(argList)))
                      throw new LispException
                                  ("SETQ: first argument must be a symbol: ", Car(argList));
                    LispObject newObj  = evaluater.EvalSexpr(Cadr(argList));
                    LispObject binding = evaluater.BindingReference(CvtToSymbol(Car(argList)));
                    if (Consp(binding)) Rplacd(binding, newObj);
                    else CvtToSymbol(binding).SetValue(newObj);
                    return newObj;
                  }
              },
            true
         );



/*******************************************************************************************/
       AddPrimitive
         ( "GET",
            new Callable()
              {
                // Property lists here are lists of two-element lists (key value), not flat
                // alternating lists. Keys are compared by identity, the first matching entry wins,
                // and a missing key gives NIL. With the plist ((COLOR RED)), looking up COLOR
                // returns RED.
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    CheckArgs(argList, "GET", 2, 2);
                    if (!(Symbolp(Car(argList)) && Symbolp(Cadr(argList))))
                      throw new LispException("GET: both arguments must be symbols: ", argList);
                    LispObject alist = CvtToSymbol(Car(argList)).GetPlist();
                    while (Consp(alist))
                      {
                        LispObject prop = Car(alist);
                        // Each entry is checked before its key is compared, so a malformed entry
                        // that comes before the match raises an error.
                        if (!(Consp(prop) && Length(prop) == 2))
                          throw new LispException("GET: malformed property list: ", alist);
                        if (Cadr(argList) == Car(prop))  return Cadr(prop);
                        alist = Cdr(alist);
                      }
                    return NIL;
                  }

              }
         );


/*******************************************************************************************/
       AddPrimitive
         ( "PUT",
            new Callable()
              {
                // An existing (key value) entry is updated in place by replacing the car of its
                // second cons, so every reference to that entry sees the new value; otherwise a
                // new entry is prepended. With the plist ((COLOR RED)), putting BLUE under COLOR
                // yields ((COLOR BLUE)). The value is returned.
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    CheckArgs(argList, "PUT", 3, 3);
                    if (!(Symbolp(Car(argList)) && Symbolp(Cadr(argList))))
                      throw new LispException
                                 ("PUT: first two arguments must be symbols: ", argList);
                    LispObject alist = CvtToSymbol(Car(argList)).GetPlist();
                    while (Consp(alist))
                      {
                        LispObject prop = Car(alist);
                        if (!(Consp(prop) && Length(prop) == 2))
                          throw new LispException("PUT: malformed property list: ", alist);
                        if (Cadr(argList) == Car(prop))
                          {
                            Rplaca(Cdr(prop), Caddr(argList));
                            return Caddr(argList);
                          }
                        alist = Cdr(alist);
                      }
                    // The plist is read from the symbol again because the search loop used up
                    // alist.
                    alist = CvtToSymbol(Car(argList)).GetPlist();
                    Cons prop
                      = MakeCons
                          (  Cadr(argList)
                           , MakeCons(Caddr(argList), NIL)
                          );
                    CvtToSymbol(Car(argList)).SetPlist(MakeCons(prop, alist));
                    return Caddr(argList);
                  }
              }
         );


/*******************************************************************************************/
       AddPrimitive
         ( "SYMBOL-FUNCTION",
            new Callable()
              {
                // Returns the stored function object unchanged, which may be a builtin, a closure
                // list or a macro list; an unset slot raises an error instead of returning NIL.
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    CheckArgs(argList, "SYMBOL-FUNCTION", 1, 1);
                    if (!Symbolp(Car(argList)))
                      throw new LispException
                                  (   "SYMBOL-FUNCTION: argument must be a symbol "
                                    + Car(argList));
                    if (CvtToSymbol(Car(argList)).GetFunction() == null)
                      throw new LispException
                                  ("SYMBOL-FUNCTION: no function binding: ", Car(argList));
                    return CvtToSymbol(Car(argList)).GetFunction();
                  }
              }
         );


/*******************************************************************************************/
       AddPrimitive
         ( "SYMBOL-FUNCTION-SET",
            new Callable()
              {
                // Stores any value as the function binding without checking that it can be called,
                // and returns that value.
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    CheckArgs(argList, "SYMBOL-FUNCTION-SET", 2, 2);
                    if (!Symbolp(Car(argList)))
                      throw new LispException
                                  (   "SYMBOL-FUNCTION-SET: 1st argument must"
                                    + " be a symbol " + Car(argList));
                    CvtToSymbol(Car(argList)).SetFunction(Cadr(argList));
                    return Cadr(argList);
                  }
              }
         );


/*******************************************************************************************/
       AddPrimitive
         ( "SYMBOL-PLIST",
            new Callable()
              {
                // Returns the symbol's own property list rather than a copy, so destructive
                // changes to the result alter the symbol's properties.
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    CheckArgs(argList, "SYMBOL-PLIST", 1, 1);
                    if (!Symbolp(Car(argList)))
                      throw new LispException
                                  (   "SYMBOL-PLIST: argument must be a symbol "
                                    + Car(argList));
                    return CvtToSymbol(Car(argList)).GetPlist();
                  }
              }
         );


/*******************************************************************************************/
       AddPrimitive
         ( "SYMBOL-PLIST-SET",
            new Callable()
              {
                // Replaces the whole property list. GET and PUT later raise an error on it unless
                // every entry is a two-element list.
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    CheckArgs(argList, "SYMBOL-PLIST-SET", 2, 2);
                    if (!Symbolp(Car(argList)))
                      throw new LispException
                                  (   "SYMBOL-FUNCTION-SET: 1st argument must be"
                                    + " a symbol " + Car(argList));
                    CvtToSymbol(Car(argList)).SetPlist(Cadr(argList));
                    return Cadr(argList);
                  }
              }
         );


/*******************************************************************************************/
       AddPrimitive
         ( "COND",
            new Callable()
              {
                // COND is special. Every clause is checked to be a list before any test runs, so a
                // bad later clause raises an error even when an earlier clause would have been
                // chosen. Tests are then evaluated in order, and the first non-NIL test selects
                // its clause, whose body forms run with the last value returned. A clause with an
                // empty body returns its test value, so (COND ((> 2 1))) gives T, and when no
                // clause matches the result is NIL.
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    CheckArgs(argList, "COND", 0, -1);
                    LispObject args = argList;
                    while (Consp(args))
                      {
                        if (!Consp(Car(args)))
                          throw new LispException
                                      (  "COND: argument is not a list: "
                                       + Car(args));
                        args = Cdr(args);
                      }
                    LispObject result = NIL;
                    while (Consp(argList))
                      {
                        result = evaluater.EvalSexpr(Caar(argList));
                        if (result != NIL) break;
                        argList = Cdr(argList);
                      }
                    if (result == NIL) return NIL;
                    // argList now points at the chosen clause, because the search loop advanced
                    // it.
                    args = Cdar(argList);
                    while (Consp(args))
                      {
                        result = evaluater.EvalSexpr(Car(args));
                        args   = Cdr(args);
                      }
                    // A clause body that ends in a non-NIL cdr is reported only after its forms
                    // have run.
                    if (args != NIL)
                      throw new LispException("COND: clause is dotted: " + Car(argList));
                    return result;
                  }
              }
         ,
         true
         );


/*******************************************************************************************/
       AddPrimitive
         ( "IF",
            new Callable()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    // IF is special, so only the chosen branch is evaluated. With two arguments a
                    // false test returns NIL without evaluating anything else, so (IF NIL 1) gives
                    // NIL.
                    int n = CheckArgs(argList, "IF", 2, 3);
                    if (evaluater.EvalSexpr(Car(argList)) == NIL)
                      {
                        if (n == 2) return NIL;
                        return evaluater.EvalSexpr(Caddr(argList));
                      }
                    return evaluater.EvalSexpr(Cadr(argList));
                  }
              },
         true
         );


/*******************************************************************************************/
       AddPrimitive
         ( "EVAL",
            new Callable()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    // EVAL is not special, so the argument has already been evaluated once and is
                    // evaluated again here; a quoted form such as (QUOTE (+ 1 2)) therefore yields
                    // 3.
                    CheckArgs(argList, "EVAL", 1, 1);
                    return evaluater.EvalSexpr(Car(argList));
                  }
              }
         );


/*******************************************************************************************/
       AddPrimitive
         ( "FUNCALL",
            new Callable()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    // The function and its arguments arrive already evaluated. Special builtins
                    // are refused because they expect unevaluated forms. The remaining arguments
                    // are passed to Apply as a list.
                    CheckArgs(argList, "FUNCALL", 1, -1);
                    LispObject f = Car(argList);
                    if (Builtinp(f) && CvtToBuiltin(f).GetSpecial())
                      throw new LispException
                                  (   "FUNCALL: can't funcall a special primitive: "
                                    + f);
                    return evaluater.Apply(f, Cdr(argList));
                  }
              }
      );


/*******************************************************************************************/
       AddPrimitive
         ( "APPLY",
            new Callable()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    // The second argument is already the argument list and goes to Apply
                    // unchanged, so APPLY with F and the list (1 2) calls F with 1 and 2.
                    CheckArgs(argList, "APPLY", 2, 2);
                    return evaluater.Apply(Car(argList), Cadr(argList));
                  }
              }
         );


/*******************************************************************************************/
       AddPrimitive
         ( "LET",
            new Callable()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    // LET is special. All initial values are evaluated in the outer environment,
                    // because environment is not changed until every binding has been built; in
                    // (LET ((X 1) (Y X)) ...), Y therefore gets the outer X. The new (symbol .
                    // value) conses are prepended in front of the outer environment, the body runs
                    // with them installed, and the outer environment is restored afterwards. The
                    // binding list must not be empty.
                    CheckArgs(argList, "LET", 1, -1);
                    LispObject p1  = Car(argList);
                    LispObject oe  = environment;
                    LispObject ne = environment;
                    Preserve(ne);
                    if (!Consp(p1))
                      throw new LispException
                                  (   "LET: first argument must be a list of"
                                    + " bindings: " + Car(argList)
                                  );
                    do
                      {
                        if (!Consp(Car(p1)))
                          throw new LispException
                                      ("LET: binding is not a list: "  + Car(p1));
                        // Each binding must be exactly (symbol form): a bare symbol, (X), and (X 1
                        // 2) are all rejected.
                        if (!Consp(Cdar(p1)) || Cddar(p1) != NIL)
                          throw new LispException
                                      (  "LET: malformed binding list: "
                                       + Car(p1));
                        ne
                          = MakeCons
                              (  MakeCons
                                   (   Caar(p1)
                                     , evaluater.EvalSexpr(Cadar(p1))
                                   )
                               , ne
                              );
                        // Swapping the preserved entry for the new head keeps the growing binding
                        // chain preserved while later init forms are evaluated.
                        Release();
                        Preserve(ne);
                        p1 = Cdr(p1);
                      }
                    while (Consp(p1));
                    if (p1 != NIL)
                      throw new LispException
                                  (  "LET: list of bindings is dotted : "
                                   + Car(argList)
                                  );
                    // Releases ne just before it is installed as the environment for the body.
                    Release();
                    environment = ne;
                    // The body's value is captured before the outer environment is restored, then
                    // returned.
                    ne = evaluater.Progn(Cdr(argList));
                    environment = oe;
                    return ne;
                  }
              } , true
        );


/*******************************************************************************************/
       AddPrimitive
         ( "LET*",
            new Callable()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    // Unlike LET, each binding is pushed onto environment as soon as its value is
                    // computed, so later init forms see earlier ones: (LET* ((X 1) (Y X)) Y) gives
                    // 1. The saved oe is restored once the body has run.
                    CheckArgs(argList, "LET*", 1, -1);
                    LispObject p1  = Car(argList);
                    LispObject oe  = environment;
                    if (!Consp(p1))
                      throw new LispException
                                  ("LET*: binding is not a list: " + p1);
                    do
                      {
                        if (!Consp(Car(p1)))
                          throw new LispException
                                      ("LET*: binding is not a list: " + Car(p1));
                        if (!Consp(Cdar(p1)) || Cddar(p1) != NIL)
                          throw new LispException
                                      (  "LET*: malformed binding list: "
                                       + Car(p1));
                        environment
                          = MakeCons
                              (  MakeCons
                                   (  Caar(p1)
                                    , evaluater.EvalSexpr(Cadar(p1))
                                   )
                               , environment
                              );
                        p1 = Cdr(p1);
                      }
                    while (Consp(p1));
                    if (p1 != NIL)
                      throw new LispException
                                  (  "LET*: list of bindings is dotted: "
                                   + Car(argList)
                                  );
                    p1 = evaluater.Progn(Cdr(argList));
                    environment = oe;
                    return p1;
                  }
              }
          ,true
        );


/*******************************************************************************************/
       AddPrimitive
         ( "DO",
            new Callable()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    // DO is special and takes the form (DO ((var init [step])...) (end-test
                    // result...) body...). All inits are evaluated in the outer environment. While
                    // the end test is NIL, the body runs and a fresh environment is built from the
                    // outer one with each step value. Once the test is non-NIL, the result forms
                    // run through Progn, their value is returned, and the outer environment is
                    // restored.
                    CheckArgs(argList, "DO", 2, -1);
                    LispObject vars   = Car(argList);
                    LispObject test   = Cadr(argList);
                    LispObject oe = environment;
                    LispObject ne = environment;
                    Preserve(ne);
                    if (!Listp(vars))
                      throw new LispException(
                          "DO: first argument must be a list of variable bindings"
                        + " and update expressions: " + Car(argList));
                    do
                      {
                        // A NIL entry in the binding list is skipped; any other entry must have
                        // the form (var init) or (var init step) with a symbol as var.
                        if (!Listp(Car(vars)))
                          throw new LispException
                                      ("DO: binding is not a list: " + Car(vars));
                        LispObject binding = Car(vars);
                        if (   binding != NIL
                            && (   (Length(binding) != 2 && Length(binding) != 3)
                                || !Symbolp(Car(binding)))
                           )
                          throw new LispException
                                      (  "DO: malformed binding list: "
                                       + Car(vars));
                        if (binding != NIL)
                          {
                            ne
                              = MakeCons
                                  ( MakeCons
                                      (  Car(binding)
                                       , evaluater.EvalSexpr(Cadr(binding))
                                      )
                                  , ne
                                  );
                            Release();
                            Preserve(ne);
                          }
                        vars = Cdr(vars);
                      }
                    while (Consp(vars));
                    // The exit clause is checked only after the init forms have been evaluated.
                    if (!Consp(test))
                      throw new LispException
                                  (  "DO: exit clause is not a list: "
                                   + test);
                    Release();
                    environment = ne; // now, eval the body
                    // The test runs before the first pass, so a loop whose test is already true
                    // runs its body zero times.
                    while ( evaluater.EvalSexpr(Car(test)) == NIL )
                      {
                        evaluater.Progn(Cddr(argList));
                        vars = Car(argList);
                        // Rebuilding from oe instead of extending ne keeps one binding per
                        // variable in the chain. All step forms are evaluated while the previous
                        // pass's bindings are still installed, so the updates are parallel: with
                        // ((I 0 (+ I 1)) (J 0 I)), J receives the old I.
                        ne = oe; // rebind all vars
                        Preserve(ne);
                        do
                          {
                            LispObject binding = Car(vars);
                            if (binding != NIL)
                              {
                                // A binding without a step is rebound to the current value of its
                                // own variable, which leaves that value unchanged.
                                ne
                                  = MakeCons
                                      (  MakeCons
                                           (  Car(binding)
                                            ,   (Length(binding) == 2)
                                              ? evaluater.EvalSexpr(Car(binding))
                                              : evaluater.EvalSexpr(Caddr(binding))
                                           )
                                       , ne
                                      );
                                Release();
                                Preserve(ne);
                              }
                            vars = Cdr(vars);
                          }
                        while (Consp(vars));
                        Release();
                        environment = ne; // now, eval the body
                      }
                    // Cdr(test) holds the result forms; their value becomes the value of DO.
                    ne = evaluater.Progn(Cdr(test));
                    environment     = oe;
                    return ne;
                  }
              }
          , true
        );



/*******************************************************************************************/
       AddPrimitive
         ( "DO*",
            new Callable()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    // DO* works like DO, except that bindings are pushed onto environment one at a
                    // time, so each init sees the variables before it. Steps are applied in order
                    // by calling the SETQ builtin with (var step), so each step sees variables
                    // already updated in the same pass. With ((I 0 (+ I 1)) (J 0 I)), J receives
                    // the new I.
                    CheckArgs(argList, "DO*", 2, -1);
                    LispObject vars = Car(argList);
                    LispObject test = Cadr(argList);
                    LispObject oe   = environment;
                    if (!Listp(vars))
                       throw new LispException(
                           "DO: first argument must be a list of variable bindings"
                         + " and update expressions: " + Car(argList));
                    do
                      {
                        if (!Listp(Car(vars)))
                          throw new LispException
                                      ("DO: binding is not a list: " + Car(vars));
                        LispObject binding = Car(vars);
                        if (   binding != NIL
                            && (   (Length(binding) != 2 && Length(binding) != 3)
                                || !Symbolp(Car(binding)))
                           )
                          throw new LispException
                                      (  "DO: malformed binding list: "
                                       + Car(vars));
                        if (binding != NIL)
                          environment
                            = MakeCons
                                (  MakeCons
                                     (  Car(binding)
                                      , evaluater.EvalSexpr(Cadr(binding))
                                     )
                                 , environment
                                );
                        vars = Cdr(vars);
                      }
                    while (Consp(vars));
                    if (!Consp(test))
                      throw new LispException
                                   (  "DO: exit clause is not a list: "
                                    + test
                                   );
                    while ( evaluater.EvalSexpr(Car(test)) == NIL )
                      {
                        evaluater.Progn(Cddr(argList));
                        vars = Car(argList);
                        // SETQ is looked up by name on every pass. Because it is special, expr is
                        // passed unevaluated, and SETQ evaluates the step itself and writes the
                        // value through BindingReference into the existing binding.
                        Builtin setq = CvtToBuiltin(MakeSymbol("SETQ").GetFunction());
                        Preserve(setq);
                        do
                          {
                            LispObject binding = Car(vars);
                            if (binding != NIL)
                              {
                                // For a two-element binding the step is the variable itself, so
                                // the call becomes (SETQ var var) and the value is unchanged.
                                Cons expr
                                  = MakeCons
                                      (  Car(binding)
                                       , MakeCons
                                           (   (Length(binding) == 2)
                                             ? Car(binding)
                                             : Caddr(binding)
                                           , NIL
                                           )
                                      );
                                Preserve(expr);
                                setq.Call(expr);
                                Release();
                              }
                            vars = Cdr(vars);
                          }
                        while (Consp(vars));
                        Release();
                      }
                    LispObject nv = evaluater.Progn(Cdr(test));
                    // Restoring oe drops every binding that the loop pushed.
                    environment     = oe;
                    return nv;
                  }
              },
          true
         );



/*******************************************************************************************/
       AddPrimitive
         ( "PROGN",
            new Callable()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    // PROGN is special, so its forms arrive unevaluated and are handed straight to
                    // the evaluator's Progn.
                    return evaluater.Progn(argList);
                  }
              }
          , true
        );


/*******************************************************************************************/
      AddPrimitive
        ( "MAPCAR",
           new Callable()
             {
               public LispObject Call ( LispObject argList )
                 throws LispException
                 {
                   // Calls the function on the first elements of all the lists, then on the second
                   // elements, and so on, stopping as soon as any list runs out; the results come
                   // back in order. (MAPCAR F '(1 2) '(10 20 30)) calls F with 1 and 10, then with
                   // 2 and 20, and returns a two-element list.
                   LispObjectWrapper testWrapper     = new LispObjectWrapper();
                   LispObjectWrapper functionWrapper = new LispObjectWrapper();
                   LispObjectWrapper listWrapper     = new LispObjectWrapper();
                   int nl = CheckMapArgs
                              (  argList, "MAPCAR", testWrapper, functionWrapper
                              ,  listWrapper);
                   LispObject f     = functionWrapper.object;
                   LispObject lists = listWrapper.object;
                   LispObject        result = NIL;
                   Preserve(lists);
                   Preserve(result);
                   while (true)
                     {
                       LispObject args1 = NIL;
                       LispObject args2 = NIL;
                       Preserve(args1);
                       Preserve(args2);
                       // Each round collects every list's car into args1 and its cdr into args2,
                       // both built in reverse. The Release and Preserve calls swap the preserved
                       // entries for the current heads of args1 and args2.
                       for (int i = 0; i < nl; i++)
                         {
                           Release();
                           Release();
                           LispObject cons = Nth(i, lists);
                           // The first exhausted list ends the whole mapping. Its two preserved
                           // entries are released, and result, which was built newest first, is
                           // reversed.
                           if (!Consp(cons))
                             {
                               Release();
                               Release();
                               return Reverse(result);
                             }
                           Preserve(args2);
                           args1 = MakeCons(Car(cons), args1);
                           Release();
                           Preserve(args1);
                           args2 = MakeCons(Cdr(cons), args2);
                           Preserve(args2);
                         }
                       // The collected cdrs, put back in the original order, become the lists for
                       // the next round.
                       lists = Reverse(args2);
                       Release();
                       Preserve(lists);
                       args1   = Reverse(args1);
                       // Apply receives the cars in argument order, and its value is pushed onto
                       // result.
                       result = MakeCons(evaluater.Apply(f, args1), result);
                       Release();
                       Release();
                       Release();
                       Preserve(result);
                     }
                 }
             }
      );


/*******************************************************************************************/
       AddPrimitive
         ( "CONS",
            new Callable()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    // CONS is not special, so the two evaluated values become the car and cdr of a
                    // new cons.
                    CheckArgs(argList, "CONS", 2, 2);
                    return MakeCons(Car(argList), Cadr(argList));
                 }
               }
         );


/*******************************************************************************************/
       AddPrimitive
         ( "CAR",
            new Callable()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    CheckArgs(argList, "CAR", 1, 1);
                    if (!Listp(Car(argList)))
                      throw new LispException
                                   ("CAR: argument must be a list: " + Car(argList));
                    return Caar(argList);
                  }
              }
         );


/*******************************************************************************************/
       AddPrimitive
         ( "CDR",
            new Callable()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    CheckArgs(argList, "CDR", 1, 1);
                    if (!Listp(Car(argList)))
                      throw new LispException
                                   ("CDR: argument must be a list: " + Car(argList));
                    return Cdar(argList);
                  }
              }
         );


/*******************************************************************************************/
       AddPrimitive
         ( "RPLACA",
            new Callable()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    // Replaces the car of the cons in place and returns the new value, not the
                    // cons. Every structure that shares this cons sees the change.
                    CheckArgs(argList, "RPLACA", 2, 2);
                    if (!Consp(Car(argList)))
                      throw new LispException
                                   (  "RPLACA: first argument must be a cons: "
                                    + Car(argList)
                                   );
                    Rplaca(Car(argList), Cadr(argList));
                    return Cadr(argList);
                  }
              }
         );


/*******************************************************************************************/
       AddPrimitive
         ( "RPLACD",
            new Callable()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    // Replaces the cdr in place, which can make the list dotted or circular, and
                    // returns the new value.
                    CheckArgs(argList, "RPLACD", 2, 2);
                    if (!Consp(Car(argList)))
                      throw new LispException
                                  (  "RPLACD: first argument must be a cons: "
                                   + Car(argList));
                    Rplacd(Car(argList), Cadr(argList));
                    return Cadr(argList);
                  }
              }
         );


/*******************************************************************************************/
       AddPrimitive
         ( "MEMBER",
            new Callable()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    // Accepts (item list) or (item list :TEST fn). Three arguments, or a keyword
                    // other than :TEST in the third position, are rejected. The test defaults to
                    // the EQL builtin.
                    int  n = CheckArgs(argList, "MEMBER", 2, 4);
                    if (   (n != 2 && n != 4)
                        || (n == 4 && Caddr(argList) != TEST)
                       )
                      throw new LispException
                                  ("MEMBER: Only :TEST is supported: ", argList);
                    LispObject testFn = MakeSymbol("EQL").GetFunction();
                    if (n == 4) testFn = Car(Cdddr(argList));
                    if (!Listp(Cadr(argList)))
                      throw new LispException
                                  (   "MEMBER: second argument must be a list: "
                                    , Cadr(argList)
                                  );
                    LispObject args = Cadr(argList);
                    LispObject obj1 = Car(argList);
                    LispObject obj2 = Car(args);
                    while (Consp(args))
                      {
                        // The test is applied as (test item element), item first. The first match
                        // returns the tail that starts at that element: (MEMBER 2 '(1 2 3)) gives
                        // (2 3). No match gives NIL.
                        if (   evaluater.Apply
                                 (  testFn
                                 ,  MakeCons
                                      (  obj1
                                       , MakeCons(obj2, NIL)
                                      )
                                  )
                            != NIL)
                          return args;
                        args = Cdr(args);
                        obj2 = Car(args);
                      }
                    return NIL;
                  }
              }
         );


/*******************************************************************************************/
       AddPrimitive
         ( "LIST",
            new Callable()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    // At least one argument is required, so (LIST) raises an error. The argument
                    // list is copied, so the result does not share top-level conses with the list
                    // this builtin received.
                    CheckArgs(argList, "LIST", 1, -1);
                    return CopyList(argList);
                  }
              }
         );


/*******************************************************************************************/
       AddPrimitive
         ( "NTH",
            new Callable()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    // The index is zero-based and is checked against the list's length, so (NTH 3
                    // '(A B C)) raises an error rather than returning NIL.
                    CheckArgs(argList, "NTH", 2, 2);
                    if (!Listp(Cadr(argList)))
                      throw new LispException
                                  ("NTH: second argument must be a list: ", Cadr(argList));
                    if (!Fixnump(Car(argList)))
                      throw new LispException
                                  ("NTH: first argument must be a number: ", Car(argList));
                    long n = CvtToFixnum(Car(argList)).GetValue();
                    if (n < 0 || n >= Length(Cadr(argList)))
                      throw new LispException
                                  ("NTH: index out of bounds: ", Car(argList));
                    return Nth(n, Cadr(argList));
                  }
              }
         );


/*******************************************************************************************/
       AddPrimitive
         ( "NTH-SET",
            new Callable()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    // Replaces element n in place through the n-th cons, with the same bounds as
                    // NTH; the argument order is (index list value), and the value is returned.
                    CheckArgs(argList, "NTH-SET", 3, 3);
                    if (!Listp(Cadr(argList)))
                      throw new LispException
                                  (  "NTH-SET: second argument must be a list: "
                                   , Cadr(argList)
                                  );
                    if (!Fixnump(Car(argList)))
                      throw new LispException
                                  (  "NTH-SET: first argument must be a number: "
                                   , Car(argList)
                                  );
                    long n = CvtToFixnum(Car(argList)).GetValue();
                    if (n < 0 || n >= Length(Cadr(argList)))
                      throw new LispException
                                  ("NTH-SET: index out of bounds: ", Car(argList));
                    Rplaca(NthCdr(n, Cadr(argList)), Caddr(argList));
                    return Caddr(argList);
                  }
              }
         );


 /*******************************************************************************************/
       AddPrimitive
         ( "NTH-CDR",
            new Callable()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    // Returns the tail that starts at element n, sharing structure with the list.
                    // n must be below the length, so the empty tail past the last element cannot
                    // be reached this way.
                    CheckArgs(argList, "NTH", 2, 2);
                    if (!Listp(Cadr(argList)))
                      throw new LispException
                                  (  "NTH-CDR: second argument must be a list: "
                                   , Cadr(argList)
                                  );
                    if (!Fixnump(Car(argList)))
                      throw new LispException
                                  (   "NTH-CDR: first argument must be a number: "
                                    , Car(argList)
                                   );
                    long n = CvtToFixnum(Car(argList)).GetValue();
                    if (n < 0 || n >= Length(Cadr(argList)))
                      throw new LispException
                                  ("NTH-CDR: index out of bounds: ", Car(argList));
                    return NthCdr(n, Cadr(argList));
                  }
              }
         );


/*******************************************************************************************/
       AddPrimitive
         ( "NTH-CDR-SET",
            new Callable()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    // Sets the cdr of cons n-1, which replaces everything from element n onward. n
                    // must be at least 1 because no cons comes before element 0. With index 1, the
                    // list (A B C) and the value (X), the list becomes (A X).
                    CheckArgs(argList, "NTH-CDR-SET", 3, 3);
                    if (!Listp(Cadr(argList)))
                      throw new LispException
                                  (  "NTH-CDR-SET: second argument must be a list: "
                                   , Cadr(argList)
                                  );
                    if (!Fixnump(Car(argList)))
                      throw new LispException
                                  (  "NTH-CDR-SET: first argument must be a number: "
                                   , Car(argList)
                                  );
                    long n = CvtToFixnum(Car(argList)).GetValue();
                    if (n < 1 || n >= Length(Cadr(argList)))
                      throw new LispException
                                  (  "NTH-CDR-SET: index out of bounds: "
                                   , Car(argList)
                                  );
                    Rplacd(NthCdr(n - 1, Cadr(argList)), Caddr(argList));
                    return Caddr(argList);
                  }
              }
         );


/*******************************************************************************************/
       AddPrimitive
         ( "APPEND",
            new Callable()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    // Copies every argument except the last, links the copies together, and uses
                    // the last argument itself as the tail. (APPEND '(1 2) '(3)) gives (1 2 3),
                    // whose final cons is the argument's own (3). If every earlier argument is
                    // empty, the last argument is returned as it is, and an earlier argument that
                    // is not a cons adds nothing.
                    LispObject result = NIL;
                    LispObject temp   = NIL;
                    LispObject arg    = NIL;
                    LispObject cons   = NIL;

                    CheckArgs(argList, "APPEND", 0, -1);
                    if (argList == NIL) return NIL;
                    arg = argList;
                    // Loops while more than one argument remains, which leaves arg at the last
                    // argument.
                    while (Consp(Cdr(arg)))
                      {
                        cons = Car(arg);
                        while (Consp(cons))
                          {
                            if (temp == NIL)
                              {
                                result = temp = MakeCons(Car(cons), NIL);
                                // The head is preserved once, when it is created, and released
                                // after the last argument is attached as its tail.
                                Preserve(result);
                              }
                            else
                              {
                                CvtToCons(temp).SetCdr(MakeCons(Car(cons), NIL));
                                temp = Cdr(temp);
                              }
                            cons = Cdr(cons);
                          }
                        arg = Cdr(arg);
                      }
                    if (temp == NIL) return Car(arg);
                    else
                      {
                        CvtToCons(temp).SetCdr(Car(arg));
                        Release();
                        return result;
                      }
                  }
              }
         );


/*******************************************************************************************/
       AddPrimitive
         ( "COPY-LIST",
            new Callable()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    CheckArgs(argList, "COPY-LIST", 1, 1);
                    return CopyList(Car(argList));
                  }
              }
         );


/*******************************************************************************************/
       AddPrimitive
         ( "LENGTH",
            new Callable()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    CheckArgs(argList, "LENGTH", 1, 1);
                    // Length returns -1 for an atom other than NIL. NIL has length 0, and a dotted
                    // list counts only its conses.
                    int n = Length(Car(argList));
                    if (n == -1)
                      throw new LispException("LENGTH: argument must be a list: ", Car(argList));
                    return MakeFixnum(n);
                  }
              }
         );


/*******************************************************************************************/
       AddPrimitive
         ( "=",
            new Callable()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    // All arguments are type-checked before any comparison, so a non-number
                    // anywhere raises an error even if a mismatch comes first. Each value is then
                    // compared with every later value. A single argument gives T.
                    CheckArgs(argList, "=", 1, -1);
                    LispObject obj = argList;
                    while (obj != NIL)
                      {
                        if (!Fixnump(Car(obj)))
                          throw new LispException("=: All arguments must be numeric: ", Car(obj));
                        obj = Cdr(obj);
                      }
                    while (argList != NIL)
                      {
                        obj = Car(argList);
                        LispObject obj2 = Cdr(argList);
                        while (obj2 != NIL)
                          {
                            if (CvtToFixnum(Car(obj2)).GetValue() != CvtToFixnum(obj).GetValue())
                              return NIL;
                            obj2 = Cdr(obj2);
                          }
                        argList = Cdr(argList);
                      }
                        return T;
                  }
              }
         );


/*******************************************************************************************/
       AddPrimitive
         ( "/=",
            new Callable()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    // Returns T only when all values are pairwise distinct: (/= 1 2 1) is NIL
                    // because the first and third values match.
                    CheckArgs(argList, "/=", 1, -1);
                    LispObject obj = argList;
                    while (obj != NIL)
                      {
                        if (!Fixnump(Car(obj)))
                          throw new LispException("/=: All arguments must be numeric: ", Car(obj));
                        obj = Cdr(obj);
                      }
                    while (argList != NIL)
                      {
                        obj = Car(argList);
                        LispObject obj2 = Cdr(argList);
                        while (obj2 != NIL)
                          {
                            if (CvtToFixnum(Car(obj2)).GetValue() == CvtToFixnum(obj).GetValue())
                              return NIL;
                            obj2 = Cdr(obj2);
                          }
                        argList = Cdr(argList);
                      }
                        return T;
                  }
              }
         );


/*******************************************************************************************/
       AddPrimitive
         ( ">",
            new Callable()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    // Takes exactly two numbers and returns T when the first is strictly greater,
                    // otherwise NIL.
                    CheckArgs(argList, ">", 2, 2);
                    if (!Fixnump(Car(argList)) || !Fixnump(Cadr(argList)))
                      throw new LispException(">: All arguments must be numeric: ", argList);
                    if (CvtToFixnum(Car(argList)).GetValue() > CvtToFixnum(Cadr(argList)).GetValue())
                      return T;
                    return NIL;
                  }
              }
         );


/*******************************************************************************************/
       AddPrimitive
         ( "<",
            new Callable()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    // Takes exactly two numbers and returns T when the first is strictly smaller,
                    // otherwise NIL.
                    CheckArgs(argList, "<", 2, 2);
                    if (!Fixnump(Car(argList)) || !Fixnump(Cadr(argList)))
                      throw new LispException("<: All arguments must be numeric: ", argList);
                    if (CvtToFixnum(Car(argList)).GetValue() < CvtToFixnum(Cadr(argList)).GetValue())
                      return T;
                    return NIL;
                  }
              }
         );


/*******************************************************************************************/
       AddPrimitive
         ( "EQ",
            new Callable()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    CheckArgs(argList, "EQ", 2, 2);
                    // Compares object identity only, so two separately created fixnums with equal
                    // values may not be EQ.
                    return Car(argList) == Cadr(argList) ? T : NIL;
                  }
              }
         );


/*******************************************************************************************/
       AddPrimitive
         ( "EQL",
            new Callable()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    CheckArgs(argList, "EQL", 2, 2);

                    // True for the identical object, or for two fixnums with the same value even
                    // when they are separate objects.
                    if (   (Car(argList) == Cadr(argList))
                        || (     Fixnump(Car(argList))
                               && Fixnump(Cadr(argList))
                               && (  CvtToFixnum(Car(argList)).GetValue()
                                   == CvtToFixnum(Cadr(argList)).GetValue()
                                  )
                           )
                       )
                      return T;
                    return NIL;
                  }
              }
        );


/*******************************************************************************************/
       AddPrimitive
         ( "EQUAL",
            new Callable()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    CheckArgs(argList, "EQUAL", 2, 2);

                   // Delegates to the static Equal below, which compares printed forms once
                   // identity and fixnum values fail to match.
                   return Equal(Car(argList), Cadr(argList)) ? T : NIL;
                  }
              }
         );


/*******************************************************************************************/
       AddPrimitive
         ( "ATOM",
            new Callable()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    CheckArgs(argList, "ATOM", 1, 1);
                    // T only for symbols, fixnums, strings, arrays and builtins; conses and any
                    // other kind of object give NIL.
                    if (   Symbolp(Car(argList))
                        || Fixnump(Car(argList))
                        || LispStringp(Car(argList))
                        || LispArrayp(Car(argList))
                        || Builtinp(Car(argList))
                       )
                      return T;
                    return NIL;
                  }
              }
        );


/*******************************************************************************************/
       AddPrimitive
         ( "CONSP",
            new Callable()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    CheckArgs(argList, "CONSP", 1, 1);
                    return Consp(Car(argList)) ? T : NIL;
                  }
              }
       );


/*******************************************************************************************/
       AddPrimitive
         ( "FIXNUMP",
            new Callable()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    CheckArgs(argList, "FIXNUMP", 1, 1);
                    return Fixnump(Car(argList)) ? T : NIL;
                  }
              }
       );


/*******************************************************************************************/
       AddPrimitive
         ( "SYMBOLP",
            new Callable()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    CheckArgs(argList, "SYMBOLP", 1, 1);
                    return Symbolp(Car(argList)) ? T : NIL;
                  }
              }
        );


/*******************************************************************************************/
       AddPrimitive
         ( "BUILTINP",
            new Callable()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    CheckArgs(argList, "BUILTINP", 1, 1);
                    return Builtinp(Car(argList)) ? T : NIL;
                  }
              }
       );


/*******************************************************************************************/
       AddPrimitive
         ( "STRINGP",
            new Callable()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    CheckArgs(argList, "STRINGP", 1, 1);
                    return LispStringp(Car(argList)) ? T : NIL;
                  }
              }
       );


/*******************************************************************************************/
       AddPrimitive
         ( "ARRAYP",
            new Callable()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    CheckArgs(argList, "ARRAYP", 1, 1);
                    return LispArrayp(Car(argList)) ? T : NIL;
                  }
              }
       );


/*******************************************************************************************/
       AddPrimitive
         ( "BOUNDP",
            new Callable()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    CheckArgs(argList, "BOUNDP", 1, 1);
                    // A non-symbol gives NIL rather than an error; a symbol counts as bound when
                    // its value slot is not null.
                    if (   Symbolp(Car(argList))
                        && CvtToSymbol(Car(argList)).GetValue() != null
                       )
                      return T;
                    else return NIL;
                  }
              }
       );


 /*******************************************************************************************/
       AddPrimitive
         ( "AND",
            new Callable()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    // AND is special. It stops at the first NIL without evaluating the rest,
                    // otherwise returns the last value, and returns T when given no arguments.
                    CheckArgs(argList, "AND", 0, -1);
                    LispObject result = T;
                    while (Consp(argList))
                      {
                        result = evaluater.EvalSexpr(Car(argList));
                        if (result == NIL) return NIL;
                        argList = Cdr(argList);
                      }
                      return result;
                  }
              }
          ,true
         );


/*******************************************************************************************/
       AddPrimitive
         ( "OR",
            new Callable()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    // OR is special. It returns the first non-NIL value without evaluating the
                    // forms after it, and returns NIL when every value is NIL or no arguments are
                    // given.
                    CheckArgs(argList, "OR", 0, -1);
                    LispObject result = T;
                    while (Consp(argList))
                      {
                        if ((result = evaluater.EvalSexpr(Car(argList))) != NIL) return result;
                        argList = Cdr(argList);
                      }
                      return NIL;
                  }
              }
          ,true
         );


/*******************************************************************************************/
       AddPrimitive
         ( "ABS",
            new Callable()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    CheckArgs(argList, "ABS", 1, 1);
                    if (!Fixnump(Car(argList)))
                      throw new LispException("ABS: argument must be a number:", Car(argList));
                    // Applies Math.abs to the fixnum's long value and wraps the result in a new
                    // fixnum.
                    return MakeFixnum(Math.abs(CvtToFixnum(Car(argList)).GetValue()));
                  }
              }
         );


/*******************************************************************************************/
       AddPrimitive
         ( "-",
            new Callable()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    // A single argument is negated; with more, the rest are subtracted from the
                    // first, so (- 10 3 2) gives 5 and (- 4) gives -4. Later arguments are
                    // type-checked only as they are reached.
                    CheckArgs(argList, "-", 1, -1);
                    if (!Fixnump(Car(argList)))
                      throw new LispException("-: all arguments must be numeric:", Car(argList));
                    long total = CvtToFixnum(Car(argList)).GetValue();
                    LispObject args = Cdr(argList);
                    if (!Consp(args))
                      return MakeFixnum(-total);
                    while (Consp(args))
                      {
                        if (!Fixnump(Car(args)))
                          throw new LispException("-: all arguments must be numeric:", Car(args));
                        total -= CvtToFixnum(Car(args)).GetValue();
                        args   = Cdr(args);
                      }
                    return MakeFixnum(total);
                  }
              }
         );


/*******************************************************************************************/
       AddPrimitive
         ( "+",
            new Callable()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    CheckArgs(argList, "+", 0, -1);
                    // Sums in a long starting from 0, so (+) gives 0 and each argument is
                    // type-checked as it is added.
                    long  total = 0;
                    LispObject args  = argList;
                    while (Consp(args))
                      {
                        if (!Fixnump(Car(args)))
                          throw new LispException
                                      (  "+: all aguments must be numeric: "
                                       + Car(args)
                                      );
                        total += CvtToFixnum(Car(args)).GetValue();
                        args   = Cdr(args);
                      }
                    return MakeFixnum(total);
                  }
              }
         );


/*******************************************************************************************/
        AddPrimitive
          (  "*",
             new Callable()
               {
                 public LispObject Call ( LispObject argList )
                   throws LispException
                   {
                     CheckArgs(argList, "*", 0, -1);
                     // Multiplies in a long starting from 1, so (*) gives 1 and each argument is
                     // type-checked as it is used.
                     long  total = 1;
                     LispObject args  = argList;
                     while (Consp(args))
                       {
                         if (!Fixnump(Car(args)))
                           throw new LispException
                                       (  "*: all arguments must be numeric: "
                                        + Car(args)
                                       );
                         total *= CvtToFixnum(Car(args)).GetValue();
                         args   = Cdr(args);
                       }
                     return MakeFixnum(total);
                   }
               }
          );


/*******************************************************************************************/
        AddPrimitive
          (  "TRUNCATE",
             new Callable()
               {
                 public LispObject Call ( LispObject argList )
                   throws LispException
                   {
                     long num, den = 1;

                     // With one argument, a fixnum is returned unchanged. With two, Java long
                     // division truncates toward zero, so (TRUNCATE 7 2) gives 3 and (TRUNCATE -7
                     // 2) gives -3.
                     if (CheckArgs(argList, "TRUNCATE", 1, 2) == 1)
                       {
                         if (Fixnump(Car(argList)))
                           return Car(argList);
                         else throw new LispException
                                        (  "TRUNCATE: argument is not a number: "
                                         + Car(argList)
                                        );
                       }
                     if (!Fixnump(Car(argList)))
                         throw new LispException
                                     (  "TRUNCATE: first argument is not a number: "
                                      + Car(argList)
                                     );
                     if (!Fixnump(Cadr(argList)))
                         throw new LispException
                                     (  "TRUNCATE: second argument is not a number: "
                                      + Cadr(argList)
                                     );

                     /* From C Language Definition:
                        Integer division truncates any fractional part ...
                        if the quotient a/b is representable, the expression
                        (a/b)*b + a%b shall equal a; ...
                    */
                    num =  CvtToFixnum(Car(argList)).GetValue();
                    // The zero divisor is checked before dividing because Java long division by
                    // zero throws ArithmeticException.
                    if ((den = CvtToFixnum(Cadr(argList)).GetValue()) == 0)
                      throw new LispException
                                  ("TRUNCATE: division by zero: " + Cadr(argList));
                    return MakeFixnum(num / den);
                  }
                }
        );


/*******************************************************************************************/
        AddPrimitive
          (  "REM",
             new Callable()
               {
                 public LispObject Call ( LispObject argList )
                   throws LispException
                   {
                     long num, den;

                     // A single argument is returned unchanged. With two, the remainder takes the
                     // sign of the dividend: (REM -7 2) gives -1, which matches TRUNCATE's -3
                     // because -3 * 2 + -1 = -7.
                     if (CheckArgs(argList, "REM", 1, 2) == 1)
                       {
                         if (Fixnump(Car(argList)))
                           return Car(argList);
                         else throw new LispException
                                        (  "REM: argument is not a number: "
                                         + Car(argList)
                                        );
                       }
                     if (!Fixnump(Car(argList)))
                         throw new LispException
                                     (  "REM: first argument is not a number: "
                                      + Car(argList)
                                     );
                     if (!Fixnump(Cadr(argList)))
                         throw new LispException
                                     (  "REM: second argument is not a number: "
                                      + Cadr(argList)
                                     );

                     /* From C Language Definition:
                        Integer division truncates any fractional part ...
                        if the quotient a/b is representable, the expression
                        (a/b)*b + a%b shall equal a; ...
                    */
                     num =  CvtToFixnum(Car(argList)).GetValue();
                    // The zero check comes first because Java's long % by zero throws
                    // ArithmeticException.
                    if ((den =  CvtToFixnum(Cadr(argList)).GetValue()) == 0)
                      throw new LispException
                                  ("REM: division by zero: " + Cadr(argList));
                    return MakeFixnum(num % den);
                  }
                }
         );


/*******************************************************************************************/
       AddPrimitive
         ( "MAKE-ARRAY",
            new Callable()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    // The dimensions come as a single list such as (2 3), and ConsToRefList
                    // rejects negative or non-numeric entries. An empty list fails the Consp test
                    // and is rejected.
                    CheckArgs(argList, "MAKE-ARRAY", 1, 1);
                    if (Consp(Car(argList)))
                      return MakeArray(ConsToRefList(Car(argList)));
                    else throw new LispException(
                        "MAKE-ARRAY: first argument must be a list of positive integers: "
                      , Car(argList));
                  }
              }
          );


/*******************************************************************************************/
       AddPrimitive
         ( "AREF",
            new Callable()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    // The indices follow the array, and their count must equal the array's rank;
                    // range checking of each index is left to GetElementAt.
                    CheckArgs(argList, "AREF", 2, -1);
                    if (!LispArrayp(Car(argList)))
                      throw new LispException("AREF: first argument must be an array: ", Car(argList));
                    LispArray array = CvtToLispArray(Car(argList));
                    int[] ref = ConsToRefList(Cdr(argList));
                    if (array.GetRank() != ref.length)
                      throw new LispException (  "AREF: incorrect # of dimensions for array"
                                               + " reference: ", Cdr(argList));
                    return array.GetElementAt(ref);
                  }
              }
         );


/*******************************************************************************************/
       AddPrimitive
         ( "AREF-SET",
            new Callable()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    // The argument order is (array value index...), with the value before the
                    // indices; the value is returned after it is stored.
                    CheckArgs(argList, "AREF-SET", 3, -1);
                    if (!LispArrayp(Car(argList)))
                      throw new LispException
                                  (  "AREF-SET: first argument must be an array: "
                                   , Car(argList));
                    LispArray array = CvtToLispArray(Car(argList));
                    LispObject obj  = Cadr(argList);
                    int[] ref = ConsToRefList(Cddr(argList));
                    if (array.GetRank() != ref.length)
                      throw new LispException (  "AREF-SET: incorrect # of dimensions for"
                                               + " array reference: ", Cadr(argList));
                    array.SetElementAt(ref, obj);
                    return obj;
                  }
              }
         );


/*******************************************************************************************/
       AddPrimitive
         ( "ARRAY-DIMENSIONS",
            new Callable()
              {
                public LispObject Call ( LispObject argList )
                  throws LispException
                  {
                    CheckArgs(argList, "ARRAY-DIMENSIONS", 1, 1);
                    if (!LispArrayp(Car(argList)))
                      throw new LispException
                                  (  "ARRAY-DIMENSIONS: argument must be an array: "
                                   , Car(argList)
                                  );
                    // Converts the dimension array back into a Lisp list such as (2 3).
                    return RefListToCons(CvtToLispArray(Car(argList)).GetDimensions());
                  }
              }
         );


    } // Initialize



    /**************************************** END OF INITIALIZER *****************************/

  /******************************************************************************************/

   // Static utility functions
  public static int        Length ( LispObject list )
    throws LispException
    {
      // Counts conses until it reaches a non-cons cdr, and returns -1 only when the argument
      // itself is a non-NIL atom.
      int n = 0;
      if (!Consp(list) && list != NIL)
        return -1;
      while (Consp(list))
        {
          n++;
          list = Cdr(list);
        }
      return n;
    }


/***********************************************************************************************/
  public static LispObject Nth ( long n, LispObject list )
    throws LispException
    {
      // Makes no bounds check; callers such as NTH check the index against Length first.
      for (int i = 0; i < n; i++)
        list = Cdr(list);
      return Car(list);
    }


/***********************************************************************************************/
  public static LispObject NthCdr ( long n, LispObject list )
    throws LispException
    {
      // Follows n cdrs without checking; an n of 0 returns the list itself.
      for (int i = 0; i < n; i++)
        list = Cdr(list);
      return list;
    }


/***********************************************************************************************/
  public static LispObject CopyList ( LispObject list )
    throws LispException
    {
      // Copies only the top-level conses: elements are shared and a dotted tail is kept, so (1 2 .
      // 3) becomes new conses holding 1 and 2 that end in the same 3. A non-cons is returned
      // unchanged.
      LispObject result, temp;
      if (!Consp(list)) return list;
      result              = temp = MakeCons(Car(list), NIL);
      // result stays preserved while the loop allocates the remaining conses.
      Preserve(result);
      while (Consp(Cdr(list)))
       {
         CvtToCons(temp).SetCdr(MakeCons(Cadr(list), NIL));
         list = Cdr(list);
         temp = Cdr(temp);
       }
      // Attaches whatever follows the last cons of the input, which is NIL for a proper list.
      CvtToCons(temp).SetCdr(Cdr(list));
      Release();
      return result;
  }


/********************************************************************************************/
 public static LispObject Reverse ( LispObject list )
   throws LispException
   {
     LispObject result, temp;

     // Returns a new list with the top-level elements in reverse order; a non-cons, NIL included,
     // is returned unchanged. The argument and the growing result are preserved while conses are
     // allocated.
     if (!Consp(list)) return list;
     Preserve(list);
     result = MakeCons(Car(list), NIL);
     temp = Cdr(list);
     Preserve(result);
     while (Consp(temp))
       {
         // The list variable is reused here to hold each element, so the original list is
         // recovered from the matching Release below for the error message.
         list = Car(temp);
         temp = Cdr(temp);
         result = MakeCons(list, result);
         Release();
         Preserve(result);
       }
     Release();
     list = Release();
     // A dotted argument is reported only after the reversed copy has been built.
     if (temp != NIL)
       throw new LispException("REVERSE: argument is a dotted list", list);
     return result;
   }


/***********************************************************************************************/
  public static boolean Equal ( LispObject obj1, LispObject obj2 )
    throws LispException
    {
      // Tries identity first, then fixnum values, then the same Java class together with equal
      // printed forms. Two separately built lists are compared through their toString text, so one
      // (1 2) equals another (1 2).
      if (obj1 == obj2)
        return true;
      if (   Fixnump(obj1) && Fixnump(obj2)
          && CvtToFixnum(obj1).GetValue() == CvtToFixnum(obj2).GetValue()
         )
        return true;
      else return    obj1.getClass() == obj2.getClass()
                  && obj1.toString().equals(obj2.toString());
    }


/**********************************************************************************************/
  public static LispObject  Last ( LispObject list )
    throws LispException
    {
      // Returns the last cons, not its car; for the dotted list (1 2 . 3) that is the cons holding
      // 2.
      if (!Consp(list)) return list;
      while (Consp(Cdr(list)))
        list = Cdr(list);
      return list;
    }


 /*********************************************************************************************/
   public static int[] ConsToRefList ( LispObject list )
     throws LispException
     {
       // Turns a list of non-negative fixnums into an int array used for array sizes and indices,
       // so (2 3) becomes {2, 3}, with each value narrowed to int. Each element is fetched with
       // Nth, which walks the list from its start every time.
       int n = Length(list);
       int[] result = new int[n];
       LispObject obj;

       for (int i = 0; i < n; i++)
         {
           obj = Nth(i, list);
           if (!Fixnump(obj) || CvtToFixnum(obj).GetValue() < 0)
             throw new LispException
                         (  "AREF: Array reference must be a list of non-negative"
                          + " integers", list
                         );
          result[i] = (int)(CvtToFixnum(obj).GetValue());
         }
       return result;
     }


  /**********************************************************************************************/
    public LispObject RefListToCons ( int[] list )
      throws LispException
      {
        // Walks the array from the end and prepends each value, so the list comes out in array
        // order; result is preserved again after each prepend while the next cons is allocated.
        LispObject result = NIL;
        Preserve(result);
        for (int i = list.length-1; i > -1; i--)
          {
            result = MakeCons(MakeFixnum(list[i]), result);
            Release();
            Preserve(result);
          }
        Release();
        return result;
      }


 /*********************************************************************************************/
} // class Primitive
