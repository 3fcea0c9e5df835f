package ua.a5.antichess.game.model;

import android.widget.ImageView;

/**
 * Holds a piece's type, its colour and the ImageView that shows it.
 */
public class Piece {

	private PieceType figureType;
	private ImageView image;
	private boolean whitePiece;

	public Piece(PieceType figureType, ImageView image, boolean isWhitePiece) {

		super();
		this.figureType = figureType;
		this.image = image;
		this.whitePiece = isWhitePiece;
	}

	/**
	 * whitePiece keeps Java's default of false, so a piece built here counts as black until
	 * setWhitePiece is called.
	 */
	public Piece(PieceType figureType, ImageView image) {
		this.figureType = figureType;
		this.image = image;
	}

	public PieceType getFigureType() {
		return this.figureType;
	}

	public void setFigureType(PieceType type) {
		this.figureType = type;
	}

	public ImageView getImage() {
		return image;
	}

	public void setImage(ImageView image) {
		this.image = image;
	}

	public boolean isWhitePiece() {
		return whitePiece;
	}

	public void setWhitePiece(boolean whitePiece) {
		this.whitePiece = whitePiece;
	}

}
