import java.io.IOException;

/**
 * Turns characters from a LispStringReader into Tokens one at a time. backup and lastToken are
 * static, so the one-token pushback is shared by every Lexer.
 */
class Lexer extends Lisp51ToolKit {
    /* If this is set to TRUE, pretend that the last GetToken was not done */

    private static boolean backup = false;

    /* We need to save the last token read in case it has to be read again */

    private static Token lastToken = null;

    /* is s an allowed character in a symbol? */

    private boolean Symbolic(int s) {
        return Character.isLetterOrDigit((char) s) ||
                s == '|' ||
                s == '!' ||
                s == '@' ||
                s == '$' ||
                s == '%' ||
                s == '^' ||
                s == '&' ||
                s == '*' ||
                s == '+' ||
                s == '-' ||
                s == '=' ||
                s == '_' ||
                s == '<' ||
                s == '>' ||
                s == '/' ||
                s == ':' ||
                s == '?';
    }

    /* Set it so the next time GetToken is called, the last token is returned */

    public void BackupToken() throws LispException {
        // Only the last token is kept, so only one token can be pushed back.
        if (backup)
            throw new LispException("READ: cannot back up two tokens");
        backup = true;
    }

    /* StringReader::Get token returns a Token found in the read buffer */
    public Token GetToken(LispStringReader buff)
            throws LispException {

	/* If backup is set, return the last token */

        if (backup) {
            // Clearing the flag means the replayed token is returned once. lastToken is unchanged,
            // so it can be backed up again afterwards.
            backup = false;
            return lastToken;
        }

        try {
		/* NC holds the next character from the string in integer format to
		 * make EOF easy
		 */
            int nc;

		/* Keep getting characters until you get one that isn't white-space */

            for (; ; ) {
                // -1 means EOF. Every return below assigns lastToken so BackupToken can replay it.
                nc = buff.read();

		    /* If you hit the EOF, oh well */
                if (nc == -1) return lastToken = new Token(Token.EOF_TOKEN);    /* EOF */

		/* Skip Comments */
                if (nc == ';') {
                    // A ';' comment runs to the newline. That newline then counts as whitespace,
                    // so skipping continues on the next line.
                    for (; ; ) {            /* Read until find EOL or EOF */
                        nc = buff.read();

			    /* If you hit the EOF, oh well */
                        if (nc == -1) return lastToken = new Token(Token.EOF_TOKEN);    /* EOF */

			    /* If it is an EOL, stop skipping comments */
                        else if (nc == '\n')
                            break;
                    }
                }

		/* If it isn't whitespace, exit the loop */
                if (!Character.isWhitespace((char) nc))
                    break;
            }

		/* Return Token */
            if (nc == '(') return lastToken = new Token(Token.LPAREN_TOKEN);
            else if (nc == ')') return lastToken = new Token(Token.RPAREN_TOKEN);
            else if (nc == ']') return lastToken = new Token(Token.RBRACKET_TOKEN);
            else if (nc == '\'') return lastToken = new Token(Token.QUOTE_TOKEN);
		else if (nc == '`') return lastToken = new Token(Token.BACKQUOTE_TOKEN);
            else if (nc == ',') {
                // One character of lookahead: ",@" gives COMMA_AT. Otherwise the character is
                // unread so that it starts the next token.
                nc = buff.read();
                if (nc == -1) throw new LispException("READ: unexpected EOF after ,");
                if (nc == '@') lastToken = new Token(Token.COMMA_AT_TOKEN);
                else {
                    buff.unread();
                    lastToken = new Token(Token.COMMA_TOKEN);
                }
                return lastToken;
            } else if ((nc == '.') && !Symbolic(buff.peek())) /* Dot with no symbolic after */
                return lastToken = new Token(Token.DOT_TOKEN);

		/* If there is some sign of macro handling */
            if (nc == '#') {
			/* Check for sharpquote thingy */
                nc = buff.read();
                if (nc == -1) throw new LispException("READ: unexpected EOF after #");
                // Only #' is accepted. Any other character after '#' is unread and reported as an
                // error.
                if (nc != '\'') {
                    buff.unread();
                    throw new LispException("READ: # not followed by '");
                } else return lastToken = new Token(Token.FNQUOTE_TOKEN);
            }

		/* If got to here, the character was not a special character, thus
		 * it must be the beginning of a literal. We'll try a STRING
		 * (actually a JAVA String) literal first, followed by a NUM and
		 * then a SYMBOL. If none of these match we're outta  here!
		 */
            else if (nc == '"') {
			/* Build the String literal. Stop at the next double quote.
			 * If an EOF is encountered, punt!
			 */
                StringBuffer s = new StringBuffer(128);

                for (; ; ) {
                    if ((nc = buff.read()) == -1)
                        throw new LispException("READ: unexpected EOF in string literal");
                    else if (nc == '"')
                        break;
                    else if (nc != '\\')
                        s.append((char) nc);
                    else {
				/* Grab the next character to check escape sequence */
                        nc = buff.read();
                        // Only \\, \", \' and \n are recognised escapes. Any other character after
                        // a backslash is an error.
                        if (nc == '\\' || nc == '"' || nc == '\'')
                            s.append((char) nc);
                        else if (nc == 'n')
                            s.append('\n');
                        else if (nc == -1)
                            throw new LispException("READ: unexpected EOF in string literal");
                        else
                            throw new LispException("READ: improper escape sequence: \\" + (char) nc);
                    }
                }
			/* Return the literal */
                return lastToken = new Token(Token.STRING_TOKEN, MakeString(new String(s)));
            }
            // A dot that reaches here was followed by a symbolic character, so ".5" or ".A" starts
            // a symbol rather than a DOT token.
            if (!Symbolic(nc) && nc != '.')    /* Not an allowed character! (A dot here begins a symbol) */
                throw new LispException("READ: invalid character: (" + nc + ")" + (char) nc);
            else {
			/* If we get here, we build the potential SYMBOL. At the end, we'll
			 * check to see if it is a NUMBER. If so, we'll build a NUMBER token,
			 * otherwise we'll build a SYMBOL token.
			 */

			/* Locals to hold size, maybe number?, and symbol String */
                int s = 0;        /* Character count */
                boolean maybeNumber = false;

			/* First char goes into SymBuff */
                StringBuffer SymBuff = new StringBuffer(128);

                // A number is only possible when the first character is a digit, '+' or '-'.
                // Long.parseLong makes the final decision.
                if (Character.isDigit((char) nc) || (nc == '+') || (nc == '-'))
                    maybeNumber = true;
                SymBuff.append(Character.toUpperCase((char) nc));
                // A leading '|' opens an escaped run. s counts its characters so that the first
                // one replaces the '|' placeholder at index 0 and later ones are appended. Escaped
                // characters keep their case.
                if (SymBuff.charAt(s) == '|') {
                    maybeNumber = false;
                    s = 0;
			    /* Read until get '|' */
                    for (; ; ) {
                        nc = buff.read();
                        if (nc == '|') break;
                        if (nc == -1) throw new LispException("READ: EOF encountered in escape mode");
                        if (s == 0)    /* At beginning, do special */
                            SymBuff.setCharAt(0, (char) nc);
                        else    /* otherwise append */
                            SymBuff.append((char) nc);
                        ++s;
                    }
                }

		/* Grab all the symbolic chars in buff, converting to uppercase
		 */
                for (; ; ) {
                    // Symbolic characters are uppercased. A '|' inside a symbol starts another
                    // escaped run kept as written, e.g. a|b|c reads as AbC.
                    nc = buff.read();    /* Get another char */
                    if (nc == -1) break;    /* Stop here if end of file */
                    if (Symbolic(nc)) {    /* Put it in the buffer if symbolic */
				/* I have always been nervous about using the vertical bar to
				 * enclose symbols which itself happens to be symbolically
				 * meaningful. So what follows is a little bit of a kludge which
				 * says that if we hit a vertical bar, we enclose everything we
				 * find until we hit another vertical bar, just forgetting
				 * about the usual conversion to uppercase and stuff.
				 */
                        if (nc == '|') {
                            maybeNumber = false; /* Hitting a vertical bar - NOT NUMBER */
                            for (; ; ) {
                                nc = buff.read();    /* Grab another char */
                                if (nc == '|') break;    /* Check for |, dying if neccessary */
                                if (nc == -1) throw new LispException("READ: EOF encountered in escape mode");
                                SymBuff.append((char) nc);
                                ++s;        /* Incriment character count */
                            }
                        } else    /* Any other symbolic character */
                        {
                            ++s;        /* Incriment character count */
                            SymBuff.append(Character.toUpperCase((char) nc));
                        }
                    } else {
		/* This character doesn't belong, so put it back in the buffer
		 * for next time and finish building the Token.
		 */
                        buff.unread();
                        // The non-symbolic character was unread, so it starts the next token, e.g.
                        // the ')' ending "(a b)".
                        break;        /* Not a valid SYMBOL char, break */
                    }
                }

		/* Now, check to see if it is a number */
                long num = 0;
                int tokenType = Token.NUMBER_TOKEN;

                // "-12" gives fixnum -12. "1A", a lone "+", or a value beyond long range fail to
                // parse and become symbols.
                if (maybeNumber) {
			/* We use the old JAVA trick to see if something is a number */
                    try {
				/* An initial - means num must be negative */
                        num = Long.parseLong(SymBuff.toString());
                    } catch (NumberFormatException NFE) {
                        tokenType = Token.SYMBOL_TOKEN;
                    }
                } else tokenType = Token.SYMBOL_TOKEN;

                if (tokenType == Token.NUMBER_TOKEN)
                    return lastToken = new Token(Token.NUMBER_TOKEN, MakeFixnum(num));
                else
                    return lastToken = new Token(Token.SYMBOL_TOKEN, MakeSymbol(SymBuff.toString()));
            }
        } catch (IOException IOE) {
            // I/O failures surface as a LispException, like other read errors.
            throw new LispException("READ: " + IOE.getMessage());
        }
    }
}
