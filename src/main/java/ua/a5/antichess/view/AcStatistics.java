/*
 * Shows a game record table for each difficulty level and lets the user wipe it. onCreate picks a
 * layout by screen size, locks the screen to portrait and wires up the clear button. onResume
 * refills the table from the counts map that StatisticController returns, so the table is redrawn
 * every time the screen comes back. Cells are found by building id names at run time, and clearing
 * goes through a confirmation dialog that resets the stored counts and then redraws the table.
 */
package ua.a5.antichess.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;

import ua.a5.antichess.AppManager;
import ua.a5.antichess.R;
import ua.a5.antichess.game.controller.StatisticController;

public class AcStatistics extends AcAds implements android.view.View.OnClickListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A 320x480 screen gets its own layout; both layouts must define btClearStatistic and
		// every tv_* id looked up below.
		if (AppManager.getInstance().isDisplay320x480(this)) {
			setContentView(R.layout.ac_statistics_320);
		} else {
			setContentView(R.layout.ac_statistics);
		}
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		Button buttonClearStatistic = (Button) findViewById(R.id.btClearStatistic);
		buttonClearStatistic.setOnClickListener(this);
	}

	/**
	 * Fill statistics table
	 */
	private void fillStatisticsTable() {
		HashMap<String, Integer> statistic = StatisticController
				.getInstance(this).getStatistic();
		// Difficulties 1 to 5 map to keys like 3_wins and ids like tv_wins_3; a missing key leaves
		// that cell as the layout set it and counts as zero.
		for (int difficulty = 1; difficulty <= 5; difficulty++) {
			int winsCount = 0;
			int drawsCount = 0;
			int lossesCount = 0;
			Integer winsCountInteger = statistic.get(difficulty + "_wins");
			if (winsCountInteger != null) {
				winsCount = winsCountInteger;
				String res = prepareResult(winsCount);
				getTextViewByIdName("tv_wins_" + difficulty).setText(res);
			}
			Integer drawsCountInteger = statistic.get(difficulty + "_draws");
			if (drawsCountInteger != null) {
				drawsCount = drawsCountInteger;
				String res = prepareResult(drawsCount);
				getTextViewByIdName("tv_draws_" + difficulty).setText(res);
			}
			Integer lossesCountInteger = statistic.get(difficulty + "_losses");
			if (lossesCountInteger != null) {
				lossesCount = lossesCountInteger;
				String res = prepareResult(lossesCount);
				getTextViewByIdName("tv_losses_" + difficulty).setText(res);
			}
			// An empty record would divide by zero, so the count is raised to 1; such a record
			// ends up showing 0 below anyway.
			int gamesCount = winsCount + drawsCount + lossesCount;
			if (gamesCount == 0) {
				gamesCount++;
			}
			// Draws count as half a win: 3 wins, 2 draws and 5 losses give (3 + 1) / 10 * 100 =
			// 40.00.
			float winsPercent = (float) ((winsCount + drawsCount / 2.0) / gamesCount * 100.0);
			String res = String.format("%.02f", winsPercent);
			// String.format uses the default locale, so in a comma-decimal locale a value under
			// 0.1, such as 0,05, shows as -; a record with no wins and no draws is then forced to
			// 0.
			if (res.startsWith("0,0")) {
				res = "-";
			}
			if (winsCount + drawsCount == 0) {
				res = "0";
			}
			getTextViewByIdName("tv_wins_percent_" + difficulty).setText(res);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		fillStatisticsTable();
	}

	/**
	 * Zero counts show as - rather than 0.
	 */
	private String prepareResult(int intCount) {
		String res;
		if (intCount == 0) {
			res = "-";
		} else {
			res = "" + intCount;
		}
		return res;
	}

	/**
	 * getIdentifier returns 0 for an unknown name and findViewById then yields null, so each built
	 * name must exist in the current layout.
	 */
	private TextView getTextViewByIdName(String idName) {
		int id = getResources().getIdentifier(idName, "id", getPackageName());
		return (TextView) findViewById(id);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btClearStatistic:
			showDialogClear();
			break;

		default:
			break;
		}
	}

	/**
	 * Yes clears the stored counts and calls onResume directly to redraw the table; No just closes
	 * the dialog.
	 */
	private void showDialogClear() {
		new AlertDialog.Builder(this)
				.setMessage(R.string.clear_msg)
				.setTitle(R.string.clear)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								StatisticController statisticController = StatisticController
										.getInstance(AcStatistics.this);
								if (statisticController != null) {
									statisticController.clearStatisticsTable();
									onResume();
								}
							}
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}
}
