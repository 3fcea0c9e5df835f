package ua.a5.antichess.game.model;

import ua.a5.antichess.ai.model.AIPiece;
import ua.a5.antichess.ai.model.pieces.Bishop;
import ua.a5.antichess.ai.model.pieces.King;
import ua.a5.antichess.ai.model.pieces.Knight;
import ua.a5.antichess.ai.model.pieces.Pawn;
import ua.a5.antichess.ai.model.pieces.Queen;
import ua.a5.antichess.ai.model.pieces.Rook;

/**
 * Single-letter piece codes, each with a readable name, plus a mapping from AI piece classes to
 * these codes.
 */
public enum PieceType {

	p("pawn"), n("knight"), b("bishop"), r("rook"), q("queen"), k("king");
	
	private String pieceName;

	private PieceType(String pieceName) {
		this.pieceName = pieceName;
	}

	public String getPieceName() {
		return pieceName; 
	}
	
	public static PieceType getPieceType(AIPiece piece) {
		
		// The instanceof tests run in order. A null argument, or an AIPiece that is none of the
		// six classes, yields null, so callers must handle a null type.
		return  piece instanceof Pawn    ? p :
				piece instanceof King    ? k :
				piece instanceof Knight  ? n :
				piece instanceof Queen   ? q :
				piece instanceof Rook    ? r :
				piece instanceof Bishop  ? b : null;
		}
}
