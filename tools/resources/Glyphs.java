import java.awt.*;
import java.awt.image.BufferedImage;
// Dumps glyphs 32..126 of a sans-serif font: one line per char "code advance w h" then h rows of 0/1.
public class Glyphs {
    public static void main(String[] a) throws Exception {
        // a[0], the font size, is required. An optional second argument "bold" picks the bold
        // face.
        int size = Integer.parseInt(a[0]);
        boolean bold = a.length > 1 && a[1].equals("bold");
        Font f = new Font("DejaVu Sans", bold ? Font.BOLD : Font.PLAIN, size);
        // A glyph taller or wider than 64 px would make getRGB read past the canvas, so keep sizes
        // small.
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setFont(f);
        FontMetrics fm = g.getFontMetrics();
        // The height leaves out leading: with ascent 11 and descent 3, each glyph dumps 14 rows.
        int h = fm.getAscent() + fm.getDescent();
        System.out.println(h + " " + fm.getAscent());
        for (int c = 32; c < 127; c++) {
            // Clear to black for every char so the previous glyph doesn't leak into this one.
            g.setColor(Color.BLACK); g.fillRect(0, 0, 64, 64);
            g.setColor(Color.WHITE);
            // Antialiasing is off so pixels are pure black or white and the 127 threshold splits
            // them exactly.
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            // The baseline sits at the ascent so the tallest glyph starts at row 0.
            g.drawString(String.valueOf((char) c), 0, fm.getAscent());
            int adv = fm.charWidth((char) c);
            // At least one column is dumped even for a zero advance.
            int w = Math.max(adv, 1);
            System.out.println(c + " " + adv + " " + w + " " + h);
            for (int y = 0; y < h; y++) {
                StringBuilder sb = new StringBuilder();
                for (int x = 0; x < w; x++) sb.append((img.getRGB(x, y) & 0xFF) > 127 ? '1' : '0');
                System.out.println(sb);
            }
        }
    }
}
