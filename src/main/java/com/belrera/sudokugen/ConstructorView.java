/*
 * Constructor screen as a ConstraintLayout: after inflation it wires the restart button, links the
 * grid back to itself and registers with Sudoku as the constructor observer. Restart shows the
 * small processing overlay and asks Sudoku to generate a new matrix. When Sudoku reports that
 * processing has finished, the grid is redrawn and the overlay hidden.
 */
package com.belrera.sudokugen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

public class ConstructorView extends ConstraintLayout implements View.OnClickListener, ProcessingObserver
{
    /**
     * Optional; while null, the overlay calls are skipped but regeneration and redraw still
     * happen.
     */
    private MainView m_mainView = null;

    public ConstructorView(Context _context)
    {
        super(_context);
    }

    public ConstructorView(Context _context, AttributeSet _attrs)
    {
        super(_context, _attrs);
    }

    public ConstructorView(Context _context, AttributeSet _attrs, int _defStyle)
    {
        super(_context, _attrs, _defStyle);
    }

    public void setMainView(MainView _mainView) { m_mainView = _mainView; }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        //find all controls and set listeners
        findViewById(R.id.constructorRestartButton).setOnClickListener(this);
        GridView constructorGridView = findViewById(R.id.constructorGridView);
        constructorGridView.setConstructorView(this);
        // Sudoku's start and finish notifications drive the overlay and the grid redraw below.
        Sudoku.getInstance().setConstructorObserver(this);
    }

    @Override
    public void onClick(View _view)
    {
        if(_view.getId() == R.id.constructorRestartButton)
        {
            onRestartButton();
        }
    }

    private void onRestartButton()
    {
        if(m_mainView != null)
        {
            m_mainView.showProcessingViewSmall();
        }
        // Only starts regeneration; the grid redraw and the hiding of the overlay wait for
        // onFinishProcessing().
        Sudoku.getInstance().generateMatrix();
    }

    public void onStartProcessing()
    {
        if(m_mainView != null)
        {
            m_mainView.showProcessingViewSmall();
        }
    }

    public void onFinishProcessing(ProcessingObserver.ProcessingResult _result)
    {
        findViewById(R.id.constructorGridView).invalidate();

        if(m_mainView != null)
        {
            m_mainView.hideProcessingView();
        }
    }
}
