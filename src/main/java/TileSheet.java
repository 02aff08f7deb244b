/*
 * Splits an image into a grid of equal tiles and tracks the shown tile, its anchor and its
 * visibility. Each getter returns 0 and each setter does nothing unless the static lock value
 * equals its Guard.checks entry.
 */
import javax.microedition.lcdui.Image;

public class TileSheet
{
  public Image image;

  public int anchorX;
  public int anchorY;

  public int tileWidth;
  public int tileHeight;

  public int tileX;
  public int tileY;

  public int columns;
  public int rows;

  public int frame;

  public boolean visible;

  // Must match entries of Guard.checks, otherwise the methods below do nothing
  public static int lockA = 9846;
  public static int lockB = 13292;

  public TileSheet(Image image, int columns, int rows)
  {
    this.image = image;


    this.columns = columns;
    this.rows = rows;

    // Integer division drops leftover pixels, and zero columns or rows throws ArithmeticException.
    tileWidth = image.getWidth() / this.columns;
    tileHeight = image.getHeight() / this.rows;
  }

  public int getAnchorX()
  {if(lockB!=Guard.checks[19])return 0;
    return anchorX;
  }

  public int getAnchorY()
  {if(lockA!=Guard.checks[18])return 0;
    return anchorY;
  }

  public void setFrame(int frame)
  {if(lockB!=Guard.checks[19])return;


    this.frame = frame;

    // Frames count row by row; with 4 columns, frame 6 gives tileX 2*tileWidth and tileY
    // 1*tileHeight.
    tileX = (frame % columns) * tileWidth;
    tileY = (frame / columns) * tileHeight;
  }

  public void setAnchor(int x, int y)
  {if(lockB!=Guard.checks[19])return;


    anchorX = x;
    anchorY = y;
  }

  public void setVisible(boolean visible)
  {if(lockB!=Guard.checks[19])return;
    this.visible = visible;
  }
}
