/*
 * Implements antichess rules and position scoring on a shared 8×8 board of AICell objects; a
 * piece's colour is the sign of its weight (positive pieces start on rows 0–1, negative pieces on
 * rows 6–7). getAvailableCells applies forced capture and king safety by trying each candidate
 * with doMove, testing checkFor, and then calling undoMove, so all move generation mutates the one
 * board in place. doMove and undoMove must be called as strict LIFO pairs because both push and
 * pop two parallel stacks that record two-step pawn advances and pawns taken by passing captures.
 * evaluationFunction turns the win tests and one of several level-chosen heuristics into a score
 * where positive favours the negative-weight side.
 */
package ua.a5.antichess.ai;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Stack;

import ua.a5.antichess.ai.model.AICell;
import ua.a5.antichess.ai.model.AIMove;
import ua.a5.antichess.ai.model.AIPiece;
import ua.a5.antichess.ai.model.Rules;
import ua.a5.antichess.ai.model.pieces.Bishop;
import ua.a5.antichess.ai.model.pieces.King;
import ua.a5.antichess.ai.model.pieces.Knight;
import ua.a5.antichess.ai.model.pieces.Pawn;
import ua.a5.antichess.ai.model.pieces.Queen;
import ua.a5.antichess.ai.model.pieces.Rook;

/**
 * Extends Rules; the board array field is inherited and is replaced wholesale by every init
 * method.
 */
public class AntiChessRules extends Rules {

    public static final String TAG = "Antichess: Rules";

    /**
     * Score for a decided game; evaluationFunction returns plus or minus this value, and
     * losers_eval uses it when one side has no non-king pieces left.
     */
    public static int inf = 1000000;
    /**
     * Centralisation bonus indexed [row][col]: 30 on the four centre squares, falling to -15 on
     * the edges and -20 in the corners; it is symmetric, so both sides read it the same way.
     */
    static int[][] central = {
            {-20, -15, -15, -15, -15, -15, -15, -20},
            {-15, 0, 3, 5, 5, 3, 0, -15},
            {-15, 0, 15, 15, 15, 15, 0, -15},
            {-15, 0, 15, 30, 30, 15, 0, -15},
            {-15, 0, 15, 30, 30, 15, 0, -15},
            {-15, 0, 15, 15, 15, 15, 0, -15},
            {-15, 0, 3, 5, 5, 3, 0, -15},
            {-20, -15, -15, -15, -15, -15, -15, -20}
    };

    /**
     * Flips on every doMove and undoMove and starts equal to isHumanWhite; the stalemate half of
     * each win test and the final sign of losers_eval depend on it.
     */
    private boolean isWhiteMove = true;
    /**
     * Counters filled by setPiecesLeft; nothing else in this class updates them as moves are made.
     */
    public int blacksLeft = 0;
    public int whitesLeft = 0;
    /**
     * One entry per applied move: a Pair for a pawn's two-step advance, otherwise null, so its
     * size always equals the number of moves not yet undone.
     */
    private Stack<Pair> aisle = new Stack<Pair>();
    /**
     * Parallel to aisle: the cell whose pawn a passing capture removed, or null for any other
     * move.
     */
    private Stack<AICell> takenAislePawn = new Stack<AICell>();
    private boolean isHumanWhite;
    /**
     * Chooses the evaluation: 1 counts pieces, 2 sums weights, 3 and 4 add pawn-advance scaling,
     * and any other value uses losers_eval.
     */
    private int level;

    public AntiChessRules(boolean isHumanWhite, int level) {
        this.isHumanWhite = isHumanWhite;
        this.level = level;
        isWhiteMove = isHumanWhite;
    }

    /**
     * Counts negative-weight pieces as whites and positive ones as blacks; it adds to the current
     * counters rather than resetting them, so a second call counts every piece again.
     */
    public void setPiecesLeft(){
        for (AICell[] row : field) {
            for (AICell c : row) {
                if (c.piece != null){
                    if (c.piece.getWeight() < 0) whitesLeft ++;
                    else blacksLeft ++;
                }
            }
        }
    }

    /**
     * Depends only on mv.from: true when the piece there is a pawn that may make a passing capture
     * right now, whatever cell mv.to names.
     */
    public boolean isAisleMove(AIMove mv){
        return mv.from.piece != null && !getAisleCellsFor(mv.from, mv.from.piece.getWeight() > 0 ? 1 : -1).isEmpty();
    }

    /**
     * Needs at least one doMove not yet undone, since Stack.peek throws EmptyStackException on an
     * empty stack; returns null unless the latest move was a passing capture.
     */
    public AICell getTakenAislePawn(){
        return takenAislePawn.peek();
    }

    /**
     * Debug dump by row: uppercase letters for positive weights, lowercase for negative, "_" for
     * empty, "o" for the square passed over by the last two-step pawn advance.
     */
    public void printField(){
        for (AICell[] row : field) {
            for (AICell c : row) {
                // The passed-over square is empty, so this branch takes the place of the "_"
                // output for that cell.
                if (!aisle.isEmpty() && aisle.lastElement() != null && aisle.lastElement().moveTo == c) System.out.print("o ");
                else if (c.piece == null) System.out.print("_ ");

                if (c.piece instanceof King && c.piece.getWeight() > 0) System.out.print("K ");
                if (c.piece instanceof King && c.piece.getWeight() < 0) System.out.print("k ");

                if (c.piece instanceof Pawn && c.piece.getWeight() > 0) System.out.print("P ");
                if (c.piece instanceof Pawn && c.piece.getWeight() < 0) System.out.print("p ");

                if (c.piece instanceof Bishop && c.piece.getWeight() > 0) System.out.print("B ");
                if (c.piece instanceof Bishop && c.piece.getWeight() < 0) System.out.print("b ");

                if (c.piece instanceof Knight && c.piece.getWeight() > 0) System.out.print("N ");
                if (c.piece instanceof Knight && c.piece.getWeight() < 0) System.out.print("n ");

                if (c.piece instanceof Queen && c.piece.getWeight() > 0) System.out.print("Q ");
                if (c.piece instanceof Queen && c.piece.getWeight() < 0) System.out.print("q ");

                if (c.piece instanceof Rook && c.piece.getWeight() > 0) System.out.print("R ");
                if (c.piece instanceof Rook && c.piece.getWeight() < 0) System.out.print("r ");




            }
            System.out.println("    ###");
        }
    }

    /**
     * Returns the squares a pawn may move to by a passing capture: the square directly behind an
     * opposing pawn that has just advanced two rows beside it, ahead of this pawn in its direction
     * color.
     */
    private LinkedHashSet<AICell> getAisleCellsFor(AICell c, int color){
        LinkedHashSet<AICell> aisleCells = new LinkedHashSet<AICell>();
        if (c.piece instanceof Pawn) {
            // Only from row 4 for colour 1 (moving toward row 7) or row 3 for colour -1. Example:
            // a positive pawn on (4,4) and a negative pawn that just moved (6,5) to (4,5) leaves
            // Pair(moveTo=(5,5)), so this returns {(5,5)}.
            if ((color == 1 && c.row == 4) || (color == -1 && c.row == 3)) {
                // The col bounds checks keep col+1 and col-1 on the board; the top of aisle must
                // be the latest move's Pair, so the capture exists only right after that advance.
                if (c.col < 7 && !aisle.isEmpty() && aisle.lastElement() != null && aisle.lastElement().moveTo == field[c.row + color][c.col + 1]){
                    aisleCells.add(field[c.row + color][c.col + 1]);
                }
                if (c.col > 0 && !aisle.isEmpty() && aisle.lastElement() != null && aisle.lastElement().moveTo == field[c.row + color][c.col - 1]){
                    aisleCells.add(field[c.row + color][c.col - 1]);
                }
            }
        }
        return aisleCells;
    }

    /**
     * Returns the legal destinations of the piece on cell under antichess rules: moves that leave
     * its own king in check are dropped, castling needs extra checks, and if the side can capture
     * anywhere only this piece's captures are kept. An empty cell yields an empty set.
     */
    @Override
    public LinkedHashSet<AICell> getAvailableCells(AICell cell) {
        LinkedHashSet<AICell> move;

        if (cell.piece == null) move = new LinkedHashSet<AICell>();
        else{
            int color;
            if (cell.piece.getWeight() > 0) color = 1;
            else color = -1;

            // First pass: every target of a capture (occupied or passing capture) by any piece of
            // the same side that does not leave that side's king in check.
            LinkedHashSet<AICell> attacked = new LinkedHashSet<AICell>();
            for (AICell[] row : field) {
                for (AICell c : row) {
                    if (c.piece != null && c.piece.getWeight() * color > 0) {
                        LinkedHashSet<AICell> tmp = c.piece.getAvailableCells(field, c);
                        LinkedHashSet<AICell> aisleCells = getAisleCellsFor(c, color);
                        tmp.addAll(aisleCells);
                        for (AICell to : tmp) {
                            // Non-captures are skipped here; this set exists only to learn whether
                            // capturing is compulsory and onto which cells.
                            if (to.piece == null && !aisleCells.contains(to)) continue;
                            AIMove mv = new AIMove(c, to);
                            doMove(mv);
                            // Trying the move on the real board is what makes the check test
                            // reflect the position after it; undoMove right after restores it.
                            if (!checkFor(color)) attacked.add(to);
                            undoMove(mv);
                        }
                    }
                }
            }

            // Second pass: this piece's own pseudo-legal moves, filtered for king safety.
            move = new LinkedHashSet<AICell>();
            LinkedHashSet<AICell> tmp = cell.piece.getAvailableCells(field, cell);
            LinkedHashSet<AICell> aisleCells = getAisleCellsFor(cell, color);
            tmp.addAll(aisleCells);
            for (Iterator<AICell> it = tmp.iterator(); it.hasNext();) {
                AICell to = it.next();
                AIMove mv = new AIMove(cell, to);
                // A king moving two columns is treated as castling, which is refused when the king
                // is in check now or would be on the square it crosses.
                boolean castleMove = (cell.piece instanceof King && Math.abs(cell.col - to.col) == 2);
                boolean castleAllowed = false;
                if(castleMove) castleAllowed = !checkFor(color);
                if (castleMove && castleAllowed){
                    // Steps the king onto the midpoint square alone to see if that square is
                    // attacked; e.g. from col 4 to col 6 it tests col 5.
                    AIMove tMove = new AIMove(cell, field[cell.row][(cell.col + to.col) / 2]);
                    doMove(tMove);
                    if (checkFor(color)) castleAllowed = false;
                    undoMove(tMove);
                }
                doMove(mv);
                // Non-castling moves only need to leave the king out of check; castling must also
                // have passed both tests above.
                if (!checkFor(color) && ((castleMove && castleAllowed) || !castleMove)){
                    move.add(to);
                }
                undoMove(mv);
            }
            // When the side has any capture, the moves are cut down to this piece's captures that
            // appear in attacked, so a piece that cannot capture gets an empty set.
            if (!attacked.isEmpty()){
                LinkedHashSet<AICell> intersection = new LinkedHashSet<AICell>();
                for (Iterator<AICell> it = move.iterator(); it.hasNext();) {
                    AICell c = it.next();
                    // aisleCells here is this piece's own passing-capture set, whose target square
                    // is empty but still counts as a capture.
                    if (attacked.contains(c) && (c.piece != null || aisleCells.contains(c))) intersection.add(c);
                }
                move = intersection;
            }
        }
        return move;
    }

    /**
     * Applies mv to the board and records undo data in mv and on both stacks; a null move does
     * nothing. Castling moves the rook too and a non-null turnInto promotes the piece.
     */
    @Override
    public void doMove(AIMove mv) {
        if (mv != null){
            if (mv.from.piece == null) System.out.println("&&& error in doMove with move " + mv);
            int fromColor;
            if (mv.from.piece.getWeight() > 0) fromColor = 1;
            else fromColor = -1;

            // A passing capture is recognised when a pawn moves onto the square the last two-step
            // advance passed over and that advancing pawn is of the other colour; the advanced
            // pawn, not mv.to's content, is removed.
            if (!aisle.isEmpty() && aisle.lastElement() != null && aisle.lastElement().moveTo == mv.to
                    && mv.from.piece instanceof Pawn && fromColor * aisle.lastElement().target.piece.getWeight() < 0){
                mv.eats.add(aisle.lastElement().target.piece);
                takenAislePawn.push(aisle.lastElement().target);
                aisle.lastElement().target.piece = null;
            } else {
                // Otherwise whatever stands on mv.to, possibly null, becomes the first eaten
                // entry, which undoMove puts back.
                mv.eats.add(mv.to.piece);
                takenAislePawn.push(null);
            }
            // A pawn moving two rows records the square it passed over, one row back toward its
            // start, and its landing cell.
            if (mv.from.piece instanceof Pawn && Math.abs(mv.from.row - mv.to.row) == 2){
                // Pushing after the capture test matters, since that test must see the previous
                // move's entry, not this one.
                aisle.push(new Pair(field[mv.to.row - fromColor][mv.to.col], mv.to));
            } else aisle.push(null);
            // From here on mv.from is empty; the castling and counter code below reads the moved
            // piece through mv.to.
            mv.to.piece = mv.from.piece;
            mv.from.piece = null;

            // The rook comes from the corner on the side the king moved toward and lands on the
            // square the king crossed: king 4 to 6 moves rook 7 to 5, king 3 to 1 moves rook 0 to
            // 2.
            if (mv.to.piece instanceof King && Math.abs(mv.to.col - mv.from.col) == 2){
                int i = (mv.to.col < mv.from.col) ? 0 : 7;

                AICell rookFrom = field[mv.to.row][i];
                AICell rookTo = field[mv.to.row][(mv.to.col + mv.from.col) / 2];
                rookTo.piece = rookFrom.piece;
                rookFrom.piece = null;
                ((Rook)rookTo.piece).moved ++;
            }
            // Keeps the original piece in turnFrom so undoMove can put it back before anything
            // else.
            if (mv.turnInto != null) {
                mv.turnFrom = mv.to.piece;
                mv.to.piece = mv.turnInto;
            }
            mv.moved = true;
            // Counters below let the piece rules know whether a king or rook has ever moved.
            isWhiteMove = !isWhiteMove;

            if (mv.to.piece instanceof King) ((King)mv.to.piece).moved ++;
            if (mv.to.piece instanceof Rook) ((Rook)mv.to.piece).moved ++;
        }
    }

    /**
     * Reverses doMove for the same mv and must be called on the latest applied move only, since it
     * pops both stacks.
     */
    @Override
    public void undoMove(AIMove mv) {
        if (mv != null){
            // Undoing the promotion first means the piece carried back to mv.from is the original
            // pawn.
            if (mv.turnInto != null) mv.to.piece = mv.turnFrom;
            // After this pop, the stack top is the entry from before mv, the same one doMove
            // tested to spot a passing capture.
            aisle.pop();
            mv.from.piece = mv.to.piece;

            // A pawn that landed on the previously passed-over square made a passing capture, so
            // the eaten pawn returns to the advanced pawn's cell and mv.to becomes empty again.
            if (!aisle.isEmpty() && aisle.lastElement() != null && aisle.lastElement().moveTo == mv.to
                    && mv.from.piece instanceof Pawn){
                aisle.lastElement().target.piece = mv.eats.firstElement();
                mv.to.piece = null;
            } else mv.to.piece = mv.eats.firstElement();
            // Clearing eats lets the same AIMove object be applied again, which getAvailableCells
            // relies on when it reuses probing logic.
            takenAislePawn.pop();
            mv.eats.clear();
            mv.moved = false;
            isWhiteMove = !isWhiteMove;

            // Moves the rook from the crossed square back to its corner and undoes its counter.
            if (mv.from.piece instanceof King && Math.abs(mv.to.col - mv.from.col) == 2){
                int i = (mv.to.col < mv.from.col) ? 0 : 7;

                AICell rookFrom = field[mv.to.row][i];
                AICell rookTo = field[mv.to.row][(mv.to.col + mv.from.col) / 2];
                rookFrom.piece = rookTo.piece;
                rookTo.piece = null;
                ((Rook)rookFrom.piece).moved --;
            }

            // Only the king's or rook's own counter is decremented, mirroring doMove.
            if (mv.from.piece instanceof King) ((King)mv.from.piece).moved --;
            if (mv.from.piece instanceof Rook) ((Rook)mv.from.piece).moved --;
        }
    }

    /**
     * Positive-weight... no: true when the negative-weight side is checkmated, is stalemated while
     * isWhiteMove holds, or has no pieces left besides its king.
     */
    @Override
    public boolean whitesWin() {
        boolean cm = checkmateFor(-1);
        // Stalemate counts only when it is this side's turn according to isWhiteMove.
        boolean sm = stalemateFor(-1) && isWhiteMove;

        if (cm || sm) return true;
        else{
            // Any negative-weight non-king piece still on the board means no win by shedding
            // pieces.
            for (AICell[] row : field) {
                for (AICell c : row) {
                    if (c.piece != null && c.piece.getWeight() < 0) {
                        if (c.piece instanceof King) continue;
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * Mirror of whitesWin for the positive-weight side, with stalemate counted when isWhiteMove is
     * false.
     */
    @Override
    public boolean blacksWin() {
        boolean cm = checkmateFor(1);
        boolean sm = stalemateFor(1) && !isWhiteMove;


        if (cm || sm) return true;
        else{
            for (AICell[] row : field) {
                for (AICell c : row) {
                    if (c.piece != null && c.piece.getWeight() > 0) {
                        if (c.piece instanceof King) continue;
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * True when no piece of the colour has a legal move, including when the colour has no pieces
     * at all; each getAvailableCells call simulates the whole side's captures, so this is costly.
     */
    private boolean stalemateFor(int color) {
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                if (field[i][j].piece != null && field[i][j].piece.getWeight() * color > 0) {
                    if (!getAvailableCells(field[i][j]).isEmpty()) return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns -inf if blacksWin, else inf if whitesWin (blacksWin wins a tie), else a level-chosen
     * heuristic where a higher score favours the negative-weight side.
     */
    @Override
    public int evaluationFunction() {

        int whitesTotal = 0;
        int blacksTotal = 0;
        int total = 0;

        int S = 0;
        if (blacksWin()) S = -inf;
        else if (whitesWin()) S = inf;
        else{
            // Piece counts are gathered only for levels 1 and 4; total stays 0 for other levels.
            if (level == 1 || level == 4){
                for (AICell[] row : field) {
                    for (AICell c : row) {
                        if (c.piece != null) {
                            if (c.piece.getWeight() > 0) blacksTotal ++;
                            else whitesTotal ++;
                        }
                    }
                }
                total = blacksTotal + whitesTotal;
            }
            // Level 1 score: e.g. 10 positive pieces against 7 negative gives 3.
            if (level == 1) S = blacksTotal - whitesTotal;
            else{
                for (AICell[] row : field) {
                    for (AICell c : row) {
                        if (c.piece != null) {
                            switch (level){
                                case 2:
                                    S += c.piece.getWeight();
                                    break;
                                case 3:{
                                    // Level 3 scales a pawn's weight down as it advances: a
                                    // positive pawn of weight 80 on row 4 adds about 0.6 × 80 =
                                    // 48, and the running score is truncated toward zero after
                                    // each pawn.
                                    if (c.piece instanceof Pawn){
                                        int color;
                                        if (c.piece.getWeight() > 0) color = 1;
                                        else color = -1;
                                        double weight = c.piece.getWeight();
                                        S = (int)(S + (1 - ((color > 0) ? (0.1 * c.row) : (0.1 * (7 - c.row)))) * weight);
                                    }
                                    else S += c.piece.getWeight();
                                    break;
                                }
                                case 4:{
                                    if (c.piece instanceof Pawn){
                                        int color;
                                        if (c.piece.getWeight() > 0) color = 1;
                                        else color = -1;
                                        // The cell directly ahead of the pawn in its direction of
                                        // travel.
                                        AIPiece next = field[c.row + color][c.col].piece;

                                        // Inside case 4 the level == 4 test is always true, so
                                        // only the remaining clauses decide: the pawn has no moves
                                        // and an opposing piece stands right in front of it.
                                        if (((total < 15 && !((blacksTotal < whitesTotal) ^ (color == 1))) || level == 4)
                                                && c.piece.getAvailableCells(field, c).isEmpty() && next != null && next.getWeight() * color < 0){
                                            // A blocked pawn adds a flat 450 in its colour's
                                            // direction in place of its scaled weight; the break
                                            // leaves only the switch, so scanning continues.
                                            S += 450 * color;
                                            break;
                                        }
                                        double weight = c.piece.getWeight();
                                        S = (int)(S + (1 - ((color > 0) ? (0.1 * c.row) : (0.1 * (7 - c.row)))) * weight);
                                    }
                                    else S += c.piece.getWeight();
                                    break;
                                }
                                // For any other level the first non-empty cell returns the negated
                                // losers_eval, whose sign already depends on the side to move.
                                default: return -losers_eval();
                            }
                        }
                    }
                }
            }
        }
        return S;
    }

    /**
     * Finds the king of the colour (the last one in row-major order if there are several), then
     * asks each opposing piece's raw move set whether it contains that cell.
     */
    public boolean checkFor(int color) {
        AICell kingCell = null;
        for (AICell[] row : field) {
            for (AICell c : row) {
                if (c.piece != null && c.piece.getWeight() * color > 0) {
                    if (c.piece instanceof King) kingCell = c;
                }
            }
        }
        for (AICell[] row : field) {
            for (AICell c : row) {
                if (c.piece != null && c.piece.getWeight() * color < 0) {
                    if (c.piece.getAvailableCells(field, c).contains(kingCell)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Checkmate means in check with no legal move for any piece of the colour; the first piece
     * found with a move ends the scan early.
     */
    public boolean checkmateFor(int color) {
        boolean checkmate = false;

        if (checkFor(color)) {
            for (AICell[] row : field) {
                for (AICell c : row) {
                    if (c.piece != null && c.piece.getWeight() * color > 0) {
                        if (!getAvailableCells(c).isEmpty()) return checkmate;
                    }
                }
            }
            System.out.println("&&& checkmate for " + color);
            checkmate = true;
        }
        return checkmate;
    }

    /**
     * Every game start uses the standard layout; the other init methods are separate small test
     * positions.
     */
    @Override
    public void initField() {
        defaultInitField();
    }

    /**
     * Positive pawn on (4,4) and a negative pawn on (6,5) that can advance two rows beside it, for
     * exercising passing captures. Pieces use weights of ±1, so weight-summing evaluations give
     * small numbers here.
     */
    public void initFieldForAisleTesting(){
        field = new AICell[8][8];
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                field[i][j] = new AICell(i, j, null);
            }
        }
        field[0][0].piece = new King(1, "");
        field[0][7].piece = new King(-1, "");

        field[4][4].piece = new Pawn(1, "");

        field[6][5].piece = new Pawn(-1, "");

        field[7][7].piece = new Rook(-1, "");
    }

    /**
     * Positive pawns on row 1 and a negative pawn on (4,5), for passing captures by the negative
     * side.
     */
    public void initFieldForBlackAisleTesting(){
        field = new AICell[8][8];
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                field[i][j] = new AICell(i, j, null);
            }
        }
        field[0][0].piece = new King(1, "");
        field[0][7].piece = new King(-1, "");

        field[1][4].piece = new Pawn(1, "");

        field[1][0].piece = new Pawn(1, "");

        field[4][5].piece = new Pawn(-1, "");
    }

    /**
     * Pawns side by side on row 4 with a negative queen of weight -9 on (1,2), for promotion
     * setups.
     */
    public void initFieldForPawnReplaceTesting(){
        field = new AICell[8][8];
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                field[i][j] = new AICell(i, j, null);
            }
        }
        field[0][0].piece = new King(1, "");
        field[0][7].piece = new King(-1, "");

        field[4][4].piece = new Pawn(1, "");

        field[4][5].piece = new Pawn(-1, "");

        field[1][2].piece = new Queen(-9, "");
    }

    /**
     * Negative king on (7,3) between negative rooks on (7,0) and (7,7), for castling by the
     * negative side.
     */
    public void initFieldForCastling(){
        field = new AICell[8][8];
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                field[i][j] = new AICell(i, j, null);
            }
        }
        field[0][4].piece = new King(1, "");
        field[1][4].piece = new Pawn(1, "");

        field[7][3].piece = new King(-1, "");
        field[7][0].piece = new Rook(-5, "");
        field[7][7].piece = new Rook(-5, "");
    }

    /**
     * Positive king on (0,4) between positive rooks on (0,0) and (0,7), for castling by the
     * positive side.
     */
    public void initFieldForBlacksCastling(){
        field = new AICell[8][8];
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                field[i][j] = new AICell(i, j, null);
            }
        }
        field[0][4].piece = new King(1, "");
        field[6][4].piece = new Pawn(-1, "");

        field[7][3].piece = new King(-1, "");
        field[0][0].piece = new Rook(5, "");
        field[0][7].piece = new Rook(5, "");
    }

    /**
     * Two kings on row 7 and a negative pawn on (3,4) facing a positive pawn on (2,4), so each
     * pawn blocks the other.
     */
    public void initFieldTest(){
        field = new AICell[8][8];
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                field[i][j] = new AICell(i, j, null);
            }
        }
        field[7][0].piece = new King(1, "");

        field[7][3].piece = new King(-1, "");

        field[3][4].piece = new Pawn(-1, "");
        field[2][4].piece = new Pawn(1, "");
    }

    /**
     * Standard layout: positive pieces on rows 0–1, negative on rows 6–7, with weights pawn 80,
     * bishop 270, knight 320, rook 350, queen 400 and king 1000.
     */
    public void defaultInitField() {
        field = new AICell[8][8];


        for(int i=0;i<8;i++)
            for(int j=0;j<8;j++)
                field[i][j] = new AICell(i, j, null);

        System.out.println("&&& isHumanWhite=" + isHumanWhite);
        // Every cell was created empty above, so only the piece cells need setting.
        for(int i=0;i<8;i++)
        {
            field[1][i].piece = new Pawn(80,"");
            field[6][i].piece = new Pawn(-80,"");
        }
        field[0][0].piece = new Rook(350,"");
        field[0][1].piece = new Knight(320,"");
        field[0][2].piece = new Bishop(270,"");
        // King and queen swap columns 3 and 4 with isHumanWhite, on both back rows alike.
        if (isHumanWhite){
            field[0][3].piece = new Queen(400,"");
            field[0][4].piece = new King(1000,"");
        }
        else{
            field[0][4].piece = new Queen(400,"");
            field[0][3].piece = new King(1000,"");
        }

        field[0][5].piece = new Bishop(270,"");
        field[0][6].piece = new Knight(320,"");
        field[0][7].piece = new Rook(350,"");
        field[7][0].piece = new Rook(-350,"");
        field[7][1].piece = new Knight(-320,"");
        field[7][2].piece = new Bishop(-270,"");
        if (isHumanWhite){
            field[7][3].piece = new Queen(-400,"");
            field[7][4].piece = new King(-1000,"");
        }
        else{
            field[7][4].piece = new Queen(-400,"");
            field[7][3].piece = new King(-1000,"");
        }
        field[7][5].piece = new Bishop(-270,"");
        field[7][6].piece = new Knight(-320,"");
        field[7][7].piece = new Rook(-350,"");


        printField();


    }

    /**
     * Scores the position with pawn-structure, mobility and centralisation terms, where "w" names
     * the negative-weight side; the result is flipped to the side to move. Ranks (srank) count
     * from row 7, the w side's back row, as w's pawns move up. Files are shifted by one into 0..9
     * so the neighbour checks at file+1 and file-1 stay in range at the board edges.
     */
    private int losers_eval() {
        // Counters: wp and bp count each side's non-king pieces, wpawns and bpawns its pawns,
        // wpassp and bpassp its passed pawns, and wks and bks hold king centralisation.
        int t = 0;
        int srank = 0;
        int pawn_file = 0;
        // pawns[1] counts w pawns and pawns[0] b pawns per padded file 1..8; indexes 0 and 9 stay
        // 0 for the edge checks.
        int[][] pawns = new int[2][11];
        int[] white_back_pawn = new int[11];
        int[] black_back_pawn = new int[11];
        boolean isolated;
        boolean backwards;
        int score = 0;
        int wp = 0;
        int bp = 0;
        int wks = 0;
        int bks = 0;
        int wpassp = 0;
        int bpassp = 0;
        int wpawns = 0;
        int bpawns = 0;

        // Defaults for files without pawns: 6 for w's rearmost pawn and 1 for b's, so an empty
        // neighbour file never blocks the backward or passed tests below.
        for (t = 0; t < 11; ++t) {white_back_pawn[t] = 6; black_back_pawn[t] = 1;}

        for (AICell[] row : field) {
            for (AICell c : row) {
                AIPiece i = c.piece;
                if (i != null){
                    pawn_file = c.col + 1;
                    srank = 7 - c.row;
                    if ((i instanceof Pawn) && i.getWeight() < 0) {
                        pawns[1][pawn_file]++;
                        // A w pawn advances toward higher srank, so its rearmost pawn on a file
                        // has the lowest srank.
                        if (srank < white_back_pawn[pawn_file]) white_back_pawn[pawn_file] = srank;
                    } else if ((i instanceof Pawn) && i.getWeight() > 0) {
                        pawns[0][pawn_file]++;
                        // A b pawn advances toward lower srank, so its rearmost pawn has the
                        // highest srank.
                        if (srank > black_back_pawn[pawn_file]) black_back_pawn[pawn_file] = srank;
                    }
                }
            }
        }

        // Second pass scores every piece; the pawn terms need the per-file tables from the first
        // pass to be complete.
        for (AICell[] row : field) {
            for (AICell c : row) {
                AIPiece i = c.piece;
                if (i != null) {
                    pawn_file = c.col + 1;
                    srank = 7 - c.row;
                    String name = getPieceName(i);

                    if (name.equalsIgnoreCase("wpawn")) {
                        ++wp;
                        ++wpawns;
                        score += central[c.row][c.col];

                        // Mobility counts the piece's raw move set times 4 (queens times 2, kings
                        // times 1), without the forced-capture or king-safety filtering.
                        score += (i.getAvailableCells(field, c).size() << 2);

                        // Advancement: a w pawn on its start rank (srank 1) adds 0, one on srank 5
                        // adds 32.
                        score += (srank - 1) * 8;

                        isolated = false;
                        backwards = false;
                        // Backward when the rearmost w pawns on both neighbour files are further
                        // forward; isolated when, in addition, neither neighbour file holds a w
                        // pawn.
                        if ((white_back_pawn[pawn_file + 1] > srank) && (white_back_pawn[pawn_file - 1] > srank))
                        {
                            score -= 8;
                            backwards = true;
                            if ((pawns[1][pawn_file + 1] == 0) && (pawns[1][pawn_file - 1] == 0))
                            {
                                score -= 12;
                                isolated = true;
                            }
                        }
                        // Both penalties grow when no b pawn shares the file.
                        if (pawns[0][pawn_file] == 0)
                        {
                            if (backwards) score -= 5;
                            if (isolated) score -= 8;
                        }
                        // Doubled pawns: each w pawn on a file with n w pawns loses (n - 1) × 8,
                        // so two doubled pawns lose 16 in total.
                        if (pawns[1][pawn_file] > 1) {
                            score -= (pawns[1][pawn_file] - 1) * 8;
                        }
                        // Passed when no b pawn shares the file and none on the neighbour files
                        // stands behind it. Example: a non-isolated passed w pawn on srank 4 at
                        // file a adds 55 + 10 + 24 = 89.
                        if ((pawns[0][pawn_file] == 0) && (srank >= black_back_pawn[pawn_file - 1]) && (srank >= black_back_pawn[pawn_file + 1])) {
                            score += (srank - 1) * 10 + 25;
                            if (srank == 6) score += 50;
                            ++wpassp;
                            if (c.col == 0 || c.col == 7) score += (srank - 1) * 2 + 4;
                            if (!isolated) score += 24;
                        }
                        // A further 5 off when the file to the left has no w pawn.
                        if (pawns[1][pawn_file - 1] == 0) score -= 5;
                    } else if (name.equalsIgnoreCase("bpawn")) {

                        ++bp;
                        ++bpawns;
                        // b pawns mirror the w terms with opposite sign, measuring advancement as
                        // 6 - srank.
                        score -= central[c.row][c.col];

                        score -= (i.getAvailableCells(field, c).size() << 2);

                        score -= ((6 - srank) * 8);

                        isolated = false;
                        backwards = false;
                        // Backward for b when the rearmost b pawns on both neighbour files stand
                        // at lower srank, that is further advanced for b.
                        if ((black_back_pawn[pawn_file + 1] < srank) && (black_back_pawn[pawn_file - 1] < srank))
                        {
                            score += 8;
                            backwards = true;
                            if ((pawns[0][pawn_file + 1] == 0) && (pawns[0][pawn_file - 1] == 0))
                            {
                                score += 12;
                                isolated = true;
                            }
                        }
                        if (pawns[1][pawn_file] == 0)
                        {
                            if (backwards) score += 5;
                            if (isolated) score += 8;
                        }
                        if (pawns[0][pawn_file] > 1) score += (pawns[0][pawn_file] - 1) * 8;

                        // Passed for b when no w pawn shares the file and no w pawn on a neighbour
                        // file stands at a higher srank; srank 1 is one step from b's last row.
                        if ((pawns[1][pawn_file] == 0) && (srank <= white_back_pawn[pawn_file - 1]) && (srank <= white_back_pawn[pawn_file + 1])) {
                            score -= (6 - srank) * 10 + 25;
                            if (srank == 1) score -= 50;
                            ++bpassp;
                            if (c.col == 0 || c.col == 7) score -= (6 - srank) * 2 + 4;
                            if (!isolated) score -= 24;
                        }
                        // Mirrors the w left-file term, testing the b pawn table.
                        if (pawns[0][pawn_file - 1] == 0) score += 5;
                    } else if (name.equalsIgnoreCase("wrook")) {
                        ++wp;
                        score += (i.getAvailableCells(field, c).size() << 2);
                        score += central[c.row][c.col];
                    } else if (name.equalsIgnoreCase("brook")) {
                        ++bp;
                        score -= (i.getAvailableCells(field, c).size() << 2);
                        score -= central[c.row][c.col];
                    } else if (name.equalsIgnoreCase("wbishop")) {
                        ++wp;
                        score += (i.getAvailableCells(field, c).size() << 2);
                        score += central[c.row][c.col];
                    } else if (name.equalsIgnoreCase("bbishop")) {
                        ++bp;
                        score -= (i.getAvailableCells(field, c).size() << 2);
                        score -= central[c.row][c.col];
                    } else if (name.equalsIgnoreCase("wknight")) {
                        ++wp;
                        // Knights get double the centralisation value and the usual mobility times
                        // 4.
                        score += (central[c.row][c.col] << 1);

                        score += (i.getAvailableCells(field, c).size() << 2);
                    } else if (name.equalsIgnoreCase("bknight")) {
                        ++bp;
                        score -= (central[c.row][c.col] << 1);
                        score -= (i.getAvailableCells(field, c).size() << 2);
                    } else if (name.equalsIgnoreCase("wqueen")) {
                        ++wp;
                        // Queen mobility is weighted times 2 instead of 4.
                        score += (i.getAvailableCells(field, c).size() << 1);
                        score += central[c.row][c.col];
                    } else if (name.equalsIgnoreCase("bqueen")) {
                        ++bp;
                        score -= (i.getAvailableCells(field, c).size() << 1);
                        score -= central[c.row][c.col];
                    } else if (name.equalsIgnoreCase("wking")) {
                        // King centralisation is stored, not added, and used only while many
                        // pieces remain.
                        wks = (central[c.row][c.col] << 1);
                        score += (i.getAvailableCells(field, c).size());
                    } else if (name.equalsIgnoreCase("bking")) {
                        bks = (central[c.row][c.col] << 1);
                        score -= (i.getAvailableCells(field, c).size());
                    }
                }
            }
        }

        // With more than 10 non-king pieces, a centralised b king raises the score and a
        // centralised w king lowers it.
        if ((wp + bp) > 10) score += bks - wks;

        // Negating the weight sum turns w's extra material into a positive number, since w weights
        // are negative.
        double Material = -material();
        // Small imbalances count as they are; above 900 in w's favour with no w passed pawn the
        // term is folded to 1800 - Material, e.g. 1000 becomes 800.
        if (Math.abs(Material) <= 900) score += Material;
        else {
            if (Material > 0 && wpassp == 0) score += (1800 - Material);
            else score += Material;
        }

        // A side with no pawns left gets 200 toward its favour.
        if (wpawns == 0) score += 200;
        else if (bpawns == 0) score -= 200;

        // These override all terms: no w non-king pieces gives inf, otherwise no b non-king pieces
        // gives -inf.
        if (wp == 0)
            score = inf;
        else if (bp == 0)
            score = -inf;

        // The score is flipped so it is relative to the side to move; evaluationFunction negates
        // it again.
        if (!isWhiteMove) score = -score;

        return score;
    }

    /**
     * Maps a piece to its losers_eval label: w for negative weight, b for positive; unlisted kinds
     * yield null.
     */
    private String getPieceName(AIPiece i){
      return i instanceof Pawn && i.getWeight() < 0 ? "wpawn" : i instanceof Pawn && i.getWeight() > 0 ? "bpawn" : i instanceof Rook && i.getWeight() < 0 ? "wrook" : i instanceof Rook && i.getWeight() > 0 ? "brook" : i instanceof Knight && i.getWeight() < 0 ? "wknight" : i instanceof Knight && i.getWeight() > 0 ? "bknight" : i instanceof Bishop && i.getWeight() < 0 ? "wbishop" : i instanceof Bishop && i.getWeight() > 0 ? "bbishop" : i instanceof Queen && i.getWeight() < 0 ? "wqueen" : i instanceof Queen && i.getWeight() > 0 ? "bqueen" : i instanceof King && i.getWeight() < 0 ? "wking" : i instanceof King && i.getWeight() > 0 ? "bking" : null;

    }

    /**
     * Sum of all piece weights, so w (negative) material lowers it.
     */
    private int material()
    {
        int s = 0;
        for (AICell[] row : field) {
            for (AICell c : row) {
                if (c.piece != null) s += c.piece.getWeight();
            }
        }
        return s;
    }

    /**
     * Encodes placement only as 64 characters in row-major order, one per cell; side to move,
     * passing-capture state and castling counters are not included, so two positions differing
     * only in these share a hash.
     */
    public String fieldhash()
    {
        char res[] = new char[64];

        int i=0;
        for (AICell[] row : field) {
            for (AICell c : row) {
                // Each piece kind and colour has its own character and empty cells are '0'.
                if (c.piece == null) res[i] = '0';
                else if (c.piece instanceof Pawn && c.piece.getWeight() > 0) res[i] = '1';
                else if (c.piece instanceof Pawn && c.piece.getWeight() < 0) res[i] = '2';

                else if (c.piece instanceof Knight && c.piece.getWeight() > 0) res[i] = '3';
                else if (c.piece instanceof Knight && c.piece.getWeight() < 0) res[i] = '4';

                else if (c.piece instanceof King && c.piece.getWeight() > 0) res[i] = '5';
                else if (c.piece instanceof King && c.piece.getWeight() < 0) res[i] = '6';

                else if (c.piece instanceof Rook && c.piece.getWeight() > 0) res[i] = '7';
                else if (c.piece instanceof Rook && c.piece.getWeight() < 0) res[i] = '8';

                else if (c.piece instanceof Queen && c.piece.getWeight() > 0) res[i] = '9';
                else if (c.piece instanceof Queen && c.piece.getWeight() < 0) res[i] = 'a';

                else if (c.piece instanceof Bishop && c.piece.getWeight() > 0) res[i] = 'b';
                else if (c.piece instanceof Bishop && c.piece.getWeight() < 0) res[i] = 'c';

                i++;
            }
        }

        return new String(res);
    }

    /**
     * One two-step pawn advance: moveTo is the square passed over, where a passing capture lands,
     * and target is the cell holding the advanced pawn that such a capture removes.
     */
    private class Pair{
        public AICell moveTo;
        public AICell target;

        @Override
        public String toString() {
            return "Pair{" +
                    "moveTo=" + moveTo +
                    ", target=" + target +
                    '}';
        }

        public Pair(AICell moveTo, AICell target) {
            this.moveTo = moveTo;
            this.target = target;
        }
    }
}
