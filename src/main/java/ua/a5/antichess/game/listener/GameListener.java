/*
 * Declares four callbacks through which human and AI move events are reported to a listener.
 */
package ua.a5.antichess.game.listener;

import ua.a5.antichess.ai.model.AICell;
import ua.a5.antichess.ai.model.AIMove;
import ua.a5.antichess.game.model.Cell;

public interface GameListener {
	void ai_humanMoved(Cell cell);
	void aiMoved(AIMove move);
	void aislePerformed(AICell cell);
	void aiPawnReachedEndLine(AIMove move);
}
