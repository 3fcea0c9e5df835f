/*
 * Ties one board square, named like "e2", to two ImageViews found by resource id name: its piece
 * background and its selection overlay. It also tracks the Piece on the square. getRow and getCol
 * turn the name into 0..7 indices, with row 0 at rank 8, and getCellName reverses that.
 * updateCellStateFrom moves a piece here from another cell. The highlight methods swap the overlay
 * drawable and toggle its visibility. The layout must contain views with ids "<name>" and
 * "<name>selection", or the constructor fails when it first uses the missing view.
 */
package ua.a5.antichess.game.model;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import ua.a5.antichess.R;
import ua.a5.antichess.view.AcStart;

/**
 * This class used to represent basic feature of every cell on game board.
 *
 *
 */
public class Cell{

    private final static String ID = "id";
    public final static String TAG = "Antichess: Cell";
    private Activity activity;
    private ImageView cellBackground;
    private ImageView cellSelection;
    private boolean highlighted;
    private Piece piece;
    private int pieceDrawableId;
    private CellName cellName;
    private int selectionId;

    public int getRow() {
        //get second char of cell name
        char secondChar = cellName.toString().charAt(1);
        // Rank '1' maps to row 7 and '8' to row 0, so "e2" gives row 6. Any other character falls
        // to row 0.
        switch (secondChar) {
            case '1' :
                return 7;
            case '2' :
                return  6;
            case '3' :
                return 5;
            case '4' :
                return 4;
            case '5' :
                return 3;
            case '6' :
                return 2;
            case '7' :
                return  1;
            case '8' :
                return 0;
            default :
                return 0;
        }
    }
    
    public static CellName getCellName(int row, int col) {
    	// Inverse of getRow/getCol: row 0 gives '8' and row 7 gives '1'; col 4 gives 'e'. Row 7,
    	// col 4 yields "e1". Values outside 0..7 make valueOf throw.
    	char rank = (char) ('8' - row);
    	char file = (char) ('a' + col);
		return CellName.valueOf("" + file + rank);
    }

    public int getCol(){
        //get first char of cell name
        char firstChar = cellName.toString().charAt(0);
        // File 'a' maps to column 0 and 'h' to column 7, so "e2" gives column 4.
        switch (firstChar) {
            case 'a' :
                return 0;
            case 'b' :
                return  1;
            case 'c' :
                return 2;
            case 'd' :
                return 3;
            case 'e' :
                return 4;
            case 'f' :
                return 5;
            case 'g' :
                return  6;
            case 'h' :
                return 7;
            default :
                return 0;
        }
    }

    // Constructor
    public Cell(AcStart activity, CellName cellname) {
        // Passes no piece type and the empty drawable, so the cell starts with a null piece.
        this(activity, cellname, null, R.drawable.empty);
    }

    public Cell(Activity activity, CellName cellname, PieceType pieceType, int drawableId) {
        this.activity = activity;
        this.cellName = cellname;
        this.pieceDrawableId = drawableId;
        this.cellBackground = (ImageView) getViewByIdName(activity, this.cellName.name());
        cellBackground.setBackgroundResource(this.pieceDrawableId);
        // Only an AcStart activity is wired as the click listener for the square.
        if (activity instanceof AcStart) {
            cellBackground.setOnClickListener((AcStart) activity);
        }
        String selectionIdName = cellname.name() + "selection";
        this.cellSelection = (ImageView) getViewByIdName(activity, selectionIdName);
        cellSelection.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.cell_selection));
        // The colour comes from the drawable's resource name. A name containing "white" makes a
        // white piece; any other name makes a black one.
        if (pieceType != null) {
            String resourceFullName = activity.getResources().getResourceName(drawableId);
            boolean isWhitePiece = resourceFullName.contains("white");
            this.piece = new Piece(pieceType, cellBackground, isWhitePiece);
        }
    }

    /**
     *
     * This method map string id name to view.
     *
     * @param activity    App activity.
     * @param idName String  Id that represents view.
     * @return View found by name of its id.
     */
    private View getViewByIdName(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, ID, activity.getPackageName());
        // Holds the id of the last view looked up, so after construction it is the selection
        // view's id.
        selectionId = id;
        return activity.findViewById(id);
    }

    public void setCellBackground(int resId) {
        cellBackground.setBackgroundResource(resId);
    }

    public void setCellSelection(int resId) {
        cellSelection.setBackgroundResource(resId);
    }

    /**
     * Reads the drawable id and piece from startCell before emptying it. setAsEmpty nulls
     * startCell's piece and resets its background, so reading afterwards would lose them.
     */
    public void updateCellStateFrom(final Cell startCell) {
        // update this cell background and selection
        pieceDrawableId = startCell.getPieceDrawableId();
        cellBackground.setBackgroundResource(pieceDrawableId);
        cellBackground.setVisibility(View.VISIBLE);
        piece = startCell.getPiece();
        // empty starting cell
        startCell.setAsEmpty();
        this.setCellSelection(R.drawable.cell_selection_white);
        this.getCellSelection().setVisibility(View.VISIBLE);
        // setAsEmpty has just hidden startCell's overlay, so these two lines show it again with
        // the white selection.
        startCell.setCellSelection(R.drawable.cell_selection_white);
        startCell.getCellSelection().setVisibility(View.VISIBLE);
    }

    public boolean isCellEmpty() {
        return piece == null;
    }

    /**
     * The only highlight method that records the flag read by isHighlighted. The other two change
     * the overlay without updating it.
     */
    public void highlightCell(boolean highlighted) {
    	this.highlighted = highlighted;
        ImageView selection = getCellSelection();
        if(selection != null ) {        	
	        selection.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.cell_selection));
	        selection.setVisibility(highlighted? ImageView.VISIBLE : ImageView.INVISIBLE);
        }
    }
    
    public void highlightCellAsAvailable(boolean highlighted) {
        ImageView selection = getCellSelection();
        if(selection != null ) {        	
	        selection.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.cell_selection_av));
	        selection.setVisibility(highlighted? ImageView.VISIBLE : ImageView.INVISIBLE);
        }
    }
    
    /**
     * Does nothing when avCells is false.
     */
    public void highlightAvailableCell(boolean highlighted, boolean avCells) {
    	if(avCells) {
	        ImageView avSelection = getCellSelection();
	        if(avSelection != null ) {        	
	        	avSelection.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.cell_selection_available_for_course));
	        	avSelection.setVisibility(highlighted? ImageView.VISIBLE : ImageView.INVISIBLE);
	        }
    	}
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    /**
     * Only the piece, background and overlay change. pieceDrawableId keeps its previous value.
     */
    public void setAsEmpty() {
        this.setPiece(null);
        // change background and selection images for this empty cell and update cell state
        setCellBackground(R.drawable.empty);
        getCellSelection().setVisibility(View.INVISIBLE);
    }

    public CellName getCellName() {
        return cellName;
    }

    public int getPieceDrawableId() {
        return pieceDrawableId;
    }

    public void setPieceDrawableId(int pieceDrawableId) {
        this.pieceDrawableId = pieceDrawableId;
    }

    public Piece getPiece() {
        return piece;
    }

    public void setPiece(Piece piece) {
        this.piece = piece;
    }

    public ImageView getCellSelection() {
        return cellSelection;
    }

    public int getSelectionId() {
        return selectionId;
    }

    public ImageView getCellBackground() {
        return cellBackground;
    }
}
