/**
 * Turns text into Lisp objects. CheckSexpr scans raw characters to judge whether the input holds a
 * complete expression. ReadSexpr pulls tokens from the shared Lexer and builds the object,
 * recursing through ReadList for lists. Quote-style prefixes become two-element lists headed by a
 * marker symbol, and a ] closes every list still open. Both methods consume characters from the
 * reader they are given.
 */
public class Parser extends Lisp51ToolKit {

    /**
     * Shared by ReadSexpr and ReadList across recursion, so a token backed up in one is the next
     * token the other receives.
     */
    Lexer lexer;

    public Parser() {
        lexer = new Lexer();
    }

    /*
     * Check whether or not input is likely to be a s-expr.
     */
    public boolean CheckSexpr(LispStringReader in) throws LispException {
        int ch;
        // A double quote inside |...| does not start a string, and a bar inside a string does not
        // start an atom; comments and parentheses count only when both flags are false.
        boolean InString = false, InAtom = false;
        int num_lparen = 0;

        try {
            /*
             * An input is an atom or a list
             */
            while ((ch = in.read()) != -1) {

                /*
                 * Check if we're starting/ending an atom
                 */

                if (InString == false) {
                    if (ch == '|') {
                        if (InAtom == false)
                            InAtom = true;
                        else
                            InAtom = false;
                    }
                }

                /*
                 * check if we're entering/leaving a string
                 */
                if (InAtom == false) {
                    if (ch == '\"') {
                        if (InString == false)
                            InString = true;
                        else
                            InString = false;
                    }
                }

                /*
                 * Comment ?
                 */
                if ((InAtom == false) && (InString == false)) {
                    // A semicolon skips to the end of the line; afterwards ch holds the newline or
                    // -1, so this while runs once and the newline matches nothing below.
                    while (ch == ';') {
                        while (((ch = in.read()) != -1)
                                && ch != '\n')
                            ;
                    }

                    // End of input inside a comment ends the scan; if no ( was seen yet, the input
                    // counts as complete.
                    if (ch == -1)
                        break;
                }

                /*
                 * beginning of list
                 */
                if ((InAtom == false) && (InString == false)) {
                    if (ch == '(') {
                        // Only the first ( is consumed here; the second loop counts nesting from
                        // 1.
                        num_lparen = 1;
                        break;
                    }
                }
            }

            /*
             * this is atom
             */
            if (num_lparen == 0 && InAtom == false && InString == false)
                return true;

            // For "(a (b))" the count goes 1, 2, 1, 0 and the scan ends with true, while "(a (b)"
            // ends at 1 and falls through to false.
            while ((ch = in.read()) != -1) {

                if (InString == false) {
                    if (ch == '|') {
                        if (InAtom == false)
                            InAtom = true;
                        else
                            InAtom = false;
                    }
                }

                if (InAtom == false) {
                    if (ch == '\"') {
                        if (InString == false)
                            InString = true;
                        else
                            InString = false;
                    }
                }

                /*
                 * Comment ?
                 */
                if ((InAtom == false) && (InString == false)) {
                    while (ch == ';') {
                        while (((ch = in.read()) != -1)
                                && ch != '\n')
                            ;
                    }

                    if (ch == -1)
                        break;
                }

                /*
                 * for list
                 */
                if (InAtom == false && InString == false) {
                    // Once the count is zero, the next character outside an atom or string stops
                    // the scan, so text after a balanced list is never examined.
                    if (num_lparen <= 0)
                        break;

                    // A ] sets the count to zero, matching ReadList, where one ] closes every open
                    // list.
                    if (ch == '(')
                        num_lparen++;
                    else if (ch == ')')
                        num_lparen--;
                    else if (ch == ']')
                        num_lparen = 0;
                }
            }

            /*
             * list is complete
             */
            if (num_lparen <= 0 && InString == false && InAtom == false)
                return true;
        } catch (Exception e) {
            // Any exception raised while reading is rethrown as a LispException with a READ:
            // prefix.
            throw new LispException("READ: " + e.getMessage());
        }

        // Reached when input ends with a list still open or inside an unclosed string or |...|
        // atom.
        return false;
    }

    /*
     * Read a single s-expr from the input file/string, return NULL if EOF is
     * encountered.
     */
    public LispObject ReadSexpr(LispStringReader in) throws LispException {
        LispObject result, tmp;
        Token token;

        // A ] at top level closes nothing, so it is skipped; this also consumes the ] that
        // ReadList leaves backed up after closing the outermost list.
        while ((token = lexer.GetToken(in)).type == Token.RBRACKET_TOKEN)
            ;

        switch (token.type) {
        case Token.EOF_TOKEN:
            // null signals end of input; callers that need another element treat it as an error.
            result = null;
            break;
        case Token.LPAREN_TOKEN:
            result = ReadList(in);
            break;
        case Token.RPAREN_TOKEN:
            throw new LispException("READ: unexpected )");
        case Token.DOT_TOKEN:
            throw new LispException("READ: unexpected .");
        case Token.QUOTE_TOKEN:
            if ((tmp = ReadSexpr(in)) == null)
                throw new LispException("READ: unexpected EOF after \'");
            // 'x becomes the list (QUOTE x); the next four cases build the same shape with their
            // own marker.
            result = MakeCons(QUOTE, MakeCons(tmp, NIL));
            break;
        case Token.FNQUOTE_TOKEN:
            if ((tmp = ReadSexpr(in)) == null)
                throw new LispException("READ: unexpected EOF after #\'");
            result = MakeCons(FUNCTION, MakeCons(tmp, NIL));
            break;
        case Token.BACKQUOTE_TOKEN:
            if ((tmp = ReadSexpr(in)) == null)
                throw new LispException("READ: unexprected EOF after `");
            result = MakeCons(BACKQUOTE, MakeCons(tmp, NIL));
            break;
        case Token.COMMA_TOKEN:
            if ((tmp = ReadSexpr(in)) == null)
                throw new LispException("READ: unexpected EOF after ,");
            result = MakeCons(COMMA, MakeCons(tmp, NIL));
            break;
        case Token.COMMA_AT_TOKEN:
            if ((tmp = ReadSexpr(in)) == null)
                throw new LispException("READ: unexpected EOF after ,@");
            result = MakeCons(COMMA_AT, MakeCons(tmp, NIL));
            break;
        case Token.NUMBER_TOKEN:
        case Token.SYMBOL_TOKEN:
        case Token.STRING_TOKEN:
            result = token.value;
            break;
        default:
            throw new LispException("READ: unknown token type");
        }

        return result;
    }

    /*
     * Read a list, assumes that the leading ( has been parsed.
     */
    private LispObject ReadList(LispStringReader in) throws LispException {
        LispObject tmp, ret, head;
        Token token;

        if ((token = lexer.GetToken(in)).type == Token.RPAREN_TOKEN
                || token.type == Token.RBRACKET_TOKEN) {
            // The ] is pushed back so each enclosing ReadList also sees it and closes.
            if (token.type == Token.RBRACKET_TOKEN)
                lexer.BackupToken();

            return NIL;
        } else if (token.type == Token.DOT_TOKEN) {
            throw new LispException("READ: . may not follow (");
        } else {
            // Pushed back so ReadSexpr reads a whole element starting with this token, such as a
            // nested list or a quoted form.
            lexer.BackupToken();
            tmp = MakeCons(ReadSexpr(in), NIL);
            ret = tmp;
            // head keeps the first cons for the return value, while ret tracks the tail that each
            // new element is appended to.
            head = ret;
            // Balanced by the Release call just before head is returned.
            Preserve(ret);
        }

        /*
         * Start building a list
         */
        while ((token = lexer.GetToken(in)).type != Token.RPAREN_TOKEN
                && token.type != Token.RBRACKET_TOKEN
                && token.type != Token.DOT_TOKEN) {
            lexer.BackupToken();

            if ((tmp = ReadSexpr(in)) == null)
                throw new LispException("READ: unexpected EOF in list");
            (CvtToCons(ret)).SetCdr(MakeCons(tmp, NIL));

            // Advancing the tail lets each append happen without walking the list from head.
            ret = Cdr(ret);
        }

        // For "((a ]" the inner call stops here with (a) and backs the ] up; the outer loop gets
        // the same ], builds ((a)) and backs it up again for ReadSexpr to skip.
        if (token.type == Token.RBRACKET_TOKEN)
            lexer.BackupToken();

        // For "(a . b)" the loop stopped at the dot with ret holding (a); its cdr becomes b,
        // giving the pair (a . b) rather than a proper list.
        if (token.type == Token.DOT_TOKEN) {
            (CvtToCons(ret)).SetCdr(ReadSexpr(in));

            // Exactly one element may follow the dot; any token other than ) or ] after it is an
            // error.
            if ((((token = lexer.GetToken(in)).type == Token.RBRACKET_TOKEN)
                    || token.type == Token.RPAREN_TOKEN) == false) {

                throw new LispException(
                        "READ: . must precede the last item in the list");
            } else if (token.type == Token.RBRACKET_TOKEN)
                lexer.BackupToken();
        }

        Release();
        return head;
    }
}
