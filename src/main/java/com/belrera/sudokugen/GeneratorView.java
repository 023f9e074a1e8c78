/*
 * Generator screen as a ConstraintLayout: a seek bar picks the clue count, a checkbox picks
 * symmetry, and both are saved in SettingsManager. Generate shows the processing overlay, lets
 * AdManager count down its interstitial counter for the chosen clue count, then asks Sudoku to
 * generate. When Sudoku reports that it has finished, the grid is redrawn and the overlay hidden.
 * Share sends a bitmap of the grid through MainActivity.
 */
package com.belrera.sudokugen;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

public class GeneratorView extends ConstraintLayout implements View.OnClickListener, ProcessingObserver, SeekBar.OnSeekBarChangeListener
{
    private MainView m_mainView = null;
    /**
     * Clue count that seek bar progress 0 stands for; every read or write of progress adds or
     * subtracts it.
     */
    private int m_seekBarMinValue = 0;

    public GeneratorView(Context _context)
    {
        super(_context);
    }

    public GeneratorView(Context _context, AttributeSet _attrs)
    {
        super(_context, _attrs);
    }

    public GeneratorView(Context _context, AttributeSet _attrs, int _defStyle)
    {
        super(_context, _attrs, _defStyle);
    }

    public void setMainView(MainView _mainView) { m_mainView = _mainView; }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        //find all controls and set listeners
        findViewById(R.id.generatorGenerateButton).setOnClickListener(this);
        findViewById(R.id.generatorShareButton).setOnClickListener(this);

        // SeekBar progress starts at 0, so the bar stores the offset above the minimum: with a
        // minimum of 17 and a maximum of 40 the range is 0 to 23, and progress 5 means 22 clues.
        m_seekBarMinValue = MainActivity.getInstance().getResources().getInteger(R.integer.generator_clue_number_min);
        int seekBarMaxValue = MainActivity.getInstance().getResources().getInteger(R.integer.generator_clue_number_max);
        
        
        ((SeekBar)findViewById(R.id.generatorNumberOfCluesSeekBar)).setOnSeekBarChangeListener(this);
        ((SeekBar)findViewById(R.id.generatorNumberOfCluesSeekBar)).setMax(seekBarMaxValue - m_seekBarMinValue);
        // Starts from the current puzzle's clue count and falls back to the saved setting when
        // that count is below the allowed minimum, which would give a negative progress.
        int cluesNumber = Sudoku.getInstance().getGeneratorNumberOfClues();
        //below normal clue number is not allowed
        if(cluesNumber < m_seekBarMinValue)
        {
            cluesNumber = SettingsManager.getInstance().getGeneratorNumberOfClues();
        }
        ((SeekBar)findViewById(R.id.generatorNumberOfCluesSeekBar)).setProgress(cluesNumber - m_seekBarMinValue);
        
        
        findViewById(R.id.generatorSymmetricalCheckBox).setOnClickListener(this);
        ((CheckBox)findViewById(R.id.generatorSymmetricalCheckBox)).setChecked(SettingsManager.getInstance().getGeneratorSymmetrical());

        Sudoku.getInstance().setGeneratorObserver(this);
    }

    @Override
    public void onClick(View _view)
    {
        switch (_view.getId())
        {
            case R.id.generatorGenerateButton:
            {
                onGenerateButton();
                break;
            }
            case R.id.generatorShareButton:
            {
                onShareButton();
                break;
            }
            case R.id.generatorSymmetricalCheckBox:
            {
                onSymmetricalCheckBox();
                break;
            }
            default:
            {
                //nothing to do
                break;
            }
        }
    }

    private void onSymmetricalCheckBox()
    {
        //store to the settings
        SettingsManager.getInstance().setGeneratorSymmetrical(((CheckBox)findViewById(R.id.generatorSymmetricalCheckBox)).isChecked());
    }

    private void onGenerateButton()
    {
        if(m_mainView != null)
        {
            m_mainView.showProcessingView();
        }

        // Turns the bar offset back into a clue count.
        int cluesNumber = ((SeekBar)findViewById(R.id.generatorNumberOfCluesSeekBar)).getProgress() + m_seekBarMinValue;
        boolean symmetrical = ((CheckBox)findViewById(R.id.generatorSymmetricalCheckBox)).isChecked();

        // The clue count selects which ad counter tier AdManager counts down, and this happens
        // before generation starts.
        AdManager.getInstance().showInterstitialAd(cluesNumber);

        Sudoku.getInstance().generate(cluesNumber, symmetrical);
    }

    private void onShareButton()
    {
        GridView generatorGridView = findViewById(R.id.generatorGridView);
        // Captures what the grid currently draws, so sharing before any generation sends the empty
        // or previous grid.
        Bitmap screenshot = generatorGridView.getScreenshot();
        MainActivity.shareScreenshot(screenshot);
    }

    public void onFinishProcessing(ProcessingResult _result)
    {
        // postInvalidate() queues the redraw on the UI thread, so it works whichever thread Sudoku
        // calls back from.
        findViewById(R.id.generatorGridView).postInvalidate();

        if(m_mainView != null)
        {
            m_mainView.hideProcessingView();
        }
    }

    public void onProgressChanged(SeekBar _seekBar, int _progress, boolean _fromUser)
    {
        //display number of clues
        ((TextView)findViewById(R.id.generatorNumberOfCluesTextView)).setText(String.valueOf(m_seekBarMinValue + _progress));
        // Programmatic setProgress() calls arrive with _fromUser false, so they update the label
        // without overwriting the saved clue count.
        if(_fromUser)
        {
            //store to the settings
            SettingsManager.getInstance().setGeneratorNumberOfClues(m_seekBarMinValue + _progress);
        }
    }

    public void onStartTrackingTouch(SeekBar _seekBar)
    {
    }

    public void onStopTrackingTouch(SeekBar _seekBar)
    {
    }
}
