/*
 * Runs the solver tab. Digit and action buttons edit the solver puzzle held by the Sudoku
 * singleton, and after each change the grid is redrawn, the clue count refreshed and button states
 * recomputed. Solving rejects puzzles with clue errors, otherwise shows a processing view and
 * starts Sudoku.solve. The result returns through onFinishProcessing, which shows a message or an
 * interstitial ad and hides the processing view. Message boxes and the processing view appear only
 * once setMainView has supplied a MainView.
 */
package com.belrera.sudokugen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

public class SolverView extends ConstraintLayout implements View.OnClickListener, ProcessingObserver, MessageBoxObserver
{
	/**
	 * While null, every message box and processing-view call is skipped, but solving and button
	 * updates still happen.
	 */
	private MainView m_mainView = null;

	public SolverView(Context context)
	{
		super(context);
	}

	public SolverView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public SolverView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public void setMainView(MainView mainView)
	{
		m_mainView = mainView;
	}

	/**
	 * Wiring happens here rather than in the constructors because the child buttons and grid exist
	 * only once inflation has finished. Registering as Sudoku's solver observer is what routes
	 * solve results to onFinishProcessing.
	 */
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		// Set buttons OnClick listener.
		findViewById(R.id.solverButton1).setOnClickListener(this);
		findViewById(R.id.solverButton2).setOnClickListener(this);
		findViewById(R.id.solverButton3).setOnClickListener(this);
		findViewById(R.id.solverButton4).setOnClickListener(this);
		findViewById(R.id.solverButton5).setOnClickListener(this);
		findViewById(R.id.solverButton6).setOnClickListener(this);
		findViewById(R.id.solverButton7).setOnClickListener(this);
		findViewById(R.id.solverButton8).setOnClickListener(this);
		findViewById(R.id.solverButton9).setOnClickListener(this);
		findViewById(R.id.solverNewButton).setOnClickListener(this);
		findViewById(R.id.solverClearButton).setOnClickListener(this);
		findViewById(R.id.solverEraseButton).setOnClickListener(this);
		findViewById(R.id.solverUndoButton).setOnClickListener(this);
		findViewById(R.id.solverShareButton).setOnClickListener(this);
		findViewById(R.id.solverSolveButton).setOnClickListener(this);

		// Set the solver observer in the Sudoku object.
		Sudoku.getInstance().setSolverObserver(this);

		// Set this solver in the GridView.
		((GridView)findViewById(R.id.solverGridView)).setSolverView(this);

		updateNumberOfClues();

		updateButtonsState();
	}

	@Override
	public void onClick(View v)
	{
		// Digit buttons pass their value to putNumber; Solve always starts with the
		// solutions-number check on.
		switch (v.getId())
		{
			case R.id.solverButton1:
				putNumber(1);
				break;
			case R.id.solverButton2:
				putNumber(2);
				break;
			case R.id.solverButton3:
				putNumber(3);
				break;
			case R.id.solverButton4:
				putNumber(4);
				break;
			case R.id.solverButton5:
				putNumber(5);
				break;
			case R.id.solverButton6:
				putNumber(6);
				break;
			case R.id.solverButton7:
				putNumber(7);
				break;
			case R.id.solverButton8:
				putNumber(8);
				break;
			case R.id.solverButton9:
				putNumber(9);
				break;
			case R.id.solverNewButton:
				onNewButton();
				break;
			case R.id.solverClearButton:
				onClearButton();
				break;
			case R.id.solverEraseButton:
				onEraseButton();
				break;
			case R.id.solverUndoButton:
				onUndoButton();
				break;
			case R.id.solverShareButton:
				onShareButton();
				break;
			case R.id.solverSolveButton:
				onSolveButton(true);
				break;
		}
	}

	/**
	 * Sudoku reports whether the put changed anything; on false the grid, count and buttons are
	 * left untouched.
	 */
	private void putNumber(int number)
	{
		if (Sudoku.getInstance().solverPutNumber(number))
		{
			findViewById(R.id.solverGridView).invalidate();

			updateNumberOfClues();

			updateButtonsState();
		}
	}

	private void onNewButton()
	{
		Sudoku.getInstance().solverNew();

		findViewById(R.id.solverGridView).invalidate();

		updateNumberOfClues();

		updateButtonsState();
	}

	private void onClearButton()
	{
		Sudoku.getInstance().solverClear();

		findViewById(R.id.solverGridView).invalidate();

		updateNumberOfClues();

		updateButtonsState();
	}

	private void onEraseButton()
	{
		// Erasing is putting the number 0, so it goes through the same change check and refresh as
		// a digit.
		putNumber(0);
	}

	private void onUndoButton()
	{
		if (Sudoku.getInstance().solverUndo())
		{
			findViewById(R.id.solverGridView).invalidate();

			updateNumberOfClues();

			updateButtonsState();
		}
	}

	private void onShareButton()
	{
		MainActivity.shareScreenshot(((GridView)findViewById(R.id.solverGridView)).getScreenshot());
	}

	/**
	 * checkSolutionsNumber is true from the Solve button. It is false only on the rerun after the
	 * user confirms the multiple-solutions prompt.
	 */
	private void onSolveButton(boolean checkSolutionsNumber)
	{
		// A puzzle with clue errors never reaches the solver; the user only gets an OK message.
		if (Sudoku.getInstance().solverCluesHasErrors())
		{
			if (m_mainView != null)
			{
				m_mainView.showOKMessageBox(MainActivity.getInstance().getResources().getString(R.string.sudoku_contains_errors));
			}
		}
		else
		{
			if (m_mainView != null)
			{
				m_mainView.showProcessingView();
			}

			// Selection is cleared with -1 and the grid redrawn, so no cell shows as selected
			// while solving.
			Sudoku.getInstance().setSelectedCell(-1);

			findViewById(R.id.solverGridView).invalidate();

			Sudoku.getInstance().solve(checkSolutionsNumber);

			// Buttons are refreshed once solve returns and again in onFinishProcessing when the
			// result arrives.
			updateButtonsState();
		}
	}

	@Override
	public void onFinishProcessing(ProcessingObserver.ProcessingResult result)
	{
		if (result == ProcessingObserver.ProcessingResult.OK)
		{
			// Only an OK result redraws the grid; postInvalidate, unlike invalidate, may be called
			// off the UI thread.
			findViewById(R.id.solverGridView).postInvalidate();
		}

		if (m_mainView != null)
		{
			if (result == ProcessingObserver.ProcessingResult.NoSolutions)
			{
				m_mainView.showOKMessageBox(MainActivity.getInstance().getResources().getString(R.string.sudoku_has_no_solution));
			}
			else if (result == ProcessingObserver.ProcessingResult.MultipleSolutions)
			{
				// This view is the box's observer, so OK leads to onMessageBoxOKButton.
				m_mainView.showOKCancelMessageBox(MainActivity.getInstance().getResources().getString(R.string.sudoku_has_more_than_one_solution),  this);
			}
			else
			{
				// Any result other than NoSolutions and MultipleSolutions, OK included, shows an
				// interstitial ad with argument 0.
				AdManager.getInstance().showInterstitialAd(0);
			}

			// The processing view is hidden for every result, but only when a main view is set,
			// matching where it was shown.
			m_mainView.hideProcessingView();
		}

		updateButtonsState();
	}

	private void updateNumberOfClues()
	{
		((TextView)findViewById(R.id.solverNumberOfCluesTextView)).setText(String.valueOf(Sudoku.getInstance().getSolverNumberOfClues()));
	}

	/**
	 * Refreshes the buttons on a selection change, since Erase is enabled only while a clue is
	 * selected.
	 */
	public void onGridSelectionChanged()
	{
		updateButtonsState();
	}

	/**
	 * Each button's enabled state comes from one Sudoku query; Undo, for example, needs stored
	 * undo states.
	 */
	private void updateButtonsState()
	{
		findViewById(R.id.solverNewButton).setEnabled(Sudoku.getInstance().solverCanBeNew());
		findViewById(R.id.solverClearButton).setEnabled(Sudoku.getInstance().solverMatrixCanBeCleared());
		findViewById(R.id.solverUndoButton).setEnabled(Sudoku.getInstance().solverHasUndoStates());
		findViewById(R.id.solverEraseButton).setEnabled(Sudoku.getInstance().solverHasSelectedClue());
	}

	/**
	 * Only the multiple-solutions prompt registers this view as observer, so OK always means solve
	 * again with checkSolutionsNumber false.
	 */
	@Override
	public void onMessageBoxOKButton()
	{
		onSolveButton(false);
	}
}
