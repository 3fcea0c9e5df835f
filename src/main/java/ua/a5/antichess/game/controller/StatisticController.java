/*
 * Keeps per-difficulty win, draw and loss counts in a map keyed like "3_wins", loaded from
 * UserPreferences when the instance is built and written back after every change. getInstance
 * creates one shared instance lazily and swaps in the caller's Activity each time, so view lookups
 * use the current screen. saveResult increments a single counter and persists the whole map.
 * clearStatisticsTable blanks the table views and zeroes every counter.
 */
package ua.a5.antichess.game.controller;

import android.app.Activity;
import android.widget.TextView;

import java.util.HashMap;

import ua.a5.antichess.utils.UserPreferences;

public class StatisticController {

	/**
	 * Key suffixes joined to a difficulty number by int-plus-String concatenation, so DIFFICULTY_2
	 * + WINS gives "2_wins".
	 */
	public static final String DRAWS = "_draws";
	public static final String LOSSES = "_losses";
	public static final String WINS = "_wins";
	public static final int DIFFICULTY_1 = 1;
	public static final int DIFFICULTY_2 = 2;
	public static final int DIFFICULTY_3 = 3;
	public static final int DIFFICULTY_4 = 4;
	public static final int DIFFICULTY_5 = 5;
    
    /**
     * One instance is kept; each call to getInstance hands it the caller's Activity, whose views
     * clearStatisticsTable resets.
     */
    private static StatisticController instance = null;
	private Activity activity;
	private HashMap<String, Integer> statistic;
	private UserPreferences userPreferences;


	private StatisticController(Activity activity) {
		this.activity = activity; 
		userPreferences = new UserPreferences(activity);
		statistic = userPreferences.getHashMap();
		// The code treats a null result from preferences as "no saved stats" and starts with an
		// empty map, so later get and put calls have a map to work on.
		if(statistic == null) statistic = new HashMap<String, Integer>();
	}

    public static StatisticController getInstance(Activity activity) {
        // Return the instance
    	if (instance == null) {
    		instance =  new StatisticController(activity);
    	}
    	// Runs even when the instance already exists. The UserPreferences built in the constructor
    	// keeps the first Activity, though.
    	instance.activity = activity;
        return instance;
    }	
	/**
	 * Only the first true flag counts, checked in the order win, draw, loss. If all flags are
	 * false, or the difficulty is outside 1..5, no counter changes, but the map is still saved.
	 */
	public void saveResult(int difficulty, boolean isWin, boolean isDraw, boolean isLose) {

		switch (difficulty) {
		case DIFFICULTY_1:
			if (isWin) {
				iterateResult(statistic, DIFFICULTY_1 + WINS);
			} else if (isDraw) {
				iterateResult(statistic, DIFFICULTY_1 + DRAWS);
			} else if (isLose) {
				iterateResult(statistic, DIFFICULTY_1 + LOSSES);
			}
			break;
		case DIFFICULTY_2:
			if (isWin) {
				iterateResult(statistic, DIFFICULTY_2 + WINS);
			} else if (isDraw) {
				iterateResult(statistic, DIFFICULTY_2 + DRAWS);
			} else if (isLose) {
				iterateResult(statistic, DIFFICULTY_2 + LOSSES);
			}
			break;
		case DIFFICULTY_3:
			if (isWin) {
				iterateResult(statistic, DIFFICULTY_3 + WINS);
			} else if (isDraw) {
				iterateResult(statistic, DIFFICULTY_3 + DRAWS);
			} else if (isLose) {
				iterateResult(statistic, DIFFICULTY_3 + LOSSES);
			}
			break;
		case DIFFICULTY_4:
			if (isWin) {
				iterateResult(statistic, DIFFICULTY_4 + WINS);
			} else if (isDraw) {
				iterateResult(statistic, DIFFICULTY_4 + DRAWS);
			} else if (isLose) {
				iterateResult(statistic, DIFFICULTY_4 + LOSSES);
			}
			break;
		case DIFFICULTY_5:
			if (isWin) {
				iterateResult(statistic, DIFFICULTY_5 + WINS);
			} else if (isDraw) {
				iterateResult(statistic, DIFFICULTY_5 + DRAWS);
			} else if (isLose) {
				iterateResult(statistic, DIFFICULTY_5 + LOSSES);
			}
			break;
		default:
			break;
		}
		
		userPreferences.setHashMap(statistic);
	}

	/**
	 * A key not yet in the map counts from 0, so the first win stores 1. A stored 4 becomes 5.
	 */
	private void iterateResult(HashMap<String, Integer> statistic, String resultStringId) {
		int result = 0;
		if(!statistic.isEmpty() && statistic.keySet().contains(resultStringId)){
			result = statistic.get(resultStringId);
			statistic.remove(resultStringId);
		}
		result++;
		statistic.put(resultStringId, result);
	}
	
    /**
     * Leaves the key at 0 whether or not it was present before.
     */
    private void clearResults(HashMap<String, Integer> statistic, String resultStringId) {
    	if(!statistic.isEmpty() && statistic.keySet().contains(resultStringId)){
    		statistic.remove(resultStringId);
    	}
    	statistic.put(resultStringId, 0);
    }
    
    /**
     * Resets the on-screen table to "-" and zeroes all fifteen counters for difficulties 1..5, then
     * writes the zeroed map to preferences.
     */
    public void clearStatisticsTable() {
    	for ( int i = 1; i <=5; i++){
    		TextView tv;
    		tv = getTextViewByIdName("tv_wins_" + i);
    		if(tv != null) tv.setText("-");
    		tv = getTextViewByIdName("tv_draws_" + i);
    		if(tv != null) tv.setText("-");
    		tv = getTextViewByIdName("tv_losses_" + i);
    		if(tv != null) tv.setText("-");
    		tv = getTextViewByIdName("tv_wins_percent_" + i);
    		if(tv != null) tv.setText("-");
        	
    		clearResults(statistic, i + WINS);
        	clearResults(statistic, i + DRAWS);
        	clearResults(statistic, i + LOSSES);
    	}
    	userPreferences.setHashMap(statistic);
    }

	/**
	 * Returns the live map, not a copy. Changes made by the caller are saved by the next
	 * saveResult or clear.
	 */
	public HashMap<String, Integer> getStatistic() { 
		return statistic;
	}
	
	/**
	 * getIdentifier returns 0 for an unknown id name, and clearStatisticsTable checks each lookup
	 * for null before setting text.
	 */
	private TextView getTextViewByIdName(String idName) {
		int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
	    return (TextView) activity.findViewById(id);
	}

}
