/*
 * Draws a 9 x 9 Sudoku grid and handles touches on it, with behaviour chosen by a mode read from a
 * layout attribute. Generator and constructor modes draw clue digits, and constructor mode also
 * fills the cells marked for removal. Solver mode highlights the selected cell's column, row and
 * box, then draws digits coloured by each cell's state. Each draw reads its data from the Sudoku
 * singleton. A press in solver or constructor mode is turned into a cell index and passed back to
 * Sudoku; when that call returns true, the grid redraws and the registered view is notified.
 * getScreenshot renders the same drawing into a bitmap with the solver highlight hidden.
 */
package com.belrera.sudokugen;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

/************************************************************************************************
 * Grid view handles all drawing and interaction with user
 ***********************************************************************************************/
public class GridView extends View
{
	/**
	 * Chosen from the gridMode layout attribute in localInit. A view built with the context-only
	 * constructor keeps Generator, which only draws clues and ignores touches.
	 */
	private Mode m_mode = Mode.Generator;

	/**
	 * Cleared only while getScreenshot draws, so the solver's row, column, box and cell highlight
	 * stay out of the captured image.
	 */
	private boolean m_selectionVisible = true;

	/**
	 * Listeners set by the owning screens. Either may stay null, and onTouchEvent checks before
	 * calling it.
	 */
	private ConstructorView m_constructorView = null;
	private SolverView      m_solverView      = null;
	
	/**
	 * All paints stay null until onFinishInflate, which runs after the view is inflated from XML.
	 * onDraw uses them without checks.
	 */
	private Paint m_squareFillPaint        = null;
	private Paint m_gridLinePaint          = null;
	private Paint m_gridFramePaint         = null;
	private Paint m_selectedCellPaint      = null;
	private Paint m_constructorCellPaint   = null;
	private Paint m_clueNumberPaint        = null;
	private Paint m_wrongClueNumberPaint   = null;
	private Paint m_numberPaint            = null;
	/**
	 * Both dimensions are read through the activity singleton while the view object is
	 * constructed, so MainActivity.onCreate must have set that instance first. The frame width is
	 * both the stroke of the thick lines and the inset of the drawing area.
	 */
	private float m_gridFrameLineWidth     = MainActivity.getInstance ().getResources().getDimension(R.dimen.grid_frame_line_width);
	private float m_gridFrameRoundRectRX   = MainActivity.getInstance ().getResources().getDimension(R.dimen.grid_rect_radius);
	/**
	 * Scratch rectangles reused by every onDraw call. m_drawRect is the grid area, and m_fillRect
	 * is rewritten before each fill.
	 */
	private RectF m_drawRect = new RectF ();
	private RectF m_fillRect = new RectF ();

	/********************************************************************************************
	 *
	 *******************************************************************************************/
	public GridView (Context context)
	{
		super (context);
	}

	/********************************************************************************************
	 *
	 *******************************************************************************************/
	public GridView (Context context, AttributeSet attrs)
	{
		super (context, attrs);
		
		// Reads the mode attribute from the layout. The context-only constructor skips this step.
		this.localInit (attrs);
	}
	
	/********************************************************************************************
	 *
	 *******************************************************************************************/
	public GridView (Context context, AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		
		this.localInit (attrs);
	}

	/********************************************************************************************
	 *
	 *******************************************************************************************/
	private void localInit (AttributeSet attrs)
	{
		// Styled through the activity's theme rather than the context passed in, with no default
		// style attribute or resource.
		TypedArray a = MainActivity.getInstance ().getTheme ().obtainStyledAttributes (
				attrs, 
				R.styleable.GridView, 
				0, 
				0
		);
		// First (and only) attribute of the GridView styleable holds the mode
		int mode = a.getInteger (R.styleable.GridView_gridMode, 0);
		a.recycle ();
		
		// The integer indexes Mode.values() in declaration order: 0 Generator, 1 Constructor, 2
		// Solver. Any other value throws ArrayIndexOutOfBoundsException.
		this.m_mode = Mode.values()[ mode ];
	}

	/********************************************************************************************
	 * Sets constructor view to which touch events will be reported
	 *******************************************************************************************/
	public void setConstructorView (ConstructorView view)
	{
		this.m_constructorView = view;
	}
	
	/********************************************************************************************
	 * Sets solver view to which touch events will be reported
	 *******************************************************************************************/
	public void setSolverView (SolverView view)
	{
		this.m_solverView = view;
	}

	/********************************************************************************************
	 *
	 *******************************************************************************************/
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate ();

		// One fill shared by the selected cell's column, row and box highlights.
		this.m_squareFillPaint = new Paint ();
		this.m_squareFillPaint.setAntiAlias (true);
		this.m_squareFillPaint.setStyle (Paint.Style.FILL);
		this.m_squareFillPaint.setColor (MainActivity.getInstance ().getResources().getColor(R.color.grid_selected_area_color));

		this.m_gridLinePaint = new Paint ();
		this.m_gridLinePaint.setAntiAlias (true);
		this.m_gridLinePaint.setStyle (Paint.Style.STROKE);
		this.m_gridLinePaint.setColor (MainActivity.getInstance ().getResources().getColor(R.color.grid_line_color));
		// Thin stroke for the lines between single cells.
		this.m_gridLinePaint.setStrokeWidth	(MainActivity.getInstance ().getResources().getDimension(R.dimen.grid_line_width));

		this.m_gridFramePaint = new Paint ();
		this.m_gridFramePaint.setAntiAlias (true);
		this.m_gridFramePaint.setStyle (Paint.Style.STROKE);
		this.m_gridFramePaint.setColor (MainActivity.getInstance ().getResources().getColor(R.color.grid_frame_color));
		// Thick stroke for the box lines and the outer frame, at the same width that onDraw uses
		// as the drawing inset.
		this.m_gridFramePaint.setStrokeWidth (MainActivity.getInstance ().getResources().getDimension(R.dimen.grid_frame_line_width));

		this.m_selectedCellPaint = new Paint ();
		this.m_selectedCellPaint.setAntiAlias (true);
		this.m_selectedCellPaint.setStyle (Paint.Style.FILL);
		this.m_selectedCellPaint.setColor (MainActivity.getInstance ().getResources().getColor(R.color.grid_selected_cell_color));
		
		this.m_constructorCellPaint = new Paint ();
		this.m_constructorCellPaint.setAntiAlias (true);
		this.m_constructorCellPaint.setStyle (Paint.Style.FILL);
		this.m_constructorCellPaint.setColor (MainActivity.getInstance ().getResources().getColor(R.color.grid_constructor_cell_color));

		this.m_clueNumberPaint = new Paint ();
		this.m_clueNumberPaint.setAntiAlias (true);
		this.m_clueNumberPaint.setColor (MainActivity.getInstance ().getResources().getColor (R.color.grid_clue_number_color));
		this.m_clueNumberPaint.setTypeface(ResourcesCompat.getFont(
				MainActivity.getInstance (), 
				R.font.numbers_font
		) );
		// 120 is only a starting size. onDraw resets the size of all three number paints from the
		// grid width on every draw.
		this.m_clueNumberPaint.setTextSize(120);
		// Centre alignment makes the x passed to drawText the horizontal middle of the cell.
		this.m_clueNumberPaint.setTextAlign(Paint.Align.CENTER);
		
		this.m_wrongClueNumberPaint = new Paint ();
		this.m_wrongClueNumberPaint.setAntiAlias (true);
		this.m_wrongClueNumberPaint.setColor (MainActivity.getInstance ().getResources().getColor (R.color.grid_wrong_clue_number_color));
		// Clue digits use the bundled numbers font, while wrong and plain digits use the platform
		// default typeface.
		this.m_wrongClueNumberPaint.setTypeface (Typeface.DEFAULT);
		this.m_wrongClueNumberPaint.setTextSize(120);
		this.m_wrongClueNumberPaint.setTextAlign(Paint.Align.CENTER);

		this.m_numberPaint = new Paint ();
		this.m_numberPaint.setAntiAlias (true);
		this.m_numberPaint.setColor (MainActivity.getInstance ().getResources().getColor (R.color.grid_number_color));
		this.m_numberPaint.setTypeface (Typeface.DEFAULT);
		this.m_numberPaint.setTextSize(120);
		this.m_numberPaint.setTextAlign(Paint.Align.CENTER);
	}

	/********************************************************************************************
	 *
	 *******************************************************************************************/
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		// Calculate draw rect
		this.m_drawRect.set (0, 0, this.getWidth(), this.getHeight());
		// Insetting by the frame width keeps the thick outer stroke inside the view. For example,
		// a 918 x 918 view with a frame of 9 gives a 900 x 900 grid from 9 to 909, so each cell is
		// 100 across.
		this.m_drawRect.inset (m_gridFrameLineWidth, m_gridFrameLineWidth);

		// Draw selection
		if (this.m_mode == Mode.Solver && m_selectionVisible) {
			// The index counts row by row from 0 to 80. A value of -1 skips all highlighting.
			int selectedCell = Sudoku.getInstance ().getSolverSelectedCell ();
			if (selectedCell != -1) {

				// For index 40 this gives row 4 and column 4. The box containing that cell starts
				// at (4 / 3) * 3 = 3 in each direction.
				int row = selectedCell / 9;
				int col = selectedCell % 9;
				
				// Draw column
				this.m_fillRect.left   = this.m_drawRect.left + this.m_drawRect.width () / 9f * col;
				this.m_fillRect.top    = this.m_drawRect.top;
				this.m_fillRect.right  = this.m_fillRect.left + this.m_drawRect.width () / 9f;
				this.m_fillRect.bottom = this.m_drawRect.bottom;
				canvas.drawRect(this.m_fillRect, this.m_squareFillPaint);

				// Draw row
				this.m_fillRect.left   = this.m_drawRect.left;
				this.m_fillRect.top    = this.m_drawRect.top + this.m_drawRect.height () / 9f * row;
				this.m_fillRect.right  = this.m_drawRect.right;
				this.m_fillRect.bottom = this.m_fillRect.top + this.m_drawRect.height () / 9f;
				canvas.drawRect(this.m_fillRect, this.m_squareFillPaint);

				// Draw 3 x 3 square
				this.m_fillRect.left   = this.m_drawRect.left + this.m_drawRect.width () / 3f * (col / 3);
				this.m_fillRect.top    = this.m_drawRect.top + this.m_drawRect.height () / 3f * (row / 3);
				this.m_fillRect.right  = this.m_fillRect.left + this.m_drawRect.width () / 3f;
				this.m_fillRect.bottom = this.m_fillRect.top + this.m_drawRect.height () / 3f;
				canvas.drawRect(this.m_fillRect, this.m_squareFillPaint);

				// Fill selected cell
				this.m_fillRect.left   = this.m_drawRect.left + this.m_drawRect.width () / 9f * col;
				this.m_fillRect.top    = this.m_drawRect.top + this.m_drawRect.height () / 9f * row;
				this.m_fillRect.right  = this.m_fillRect.left + this.m_drawRect.width () / 9f;
				this.m_fillRect.bottom = this.m_fillRect.top + this.m_drawRect.height () / 9f;
				canvas.drawRect(this.m_fillRect, this.m_selectedCellPaint);
			}
		}

		// Draw cells selected for removal
		if (this.m_mode == Mode.Constructor) {
			// One entry per cell in row-major order, and any non-zero value marks the cell. For
			// example, index 10 fills row 1, column 1.
			int[] cellsSelectedForRemoval = Sudoku.getInstance ().getConstructorRemovableCells ();
			for (int idx = 0; idx < cellsSelectedForRemoval.length; ++idx) {
				if (cellsSelectedForRemoval[idx] != 0) {
					this.m_fillRect.left = this.m_drawRect.left + this.m_drawRect.width () / 9f * (idx % 9);
					this.m_fillRect.top = this.m_drawRect.top + this.m_drawRect.height () / 9f * (idx / 9);
					this.m_fillRect.right = this.m_fillRect.left + this.m_drawRect.width () / 9f;
					this.m_fillRect.bottom = this.m_fillRect.top + this.m_drawRect.height () / 9f;
					canvas.drawRect (this.m_fillRect, this.m_constructorCellPaint);
				}
			}
		}

		// Set numbers paints text size
		this.m_clueNumberPaint.setTextSize(this.m_drawRect.width() * 0.7f / 9);
		this.m_wrongClueNumberPaint.setTextSize(this.m_drawRect.width() * 0.7f / 9);
		this.m_numberPaint.setTextSize(this.m_drawRect.width() * 0.7f / 9);
		
		// Draw numbers
		if (this.m_mode != Mode.Solver) {
			// Generator and constructor modes show only clue digits, each from its own array. A
			// null array draws no digits.
			int[] clues = this.m_mode == Mode.Generator ? Sudoku.getInstance ().getGeneratorClues () : Sudoku.getInstance ().getConstructorClues ();
			for (int row = 0; row < 9; row++) {
				for (int col = 0; col < 9; col++) {
					// textX is the cell's centre, and textY is the baseline, placed a quarter of a
					// cell above the cell's bottom edge. For row 0, column 0 in the 900 grid this
					// is (59, 84).
					float textX = 
							this.m_drawRect.left + this.m_drawRect.width () / 9f * col
									+ this.m_drawRect.width () / 18f;
					float textY =
							this.m_drawRect.top + this.m_drawRect.height () / 9f * (row + 1)
									- (this.m_drawRect.height () * 0.25f / 9);

					// Zero marks an empty cell and is never drawn.
					if (clues != null && clues[row * 9 + col] != 0) {
						canvas.drawText(
								String.valueOf(clues[row * 9 + col]), 
								textX, 
								textY, 
								m_clueNumberPaint
						);
					}
				}
			}
		} else if (this.m_mode == Mode.Solver) {
			int[] solverMatrix = Sudoku.getInstance ().getSolverMatrix ();
			int[] solverCellsStates = Sudoku.getInstance ().getSolverCellStates ();

			for (int row = 0; row < 9; row++) {
				for (int col = 0; col < 9; col++) {
					float textX =
							this.m_drawRect.left + this.m_drawRect.width () / 9f * col
									+ this.m_drawRect.width () / 18f;
					float textY =
							this.m_drawRect.top + this.m_drawRect.height () / 9f * (row + 1)
									- (this.m_drawRect.height() * 0.25f / 9);
					
					// A state of 0 leaves the cell blank, and both arrays must be present for any
					// digit to appear.
					if (solverMatrix != null && solverCellsStates != null && solverCellsStates[row * 9 + col] != 0) {
						Paint paint = null;
						// State 1 uses the plain number paint, state 2 the clue paint, and every
						// other non-zero state the wrong-number paint.
						if (solverCellsStates[row * 9 + col] ==  1)
							paint = m_numberPaint;
						else if (solverCellsStates[row * 9 + col] == 2)
							paint = this.m_clueNumberPaint;
						else
							paint = this.m_wrongClueNumberPaint;

						canvas.drawText(
								String.valueOf(solverMatrix[row * 9 + col]),
								textX,
								textY,
								paint
						);
					}
				}
			}
		}

		// Draw 9 x 9 grid
		for (int line = 0; line < 8; ++line) {
			float x = this.m_drawRect.left + this.m_drawRect.width() / 9f * (line + 1);
			float y = this.m_drawRect.top + this.m_drawRect.height() / 9f * (line + 1);
			
			canvas.drawLine(this.m_drawRect.left, y, this.m_drawRect.right, y, this.m_gridLinePaint);
			canvas.drawLine(x, this.m_drawRect.top, x, this.m_drawRect.bottom, this.m_gridLinePaint);
		}

		// Draw 3 x 3 grid
		for (int line = 0; line < 2; ++line) {
			float x = this.m_drawRect.left + this.m_drawRect.width() / 3f * (line + 1);
			float y = this.m_drawRect.top + this.m_drawRect.height() / 3f * (line + 1);
			
			canvas.drawLine(this.m_drawRect.left, y, this.m_drawRect.right, y, this.m_gridFramePaint);
			canvas.drawLine(x, this.m_drawRect.top, x, this.m_drawRect.bottom, this.m_gridFramePaint);
		}

		// Draw outside frame of the grid
		canvas.drawRoundRect(
				this.m_drawRect, 
				this.m_gridFrameRoundRectRX,
				this.m_gridFrameRoundRectRX,
				this.m_gridFramePaint 
		);
	}

	/********************************************************************************************
	 * Touch event handling
	 *******************************************************************************************/
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Returning false in generator mode leaves the touch unconsumed, so this view gets no
		// further events of that gesture.
		if (this.m_mode != Mode.Solver && this.m_mode != Mode.Constructor) 
			return false;
		
		// Only the initial press selects or toggles a cell. Moves and releases are consumed
		// without effect.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			
			// Calculate cell index touched
			float cellWidth = (this.getWidth() - this.m_gridFrameLineWidth * 2) / 9f;
			// Row and column both divide by the cell width, so the touched cell matches the drawn
			// cell only when the view is square. For example, with width 918 and a frame of 9,
			// cells are 100 wide and x = 259 gives column 2. A touch in the frame margin truncates
			// toward zero and lands in row or column 0; one in the right or bottom margin lands in 8.
			int col = Math.min(8, (int)((event.getX() - this.m_gridFrameLineWidth) / cellWidth));
			int row = Math.min(8, (int)((event.getY() - this.m_gridFrameLineWidth) / cellWidth));

			// In case of solver mode send touch event to solver view
			if (this.m_mode == Mode.Solver && Sudoku.getInstance ().setSelectedCell(row * 9 + col)) {
				// The redraw and the solver view's callback run only when setSelectedCell returns
				// true for index row * 9 + col.
				this.invalidate ();

				if (this.m_solverView != null)
					this.m_solverView.onGridSelectionChanged();
			}

			// In case of constructor mode send touch event to constructor view
			if (this.m_mode == Mode.Constructor && Sudoku.getInstance ().toggleConstructorCell(row * 9 + col)) {
				// When toggleConstructorCell returns true, the constructor view is told to start
				// processing before the grid is marked for redraw.
				if (this.m_constructorView != null)
					this.m_constructorView.onStartProcessing();
				
				this.invalidate ();
			}
		}
		
		// Solver and constructor modes consume every event they receive, including those after the
		// press.
		return true;
	}

	/********************************************************************************************
	 * Generates screenshot of the grid view
	 *******************************************************************************************/
	public Bitmap getScreenshot()
	{
		// The capture covers the whole view, frame margin included.
		Rect captureRect = new Rect(0, 0, this.getWidth(), this.getHeight());

		// Create bitmap
		Bitmap bitmap = Bitmap.createBitmap (captureRect.width(), captureRect.height(), Bitmap.Config.ARGB_8888);
		// A new ARGB_8888 bitmap starts fully transparent, so it is filled with the app background
		// before the view draws into it.
		Canvas canvas = new Canvas(bitmap);

		// Fill bitmap with background
		canvas.drawColor (MainActivity.getInstance ().getResources ().getColor (R.color.globalBackgroundColor));

		// Generate screenshot
		this.m_selectionVisible = false;
		// draw runs the normal drawing path synchronously on this canvas, so the flag only has to
		// be false for this one call. onDraw reads the flag for the solver highlight.
		this.draw (canvas);
		// Restored so that later on-screen draws show the selection again.
		this.m_selectionVisible = true;

		return bitmap;
	}

	/********************************************************************************************
	 * Mode of operation (generator, constructor, solver)
	 *******************************************************************************************/
	private enum Mode
	{
		/**
		 * The order must match the integer values of the gridMode attribute, because localInit
		 * indexes values() with that integer.
		 */
		Generator,
		Constructor,
		Solver
	}
}
