/*
 * Runs a grid puzzle in which numbered endpoint pairs are joined by drawn paths. A level number
 * picks a packed code and a style that mirrors coordinates and reorders pairs; loadLevel decodes
 * it into endpoint arrays, and reset places those endpoints on the 11 by 11 cell grid. move steers
 * the cursor and, in drag mode, either undoes the last step or calls extendPath. extendPath
 * rewrites direction bits and pair ids on two cells, cuts links it replaces, and re-traces chains
 * to find joined pairs and a solved board. Snapshots use one byte per cell for a two-slot undo
 * ring, and loadLevel must run before reset, readState or writeState because they depend on its
 * row and column counts.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

public class PipePuzzle {
  /**
   * Indexed [row][col]; only the first rowCount rows and columnCount columns are used. Direction
   * bits in a cell's flags are 1 up, 2 right, 4 down and 8 left, as stepRow and stepCol apply
   * them.
   */
  public Cell[][] cells = new Cell[11][11];
  /**
   * Endpoint columns and rows, two entries per pair: pair k (counting from 1) uses indices 2k-2
   * and 2k-1, so 14 entries hold seven pairs.
   */
  public int[] cols = new int[14];
  public int[] rows = new int[14];
  public int pairCount;
  /**
   * Indexed by pair id; entry 0 absorbs traces of unowned chains, and ids 1 to 7 become true when
   * tracePath finds both endpoints of that pair joined.
   */
  private boolean[] pairLinked = new boolean[8];
  public int rowCount;
  public int columnCount;
  public int levelIndex;
  public int levelNumber;
  public int currentGroup;
  /**
   * Current level number for each difficulty group, kept inside four times that group's share of
   * levelBounds.
   */
  public int[] levelSeeds = new int[5];
  public boolean[] levelSolved = new boolean[5];
  public int cursorRow;
  public int cursorCol;
  public boolean cursorVisible;
  /**
   * Set to 2 right after the cursor moves, so the next blink tick is skipped; after that it
   * alternates between 1 (cursor shown) and 0.
   */
  private int blinkPhase;
  public int hintsOn = 1;
  public boolean dragMode;
  public boolean moved;
  public boolean finished;
  public boolean unscored;
  /**
   * Reset to 0 by resetUndo and when a path restarts from an endpoint; stored in the high nibble
   * of the second snapshot byte.
   */
  private int lastDir;
  /**
   * Where the most recent tracePath stopped; callers read it to continue from the far end of a
   * chain.
   */
  private int lastRow;
  private int lastCol;
  /**
   * Set to -1 after any accepted cursor move, to 0 when a step joins a pair, and to 1 when every
   * pair is joined.
   */
  public int status;
  /**
   * Two-slot ring of snapshots: undoTop is the next slot to write, and undoCount is how many slots
   * are valid (at most 2).
   */
  private UndoSlot[] undoStack = new UndoSlot[2];
  private int undoCount;
  private int undoTop;
  private boolean undoFlag;
  /**
   * Cumulative start index in levelCodes for each of the five groups; group g owns codes
   * levelBounds[g] to levelBounds[g+1]-1 and four times that many level numbers, one per style.
   */
  private static final int[] levelBounds = {
    0, 36, 94, 156, 210, 250
  };
  // Each code holds width, height and pair count as hex digits, followed by the endpoint coordinates.
  private static final String[] levelCodes = {
    "643003210022142", "643003010411142", "643003110322153", "643004251123252",
    "643304241231153", "643502231234203", "643104330224112", "643003201312153", "643403201422153",
    "643104250122253", "643102320423011", "643204341221253", "643003211532113", "643105350114203",
    "643401341221242", "643003201312153", "643003231135112", "643004250112103", "643005251123253",
    "643402350221242", "643113221413152", "643004240122123", "643003101412153", "643002250123103",
    "643203211534103", "643502111534113", "643003212532242", "643004250123213", "643401150123103",
    "643004211533203", "643003211431242", "643003141331243", "643501131035112", "643303240031142",
    "643410251224203", "643003111434103", "7543034602111535113", "7542033413461132253",
    "7540012406421525113", "7543024114203433304", "7542063403360226143", "75520231133314241530334",
    "7541132215131644113", "753024412034213", "75500141043205160123153", "7543022112321333153",
    "75500121103514352240464", "7540043514412643204", "7540042225321641133", "7546042115231235103",
    "7542013113351036334", "7543004113451135314", "7541013113331434203", "7540041112431445112",
    "7540042213361136234", "7541151211332645204", "7540032406451041252", "7543032400311534213",
    "75530136031115351230334", "7540032514412642234", "7540034214231131244", "7540052103160211364",
    "753005010433164", "7546041116422035213", "7542004216351223253", "7541154216431245143",
    "7541133214241532254", "753313411445112", "7541162310451231264", "7540032604251221252",
    "7541133225232645334", "7540063605351123204", "7541142311241145104", "7540022500421511242",
    "7540043402221044223", "753114231644132", "7544011512412644363", "7540012215341645113",
    "7543004114221133253", "7541143311451124264", "7541042602322645244", "7541151213331545204",
    "7541151416412533204", "7542032115351136304", "7541163210431225132", "7543032513312645304",
    "7540033516412632304", "753304211514122", "7541151315341641243", "7542023404222645213",
    "7543064114241133204", "7541142211441532234", "7544042116451141254", "7546021115341525122",
    "8643125612322053335", "8641164214331055204", "86511334164226552134314", "8640061402321745164",
    "86521143144413451645215", "86511713124514512526305", "863007010140242", "86530541171516433734314",
    "8642064113552140354", "8644044215461021464", "86540521134416432244203", "86500531113215241631464",
    "86540751154313432625203", "8641145312451051252", "86570025155126332645314", "86540321142611452451364",
    "86500447063216451353214", "8641143611432756223", "86511642114416132355304", "8645042701411527153",
    "86530431163610242143364", "8640052411251245305", "8644022215331615205", "86500722173415442345223",
    "8640061411222756223", "86530521153611442641305", "86510431134311352646314", "8645034611422734204",
    "8640044704542051354", "86511342154312541745123", "86511242164615332627243", "8641154314552246405",
    "86511615122507543646314", "86511343164612332445273", "86511512161317543146335",
    "86500243053403421516114", "86540542133026252145374", "86510635052312412152265", "8640014204201611305",
    "86511633175614362332405", "86570241164217232624304", "86511633171427552234305",
    "86511642114514502437253", "86540231161311252146244", "8640075702321256245", "8640064015321355214",
    "86511644114614522034475", "86540751143611412426223", "8645013015322645225", "8640053213441045112",
    "86500143024116151647234", "86530146112225442756204", "8643164414461557223", "8640023703321620253",
    "8642022324452051345", "8647022014261135304", "86501422174611453247344", "86500712164415351333214",
    "8644042116321416122", "8643044116461026314", "86530537054113461133215", "8640034317461442373",
    "97540061175127343655314", "97560141124711232746466", "97580035115326233645236",
    "97551157122523672555314", "97500741145618471244375", "97511754115230633835325",
    "97530621155127264368415", "97550541164413671151335", "97511644153712452332336",
    "976003111367115634535651325", "97500622165618682143306", "97511646115711432623336",
    "97571332275430663351445", "97511344175526562153364", "97540741182611571457536",
    "97530631164413551152225", "97540215023117431627124", "976405511526112711562133476",
    "97500154072218471648234", "97550753156712533835306", "97511412164314652066214",
    "97580225125710672235314", "976116121534115130683548435", "97500411174711232157386",
    "976005480415135126322251575", "97500511154718553158325", "97511713265428662036324",
    "976305321145115617562552346", "97530555075513671221565", "976201250151162225642756314",
    "97511714143228453068334", "9740053511412562236", "97500641052814562153385", "97500324175517671127215",
    "97511433186610671526405", "97530431175711533657336", "97500524124711263351575",
    "97550542175318471335274", "976803211342233526472531444", "97550345155022512532206",
    "97570151172714203645484", "97511554165622443665376", "976703511632164417271151306",
    "97501621161516522866324", "97550457103025322833315", "97500548065822333867406",
    "97530251155223542566203", "97511443125126242765305", "976116241645175124532356306",
    "97500527123127562152456", "97540442156533463247546", "97520711146720363156436",
    "976301511655103712383464475", "97530538054113461047233", "b8510751266139663777316",
    "b86606311469144529614652577", "b86117641569125225572859335", "b86108241141297833795571666",
    "b86119551159112935614761696", "b8600166096a035415692768497", "b86505511569225228582664384",
    "b86307311949132522613965406", "b8560441134419491433307", "b874114917602652235520782667415",
    "b8542a65216724482536436", "b860023114582a5139593a73507", "b840082a0338112a152",
    "b86004341461296429323567304", "b86304470369164825343968425", "b86309311966194821463551565",
    "b86702511859114326413944495", "b87304440a411255176611681959196", "b86225482644383533763764416",
    "b876085a01131759156622503452316", "b86307411764193229682462566", "b86119291124285139593251496",
    "b8660749144227332966284a334", "b871175211631145196617471469165", "b86105312578166148464071585",
    "b8510859122422433054416", "b86a024511471762283731682a7", "b86316641038286921694551596",
    "b8511962164911652378304", "b870082413561229112736715478507", "b8560257015115613856407",
    "b86119251916185724703664426", "b8630741196812652372457a485", "b860076a07481a7125362866607",
    "b851164529662a7821454a6", "b874003112531124185718643671446", "b86005570723273421663961393",
    "b86306511555196821673975485", "b876043511491242296831654953567", "b86416561157196226682472375"
  };
  /**
   * Shared by all instances; when set, loadLevel swaps width and height and rotates the endpoint
   * coordinates.
   */
  private static boolean flipped = false;
  // Each method only runs while its value matches the corresponding entry of Guard.keys.
  public static int gate8=44177, gate9=10980, gate10=9149, gate11=9149, gate12=50363, gate13=11773;

  /**
   * Holds one serialized board together with the direction that reverts it: save stores the
   * opposite of the step about to be made, and restore applies the snapshot only when called with
   * that direction or 0, falling back to reset if the snapshot cannot be read.
   */
  private class UndoSlot {
    private int backDir;
    private byte[] savedState;

    public boolean restore(int dir) {
      // A dir of 0 restores unconditionally; any other direction must be the way back, so a step
      // right (2) is undone only by a move left (8).
      if ((dir != 0) && (dir != this.backDir))
        return false;
      if (!PipePuzzle.this.loadFrom(this.savedState))
        PipePuzzle.this.reset();
      return true;
    }

    public void save(int dir) {
      this.backDir = PipePuzzle.this.oppositeFlags(dir);
      this.savedState = PipePuzzle.this.writeState(null).toByteArray();
    }
  }

  /**
   * Zero seeds are replaced by a random level inside each group's range; for group 1 that is 144
   * plus a value below 232, giving 144 to 375. A non-null array is kept as the seeds array itself
   * and needs at least five entries.
   */
  public PipePuzzle(int[] seeds) {
    if (seeds != null)
      this.levelSeeds = seeds;
    Random random = new Random();
    for (int i = 0; i < 5; i++)
      if (this.levelSeeds[i] == 0)
        this.levelSeeds[i] = (4 * levelBounds[i] + Math.abs(random.nextInt()) % (4 * (levelBounds[i + 1] - levelBounds[i])));
    for (int i = 0; i < 11; i++)
      for (int k = 0; k < 11; k++)
        this.cells[i][k] = new Cell();
    for (int i = 0; i < 2; i++)
      this.undoStack[i] = new UndoSlot();
  }

  /**
   * Called on a timer tick; returns whether a redraw was requested. A finished board and the first
   * tick after a move both return false.
   */
  public boolean blink() {
    if (gate10 != Guard.keys[10]) return false;
    if (this.finished)
      return false;
    if (this.blinkPhase > 1) {
      this.blinkPhase -= 1;
      return false;
    }
    // Phase 1 becomes 0 and hides the cursor; phase 0 becomes 1 and shows it.
    this.blinkPhase ^= 1;
    return requestRedraw(this.blinkPhase == 1);
  }

  /**
   * Applies one drag step from the cursor cell toward dir, editing the links and pair ids of both
   * cells; it assumes the neighbour lies inside the grid, which move checks first. Returns false
   * for dir 0 or when the neighbour is an endpoint of a pair other than the cursor cell's.
   */
  private boolean extendPath(int dir) {
    if (gate10 != Guard.keys[10]) return false;
    if (dir == 0)
      return false;
    Cell curCell = this.cells[this.cursorRow][this.cursorCol];
    int curFlags = curCell.flags;
    int curPair = curCell.pair;
    boolean curLinked = curCell.endpoint;
    int nextRow = stepRow(this.cursorRow, dir);
    int nextCol = stepCol(this.cursorCol, dir);
    Cell nextCell = this.cells[nextRow][nextCol];
    int nextFlags = nextCell.flags;
    int nextPair = nextCell.pair;
    boolean nextLinked = nextCell.endpoint;
    boolean consumesDrag = false;
    if (nextLinked) {
      // Entering an endpoint is allowed only from an unowned cell or from one of the same pair;
      // reaching an endpoint can end the drag further down.
      if ((curPair != 0) && (curPair != nextPair))
        return false;
      consumesDrag = true;
    }
    int opposite = oppositeFlags(dir);
    boolean dirty = false;
    // The snapshot is taken before any cell changes, so moving back in the opposite direction
    // restores exactly this board.
    pushUndo(dir);
    int mergedFlags = curFlags;
    int mergedPair = curPair;
    // Applies only when the cursor cell's single link already points at the neighbour and the cell
    // is not an endpoint; the cursor cell is emptied and the neighbour loses its link back.
    if ((dir == curFlags) && (!curLinked)) {
      // stepping back over the segment just drawn
      nextFlags &= ~opposite;
      mergedFlags = 0;
      nextLinked = false;
    } else {
      int checkedFlags = curFlags;
      int keptPair = 0;
      boolean blocked = false;
      // Values 0, 1, 2, 4 and 8 mean a path end or an empty cell; any other value means the cursor
      // sits on a cell with two links.
      switch (curFlags) {
        case 0:
        case 1:
        case 2:
        case 4:
        case 8:
          // A loose end simply gains dir; for example, flags 8 stepping right becomes 10.
          if (!curLinked) {
            mergedFlags = curFlags | dir;
            break;
          }
          // an endpoint starts a new segment
          keptPair = curPair;
          // With lastDir 0, cleared equals all of the endpoint's links, so the default case drops
          // any earlier path from this endpoint and leaves only dir.
          this.lastDir = 0;
          checkedFlags = 0;
        // On a middle cell the step is blocked if the cell already links toward dir; otherwise
        // only the link back to the previous cell is kept and the other links are cut from the
        // neighbours, so turning mid-path truncates the rest of it.
        default:
          if ((checkedFlags & dir) != 0) {
            blocked = true;
          } else {
            // Example: a cell reached from the left (lastDir 8) with links 8 and 2 that steps down
            // gets 12, and cleared is 2, which cuts the cell to the right.
            int newFlags = dir | this.lastDir;
            int cleared = curFlags & ~this.lastDir;
            cutNeighbourLinks(this.cursorRow, this.cursorCol, cleared);
            dirty = true;
            mergedPair = keptPair;
            mergedFlags = newFlags;
          }
          break;
      }

      if (!blocked) {
        // An endpoint neighbour always has its old links cut, so it keeps only the new link.
        boolean clearNext = nextLinked;
        // Drops any link the neighbour already had back toward the cursor cell, so that bit is not
        // doubled.
        nextFlags &= ~opposite;
        settle: {
          switch (nextFlags) {
            // An empty neighbour just receives the link back.
            case 0:
              break settle;
            case 1:
            case 2:
            case 4:
            case 8:
              // Joining a loose chain end: the trace finds its far end to see what the join would
              // create.
              if (!nextLinked) {
                tracePath(nextRow, nextCol, nextFlags, false);
                // The chain leads back to the cursor cell, so joining would close a loop; leaving
                // the switch cuts the neighbour's links instead.
                if ((this.lastCol == this.cursorCol) && (this.lastRow == this.cursorRow))
                  break;
                // Same pair: the chain is kept, and for a real pair the join is checked for
                // completion once the cells are updated.
                if (nextPair == curPair) {
                  if (nextPair != 0)
                    nextLinked = true;
                }
                else {
                  // Chains of two different owned pairs cannot merge, so the neighbour's chain is
                  // cut; otherwise the owned pair id wins.
                  if ((nextPair != 0) && (curPair != 0))
                    break;
                  if (nextPair != 0)
                    mergedPair = nextPair;
                  dirty = true;
                }
              }
              break settle;
            // A neighbour with two links is in the middle of some chain; stepping onto it cuts
            // that chain there.
            default:
              break;
          }
          clearNext = true;
          // If that chain had the same pair, the merged cells lose their pair id and are
          // re-traced.
          if (nextPair == curPair) {
            mergedPair = 0;
            dirty = true;
          }
        }
        if (clearNext) {
          cutNeighbourLinks(nextRow, nextCol, nextFlags);
          nextFlags = 0;
        }
        // Whatever remains, the neighbour now links back toward the cursor cell.
        nextFlags |= opposite;
      }
    }

    curCell.setFlags(mergedFlags);
    nextCell.setFlags(nextFlags);

    // The neighbour takes the merged pair id; the value returned is held for the current cell in
    // case no re-trace runs.
    int heldPair = nextCell.setPair(mergedPair);
    if ((nextLinked) || (dirty)) {
      // Walks back from the neighbour through the cursor cell, writing the neighbour's pair id
      // along the chain and leaving lastRow and lastCol at its far end; the trace from that end
      // then re-marks the chain and reports whether both ends are endpoints of the pair.
      tracePath(nextRow, nextCol, opposite, true);
      if (nextLinked) {
        if (traceFrom(this.lastRow, this.lastCol, true)) {
          this.status = 0;
          int solvedCount = 0;
          // Counts the linked ids 1 to pairCount; the level is solved only when all of them are
          // linked.
          for (int i = 0; i < this.pairCount; i++)
            if (this.pairLinked[i + 1])
              solvedCount++;

          if (solvedCount == this.pairCount)
            markSolved();
        }
      }
      else
        traceFrom(this.lastRow, this.lastCol, true);
    }
    else {
      curCell.setPair(heldPair);
    }
    // lastDir points back to the cell the cursor came from, so the next step keeps that link.
    this.lastDir = opposite;
    // Reaching an endpoint leaves drag mode only while hintsOn is nonzero.
    if ((consumesDrag) && (this.hintsOn != 0))
      this.dragMode = false;
    return true;
  }

  private int stepCol(int col, int dir) {
    // Right (2) is checked before left (8), so a mask holding both moves right; bits 1 and 4 leave
    // the column unchanged.
    if (gate9 != Guard.keys[9]) return 0;
    if ((dir & 2) != 0)
      col++;
    else if ((dir & 8) != 0)
      col--;
    return col;
  }

  private int stepRow(int row, int dir) {
    // Up (1) is checked before down (4); bits 2 and 8 leave the row unchanged.
    if (gate10 != Guard.keys[10]) return 0;
    if ((dir & 1) != 0)
      row--;
    else if ((dir & 4) != 0)
      row++;
    return row;
  }

  public static int clampSeed(int value, int levelIndex) {
    // Out-of-range values wrap to the group's first level, not its last: group 0 covers 0 to 143,
    // so 144 and -1 both become 0.
    if (gate10 != Guard.keys[10]) return 0;
    int min = 4 * levelBounds[levelIndex];
    int max = 4 * levelBounds[levelIndex + 1];
    return (value < min) || (value >= max) ? min : value;
  }

  private void clearFlags(int row, int col, int mask) {
    // Removes the given link bits from one cell and zeroes its pair, then re-traces from that cell
    // and from where the trace stopped, so pair ids along the now separated chain are rewritten.
    if (gate13 != Guard.keys[13]) return;
    Cell cell = this.cells[row][col];
    cell.setFlags(cell.flags & ~mask);
    cell.setPair(0);
    traceFrom(row, col, true);
    traceFrom(this.lastRow, this.lastCol, true);
  }

  private void resetUndo() {
    if (gate9 != Guard.keys[9]) return;
    this.lastDir = 0;
    this.undoTop = 0;
    this.undoCount = 0;
    this.undoFlag = false;
  }

  private void cutNeighbourLinks(int row, int col, int flags) {
    // Each bit in flags names a neighbour whose matching bit is removed: bit 1 clears the upper
    // cell's down link (4), bit 2 clears the right cell's left link (8), and so on; the calling
    // cell is left unchanged.
    if (gate11 != Guard.keys[11]) return;
    if ((flags & 0x1) != 0)
      clearFlags(row - 1, col, 4);
    if ((flags & 0x2) != 0)
      clearFlags(row, col + 1, 8);
    if ((flags & 0x4) != 0)
      clearFlags(row + 1, col, 1);
    if ((flags & 0x8) != 0)
      clearFlags(row, col - 1, 2);
  }

  private void markSolved() {
    // Levels opened through startLevel are unscored, so they finish without marking the group
    // solved.
    if (gate11 != Guard.keys[11]) return;
    if (!this.unscored)
      this.levelSolved[this.currentGroup] = true;
    this.status = 1;
    this.finished = true;
    requestRedraw(false);
  }

  private boolean tracePath(int row, int col, int mask, boolean mark) {
    // Follows a chain from (row, col) in the directions allowed by mask, leaving each cell by its
    // bits minus the way it came in, and stops at a cell with exactly one link or at a dead end.
    // With mark set, each cell after the start receives the start cell's pair id. It returns true,
    // and records the pair as linked, only when that id is nonzero and both the start and the last
    // cell are endpoints.
    if (gate8 != Guard.keys[8]) return false;
    Cell cell = this.cells[row][col];
    int flags = cell.flags & mask;
    int pathId = cell.pair;
    boolean startIsEndpoint = cell.endpoint;
    this.lastCol = col;
    this.lastRow = row;
    // Cleared first so that a broken or re-traced chain is never left marked as linked.
    this.pairLinked[pathId] = false;
    if (flags == 0)
      return false;
    Cell nextCell;
    while (true) {
      this.lastCol = stepCol(this.lastCol, flags);
      this.lastRow = stepRow(this.lastRow, flags);
      nextCell = this.cells[this.lastRow][this.lastCol];
      if (mark)
        nextCell.setPair(pathId);
      int nextFlags = nextCell.flags;

      if ((nextFlags == 1) || (nextFlags == 2) || (nextFlags == 4) || (nextFlags == 8))
        break;
      // Example: arriving by a step right (2) into a cell with links 8 and 4 removes the incoming
      // side 8 and leaves 4, so the walk turns down.
      flags = nextFlags & ~oppositeFlags(flags);
      if (flags == 0)
      {
        break;
      }
    }
    if ((pathId != 0) && (startIsEndpoint) && (nextCell.endpoint)) {
      this.pairLinked[pathId] = true;
      return true;
    }
    return false;
  }

  private boolean traceFrom(int row, int col, boolean mark) {
    if (gate12 != Guard.keys[12]) return false;
    // Mask 15 allows every link of the start cell; from a chain end, that is its single link.
    return tracePath(row, col, 15, mark);
  }
  public boolean loadFrom(byte[] buffer) {
    if (gate11 != Guard.keys[11]) return false;
    // A null snapshot returns false, which makes UndoSlot.restore fall back to reset.
    if (buffer == null)
      return false;
    return readState(new ByteArrayInputStream(buffer));
  }

  // Mirrors the vertical (1/4) and horizontal (2/8) direction bits.
  public int oppositeFlags(int mask) {
    if (gate11 != Guard.keys[11]) return 0;
    // Example: 2 becomes 8, and 3 (up and right) becomes 6 after the vertical flip and then 12
    // after the horizontal one.
    if ((mask & 0x5) != 0)
      mask ^= 5;
    if ((mask & 0xA) != 0)
      mask ^= 10;
    return mask;
  }

  private boolean undoMove(int dir) {
    if (gate11 != Guard.keys[11]) return false;
    // Reads the slot just below undoTop in the two-slot ring (slot 1 when undoTop is 0) and
    // consumes it only if its back direction matches dir; a mismatch leaves the history untouched
    // so extendPath can run.
    if (this.undoCount <= 0)
      return false;
    int i = this.undoTop;
    if (i == 0)
      i = 2;
    i--;
    if (this.undoStack[i].restore(dir)) {
      this.undoTop = i;
      this.undoCount -= 1;
      return true;
    }
    return false;
  }

  public void loadLevel(int levelNumber) {
    // levelNumber/4 is matched against levelBounds to find the group; for example, 150 gives 37,
    // group 1, seed 6 within a span of 58, style 0 and code index 42. Numbers past the last group
    // fall back to level 0.
    if (gate8 != Guard.keys[8]) return;
    int lvl = levelNumber / 4;
    int index = 0;
    while (index < 5 && lvl >= levelBounds[index + 1])
      index++;
    if (index >= 5) {
      index = 0;
      levelNumber = 0;
    }
    this.levelNumber = levelNumber;
    this.levelIndex = index;
    int seed = levelNumber - 4 * levelBounds[index];
    int span = levelBounds[index + 1] - levelBounds[index];
    int style = seed / span;
    String code = levelCodes[levelBounds[this.levelIndex] + seed % span];
    int width = hexDigit(code.charAt(0));
    int height = hexDigit(code.charAt(1));
    int pairs = hexDigit(code.charAt(2));
    // When flipped, columns come from height and rows from width, and each point is rotated: its
    // row takes x and its column takes height minus y minus 1.
    if (flipped) {
      this.columnCount = height;
      this.rowCount = width;
    } else {
      this.columnCount = width;
      this.rowCount = height;
    }
    this.pairCount = pairs;
    int pointCount = pairs * 2;
    int p = 3;
    for (int i = 0; i < pointCount; i++) {
      int x = hexDigit(code.charAt(p++));
      // Style bit 1 mirrors x and style bit 2 mirrors y, so each code yields four distinct
      // layouts.
      if ((style & 0x1) != 0) x = width - x - 1;
      if (flipped) this.rows[i] = x; else this.cols[i] = x;
      int y = hexDigit(code.charAt(p++));
      if ((style & 0x2) != 0) y = height - y - 1;
      if (flipped) this.cols[i] = (height - y - 1); else this.rows[i] = y;
    }
    int half = pointCount / 2;
    // Style 1 swaps neighbouring pairs, style 3 reverses the pair order, and style 2 swaps each
    // index with the one n further on; for five pairs, style 2 swaps 0 with 2, 1 with 3, then 2
    // with 4.
    switch (style) {
    case 1:
      for (int i = 0; i < half - 1; i += 2)
        swapPairs(i, i + 1);
      break;
    case 2:
      int n = half / 2;
      int lim = n + (half & 0x1);
      for (int i = 0; i < lim; i++)
        swapPairs(i, n + i);
      break;
    case 3:
      n = half / 2;
      for (int i = 0; i < n; i++)
        swapPairs(i, half - i - 1);
    }
  }

  public void startLevel(int levelNumber) {
    // Opens any level number without touching the per-group seeds, and currentGroup follows the
    // group that loadLevel resolved.
    if (gate12 != Guard.keys[12]) return;
    this.unscored = true;
    loadLevel(levelNumber);
    this.currentGroup = this.levelIndex;
    reset();
  }

  public int generateLevel(int difficulty, boolean regenerate) {
    // Takes the stored seed of the given group (0 to 4) and advances it by one if that group was
    // solved or a new level is requested, then clamps it back into the group; in group 0, a solved
    // 143 becomes 144 and then 0. The seed is saved and the solved mark cleared before the board
    // is built.
    if (gate13 != Guard.keys[13]) return 0;
    this.currentGroup = difficulty;
    this.levelNumber = this.levelSeeds[this.currentGroup];
    if ((this.levelSolved[this.currentGroup]) || (regenerate))
      this.levelNumber += 1;
    this.levelNumber = clampSeed(this.levelNumber, this.currentGroup);
    this.levelSeeds[this.currentGroup] = this.levelNumber;
    this.levelSolved[this.currentGroup] = false;
    this.unscored = false;
    loadLevel(this.levelNumber);
    reset();
    return this.levelNumber;
  }

  public boolean readState(ByteArrayInputStream in) {
    // Reverses writeState: the first byte holds the cursor row and column nibbles, the second
    // holds lastDir and drag mode, then comes one flags/pair byte per cell in row order. A short
    // stream returns false with the board partly overwritten, and linked states are rebuilt by
    // unmarked traces from each endpoint.
    if (gate10 != Guard.keys[10]) return false;
    if (in == null)
      return false;
    int b = in.read();
    if (b < 0)
      return false;
    this.cursorRow = (b >> 4);
    this.cursorCol = (b & 0xF);
    b = in.read();
    if (b < 0)
      return false;
    this.lastDir = (b >> 4);
    this.dragMode = ((b & 0x1) != 0);
    for (int i = 0; i < this.rowCount; i++)
      for (int j = 0; j < this.columnCount; j++) {
        b = in.read();
        if (b < 0)
          return false;
        this.cells[i][j].flags = (b >> 4);
        this.cells[i][j].pair = (b & 0xF);
      }
    for (int i = 0; i < this.rowCount; i++)
      for (int j = 0; j < this.columnCount; j++)
        if (this.cells[i][j].endpoint)
          traceFrom(i, j, false);
    return true;
  }

  public boolean move(int dir) {
    // Rejects any value other than the four single direction bits, and any step off the board.
    // Outside drag mode it only moves the cursor and drops the undo history; in drag mode a step
    // matching the last undo slot reverts it, and otherwise extendPath decides.
    if (gate9 != Guard.keys[9]) return false;
    int row = this.cursorRow;
    int col = this.cursorCol;
    switch (dir) {
    case 1:
      if (--row < 0)
        return false;
      break;
    case 4:
      if (++row >= this.rowCount)
        return false;
      break;
    case 8:
      if (--col < 0)
        return false;
      break;
    case 2:
      if (++col >= this.columnCount)
        return false;
      break;
    default:
      return false;
    }
    this.status = -1;
    if (!this.dragMode) {
      resetUndo();
      setCursor(row, col);
      return true;
    }
    if (undoMove(dir))
      return true;
    if (extendPath(dir)) {
      this.moved = true;
      setCursor(row, col);
      return true;
    }
    return false;
  }

  public void reset() {
    // Rebuilds the empty board from the endpoint arrays set by loadLevel. At most seven pairs are
    // placed, matching pairLinked ids 1 to 7, and both points of pair i are marked with id i.
    if (gate13 != Guard.keys[13]) return;
    resetUndo();
    for (int i = 0; i < this.rowCount; i++)
      for (int j = 0; j < this.columnCount; j++)
        this.cells[i][j].clear();
    int idx = 0;
    int i = 0;
    while ((i < this.pairCount) && (i < 7)) {
      this.pairLinked[++i] = false;
      int r = this.rows[idx];
      int c = this.cols[idx++];
      this.cells[r][c].setEndpoint(i);
      r = this.rows[idx];
      c = this.cols[idx++];
      this.cells[r][c].setEndpoint(i);
    }
    // The cursor fields are zeroed before setCursor, so its dirty mark lands on (0, 0) rather than
    // on the old cursor cell.
    this.dragMode = (this.moved = this.finished = false);
    this.cursorCol = (this.cursorRow = 0);
    setCursor(0, 0);
  }

  public ByteArrayOutputStream writeState(ByteArrayOutputStream out) {
    // Each value is packed into a nibble, so rows, columns, flags and pair ids must stay below 16,
    // which the 11 by 11 grid keeps true for coordinates. A null stream makes a new one.
    if (gate12 != Guard.keys[12]) return null;
    if (out == null)
      out = new ByteArrayOutputStream();
    out.write((this.cursorRow << 4) + this.cursorCol);
    out.write((this.lastDir << 4) + (this.dragMode ? 1 : 0));
    for (int i = 0; i < this.rowCount; i++)
      for (int j = 0; j < this.columnCount; j++)
        out.write((this.cells[i][j].flags << 4) + this.cells[i][j].pair);
    return out;
  }

  private void setCursor(int row, int col) {
    // Marks the old cursor cell dirty and sets blinkPhase to 2, so the cursor stays visible
    // through the next blink tick.
    if (gate8 != Guard.keys[8]) return;
    this.cells[this.cursorRow][this.cursorCol].dirty = true;
    this.cursorRow = row;
    this.cursorCol = col;
    this.blinkPhase = 2;
    requestRedraw(true);
  }

  public static void setFlipped(boolean flipped) {
    // Affects only levels loaded afterwards; boards already loaded keep their orientation.
    if (gate11 != Guard.keys[11]) return;
    PipePuzzle.flipped = flipped;
  }

  private void pushUndo(int dir) {
    // Writes at undoTop and advances it, wrapping at 2 so the oldest snapshot is overwritten; the
    // count stops at 2.
    if (gate10 != Guard.keys[10]) return;
    if (this.undoCount < 2)
      this.undoCount += 1;
    if (this.undoTop >= 2)
      this.undoTop = 0;
    this.undoStack[this.undoTop++].save(dir);
  }

  public boolean requestRedraw(boolean cursorVisible) {
    if (gate8 != Guard.keys[8]) return false;
    this.cursorVisible = cursorVisible;
    this.cells[this.cursorRow][this.cursorCol].dirty = true;
    return true;
  }

  private void swapPairs(int first, int second) {
    // Takes pair indices, not point indices: the two points of pair k sit at 2k and 2k+1 in rows
    // and cols, and both are swapped.
    if (gate12 != Guard.keys[12]) return;
    first *= 2;
    second *= 2;
    int temp = this.cols[first];
    this.cols[first] = this.cols[second];
    this.cols[second] = temp;
    temp = this.rows[first];
    this.rows[first] = this.rows[second];
    this.rows[second] = temp;
    first++; second++;
    temp = this.cols[first];
    this.cols[first] = this.cols[second];
    this.cols[second] = temp;
    temp = this.rows[first];
    this.rows[first] = this.rows[second];
    this.rows[second] = temp;
  }

  public boolean toggleDrag() {
    if (gate10 != Guard.keys[10]) return false;
    this.dragMode = (!this.dragMode);
    return requestRedraw(true);
  }

  private static int hexDigit(int hexValue) {
    // Maps '0' to '9' to 0 to 9 and lowercase 'a' to 'f' to 10 to 15: 'a' is 97, minus 48 gives
    // 49, minus 39 gives 10.
    if (gate8 != Guard.keys[8]) return 0;
    hexValue -= 48;
    return hexValue > 9 ? hexValue - 39 : hexValue;
  }
}
