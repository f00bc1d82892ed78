/*
 * Provides an AWT component that paints a string down the canvas, one character per line, each
 * centred in the canvas width.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Toolkit;

public class Lisp51UI {
	
	//
	// VerticalLabel draws its text one character per line, top to bottom.
	//

	static public class VerticalLabel extends Canvas{
	    private String text;
	    private int width;
	    private Font displayFont;
	    private FontMetrics fm;
	    
	    public VerticalLabel(String text, Font displayFont) {
	        this.text = text;
	        this.displayFont = displayFont;
	        // Zero means the canvas width isn't known yet; paint reads it on first use.
	        width = 0;
	        fm = Toolkit.getDefaultToolkit().getFontMetrics(displayFont);
	        setBackground(Color.white);
	    }
	    public Dimension getPreferredSize() {
	        // Width allows three 'W' glyphs; height gives one line per character plus two spare
	        // lines, so 5 characters at a 15-pixel line height ask for 105 pixels.
	        int width = fm.charWidth('W')*3;
	        int height = fm.getHeight()*text.length() + fm.getHeight()*2;
	        return new Dimension(width, height);
	    }
	    public Dimension getMinimumSize() {
	        return getPreferredSize();
	    }
	    public void paint(Graphics g) {
	        // Captured only once, so a later resize doesn't re-centre the characters.
	        if (width == 0) width = getSize().width;
	        g.setFont(displayFont);
	        // Lines advance by the font's ascent rather than the full line height that
	        // getPreferredSize assumes.
	        int h = fm.getAscent();
	        int len = text.length();
	        int y = h;
	        for (int i = 0; i < len; i++) {
	            String ch = String.valueOf(text.charAt(i));
	            int x = (width - fm.stringWidth(ch))/2;
	            g.drawString(ch, x, y);
	            y = y + h;
	        }
	    }
	} //  End of VerticalLabel class
} // end Lisp51UI
