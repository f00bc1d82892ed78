/*
 * Adds one character of lookahead to a StringReader: peek reads ahead and raises the backup flag,
 * so the next read returns that same character instead of consuming a new one.
 */
import java.io.IOException;
import java.io.StringReader;

/*
 * This is a version of StringReader that allows
 * to peek one char into the input stream.
 */

class LispStringReader extends StringReader
{
    /**
     * Static, so it holds the last character read by any instance.
     */
    private static int lastChar=0;

    private boolean backup = false;
    
    public LispStringReader(String str)
    {
        super(str);
    }
    
    public int read() throws IOException
    {
        if (backup)
        {
            backup = false;
            return lastChar;
        }
        else
        {
            lastChar = super.read();
            return lastChar;
        }
    }

    /**
     * Replays the last character read; only one character can be pending, so a second unread, or
     * an unread after peek, throws.
     */
    public void unread() throws LispException
    {
        if (backup)
        {
            throw new LispException("READ: cannot push back into string");
        }
        else
        {
            backup = true;
        }
    }

    /**
     * Repeated peeks return the same character, including -1 at end of input, until read clears
     * the flag.
     */
    public int peek() throws IOException
    {
        if (!backup)
        {
            backup = true;
            lastChar = super.read();
            return lastChar;
        }
        else
        {
            return lastChar;
        }
    }
}
