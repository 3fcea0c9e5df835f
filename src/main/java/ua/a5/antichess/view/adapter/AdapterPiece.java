package ua.a5.antichess.view.adapter;

/**
 * One row of the choose-a-piece list: the piece's drawable and its title.
 */
public class AdapterPiece {
	private int drawableId;
	private String title;

	public AdapterPiece(int drawableId, String title) {
		this.drawableId = drawableId;
		this.title = title;
	}

	public int getDrawableId() {
		return drawableId;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public String toString() {
		// The title doubles as the row text wherever an adapter shows items by toString.
		return title;
	}
}
