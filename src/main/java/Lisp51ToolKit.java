/*
 * Holds the interpreter's global state and its memory manager. The static block builds the
 * well-known symbols, NIL first since the others are built with it, and pins them on the preserve
 * stack. Each Make function bumps an allocation counter through MaybeGC, then takes an object off
 * its type's free list or constructs a new one. When the counter reaches gcLimit, GC marks
 * everything reachable from the environment, the preserve stack and the symbol table, then sweeps
 * unmarked objects off LispObject.usedList onto their free lists. Type predicates, checked casts
 * and car/cdr helpers complete the toolkit.
 */
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

public class Lisp51ToolKit {

    /**
     * Extra GC roots: anything pushed here is marked by GCMark. Pushes and pops must pair up in
     * LIFO order, as MakeCons does with its two Preserves and two Releases.
     */
    public static Stack preserveStack = new Stack();
    /**
     * Interns symbols by name: MakeSymbol returns the entry already stored under a name, and
     * GCSweep removes a symbol's entry when the symbol is reclaimed.
     */
    public static Hashtable symbolTable = new Hashtable();
    /**
     * Root of the marking phase; the static block sets it to NIL.
     */
    public static LispObject environment = null;
    /**
     * GC holds this lock while collecting and Loader.Load holds it for a whole load, so a
     * collection from another thread waits for the load to end; a collection triggered inside the
     * load re-enters the lock on the same thread.
     */
    public static Object gcLock = new Object();


    // Global symbols shared by the interpreter.
    public static Symbol NIL;
    public static Symbol T;
    public static Symbol LAMBDA;
    public static Symbol LAMBDA_CLOSURE;
    public static Symbol FUNCTION;
    public static Symbol QUOTE;
    public static Symbol BACKQUOTE;
    public static Symbol COMMA;
    public static Symbol COMMA_AT;
    public static Symbol REST;
    public static Symbol TEST;
    public static Symbol MACRO;
    public static Symbol DEBUG;
    public static Symbol DEBUG_MODE;
    public static Symbol DEBUG_GC;


    static {
        // NIL can't be handed to its own constructor, so it is built with nulls and then made to
        // refer to itself as its value and plist.
        NIL = new Symbol("NIL", null, null, null);
        NIL.SetValue(NIL);
        NIL.SetPlist(NIL);
        environment = NIL;
        // T, :TEST and &REST evaluate to themselves; LAMBDA through COMMA-AT get no value here.
        T = new Symbol("T", null, null, NIL);
        T.SetValue(T);
        TEST = new Symbol(":TEST", null, null, NIL);
        TEST.SetValue(TEST);
        REST = new Symbol("&REST", null, null, NIL);
        REST.SetValue(REST);
        LAMBDA = new Symbol("LAMBDA", null, null, NIL);
        LAMBDA_CLOSURE = new Symbol("LAMBDA-CLOSURE", null, null, NIL);
        MACRO = new Symbol("MACRO", null, null, NIL);
        FUNCTION = new Symbol("FUNCTION", null, null, NIL);
        QUOTE = new Symbol("QUOTE", null, null, NIL);
        BACKQUOTE = new Symbol("BACKQUOTE", null, null, NIL);
        COMMA = new Symbol("COMMA", null, null, NIL);
        COMMA_AT = new Symbol("COMMA-AT", null, null, NIL);
        DEBUG = new Symbol("DEBUG", null, null, NIL);
        // The debug flags start as NIL, so DebugMode and DebugGC report false until one is given
        // another value.
        DEBUG.SetValue(NIL);
        DEBUG_MODE = new Symbol("*DEBUG-MODE*", null, null, NIL);
        DEBUG_MODE.SetValue(NIL);
        DEBUG_GC = new Symbol("*DEBUG-GC*", null, null, NIL);
        DEBUG_GC.SetValue(NIL);

        // Garbage collection doesn't delete any "important" objects.
        PreserveAllExistingObjects();
    }


    // Garbage collection occurs every time gcCount >= gcLimit.
    // gcCount is incremented every time an object is requested.
    private static int gcCount = 0;
    /**
     * MaybeGC increments before comparing, so with the default of 1000 the 1000th allocation
     * triggers a collection and the count restarts from 0.
     */
    private static int gcLimit = 1000;
    public static int GetGCCount() { return gcCount; }
    public static int GetGCLimit() { return gcLimit; }
    /**
     * A limit of 1 or less makes every allocation collect; setting the limit at or below the
     * current count triggers a collection on the next allocation.
     */
    public static void SetGCCount(int cnt) { gcCount = cnt; }
    public static void SetGCLimit(int lim) { gcLimit = lim; }


    // These objects cannot be target for garbage collection.
    public static final void PreserveAllExistingObjects()
    {
        // Pushed before any caller's Preserve, these sit at the bottom of the stack and remain
        // roots as long as every later Preserve is matched by one Release.
        Preserve(NIL);
        Preserve(T);
        Preserve(LAMBDA);
        Preserve(LAMBDA_CLOSURE);
        Preserve(FUNCTION);
        Preserve(QUOTE);
        Preserve(BACKQUOTE);
        Preserve(COMMA);
        Preserve(COMMA_AT);
        Preserve(REST);
        Preserve(TEST);
        Preserve(MACRO);
        Preserve(DEBUG);
        Preserve(DEBUG_MODE);
        Preserve(DEBUG_GC);
    }
    
    /**
     * Each flag counts as on for any value other than NIL itself, compared by identity.
     */
    public static boolean DebugMode() { return (DEBUG_MODE.GetValue() != NIL); }    
    public static void DebugPrint(String s) { System.out.println(s); }
    public static boolean DebugGC() { return (DEBUG_GC.GetValue() != NIL); }


    // "Make" functions for each Lisp type.
    // We want to use recycled objects if they're available in the ___.freeList.
    public static Symbol MakeSymbol(String name)
	{
        try
        {
            // The counter is bumped, and a collection may run, even when the name is already
            // interned, so a symbol swept by this collection is no longer in the table and is
            // rebuilt below.
            MaybeGC();
            LispObject existing;
            // Interning: a second request for the same name returns the same Symbol; a non-Symbol
            // stored under the name makes CvtToSymbol throw and the method return null.
            if ((existing = (LispObject)symbolTable.get(name)) != null)
                return CvtToSymbol(existing);
            Symbol st;
            if (Symbol.freeList == null)
            {
                st = new Symbol();
                st.SetName(name);
            }
            else
            {
                // The head is unlinked from the free list before link is reused to push it onto
                // usedList, since both lists thread through the same field.
                st = CvtToSymbol(Symbol.freeList);
                Symbol.freeList = Symbol.freeList.link;
                st.SetName(name);
                st.link = LispObject.usedList;
                LispObject.usedList = st;
            }
            // A fresh symbol has a null value and function and a NIL plist, so GCMark's
            // symbol-table scan won't keep it; it survives the next collection only if reachable
            // from the environment, the preserve stack or a live object.
            st.SetValue(null);
            st.SetFunction(null);
            st.SetPlist(NIL);
            symbolTable.put(name, st);
            return st;
        }
        catch (LispException ex)
        {
            return null;
        }
	}

    public static Fixnum MakeFixnum(long val)
	{
        try
        {
            // Same allocation pattern as MakeSymbol but without interning, so equal values yield
            // distinct Fixnum objects.
            MaybeGC();
            Fixnum fx;
            if (Fixnum.freeList == null)
            {
                fx = new Fixnum();
                fx.SetValue(val);
            }
            else
            {
                fx = CvtToFixnum(Fixnum.freeList);
                Fixnum.freeList = Fixnum.freeList.link;
                fx.SetValue(val);
                fx.link = LispObject.usedList;
                LispObject.usedList = fx;
            }
            return fx;
        }
        catch (LispException ex)
        {
            return null;
        }
	}

    public static Cons MakeCons(LispObject car, LispObject cdr)
	{
        try
        {
            // car and cdr may be reachable only from the caller's Java locals, so they are pinned
            // before MaybeGC can collect and unpinned by the two Releases below.
            Preserve(car);
            Preserve(cdr);
            MaybeGC();
            Cons cn;
            if (Cons.freeList == null)
            {
                cn = new Cons();
                cn.SetCar(car);
                cn.SetCdr(cdr);
            }
            else
            {
                cn = CvtToCons(Cons.freeList);
                Cons.freeList = Cons.freeList.link;
                cn.SetCar(car);
                cn.SetCdr(cdr);
                cn.link = LispObject.usedList;
                LispObject.usedList = cn;
            }
            // Both pops come after the new cell holds car and cdr, so from here they stay
            // reachable through the cell as long as the caller keeps it reachable.
            Release();
            Release();
            return cn;
        }
        catch (LispException ex)
        {
            return null;
        }
	}

    public static Builtin MakeBuiltin(String name, Callable code, boolean isSpecial)
	{
        try
        {
            MaybeGC();
            Builtin bt;
            if (Builtin.freeList == null)
                bt = new Builtin(name, code, isSpecial);
            else
            {
                // Recycled builtins get name, code and special flag reset one by one, matching
                // what the constructor receives.
                bt = CvtToBuiltin(Builtin.freeList);
                Builtin.freeList = Builtin.freeList.link;
                bt.SetName(name);
                bt.SetCode(code);
                bt.SetSpecial(isSpecial);
                bt.link = LispObject.usedList;
                LispObject.usedList = bt;
            }
            return bt;
        }
        catch (LispException ex)
        {
            return null;
        }
	}

    public static LispString MakeString(String str)
	{
        try
        {
            MaybeGC();
            LispString cs;
            if (LispString.freeList == null)
            {
                cs = new LispString();
                cs.SetString(str);
            }
            else
            {
                cs = CvtToLispString(LispString.freeList);
                LispString.freeList = LispString.freeList.link;
                cs.SetString(str);
                cs.link = LispObject.usedList;
                LispObject.usedList = cs;
            }
            return cs;
        }
        catch (LispException ex)
        {
            return null;
        }
	}

    public static LispArray MakeArray(int[] dims)
    {
        try
        {
            MaybeGC();

            LispArray ls;
            if (LispArray.freeList == null)
                ls = new LispArray(dims);
            else
            {
                ls = CvtToLispArray(LispArray.freeList);
                LispArray.freeList = LispArray.freeList.link;

                // The recycled path rebuilds what the constructor does: dims is stored as given,
                // not copied, and contents gets one NIL per element. For dims {2, 3} size is 6; an
                // empty dims gives size 1, and any zero dimension gives size 0.
                ls.SetDimensions(dims);
                ls.SetRank(dims.length);

                int size = 1;
                for (int i = 0; i < dims.length; i++)
                   size *= dims[i];
                LispObject[] contents = new LispObject[size];
                for (int i = 0; i < size; i++)
                   contents[i] = NIL;
                ls.SetContents(contents);
                ls.link = LispObject.usedList;
                LispObject.usedList = ls;
            }
            return ls;
        }
        catch (LispException ex)
        {
            return null;
        }
    }


    // Push objects onto the gc preserve stack.
    // This prevents them from being candidates for GC until they are popped off the stack.
    public static final void Preserve(LispObject expr) { preserveStack.push(expr); }
    
    /**
     * Pops the most recently preserved object; an unbalanced extra call turns the stack's
     * EmptyStackException into a LispException.
     */
    public static final LispObject Release() throws LispException
	{ 
		LispObject expr = null;
		try
		{
			expr = (LispObject)preserveStack.pop();
		}
		// preserveStack.pop() will throw if the stack is empty.
        catch (EmptyStackException ex)
        { 
			throw new LispException("GC: popping from empty preserveStack");
		}
        return expr;
	}


    /**
     * Returns GC's swept count when a collection ran and -1 otherwise; the Make functions ignore
     * the result.
     */
    private static long MaybeGC()
    {
        // If we have exceeded the threshold, run the GC.
        if (++gcCount >= gcLimit)
		{
            gcCount = 0;
            return GC(); // returns # of objects swept.
		}
        return -1;
    }


    // GC: mark and sweep garbage collection
    //      Mark: Clear all mark bits, then mark objects reachable from the roots.
    //      Sweep: Move unmarked objects back onto the free-lists.

    // Returns the number of objects swept by this garbage collection.
    public static final long GC()
	{
		long sweptCount = 0;
		
		// Access to GC() is synchronized on gcLock.
        synchronized (gcLock)
        {
            // Marking must finish before sweeping, because GCSweep reclaims every usedList object
            // whose marked flag GCMark left false.
            if (DebugMode()) { System.out.println("Before GC"); GCStats(); } // DEBUG
            GCMark();
            sweptCount = GCSweep();
            if (DebugMode()) { System.out.println("After GC"); GCStats(); } // DEBUG
        }

		return sweptCount;
    }

    private final static void GCMark()
	{
        // Iterate entire object list clearing all marked fields.
        LispObject obj, objlink;
        // Marks left from the previous collection are cleared first; otherwise an object that has
        // since become unreachable would stay marked and never be swept.
        for (obj = LispObject.usedList; obj != null; obj = objlink)
        {
            objlink = obj.link;
            obj.marked = false;
        }

        // Mark from the environment.
        environment.Mark();

        // Mark any object that's been preserved.
        Enumeration preserved = preserveStack.elements();
        // This includes the built-in symbols pinned by PreserveAllExistingObjects.
        while (preserved.hasMoreElements())
            ((LispObject)preserved.nextElement()).Mark();
        
        // Scan the symbolTable and mark any symbols with a value, function, or plist that is not NIL.
        Enumeration symbols = symbolTable.elements();
        Symbol sym = null;
        while (symbols.hasMoreElements())
        {
            sym = (Symbol)symbols.nextElement();
            // A symbol is a root if it has any value (NIL included), a function, or a non-NIL
            // plist, so global definitions survive without being reachable from the environment.
            if (sym.GetPlist() != NIL || sym.GetValue() != null || sym.GetFunction() != null)
                sym.Mark();
        }
    }

    /**
     * Walks usedList once, with lastObj trailing at the last live object so a dead one can be
     * spliced out. Example: A(live) -> B(dead) -> C(dead) sets A.link to C, then to null, leaving
     * only A and returning 2.
     */
    private final static long GCSweep()
	{
        // Keep track of the number of objects we sweep.
        long sweptCount = 0;

        // Sweep: Collect unmarked objects onto the free-lists.
        LispObject obj = null, lastObj = null, objLink;
        try
        {
            obj = LispObject.usedList; // initialize with the head of the objList
            while (obj != null)
            {
                // The successor is saved first because link is overwritten when the object moves
                // to its free list.
                objLink = obj.link;
                if (!obj.marked)
                {
                    if (DebugGC()) { DebugPrint("Sweeping " + obj); }

                    // Dropping the table entry keeps MakeSymbol from handing out a recycled object
                    // under its old name.
                    if (Symbolp(obj))
                    {
                        // Remove the symbol from the symbol table since it is being swept.
                        symbolTable.remove(CvtToSymbol(obj).GetName());
                    }

                    sweptCount++;

                    // Move dead objects back onto their respective free-lists.
                    obj.link = obj.GetFreeList();
                    // The object's own GetFreeList and SetFreeList push it onto its type's free
                    // list; LispArray's, for one, act on its static freeList, which MakeArray
                    // draws from.
                    obj.SetFreeList(obj);

                    // Detach the object from the usedList.
                    if (lastObj == null)
                        LispObject.usedList = objLink; // New head of used list.
                    else
                        lastObj.link = objLink; // Object has been detached.
                    // lastObj stays put after a removal, since the previous live object is still
                    // the one to splice from.
                    obj = objLink;
                }
                else
                {
                    // Update lastObj -> obj was live.
                    lastObj = obj;
                    obj = objLink;
                }
            }
        }
        catch (LispException ex) { }
        return sweptCount;
    }


    // Prints out the number of objects in each list.
    private static void GCStats()
    {
        // Counts by walking each list in full, so its cost grows with the heap; GC calls it only
        // in debug mode.
        long usedListCnt = 0;
        LispObject used = LispObject.usedList;
        while (used != null)
        { usedListCnt++; used = used.link; }
        System.out.println("UsedList: " + usedListCnt + " objects.");

        long symCnt = 0;
        LispObject sym = Symbol.freeList;
        while (sym != null)
        { symCnt++; sym = sym.link; }
        System.out.println("Symbol.freeList: " + symCnt + " objects.");

        long fixCnt = 0;
        LispObject fix = Fixnum.freeList;
        while (fix != null)
        { fixCnt++; fix = fix.link; }
        System.out.println("Fixnum.freeList: " + fixCnt + " objects.");

        long subrCnt = 0;
        LispObject subr = Builtin.freeList;
        while (subr != null)
        { subrCnt++; subr = subr.link; }
        System.out.println("Builtin.freeList: " + subrCnt + " objects.");

        long stCnt = 0;
        LispObject st = LispString.freeList;
        while (st != null)
        { stCnt++; st = st.link; }
        System.out.println("String.freeList: " + stCnt + " objects.");

        long consCnt = 0;
        LispObject cons = Cons.freeList;
        while (cons != null)
        { consCnt++; cons = cons.link; }
        System.out.println("Cons.freeList: " + consCnt + " objects.");

        long arrayCnt = 0;
        LispObject array = LispArray.freeList;
        while (array != null)
        { arrayCnt++; array = array.link; }
        System.out.println("LispArray.freeList: " + arrayCnt + " object.");
	}


    // Type predicates for LispObjects.
    public static boolean Consp(LispObject e) { return e instanceof Cons; }
    public static boolean Symbolp(LispObject e) { return e instanceof Symbol; }
    public static boolean Fixnump(LispObject e) { return e instanceof Fixnum; }
    public static boolean Builtinp(LispObject e) { return e instanceof Builtin; }
    public static boolean LispStringp(LispObject e) { return e instanceof LispString; }
    /**
     * NIL is the empty list, so Listp is true for it while Consp is not.
     */
    public static boolean Listp(LispObject e) { return (e instanceof Cons) || (e == NIL); }
    public static boolean LispArrayp(LispObject e) { return e instanceof LispArray; }


    // Explicit cast routines.
    public static Cons CvtToCons(LispObject e) throws LispException
	{ 
		// Each Cvt function checks the type with its predicate and throws a LispException carrying
		// the offending object instead of letting a ClassCastException occur.
		if (Consp(e))
			return (Cons)e;

		throw new LispException("Cannot convert to CONS:", e);
	}

    public static Symbol CvtToSymbol(LispObject e) throws LispException
	{
		if (Symbolp(e))
			return (Symbol)e;

		throw new LispException("Cannot convert to SYMBOL:", e);
	}

    public static Fixnum CvtToFixnum(LispObject e) throws LispException
	{
		if (Fixnump(e))
			return (Fixnum)e;

		throw new LispException("Cannot convert to FIXNUM:", e);
	}

    public static Builtin CvtToBuiltin(LispObject e) throws LispException
	{
		if (Builtinp(e))
			return (Builtin)e;

		throw new LispException("Cannot convert to BUILTIN:", e);
	}

    public static LispString CvtToLispString(LispObject e) throws LispException
	{
		if (LispStringp(e))
			return (LispString)e;

		throw new LispException("Cannot convert to LISPSTRING:", e);
	}

    public static LispArray CvtToLispArray(LispObject e) throws LispException
	{
		if (LispArrayp(e))
			return (LispArray)e;

		throw new LispException("Cannot convert to LISPARRAY:", e);
	}


    // List accessors.
    public static LispObject Car(LispObject e) throws LispException { return (e == NIL) ? NIL : CvtToCons(e).GetCar(); }
    /**
     * Car and Cdr treat NIL as the empty list and return NIL for it; any other non-cons throws.
     * Rplaca and Rplacd instead return NIL, changing nothing, when given a non-cons.
     */
    public static LispObject Cdr(LispObject e) throws LispException { return (e == NIL) ? NIL : CvtToCons(e).GetCdr(); }
    public static LispObject Rplaca(LispObject e, LispObject f) throws LispException { if (!Consp(e)) return NIL; CvtToCons(e).SetCar(f); return e; }
    public static LispObject Rplacd(LispObject e, LispObject f) throws LispException { if (!Consp(e)) return NIL; CvtToCons(e).SetCdr(f); return e; }
    public static LispObject Caar(LispObject e) throws LispException { return Car(Car(e)); }
    /**
     * Compositions apply right to left: for (a b c), Cadr gives b, Caddr gives c and Cdddr gives
     * NIL.
     */
    public static LispObject Cadr(LispObject e) throws LispException { return Car(Cdr(e)); }
    public static LispObject Cdar(LispObject e) throws LispException { return Cdr(Car(e)); }
    public static LispObject Cddr(LispObject e) throws LispException { return Cdr(Cdr(e)); }
    public static LispObject Cadar(LispObject e) throws LispException { return Car(Cdr(Car(e))); }
    public static LispObject Caddr(LispObject e) throws LispException { return Car(Cddr(e)); }
    public static LispObject Cddar(LispObject e) throws LispException { return Cdr(Cdr(Car(e))); }
    public static LispObject Cdddr(LispObject e) throws LispException { return Cdr(Cdr(Cdr(e))); }

}
