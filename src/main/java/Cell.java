/**
 * One board cell: its direction bits (1 up, 2 right, 4 down, 8 left), the pair it belongs to
 * (0 for none, else 1..7) and whether it is an end of that pair.
 */
public class Cell {
  /**
   * Direction bits of the pipe through this cell; setFlags marks the cell dirty, a direct write to
   * this field does not.
   */
  public int flags;
  public int pair;
  public boolean endpoint;
  /**
   * Every setter and clear set this flag, and nothing in this class resets it.
   */
  public boolean dirty;

  public void setFlags(int flags) {
    this.flags = flags;
    this.dirty = true;
  }

  /**
   * An end keeps its own pair. Returns the pair the cell holds afterwards.
   */
  public int setPair(int pair) {
    // Only setEndpoint makes an end, so drawing a pipe over an end leaves the end's pair as it
    // was, though the cell is still marked dirty.
    if (!this.endpoint)
      this.pair = pair;
    this.dirty = true;
    return this.pair;
  }

  public void setEndpoint(int pair) {
    this.pair = pair;
    this.endpoint = true;
    this.dirty = true;
  }

  public void clear() {
    this.flags = 0;
    this.pair = 0;
    this.endpoint = false;
    this.dirty = true;
  }
}
